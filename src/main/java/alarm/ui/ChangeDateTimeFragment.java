/*
 * Lets the user freeze the app's clock at a chosen date and time, or go back to real time, through
 * TimeOverride. The set button opens a date picker prefilled from the override time, then a time
 * picker. Confirming freezes TimeOverride at that instant, updates the labels and returns to the
 * home page after a delay. The now button unfreezes the clock. While the page is resumed, a
 * background thread refreshes the labels that show real time beside the override time.
 */
package alarm.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quaveren.moonphasecalendar.R;

import app.data.TimeOverride;

import ads.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChangeDateTimeFragment extends BaseFragment {
    /**
     * Shared by both picker callbacks. Only year, month, day, hour and minute are overwritten, so
     * seconds and milliseconds carry over from the override time set on click.
     */
    private final Calendar calendar = Calendar.getInstance();

    private Button setTimeButton;
    private Button nowButton;
    private TextView nowTextView;
    private TextView setTextView;

    /**
     * Waits 500 ms in the background step, then calls showHomePage(false, true) as the follow-up.
     */
    private void returnHomeAfterDelay() {
        Runnable goHome = new Runnable() {
            @Override
            public void run() {
                getViewController().showHomePage(false, true);
            }
        };
        AppUtils.runInBackground(getActivity(), () -> SystemClock.sleep(500), goHome);
    }

    /**
     * The background step is empty and all label work is in the follow-up, which returns at once
     * when there is no context.
     */
    private void updateLabels() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null) { return; }
                TimeOverride timeOverride = TimeOverride.getInstance();
                String now = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                String set = DateUtils.formatDateTime(context, timeOverride.getNow(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                nowTextView.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.now), now));
                setTextView.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.change_date), set));
                // The now button is enabled and fully opaque only while the clock is frozen.
                // Otherwise it is dimmed to 0.3 and the set label is hidden while keeping its
                // layout space.
                nowButton.setEnabled(timeOverride.isFrozen());
                if (timeOverride.isFrozen()) {
                    nowButton.setAlpha(1.0f);
                    setTextView.setVisibility(View.VISIBLE);
                } else {
                    nowButton.setAlpha(0.3f);
                    setTextView.setVisibility(View.INVISIBLE);
                }
            }
        };
        AppUtils.runInBackground(getActivity(), () -> {
        }, runnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_date_time, container, false);
        setTimeButton = v.findViewById(R.id.setTimeButton);
        nowButton = v.findViewById(R.id.setNowButton);
        setTextView = v.findViewById(R.id.set);
        nowTextView = v.findViewById(R.id.now);
        return v;
    }

    @Override
    public void onResume() {
        // Shows tabs and the options menu, then draws the labels once before the polling thread
        // starts.
        getViewController().setTabIconsVisible(true);
        getViewController().setOptionsMenuVisible(true);
        updateLabels();
        super.onResume();
        // Polls the labels once a second while the page is shown. The loop stops on pause, and
        // each onResume starts it again.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The check comes before the sleep, so one more update can still run up to a
                // second after the page pauses.
                while (isAdded() && isResumed()) {
                    SystemClock.sleep(1000);
                    updateLabels();
                }
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefills the pickers from the override time rather than the real time.
                calendar.setTime(new Date(TimeOverride.getInstance().getNow()));

                // Set once the time picker is shown, so any further onDateSet call returns at once
                // and cannot open a second time picker.
                final boolean[] done = {false};
                final Context context = getContext();
                if (context != null) {
                    // show date picker
                    final DatePickerDialog[] m_datePickerDialogref = {null};
                    m_datePickerDialogref[0] = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            if (done[0]) { return; }
                            // store date
                            calendar.set(Calendar.YEAR, year);
                            // The zero-based month from the picker matches Calendar.MONTH, so it
                            // is stored unchanged.
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            // ask for time
                            final boolean is24 = DateFormat.is24HourFormat(context);
                            final TimePickerDialog[] m_timePickerDialogref = {null};
                            m_timePickerDialogref[0] = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    try {
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        // Freezes the app clock at the chosen local date and time
                                        // in milliseconds.
                                        TimeOverride.getInstance().freezeAt(calendar.getTimeInMillis());

                                        updateLabels();
                                        returnHomeAfterDelay();

                                        done[0] = true;
                                        // terminar todos los diálogos
                                        if (m_timePickerDialogref[0] != null) {
                                            m_timePickerDialogref[0].dismiss();
                                        }
                                        if (m_datePickerDialogref[0] != null) {
                                            m_datePickerDialogref[0].dismiss();
                                        }
                                    } catch (Exception e) {
                                        // Failures are only logged, and the dialogs are left as
                                        // they are.
                                        Log.e("sampleAppCodeCTF", "CDTF88: " + e.getMessage());
                                    }
                                }
                            },
                                    calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE), is24);
                            m_timePickerDialogref[0].show();
                            done[0] = true;
                        }
                    }, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    m_datePickerDialogref[0].show();
                }
            }
        });

        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unfreezes the clock so labels and the app go back to real time.
                TimeOverride.getInstance().setFrozen(false);
                updateLabels();
                returnHomeAfterDelay();
            }
        });
    }
}
