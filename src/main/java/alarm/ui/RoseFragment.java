/*
 * Renders a compass rose for the saved location and can turn it with the device's heading.
 * updateRose builds one bitmap on a worker thread from four layers: the moon image turned to the
 * moon's azimuth, a ring from the sun's positions at the previous rise and set, arcs from the
 * moon's events, and the sun image turned to the sun's azimuth. It then hands that bitmap and the
 * text values to a UI runnable. The computing flag allows one render at a time, and roseBitmap
 * holds the shown bitmap. With the rotate switch on, filtered accelerometer and magnetometer
 * readings give a heading that turns both rose views.
 */
package alarm.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.quaveren.moonphasecalendar.R;

import app.data.AppSettings;
import app.data.SunCalc;

import ads.AppUtils;
import ads.BitmapLoader;

import java.util.Locale;
import java.util.TimeZone;

public class RoseFragment extends BaseFragment implements SensorEventListener {
    /**
     * One per rose page, so a page made anew, say on rotation, does not wait for the old one's
     * render. It is set before the render thread starts and cleared only by the UI runnable or by
     * a catch block, so a render that never reaches either blocks this page's later updateRose
     * calls.
     */
    private boolean computing = false;
    /**
     * Low-pass filtered accelerometer and magnetometer readings (x, y, z). They are updated in
     * onSensorChanged, reseeded when rotation is turned off, and both feed getRotationMatrix.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private TextView dateTimeView, elevationMoonView, azimuthMoonView, azimuthSunView, rotateText, elevationSunView, lonView, latView, nameView;
    private ImageView moonsVisibilityView, roseView;
    /**
     * The composed rose shown in moonsVisibilityView. Only the UI runnable replaces it, recycling
     * the previous one, and onDestroy recycles the last.
     */
    private Bitmap roseBitmap;
    private SwitchCompat rotateSwitch;
    private SensorManager sensorManager;
    /**
     * Set from the sign of the latitude on each render (below 0 is southern) and passed to
     * drawArcs.
     */
    private Boolean southern = false;
    /**
     * Device heading in degrees, from 0 up to but not including 360, taken from the last sensor
     * update; the rose views are turned by its negative.
     */
    private float heading = 0f;
    /**
     * Degrees from the display rotation, read in onResume and subtracted from the raw azimuth to
     * allow for screen rotation.
     */
    private float declination = 0f;
    /**
     * The last precision dialog shown, kept so that a new one or onPause can dismiss it.
     */
    private AlertDialog precisionDialog;
    private View progressView, roseLayout;

    /**
     * Reads the view size, then renders on a new thread. Returns at once if there is no context or
     * a render is still running. All drawing and astronomy work runs off the calling thread, and
     * the views change only inside uiThreadUpdate.
     */
    private void updateRose(final double lon, final double lat) {
        final Context context = getContext();
        if (context == null) return;

        // Each side is capped at 1024 px, so a 2000 px wide view gives a 1024 px bitmap. Before
        // layout the view reports 0, and creating a zero-sized bitmap throws; the outer catch then
        // clears computing.
        final int w = Math.min(moonsVisibilityView.getWidth(), 1024);
        final int h = Math.min(moonsVisibilityView.getHeight(), 1024);
        if (computing) return;
        computing = true;
        southern = lat < 0;
        Resources resources = context.getResources();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String dateText = AppSettings.normalizePolishChars(DateUtils.formatDateTime(context, SunCalc.currentUtcSeconds() * 1000L, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                    final boolean tfconf = AppSettings.isTypefaceConfigured(context);
                    long now = SunCalc.currentUtcSeconds();
                    double jDate = SunCalc.toJulianDate(now);

                    // Offset of the default time zone from UTC at this instant, first in ms and
                    // then in seconds; UTC+2 gives 7,200,000 ms and 7,200 s. Daylight saving is
                    // included because the offset is asked for this instant.
                    int millis = TimeZone.getDefault().getOffset(now * 1000);
                    int seconds = millis / 1000;

                    // seconds elapsed since the start of the day
                    double dnow = jDate - (long) jDate;
                    // Example: jDate 2460000.25 leaves a fraction of 0.25, which times 86,400 is
                    // 21,600 s, so dayStart lies 21,600 s before now.
                    dnow *= 86400;
                    long dayStart = now - (long) dnow;
                    // stThen shifts dayStart by the zone offset and stThenEnd is 24 h later; with
                    // a 7,200 s offset, stThen is dayStart - 7,200. The moon's positions at these
                    // two instants bound the arcs.
                    long stThen = dayStart - seconds;
                    long stThenEnd = stThen + 24 * 3600;
                    // Rise and set times are asked for 36 h after dayStart, less the offset.
                    // Elements 0 and 1, each moved back 86,400 s, give the sun positions for the
                    // progress ring.
                    long[] riseSetArray = SunCalc.riseAndSetTimes(dayStart + 24 * 3600 + 12 * 3600 - seconds, lat, lon);
                    double[] sunriseLastDay = SunCalc.celestialPosition(riseSetArray[0] - 24 * 3600, lon, lat);
                    double[] sunsetLastDay = SunCalc.celestialPosition(riseSetArray[1] - 24 * 3600, lon, lat);

                    String azimuthSunText, elevationSunText, azimuthMoonText, elevationMoonText;
                    double[] sunPos = SunCalc.celestialPosition(now, lon, lat);
                    double sunAzimuthDegree = sunPos[0];
                    // Element 0 is used as the azimuth and element 1 as the elevation. The int
                    // cast drops the fraction toward zero, so 123.9 shows as 123° and -4.7 as -4°.
                    azimuthSunText = String.format(Locale.getDefault(), "%d°", (int) sunPos[0]);
                    elevationSunText = String.format(Locale.getDefault(), "%d°", (int) sunPos[1]);

                    double[] moonPos = SunCalc.moonPositionAt(now, lon, lat);
                    double azimuthMoonDegree = moonPos[0];
                    azimuthMoonText = String.format(Locale.getDefault(), "%d°", (int) moonPos[0]);
                    elevationMoonText = String.format(Locale.getDefault(), "%d°", (int) moonPos[1]);

                    // The phase times together with now pick the moon image resource through
                    // MoonFragment.getMoonImageId.
                    long[] phaseTimes = SunCalc.moonPhaseTimes(now, 8);

                    Bitmap moonDecoded = BitmapLoader.decodeResource(resources, MoonFragment.getMoonImageId(now, phaseTimes));
                    Bitmap moonScaled = Bitmap.createScaledBitmap(moonDecoded, w, h, false);

                    // South of the equator, the moon image is turned 180° before it is drawn and
                    // rotated to its azimuth.
                    if (lat < 0) moonScaled = BitmapUtil.rotateBitmap(moonScaled, 180);

                    Bitmap moonDrawn = BitmapUtil.drawScaled(moonScaled, w, h);

                    // Each intermediate bitmap is recycled once the next stage no longer needs it.
                    // In each overlayBitmap call the first argument is kept and the second is
                    // recycled right after, so arcRings ends up as the single composed result.
                    moonScaled.recycle();

                    Bitmap moonRotated = BitmapUtil.rotateBitmap(moonDrawn, (float) azimuthMoonDegree);

                    Bitmap progressRing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    BitmapUtil.drawProgressRing(progressRing, sunriseLastDay, sunsetLastDay, lat >= 0);
                    BitmapUtil.overlayBitmap(progressRing, moonRotated);
                    moonRotated.recycle();

                    double[] moonPosAtDayStart = SunCalc.moonPositionAt(stThen, lon, lat);
                    double[] moonPosAtDayEnd = SunCalc.moonPositionAt(stThenEnd, lon, lat);

                    Bitmap arcRings = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // southern was set above from the same latitude, so the arcs and the moon
                    // image agree on the hemisphere.
                    BitmapUtil.drawArcs(arcRings, SunCalc.findMoonEvents(now, lon, lat), moonPosAtDayStart[0], moonPosAtDayEnd[0], southern);

                    BitmapUtil.overlayBitmap(arcRings, progressRing);
                    progressRing.recycle();

                    Bitmap sunDecoded = BitmapLoader.decodeResource(resources, R.drawable.wind_rose_sun);
                    Bitmap sunScaled = Bitmap.createScaledBitmap(sunDecoded, w, h, false);

                    Bitmap sunRotated = BitmapUtil.rotateBitmap(sunScaled, (float) sunAzimuthDegree);
                    BitmapUtil.overlayBitmap(arcRings, sunRotated);
                    sunRotated.recycle();

                    String name = AppSettings.getLocationName(context);

                    String lonText = String.format(Locale.getDefault(), "%.2f", lon);
                    String latText = String.format(Locale.getDefault(), "%.2f", lat);
                    Runnable uiThreadUpdate = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Cleared first, before the isAdded check, so a page detached
                                // during rendering still lets later renders run.
                                computing = false;
                                if (!isAdded()) return;
                                dateTimeView.setText(dateText);
                                if (tfconf)
                                    dateTimeView.setTypeface(null, Typeface.NORMAL);
                                elevationMoonView.setText(elevationMoonText);
                                azimuthMoonView.setText(azimuthMoonText);
                                elevationSunView.setText(elevationSunText);
                                azimuthSunView.setText(azimuthSunText);

                                // The new bitmap is assigned before the old one is recycled, so
                                // roseBitmap never points at a recycled bitmap. The old one is
                                // freed only when it is still live.
                                if (roseBitmap == null || roseBitmap.isRecycled()) {
                                    roseBitmap = arcRings;
                                } else {
                                    Bitmap oldBitmap = roseBitmap;
                                    roseBitmap = arcRings;
                                    oldBitmap.recycle();
                                }

                                moonsVisibilityView.setImageBitmap(roseBitmap);
                                progressView.setVisibility(View.INVISIBLE);
                                // revealView animates only while roseLayout is not visible, so the
                                // circular reveal plays on the first render and later renders just
                                // update the content.
                                revealView(roseLayout);
                                nameView.setText(name);
                                lonView.setText(lonText);
                                latView.setText(latText);
                            } catch (Exception ex) {
                                Log.e("VendorCodeRF", "Setting the sun variables error!");
                                computing = false;
                            }
                        }
                    };

                    // The UI work is passed as the second runnable to AppUtils.runInBackground,
                    // with an empty first task.
                    AppUtils.runInBackground(getActivity(), () -> {
                    }, uiThreadUpdate);

                } catch (Exception ex) {
                    // A failure anywhere in the render, such as a zero view size, clears computing
                    // so later calls are not blocked; no UI update is posted.
                    Log.e("VendorCodeRF", "Preparing the sun variables error!");
                    computing = false;
                }
            }
        });
        thread.start();
    }



    /**
     * Maps the default display's rotation to degrees of correction: 90 gives -90, 180 gives 180
     * and 270 gives 90. A rotation of 0 or any other value gives 0, as does a missing
     * WindowManager or any exception.
     */
    private int getDisplayRotation(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                int rotation = wm.getDefaultDisplay().getRotation();
                switch (rotation) {
                    case Surface.ROTATION_90:
                        return -90;
                    case Surface.ROTATION_180:
                        return 180;
                    case Surface.ROTATION_270:
                        return 90;
                    case Surface.ROTATION_0:
                    default:
                        return 0;
                }
            }
        } catch (Exception ex) {
            Log.e("VendorCodeRF", "RF448 Exception: " + ex.getMessage());
        }
        return 0;
    }


    /**
     * Plays a 200 ms circular reveal of the view from its centre. The radius is the distance from
     * the centre to a corner, so the circle ends up covering the whole view; for example, 600 x
     * 800 gives centre (300, 400) and radius 500.
     */
    private void revealView(final View view) {
        try {
            final int centerX = view.getWidth() / 2;
            final int centerY = view.getHeight() / 2;
            final float radius = (float) Math.hypot(centerX, centerY);

            final Animator animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0f, radius);

            final Runnable revealAnimation = () -> {
                try {
                    // A view that is already visible is left as it is, so repeated renders do not
                    // replay the reveal.
                    if (view.getVisibility() == View.VISIBLE) return;
                    view.setVisibility(View.VISIBLE);
                    animator.setDuration(200);
                    animator.start();
                } catch (Exception ex) {
                    AppUtils.logError(ex, "VendorCodeRF", "336");
                }
            };
            AppUtils.runInBackground(getActivity(), () -> {
            }, revealAnimation);
        } catch (Exception ex) {
            AppUtils.logError(ex, "VendorCodeRF", "347");
        }
    }

    /**
     * Shows the compass precision notice unless the user chose not to see it again. Ticking or
     * unticking the box stores the choice at once, without waiting for OK, and the OK button only
     * closes the dialog.
     */
    private void showPrecisionDialog(final Context context) {
        try {
            if (AppSettings.isDoNotShowAgainNotification(context))
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.compass_title));
            builder.setMessage(getString(R.string.compass_precision));

            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(R.string.do_not_show);

            checkBox.setChecked(AppSettings.isDoNotShowAgainNotification(context));

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    AppSettings.setDoNotShowAgainNotification(context, checked);
                }
            });

            builder.setView(checkBox);

            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            // Only one dialog is tracked: an earlier one is dismissed before the new one takes its
            // place in the field.
            if (precisionDialog != null)
                precisionDialog.dismiss();
            precisionDialog = builder.show();
        } catch (Exception ex) {
            Log.e("VendorCodeRF", "RF472 " + ex.getMessage());
        }
    }

    /**
     * true registers this listener for the magnetometer, accelerometer and gyroscope at game rate,
     * and does nothing if there is no SensorManager. false posts a reset of the rose rotation,
     * unregisters the listener and puts back the rotate label.
     */
    private void setSensorsEnabled(boolean register) {
        if (register) {
            if (sensorManager != null) {
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);

                // Gyroscope events are not read into any array. Each one still runs
                // onSensorChanged and recomputes the heading from the stored readings.
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_GAME);
            }
            return;
        }

        final Runnable resetRunnable = new Runnable() {
            @Override
            public void run() {
                moonsVisibilityView.setRotation(0f);
                roseView.setRotation(0f);

                // Animates from the current turn back to upright the short way. Heading 90 goes
                // from -90 to 0, and heading 300 goes from -300 to -360, a 60° move instead of
                // 300°.
                RotateAnimation ra = new RotateAnimation(
                        -heading,
                        heading < 180f ? -0f : -360f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
                // Reseeds the filters as if the device lay flat (gravity 9.81 on z) with the field
                // along its y axis, so the filtered values start from a fixed state the next time
                // the sensors are on.
                heading = 0f;
                geomagnetic[0] = 0f;
                geomagnetic[1] = 20f;
                geomagnetic[2] = 0f;
                gravity[0] = 0f;
                gravity[1] = 0f;
                gravity[2] = 9.81f;

                ra.setDuration(500);
                ra.setRepeatCount(0);
                // fillAfter keeps the final upright transform once the 500 ms animation ends; the
                // view rotations were already zeroed above.
                ra.setFillAfter(true);
                ra.setInterpolator(getContext(), android.R.anim.decelerate_interpolator);

                moonsVisibilityView.startAnimation(ra);
                roseView.startAnimation(ra);
            }
        };
        AppUtils.runInBackground(getActivity(), () -> {
        }, resetRunnable);

        sensorManager.unregisterListener(this);
        rotateText.setText(getString(R.string.rotate));
    }

    @Override
    public void refresh() {
        super.refresh();
        if(!isAdded()) return;
        final Runnable thRefresh = new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                final double lon = AppSettings.getLongitude(context);
                final double lat = AppSettings.getLatitude(context);

                RoseFragment.this.updateRose(lon, lat);
            }
        };
        AppUtils.runInBackground(getActivity(), () -> {
        }, thRefresh);
    }

    /**
     * Accuracy changes are ignored; the heading depends only on the readings in onSensorChanged.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Binds every view field and gets the SensorManager, which updateRose, the sensor code and the
     * switch listener all rely on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rose, container, false);

        roseLayout = view.findViewById(R.id.roseLayout);
        progressView = view.findViewById(R.id.progress);
        dateTimeView = view.findViewById(R.id.dateTime);
        elevationMoonView = view.findViewById(R.id.elevationMoon);
        azimuthMoonView = view.findViewById(R.id.azimuthMoon);
        elevationSunView = view.findViewById(R.id.elevationSun);
        azimuthSunView = view.findViewById(R.id.azimuthSun);
        rotateText = view.findViewById(R.id.rotateText);
        moonsVisibilityView = view.findViewById(R.id.moonsVisibility);
        roseView = view.findViewById(R.id.roseView);
        rotateSwitch = view.findViewById(R.id.rotateSwitch);
        nameView = view.findViewById(R.id.name);
        lonView = view.findViewById(R.id.lon);
        latView = view.findViewById(R.id.lat);

        Activity act = getActivity();
        if (act != null)
            sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);

        final Context context = getContext();

        // Turning the switch on enables the sensors and then shows the precision notice. Turning
        // it off runs the reset in setSensorsEnabled. onPause also unchecks the switch, which goes
        // through this same listener.
        rotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                final Runnable checkRunnable = new Runnable() {
                    @Override
                    public void run() {
                        RoseFragment.this.setSensorsEnabled(checked);
                        if (checked)
                            RoseFragment.this.showPrecisionDialog(context);
                    }
                };
                AppUtils.runInBackground(act, () -> {
                }, checkRunnable);
            }
        });

        // The spinner shows and the rose stays invisible until the first render; revealView needs
        // the layout to be not visible to run its animation.
        progressView.setVisibility(View.VISIBLE);
        roseLayout.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Recycles the last rose bitmap, clearing the field first so nothing picks up the recycled
     * one, then unregisters and drops the SensorManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (roseBitmap != null && !roseBitmap.isRecycled()) {
            Bitmap oldBitmap = roseBitmap;
            roseBitmap = null;
            oldBitmap.recycle();
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    /**
     * Stops sensor updates, closes the precision dialog and unchecks the rotate switch. Through
     * the switch's listener this resets the rose to upright, so the page resumes with rotation
     * off. Errors are logged and not rethrown.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(this);

            if (precisionDialog != null)
                precisionDialog.dismiss();


            if (rotateSwitch.isChecked())
                rotateSwitch.setChecked(false);
        } catch (Exception ex) {
            AppUtils.logError(ex, "VendorCodeRF", "156");
        }
    }

    /**
     * Schedules a render and sets the sensors to match the switch. It then gets the SensorManager
     * if onDestroy or a missing activity left it null, and reads the display rotation into
     * declination.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Context context = getContext();
        final Runnable thResume = new Runnable() {
            @Override
            public void run() {
                final double lon = AppSettings.getLongitude(context);
                final double lat = AppSettings.getLatitude(context);

                getViewController().setOptionsMenuVisible(true);
                getViewController().setTabIconsVisible(true);
                RoseFragment.this.updateRose(lon, lat);
                setSensorsEnabled(rotateSwitch.isChecked());
            }
        };
        AppUtils.runInBackground(getActivity(), () -> {
        }, thResume);

        // Get the SensorManager
        if (sensorManager == null) {
            Activity act = getActivity();
            if (act != null)
                sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
        }

        // Read on each resume, so a change of screen orientation applies to the following
        // headings.
        declination = getDisplayRotation(context);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {

            // low-pass filter on the raw sensor readings
            final float alpha = .98f;

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Exponential smoothing: each value keeps 98% of the old value and takes 2% of the
                // new reading. Going from 0 toward 9.81, the first step gives 0.196, and about 34
                // readings close half of a sudden change.
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic[0] = alpha * geomagnetic[0] + (1 - alpha) * event.values[0];
                geomagnetic[1] = alpha * geomagnetic[1] + (1 - alpha) * event.values[1];
                geomagnetic[2] = alpha * geomagnetic[2] + (1 - alpha) * event.values[2];
            }

            float R[] = new float[9];
            float I[] = new float[9];
            // Returns false when the two vectors cannot give a rotation, for example with a
            // near-zero gravity vector; the heading is then left unchanged.
            boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // orientation[0] is the azimuth in radians, -180° to 180° in degrees. Adding 720
                // keeps the value positive before % 360 for every declination used here. For
                // example, -170° with declination 0 gives 550 % 360 = 190, and with ROTATION_90,
                // 10° gives (10 + 90 + 720) % 360 = 100.
                heading = ((float) Math.toDegrees(orientation[0]) - declination + 720) % 360;

                // The heading is kept current even with the switch off, but the views are only
                // turned while it is on.
                if (!rotateSwitch.isChecked())
                    return;

                // Turning both views by the negative heading keeps the rose aligned with the
                // compass directions as the device turns.
                moonsVisibilityView.setRotation(-heading);
                roseView.setRotation(-heading);

                final Runnable uiThreadUpdate = new Runnable() {
                    @Override
                    public void run() {
                        // Shown in whole degrees with the app's locale, or with the default locale
                        // once the fragment has no context.
                        final Context context = getContext();
                        if (context != null)
                            rotateText.setText(String.format(AppSettings.getLocale(context), "%d°", (int) heading));
                        else
                            rotateText.setText(String.format(Locale.getDefault(), "%d°", (int) heading));
                    }
                };

                AppUtils.runInBackground(getActivity(), () -> {
                }, uiThreadUpdate);
            }
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
