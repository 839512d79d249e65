package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here. */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
