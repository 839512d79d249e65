/*
 * Schedules a moon alarm at the perigee instant. computeNextOccurrence asks
 * SunCalc.computeApsisTime for the apsis near a day's local noon, passing 0.0, and subtracts the
 * before offset. listEvents walks forward from now, building candidate times that the repeat rule
 * marks active or skipped, and updateAlert moves the stored epoch to the first active one. The
 * MoonEvent given to the constructor supplies repeat settings, label, offset and epochs, and
 * receives type, category and epoch updates. All times are Unix seconds.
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

public class PerigeeEvent extends MoonEventBase {
    public PerigeeEvent(Context context, MoonEvent moonEvent) {
        super(context, moonEvent);
    }

    /**
     * Returns the time of the first active entry from listEvents with at most 100 candidates and
     * one active entry, or null when none is active.
     */
    private Long findFirstActiveTime() {
        ArrayList<MoonEvent.EventTime> timeList = listEvents(100, 1);

        for (int i = 0; i < timeList.size(); ++i) {
            MoonEvent.EventTime eventTime = timeList.get(i);
            if (eventTime.isActiveFlag) {
                return eventTime.time;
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
        // Capping at now keeps a future last-event epoch from moving the first search past the
        // present.
        lastActive = Math.min(lastActive, from);
        this.event.decodeRepeat(repeatInfo);

        int ttl = maxSkipped;
        int repeatCounter;
        long newFrom = from;
        long lastActiveNew = lastActive;

        // A counted repeat limits active entries to the count. Otherwise the counter is held at 2
        // and never decremented, so ttl and maxActive end the loop.
        if (repeatInfo.counted) {
            repeatCounter = (int) repeatInfo.count;
        } else {
            repeatCounter = 2;
        }

        // The loop stops once ttl candidates are spent, the count is used up, or maxActive entries
        // are active.
        do {
            --ttl;
            long eventTime = this.computeNextOccurrence(newFrom, lastActiveNew);
            boolean isActive = true;

            // no occurrence found within the search window
            if (eventTime < 0) {
                // A result of -1 becomes -100, which is never added to the list, so the search
                // steps ahead one day.
                eventTime *= 100;
                isActive = false;
            } else {
                if (repeatInfo.counted) {
                    // With count 3, the first three found times are active as the counter goes 3,
                    // 2, 1 to 0, and the loop ends. A count of 0 still yields one active time
                    // because the test is >= 0.
                    if (repeatCounter >= 0) {
                        ++activeCtr;
                        --repeatCounter;
                    } else {
                        isActive = false;
                    }
                } else {
                    // Without a count, a time is active only when its weekday in the default time
                    // zone is selected; others stay in the list as skipped.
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
            }

            // A found time moves the next search to one day after it; results must be after from,
            // so the same perigee is not listed twice.
            lastActiveNew = newFrom;
            if (eventTime > 0) {
                result.add(new MoonEvent.EventTime(eventTime, isActive));
                newFrom = eventTime + 86400;
            } else {
                newFrom += 86400;
            }

        } while (ttl > 0 && repeatCounter > 0 && activeCtr < maxActive);

        Log.d("demoCodeMEMP", "getRepeatList ttl:" + ttl + " counter:" + repeatCounter + " active:" + activeCtr + " repeat:" + repeatInfo);

        for (MoonEvent.EventTime eventTime : result) {
            Log.d("demoCodeMEMP", "EventTime " + eventTime);

        }
        return result;
    }

    @Override
    public String getTitle() {
        return String.format("%s", this.context.getString(R.string.moon));
    }

    @Override
    public Bitmap getIcon() {
        try {
            BitmapFactory.Options bsize = new BitmapFactory.Options();
            // inSampleSize 1 decodes the icon at full size. Any failure is logged and null is
            // returned.
            bsize.inSampleSize = 1;
            return BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.moonIcons[8], bsize);
        } catch (Exception e) {
            AppUtils.logError(e, "demoCodeMEMP", "207");
        }

        return null;
    }

    @Override
    public String getDescription() {
        String label = this.event.getLabel();
        // A non-empty label wins over the default perigee text.
        if (label != null && !label.isEmpty()) {
            return label;
        }

        return String.format("%s", context.getString(R.string.perigee));
    }

    @Override
    public void updateAlert() {
        // Fixed type and category codes are written on every call.
        this.event.setType(9L);
        this.event.setCategory(1L);

        long now = System.currentTimeMillis() / 1000;
        Long firstActive = findFirstActiveTime();
        long epoch = this.event.getEpoch();
        // The epoch is replaced when it has passed or the first active time is not before it. The
        // old epoch is kept as the last event epoch, and a null result changes nothing.
        if (now >= epoch || (firstActive != null && firstActive >= epoch)) {

            if (firstActive != null) {
                this.event.setLastEventEpoch(this.event.getEpoch());
                this.event.setEpoch(firstActive);
            }
        }
    }

    /**
     * Probes the apsis for local noon of the day at max(from, lastActive) and returns it minus
     * getBefore once it lies after from, else -1 after 150 misses. Each miss adds a day to
     * lastActive, so the probe day moves only after lastActive has passed from. Example: from
     * 06:00, apsis 10:00, before 7200 gives 08:00, which is returned.
     */
    public long computeNextOccurrence(long from, long lastActive) {
        Calendar cal = Calendar.getInstance();
        long before = this.event.getBefore();

        int attempts = 0;

        do {

            cal.setTime(new Date(Math.max(from, lastActive) * 1000));
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            long time = SunCalc.computeApsisTime(cal.getTimeInMillis() / 1000, 0.0) - before;
            if (time > from) {
                return time;
            }

            lastActive = lastActive + 86400;
            ++attempts;
            Log.e("demoCodeMEMP", "+");

        } while (attempts < 150);

        return -1;
    }

}
