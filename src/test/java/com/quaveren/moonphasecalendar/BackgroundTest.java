/*
 * Checks the app's work outside any window: it calls BootReceiver, NotificationHelper and
 * JobSchedulerService directly, then reads what the shadowed AlarmManager, NotificationManager,
 * JobScheduler and AppWidgetManager hold. Expected values come from SunCalc at the current time in
 * seconds, so each test compares against the phases around the moment it runs. Every test starts
 * with the Paris location stored and both notification channels made.
 */
package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.alarmFor;
import static com.quaveren.moonphasecalendar.AppHarness.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.data.AppSettings;
import app.data.SunCalc;

/** What runs without the app's window: alerts, the persistent notification, boot and the widget. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Before
    public void setUp() {
        AppHarness.paris();
        TestWorkManager.init(context());
        // as the settings page does when the alerts are switched on
        NotificationHelper.createFullChannel(context());
        NotificationHelper.createPermanentChannel(context());
    }

    @Test
    public void theFullMoonAlertIsSetForTheNextFullMoon() {
        AppSettings.setNotificationALARMFull(context(), true);
        // Called directly, not through a broadcast. The alert is then found by the action of its
        // PendingIntent.
        BootReceiver.scheduleFullAlarm(context());
        ShadowAlarmManager.ScheduledAlarm alert = alarmFor("com.quaveren.moonphasecalendar.BootReceiver.FULL");
        assertNotNull(alert);
        // SunCalc works in seconds and AlarmManager in milliseconds, hence the divisions by 1000.
        long now = System.currentTimeMillis() / 1000;
        long[] phases = SunCalc.moonPhaseTimes(now, 8);
        // The test takes index 2 as the full moon of the first cycle read and 6 as that of the
        // next. When the first is already past, the alarm must be for the later one.
        long nextFull = phases[2] > now ? phases[2] : phases[6];
        // Allows 60 seconds between the computed moment and the alarm's.
        assertEquals(nextFull, alert.triggerAtTime / 1000, 60);
    }

    /** An alarm set again with a changed event, and the notification built for it again. */
    @Test
    public void aRescheduledAlarmCarriesItsNewEventAndItsIndicatorOpensTheApp() {
        app.almanac.MoonEvent event = new app.almanac.MoonEvent();
        event.setCategory(3);
        event.setType(1);
        event.setId(31);
        event.setActive(true);
        // One hour ahead, so the alarm lies in the future.
        event.setEpoch(System.currentTimeMillis() / 1000 + 3600);
        event.setLabel("First");
        BootReceiver.scheduleNextAlarmClock(context(), event);
        // Built once with the old label, so any content carried over from this build would show up
        // stale below.
        NotificationHelper.getAlarmNotification(context(), event, null);
        event.setLabel("Second");
        BootReceiver.scheduleNextAlarmClock(context(), event);
        Notification shown = NotificationHelper.getAlarmNotification(context(), event, null);

        // The intent the alarm will send must hold the new label, so rescheduling must replace the
        // first alarm's extras.
        Intent fired = shadowOf(alarmFor("com.quaveren.moonphasecalendar.BootReceiver.ALARM_CLOCK").operation).getSavedIntent();
        assertTrue(fired.getStringExtra("AlarmClockData").contains("Second"));
        // The last saved intent is the one a tap on the notification opens on top.
        Intent[] opened = shadowOf(shown.contentIntent).getSavedIntents();
        assertTrue(opened[opened.length - 1].getStringExtra("AlarmClockData").contains("Second"));
        // the system's next-alarm indicator opens the app; it does not send the alarm early
        android.app.AlarmManager alarms = (android.app.AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms.getNextAlarmClock().getShowIntent()).isActivityIntent());
    }

    @Test
    public void aPhaseAlertShowsItsPhaseOnlyWithinDaysOfIt() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis() / 1000;
        long[] phases = SunCalc.moonPhaseTimes(now, 8);
        // Takes whichever new moon, index 0 or 4, lies nearer to now, so a new moon just past or
        // just ahead is the one judged.
        long newMoon = Math.abs(now - phases[0]) < Math.abs(now - phases[4]) ? phases[0] : phases[4];
        long[] times = {newMoon, phases[1], phases[2], phases[3]};
        String[] actions = {"NEW", "FIRST", "FULL", "LAST"};
        int[] ids = {31338, 31331, 31339, 31333};
        for (int i = 0; i < 4; i++) {
            // Each action is dispatched with an empty extra string.
            BootReceiver.dispatchAction(context(), "com.quaveren.moonphasecalendar.BootReceiver." + actions[i], "");
            // shown from 93.6 hours before its phase to 23.4 hours after it
            boolean near = times[i] - now <= 336800 && now - times[i] <= 84200;
            Notification shown = shadowOf(manager).getNotification(ids[i]);
            // The action name is the failure message, so a wrong phase is named.
            assertEquals(actions[i], near, shown != null);
            if (near) {
                // The title must be the short name computed for that phase's own time.
                assertEquals(SunCalc.moonPhaseNameShort(context(), times[i], phases),
                        shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            }
        }
    }

    @Test
    public void thePersistentNotificationShowsTheIllumination() {
        AppSettings.setNotificationInfo(context(), true);
        BootReceiver.dispatchAction(context(), "com.quaveren.moonphasecalendar.BootReceiver.NOTIFICATION", "");
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(31337);
        assertNotNull(shown);
        // Rounded to a whole percent: an illumination of 0.4567 gives 46, so "46%" must appear.
        long percent = Math.round(SunCalc.moonIllumination(System.currentTimeMillis() / 1000) * 100);
        // Inflates the notification's RemoteViews, so title and text are read as they would be
        // shown.
        View content = shown.contentView.apply(context(), null);
        String shownTexts = ((TextView) content.findViewById(R.id.title)).getText() + " " + ((TextView) content.findViewById(R.id.text)).getText();
        assertTrue(shownTexts, shownTexts.contains(percent + "%"));
    }

    @Test
    public void bootSetsTheAlertsAgain() {
        AppSettings.setNotificationALARMFull(context(), true);
        AppSettings.setNotificationInfo(context(), true);
        // Proves a receiver is declared for boot completion. The test then calls dispatchAction
        // itself rather than sending the broadcast.
        assertFalse(shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).isEmpty());
        BootReceiver.dispatchAction(context(), Intent.ACTION_BOOT_COMPLETED, "");
        assertNotNull(alarmFor("com.quaveren.moonphasecalendar.BootReceiver.FULL"));
        // the refresh job of the persistent notification, beside WorkManager's jobs, which its
        // next rescheduling leaves in place
        JobSchedulerService.scheduleJob(context());
        java.util.List<android.app.job.JobInfo> jobs = context().getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs();
        // The app's own job is found by its service class.
        assertTrue(jobs.stream().anyMatch(job -> job.getService().getClassName().equals(JobSchedulerService.class.getName())));
        assertTrue(jobs.stream().anyMatch(job -> job.getId() >= 1024));
    }

    @Test
    public void theWidgetShowsTheMoonAsItsConfigurationChose() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context());
        int id = shadowOf(widgets).createWidget(AppWidget.class, R.layout.app_widget);
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.initialLayout = R.layout.app_widget;
        info.provider = new android.content.ComponentName(context(), AppWidget.class);
        // Gives the widget its provider info, so code asking AppWidgetManager about this id gets
        // an answer.
        shadowOf(widgets).putWidgetInfo(id, info);
        Intent configure = new Intent(context(), AppWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The configure activity gets the widget id under the standard extra, as a home screen
        // passes it.
        AppWidgetConfigureActivity activity = Robolectric.buildActivity(AppWidgetConfigureActivity.class, configure).setup().get();
        ((android.widget.CheckBox) activity.findViewById(R.id.illuminationValue)).setChecked(true);
        ((android.widget.CheckBox) activity.findViewById(R.id.phaseNameValue)).setChecked(true);
        // without its background the preview still shows the moon
        ((android.widget.CheckBox) activity.findViewById(R.id.backgroundValue)).setChecked(false);
        assertEquals(View.GONE, activity.findViewById(R.id.background).getVisibility());
        assertTrue(activity.findViewById(R.id.image).isShown());
        // Add must finish the activity with RESULT_OK, which a host takes as the widget being
        // placed.
        activity.findViewById(R.id.add_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The widget's views as the provider last updated them.
        View widget = shadowOf(widgets).getViewFor(id);
        long now = System.currentTimeMillis() / 1000;
        assertEquals(SunCalc.moonPhaseName(context(), now, SunCalc.moonPhaseTimes(now, 8)),
                ((TextView) widget.findViewById(R.id.phaseName)).getText().toString());
        // Only the ending of the illumination text is checked.
        assertTrue(((TextView) widget.findViewById(R.id.illumination)).getText().toString().endsWith("%"));
    }
}
