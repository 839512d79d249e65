package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here. */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
