package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here: one adapter's start. */
public class AdapterStatus {
    /**
     * Fixed values here; the SDK reports each adapter's own.
     */
    public String getDescription() {
        return "";
    }

    public int getLatency() {
        return 0;
    }
}
