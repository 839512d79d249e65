package com.google.android.play.agesignals;

import android.content.Context;

/** Stand-in for Play Age Signals, which can't be had here. */
public class AgeSignalsManagerFactory {
    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}
