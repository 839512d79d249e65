/*
 * Keeps a refresh running as a chain of JobScheduler jobs. scheduleJob replaces job 0 with a
 * one-shot job due after the configured refresh interval, and each run ends by scheduling the
 * next. A run moves to a worker thread and holds a partial wake lock. Then, depending on the
 * notification settings and whether any widgets exist, it posts the info notification, updates
 * widgets and schedules the four phase alarms through BootReceiver. When nothing is enabled and
 * there are no widgets, the run cancels the job, and the chain stops until scheduleJob is called
 * again.
 */
package com.quaveren.moonphasecalendar;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.Configuration;

import app.data.AppSettings;

import java.util.Arrays;

public class JobSchedulerService extends JobService {

    public JobSchedulerService() {
        Configuration.Builder builder = new Configuration.Builder();
        builder.setJobSchedulerJobIdRange(1024, 2048);
    }

    /**
     * Replaces the pending refresh job with a single one-shot job, ID 0. Each run schedules
     * the next one, so the refresh repeats as a chain of one-shot jobs rather than a periodic job.
     */
    public static void scheduleJob(Context context) {
        try {
            cancelJobs(context);
            int millis = AppSettings.getRefreshMillis(context);

            ComponentName serviceName = new ComponentName(context, JobSchedulerService.class);
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            long minLatency = millis;
            // With the screen off the delay is at least 15 minutes: a 60,000 ms setting becomes
            // 900,000 ms, while a 1,200,000 ms setting is kept.
            if (pm != null && !pm.isInteractive()) {
                int fifteenMinutes = 900_000;
                minLatency = Math.max(fifteenMinutes, millis);
            }

            builder.setMinimumLatency(minLatency);
            // A deadline equal to the minimum latency makes the job due at that moment whatever
            // its other conditions.
            builder.setOverrideDeadline(minLatency);
            builder.setRequiresCharging(false);
            // A persisted job stays scheduled across device reboots.
            builder.setPersisted(true);

            JobScheduler sc = context.getSystemService(JobScheduler.class);
            if (sc != null) {
                // The result is only logged; since cancelJobs ran first, a refused schedule leaves
                // no refresh job pending.
                int ok = sc.schedule(builder.build());
                if (ok != JobScheduler.RESULT_SUCCESS) {
                    Log.e("quaveRenCodeJSS", "JobScheduling error !!!");
                }
            }
        } catch (Exception ex) {
            Log.e("quaveRenCodeJSS", "JSS92 " + ex.getMessage());
        }
    }

    /**
     * Cancels the refresh job (ID 0) only; WorkManager's jobs, IDs 1024 to 2048, stay.
     */
    public static void cancelJobs(Context context) {
        try {
            JobScheduler sc = context.getSystemService(JobScheduler.class);
            if (sc != null) {
                sc.cancel(0);
            }
        } catch (Exception ex) {
            Log.e("quaveRenCodeJSS", "JSS103 " + ex.getMessage());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The work moves to a new thread, and returning true tells the system the job keeps
        // running until jobFinished is called.
        new Thread(() -> processJob(params)).start();

        return true;
    }

    private void processJob(JobParameters params) {
        try {
            Context context = getApplicationContext();
            PowerManager pm = (PowerManager) this.getApplication().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = null;
            if (pm != null) {
                String name = "com.quaveren.moonphasecalendar.BootReceiver:TAGToNOTStop2";
                // The 60-second timeout releases the lock on its own if the run leaves before the
                // explicit release below.
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
                if (wl != null) {
                    wl.acquire(60 * 1000);
                }
            }

            int[] ids = AppWidget.getWidgetIds(context);
            boolean widget = ids.length > 0;

            boolean info = AppSettings.isNotificationInfo(context);
            boolean newMoon = AppSettings.isNotificationALARM(context);
            boolean first = AppSettings.isNotificationALARMFirstQ(context);
            boolean full = AppSettings.isNotificationALARMFull(context);
            boolean last = AppSettings.isNotificationALARMLastQ(context);

            // With nothing to show or schedule, the job is cancelled and not rescheduled, which
            // ends the chain.
            if (!info && !newMoon && !first && !full && !last && !widget) {
                cancelJobs(context);
                return;
            }

            if (info) { BootReceiver.handleNotificationAlarm(context); }
            if (widget) { BootReceiver.updateWidgets(context); }
            if (newMoon) { BootReceiver.scheduleNewAlarm(context); }
            if (first) { BootReceiver.scheduleFirstAlarm(context); }
            if (full) { BootReceiver.scheduleFullAlarm(context); }
            if (last) { BootReceiver.scheduleLastAlarm(context); }

            if (wl != null) {
                wl.release();
            }

            // The job is reported finished, without asking the system to reschedule it, before the
            // next one is scheduled under the same ID 0, so the new schedule does not replace a
            // job that is still running.
            jobFinished(params, false);
            scheduleJob(context);
        } catch (Exception ex) {
            Log.e("quaveRenCodeJSS", "JSS66 " + ex.getMessage() + " " + Arrays.toString(ex.getStackTrace()));
            // A failed run still schedules the next one, so an error does not break the chain.
            scheduleJob(getApplicationContext());
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled by it.
        return false;
    }
}
