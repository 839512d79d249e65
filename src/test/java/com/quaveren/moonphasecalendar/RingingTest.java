package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.context;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import androidx.work.WorkManager;

import java.util.concurrent.Executors;


import app.almanac.MoonEvent;

/** An alarm that comes due: its notification, its sound worker, and its screen. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    private MoonEvent event;

    @Before
    public void timeAlarm() {
        AppHarness.paris();
        TestWorkManager.init(context());
        event = new MoonEvent();
        event.setCategory(3);
        event.setType(1);
        event.setId(7);
        event.setActive(true);
        event.setRepeat(-11111111L);
        event.setLabel("Wake");
        event.setEpoch(System.currentTimeMillis() / 1000 + 60);
    }

    @Test
    public void aDueAlarmRingsThroughItsWorkerAndOpensTheAlarmScreen() throws Exception {
        TestWorkManager.init(context(), Executors.newSingleThreadExecutor());
        BootReceiver.dispatchAction(context(), "com.quaveren.moonphasecalendar.BootReceiver.ALARM_CLOCK", event.getJson().toString());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(31334));
        settle(1000);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opened).setup();
        settle(1000);
        Intent screen = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getStringExtra("com.quaveren.moonphasecalendar.MESSAGE.ALARM").contains("Wake"));
        WorkManager.getInstance(context()).cancelAllWorkByTag("quaveRenCodeAW");
        settle(1000);
    }

    private ActivityController<AlarmActivity> alarmScreen() throws InterruptedException {
        Intent intent = new Intent(context(), AlarmActivity.class)
                .putExtra("com.quaveren.moonphasecalendar.MESSAGE.ALARM", event.getJson().toString());
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        settle(1000);
        return controller;
    }

    @Test
    public void movingToAStopPageDismissesTheAlarm() throws Exception {
        AlarmActivity activity = alarmScreen().get();
        assertEquals("Wake", ((android.widget.TextView) activity.findViewById(R.id.labelText)).getText().toString());
        ((ViewPager) activity.findViewById(R.id.pager3)).setCurrentItem(0);
        settle(1500);
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertTrue(main.hasExtra("com.quaveren.moonphasecalendar.MESSAGE.OLD.ALARM"));
    }

    @Test
    public void snoozeFinishesTheScreenAndSetsTheAlarmAgain() throws Exception {
        AlarmActivity activity = alarmScreen().get();
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.snoozeText)).getText().length() > 0);
        click(activity.findViewById(R.id.snoozeText));
        settle(1500);
        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        boolean snoozed = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            snoozed |= "com.quaveren.moonphasecalendar.BootReceiver.ALARM_SNOOZE".equals(fired.getAction());
        }
        assertTrue(snoozed);
    }
}
