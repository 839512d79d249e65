/*
 * Shows a full-screen alarm for a moon event passed as a JSON intent extra, then ends it by one of
 * two paths. Dismiss reschedules every event and opens the main screen. Snooze marks the event
 * snoozed, reschedules, and then schedules a snooze alarm before opening the main screen. Both
 * paths share the alarmHandled flag, so only the first one reached acts. Dismiss comes from a
 * pager swipe, the power key, an event with no JSON or no provider, or an alarm over a minute
 * late; snooze comes from the snooze text, the volume keys, or a 30-second background timer.
 */
package com.quaveren.moonphasecalendar;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.quaveren.moonphasecalendar.services.AlarmWorker;

import ads.AppUtils;

import app.almanac.EventProvider;
import app.almanac.EventStore;
import app.almanac.MoonEvent;
import app.obdanor.ListFragmentAdapter;

import fragments.AlarmDismissFragment;
import alarm.ui.AlarmInfoFragment;
import fragments.AlarmStopFragment;

import java.util.Locale;

import org.json.JSONObject;

public class AlarmActivity extends AppCompatActivity {
    /**
     * Filled from the intent JSON in onCreate and read by every later step. snoozeAlarm sets its
     * snooze flag before finishToMain hands it to BootReceiver.scheduleAlarmClockSnooze. If the
     * extra is missing or empty, it stays as constructed.
     */
    private final MoonEvent moonEvent = new MoonEvent();
    /**
     * One per screen. onCreate resets it, and dismissAlarm and snoozeAlarm both set it before
     * acting, so only the first dismiss or snooze path runs for each alarm screen.
     */
    private boolean alarmHandled=false;

    private void onSnoozeClick(View view) {
        snoozeAlarm();
    }

    /**
     * Serializes the event to JSON under the same extra key that onCreate reads back, so the two
     * key strings must stay identical.
     */
    public static void launchAlarm(Context context, MoonEvent moonEvent){
        AppUtils.startActivityWithExtra(context, AlarmActivity.class, moonEvent.getJson().toString(),"com.quaveren.moonphasecalendar.MESSAGE.ALARM");
    }

    public static void launchAlarmFromActivity(AppCompatActivity activity, MoonEvent moonEvent){
        AppUtils.startActivityWithExtraFromActivity(activity,AlarmActivity.class,moonEvent.getJson().toString(),"com.quaveren.moonphasecalendar.MESSAGE.ALARM");
    }

    /**
     * Passes an empty string as the value, so MainActivity receives the ALARM key with no event
     * JSON.
     */
    private void dismissMissingAlarm(){
        dismissAlarm("com.quaveren.moonphasecalendar.MESSAGE.ALARM","");
    }

    /**
     * The flag is set before any other call, so a second trigger (for example the auto-snooze
     * timer after a swipe) returns at once. Because the flag is set first, an exception in a later
     * call still leaves the screen marked handled. Opening the main screen and finishing wait for
     * the rescheduleAll callback.
     */
    private void dismissAlarm(String extra, String extraMessage){
        try {
            if(alarmHandled)
                return;
            alarmHandled=true;
            AlarmWorker.setNotifyOnFinish(false);
            BootReceiver.cancelAlarmClockSnooze(this,moonEvent);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AlarmWorker.cancelWork(this);
            EventStore.rescheduleAll(this,(b) -> openMainAndFinish(extraMessage,extra,b));
        }catch (Exception ex){
            AppUtils.logError(ex,"moonCodeAA","120");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // Reset so that each new instance, including one recreated after rotation, can handle
            // its alarm once.
            alarmHandled=false;
            setContentView(R.layout.activity_alarm);
            try {
                final String jsonString=AppUtils.getIntentExtra(this, "com.quaveren.moonphasecalendar.MESSAGE.ALARM");
                // Seconds, to match getEpoch. For example, epoch 1000 with now 1061 gives 1000 <
                // 1001, so the alarm counts as old. With now 1060, 1000 < 1000 is false, so the
                // alarm is shown.
                long now = System.currentTimeMillis() / 1000;
                if(jsonString!=null && !jsonString.isEmpty()) {
                    this.moonEvent.setJson(new JSONObject(jsonString));
                    // Alarm more than a minute late and not snoozed: treat it as an old alarm
                    if(!moonEvent.isSnoozeActive() && moonEvent.getEpoch()<now-60) {
                        Log.d("moonCodeAA", "moonEvent.getEpoch() = " + moonEvent.getEpoch() + " > now = " + now);
                        // onCreate keeps running after this call, so the views are still built.
                        // The handled flag then stops the timer and the keys from acting again.
                        dismissAlarm("com.quaveren.moonphasecalendar.MESSAGE.OLD.ALARM", jsonString);
                    }
                } else
                    dismissMissingAlarm();

                // Keep screen state
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Cancel Snoozed Alarm is any set up
                BootReceiver.cancelAlarmClockSnooze(this,this.moonEvent);
            }catch (Exception exc){
                AppUtils.logError(exc,"moonCodeAA","51");
            }

            TextView snoozeTxt= findViewById(R.id.snoozeText);
            snoozeTxt.setOnClickListener(v -> onSnoozeClick(v));

            // Three pages: stop, info and dismiss. Page 1, the info page, is the one shown first.
            final ListFragmentAdapter viewPagerAdapter = new ListFragmentAdapter(getSupportFragmentManager());
            viewPagerAdapter.addFragment(new AlarmStopFragment(),getString(R.string.stop));
            viewPagerAdapter.addFragment(new AlarmInfoFragment(),getString(R.string.show_moons_info));
            viewPagerAdapter.addFragment(new AlarmDismissFragment(),getString(R.string.stop));

            ViewPager viewPager = findViewById(R.id.pager3);
            viewPager.setAdapter(viewPagerAdapter);
            viewPager.setCurrentItem(1);

            // The listener is added after setCurrentItem(1), so the initial selection does not
            // fire a dismiss.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {  }

                @Override
                public void onPageSelected(int i) {
                    // Selecting either side page, 0 or 2, dismisses the alarm. Returning to page 1
                    // does nothing.
                    if(i<1)
                        dismissAlarm("com.quaveren.moonphasecalendar.MESSAGE.OLD.ALARM",moonEvent.getJson().toString());
                    else if(i>1)
                        dismissAlarm("com.quaveren.moonphasecalendar.MESSAGE.OLD.ALARM",moonEvent.getJson().toString());
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // A null provider means the event cannot be shown, so the screen is dismissed the same
            // way as for missing JSON.
            final EventProvider provider= MoonEvent.createEvent(this,this.moonEvent);
            if(provider!=null) {
                final TextView labelTxt = findViewById(R.id.labelText);
                final TextView descriptionTxt = findViewById(R.id.descriptionText);
                final TextView line1Txt = findViewById(R.id.line1);
                final TextView line2Txt = findViewById(R.id.line2);
                final TextView footerTxt = findViewById(R.id.footerText);
                final ImageView icon = findViewById(R.id.image);

                labelTxt.setText(provider.getTitle());
                descriptionTxt.setText(provider.getDescription());
                line1Txt.setText(provider.getSummary());
                // An inactive event replaces the subtitle with "<repeat>: <disabled>", built from
                // two string resources.
                if(this.moonEvent.isActive()) {
                    line2Txt.setText(provider.getSubtitle());
                } else {
                    line2Txt.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.repeat), getString(R.string.disabled)));
                }
                footerTxt.setText(provider.getTag());
                provider.setIcon(icon);
            } else {
                dismissMissingAlarm();
            }
            // The timer starts even when a dismiss has already begun. The handled flag makes its
            // follow-up a no-op in that case.
            scheduleAutoStop();
            AppUtils.runInBackground(this, this::rescheduleAfterDelay,null);
        }catch (Exception exc){
            AppUtils.logError(exc,"moonCodeAA","61");
        }
    }

    /**
     * Runs on a background thread, so the three-second sleep does not block the UI. The null
     * callback means nothing happens after rescheduling.
     */
    private void rescheduleAfterDelay(){
        SystemClock.sleep(3_000);
        EventStore.rescheduleAll(this, null);
    }

    /**
     * Runs as the rescheduleAll callback from snoozeAlarm. The snooze alarm is scheduled here,
     * after rescheduling, using the event already marked snoozed.
     */
    private void finishToMain(boolean b){
        AppUtils.startActivityWithExtraFromActivity(this, MainActivity.class, "", "com.quaveren.moonphasecalendar.MESSAGE.ALARM");
        BootReceiver.scheduleAlarmClockSnooze(this,moonEvent);
        finish();
    }

    /**
     * The argument order is swapped relative to dismissAlarm: extraMessage is sent as the value
     * and extra as the key.
     */
    private void openMainAndFinish(String extraMessage, String extra, boolean rescheduleResult) {
        AppUtils.startActivityWithExtraFromActivity(this, MainActivity.class, extraMessage, extra);
        finish();
    }

    /**
     * Follow-up of the 30-second wait in scheduleAutoStop.
     */
    private void snoozeIfNotHandled(){
        // A screen destroyed meanwhile, say by a rotation, leaves the alarm to its new instance.
        if(alarmHandled || isDestroyed())
            return;
        snoozeAlarm();
    }

    /**
     * Snooze path. Unlike dismissAlarm, it marks the event snoozed and asks AlarmWorker to
     * notify on finish. After rescheduling, finishToMain schedules the snooze alarm.
     */
    private void snoozeAlarm(){
        try {
            if (alarmHandled)
                return;
            alarmHandled = true;
            // onCreate skips its late-alarm check for an event marked snoozed.
            moonEvent.setSnoozeActive(true);
            AlarmWorker.setNotifyOnFinish(true);
            BootReceiver.cancelAlarmClockSnooze(this, moonEvent);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AlarmWorker.cancelWork(this);
            EventStore.rescheduleAll(this, this::finishToMain);
        }catch (Exception ex){
            AppUtils.logError(ex,"moonCodeAA","132");
        }
    }

    private void scheduleAutoStop(){
        // The 30-second sleep runs in the background with snoozeIfNotHandled as its follow-up. An
        // unattended alarm is therefore snoozed, unless the user already dismissed or snoozed it.
        AppUtils.runInBackground(this, () -> SystemClock.sleep(30_000), this::snoozeIfNotHandled);
    }

    /**
     * The power key dismisses, and any volume key snoozes. The event is still passed to super, so
     * the default key handling and return value are kept.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_POWER) {
                dismissAlarm("com.quaveren.moonphasecalendar.MESSAGE.OLD.ALARM", moonEvent.getJson().toString());
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP||keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                snoozeAlarm();
            }
        }catch (Exception ex){
            AppUtils.logError(ex,"moonCodeAA","145");
        }
        return super.onKeyDown(keyCode, event);
    }
}
