package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Age Signals, which can't be had here. It answers through a completed Task with
 * no age signal; only a test's own call to setUserStatus gives another one.
 */
public class AgeSignalsManager {
    private static Integer userStatus = null;

    /** For tests: the user status that the next checks answer with. */
    public static void setUserStatus(Integer status) {
        userStatus = status;
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        return Tasks.forResult(new AgeSignalsResult(userStatus));
    }
}
