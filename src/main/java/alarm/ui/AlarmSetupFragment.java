/*
 * Builds the editing screen for one alarm and keeps every choice in a single MoonEvent, settings.
 * settings is filled from JSON in the fragment arguments, or from defaults for a new moon alarm.
 * onViewCreated hooks each widget so it writes into settings. Repeat-rule edits go through the
 * shared editState: decodeRepeat fills it from settings and encodeRepeat folds it back. Most edits
 * call refreshItems, which rebuilds the preview list of upcoming event times and drops results
 * overtaken by a newer request. The save button and the delete menu item both send settings as
 * JSON in a fragment result and navigate back.
 */
package alarm.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quaveren.moonphasecalendar.R;
import com.quaveren.moonphasecalendar.SoundActivity;

import ads.AppUtils;
import ads.ViewAnimator;

import app.almanac.EventProvider;
import app.almanac.MoonEvent;
import app.almanac.MoonIlluminationEvent;
import app.almanac.SoundItem;
import app.almanac.TimeEvent;

import app.obdanor.AlarmTimeAdapter;
import app.obdanor.LabelSpinnerAdapter;
import app.obdanor.LoadingAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Category 1 uses the moon tables, category 2 the sun tables, and any other value the single
 * advanced entry. Within a category, the alarm type is always one more than its position in those
 * tables, because the alarm spinner selects type - 1 and stores position + 1.
 */
public class AlarmSetupFragment extends BaseFragment {

    /**
     * Icons for the moon alarm types, ten entries in the same order as moonEventNames, so one
     * spinner position picks both. tintIcon colours the first four entries one way and the rest
     * another.
     */
    static public int[] moonIcons = new int[]{
            R.drawable.moon01d, R.drawable.moon15d, R.drawable.moon26d, R.drawable.moon38d,
            R.drawable.ic_moon_illumination, R.drawable.ic_moon_rise, R.drawable.ic_moon_set,
            R.drawable.language, R.drawable.ic_moon, R.drawable.ic_moon
    };
    /**
     * Icons for the sun alarm types, thirteen entries in step with sunEventNames. Repeated
     * drawables cover events that share an icon.
     */
    static public int[] sunIcons = new int[]{
            R.drawable.ic_sun_rise, R.drawable.ic_sun_set, R.drawable.ic_sun,
            R.drawable.ic_twilight, R.drawable.ic_twilight, R.drawable.ic_twilight, R.drawable.ic_twilight,
            R.drawable.ic_twilight, R.drawable.ic_twilight,
            R.drawable.ic_photo_camera, R.drawable.ic_photo_camera, R.drawable.ic_photo_camera, R.drawable.ic_photo_camera
    };

    /**
     * The single icon used for every alarm outside categories 1 and 2.
     */
    static public int[] alarmIcons = new int[]{
            R.drawable.ic_alarm
    };

    /**
     * Labels for the moon alarm types. Spinner position p is stored as type p + 1, so the entry at
     * position 2 is type 3, the type a new alarm starts with.
     */
    static public int[] moonEventNames = new int[]{
            R.string.new_moon, R.string.first_quarter, R.string.full_moon, R.string.last_quarter,
            R.string.illumination,R.string.moonrise,R.string.moonset,R.string.meridian_passing,
            R.string.perigee,R.string.apogee
    };

    /**
     * Labels for the sun alarm types. The civil, nautical and astronomical entries, and the golden
     * and blue hour entries, each occur twice. The alarm spinner prefixes the first occurrence
     * with the dawn text and the second with the twilight text.
     */
    static public int[] sunEventNames = new int[]{
        R.string.sunrise,R.string.sunset,R.string.noon,
            R.string.civil,R.string.nautical,R.string.astronomical,
            R.string.civil,R.string.nautical,R.string.astronomical,
            R.string.golden_hour,R.string.golden_hour,
            R.string.blue_hour,R.string.blue_hour
    };

    /**
     * The only choice the alarm spinner offers for categories other than 1 and 2.
     */
    static public int[] advancedAlarmNames = new int[]{
            R.string.advanced_alarms
    };

    /**
     * The alarm being edited. Every listener writes into it, and both the save button and the
     * delete item serialize it, so this screen's state lives here.
     */
    private final MoonEvent settings = new MoonEvent();

    private SwitchCompat soundSwitch;
    private CheckBox mondayBox;
    private CheckBox tuesdayBox;
    private CheckBox wednesdayBox;
    private CheckBox thursdayBox;
    private CheckBox fridayBox;
    private CheckBox saturdayBox;
    private CheckBox sundayBox;

    private TextView pathName;
    private boolean alarmActive = true;
    /**
     * Sound path remembered while the sound switch is off, so switching it back on restores the
     * earlier sound instead of the default one.
     */
    private String selectedSoundUri;
    /**
     * Resource URI of the silence sound. An alarm whose path equals it counts as having its sound
     * turned off, both for the switch state and for the icon.
     */
    private String silenceUri;
    private String defaultSoundUri;

    /**
     * Request counter for refreshItems. Each request takes the next value, and showItems only
     * installs a result whose value is still the current one.
     */
    private int loadVersion = 0;

    private RecyclerView listView;

    private AppCompatSpinner beforeSpinner;
    private AppCompatSpinner repeatSpinner;
    private NumberPicker counterPicker;
    /**
     * Decoded, editable copy of the repeat rule. Listeners refresh it with settings.decodeRepeat
     * where needed, change fields, then store MoonEvent.encodeRepeat(editState) back into
     * settings.
     */
    private final MoonEvent.RepeatInfo editState = new MoonEvent.RepeatInfo();
    private SeekBar illuminationSeekBar;
    /**
     * Seek bar position in percent. It stays 50 unless the alarm builds a MoonIlluminationEvent,
     * in which case the stored level, truncated to int, replaces it.
     */
    int illuminationProgress = 50;
    private TextView illuminationText;

    public AlarmSetupFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_configuration_alarm_setup, container, false);
        return root;
    }

    /**
     * Runs in two guarded stages. The first builds the sound URIs and loads or defaults settings.
     * The second looks up widgets, hooks each one to settings and fills the preview list. Each
     * stage has its own try, so a failure is logged under a numbered code instead of ending view
     * creation.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        try {

            if (context != null) {
                // Both URIs use the android.resource scheme with this package name, so they point
                // at raw resources inside the app. Without a Context they become empty strings.
                silenceUri = Uri.parse(
                        ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                                context.getPackageName() + "/" +
                                (R.raw.silence)).toString();
                // raw resource id of the default alarm sound
                defaultSoundUri = Uri.parse(
                        ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                                context.getPackageName() + "/2131951616").toString();
            } else {
                silenceUri = "";
                defaultSoundUri = "";
            }

            // Starts as an empty string, so a missing arguments Bundle falls through to the
            // defaults below. A missing message or JSON that fails to parse ends up there too.
            String argument = "";
            {
                Bundle arguments = this.getArguments();
                if (arguments != null) {
                    argument = arguments.getString("com.quaveren.moonphasecalendar.fragment.message");
                    if (argument != null) {
                        try {
                            // If setJson throws, argument is set to null, which also sends the
                            // fragment down the new-alarm path.
                            settings.setJson(new JSONObject(argument));
                        } catch (Exception e) {
                            AppUtils.logError(e, "demoVendorCodeCASF", "145");
                            argument = null;
                        }
                    }
                }
            }

            // Defaults for a new alarm: category 1, type 3 (position 2 in moonEventNames), active,
            // vibrating, and repeat -11111111. Negated, that value ends in the digit 1, which the
            // repeat code maps to the every-day entry. Both epochs get the current time in
            // seconds.
            if (argument == null || argument.isEmpty()) {
                settings.setCategory(1L);
                settings.setType(3L);
                settings.setActive(true);
                settings.setHaptic(true);
                settings.setRepeat(-11111111L);
                long epoch = System.currentTimeMillis() / 1000L;
                settings.setEpoch(epoch);
                settings.setLastEventEpoch(epoch);
                if (context != null) {
                    settings.setPath(defaultSoundUri);
                }
            }

        } catch (Exception e) {
            AppUtils.logError(e, "demoVendorCodeCASF", "159");
        }
        Log.e("demoVendorCodeCASF", "" + settings);

        try {
            ImageView imageIcon = view.findViewById(R.id.imageIcon);
            beforeSpinner = view.findViewById(R.id.beforeSpinner);
            repeatSpinner = view.findViewById(R.id.repeatSpinner);
            LinearLayout pathLayout = view.findViewById(R.id.pathLayout);
            pathName = view.findViewById(R.id.pathName);
            ImageView soundIcon = view.findViewById(R.id.soundIcon);
            soundSwitch = view.findViewById(R.id.soundActive);
            counterPicker = view.findViewById(R.id.counter);
            illuminationText = view.findViewById(R.id.illuminationText);
            illuminationSeekBar = view.findViewById(R.id.illuminationSeekBar);

            // Everything that needs a Context sits under this check. Without one, the widgets are
            // looked up but left unhooked and no preview is loaded.
            if (context != null) {

                SwitchCompat activeSwitch = view.findViewById(R.id.checkboxActive);
                ImageView alarmImage = view.findViewById(R.id.alarmOnOff);
                // A one-element array lets the first lambda pass the active flag to the second,
                // since lambdas can only capture effectively final locals.
                boolean[] settingsActive = new boolean[]{false};
                AppUtils.runOnContext(context, () -> {
                    settingsActive[0] = settings.isActive();
                }, () -> {
                    activeSwitch.setChecked(settingsActive[0]);
                    // The first call passes animate false, so the stored state shows at once. The
                    // listener passes true, so user toggles animate the icon.
                    applyAlarmEnabled(activeSwitch, alarmImage, settingsActive[0], false);
                    activeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        applyAlarmEnabled(buttonView, alarmImage, isChecked, true);
                    });
                });

                AppCompatSpinner alarmForSpinner = view.findViewById(R.id.alarmForSpinner);

                // Category decides the layout. Category 3 shows a time-of-day picker and hides the
                // before section and the alarm-type spinner; every other category keeps the
                // spinner visible.
                long category = settings.getCategory();
                if(category == 3L){
                    TimePicker timePicker = view.findViewById(R.id.timePicker);

                    view.findViewById(R.id.timeLabel).setVisibility(View.GONE);
                    view.findViewById(R.id.beforeLine).setVisibility(View.GONE);
                    view.findViewById(R.id.beforeLayout).setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the spinner's space in the layout.
                    alarmForSpinner.setVisibility(View.INVISIBLE);

                    // Seeds the picker with the hour and minute of the stored epoch. The epoch is
                    // in seconds, so it is scaled by 1000 for Date.
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date(settings.getEpoch() * 1000));
                    timePicker.setVisibility(View.VISIBLE);
                    timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
                    timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
                    timePicker.setOnTimeChangedListener((picker, hour, minute) -> {

                        // Builds the event from settings on each change. Only a TimeEvent takes
                        // the new time; other event kinds leave the picker without effect.
                        EventProvider e = MoonEvent.createEvent(context, settings);
                        if(e instanceof TimeEvent) {

                            TimeEvent timeEvent = (TimeEvent) e;

                            // Uses today's date with the picked hour and minute and zero seconds;
                            // the leftover milliseconds are dropped by the division. For example,
                            // picking 07:30 stores today at 07:30:00 local time as epoch seconds.
                            Calendar picked = Calendar.getInstance();
                            picked.setTime(new Date(System.currentTimeMillis()));
                            picked.set(Calendar.HOUR_OF_DAY, hour);
                            picked.set(Calendar.MINUTE, minute);
                            picked.set(Calendar.SECOND, 0);
                            long epochSeconds = picked.getTimeInMillis() / 1000L;
                            timeEvent.saveTime(epochSeconds);
                            timeEvent.updateAlert();

                            refreshItems(context);
                        }
                    });

                }else{
                    alarmForSpinner.setVisibility(View.VISIBLE);
                }

                EditText labelEditText = view.findViewById(R.id.labelEditText);
                // Labels for the alarm-type spinner, chosen by the same category rule as the icon
                // switch further down.
                int[] spinnerOptions;
                if(category == 1L) {
                    spinnerOptions = moonEventNames;
                }else if(category == 2L) {
                    spinnerOptions = sunEventNames;
                }else{
                    spinnerOptions = advancedAlarmNames;
                }

                LabelSpinnerAdapter[] labelsAdapters = new LabelSpinnerAdapter[1];
                AppUtils.runOnContext(context, () -> {

                    String[] spinnerStrings = new String[spinnerOptions.length];
                    // the first occurrence of each twilight kind is the dawn one
                    boolean[] first = new boolean[]{true, true, true, true, true};
                    int i = 0;
                    // Builds one label per option, in order, so label i matches icon i and type i
                    // + 1. In sunEventNames the first civil entry gets the dawn title and the
                    // second the twilight title, each joined to the option text with a colon. The
                    // moon and advanced lists contain none of these ids, so their labels come
                    // straight from getString.
                    for (int option : spinnerOptions) {
                        String text = null;
                        if (option == R.string.civil) {
                            String title;
                            if (first[0]) {
                                title = getString(R.string.dawn);
                                first[0] = false;
                            } else {
                                title = getString(R.string.twilight);
                            }
                            text = String.format(Locale.getDefault(), "%s: %s", title, getString(option));
                        } else if (option == R.string.nautical) {
                            String title;
                            if (first[1]) {
                                title = getString(R.string.dawn);
                                first[1] = false;
                            } else {
                                title = getString(R.string.twilight);
                            }
                            text = String.format(Locale.getDefault(), "%s: %s", title, getString(option));
                        } else if (option == R.string.astronomical) {
                            String title;
                            if (first[2]) {
                                title = getString(R.string.dawn);
                                first[2] = false;
                            } else {
                                title = getString(R.string.twilight);
                            }

                            text = String.format(Locale.getDefault(), "%s: %s", title, getString(option));
                        } else if (option == R.string.golden_hour) {
                            String title;
                            if (first[3]) {
                                title = getString(R.string.dawn);
                                first[3] = false;
                            } else {
                                title = getString(R.string.twilight);
                            }

                            text = String.format(Locale.getDefault(), "%s: %s", title, getString(option));
                        } else if (option == R.string.blue_hour) {
                            String title;
                            if (first[4]) {
                                title = getString(R.string.dawn);
                                first[4] = false;
                            } else {
                                title = getString(R.string.twilight);
                            }

                            text = String.format(Locale.getDefault(), "%s: %s", title, getString(option));
                        } else {
                            text = getString(option);
                        }

                        spinnerStrings[i++] = text;
                    }

                    // Held in a one-element array for the same reason as settingsActive: the
                    // second lambda installs it.
                    labelsAdapters[0] = new LabelSpinnerAdapter(spinnerStrings);

                }, () -> {

                    alarmForSpinner.setAdapter(labelsAdapters[0]);
                    // Types are 1-based, so the default type 3 selects position 2.
                    alarmForSpinner.setSelection((int) settings.getType() - 1);
                    alarmForSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // The type must be written first, because setupBeforeSpinner reads
                            // settings.getType() both to pick its option list and to clamp the
                            // selected position.
                            settings.setType(position + 1);
                            labelEditText.setHint(String.format(Locale.getDefault(), "%s: %s", getString(R.string.advanced_alarm_for), getString(spinnerOptions[position]) ));
                            // The icon swap runs as a callback of
                            // ViewAnimator.scaleOutWithCallbacks on imageIcon. The icon array
                            // follows the category captured above, not the spinner contents.
                            ViewAnimator.scaleOutWithCallbacks(imageIcon, () -> {

                                switch ((int) category) {
                                    case 1:
                                        tintIcon(context, imageIcon, moonIcons, position);
                                        break;
                                    case 2:
                                        tintIcon(context, imageIcon, sunIcons, position);
                                        break;
                                    default:
                                        tintIcon(context, imageIcon, alarmIcons, position);
                                }
                            }, null);
                            // Both spinners are rebuilt after every type change, because the
                            // before options and their clamp depend on the type.
                            setupBeforeSpinner(imageIcon);
                            setupRepeatSpinner(imageIcon);
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // The hint shows the selected type's label from spinnerOptions. The text field
                    // then shows any stored label, and each edit writes straight back to settings.
                    labelEditText.setHint(String.format(Locale.getDefault(), "%s: %s", getString(R.string.advanced_alarm_for), getString(spinnerOptions[alarmForSpinner.getSelectedItemPosition()])));
                    labelEditText.setText(settings.getLabel());
                    labelEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        public void afterTextChanged(Editable editable) {
                            settings.setLabel(editable.toString());
                        }
                    });

                });

                SwitchCompat hapticActive = view.findViewById(R.id.hapticActive);
                ImageView vibrationImage = view.findViewById(R.id.hapticImage);
                // The Vibrator comes from the application context and is used only for a short 360
                // ms buzz when vibration is switched on.
                Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

                AppUtils.runOnContext(context, () -> {
                }, () -> {

                    // Shows the stored haptic flag. Toggles write it back and swap the vibration
                    // icon; the buzz runs in the second callback, after the icon swap.
                    hapticActive.setChecked(settings.isHaptic());
                    hapticActive.setOnCheckedChangeListener((hapticView, isChecked) -> {

                        settings.setHaptic(isChecked);

                        ViewAnimator.scaleOutWithCallbacks(vibrationImage, () -> {
                            vibrationImage.setImageResource(isChecked? R.drawable.ic_vibration : R.drawable.ic_vibration_off);
                        }, ()->{
                            if(isChecked)
                                vibrator.vibrate(360);
                        });
                    });
                });

                // Opens SoundActivity with the current path under the sound message key; the
                // chosen sound comes back through soundPicker.
                pathLayout.setOnClickListener(v -> AppUtils.startActivityForResultWithExtra(
                        (AppCompatActivity) getActivity(),
                        SoundActivity.class,
                        settings.getPath(),
                        "com.quaveren.moonphasecalendar.MESSAGE.SOUND",
                        soundPicker));

                AppUtils.runOnContext(context, () -> {

                }, () -> {

                    // Counted repeats allow 2 to 50 occurrences. A counted rule with a count of 1
                    // or less shows as the once entry in the repeat spinner instead.
                    counterPicker.setMinValue(2);
                    counterPicker.setMaxValue(50);

                    // The listener reads the picker rather than newVal. Either way it marks the
                    // rule as counted, so moving the counter always switches the alarm to counted
                    // repetition.
                    counterPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                        int value = counterPicker.getValue();

                        editState.counted = true;
                        editState.count = value;

                        settings.setRepeat(MoonEvent.encodeRepeat(editState));

                        refreshItems(context);
                    });

                    // decodeRepeat fills editState from the stored rule. The picker keeps its
                    // minimum of 2 unless the stored rule is counted with more than one
                    // occurrence.
                    settings.decodeRepeat(editState);
                    if (editState.counted && (editState.count > 1)) {
                        counterPicker.setValue((int) editState.count);
                    }

                    refreshItems(context);

                });

                // Localized full weekday names, Monday first, for the seven check boxes. Setting
                // DAY_OF_WEEK moves the calendar to that weekday, and the EEEE pattern prints its
                // full name.
                String[] weekNames = new String[7];
                AppUtils.runOnContext(context, () -> {
                    DateFormat formatter = new SimpleDateFormat("EEEE", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    weekNames[0] = formatter.format(calendar.getTime());
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                    weekNames[1] = formatter.format(calendar.getTime());
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                    weekNames[2] = formatter.format(calendar.getTime());
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                    weekNames[3] = formatter.format(calendar.getTime());
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                    weekNames[4] = formatter.format(calendar.getTime());
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    weekNames[5] = formatter.format(calendar.getTime());
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    weekNames[6] = formatter.format(calendar.getTime());
                }, () -> {

                    mondayBox = view.findViewById(R.id.monday);
                    mondayBox.setText(weekNames[0]);
                    // Each day box flips one day in editState and re-encodes the whole rule, so
                    // the result builds on whatever editState last held.
                    mondayBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        editState.monday = isChecked;
                        settings.setRepeat(MoonEvent.encodeRepeat(editState));
                        refreshItems(context);
                    });

                    tuesdayBox = view.findViewById(R.id.tuesday);
                    tuesdayBox.setText(weekNames[1]);
                    tuesdayBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        editState.tuesday = isChecked;
                        settings.setRepeat(MoonEvent.encodeRepeat(editState));
                        refreshItems(context);
                    });

                    wednesdayBox = view.findViewById(R.id.wednesday);
                    wednesdayBox.setText(weekNames[2]);
                    wednesdayBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        editState.wednesday = isChecked;
                        settings.setRepeat(MoonEvent.encodeRepeat(editState));
                        refreshItems(context);
                    });

                    thursdayBox = view.findViewById(R.id.thursday);
                    thursdayBox.setText(weekNames[3]);
                    thursdayBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        editState.thursday = isChecked;
                        settings.setRepeat(MoonEvent.encodeRepeat(editState));
                        refreshItems(context);
                    });

                    fridayBox = view.findViewById(R.id.friday);
                    fridayBox.setText(weekNames[4]);
                    fridayBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        editState.friday = isChecked;
                        settings.setRepeat(MoonEvent.encodeRepeat(editState));
                        refreshItems(context);
                    });

                    saturdayBox = view.findViewById(R.id.saturday);
                    saturdayBox.setText(weekNames[5]);
                    saturdayBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        editState.saturday = isChecked;
                        settings.setRepeat(MoonEvent.encodeRepeat(editState));
                        refreshItems(context);
                    });

                    sundayBox = view.findViewById(R.id.sunday);
                    sundayBox.setText(weekNames[6]);
                    sundayBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        editState.sunday = isChecked;
                        settings.setRepeat(MoonEvent.encodeRepeat(editState));
                        refreshItems(context);
                    });

                });

                FloatingActionButton fab = view.findViewById(R.id.fab);

                // Sends settings as JSON to the parent fragment manager under the request key,
                // then turns off back handling and leaves. If serializing fails, the error is
                // logged and navigateBack is never reached.
                fab.setOnClickListener(fabView -> {

                    try {
                        AppUtils.sendFragmentResult(
                                getParentFragmentManager(),
                                "com.quaveren.moonphasecalendar.fragment.request",
                                settings.getJson().toString(),
                                "com.quaveren.moonphasecalendar.fragment.message");
                        getViewController().setBackEnabled(false);
                        getViewController().navigateBack();
                    } catch (Exception e) {
                        AppUtils.logError(e, "demoVendorCodeCASF", "345");
                    }

                });

                // The sound counts as on unless the path is the silence URI. This is read once
                // here; later toggles change settings.getPath() directly.
                boolean settingActive = !settings.getPath().equals(silenceUri);

                AppUtils.runOnContext(context, () -> {

                }, () -> {

                    soundSwitch.setChecked(settingActive);
                    soundIcon.setImageResource(
                            settingActive ? R.drawable.ic_note : R.drawable.ic_note_off);
                    // Turning the sound off saves the current path in selectedSoundUri before
                    // writing silenceUri. Turning it on restores that saved path, or the default
                    // sound if nothing was saved. For example, a custom sound switched off and on
                    // again comes back unchanged.
                    soundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                        boolean setNotOff = isChecked;
                        if (setNotOff) {
                            if (selectedSoundUri == null) {
                                selectedSoundUri = defaultSoundUri;
                            }
                            settings.setPath(selectedSoundUri);
                        } else {
                            selectedSoundUri = settings.getPath();
                            settings.setPath(silenceUri);
                        }

                        // The title is looked up again from the new path, so while the sound is
                        // off it shows whatever title the lookup finds for silenceUri.
                        AppUtils.findSongAsync(context, settings.getPath(), (song) -> {
                            pathName.setText(song.getTitle());
                        });

                        ViewAnimator.scaleOutWithCallbacks(soundIcon, () -> {
                            soundIcon.setImageResource(
                                    setNotOff ? R.drawable.ic_note : R.drawable.ic_note_off);
                        }, () -> {
                        });

                    });

                    // The list starts with a LoadingAdapter placeholder. showItems later replaces
                    // it with an AlarmTimeAdapter once items are loaded.
                    listView = view.findViewById(R.id.list);
                    listView.setLayoutManager(new LinearLayoutManager(getContext()));
                    listView.setItemAnimator(new DefaultItemAnimator());
                    LoadingAdapter mAdapter = new LoadingAdapter();
                    listView.setAdapter(mAdapter);

                    this.refreshItems(context);

                    // Only an illumination alarm reads a stored level into illuminationProgress;
                    // other alarms keep 50. setupIllumSeekBar runs after this so the bar starts at
                    // that value.
                    EventProvider e = MoonEvent.createEvent(getContext(), settings);
                    if(e instanceof MoonIlluminationEvent) {
                        MoonIlluminationEvent moonIlluminationEvent = (MoonIlluminationEvent) e;
                        double k = moonIlluminationEvent.readIllumination();
                        illuminationProgress = (int) k;
                    }
                    setupIllumSeekBar();

                    AppUtils.findSongAsync(context, settings.getPath(), (song) -> {
                        pathName.setText(song.getTitle());
                    });

                });
            }
        } catch (Exception e) {
            AppUtils.logError(e, "demoVendorCodeCASF", "375");
        }

    }


    /**
     * Applies the enabled state to settings, the switch text and the alarm icon. animate chooses
     * between swapping the icon inside a scale-out animation and setting it at once. settings is
     * updated first, so an exception in a later step, which is only printed, still leaves the flag
     * stored.
     */
    private void applyAlarmEnabled(CompoundButton view, ImageView image, boolean state, boolean animate) {
        try{
            settings.setActive(state);

            if(state){
                view.setText(R.string.enabled);
            }else{
                view.setText(R.string.disabled);
            }

            if(animate) {
                ViewAnimator.scaleOutWithCallbacks(image, () -> {
                    setAlarmIcon(image, state);

                }, null);
            }else{
                setAlarmIcon(image, state);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void setAlarmIcon(ImageView imageView, boolean state){
        if(state){
            imageView.setImageResource(R.drawable.ic_alarm_on);
        }else{
            imageView.setImageResource(R.drawable.ic_alarm_off);
        }
    }

    /**
     * Lists the lead times offered by the before spinner, chosen by category and type. Category 1
     * gives eleven entries for types 0 to 4, 8 and 9, four for types 5 to 7, and seven for any
     * other type. Category 2 gives four entries and any other category two. Entry i pairs with
     * indexToSeconds(i), so each list is a prefix of one ordered series.
     */
    public String[] buildBeforeOptions(){
        long type = settings.getType();
        long category = settings.getCategory();

        String[] list;

        if(category == 1L) {
            if( type == 0L ||
                    type == 1L ||
                    type == 2L ||
                    type == 3L ||
                    type == 4L ||
                    type == 8L ||
                    type == 9L ){
                list = new String[]{
                        getString(R.string.h0),
                        getString(R.string.h1),
                        getString(R.string.h6),
                        getString(R.string.h12),
                        getString(R.string.h24),
                        getString(R.string.h48),
                        getString(R.string.h72),
                        getString(R.string.h96),
                        getString(R.string.h120),
                        getString(R.string.h144),
                        getString(R.string.h168),
                };
            }else if((type == 5L) ||
                    (type == 6L) ||
                    (type == 7L)
            ){
                list = new String[]{
                        getString(R.string.h0),
                        getString(R.string.h1),
                        getString(R.string.h6),
                        getString(R.string.h12),
                };
            }else {
                list = new String[]{
                        getString(R.string.h0),
                        getString(R.string.h1),
                        getString(R.string.h6),
                        getString(R.string.h12),
                        getString(R.string.h24),
                        getString(R.string.h48),
                        getString(R.string.h72),
                };
            }
        }else if(category == 2L) {
            list = new String[]{
                    getString(R.string.h0),
                    getString(R.string.h1),
                    getString(R.string.h6),
                    getString(R.string.h12),
            };
        }else {

            list = new String[]{
                    getString(R.string.h0),
                    getString(R.string.h1),
            };
        }

        return list;
    }

    /**
     * Fills the before spinner for the current type and selects the position secondsToIndex gives
     * for the stored lead time. A selection stores the matching seconds and then rebuilds the
     * spinner, so the list and selection follow the latest settings.
     */
    private void setupBeforeSpinner(View v){
        AppUtils.runOnView(v, () -> {

        }, () -> {
            beforeSpinner.setAdapter(new LabelSpinnerAdapter(buildBeforeOptions()));

            beforeSpinner.setSelection(secondsToIndex(settings.getBefore(), settings.getType()));
            beforeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    settings.setBefore(indexToSeconds(position));
                    setupBeforeSpinner(v);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        });
    }

    /**
     * Converts a before-spinner position into seconds: 0, one hour, six hours, twelve hours, then
     * one to seven whole days. For example, position 5 is 172800 s, two days. Because default
     * shares the case 0 branch, any position outside 0 to 10 gives 0.
     */
    private long indexToSeconds(int index){
        long epoch;
        switch (index) {
            default:
            case 0: epoch = 0; break;
            case 1: epoch = 3600; break;
            case 2: epoch = 21600; break;
            case 3: epoch = 43200; break;
            case 4: epoch = 86400; break;
            case 5: epoch = 172800; break;
            case 6: epoch = 259200; break;
            case 7: epoch = 345600; break;
            case 8: epoch = 432000; break;
            case 9: epoch = 518400; break;
            case 10: epoch = 604800; break;
        }
        return epoch;
    }

    /**
     * Maps a lead time to a spinner position by rounding up to the next listed step. For example,
     * 5000 s lies between 3600 and 21600 and gives position 2, while zero or a negative value
     * gives 0. The result is then capped by type alone, using the category 1 groups of
     * buildBeforeOptions: 10 for types 0 to 4, 8 and 9, 3 for types 5 to 7, and 6 otherwise.
     */
    public static int secondsToIndex(long seconds, long type){
        int index = 0;
        if (seconds <= 0) {
            index = 0;
        } else if (seconds <= 3600) {
            index = 1;
        } else if (seconds <= 21600) {
            index = 2;
        } else if (seconds <= 43200) {
            index = 3;
        } else if (seconds <= 86400) {
            index = 4;
        } else if (seconds <= 172800) {
            index = 5;
        } else if (seconds <= 259200) {
            index = 6;
        } else if (seconds <= 345600) {
            index = 7;
        } else if (seconds <= 432000) {
            index = 8;
        } else if (seconds <= 518400) {
            index = 9;
        } else {
            index = 10;
        }

        if( type != 0L &&
                type != 1L &&
                type != 2L &&
                type != 3L &&
                type != 4L &&
                type != 8L &&
                type != 9L ){
            if( (type == 5L) ||
                    (type == 6L) ||
                    (type == 7L)
            ){
                index = Math.min(3, Math.max(0, index));
            }else{
                index = Math.min(6, Math.max(0, index));
            }
        } else {
            index = Math.min(10, Math.max(0, index));
        }

        return index;
    }

    // Position in the repeat spinner for the given repeat settings
    public static int repeatIndex(MoonEvent.RepeatInfo info) {
        // A counted rule gives position 2 when it counts more than one occurrence, otherwise 1
        // (once). Other rules are encoded and negated, and the last decimal digit picks the
        // position: 1 gives 0 (every day), 2 gives 3 (Monday to Friday), 3 gives 4 (weekend), and
        // anything else 5 (other). For the default -11111111 the digit is 1, so the result is 0.
        if (info.counted) {
            if (info.count > 1) {
                return 2;
            }
            return 1;
        }
        long days = MoonEvent.encodeRepeat(info) * -1;
        long day = days % 10;
        if (day == 1) {
            return 0;
        }
        if (day == 2) {
            return 3;
        }
        if (day == 3) {
            return 4;
        }
        return 5;
    }

    /**
     * Rebuilds the repeat spinner from the stored rule, using the same position mapping as
     * repeatIndex but reading the digit from settings.getRepeat() directly. It returns early
     * without a Context, since the option labels need string resources.
     */
    private void setupRepeatSpinner(View view) {
        Context c = getContext();
        if(c==null) return;
        AppUtils.runOnView(view, () -> {
        }, () -> {
            try {
                settings.decodeRepeat(editState);

                repeatSpinner.setAdapter(new LabelSpinnerAdapter(buildRepeatOptions(c)));
                int index;
                if (editState.counted) {
                    if (editState.count > 1L) {
                        index = 2;
                    } else {
                        index = 1;
                    }
                } else {
                    long days = settings.getRepeat() * -1;
                    long day = days % 10;
                    if (day == 1) {
                        index = 0;
                    } else if (day == 2) {
                        index = 3;
                    } else if (day == 3) {
                        index = 4;
                    } else {
                        index = 5;
                    }
                }
                repeatSpinner.setSelection(index);
                repeatSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        // Decodes first so each preset starts from the stored rule. Case 5 keeps
                        // the decoded days and only clears counted; case 2 takes its count from
                        // the number picker.
                        settings.decodeRepeat(editState);
                        switch (position) {
                            case 0:
                                editState.counted = false;
                                editState.monday = true;
                                editState.tuesday = true;
                                editState.wednesday = true;
                                editState.thursday = true;
                                editState.friday = true;
                                editState.saturday = true;
                                editState.sunday = true;
                                break;
                            case 1:
                                editState.counted = false;
                                editState.monday = false;
                                editState.tuesday = false;
                                editState.wednesday = false;
                                editState.thursday = false;
                                editState.friday = false;
                                editState.saturday = false;
                                editState.sunday = false;
                                break;
                            case 2:
                                editState.counted = true;
                                editState.count = counterPicker.getValue();
                                break;
                            case 3:
                                editState.counted = false;
                                editState.monday = true;
                                editState.tuesday = true;
                                editState.wednesday = true;
                                editState.thursday = true;
                                editState.friday = true;
                                editState.saturday = false;
                                editState.sunday = false;
                                break;
                            case 4:
                                editState.counted = false;
                                editState.monday = false;
                                editState.tuesday = false;
                                editState.wednesday = false;
                                editState.thursday = false;
                                editState.friday = false;
                                editState.saturday = true;
                                editState.sunday = true;
                                break;
                            case 5:
                                editState.counted = false;
                                break;
                        }

                        // After the new rule is stored, the spinner is rebuilt so it reselects the
                        // matching entry, and the preview list is reloaded.
                        settings.setRepeat(MoonEvent.encodeRepeat(editState));

                        setupRepeatSpinner(view);
                        refreshItems(c);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }catch (Exception e){
                Log.e("demoVendorCodeCASF", "CASF457: " + e.getMessage());
                AppUtils.logError(e, "demoVendorCodeCASF", "760");
            }
        });
    }

    /**
     * Six labels whose positions the repeat code relies on: 0 every day, 1 once, 2 counter, 3
     * Monday to Friday, 4 Saturday and Sunday, 5 other. Weekday names are formatted in the default
     * locale.
     */
    public static String[] buildRepeatOptions(Context c){

        SimpleDateFormat formatter = new SimpleDateFormat("EEEE", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        String monday = formatter.format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        String friday = formatter.format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        String saturday = formatter.format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        String sunday = formatter.format(calendar.getTime());

        return new String[]{
                c.getString(R.string.everyday),
                c.getString(R.string.once),
                c.getString(R.string.counter),
                String.format(Locale.getDefault(), "%s - %s", monday, friday),
                String.format(Locale.getDefault(), "%s, %s", saturday, sunday),
                c.getString(R.string.other)
        };
    }
    /**
     * Takes a new version number, fills a fresh list in the first block and hands both to
     * showItems in the second. A result from an older call is thrown away because loadVersion has
     * moved on. For example, two quick edits take versions 4 and 5, and only version 5's list is
     * shown.
     */
    private void refreshItems(Context context) {
        int version = ++loadVersion;
        final ArrayList items = new ArrayList<>();
        AppUtils.runOnContext(context, () -> {
            loadItems(context, items);
        }, () -> {
            showItems(version, items);
        });
    }

    /**
     * Builds the event from the current settings and appends its upcoming times. When createEvent
     * returns null, the list stays empty.
     */
    private void loadItems(Context context, ArrayList items){
        EventProvider e = MoonEvent.createEvent(context, settings);;
        if(e != null) {
            items.addAll(e.listEvents(20, 10));
        }
    }
    /**
     * Only the newest request may replace the adapter. The check reads loadVersion as it stands
     * when this runs, not when the request started.
     */
    private void showItems(int requestVersion, ArrayList items){
        if(loadVersion == requestVersion) {
            AlarmTimeAdapter mAdapter = new AlarmTimeAdapter(items);
            listView.setAdapter(mAdapter);
        }
    }

    /**
     * Sets the icon for a type position and tints it. Positions 0 to 3 get a white MULTIPLY
     * filter; higher positions get the faded text colour with SRC_IN. Exceptions are printed and
     * not rethrown.
     */
    private void tintIcon(Context c, ImageView imageView, int[] ints, int index) {
        try{
            imageView.setImageResource(ints[index]);
            if (index > 3) {
                imageView.setColorFilter(ContextCompat.getColor(c, R.color.colorTextLightFade), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setColorFilter(ContextCompat.getColor(c, R.color.colorWhite), android.graphics.PorterDuff.Mode.MULTIPLY);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets a 0 to 100 range and installs the listener before setting the starting progress, so a
     * change made by that call also reaches the percent label.
     */
    private void setupIllumSeekBar(){
        Context context = getContext();
        illuminationSeekBar.setMax(100);
        illuminationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every move updates illuminationProgress and the percent label, but the level is
                // saved and the list reloaded only when the drag ends.
                illuminationProgress = progress;
                illuminationText.setText(String.format(Locale.getDefault(), "%d%%", progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EventProvider e = MoonEvent.createEvent(context, settings);
                if(e instanceof MoonIlluminationEvent){
                    MoonIlluminationEvent i = (MoonIlluminationEvent) e;
                    // Stores the level as a fraction; for example, 75 becomes 0.75.
                    double k = illuminationProgress * 1.0/100.0;
                    i.saveIllumination(k);
                }

                // Shows the loading placeholder at once. The reload is then queued through
                // runOnContext, and refreshItems gives it a new version.
                listView.setAdapter(new LoadingAdapter());
                AppUtils.runOnContext(context, ()->{

                }, ()->{
                    refreshItems(context);
                });
            }
        });
        illuminationSeekBar.setProgress(illuminationProgress);
    }

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created. The click on pathLayout launches it.
     */
    private final ActivityResultLauncher<Intent> soundPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        Log.d("demoVendorCodeCASF", "onActivityResult " + result);
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                // The returned extra holds JSON for a SoundItem. Missing or empty
                                // text leaves the current sound unchanged.
                                String res = data.getStringExtra("com.quaveren.moonphasecalendar.MESSAGE.SOUND");
                                Log.d("demoVendorCodeCASF", "onActivityResult Intent " + res);
                                if (res != null && !res.isEmpty()) {

                                    SoundItem s = new SoundItem();
                                    s.loadFromJson(getContext(), res, (success, errorMsg)->{
                                        // selectedSoundUri is assigned before the switch changes,
                                        // so if setChecked turns the switch on, its listener
                                        // applies the picked sound. The path is then written again
                                        // explicitly.
                                        selectedSoundUri = s.getUri().toString();
                                        boolean setNotOff = !selectedSoundUri.equals(silenceUri);
                                        soundSwitch.setChecked(setNotOff);
                                        settings.setPath(selectedSoundUri);
                                        pathName.setText(s.getTitle());
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.d("demoVendorCodeCASF", "CASF352: " + result);
                        e.printStackTrace();
                    }
                }
            });


    /**
     * Back handling turns off whenever the page pauses and is turned on again only in
     * onCreateOptionsMenu.
     */
    @Override
    public void onPause() {
        super.onPause();
        getViewController().setBackEnabled(false);
    }
    /**
     * Only a stored alarm, with an id above zero, gets the options menu with its delete item. The
     * menu is enabled after the first block sleeps for 500 ms.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(settings.getId() > 0) {
            AppUtils.runOnContext(getContext(), ()->{

                SystemClock.sleep(500);

            }, ()->{
                enableOptionsMenu();
            });
        }
    }

    /**
     * setHasOptionsMenu(true) makes the framework call onCreateOptionsMenu for this fragment.
     */
    private void enableOptionsMenu(){
        setHasOptionsMenu(true);
    }

    /**
     * Clears whatever the menu holds before inflating this page's menu, so only these items show;
     * back handling is turned on here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_sound_edit, menu);
        getViewController().setBackEnabled(true);
        // The alarm list hid the shared menu; showing it again shows this page's delete item.
        getViewController().setOptionsMenuVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Delete sets the remove flag and sends settings through the same request key as the save
        // button, then leaves the page. The superclass call at the end runs for every item, delete
        // included.
        int id = item.getItemId();
        if (id == R.id.delete) {
            try {
                settings.setRemove(true);
                AppUtils.sendFragmentResult(
                        getParentFragmentManager(),
                        "com.quaveren.moonphasecalendar.fragment.request",
                        settings.getJson().toString(),
                        "com.quaveren.moonphasecalendar.fragment.message");

                getViewController().setBackEnabled(false);
                getViewController().navigateBack();
            } catch (Exception e) {
                AppUtils.logError(e, "demoVendorCodeCASF", "975");
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
