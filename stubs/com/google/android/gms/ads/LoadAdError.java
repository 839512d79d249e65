package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here: a failed load. */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public ResponseInfo getResponseInfo() {
        return null;
    }
}
