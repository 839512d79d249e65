package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here: the value of a paid event; the empty ads earn nothing. */
public class AdValue {
}
