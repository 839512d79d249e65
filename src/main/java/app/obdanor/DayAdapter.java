/*
 * Renders a list of DayItem objects as calendar day rows and opens a moon or sun detail dialog
 * when a row is tapped. Whether rows show text or an icon, and which dialog a tap opens, are both
 * fixed at construction. The detail dialogs read the stored location from AppSettings, compute
 * times and positions with SunCalc, and are handed to the hosting fragment, which the adapter
 * reaches only through a weak reference. bindSunDetails is public and static, filling an
 * item_sun_details view from a Context alone and returning that day's sunrise and sunset.
 */
package app.obdanor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.moonphasecalendar.R;

import app.data.DayItem;
import app.data.AppSettings;
import app.data.SunCalc;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import alarm.ui.BaseFragment;
import alarm.ui.CalendarFragment;

public class DayAdapter extends RecyclerView.Adapter {
    private final Context context;

    /**
     * Raw list whose entries are cast to DayItem when bound; a null entry leaves its row as it
     * was.
     */
    private final ArrayList items;
    /**
     * When true a tap opens the moon dialog, otherwise the sun dialog.
     */
    private final boolean moonFirst;
    /**
     * Chooses text rows over icon rows for every holder this adapter creates.
     */
    private final boolean textMode;
    /**
     * Weak, so the adapter does not keep the fragment alive; dialogs are skipped once it has been
     * collected.
     */
    private final WeakReference hostRef;

    static class DayHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView dayText;
        TextView primaryText;
        TextView secondaryText;
        TextView footerText;
        LinearLayout lineLayout;
        RelativeLayout rowLayout;

        DayHolder(View itemView) {
            super(itemView);
            iconView =  itemView.findViewById(R.id.imageView);
            rowLayout =  itemView.findViewById(R.id.layout);
            dayText = itemView.findViewById(R.id.day);
            primaryText =  itemView.findViewById(R.id.text1);
            secondaryText =  itemView.findViewById(R.id.text2);
            footerText = itemView.findViewById(R.id.footer);
            lineLayout = itemView.findViewById(R.id.line);
        }
    }

    public DayAdapter(CalendarFragment parent, boolean showText, ArrayList days, boolean moonFirst) {
        hostRef = new WeakReference(parent);
        // The context is taken once from the fragment here, and it inflates rows and builds
        // dialogs later.
        context = parent.getContext();
        textMode = showText;
        items = days;
        this.moonFirst = moonFirst;
    }

    @NonNull
    @Override
    public DayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_row_day_text, parent, false);
        DayHolder holder = new DayHolder(view);
        // Visibility is set once per holder, which is enough because textMode never changes;
        // INVISIBLE keeps the hidden views' space, so both modes share one layout.
        if (textMode) {
            holder.iconView.setVisibility(View.INVISIBLE);
            holder.primaryText.setVisibility(View.VISIBLE);
            holder.secondaryText.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.primaryText.setVisibility(View.INVISIBLE);
            holder.secondaryText.setVisibility(View.INVISIBLE);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindDay((DayHolder) holder, position);
    }

    public void bindDay(DayHolder holder, int position) {
        // The item is looked up by the position that the bind is for; the holder's own may be
        // unknown while updates wait.
        int adapterPosition = position;
        DayItem day = (DayItem) items.get(adapterPosition);

        // A null entry returns before any view is touched, so a recycled row keeps what it last
        // showed.
        if (day == null) {
            return;
        }

        holder.dayText.setText(day.dayText);
        holder.footerText.setText(day.label);

        // Both branches set the line and row backgrounds, so a recycled row drops the today
        // styling.
        if (day.isToday) {
            holder.lineLayout.setBackgroundColor(context.getResources().getColor(R.color.colorLow));
            holder.rowLayout.setBackgroundResource(R.drawable.rect_grad_today);
        } else {
            holder.lineLayout.setBackgroundColor(context.getResources().getColor(R.color.colorTextDarkFade2));
            holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.colorBlank));
        }

        // Days outside the shown month are faded to 30 percent opacity, and the others are reset
        // to full opacity.
        if (day.isInMonth) {
            holder.rowLayout.setAlpha(1f);
        } else {
            holder.rowLayout.setAlpha(0.3f);
        }

        if (textMode) {
            holder.primaryText.setText(day.upperText);
            holder.secondaryText.setText(day.lowerText);
        } else {
            // A null icon keeps whatever bitmap the recycled view last had.
            if (day.icon != null) {
                holder.iconView.setImageBitmap(day.icon);
            }
            // Set on every bind, since a recycled row may come from a southern day.
            holder.iconView.setRotation(day.isSouthern ? 180f : 0f);
        }

        if (day.isHighlighted) {
            holder.footerText.setTextColor(context.getResources().getColor(R.color.colorFeel));
        } else {
            holder.footerText.setTextColor(context.getResources().getColor(R.color.colorTextLightFade));
        }

        // Padding is applied in both modes, including text mode, where the icon is hidden.
        holder.iconView.setPadding(day.iconPadding, day.iconPadding, day.iconPadding, day.iconPadding);

        // The listener captures this day's time, so a tap opens details for the day shown at bind
        // time.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (moonFirst) {
                    showMoonDetails(day.time);
                } else {
                    showSunDetails(day.time);
                }
            }
        });
    }

    /**
     * Show detailed moon parameter for a day
     *
     * @param time epoch time
     */
    @SuppressLint("InflateParams")
    private void showMoonDetails(long time) {
        // Any exception while building the dialog is logged and no dialog appears.
        try {
            double longitude = AppSettings.getLongitude(this.context);
            double latitude = AppSettings.getLatitude(this.context);
            // Returns without a dialog once the fragment has been collected.
            BaseFragment host = (BaseFragment) hostRef.get();
            if (host == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }
            View dialogView = inflater.inflate(R.layout.item_moon_details, null);
            TextView title = dialogView.findViewById(R.id.dateTime);
            TextView riseTime = dialogView.findViewById(R.id.timeRise);
            TextView riseAzimuth = dialogView.findViewById(R.id.azimuthRise);
            TextView setTime = dialogView.findViewById(R.id.timeSet);
            TextView setAzimuth = dialogView.findViewById(R.id.azimuthSet);
            TextView meridianIllumination = dialogView.findViewById(R.id.illuminationMeridian);
            TextView meridianTime = dialogView.findViewById(R.id.timeMeridian);
            TextView meridianAltitude = dialogView.findViewById(R.id.altitudeMeridian);
            TextView phaseName = dialogView.findViewById(R.id.phaseName);
            TextView distance = dialogView.findViewById(R.id.distance);


            boolean isTypeface = AppSettings.isTypefaceConfigured(this.context);

            // Date (String)
            String text = DateUtils.formatDateTime(
                    this.context, time * 1000,
                    DateUtils.FORMAT_ABBREV_MONTH + DateUtils.FORMAT_SHOW_YEAR + DateUtils.FORMAT_SHOW_DATE
            );
            // time is in epoch seconds, hence the factor of 1000 for DateUtils above; the flags
            // are separate bits, so adding them equals OR-ing them.
            text = AppSettings.normalizePolishChars(text);
            title.setText(text);
            if (isTypeface) {
                title.setTypeface(null, Typeface.NORMAL);
            }

            // Used only by moonPhaseName below.
            long[] phaseEpochs = SunCalc.moonPhaseTimes(time, 8);

            // Rise and set time
            String tRise = this.context.getString(R.string.absence);
            // Each value starts as the absence text, or empty for azimuths, and stays that way
            // when SunCalc reports no such event for the day.
            String aRise = "";
            String tSet = this.context.getString(R.string.absence);
            String aSet = "";
            String tMeridian = this.context.getString(R.string.absence);
            String tIlluminationMeridian = this.context.getString(R.string.absence);
            String tAltitudeMeridian = this.context.getString(R.string.absence);

            double illumination = 0.0;
            // Moon position is taken at the meridian time when there is one
            long positionTime = time;

            // Entries are sorted by kind: isIncreasing is a rise, isMeridian a transit, anything
            // else a set; a later entry of the same kind overwrites an earlier one.
            ArrayList<SunCalc.AstroEntry> events = SunCalc.findMoonEvents(time, longitude, latitude);
            for (SunCalc.AstroEntry entry : events) {
                if (entry.isIncreasing) {
                    tRise = String.format(
                            Locale.getDefault(),
                            "%s", SunCalc.formatClockTime(this.context, entry.time)
                    );
                    // positions[0] is shown as the azimuth, rounded to whole degrees: 117.6 gives
                    // "118°".
                    aRise = String.format(
                            Locale.getDefault(),
                            "%d\u00B0", Math.round(entry.positions[0])
                    );
                } else if (entry.isMeridian) {
                    tMeridian = String.format(
                            Locale.getDefault(),
                            "%s", SunCalc.formatClockTime(this.context, entry.time)
                    );
                    // The distance below is computed for this meridian moment; without a meridian
                    // entry it uses the day's time instead.
                    positionTime = entry.time;
                    // Illumination is shown as a percentage with one decimal: 0.873 gives "87.3%".
                    illumination = SunCalc.moonIllumination(positionTime);
                    tIlluminationMeridian = String.format(
                            Locale.getDefault(),
                            "%.1f%%", illumination * 100
                    );
                    // positions[1] is shown as the meridian altitude.
                    tAltitudeMeridian = String.format(
                            Locale.getDefault(),
                            "%d\u00B0", Math.round(entry.positions[1])
                    );
                } else {
                    tSet = String.format(
                            Locale.getDefault(),
                            "%s", SunCalc.formatClockTime(this.context, entry.time)
                    );
                    aSet = String.format(
                            Locale.getDefault(),
                            "%d\u00B0", Math.round(entry.positions[0])
                    );
                }
            }

            riseTime.setText(tRise);
            riseAzimuth.setText(aRise);
            setTime.setText(tSet);
            setAzimuth.setText(aSet);
            meridianIllumination.setText(tIlluminationMeridian);
            meridianTime.setText(tMeridian);
            meridianAltitude.setText(tAltitudeMeridian);

            String phaseNameValue = SunCalc.moonPhaseName(this.context, time, phaseEpochs);
            phaseName.setText(phaseNameValue);

            // Element 4 of the vector is divided by 1000 and labelled as kilometres, or, with a
            // unit setting of 2 or more, converted to miles at 0.621371192 per kilometre.
            double[] moonPositionVector = SunCalc.moonPositionAt(positionTime, longitude, latitude);
            if (AppSettings.getDistanceUnit(this.context) < 2) {
                // The cast binds before the division, so the value is truncated and then divided
                // as integers: 384400123.7 gives 384400123, then 384400.
                distance.setText(String.format(Locale.getDefault(), "%d%s", (int) moonPositionVector[4] / 1000, this.context.getString(R.string.km))
                );
            } else {
                // Here the division is in floating point before truncation: 384400123.7 gives
                // 384400.1237 km, times 0.621371192 is about 238855.16, shown as 238855.
                distance.setText(String.format(Locale.getDefault(), "%d%s", (int) (moonPositionVector[4] / 1000.0 * 0.621371192), this.context.getString(R.string.mi))
                );
            }

            String windowTitle = this.context.getString(R.string.moon);

            // Populate
            builder
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A failing dismiss is only logged.
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                Log.e("exampleCodeMDLA", "Bad params!");
                            }
                        }
                    })
                    .setTitle(windowTitle);

            AlertDialog uDialog = builder.create();
            uDialog.show();
            // The shown dialog is handed to the host fragment.
            host.addDialog(uDialog);

        } catch (Exception e) {
            Log.e("exampleCodeMDLA", "MDLA258" + e.getMessage());
        }
    }

    /**
     * Show detailed sun parameter for a day
     *
     * @param time epoch time
     */
    @SuppressLint("InflateParams")
    private void showSunDetails(long time) {
        // Same dialog flow as showMoonDetails, with the layout filled by bindSunDetails.
        try {
            BaseFragment host = (BaseFragment) hostRef.get();
            if (host == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater == null) {
                return;
            }

            View dialogView = inflater.inflate(R.layout.item_sun_details, null);
            bindSunDetails(this.context, dialogView, time);

            String windowTitle = this.context.getString(R.string.sun);

            // Populate
            builder
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                Log.e("exampleCodeMDLA", "Bad params!");
                            }
                        }
                    })
                    .setTitle(windowTitle);

            AlertDialog uDialog = builder.create();
            uDialog.show();
            host.addDialog(uDialog);
        } catch (Exception e) {
            Log.e("exampleCodeMDLA", "MDLA374" + e.getMessage());
        }
    }

    /**
     * Fills an item_sun_details view for the day of time (epoch seconds) at the stored location,
     * and returns that day's sunrise and sunset.
     */
    public static long[] bindSunDetails(Context context, View dialogView, long time) {
        // Location
        double longitude = AppSettings.getLongitude(context);
        // The location is read from AppSettings on each call, so a changed setting takes effect on
        // the next dialog.
        double latitude = AppSettings.getLatitude(context);
        TextView title = dialogView.findViewById(R.id.dateTime);
        TextView riseTime = dialogView.findViewById(R.id.timeRise);
        TextView riseAzimuth = dialogView.findViewById(R.id.azimuthRise);
        TextView noonTime = dialogView.findViewById(R.id.noon);
        TextView noonAzimuth = dialogView.findViewById(R.id.noonAzimuth);
        TextView noonAltitude = dialogView.findViewById(R.id.noonAltitude);
        TextView setTime = dialogView.findViewById(R.id.timeSet);
        TextView setAzimuth = dialogView.findViewById(R.id.azimuthSet);
        TextView dayLength = dialogView.findViewById(R.id.dayLength);
        TextView nightLength = dialogView.findViewById(R.id.nightLength);

        // Get sun parameter
        double jDate = SunCalc.toJulianDate(time);
        // The cast to long truncates, so rDate is the part after the whole number: a jDate of
        // 2460000.25 gives 0.25.
        double rDate = jDate - (long) jDate; // fractional part of the day

        TimeZone tz = TimeZone.getDefault();
        // getOffset takes and returns milliseconds, so both sides are scaled; it gives the offset
        // in force at that time, daylight saving included.
        int offset = tz.getOffset(time * 1000) / 1000; // Current offset in seconds
        // rDate days are taken off in seconds, half a day is added, the UTC offset is subtracted
        // and one more day is added: for rDate 0.25 and an offset of 3600 s, startTime is time -
        // 21600 + 43200 - 3600 + 86400, that is time + 104400.
        long startTime = time - (long) (rDate * 86400) + 43200 - offset + 86400;

        // Sunrise and sunset
        long[] sunTimes = SunCalc.riseAndSetTimes(
                startTime, latitude, longitude
        );

        // The extra day added to startTime is taken off this result, and off the set time below.
        long sunRiseTime = sunTimes[0] - 86400; // Recirculate to the starting point
        double[] sunRisePosition = SunCalc.celestialPosition(sunRiseTime, longitude, latitude);

        long sunSetTime = sunTimes[1] - 86400; // Recirculate to the starting point
        double[] sunSetPosition = SunCalc.celestialPosition(sunSetTime, longitude, latitude);

        // Sun meridian
        long sunNoonTime = sunRiseTime + Math.abs(sunSetTime - sunRiseTime) / 2;
        // Noon is the midpoint of rise and set: a rise at 21600 s and a set at 64800 s after
        // midnight give noon at 21600 + 21600 = 43200 s. Day length above is the same span in
        // hours.
        double[] sunNoonPosition = SunCalc.celestialPosition(sunNoonTime, longitude, latitude);

        // Sun length day
        double sLengthDay = Math.abs(sunSetTime - sunRiseTime) * 1.0 / 3600;

        // When a typeface is configured, the title is reset to the normal style below.
        boolean isTypeface = AppSettings.isTypefaceConfigured(context);

        // Date (String)
        String titleText = DateUtils.formatDateTime(
                context, time * 1000,
                DateUtils.FORMAT_ABBREV_MONTH + DateUtils.FORMAT_SHOW_YEAR + DateUtils.FORMAT_SHOW_DATE
        );
        titleText = AppSettings.normalizePolishChars(titleText);

        // Rise
        String tRise = String.format(
                Locale.getDefault(), "%s", SunCalc.formatClockTime(context, sunRiseTime)
        );
        // Element 0 of each position is shown as the azimuth and element 1, at dNoon, as the
        // altitude, both rounded to whole degrees.
        String aRise = String.format(
                Locale.getDefault(), "%d\u00B0", Math.round(sunRisePosition[0])
        );

        // Set
        String tSet = String.format(
                Locale.getDefault(), "%s", SunCalc.formatClockTime(context, sunSetTime)
        );
        String aSet = String.format(
                Locale.getDefault(), "%d\u00B0", Math.round(sunSetPosition[0])
        );

        // Meridian
        String tNoon = String.format(
                Locale.getDefault(), "%s", SunCalc.formatClockTime(context, sunNoonTime)
        );
        String aNoon = String.format(
                Locale.getDefault(), "%d\u00B0,", Math.round(sunNoonPosition[0])
        );
        String dNoon = String.format(
                Locale.getDefault(), "%d\u00B0", Math.round(sunNoonPosition[1])
        );

        // Length
        long d = Math.round(sLengthDay * 60);
        // For 37800 s of daylight, sLengthDay is 10.5 and d is 630 minutes. The texts read
        // "10h 30m" and "13h 30m", the 810 minutes left of the day. %2d pads single digits to
        // width 2.
        String lengthDay = String.format(
                Locale.getDefault(), "%2dh %2dm", d / 60, d % 60
        );
        // Night is whatever is left of the 1440 minutes in a day.
        String lengthNight = String.format(
                Locale.getDefault(), "%2dh %2dm", (1440 - d) / 60, (1440 - d) % 60
        );

        // Render values
        title.setText(titleText);
        if (isTypeface) {
            title.setTypeface(null, Typeface.NORMAL);
        }
        riseTime.setText(tRise);
        riseAzimuth.setText(aRise);
        setTime.setText(tSet);
        setAzimuth.setText(aSet);
        noonTime.setText(tNoon);
        noonAzimuth.setText(aNoon);
        noonAltitude.setText(dNoon);
        dayLength.setText(lengthDay);
        nightLength.setText(lengthNight);
        // Index 0 is sunrise and index 1 is sunset, both moved back by the extra day, in the epoch
        // seconds that formatClockTime was given.
        return new long[]{sunRiseTime, sunSetTime};
    }
}
