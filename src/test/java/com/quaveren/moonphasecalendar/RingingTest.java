/*
 * Drives an alarm from firing to its screen. The MoonEvent built in timeAlarm is passed as JSON
 * under the ALARM extra to BootReceiver, AlarmService, AlarmWorker or AlarmActivity.
 * TestWorkManager replaces WorkManager so that work runs either at once or on a single background
 * thread. A ShadowMediaPlayer create listener records every player the app makes, so playing() can
 * list the sources sounding at any moment. Tests that leave work running cancel it and settle at
 * the end so it does not carry into the next test.
 */
package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.context;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.quaveren.moonphasecalendar.services.AlarmService;
import com.quaveren.moonphasecalendar.services.AlarmWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;


import app.almanac.MoonEvent;

/** An alarm that comes due: its notification, its sound worker, and its screen. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    /**
     * Rebuilt before each test, and the tests change its id or path before passing it on.
     */
    private MoonEvent event;

    @Before
    public void timeAlarm() {
        AppHarness.paris();
        // Runs work synchronously by default; tests that need the worker on its own thread call
        // init again with an executor, which replaces this delegate.
        TestWorkManager.init(context());
        event = new MoonEvent();
        event.setCategory(3);
        event.setType(1);
        event.setId(7);
        event.setActive(true);
        event.setRepeat(-11111111L);
        event.setLabel("Wake");
        // The epoch is in seconds, one minute past the current clock, so the alarm lies ahead.
        event.setEpoch(System.currentTimeMillis() / 1000 + 60);
    }

    @Test
    public void aDueAlarmRingsThroughItsWorkerAndOpensTheAlarmScreen() throws Exception {
        // The worker gets its own thread so the main looper can be settled while it runs.
        TestWorkManager.init(context(), Executors.newSingleThreadExecutor());
        // The receiver's dispatch is called directly with the action and the event's JSON, with no
        // broadcast.
        BootReceiver.dispatchAction(context(), "com.quaveren.moonphasecalendar.BootReceiver.ALARM_CLOCK", event.getJson().toString());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Checked before any settle, so the notification must be posted during the dispatch
        // itself.
        assertNotNull(shadowOf(notifications).getNotification(31334));
        settle(1000);
        // The app first opens MainActivity, which then starts the alarm screen; both hops are
        // checked.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The captured intent is replayed into a real activity so its own forwarding to the alarm
        // screen runs.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opened).setup();
        settle(1000);
        Intent screen = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getStringExtra("com.quaveren.moonphasecalendar.MESSAGE.ALARM").contains("Wake"));
        // Stops the worker still running on the executor's thread.
        WorkManager.getInstance(context()).cancelAllWorkByTag("quaveRenCodeAW");
        settle(1000);
    }

    /**
     * Copy-on-write because the create listener may add players from worker threads while
     * playing() iterates.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    /** Sounds play as on a device: any source but an empty one, with the ringer's volume up. */
    private void soundsPlay() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Only an empty source gets no media info and so cannot be prepared; every other source
        // reports a 60 s length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("")) ? null : new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /** The sources that the app's players are playing now. */
    private List<String> playing() {
        List<String> sources = new ArrayList<>();
        for (MediaPlayer player : players) {
            // The shadow's DataSource keeps its URI in a private "dataSource" field, read here by
            // reflection.
            if (player.isPlaying()) sources.add(ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource"));
        }
        return sources;
    }

    @Test
    public void theAlarmServicePlaysTheEventSoundOrElseItsOwn() throws Exception {
        soundsPlay();
        String song = "content://media/external/audio/media/5";
        // The app's own sound as an android.resource URI built from the raw id, expected when the
        // event's path is empty.
        String own = "android.resource://com.quaveren.moonphasecalendar/" + R.raw.alarm01;
        for (String path : new String[] {song, ""}) {
            // The same list serves both rounds, so it is cleared before each new service start.
            players.clear();
            event.setPath(path);
            Intent start = new Intent(context(), AlarmService.class).putExtra("com.quaveren.moonphasecalendar.MESSAGE.ALARM", event.getJson().toString());
            // Created, then given one start command with flags 0 and start id 1.
            Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
            settle(1000);
            // Exactly one player sounding: the event's song in the first round, the app's own
            // sound in the second.
            assertEquals(Collections.singletonList(path.isEmpty() ? own : song), playing());
        }
    }

    @Test
    public void anAlarmWithoutASoundRingsTheDefaultAlarmSoundForItsWindowOnly() throws Exception {
        soundsPlay();
        String alarmSound = "content://media/internal/audio/media/9";
        // A recognisable default alarm URI, so the test can tell it apart from the app's own
        // sound.
        RingtoneManager.setActualDefaultRingtoneUri(context(), RingtoneManager.TYPE_ALARM, Uri.parse(alarmSound));
        TestWorkManager.init(context(), Executors.newSingleThreadExecutor());
        event.setId(21);
        // Queued as unique work under "quaveRenCodeAW", the name the queries below use.
        AlarmWorker.scheduleWork(context(), event);
        // the sound starts 2.6 s after the worker
        for (int i = 0; i < 20 && !playing().contains(alarmSound); i++) settle(500);
        assertTrue(playing().toString(), playing().contains(alarmSound));
        // the worker ends after its 30 s window, and the sound with it
        WorkManager work = WorkManager.getInstance(context());
        // Polls once a second for up to 60 s until the first work entry reaches a finished state.
        for (int i = 0; i < 60 && !work.getWorkInfosForUniqueWork("quaveRenCodeAW").get().get(0).getState().isFinished(); i++) settle(1000);
        assertTrue(work.getWorkInfosForUniqueWork("quaveRenCodeAW").get().get(0).getState().isFinished());
        // When the worker ends, no player is left sounding.
        assertEquals(Collections.emptyList(), playing());
    }

    @Test
    public void aSecondAlarmTakesThePlaceOfOneStillRinging() throws Exception {
        TestWorkManager.init(context(), Executors.newSingleThreadExecutor());
        WorkManager work = WorkManager.getInstance(context());
        event.setId(23);
        AlarmWorker.scheduleWork(context(), event);
        // The first work's id, kept to tell it apart from the one that replaces it.
        java.util.UUID first = work.getWorkInfosForUniqueWork("quaveRenCodeAW").get().get(0).getId();
        event.setId(24);
        AlarmWorker.scheduleWork(context(), event);
        boolean secondQueued = false;
        for (WorkInfo info : work.getWorkInfosForUniqueWork("quaveRenCodeAW").get()) {
            // True only if some entry other than the first is still pending or running.
            secondQueued |= !info.getId().equals(first) && !info.getState().isFinished();
        }
        assertTrue(secondQueued);
        // Cancels the remaining work so it does not ring into later tests.
        AlarmWorker.cancelWork(context());
        settle(1000);
    }

    /**
     * Builds the alarm screen through its full lifecycle with the event's JSON and lets it settle.
     */
    private ActivityController<AlarmActivity> alarmScreen() throws InterruptedException {
        Intent intent = new Intent(context(), AlarmActivity.class)
                .putExtra("com.quaveren.moonphasecalendar.MESSAGE.ALARM", event.getJson().toString());
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        settle(1000);
        return controller;
    }

    @Test
    public void movingToAStopPageDismissesTheAlarm() throws Exception {
        AlarmActivity activity = alarmScreen().get();
        assertEquals("Wake", ((android.widget.TextView) activity.findViewById(R.id.labelText)).getText().toString());
        ((ViewPager) activity.findViewById(R.id.pager3)).setCurrentItem(0);
        settle(1500);
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        // The dismissal hands the alarm on to the next activity under the OLD.ALARM extra.
        assertTrue(main.hasExtra("com.quaveren.moonphasecalendar.MESSAGE.OLD.ALARM"));
    }

    @Test
    public void aRecreatedAlarmScreenStillSnoozesOnItsOwnWhenLeftAlone() throws Exception {
        ActivityController<AlarmActivity> screen = alarmScreen();
        // Recreation replaces the activity, so the automatic snooze must still fire in the new
        // instance.
        screen.recreate();
        AlarmActivity shown = screen.get();
        // the screen snoozes the alarm itself 30 s after it opened
        AppHarness.runFor(60, shown::isFinishing);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void snoozeFinishesTheScreenAndSetsTheAlarmAgain() throws Exception {
        AlarmActivity activity = alarmScreen().get();
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.snoozeText)).getText().length() > 0);
        click(activity.findViewById(R.id.snoozeText));
        settle(1500);
        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        boolean snoozed = false;
        // Searches every scheduled alarm for one whose saved intent carries the snooze action.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            snoozed |= "com.quaveren.moonphasecalendar.BootReceiver.ALARM_SNOOZE".equals(fired.getAction());
        }
        assertTrue(snoozed);
    }
}
