package com.google.android.libraries.places.widget.model;

/** Stand-in for the Places SDK, which can't be had here: how the search screen shows. */
public enum AutocompleteActivityMode {
    FULLSCREEN, OVERLAY
}
