/*
 * Builds the settings screen, where each control is bound to a value in AppSettings. onViewCreated
 * sets every spinner from its stored value, then attaches a listener that writes the new choice
 * back and reschedules, cancels or redraws whatever depends on it. The four moon-phase alert
 * spinners and the info spinner share one pattern: a permission request, then channel creation
 * through NotificationHelper and alarm scheduling through BootReceiver. Picking a location mode
 * starts a chain: updateLocationSpinner either asks for the fine location permission, answered in
 * onRequestPermissionsResult, or calls requestLocation. Its settings check may launch a
 * resolution, which onActivityResult answers. The static lastRequestTime and the
 * locationRequestPending flag, shared along this chain, space requests five minutes apart unless a
 * path resets the time, and allow one settings check at a time.
 */
package alarm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.quaveren.moonphasecalendar.BootReceiver;
import com.quaveren.moonphasecalendar.NotificationHelper;
import com.quaveren.moonphasecalendar.R;

import app.data.AppSettings;
import app.data.SunCalc;

import app.obdanor.LabelSpinnerAdapter;

import ads.AppUtils;
import ads.BitmapLoader;
import ads.ViewAnimator;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConfigurationFragment extends BaseFragment {
    /**
     * Parallel to getLanguageNames: the code at each position belongs to the language named at the
     * same position there, and the spinner position indexes both arrays. A new language must
     * therefore go into the same slot of each. The empty first code pairs with the default entry.
     */
    public static final String[] languageCodes = new String[]{"","af","ar","bg","bn","ca","zh","hr","cs","da","nl","en","fi","fr","de","el","hi","hu","in","it","iw","ja","ko","lv","mk","mi","no","fa","pl","pt","ro","ru","sr","si","sk","sl","es","sv","ta","th","tr","uk","ur"};
    /**
     * Time in milliseconds of the last permission or settings request. Being static, it keeps the
     * five-minute spacing across fragment instances. A change of location mode and an accepted
     * settings resolution set it to 0, which lifts the wait.
     */
    private static long lastRequestTime = 0;

    /**
     * Maps a stored lead time in seconds to a before-spinner position by rounding up to the next
     * listed step. For example, 7200 s fails the one-hour test, passes the six-hour one and gives
     * 2. Zero, negative values and anything beyond three days all give 0.
     */
    private int secondsToIndex(long seconds)
    {
        if(seconds <= 0)return 0;
        if(seconds <= 60 * 60 *1)return 1;  //1 hour
        if(seconds <= 60 * 60 *6)return 2;  //6 hours
        if(seconds <= 60 * 60 *12)return 3;  //12 hours
        if(seconds <= 60 * 60 *24)return 4;  //1 day
        if(seconds <= 60 * 60 *24 * 2)return 5;  //2 days
        if(seconds <= 60 * 60 *24 * 3)return 6;  //3 days
        return 0;
    }

    /**
     * Inverse of secondsToIndex for positions 1 to 6; any other position, including 0, gives 0
     * seconds. Round trip: a stored 7200 shows as position 2, and picking that entry saves 21600.
     */
    private long indexToSeconds(int index)
    {
        switch (index)
        {
            case 1: return 60 * 60 *1;
            case 2: return 60 * 60 *6;
            case 3: return 60 * 60 *12;
            case 4: return 60 * 60 *24;
            case 5: return 60 * 60 *24 * 2;
            case 6: return 60 * 60 *24 * 3;
            default: return 0;
        }
    }

    /**
     * Builds the display names in the same order as languageCodes; position 0 is the default
     * entry, paired with the empty code. The strings come from the given context, so they follow
     * its current locale.
     */
    public static String[] getLanguageNames(Context context){
        String[] languages = new String[]{context.getString(R.string.language_default),
                context.getString(R.string.language_afrikaans),
                context.getString(R.string.language_arabic),
                context.getString(R.string.language_bulgarian),
                context.getString(R.string.language_bengali),
                context.getString(R.string.language_catalan),
                context.getString(R.string.language_chinese),
                context.getString(R.string.language_croatian),
                context.getString(R.string.language_czech),
                context.getString(R.string.language_danish),
                context.getString(R.string.language_dutch),
                context.getString(R.string.language_english),
                context.getString(R.string.language_finish),
                context.getString(R.string.language_french),
                context.getString(R.string.language_german),
                context.getString(R.string.language_greek),
                context.getString(R.string.language_hindi),
                context.getString(R.string.language_hungarian),
                context.getString(R.string.language_indonesian),
                context.getString(R.string.language_italian),
                context.getString(R.string.language_hebrew),
                context.getString(R.string.language_japanese),
                context.getString(R.string.language_korean),
                context.getString(R.string.language_latvian),
                context.getString(R.string.language_macedonian),
                context.getString(R.string.language_maori),
                context.getString(R.string.language_norwegian),
                context.getString(R.string.language_persian),
                context.getString(R.string.language_polish),
                context.getString(R.string.language_portugal),
                context.getString(R.string.language_romanian),
                context.getString(R.string.language_russian),
                context.getString(R.string.language_serbian),
                context.getString(R.string.language_sinhala),
                context.getString(R.string.language_slovak),
                context.getString(R.string.language_slovenian),
                context.getString(R.string.language_spanish),
                context.getString(R.string.language_swedish),
                context.getString(R.string.language_tamil),
                context.getString(R.string.language_thai),
                context.getString(R.string.language_turkish),
                context.getString(R.string.language_ukrainian),
                context.getString(R.string.language_urdu)
        };
        return languages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_configuration, container, false);
    }

    /**
     * Kept as a field so updateLocationSpinner, selectDefaultLocation and applyLanguage can reach
     * it after onViewCreated. applyLanguage treats a non-null value as a sign that the view has
     * been built.
     */
    private AppCompatSpinner locationSpinner;
    /**
     * True while a settings check is in flight. The success and failure handlers and
     * onActivityResult clear it, so requestLocation starts no second check in the meantime.
     */
    private boolean locationRequestPending = false;

    /**
     * Runs a location settings check only when isAutoLocation is false (spinner position 0), an
     * activity is attached, no check is pending, and more than 300000 ms (five minutes) have
     * passed since lastRequestTime.
     */
    private void requestLocation(Context context) {
        try {
            final boolean autoLocation = AppSettings.isAutoLocation(context);
            Activity activity = getActivity();
            long time = System.currentTimeMillis();

            if (activity != null && autoLocation == false && !locationRequestPending &&
                    time - lastRequestTime > 60 * 1000 * 5) {
                // Both guards are set before the check starts. A second call during the next five
                // minutes, or while the check runs, therefore does nothing.
                lastRequestTime = time;
                locationRequestPending = true;

                // Asks for updates every 25 s, at most every 10 s, after 300 m of movement; the
                // request is used here only to build the settings check.
                com.google.android.gms.location.LocationRequest locationRequest = LocationRequest.create()
                        .setInterval(25 * 1000)
                        .setFastestInterval(10 * 1000)
                        .setSmallestDisplacement(300)
                        .setPriority(102); // balanced power accuracy

                com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

                Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
                if (task != null) {

                    // Both listeners are bound to the activity, so they are dropped if the
                    // activity stops before the task finishes.
                    task.addOnSuccessListener(activity, (result) -> onLocationSettingsOk(activity, result));

                    task.addOnFailureListener(activity, (exception) -> onLocationSettingsFailed(exception));
                }
            }
        }catch (Exception ex){
            // Errors are logged through AppUtils and do not reach the caller.
            AppUtils.logError(ex,"exampleCodeCF","652");
        }
    }

    /**
     * Moves the spinner to the device-location entry; if the selection changes, the spinner
     * listener runs again and stores isAutoLocation as false.
     */
    private void selectDefaultLocation(){
        locationSpinner.setSelection(0);
    }

    /**
     * The settings are adequate. The pending flag is cleared, and selectDefaultLocation is passed
     * as the second runnable of runInBackground, after an empty first one.
     */
    private void onLocationSettingsOk(Activity activity, LocationSettingsResponse response) {
        locationRequestPending = false;


        AppUtils.runInBackground(activity,
                () -> {
                },
                () -> selectDefaultLocation());
    }

    /**
     * A resolvable failure launches the resolution dialog with request code 123, which
     * onActivityResult handles. Other failures, and a resolution that cannot be sent, only clear
     * the pending flag.
     */
    private void onLocationSettingsFailed(Exception exception) {
        locationRequestPending = false;
        if (exception instanceof ResolvableApiException) {
            try {
                ResolvableApiException resolvable = (ResolvableApiException) exception;
                IntentSender intentSender = resolvable.getResolution().getIntentSender();
                startIntentSenderForResult(intentSender, 123, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }

    private void onManualLocationClick(View view)
    {
        // The button that calls this is enabled only while the spinner is in manual mode (position
        // 1).
        getViewController().showLocationPage(true,true);
    }

    /**
     * Leaves first-run setup. Writing "-" makes the location name non-empty, so the Next button
     * stays hidden on later views unless isFirstRun is true.
     */
    private void onNextClick(Context context, View view)
    {
        // Only an empty name is replaced; a name that is already set is kept.
        if (AppSettings.getLocationName(context).isEmpty())
            AppSettings.setLocationName(context,"-");

        getViewController().setTabIconsVisible(true);
        // isAutoLocation true is the manual entry, so setup continues to the location page with a
        // Next step. Device mode goes straight to the home page.
        if (AppSettings.isAutoLocation(context))
        {
            getViewController().showLocationPageWithNext(false,true);
        }else
        {
            getViewController().showHomePage(false,true);
        }
    }

    private void onHelpTranslateClick(View view)
    {
        getViewController().sendTranslationEmail();
    }

    private void onAlarmLayoutClick(View view)
    {
        getViewController().showAlarmsPage(true,true,false);
    }

    /**
     * The listener gets both this fragment and the controller; its config click opens the alarms
     * page after the permission request.
     */
    private void onAlarmInfoClick(Context context, ViewController viewController, View view)
    {
        AppUtils.showAdvancedAlarmsWarning(context, true, new RefreshCallback(this, viewController));
    }

        /**
         * Wiring stops early when no context is attached. Each spinner gets its saved selection
         * before its listener is attached, and every listener writes the new choice back to
         * AppSettings before acting on it.
         */
        @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        if (context == null) {
            return;
        }

        final ViewController viewController = getViewController();

        // One failure in this block skips all the wiring after it, so controls set up after the
        // failing one keep no listener.
        try {

            // alarm enabled: 0
            // disabled: 1

            final AppCompatSpinner moonsInfoSpinner = view.findViewById(R.id.moonsInfoSpinner);
            String moonsInfoTexts[] = new String[]{getString(R.string.enabled), getString(R.string.disabled)};

            moonsInfoSpinner.setAdapter(new LabelSpinnerAdapter(moonsInfoTexts));
            moonsInfoSpinner.setSelection(AppSettings.isNotificationInfo(context) ? 0 : 1);
            moonsInfoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                    // The flag is read before it is written, so enabled holds the earlier state.
                    // The channel is created and its settings screen opened only on an off-to-on
                    // change. A callback that repeats the stored choice only shows the
                    // notification again and reschedules.
                    boolean enabled = AppSettings.isNotificationInfo(context);
                    boolean showNotification = position == 0;

                    AppSettings.setNotificationInfo(context,showNotification);

                    if (showNotification) {
                        // Applies the stored locale, with false as drawPreview also passes, before
                        // the notification is built.
                        AppSettings.applyLocale(context, false);
                        // Three runnables are passed. The first does the enabling work and the
                        // second is empty. The third moves the spinner back to Disabled, which
                        // runs this listener again with position 1 and takes the else branch,
                        // undoing the write above.
                        viewController.requestNotificationPermission(
                                () -> {

                                    if (!enabled) {
                                        NotificationHelper.createPermanentChannel(context);
                                        NotificationHelper.openPermanentChannelSettings(context);
                                    }

                                    NotificationHelper.showPercentNotification(context);

                                    BootReceiver.scheduleNotificationAlarm(context);
                                },
                                () -> {
                                },
                                () -> moonsInfoSpinner.setSelection(1));
                    } else {
                        // Disabling undoes the enabling path: the alarm is cancelled, the
                        // notification removed and the channel deleted. A later enable then sees
                        // enabled as false and creates the channel again.
                        BootReceiver.cancelNotificationAlarm(context);
                        NotificationHelper.cancelPercentNotification(context);
                        NotificationHelper.deletePermanentChannel(context);
                    }
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });


            // New-moon alert. Same read-before-write and three-runnable pattern as the info
            // spinner, using the alert channel and the new-moon alarm.
            final AppCompatSpinner newMoonsAlertSpinner = view.findViewById(R.id.newMoonsAlertSpinner);
            String alarmTexts3[] = new String[]{getString(R.string.enabled), getString(R.string.disabled)};

            newMoonsAlertSpinner.setAdapter(new LabelSpinnerAdapter(alarmTexts3));
            newMoonsAlertSpinner.setSelection(AppSettings.isNotificationALARM(context) ? 0 : 1);
            newMoonsAlertSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {

                    boolean enabled = AppSettings.isNotificationALARM(context);
                    boolean showNotification = position == 0;

                    AppSettings.setNotificationALARM(context,showNotification);

                    if (showNotification) {
                        viewController.requestNotificationPermission(
                                () -> {

                                    if (!enabled) {
                                        NotificationHelper.createAlertChannel(context);
                                        NotificationHelper.openAlertChannelSettings(context);
                                    }

                                    BootReceiver.scheduleNewAlarm(context);
                                },
                                () -> {
                                },
                                () -> newMoonsAlertSpinner.setSelection(1));
                    } else {
                        BootReceiver.cancelNewAlarm(context);
                        NotificationHelper.cancelNewMoonNotification(context);
                        NotificationHelper.deleteAlertChannel(context);
                    }
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });

            // First-quarter alert, same pattern, using the first channel and the first-quarter
            // alarm.
            final AppCompatSpinner firstMoonsAlertSpinner = view.findViewById(R.id.firstMoonsAlertSpinner);
            String alarmTexts4[] = new String[]{getString(R.string.enabled), getString(R.string.disabled)};

            firstMoonsAlertSpinner.setAdapter(new LabelSpinnerAdapter(alarmTexts4));
            firstMoonsAlertSpinner.setSelection(AppSettings.isNotificationALARMFirstQ(context) ? 0 : 1);
            firstMoonsAlertSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {

                    boolean enabled =  AppSettings.isNotificationALARMFirstQ(context);
                    boolean showNotification = position == 0;

                    AppSettings.setNotificationALARMFirstQ(context,showNotification);

                    if (showNotification) {
                        viewController.requestNotificationPermission(
                                () -> {

                                    if (!enabled) {
                                        NotificationHelper.createFirstChannel(context);
                                        NotificationHelper.openFirstChannelSettings(context);
                                    }

                                    BootReceiver.scheduleFirstAlarm(context);
                                },
                                () -> {
                                },
                                () -> firstMoonsAlertSpinner.setSelection(1));
                    } else {
                        BootReceiver.cancelFirstAlarm(context);
                        NotificationHelper.cancelFirstMoonNotification(context);
                        NotificationHelper.deleteFirstChannel(context);
                    }
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });

            // Full-moon alert, same pattern, using the full channel and the full-moon alarm.
            final AppCompatSpinner fullMoonsAlertSpinner = view.findViewById(R.id.fullMoonsAlertSpinner);
            String alarmTexts5[] = new String[]{getString(R.string.enabled), getString(R.string.disabled)};

            fullMoonsAlertSpinner.setAdapter(new LabelSpinnerAdapter(alarmTexts5));
            fullMoonsAlertSpinner.setSelection( AppSettings.isNotificationALARMFull(context) ? 0 : 1);
            fullMoonsAlertSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {

                    boolean enabled =  AppSettings.isNotificationALARMFull(context);
                    boolean showNotification = position == 0;

                    AppSettings.setNotificationALARMFull(context,showNotification);

                    if (showNotification) {
                        viewController.requestNotificationPermission(
                                () -> {

                                    if (!enabled) {
                                        NotificationHelper.createFullChannel(context);
                                        NotificationHelper.openFullChannelSettings(context);
                                    }

                                    BootReceiver.scheduleFullAlarm(context);
                                },
                                () -> {
                                },
                                () -> fullMoonsAlertSpinner.setSelection(1));
                    } else {
                        BootReceiver.cancelFullAlarm(context);
                        NotificationHelper.cancelFullMoonNotification(context);
                        NotificationHelper.deleteFullChannel(context);
                    }
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });

            // Last-quarter alert, same pattern, using the last channel and the last-quarter alarm.
            final AppCompatSpinner lastMoonsAlertSpinner = view.findViewById(R.id.lastMoonsAlertSpinner);
            String alarmTexts6[] = new String[]{getString(R.string.enabled), getString(R.string.disabled)};

            lastMoonsAlertSpinner.setAdapter(new LabelSpinnerAdapter(alarmTexts6));
            lastMoonsAlertSpinner.setSelection( AppSettings.isNotificationALARMLastQ(context) ? 0 : 1);
            lastMoonsAlertSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {

                    boolean enabled =  AppSettings.isNotificationALARMLastQ(context);
                    boolean showNotification = position == 0;

                    AppSettings.setNotificationALARMLastQ(context,showNotification);

                    if (showNotification) {
                        viewController.requestNotificationPermission(
                                () -> {

                                    if (!enabled) {
                                        NotificationHelper.createLastChannel(context);
                                        NotificationHelper.openLastChannelSettings(context);
                                    }

                                    BootReceiver.scheduleLastAlarm(context);
                                },
                                () -> {
                                },
                                () -> lastMoonsAlertSpinner.setSelection(1));
                    } else {
                        BootReceiver.cancelLastAlarm(context);
                        NotificationHelper.cancelLastMoonNotification(context);
                        NotificationHelper.deleteLastChannel(context);
                    }
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });


            final AppCompatSpinner beforeSpinner = view.findViewById(R.id.beforeSpinner);
            // Seven lead-time entries whose positions match secondsToIndex and indexToSeconds; for
            // example, position 3 saves 43200 s.
            String alertsBeforeTexts[] = new String[]{getString(R.string.h0), getString(R.string.h1), getString(R.string.h6), getString(R.string.h12),getString(R.string.h24) ,getString(R.string.h48), getString(R.string.h72)};

            beforeSpinner.setAdapter(new LabelSpinnerAdapter(alertsBeforeTexts));
            // A stored value between two steps shows as the next larger step; a value above three
            // days shows as position 0.
            beforeSpinner.setSelection(secondsToIndex(AppSettings.getNotificationBefore(context)));
            beforeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {

                    // The lead time is saved and all four phase alarms are rescheduled from both
                    // the first and the third runnable. Only the middle, empty one leaves the old
                    // value in place.
                    viewController.requestNotificationPermission(
                            () -> {
                                applyNotificationBefore(context,position);},
                            () -> {},
                            () -> applyNotificationBeforeFallback(context,position));
                }
                public void onNothingSelected(AdapterView<?> parent){ }

                // Each phase alarm is rescheduled after the write so that it uses the new lead
                // time. The int cast holds because the largest value is 259200.
                private void applyNotificationBefore(Context context, int position)
                {
                    AppSettings.setNotificationBefore(context, (int)indexToSeconds(position));

                    BootReceiver.scheduleFullAlarm(context);
                    BootReceiver.scheduleNewAlarm(context);
                    BootReceiver.scheduleFirstAlarm(context);
                    BootReceiver.scheduleLastAlarm(context);
                }
                // Same steps as applyNotificationBefore, so the new value takes effect whichever
                // of the two runnables runs.
                private void applyNotificationBeforeFallback(Context context, int position)
                {
                    AppSettings.setNotificationBefore(context, (int)indexToSeconds(position));

                    BootReceiver.scheduleFullAlarm(context);
                    BootReceiver.scheduleNewAlarm(context);
                    BootReceiver.scheduleFirstAlarm(context);
                    BootReceiver.scheduleLastAlarm(context);
                }
            });

            final AppCompatSpinner styleSpinner = view.findViewById(R.id.styleSpinner);
            final View previewView = view.findViewById(R.id.preview);
            String styleTexts[] = new String[]{getString(R.string.dark), getString(R.string.transparent_white),
                    getString(R.string.transparent_dark)};

            styleSpinner.setAdapter(new LabelSpinnerAdapter(styleTexts));
            // Positions are 0 dark, 1 transparent white and 2 transparent dark; the stored number
            // is used directly as the selection.
            styleSpinner.setSelection(AppSettings.getNotificationStyle(context));
            styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                    // Saved before schedulePreview, so anything drawPreview triggers reads the new
                    // style.
                    AppSettings.setNotificationStyle(context,position);
                    schedulePreview(context, previewView, position);
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });

            final AppCompatSpinner unitSpinner = view.findViewById(R.id.unitSpinner);
            String unitTexts[] = new String[]{getString(R.string.km), getString(R.string.mi)};

            unitSpinner.setAdapter(new LabelSpinnerAdapter(unitTexts));
            // Stored units start at 1 while positions start at 0. A stored 2 selects position 1
            // (mi), and a stored 0 or less is clamped to position 0.
            unitSpinner.setSelection(Math.max(0, AppSettings.getDistanceUnit(context) - 1));
            unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                    AppSettings.setDistanceUnit(context,position + 1);
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });

            final AppCompatSpinner daySpinner = view.findViewById(R.id.daySpinner);
            // Local offset in milliseconds at the current instant, daylight saving included.
            long offset = TimeZone.getDefault().getOffset(SunCalc.currentUtcSeconds() * 1000);
            // Each fixed instant is moved back by that offset, and formatting in the local zone
            // adds it again. Each label is therefore the weekday the instant has in UTC, whatever
            // the device zone. The first instant is position 0, the second position 1.
            String dayTexts[] = new String[]{
                    SunCalc.formatDate("EEEE", new Date(1514808000000L - offset), AppSettings.getLocale(context)),
                    SunCalc.formatDate("EEEE", new Date(1515326400000L - offset), AppSettings.getLocale(context))
            };

            daySpinner.setAdapter(new LabelSpinnerAdapter(dayTexts));
            // The stored first-day value is the position itself, clamped at 0.
            daySpinner.setSelection(Math.max(0, AppSettings.getFirstDay(context)));
            daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                    AppSettings.setFirstDay(context,position);
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });
            final AppCompatSpinner refreshSpinner = view.findViewById(R.id.refreshSpinner);
            String refreshTexts[] = new String[]{getString(R.string.m1), getString(R.string.m5),
                    getString(R.string.m15), getString(R.string.m30),
                    getString(R.string.h1), getString(R.string.h6), getString(R.string.h12)};

            refreshSpinner.setAdapter(new LabelSpinnerAdapter(refreshTexts));
            // Seven refresh steps, from one minute to twelve hours; the stored value is the
            // position, clamped at 0.
            refreshSpinner.setSelection(Math.max(0, AppSettings.getConfigurationRefresh(context) ));
            refreshSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                    // The new period is saved first. BootReceiver.receiveInBackground then runs on
                    // a new thread for every reported selection, and its failures are only
                    // printed.
                    AppSettings.setRefreshConfig(context,position);

                    new Thread(() -> {

                        try {
                            BootReceiver.receiveInBackground(context);

                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }).start();
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });

            final AppCompatSpinner typefaceSpinner = view.findViewById(R.id.typefaceSpinner);
            String typefaceTexts[] = new String[]{getString(R.string.stars_typeface), getString(R.string.clear_typeface)};

            typefaceSpinner.setAdapter(new LabelSpinnerAdapter(typefaceTexts));
            // isTypefaceConfigured true maps to position 1 (the clear typeface); any position
            // above 0 saves true.
            typefaceSpinner.setSelection(AppSettings.isTypefaceConfigured(context) ? 1:0);
            typefaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                    AppSettings.setTypeface(context,position > 0);
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });

            final AppCompatSpinner zodiacSpinner = view.findViewById(R.id.zodiacSpinner);
            String zodiacTexts[] = new String[]{getString(R.string.tropical), getString(R.string.sidereal),
                    getString(R.string.constellations)};

            zodiacSpinner.setAdapter(new LabelSpinnerAdapter(zodiacTexts));
            // The stored zodiac value is used directly as the position.
            zodiacSpinner.setSelection(AppSettings.getZodiac(context));
            zodiacSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                    AppSettings.setZodiac(context,position);
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });

            final AppCompatSpinner languageSpinner = view.findViewById(R.id.languageSpinner);
            String languageTexts[] = getLanguageNames(context);

            languageSpinner.setAdapter(new LabelSpinnerAdapter(languageTexts));
            languageSpinner.setSelection(AppSettings.indexOfLanguage(context, languageCodes));
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {

                    // The position picks a code from languageCodes. applyLanguage returns at once
                    // when that code is already the stored language, so a repeated choice does not
                    // recreate the activity.
                    applyLanguage(context,languageCodes[position]);
                }
                public void onNothingSelected(AdapterView<?> parent){ }
            });



            ImageView locationImage = view.findViewById(R.id.locationImage);

            Button manualLocationButton = view.findViewById(R.id.buttonManualLocation);
            manualLocationButton.setOnClickListener((v) -> onManualLocationClick(v) );

            locationSpinner = view.findViewById(R.id.spinnerLocation);
            // Position 0 (the default label) is device-location mode, stored as isAutoLocation
            // false. Position 1 is manual mode, stored as true, which is why the selection maps
            // true to 1.
            String locationTexts[] = new String[]{getString(R.string.language_default), getString(R.string.manual_location)};

            locationSpinner.setAdapter(new LabelSpinnerAdapter(locationTexts));
            locationSpinner.setSelection(AppSettings.isAutoLocation(context) ? 1:0);
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {

                    // The old value is read before the write. Only a real change resets
                    // lastRequestTime, so the next request is not held back, and swaps the icon.
                    boolean oldValue = AppSettings.isAutoLocation(context);
                    boolean newValue = position > 0;


                    if(oldValue != newValue) {
                        lastRequestTime = 0;

                        // The icon swap runs in the first callback of the scale-out animation: the
                        // my-location drawable for position 0, the place drawable for position 1.
                        ViewAnimator.scaleOutWithCallbacks(locationImage,
                                ()->{
                                    try {

                                        if (position == 0) {
                                            locationImage.setImageResource(R.drawable.ic_my_location);
                                        } else {
                                            locationImage.setImageResource(R.drawable.ic_place);
                                        }
                                    }catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                },null);
                    }

                    // Manual mode stops tracking through the controller; device mode starts it.
                    AppSettings.setAutoLocation(context,newValue);

                    if (newValue)
                    {
                        getViewController().stopLocationTracking();
                    }else
                    {
                        getViewController().startLocationTracking();
                    }

                    // Enabled only in manual mode. The call after this passes
                    // updateLocationSpinner as the second runnable. In device mode without
                    // permission, that asks for the permission and moves the spinner to position
                    // 1, which runs this listener again and stores manual mode until the
                    // permission result arrives.
                    manualLocationButton.setEnabled( newValue);

                    //we need to ask for permisions now
                    AppUtils.runInBackground(getActivity(),
                            () -> {
                            },
                            () -> updateLocationSpinner(context));

                }

                public void onNothingSelected(AdapterView<?> parent) { }
            });
            // First sync on view creation. In device mode this either asks for the permission,
            // showing position 1, or starts a settings check.
            updateLocationSpinner(context);


            final Button buttonNext = view.findViewById(R.id.buttonNext);

            // The Next button appears during first-run setup (no location name yet) or when
            // isFirstRun is true. The other sections stay disabled until it is pressed.
            if (AppSettings.getLocationName(context).isEmpty() || getViewController().isFirstRun()) {
                buttonNext.setOnClickListener((v) -> onNextClick(context, v));
                buttonNext.setVisibility(View.VISIBLE);
                // Tab icons stay hidden while the Next button is shown; onNextClick shows them
                // again.
                getViewController().setTabIconsVisible(false);
            } else {
                buttonNext.setVisibility(View.GONE);
            }

            final Button helpTranslate = view.findViewById(R.id.buttonHelpTranslate);
            helpTranslate.setOnClickListener((v) -> onHelpTranslateClick(v));

            LinearLayout layout = view.findViewById(R.id.alarmLayout);
            layout.setOnClickListener((v) -> onAlarmLayoutClick(v));

            final Button alarmInfo =  view.findViewById(R.id.buttonAlarmInfo);
            alarmInfo.setText(getString(R.string.alarm_issue_info));
            alarmInfo.setOnClickListener((v) -> onAlarmInfoClick(context,viewController,v));

        }catch (Exception ex)
        {
            AppUtils.logError(ex,"exampleCodeCF","503");
        }
    }

    /**
     * Keeps the spinner in step with the stored mode and the permission. Manual mode only selects
     * position 1. In device mode without ACCESS_FINE_LOCATION, it asks with request code 111 at
     * most once per five minutes and shows position 1 meanwhile. With the permission held, it
     * calls requestLocation and shows position 0.
     */
    private void updateLocationSpinner(Context context)
    {
        try {
            int index = AppSettings.isAutoLocation(context) ? 1 : 0;
            Activity activity = getActivity();
            long time = System.currentTimeMillis();

            if (index == 0) {

                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    if (activity != null && time - lastRequestTime > 60 * 1000 * 5) {
                        lastRequestTime = time;

                        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 111);
                    }
                    // Forcing position 1 runs the spinner listener if the selection changes, which
                    // stores manual mode. A grant later switches back to device mode in
                    // onRequestPermissionsResult.
                    index = 1;
                } else {
                    requestLocation(context);
                }
            }
            locationSpinner.setSelection(index);

        }catch (Exception ex)
        {
            Log.e("exampleCodeCF","CF506: "+ex.getLocalizedMessage());
        }

    }

    /**
     * Every resume hides the back arrow. On first run the tab icons and options menu are hidden;
     * otherwise both are shown again.
     */
    @Override
    public void onResume() {
        super.onResume();

        // isFirstRun true disables all sections and notifications; otherwise both are enabled.
        getViewController().setBackArrowHidden(true,true);

        if (getViewController().isFirstRun())
        {
            getViewController().setTabIconsVisible(false);
            getViewController().setOptionsMenuVisible(false);
        }else
        {
            getViewController().setOptionsMenuVisible(true);
            getViewController().setTabIconsVisible(true);
        }
    }

    /**
     * Used after a language change. It does nothing when no activity is attached, and errors are
     * only printed.
     */
    private void recreateActivity()
    {
        try {
            Activity activity = getActivity();
            if (activity != null){
                activity.recreate();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the stored language's position and returns if the chosen code matches it. Otherwise,
     * when the language being left is not en, the clear typeface is switched on. The new code is
     * then saved, the locale applied with true, and the activity recreated: deferred through
     * runInBackground once the view exists, or at once while locationSpinner is still null.
     */
    private void applyLanguage(Context context, String languageCode)
    {
        //update only if its a different language
        int index = AppSettings.indexOfLanguage(context, languageCodes);

        if (languageCodes[index].equals(languageCode)) return;

        if (!languageCodes[index].equals("en")) {
            AppSettings.setTypeface(context,true);
        }

        AppSettings.setLanguage(context,languageCode);
        AppSettings.applyLocale(context,true);

        if (locationSpinner != null)
        {
            AppUtils.runInBackground(getActivity(),
                    () -> {
                    },
                    () -> recreateActivity());
        }else {
            recreateActivity();
        }
    }

    /**
     * Passed as the first runnable by schedulePreview. It does the bitmap decoding and moon
     * calculations first and touches views only inside uiRun, which it passes as the second
     * runnable.
     */
    private void drawPreview(Context context, Resources res, View view, int style)
    {
        try {

            AppSettings.applyLocale(context, false);

            final long now = SunCalc.currentUtcSeconds();
            // The same phase array feeds both the image choice and the phase name, so the two
            // agree.
            final long phases[] = SunCalc.moonPhaseTimes(now, 8);
            int resId = MoonFragment.getMoonImageId(now, phases);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a sampling factor of 6 and then rotates the result 180 degrees.
            options.inSampleSize = 6;

            Bitmap icon = BitmapLoader.rotateBitmap(context,BitmapLoader.decodeResource(res, resId, options),180);
            final double illumination = SunCalc.moonIllumination(now);
            // Illumination is a fraction, so 0.734 becomes 73.4 and prints as 73%.
            final String percenst = String.format(Locale.getDefault(),"%.0f%%", illumination * 100);
            final String desc = SunCalc.moonPhaseName(context, now, phases);

            Runnable uiRun = ()->{

                ImageView image = view.findViewById(R.id.image);
                TextView text = view.findViewById(R.id.text);
                TextView title = view.findViewById(R.id.title);
                TextView time = view.findViewById(R.id.time);

                // A failed decode leaves the image already shown in place.
                if (icon != null) {
                    image.setImageBitmap(icon);
                }

                title.setText(percenst);
                text.setText(desc);

                time.setText(DateUtils.formatDateTime(context, now * 1000, DateUtils.FORMAT_SHOW_TIME));

                // Style 0 keeps the gradient background, and styles 1 and 2 clear it. Only style 2
                // uses the dark text colours, so style 1 gives no background with light text.
                if (style > 0)
                {
                    view.setBackgroundResource(0);
                }else
                {
                    view.setBackgroundResource(R.drawable.rect_grad);
                }

                if (style > 1)
                {
                    title.setTextColor(res.getColor(R.color.colorTextDarkFade));
                    text.setTextColor(res.getColor(R.color.colorTextDarkFade));
                    time.setTextColor(res.getColor(R.color.colorTextDarkFade2));
                }else
                {
                    title.setTextColor(res.getColor(R.color.colorTextLightFade));
                    text.setTextColor(res.getColor(R.color.colorTextLightFade));
                    time.setTextColor(res.getColor(R.color.colorTextLightFade2));
                }

                // Shows the percent notification again only while the info notification is
                // enabled.
                if (AppSettings.isNotificationInfo(context)) {
                    NotificationHelper.showPercentNotification(context);
                }
            };

            // Passing null as the first runnable hands over only uiRun.
            AppUtils.runInBackground(getActivity(), null, uiRun);

        } catch (Exception ex) {
            // On any failure the preview stays as it was and the error is logged.
            Log.e("exampleCodeCF", "CF321 " + ex.getMessage());
        }
    }

    /**
     * Does nothing when the preview view or the context is missing. Resources are read here and
     * passed to drawPreview, which is given as the first runnable with nothing after it.
     */
    private void schedulePreview(final Context context, final View view, final int style)
    {
        if(view == null || context == null)return;

        final Resources res = context.getResources();

        AppUtils.runInBackground(getActivity(),
                () -> drawPreview(context,res,view,style),
                null);
    }

    /**
     * Handles only request code 123 from onLocationSettingsFailed, and clears the pending flag
     * whatever the result. A refusal shows the location-off message and stops there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context context = getContext();
        if (context == null) {
            return;
        }

        if (requestCode == 123) {
            locationRequestPending = false;

            if (resultCode != Activity.RESULT_OK) {
                ConfigurationFragment.ViewController viewController = getViewController();

                viewController.showMessage(context, getString(R.string.location), getString(R.string.location_off_message));
                return;
            }
            // Accepted: keep the first entry and retry the settings check at once.
            AppSettings.setAutoLocation(context, false);
            lastRequestTime = 0;
            requestLocation(context);
        }
    }

    /**
     * Handles request code 111 from updateLocationSpinner. A grant stores device mode and calls
     * requestLocation, while a denial leaves the stored mode. In both cases updateLocationSpinner
     * then brings the spinner back in line with the stored mode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        Context context = getContext();
        if (context == null) {
            return;
        }

        if (requestCode == 111) {
            // the result arrays are empty when the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppSettings.setAutoLocation(context, false);
                requestLocation(context);
            }
            updateLocationSpinner(context);
        }
    }

    /**
     * Adds nothing beyond the base class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

}
