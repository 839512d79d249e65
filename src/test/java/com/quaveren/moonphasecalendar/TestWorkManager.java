/*
 * Installs a WorkManagerImpl built from the app's own configuration as the process-wide delegate,
 * so WorkManager.getInstance returns it for the rest of the test. Its task steps always run at
 * once on the caller's thread. Workers run on the given executor, or also at once when no executor
 * is given. Calling init again replaces the previous delegate.
 */
package com.quaveren.moonphasecalendar;

import android.content.Context;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;

/** The app's WorkManager configuration, running its work at once on the caller's thread, as work-testing would set it up. */
final class TestWorkManager {
    private TestWorkManager() {}

    static void init(Context context) {
        init(context, Runnable::run);
    }

    /** Workers run on the given executor, WorkManager's own steps at once. */
    static void init(Context context, Executor workers) {
        Executor sync = Runnable::run;
        // The application must implement Configuration.Provider; only its job id range is carried
        // over.
        Configuration app = ((Configuration.Provider) context.getApplicationContext()).getWorkManagerConfiguration();
        Configuration config = new Configuration.Builder()
                .setJobSchedulerJobIdRange(app.getMinJobSchedulerId(), app.getMaxJobSchedulerId())
                .setMinimumLoggingLevel(Log.DEBUG)
                // Robolectric leaves the manifest's process name empty, so WorkManager would take
                // this for a secondary process and leave the work to JobScheduler alone.
                .setDefaultProcessName(android.app.Application.getProcessName())
                .setExecutor(workers)
                .setTaskExecutor(sync)
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }
}
