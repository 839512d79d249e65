package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here: a banner's events, empty by default. */
public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
