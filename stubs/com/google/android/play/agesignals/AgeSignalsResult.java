package com.google.android.play.agesignals;

import java.util.Date;

/** Stand-in for Play Age Signals, which can't be had here: a user status, or null for no signal. */
public class AgeSignalsResult {
    private final Integer userStatus;

    AgeSignalsResult(Integer userStatus) {
        this.userStatus = userStatus;
    }

    public Integer userStatus() {
        return userStatus;
    }

    public Date mostRecentApprovalDate() {
        return null;
    }

    @Override
    public String toString() {
        return "AgeSignalsResult{userStatus=" + userStatus + "}";
    }
}
