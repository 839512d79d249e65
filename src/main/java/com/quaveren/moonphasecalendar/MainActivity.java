/*
 * Hosts the app's main screen: four tab icons and the options menu swap fragments into
 * frameContent through showFragment and commitFragment, which picks slide animations from a fixed
 * order of screens and then re-tints the tabs. Most work is handed to AppUtils.runInBackground as
 * a pair of tasks, a preparing step (often a sleep or a fragment constructor) and a follow-up.
 * onResume chooses the first-run configuration page or the home page, restarts location updates
 * and starts the consent-then-ads chain. Location fixes go through onLocationChanged to an address
 * service, whose LocationResultReceiver stores the place name and refreshes the current fragment.
 * The activity also implements BaseFragment.ViewController, so fragments ask it for pages, toolbar
 * arrows, dialogs, permissions and rewarded ads.
 */
package com.quaveren.moonphasecalendar;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.location.LocationManagerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.quaveren.moonphasecalendar.common.MyLocationModel;
import com.quaveren.moonphasecalendar.consent.ConsentEEA;
import com.quaveren.moonphasecalendar.services.FetchAddressIntentService;

import app.data.AppSettings;
import app.data.TimeOverride;

import ads.AdController;
import ads.AdProvider;
import ads.AppUtils;
import ads.ViewAnimator;

import consent.ConsentCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import alarm.ui.AlarmConfigFragment;
import alarm.ui.AlarmSetupFragment;
import alarm.ui.BaseFragment;
import alarm.ui.CalendarFragment;
import alarm.ui.ChangeDateTimeFragment;
import alarm.ui.ConfigurationFragment;
import alarm.ui.ConfigurationFragmentHelper;
import alarm.ui.InfoFragment;
import alarm.ui.MoonFragment;
import alarm.ui.RemoveAdFragment;
import alarm.ui.RoseFragment;
import ui.SunFragment;

import app.almanac.EventProvider;
import app.almanac.EventStore;
import app.almanac.MoonEvent;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BaseFragment.ViewController, AdController.AdStatusListener {

    /**
     * Log tag passed to every Log and AppUtils.logError call in this class.
     */
    public static String TAG = "acmeCodeMA";

    /**
     * Single ad controller for this activity; loadAds, startAdsAfterConsent and
     * loadAdsThenSchedule all initialize it with the same adLayout view.
     */
    private final AdController adManager = new AdController();

    /**
     * Moon, sun, calendar and compass icons, in that order; updateTabColors relies on this order
     * matching its own class array.
     */
    private ImageView[] tabIcons;

    /**
     * Fragment last passed to commitFragment; refreshCurrentFragment and
     * onRequestPermissionsResult forward to it only while it is added.
     */
    private BaseFragment currentFragment;

    private FrameLayout frameContent;

    private boolean suppressAnimation = false;

    /**
     * The one dialog this activity keeps track of; showDialog and showMessage dismiss the previous
     * one before replacing it, and onDetachedFromWindow dismisses it.
     */
    private AlertDialog dialog = null;

    private final MyLocationModel locationModel = new MyLocationModel();

    private Toolbar toolbar;

    /**
     * Place name read by loadLocationPref; an empty value makes onResume treat an empty fragment
     * manager as a first run.
     */
    private String lastLocation = "";

    /**
     * Menu kept from onCreateOptionsMenu; setMenuItemsVisible does nothing until it is set.
     */
    private Menu optionsMenu;

    /**
     * True from the start of initConsent until onConsentInitialized, so scheduleAdsIfReady cannot
     * start a second consent request in between.
     */
    private boolean consentPending = false;

    /**
     * Last value given to setIconsVisible; while false, the icon loop no longer invalidates the
     * options menu.
     */
    private boolean iconsVisible=true;

    /**
     * Static, so shared by all instances: onResume sets it and onPause clears it, and the icon
     * loop skips its animation while it is false.
     */
    private static boolean isInForeground = false;
    /**
     * Set in onCreate and cleared in onDestroy; ends animateIconsLoop and is reported by isReady.
     */
    private static boolean isRunning = false;

    /**
     * Fragments kept between visits and built on first use by their init methods; the other pages
     * are built anew each time they are shown.
     */
    private MoonFragment homeFragment = null;
    private BaseFragment locationFragment = null;
    private BaseFragment compassFragment = null;
    private BaseFragment calendarFragment = null;
    private BaseFragment removeAdFragment = null;

    /**
     * Counts consent callbacks since the consent menu item was chosen; handleConsentMenu ignores
     * the first one.
     */
    private int consentMenuClicks = 0;
    /**
     * Last visibility asked for through updateMenuState; onCreateOptionsMenu reapplies it when the
     * menu is rebuilt.
     */
    private boolean menuVisible = true;
    /**
     * Latest fix copied in onLocationChanged and sent to the address service together with
     * locationReceiver.
     */
    public Location location;
    public LocationResultReceiver locationReceiver;
    String action;
    Uri data;

    /**
     * Callbacks stored by requestNotificationPermission and run by onNotificationPermissionResult
     * once the system permission dialog returns.
     */
    private Runnable onEnabled = null;
    private Runnable onDisabled = null;

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which the Activity Result API requires; its result goes to onNotificationPermissionResult.
     */
    private final ActivityResultLauncher<String>
            permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    result -> onPermissionResult(this, result));

    private void showLocationFragment(boolean addToBackStack, boolean animate) { showFragment(locationFragment, addToBackStack, animate); }

    /**
     * Builds the configuration fragment once, with its Next button enabled, for the menu's
     * location entry.
     */
    private void initLocationFragmentWithNext() {
        if (locationFragment == null) { locationFragment = ConfigurationFragmentHelper.createFragment(this, true); }
        ConfigurationFragmentHelper.setButtonNextEnabled(locationFragment, true);
    }

    private void showLocationFragmentWithNext(boolean addToBackStack, boolean animate) { showFragment(locationFragment, addToBackStack, animate); }

    /**
     * onConsentFinished runs after a 7000 ms pause from onCreate.
     */
    private void scheduleConsentFlow() { AppUtils.runInBackground(this, () -> SystemClock.sleep(7000), this::onConsentFinished); }

    /**
     * Creates the moon fragment only once; later visits to the home page reuse the same instance.
     */
    private void initHomeFragment() { if (homeFragment == null) { homeFragment = new MoonFragment(); } }

    /**
     * Asks the Play age-signals service for the user's status; only the success listener is
     * attached, so a failed request just leaves the UI unchanged.
     */
    private void requestAgeSignals() {
        try {
            Log.d(TAG, "requestAgeSignals()");
            AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(this);
            AgeSignalsRequest ageSignalsRequest = AgeSignalsRequest.builder().build();
            ageSignalsManager.checkAgeSignals(ageSignalsRequest).addOnSuccessListener(this::onAgeSignalsResult);
        } catch (Exception e) { AppUtils.logError(e, TAG, "168"); }
    }

    private void showHomeFragment(boolean addToBackStack, boolean animate) { showFragment(homeFragment, addToBackStack, animate); }

    /**
     * Pairs a 500 ms sleep with updateTabColors, so the tint is set only after the new fragment
     * has been committed.
     */
    private void refreshTabIcons(ImageView[] tabIcons) { Runnable task = () -> updateTabColors(tabIcons); AppUtils.runInBackground(this, () -> SystemClock.sleep(500), task); }

    /**
     * Stores the requested visibility before applying it, so a menu that is rebuilt later gets the
     * same state.
     */
    private void updateMenuState(boolean visible) {
        try {
            menuVisible = visible;
            setMenuItemsVisible(visible);
        } catch (Exception e) { AppUtils.logError(e, TAG, "1027"); }
    }

    /**
     * The banner is cleaned up and visibility cleared before the controller is set up again.
     * showBanner then marks visibility active and shows the banner.
     */
    private void loadAds() {
        cleanupBanner();
        adManager.initialize(this, findViewById(R.id.adLayout));
        showBanner();
    }

    /**
     * The toolbar check makes this a no-op before onCreate has set up the view; the consentPending
     * check keeps a second initConsent from starting while one is running.
     */
    private void scheduleAdsIfReady() { if (toolbar != null && !consentPending) { AppUtils.runInBackground(this, this::initConsent, null); } }

    /**
     * The first callback after the consent menu item resets the counter only bumps it; a later
     * callback with required true reloads ads. For example, after a tap, callback one is ignored
     * and callback two with true runs loadAds.
     */
    private void handleConsentMenu(boolean required) {
        if (consentMenuClicks == 0) { consentMenuClicks++; }
        else {
            Log.d(TAG, "Consent menu run: " + required);
            if (required) { AppUtils.runInBackground(this, null, this::loadAds); }
        }
    }

    /**
     * Runs the endless animateIconsLoop as the background step; the empty follow-up is never
     * reached until the loop ends.
     */
    private void startIconAnimation(ImageView[] tabIcons) { AppUtils.runInBackground(this, () -> animateIconsLoop(tabIcons), () -> {}); }

    private void showConsentDialog(ConsentEEA consentManager) { consentManager.showConsent(this); }

    /**
     * Waits 500 ms before showing the consent form, with handleConsentMenu as the callback that
     * can reload ads afterwards.
     */
    private void openConsent() {
        ConsentCallback callback = this::handleConsentMenu;
        ConsentEEA consentManager = new ConsentEEA(this, callback);
        AppUtils.runInBackground(this, () -> SystemClock.sleep(500), () -> showConsentDialog(consentManager));
    }

    private void setMenuItemsVisible(boolean visible) {
        try {
            // onCreateOptionsMenu calls this too, so early calls before the menu exists are
            // dropped and reapplied there through menuVisible.
            if (optionsMenu == null) return;
            AppUtils.runInBackground(this, () -> {}, () -> setMenuVisibility(visible));
        } catch (Exception e) { Log.e(TAG, " " + e.getMessage()); }
    }

    /**
     * Refreshes only the fragment recorded by commitFragment, and only while it is attached,
     * because refresh on a detached fragment has no view to update.
     */
    private void refreshCurrentFragment() {
        try {
            Log.d(TAG, "onRefreshView");
            Fragment currentFragment = this.currentFragment;
            if (currentFragment != null && currentFragment.isAdded()) { this.currentFragment.refresh(); }
        } catch (Exception e) { Log.e(TAG, "Refresh error!"); }
    }

    private void initRemoveAdFragment() { if (removeAdFragment == null) { removeAdFragment = new RemoveAdFragment(); } }

    private void showRemoveAdFragment(boolean addToBackStack, boolean animate) { showFragment(removeAdFragment, addToBackStack, animate); }

    /**
     * Runs after every resume with the fragment list captured in onResume; picks the start page,
     * restarts location updates, reschedules stored events, and starts consent, ads and age
     * signals unless the info page is open.
     */
    private void checkFragmentsOnResume(List<Fragment> fragments) {
        try {

            AppSettings.applyLocale(this, false);

            // An empty list means nothing was restored, so a page must be chosen: the
            // configuration page when no place name is stored, otherwise the home page.
            if (fragments.isEmpty()) {
                if (lastLocation.isEmpty()) {
                    // While this is true, commitFragment passes forward = false, so the first-run
                    // page always uses the first slide pair. isFirstRun() reports this flag, and
                    // showHomePage clears it.
                    suppressAnimation = true;
                    AppSettings.setRefreshConfig(this, 3);
                    AppSettings.setTypeface(this, true);
                    showConfigPage(false, false);
                } else { showHomePage(false, false); }
            }
            // Paired with stopLocationTracking in onPause and onStop, so updates run only while
            // the activity is visible.
            startLocationTracking();
            EventStore.rescheduleAll(this, aBoolean -> {});

            boolean infoFragmentIsOpen = false;
            for (Fragment fragment : fragments) {
                if (fragment instanceof InfoFragment) {
                    infoFragmentIsOpen = true;
                    break;
                }
            }
            // While the info page is attached, neither the consent and ad chain nor the age check
            // start.
            if (!infoFragmentIsOpen) {
                scheduleAdsIfReady();
                requestAgeSignals();
            }

        } catch (Exception e) {
            Log.e(TAG, "MA231 " + e.getMessage());
            // Any failure above falls back to the configuration page so the screen is not left
            // empty.
            showConfigPage(false, false);
        }
    }

    private void returnToHome() {
        try {
            showHomePage(false, true);
        } catch (Exception e) { Log.e(TAG, "MA1224 " + e.getMessage()); }
    }

    private void initCompassFragment() {
        if (compassFragment == null) { compassFragment = new RoseFragment(); }
    }

    private void showCompassFragment(boolean addToBackStack, boolean animate) { showFragment(compassFragment, addToBackStack, animate); }

    private void startLocationUpdates() {
        try {
            locationModel.startLocationUpdates(this);
        } catch (Exception e) { Log.e(TAG, "MA 310: " + e.getLocalizedMessage());
        }
    }

    private void stopLocationUpdates() {
        try {
            locationModel.stopLocationUpdates(this);
        } catch (Exception e) {
            Log.e(TAG, "MA324: " + e.getLocalizedMessage());
        }
    }

    private void showFirstFragment(BaseFragment[] fragment, boolean addToBackStack, boolean animate) { showFragment(fragment[0], addToBackStack, animate); }

    private void showFirstFragmentAgain(BaseFragment[] fragment, boolean addToBackStack, boolean animate) { showFragment(fragment[0], addToBackStack, animate); }

    /**
     * Central entry for every page change; the animation direction flag is off during the
     * first-run flow.
     */
    private void showFragment(BaseFragment fragment, boolean addToBackStack, boolean animate) {
        try { commitFragment(fragment, addToBackStack, animate, !suppressAnimation);
        } catch (Exception e) {
            Log.e(TAG, "MA962 " + e.getMessage());
        }
    }

    private void onNavigationClick(View v) { onBackPressed(); }

    /**
     * Replaces the content frame with fragment, optionally on the back stack, and chooses
     * animations. With animate and forward both true, isForwardTransition decides between the
     * left-in and left-out pairs; animate false sets none.
     */
    private void commitFragment(BaseFragment fragment, boolean addToBackStack, boolean animate, boolean forward) {
        try {
            // The class's canonical name serves both as the fragment tag and as the back-stack
            // entry name.
            String tag = fragment.getClass().getCanonicalName();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                if (forward) {
                    if (isForwardTransition(fragment)) { transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_right_out);
                    } else { transaction.setCustomAnimations(R.anim.slide_left_out, R.anim.slide_right_out, R.anim.slide_left_in, R.anim.slide_right_in); }
                } else { transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_right_out); }
            }
            if (addToBackStack) { transaction.replace(R.id.frameContent, fragment, tag).addToBackStack(tag); }
            else { transaction.replace(R.id.frameContent, fragment, tag); }
            try {
                transaction.commit();
                // Runs the transaction at once, so the ad calls and the tab tint that follow see
                // the new fragment in place.
                manager.executePendingTransactions();
                // Opening the info page removes the banner; any other page asks the initialized
                // controller for an interstitial.
                if (fragment instanceof InfoFragment) { adManager.cleanupBanner(); }
                else if (adManager.isInitialized()) { adManager.loadInterstitialAd(false); }
            }
            catch (IllegalStateException e) { AppUtils.logError(e, TAG, "changeFragment went wrong 1078!"); }

            // Tinting and recording the current fragment also run when commit throws
            // IllegalStateException, because that exception is caught just above.
            refreshTabIcons(tabIcons);
            setCurrentFragment(fragment);
        } catch (Exception e) { Log.e(TAG, "MA1004 " + e.getMessage()); }
    }

    /**
     * Shows or hides the toolbar back arrow; when shown, the arrow behaves like the system back
     * key through onNavigationClick.
     */
    private void updateBackArrow(boolean hidden) {
        try {
            AppSettings.hideKeyboard(this);
            ActionBar actionBar = getSupportActionBar();
            if (hidden) {
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                }
            } else {
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                }
                // Set only in the shown branch; hiding the arrow leaves the previous listener in
                // place.
                toolbar.setNavigationOnClickListener(this::onNavigationClick);
            }
        } catch (Exception e) { AppUtils.logError(e, TAG, "685"); }
    }

    /**
     * Handles two intent extras holding event JSON: a firing alarm is parsed off the UI path and
     * handed to handleAlarm, and an old alarm is shown in a summary dialog.
     */
    private void restoreAlarmFromIntent() {
        String intentExtra = AppUtils.getIntentExtra(this, "com.quaveren.moonphasecalendar.MESSAGE.ALARM");
        if (intentExtra != null && !intentExtra.isEmpty()) {
            MoonEvent event = new MoonEvent();
            AppUtils.runInBackground(this, () -> {
                try { event.setJson(new JSONObject(intentExtra));
                } catch (Exception e) { AppUtils.logError(e, TAG, "241"); }
            }, () -> handleAlarm(event));
        }
        String oldAlarm = AppUtils.getIntentExtra(this, "com.quaveren.moonphasecalendar.MESSAGE.OLD.ALARM");
        if (oldAlarm != null && !oldAlarm.isEmpty()) {
            // The old-alarm dialog is built in the first task, and showOldAlarmDialog delays its
            // own show by 300 ms.
            MoonEvent event = new MoonEvent(); AppUtils.runInBackground(this, () -> showOldAlarmDialog(event, oldAlarm), () -> {});
        }
    }

    private void onNavigationBack(boolean toHome, View v) {
        // With toHome true, back goes to the home page. Otherwise it goes to the configuration
        // page.
        if (toHome) { showHomePage(false, true); }
        else { showConfigPage(false, true); }
    }

    /**
     * Walks the attached fragments from last to first and stops at the first BaseFragment. If none
     * is a BaseFragment the loop ends on index 0, so that fragment's class is returned; only an
     * empty list yields MoonFragment.class.
     */
    private Object currentFragmentClass() {
        Object cls;
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            Fragment fragment = null;
            for (int i = fragments.size() - 1; i >= 0; i--) {
                fragment = fragments.get(i);
                if (fragment instanceof BaseFragment) { break; }
            }
            if (fragment == null) { cls = MoonFragment.class; }
            else { cls = fragment.getClass(); }
        } catch (Exception e) { Log.e(TAG, "MA1298 " + e.getMessage());
            cls = MoonFragment.class;
        }
        return cls;
    }

    /**
     * Like updateBackArrow, but the arrow opens the home or the configuration page through
     * onNavigationBack instead of popping the back stack.
     */
    private void updateUpArrow(boolean hidden, boolean upGoesHome) {
        try {
            AppSettings.hideKeyboard(this);
            ActionBar actionBar = getSupportActionBar();
            if (hidden) {
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                }
            } else {
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                }
                toolbar.setNavigationOnClickListener(v -> onNavigationBack(upGoesHome, v));
            }
        } catch (Exception e) { AppUtils.logError(e, TAG, "582"); }
    }

    /**
     * Decides slide direction from each class's position in a fixed list; the same class counts as
     * forward. Classes not in the list keep index 9, so moving from an unknown page to SunFragment
     * (1) gives 1 >= 9, false, a backward slide.
     */
    private boolean isForwardTransition(Object newFragment) {
        boolean isForward;
        try {
            Object currentFragment = currentFragmentClass();
            if (currentFragment.equals(newFragment.getClass())) { isForward = true; }
            else {
                int currentIndex = 9;
                int newIndex = 9;
                // The settings class comes from ConfigurationFragmentHelper, so its rank sits
                // after ConfigurationFragment regardless of which class that is.
                Object settings = ConfigurationFragmentHelper.getFragmentClass(this);
                Object[] fragments = new Object[]{
                        MoonFragment.class,
                        SunFragment.class,
                        CalendarFragment.class,
                        RoseFragment.class,
                        ConfigurationFragment.class,
                        settings,
                        ChangeDateTimeFragment.class,
                        InfoFragment.class,
                        RemoveAdFragment.class};
                for (int i=0; i<9; i++) {
                    if (fragments[i].equals(newFragment.getClass())) { newIndex = i; }
                    if (fragments[i].equals(currentFragment)) { currentIndex = i; }
                }
                // Equal or higher rank slides forward: moving from CalendarFragment (2) to
                // RoseFragment (3) is forward, and back from 3 to 2 is not.
                isForward = newIndex>=currentIndex;
            }
        } catch (Exception e) {
            Log.e(TAG, "MA1220 " + e.getMessage() + Arrays.toString(e.getStackTrace()));
            // Any failure defaults to the forward slide.
            isForward = true;
        }
        return isForward;
    }

    /**
     * Hides or shows the tab icons and the options menu together; iconsVisible also controls menu
     * invalidation in the icon loop.
     */
    private void setIconsVisible(boolean visible) {
        iconsVisible = visible;
        try {
            setIconsVisibility(visible);
            setOptionsMenuVisible(visible);
        } catch (Exception e) { Log.e(TAG, "MA476 " + e.getMessage()); }
    }

    /**
     * Compares only the last attached fragment's exact class; an empty list makes get(-1) throw,
     * which is caught and read as false.
     */
    private boolean isTopFragment(Object cls) {
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            Fragment fragment = fragments.get(fragments.size() - 1);
            if (fragment.getClass().equals(cls)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    private void onConsentFinished() { AppUtils.promptRate(this); }

    /**
     * Cancels any pending snooze for the event before opening the alarm screen, then closes this
     * activity so the alarm screen stands alone.
     */
    private void handleAlarm(MoonEvent event) {
        if (event.isSnoozeActive()) { BootReceiver.cancelAlarmClockSnooze(this, event); }
        AlarmActivity.launchAlarmFromActivity(this, event);
        finish();
    }

    /**
     * Dialog button handler that closes the activity; used by the age-signals dialog.
     */
    private void onDialogOk(DialogInterface dialog, int which) { finish(); }

    /**
     * Shows the prepared builder and registers the result through showDialog so it replaces any
     * earlier dialog.
     */
    private void showDialogAfterDelay(AlertDialog.Builder builder) { showDialog(builder.show()); }

    /**
     * Only a user status equal to 3 triggers the dialog; a null result or any other status leaves
     * the app running.
     */
    private void onAgeSignalsResult(AgeSignalsResult result) {
        try {
            Log.d(TAG, "addOnSuccessListener(ageSignalsResult = " + result + " )");
            if (result == null) return;
            result.mostRecentApprovalDate();
            Integer userStatus = result.userStatus();
            if (userStatus != null && userStatus.equals(3)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.ageSignalNotPermitted) + " ;(")
                        .setPositiveButton(R.string.ok, this::onDialogOk)
                        .setCancelable(false);
                builder.create();
                showDialog(builder.show());
            }
        } catch (Exception e) { AppUtils.logError(e, TAG, "166"); }
    }

    /**
     * Parses the stored JSON into the event, cancels its snooze, then fills a copy of the alarm
     * list item with the provider's texts and icon. Nothing is shown when MoonEvent.createEvent
     * returns null.
     */
    private void showOldAlarmDialog(MoonEvent event, String oldAlarm) {
        try {
            event.setJson(new JSONObject(oldAlarm));
            BootReceiver.cancelAlarmClockSnooze(this, event);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.item_moon_alarm_frame, null);

            TextView labelText = view.findViewById(R.id.labelText);
            TextView descriptionText = view.findViewById(R.id.descriptionText);
            TextView line1 = view.findViewById(R.id.line1);
            TextView line2 = view.findViewById(R.id.line2);
            TextView footerText = view.findViewById(R.id.footerText);
            SwitchCompat activeMode = view.findViewById(R.id.activeSwitch);
            ImageView image = view.findViewById(R.id.image);

            // The on/off switch is hidden because this view is a read-only summary.
            activeMode.setVisibility(View.GONE);

            EventProvider provider = MoonEvent.createEvent(this, event);


            if (provider != null) {

                provider.updateAlert();

                labelText.setText(provider.getTitle());
                labelText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                labelText.setTextColor(getResources().getColor(R.color.colorWhite));

                descriptionText.setText(provider.getDescription());
                descriptionText.setTextColor(getResources().getColor(R.color.colorWhite));

                line1.setText(provider.getSummary());
                line1.setTextColor(getResources().getColor(R.color.colorWhite));

                // An inactive event shows the repeat label with the disabled text, for example
                // "Repeat: Disabled", in place of the provider's subtitle.
                if (!event.isActive()) {
                    line2.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.repeat), getString(R.string.disabled)));
                } else {
                    line2.setText(provider.getSubtitle());
                }
                line2.setTextColor(getResources().getColor(R.color.colorWhite));

                footerText.setText(provider.getTag());
                footerText.setTextColor(getResources().getColor(R.color.colorWhite));

                provider.setIcon(image);

                builder.setTitle(getString(R.string.advanced_alarms));
                builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {});
                builder.setView(view);
                // Shows the built dialog after a 300 ms pause through showDialogAfterDelay.
                AppUtils.runInBackground(this, () -> SystemClock.sleep(300), () -> showDialogAfterDelay(builder));
            }
        } catch (Exception e) { AppUtils.logError(e, TAG, "256"); }
    }

    /**
     * Tints the icon of the current page's class with the light text colour and the other three
     * grey; the class array order must match tabIcons.
     */
    private void updateTabColors(ImageView[] tabIcons) {
        try {
            Object currentFragment = currentFragmentClass();
            Object[] tabFragments = new Object[]{MoonFragment.class, SunFragment.class, CalendarFragment.class, RoseFragment.class};
            for (int i = 0; i < 4; i++) {
                if (tabFragments[i].equals(currentFragment)) {
                    tabIcons[i].setColorFilter(getResources().getColor(R.color.colorTextLight));
                } else {
                    tabIcons[i].setColorFilter(Color.GRAY);
                }
            }
        } catch (Exception e) { Log.e(TAG, "MA1287 " + e.getMessage()); }
    }

    /**
     * Loads the stored place name and, in the case the condition selects, consumes the stored
     * configuration version; a version of 0 switches automatic location on.
     */
    private void loadLocationPref() {
        try {
            lastLocation = AppSettings.getLocationName(this);
            if (lastLocation == null || !lastLocation.isEmpty()) {
                int confVersion = AppSettings.consumeConfVersion(this);
                if (confVersion == 0) {
                    AppSettings.setAutoLocation(this, true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "MA254: " + e.getLocalizedMessage());
        }

    }

    /**
     * Consent-success path: marks ad visibility active and initializes the controller without
     * forcing a banner, unlike loadAds.
     */
    private void startAdsAfterConsent() { AppSettings.setVisActive(getApplicationContext(), true); adManager.initialize(this, findViewById(R.id.adLayout)); }

    private void startFusedLocation() {
        try {
            locationModel.fusedLocationStart(this);
        } catch (Exception e) { AppUtils.logError(e, TAG, "316"); }
    }

    /**
     * Used after consent fails: initializes ads and calls scheduleAdsIfReady, which starts
     * initConsent again since consentPending is already false.
     */
    private void loadAdsThenSchedule() {
        adManager.initialize(this, findViewById(R.id.adLayout));
        scheduleAdsIfReady();
    }

    /**
     * Shows a short enabled or disabled toast, then runs whichever callback
     * requestNotificationPermission stored for that outcome; a null callback is skipped.
     */
    private void onNotificationPermissionResult(Boolean result) {
        try {
            if (!result) {
                Toast.makeText(this, getString(R.string.disabled), Toast.LENGTH_SHORT).show();
                Runnable onDisabled = this.onDisabled;
                if (onDisabled != null) {
                    onDisabled.run();
                }
            } else {
                Toast.makeText(this, getString(R.string.enabled), Toast.LENGTH_SHORT).show();
                Runnable onEnabled = this.onEnabled;
                if (onEnabled != null) {
                    onEnabled.run();

                }
            }
        } catch (Exception e) { AppUtils.logError(e, TAG, "1177"); }
    }

    /**
     * Clears consentPending first so later scheduling is possible. A false result retries after 30
     * s: loadAdsThenSchedule runs initConsent again, which waits another 1.3 s, so attempts repeat
     * about every 31.3 s until one succeeds.
     */
    private void onConsentInitialized(boolean result) {
        Log.d(TAG, "Consent initialized: " + result);
        consentPending = false;
        if (result) { AppUtils.runInBackground(this, null, this::startAdsAfterConsent); }
        else { AppUtils.runInBackground(this, () -> SystemClock.sleep(30 * 1000), this::loadAdsThenSchedule); }
    }

    private void prepareCalendarFragment() { if (calendarFragment == null) { calendarFragment = new CalendarFragment(); } }

    /**
     * Meant to run off the UI thread, since it sleeps 1300 ms; the new ConsentEEA object is not
     * kept, so its callback is the only link back to this activity.
     */
    private void initConsent() {
        try {
            ConsentCallback callback = this::onConsentInitialized;
            consentPending = true;
            SystemClock.sleep(1300);
            new ConsentEEA(this, callback);
            // When the info notification setting is on, the percentage notification is shown at
            // once and its periodic alarm is scheduled.
            boolean infoBar = AppSettings.isNotificationInfo(this);
            if (infoBar) {
                NotificationHelper.showPercentNotification(this);
                BootReceiver.scheduleNotificationAlarm(this);
            }
        } catch (Exception e) { AppUtils.logError(e, TAG, "388"); }
    }

    private void showCalendarFragment(boolean addToBackStack, boolean animate) { showFragment(calendarFragment, addToBackStack, animate); }

    /**
     * Rebuilding the menu reruns onPrepareOptionsMenu, which refreshes conditional items such as
     * the alarms entry.
     */
    private void invalidateMenuIfNeeded() {
        try { if (iconsVisible) invalidateOptionsMenu(); }
        catch (Exception e) {
            Log.e(TAG, "MA 1255: " + e.getMessage());
        }
    }

    private void showAlarmConfigFragment(AlarmConfigFragment[] fragment, boolean addToBackStack, boolean animate) { showFragment(fragment[0], addToBackStack, animate); }

    /**
     * Each fragment gets its own try, so one failing refresh does not stop the others.
     */
    private void refreshFragments() {
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                try {
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).refresh();
                        ((BaseFragment) fragment).onEventsChanged();
                    }
                } catch (Exception e) { AppUtils.logError(e, TAG, "1198"); }
            }
        } catch (Exception e) { Log.e(TAG, "MA1195 " + e.getMessage()); }
    }

    private void showAlarmSetupFragment(AlarmSetupFragment[] fragment, boolean addToBackStack, boolean animate) { showFragment(fragment[0], addToBackStack, animate); }

    /**
     * Runs as the completion step of the tab-icon animation and moves the refresh back to the UI
     * thread.
     */
    private void gcAndRefresh() {
        System.gc();
        System.gc();
        runOnUiThread(this::refreshFragments);
    }

    private void showConfigurationFragment(BaseFragment[] fragment, boolean addToBackStack, boolean animate) { showFragment(fragment[0], addToBackStack, animate); }

    private void animateIconsLoop(ImageView[] tabIcons) {
        // isRunning is static, so it is shared by every instance of this activity; the loop also
        // ends once its own instance is destroyed, though a new one set the flag again. Each pass
        // waits 10 s and then asks the menu to refresh.
        while (isRunning && !isDestroyed()) {
            try { SystemClock.sleep(10 * 1000);
                runOnUiThread(this::invalidateMenuIfNeeded); }
            catch (Exception e) { AppUtils.logError(e, TAG, "1180"); }

            if (!isRunning || isDestroyed()) { break; }
            if (!isInForeground) { continue; }

            try { ViewAnimator.animateViews(tabIcons, this::gcAndRefresh); }
            catch (Exception e) { Log.e(TAG, "MA1201 " + e.getMessage()); }
        }
    }

    private void showCalendarPageDefault() { showCalendarPage(false, true); }

    /**
     * Shows or hides every item, then reruns onPrepareOptionsMenu after showing, so items with
     * their own rules (consent, location, alarms, widget, the hidden ad item) return to those
     * rules instead of all staying visible.
     */
    private void setMenuVisibility(boolean visible) {
        for (int i = 0; i < optionsMenu.size(); i++) {
            MenuItem item = optionsMenu.getItem(i);
            if (item != null) {
                item.setVisible(visible);
            }
        }
        if (visible) {
            onPrepareOptionsMenu(optionsMenu);
        }
    }

    /**
     * A tap on the page already on top does nothing; otherwise the icon fades and the page opens
     * after a 200 ms pause. The sun, compass and moon handlers follow the same pattern.
     */
    private void onCalendarClick(View v) {
        if (isTopFragment(CalendarFragment.class)) return;
        ViewAnimator.fadeOut(v, null);
        AppUtils.runInBackground(this, () -> SystemClock.sleep(200), this::showCalendarPageDefault);
    }

    /**
     * Reads the stored place name in the background, then starts fused location updates.
     */
    private void initLocationAndAds() {
        try {
            AppUtils.runInBackground(this, this::loadLocationPref, this::startFusedLocation);
        } catch (Exception e) { AppUtils.logError(e, TAG, "MA319"); }
    }

    private void showCompassPageDefault() { showCompassPage(false, true); }

    private void onCompassClick(View v) {
        if (isTopFragment(RoseFragment.class)) return;
        ViewAnimator.fadeOut(v, null);
        AppUtils.runInBackground(this, () -> SystemClock.sleep(200), this::showCompassPageDefault);
    }

    /**
     * Static so the launcher lambda in the field initializer can reach the instance method.
     */
    public static void onPermissionResult(MainActivity activity, Boolean result) { activity.onNotificationPermissionResult(result); }

    private void animateTabIcons() { ViewAnimator.revealIn(frameContent); }
    private void startIconAnimationTabs() { startIconAnimation(tabIcons); }

    private void scheduleBootReceiver() {
        try { BootReceiver.scheduleFullAlarm(this); }
        catch (Exception e) { AppUtils.logError(e, TAG, "193"); }
    }

    /**
     * Icons are set to GONE rather than INVISIBLE, so they give up their layout space.
     */
    private void setIconsVisibility(boolean visible) {
        for (ImageView view : tabIcons) { view.setVisibility(visible ? View.VISIBLE : View.GONE); }
    }

    /**
     * Stores the launching intent's action and data in the package-visible fields.
     */
    private void readIntent() {
        Intent intent = getIntent();
        action = intent.getAction();
        data = intent.getData();
    }

    private void showDefaultFragment() { showHomePage(false, true); }

    private void onMoonClick(View v) {
        if (isTopFragment(MoonFragment.class)) return;
        ViewAnimator.fadeOut(v, null);
        AppUtils.runInBackground(this, () -> SystemClock.sleep(200), this::showDefaultFragment);
    }

    private void onSunClick(View v) {
        if (isTopFragment(SunFragment.class)) return;
        ViewAnimator.fadeOut(v, null);
        AppUtils.runInBackground(this, () -> SystemClock.sleep(200), this::showSunPageDefault);
    }

    private void showFirstFragmentTrue(BaseFragment[] fragment, boolean addToBackStack, boolean animate) { showFragment(fragment[0], addToBackStack, animate); }

    private void showSunPageDefault() { showSunPage(false, true); }

    private void initLocationFragment() {
        if (locationFragment == null) { locationFragment = ConfigurationFragmentHelper.createFragment(this, false); }
        ConfigurationFragmentHelper.setButtonNextEnabled(locationFragment, false);
    }

    /**
     * Called by commitFragment after each page change; this reference is what refresh and
     * permission results go to.
     */
    public void setCurrentFragment(BaseFragment fragment) {
        try {
            currentFragment = fragment;
        } catch (Exception e) { Log.e(TAG, "MA1481: " + e.getLocalizedMessage()); }
    }

    /**
     * Skipped once the activity is finishing; the service answers through locationReceiver, which
     * must be created before this call, as onLocationChanged does.
     */
    protected void startAddressService() {
        try {
            if (isFinishing()) return;
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.quaveren.moonphasecalendar.RECEIVER", locationReceiver);
            intent.putExtra("com.quaveren.moonphasecalendar.LOCATION_DATA_EXTRA", location);
            startService(intent);
        } catch (Exception e) { Log.e(TAG, "MA1777:" + e.getLocalizedMessage()); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }


    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Sets up the toolbar, window insets, tab handlers and the delayed icon animation, restores
     * the saved top fragment, and starts the boot alarm, alarm intent, location and intent reading
     * tasks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        View appBarContainer = findViewById(R.id.appBar);
        // Pads the app bar by the system-bar and cutout insets on left, top and right while
        // keeping its bottom padding, and consumes the insets.
        ViewCompat.setOnApplyWindowInsetsListener(appBarContainer, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, view.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });

        View adLayout = findViewById(R.id.adLayout);
        // Moves the ad layout clear of the system bars with margins on left, bottom and right.
        ViewCompat.setOnApplyWindowInsetsListener(adLayout, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = insets.left;
            params.bottomMargin = insets.bottom;
            params.rightMargin = insets.right;
            view.setLayoutParams(params);
            return WindowInsetsCompat.CONSUMED;
        });

        // Must be true before startIconAnimationTabs runs, or animateIconsLoop would exit at once.
        isRunning = true;
        AppSettings.applyLocale(this, false);
        AppSettings.initPolishFlag();

        TimeOverride timeOverride = TimeOverride.getInstance();
        // A frozen time override left over from an earlier session is released on every start.
        if (timeOverride.isFrozen()) { timeOverride.setFrozen(false); }

        scheduleConsentFlow();
        ImageView imageMoon = findViewById(R.id.imageMoon);
        imageMoon.setOnClickListener(this::onMoonClick);
        ImageView imageSun = findViewById(R.id.imageSun);
        imageSun.setOnClickListener(this::onSunClick);
        ImageView imageCalendar = findViewById(R.id.imageCalendar);
        imageCalendar.setOnClickListener(this::onCalendarClick);
        ImageView imageCompass = findViewById(R.id.imageCompass);
        imageCompass.setOnClickListener(this::onCompassClick);
        frameContent = findViewById(R.id.frameContent);
        tabIcons = new ImageView[]{imageMoon, imageSun, imageCalendar, imageCompass};
        // Both the reveal of the content frame and the start of the icon loop wait 3 s after
        // create.
        AppUtils.runInBackground(this, () -> SystemClock.sleep(3000), this::animateTabIcons);
        AppUtils.runInBackground(this, () -> SystemClock.sleep(3000), this::startIconAnimationTabs);
        // Restores the fragment stored by onSaveInstanceState under the same key and shows it
        // without the back stack.
        if (savedInstanceState != null) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                BaseFragment f = (BaseFragment) fm.getFragment(savedInstanceState, "fragmentViewKey");
                if (f != null) { showFragment(f, false, true); }
            } catch (Exception e) { Log.e(TAG, "Not possible to restore fragment!"); }
        }
        AppSettings.applyLocale(this, false);
        AppUtils.runInBackground(this, this::scheduleBootReceiver, () -> {});
        // Launched from an alarm, this may start the alarm screen and finish this activity.
        restoreAlarmFromIntent();
        initLocationAndAds();
        AppUtils.runInBackground(this, this::readIntent, null);
    }

    /**
     * Called by showBanner with the ad layout; the controller draws the banner there.
     */
    public void onCreateAdView(View container) { adManager.showBanner(container); }

    /**
     * Inflates the menu and prefixes each known item's title with its icon and a text style; items
     * the menu lacks are skipped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            int[][] menuIcons = new int[][]{
                    {R.id.actionLocation, R.drawable.ic_place},
                    {R.id.actionTime, R.drawable.ic_time},
                    {R.id.actionAlarms, R.drawable.ic_alarm},
                    {R.id.actionThumbUp, R.drawable.ic_thumb_up},
                    {R.id.actionApps1, R.drawable.ic_apps},
                    {R.id.actionInfo, R.drawable.ic_info},
                    {R.id.actionMail, R.drawable.ic_email},
                    {R.id.config, R.drawable.ic_setting},
                    {R.id.removeAd, R.drawable.ic_ad},
                    {R.id.share, R.drawable.ic_share},
                    {R.id.actionConsent, R.drawable.ic_consent},
                    {R.id.actionWidget, R.drawable.ic_style},
                    {R.id.actionInterstitialAd, R.drawable.ic_aries}};
            getMenuInflater().inflate(R.menu.menu_main, menu);
            optionsMenu = menu;
            int imageSize = getResources().getDimensionPixelSize(R.dimen.SimpleImage);
            // Masks out the screen size class; large and extra-large screens get the larger span
            // text style.
            int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            int textAppearance = R.style.styleSpan;
            if (layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                imageSize = getResources().getDimensionPixelSize(R.dimen.SimpleImage);
                textAppearance = R.style.styleSpanLarge;
            } else if (layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                imageSize = getResources().getDimensionPixelSize(R.dimen.SimpleImage);
                textAppearance = R.style.styleSpanLarge;
            }
            for (int[] menuIcon : menuIcons) {
                MenuItem item = menu.findItem(menuIcon[0]);
                if (item == null) continue;

                Drawable drawable = ResourcesCompat.getDrawable(getResources(), menuIcon[1], getTheme());
                if (drawable != null) { drawable.setBounds(0, 0, imageSize, imageSize); }

                ImageSpan span = drawable != null ? new ImageSpan(drawable) : new ImageSpan(this, menuIcon[1]);

                // Three spaces precede the title; the icon replaces the first one and the other
                // two set it apart from the text.
                SpannableString span1 = new SpannableString("   " + item.getTitle());
                int titleLength;
                try {
                    CharSequence title = item.getTitle();
                    titleLength = title != null ? title.length() : 0;
                } catch (Exception e) {
                    AppUtils.logError(e, TAG, "804");
                    titleLength = 0;
                }
                // Styles the spaces plus the whole title: a four-character title spans 0 to 7.
                span1.setSpan(new TextAppearanceSpan(this, textAppearance), 0, 3 + titleLength, 0);
                span1.setSpan(span, 0, 1, 0);

                item.setTitle(span1);
            }
            // Reapplies the stored visibility, since the menu can be rebuilt after
            // setOptionsMenuVisible hid it.
            setMenuItemsVisible(menuVisible);
        } catch (Exception e) { Log.e(TAG, "MA420 " + e.getMessage()); }
        return true;
    }

    /**
     * Clearing isRunning ends the icon loop, and stored events are rescheduled as the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        adManager.hideBanner();
        isRunning = false;
        stopLocationTracking();
        EventStore.rescheduleAll(this, aBoolean -> {});
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the tracked dialog so it is not left attached to a window that is going away.
        if (dialog != null) { dialog.dismiss(); }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); }

    /**
     * Dispatches menu items; most return true, while the widget and interstitial branches fall
     * through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == R.id.actionLocation) {
                showLocationPageWithNext(true, true);
                return true;
            }
            if (id == R.id.actionTime) {
                showTimePage(false, true);
                return true;
            }
            if (id == R.id.actionAlarms) {
                showAlarmsPage(true, true, true);
                return true;
            }
            if (id == R.id.actionThumbUp) {
                rateApp();
                return true;
            }
            if (id == R.id.actionApps1) {
                openMoreApps();
                return true;
            }
            if (id == R.id.actionInfo) {
                openInfoPage(false, true);
                return true;
            }
            if (id == R.id.actionMail) {
                openMail();
                return true;
            }
            if (id == R.id.config) {
                showConfigPage(false, true);
                return true;
            }
            if (id == R.id.removeAd) {
                showRemoveAdPage(false, true);
                return true;
            }
            if (id == R.id.share) {
                shareContent();
                return true;
            }
            if (id == R.id.actionConsent) {
                // Resets the counter so handleConsentMenu ignores the first callback from the form
                // about to open.
                consentMenuClicks = 0;
                AppUtils.runInBackground(this, () -> {}, this::openConsent);
                return true;
            }
            if (id == R.id.actionWidget) {
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                ComponentName provider = new ComponentName(this, AppWidget.class);
                // Pinning a widget requires API 26 and launcher support; otherwise the item does
                // nothing.
                boolean widgetAvailable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && manager.isRequestPinAppWidgetSupported();
                if (widgetAvailable) {
                    Intent pinnedWidgetIntent = new Intent(this, AppWidgetConfigureActivity.class);
                    Random random = new Random();
                    pinnedWidgetIntent.putExtra("text", "" + random.nextInt(3000));
                    pinnedWidgetIntent.setData(Uri.withAppendedPath(Uri.parse("myapp://widget/id/#togetituniqie" + random.nextInt(3000)), "app"));
                    PendingIntent.getActivity(this, 0, pinnedWidgetIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    manager.requestPinAppWidget(provider, null, null);
                }
            } else if (id == R.id.actionInterstitialAd) {
                // Backdates the stored time by 432,000,000 ms (five days) and zeros the second
                // delay before forcing an interstitial; onPrepareOptionsMenu hides this item.
                AppSettings.putLongPref(this, "afterFewDaysDelay", System.currentTimeMillis() - 432000000L);
                AppSettings.putLongPref(this, "afterDelay2", 0L);
                adManager.loadInterstitialAd(true);
            }
        } catch (Exception e) { Log.e(TAG, "MA456 " + e.getMessage()); }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        // Location updates stop on pause and again on stop. onResume restarts them through
        // startLocationTracking after a 500 ms pause.
        stopLocationTracking();
        super.onPause();
    }

    /**
     * Applies per-item rules each time the menu is prepared; setMenuVisibility calls it too after
     * showing all items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            try {
                MenuItem consentItem = menu.findItem(R.id.actionConsent);
                // Consent is shown only when ConsentEEA reports the user as in its region, and the
                // location item only with automatic location on.
                if (consentItem != null) { consentItem.setVisible(ConsentEEA.getEEA(this)); }

                MenuItem locationItem = menu.findItem(R.id.actionLocation);
                if (locationItem != null) { locationItem.setVisible(AppSettings.isAutoLocation(this)); }

                final String PACKAGE_NAME = String.format(Locale.getDefault(), "play%s", "");
                if (!PACKAGE_NAME.equals("play" + "")) {
                    MenuItem appsItem = menu.findItem(R.id.actionApps1);
                    if (appsItem != null) { appsItem.setVisible(false); }
                }

                MenuItem debugAdItem = menu.findItem(R.id.actionInterstitialAd);
                if (debugAdItem != null) { debugAdItem.setVisible(false); }

                MenuItem alarmsItem = menu.findItem(R.id.actionAlarms);
                // The alarms entry appears only when the event store holds at least one event.
                if (alarmsItem != null) { alarmsItem.setVisible(!EventStore.getEvents().isEmpty()); }

                // The widget item is only ever switched on here, on API 26 and up with pin
                // support.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppWidgetManager manager = AppWidgetManager.getInstance(this);
                    boolean widgetSupported = manager.isRequestPinAppWidgetSupported();
                    if (widgetSupported) {
                        MenuItem widgetItem = menu.findItem(R.id.actionWidget);
                        if (widgetItem != null) { widgetItem.setVisible(true); }
                    }
                }
            } catch (Exception e) { AppUtils.logError(e, TAG, "505"); }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Passes permission results to the current fragment, if it is attached, and to the location
     * model.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            Fragment fragment = this.currentFragment;
            if (fragment != null && fragment.isAdded()) { currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults); }
            MyLocationModel locationModel = this.locationModel;
            if (locationModel != null) { locationModel.onRequestPermissionsResult(this, requestCode, permissions, grantResults); }
        } catch (Exception e) {
            Log.e(TAG, "Permission error!");
            AppUtils.logError(e, TAG, "1153");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // Captures the fragment list now and then hands it to checkFragmentsOnResume.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        AppUtils.runInBackground(this, () -> {}, () -> checkFragmentsOnResume(fragments));
    }

    /**
     * Saves the top attached fragment under fragmentViewKey for onCreate to restore; an empty list
     * saves none.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments.size() > 0) {
                FragmentManager fm = getSupportFragmentManager();
                fm.putFragment(outState, "fragmentViewKey", fragments.get(fragments.size() - 1));
            }
        } catch (Exception e) { Log.e(TAG, "MA1151 " + e.getMessage() + Arrays.toString(e.getStackTrace())); }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocationTracking();
    }

    @Override
    public void showLocationPage(boolean addToBackStack, boolean animate) {
        AppUtils.runInBackground(this, () -> initLocationFragment(), () -> showLocationFragment(addToBackStack, animate));
    }

    /**
     * Builds a new ConfigurationFragment on every call, so the configuration page always starts
     * fresh.
     */
    public void showConfigPage(boolean addToBackStack, boolean animate) {
        BaseFragment[] fragment = new BaseFragment[1];
        AppUtils.runInBackground(this, () -> fragment[0] = new ConfigurationFragment(), () -> showConfigurationFragment(fragment, addToBackStack, animate));
    }

    /**
     * Builds the dialog on the given context and replaces any earlier tracked dialog.
     */
    @Override
    public void showMessage(Context context, String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {});
            if (dialog != null) { dialog.dismiss(); }
            dialog = builder.show();
        } catch (Exception e) {
            Log.e(TAG, "MA323 " + e.getMessage());
        }
    }

    /**
     * Receives the address service's answer; code 0 stores the found name and copies the current
     * coordinates as the geocoded ones, any other code stores "-".
     */
    public class LocationResultReceiver extends ResultReceiver {
        LocationResultReceiver(Handler handler) { super(handler); }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A result without data is ignored and the stored name stays as it was.
            if (resultData == null) return;
            try {
                Context context = getApplicationContext();
                if (context != null) {
                    String addressOutput;
                    if (resultCode == 0) {
                        addressOutput = resultData.getString("com.quaveren.moonphasecalendar.RESULT_DATA_KEY");
                        AppSettings.setLocationName(context, addressOutput);
                        AppSettings.setLocationNameGeo(context, addressOutput);
                        // The geocoded coordinates saved here are what onLocationChanged later
                        // measures the 500 m distance from.
                        AppSettings.setLatitudeGeo(context, AppSettings.getLatitude(context));
                        AppSettings.setLongitudeGeo(context, AppSettings.getLongitude(context));
                    } else {
                        AppSettings.setLocationName(context, "-");
                        AppSettings.setLocationNameGeo(context, "-");
                    }
                    refreshHome();
                }
            } catch (Exception e) {
                Log.e(TAG, "MA1817: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Copies the fix, then decides whether a new address lookup is needed by comparing it with the
     * last geocoded point and names.
     */
    public void onLocationChanged(Location location) {
        try {
            this.location = new Location(location);
            Location geoLoc = new Location("geo");
            geoLoc.setLatitude(AppSettings.getLatitudeGeo(this));
            geoLoc.setLongitude(AppSettings.getLongitudeGeo(this));
            String locationNameDb = AppSettings.getLocationNameGeo(this);
            String locationName = AppSettings.getLocationName(this);
            // A lookup runs when the fix is over 500 m from the stored geocoded point, the name is
            // empty, or the name differs from the geocoded one; 499 m away with matching names
            // reuses the stored name.
            if ((geoLoc.distanceTo(location) > 500) || locationName.isEmpty() || !locationName.equals(locationNameDb)) {
                locationReceiver = new LocationResultReceiver(new Handler());
                startAddressService();
            } else {
                // No lookup: the geocoded name is written back as the current name and the page
                // refreshes.
                AppSettings.setLocationName(this, locationNameDb);
                refreshHome();
            }
        } catch (Exception e) { Log.e(TAG, "MA1767: " + e.getLocalizedMessage()); }
    }

    @Override
    public void stopLocationTracking() { AppUtils.runInBackground(this, () -> {}, () -> stopLocationUpdates()); }

    /**
     * Opens the website first; the in-app info page is shown only if that throws.
     */
    public void openInfoPage(boolean addToBackStack, boolean animate) {
        try { AppUtils.openWebsite(this);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "629");
            BaseFragment[] fragment = new BaseFragment[1];
            AppUtils.runInBackground(this, () -> fragment[0] = new InfoFragment(), () -> showFirstFragmentTrue(fragment, addToBackStack, animate));
        }
    }

    /**
     * Each call builds a new AlarmConfigFragment carrying the enabled flag, which navigateBack
     * reads later.
     */
    @Override
    public void showAlarmsPage(boolean addToBackStack, boolean animate, boolean alarmsEnabled) {
        AlarmConfigFragment[] fragment = new AlarmConfigFragment[1];
        AppUtils.runInBackground(this, () -> {
            fragment[0] = new AlarmConfigFragment();
            fragment[0].setAlarmsEnabled(alarmsEnabled);
        }, () -> showAlarmConfigFragment(fragment, addToBackStack, animate));
    }

    @Override
    public void setTabIconsVisible(boolean visible) {
        try { AppUtils.runInBackground(this, () -> {}, () -> setIconsVisible(visible));
        } catch (Exception e) {
            Log.e(TAG, "MA482 " + e.getMessage());
        }
    }

    public void rateApp() { AppUtils.openStoreListing(this); }

    @Override
    public void showLocationPageWithNext(boolean addToBackStack, boolean animate) {
        AppUtils.runInBackground(this, () -> initLocationFragmentWithNext(), () -> showLocationFragmentWithNext(addToBackStack, animate));
    }

    /**
     * Refresh runs as the follow-up task so it reaches the current fragment from there.
     */
    public void refreshHome() {
        try {
            AppUtils.runInBackground(this, () -> {}, this::refreshCurrentFragment);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "1359");
        }
    }

    /**
     * Marks visibility active and passes the ad layout to the banner. cleanupBanner is the opposite
     * step.
     */
    @Override
    public void showBanner() {
        AppSettings.setVisActive(getApplicationContext(), true);
        View container = findViewById(R.id.adLayout);
        onCreateAdView(container);
    }

    /**
     * Each call builds a new SunFragment; the one-element array lets the first task hand the new
     * fragment to the follow-up.
     */
    public void showSunPage(boolean addToBackStack, boolean animate) {
        BaseFragment[] fragment = new BaseFragment[1];
        AppUtils.runInBackground(this, () -> fragment[0] = new SunFragment(), () -> showFirstFragment(fragment, addToBackStack, animate));
    }

    public void showTimePage(boolean addToBackStack, boolean animate) {
        BaseFragment[] fragment = new BaseFragment[1];
        AppUtils.runInBackground(this, () -> fragment[0] = new ChangeDateTimeFragment(), () -> showFirstFragmentAgain(fragment, addToBackStack, animate));
    }

    public void showRemoveAdPage(boolean addToBackStack, boolean animate) {
        AppUtils.runInBackground(this, () -> initRemoveAdFragment(), () -> showRemoveAdFragment(addToBackStack, animate));
    }

    /**
     * True only during the first-run flow set up in checkFragmentsOnResume, until showHomePage
     * clears it.
     */
    @Override
    public boolean isFirstRun() { return suppressAnimation; }

    public void showCompassPage(boolean addToBackStack, boolean animate) {
        AppUtils.runInBackground(this, () -> initCompassFragment(), () -> showCompassFragment(addToBackStack, animate));
    }

    @Override
    public void navigateBack() {
        try {
            // With entries on the back stack, only popBackStack runs. Otherwise the attached
            // fragments decide where to go.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) { getSupportFragmentManager().popBackStack(); }
            else {
                // With an empty back stack, the first configuration or alarm-config fragment found
                // decides: an enabled Next button or enabled alarms goes home, otherwise to the
                // configuration page.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (ConfigurationFragmentHelper.isConfigurationFragment(fragment)) {
                        try {
                            if (ConfigurationFragmentHelper.isButtonNextEnabled(fragment)) { showHomePage(false, true); }
                            else { showConfigPage(false, true); }
                            return;
                        } catch (Exception e) { Log.e(TAG, "MA423: " + e.getMessage()); }
                    } else if (fragment instanceof AlarmConfigFragment) {
                        try {
                            if (((AlarmConfigFragment) fragment).isAlarmsEnabled()) { showHomePage(false, true); }
                            else { showConfigPage(false, true); }
                            return;
                        } catch (Exception e) { Log.e(TAG, "MA423: " + e.getMessage()); }
                    }
                }
                // Reached only when no attached fragment matched above.
                finish();
            }
        } catch (Exception e) { Log.e(TAG, "MA271 " + e.getMessage()); }
    }

    public void openMail() { AppUtils.sendFeedbackEmail(this); }

    public void shareContent() { AppUtils.shareApp(this); }

    public void openMoreApps() { AppUtils.openDeveloperPage(this); }

    @Override
    public void showRewardedAd(AdProvider.AdResultListener listener) {
        // A rewarded ad is requested only when ads are enabled and none is loaded yet. canWatchRewardedAd()
        // returns true once one is loaded.
        if (adManager.isReady() && !adManager.isRewardedLoaded()) { adManager.loadRewarded(listener); }
    }

    /**
     * Reports the static running flag, so it reflects whether any instance of this activity is
     * alive.
     */
    @Override
    public boolean isReady() { return isRunning; }

    /**
     * Clears ad visibility and removes the banner; the counterpart of showBanner.
     */
    @Override
    public void cleanupBanner() {
        AppSettings.setVisActive(getApplicationContext(), false);
        adManager.cleanupBanner();
    }

    @Override
    public void setBackArrowHidden(boolean hidden, boolean animate) {
        AppUtils.runInBackground(this, () -> {}, () -> updateBackArrow(hidden));
    }

    /**
     * Shows a toolbar back arrow that goes back, or hides it.
     */
    @Override
    public void setBackEnabled(boolean enabled) {
        // Inverts the flag because updateBackArrow takes a hidden value.
        AppUtils.runInBackground(this, () -> {}, () -> updateBackArrow(!enabled));
    }

    /**
     * False when the location service is missing as well as when location is switched off.
     */
    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /**
     * Stores onEnabled and onDenied for the launcher result. An existing grant runs onEnabled at
     * once; otherwise onRationale may run first, and the system request launches only on API 33
     * and up, where this permission exists.
     */
    @Override
    public void requestNotificationPermission(Runnable onEnabled, Runnable onRationale, Runnable onDenied) {
        try {
            int VERSION_CODE = Build.VERSION.SDK_INT;
            this.onEnabled = onEnabled;
            this.onDisabled = onDenied;

            boolean grantedPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);

            if (grantedPermission) {
                Runnable runnable = this.onEnabled;
                if (runnable != null) { runnable.run(); }
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                if (onRationale != null) { onRationale.run(); }
                if (VERSION_CODE >= Build.VERSION_CODES.TIRAMISU) { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS); }
            } else if (VERSION_CODE >= Build.VERSION_CODES.TIRAMISU) { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS); }
        } catch (Exception e) { AppUtils.logError(e, TAG, "1204"); }
    }

    /**
     * True only when ads are ready and a rewarded ad is already loaded.
     */
    @Override
    public boolean canWatchRewardedAd() { return adManager.isReady() && adManager.isRewardedLoaded(); }

    @Override
    public void sendTranslationEmail() { AppUtils.sendTranslationEmail(this); }

    @Override
    public void showLocationSearch() { onSearchRequested(); }

    /**
     * The up arrow opens the home page or the configuration page, as upGoesHome selects.
     */
    @Override
    public void setUpArrowHidden(boolean hidden, boolean upGoesHome) {
        AppUtils.runInBackground(this, () -> {}, () -> updateUpArrow(hidden, upGoesHome));
    }

    @Override
    public void setOptionsMenuVisible(boolean visible) {
        AppUtils.runInBackground(this, () -> {}, () -> updateMenuState(visible));
    }

    /**
     * Waits 300 ms before returning home with animation.
     */
    @Override
    public void returnHomeAfterDelay() {
        AppUtils.runInBackground(this, () -> SystemClock.sleep(300), () -> returnToHome());
    }

    /**
     * Shows the rewarded ad only while the controller is ready; callers check canWatchRewardedAd
     * first.
     */
    @Override
    public void watchRewardedAd() {
        if (adManager.isReady()) { adManager.showRewarded(); }
    }

    /**
     * Serializes the event to JSON and passes it to a new AlarmSetupFragment in its arguments
     * under the message key.
     */
    @Override
    public void showAlarmSetupPage(boolean addToBackStack, boolean animate, MoonEvent event) {
        AlarmSetupFragment[] fragment = new AlarmSetupFragment[1];
        AppUtils.runInBackground(this, () -> {
            try {
                fragment[0] = new AlarmSetupFragment();
                Bundle bundle = new Bundle();
                bundle.putString("com.quaveren.moonphasecalendar.fragment.message", event.getJson().toString());
                fragment[0].setArguments(bundle);
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "764");
            }
        }, () -> showAlarmSetupFragment(fragment, addToBackStack, animate));
    }

    @Override
    public void showHomePage(boolean addToBackStack, boolean animate) {
        // Cleared here before the page opens, which ends the first-run state that isFirstRun
        // reports.
        suppressAnimation = false;
        AppUtils.runInBackground(this, () -> initHomeFragment(), () -> showHomeFragment(addToBackStack, animate));
    }

    @Override
    public void startLocationTracking() { AppUtils.runInBackground(this, () -> SystemClock.sleep(500), () -> startLocationUpdates()); }

    public void showCalendarPage(boolean addToBackStack, boolean animate) {
        AppUtils.runInBackground(this, () -> prepareCalendarFragment(), () -> showCalendarFragment(addToBackStack, animate));
    }

    /**
     * Keeps at most one tracked dialog: the previous one is dismissed before the new one is
     * stored.
     */
    @Override
    public void showDialog(AlertDialog dialog) {
        try {
            if (this.dialog != null) { this.dialog.dismiss(); }
            this.dialog = dialog;
        } catch (Exception e) {
            Log.e(TAG, "MA323 " + e.getMessage());
        }
    }

    /**
     * Reapplies the saved locale before the override configuration is handed to the superclass.
     */
    @Override
    public void applyOverrideConfiguration(Configuration configuration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { getResources(); }
        AppSettings.applyLocale(this, false);
        super.applyOverrideConfiguration(configuration);
    }

}
