/*
 * Fills the sun tab each time the fragment resumes. DayAdapter.bindSunDetails fills the shared sun
 * rows and returns the rise and set times that anchor every twilight search. From those anchors,
 * showBand formats each band's morning and evening range, crossing picks the direction for each
 * edge, and findCrossing walks the sun's altitude one minute at a time. A failure anywhere stops
 * the refresh and is logged, and rows already set keep their new text.
 */
package ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaveren.moonphasecalendar.R;

import java.util.Locale;

import ads.AppUtils;
import alarm.ui.BaseFragment;
import app.data.AppSettings;
import app.data.SunCalc;
import app.obdanor.DayAdapter;

/**
 * The sun tab: today's sun at the stored location and the app's clock. The rise, set, noon and
 * day length rows are the calendar's sun details; below them come the sun's position now and the
 * twilight bands, each as its morning and evening time.
 */
public class SunFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sun, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void refresh() {
        final View view = getView();
        final Context context = getContext();
        // refresh can run after the view is gone or the fragment is detached; both are needed
        // below, so it returns without doing anything.
        if (view == null || context == null) return;
        try {
            // One instant serves every row, so the position and the bands describe the same
            // moment.
            long now = SunCalc.currentUtcSeconds();
            double lon = AppSettings.getLongitude(context);
            double lat = AppSettings.getLatitude(context);
            // showBand reads riseSet[0] as the rise and riseSet[1] as the set.
            long[] riseSet = DayAdapter.bindSunDetails(context, view, now);

            // position[0] is printed as azimuth and position[1] as altitude, each rounded to whole
            // degrees.
            double[] position = SunCalc.celestialPosition(now, lon, lat);
            ((TextView) view.findViewById(R.id.sunPosition)).setText(String.format(Locale.getDefault(),
                    "%s: %d\u00B0   %s: %d\u00B0", getString(R.string.azimuth), Math.round(position[0]),
                    getString(R.string.altitude), Math.round(position[1])));

            // Each band is the time the sun spends between two altitudes, in the morning and in
            // the evening; 0 stands for sunrise and sunset themselves.
            showBand(view, R.id.civilTimes, R.string.civil, riseSet, -6, 0, lon, lat);
            showBand(view, R.id.nauticalTimes, R.string.nautical, riseSet, -12, -6, lon, lat);
            showBand(view, R.id.astronomicalTimes, R.string.astronomical, riseSet, -18, -12, lon, lat);
            showBand(view, R.id.goldenHourTimes, R.string.golden_hour, riseSet, 0, 10, lon, lat);
            // Bands overlap: golden hour spans 0 to 10 degrees, and blue hour spans -8 to -4,
            // inside the civil and nautical ranges.
            showBand(view, R.id.blueHourTimes, R.string.blue_hour, riseSet, -8, -4, lon, lat);
        } catch (Exception e) {
            // Any exception ends the refresh after logging instead of crashing the tab.
            AppUtils.logError(e, "quaveRenCodeSF", "60");
        }
    }

    private void showBand(View view, int id, int label, long[] riseSet, double low, double high,
                          double lon, double lat) {
        Context context = view.getContext();
        // In the morning the sun climbs from low to high, in the evening it sinks back.
        String morning = formatTime(context, crossing(riseSet[0], low, true, lon, lat))
                + "\u2013" + formatTime(context, crossing(riseSet[0], high, true, lon, lat));
        // The evening range is read high first, then low, so it runs forward in time as the sun
        // sinks; for civil that is the set, then the -6 degree crossing.
        String evening = formatTime(context, crossing(riseSet[1], high, false, lon, lat))
                + "\u2013" + formatTime(context, crossing(riseSet[1], low, false, lon, lat));
        ((TextView) view.findViewById(id)).setText(String.format("%s: %s, %s", getString(label), morning, evening));
    }

    /**
     * The time near sunrise (morning) or sunset that the sun passes the altitude; 0° is the rise
     * or set itself.
     */
    private static long crossing(long riseOrSet, double altitude, boolean morning, double lon, double lat) {
        // Callers pass the literal 0 for the rise or set itself, so an exact compare catches it
        // and returns the anchor with no search.
        if (altitude == 0) return riseOrSet;
        // The search heads toward where the altitude lies. Morning, -6: (true)==true, so it steps
        // back 60 s from sunrise. Evening, -6: (true)==false, so it steps forward from sunset. A
        // positive altitude such as 10 reverses both.
        return findCrossing(riseOrSet, (altitude < 0) == morning ? -60 : 60, altitude, lon, lat);
    }

    private String formatTime(Context context, long time) {
        // Any negative time, such as findCrossing's -1 for no crossing, prints the absence string
        // instead of a clock time.
        return time < 0 ? getString(R.string.absence) : SunCalc.formatClockTime(context, time);
    }

    /**
     * Steps a minute at a time from start, in the direction of step, until the sun's altitude
     * crosses the given one, for at most six hours; -1 when it never does.
     */
    static long findCrossing(long start, int step, double altitude, double lon, double lat) {
        // Records which side of the altitude the sun starts on. The first minute on the other side
        // is returned, so the result lies at most one step past the true crossing.
        boolean above = SunCalc.celestialPosition(start, lon, lat)[1] >= altitude;
        // With a step of ±60 s the end lies 360 steps, or six hours, away. The != test works in
        // both directions because time lands exactly on end.
        for (long time = start, end = start + 360L * step; time != end; time += step) {
            if ((SunCalc.celestialPosition(time, lon, lat)[1] >= altitude) != above) return time;
        }
        return -1;
    }
}
