package com.google.android.libraries.places.api;

import android.content.Context;

/** Stand-in for the Places SDK, which can't be had here: initialization needs no key here and does nothing. */
public class Places {
    public static void initialize(Context context, String apiKey) {
    }
}
