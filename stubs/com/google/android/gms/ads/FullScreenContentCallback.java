package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here: a full-screen ad's events, empty by default. */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
