package com.quaveren.moonphasecalendar;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

public class MyApp extends MultiDexApplication implements Configuration.Provider {

    /**
     * WorkManager's jobs take ids 1024 to 2048, the range that JobSchedulerService sets out, so
     * they never replace its refresh job, id 0.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setJobSchedulerJobIdRange(1024, 2048).build();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        try {
            // Runs right after the base context is attached. A failure is only printed, so startup
            // goes on.
            MultiDex.install(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
