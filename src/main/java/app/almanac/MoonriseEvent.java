/*
 * Schedules a moon alarm on moonrise at the location stored in AppSettings. computeNextOccurrence
 * scans SunCalc.findMoonEvents day by day for an entry with isIncreasing set. listEvents walks
 * forward from now collecting those times, each active or skipped by the repeat rule, and
 * updateAlert moves the MoonEvent's epoch to the first active one. The MoonEvent given to the
 * constructor supplies repeat settings, label and the before offset, and receives type, category
 * and epoch updates. Times are Unix seconds.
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

import app.data.AppSettings;
import app.data.SunCalc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MoonriseEvent extends MoonEventBase {
    /**
     * Longitude and latitude are fixed at construction, so only a new instance sees a changed
     * location.
     */
    private final double longitude;
    private final double latitude;


    public MoonriseEvent(Context context, MoonEvent moonEvent) {
        super(context, moonEvent);
        // moonEvent must be non-null here, because toString is called on it for the log.
        Log.e("demoCodeMEMR", "MoonEventMoonRise: " + moonEvent.toString());
        this.longitude = AppSettings.getLongitude(context);
        this.latitude = AppSettings.getLatitude(context);
    }

    /**
     * Returns the first active time from a listEvents run of at most 100 candidates that stops at
     * one active entry, or null if all were skipped.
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
        // Capping at now keeps a future last-event epoch from raising the first search's lower
        // bound.
        lastActive = Math.min(lastActive, from);
        this.event.decodeRepeat(repeatInfo);

        int ttl = maxSkipped;
        long newFrom = from;
        long lastActiveNew = lastActive;
        int repeatCounter;

        // A counted repeat limits active entries to the count. Otherwise the counter stays 2,
        // leaving ttl and maxActive to end the loop.
        if (repeatInfo.counted) {
            repeatCounter = (int) repeatInfo.count;
        } else {
            repeatCounter = 2;
        }

        // The loop ends when ttl runs out, the count is spent, or maxActive entries are active.
        // With maxActive 1 the list stops at the first active rise.
        do {
            --ttl;
            long eventTime = this.computeNextOccurrence(newFrom, lastActiveNew);
            boolean isActive = true;

            // no occurrence found within the search window
            if (eventTime < 0) {
                // A result of -1 becomes -100, which is never stored, so the search start only
                // moves one day.
                eventTime *= 100;
                isActive = false;
            } else {
                if (repeatInfo.counted) {
                    // With count 2, the first two rises are active as the counter goes 2, 1 to 0,
                    // and the loop stops. A count of 0 still gives one active rise because the
                    // test is >= 0.
                    if (repeatCounter >= 0) {
                        ++activeCtr;
                        --repeatCounter;
                    } else {
                        isActive = false;
                    }
                } else {
                    // Without a count, a rise is active only on a selected weekday in the default
                    // time zone; other rises are kept as skipped.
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

            // A found rise moves the next search to one day after it, and results must be later
            // than from, so no rise is listed twice.
            lastActiveNew = newFrom;

            if (eventTime > 0) {
                result.add(new MoonEvent.EventTime(eventTime, isActive));
                newFrom = eventTime + 86400;
            } else {
                newFrom += 86400;
            }

        } while (ttl > 0 && repeatCounter > 0 && activeCtr < maxActive);

        Log.d("demoCodeMEMR", "getRepeatList ttl:" + ttl + " counter:" + repeatCounter + " active:" + activeCtr + " repeat:" + repeatInfo);

        for (MoonEvent.EventTime eventTime : result) {
            Log.d("demoCodeMEMR", "EventTime " + eventTime);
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
            // inSampleSize 1 decodes the icon at full size. A failure is logged and gives null.
            bsize.inSampleSize = 1;
            return BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.moonIcons[5], bsize);
        } catch (Exception e) {
            AppUtils.logError(e, "demoCodeMEMR", "207");
        }

        return null;
    }

    @Override
    public String getDescription() {
        String label = this.event.getLabel();
        // A non-empty label takes precedence over the default moonrise text.
        if (label != null && !label.isEmpty()) {
            return label;
        }

        return String.format("%s", context.getString(R.string.moonrise));
    }

    @Override
    public void updateAlert() {
        // Fixed type and category codes are written on every call.
        this.event.setType(6L);
        this.event.setCategory(1L);

        long now = System.currentTimeMillis() / 1000;
        Long firstActive = findFirstActiveTime();
        long epoch = this.event.getEpoch();
        // The epoch is replaced when it has passed or when the first active rise is not before it.
        // The old epoch becomes the last event epoch, and a null result leaves both alone.
        if (now >= epoch || (firstActive != null && firstActive >= epoch)) {

            if (firstActive != null) {
                this.event.setLastEventEpoch(this.event.getEpoch());
                this.event.setEpoch(firstActive);
            }
        }
    }

    /**
     * Returns the first rising entry, minus getBefore, later than from. Local noon of the day at
     * max(from, lastActive) is probed, up to 150 times, with -1 if none is found. Each miss adds a
     * day to lastActive, so the probe day advances only after lastActive passes from.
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

            ArrayList<SunCalc.AstroEntry> elements = SunCalc.findMoonEvents(cal.getTimeInMillis() / 1000, this.longitude, this.latitude);
            for (SunCalc.AstroEntry e : elements) {

                // Only entries with isIncreasing set are considered; other entries of the day are
                // ignored.
                if (e.isIncreasing) {
                    long time = e.time - before;

                    // Logs each rising candidate with the values labelled azimuth and altitude
                    // from positions[0] and positions[1]. This runs before the from check, so
                    // rejected candidates are logged too.
                    Log.d("demoCodeMEMR", "ElementRiseSet eventTime " + new Date(1000L * e.time) + " ["  + e.time + "]" + " azimuth " + e.positions[0] + " altitude " + e.positions[1] + " before "  + " [" + before + "]");
                    Log.d("demoCodeMEMR", "ElementRiseSet.before  ["+ before + "]");

                    // Example: from 18:00, rise at 19:10, before 600 gives 19:00, which is
                    // returned. A rise at 18:05 would give 17:55 and be passed over.
                    if (time > from) {
                        return time;
                    }
                }
            }

            lastActive = lastActive + 86400;
            ++attempts;
            Log.e("demoCodeMEMR", "+");

        } while (attempts < 150);

        return -1;
    }

}
