package com.quaveren.moonphasecalendar;

import android.content.Context;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;

/** WorkManager running its work at once on the caller's thread, as work-testing would set it up. */
final class TestWorkManager {
    private TestWorkManager() {}

    static void init(Context context) {
        Executor sync = Runnable::run;
        Configuration config = new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG)
                .setExecutor(sync)
                .setTaskExecutor(sync)
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }
}
