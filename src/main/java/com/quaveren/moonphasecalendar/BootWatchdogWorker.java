/*
 * Runs a WorkManager task about once an hour that hands BootReceiver.dispatchAction a null action
 * and null data. scheduleWatchdogWork first cancels anything under the shared tag and then
 * enqueues a periodic request with that tag, so calling it again leaves a single watchdog. A
 * failed run is retried with a linear one-hour backoff.
 */
package com.quaveren.moonphasecalendar;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ads.AppUtils;

import java.util.concurrent.TimeUnit;

public class BootWatchdogWorker extends Worker {

    protected BootWatchdogWorker() {
        super(null, null);
    }

    public BootWatchdogWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void scheduleWatchdogWork(Context ctx) {
        try {
            cancelWatchdogWork(ctx);
            String tag = "quaveRenCodeBWW";
            // The period is one hour with a 30-minute flex window, so each run falls in the last
            // half hour of its period.
            WorkRequest watchdog = new PeriodicWorkRequest.Builder(BootWatchdogWorker.class, 1, TimeUnit.HOURS, 30, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS).addTag(tag).build();
            WorkManager.getInstance(ctx)
                    .enqueue(watchdog);
        } catch (Exception ex) {
            AppUtils.logError(ex, "quaveRenCodeBWW", "37");
        }
    }

    public static void cancelWatchdogWork(Context ctx) {
        try {
            WorkManager scheduler = WorkManager.getInstance(ctx);
            String tag = "quaveRenCodeBWW";
            scheduler.cancelAllWorkByTag(tag);
            // The same string is also cancelled as a unique work name, which covers work enqueued
            // under that name rather than under the tag.
            scheduler.cancelUniqueWork(tag);
        } catch (Exception ex) {
            AppUtils.logError(ex, "quaveRenCodeBWW", "64");
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            Context ctx = getApplicationContext();
            String action = null;
            String data = null;
            String tag = "quaveRenCodeBWW";
            Log.e(tag, "BWW action: " + action + "; data: " + data);
            BootReceiver.dispatchAction(ctx, action, data);
            return ListenableWorker.Result.success();
        } catch (Exception ex) {
            AppUtils.logError(ex, "quaveRenCodeBWW", "101");
            // retry lets WorkManager run the task again after the linear one-hour backoff set in
            // scheduleWatchdogWork.
            return ListenableWorker.Result.retry();
        }
    }
}
