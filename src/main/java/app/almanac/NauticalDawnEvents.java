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

/**
 * Provider for nautical dawn alarms. Times are epoch seconds, and days advance in fixed 24 * 3600
 * second steps.
 */
public class NauticalDawnEvents extends MoonEventBase {

    private static final String TAG = "demoAppCodeSEND";

    public NauticalDawnEvents(Context context, MoonEvent event) {
        super(context, event);
    }

    /**
     * Returns the first active occurrence among up to 100, or null if none is active.
     */
    private Long findActiveEvent() {

        ArrayList<MoonEvent.EventTime> eventTimes = listEvents(100, 1);
        for (int i = 0; i < eventTimes.size(); i++) {
            MoonEvent.EventTime eventTime = eventTimes.get(i);
            if (eventTime.isActiveFlag) {
                return eventTime.time;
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
        long time = System.currentTimeMillis() / 1000;
        // The earlier of the last fired epoch and now, so the search never starts after the
        // current time.
        long startTime = Math.min(event.getLastEventEpoch(), time);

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

            // The previous result is passed as day, so each occurrence is strictly later than the
            // last.
            time = computeEventTime(time, startTime);

            if (repeatInfo.counted) {

                // Each counted occurrence is active until counter drops below zero; weekday
                // repeats keep counter at 2.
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

            // The next search starts one day after this occurrence.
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
            options.inSampleSize = 1;
            icon = BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.sunIcons[4], options);
            return icon;

        } catch (Exception ex) {
            AppUtils.logError(ex, TAG, String.valueOf(148));
        }

        return null;
    }

    @Override
    public String getDescription() {

        String label = event.getLabel();
        if(label != null && !label.isEmpty()) {
            return label;
        } else {
            return String.format("%s: %s", context.getString(R.string.dawn), context.getString(R.string.nautical));
        }
    }

    /**
     * Fixes type 5 and category 2. Moves the epoch to the first active occurrence once the epoch
     * itself has passed, or when that occurrence is not earlier than it.
     */
    @Override
    public void updateAlert() {
        event.setType(5L);
        event.setCategory(2L);
        long currentTime = System.currentTimeMillis() / 1000;

        Long activeEvent = findActiveEvent();

        long eventEpoch = event.getEpoch();

        if (activeEvent != null) {

            if (currentTime >= eventEpoch || activeEvent >= eventEpoch) {
                // Kept so the next listEvents can start from the occurrence being replaced.
                event.setLastEventEpoch(event.getEpoch());
                event.setEpoch(activeEvent);
            }

        }
    }

    /**
     * Computes the next nautical dawn after the given time, in local timezone; nautical dawn is the
     * beginning of nautical twilight.
     *
     * @return epoch seconds of the event, less getBefore()
     */
    public long computeEventTime(long day, long refTime) {
        // One day is taken off because the loop adds a day before its first pass. The first
        // candidate is therefore the day of the later input.
        long before = event.getBefore();
        refTime = Math.max(day, refTime) - 24 * 3600;
        long searchedDay = refTime;

        do {
            // the day after the previous result, or after the day last searched when it had none
            refTime = Math.max(refTime, searchedDay) + 24 * 3600;
            long time;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(refTime * 1000));
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            time = (calendar.getTimeInMillis() / 1000);
            searchedDay = time;
            calendar.set(Calendar.HOUR_OF_DAY, 00);

            // Queried for the following day, and both results are then shifted back 24 hours.
            long times[] = SunCalc.riseAndSetTimes(time + 24 * 3600, this.latitude, this.longitude);
            double azimAlt[];

            long sunrise = times[0] - 24 * 3600;
            long sunset = times[1] - 24 * 3600;

            // Lower bound for the search: half the span from sunrise to sunset, minus 12 hours.
            // With sunrise at 06:00 and sunset at 18:00 this is midnight.
            long limit = sunrise + Math.abs(sunset - sunrise) / 2 - 12 * 3600;

            // step back until the sun is below -6 degrees, then below -12 degrees
            azimAlt = SunCalc.celestialPosition(sunrise, this.longitude, this.latitude);
            // Searches backwards from sunrise one minute at a time. The altitude is read before
            // each step, so sunrise ends one step past the sample that crossed the threshold.
            while (azimAlt[1] >= -6) {
                azimAlt = SunCalc.celestialPosition(sunrise, this.longitude, this.latitude);
                if (sunrise < limit) {
                    sunrise = 0;
                    break;
                }
                sunrise -= 60;
            }

            azimAlt = SunCalc.celestialPosition(sunrise, this.longitude, this.latitude);
            // The second pass continues from where the first stopped. A zero from the first pass
            // is already below limit and stays zero.
            while (azimAlt[1] >= -12) {
                azimAlt = SunCalc.celestialPosition(sunrise, this.longitude, this.latitude);
                if (sunrise < limit) {
                    sunrise = 0;
                    break;
                }
                sunrise -= 60;
            }
            // Zero marks a day where a threshold was not found after limit. The loop repeats on
            // later days until the result is after day.
            refTime = sunrise;
            Log.e(TAG, "+");

        } while (refTime - before <= day);

        return refTime - before;
    }
}
