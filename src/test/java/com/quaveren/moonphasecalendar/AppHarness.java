/*
 * Gathers the helpers the app's Robolectric tests share: launching MainActivity with frames paced
 * like a device, waiting in real time while moving the simulated clock, running the services the
 * app asked for, finding scheduled alarms and reading a window's texts. Tests call launch first,
 * then settle or runFor after every action. This is needed because background threads sleep in
 * real time, while the main looper only moves when told to. Settings go through AppSettings on the
 * Robolectric application.
 */
package com.quaveren.moonphasecalendar;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import app.data.AppSettings;

/** Starts the app as the launcher does and reads what its window shows. */
public final class AppHarness {
    private AppHarness() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A stored location, so that the app starts on the moon page. */
    public static void paris() {
        AppSettings.setLatitude(context(), 48.8566);
        AppSettings.setLongitude(context(), 2.3522);
        AppSettings.setLocationName(context(), "Paris");
    }

    public static ActivityController<MainActivity> launch() throws InterruptedException {
        // Frames come as on a device, one each 16 ms of the clock. Robolectric's default draws
        // the next frame at once and moves the clock for it, so a page with a running animation
        // never lets the looper fall idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The launcher's own intent for this package, so MainActivity sees the same action and
        // categories as on a device start.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup runs create, start, post-create and resume, and makes the window visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Two seconds let the first page's work and its posted tasks finish before the caller
        // looks.
        settle(2000);
        return controller;
    }

    /** The page that MainActivity shows. */
    public static Fragment page(MainActivity activity) {
        // Null while no fragment is in the content frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    /**
     * Lets the app's background threads and the main looper run for the given real time, moving
     * the clock along so that delayed work comes due.
     */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each round moves the looper's clock 50 ms but sleeps only 25 ms, so the clock runs ahead
        // of real time. settle(1500) takes at most 60 rounds: it moves the clock up to 3 s while
        // threads get 1.5 s of real time.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /**
     * Lets the app run for up to the given seconds of real time, as its background sleeps take,
     * and stops early once the condition holds.
     */
    public static void runFor(int seconds, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each round is a 100 ms sleep and a settle(10), usually one looper step. runFor(2) thus
        // takes 20 rounds unless done holds earlier. done is checked before every round, so it can
        // end after none.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            settle(10);
        }
    }

    /**
     * Starts the services that the app asked for, as the system would, and lets them and what
     * they start in turn answer.
     */
    public static void runStartedServices() throws Exception {
        // Three rounds let a service started by another service's onStartCommand be found and
        // started in the next round. Requests still queued after the third round stay queued.
        for (int round = 0; round < 3; round++) {
            Intent request;
            while ((request = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // The request must name its component, and that class must be a Service, or this
                // throws.
                Class<? extends Service> service = Class.forName(request.getComponent().getClassName()).asSubclass(Service.class);
                // The round number is passed as the start id.
                Robolectric.buildService(service, request).create().startCommand(0, round);
            }
            settle(1500);
        }
    }

    /** Starts the search service's stand-in on this machine and points the app at it. */
    public static com.sun.net.httpserver.HttpServer searchServer() throws Exception {
        com.sun.net.httpserver.HttpServer server = searchserver.SearchServer.start(0);
        // Port 0 lets the system pick a free port, which is then written into the service URL.
        AppSettings.setSearchServiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/");
        return server;
    }

    /** Forgets when the search service's availability was last asked, so the next page asks again. */
    public static void forgetSearchAvailability() throws Exception {
        java.lang.reflect.Field lastCheck = com.quaveren.moonphasecalendar.services.AvailabilityChecker.class.getDeclaredField("lastCheckTime");
        lastCheck.setAccessible(true);
        // A null target works only because the field is static. Zero makes the last check look as
        // old as it can be.
        lastCheck.setLong(null, 0L);
    }

    /** The alarm that AlarmManager holds for a broadcast of the given action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped. When several alarms share the action,
            // the first match wins.
            if (alarm.operation != null && action.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /** Clicks a view and lets the app act on it. */
    public static void click(View view) throws InterruptedException {
        view.performClick();
        settle(1500);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown, non-empty texts of a window, top to bottom, then left to right. */
    public static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        // Uses window coordinates, so rows sort first, and views on the same row go left to right.
        views.sort(Comparator.comparingInt((View v) -> location(v)[1]).thenComparingInt(v -> location(v)[0]));
        List<String> texts = new ArrayList<>();
        // The cast holds because collect adds only TextViews.
        for (View view : views) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static int[] location(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return xy;
    }

    private static void collect(View view, List<View> out) {
        // A hidden view is left out together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
