/*
 * Robolectric tests that launch MainActivity through AppHarness with the Play installer recorded,
 * so StoreDetector reports GMS and the ad, consent and age paths run. They wait with settle for
 * the asynchronous callbacks, then inspect the ad placeholder, stored preferences, the consent
 * status and log output. The ad-free day is driven by the afterDelay2 preference, a millisecond
 * timestamp that the tests move back 25 hours to end it. close destroys each launched activity and
 * clears the age status so that no state carries into the next test.
 */
package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.context;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.play.agesignals.AgeSignalsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.data.AppSettings;

/** Ads, the rewarded ad-free day, the consent form and the age check, for an app from Play. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void installedFromPlay() {
        // Without this installer name StoreDetector returns UNKNOWN, and then no ads or consent
        // form run.
        context().getPackageManager().setInstallerPackageName(context().getPackageName(), "com.android.vending");
        AppHarness.paris();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        // Resets the static age status so that one test's under-age setting does not turn the app
        // away in the next.
        AgeSignalsManager.setUserStatus(null);
    }

    private ViewGroup placeholder() {
        return controller.get().findViewById(R.id.adPlaceholder);
    }

    @Test
    public void aBannerShowsAndAWatchedVideoRemovesItForADay() throws Exception {
        controller = AppHarness.launch();
        // Twelve seconds of settling lets the asynchronous ad load finish before the banner is
        // checked.
        settle(12000);
        assertTrue(placeholder().getChildCount() > 0 && placeholder().getChildAt(0) instanceof AdView);

        controller.get().showRemoveAdPage(false, true);
        settle(3000);
        click(controller.get().findViewById(R.id.watchButton));
        assertTrue(RewardedAd.earnReward(new RewardItem(1, "day")));
        settle(1500);
        assertEquals(0, placeholder().getChildCount());
        // The stored start of the ad-free day must fall within the last minute, which shows the
        // reward wrote the current time.
        assertTrue(AppSettings.getLongPref(context(), "afterDelay2") > System.currentTimeMillis() - 60_000);

        // the next start within the day shows no banner; the first start after it shows one again
        restart();
        assertEquals(0, placeholder().getChildCount());
        // Moving it 25 hours back puts it just over a day old, so the next launch treats the
        // ad-free day as over.
        AppSettings.putLongPref(context(), "afterDelay2", System.currentTimeMillis() - 25 * 3_600_000L);
        restart();
        assertTrue(placeholder().getChildCount() > 0);
    }

    /** For the ads from the network, and for the house ads of a user who refused personal ones. */
    @Test
    public void theBannerComesBackWhenTheAdFreeDayEndsWhileTheAppRuns() throws Exception {
        // Runs once for network ads and once for house ads, each on a fresh launch.
        for (boolean houseAds : new boolean[] {false, true}) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                    .putInt("IABTCF_gdprApplies", houseAds ? 1 : 0).apply();
            AppSettings.putBooleanPref(context(), "NonPersonalizedKey", houseAds);
            // An ad-free day that began just now, so the launch below shows no banner.
            AppSettings.putLongPref(context(), "afterDelay2", System.currentTimeMillis());
            // Tears down the first pass's activity before the second pass launches its own.
            if (controller != null) controller.pause().stop().destroy();
            controller = AppHarness.launch();
            settle(12000);
            assertEquals(0, placeholder().getChildCount());
            // Ends the day while the activity keeps running, so only the app's periodic check can
            // bring the banner back.
            AppSettings.putLongPref(context(), "afterDelay2", System.currentTimeMillis() - 25 * 3_600_000L);
            // the app looks again every 30 s
            AppHarness.runFor(45, () -> placeholder().getChildCount() > 0);
            assertTrue("house ads: " + houseAds, placeholder().getChildCount() > 0);
        }
    }

    /**
     * A full destroy and relaunch, so the banner decision is made again at start.
     */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        controller = AppHarness.launch();
        settle(12000);
    }

    @Test
    public void theMenusInterstitialIsLoadedThenShown() throws Exception {
        controller = AppHarness.launch();
        settle(12000);
        shadowOf(controller.get()).clickMenuItem(R.id.actionInterstitialAd);
        settle(3000); // no ad was held yet: this press loads one
        // The second press finds the loaded ad and shows it.
        shadowOf(controller.get()).clickMenuItem(R.id.actionInterstitialAd);
        settle(1000);
        // Whether the ad was shown is read from the log line the app writes under that tag.
        assertTrue(ShadowLog.getLogsForTag("AcmeCodeMAD").stream().anyMatch(entry -> "The ad was shown.".equals(entry.msg)));
    }

    @Test
    public void withoutPersonalConsentTheHouseAdsShow() throws Exception {
        // the consent record of a user in the EEA who refused personalised ads
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putInt("IABTCF_gdprApplies", 1).apply();
        AppSettings.putBooleanPref(context(), "NonPersonalizedKey", true);
        controller = AppHarness.launch();
        settle(12000);
        assertTrue(placeholder().getChildCount() > 0);
        // The counter starts at 0, so the first house ad is AdData's first entry, whose title1 is
        // app_name.
        assertEquals(context().getString(R.string.app_name),
                ((TextView) placeholder().getChildAt(0).findViewById(R.id.textAd1)).getText().toString());
    }

    @Test
    public void theConsentFormIsShownFromTheMenu() throws Exception {
        controller = AppHarness.launch();
        settle(9000);
        shadowOf(controller.get()).clickMenuItem(R.id.actionConsent);
        settle(3000);
        // The consent status stored in the ump preferences must read 3 after the form; 0 is the
        // default if nothing was written.
        assertEquals(3, context().getSharedPreferences("ump", 0).getInt("status", 0));
    }

    @Test
    public void anUnderAgeUserIsTurnedAway() throws Exception {
        // Sets the static status that the age check reads at launch; close clears it again.
        AgeSignalsManager.setUserStatus(3);
        controller = AppHarness.launch();
        settle(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // The dialog's message must start with the not-permitted text; more may follow it.
        assertTrue(message.getText().toString().startsWith(context().getString(R.string.ageSignalNotPermitted)));
    }
}
