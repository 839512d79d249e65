package com.google.android.libraries.places.api;

import android.content.Context;

/** Stand-in for the Places SDK, which can't be had here: initialization only records that it ran. */
public class Places {
    private static boolean initialized;

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
