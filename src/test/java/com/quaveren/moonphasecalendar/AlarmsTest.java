package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.page;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import alarm.ui.AlarmConfigFragment;
import alarm.ui.AlarmSetupFragment;
import app.almanac.EventStore;
import app.almanac.MoonEvent;

/** Adding, editing and deleting alarms on the alarm pages, and their place in AlarmManager. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private AlarmManager alarms() {
        return (AlarmManager) AppHarness.context().getSystemService(Context.ALARM_SERVICE);
    }

    /** Adds an alarm from the given tab of the alarm pages and saves it as set up. */
    private void addAlarm(MainActivity activity, int tab) throws InterruptedException {
        activity.updateVisibility(true, true, true);
        settle(1500);
        assertTrue(page(activity) instanceof AlarmConfigFragment);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        settle(500);
        click(page(activity).getView().findViewById(R.id.fab));
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof AlarmSetupFragment);
        click(page(activity).getView().findViewById(R.id.fab));
        settle(1500);
    }

    @Test
    public void moonSunAndTimeAlarmsAreAddedScheduledEditedAndDeleted() throws Exception {
        AppHarness.paris();
        controller = AppHarness.launch();
        MainActivity activity = controller.get();
        addAlarm(activity, 0);
        addAlarm(activity, 1);
        addAlarm(activity, 2);
        assertEquals(3, EventStore.getEvents().size());
        long[] categories = new long[3];
        for (int i = 0; i < 3; i++) categories[i] = ((MoonEvent) EventStore.getEvents().get(i)).getCategory();
        java.util.Arrays.sort(categories);
        assertEquals("[1, 2, 3]", java.util.Arrays.toString(categories));
        assertTrue(shadowOf(alarms()).getNextScheduledAlarm() != null);

        // edit: the setup page opens with the event, and saving keeps one event under its id
        MoonEvent first = (MoonEvent) EventStore.getEvents().get(0);
        first.setLabel("Edited");
        activity.scheduleEvent(true, true, first);
        settle(1500);
        click(page(activity).getView().findViewById(R.id.fab));
        settle(1500);
        assertEquals(3, EventStore.getEvents().size());
        assertEquals("Edited", EventStore.eventsById.get(first.getId()).getLabel());

        // delete through the setup page's menu
        activity.scheduleEvent(true, true, first);
        settle(1500);
        shadowOf(activity).clickMenuItem(R.id.delete);
        settle(2000);
        assertEquals(2, EventStore.getEvents().size());
    }
}
