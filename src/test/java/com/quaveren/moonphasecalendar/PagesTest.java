/*
 * Drives the app's main activity under Robolectric, in UTC with a 24-hour clock and the Paris
 * location, and checks each page's text and layout. Each test launches the activity and then
 * freezes the app's TimeOverride clock at a fixed instant, so the astronomy results repeat on
 * every run. Pages are opened by clicking their icons or by calling the activity's show methods.
 * The test then lets the looper and background threads run with settle or shows and reads widgets
 * back by id. The default time zone and the frozen clock are process-wide, so close restores both
 * after every test.
 */
package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static com.quaveren.moonphasecalendar.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.data.AppSettings;
import app.data.TimeOverride;

/** The moon, sun, calendar, compass, date and settings pages for Paris at a chosen time (UTC). */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Captured when the instance is built, before parisInUtc changes it, so close can restore the
     * JVM default for later test classes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Stays null when a test fails before launching, which is why close checks it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void parisInUtc() {
        // Set before launch so the app formats times in UTC; the full-moon test sets another zone
        // before its own launch.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Forces the platform's 24-hour setting so times come out as "HH:mm", the form that
        // minutes and the "00:30" check expect.
        Settings.System.putString(AppHarness.context().getContentResolver(), Settings.System.TIME_12_24, "24");
        AppHarness.paris();
    }

    @After
    public void close() {
        // Takes the activity down its lifecycle so its work stops before the next test starts.
        if (controller != null) controller.pause().stop().destroy();
        // The TimeOverride singleton outlives the test, so without this the frozen instant would
        // carry into the next one.
        TimeOverride.getInstance().setFrozen(false);
        TimeZone.setDefault(zone);
    }

    /** Starts the app, which sets its clock to now, then sets the clock to the given time. */
    private MainActivity launchAt(String utc) throws InterruptedException {
        controller = AppHarness.launch();
        TimeOverride.getInstance().freezeAt(Instant.parse(utc).toEpochMilli());
        return controller.get();
    }

    /** Lets the app run until the condition holds, for up to 30 s, and tells whether it does. */
    private static boolean shows(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 60 times with a 500 ms settle each, so about 30 s, and stops as soon as
        // the condition holds.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) settle(500);
        // Checked once more so a condition that became true during the last settle still counts.
        return condition.getAsBoolean();
    }

    /** Minutes since midnight of an "HH:mm" text. */
    private static int minutes(String clock) {
        String[] parts = clock.trim().split(":");
        // Example: " 03:46" trims to "03:46" and gives 3 * 60 + 46 = 226. Text without a colon
        // throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy graphics keep no typeface style
    public void moonPageShowsTheFullMoon() throws Exception {
        // Set before launch so the meridian time reads in Paris local time rather than in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        MainActivity activity = launchAt("2024-01-25T17:54:00Z");
        View page = activity.getWindow().getDecorView();
        // the page drops a refresh that comes while its first load runs, so that load goes first
        assertTrue(shows(() -> page.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE));
        // Recomputes the page for the frozen instant rather than for the time the first load saw.
        activity.refreshHome();
        // The year and the 100 together show that the refreshed data for the frozen instant has
        // reached the page.
        assertTrue(shows(() -> text(page, R.id.dateTime).contains("2024") && text(page, R.id.illumination).contains("100")));
        assertEquals("Full moon", text(page, R.id.phaseName));
        assertTrue(text(page, R.id.illumination).contains("100"));
        // the moon stands due south at 00:30:52 in Paris that day, and only then
        assertEquals("00:30", text(page, R.id.timeMeridian));
        // Only digits followed by " km": no separator, decimals or other unit.
        assertTrue(text(page, R.id.distance).matches("\\d+ km"));
        // without the "clear typeface" setting the date keeps its italic
        assertTrue(((TextView) page.findViewById(R.id.dateTime)).getTypeface().isItalic());
    }

    @Test
    public void theMoonTurnsOverSouthOfTheEquatorAndBackNorthOfIt() throws Exception {
        // A southern latitude, set before launch so the first load already uses it.
        AppSettings.setLatitude(AppHarness.context(), -33.8688);
        AppSettings.setLongitude(AppHarness.context(), 151.2093);
        MainActivity activity = launchAt("2024-01-25T17:54:00Z");
        View page = activity.getWindow().getDecorView();
        assertTrue(shows(() -> page.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE));
        ImageView moon = page.findViewById(R.id.moonView);
        // At the same frozen instant, the moon image is turned half a turn for the southern
        // observer.
        assertEquals(180f, moon.getRotation(), 0f);
        // Back to the Paris location; the refresh makes the page read the settings again.
        AppHarness.paris();
        activity.refreshHome();
        // Latitude text starting with "48" shows the refresh has applied before the rotation is
        // read.
        assertTrue(shows(() -> text(page, R.id.lat).startsWith("48")));
        assertEquals(0f, moon.getRotation(), 0f);
    }

    @Test
    public void sunPageShowsTheSolsticeTimes() throws Exception {
        MainActivity activity = launchAt("2024-06-21T12:00:00Z");
        click(activity.findViewById(R.id.imageSun));
        View page = activity.getWindow().getDecorView();
        // published for Paris: sunrise 03:46, sunset 19:58 UTC
        assertEquals(3 * 60 + 46, minutes(text(page, R.id.timeRise)), 3);
        assertEquals(19 * 60 + 58, minutes(text(page, R.id.timeSet)), 3);
        // Only the prefix is pinned, so civil dawn may fall anywhere from 03:00 to 03:09.
        assertTrue(text(page, R.id.civilTimes).startsWith("Civil: 03:0"));
    }

    @Test
    public void compassShowsWhereTheSunIs() throws Exception {
        MainActivity activity = launchAt("2024-06-21T12:00:00Z");
        click(activity.findViewById(R.id.imageCompass));
        // Gives the compass page time to compute the sun's position and lay out before it is read.
        settle(2000);
        // at noon UTC the sun stands a little west of south over Paris, at 184.0° (the page
        // truncates it to 183°), 64° high
        assertEquals("183°", text(activity.getWindow().getDecorView(), R.id.azimuthSun));
        // the sky picture lies over the rose and fills it
        View sky = activity.findViewById(R.id.moonsVisibility);
        View rose = activity.findViewById(R.id.roseLayout);
        // The sky view must be a direct child of the rose layout and match its laid-out size
        // exactly.
        assertEquals(rose, sky.getParent());
        assertEquals(rose.getWidth(), sky.getWidth());
        assertEquals(rose.getHeight(), sky.getHeight());
    }

    @Test
    public void calendarPagesThroughMonthsSwitchesModesAndOpensADay() throws Exception {
        MainActivity activity = launchAt("2024-01-15T12:00:00Z");
        click(activity.findViewById(R.id.imageCalendar));
        settle(1500);
        View page = activity.getWindow().getDecorView();
        // The title shows the frozen date's month in a short "MMM yyyy" form.
        assertEquals("Jan 2024", text(page, R.id.dateTime));
        // Both arrows must have been laid out with a width, not merely exist.
        assertTrue(page.findViewById(R.id.prev).getWidth() > 0 && page.findViewById(R.id.next).getWidth() > 0);
        click(page.findViewById(R.id.next));
        settle(1500);
        assertEquals("Feb 2024", text(page, R.id.dateTime));
        click(page.findViewById(R.id.prev));
        // Two steps back from February cross the year boundary to December 2023.
        click(page.findViewById(R.id.prev));
        settle(1500);
        assertEquals("Dec 2023", text(page, R.id.dateTime));
        // Back jumps to the month of the frozen clock, not just one step forward.
        click(page.findViewById(R.id.back));
        settle(1500);
        assertEquals("Jan 2024", text(page, R.id.dateTime));
        RecyclerView list = page.findViewById(R.id.list);
        // Five rows of seven cells cover the 31 days of January 2024.
        assertEquals(35, list.getAdapter().getItemCount());
        // Measured and laid out by hand at 700 by 1400 so the list binds child views;
        // getChildAt(10) below depends on that.
        list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 700, 1400);
        // each day's icon stands above its texts
        View cell = list.getChildAt(10);
        // The icon's bottom must not pass the top of the container that holds the day text.
        assertTrue(cell.findViewById(R.id.imageView).getBottom() <= ((View) cell.findViewById(R.id.day).getParent()).getTop());
        click(cell.findViewById(R.id.layout));
        // Clicking a day opens a dialog whose date line carries the year.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.dateTime).contains("2024"));
        dialog.dismiss();
        // Each mode icon changes what the cells show, but the page must stay on the same month.
        for (int mode : new int[]{R.id.imageMoonRiseSet, R.id.imageMoonZodiac, R.id.imageSunRiseSet, R.id.imageSunZodiac, R.id.imageMoonIllumination}) {
            click(page.findViewById(mode));
            settle(1000);
            assertEquals("Jan 2024", text(page, R.id.dateTime));
        }
    }

    @Test
    public void changingTheDateMovesTheAppsClock() throws Exception {
        MainActivity activity = launchAt("2024-01-15T12:00:00Z");
        // Unfrozen first, so the freeze checked later can only come from confirming the pickers.
        TimeOverride.getInstance().setFrozen(false);
        activity.showTimePage(false, true);
        settle(2500);
        click(activity.findViewById(R.id.setTimeButton));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 4 is May, matching the 2030-05-17 expected
        // below.
        date.updateDate(2030, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens a time picker, and the settle lets it show before it is
        // fetched as the latest dialog.
        settle(500);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1500);
        assertTrue(TimeOverride.getInstance().isFrozen());
        // The default zone is UTC, so 21:30 picked equals 21:30Z, within a minute's tolerance.
        assertEquals(Instant.parse("2030-05-17T21:30:00Z").toEpochMilli(), TimeOverride.getInstance().getNow(), 60_000);
        activity.showTimePage(false, true);
        settle(2500);
        // The now button releases the freeze so the app follows the real clock again.
        click(activity.findViewById(R.id.setNowButton));
        assertTrue(!TimeOverride.getInstance().isFrozen());
    }

    @Test
    public void settingsPersist() throws Exception {
        MainActivity activity = launchAt("2024-01-15T12:00:00Z");
        activity.showConfigPage(false, true);
        settle(1500);
        androidx.appcompat.widget.AppCompatSpinner units = activity.findViewById(R.id.unitSpinner);
        units.setSelection(1);
        settle(1000);
        // The unit spinner's second entry is stored as 2, not as its index 1.
        assertEquals(2, AppSettings.getDistanceUnit(activity));
        androidx.appcompat.widget.AppCompatSpinner days = activity.findViewById(R.id.daySpinner);
        days.setSelection(1);
        settle(1000);
        // For the first-day spinner, index 1 is stored as 1.
        assertEquals(1, AppSettings.getFirstDay(activity));
        String alarmInfo = activity.getString(R.string.alarm_issue_info);
        // The alarm issue text must appear exactly once among the page's texts.
        assertEquals(1, AppHarness.texts(activity.getWindow().getDecorView()).stream().filter(alarmInfo::equals).count());
    }
}
