/*
 * Posts, replaces and removes the app's notifications: four moon-phase alerts, an ongoing
 * notification showing the moon's current illumination percent, and alarm notifications built from
 * a MoonEvent. It also creates, deletes, checks and opens the settings screens for the channels
 * those notifications use. Each phase path starts in a show…Info method, which takes phase times
 * from SunCalc, skips phases outside a time window, decodes and rotates a moon image and formats a
 * label. It then hands these to a private builder that fills the shared RemoteViews layout, themes
 * it from the notification style setting and posts it under a fixed id. Each kind pairs one
 * channel id with one notification id, which its cancel method reuses, and on API 26 and later a
 * channel must exist before anything posted to it is shown.
 */
package com.quaveren.moonphasecalendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;


import app.data.AppSettings;
import app.data.SunCalc;

import ads.AppUtils;
import ads.BitmapLoader;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import alarm.ui.MoonFragment;

import app.almanac.EventProvider;
import app.almanac.MoonEvent;

import androidx.work.WorkManager;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and is
 * used through its static methods.
 */
public abstract class NotificationHelper {
    /**
     * PendingIntent flags shared by every content intent built here: FLAG_UPDATE_CURRENT, so a
     * rebuilt intent carries its new extras, joined on API 31 and later by FLAG_IMMUTABLE,
     * because Android 12 rejects PendingIntents that state no mutability.
     */
    public static int notificationFlags = PendingIntent.FLAG_UPDATE_CURRENT;

    static {
        // Runs once when the class loads, before any PendingIntent built here reads the field. The
        // field is public and not final, so code elsewhere can still change the flags that every
        // later build uses.
        if (Build.VERSION.SDK_INT >= 31) {
            notificationFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    /**
     * Posts the new-moon alert under id 31338 for whichever of phaseTime[0] and phaseTime[4] is
     * nearer to now, but only when that moment falls inside the alert window. Any failure, such as
     * a missing resource or string, is logged and swallowed, so no notification appears and the
     * caller sees no error.
     */
    static void showNewMoonInfo(Context context) {
        try {
            // The locale is applied first so that getString and moonPhaseNameShort return text in
            // the app's chosen language rather than the system one.
            AppSettings.applyLocale(context, false);
            // Times are handled in Unix seconds from here on, so every difference below is in
            // seconds; they are multiplied by 1000 only where DateUtils needs milliseconds.
            long now = System.currentTimeMillis() / 1000;
            long[] phaseTime = SunCalc.moonPhaseTimes(now, 8);
            long time;
            // Comparing absolute distances picks between the two candidates. With phaseTime[0] 20
            // days ago (1728000 s) and phaseTime[4] 2 days ahead (172800 s), the smaller distance
            // wins and phaseTime[4] is used; on a tie phaseTime[4] is chosen, because the test is
            // strict.
            if (Math.abs(now - phaseTime[0]) < Math.abs(now - phaseTime[4])) {
                time = phaseTime[0];
            } else {
                time = phaseTime[4];
            }
            // The phase must lie at most 336800 seconds (about 3.9 days) ahead of now or at most
            // 84200 seconds (about 23.4 hours) behind it. A time 172800 seconds ahead passes,
            // while one 90000 seconds in the past returns without posting anything.
            if (time - now > 336800 || now - time > 84200) {
                return;
            }
            // The image and label are picked for the phase moment itself rather than for now, so
            // they match the phase being announced even when it is days away.
            int imageId = MoonFragment.getMoonImageId(time, phaseTime);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes the resource at a quarter of its width and height, one
            // sixteenth of the pixels, which keeps the bitmap small for a notification.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapLoader.decodeResource(context.getResources(), imageId, options);
            // The decoded bitmap is replaced by the result of rotateBitmap with 180. Every phase
            // path and the percent path do this, so all moon images reach the layout in the same
            // orientation.
            bitmap = BitmapLoader.rotateBitmap(context, bitmap, 180);
            String moonPhaseLabel = SunCalc.moonPhaseNameShort(context, time, phaseTime);
            // Seconds become milliseconds for DateUtils. The flags produce a localized date with
            // abbreviated month and year plus the clock time, which becomes the notification's
            // text line under the phase name.
            String dateTime = DateUtils.formatDateTime(context, time * 1000,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            // The phase name becomes the title and the formatted date the text; the bitmap fills
            // both the layout image and the large icon.
            showNewMoonAlert(context, moonPhaseLabel, dateTime, bitmap);
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "New Moon notification error!");
        }
    }

    /**
     * Follows the same flow as showNewMoonInfo but always uses phaseTime[1], with no choice of
     * nearest time, and posts through showFirstMoonAlert under id 31331.
     */
    static void showFirstMoonInfo(Context context) {
        try {
            AppSettings.applyLocale(context, false);
            long now = System.currentTimeMillis() / 1000;
            long[] phaseTime = SunCalc.moonPhaseTimes(now, 8);
            long time = phaseTime[1];
            // Uses the same window as the new-moon path: no more than 336800 seconds ahead or
            // 84200 seconds behind now, otherwise nothing is posted on this call.
            if (time - now > 336800 || now - time > 84200) {
                return;
            }
            int imageId = MoonFragment.getMoonImageId(phaseTime[1], phaseTime);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapLoader.decodeResource(context.getResources(), imageId, options);
            bitmap = BitmapLoader.rotateBitmap(context, bitmap, 180);
            String moonPhaseLabel = SunCalc.moonPhaseNameShort(context, phaseTime[1], phaseTime);
            String dateTime = DateUtils.formatDateTime(context, phaseTime[1] * 1000,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            // Any exception from building or posting is caught below and logged, so a failed alert
            // leaves nothing on screen and no trace but the log line.
            showFirstMoonAlert(context, moonPhaseLabel, dateTime, bitmap);
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "Info notification error!");
        }
    }

    /**
     * Follows the same flow for phaseTime[2] and posts through showFullMoonAlert under id 31339.
     * Exceptions are logged and dropped.
     */
    static void showFullMoonInfo(Context context) {
        try {
            AppSettings.applyLocale(context, false);
            long now = System.currentTimeMillis() / 1000;
            long[] phaseTime = SunCalc.moonPhaseTimes(now, 8);
            long time = phaseTime[2];
            // A phase 400000 seconds away exceeds 336800 and returns early, so calls made too soon
            // post nothing until the phase comes within range.
            if (time - now > 336800 || now - time > 84200) {
                return;
            }
            int imageId = MoonFragment.getMoonImageId(phaseTime[2], phaseTime);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapLoader.decodeResource(context.getResources(), imageId, options);
            bitmap = BitmapLoader.rotateBitmap(context, bitmap, 180);
            String moonPhaseLabel = SunCalc.moonPhaseNameShort(context, phaseTime[2], phaseTime);
            String dateTime = DateUtils.formatDateTime(context, phaseTime[2] * 1000,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            showFullMoonAlert(context, moonPhaseLabel, dateTime, bitmap);
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "Info notification error!");
        }
    }

    /**
     * Follows the same flow for phaseTime[3] and posts through showLastMoonAlert under id 31333.
     */
    static void showLastMoonInfo(Context context) {
        try {
            AppSettings.applyLocale(context, false);
            long now = System.currentTimeMillis() / 1000;
            long[] phaseTime = SunCalc.moonPhaseTimes(now, 8);
            long time = phaseTime[3];
            // Same window as the other phase paths. A phase 86400 seconds in the past is beyond
            // 84200 and is skipped.
            if (time - now > 336800 || now - time > 84200) {
                return;
            }
            int imageId = MoonFragment.getMoonImageId(phaseTime[3], phaseTime);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapLoader.decodeResource(context.getResources(), imageId, options);
            bitmap = BitmapLoader.rotateBitmap(context, bitmap, 180);
            String moonPhaseLabel = SunCalc.moonPhaseNameShort(context, phaseTime[3], phaseTime);
            String dateTime = DateUtils.formatDateTime(context, phaseTime[3] * 1000,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            showLastMoonAlert(context, moonPhaseLabel, dateTime, bitmap);
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "Info notification error!");
        }
    }

    /**
     * Posts or refreshes the ongoing percent notification under id 31337 for the current moment.
     * Unlike the phase paths there is no time window, so every successful call posts. Errors are
     * logged together with their message.
     */
    public static void showPercentNotification(Context context) {
        try {
            AppSettings.applyLocale(context, false);
            long now = System.currentTimeMillis() / 1000;
            long[] phaseTime = SunCalc.moonPhaseTimes(now, 8);
            // The image and the short phase name are computed for now itself rather than for a
            // phase time, so they track the moon as it is at the moment of the call.
            int imageId = MoonFragment.getMoonImageId(now, phaseTime);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapLoader.decodeResource(context.getResources(), imageId, options);
            bitmap = BitmapLoader.rotateBitmap(context, bitmap, 180);
            double illumination = SunCalc.moonIllumination(now);
            // The illumination is treated as a fraction, scaled by 100 and printed with no
            // decimals and a literal percent sign, so 0.734 becomes "73%". The default locale
            // decides the digits used.
            String moonPercentText = String.format(Locale.getDefault(), "%.0f%%", illumination * 100);
            String moonPhaseLabel = SunCalc.moonPhaseNameShort(context, now, phaseTime);
            // The percent string becomes the title and the phase name the text, the reverse of the
            // phase alerts, where the name is the title.
            showPercentAlert(context, moonPercentText, moonPhaseLabel, bitmap);
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "Info notification error!" + e.getMessage());
        }
    }

    /**
     * Posts the alarm notification under id 31334. Because the id is fixed, a newly posted alarm
     * replaces any earlier one still shown. Any exception, including one from building the
     * notification, is logged and nothing is posted.
     */
    public static void showAlarmNotification(Context context, MoonEvent event, UUID workerId) {
        try {
            AppSettings.applyLocale(context, false);
            Notification notification = buildAlarmNotification(context, event, workerId);
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // 31334 is also the request code of the alarm's content intent, and
                // cancelAlarmNotification removes this notification by the same id.
                nm.notify(31334, notification);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "N1111: Info notification error!");
        }

    }

    /**
     * Removes the new-moon alert that showNewMoonAlert posts under 31338. Cancelling an id with
     * nothing showing has no effect.
     */
    public static void cancelNewMoonNotification(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(31338);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "New Moon notification removal error!");
        }
    }

    /**
     * Removes the alarm notification that showAlarmNotification posts under 31334.
     */
    public static void cancelAlarmNotification(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(31334);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "N1123: Info notification removal error!");
        }
    }

    /**
     * Removes the alert that showFirstMoonAlert posts under 31331.
     */
    public static void cancelFirstMoonNotification(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(31331);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "Info notification removal error!");
        }
    }

    /**
     * Removes the alert that showFullMoonAlert posts under 31339.
     */
    public static void cancelFullMoonNotification(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(31339);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "Info notification removal error!");
        }
    }

    /**
     * Removes the alert that showLastMoonAlert posts under 31333.
     */
    public static void cancelLastMoonNotification(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(31333);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "Info notification removal error!");
        }
    }

    /**
     * Removes the ongoing percent notification posted under 31337. The user cannot swipe it away
     * because it is ongoing, so a call like this is needed to clear it.
     */
    public static void cancelPercentNotification(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(31337);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "Info notification removal error!");
        }
    }

    /**
     * Reports whether the channel used by the percent notification exists. isChannelEnabled
     * already catches its own exceptions, so this catch is a second guard; any failure reads as
     * false.
     */
    public static boolean isPermanentChannelEnabled(Context context) {
        try {
            return isChannelEnabled(context, "notificationIdPermanent");
        } catch (Exception e) {
            Log.e("quaveRenCodeN", "N124 " + e.getMessage() + " " +
                    Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    /**
     * Checks the channel used by the new-moon alert built in showNewMoonAlert.
     */
    public static boolean isAlertChannelEnabled(Context context) {
        try {
            return isChannelEnabled(context, "notificationIdPermanentAlert");
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N325 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    /**
     * Checks the channel used by showFirstMoonAlert.
     */
    public static boolean isFirstChannelEnabled(Context context) {
        try {
            return isChannelEnabled(context, "notificationIdPermanentAlertFirst");
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N672 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    /**
     * Checks the channel used by showFullMoonAlert.
     */
    public static boolean isFullAlertChannelEnabled(Context context) {
        try {
            return isChannelEnabled(context, "notificationIdPermanentAlertFull");
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N503 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    /**
     * Checks the channel used by showLastMoonAlert.
     */
    public static boolean isLastAlertChannelEnabled(Context context) {
        try {
            return isChannelEnabled(context, "notificationIdPermanentAlertLast");
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N841 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    /**
     * Checks the channel that buildAlarmNotificationWithOptions posts alarm notifications on.
     */
    public static boolean isClockChannelEnabled(Context context) {
        try {
            return isChannelEnabled(context, "notificationIdPermanentAlertClock");
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N1019 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    /**
     * Opens the system settings screen for the percent channel on API 26 and later; below that
     * there is no per-channel screen and the call does nothing. Any exception from startActivity,
     * such as no activity handling the action, is logged and dropped.
     */
    public static void openPermanentChannelSettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                        "notificationIdPermanent");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N73 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Opens the settings screen for the new-moon alert channel; does nothing below API 26.
     */
    public static void openAlertChannelSettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                        "notificationIdPermanentAlert");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N229 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Opens the settings screen for the alarm channel; does nothing below API 26.
     */
    public static void openClockChannelSettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                        "notificationIdPermanentAlertClock");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N997 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Opens the settings screen for the channel used by showFirstMoonAlert.
     */
    public static void openFirstChannelSettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                        "notificationIdPermanentAlertFirst");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N590 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Opens the settings screen for the channel used by showFullMoonAlert.
     */
    public static void openFullChannelSettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                        "notificationIdPermanentAlertFull");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N366 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Opens the settings screen for the channel used by showLastMoonAlert.
     */
    public static void openLastChannelSettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                        "notificationIdPermanentAlertLast");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N747 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Builds the ongoing percent notification from the shared layout without posting it;
     * showPercentAlert posts it. Title, text and bitmap fill the custom view and are also set as
     * the standard title, text and large icon, which the system shows where the custom view is not
     * used.
     */
    private static Notification buildPercentNotification(Context context, String title,
                                                         String text, Bitmap bitmap) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        contentView.setImageViewBitmap(R.id.image, bitmap);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, text);
        // The layout icon is ic_moon, while the status-bar small icon set below is
        // ic_moon_notification.
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_moon);
        // The time shown is the moment the notification is built, formatted as clock time only, so
        // each refresh updates it.
        String time = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME);
        contentView.setTextViewText(R.id.time, time);
        // The style value works through two thresholds. At 0 the gradient background stays and the
        // text is light; at 1 the background is cleared but the text stays light; at 2 or more the
        // background is cleared and the text turns dark. Passing 0 to setBackgroundResource clears
        // the background.
        int themeStyle = AppSettings.getNotificationStyle(context);
        if (themeStyle > 0) {
            contentView.setInt(R.id.widgetRelativeLayout, "setBackgroundResource", 0);
        } else {
            contentView.setInt(R.id.widgetRelativeLayout,
                    "setBackgroundResource", R.drawable.rect_grad);
        }
        // Title and text share one color, while the time uses the second, Fade2, shade of the same
        // light or dark family.
        if (themeStyle > 1) {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextDarkFade2));
        } else {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextLightFade2));
        }
        // Posted on the percent channel. setOngoing keeps it from being swiped away, and
        // setOnlyAlertOnce lets repeated refreshes under the same id update it silently instead of
        // alerting each time.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notificationIdPermanent")
                        .setContent(contentView)
                        .setSmallIcon(R.drawable.ic_moon_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setLargeIcon(bitmap)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true);
        // Tapping opens MainActivity. TaskStackBuilder adds the activity's declared parent stack
        // first, so Back follows the app's normal navigation.
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The content intents for the phase and percent notifications all open MainActivity with
        // request code 0. Since none carry extras, sharing one PendingIntent changes nothing about
        // where a tap leads.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, notificationFlags);
        builder.setContentIntent(resultPendingIntent);
        return builder.build();
    }

    /**
     * Creates or updates the percent channel on API 26 and later; below that channels do not exist
     * and nothing happens. Calling it again for an existing id only refreshes the name and
     * description, so the importance and badge settings apply only when the channel is first
     * created.
     */
    public static void createPermanentChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppSettings.applyLocale(context, false);
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Name and description use the same string. It is read after applyLocale, so
                    // calling this again after a language change renames the channel in the system
                    // settings.
                    CharSequence name = context.getString(R.string.show_moons_info);
                    String text = context.getString(R.string.show_moons_info);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel =
                            new NotificationChannel("notificationIdPermanent", name,
                                    importance);
                    channel.setDescription(text);
                    // Launcher badges are turned off for this channel; the clock channel below
                    // turns them on.
                    channel.setShowBadge(false);
                    nm.createNotificationChannel(channel);
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N64 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Creates the new-moon alert channel with a white light and vibration. Lights and vibration
     * are fixed once the channel exists: the system keeps its stored settings on later calls with
     * the same id, so changes made here reach only fresh installs of the channel.
     */
    public static void createAlertChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppSettings.applyLocale(context, false);
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    CharSequence name = context.getString(R.string.new_moon_alert);
                    String text = context.getString(R.string.new_moon_alert);

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel =
                            new NotificationChannel("notificationIdPermanentAlert", name,
                                    importance);
                    channel.setDescription(text);
                    channel.enableLights(true);
                    channel.setLightColor(Color.WHITE);
                    channel.enableVibration(true);
                    // In an Android vibration pattern the first value is the delay before
                    // vibrating, and the rest alternate on and off durations in milliseconds.
                    // These nine values add up to 2800 ms.
                    channel.setVibrationPattern(
                            new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    nm.createNotificationChannel(channel);
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N251 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Creates the alarm channel. Its name joins the configuration string and the package name with
     * " - ", and its description is the advanced_alarms string. Public lockscreen visibility shows
     * full content on a locked screen, badges are on, and unlike the phase channels no vibration
     * is set.
     */
    public static void createClockChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppSettings.applyLocale(context, false);
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    CharSequence name = String.format("%s - %s",
                            context.getString(R.string.configuration),
                            context.getPackageName());
                    String description = context.getString(R.string.advanced_alarms);

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel =
                            new NotificationChannel("notificationIdPermanentAlertClock",
                                    name, importance);
                    channel.setDescription(description);
                    channel.enableLights(true);
                    channel.setLightColor(Color.WHITE);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.setShowBadge(true);
                    nm.createNotificationChannel(channel);
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N984 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Creates the channel used by showFirstMoonAlert, with the same light and vibration settings
     * as the new-moon channel; like those, they apply only on first creation.
     */
    public static void createFirstChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppSettings.applyLocale(context, false);
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    CharSequence name = context.getString(R.string.first_moon_alert);
                    String text = context.getString(R.string.first_moon_alert);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel =
                            new NotificationChannel("notificationIdPermanentAlertFirst",
                                    name, importance);
                    channel.setDescription(text);
                    channel.enableLights(true);
                    channel.setLightColor(Color.WHITE);
                    channel.enableVibration(true);
                    // Same 2800 ms pattern as the other alert channels and the builder's
                    // setVibrate.
                    channel.setVibrationPattern(
                            new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    nm.createNotificationChannel(channel);
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N577 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Creates the channel used by showFullMoonAlert, configured like the new-moon alert channel.
     */
    public static void createFullChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppSettings.applyLocale(context, false);
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    CharSequence name = context.getString(R.string.full_moon_alert);
                    String text = context.getString(R.string.full_moon_alert);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel =
                            new NotificationChannel("notificationIdPermanentAlertFull",
                                    name, importance);
                    channel.setDescription(text);
                    channel.enableLights(true);
                    channel.setLightColor(Color.WHITE);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(
                            new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    nm.createNotificationChannel(channel);
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N407 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Creates the channel used by showLastMoonAlert, configured like the new-moon alert channel.
     */
    public static void createLastChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppSettings.applyLocale(context, false);
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    CharSequence name = context.getString(R.string.last_moon_alert);
                    String text = context.getString(R.string.last_moon_alert);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel =
                            new NotificationChannel("notificationIdPermanentAlertLast",
                                    name, importance);
                    channel.setDescription(text);
                    channel.enableLights(true);
                    channel.setLightColor(Color.WHITE);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(
                            new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    nm.createNotificationChannel(channel);
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N734 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Builds and posts the new-moon alert under id 31338 on the alert channel. It is private and
     * reached only from showNewMoonInfo, whose catch also covers any exception thrown here.
     */
    private static void showNewMoonAlert(Context context, String title, String text,
                                         Bitmap bitmap) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        contentView.setImageViewBitmap(R.id.image, bitmap);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, text);
        // Here the layout icon is ic_moon_notification and the small icon ic_moon, the reverse of
        // the other three phase alerts.
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_moon_notification);
        String time = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME);
        contentView.setTextViewText(R.id.time, time);
        // Same style thresholds as buildPercentNotification: above 0 clears the background, above
        // 1 switches to dark text.
        int themeStyle = AppSettings.getNotificationStyle(context);
        if (themeStyle > 0) {
            contentView.setInt(R.id.widgetRelativeLayout, "setBackgroundResource", 0);
        } else {
            contentView.setInt(R.id.widgetRelativeLayout,
                    "setBackgroundResource", R.drawable.rect_grad);
        }
        if (themeStyle > 1) {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextDarkFade2));
        } else {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextLightFade2));
        }
        // setAutoCancel removes the alert when it is tapped. setLights (100 ms on, 900 ms off) and
        // setVibrate repeat the channel's values for devices below API 26, where channels are
        // ignored; from API 26 on the channel's stored settings apply instead.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notificationIdPermanentAlert")
                        .setSmallIcon(R.drawable.ic_moon)
                        .setContent(contentView)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setLights(Color.WHITE, 100, 900)
                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                        .setLargeIcon(bitmap);
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, notificationFlags);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting under a fixed id replaces an earlier new-moon alert rather than stacking a
            // second one.
            nm.notify(31338, builder.build());
        }
    }

    /**
     * The default path for alarms: full is true, so the notification is ongoing and a tap opens
     * AlarmActivity.
     */
    public static Notification buildAlarmNotification(Context context, MoonEvent event, UUID workerId) {
        return buildAlarmNotificationWithOptions(context, event, workerId, true);
    }

    /**
     * Builds an alarm notification for event without posting it. full selects an ongoing
     * notification that opens AlarmActivity, and false selects one that is cleared on tap and
     * opens MainActivity. event must be non-null, because getId and getJson are called on it
     * directly below.
     */
    public static Notification buildAlarmNotificationWithOptions(Context context, MoonEvent event, UUID workerId, boolean full) {
        EventProvider eventProvider = MoonEvent.createEvent(context, event);

        // When createEvent returns null, the tag, title and description fall back to a single
        // space and the image to the ic_alarm_on drawable.
        String tag = eventProvider == null ? " " : eventProvider.getTag();
        String title = eventProvider == null ? " " : eventProvider.getTitle();
        String description = eventProvider == null ? " " : eventProvider.getDescription();
        Bitmap bitmap = eventProvider == null ? null : eventProvider.getIcon();
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        if (bitmap != null) {
            contentView.setImageViewBitmap(R.id.image, bitmap);
        } else {
            contentView.setImageViewResource(R.id.image, R.drawable.ic_alarm_on);
        }
        contentView.setTextViewText(R.id.title, tag);
        contentView.setTextViewText(R.id.text, title);
        try {
            // If getDescription returned null, isEmpty throws; the catch logs it under 1061 and
            // leaves text2 with its layout visibility. A description of a single space counts as
            // non-empty and makes text2 visible.
            contentView.setTextViewText(R.id.text2, description);
            if (!description.isEmpty()) {
                contentView.setViewVisibility(R.id.text2, View.VISIBLE);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "quaveRenCodeN", "1061");
        }
        // The layout icon is ic_alarm, while the status-bar small icon is ic_alarm_on.
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_alarm);
        String time = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME);
        contentView.setTextViewText(R.id.time, time);
        // Same style thresholds as the other builders. Only text, title and time are recolored, so
        // text2 keeps its layout color in every style.
        int themeStyle = AppSettings.getNotificationStyle(context);
        if (themeStyle > 0) {
            contentView.setInt(R.id.widgetRelativeLayout, "setBackgroundResource", 0);
        } else {
            contentView.setInt(R.id.widgetRelativeLayout,
                    "setBackgroundResource", R.drawable.rect_grad);
        }
        if (themeStyle > 1) {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextDarkFade2));
        } else {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextLightFade2));
        }
        // Posted on the clock channel. The tag becomes the title, and the event title is both the
        // sub-text and the content text. PRIORITY_MAX and public visibility matter below API 26,
        // where channel importance does not exist. setLocalOnly(false) allows bridging to paired
        // devices, and the blue light is 900 ms on and 100 ms off.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notificationIdPermanentAlertClock")
                        .setSmallIcon(R.drawable.ic_alarm_on)
                        .setContent(contentView)
                        .setContentTitle(tag)
                        .setSubText(title)
                        .setContentText(title)
                        .setAutoCancel(true)
                        .setLocalOnly(false)
                        .setOnlyAlertOnce(true)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setLights(Color.BLUE, 900, 100)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_MAX);
        // Only the full variant is ongoing, so only it resists being swiped away.
        if (full) builder.setOngoing(true);
        // With a worker id, a Remove action is added whose PendingIntent asks WorkManager to
        // cancel that work, and the large icon is left unset. The large icon is therefore set only
        // when there is no worker id and a bitmap exists.
        if (workerId != null) {
            PendingIntent pendingIntent = WorkManager.getInstance(context).createCancelPendingIntent(workerId);
            builder.addAction(android.R.drawable.ic_delete, context.getString(R.string.remove),
                    pendingIntent);
        } else if (bitmap != null) {
            try {
                builder.setLargeIcon(bitmap);
            } catch (Exception e) {
                AppUtils.logError(e, "quaveRenCodeN", "1108");
            }
        }

        Intent resultIntent;
        // full also decides the tap target: AlarmActivity for the ongoing variant, MainActivity
        // otherwise.
        if (full) {
            resultIntent = new Intent(context, AlarmActivity.class);
        } else {
            resultIntent = new Intent(context, MainActivity.class);
        }
        // The id is narrowed to int, and the extra stores it offset by 3987000, so event id 12 is
        // sent as 3987012. The event's JSON goes into two extras: one common key and one whose key
        // depends on full.
        int alarmId = (int) event.getId();
        String alarmData = event.getJson().toString();
        resultIntent.putExtra("AlarmClockId", alarmId + 3987000);
        resultIntent.putExtra("AlarmClockData", alarmData);
        if (full) {
            resultIntent.putExtra("com.quaveren.moonphasecalendar.MESSAGE.ALARM", alarmData);
        } else {
            resultIntent.putExtra("com.quaveren.moonphasecalendar.MESSAGE.OLD.ALARM", alarmData);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Every alarm intent uses request code 31334. Extras take no part in PendingIntent
        // matching, so with FLAG_UPDATE_CURRENT a newer build replaces the extras of any existing
        // one that targets the same activity.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(31334, notificationFlags);
        builder.setContentIntent(resultPendingIntent);
        return builder.build();
    }

    /**
     * Builds and posts the alert for phaseTime[1] under id 31331 on its own channel. It differs
     * from showNewMoonAlert only in channel, id and which icon goes where.
     */
    private static void showFirstMoonAlert(Context context, String title, String text,
                                           Bitmap bitmap) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        contentView.setImageViewBitmap(R.id.image, bitmap);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, text);
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_moon);
        String time = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME);
        contentView.setTextViewText(R.id.time, time);
        // Same style thresholds as buildPercentNotification: above 0 clears the background, above
        // 1 switches to dark text.
        int themeStyle = AppSettings.getNotificationStyle(context);
        if (themeStyle > 0) {
            contentView.setInt(R.id.widgetRelativeLayout, "setBackgroundResource", 0);
        } else {
            contentView.setInt(R.id.widgetRelativeLayout,
                    "setBackgroundResource", R.drawable.rect_grad);
        }
        if (themeStyle > 1) {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextDarkFade2));
        } else {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextLightFade2));
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notificationIdPermanentAlertFirst")
                        .setSmallIcon(R.drawable.ic_moon_notification)
                        .setContent(contentView)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setLights(Color.WHITE, 100, 900)
                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                        .setLargeIcon(bitmap);
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, notificationFlags);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(31331, builder.build());
        }
    }

    /**
     * Builds and posts the alert for phaseTime[2] under id 31339 on its own channel, in the same
     * way as showFirstMoonAlert.
     */
    private static void showFullMoonAlert(Context context, String title, String text,
                                          Bitmap bitmap) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        contentView.setImageViewBitmap(R.id.image, bitmap);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, text);
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_moon);
        String time = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME);
        contentView.setTextViewText(R.id.time, time);
        // Same style thresholds as the other phase alerts.
        int themeStyle = AppSettings.getNotificationStyle(context);
        if (themeStyle > 0) {
            contentView.setInt(R.id.widgetRelativeLayout, "setBackgroundResource", 0);
        } else {
            contentView.setInt(R.id.widgetRelativeLayout,
                    "setBackgroundResource", R.drawable.rect_grad);
        }
        if (themeStyle > 1) {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextDarkFade2));
        } else {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextLightFade2));
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notificationIdPermanentAlertFull")
                        .setSmallIcon(R.drawable.ic_moon_notification)
                        .setContent(contentView)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setLights(Color.WHITE, 100, 900)
                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                        .setLargeIcon(bitmap);
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, notificationFlags);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // A fixed id means a repeated call replaces the shown alert instead of adding another.
            nm.notify(31339, builder.build());
        }
    }

    /**
     * Builds and posts the alert for phaseTime[3] under id 31333 on its own channel, in the same
     * way as showFirstMoonAlert.
     */
    private static void showLastMoonAlert(Context context, String title, String text,
                                          Bitmap bitmap) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        contentView.setImageViewBitmap(R.id.image, bitmap);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, text);
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_moon);
        String time = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME);
        contentView.setTextViewText(R.id.time, time);
        // Same style thresholds as the other phase alerts.
        int themeStyle = AppSettings.getNotificationStyle(context);
        if (themeStyle > 0) {
            contentView.setInt(R.id.widgetRelativeLayout, "setBackgroundResource", 0);
        } else {
            contentView.setInt(R.id.widgetRelativeLayout,
                    "setBackgroundResource", R.drawable.rect_grad);
        }
        if (themeStyle > 1) {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextDarkFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextDarkFade2));
        } else {
            contentView.setTextColor(R.id.text,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.title,
                    context.getResources().getColor(R.color.colorTextLightFade));
            contentView.setTextColor(R.id.time,
                    context.getResources().getColor(R.color.colorTextLightFade2));
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notificationIdPermanentAlertLast")
                        .setSmallIcon(R.drawable.ic_moon_notification)
                        .setContent(contentView)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setLights(Color.WHITE, 100, 900)
                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                        .setLargeIcon(bitmap);
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, notificationFlags);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(31333, builder.build());
        }
    }


    /**
     * Builds the percent notification and posts it under 31337. Reposting under the same id
     * updates the existing ongoing notification, and setOnlyAlertOnce keeps that update silent.
     * Errors are logged here with code N108 and the stack trace, so showPercentNotification's own
     * catch does not see them.
     */
    private static void showPercentAlert(Context context, String title, String text, Bitmap bitmap) {
        try {
            Notification buildNotification = buildPercentNotification(context, title, text, bitmap);
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(31337, buildNotification);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N108 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Returns true below API 26, where channels do not exist. On 26 and later it returns true only
     * when a channel with this id exists, and false when it was never created or has been deleted.
     * The channel's importance is not read, so a channel the user has switched off still counts as
     * present.
     */
    private static boolean isChannelEnabled(Context context, String channelName) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return true;
            } else {
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    NotificationChannel channel = nm.getNotificationChannel(channelName);
                    return channel != null;
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N115 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
        // Reached when the NotificationManager is unavailable or a call above threw.
        return false;
    }

    /**
     * Deletes the percent channel on API 26 and later, which also removes its notifications.
     * Recreating the same id later brings back the settings the channel had before deletion.
     */
    public static void deletePermanentChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.deleteNotificationChannel("notificationIdPermanent");
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N91 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Deletes the new-moon alert channel; does nothing below API 26.
     */
    public static void deleteAlertChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.deleteNotificationChannel("notificationIdPermanentAlert");
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N278 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Deletes the alarm channel; does nothing below API 26.
     */
    public static void deleteClockChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.deleteNotificationChannel("notificationIdPermanentAlertClock");
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N1011 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Deletes the channel used by showFirstMoonAlert.
     */
    public static void deleteFirstChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.deleteNotificationChannel("notificationIdPermanentAlertFirst");
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N604 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Deletes the channel used by showFullMoonAlert.
     */
    public static void deleteFullChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.deleteNotificationChannel("notificationIdPermanentAlertFull");
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N434 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Deletes the channel used by showLastMoonAlert.
     */
    public static void deleteLastChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.deleteNotificationChannel("notificationIdPermanentAlertLast");
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeN",
                    "N761 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Applies the locale and builds the default full alarm notification without posting it, for
     * callers that post or otherwise use it themselves. Unlike showAlarmNotification, exceptions
     * propagate to the caller.
     */
    public static Notification getAlarmNotification(Context context, MoonEvent event, UUID workerId) {
        AppSettings.applyLocale(context, false);
        return buildAlarmNotification(context, event, workerId);
    }

    /**
     * Same as getAlarmNotification but with an explicit full flag. Exceptions are not caught here
     * either.
     */
    public static Notification getAlarmNotificationWithOptions(Context context, MoonEvent event, UUID workerId, boolean full) {
        AppSettings.applyLocale(context, false);
        return buildAlarmNotificationWithOptions(context, event, workerId, full);
    }
}
