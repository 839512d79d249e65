/*
 * Provides nautical-dusk alerts, category 2 and type 8. For each day, computeNextTime steps a
 * minute at a time from SunCalc's set time until the sun's altitude falls below -12 degrees.
 * listEvents walks forward a day at a time and marks the alerts that fit the repeat rule.
 * updateAlert moves the event's epoch to the first marked alert. Times are Unix seconds
 * throughout.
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

public class TwilightEvent2 extends MoonEventBase {

    public TwilightEvent2(Context ctx, MoonEvent event) {
        super(ctx, event);
    }

    /**
     * Checks up to 100 candidate days. Returns the first active alert time, or null when none
     * qualifies.
     */
    private Long findFirstActiveTime() {
        ArrayList<MoonEvent.EventTime> events = listEvents(100,1);
        for (int i = 0; i < events.size(); i++) {
            MoonEvent.EventTime t = events.get(i);
            if (t.isActiveFlag) {
                return t.time;
            }
        }
        return null;
    }

    @Override
    public ArrayList<MoonEvent.EventTime> listEvents(int ttl, int activeMax) {

        MoonEvent.RepeatInfo repeat = new MoonEvent.RepeatInfo();
        ArrayList<MoonEvent.EventTime> repeatList = new ArrayList<>();
        long eventTime = System.currentTimeMillis() / 1000;
        // Because max(now, min(last, now)) is now, the first search starts from the current time
        // whatever lastEventEpoch holds.
        long referenceTime = Math.min(event.getLastEventEpoch(), eventTime);
        event.decodeRepeat(repeat);
        // In counted mode, counter is the number of occurrences still allowed. In weekday mode it
        // stays at 2, so only ttl or activeMax end the loop.
        int counter = repeat.counted ? (int) repeat.count : 2;
        int active = 0;


        do {

            ttl--;

            eventTime = computeNextTime(eventTime, referenceTime);

            boolean isActiveEvent = false;

            if (repeat.counted) {
                if (counter >= 0) {
                    active++;
                    counter--;
                    isActiveEvent = true;
                }
            } else {
                // The weekday comes from the alert time in the default time zone, so a large
                // before can move it to the previous day.
                Calendar c = Calendar.getInstance();
                c.setTime(new Date(eventTime * 1000));
                if (
                        (repeat.monday && c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                                || (repeat.tuesday && c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                                || (repeat.wednesday && c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
                                || (repeat.thursday && c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                                || (repeat.friday && c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                                || (repeat.saturday && c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                                || (repeat.sunday && c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                ) {
                    active++;
                    isActiveEvent = true;
                }
            }

            // Moving the reference one day past this alert makes the next search start on the
            // following day.
            referenceTime = eventTime + 86400L;
            repeatList.add(new MoonEvent.EventTime(eventTime, isActiveEvent));

        } while (ttl > 0 && counter > 0 && active < activeMax);

        Log.d("demoCodeSEND", "getRepeatList ttl:" + ttl + " counter:" + counter + " active:" + active + " repeat:" + repeat);
        for (MoonEvent.EventTime et : repeatList) {
            Log.d("demoCodeSEND", "EventTime " + et);
        }
        return repeatList;
    }

    @Override
    public String getTitle() {
        return String.format("%s", context.getString(R.string.sun));
    }

    @Override
    public Bitmap getIcon() {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            bitmap = BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.sunIcons[7], options);
        } catch (Exception e) {
            AppUtils.logError(e,"demoCodeSEND","148");
        }
        return bitmap;
    }

    @Override
    public String getDescription() {
        String label = event.getLabel();
        if (label != null && !label.isEmpty()) {
            return label;
        }
        return String.format("%s: %s", context.getString(R.string.twilight), context.getString(R.string.nautical));
    }

    /**
     * Sets the nautical-dusk type and category. It then adopts the first active time when the
     * stored alert has passed or the new time is not earlier, and moves the old epoch to
     * lastEventEpoch. A future epoch later than firstActive is kept.
     */
    @Override
    public void updateAlert() {
        event.setType(8);
        event.setCategory(2);
        long now = System.currentTimeMillis() / 1000;
        Long firstActive = findFirstActiveTime();
        long epoch = event.getEpoch();
        if (firstActive != null && (now >= epoch || firstActive >= epoch)) {
            event.setLastEventEpoch(event.getEpoch());
            event.setEpoch(firstActive);
        }
    }

    public long computeNextTime(long from, long last) {
        // Starts one day back so that the first candidate day is the day of max(from, last).
        long before = event.getBefore();
        long eventTime = Math.max(from, last) - 86400L;
        // searchedDay holds the noon of the last day examined. A day whose result is 0 still moves
        // the search forward from it.
        long searchedDay = eventTime;

        do {

            // the day after the previous result, or after the day last searched when it had none
            long day = Math.max(eventTime, searchedDay) + 86400L;

            Calendar after = Calendar.getInstance();
            after.setTime(new Date(day * 1000));
            // Anchored at local noon so that the candidate day does not depend on the time of day.
            after.set(Calendar.HOUR_OF_DAY, 12);
            after.set(Calendar.MINUTE, 0);
            after.set(Calendar.SECOND, 0);
            long nextEpoch = after.getTimeInMillis() / 1000;
            searchedDay = nextEpoch;

            after.set(Calendar.HOUR_OF_DAY, 0);

            // SunCalc is asked about the following day, and both times are moved back a day.
            // centerEpoch is the midpoint between rise and set.
            long[] epochs = SunCalc.riseAndSetTimes(nextEpoch + 86400L, latitude, longitude);
            long dawnEpoch = epochs[0] - 86400L;
            long duskEpoch = epochs[1] - 86400L;
            long centerEpoch = dawnEpoch + Math.abs(duskEpoch - dawnEpoch) / 2;
            double[] info = SunCalc.celestialPosition(duskEpoch, longitude, latitude);
            double alt = info[1];
            // The crossing has to come within 12 hours after the midpoint. Past that limit,
            // duskEpoch is set to 0 for this day.
            long maxEpoch = centerEpoch + 12*60*60;
            // step a minute at a time past dusk until the sun is below -6 degrees, then below -12 degrees
            while (alt >= -6.00) {
                info = SunCalc.celestialPosition(duskEpoch, longitude, latitude);
                alt = info[1];
                if (duskEpoch > maxEpoch) {
                    duskEpoch = 0;
                    break;
                }
                // The loop test uses the altitude from before this step, so the loop exits 60
                // seconds after the first minute found below the limit.
                duskEpoch += 60;
            }

            info = SunCalc.celestialPosition(duskEpoch, longitude, latitude);
            alt = info[1];
            while (alt >= -12.00) {
                info = SunCalc.celestialPosition(duskEpoch, longitude, latitude);
                alt = info[1];
                if (duskEpoch > maxEpoch) {
                    duskEpoch = 0;
                    break;
                }
                duskEpoch += 60;
            }

            // When duskEpoch is 0 here, the result is 0 - before, and the loop runs again for any
            // from at or above it. The next pass then starts from the day after searchedDay, since
            // that is larger than 0.
            eventTime = duskEpoch;

            Log.e("demoCodeSEND", "+");

        } while (eventTime - before <= from);
        // Returns the alert time, which is strictly after from.
        return eventTime - before;
    }

}
