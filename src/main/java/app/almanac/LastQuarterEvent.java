/*
 * Schedules a moon alarm at a phase time taken from SunCalc.moonPhaseTimes. computeNextOccurrence
 * picks one of two entries of the phase table near a start instant. listEvents steps through later
 * occurrences four weeks apart and marks each active or skipped by the repeat rule, and
 * updateAlert moves the MoonEvent's epoch to the first active time once the stored epoch has
 * passed. The MoonEvent supplies repeat settings, label and the before offset, and receives type,
 * category and epoch updates; times are Unix seconds.
 */
package app.almanac;

import ads.AppUtils;
import ads.BitmapLoader;
import alarm.ui.AlarmSetupFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quaveren.moonphasecalendar.R;

import app.data.SunCalc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LastQuarterEvent extends MoonEventBase {
    public LastQuarterEvent(Context context, MoonEvent moonEvent) {
        super(context, moonEvent);
    }

    /**
     * Returns the time of the first active entry from a run of at most 100 candidates that ends
     * after one active entry, or null if none is active.
     */
    private Long findFirstActiveTime() {
        ArrayList<MoonEvent.EventTime> list = listEvents(100, 1);
        for (int i = 0; i < list.size(); ++i) {
            MoonEvent.EventTime entry = list.get(i);
            if (entry.isActiveFlag) {
                return entry.time;
            }
        }
        return null;
    }

    @Override
    public ArrayList<MoonEvent.EventTime> listEvents(int maxSkipped, int maxActive) {
        int activeCtr = 0;
        MoonEvent.RepeatInfo repeatInfo = new MoonEvent.RepeatInfo();
        ArrayList<MoonEvent.EventTime> result = new ArrayList<>();
        long lastActive = this.event.getLastEventEpoch();
        long from = System.currentTimeMillis() / 1000;
        // Capping at now keeps a future last-event epoch from raising the lower bound of the first
        // search.
        lastActive = Math.min(lastActive, from);
        this.event.decodeRepeat(repeatInfo);

        int ttl = maxSkipped;
        int repeatCounter;
        long newFrom = from;
        long lastActiveNew = lastActive;

        // A counted repeat limits active entries to the count; otherwise the counter stays at 2,
        // so only ttl and maxActive end the loop.
        if (repeatInfo.counted) {
            repeatCounter = (int) repeatInfo.count;
        } else {
            repeatCounter = 2;
        }

        do {
            --ttl;
            long eventTime = this.computeNextOccurrence(newFrom, lastActiveNew);
            boolean isActive = true;

            // computeNextOccurrence has no not-found result here, so there is no negative case and
            // every pass adds one entry.
            if (repeatInfo.counted) {
                // With count 2, the first two entries are active as the counter goes 2, 1 to 0,
                // and the loop then stops. A count of 0 still gives one active entry because the
                // test is >= 0.
                if (repeatCounter >= 0) {
                    ++activeCtr;
                    --repeatCounter;
                } else {
                    isActive = false;
                }
            } else {
                // Without a count, an entry is active only on a selected weekday in the default
                // time zone.
                Calendar f = Calendar.getInstance();
                f.setTime(new Date(eventTime * 1000));
                if ((repeatInfo.monday && f.get(Calendar.DAY_OF_WEEK)  == Calendar.MONDAY) ||
                        (repeatInfo.tuesday && f.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) ||
                        (repeatInfo.wednesday && f.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) ||
                        (repeatInfo.thursday && f.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) ||
                        (repeatInfo.friday && f.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) ||
                        (repeatInfo.saturday && f.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ||
                        (repeatInfo.sunday && f.get(Calendar.DAY_OF_WEEK)  == Calendar.SUNDAY)) {

                    ++activeCtr;

                } else {
                    isActive = false;

                }
            }

            // skip ahead four weeks
            newFrom = eventTime + 2419200;
            // Both bounds of the next search are the same instant, so index 3 of the next table is
            // used only if it is not before that instant.
            lastActiveNew = newFrom;
            result.add(new MoonEvent.EventTime(eventTime, isActive));

        } while (ttl > 0 && repeatCounter > 0 && activeCtr < maxActive);

        Log.d("demoCodeMEL", "getRepeatList ttl:" + ttl + " counter:" + repeatCounter + " active:" + activeCtr + " repeat:" + repeatInfo);

        for (MoonEvent.EventTime eventTime : result) {
            Log.d("demoCodeMEL", "EventTime " + eventTime);

        }
        return result;
    }

    @Override
    public String getTitle() {
        return String.format("%s", context.getString(R.string.last_quarter));
    }

    @Override
    public Bitmap getIcon() {
        try {
            BitmapFactory.Options bsize = new BitmapFactory.Options();
            // inSampleSize 4 decodes the icon at a quarter of its width and height. Errors are
            // logged and yield null.
            bsize.inSampleSize = 4;
            return BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.moonIcons[3], bsize);
        } catch (Exception e) {
            AppUtils.logError(e, "demoCodeMEL", "207");
        }
        return null;
    }

    @Override
    public String getDescription() {
        String label = this.event.getLabel();
        if (label != null && !label.isEmpty()) {
            return label;
        }
        return String.format("%s", context.getString(R.string.last_moon_alert));
    }

    @Override
    public void updateAlert() {
        // Fixed type and category codes are written on every call.
        this.event.setType(4L);
        this.event.setCategory(1L);
        long now = System.currentTimeMillis() / 1000;
        // Only a passed epoch triggers a recompute. The old epoch becomes the last event epoch
        // before the first active time replaces it, and a null result leaves both untouched.
        if (now >= this.event.getEpoch()) {
            Long activeTime = findFirstActiveTime();
            if (activeTime != null) {
                this.event.setLastEventEpoch(this.event.getEpoch());
                this.event.setEpoch(activeTime);
            }
        }
    }

    /**
     * Needs a phase table of at least eight entries. Index 3 minus getBefore is returned when it
     * is not before lastActive and at most a day before from; otherwise index 7 minus getBefore.
     * Example: from 1,000,000, lastActive 900,000, before 0, index 3 at 950,000. Since 950,000 ≥
     * 913,600 and ≥ 900,000, it is returned though earlier than from.
     */
    public long computeNextOccurrence(long from, long lastActive) {
        long[] phases = SunCalc.moonPhaseTimes(from, 8);
        long before = this.event.getBefore();
        long phase = phases[3] - before;
        if (phase >= lastActive && phase >= from - 86400) {
            return phase;
        }
        return phases[7] - before;
    }
}
