/*
 * Drives MainActivity through Robolectric to check which fragment fills the content frame after
 * the first run, tab clicks, menu items and back, and which outside intents the menu links start.
 * Each test stores a location or not, launches through AppHarness, acts, then waits with settle or
 * runFor so that background threads and delayed looper work finish before the page is read. Two
 * tests count live threads by their stack frames to catch loops that outlive their page or window.
 * The single controller field is torn down after each test.
 */
package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.page;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import alarm.ui.AlarmConfigFragment;
import alarm.ui.CalendarFragment;
import alarm.ui.ChangeDateTimeFragment;
import alarm.ui.ConfigurationFragment;
import alarm.ui.LocationFragment;
import alarm.ui.MoonFragment;
import alarm.ui.RemoveAdFragment;
import alarm.ui.RoseFragment;
import ui.SunFragment;

/** Moving between the app's pages: the first run, the tabs, the menu and its links. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    /**
     * Set by each test's launch. A test that launches twice destroys the first window itself
     * before overwriting this, so close only has to end the last one.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Null when a test failed before launching. The chain takes the window through the same
        // teardown order a device would.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void assertPage(Class<? extends Fragment> expected) {
        Fragment page = page(controller.get());
        // The page's own toString is the failure message, so a wrong page is named in the report.
        // A null page also fails, since isInstance is false for null.
        assertTrue(String.valueOf(page), expected.isInstance(page));
    }

    private void menu(int item) throws InterruptedException {
        // Goes through the activity's options-item handling without a visible menu. The settle
        // then lets the fragment transaction and its posted work run.
        shadowOf(controller.get()).clickMenuItem(item);
        settle(1500);
    }

    /** The threads that run code of the given class or method. */
    private static long threadsIn(String place) {
        // Matches on the joined "class.method" text. A class name ending in "$" therefore catches
        // only its nested, anonymous and lambda classes, and a bare method name catches any thread
        // inside that method. Each thread counts once, however many of its frames match.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> (frame.getClassName() + "." + frame.getMethodName()).contains(place))).count();
    }

    @Test
    public void theDatePageUpdatesItsClockOnlyWhileShown() throws Exception {
        // Counted before launch, so threads left by earlier tests in the same JVM do not count
        // against this one.
        long before = threadsIn("ChangeDateTimeFragment$");
        AppHarness.paris();
        controller = AppHarness.launch();
        menu(R.id.actionTime);
        assertPage(ChangeDateTimeFragment.class);
        // If each resume started a clock thread that the pause did not end, three or four would be
        // alive at the end, well over the one allowed.
        for (int i = 0; i < 3; i++) {
            controller.pause();
            runFor(2);
            controller.resume();
        }
        // These two more seconds let the thread of the last pause see it and finish before the
        // count.
        runFor(2);
        assertTrue(threadsIn("ChangeDateTimeFragment$") <= before + 1);
    }

    /** Lets the app run for the given seconds of real time, as its background sleeps take. */
    private static void runFor(int seconds) throws InterruptedException {
        // The condition never holds, so this always runs the full time: two seconds are 20 rounds.
        AppHarness.runFor(seconds, () -> false);
    }

    @Test
    public void aNewWindowLeavesOneIconAnimation() throws Exception {
        long before = threadsIn("animateIconsLoop");
        AppHarness.paris();
        controller = AppHarness.launch();
        runFor(4);
        // Proves the loop is found at all, so the later upper bound is not met by an empty count.
        assertTrue(threadsIn("animateIconsLoop") > 0);
        // the window is destroyed and a new one made, as a rotation does
        controller.pause().stop().destroy();
        controller = AppHarness.launch();
        // the first window's loop wakes from its 10 s wait
        runFor(15);
        assertTrue(threadsIn("animateIconsLoop") <= before + 1);
    }

    @Test
    public void theInfoPageKeepsTheSiteAndHandsOtherPagesToTheBrowser() throws Exception {
        AppHarness.paris();
        controller = AppHarness.launch();
        MainActivity activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frameContent, new alarm.ui.InfoFragment()).commitNow();
        android.webkit.WebView web = activity.findViewById(R.id.webView);
        // Drains every activity started during launch, so the null check below sees only what
        // onPageStarted starts.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        // Calls the page's WebViewClient directly, as the WebView would on navigation. A page on
        // the app's own site must stay in the WebView and start nothing.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://moonphasecalendar.vendor.example/help", null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Names the app's site only in its query, yet it must still count as elsewhere and go to
        // the browser.
        String elsewhere = "https://elsewhere.example/page?from=moonphasecalendar.vendor.example";
        shadowOf(web).getWebViewClient().onPageStarted(web, elsewhere, null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(elsewhere, opened.getDataString());
    }

    @Test
    public void firstRunGoesFromTheSettingsThroughTheLocationToTheMoon() throws Exception {
        // No stored location here, so the app opens on the settings page, and Next leads through
        // the location page to the moon.
        controller = AppHarness.launch();
        assertPage(ConfigurationFragment.class);
        click(controller.get().findViewById(R.id.buttonNext));
        assertPage(LocationFragment.class);
        click(controller.get().findViewById(R.id.buttonNext));
        assertPage(MoonFragment.class);
    }

    @Test
    public void theFourTabsShowTheirPages() throws Exception {
        AppHarness.paris();
        controller = AppHarness.launch();
        assertPage(MoonFragment.class);
        click(controller.get().findViewById(R.id.imageSun));
        assertPage(SunFragment.class);
        click(controller.get().findViewById(R.id.imageCalendar));
        assertPage(CalendarFragment.class);
        click(controller.get().findViewById(R.id.imageCompass));
        assertPage(RoseFragment.class);
        click(controller.get().findViewById(R.id.imageMoon));
        assertPage(MoonFragment.class);
    }

    @Test
    public void menuItemsOpenTheirPagesAndBackReturns() throws Exception {
        AppHarness.paris();
        controller = AppHarness.launch();
        menu(R.id.config);
        assertPage(ConfigurationFragment.class);
        menu(R.id.removeAd);
        assertPage(RemoveAdFragment.class);
        menu(R.id.actionTime);
        assertPage(ChangeDateTimeFragment.class);
        menu(R.id.actionAlarms);
        assertPage(AlarmConfigFragment.class);
        // Back leaves the alarms page for the page opened before it, so menu pages are kept in the
        // order they were opened.
        controller.get().navigateBack();
        settle(1500);
        assertPage(ChangeDateTimeFragment.class);
    }

    @Test
    public void menuLinksLeaveForTheStoreTheWebMailAndSharing() throws Exception {
        AppHarness.paris();
        controller = AppHarness.launch();
        menu(R.id.actionThumbUp);
        assertEquals("market://details?id=com.quaveren.moonphasecalendar", next().getDataString());
        menu(R.id.actionApps1);
        assertTrue(next().getDataString().startsWith("market://developer"));
        menu(R.id.actionMail);
        // Mail and share come wrapped in a chooser, so the test reads the intent inside it.
        assertEquals(Intent.ACTION_SENDTO, inner(next()).getAction());
        menu(R.id.share);
        assertEquals(Intent.ACTION_SEND, inner(next()).getAction());
        menu(R.id.actionInfo);
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        menu(R.id.config);
        click(controller.get().findViewById(R.id.buttonHelpTranslate));
        // The prefix accepts either a single or a multiple send.
        assertTrue(inner(next()).getAction().startsWith("android.intent.action.SEND"));
    }

    private Intent next() {
        // Null when nothing new was started, which makes the caller's assertion fail with a
        // NullPointerException.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** The intent inside a chooser, or the intent itself. */
    private static Intent inner(Intent intent) {
        // A chooser holds its target under EXTRA_INTENT. Any other intent has no such extra and is
        // returned as it is.
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return target != null ? target : intent;
    }
}
