/*
 * Computes upcoming moonset alarm times for a stored MoonEvent at the observer position read from
 * AppSettings. findNextMoonset asks SunCalc for the moon events around noon of a day and returns
 * the first moonset, moved earlier by the event's "before" offset, that lies after a given start.
 * listEvents calls it one day at a time and marks each result active or inactive by the event's
 * repeat rule, which is either a count or a set of weekdays. updateAlert takes the first active
 * time from that list to move the event's epoch forward and keeps the old epoch as the last event.
 * Title, description and icon come from app resources and the event label.
 */
package app.almanac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quaveren.moonphasecalendar.R;

import app.data.AppSettings;
import app.data.SunCalc;

import ads.AppUtils;
import ads.BitmapLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import alarm.ui.AlarmSetupFragment;

public class MoonSetEvent extends MoonEventBase {

    /**
     * Position is read once in the constructor, so a settings change is only seen by a new
     * instance.
     */
    private final double longitude;
    private final double latitude;

    public MoonSetEvent(Context context, MoonEvent event) {
        super(context, event);
        longitude = AppSettings.getLongitude(context);
        latitude = AppSettings.getLatitude(context);
    }


    /**
     * Runs up to 100 day steps of listEvents while asking for one active alarm, and returns the
     * epoch seconds of the first active entry, or null if none is active.
     */
    private Long firstActiveTime() {
        ArrayList<MoonEvent.EventTime> times = listEvents(100, 1);
        for (MoonEvent.EventTime time : times) {
            if (time.isActiveFlag) {
                return time.time;
            }
        }
        return null;
    }


    @Override
    public ArrayList<MoonEvent.EventTime> listEvents(int max_ttl, final int NUM_ALARMS) {
        MoonEvent.RepeatInfo repeat = new MoonEvent.RepeatInfo();

        ArrayList<MoonEvent.EventTime> repeat_list = new ArrayList<>();
        final long now = (System.currentTimeMillis() / 1000);
        long from = now;
        long prev_time = Math.min(event.getLastEventEpoch(), now);
        event.decodeRepeat(repeat);
        // With uncounted repeats the counter stays at 2 and is never decremented, so only ttl and
        // NUM_ALARMS end the loop.
        int repeat_counter = repeat.counted ? (int) repeat.count : 2;
        int count = 0;
        int ttl = max_ttl;
        boolean is_active;

        do {
            ttl--;

            // Returns -1 when no moonset turns up within the search window.
            long time = findNextMoonset(from, prev_time);

            if (time < 0) {
                time *= 100;

                is_active = false;
            } else {
                is_active = true;

                if (repeat.counted) {
                    if (repeat_counter < 0) {
                        is_active = false;
                    } else {
                        repeat_counter--;
                        count++;
                    }
                } else {
                    // Multiplying by 1000 to change seconds to milliseconds
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(time * 1000));
                    // In weekday mode a moonset counts only if its day of week, taken in the
                    // default time zone, is a selected day. Moonsets on other days are still
                    // listed, but as inactive.
                    if ((repeat.monday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY))
                            || (repeat.tuesday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY))
                            || (repeat.wednesday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY))
                            || (repeat.thursday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY))
                            || (repeat.friday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY))
                            || (repeat.saturday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY))
                            || (repeat.sunday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))
                    ) {
                        count++;
                    } else {
                        is_active = false;
                    }
                }
            }
            long next_from;
            // Only positive times are recorded. The next search starts one day (86400 s) after the
            // found moonset, or one day after the current start when none was found. For example,
            // a moonset at 1000 makes the next start 87400.
            if (time > 0) {
                repeat_list.add(new MoonEvent.EventTime(time, is_active));
                next_from = time + 86400L;
            } else {
                next_from = from + 86400L;
            }
            // The start just searched becomes the previous-time argument for the next
            // findNextMoonset call.
            prev_time = from;
            from = next_from;

        }
        while (ttl > 0 && repeat_counter > 0 && count < NUM_ALARMS);

        Log.d("AppCodeMEMS", "getRepeatList ttl:" + ttl + " counter:" + repeat_counter
                + " active:" + count + " repeat:" + repeat);
        for (MoonEvent.EventTime d : repeat_list) {
            Log.d("AppCodeMEMS", "EventTime " + d);
        }
        return repeat_list;
    }

    @Override
    public String getTitle() {
        return String.format("%s",  context.getString(R.string.moon));
    }

    @Override
    public Bitmap getIcon() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = 1;

            return BitmapLoader.decodeResource(context.getResources(),
                AlarmSetupFragment.moonIcons[6], options);

        } catch (Exception e) {
            AppUtils.logError(e, "AppCodeMEMS", "207");
            return null;
        }
    }

    @Override
    public String getDescription() {
        String label = event.getLabel();

        // A null or empty label falls back to the generic moonset string.
        if ((label == null) || label.isEmpty()) {
            return String.format("%s", context.getString(R.string.moonset));
        }

        return label;
    }

    @Override
    public void updateAlert() {
        event.setType(7);
        event.setCategory(1);

        final long now = (System.currentTimeMillis() / 1000);
        Long first_time = firstActiveTime();
        long event_time = event.getEpoch();

        // Save last moonset
        if ((first_time != null) && ((now >= event_time) || (first_time >= event_time))) {
            event.setLastEventEpoch(event.getEpoch());
            event.setEpoch(first_time);
        }
    }

    /**
     * now is the lower bound and time is the day cursor. Each pass sets the calendar to local noon
     * of the day holding max(now, time) and queries SunCalc. A moonset at 10000 with before 600
     * gives 9400, which is returned only if it is later than now. After 150 passes the method
     * gives up.
     */
    public long findNextMoonset(long now, long time) {

        Calendar cal = Calendar.getInstance();

        long before = event.getBefore();
        int max = 150;

        do {
            cal.setTime(new Date(Math.max(now, time) * 1000));
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            ArrayList<SunCalc.AstroEntry> list = SunCalc.findMoonEvents((cal.getTimeInMillis() / 1000),
                    longitude, latitude);

            for (SunCalc.AstroEntry ae : list) {
                // Only set entries, neither rising nor at the meridian, are used.
                if ((ae.isIncreasing == false) && (ae.isMeridian == false)) {
                    long moon_set = ae.time - before;
                    if (moon_set > now) {
                        return moon_set;
                    }
                }
            }

            // Advances the day cursor by one day in seconds.
            time += 86400; // Add a day
            max -= 1;

            Log.e("AppCodeMEMS", "+");
        }
        while (max > 0);

        return -1;
    }
}
