/*
 * Shows a month grid of day cells in one of five modes (moon illumination, moon rise and set, moon
 * sign, sun rise and set, sun sign). The user can switch mode, step a month back or forward, jump
 * to today, or swipe. Every change follows one chain: a click handler updates the static viewMode
 * or displayedTime, and its after method shows the spinner and calls reloadCalendar.
 * reloadCalendar disables the controls and goes through refreshCalendarView and
 * updateIconsAndPrepare to prepareCalendarData, which builds the grid with buildMonthDays and
 * fills it with the fill method for the mode. bindCalendarData then swaps in a new DayAdapter,
 * shows or hides the today button, reveals the list and re-enables the controls. Because viewMode
 * and displayedTime are static, the chosen mode and month are shared by all instances and outlive
 * a recreated view.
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
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.moonphasecalendar.R;

import ads.AppUtils;
import ads.BitmapLoader;
import ads.ViewAnimator;

import app.data.AppSettings;
import app.data.DayItem;
import app.data.SunCalc;

import app.obdanor.DayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The view fields are assigned in onCreateView. They stay null when the context or activity is
 * missing at inflation, because onCreateView then returns early.
 */
public class CalendarFragment extends BaseFragment {

    /**
     * Set from the stored latitude in onCreateView and copied into each cell, through isSouthern,
     * only in moon phase mode.
     */
    private boolean southernHemisphere = false;
    /**
     * Displayed moment in epoch seconds, not milliseconds, so every Date built from it multiplies
     * by 1000. Zero means not set: prepareCalendarData replaces it with the current time, and
     * resetDisplayedTime puts zero back. Month steps read only its month and year, so any moment
     * inside a month selects the same grid.
     */
    private static long displayedTime;
    // 0 moon phase, 1 moon rise/set, 2 moon zodiac, 3 sun rise/set, 4 sun zodiac.
    private static int viewMode;

    // TextView containing the selected date and time.
    private TextView dateTimeText;
    /**
     * Show the stored location name and its longitude and latitude, each formatted to two decimals
     * in prepareCalendarData.
     */
    private TextView nameText, lonText, latText;

    // Previous and next arrows.
    private TextView prevButton, nextButton;
    /**
     * Tapping it calls goToday. bindCalendarData hides it on the current month and otherwise shows
     * it, with an arrow in backText that points back toward today.
     */
    private View backButton;
    private TextView backText;
    /**
     * Spinner shown while the list is hidden during a reload; revealList swaps the two back.
     */
    private View progressView;
    private RecyclerView listView;
    /**
     * Mode icons in viewMode order, so iconViews[viewMode] is the one highlighted by
     * updateIconsAndPrepare.
     */
    private ImageView[] iconViews;
    /**
     * Disabled by reloadCalendar and re-enabled at the end of bindCalendarData, so taps during
     * preparation are blocked. The back button is not in this set.
     */
    private View[] clickableViews;

    /**
     * First-day setting. The offset formula in buildMonthDays lays weeks out from Monday for 0 and
     * from Sunday for 1.
     */
    private int weekStart;

    /**
     * Two empty strings until onCreateView loads the thirteen localized sign names. The index
     * clamp in the zodiac fill methods keeps reads inside whichever array is present.
     */
    private String[] zodiacNames = {"", ""};

    /**
     * Thirteen icons in the same order as zodiacNames, so one clamped sign index picks both the
     * icon and the name.
     */
    private final int[] zodiacIcons = {
        R.drawable.ic_aries,
        R.drawable.ic_taurus,
        R.drawable.ic_gemini,
        R.drawable.ic_cancer,
        R.drawable.ic_leo,
        R.drawable.ic_virgo,
        R.drawable.ic_libra,
        R.drawable.ic_scorpio,
        R.drawable.ic_sagittarius,
        R.drawable.ic_capricorn,
        R.drawable.ic_aquarius,
        R.drawable.ic_pisces,
        R.drawable.ic_ophiuchus,
    };

    /**
     * Called with false by reloadCalendar and with true by bindCalendarData.
     */
    private static void setViewsClickable(View[] views, boolean isClickable) {
        for (View view : views) {
            view.setClickable(isClickable);
        }
    }

    /**
     * Switches to moon phase mode, number 0. The four other select methods repeat these steps with
     * their own mode number.
     */
    private void selectIllumination(final Activity activity, View view) {
        
        // Tapping the icon of the mode already shown does nothing and starts no reload.
        if (viewMode == 0) {
            return;
        }

        ViewAnimator.scaleOut(view, () -> {
        });

        // viewMode changes before the reload runs, so a second tap on the same icon during the
        // delay is stopped by the check above.
        viewMode = 0;
        final CalendarFragment f = this;
        final Runnable onComplete = () -> f.afterIlluminationSelect();

        // The 150 ms sleep goes in the first task and afterIlluminationSelect in the second.
        AppUtils.runInBackground(activity, () -> {
            SystemClock.sleep(150L);
        }, onComplete);
    }

    /**
     * Hides the list behind the spinner and reloads; revealList later undoes the swap once
     * bindCalendarData has the new data.
     */
    private void afterIlluminationSelect() {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        reloadCalendar();
    }

    /**
     * Mode 1. This mode and mode 3 are the two for which the DayAdapter rise-and-set flag is true.
     */
    private void selectMoonRiseSet(final Activity activity, View view) {

        if (viewMode == 1) {
            return;
        }

        ViewAnimator.scaleOut(view, () -> {
        });

        viewMode = 1;
        final CalendarFragment f = this;
        final Runnable onComplete = () -> f.afterMoonRiseSetSelect();

        AppUtils.runInBackground(activity, () -> {
            SystemClock.sleep(150L);
        }, onComplete);
    }

    /**
     * Same spinner swap and reload as afterIlluminationSelect.
     */
    private void afterMoonRiseSetSelect() {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        reloadCalendar();
    }

    /**
     * Mode 2: the moon sign of each day.
     */
    private void selectMoonZodiac(final Activity activity, View view) {

        if (viewMode == 2) {
            return;
        }

        ViewAnimator.scaleOut(view, () -> {
        });

        viewMode = 2;
        final CalendarFragment f = this;
        final Runnable onComplete = () -> f.afterMoonZodiacSelect();

        AppUtils.runInBackground(activity, () -> {
            SystemClock.sleep(150L);
        }, onComplete);
    }

    /**
     * Same spinner swap and reload as afterIlluminationSelect.
     */
    private void afterMoonZodiacSelect() {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        reloadCalendar();
    }

    /**
     * Mode 3: sun rise, set and day length, shown in non-square cells.
     */
    private void selectSunRiseSet(final Activity activity, View view) {

        if (viewMode == 3) {
            return;
        }

        ViewAnimator.scaleOut(view, () -> {
        });

        viewMode = 3;
        final CalendarFragment f = this;
        final Runnable onComplete = () -> f.afterSunRiseSetSelect();

        AppUtils.runInBackground(activity, () -> {
            SystemClock.sleep(150L);
        }, onComplete);
    }

    /**
     * Same spinner swap and reload as afterIlluminationSelect.
     */
    private void afterSunRiseSetSelect() {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        reloadCalendar();
    }

    /**
     * Mode 4: the sun sign of each day, also in non-square cells.
     */
    private void selectSunZodiac(final Activity activity, View view) {

        if (viewMode == 4) {
            return;
        }

        ViewAnimator.scaleOut(view, () -> {
        });

        viewMode = 4;
        final CalendarFragment f = this;
        final Runnable onComplete = () -> f.afterSunZodiacSelect();

        AppUtils.runInBackground(activity, () -> {
            SystemClock.sleep(150L);
        }, onComplete);
    }

    /**
     * Same spinner swap and reload as afterIlluminationSelect.
     */
    private void afterSunZodiacSelect() {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        reloadCalendar();
    }

    /**
     * Moves displayedTime into the previous month, then reloads through afterPreviousMonth.
     */
    private void goPreviousMonth(final Activity activity, View view) {

        // The deprecated Date getters read month and year in the local zone. getYear counts years
        // since 1900, the form the deprecated Date constructor below expects.
        Date date = new Date(displayedTime * 1000);

        int month = date.getMonth();
        // The 15th minus 30 days (2592000 s) always falls in the previous month, since months have
        // 28 to 31 days. For example, the 15th of March gives the 13th or 14th of February.
        int year = date.getYear();

        // Middle of the month, minus 30 days.
        displayedTime = new Date(year, month, 15).getTime() / 1000L - 2592000L;

        final CalendarFragment f = this;
        final Runnable onComplete = () -> f.afterPreviousMonth();

        // Empty first task; afterPreviousMonth goes in the second.
        AppUtils.runInBackground(activity, () -> {}, onComplete);
    }

    /**
     * Same spinner swap and reload as the mode switches.
     */
    private void afterPreviousMonth() {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        reloadCalendar();
    }

    /**
     * Moves displayedTime into the next month, then reloads through afterNextMonth.
     */
    private void goNextMonth(final Activity activity, View view) {

        Date date = new Date(displayedTime * 1000);

        int month = date.getMonth();
        // The 15th plus 30 days lands on day 14 to 17 of the next month, so a step never skips or
        // repeats a month. For example, the 15th of January gives the 14th of February.
        int year = date.getYear();

        // Middle of the month, plus 30 days.
        displayedTime = new Date(year, month, 15).getTime() / 1000L + 2592000L;

        final CalendarFragment f = this;
        final Runnable onComplete = () -> f.afterNextMonth();

        AppUtils.runInBackground(activity, () -> {
        }, onComplete);
    }

    /**
     * Same spinner swap and reload as the mode switches.
     */
    private void afterNextMonth() {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        reloadCalendar();
    }

    /**
     * Puts displayedTime back to the current moment and fades out the clicked view, which is the
     * back button.
     */
    private void goToday(final Activity activity, View view) {

        displayedTime = SunCalc.currentUtcSeconds();

        final CalendarFragment f = this;
        final Runnable onComplete = () -> f.afterToday();

        AppUtils.runInBackground(activity, () -> {}, onComplete);

        ViewAnimator.fadeOut(view, () -> {
        });
    }

    /**
     * Same spinner swap and reload as the mode switches.
     */
    private void afterToday() {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        reloadCalendar();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    // Set while the icon animation is running, so it is not started twice.
    private boolean refreshPending = false;

    /**
     * Plays the icon animation once per burst of event changes. refreshPending stays true until
     * animateViews reports completion through clearRefreshPending, and calls made in between are
     * dropped.
     */
    @Override
    public void onEventsChanged() {
        super.onEventsChanged();

        if (!refreshPending) {
            refreshPending = true;

            final CalendarFragment f = this;
            final Runnable onPreExecute = () -> f.finishIconAnimation();
            // Here finishIconAnimation is the first task and the second is empty, the reverse of
            // the reload paths.
            AppUtils.runInBackground(getActivity(), onPreExecute, () -> {});
        }
    }

    /**
     * Inflates the layout, wires the controls, writes the weekday header and installs an empty
     * adapter. The data arrives later through onViewCreated and refreshMoonData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = getContext();
        Activity activity = getActivity();

        View view = inflater.inflate(
            R.layout.fragment_calendar, container, false
        );

        // Without a context or activity the bare layout is returned and none of the fields are
        // set.
        if (context == null || activity == null) {
            return view;
        }

        progressView = view.findViewById(R.id.progress);
        dateTimeText = view.findViewById(R.id.dateTime);
        listView = view.findViewById(R.id.list);

        ImageView imageMoonIllumination = view.findViewById(R.id.imageMoonIllumination);
        ImageView imageMoonRiseSet = view.findViewById(R.id.imageMoonRiseSet);
        ImageView imageMoonZodiac = view.findViewById(R.id.imageMoonZodiac);
        ImageView imageSunRiseSet = view.findViewById(R.id.imageSunRiseSet);
        ImageView imageSunZodiac = view.findViewById(R.id.imageSunZodiac);

        backButton = view.findViewById(R.id.back);
        backText = view.findViewById(R.id.backText);
        // Read once per view creation, so a changed setting takes effect on the next onCreateView.
        weekStart = AppSettings.getFirstDay(context);

        // Only a negative latitude counts as southern; zero counts as northern.
        if (AppSettings.getLatitude(context) < 0) {
            southernHemisphere = true;
        }

        // This order must match the viewMode numbers 0 to 4.
        iconViews = new ImageView[] {
            imageMoonIllumination,
            imageMoonRiseSet,
            imageMoonZodiac,
            imageSunRiseSet,
            imageSunZodiac,
        };

        final CalendarFragment f = this;

        imageMoonIllumination.setOnClickListener(vv -> f.selectIllumination(activity, vv));

        imageMoonRiseSet.setOnClickListener(vv -> f.selectMoonRiseSet(activity, vv));

        imageMoonZodiac.setOnClickListener(vv -> f.selectMoonZodiac(activity, vv));

        imageSunRiseSet.setOnClickListener(vv -> f.selectSunRiseSet(activity, vv));

        imageSunZodiac.setOnClickListener(vv -> f.selectSunZodiac(activity, vv));

        prevButton = view.findViewById(R.id.prev);
        nextButton = view.findViewById(R.id.next);

        prevButton.setPadding(0, 0, 0, 0);
        nextButton.setPadding(0, 0, 0, 0);

        // Only the icons and arrows are included; the back button stays clickable during reloads.
        clickableViews = new View[] {
            imageMoonIllumination,
            imageMoonRiseSet,
            imageMoonZodiac,
            imageSunRiseSet,
            imageSunZodiac,
            prevButton,
            nextButton,
        };

        prevButton.setOnClickListener(vv -> f.goPreviousMonth(activity, vv));

        nextButton.setOnClickListener(vv -> f.goNextMonth(activity, vv));

        // goToday receives the back button as its view and fades it out.
        backButton.setOnClickListener(vv -> f.goToday(activity, vv));

        nameText = view.findViewById(R.id.name);
        lonText = view.findViewById(R.id.lon);
        latText = view.findViewById(R.id.lat);

        TextView mon = view.findViewById(R.id.mon);
        TextView tue = view.findViewById(R.id.tue);
        TextView wed = view.findViewById(R.id.wed);
        TextView th = view.findViewById(R.id.th);
        TextView fr = view.findViewById(R.id.fr);
        TextView sat = view.findViewById(R.id.sat);
        TextView sun = view.findViewById(R.id.sun);

        // The offset is in milliseconds and is taken for the current moment.
        long t = SunCalc.currentUtcSeconds();

        // Subtracting the offset from a UTC noon gives a moment whose local time is noon, so each
        // formatted weekday name matches the intended day in the local zone.
        int timeZone = TimeZone.getDefault().getOffset(t * 1000);

        // From 1 to 7 January 2018 at noon UTC. Monday to Sunday.
        long firstMonday = 1514808000000L;

        long dayMillis = 1000L * 86400L;

        // With setting 0, the views mon to sun get Monday to Sunday. Otherwise each view gets the
        // name of the day before its own, so mon shows Sunday (firstMonday plus six days) and tue
        // shows Monday.
        if (AppSettings.getFirstDay(context) == 0) {

            mon.setText(SunCalc.formatDate("EEE", new Date(firstMonday - timeZone), AppSettings.getLocale(context)));
            tue.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis - timeZone), AppSettings.getLocale(context)));
            wed.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 2 - timeZone), AppSettings.getLocale(context)));
            th.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 3 - timeZone), AppSettings.getLocale(context)));
            fr.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 4 - timeZone), AppSettings.getLocale(context)));
            sat.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 5 - timeZone), AppSettings.getLocale(context)));
            sun.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 6 - timeZone), AppSettings.getLocale(context)));

        } else {

            tue.setText(SunCalc.formatDate("EEE", new Date(firstMonday - timeZone), AppSettings.getLocale(context)));
            wed.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis - timeZone), AppSettings.getLocale(context)));
            th.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 2 - timeZone), AppSettings.getLocale(context)));
            fr.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 3 - timeZone), AppSettings.getLocale(context)));
            sat.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 4 - timeZone), AppSettings.getLocale(context)));
            sun.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 5 - timeZone), AppSettings.getLocale(context)));
            mon.setText(SunCalc.formatDate("EEE", new Date(firstMonday + dayMillis * 6 - timeZone), AppSettings.getLocale(context)));
        }

        // For detecting gestures.
        listView.setOnTouchListener(new SwipeTouchListener(getActivity()) {

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                // Swipes reuse the arrow handlers through performClick: a left swipe goes forward
                // a month and a right swipe goes back.
                nextButton.performClick();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                prevButton.performClick();
            }
        });

        // Seven columns, one per weekday; buildMonthDays returns a whole number of weeks.
        listView.setLayoutManager(new GridLayoutManager(context, 7));
        listView.setItemAnimator(new DefaultItemAnimator());

        // Create an empty adapter we will use to display the loaded data.
        ArrayList<DayItem> dayItems = new ArrayList<>();

        // getString needs the fragment attached, so the names load here. Their order must stay the
        // same as zodiacIcons.
        zodiacNames = new String[] {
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
            getString(R.string.ophiuchus),
        };

        // The list stays hidden behind the spinner until the first bindCalendarData reveals it.
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        // The second argument is true only for the two rise-and-set modes, the same rule
        // bindCalendarData uses.
        listView.setAdapter(new DayAdapter(this,
            viewMode == 1 || viewMode == 3, dayItems, true));

        return view;
    }
    
    /**
     * Starts the arrow animations, then, if the fragment is still added, the first data load
     * through refreshMoonData.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prevButton.setPadding(0, 0, 0, 0);
        nextButton.setPadding(0, 0, 0, 0);

        // An array lets each lambda reach a callback through a slot filled after the lambda is
        // created, which a local variable initializer cannot do for itself.
        ViewAnimator.Callback[] tics = new ViewAnimator.Callback[2];
        final CalendarFragment f = this;
        tics[0] = () -> f.animatePrevArrow(tics);
        tics[1] = () -> f.animateNextArrow(tics);
        // Each animate method passes fadeSlideAway the callback at its own index, the same one
        // that just invoked it.
        tics[0].run();
        tics[1].run();

        // Only the data load is skipped when the fragment is not added; the arrow animations have
        // already started.
        if (!isAdded()) {
            return;
        }

        final Runnable onPreExecute = () -> f.refreshMoonData();
        AppUtils.runInBackground(getActivity(), () -> {}, onPreExecute);
    }

    // Animate the previous and next arrows.
    private void animatePrevArrow(ViewAnimator.Callback[] callbacks) {
        // The previous arrow moves by 50 and the next arrow by -50, in opposite directions.
        ViewAnimator.fadeSlideAway(prevButton, 50, null, callbacks[0]);
    }

    private void animateNextArrow(ViewAnimator.Callback[] callbacks) {
        ViewAnimator.fadeSlideAway(nextButton, -50, null, callbacks[1]);
    }

    // Refresh the current calendar view.
    private void refreshMoonData() {
        // Used for the first load. Besides the reload, it makes the options menu and the tab icons
        // visible. Any exception is only logged, which leaves the list hidden behind the spinner.
        try {
            Context context = getContext();
            double current_lng = AppSettings.getLongitude(context);
            double current_lat = AppSettings.getLatitude(context);

            getViewController().setOptionsMenuVisible(true);
            getViewController().setTabIconsVisible(true);

            updateIconsAndPrepare(current_lng, current_lat);

        } catch (Exception e) {
            Log.e("quaveRenCodeCF", "Error refreshing view!");
        }
    }

    /**
     * Animates the mode icons, and clears refreshPending when ViewAnimator reports that the
     * animation is done.
     */
    private void finishIconAnimation() {
        try {
            final CalendarFragment f = this;
            ViewAnimator.animateViews(iconViews, () -> {
                f.clearRefreshPending();
            });
        } catch (Exception e) {
            Log.e("quaveRenCodeCF", "CF515 " + e.getMessage());
        }
    }

    private void clearRefreshPending() {
        refreshPending = false;
    }

    /**
     * The reload path for mode and month changes. It differs from refreshMoonData only in leaving
     * the menu and tab icons alone.
     */
    private void refreshCalendarView() {
        try {
            Context context = getContext();
            double current_lng = AppSettings.getLongitude(context);
            double current_lat = AppSettings.getLatitude(context);

            updateIconsAndPrepare(current_lng, current_lat);

        } catch (Exception e) {
            Log.e("quaveRenCodeCF", "Error refreshing view!");
        }
    }

    /**
     * Last step of a reload: the spinner goes away and the list is revealed with the circular
     * animation.
     */
    private void revealList() {
        progressView.setVisibility(View.INVISIBLE);
        revealView(listView);
    }

    // Show the prepared calendar data.
    private void bindCalendarData(String dateTimeStr, boolean isDisplayedMonthNameItalic,
            ArrayList dayItems, boolean isListSquare, boolean isCurrentMonth, long currentTime,
            Activity activity, String nameStr, String lonStr, String latStr) {
        // Runs as the second task scheduled by prepareCalendarData, with values computed there, so
        // it only sets views.
        try {
            // This return, like the isAdded return below, also skips re-enabling the controls at
            // the end of the method.
            if (isDetached()) return;

            dateTimeText.setText(dateTimeStr);

            if (isDisplayedMonthNameItalic) {
                dateTimeText.setTypeface(null, Typeface.NORMAL);
            }

            // Create a new adapter to specify the new state of the calendar.
            listView.setAdapter(new DayAdapter(this,
                viewMode == 1 || viewMode == 3,
                dayItems, isListSquare));

            if (!isAdded()) {
                return;
            }

            // The back button is hidden on the current month. Otherwise, if the current time is
            // later than displayedTime, an earlier month is shown and backText gets U+21B7; if
            // not, it gets U+21B6.
            if (isCurrentMonth) {
                hideView(backButton);
            } else {
                if (currentTime > displayedTime) {
                    backText.setText("\u21B7");
                } else {
                    backText.setText("\u21B6");
                }

                revealView(backButton);
            }

            // The list is revealed in a later task, after the new adapter is set.
            final Runnable onPostExecute = () -> revealList();
            AppUtils.runInBackground(activity, () -> {
            }, onPostExecute);

            nameText.setText(nameStr);
            lonText.setText(lonStr);
            latText.setText(latStr);

        } catch (Exception e) {
            Log.e("quaveRenCodeCF", "Setting the sun variables error!");
        }

        // Placed outside the try, so an exception while binding still re-enables the controls.
        setViewsClickable(clickableViews, true);
    }

    // Compute the days of the displayed month for the selected mode.
    private void prepareCalendarData(Context context, double current_lng, double current_lat,
            Activity activity) {
        // Does the work in the first task of updateIconsAndPrepare. It passes the results to
        // bindCalendarData as the second task of another runInBackground call.
        try {
            long currentTime = SunCalc.currentUtcSeconds();

            // Zero, from resetDisplayedTime or a first launch, means show the current month.
            if (displayedTime == 0) {
                displayedTime = currentTime;
            }

            // Abbreviated month and year without a day. The same flags and normalization are
            // applied to the current time below, so the two strings can be compared.
            String dateTimeStr = AppSettings.normalizePolishChars(DateUtils.formatDateTime(context,
                displayedTime * 1000, DateUtils.FORMAT_ABBREV_MONTH
                | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));

            boolean isDisplayedMonthNameItalic = AppSettings.isTypefaceConfigured(context);
            String currentDateTimeStr = DateUtils.formatDateTime(context,
                currentTime * 1000, DateUtils.FORMAT_ABBREV_MONTH
                | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);

            currentDateTimeStr = AppSettings.normalizePolishChars(currentDateTimeStr);

            // Both strings use the same format flags and normalizePolishChars, so equal strings mean the
            // displayed time falls in the current month and year.
            boolean isCurrentMonth = currentDateTimeStr.equals(dateTimeStr);

            // Grid of whole weeks around the displayed month; each cell holds the epoch seconds of
            // a local noon.
            ArrayList dayItems = buildMonthDays(displayedTime, currentTime);

            // Cells are square in the three moon modes and non-square in the two sun modes.
            boolean isListSquare = true;

            // Only modes 0 to 4 add data; any other viewMode leaves the cells with day numbers
            // only.
            switch(viewMode) {

                case 0: {
                    isListSquare = true;
                    fillMoonPhaseDays(context, dayItems);
                    break;
                }

                case 2: {
                    isListSquare = true;
                    fillMoonZodiacDays(context, dayItems);
                    break;
                }

                case 1: {
                    isListSquare = true;
                    fillMoonRiseSetDays(dayItems, current_lng, current_lat);
                    break;
                }

                case 4: {
                    isListSquare = false;
                    fillSunZodiacDays(context, dayItems);
                    break;
                }

                case 3: {
                    isListSquare = false;
                    fillSunRiseSetDays(dayItems, current_lng, current_lat);
                    break;
                }
            }

            String nameStr = AppSettings.getLocationName(context);
            // Two decimals in the default locale, so the decimal separator follows the device.
            String lonStr = String.format(Locale.getDefault(), "%.2f", current_lng);
            String latStr = String.format(Locale.getDefault(), "%.2f", current_lat);
            // Effectively final copies for the lambda below.
            ArrayList dayItemsFinal = dayItems;
            long currentTimeFinal = currentTime;
            boolean isListSquareFinal = isListSquare;
            final Runnable onPostExecute = () -> bindCalendarData(dateTimeStr,
                    isDisplayedMonthNameItalic, dayItemsFinal, isListSquareFinal, isCurrentMonth,
                    currentTimeFinal, activity, nameStr, lonStr, latStr);
            AppUtils.runInBackground(activity, () -> {}, onPostExecute);

        } catch (Exception e) {
            Log.e("quaveRenCodeCF", "Preparing the sun variables error!");
        }
    }

    // Refresh the current calendar view.
    private void reloadCalendar() {

        // The controls are turned off before the isAdded check and are turned back on only in
        // bindCalendarData.
        setViewsClickable(clickableViews, false);

        if (!isAdded()) {
            return;
        }

        // refreshCalendarView is the second task, after an empty first one.
        final Runnable onPreExecute = () -> refreshCalendarView();
        AppUtils.runInBackground(getActivity(), () -> {}, onPreExecute);
    }

    // Highlight the icon of the selected mode and prepare the calendar data.
    private void updateIconsAndPrepare(double current_lng, double current_lat) {
        // The context and activity are read here and passed on, so prepareCalendarData and
        // bindCalendarData use the same pair.
        Context context = getContext();
        Activity activity = getActivity();

        if (context == null || activity == null) {
            return;
        }

        // The icon at index viewMode gets the light color and the others get the faded one; this
        // depends on iconViews following the mode numbers.
        for (int i = 0; i < iconViews.length; i++) {

            if (i == viewMode) {
                iconViews[i].setColorFilter(getResources().getColor(R.color.colorTextLight));
            } else {
                iconViews[i].setColorFilter(getResources().getColor(R.color.colorTextLightFade2));
            }
        }

        final Runnable onPreExecute = () -> prepareCalendarData(context, current_lng, current_lat,
                activity);
        // prepareCalendarData is the first task and no second task is given; prepareCalendarData
        // schedules its own follow-up.
        AppUtils.runInBackground(activity, onPreExecute, null);
    }

    // Fill the calendar with MoonPhase data.
    private void fillMoonPhaseDays(Context context, ArrayList dayItems) {

        // Sets an icon and a label on every cell. A principal phase is named only on the calendar
        // day it happens; other days show the illumination percentage.
        for (DayItem dayItem : (ArrayList<DayItem>) dayItems) {
            dayItem.isSouthern = southernHemisphere;

            long timeForDay = dayItem.time;
            double illumination;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 9;

            // Eight phase times around the day. The checks below treat indices 0 and 4 as new
            // moons, 1 and 5 as first quarters, 2 and 6 as full moons, and 3 and 7 as last
            // quarters.
            long[] foundQuarters = SunCalc.moonPhaseTimes(timeForDay, 8);

            dayItem.icon = BitmapLoader.decodeResource(context.getResources(),
                    MoonFragment.getMoonImageId(timeForDay, foundQuarters), options);

            illumination = SunCalc.moonIllumination(timeForDay);

            // -------------------------------------------------------------
            // Near the full moon.
            if (illumination >= 0.94) {
                Date dayDate = new Date(timeForDay * 1000);
                Date dayPrevDate = new Date(foundQuarters[2] * 1000);
                Date dayNextDate = new Date(foundQuarters[6] * 1000);

                // A phase time counts for this cell only if it lies within 86400 s of the cell's
                // noon and has the same day of the month. The 24 h limit keeps a matching day
                // number from another month from counting.
                if (   (Math.abs(foundQuarters[2] - timeForDay) < 86400L
                        && dayDate.getDate() == dayPrevDate.getDate())
                        || (Math.abs(foundQuarters[6] - timeForDay) < 86400L
                        && dayDate.getDate() == dayNextDate.getDate())) {
                    dayItem.label =
                        context.getResources().getString(R.string.full_moon);

                    dayItem.isHighlighted = true;
                } else {
                    // floor keeps a day that is not full from showing 100%: an illumination of
                    // 0.996 prints 99%.
                    String percent = String.format(Locale.getDefault(), "%.0f%%", (float) Math.floor(illumination * 100));
                    dayItem.label = percent;
                }
            }

            // -------------------------------------------------------------
            // Near the new moon.
            else if (illumination <= 0.06) {
                Date dayDate = new Date(timeForDay * 1000);
                Date dayPrevDate = new Date(foundQuarters[0] * 1000);
                Date dayNextDate = new Date(foundQuarters[4] * 1000);

                if (   (Math.abs(foundQuarters[0] - timeForDay) < 86400L
                        && dayDate.getDate() == dayPrevDate.getDate())
                        || (Math.abs(foundQuarters[4] - timeForDay) < 86400L
                        && dayDate.getDate() == dayNextDate.getDate())) {
                    dayItem.label = context.getResources().getString(R.string.new_moon);

                    dayItem.isHighlighted = true;
                } else {
                    // ceil keeps a day that is not new from showing 0%: an illumination of 0.003
                    // prints 1%.
                    String percent = String.format(Locale.getDefault(), "%.0f%%", (float) Math.ceil(illumination * 100));
                    dayItem.label = percent;
                }
            }

            // -------------------------------------------------------------
            // Quadratures. 50%.
            else if (illumination >= 0.4
                    && illumination <= 0.6) {

                // Between 40% and 60% a day may hold either quarter, so first-quarter times are
                // tried first and last-quarter times after.
                Date dayDate = new Date(timeForDay * 1000);
                Date dayPrevDate = new Date(foundQuarters[1] * 1000);
                Date dayNextDate = new Date(foundQuarters[5] * 1000);

                if (   (Math.abs(foundQuarters[1] - timeForDay) < 86400L
                        && dayDate.getDate() == dayPrevDate.getDate())
                        || (Math.abs(foundQuarters[5] - timeForDay) < 86400L
                        && dayDate.getDate() == dayNextDate.getDate())) {

                    dayItem.label =
                        context.getResources().getString(R.string.first_quarter);

                    dayItem.isHighlighted = true;
                } else {
                    dayPrevDate = new Date(foundQuarters[3] * 1000);
                    dayNextDate = new Date(foundQuarters[7] * 1000);
                    if (   (Math.abs(foundQuarters[3] - timeForDay) < 86400L
                            && dayDate.getDate() == dayPrevDate.getDate())
                            || (Math.abs(foundQuarters[7] - timeForDay) < 86400L
                            && dayDate.getDate() == dayNextDate.getDate())) {

                        dayItem.label = context.getResources().getString(R.string.last_quarter);
                        dayItem.isHighlighted = true;

                    } else {
                        // Plain rounding here: an illumination of 0.556 prints 56%.
                        String percent = String.format(Locale.getDefault(), "%.0f%%",
                            (float) Math.round(illumination * 100));
                        dayItem.label = percent;
                    }
                }
            } else {
                // Illumination above 6% and below 40%, or above 60% and below 94%, shows only the
                // rounded percentage.
                String percent = String.format(Locale.getDefault(), "%.0f%%",
                                            (float) Math.round(illumination * 100));
                dayItem.label = percent;
            }
        }
    }

    // Fill the calendar with MoonRiseSet data.
    private void fillMoonRiseSetDays(ArrayList dayItems, double current_lng, double current_lat) {
        // Takes its context from getContext instead of a parameter, and changes nothing when that
        // is null.
        Context context = getContext();

        if (context == null) {
            return;
        }

        // With a 12-hour clock the absence text gets an extra line break and a space; with a
        // 24-hour clock it gets nothing.
        String separator = DateFormat.is24HourFormat(context) ? "" : "\n ";

        for (DayItem dayItem : (ArrayList<DayItem>) dayItems) {

            long timeForDay = dayItem.time;
            String moonRiseText = getString(R.string.absence) + separator;
            String moonSetText = getString(R.string.absence) + separator;

            // Entries are read in list order and a later match overwrites an earlier one, so the
            // last rise and the last set are shown. If neither is found, the absence text stays.
            ArrayList<SunCalc.AstroEntry> moonData = SunCalc.findMoonEvents(timeForDay, current_lng, current_lat);

            for (SunCalc.AstroEntry entry : moonData) {
                if (entry.isIncreasing) {
                    // A rising entry becomes the up-arrow text. A falling entry that is not a
                    // meridian pass becomes the down-arrow text.
                    moonRiseText = "\u2191" + String.format(Locale.getDefault(), "%s", SunCalc.formatClockTime(context, entry.time));
                } else if (!entry.isMeridian) {
                    moonSetText = "\u2193" + String.format(Locale.getDefault(), "%s", SunCalc.formatClockTime(context, entry.time));
                }
            }

            dayItem.upperText = moonRiseText;
            dayItem.lowerText = moonSetText;
        }

        // Look for perigee and apogee moons.
        long dayPrevDate = ((DayItem) dayItems.get(0)).time;
        // The search bounds run from the first cell's noon to the last cell's noon. buildMonthDays
        // returns at least 28 cells, so the list is never empty here.
        long dayNextDate = ((DayItem) dayItems.get(dayItems.size() - 1)).time;

        // Steps through the days, asking for the perigee (phase 0) from dayDate. When the perigee
        // lies ahead, dayDate jumps to one day past it and the loop step adds another day. For
        // example, a perigee 3 days ahead makes the next query start 5 days on, so the same
        // perigee is not found twice.
        for (long dayDate = dayPrevDate; dayDate < dayNextDate; dayDate += 86400L) {
            long perigee = SunCalc.computeApsisTime(dayDate, 0);

            // In case the perigee is in this month.
            if (dayPrevDate < perigee && perigee < dayNextDate) {

                for (DayItem dayItem : (ArrayList<DayItem>) dayItems) {
                    // The first cell within 24 h of the event and on the same day of the month
                    // gets the label, and break stops after that one cell. Rise and set stay in
                    // upperText and lowerText.
                    if (   Math.abs(perigee - dayItem.time) <= 86400L
                            && new Date(perigee * 1000).getDate()
                            == new Date(dayItem.time * 1000).getDate()) {

                        dayItem.label = getString(R.string.perigee);
                        dayItem.isHighlighted = true;
                        break;
                    }
                }
            }

            if (perigee > dayDate)
            {
                dayDate = perigee + 86400L;
            }
        }

        for (long dayDate = dayPrevDate; dayDate < dayNextDate; dayDate += 86400L) {
            // Same search with phase 0.5 for the apogee. Running second, it would overwrite a
            // perigee label on the same cell.
            long apogee = SunCalc.computeApsisTime(dayDate, 0.5);

            // In case the apogee is in this month.
            if (dayPrevDate < apogee && apogee < dayNextDate) {

                for (DayItem dayItem : (ArrayList<DayItem>) dayItems) {
                    if (   Math.abs(apogee - dayItem.time) <= 86400L
                            && new Date(apogee * 1000).getDate()
                            == new Date(dayItem.time * 1000).getDate()) {

                        dayItem.label = getString(R.string.apogee);
                        dayItem.isHighlighted = true;
                        break;
                    }
                }
            }

            if (apogee > dayDate)
            {
                dayDate = apogee + 86400L;
            }
        }
    }

    // Fill the calendar with MoonZodiac data.
    private void fillMoonZodiacDays(Context context, ArrayList dayItems) {

        // Each cell gets the moon's sign at the cell's time, as a name and a tinted icon.
        for (DayItem dayItem : (ArrayList<DayItem>) dayItems) {

            long timeForDay = dayItem.time;
            String zodiacStr;
            int zodiacOrdinal;
            Bitmap icon;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;

            zodiacOrdinal = SunCalc.moonSignIndex(context, timeForDay);
            // Clamps the index into 0..12, or 0..1 before the names are loaded. An out-of-range
            // result shows the nearest end sign instead of throwing: 13 becomes 12 and -1 becomes
            // 0.
            zodiacOrdinal = Math.min(zodiacOrdinal, zodiacNames.length - 1);
            zodiacOrdinal = Math.max(zodiacOrdinal, 0);
            zodiacStr = zodiacNames[zodiacOrdinal];

            // Tinted with the same faded color used for inactive mode icons.
            icon = BitmapUtil.loadTintedIcon(context, zodiacIcons[zodiacOrdinal], R.color.colorTextLightFade2);

            dayItem.icon = icon;
            dayItem.label = zodiacStr;
            dayItem.iconPadding = 7;
        }
    }

    // Fill the calendar with SunRiseSet data.
    private void fillSunRiseSetDays(ArrayList dayItems, double current_lng, double current_lat) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        // Same 12-hour padding rule as in moon rise and set mode.
        String separator = DateFormat.is24HourFormat(context) ? "" : "\n ";

        for (DayItem dayItem : (ArrayList<DayItem>) dayItems) {

            long timeForDay = dayItem.time;

            // Noon of the day, corrected by the local time zone offset.
            double days = SunCalc.daysSinceSunRef(timeForDay);
            // Removes the fractional day from daysSinceSunRef (as seconds), adds 43200 for half a
            // day, subtracts the zone offset in seconds and adds one day. Each result below has
            // that day taken off again. For example, a fraction of 0.25 and an offset of +3600 s
            // give timeForDay - 21600 + 43200 - 3600 + 86400.
            long timeForNoon = timeForDay
                - (long) (86400 * (days - (double) (long) days))
                + 43200
                - TimeZone.getDefault().getOffset(timeForDay * 1000) / 1000
                + 86400L;

            long[] sunrise_sunset = SunCalc.riseAndSetTimes(timeForNoon, current_lat, current_lng);

            String sunRiseText = "\u2191" + String.format(Locale.getDefault(), "%s",
                SunCalc.formatClockTime(context, sunrise_sunset[0] - 86400));
            String sunSetText = "\u2193" + String.format(Locale.getDefault(), "%s",
                SunCalc.formatClockTime(context, sunrise_sunset[1] - 86400));

            // Equal rise and set times count as no rise or set: both texts become the absence
            // placeholder and the cell is highlighted. The span below is then 0 and prints " 0h
            // 0m".
            if (sunrise_sunset[0] == sunrise_sunset[1]) {
                sunRiseText = getString(R.string.absence) + separator;
                sunSetText = getString(R.string.absence) + separator;
                dayItem.isHighlighted = true;
            }

            // The two 86400 s shifts cancel, and the absolute difference is the daylight length in
            // seconds.
            long timeSpan = sunrise_sunset[0] - 86400 - (sunrise_sunset[1] - 86400);

            if (timeSpan < 0) {
                timeSpan = -timeSpan;
            }

            // Example: 45000 s is 12.5 h and prints as "12h 30m". %2d pads single digits with a
            // space.
            // Rounded to whole minutes first, so 12h 59m 45s gives 13h 0m, not 12h 60m.
            double timeSpanFraction = Math.round(timeSpan / 60.0) / 60.0;
            String daylightStr = String.format(Locale.getDefault(), "%2dh %2dm",
                    (int) timeSpanFraction,
                        (int) Math.abs(Math.round((timeSpanFraction - Math.floor(timeSpanFraction))
                            * 60.0)));

            dayItem.upperText = sunRiseText;
            dayItem.lowerText = sunSetText;
            dayItem.label = daylightStr;
        }
    }

    // Fill the calendar with SunZodiac data.
    private void fillSunZodiacDays(Context context, ArrayList dayItems) {

        // Same as the moon sign fill, but with sunSignIndex and no BitmapFactory options.
        for (DayItem dayItem : (ArrayList<DayItem>) dayItems) {

            long timeForDay = dayItem.time;
            String zodiacStr;
            int zodiacOrdinal;
            Bitmap icon;

            // Renders the correct zodiac icon.
            zodiacOrdinal = SunCalc.sunSignIndex(context, timeForDay);
            // Same clamp as in moon sign mode, so the index stays valid for both zodiacNames and
            // zodiacIcons.
            zodiacOrdinal = Math.min(zodiacOrdinal, zodiacNames.length - 1);
            zodiacOrdinal = Math.max(zodiacOrdinal, 0);
            zodiacStr = zodiacNames[zodiacOrdinal];

            icon = BitmapUtil.loadTintedIcon(context, zodiacIcons[zodiacOrdinal], R.color.colorTextLightFade2);

            dayItem.icon = icon;
            dayItem.label = zodiacStr;
            dayItem.iconPadding = 7;
        }
    }

    // Reveal a view with a circular animation.
    private void revealView(final View view) {
        // Creates the animator at once but starts it in the second task of runInBackground. It
        // starts only if the view is not yet visible, so a call on a view already shown does
        // nothing.
        try {
            if (isDetached()) {
                return;
            }

            // Get the center for the clipping circle.
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;

            // Get the final radius for the clipping circle.
            // Pythagoras theorem.
            final float r = (float) Math.hypot(cx, cy);

            // The radius is half the diagonal, so the circle reaches the corners. A 200 by 100
            // view gives the centre (100, 50) and r of about 111.8.
            final Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy,  0, r);

            final Runnable onAction = () -> {
                try {
                    if (view.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    // Make the view visible and start the reveal animation.
                    view.setVisibility(View.VISIBLE);

                    anim.setDuration(200);
                    anim.start();
                } catch (Exception e) {
                    AppUtils.logError(e, "quaveRenCodeCF", "534");
                }
            };
            AppUtils.runInBackground(getActivity(), () -> {
            }, onAction);

        } catch (Exception e) {
            // If building the animator fails, the view is made visible without animation.
            AppUtils.logError(e, "quaveRenCodeCF", "542");

            if (view != null) {
                if (view.getVisibility() == View.VISIBLE) {
                    return;
                }

                // Make the view visible.
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hide a view with a circular animation.
    private void hideView(final View view) {
        // Mirror of revealView with the radius running from r down to 0. The view is set to GONE
        // inside the delayed task, and a view that is already GONE is left alone.
        try {
            if (isDetached()) {
                return;
            }

            // Get the center for the clipping circle.
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;

            // Get the initial radius for the clipping circle.
            // Pythagoras theorem.
            final float r = (float) Math.hypot(cx, cy);

            final Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, r,  0);

            final Runnable onAction = () -> {
                try {
                    if (view.getVisibility() == View.GONE) {
                        return;
                    }

                    view.setVisibility(View.GONE);
                    anim.setDuration(200);
                    anim.start();
                } catch (Exception e) {
                    AppUtils.logError(e, "quaveRenCodeCF", "568");
                }
            };
            AppUtils.runInBackground(getActivity(), () -> {
            }, onAction);

        } catch (Exception e) {
            // Fallback without animation: the view is simply set to GONE.
            AppUtils.logError(e, "quaveRenCodeCF", "576");

            if (view.getVisibility() == View.GONE) {
                return;
            }

            view.setVisibility(View.GONE);
        }
    }

    /**
     * Static accessors let other code in the package reach the arrows of a given instance.
     */
    static TextView getNextButton(CalendarFragment instance) {
        return instance.nextButton;
    }

    static TextView getPrevButton(CalendarFragment instance) {
        return instance.prevButton;
    }

    /**
     * Makes the next prepareCalendarData show the current month.
     */
    public static void resetDisplayedTime() {
        displayedTime = 0;
    }

    // Return a new arraylist which will be used for filling days for the calendar.
    private ArrayList buildMonthDays(long displayedTime, long currentTime) {
        // Builds whole weeks, from the week holding the 1st to the week holding the last day.
        // Cells outside the month are kept and marked with isInMonth false.
        ArrayList dayItems = new ArrayList<>();

        Date currentDate = new Date(currentTime * 1000);
        Date displayDate = new Date(displayedTime * 1000);

        int targetMonth = displayDate.getMonth();
        int targetYear = displayDate.getYear() + 1900;

        // Local noon of the 1st. Steps of 86400 s stay inside the right calendar day even when a
        // daylight saving change moves the clock by an hour.
        Calendar calendar = new GregorianCalendar(targetYear, targetMonth, 1, 12, 0, 0);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Number of cells before the 1st. DAY_OF_WEEK runs from Sunday 1 to Saturday 7. With
        // weekStart 0, a month starting on Monday gives (2 + 5) % 7 = 0 and one starting on Sunday
        // gives 6. With weekStart 1, Sunday gives 0 and Monday gives 1.
        int monthStartDayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5 + weekStart) % 7;
        // Rounds up to full weeks. A 31-day month with offset 5 needs ceil(36 / 7) = 6 rows, which
        // is 42 cells; a 28-day month with offset 0 needs 28 cells.
        int squares = (int) Math.ceil((daysInMonth + monthStartDayOfWeek) * 1.0 / 7) * 7;

        long epochStart = calendar.getTimeInMillis() / 1000L
            - monthStartDayOfWeek * 86400; // Minus the offset.
        // The end is exclusive, so the loop makes exactly squares cells.
        long epochEnd = epochStart + squares * 86400L;

        for (long dayStart = epochStart; dayStart < epochEnd; dayStart += 86400L) {

            DayItem dayItem = new DayItem();

            dayItem.dayText = String.format(Locale.getDefault(), "%d",
                    new Date(dayStart * 1000).getDate());

            dayItem.time = dayStart;

            Date dayDate = new Date(dayStart * 1000);

            // Look for the current day.
            if ((Math.abs(currentTime - dayStart) <= 86400L)
                    && currentDate.getDate() == dayDate.getDate()) {

                dayItem.isToday = true;
            }

            // Compared through the deprecated local-time month, like the other Date reads in this
            // class.
            dayItem.isInMonth = targetMonth == dayDate.getMonth();

            // Add the day to this arraylist.
            dayItems.add(dayItem);
        }

        return dayItems;
    }
}
