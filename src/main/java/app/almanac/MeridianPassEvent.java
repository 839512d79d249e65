/*
 * Schedules a moon alarm on the meridian passage at the location stored in AppSettings.
 * computeNextOccurrence scans SunCalc.findMoonEvents day by day for an entry flagged isMeridian.
 * listEvents walks forward from now collecting those times, each active or skipped by the repeat
 * rule, and updateAlert moves the MoonEvent's epoch to the first active one. The MoonEvent given
 * to the constructor supplies repeat settings, label and the before offset, and receives type,
 * category and epoch updates. Times are Unix seconds.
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

public class MeridianPassEvent extends MoonEventBase
{
    /**
     * Read once in the constructor, so a later location change in AppSettings reaches only new
     * instances.
     */
    private final double longitude;
    private final double latitude;

    public MeridianPassEvent(Context context, MoonEvent moonEvent) {
        super(context, moonEvent);
        this.longitude = AppSettings.getLongitude(context);
        this.latitude = AppSettings.getLatitude(context);
    }

    /**
     * Returns the first active time from listEvents with at most 100 candidates and one active
     * entry, or null when every candidate was skipped.
     */
    private Long findFirstActiveTime()
    {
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
        
        // Capping at now means the first search starts no later than the present.
        lastActive = Math.min(lastActive, from);
        
        this.event.decodeRepeat(repeatInfo);

        int ttl = maxSkipped;
        int repeatCounter;
        long newFrom = from;
        long lastActiveNew = lastActive;

        // A counted repeat limits active entries to the count. Otherwise the counter is fixed at
        // 2, so ttl and maxActive alone end the loop.
        if (repeatInfo.counted) {
            repeatCounter = (int) repeatInfo.count;
        } else {
            repeatCounter = 2;
        }

        // Each pass searches from newFrom, stopping when ttl runs out, the count is used up, or
        // maxActive entries are active.
        do {
            --ttl;
            long eventTime = this.computeNextOccurrence(newFrom, lastActiveNew);
            boolean isActive = true;

            // no occurrence found within the search window
            if (eventTime < 0) {
                // A result of -1 becomes -100, which is never added to the list, so the search
                // start just moves one day.
                eventTime *= 100;
                isActive = false;
            } else {
                if (repeatInfo.counted) {
                    // With count 3, three found times are active as the counter goes 3, 2, 1 to 0,
                    // then the loop ends. A count of 0 still gives one active time because the
                    // test is >= 0.
                    if (repeatCounter >= 0) {
                        ++activeCtr;
                        --repeatCounter;
                    } else {
                        isActive = false;
                    }
                } else {
                    // Without a count, only times whose weekday in the default time zone is
                    // selected are active; the rest stay listed as skipped.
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

            // A found time moves the next search to one day after it, and results must be later
            // than from, so one passage is never listed twice.
            lastActiveNew = newFrom;
            if (eventTime > 0) {
                result.add(new MoonEvent.EventTime(eventTime, isActive));
                newFrom = eventTime + 86400;
            } else {
                newFrom += 86400;
            }

        } while (ttl > 0 && repeatCounter > 0 && activeCtr < maxActive);

        Log.d("demoCodeMEMM", "getRepeatList ttl:" + ttl + " counter:" + repeatCounter + " active:" + activeCtr + " repeat:" + repeatInfo);

        for (MoonEvent.EventTime eventTime : result) {
            Log.d("demoCodeMEMM", "EventTime " + eventTime);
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
            return BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.moonIcons[7], bsize);
        } catch (Exception e) {
            AppUtils.logError(e, "demoCodeMEMM", "207");
        }

        return null;
    }

    @Override
    public String getDescription() {
        String label = this.event.getLabel();
        // A non-empty label replaces the default meridian text.
        if (label != null && !label.isEmpty()) {
            return label;
        }

        return String.format("%s", context.getString(R.string.meridian_passing));
    }

    @Override
    public void updateAlert() {
        // Fixed type and category codes are set on every call, even when the epoch stays.
        this.event.setType(8L);
        this.event.setCategory(1L);

        long now = System.currentTimeMillis() / 1000;
        Long firstActive = findFirstActiveTime();
        long epoch = this.event.getEpoch();
        // The epoch is replaced when it has passed or the first active time is not before it. The
        // old value is kept as the last event epoch, and a null result changes nothing.
        if (now >= epoch || (firstActive != null && firstActive >= epoch)) {

            if (firstActive != null) {
                this.event.setLastEventEpoch(this.event.getEpoch());
                this.event.setEpoch(firstActive);
            }
        }
    }

    /**
     * Returns the first meridian entry, minus getBefore, that lies after from. It checks one day
     * per try for up to 150 tries and returns -1 if none is found. Each miss adds a day to
     * lastActive, so the probe day moves only once lastActive has passed from.
     */
    public long computeNextOccurrence(long from, long lastActive) {
        Calendar cal = Calendar.getInstance();
        long before = this.event.getBefore();

        int attempts = 0;

        do {

            // Probes local noon of the day, so findMoonEvents sees that whole day.
            cal.setTime(new Date(Math.max(from, lastActive) * 1000));
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            ArrayList<SunCalc.AstroEntry> riseSetEntries = SunCalc.findMoonEvents(cal.getTimeInMillis() / 1000, this.longitude, this.latitude);

            // Entries are tried in the order returned, and meridian entries at or before from are
            // passed over. Example: from 20:00, meridian at 21:30, before 1800 gives 21:00, which
            // is returned.
            for (SunCalc.AstroEntry e : riseSetEntries) {
                if (e.isMeridian) {
                    long time = e.time - before;
                    if (time > from) {
                        return time;
                    }
                }
            }

            lastActive += 86400;
            ++attempts;
            Log.e("demoCodeMEMM", "+");

        } while (attempts < 150);

        return -1;
    }

}
