/*
 * Provides the display logic shared by event providers that wrap one MoonEvent. The constructor
 * reads the saved location and builds the label arrays once. The getters turn the event's repeat
 * rule, lead time and epoch into localized text. Subclasses supply the icon bitmap along with
 * their own titles, descriptions, time search and updateAlert. setIcon shows the subclass bitmap,
 * or a generic icon when there is none.
 */
package app.almanac;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ImageView;

import com.quaveren.moonphasecalendar.R;

import app.data.AppSettings;

import ads.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import alarm.ui.AlarmSetupFragment;

public abstract class MoonEventBase implements EventProvider {
    protected final Context context;
    protected final MoonEvent event;
    protected final String[] hourLabels;
    protected final String[] repeatLabels;
    protected final double latitude;
    protected final double longitude;

    /**
     * A null event is replaced by a fresh MoonEvent with default fields, so event is never null
     * afterwards. Latitude and longitude are read only here, so a later change in settings needs a
     * new provider instance.
     */
    public MoonEventBase(Context ctx, MoonEvent event) {
        if (event == null) {
            event = new MoonEvent();
        }
        this.event = event;
        this.context = ctx;
        this.latitude = AppSettings.getLatitude(context);
        this.longitude = AppSettings.getLongitude(context);
        this.hourLabels = buildHourLabels(context);
        this.repeatLabels = AlarmSetupFragment.buildRepeatOptions(context);
    }

    /**
     * Builds eleven labels. Their order has to match the indexes AlarmSetupFragment.secondsToIndex
     * returns, because getSummary uses that index directly on this array.
     */
    public static String[] buildHourLabels(Context context) {
        return new String[]{
                context.getString(R.string.h0),
                context.getString(R.string.h1),
                context.getString(R.string.h6),
                context.getString(R.string.h12),
                context.getString(R.string.h24),
                context.getString(R.string.h48),
                context.getString(R.string.h72),
                context.getString(R.string.h96),
                context.getString(R.string.h120),
                context.getString(R.string.h144),
                context.getString(R.string.h168)
        };
    }

    @Override
    public String getSubtitle() {
        String rtn = "";
        try {
            StringBuilder sb = new StringBuilder();
            // The repeat long is decoded into a fresh RepeatInfo, and repeatIndex picks a label
            // slot. Slot 2 shows the count, as in "3x" for a count of 3. Other slots below 5 use
            // the prebuilt repeat label. Slot 5 or above lists the chosen weekdays.
            MoonEvent.RepeatInfo repeat = new MoonEvent.RepeatInfo();
            event.decodeRepeat(repeat);
            int index = AlarmSetupFragment.repeatIndex(repeat);
            if (index == 2) {
                sb.append(String.format(Locale.getDefault(), "%dx", repeat.count));
            } else if (index < 5) {
                sb.append(repeatLabels[index]);
            } else {
                String[] days = new String[7];
                int count = 0;
                // Weekday names come from formatting a day of the current week with the pattern
                // EEEE in the default locale, so they follow the device language. The joined list
                // starts at Monday and keeps the Monday-to-Sunday order.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String monday = sdf.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                String tuesday = sdf.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                String wednesday = sdf.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                String thursday = sdf.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                String friday = sdf.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                String saturday = sdf.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String sunday = sdf.format(calendar.getTime());
                if (repeat.monday) {
                    days[count++] = monday;
                }
                if (repeat.tuesday) {
                    days[count++] = tuesday;
                }
                if (repeat.wednesday) {
                    days[count++] = wednesday;
                }
                if (repeat.thursday) {
                    days[count++] = thursday;
                }
                if (repeat.friday) {
                    days[count++] = friday;
                }
                if (repeat.saturday) {
                    days[count++] = saturday;
                }
                if (repeat.sunday) {
                    days[count++] = sunday;
                }
                boolean first = true;
                for (int i = 0; i < count; i++) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(days[i]);
                }
            }
            // Any exception on the way, such as an index outside repeatLabels, is logged and
            // leaves the subtitle empty.
            rtn = String.format(Locale.getDefault(), "%s: %s", context.getString(R.string.repeat), sb);
        } catch (Exception e) {
            AppUtils.logError(e,"demoCodeMED","149");
        }
        return rtn;
    }

    @Override
    public String getSummary() {
        long sec = event.getBefore();
        String rtn = "";
        long category = event.getCategory();
        // Category 3 events show no lead-time line. Other categories look up the label for the
        // before seconds, and the event type is also passed to secondsToIndex.
        if (category == 3) {
            rtn = "";
        } else {
            rtn = String.format("%s: %s", context.getString(R.string.alert_before), hourLabels[AlarmSetupFragment.secondsToIndex(sec, event.getType())]);
        }
        return rtn;
    }

    @Override
    public String getTag() {
        String rtn = "";
        // The epoch is already the alert time: the providers set it before seconds ahead of the
        // event.
        Date date = new Date(event.getEpoch() * 1000);
        Log.d("demoCodeMED", "MoonEventDefault " + date + " [" + event.getEpoch() + "]");
        // The epoch is in seconds while Date takes milliseconds. Passing equal start and end times
        // formats a single instant with weekday, date, abbreviated month, year and time.
        rtn = DateUtils.formatDateRange(context, new Formatter(), date.getTime(), date.getTime(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH, null).toString();
        return rtn;
    }

    @Override
    public abstract Bitmap getIcon();

    @Override
    public MoonEvent getSettings() {
        return this.event;
    }

    @Override
    public void setIcon(ImageView image) {
        try {
            Bitmap bitmap = getIcon();
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                // Falls back to the generic info icon when the subclass returns no bitmap. A
                // failure in getIcon or in the view is only logged.
                image.setImageResource(R.drawable.ic_info);
            }
        } catch (Exception e) {
            AppUtils.logError(e,"demoCodeMED","159");
        }
    }
}
