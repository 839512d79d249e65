package com.google.ads.mediation.admob;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here: names the AdMob network's extras. */
public class AdMobAdapter {
}
