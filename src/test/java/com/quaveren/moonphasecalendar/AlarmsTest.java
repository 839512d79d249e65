/*
 * Robolectric tests that drive MainActivity's alarm pages as a user does, through AppHarness
 * clicks, page lookups and settle waits, and then check EventStore's contents and AlarmManager's
 * schedule. The main test adds one alarm from each tab, edits one and deletes one, following the
 * count through 4 and back to 3. The other tests check the exact-alarm permission request and that
 * rebinding a reused list row leaves its earlier alarm unchanged. EventStore is reached through
 * static methods, and the row test clears it before and after its own use.
 */
package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.page;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import alarm.ui.AlarmConfigFragment;
import alarm.ui.AlarmSetupFragment;
import alarm.ui.MoonAlarmFragment;
import app.almanac.EventStore;
import app.almanac.MoonEvent;
import app.almanac.MoonriseEvent;

/** Adding, editing and deleting alarms on the alarm pages, and their place in AlarmManager. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Tests that launch nothing leave controller null, and then there is nothing to destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    private AlarmManager alarms() {
        return (AlarmManager) AppHarness.context().getSystemService(Context.ALARM_SERVICE);
    }

    /** Opens the setup page of a new alarm from the given tab of the alarm pages. */
    private View newAlarm(MainActivity activity, int tab) throws InterruptedException {
        activity.showAlarmsPage(true, true, true);
        settle(1500);
        assertTrue(page(activity) instanceof AlarmConfigFragment);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        settle(500);
        click(page(activity).getView().findViewById(R.id.fab));
        // If the save button opened some other page, the failure message names the page that was
        // actually found.
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof AlarmSetupFragment);
        return page(activity).getView();
    }

    /**
     * Picks an item of a spinner as a user does: the spinner shows it and tells its listener at
     * once, before the setup page's next rebuild of the list can set the old choice back.
     */
    private static void choose(Spinner spinner, int position) throws InterruptedException {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), position, spinner.getItemIdAtPosition(position));
        settle(1000);
    }

    /** Adds an alarm from the given tab of the alarm pages and saves it as set up. */
    private void addAlarm(MainActivity activity, int tab) throws InterruptedException {
        // Saves with the setup page's defaults, since nothing is chosen before the save button is
        // pressed.
        click(newAlarm(activity, tab).findViewById(R.id.fab));
        settle(1500);
    }

    @Test
    public void moonSunAndTimeAlarmsAreAddedScheduledEditedAndDeleted() throws Exception {
        AppHarness.paris();
        controller = AppHarness.launch();
        MainActivity activity = controller.get();

        // a moonrise alarm one hour before, chosen on the setup page of a new moon alarm:
        // AlarmManager rings it one hour ahead of the rise
        View setup = newAlarm(activity, 0);
        // A moon alarm has no clock time of its own, so its time picker stays hidden.
        assertEquals(View.GONE, setup.findViewById(R.id.timePicker).getVisibility());
        choose(setup.findViewById(R.id.alarmForSpinner), 5);
        choose(setup.findViewById(R.id.beforeSpinner), 1);
        click(setup.findViewById(R.id.fab));
        settle(1500);
        // Searching from an hour after now finds the first rise whose hour-ahead ring still lies
        // in the future, the same one the app scheduled.
        long from = System.currentTimeMillis() / 1000 + 3600;
        MoonEvent atTheRise = new MoonEvent();
        atTheRise.setCategory(1);
        atTheRise.setType(6);
        long riseTime = new MoonriseEvent(AppHarness.context(), atTheRise).computeNextOccurrence(from, from);
        // AlarmManager keeps milliseconds, so dividing by 1000 gives seconds. The 60 s delta
        // absorbs the time that passes between saving the alarm and computing from.
        assertEquals(riseTime - 3600, AppHarness.alarmFor("com.quaveren.moonphasecalendar.BootReceiver.ALARM_CLOCK").triggerAtTime / 1000, 60);

        addAlarm(activity, 0);
        addAlarm(activity, 1);
        // Taken just before the time alarm is added; the expected weekday is computed from it.
        long created = System.currentTimeMillis();
        addAlarm(activity, 2);
        // One moonrise alarm plus the three added here.
        assertEquals(4, EventStore.getEvents().size());
        long[] categories = new long[4];
        for (int i = 0; i < 4; i++) categories[i] = ((MoonEvent) EventStore.getEvents().get(i)).getCategory();
        // Sorted so the check does not depend on the order the store keeps.
        java.util.Arrays.sort(categories);
        assertEquals("[1, 1, 2, 3]", java.util.Arrays.toString(categories));
        assertTrue(shadowOf(alarms()).getNextScheduledAlarm() != null);

        // the time alarm's row shows the day it rings next: tomorrow, as its clock time has passed
        View row = timeAlarms(activity).getChildAt(0);
        // EEEE gives the full weekday name in the default locale; created plus one day names
        // tomorrow, and the row's footer must start with it.
        String tomorrow = new java.text.SimpleDateFormat("EEEE", java.util.Locale.getDefault()).format(created + 86_400_000L);
        assertTrue(AppHarness.text(row, R.id.footerText).startsWith(tomorrow));

        // edit: the setup page opens with the event, and saving keeps one event under its id
        MoonEvent first = (MoonEvent) EventStore.getEvents().get(0);
        // The label is set on the stored object itself, so the setup page opens with it already
        // changed.
        first.setLabel("Edited");
        activity.showAlarmSetupPage(true, true, first);
        settle(1500);
        click(page(activity).getView().findViewById(R.id.fab));
        settle(1500);
        assertEquals(4, EventStore.getEvents().size());
        assertEquals("Edited", EventStore.eventsById.get(first.getId()).getLabel());

        // delete through the menu of the setup page that a row of the list opens
        click(timeAlarms(activity).getChildAt(0));
        settle(1500);
        assertTrue(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.delete);
        settle(2000);
        // Deleting leaves one fewer alarm.
        assertEquals(3, EventStore.getEvents().size());
    }

    /** Exact alarms are granted on the system's page for them; a runtime request cannot grant them. */
    @Test
    public void withoutExactAlarmsTheRequestOpensTheirSystemPage() {
        // The shadow reports exact alarms as not allowed, the case in which the request must open
        // the settings page.
        shadowOf(alarms()).setCanScheduleExactAlarms(false);
        android.app.Activity activity = org.robolectric.Robolectric.setupActivity(android.app.Activity.class);
        // The callback is left empty because the outcome is read from the activity that gets
        // started.
        ads.AppUtils.requestExactAlarmPermission(activity, granted -> { });
        android.content.Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
        // The package: URI points the system page at this app.
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
    }

    /** A row of the time alarm list, bound to one alarm and then reused for another. */
    @Test
    public void aReusedAlarmRowLeavesItsFormerAlarmAsItWas() throws Exception {
        AppHarness.paris();
        // Starts from an empty store so the adapter sees only the two alarms made here.
        EventStore.getEvents().clear();
        MoonEvent[] alarms = new MoonEvent[2];
        for (int i = 0; i < 2; i++) {
            alarms[i] = new MoonEvent();
            alarms[i].setCategory(3);
            alarms[i].setType(1);
            // Ids 41 and 42 give two distinct entries, and only the first is active.
            alarms[i].setId(41 + i);
            alarms[i].setActive(i == 0);
            EventStore.updateEvent(AppHarness.context(), alarms[i], null);
        }
        // 3L matches the category set above; both callbacks are left empty.
        app.obdanor.MoonAlarmAdapter adapter = new app.obdanor.MoonAlarmAdapter(AppHarness.context(), 3L, loaded -> {}, alarm -> {});
        // Settles before counting, so any loading the adapter does has time to finish.
        settle(500);
        assertEquals(2, adapter.getItemCount());
        android.widget.FrameLayout parent = new android.widget.FrameLayout(AppHarness.context());
        // One holder, bound first to the active alarm and then to the inactive one, as a
        // RecyclerView does when it recycles a row.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        settle(500);
        // Rebinding must leave both flags as they were set: the first still active and the second
        // still inactive.
        assertTrue(alarms[0].isActive());
        assertTrue(!alarms[1].isActive());
        EventStore.getEvents().clear();
        // Clearing the list and rebuilding the index leaves none of this test's alarms in the
        // store.
        EventStore.rebuildIndex(AppHarness.context(), null);
    }

    /** The list of time alarms on the alarm pages. */
    private static RecyclerView timeAlarms(MainActivity activity) {
        // Takes the first MoonAlarmFragment among the current page's child fragments as the time
        // alarm list, and fails with AssertionError if there is none.
        for (Fragment tab : page(activity).getChildFragmentManager().getFragments()) {
            if (tab instanceof MoonAlarmFragment) return tab.getView().findViewById(R.id.list);
        }
        throw new AssertionError("no time alarm list");
    }
}
