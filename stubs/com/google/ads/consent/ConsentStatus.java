package com.google.ads.consent;

/** Stand-in for the older consent SDK, which can't be had here: the kinds of consent. */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
