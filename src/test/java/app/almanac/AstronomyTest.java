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
    private static final long MINUTE = 60;
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;

    @Before
    public void paris() {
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
        long diff = Math.abs(actual - at(expected));
        assertTrue(expected + " but was " + Instant.ofEpochSecond(actual), diff <= tolerance);
    }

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
        early.setBefore(6 * 60 * MINUTE);
        assertNear("2024-06-21T21:46:00Z", new SunriseEvent(context, early).nextSunrise(jun21, jun21), 3 * MINUTE);
    }

    @Test
    public void repeatSettingsSurviveTheirEncoding() {
        MoonEvent.RepeatInfo workdays = new MoonEvent.RepeatInfo();
        workdays.monday = workdays.tuesday = workdays.wednesday = workdays.thursday = workdays.friday = true;
        MoonEvent event = new MoonEvent();
        event.setRepeat(MoonEvent.encodeRepeat(workdays));
        MoonEvent.RepeatInfo back = new MoonEvent.RepeatInfo();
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
        assertEquals(AlarmSetupFragment.repeatIndex(three), AlarmSetupFragment.repeatIndex(back));
    }
}
