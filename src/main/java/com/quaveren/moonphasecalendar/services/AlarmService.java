/*
 * Foreground service that rings an alarm for a MoonEvent passed as JSON in the start intent.
 * onCreate makes a looping player on the bundled sound and fetches the vibrator. onStartCommand
 * parses the event and posts a foreground notification that opens AlarmActivity. It then points
 * the player at the event's sound path, falling back to the bundled sound, prepares and starts it,
 * and hands a 29.5 s sleep followed by stopSelf to AppUtils.runOnContext. onDestroy stops and
 * releases the player and cancels vibration; stopAlarm stops the service from any context.
 */
package com.quaveren.moonphasecalendar.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quaveren.moonphasecalendar.AlarmActivity;
import com.quaveren.moonphasecalendar.R;

import ads.AppUtils;

import alarm.ui.AlarmSetupFragment;

import app.almanac.MoonEvent;

import java.util.Arrays;

import org.json.JSONObject;

public class AlarmService extends Service {

    private static final String TAG = "quaveRenCodeAS";

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    public AlarmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // MediaPlayer.create returns an already prepared player, or null on failure;
        // onStartCommand resets it before giving it a new source.
        mediaPlayer = MediaPlayer.create(this, R.raw.alarm01);
        mediaPlayer.setLooping(true);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // With no intent there is no event to ring, so the service stops itself.
            if (intent == null) {
                stopAlarm(getApplicationContext());
                return START_NOT_STICKY;
            }
            Log.e(TAG, "AS onStartCommand: " + intent);

            Context context = this.getApplicationContext();

            Intent notificationIntent = new Intent(context, AlarmActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

            String json = intent.getStringExtra("com.quaveren.moonphasecalendar.MESSAGE.ALARM");
            // When the extra is missing or fails to parse, an empty MoonEvent is used and the
            // notification is built from its defaults.
            MoonEvent alarmData = new MoonEvent();
            if (json != null) {
                try {
                    alarmData.setJson(new JSONObject(json));
                } catch (Exception e) {
                    Log.e(TAG, "AS50: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                }
            }
            // The content text indexes moonEventNames by the event type, so the type must be a
            // valid index into that array or the outer catch ends the start.
            Notification notification = new NotificationCompat.Builder(this, "notificationIdPermanentAlertClock")
                    .setContentTitle(alarmData.getLabel())
                    .setContentText(context.getString(AlarmSetupFragment.moonEventNames[(int) alarmData.getType()]))
                    .setSmallIcon(R.drawable.ic_alarm)
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setTicker(alarmData.getLabel())
                    .build();
            // Wrapped on its own so that a refused startForeground still lets the sound play.
            try {
                startForeground(AlarmWorker.ALARM_NOTIFICATION_ID, notification);
            } catch (Exception e) {
                Log.e(TAG, "AS102: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
            }

            try {
                // reset returns the player to the idle state, the only state in which
                // setDataSource is accepted.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context, Uri.parse(alarmData.getPath()));
            } catch (Exception e) {
                Log.e(TAG, "AS67: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                // Without a usable sound path the alarm rings with the app's own sound.
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm01));
                } catch (Exception e2) {
                    Log.e(TAG, "AS68: " + e2.getMessage() + Arrays.toString(e2.getStackTrace()));
                }
            }

            // prepare must follow setDataSource, and start works only after prepare has finished.
            AppUtils.runOnContext(context, this::prepareMediaPlayer, null);

            // Just under the 30 s ring window that AlarmWorker uses; stopSelf is passed as the
            // follow-up.
            AppUtils.runOnContext(this, () -> {
                        SystemClock.sleep(29500);
                    },
                    this::stopSelf);
        } catch (Exception e) {
            Log.e(TAG, "AS116: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
        }
        // NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void prepareMediaPlayer() {
        try {
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "AS99: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stopForeground(true) also removes the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopForeground(true);
        else stopSelf();

        // release frees the player, so this instance cannot be used again once the service is
        // destroyed.
        mediaPlayer.stop();
        mediaPlayer.release();
        vibrator.cancel();
    }

    /**
     * Stopping the service makes onDestroy stop and release the player and cancel vibration.
     */
    static public void stopAlarm(Context context) {
        AppUtils.runOnContext(context, () -> {
                    try {
                        context.stopService(new Intent(context, AlarmService.class));
                    } catch (Exception e) {
                        AppUtils.logError(e, TAG, "52");
                    }
                },
                null);
    }

}
