package com.google.android.gms.ads.initialization;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here: no mediation adapters are present. */
public class InitializationStatus {
    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return new HashMap<>();
    }
}
