/*
 * Provides the golden-hour event: about the last minute before sunset when the sun is still above
 * 10 degrees, less the event's before offset. computeEventTime finds that moment for the first day
 * whose result lies after a given time. listEvents chains such calls one day apart and marks each
 * occurrence active by counted repeat or by weekday. findActiveEvent takes the first active
 * occurrence, and updateAlert stores it as the event's epoch, keeping the old epoch as the last
 * event epoch. updateAlert also stamps type 11 and category 2, the keys EventStore groups events
 * by.
 */
package app.almanac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quaveren.moonphasecalendar.R;

import app.data.SunCalc;

import ads.BitmapLoader;
import ads.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import alarm.ui.AlarmSetupFragment;

public class GoldenHourEvents extends MoonEventBase {

    private static final String TAG = "demoAppCodeSEGHD";

    public GoldenHourEvents(Context context, MoonEvent event) {
        super(context, event);
    }

    /**
     * Asks for up to 100 daily occurrences but at most one active one, and returns that one's
     * time, or null when none of them is active.
     */
    private Long findActiveEvent() {

        ArrayList<MoonEvent.EventTime> eventTimes = listEvents(100, 1);
        for (MoonEvent.EventTime eventTime : eventTimes) {

            if (eventTime != null) {

                if (eventTime.isActiveFlag) {
                    return eventTime.time;
                }
            }

        }
        return null;
    }

    /**
     * Builds occurrences one day apart, inactive days included. Stops when maxEvents runs out, the
     * counted repeat is used up, or maxActive active entries exist.
     */
    @Override
    public ArrayList<MoonEvent.EventTime> listEvents(int maxEvents, int maxActive) {

        MoonEvent.RepeatInfo repeatInfo = new MoonEvent.RepeatInfo();
        ArrayList<MoonEvent.EventTime> eventTimes = new ArrayList<MoonEvent.EventTime>();
        // time starts at now and endTime is today's local noon, so startTime is the last event
        // epoch capped at that noon.
        long time = System.currentTimeMillis() / 1000;
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(new Date(1000 * time));
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);
        long endTime = calendar.getTimeInMillis() / 1000;

        long startTime = Math.min(event.getLastEventEpoch(), endTime);

        event.decodeRepeat(repeatInfo);
        boolean active;

        int counter;

        // number of events
        if (repeatInfo.counted) {
            counter = (int) repeatInfo.count;
        } else {
            counter = 2;
        }

        int eventCount = 0;

        do {

            maxEvents--;

            // Each call returns the first golden hour whose before-adjusted time is after time,
            // searching from the later of time and startTime.
            time = computeEventTime(time, startTime);

            // An occurrence is active while counter is zero or more. With count 1, the first pass
            // is active and drops counter to 0, so the loop condition ends the list after one
            // entry; with count 0, the single entry is still active.
            if (repeatInfo.counted) {

                if (counter >= 0) {
                    eventCount++;
                    active = true;
                    counter--;
                } else {
                    active = false;
                }

            } else {

                // weekday repeat
                Calendar cleanCalendar = Calendar.getInstance();
                // The weekday is read in the default time zone from the before-adjusted time, so a
                // before offset that crosses midnight moves the check onto the previous day.
                cleanCalendar.setTime(new Date(time * 1000));

                if (repeatInfo.monday && cleanCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    active = true;
                    eventCount++;
                } else if (repeatInfo.tuesday && cleanCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                    active = true;
                    eventCount++;
                } else if (repeatInfo.wednesday && cleanCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                    active = true;
                    eventCount++;
                } else if (repeatInfo.thursday && cleanCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                    active = true;
                    eventCount++;
                } else if (repeatInfo.friday && cleanCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    active = true;
                    eventCount++;
                } else if (repeatInfo.saturday && cleanCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    active = true;
                    eventCount++;
                } else if (repeatInfo.sunday && cleanCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    active = true;
                    eventCount++;
                } else {
                    active = false;
                }

            }

            // Setting startTime a day past this result makes the next call search from the
            // following day, giving one occurrence per day.
            startTime = time + 24 * 3600;
            eventTimes.add(new MoonEvent.EventTime(time, active));

        } while (maxEvents > 0 && counter > 0 && eventCount < maxActive);

        Log.d(TAG, "getRepeatList ttl:" + maxEvents + " counter:" + counter + " active:" + eventCount + " repeat:" + repeatInfo);
        for (MoonEvent.EventTime eventTime : eventTimes) {
            Log.d(TAG, "EventTime " + eventTime);
        }

        return eventTimes;
    }

    @Override
    public String getTitle() {
        return String.format("%s", context.getString(R.string.sun));
    }

    @Override
    public Bitmap getIcon() {

        try {
            Bitmap icon;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes entry 10 of the shared sun icon table at full size. On failure the error is
            // logged and null is returned.
            options.inSampleSize = 1;
            icon = BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.sunIcons[10], options);
            return icon;

        } catch (Exception ex) {
            AppUtils.logError(ex, TAG, String.valueOf(148));
        }

        return null;
    }

    @Override
    public String getDescription() {

        // A non-empty label is shown as is; otherwise the text joins the twilight and golden hour
        // strings.
        String label = event.getLabel();
        if(label != null && !label.isEmpty()) {
            return label;
        } else {
            return String.format("%s: %s", context.getString(R.string.twilight), context.getString(R.string.golden_hour));
        }
    }

    @Override
    public void updateAlert() {

        // Type 11 and category 2 are the keys under which EventStore's type and group maps file
        // this event.
        event.setType(11L);
        event.setCategory(2L);
        long eventEpoch = event.getEpoch();
        long currentTime = System.currentTimeMillis() / 1000;
        long before = event.getBefore();

        Long activeEvent = findActiveEvent();

        if (activeEvent != null) {

            // The epoch moves on once the alert time (epoch minus before) has been reached, or
            // when the found occurrence is not earlier than the stored epoch. The replaced epoch
            // becomes the last event epoch, which listEvents then uses for its startTime.
            if (currentTime >= (eventEpoch - before) || activeEvent >= eventEpoch) {
                event.setLastEventEpoch(eventEpoch);
                event.setEpoch(activeEvent);
            }

        }

    }

    /**
     * Computes the next golden hour time after the given time, in local timezone.
     *
     * @return epoch seconds of the event, less getBefore()
     */
    public long computeEventTime(long day, long refTime) {
        long before = event.getBefore();
        // A day is taken off because the loop adds one before its first search, so the first day
        // searched is the one holding the later of day and refTime.
        refTime = Math.max(day, refTime) - 24 * 3600;
        long searchedDay = refTime;

        do {
            // the day after the previous result, or after the day last searched when it had none
            refTime = Math.max(refTime, searchedDay) + 24 * 3600;
            long time;
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(new Date(refTime * 1000));
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            time = calendar.getTimeInMillis() / 1000;
            searchedDay = time;

            // Rise and set times are requested for the following day and shifted back 24 hours, so
            // they apply to the day being searched.
            long times[] = SunCalc.riseAndSetTimes(time + 24 * 3600, this.latitude, this.longitude);

            double azimAlt[];

            long sunrise = times[0] - 24 * 3600;
            long sunset = times[1] - 24 * 3600;

            // Lower bound for the search: half the span from sunrise to sunset, minus 12 hours.
            // With sunrise at 06:00 and sunset at 18:00 this is midnight of that day.
            long limit = sunrise + Math.abs(sunset - sunrise) / 2 - 12 * 3600;

            // step back until the sun is above 10 degrees
            azimAlt = SunCalc.celestialPosition(sunset, this.longitude, this.latitude);
            // Steps back one minute at a time. The altitude is read before each step, so when the
            // loop runs, sunset ends 60 s before the sample that passed 10 degrees.
            while (azimAlt[1] <= 10) {
                azimAlt = SunCalc.celestialPosition(sunset, this.longitude, this.latitude);
                if (sunset < limit) {
                    // Zero marks a day where the threshold was not found after limit.
                    sunset = 0;
                    break;
                }
                sunset -= 60;
            }
            // A zero result minus before is never after day, so the loop moves on to searchedDay
            // plus a day. For example, with day at 19:00, a result of 18:30 and before 0, the
            // result is not after day, so the next day is searched.
            refTime = sunset;
            Log.e(TAG, "+");

        } while (refTime - before <= day);

        return refTime - before;
    }

}
