/*
 * Schedules, receives and acts on every moon-phase, widget, percent-notification and alarm-clock
 * broadcast the app arms with AlarmManager, all through this one receiver. Each static schedule
 * method builds a PendingIntent from a fixed action string, this class and a request code, and its
 * cancel method rebuilds the same three so AlarmManager can match it. When an alarm fires,
 * onReceive hands the action and its AlarmClockData extra to a service or worker, or to
 * dispatchAction directly if that hand-off throws; dispatchAction routes each action to a handle
 * method. Each phase handler stores when it ran and then calls its schedule method again, so each
 * phase alarm chains forward one cycle at a time. The static fields hold in-process state used to
 * drop repeat deliveries of one alarm clock or snooze.
 */
package com.quaveren.moonphasecalendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.quaveren.moonphasecalendar.services.AlarmWorker;

import app.data.AppSettings;
import app.data.SunCalc;

import ads.AppUtils;

import java.util.Date;

import app.almanac.EventStore;
import app.almanac.MoonEvent;
import app.almanac.EventProvider;

import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {

    /**
     * From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE joins
     * FLAG_UPDATE_CURRENT there; the update keeps a rescheduled alarm's extras current.
     */
    private static int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pendingIntentFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }
    /**
     * Id and trigger time, in milliseconds, of the last alarm clock handleAlarmClock accepted; a
     * second delivery with the same pair is dropped. Being static, the pair lasts only as long as
     * the process, so after a process restart the same alarm is no longer recognised as a repeat.
     */
    private static long lastAlarmClockId = 0;
    private static long lastAlarmClockTime = 0; //allows to show alarm once
    /**
     * Same guard for handleAlarmClockSnooze, keyed on the event id and on epoch minus the before
     * offset, in whatever unit the event stores them.
     */
    private static long lastSnoozeId = 0;
    private static long lastSnoozeTime = 0; //allows to show alarm once

    //region scheduleLastAlarm
    public static void scheduleLastAlarm(final Context context) {
        // Arms the one-shot alarm with action LAST and request code 626, which cancelLastAlarm
        // matches, at a phase time minus the user's lead time. handleLastAlarm calls this again
        // after each firing, so the alarm advances one cycle at a time.
        try {
            // Returns when this alarm is switched off; an alarm already armed stays in place until
            // cancelLastAlarm runs.
            if(!AppSettings.isNotificationALARMLastQ(context)) {
                return;
            }
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.LAST");
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.setClass(context, BootReceiver.class);
            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 626, alarmIntent, pendingIntentFlags);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Phase math works in Unix seconds; the chosen time is scaled to milliseconds only
            // when it is armed below.
            long currentTime = System.currentTimeMillis()/1000L;
            // Only indices 3 and 7 are read here; the same 8-entry call feeds scheduleFirstAlarm
            // (indices 1 and 5) and scheduleFullAlarm (indices 2 and 6).
            long[] results = SunCalc.moonPhaseTimes(currentTime, 8);
            long before = AppSettings.getNotificationBefore(context);
            long last = AppSettings.getNotificationALARMLastQLast(context);
            long lastQ = results[3] - before;
            // Falls back to index 7 when index 3, less the lead time, is before the stored last
            // firing or more than a day ago. Example: results[3]=1,000,000, before=3,600,
            // last=996,500 gives lastQ=996,400, which is below last, so index 7 is used. A target
            // less than a day in the past is kept and, being already due, is delivered at once.
            if((lastQ < last) || (lastQ < currentTime - 86400)) { //if already past this time
                //3. last quarter now
                lastQ = results[7] - before; //next month
            }
            if (manager != null) {
                // setAndAllowWhileIdle may fire during Doze; arming the same PendingIntent
                // replaces any alarm this method set earlier instead of adding a second one.
                manager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        lastQ * 1000, pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "BR410: " + err.getMessage());
        }
    }
    //endregion scheduleLastAlarm

    //region scheduleNewAlarm
    public static void scheduleNewAlarm(final Context context) {
        // Arms the one-shot alarm with action NEW and request code 222, matched by cancelNewAlarm.
        // Unlike the other phase alarms it asks for nine phase times and chooses among indices 0,
        // 4 and 8 by their distance to a point one day back.
        try {
            if(!AppSettings.isNotificationALARM(context)) {
                return;
            }
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.NEW");
            alarmIntent.setClass(context, BootReceiver.class);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 222, alarmIntent, pendingIntentFlags);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long currentTime = System.currentTimeMillis()/1000L;
            long[] results = SunCalc.moonPhaseTimes(currentTime, 9);
            long before = AppSettings.getNotificationBefore(context);
            long last = AppSettings.getNotificationALARMLast(context);
            long newMoon = results[0] - before;
            // Reference point one day before now; the three distances below are measured to it
            // from the raw times, without the lead time.
            long past = currentTime - 86400; //-1 day

            long distanceToFirst = Math.abs(past - results[0]);
            long distanceToSecond = Math.abs(past - results[4]);
            long distanceToThird = Math.abs(past - results[8]);

            //1. new moon now
            if(results[0] - before > past && results[0] - before > last && distanceToFirst < distanceToSecond) {
                newMoon = results[0] - before;
            }
            else if((results[4] - before <= last) || distanceToSecond >= distanceToThird) {
                newMoon = results[8] - before;
            } else {
                newMoon = results[4] - before;
            }

            if (manager != null) {
                manager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        newMoon * 1000, pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "BR266: " + err.getMessage());
        }
    }
    //endregion scheduleNewAlarm

    //region receiveInBackground
    public static void receiveInBackground(final Context context) {
        // Runs onReceive with a null intent through AppUtils.runOnContext; a null intent gives a
        // null action, which leads to dispatchAction's full rebuild path.
        AppUtils.runOnContext(context, () -> {
            try {
                new BootReceiver().onReceive(context, null);
            } catch (Exception err) {
                Log.e("moonAppCodeBR", "BR99 " + err.getMessage());
            }
        }, null);
    }
    //endregion receiveInBackground

    //region scheduleWidgetUpdates
    public static void scheduleWidgetUpdates(final Context context) {
        // Starts a repeating, non-waking widget refresh with action WIDGET and request code 727,
        // matched by cancelWidgetUpdates. With no widgets it returns and leaves any existing
        // schedule in place.
        try {
            int[] appWidgetIds = AppWidget.getWidgetIds(context);

            if(appWidgetIds.length == 0) {
                return;
            }

            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.WIDGET");
            alarmIntent.setClass(context, BootReceiver.class);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 727, alarmIntent, pendingIntentFlags);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //set update interval
            int refreshInterval = AppSettings.getRefreshMillis(context);
            // Schedule the alarm!
            if (manager != null) {
                long interval = refreshInterval; //ms
                // Rounds now down to a multiple of the interval so refreshes land on interval
                // boundaries. Example: interval 900,000 ms and now 1,000,000,500 give 999,900,000,
                // already past, so the first refresh comes at once and the rest every 15 minutes.
                // A zero interval throws ArithmeticException here, which the catch logs.
                long startTime = (System.currentTimeMillis() / interval) * interval; //align to the interval
                // RTC rather than RTC_WAKEUP means a sleeping device gets the refresh when it next
                // wakes; reusing the same PendingIntent replaces an earlier repeating schedule.
                manager.setRepeating(AlarmManager.RTC, startTime, interval, pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "MA210: " + err.getMessage());
        }
    }
    //endregion scheduleWidgetUpdates

    //region scheduleNotificationAlarm
    public static void scheduleNotificationAlarm(final Context context) {
        try {
            // Same repeating pattern as scheduleWidgetUpdates, but with request code 121 and only
            // while the percent notification is enabled; when it is off nothing is scheduled or
            // cancelled here.
            if (AppSettings.isNotificationInfo(context)) {
                Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.NOTIFICATION");
                alarmIntent.setClass(context, BootReceiver.class);
                alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The PendingIntent wraps its own intent with this action and class, not
                // alarmIntent. cancelNotificationAlarm builds the same intent, so the two must
                // change together.
                PendingIntent pendingIntent = PendingIntent.
                        getBroadcast(context, 121, new Intent("com.quaveren.moonphasecalendar.BootReceiver.NOTIFICATION").setClass(context, BootReceiver.class), pendingIntentFlags);

                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                //set update interval
                int refreshInterval = AppSettings.getRefreshMillis(context);
                // Schedule the alarm!
                if (manager != null) {
                    long interval = refreshInterval; //ms
                    // Same alignment as the widget schedule; both read one refresh setting, so the
                    // two repeating alarms start on the same boundaries.
                    long startTime = (System.currentTimeMillis() / interval) * interval; //align to the interval
                    manager.setRepeating(AlarmManager.RTC, startTime, interval, pendingIntent);
                }
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "BR175: " + err.getMessage());
        }
    }
    //endregion scheduleNotificationAlarm

    //region cancelWidgetUpdates
    public static void cancelWidgetUpdates(final Context context) {
        try {
            // Rebuilds the action, class and request code of scheduleWidgetUpdates; the added flag
            // plays no part in PendingIntent matching, so only those three must stay in step.
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.WIDGET");
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.setClass(context, BootReceiver.class);
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(context, 727, alarmIntent, pendingIntentFlags);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                // getBroadcast with FLAG_UPDATE_CURRENT creates the PendingIntent when none
                // exists, so this call also runs without error when nothing was scheduled; cancel
                // then has nothing to remove.
                manager.cancel(pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "MA224: " + err.getMessage());
        }
    }
    //endregion cancelWidgetUpdates

    //region cancelNotificationAlarm
    public static void cancelNotificationAlarm(final Context context) {
        try {
            // This matches the intent with this action and class, and request code 121, built in
            // scheduleNotificationAlarm.
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(context, 121, new Intent("com.quaveren.moonphasecalendar.BootReceiver.NOTIFICATION").setClass(context, BootReceiver.class), pendingIntentFlags);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                manager.cancel(pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "MA 187: " + err.getMessage());
        }
    }
    //endregion cancelNotificationAlarm

    //region updateWidgets
    public static void updateWidgets(final Context context) {
        try {
            // Redraws every widget id that AppWidget.getWidgetIdsFor reports by calling onUpdate
            // directly on a new AppWidget, not by sending an update broadcast.
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = AppWidget.getWidgetIdsFor(context, awm);
            for(int widgetId : appWidgetIds) {
            }
            AppWidget appW = new AppWidget();
            appW.onUpdate(context, awm, appWidgetIds);
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "MA489: " + err.getMessage());
        }
    }
    //endregion updateWidgets

    //alarmclock

    //region handleAlarmClockSnooze
    static void handleAlarmClockSnooze(final Context context, final String alarmClockSnoozeJ) {
        // Shows a snoozed alarm again from the event JSON carried in the AlarmClockData extra. A
        // blank or malformed string makes the JSONObject constructor throw, which ends in the
        // catch without showing anything.
        Log.e("moonAppCodeBR", "alarmClockSnoozeTime data: " + alarmClockSnoozeJ);
        try {
            MoonEvent ev = new MoonEvent();
            JSONObject eventJson = new JSONObject(alarmClockSnoozeJ);
            ev.setJson(eventJson);
            // Flags the rebuilt event as a snooze before it is shown and handed to AlarmWorker.
            ev.setSnoozeActive(true);

            long alarmTime = ev.getEpoch() - ev.getBefore();
            long evId = ev.getId();
            // Drops a second delivery of the same snooze. The pair is stored before the counter
            // check, so a snooze stopped for a zero counter is remembered as well.
            if (lastSnoozeTime == alarmTime && lastSnoozeId == evId) {
                return;
            }
            //allows to show alarm once
            lastSnoozeTime = alarmTime;
            lastSnoozeId = evId;

            Date date = new Date(System.currentTimeMillis());

            Log.e("moonAppCodeBR", "alarmClockSnoozeTime: " + ev);
            long snoozeCounter = ev.getSnoozeCounter();
            // Only a counter of exactly zero stops here; otherwise it is decremented, and the
            // reduced count travels with ev into the notification and AlarmWorker.
            if (snoozeCounter == 0L) {
                return;
            }
            ev.setSnoozeCounter(snoozeCounter - 1);
            Log.e("moonAppCodeBR", "alarmClockSnoozeTime: show AlarmActivity [" + date + "]");

            //show alarm
            NotificationHelper.showAlarmNotification(context, ev, null);
            AlarmWorker.scheduleWork(context, ev);

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and
            // ON_AFTER_RELEASE keeps it lit a little after release.
            final PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, context.getPackageName() + ".WakeLockASW"
            );
            //acquire wakelock
            wl.acquire(30000);

            // Passes a 29.5 s sleep and wl::release to AppUtils.runOnContext; the 30 s timeout on
            // acquire bounds how long the lock can be held either way.
            AppUtils.runOnContext(context, () -> {
                SystemClock.sleep(29500);
            }, wl::release);
        } catch (Exception err) {
            // A failure while logging is caught and logged once more under a second code.
            try {
                AppUtils.logError(err, "moonAppCodeBR", "807");
            } catch (Exception err1) {
                AppUtils.logError(err1, "moonAppCodeBR", "810");
            }
        }
    }
    //endregion handleAlarmClockSnooze

    //region handleAlarmClock
    static void handleAlarmClock(final Context context, final String alarmClockJ) {
        // Handles a fired alarm clock: parses the event from AlarmClockData, drops repeats and
        // late deliveries, updates a counted repeat, then shows the alarm and wakes the screen as
        // the snooze path does.
        Log.e("moonAppCodeBR", "alarmClockTime data: " + alarmClockJ);
        try {
            MoonEvent ev = new MoonEvent();
            JSONObject eventJson = new JSONObject(alarmClockJ);
            ev.setJson(eventJson);

            // getEpoch is in seconds here, so alarmTime is in milliseconds; both the repeat guard
            // and the lateness check below use it.
            long alarmTime = ev.getEpoch() * 1000;
            long evId = ev.getId();
            if(lastAlarmClockTime == alarmTime && lastAlarmClockId == evId) {
                return;
            }
            //allows to show alarm once
            lastAlarmClockTime = alarmTime;
            lastAlarmClockId = evId;

            Log.e("moonAppCodeBR", "alarmClockTime event: " + ev);

            // Deliveries more than a minute late are not shown; EventStore.rescheduleAll is called
            // instead. Example: epoch 1,700,000,000 s is 1,700,000,000,000 ms; arriving at
            // 1,700,000,070,000 ms makes the cutoff 1,700,000,010,000, so it counts as late. A
            // delivery before the alarm time always passes.
            long currentTime = System.currentTimeMillis() - 60000; //allow +- 1 min
            if (alarmTime <= currentTime) {
                //error
                EventStore.rescheduleAll(context, null);
                Log.e("moonAppCodeBR", "Event time not same as trigger time!!!!!");
                return;
            }

            //check if counted event multiple times
            MoonEvent.RepeatInfo ri = new MoonEvent.RepeatInfo();
            ev.decodeRepeat(ri);
            // For a counted repeat, a count already below zero disables the event, saves it and
            // rearms without showing; otherwise the count drops by one and the event stays active
            // only while it is above zero. Example: count 1 becomes 0, so this firing is still
            // shown but the saved event is inactive.
            if (ri.counted) {
                if (ri.count < 0) {
                    ev.setActive(false);
                    // rescheduleAll runs only inside the save callback, so it follows the
                    // completed updateEvent.
                    EventStore.updateEvent(context, ev, aBoolean -> {
                        //reschedule all alarms
                        EventStore.rescheduleAll(context, aBoolean2 -> {
                        });
                    });
                    return;
                }
                ri.count--;
                // The decremented count is packed back into the single repeat value the event
                // stores.
                long repeat = MoonEvent.encodeRepeat(ri);
                ev.setRepeat(repeat);
                ev.setActive(ri.count > 0);
                //update count and save
                EventStore.updateEvent(context, ev, aBoolean -> {
                    //reschedule all alarms
                    EventStore.rescheduleAll(context, aBoolean2 -> {
                    });
                });
            }

            Date date = new Date(alarmTime);

            Log.e("moonAppCodeBR", "alarmClockTime: show AlarmActivity [" + date + "]");

            //show alarm
            NotificationHelper.showAlarmNotification(context, ev, null);
            AlarmWorker.scheduleWork(context, ev);

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Same screen wake as the snooze path, under a separate lock tag.
            final PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, context.getPackageName() + ".WakeLockAW"
            );
            //acquire wakelock
            wl.acquire(30000);

            AppUtils.runOnContext(context, () -> {
                SystemClock.sleep(29500);
            }, wl::release);
        } catch (Exception err) {
            try {
                AppUtils.logError(err, "moonAppCodeBR", "708");
            } catch (Exception err1) {
                AppUtils.logError(err1, "moonAppCodeBR", "744");
            }
        }
    }
    //endregion handleAlarmClock

    //handle alarms
    //region cancelAlarmClock
    public static void cancelAlarmClock(final Context context, final MoonEvent ev) {
        // Cancels the alarm scheduleNextAlarmClock set for this event by rebuilding its action,
        // class and request code. The extras are filled in but play no part in matching.
        try {
            // The cast keeps the low 32 bits of the id; schedule and cancel cast the same way, so
            // their request codes still agree.
            int evId = (int)ev.getId(); //any event id
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.ALARM_CLOCK");
            alarmIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("AlarmClockId", evId)
                    .putExtra("AlarmClockData", ev.getJson().toString())
                    .setClass(context, BootReceiver.class);

            // Alarm clocks use id + 3,987,000 and snoozes id + 7,893,000; their different actions
            // keep the two PendingIntents apart even where the sums coincide.
            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, evId + 3987000, alarmIntent, pendingIntentFlags);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmMgr != null) {
                alarmMgr.cancel(pendingIntent);
            }
        } catch (Exception err) {
            AppUtils.logError(err, "moonAppCodeBR", "400");
        }
    }
    //endregion cancelAlarmClock

    //region cancelAlarmClockSnooze
    public static void cancelAlarmClockSnooze(final Context context, final MoonEvent ev) {
        // Counterpart of scheduleAlarmClockSnooze, with the same ALARM_SNOOZE action and id +
        // 7,893,000 request code.
        try {
            int evId = (int)ev.getId(); //any event id
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.ALARM_SNOOZE");
            alarmIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("AlarmClockId", evId)
                    .putExtra("AlarmClockData", ev.getJson().toString())
                    .setClass(context, BootReceiver.class);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, evId + 7893000, alarmIntent, pendingIntentFlags);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmMgr != null) {
                alarmMgr.cancel(pendingIntent);
            }
        } catch (Exception err) {
            AppUtils.logError(err, "moonAppCodeBR", "500");
        }
    }
    //endregion cancelAlarmClockSnooze

    //region cancelFirstAlarm
    public static void cancelFirstAlarm(final Context context) {
        // Each of the four phase cancels mirrors one schedule method's action and request code:
        // FIRST 525, FULL 323, LAST 626, NEW 222.
        try {
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.FIRST");
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.setClass(context, BootReceiver.class);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 525, alarmIntent, pendingIntentFlags);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (manager != null) {
                manager.cancel(pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "BR376: " + err.getMessage());
        }
    }
    //endregion cancelFirstAlarm

    //region cancelFullAlarm
    public static void cancelFullAlarm(final Context context) {
        // Matches scheduleFullAlarm: action FULL, request code 323.
        try {
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.FULL");
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.setClass(context, BootReceiver.class);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 323, alarmIntent, pendingIntentFlags);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                manager.cancel(pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "BR328: " + err.getMessage());
        }
    }
    //endregion cancelFullAlarm

    //region cancelLastAlarm
    public static void cancelLastAlarm(final Context context) {
        // Matches scheduleLastAlarm: action LAST, request code 626.
        try {
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.LAST");
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.setClass(context, BootReceiver.class);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 626, alarmIntent, pendingIntentFlags);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                manager.cancel(pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "BR424: " + err.getMessage());
        }
    }
    //endregion cancelLastAlarm

    //region cancelNewAlarm
    public static void cancelNewAlarm(final Context context) {
        // Matches scheduleNewAlarm: action NEW, request code 222; failures here go through
        // AppUtils.logError.
        try {
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.NEW");
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.setClass(context, BootReceiver.class);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 222, alarmIntent, pendingIntentFlags);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                manager.cancel(pendingIntent);
            }
        } catch (Exception err) {
            AppUtils.logError(err, "moonAppCodeBR", "372");
        }
    }
    //endregion cancelNewAlarm

    //region handleFirstAlarm
    static void handleFirstAlarm(final Context context) {
        // Runs when the FIRST alarm fires: stores now as its last firing, shows the notice, then
        // arms the next one.
        try {
            long currentTime = System.currentTimeMillis()/1000L;
            // Must come before scheduleFirstAlarm, which reads this value: a phase time earlier
            // than it is passed over for the next cycle, which stops the alarm that just fired
            // from being armed again for its own, now past, time.
            AppSettings.setNotificationALARMFirstQLast(context, currentTime);

            NotificationHelper.showFirstMoonInfo(context);

            //add 1 quart
            scheduleFirstAlarm(context);
        } catch(Exception err) {
            Log.e("moonAppCodeBR", "BR464: " + err.getMessage());
        }
    }
    //endregion handleFirstAlarm

    //region handleFullAlarm
    static void handleFullAlarm(final Context context) {
        // Same sequence for the FULL alarm; the stored time lets scheduleFullAlarm pass over the
        // phase just notified.
        try {
            long currentTime = System.currentTimeMillis()/1000L;
            AppSettings.setNotificationALARMFullLast(context, currentTime);

            NotificationHelper.showFullMoonInfo(context);

            //add 1 quart
            scheduleFullAlarm(context);
        } catch(Exception err) {
            Log.e("moonAppCodeBR", "BR454: " + err.getMessage());
        }
    }
    //endregion handleFullAlarm

    //region handleLastAlarm
    static void handleLastAlarm(final Context context) {
        // Same sequence for the LAST alarm, feeding the last-firing check in scheduleLastAlarm.
        try {
            long currentTime = System.currentTimeMillis()/1000L;
            AppSettings.setNotificationALARMLastQLast(context, currentTime);

            NotificationHelper.showLastMoonInfo(context);

            scheduleLastAlarm(context);
        } catch(Exception err) {
            Log.e("moonAppCodeBR", "BR474: " + err.getMessage());
        }
    }
    //endregion handleLastAlarm

    //region handleNewAlarm
    static void handleNewAlarm(final Context context) {
        // Same sequence for the NEW alarm; scheduleNewAlarm compares its candidates against this
        // stored time.
        try {
            long currentTime = System.currentTimeMillis()/1000L;
            AppSettings.setNotificationALARMLast(context, currentTime);

            NotificationHelper.showNewMoonInfo(context);

            //reschedule
            scheduleNewAlarm(context);
        } catch(Exception err) {
            Log.e("moonAppCodeBR", "BR444: " + err.getMessage());
        }
    }
    //endregion handleNewAlarm

    //region handleNotificationAlarm
    //for notification show percent
    public static void handleNotificationAlarm(final Context context) {
        // Refreshes the percent notification; called from its repeating alarm and on every full
        // rebuild while that notification is enabled.
        try {
            NotificationHelper.showPercentNotification(context);
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "BR434: " + err.getMessage());
        }
    }
    //endregion handleNotificationAlarm

    //region dispatchAction
    public static void dispatchAction(final Context context, final String action, final String alarmClockData) {
        // Boot, exact-alarm permission, screen-on, user-present, time and time-zone changes, any
        // unrecognised action and a null action all take the same full rebuild: job schedule,
        // percent notification, widgets, then the four phase alarms, each of which returns early
        // when switched off.
        try {
            if (action != null) {
                //ACTION_BOOT_COMPLETED //restart after reboot
                if (action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                        action.equals("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED") ||
                        action.equals("android.intent.action.SCREEN_ON") ||
                        action.equals(Intent.ACTION_USER_PRESENT) ||
                        action.equals(Intent.ACTION_TIME_CHANGED) ||
                        action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    //startJobSchedulerService
                    JobSchedulerService.scheduleJob(context);

                    //make sure all main alarms are set at start
                    if (AppSettings.isNotificationInfo(context)) {
                        handleNotificationAlarm(context);
                    }
                    // Widgets are redrawn only when at least one exists.
                    int[] appWidgetIds = AppWidget.getWidgetIds(context);
                    if (appWidgetIds.length > 0) {
                        updateWidgets(context);
                    }

                    // Each schedule call replaces its own pending alarm, so repeated rebuilds
                    // still leave one alarm per phase.
                    scheduleNewAlarm(context);
                    scheduleFullAlarm(context);
                    scheduleFirstAlarm(context);
                    scheduleLastAlarm(context);
                }
                else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.NOTIFICATION")) {
                    handleNotificationAlarm(context);
                } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.NEW")) {
                    handleNewAlarm(context);
                } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.FULL")) {
                    handleFullAlarm(context);
                } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.FIRST")) {
                    handleFirstAlarm(context);
                } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.LAST")) {
                    handleLastAlarm(context);
                } else if (action.contains("WIDGET")) {
                    // Substring match: any action containing WIDGET lands here, including the one
                    // from scheduleWidgetUpdates; it is tested before the two alarm-clock actions,
                    // which do not contain it.
                    updateWidgets(context);
                } else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.ALARM_SNOOZE")) {
                    // Snooze and alarm-clock actions receive the event JSON from the
                    // AlarmClockData extra, or an empty string when it was absent.
                    handleAlarmClockSnooze(context, alarmClockData);
                }else if (action.equals("com.quaveren.moonphasecalendar.BootReceiver.ALARM_CLOCK")) {
                    //alarmclock
                    handleAlarmClock(context, alarmClockData);
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    // Screen off stops scheduled jobs but still continues to rescheduleAll and the
                    // watchdog check below.
                    JobSchedulerService.cancelJobs(context);
                } else {
                    //startJobSchedulerService
                    JobSchedulerService.scheduleJob(context);
                    //make sure all main alarms are set at start
                    if (AppSettings.isNotificationInfo(context)) {
                        handleNotificationAlarm(context);
                    }

                    int[] appWidgetIds = AppWidget.getWidgetIds(context);
                    if (appWidgetIds.length > 0) {
                        updateWidgets(context);
                    }
                    scheduleNewAlarm(context);
                    scheduleFullAlarm(context);
                    scheduleFirstAlarm(context);
                    scheduleLastAlarm(context);
                }
            } else {
                //no action
                //startJobSchedulerService
                JobSchedulerService.scheduleJob(context);
                //make sure all main alarms are set at start
                if (AppSettings.isNotificationInfo(context)) {
                    handleNotificationAlarm(context);
                }
                int[] appWidgetIds = AppWidget.getWidgetIds(context);
                if (appWidgetIds.length > 0) {
                    updateWidgets(context);
                }
                scheduleNewAlarm(context);
                scheduleFullAlarm(context);
                scheduleFirstAlarm(context);
                scheduleLastAlarm(context);
            }

            // Runs after every branch, so each action, including timers and alarm clocks, also
            // calls rescheduleAll for the stored events.
            EventStore.rescheduleAll(context, null);

            //start repeating watchdog worker
            int[] appWidgetIds = AppWidget.getWidgetIds(context);
            // The watchdog is started only when some feature is in use: at least one widget, or
            // any of the five notification and alarm settings enabled.
            if (appWidgetIds.length > 0 ||
                    (AppSettings.isNotificationInfo(context)) ||
                    AppSettings.isNotificationALARM(context) ||
                    AppSettings.isNotificationALARMFirstQ(context) ||
                    AppSettings.isNotificationALARMFull(context) ||
                    AppSettings.isNotificationALARMLastQ(context)
            ) {
                BootWatchdogWorker.scheduleWatchdogWork(context);
            }
        } catch (Exception err) {
            AppUtils.logError(err, "moonAppCodeBR", "150");
        }
    }
    //endregion dispatchAction

    //region scheduleNextAlarmClock
    public static void scheduleNextAlarmClock(final Context context, MoonEvent ev) {
        // Arms one event's alarm clock at its epoch in seconds, carrying the event JSON so
        // handleAlarmClock can rebuild it.
        try {
            long now = System.currentTimeMillis()/1000L;
            long evTime = ev.getEpoch();
            // An event whose time has come or passed gets one recompute from its EventProvider;
            // with no provider the old time is kept, and AlarmManager delivers a past time at
            // once, where handleAlarmClock's one-minute check can reject it.
            if(now >= evTime) {
                //need to update 1 time
                EventProvider evProvider = MoonEvent.createEvent(context, ev);
                if(evProvider != null) {
                    evProvider.updateAlert();
                    ev = evProvider.getSettings();
                    evTime = ev.getEpoch();
                }
            }
            // Request code id + 3,987,000, shared with cancelAlarmClock; FLAG_UPDATE_CURRENT
            // refreshes the JSON extra of an alarm already armed for this id.
            int evId = (int)ev.getId();
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.ALARM_CLOCK");
            alarmIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("AlarmClockId", evId)
                    .putExtra("AlarmClockData", ev.getJson().toString())
                    .setClass(context, BootReceiver.class);
            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, evId + 3987000, alarmIntent, pendingIntentFlags);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            long nextAlarmTime = evTime; //seconds
            long nextAlarmTimeMS = nextAlarmTime * 1000L;
            Log.d("moonAppCodeBR", "setNextAlarmClock event: " + ev);
            Log.d("moonAppCodeBR", "setNextAlarmClock time: " + nextAlarmTime + " [" + new Date(nextAlarmTimeMS) + "]");

            if(manager != null) {
                manager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        nextAlarmTimeMS,
                        pendingIntent
                );

                // Registers the alarm as a user-visible alarm clock. Tapping the system's
                // next-alarm indicator opens the app instead of sending the alarm early.
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(nextAlarmTimeMS,
                        PendingIntent.getActivity(context, evId + 3987000, new Intent(context, MainActivity.class), NotificationHelper.notificationFlags));
                manager.setAlarmClock(info, pendingIntent);
            }
        } catch (Exception err) {
            AppUtils.logError(err, "moonAppCodeBR", "386");
        }
    }
    //endregion scheduleNextAlarmClock

    //region scheduleAlarmClockSnooze
    public static void scheduleAlarmClockSnooze(final Context context, final MoonEvent ev) {
        try {
            // Arms the next snooze for an event while its counter is above zero; zero or negative
            // schedules nothing.
            int evId = (int)ev.getId();
            long snoozeDelaySeconds = ev.getSnoozeDelay();
            if (ev.getSnoozeCounter() <= 0L) {
                return;
            }
            // Set before the JSON is written into the extra, so the delivered event arrives
            // already flagged as a snooze.
            ev.setSnoozeActive(true);
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.ALARM_SNOOZE");
            alarmIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("AlarmClockId", evId)
                    .putExtra("AlarmClockData", ev.getJson().toString())
                    .setClass(context, BootReceiver.class);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, evId + 7893000, alarmIntent, pendingIntentFlags);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            long currentTimeSec = System.currentTimeMillis()/1000L;
            long currentTimeMin = currentTimeSec / 60L;
            long currentTimeMinInSec = currentTimeMin * 60L;
            // Snooze time counts from the start of the current minute. Example: now 1,700,000,045
            // s floors to 1,700,000,040; a 300 s delay gives 1,700,000,340, which is 295 s from
            // now. A delay shorter than the seconds already gone in the minute gives a past time,
            // which fires at once.
            long snoozeAlarmTimeInSec = currentTimeMinInSec + snoozeDelaySeconds; //N sec from the start of the current minute

            //ms
            long nextAlarmTimeMS = snoozeAlarmTimeInSec * 1000L;
            Log.e("moonAppCodeBR", "setNextAlarmClockSnooze time: " + snoozeAlarmTimeInSec
                    + " = " + currentTimeMinInSec
                    + " + " + snoozeDelaySeconds
                    + " [" + new Date(nextAlarmTimeMS) + "]"
                    + ev.getJson().toString()
            );

            if (manager != null) {
                manager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        nextAlarmTimeMS,
                        pendingIntent
                );

                // The next-alarm indicator opens the app instead of sending the snooze early.
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(nextAlarmTimeMS,
                        PendingIntent.getActivity(context, evId + 7893000, new Intent(context, MainActivity.class), NotificationHelper.notificationFlags));
                manager.setAlarmClock(info, pendingIntent);
            }
        } catch (Exception err) {
            AppUtils.logError(err, "moonAppCodeBR", "486");
        }
    }
    //endregion scheduleAlarmClockSnooze

    //region scheduleFirstAlarm
    public static void scheduleFirstAlarm(final Context context) {
        // Same rule as scheduleLastAlarm on indices 1 and 5, with action FIRST and request code
        // 525.
        try {
            if(!AppSettings.isNotificationALARMFirstQ(context)) {
                return;
            }
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.FIRST");
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.setClass(context, BootReceiver.class);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 525, alarmIntent, pendingIntentFlags);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long currentTime = System.currentTimeMillis()/1000L;
            long[] results = SunCalc.moonPhaseTimes(currentTime, 8);
            long before = AppSettings.getNotificationBefore(context);
            long last = AppSettings.getNotificationALARMFirstQLast(context);
            long firstQ = results[1] - before;
            // Example: results[1]=2,000,000, before=0, last=2,000,010 stored when it last fired;
            // 2,000,000 is below last, so index 5 is used.
            if((firstQ < last) || (firstQ < currentTime - 86400)) { //if already past this time
                //1. first quarter now
                firstQ = results[5] - before; //next month
            }
            if (manager != null) {
                manager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        firstQ * 1000, pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "BR362: " + err.getMessage());
        }
    }
    //endregion scheduleFirstAlarm

    //region scheduleFullAlarm
    public static void scheduleFullAlarm(final Context context) {
        // Same rule on indices 2 and 6, with action FULL and request code 323.
        try {
            if(!AppSettings.isNotificationALARMFull(context)) {
                return;
            }
            Intent alarmIntent = new Intent("com.quaveren.moonphasecalendar.BootReceiver.FULL");
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.setClass(context, BootReceiver.class);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 323, alarmIntent, pendingIntentFlags);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            //Get the current time of the device
            long currentTime = System.currentTimeMillis()/1000L;
            long[] results = SunCalc.moonPhaseTimes(currentTime, 8);
            long before = AppSettings.getNotificationBefore(context);
            long last = AppSettings.getNotificationALARMFullLast(context);

            long full = results[2] - before;
            if((full < last) || (full < currentTime - 86400)) { //if already past this time
                //2. full moon now
                full = results[6] - before; //next month
            }
            if (manager != null) {
                manager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        full * 1000, pendingIntent);
            }
        } catch (Exception err) {
            Log.e("moonAppCodeBR", "BR314: " + err.getMessage());
        }
    }
    //endregion scheduleFullAlarm

    //region onReceive
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Runs for every broadcast and for receiveInBackground's null intent; it reads the action
        // and extra and hands them off instead of doing the work here.
        String action = null;
        String alarmClockData = "";

        PowerManager.WakeLock wl = null;
        //keep the CPU awake while the action is handed over
        try {
            // The partial lock is capped at 60 s and released in finally, so it covers only the
            // hand-off inside this call, not the work handed off.
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (mgr != null) {
                wl = mgr.
                        newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.quaveren.moonphasecalendar.BootReceiver:TAGToNOTStop");
                if (wl != null) {
                    wl.acquire(60_000);
                }
            }
            if (intent != null) {
                action = intent.getAction();
                alarmClockData = intent.getStringExtra("AlarmClockData");
                // A missing extra becomes an empty string so the hand-off never carries null data.
                if (alarmClockData == null) {
                    alarmClockData = "";
                }
                Log.e("moonAppCodeBR", "action: " + action + "; data: " + alarmClockData);
            } else {
                Log.e("moonAppCodeBR", "action: null; data: null");
            }

            if (action != null) {
                try {
                    // Below API 26 a started service takes the action; from 26 on it is enqueued
                    // through BootWorkerService. If either throws, dispatchAction runs here inside
                    // onReceive.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Intent serviceIntent = new Intent(context, BootService.class);
                        serviceIntent.putExtra("action", action);
                        serviceIntent.putExtra("AlarmClockData", alarmClockData);
                        context.startService(serviceIntent);
                    } else {
                        //alarm clock time
                        BootWorkerService.enqueueAlarmWork(context, action, alarmClockData);
                    }
                } catch (Exception err2) {
                    //handle the action here when it could not be handed over
                    AppUtils.logError(err2, "moonAppCodeBR", "110");
                    dispatchAction(context, action, alarmClockData);
                }
            } else {
                try {
                    // With no action the full rebuild is passed to AppUtils.runOnContext; if that
                    // throws it runs inline with a null action, which takes the same path.
                    AppUtils.runOnContext(context, () -> {
                        dispatchAction(context, null, null);
                    }, null);
                } catch (Exception err2) {
                    AppUtils.logError(err2, "moonAppCodeBR", "110");
                    dispatchAction(context, action, alarmClockData);
                }
            }
        } catch (Exception err) {
            AppUtils.logError(err, "moonAppCodeBR", "118");
            // This fallback hands the action to BootJobService, which needs no foreground
            // notification on API 26+. The action extra is left out when the action is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Reached only when something outside the inner hand-offs threw; below API 26 the
                // error is only logged.
                try {
                    Intent serviceIntent = new Intent(context, BootJobService.class);
                    if (action != null) {
                        serviceIntent.putExtra("action", action);
                    }
                    serviceIntent.putExtra("AlarmClockData", alarmClockData);
                    BootJobService.enqueue(context, serviceIntent);
                } catch (Exception err1) {
                    AppUtils.logError(err1, "moonAppCodeBR", "127");
                }
            }
        } finally {
            // Releases the receiver's lock on every exit from onReceive.
            if (wl != null) {
                wl.release();
            }
        }
    }
    //endregion onReceive
}
