/*
 * Computes the next time after sunset at which the sun's altitude drops below -4 degrees for the
 * inherited latitude and longitude, and stores it as the event's epoch. updateAlert calls
 * findFirstEvent, which asks listEvents for one active occurrence. listEvents walks forward a day
 * at a time through findNextTwilight and flags each found time by the event's decoded repeat rule.
 * When a new time is taken, the previous epoch becomes the last event epoch. The title, icon and
 * description give display data.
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

import alarm.ui.AlarmSetupFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TwilightBlueHourEvent extends MoonEventBase {
    public TwilightBlueHourEvent(Context ctx, MoonEvent event) {
        super(ctx, event);
    }

    /**
     * Returns the first active time across at most 100 searched days, or null if none matched the
     * repeat rule, as in weekday mode with no weekday flagged.
     */
    private Long findFirstEvent() {
        Long retVal = null;
        ArrayList<MoonEvent.EventTime> repeatList = listEvents(100, 1);

        for (int i = 0; i < repeatList.size(); i++) {
            MoonEvent.EventTime eventTime = repeatList.get(i);
            if (eventTime.isActiveFlag) {
                retVal = eventTime.time;
                break;
            }
        }

        return retVal;
    }

    /**
     * Appends one entry per day until max are active, a counted repeat is spent, or recursionTTL
     * reaches zero; inactive entries remain, so callers filter on isActiveFlag.
     */
    @Override
    public ArrayList<MoonEvent.EventTime> listEvents(int recursionTTL, int max) {
        MoonEvent.RepeatInfo repeatInfo = new MoonEvent.RepeatInfo();
        ArrayList<MoonEvent.EventTime> retVal = new ArrayList<>();
        long twilightAt = System.currentTimeMillis() / 1000L;
        // Because this is at most now, the first search starts on today's date.
        long referenceTime = Math.min(event.getLastEventEpoch(), twilightAt);
        event.decodeRepeat(repeatInfo);
        int counter;
        // Weekday mode leaves counter at 2, so only counted repeats stop through counter > 0.
        if (repeatInfo.counted)
            counter = (int)repeatInfo.count;
        else
            counter = 2;
        int foundCount = 0;

        do {
            recursionTTL--;
            twilightAt = findNextTwilight(twilightAt, referenceTime);
            boolean isActiveFlag;

            // Counted mode keeps entries active while counter is at least 0. Example: count 3 and
            // max 1 give one active entry and counter 2, then stop on foundCount; count 0 still
            // gives one.
            if (repeatInfo.counted) {
                if ( counter >= 0) {
                    isActiveFlag = true;
                    foundCount++;
                    counter--;
                } else {
                    isActiveFlag = false;
                }
            } else {
                isActiveFlag = false;
                Calendar cal = Calendar.getInstance();
                // The weekday is taken in the default time zone, which matters for crossings near
                // midnight.
                cal.setTime(new Date(twilightAt * 1000L));

                if (
                        (repeatInfo.monday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY))
                                || (repeatInfo.tuesday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY))
                                || (repeatInfo.wednesday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY))
                                || (repeatInfo.thursday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY))
                                || (repeatInfo.friday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY))
                                || (repeatInfo.saturday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY))
                                || (repeatInfo.sunday && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))
                        ) {
                    foundCount++;
                    isActiveFlag = true;
                }
            }

            // Moving last a day past the found time makes the next search begin on the following
            // day.
            referenceTime = twilightAt + 24 * 3600L;
            retVal.add(new MoonEvent.EventTime(twilightAt, isActiveFlag));

        } while (( recursionTTL > 0 ) && ( counter > 0 ) && ( foundCount < max ));

        Log.d("acmeCodeSEGHD", "getRepeatList ttl:" + recursionTTL + " counter:" + counter + " active:" + foundCount + " repeat:" + repeatInfo);
        for (MoonEvent.EventTime b: retVal)
            Log.d("acmeCodeSEGHD", "EventTime " + b);

        return retVal;
    }

    @Override
    public String getTitle() {
        return String.format("%s", context.getString(R.string.sun));
    }


    @Override
    public Bitmap getIcon() {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 1;
            // Decoded at full size; on any exception the error is logged and null is returned.
            return BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.sunIcons[12], opt);
        } catch (Exception e) {
            AppUtils.logError(e, "acmeCodeSEGHD", "148");
        }
        return null;
    }

    @Override
    public String getDescription() {
        String description = event.getLabel();
        // An empty or null label falls back to the localized twilight and blue-hour strings joined
        // as "%s: %s".
        if (description == null || description.isEmpty())
            description = String.format("%s: %s", context.getString(R.string.twilight), context.getString(R.string.blue_hour));
        return description;
    }

    @Override
    public void updateAlert() {
        // Type and category are written on every call.
        event.setType(13L);
        event.setCategory(2L);
        long now = System.currentTimeMillis() / 1000L;
        Long firstActive = findFirstEvent();
        long epoch = event.getEpoch();
        // The epoch is replaced when it has passed or the new time is not earlier. Example: stored
        // 1000, now 500, found 1000 updates; found 600 keeps 1000.
        if (( firstActive != null ) && (now >= epoch || firstActive >= epoch)) {
            // The outgoing epoch becomes the last event epoch read by listEvents.
            event.setLastEventEpoch(event.getEpoch());
            event.setEpoch(firstActive);
        }
    }

    /**
     * Returns a time, less getBefore(), strictly after `after`, since the loop test is <=.
     * Subtracting a day first makes the first pass examine the day of max(after, last).
     */
    public long findNextTwilight(long after, long last) {
        // getBefore() is taken off each candidate before the loop test.
        long before = event.getBefore();
        long retVal = Math.max(after, last) - 24 * 3600L;
        long searchedDay = retVal;
        double[] sunAltitudes;

        // One day per pass; a day with no crossing returns 0, whose shifted value is normally not
        // above after, so the loop moves on.
        do {
            // the day after the previous candidate, or after the day last searched when it had none
            long day = Math.max(retVal, searchedDay) + 24 * 3600L;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(day * 1000L));
            // Fixing 12:00:00 local time keeps the chosen day independent of the input hour.
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            long midnightTimeEpoch = cal.getTimeInMillis() / 1000L;
            searchedDay = midnightTimeEpoch;
            cal.set(Calendar.HOUR_OF_DAY, 0);
            long nextDay = midnightTimeEpoch + 24 * 3600L;
            // The following day's rise and set are moved back 24 hours as estimates for the
            // examined day.
            long[] sunTimes = SunCalc.riseAndSetTimes(nextDay, latitude, longitude);
            long sunRise = sunTimes[0] - 24 * 3600L;
            retVal = sunTimes[1] - 24 * 3600L;
            // The guard is the rise/set midpoint plus 12 hours. Example: rise 06:00 and set 20:00
            // give midpoint 13:00 and guard 01:00 the next day.
            long twilightGuardEpoch = sunRise + (Math.abs(retVal - sunRise) / 2L) + 12 * 3600L;
            sunAltitudes = SunCalc.celestialPosition(retVal, longitude, latitude);

            // step forward from sunset until the altitude drops below the threshold
            while (sunAltitudes[1] >= -4) {
                // The sample comes before the 60-second step, so retVal ends one minute later than
                // the first sample below -4 degrees.
                sunAltitudes = SunCalc.celestialPosition(retVal, longitude, latitude);
                if (retVal > twilightGuardEpoch) { // Threshold will not be reached, so no events today
                    // 0 means no crossing that evening; searchedDay then moves the next pass to
                    // the following day.
                    retVal = 0;
                    break;
                }
                retVal += 60;
            }
            // Logs once per examined day.
            Log.e("acmeCodeSEGHD", "+");
        } while (retVal - before <= after);

        return retVal - before;
    }
}
