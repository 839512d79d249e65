/*
 * Runs background work queued through JobIntentService and picks the task from the "action" string
 * extra. Boot, screen-on, unlock, a missing action and any unmatched action all reschedule the
 * job, refresh notification info and widgets, and schedule the four moon-phase alarms. Named
 * BootReceiver actions run one alarm handler or a widget update, and screen-off cancels the
 * scheduled jobs. Exceptions are printed and dropped.
 */
package com.quaveren.moonphasecalendar;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.data.AppSettings;

public class BootJobService extends JobIntentService {

    public BootJobService() {
        super();
    }

    public static void enqueue(Context context, Intent work) {
        // JobIntentService requires one fixed job id per service class, so every enqueue uses
        // 1001.
        enqueueWork(context, BootJobService.class, 1001, work);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        try {
            final Context ctx = getApplicationContext();

            String action=null;
            if(intent!=null){
                // The intent's own action is logged, but dispatch below uses the "action" string
                // extra, which can differ.
                Log.e("moonCodeBJS","action: " + intent.getAction());
                action = intent.getStringExtra("action");
            }
            // A null action, from a null intent or a missing extra, takes the full reschedule
            // path.
            if (action == null || action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_USER_PRESENT)) {
                JobSchedulerService.scheduleJob(ctx);
                if (AppSettings.isNotificationInfo(ctx))
                    BootReceiver.handleNotificationAlarm(ctx);
                final int[] appWidgetIds = AppWidget.getWidgetIds(ctx);
                // Widgets are refreshed only when at least one is placed.
                if (appWidgetIds.length > 0)
                    BootReceiver.updateWidgets(ctx);

                BootReceiver.scheduleNewAlarm(ctx);
                BootReceiver.scheduleFullAlarm(ctx);
                BootReceiver.scheduleFirstAlarm(ctx);
                BootReceiver.scheduleLastAlarm(ctx);
            } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.NOTIFICATION")) {
                BootReceiver.handleNotificationAlarm(ctx);
            } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.NEW")) {
                BootReceiver.handleNewAlarm(ctx);
            } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.FULL")) {
                BootReceiver.handleFullAlarm(ctx);
            } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.FIRST")) {
                BootReceiver.handleFirstAlarm(ctx);
            } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.LAST")) {
                BootReceiver.handleLastAlarm(ctx);
            } else if(action.contains("WIDGET")){
                BootReceiver.updateWidgets(ctx);
            } else if(action.equals(Intent.ACTION_SCREEN_OFF)){
                JobSchedulerService.cancelJobs(ctx);
            } else {
                JobSchedulerService.scheduleJob(ctx);
                if (AppSettings.isNotificationInfo(ctx))
                    BootReceiver.handleNotificationAlarm(ctx);
                final int[] appWidgetIds = AppWidget.getWidgetIds(ctx);
                if (appWidgetIds.length > 0)
                    BootReceiver.updateWidgets(ctx);

                BootReceiver.scheduleNewAlarm(ctx);
                BootReceiver.scheduleFullAlarm(ctx);
                BootReceiver.scheduleFirstAlarm(ctx);
                BootReceiver.scheduleLastAlarm(ctx);

            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            super.onTaskRemoved(rootIntent);
            final Context ctx = getApplicationContext();

            BootReceiver.receiveInBackground(ctx);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
