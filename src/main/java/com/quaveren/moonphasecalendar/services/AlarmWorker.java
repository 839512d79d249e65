/*
 * WorkManager worker that rings a MoonEvent alarm for a 30 s window. scheduleWork enqueues a
 * single unique request carrying the event JSON, skipping repeats, and falls back to AlarmService
 * if enqueuing throws. The constructor parses the event and picks either the system ringtone
 * (normal ringer mode) or a looping media player. doWork opens the app in the foreground, starts
 * sound and vibration 1.3 s later, waits out the window, then stops everything and posts a finish
 * notification. A null context is the shared stop signal read by doWork's wait loop and
 * keepRingtonePlaying; onStopped sets it.
 */
package com.quaveren.moonphasecalendar.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.quaveren.moonphasecalendar.AlarmActivity;
import com.quaveren.moonphasecalendar.NotificationHelper;
import com.quaveren.moonphasecalendar.R;

import ads.AppUtils;

import app.almanac.EventStore;
import app.almanac.MoonEvent;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

public class AlarmWorker extends Worker {
    private static final String TAG = "quaveRenCodeAW";
    /**
     * The foreground notification uses this id; the finish notification uses id + 1, which
     * cancelNotification removes.
     */
    static final int ALARM_NOTIFICATION_ID = 31334;
    /**
     * With lastAlarmId and lastAlarmSnoozed, records the last alarm given to WorkManager; being
     * static, these last only as long as the process.
     */
    private static long lastAlarmOffset;
    private static long lastAlarmId;
    private static boolean lastAlarmSnoozed;
    private final MoonEvent alarmData = new MoonEvent();
    /**
     * Set in the constructor and nulled at the end of the window or in onStopped; a null value
     * tells the wait loop and the ringtone loop to stop.
     */
    private Context context;
    private MediaPlayer fallbackPlayer;
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * True when the ringer mode was normal at construction; cleared whenever the ringtone cannot
     * be played, which switches playRingtone to the media player.
     */
    private boolean useRingtone;
    /**
     * Static, so it is shared by every worker; doWork sets it to true and setNotifyOnFinish(false)
     * during the window suppresses the finish notification.
     */
    private static boolean notifyOnFinish;

    public AlarmWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        try {
            this.context = context;
            // Despite its key, this holds the full event JSON written by scheduleWork.
            String jsonString = getInputData().getString("moon_event_id");
            if (jsonString != null) {
                try {
                    alarmData.setJson(new JSONObject(jsonString));
                } catch (Exception e) {
                    AppUtils.logError(e, TAG, "80");
                }
            }

            // the ringtone is used only in normal ringer mode, otherwise the sound file is played by the media player
            if (!(useRingtone = isRingerModeNormal(context)))
                fallbackPlayer = MediaPlayer.create(context, Uri.parse(alarmData.getPath()));
            else
                fallbackPlayer = MediaPlayer.create(context, R.raw.silence);
            // MediaPlayer.create returns null on failure, in which case this call throws into the
            // outer catch and the player stays null.
            fallbackPlayer.setLooping(true);

            // Clears the previous finish notification before this alarm rings.
            cancelNotification(context);
            NotificationHelper.cancelAlarmNotification(context);

        } catch (Exception e) {
            AppUtils.logError(e, TAG, "65");
        }
    }

    /**
     * scheduleWork uses TAG both as tag and unique name, so both cancellations target the same
     * alarm work.
     */
    public static void cancelWork(Context context) {
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.cancelAllWorkByTag(TAG);
            workManager.cancelUniqueWork(TAG);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "64");
        }
    }

    private void ensureNotificationChannel(Context context) {
        try {
            NotificationHelper.createClockChannel(context);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "261");
        }
    }

    private ForegroundInfo buildForegroundInfo(Context context) {
        // Notification channels exist only from Android O, so the channel is created first there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ensureNotificationChannel(context);

        Notification notification = NotificationHelper.getAlarmNotification(context, alarmData, getId());
        return new ForegroundInfo(ALARM_NOTIFICATION_ID, notification);
    }

    private void startAlarmActivity(Context context) {
        try {
            // The worker is moved to the foreground with the alarm notification before the app is
            // launched.
            setForegroundAsync(buildForegroundInfo(context));
            Intent mainActivityIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());

            if (mainActivityIntent != null) {
                // NEW_TASK is needed when starting from a non-activity context; CLEAR_TOP removes
                // activities above an existing instance so it receives the alarm extra.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivityIntent.putExtra("com.quaveren.moonphasecalendar.MESSAGE.ALARM", alarmData.getJson().toString());
                mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(mainActivityIntent);
            } else {
                // With no launch intent, or if launching throws, AlarmActivity is started
                // directly.
                AlarmActivity.launchAlarm(context, alarmData);
            }
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "202");
            AlarmActivity.launchAlarm(context, alarmData);
        }
    }

    /**
     * Runs until doWork's ring window ends or onStopped sets context to null, restarting the
     * ringtone whenever it has ended.
     */
    private void keepRingtonePlaying() {
        while (context != null) {
            try {
                if (!ringtone.isPlaying()) ringtone.play();
                // Checks about three times a second whether the ringtone has ended.
                SystemClock.sleep(333);
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "146");
                // Clearing useRingtone does not end this loop; only a null context does.
                useRingtone = false;
            }
        }
    }

    /**
     * Tries the event's sound first, then the default alarm ringtone. If neither ends up playing,
     * the media player plays the event path instead. Nothing starts once the work was stopped.
     */
    private void playRingtone(Context context) {
        try {
            // Returns at once in silent or vibrate mode, or after the ringtone has already failed,
            // leaving the constructor's player as the only sound.
            if (!useRingtone || isStopped()) return;
            try {
                String ringtoneUri = alarmData.getPath();
                // A null or empty path rings the default alarm ringtone.
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri == null || ringtoneUri.isEmpty()
                        ? RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM) : Uri.parse(ringtoneUri));
                ringtone.play();
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "139");
                try {
                    ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_ALARM));
                    ringtone.play();
                } catch (Exception e2) {
                    AppUtils.logError(e2, TAG, "149");
                    useRingtone = false;
                }
            }

            // On a thread of its own: runOnContext would run the loop here and hold doWork before
            // its 30 s window.
            if (ringtone != null && ringtone.isPlaying())
                new Thread(this::keepRingtonePlaying).start();
            else useRingtone = false;

            // Releases the constructor's player (the silence loop in normal mode) before a new one
            // plays the event path; if create returns null, the catch below runs.
            if (!useRingtone) {
                if (fallbackPlayer != null && fallbackPlayer.isPlaying()) fallbackPlayer.stop();
                if (fallbackPlayer != null) fallbackPlayer.release();

                fallbackPlayer = MediaPlayer.create(context, Uri.parse(alarmData.getPath()));
                fallbackPlayer.setLooping(true);
                fallbackPlayer.start();
            }

        } catch (Exception e) {
            AppUtils.logError(e, TAG, "192");
            if (fallbackPlayer != null && fallbackPlayer.isPlaying()) fallbackPlayer.stop();
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        }
    }

    /**
     * Starts vibration and the constructor's player, then hands playRingtone to run after a 1.3 s
     * sleep.
     */
    private void startVibrationAndSound(Context context) {
        try {
            if (vibrator != null) {
                try {
                    // Pattern alternates off and on starting with off: wait 80 ms, buzz 80 ms,
                    // pause 900 ms, buzz 80 ms, pause 80 ms, buzz 900 ms; repeat index 0 loops it
                    // until cancel.
                    vibrator.vibrate(new long[]{80, 80, 900, 80, 80, 900}, 0);
                } catch (Exception e) {
                    AppUtils.logError(e, TAG, "149");
                }
            }

            // In normal ringer mode this loops the silence resource; otherwise it plays the event
            // sound.
            if (fallbackPlayer != null) fallbackPlayer.start();

            AppUtils.runOnContext(context,
                    () -> SystemClock.sleep(1300),
                    () -> playRingtone(context));

        } catch (Exception e) {
            AppUtils.logError(e, TAG, "283");
            if (fallbackPlayer != null && fallbackPlayer.isPlaying()) fallbackPlayer.stop();
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        }
    }

    /**
     * Removes only the finish notification (id + 1), not the foreground one.
     */
    public static void cancelNotification(Context context) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(ALARM_NOTIFICATION_ID + 1);
            }
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "251");
        }
    }

    /**
     * Any failure reads as not normal, so the media player path is used.
     */
    public static boolean isRingerModeNormal(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "276");
            return false;
        }
    }

    public static void scheduleWork(Context context, MoonEvent alarmData) {
        try {
            // The trigger offset is epoch minus the lead time, e.g. epoch 10000 and before 600
            // give 9400; this, the id and the snooze flag identify an alarm.
            long alarmOffset = alarmData.getEpoch() - alarmData.getBefore();
            long alarmId = alarmData.getId();
            boolean alarmSnoozed = alarmData.isSnoozeActive();
            if (lastAlarmOffset == alarmOffset && lastAlarmId == alarmId && lastAlarmSnoozed == alarmSnoozed)
                return; // already scheduled
            // Recorded before enqueueing, so an identical request later is skipped even if this
            // enqueue throws.
            lastAlarmOffset = alarmOffset;
            lastAlarmId = alarmId;
            lastAlarmSnoozed = alarmSnoozed;

            // Runs expedited while quota allows, otherwise as ordinary work.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AlarmWorker.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setInputData(new Data.Builder()
                            .putString("moon_event_id", alarmData.getJson().toString())
                            .build())
                    .addTag(TAG)
                    .build();

            // A newer alarm takes the place of one still queued or ringing instead of being dropped.
            WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, workRequest);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "53");
            // Without WorkManager the alarm rings through AlarmService instead.
            ContextCompat.startForegroundService(context, new Intent(context, AlarmService.class)
                    .putExtra("com.quaveren.moonphasecalendar.MESSAGE.ALARM", alarmData.getJson().toString()));
        }
    }

    /**
     * Uses id + 1, so it does not replace the foreground notification.
     */
    public static void showNotification(Context context, MoonEvent alarm, UUID uuid) {
        Notification notification = NotificationHelper.getAlarmNotificationWithOptions(context, alarm, uuid, false);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.notify(ALARM_NOTIFICATION_ID + 1, notification);
    }

    public static void setNotifyOnFinish(boolean notify) {
        notifyOnFinish = notify;
    }

    @NonNull
    @Override
    public ListenableFuture getForegroundInfoAsync() {
        // A minimal future that builds the ForegroundInfo whenever get is called; it never reports
        // cancellation, and isDone follows isStopped.
        return new ListenableFuture() {
            @Override
            public ForegroundInfo get() {
                return buildForegroundInfo(context != null ? context : getApplicationContext());
            }

            @Override
            public ForegroundInfo get(long timeout, TimeUnit unit) {
                return buildForegroundInfo(context != null ? context : getApplicationContext());
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Only an interrupting cancel cancels the alarm work; the return value reflects
                // whether the worker is already stopped.
                if (mayInterruptIfRunning) cancelWork(getApplicationContext());
                return isStopped();
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return isStopped();
            }

            @Override
            public void addListener(Runnable listener, Executor executor) {
                // The value is available on demand through get, so the listener runs at once on
                // the given executor.
                executor.execute(listener);
            }
        };
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            // A context already cleared by onStopped means the work was stopped before it started.
            if (context == null) {
                return ListenableWorker.Result.success();
            }
            Context localContext = context;

            // Reset so an earlier setNotifyOnFinish(false) does not carry over to this alarm.
            notifyOnFinish = true;

            // The vibrator is fetched only for haptic events on a silent phone; otherwise it stays
            // null and each vibrate and cancel is skipped.
            if (alarmData.isHaptic() && AppUtils.isPhoneSilent(context)) {
                vibrator = (Vibrator) localContext.getSystemService(Context.VIBRATOR_SERVICE);
            }

            // Empty background step, then the activity launch as the follow-up.
            AppUtils.runOnContext(localContext,
                    () -> {
                    },
                    () -> startAlarmActivity(localContext));

            AppUtils.runOnContext(localContext,
                    () -> SystemClock.sleep(1300),
                    () -> startVibrationAndSound(localContext));

            // 30 s from now, checked every 333 ms (about 90 checks); it ends early once onStopped
            // clears context.
            long timeout = System.currentTimeMillis() + 30 * 1000;
            try {
                while (timeout > System.currentTimeMillis()) {
                    SystemClock.sleep(333);
                    if (context == null) {
                        break;
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "255");
            }
            // Ends keepRingtonePlaying before the ringtone is stopped.
            context = null;

            // Any step already done by onStopped is skipped here because onStopped nulls those
            // fields.
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
            if (fallbackPlayer != null) fallbackPlayer.stop();
            if (fallbackPlayer != null) fallbackPlayer.release();
            if (vibrator != null) vibrator.cancel();

            // Skipped when setNotifyOnFinish(false) was called during the window.
            if (notifyOnFinish)
                showNotification(getApplicationContext(), alarmData, null);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "85");
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
            if (fallbackPlayer != null) fallbackPlayer.stop();
            if (vibrator != null) vibrator.cancel();
        }
        // Success on every path, so WorkManager does not retry the alarm.
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();

        try {
            // Stops sound and vibration first, then nulls the fields so doWork's cleanup does not
            // touch them again.
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
            if (fallbackPlayer != null) fallbackPlayer.stop();
            if (fallbackPlayer != null) fallbackPlayer.release();
            if (vibrator != null) vibrator.cancel();

            ringtone = null;
            fallbackPlayer = null;
            vibrator = null;

            // EventStore.rescheduleAll gets whichever context is still available.
            if (context != null) EventStore.rescheduleAll(context, null);
            else EventStore.rescheduleAll(getApplicationContext(), null);

            // Clearing context ends the wait loop in doWork and the ringtone loop.
            context = null;
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "115");
        }
    }

}
