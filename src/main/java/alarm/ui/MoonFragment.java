/*
 * Shows the current moon for the saved location: the phase image, rise, set and meridian data, the
 * next four phase times, illumination, position, distance, age and zodiac sign. onResume and
 * refresh both go through refreshIfAdded, which measures the moon view; then startLoading sets the
 * loading flag and hands computeMoonData to AppUtils.runInBackground. computeMoonData works out
 * every string and bitmap first, then starts a chain of three view stages: showMoonImage,
 * showNextPhases and showMoonDetails. Each stage passes the next one to AppUtils.runInBackground
 * behind a 100 ms sleep. The last stage reveals the layout and clears loading, and the catch
 * blocks in computeMoonData and in the three stages also clear it, so a new load starts only once
 * the previous one has ended or failed. The image id tables, zodiac names and shown bitmaps are
 * static and shared by every instance.
 */
package alarm.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaveren.moonphasecalendar.R;

import app.data.AppSettings;
import app.data.SunCalc;

import ads.AppUtils;
import ads.BitmapLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MoonFragment extends BaseFragment {

    /**
     * Fifty moon drawables in the order moon01d to moon50d, so index i holds moon(i+1)d. Filled on
     * the first getMoonImageId call and kept for the life of the process.
     */
    private static int[] moonImageIds;
    /**
     * Thirteen sign icons, filled on the first computeMoonData call. The indexes match
     * zodiacNames, so one clamped sign index picks both the name and the icon.
     */
    private static int[] zodiacIconIds;
    /**
     * Filled once through getString on the first computeMoonData call, so the strings from that
     * first fill are used until the process ends.
     */
    private static String[] zodiacNames;

    /**
     * Last decoded main moon image, shared by every instance. showMoonImage replaces it only with
     * a non-null decode, so a failed decode leaves the previous image on screen.
     */
    private static Bitmap moonBitmap = null;

    /**
     * Four phase thumbnails last shown by showNextPhases; a slot for which no phase was found
     * holds null.
     */
    private static final Bitmap[] nextPhaseBitmaps = new Bitmap[4];

    private View mainLayout;
    private TextView dateTime;
    private ImageView moonView;
    private TextView timeRise;
    private TextView azimuthRise;
    private TextView timeSet;
    private TextView azimuthSet;
    private TextView illuminationMeridian;
    private TextView timeMeridian;
    private TextView altitudeMeridian;
    private TextView nextFullTime;
    private TextView nextNewTime;
    private TextView age;
    private TextView phaseName;
    private TextView illumination;
    private TextView azimuth;

    private View progressView;

    private TextView elevation;
    private TextView distance;
    private TextView zodiac;

    private TextView tropicalZodiacName;
    private ImageView tropicalZodiacIcon;

    private TextView moonName;
    private TextView longitude;
    private TextView latitude;
    private ImageView[] nextPhaseImages;
    private TextView[] nextPhaseDates;
    private TextView[] nextPhaseTimes;
    /**
     * Target width in pixels for decoding the main image; computeMoonData turns it into
     * inSampleSize = max(floor(1024 / bitmapWidth), 1). measureAndLoad caps it at the view width,
     * and refreshIfAdded sets 512 when there is no moon view.
     */
    int bitmapWidth = 1024;

    /**
     * True while a load chain runs. startLoading refuses to begin another until showMoonDetails or
     * a catch in the chain sets it back to false.
     */
    private boolean loading = false;

    /**
     * Liczy wiek KSiĘzyca w sekundach (od nowiu)
     * @param timeNow czas w UT
     */
    private long getMoonAgeSeconds(long timeNow, long[] dayData){
        // Gives the seconds elapsed since dayData[0]. If dayData is null or empty, the exception
        // is caught and logged and 0 is returned. Example: 1,296,000 s after dayData[0] returns
        // 1,296,000, which computeMoonData shows as 15.0 days.
        long result = 0;
        try {
            result = timeNow - dayData[0];
        } catch (Exception e){
            AppUtils.logError(e,"acmeCodeMF", "162");
        }
        return result;
    }

    /**
     * Computes moon phase name of the moon
     */
    private String getPhaseName(long timeNow, long[] dayData){
        // Returns an empty string when SunCalc.moonPhaseName throws, so the phase label is left
        // blank instead of the whole load aborting.
        String result = "";
        try {
            result = SunCalc.moonPhaseName(getContext(), timeNow, dayData);
        } catch (Exception e){
            AppUtils.logError(e,"acmeCodeMF", "64");
        }
        return result;
    }

    /**
     * Computes the drawable id of the moon icon (one of 50 images)
     */
    public static int getMoonImageId(long timeNow, long[] dayData){
        // Finds the span of dayData that contains timeNow (dayData[i] <= timeNow < dayData[i+1])
        // and scales the elapsed fraction of that span into the span's block of images. Because
        // the right bound is strict, the span length is above zero and the division never divides
        // by zero.
        try {
            if (moonImageIds == null) {
                moonImageIds = new int[50];
                moonImageIds[0] = R.drawable.moon01d;
                moonImageIds[1] = R.drawable.moon02d;
                moonImageIds[2] = R.drawable.moon03d;
                moonImageIds[3] = R.drawable.moon04d;
                moonImageIds[4] = R.drawable.moon05d;
                moonImageIds[5] = R.drawable.moon06d;
                moonImageIds[6] = R.drawable.moon07d;
                moonImageIds[7] = R.drawable.moon08d;
                moonImageIds[8] = R.drawable.moon09d;
                moonImageIds[9] = R.drawable.moon10d;
                moonImageIds[10] = R.drawable.moon11d;
                moonImageIds[11] = R.drawable.moon12d;
                moonImageIds[12] = R.drawable.moon13d;
                moonImageIds[13] = R.drawable.moon14d;
                moonImageIds[14] = R.drawable.moon15d;
                moonImageIds[15] = R.drawable.moon16d;
                moonImageIds[16] = R.drawable.moon17d;
                moonImageIds[17] = R.drawable.moon18d;
                moonImageIds[18] = R.drawable.moon19d;
                moonImageIds[19] = R.drawable.moon20d;

                moonImageIds[20] = R.drawable.moon21d;
                moonImageIds[21] = R.drawable.moon22d;
                moonImageIds[22] = R.drawable.moon23d;
                moonImageIds[23] = R.drawable.moon24d;
                moonImageIds[24] = R.drawable.moon25d;
                moonImageIds[25] = R.drawable.moon26d;
                moonImageIds[26] = R.drawable.moon27d;
                moonImageIds[27] = R.drawable.moon28d;
                moonImageIds[28] = R.drawable.moon29d;
                moonImageIds[29] = R.drawable.moon30d;
                moonImageIds[30] = R.drawable.moon31d;
                moonImageIds[31] = R.drawable.moon32d;
                moonImageIds[32] = R.drawable.moon33d;
                moonImageIds[33] = R.drawable.moon34d;
                moonImageIds[34] = R.drawable.moon35d;
                moonImageIds[35] = R.drawable.moon36d;
                moonImageIds[36] = R.drawable.moon37d;
                moonImageIds[37] = R.drawable.moon38d;
                moonImageIds[38] = R.drawable.moon39d;
                moonImageIds[39] = R.drawable.moon40d;
                moonImageIds[40] = R.drawable.moon41d;
                moonImageIds[41] = R.drawable.moon42d;
                moonImageIds[42] = R.drawable.moon43d;
                moonImageIds[43] = R.drawable.moon44d;
                moonImageIds[44] = R.drawable.moon45d;
                moonImageIds[45] = R.drawable.moon46d;
                moonImageIds[46] = R.drawable.moon47d;
                moonImageIds[47] = R.drawable.moon48d;
                moonImageIds[48] = R.drawable.moon49d;
                moonImageIds[49] = R.drawable.moon50d;
            }

            int tempTimeId = 0;
            int nextIndex;
            // Returns on the first span that contains timeNow. When timeNow is before dayData[0],
            // or at or after the last entry, no span matches and moonImageIds[0] is returned.
            for (int i = 0; i < dayData.length; ++i) {
                nextIndex = i + 1;
                if(nextIndex < dayData.length) {
                    if ((dayData[i] <= timeNow) && (dayData[nextIndex] > timeNow)) {

                        // Reduces nextIndex to nextIndex % 4, so the switch below sees only 0 to
                        // 3.
                        switch (nextIndex % 4) {
                            case 0:
                                nextIndex = 0;
                                break;
                            case 1:
                                nextIndex = 1;
                                break;
                            case 2:
                                nextIndex = 2;
                                break;
                            case 3:
                                nextIndex = 3;
                                break;
                        }

                        // Each span between two consecutive phase times gets its own block of
                        // images: nextIndex % 4 == 1 gives 1..14, 2 gives 15..25, 3 gives 26..37
                        // and 0 gives 38..49, so index 0 is reached only through the fallback
                        // below. Example: halfway through a span with nextIndex % 4 == 2 gives
                        // (int)(0.5 * 11) + 15 = 20, which is moon21d.
                        switch (nextIndex) {
                            case 3:
                                tempTimeId = (int) ((timeNow - dayData[i]) * 12.0d / (dayData[i + 1] - dayData[i])) + 26;
                                break;
                            case 0:
                                tempTimeId = (int) ((timeNow - dayData[i]) * 12.0d / (dayData[i + 1] - dayData[i])) + 38;
                                break;
                            case 1:
                                tempTimeId = (int) ((timeNow - dayData[i]) * 14.0d / (dayData[i + 1] - dayData[i])) + 1;
                                break;
                            case 2:
                                tempTimeId = (int) ((timeNow - dayData[i]) * 11.0d / (dayData[i + 1] - dayData[i])) + 15;
                                break;
                            default:
                                tempTimeId = 0;
                                break;
                        }

                        // The highest index any block reaches is 49 (38 + 11), so % 50 leaves the
                        // index unchanged.
                        return moonImageIds[(tempTimeId % 50)];
                    }
                }
            }

            // if not found correct image, set the moon image to the first one
            return moonImageIds[0];

        } catch (Exception e){
            AppUtils.logError(e,"acmeCodeMF", "155");
            // Any exception, including a null dayData, returns moon26d directly rather than an
            // entry from the table.
            return R.drawable.moon26d; //full moon by default
        }
    }

    /**
     * Liczy który KSiĘzyca w pełni jest najbliższy
     */
    private long getNextFullMoon(long timeNow, long[] dayData) {
        // There is no try here, so a short dayData throws out to computeMoonData's catch and ends
        // the load. dayData[2] is used while it is strictly ahead of timeNow, otherwise
        // dayData[6]; if dayData[2] equals timeNow, dayData[6] is chosen.
        if (dayData[2] > timeNow) {
            return dayData[2];
        } else {
            return dayData[6];
        }
    }

    /**
     * Wylicza grafiki KSiężyca, wysokość, deklinację itp.
     * Ustawia animację
     */
    private void refreshView(Context context) {
        try {
            // Reads the saved longitude and latitude on every call, so a changed location is used
            // on the next refresh.
            startLoading(AppSettings.getLongitude(context), AppSettings.getLatitude(context));
        } catch (Exception e) {
            Log.e("acmeCodeMF", "Error refreshing view!");
        }
    }

    /**
     * Called as the onUITask runnable from refreshIfAdded, where the view width can be read. It
     * then passes the load runnable to AppUtils.runOnContext.
     */
    private void measureAndLoad(Context applicationContext, Runnable runnable){
        // getWidth is 0 until the view has been laid out; the width in use is kept then. Widths
        // above 1024 are capped, which keeps the sample factor at 1 or more.
        if (moonView.getWidth() > 0) bitmapWidth = Math.min(moonView.getWidth(), 1024);
        AppUtils.runOnContext(applicationContext,
                runnable, null);
    }

    private void showMoonDetails(String age, String nextFull, String nextNew, String zodiacMode,
                                 String zodiacName, int zodiacIcon, String locationName, String lat, String lon, Activity activity){
        // Last stage of the chain: fills the age, next full and new moon, zodiac and location
        // texts, swaps the progress view for the main layout and finally clears loading.
        try {
            this.age.setText(age);
            this.nextFullTime.setText(nextFull);
            this.nextNewTime.setText(nextNew);

            // hide the progress
            progressView.setVisibility(View.INVISIBLE);

            this.zodiac.setText(zodiacMode);
            this.tropicalZodiacName.setText(zodiacName);
            this.tropicalZodiacIcon.setImageResource(zodiacIcon);
            this.moonName.setText(locationName);
            this.longitude.setText(lon);
            this.latitude.setText(lat);

            // The layout is revealed before loading is cleared, so a refresh that arrives in the
            // meantime is refused until this stage ends.
            revealView(mainLayout);

            // call garbage collector
            Runnable onAfter = () -> {
                System.gc();
            };
            Runnable onAsync = () -> SystemClock.sleep(3000);
            // Sleeps 3000 ms through AppUtils.runInBackground and then requests a garbage
            // collection as the follow-up runnable.
            AppUtils.runInBackground(activity,
                    onAsync,
                    onAfter);

            // commit loading
            loading = false;

        } catch (Exception e) {
            Log.e("acmeCodeMF", "Setting the moon variables error 3!"+e.getMessage());
            loading = false;
        }
    }

    private void showNextPhases(String[] nextPhaseDateTexts, String[] nextPhaseTime, Bitmap[] nextPhaseImageBitmaps, String elevationString, String azimuthString, String distanceString, String phase, Activity activity, Runnable runnable){
        try {
            // Loops over the four phase views. The three arrays from computeMoonData have four
            // entries each; a slot with no phase found keeps an empty string and a null bitmap,
            // and the null bitmap clears that image.
            for (int i = 0; i < nextPhaseDates.length; ++i) {
                nextPhaseDates[i].setText(nextPhaseDateTexts[i]);
                nextPhaseTimes[i].setText(nextPhaseTime[i]);
                Log.d("acmeCodeMF", "nextPhaseDate: " + nextPhaseDateTexts[i]);
                Log.d("acmeCodeMF", "nextPhaseTime: " + nextPhaseTime[i]);
                nextPhaseBitmaps[i] = nextPhaseImageBitmaps[i]; //it happens that nextPhaseBitmaps[i] could be null here we dont care
                nextPhaseImages[i].setImageBitmap(nextPhaseBitmaps[i]);
            }

            this.illumination.setText(phase);
            this.azimuth.setText(elevationString);

            this.elevation.setText(azimuthString);
            this.distance.setText(distanceString);

            // Hands the final stage to AppUtils.runInBackground behind a 100 ms sleep, the same
            // way the previous stage handed over this one.
            AppUtils.runInBackground(activity,
                    () -> SystemClock.sleep(100),
                    runnable);
        } catch (Exception e) {
            Log.e("acmeCodeMF", "Setting the moon variables error 2!"+e.getMessage());

            // A failure here stops the chain before showMoonDetails runs, so loading has to be
            // cleared here instead.
            loading = false;
        }
    }

    private void showMoonImage(String date, boolean typefaceConfigured, String timeRiseVal, String azimuthRiseVal, String timeSetVal, String azimuthSetVal, String timeMeridianVal, String illuminationMeridianVal, String altitudeMeridianVal, String phaseName1, Bitmap[] moonScreenBitmap, double latitudeValue,  Activity activity, Runnable runnable){
        try {
            this.dateTime.setText(date);
            // The date text is reset to the NORMAL style only when AppSettings reports a
            // configured typeface.
            if (typefaceConfigured){
                this.dateTime.setTypeface(null, Typeface.NORMAL);
            }

            this.timeRise.setText(timeRiseVal);
            this.azimuthRise.setText(azimuthRiseVal);
            this.timeSet.setText(timeSetVal);
            this.azimuthSet.setText(azimuthSetVal);
            this.timeMeridian.setText(timeMeridianVal);
            this.illuminationMeridian.setText(illuminationMeridianVal);
            this.altitudeMeridian.setText(altitudeMeridianVal);
            this.phaseName.setText(phaseName1);

            // When this decode returned null, the shared bitmap from the previous load is kept and
            // shown again.
            if (moonScreenBitmap[0] != null) {
                moonBitmap = moonScreenBitmap[0];
            } else {
                Log.e("acmeCodeMF", "Bitmap moon is null!");
            }
            // southern hemisphere: show the moon upside down
            if (latitudeValue < 0.0d) {
                moonView.setRotation(180);

                for (ImageView img : nextPhaseImages) {
                    img.setRotation(180);
                }
            } else {
                // Reset to 0 so that views rotated for a southern location turn back after the
                // location moves north.
                moonView.setRotation(0);

                for (ImageView img : nextPhaseImages) {
                    img.setRotation(0);
                }
            }

            moonView.setImageBitmap(moonBitmap);

            AppUtils.runInBackground(activity,
                    () -> SystemClock.sleep(100),
                    runnable);

        } catch (Exception e) {
            Log.e("acmeCodeMF", "Setting the moon variables error!"+e.getMessage());
            // Clears loading because showMoonDetails will not run after a failure at this point.
            loading = false;
        }
    }

    // compute velues corresponding to context
    private void computeMoonData(Context context, double lng, double lat, Activity activity){
        // Does every lookup, format and decode up front and passes the results as captured values
        // into three stage runnables. Besides finding the phase views, it does not touch the views
        // itself.
        try {
            if (zodiacIconIds == null) {
                zodiacIconIds = new int[13];
                zodiacIconIds[0] = R.drawable.ic_aries;
                zodiacIconIds[1] = R.drawable.ic_taurus;
                zodiacIconIds[2] = R.drawable.ic_gemini;
                zodiacIconIds[3] = R.drawable.ic_cancer;
                zodiacIconIds[4] = R.drawable.ic_leo;
                zodiacIconIds[5] = R.drawable.ic_virgo;
                zodiacIconIds[6] = R.drawable.ic_libra;
                zodiacIconIds[7] = R.drawable.ic_scorpio;
                zodiacIconIds[8] = R.drawable.ic_sagittarius;
                zodiacIconIds[9] = R.drawable.ic_capricorn;
                zodiacIconIds[10] = R.drawable.ic_aquarius;
                zodiacIconIds[11] = R.drawable.ic_pisces;
                zodiacIconIds[12] = R.drawable.ic_ophiuchus;
            }

            // initialize views

            nextPhaseImages = new ImageView[]{
                    mainLayout.findViewById(R.id.nextPhaseImage1), mainLayout.findViewById(R.id.nextPhaseImage2), mainLayout.findViewById(R.id.nextPhaseImage3), mainLayout.findViewById(R.id.nextPhaseImage4)};
            // The phase views are looked up again on each load. showMoonImage and showNextPhases
            // index these arrays, and both run after this point.
            nextPhaseDates = new TextView[]{
                    mainLayout.findViewById(R.id.nextPhaseDate1), mainLayout.findViewById(R.id.nextPhaseDate2), mainLayout.findViewById(R.id.nextPhaseDate3), mainLayout.findViewById(R.id.nextPhaseDate4)};
            nextPhaseTimes = new TextView[]{
                    mainLayout.findViewById(R.id.nextPhaseTime1), mainLayout.findViewById(R.id.nextPhaseTime2), mainLayout.findViewById(R.id.nextPhaseTime3), mainLayout.findViewById(R.id.nextPhaseTime4)};

            // Empty defaults, so a slot with no phase at or after dayStart shows blank text.
            String[] nextPhaseDateTexts = new String[]{"", "", "", ""};
            String[] nextPhaseTime = new String[]{"", "", "", ""};
            Bitmap[] nextPhaseImageBitmaps = new Bitmap[4];

            // set values

            Locale locale = AppSettings.getLocale(context);

            boolean typefaceConfigured = AppSettings.isTypefaceConfigured(context);
            // Current UTC instant, formatted by DateUtils in the device's zone and passed through
            // AppSettings.normalizePolishChars.
            String date = AppSettings.normalizePolishChars(DateUtils.formatDateTime(context, (long) SunCalc.currentUtcSeconds() * 1000, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));

            if (zodiacNames == null) {
                zodiacNames =    new String[]{
                        getString(R.string.aries),
                        getString(R.string.taurus),
                        getString(R.string.gemini),
                        getString(R.string.cancer),
                        getString(R.string.leo),
                        getString(R.string.virgo),
                        getString(R.string.libra),
                        getString(R.string.scorpio),
                        getString(R.string.sagittarius),
                        getString(R.string.capricorn),
                        getString(R.string.aquarius),
                        getString(R.string.pisces),
                        getString(R.string.ophiuchus)
                };
            }
            final String[] _zodiacNames = zodiacNames;

            long timeNow = SunCalc.currentUtcSeconds();
            // Eight phase times. The code treats them as ascending, reads index 0 as the start of
            // the age, index 2 or 6 as the next full moon and index 4 as the next new moon, and
            // uses i % 4 as the phase type in the thumbnail loop.
            long[] dayData = SunCalc.moonPhaseTimes(timeNow, 8);

            // Rise, set and meridian texts start as the absence string and the azimuths as empty.
            // They keep these values when findMoonEvents returns no entry of that kind.
            String timeRiseVal = getString(R.string.absence);
            String azimuthSetVal = "";
            String timeSetVal = getString(R.string.absence);
            String timeMeridianVal = getString(R.string.absence);
            String illuminationMeridianVal = getString(R.string.absence);
            String altitudeMeridianVal = getString(R.string.absence);
            String azimuthRiseVal = "";

            // Local noon of today in the default zone, passed in seconds as the search start for
            // findMoonEvents.
            Calendar calendarStart = Calendar.getInstance();

            calendarStart.setTime(new Date(timeNow * 1000));
            calendarStart.set(Calendar.HOUR_OF_DAY, 12);
            calendarStart.set(Calendar.MINUTE, 0);
            calendarStart.set(Calendar.SECOND, 0);

            ArrayList<SunCalc.AstroEntry> riseSetTemp = SunCalc.findMoonEvents(calendarStart.getTimeInMillis() / 1000, lng, lat);

            // Rising entries fill the rise fields, other non-meridian entries fill the set fields,
            // and meridian entries fill the meridian fields. When several entries of one kind
            // occur, the last one wins. positions[0] is shown as the azimuth and positions[1] as
            // the meridian altitude.
            for (SunCalc.AstroEntry entry : riseSetTemp) {
                if (entry.isIncreasing) {
                    timeRiseVal = String.format(locale, "%s", SunCalc.formatClockTime(context, entry.time));
                    azimuthRiseVal = String.format(locale, "%d°", Math.round(entry.positions[0]));
                } else if (!entry.isMeridian) {
                    timeSetVal = String.format(locale, "%s", SunCalc.formatClockTime(context, entry.time));
                    azimuthSetVal = String.format(locale, "%d°", Math.round(entry.positions[0]));
                } else {
                    timeMeridianVal = String.format(locale, "%s", SunCalc.formatClockTime(context, entry.time));
                    // Illumination at the meridian time times 100, with one decimal; for example,
                    // 0.873 gives 87.3%.
                    illuminationMeridianVal = String.format(locale, "%.1f%%", SunCalc.moonIllumination(entry.time) * 100.0D);
                    altitudeMeridianVal = String.format(locale, "%d°", Math.round(entry.positions[1]));
                }
            }

            String phaseName = getPhaseName(timeNow, dayData);

            // Zone offset in seconds at timeNow, including any daylight saving in effect then; for
            // UTC+2 this is 7200.
            int gmtOffset = TimeZone.getDefault().getOffset(timeNow * 1000) / 1000;
            // dayStart subtracts the fractional part of this day count, as seconds, and then the
            // offset. Example: a fraction of 0.25 and an offset of 3600 give timeNow - 21600 -
            // 3600.
            double dayNumber = SunCalc.daysSinceSunRef(timeNow);
            // start of the local day
            long dayStart = timeNow - ((long) ((dayNumber - ((long) dayNumber)) * 86400.d)) - gmtOffset;

            int phaseCounter = 0;
            long[] phasesSemiTemp = dayData;
            // Takes up to four phase times at or after dayStart in array order, so a phase that
            // already happened today is still listed. i % 4 picks moon01d, moon15d, moon26d or
            // moon38d as its thumbnail.
            for (int i = 0; (i < 8) && (phaseCounter < nextPhaseDates.length); ++i) {
                long phaseTime = phasesSemiTemp[i];

                if (phaseTime >= dayStart) {
                    int floatingPhase = i % 4;
                    String tempNextPhaseDate = DateUtils.formatDateTime(context, phasesSemiTemp[i] * 1000, 4 | 65552);
                    String tempNextPhaseTime = SunCalc.formatClockTime(context, phasesSemiTemp[i]);

                    nextPhaseDateTexts[phaseCounter] = AppSettings.normalizePolishChars(tempNextPhaseDate);
                    nextPhaseTime[phaseCounter] = tempNextPhaseTime;

                    int p = 0;
                    int phaseImage = 0;
                    if (floatingPhase == 0) {
                        p = R.dimen.SimpleImage2x;
                        phaseImage = R.drawable.moon01d;
                    } else if (floatingPhase == 1) {
                        p = R.dimen.SimpleImage2x;
                        phaseImage = R.drawable.moon15d;
                    } else if (floatingPhase == 2) {
                        p = R.dimen.SimpleImage2x;
                        phaseImage = R.drawable.moon26d;
                    } else if (floatingPhase == 3) {
                        p = R.dimen.SimpleImage2x;
                        phaseImage = R.drawable.moon38d;
                    }

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Every branch uses the same dimension, so the sample factor is floor(1024 /
                    // that size in px), with a minimum of 1; a 256 px size gives 4.
                    options.inSampleSize = (int) Math.max(Math.floor(1024.0 / (double) getResources().getDimensionPixelSize(p)), 1);

                    nextPhaseImageBitmaps[phaseCounter] = BitmapLoader.decodeResource(getResources(),
                            phaseImage, options);
                    ++phaseCounter;
                }
            }

            // Current illumination rounded to a whole percent; for example, 0.466 gives 47%.
            String phase = String.format(locale, "%.0f%%", SunCalc.moonIllumination(timeNow) * 100.0D);

            // Index 0 and index 1 are cast to whole degrees, which truncates toward zero (-12.7
            // gives -12). Index 4 is treated as metres.
            double[] ab = SunCalc.moonPositionAt(timeNow, lng, lat);
            String elevationString = String.format(locale, "%d°", (int) ab[0]);
            String azimuthString = String.format(locale, "%d°", (int) ab[1]);
            String distanceString;
            // A unit setting below 2 shows kilometres and anything else shows miles. Example:
            // 384400000 gives 384400 km, or 238855 mi through the 0.621371192 factor.
            if (AppSettings.getDistanceUnit(getContext()) < 2) {
                distanceString = String.format(locale, "%d%s", (int) ab[4] / 1000, getString(R.string.km));
            } else {
                double distzz1 = ab[4] / 1000.d * 0.621371192;
                distanceString = String.format(locale, "%d%s", (int) distzz1, getString(R.string.mi));
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Example: a bitmapWidth of 400 gives floor(2.56) = 2, which is a half-size decode; a
            // width of 1024 gives 1.
            options.inSampleSize = (int) Math.max(Math.floor(1024.0 / (double) bitmapWidth), 1);

            Bitmap bitmap = BitmapLoader.decodeResource(getResources(),
                    getMoonImageId(timeNow, dayData), options);

            Bitmap[] moonScreenBitmap = new Bitmap[]{bitmap};

            // Seconds divided by 86400, with one decimal; for example, 1,296,000 s gives 15.0
            // days.
            String ageText = String.format(locale, "%.1f %s",
                    (1.0F) * (getMoonAgeSeconds(timeNow, dayData)) / 86400.0F,
                    getString(R.string.days));

            String nextFullAge = String.format(locale, "%.1f %s",
                    (1.0F) * ((getNextFullMoon(timeNow, dayData)) - timeNow) / 86400.0F,
                    getString(R.string.days));

            // Days until dayData[4], formatted the same way as the age.
            String nextNewAge = String.format(locale, "%.1f %s",
                    (1.0F) * (dayData[4] - timeNow) / 86400.0F,
                    getString(R.string.days));

            int signZodiac = SunCalc.moonSignIndex(context, timeNow);

            String zodiacModeName;
            int zodiacMode = AppSettings.getZodiac(context);
            // Zero or a negative value selects tropical, 1 selects sidereal, and anything above 1
            // selects constellations.
            if (zodiacMode <= 0){
                zodiacModeName = getString(R.string.tropical);
            } else if (zodiacMode == 1){
                zodiacModeName = getString(R.string.sidereal);
            } else {
                zodiacModeName = getString(R.string.constellations);
            }
            // The sign index is clamped to 0 through 12, so an out-of-range value shows the first
            // or last name and icon instead of throwing.
            String zodiacName = _zodiacNames[Math.max(Math.min(signZodiac, _zodiacNames.length - 1), 0)];

            int tropicalZodiac = zodiacIconIds[Math.max(Math.min(signZodiac, zodiacIconIds.length - 1), 0)];

            String locationName = AppSettings.getLocationName(context);
            String latText = String.format(locale, "%.2f", lat);
            String lonText = String.format(locale, "%.2f", lng);

            // copies for the lambdas below
            final String timeRiseFinal = timeRiseVal;
            final String azimuthRiseFinal = azimuthRiseVal;
            final String timeSetFinal = timeSetVal;
            final String azimuthSetFinal = azimuthSetVal;
            final String timeMeridianFinal = timeMeridianVal;
            final String illuminationMeridianFinal = illuminationMeridianVal;
            final String altitudeMeridianFinal = altitudeMeridianVal;

            // The stages are built last to first so that each one can capture the next as its
            // follow-up runnable.
            Runnable runnableEvenMore = () -> showMoonDetails(ageText, nextFullAge, nextNewAge, zodiacModeName, zodiacName, tropicalZodiac, locationName, latText, lonText, activity);

            Runnable runnablePhase2 = () -> showNextPhases(nextPhaseDateTexts, nextPhaseTime, nextPhaseImageBitmaps, elevationString, azimuthString, distanceString, phase, activity, runnableEvenMore);

            Runnable runnablePhase1 = () -> showMoonImage(date, typefaceConfigured, timeRiseFinal, azimuthRiseFinal, timeSetFinal, azimuthSetFinal, timeMeridianFinal, illuminationMeridianFinal, altitudeMeridianFinal, phaseName, moonScreenBitmap, lat, activity, runnablePhase2);

            // Starts the chain. Every value the stages show was computed above, so the stages only
            // set views.
            AppUtils.runInBackground(activity,
                    () -> {
                        SystemClock.sleep(100);
                    },
                    runnablePhase1);

        } catch (Exception e) {
            Log.e("acmeCodeMF", "Preparing the moon variables error!"+e.getMessage());
            AppUtils.logError(e,"acmeCodeMF", "638");
            // After a failure above, the screen stays as it was and loading is cleared so the next
            // refresh can try again.
            loading = false;
        }
    }

    private void startLoading(double lng, double lat){
        try {
            // Ignores the call while a load is running. Without a context or an activity it does
            // nothing and leaves loading false.
            if (!loading) {
                Context context = getContext();
                Activity activity = getActivity();
                if ((context != null) && (activity != null)) {
                    // Set before scheduling, so a second call that arrives before computeMoonData
                    // runs is already refused.
                    loading = true;
                    AppUtils.runInBackground(activity,
                            () -> computeMoonData(context, lng, lat, activity),
                            null);
                }
            }
        } catch (Exception e){
            AppUtils.logError(e,"acmeCodeMF", "642");
        }
    }

    private void refreshIfAdded(Context context){
        try {
            // Only an attached fragment loads. With a moon view, the load goes through
            // measureAndLoad first; without one, the width falls back to 512 and the load runs
            // directly.
            if (isAdded()) {
                Runnable runnable = () -> refreshView(context);
                if (moonView != null) {
                    Runnable onUITask = () -> measureAndLoad(context, runnable);
                    AppUtils.runOnContext(context,
                            null,
                            onUITask);
                } else {
                    bitmapWidth = 512;
                    AppUtils.runOnContext(context,
                            runnable, null);
                }
                // The tab icons and the options menu are made visible on every call, whether or
                // not a load starts.
                getViewController().setTabIconsVisible(true);
                getViewController().setOptionsMenuVisible(true);
            }
        } catch (Exception e){
            AppUtils.logError(e,"acmeCodeMF", "263");
        }
    }

    private void revealView(View myView){
        try {
            // get the center for the clipping circle
            int cx = myView.getWidth() / 2;
            // The radius is half the diagonal, so the circle reaches the corners; a 1080x1920 view
            // gives hypot(540, 960) ≈ 1101.
            int cy = myView.getHeight() / 2;

            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(cx, cy);

            // create the animator for this view (the start radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0f, finalRadius);

            // make the view visible and start the animation

            Runnable onAsync = () -> {};

            // Only a view that is not yet VISIBLE is animated, so later refreshes update the texts
            // without replaying the reveal.
            Runnable runInMainThread = () -> {
                try {

                    if (myView.getVisibility() != View.VISIBLE) {
                        myView.setVisibility(View.VISIBLE);
                        anim.setDuration(200);
                        anim.start();
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, "acmeCodeMF", "682");
                }
            };
            // The empty background runnable only routes the reveal through
            // AppUtils.runInBackground as its follow-up.
            AppUtils.runInBackground(getActivity(),
                    onAsync,
                    runInMainThread);
        } catch (Exception e) {
            AppUtils.logError(e,"acmeCodeMF", "675");
        }
    }

    @Override
    public void refresh(){
        // Calls the base refresh first, then takes the same load path as onResume.
        super.refresh();
        try {
            refreshIfAdded(getContext());
        } catch (Exception e){
            AppUtils.logError(e,"acmeCodeMF", "648");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Most views are bound here, while the four phase views are found later in
        // computeMoonData. mainLayout starts hidden behind the progress view until showMoonDetails
        // reveals it.
        View root = inflater.inflate(R.layout.fragment_main, container, false);

        // initialize inner layout
        mainLayout = root.findViewById(R.id.mainLayout);

        // initialize variables which need to be refreshed
        progressView = root.findViewById(R.id.progress);
        dateTime = root.findViewById(R.id.dateTime);
        moonView = root.findViewById(R.id.moonView);
        timeRise = root.findViewById(R.id.timeRise);
        azimuthRise = root.findViewById(R.id.azimuthRise);
        timeSet = root.findViewById(R.id.timeSet);
        azimuthSet = root.findViewById(R.id.azimuthSet);
        illuminationMeridian = root.findViewById(R.id.illuminationMeridian);
        timeMeridian = root.findViewById(R.id.timeMeridian);
        altitudeMeridian = root.findViewById(R.id.altitudeMeridian);
        nextFullTime = root.findViewById(R.id.nextFullTime);
        nextNewTime = root.findViewById(R.id.nextNewTime);

        // hide layout
        mainLayout.setVisibility(View.INVISIBLE);

        age = root.findViewById(R.id.age);
        phaseName = root.findViewById(R.id.phaseName);
        illumination = root.findViewById(R.id.illumination);
        azimuth = root.findViewById(R.id.azimuth);
        elevation = root.findViewById(R.id.elevation);
        distance = root.findViewById(R.id.distance);

        zodiac = root.findViewById(R.id.zodiac);
        tropicalZodiacName = root.findViewById(R.id.tropicalZodiacName);
        tropicalZodiacIcon = root.findViewById(R.id.tropicalZodiac);
        moonName = root.findViewById(R.id.name);
        longitude = root.findViewById(R.id.lon);
        latitude = root.findViewById(R.id.lat);

            progressView.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.INVISIBLE);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Clears the flag and drops the shared static reference to the main bitmap, so the
            // next instance shows only an image it has decoded itself.
            loading = false;
            if ((moonBitmap != null) && !moonBitmap.isRecycled()) {
                moonBitmap = null;
            }
        }  catch (Exception e){
            AppUtils.logError(e,"acmeCodeMF", "245");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Each resume starts a load unless one is already running.
            refreshIfAdded(getContext());
        } catch (Exception e){
            AppUtils.logError(e,"acmeCodeMF", "225");
        }
    }
}
