/*
 * Robolectric tests that pin the app's sun and moon math to known UTC instants at fixed places.
 * They cover phases and illumination, rise and set, perigee and apogee, twilight crossings, the
 * sun's position, repeat encoding and the alert-before offset. Each test builds MoonEvent records
 * through the event helper, passes them to the event classes, and compares each result with
 * assertNear at a tolerance of a few minutes. The default zone is switched to UTC for each test
 * and restored afterwards, so the results do not depend on the machine's zone.
 */
package app.almanac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alarm.ui.AlarmSetupFragment;
import app.data.AppSettings;
import app.data.SunCalc;

/**
 * Phase, rise, set and twilight times for Paris against published times (UTC), through the event
 * classes that the alarms use.
 */
@RunWith(RobolectricTestRunner.class)
public class AstronomyTest {
    /**
     * Seconds, because every time in these tests is in epoch seconds.
     */
    private static final long MINUTE = 60;
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;

    @Before
    public void paris() {
        // With a UTC default, local clock times equal UTC, so the expected strings compare
        // directly.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        context = RuntimeEnvironment.getApplication();
        AppSettings.setLatitude(context, 48.8566);
        AppSettings.setLongitude(context, 2.3522);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static long at(String utc) {
        return Instant.parse(utc).getEpochSecond();
    }

    private static void assertNear(String expected, long actual, long tolerance) {
        // Absolute difference in seconds: with a tolerance of 2 * MINUTE, a result 119 s off
        // passes and one 121 s off fails.
        long diff = Math.abs(actual - at(expected));
        assertTrue(expected + " but was " + Instant.ofEpochSecond(actual), diff <= tolerance);
    }

    /**
     * In these tests category 1 goes with the moon event classes, 2 with the sun ones and 3 with
     * the daily time alarm.
     */
    private MoonEvent event(long category, long type) {
        MoonEvent event = new MoonEvent();
        event.setCategory(category);
        event.setType(type);
        return event;
    }

    @Test
    public void phasesOfJanuary2024() {
        long[] phases = SunCalc.moonPhaseTimes(at("2024-01-01T00:00:00Z"), 8);
        // new moon, first quarter, full moon and last quarter after the one that starts the list
        assertNear("2024-01-11T11:57:00Z", phases[4], 2 * MINUTE);
        assertNear("2024-01-18T03:53:00Z", phases[5], 2 * MINUTE);
        assertNear("2024-01-25T17:54:00Z", phases[6], 2 * MINUTE);
        assertNear("2024-02-02T23:18:00Z", phases[7], 2 * MINUTE);
        // Illumination runs as a fraction from 0 at new moon to 1 at full, and is checked to 0.01
        // at the phase times found above.
        assertEquals(0.0, SunCalc.moonIllumination(phases[4]), 0.01);
        assertEquals(1.0, SunCalc.moonIllumination(phases[6]), 0.01);
    }

    @Test
    public void eachFamilyGivesItsNextTime() {
        long jan1 = at("2024-01-01T00:00:00Z");
        assertNear("2024-01-25T17:54:00Z", new FullMoonEvent(context, event(1, 3)).nextFullMoon(jan1, jan1), 2 * MINUTE);
        assertNear("2024-01-13T10:35:00Z", new PerigeeEvent(context, event(1, 9)).computeNextOccurrence(jan1, jan1), 5 * MINUTE);
        assertNear("2024-01-01T15:29:00Z", new ApogeeEvent(context, event(1, 10)).computeNextOccurrence(jan1, jan1), 5 * MINUTE);

        long jun21 = at("2024-06-21T00:00:00Z");
        assertNear("2024-06-21T20:13:00Z", new MoonriseEvent(context, event(1, 6)).computeNextOccurrence(jun21, jun21), 5 * MINUTE);
        assertNear("2024-06-21T03:46:00Z", new SunriseEvent(context, event(2, 1)).nextSunrise(jun21, jun21), 3 * MINUTE);
        assertNear("2024-06-21T03:03:00Z", new DawnCivilEvent(context, event(2, 4)).findNextTwilight(jun21, jun21), 5 * MINUTE);

        // an alert set 6 hours before the event comes 6 hours earlier
        MoonEvent early = event(2, 1);
        // before is in seconds, so this is 21600 s. Six hours before the 03:46 sunrise on the 21st
        // would fall before the search start. The alert therefore comes from the next sunrise,
        // near 03:46 on the 22nd, which gives 21:46 on the 21st.
        early.setBefore(6 * 60 * MINUTE);
        assertNear("2024-06-21T21:46:00Z", new SunriseEvent(context, early).nextSunrise(jun21, jun21), 3 * MINUTE);
    }

    @Test
    public void everySunAlarmRingsItsAlertBeforeAhead() {
        // Walks sun types 1 to 13, asking each for its first two rings both without an alert and
        // with a one-hour alert.
        for (long type = 1; type <= 13; type++) {
            long[] atTheTime = firstTwo(type, 0);
            long hourAhead = firstTwo(type, 60 * MINUTE)[0];
            // Either one is accepted: when the first occurrence's hour-ahead ring has already
            // passed, the first ahead ring belongs to the second occurrence.
            assertTrue("sun type " + type, hourAhead == atTheTime[0] - 60 * MINUTE || hourAhead == atTheTime[1] - 60 * MINUTE);
        }
    }

    /**
     * Sets a counted repeat of 2 and reads the first two EventTime values from listEvents; if
     * fewer come back, get(1) throws and the test fails.
     */
    private long[] firstTwo(long type, long before) {
        MoonEvent event = event(2, type);
        event.setBefore(before);
        MoonEvent.RepeatInfo twice = new MoonEvent.RepeatInfo();
        twice.counted = true;
        twice.count = 2;
        event.setRepeat(MoonEvent.encodeRepeat(twice));
        java.util.List<MoonEvent.EventTime> times = MoonEvent.createEvent(context, event).listEvents(2, 2);
        return new long[] {times.get(0).time, times.get(1).time};
    }

    @Test
    public void sunStandsWhereTheEphemerisPutsIt() {
        // astronomy-engine, geometric: Sydney at 2024-06-21T08:53:20Z
        double[] sun = SunCalc.celestialPosition(at("2024-06-21T08:53:20Z"), 151.21, -33.87);
        // Index 0 is azimuth and index 1 altitude, the same order SunFragment prints them in, each
        // within 0.05 degrees.
        assertEquals(283.03, sun[0], 0.05);
        assertEquals(-24.01, sun[1], 0.05);
    }

    /** Tromsø: the white nights have no twilight crossings, the polar winter no golden hour. */
    @Test
    public void twilightSearchesPassTheDaysWithoutTheirCrossing() throws Exception {
        // Replaces the Paris location for this test only, since @Before sets it again for the next
        // one.
        AppSettings.setLatitude(context, 69.65);
        AppSettings.setLongitude(context, 18.96);
        long june1 = at("2024-06-01T00:00:00Z");
        long dec1 = at("2024-12-01T00:00:00Z");
        // On a thread of its own, so that a search that never ends fails the test.
        java.util.concurrent.ExecutorService searches = java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        // get with a 60 s limit throws TimeoutException if any search runs on; an exception inside
        // a search comes out as ExecutionException.
        long[] found = searches.submit(() -> new long[] {
                new DawnBlueHourEvent(context, event(2, 12)).findNextTwilight(june1, june1),
                new DawnCivilEvent(context, event(2, 4)).findNextTwilight(june1, june1),
                new NauticalDawnEvents(context, event(2, 5)).computeEventTime(june1, june1),
                new DawnEvent(context, event(2, 6)).findNextDawn(june1, june1),
                new TwilightBlueHourEvent(context, event(2, 13)).findNextTwilight(june1, june1),
                new TwilightCivilEvent(context, event(2, 7)).findNextTwilight(june1, june1),
                new TwilightEvent2(context, event(2, 8)).computeNextTime(june1, june1),
                new TwilightEvent(context, event(2, 9)).findNextTwilight(june1, june1),
                new GoldenHourEvents(context, event(2, 11)).computeEventTime(dec1, dec1)
        }).get(60, java.util.concurrent.TimeUnit.SECONDS);
        // The expected altitude of each result, in array order. As in SunFragment's bands, the
        // morning searches stop at a band's low edge and the evening ones at its high edge, so
        // blue hour gives -8 at dawn and -4 at dusk.
        double[] altitudes = {-8, -6, -12, -18, -4, -6, -12, -18, 10};
        for (int i = 0; i < found.length; i++) {
            // The first eight results are searched from 1 June and the golden hour from 1
            // December.
            long start = i < 8 ? june1 : dec1;
            // Each result must be after its start and within 120 days, so the search has to pass
            // the weeks that lack the crossing instead of stopping at or before the start.
            assertTrue(Instant.ofEpochSecond(found[i]).toString(), found[i] > start && found[i] < start + 120 * 86400L);
            // Half a degree of tolerance at the found instant, with the Tromsø coordinates passed
            // as longitude and then latitude.
            assertEquals(altitudes[i], SunCalc.celestialPosition(found[i], 18.96, 69.65)[1], 0.5);
        }
    }

    /** A daily 07:30 alarm on the eve of a switch to summer time rings on the day of the switch too. */
    @Test
    public void dailyTimeAlarmKeepsTheDayOfTheClockChange() throws Exception {
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
        // Follows the real clock: the eve is today if 07:30 UTC is still ahead and tomorrow
        // otherwise, so the first ring is always in the future. A run at 09:00 UTC on a Tuesday
        // gives a Wednesday eve and a Thursday change.
        java.time.LocalDate eve = now.toLocalTime().isBefore(java.time.LocalTime.of(7, 30)) ? now.toLocalDate() : now.toLocalDate().plusDays(1);
        java.time.LocalDate change = eve.plusDays(1);
        // Zero base offset, moving clocks forward by SimpleTimeZone's default one-hour saving at
        // 02:00 on the change day and back on the 1st of the month six months later;
        // getMonthValue() - 1 gives the zero-based month it expects.
        TimeZone.setDefault(new java.util.SimpleTimeZone(0, "Summer", change.getMonthValue() - 1, change.getDayOfMonth(), 0, 2 * 3600000,
                change.plusMonths(6).getMonthValue() - 1, 1, 0, 2 * 3600000));
        MoonEvent event = event(3, 1);
        // The alarm's clock time is read from extras as epoch seconds of 07:30 on the eve, which
        // is also 07:30 local because the zone has no offset before the change.
        event.setExtras(new org.json.JSONObject().put("time", eve.atTime(7, 30).toEpochSecond(java.time.ZoneOffset.UTC)));
        MoonEvent.RepeatInfo daily = new MoonEvent.RepeatInfo();
        daily.monday = daily.tuesday = daily.wednesday = daily.thursday = daily.friday = daily.saturday = daily.sunday = true;
        event.setRepeat(MoonEvent.encodeRepeat(daily));
        java.util.List<MoonEvent.EventTime> times = MoonEvent.createEvent(context, event).listEvents(10, 2);
        assertEquals(eve.atTime(7, 30).toEpochSecond(java.time.ZoneOffset.UTC), times.get(0).time);
        // 07:30 summer time is 06:30 UTC
        assertEquals(change.atTime(6, 30).toEpochSecond(java.time.ZoneOffset.UTC), times.get(1).time);
    }

    @Test
    public void repeatSettingsSurviveTheirEncoding() {
        MoonEvent.RepeatInfo workdays = new MoonEvent.RepeatInfo();
        workdays.monday = workdays.tuesday = workdays.wednesday = workdays.thursday = workdays.friday = true;
        MoonEvent event = new MoonEvent();
        event.setRepeat(MoonEvent.encodeRepeat(workdays));
        MoonEvent.RepeatInfo back = new MoonEvent.RepeatInfo();
        // decodeRepeat fills the object it is given. Reusing back for the second decode shows that
        // counted and count are overwritten rather than left over from the weekday decode.
        event.decodeRepeat(back);
        assertFalse(back.counted);
        assertTrue(back.monday && back.tuesday && back.wednesday && back.thursday && back.friday);
        assertFalse(back.saturday || back.sunday);

        MoonEvent.RepeatInfo three = new MoonEvent.RepeatInfo();
        three.counted = true;
        three.count = 3;
        event.setRepeat(MoonEvent.encodeRepeat(three));
        event.decodeRepeat(back);
        assertTrue(back.counted);
        assertEquals(3, back.count);
        // The setup page must map the original and the decoded copy to the same repeat choice.
        assertEquals(AlarmSetupFragment.repeatIndex(three), AlarmSetupFragment.repeatIndex(back));
    }
}
