package com.google.android.libraries.places.api.model;

/** Stand-in for the Places SDK, which can't be had here: the kinds of place a search returns. */
public enum TypeFilter {
    ADDRESS, CITIES, REGIONS, ESTABLISHMENT
}
