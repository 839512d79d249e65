/*
 * Provides solar-noon alerts, category 2 and type 3. computeNextTime finds the next noon from the
 * location's rise and set times. listEvents walks forward one day at a time and marks which alerts
 * fit the repeat rule. updateAlert moves the event's epoch to the first marked alert. All times
 * are Unix seconds.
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

public class NoonEvent extends MoonEventBase {

    public NoonEvent(Context ctx, MoonEvent event) {
        super(ctx, event);
    }

    /**
     * Examines up to 100 candidate days and stops at the first active entry. Returns null when
     * none of them is active.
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
        // max(now, min(last, now)) is now, so the first computeNextTime call searches from the
        // current time whatever lastEventEpoch holds.
        long referenceTime = Math.min(event.getLastEventEpoch(), eventTime);
        event.decodeRepeat(repeat);
        // In counted mode, counter holds the occurrences still allowed. In weekday mode it stays
        // at 2, so it never ends the loop.
        int counter = repeat.counted ? (int) repeat.count : 2;
        int active = 0;


        do {

            ttl--;

            eventTime = computeNextTime(eventTime, referenceTime);

            boolean isActiveEvent = false;

            // Example: count 3 with activeMax 1 marks the first alert active, leaves counter at 2,
            // and stops because active has reached 1.
            if (repeat.counted) {
                if (counter >= 0) {
                    active++;
                    counter--;
                    isActiveEvent = true;
                }
            } else {
                // The weekday is taken from the alert time, which is before seconds earlier than
                // noon, in the device's default time zone.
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

            // Moving the reference a day past this alert makes the next computeNextTime call start
            // on the following day.
            referenceTime = eventTime + 86400L;
            repeatList.add(new MoonEvent.EventTime(eventTime, isActiveEvent));

        } while (ttl > 0 && counter > 0 && active < activeMax);

        Log.d("demoCodeSER", "getRepeatList ttl:" + ttl + " counter:" + counter + " active:" + active + " repeat:" + repeat);
        for (MoonEvent.EventTime et : repeatList) {
            Log.d("demoCodeSER", "EventTime " + et);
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
            bitmap = BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.sunIcons[2], options);
        } catch (Exception e) {
            AppUtils.logError(e, "demoCodeSER", "148");
        }
        return bitmap;
    }

    @Override
    public String getDescription() {
        String label = event.getLabel();
        if (label != null && !label.isEmpty()) {
            return label;
        }
        return String.format("%s", context.getString(R.string.noon));
    }

    /**
     * Stamps the noon type and category first. It then replaces epoch with the first active time
     * when the stored alert has passed or the new time is not earlier; the old epoch moves to
     * lastEventEpoch. Example: an epoch from yesterday is replaced, while a stored future epoch
     * later than firstActive is kept.
     */
    @Override
    public void updateAlert() {
        event.setType(3);
        event.setCategory(2);
        long now = System.currentTimeMillis() / 1000;
        Long firstActive = findFirstActiveTime();
        long epoch = event.getEpoch();
        if (firstActive != null && (now >= epoch || firstActive >= epoch)) {
            event.setLastEventEpoch(event.getEpoch());
            event.setEpoch(firstActive);
        }
    }

    /**
     * Returns the first solar noon, taken as the midpoint between dawn and dusk, whose alert
     * (getBefore() seconds ahead of it) is strictly after from.
     */
    public long computeNextTime(long from, long last) {
        long before = event.getBefore();
        // One day is taken off so that the first pass, which adds a day back, lands on the day of
        // max(from, last).
        long eventTime = Math.max(from, last) - 86400L;

        do {

            long day = eventTime + 86400L;

            Calendar after = Calendar.getInstance();
            after.setTime(new Date(day * 1000));
            // Local noon picks the candidate day regardless of its time of day.
            after.set(Calendar.HOUR_OF_DAY, 12);
            after.set(Calendar.MINUTE, 0);
            after.set(Calendar.SECOND, 0);
            long nextEpoch = after.getTimeInMillis() / 1000;

            // Rise and set times are requested for the next day, and both are moved back 86400
            // seconds. Noon is taken as the midpoint between them.
            long[] epochs = SunCalc.riseAndSetTimes(nextEpoch + 86400L, latitude, longitude);
            long dawnEpoch = epochs[0] - 86400L;
            long duskEpoch = epochs[1] - 86400L;
            eventTime = dawnEpoch + Math.abs(duskEpoch - dawnEpoch)/2;

            Log.e("demoCodeSER", "+");

        } while (eventTime - before <= from);
        // The loop tries the next day until the alert, noon minus before, is strictly after from.
        // Example: before 3600 and noon at 12:05 give an 11:05 alert. If from is 11:30 that day,
        // the next day is tried.
        return eventTime - before;
    }

}
