package com.google.android.play.agesignals;

/** Stand-in for Play Age Signals, which can't be had here: a request for the user's age signal. */
public class AgeSignalsRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
