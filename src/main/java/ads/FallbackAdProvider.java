/*
 * Shows the app's own house ads when no network ad is used, as a rotating banner and as a dialog
 * for interstitial and rewarded requests. initialize stores the host, view and context, loads
 * AdData and then runs scheduleCheck, which either shows the banner or starts a watchdog thread
 * that waits until ads are allowed. Banner and dialog both read the ad picked by the shared AdData
 * counter, and most show paths advance that counter first. Two stored timestamps gate display:
 * "afterFewDaysDelay" (3 days from the first check) and "afterDelay2" (24 hours after a rewarded
 * dialog).
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quaveren.moonphasecalendar.R;

import app.data.AppSettings;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

public class FallbackAdProvider extends AdProvider {
    /**
     * Starting 590,000 ms in the past against the 600,000 ms throttle in tryLoadAd means a
     * non-forced interstitial is blocked only for the first 10 seconds after class load. Example:
     * loaded at t0, so a request at t0+5 s finds t0-590 s >= t0-595 s and returns. It is static,
     * so the throttle is shared by every instance.
     */
    private static long lastShownTime = System.currentTimeMillis() - (590_000);
    private boolean initialized = false;
    private AdController.AdStatusListener host;
    private Activity activity;
    private Thread watchdogThread = null;
    private WeakReference<View> adViewRef = new WeakReference<>(null);
    private WeakReference<Context> contextRef = new WeakReference<>(null);
    /**
     * Generation number of the latest bindAdContent call. A pending rotation compares its own id
     * with this before sleeping and again before refreshing, so only the newest chain keeps
     * rotating.
     */
    int loadId = 0;
    /**
     * Set while a retry is queued so that scheduleRetry never stacks a second chain. onRetryCheck
     * clears it, and so does a failed retryLoad.
     */
    private boolean retryPending = false;
    private boolean rewardPending = false;

    @Override
    public void initialize(Context context, View adContainer) {
        try {
            if (initialized) return;
            // The context must be an Activity that also implements AdStatusListener. A failed cast
            // is caught below and leaves initialized true with host unset.
            activity = (Activity) context;
            initialized = true;

            Log.d("AppCodeMOA", "offlineAdInitialize()");

            host = (AdController.AdStatusListener) context;
            adViewRef = new WeakReference<>(adContainer);
            contextRef = new WeakReference<>(context);

            // The 100 ms pause step runs before startAds so that the container has time to settle
            // before the ads load.
            AppUtils.runOnView(adContainer,
                    () -> SystemClock.sleep(100),
                    () -> startAds(context)
            );
        } catch (Exception e) {
            Log.e("AppCodeMOA", "Ads init error: " + e.getMessage());
            AppUtils.logError(e, "AppCodeMOA", "106");
        }
    }

    private void startAds(Context context) {
        AdData.loadAdData(context);
        scheduleCheck(context);
    }

    private void bindAdContent(View container) {
        // Returns early if the context has been collected, so a rotation chain that outlives its
        // activity stops here.
        if (contextRef == null) return;

        Context context = contextRef.get();
        if (context == null) return;

        // Each field is set in its own try block, so a bad logo id still lets the texts and
        // background apply. Integer.decode accepts the resource ids as decimal or 0x-prefixed hex
        // strings.
        JSONObject adData = AdData.getAdJson(AdData.getCounter());
        ImageView logo = container.findViewById(R.id.logo);
        TextView text1 = container.findViewById(R.id.textAd1);
        TextView text2 = container.findViewById(R.id.textAd2);
        try {
            logo.setImageResource(Integer.decode(AdData.getLogoRes(adData)));
        } catch (Exception e) {
            AppUtils.logError(e, "AppCodeMOA", "229");
        }
        try {
            text1.setText(AdData.getTitle1(adData));
            text2.setText(AdData.getTitle2(adData));
        } catch (Exception e) {
            AppUtils.logError(e, "AppCodeMOA", "233");
        }
        try {
            container.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, Integer.decode(AdData.getBackground(adData))));
        } catch (Exception e) {
            AppUtils.logError(e, "AppCodeMOA", "236");
        }

        // Each binding gets an id so that only the latest one rotates the ad
        int currentId = loadId + 1;
        loadId = currentId;

        // Sleeps 30 s only if this binding is still current, then advances the counter and
        // rebinds, which starts the next 30 s cycle. An older chain skips both steps once a newer
        // binding has raised loadId.
        AppUtils.runOnView(container,
                () -> waitIfStale(currentId),
                () -> refreshIfCurrent(currentId, container)
        );
    }

    private void waitIfStale(int currentId) {
        if (currentId == loadId) SystemClock.sleep(30_000);
    }

    private void refreshIfCurrent(int currentId, View container) {
        if (currentId != loadId) return;
        AdData.setCounter(AdData.getCounter() + 1);
        bindAdContent(container);
    }

    private void onAdClick(Context context, View container) {
        try {
            // Opens the link of the ad shown now, then after a 1 s pause advances to the next ad.
            // That rebind also restarts the rotation timer.
            AppUtils.openUrl(context, AdData.getLink(AdData.getAdJson(AdData.getCounter())));
            AppUtils.runOnView(container,
                    () -> SystemClock.sleep(1000),
                    () -> refreshAdView(container)
            );
        } catch (Exception e) {
            AppUtils.logError(e, "AppCodeMOA", "188");
        }
    }

    private boolean onAdLongClick(View container) {
        // Returning false leaves the long click unconsumed.
        return false;
    }

    private void refreshAdView(View container) {
        AdData.setCounter(AdData.getCounter() + 1);
        bindAdContent(container);
    }

    private void scheduleCheck(Context context) {
        try {
            // Both gates must hold to show the banner. When the 3-day window has also passed, a
            // retry chain starts 10 s later. Otherwise a single watchdog thread is started, and
            // watchdogThread is never reset, so later calls start no second one.
            if (isDelayPassed() && AppSettings.isVisActive(context)) {
                if (adViewRef != null) {
                    View adView = adViewRef.get();
                    if (adView != null) {
                        showBanner(adView);
                    }
                    if (isFewDaysPassed()) {
                        scheduleRetry(10_000);
                        return;
                    }
                }
            } else {
                if (watchdogThread == null) {
                    watchdogThread = new Thread(() -> watchdogLoop(context));
                    watchdogThread.start();
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, "AppCodeMOA", "115");
        }
    }

    private void scheduleRetry(long delay) {
        if (retryPending) return;
        retryPending = true;

        AppUtils.runInBackground(
                activity,
                () -> SystemClock.sleep(delay),
                this::retryLoad
        );
    }

    private void retryLoad() {
        try {
            // runAfterDelay reports true after 300 ms when its own guards pass. onRetryCheck then
            // clears the pending flag and asks for another try 60 s later only on false.
            runAfterDelay(this::onRetryCheck);
        } catch (Exception ignored) {
            retryPending = false;
        }
    }

    private void onRetryCheck(boolean delayReached) {
        retryPending = false;
        if (!delayReached) scheduleRetry(60_000);
    }

    // Polls every 30 seconds until ads are allowed, then initializes once
    private void watchdogLoop(Context context) {
        // The loop runs only while the host reports ready. Exceptions are logged and the next pass
        // continues.
        while (host.isReady()) {
            try {
                SystemClock.sleep(30_000);
                Log.d("AppCodeMOA", "Watchdog check!");

                // All three conditions must hold before it leaves the loop. Until then it keeps
                // sleeping in 30 s steps.
                if (!isDelayPassed() || !AppSettings.isVisActive(context) || adViewRef == null) continue;

                View adView = adViewRef.get();
                // initialize would return at once while initialized is still true, so the banner
                // check that follows setup runs. The loop ends here whether or not the view still
                // exists.
                if (adView != null) scheduleCheck(context);
                break;
            } catch (Exception e) {
                Log.d("AppCodeMOA", "Watchdog fail!");
            }
        }
    }


    @Override
    public boolean isReady() {
        try {
            if (contextRef == null) return false;

            Context context = contextRef.get();
            if (context == null) return false;

            // Needs a live context, the 24-hour gate and the app setting. Any exception counts as
            // not ready.
            return isDelayPassed() && AppSettings.isVisActive(context);
        } catch (Exception e) {
            Log.e("AppCodeMOA", "MAd623: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isRewardedLoaded() {
        // Always true: the ads are local, so there is nothing to load.
        return true;
    }

    @Override
    public void showBanner(View adView) {
        // Waits 1 s in the pause step before it builds the banner.
        AppUtils.runInBackground(
                activity,
                () -> SystemClock.sleep(1000),
                () -> showOfflineFallback(adView));
    }

    private void showOfflineFallback(View adView) {
        try {
            LinearLayout adRealLayout = adView.findViewById(R.id.linearLayoutAd);
            LinearLayout adLayout = adView.findViewById(R.id.adPlaceholder);

            if (contextRef == null) return;

            Context context = contextRef.get();
            // A placeholder that already has children means the banner is already on screen, so a
            // repeated call adds nothing. The display gates are checked again because a second may
            // have passed since showBanner.
            if (context == null || adRealLayout == null || adLayout == null ||
                    adLayout.getChildCount() != 0 || !isDelayPassed() || !AppSettings.isVisActive(context))
                return;

            // Inflated with adView as parent only for layout parameters. false keeps it unattached
            // until it is added to the placeholder below.
            View offlineView = LayoutInflater.from(context).inflate(R.layout.ad_offline, (ViewGroup) adView, false);

            bindAdContent(offlineView);

            offlineView.setOnClickListener(v -> onAdClick(context, v));
            offlineView.setOnLongClickListener(this::onAdLongClick);

            adLayout.removeAllViews();
            adLayout.addView(offlineView);
            adLayout.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden layout's space, so the screen layout
            // does not jump when the house banner takes over.
            adRealLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Log.e("AppCodeMOA", "MAd226: " + e.getMessage());
            AppUtils.logError(e, "AppCodeMOA", "189");
        }
    }

    @Override
    public void loadInterstitialAd(boolean force) {
        // && binds tighter than ||, so this returns when the view reference is missing, or when
        // the 3-day window has not passed and force is false. The null first step means tryLoadAd
        // runs with no pause.
        if (adViewRef == null || !isFewDaysPassed() && !force) return;
        Runnable runAd = () -> tryLoadAd(force);
        AppUtils.runInBackground(activity, null, runAd);
    }

    private void tryLoadAd(boolean force) {
        try {
            if (contextRef == null) return;
            Context context = contextRef.get();
            // force skips the 3-day, 24-hour and setting checks, but a missing context still stops
            // it.
            if (context == null || ((!isFewDaysPassed() || !isDelayPassed() || !AppSettings.isVisActive(context)) && !force))
                return;

            final long currentTime = System.currentTimeMillis();
            // Queues a retry before the throttle check, so one is pending even when this request
            // is throttled.
            scheduleRetry(1_000);
            // Allows at most one non-forced interstitial per 10 minutes (600,000 ms). Example:
            // last shown at 12:00, a request at 12:07 is refused and one at 12:10 goes through.
            if (lastShownTime >= currentTime - (600_000) && !force) {
                Log.d("AppCodeMOA", "Ad not loaded!");
                return;
            }
            lastShownTime = currentTime;
            AdData.setCounter(AdData.getCounter() + 1);
            // The no-op callback means an interstitial does not touch the 24-hour stamp or clear
            // the banner, unlike the rewarded path.
            showDialog(context, dialog -> {});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDialogReady(AlertDialog alertDialog) {
        try {
            // Stamping now starts the 24-hour pause checked by isDelayPassed, and the banner is
            // removed both here and in the host.
            updateDelayStamp();
            cleanupBanner();
            host.cleanupBanner();
        } catch (Exception e) {
            AppUtils.logError(e, "AppCodeMOA", "586");
        }
    }

    @Override
    public void loadRewarded(AdResultListener listener) {
        try {
            // rewardPending blocks a second overlapping request. It is cleared just before success
            // is reported.
            if (rewardPending) return;
            rewardPending = true;
            if (contextRef == null) return;
            Context context = contextRef.get();
            if (context == null) return;
            try {
                rewardPending = false;
                Log.d("AppCodeMOA", "onRewardAdLoaded");
                // Reports success at once, because the rewarded ad is a local dialog that
                // showRewarded shows later.
                if (listener != null) listener.onResult(true);
            } catch (Exception e) {
                Log.e("AppCodeMOA", "MAd527: " + e.getMessage());
            }

        } catch (Exception e) {
            AppUtils.logError(e, "AppCodeMOA", "459");
        }
    }

    @Override
    public void showRewarded() {
        Runnable rewarded = this::showAdDialog;
        try {
            AppUtils.runInBackground(
                    activity,
                    () -> SystemClock.sleep(500),
                    rewarded);
        } catch (Exception e) {
            Log.e("AppCodeMOA", "Error: " + e.getMessage());
        }
    }

    private void showAdDialog() {
        try {
            // Advances to the next ad before showing it. onDialogReady then starts the 24-hour
            // pause and clears the banners.
            AdData.setCounter(AdData.getCounter() + 1);
            showDialog(contextRef.get(), this::onDialogReady);
        } catch (Exception e) {
            AppUtils.logError(e, "AppCodeMOA", "588");
        }
    }

    public boolean isDelayPassed() {
        try {
            if (contextRef == null) return false;
            Context context = contextRef.get();
            if (context == null) return false;

            long afterDelay = AppSettings.getLongPref(context, "afterDelay2");

            // A stored time in the future, for example after the clock is set back, is reset to 0
            // for the next call, but this call still uses the value it read. Any exception below
            // counts as passed.
            if (System.currentTimeMillis() < afterDelay) AppSettings.putLongPref(context, "afterDelay2", 0);

            // Adds 24 hours (86,400,000 ms). Example: stamp at 09:00 means it passes from 09:00
            // the next day, and a stamp of 0 passes at once.
            afterDelay += 86_400_000;

            return afterDelay <= System.currentTimeMillis();
        } catch (Exception e) {
            Log.e("AppCodeMOA", "MAd623: " + e.getMessage());
            return true;
        }
    }

    public boolean isFewDaysPassed() {
        if (contextRef == null) return false;
        Context context = contextRef.get();
        if (context == null) return false;

        long timerStart = AppSettings.getLongPref(context, "afterFewDaysDelay");

        // The first call only records the start time and returns false. From then on it passes 3
        // days (259,200,000 ms) after that start.
        if (0 == timerStart) {
            AppSettings.putLongPref(context, "afterFewDaysDelay", System.currentTimeMillis());
            return false;
        }

        long timerEnd = timerStart + 259_200_000;

        return timerEnd <= System.currentTimeMillis();
    }

    private void runAfterDelay(AdResultListener listener) {
        // Needs a live banner view and context and the 3-day window. If any is missing, the
        // listener is never called.
        if (adViewRef == null || adViewRef.get() == null || !isFewDaysPassed()) return;
        if (contextRef == null || contextRef.get() == null) return;
        Runnable runAfterDelay = () -> {
            try {
                listener.onResult(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        AppUtils.runInBackground(
                activity,
                () -> SystemClock.sleep(300),
                runAfterDelay
        );
    }

    private void updateDelayStamp() {
        try {
            long currentTime = System.currentTimeMillis();
            if (contextRef == null) return;
            Context context = contextRef.get();
            if (context != null) {
                // A stamp in the past is replaced with now, which starts a new 24-hour pause. A
                // stamp that is not in the past is reset to 0, which lets isDelayPassed pass at
                // once.
                if (AppSettings.getLongPref(context, "afterDelay2") < currentTime) {
                    AppSettings.putLongPref(context, "afterDelay2", currentTime);
                } else {
                    AppSettings.putLongPref(context, "afterDelay2", 0);
                }
            }
        } catch (Exception e) {
            Log.e("AppCodeMOA", "MAd644: " + e.getMessage());
        }
    }

    @Override
    public void hideBanner() {
        try {
            if (adViewRef == null) return;
            View adView = adViewRef.get();
            if (adView == null) return;
            LinearLayout adRealLayout = adView.findViewById(R.id.linearLayoutAd);
            LinearLayout adLayout = adView.findViewById(R.id.adPlaceholder);
            if (adRealLayout == null || adLayout == null) return;
            // Restores the regular layout and empties the placeholder, but leaves the
            // placeholder's own visibility as it is. Resetting initialized lets a later initialize
            // run its full setup again.
            adRealLayout.setVisibility(View.VISIBLE);
            adLayout.removeAllViews();
            initialized = false;
        } catch (Exception e) {
            Log.e("AppCodeMOA", "MAd296 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Static and context-driven, so it is used both for interstitials and rewarded ads. The
     * callback runs only after the dialog is shown, and not at all if any step throws or no
     * inflater is available.
     */
    public static void showDialog(Context context, DialogCallback callback) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater == null) return;

            View view = inflater.inflate(R.layout.item_notification_ad, null);

            JSONObject adData = AdData.getAdJson(AdData.getCounter());
            ImageView logoImageView = view.findViewById(R.id.logo);
            TextView textAd1TextView = view.findViewById(R.id.textAd1);
            TextView textAd2TextView = view.findViewById(R.id.textAd2);
            View adContent = view.findViewById(R.id.adContent);
            // A fixed store link is the default if getLink fails, so both click targets always
            // have somewhere to go.
            String link = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";

            try {
                logoImageView.setImageResource(Integer.decode(AdData.getLogoRes(adData)));
            } catch (Exception e) {
                AppUtils.logError(e, "AppCodeMOA", "229");
            }
            try {
                textAd1TextView.setText(AdData.getTitle1(adData));
                textAd2TextView.setText(AdData.getTitle2(adData));
            } catch (Exception e) {
                AppUtils.logError(e, "AppCodeMOA", "233");
            }
            try {
                view.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, Integer.decode(AdData.getBackground(adData))));
            } catch (Exception e) {
                AppUtils.logError(e, "AppCodeMOA", "236");
            }
            try {
                link = AdData.getLink(adData);
            } catch (Exception e) {
                AppUtils.logError(e, "AppCodeMOA", "375");
            }
            // A one-element array lets the click lambda reach the dialog, which is created only
            // after the lambda is set.
            final AlertDialog[] holder = new AlertDialog[1];
            String finalLink = link;
            adContent.setOnClickListener(adView -> {
                try {
                    AppUtils.openUrl(context, finalLink);
                    holder[0].dismiss();
                } catch (Exception e) {
                    AppUtils.logError(e, "AppCodeMOA", "385");
                }
            });
            builder
                    .setView(view)
                    .setPositiveButton(context.getString(R.string.show).replace(":", ""),
                            (dialog2, d2) -> {
                                try {
                                    dialog2.dismiss();
                                    try {
                                        AppUtils.openUrl(context, finalLink);
                                    } catch (Exception e) {
                                        AppUtils.logError(e, "AppCodeMOA", "398");
                                    }
                                } catch (Exception e) {
                                    AppUtils.logError(e, "AppCodeMOA", "400");
                                }
                            });
            builder.setNegativeButton(R.string.cancel,
                    (dialog2, d2) -> {
                        try {
                            dialog2.dismiss();
                        } catch (Exception e) {
                            AppUtils.logError(e, "AppCodeMOA", "400");
                        }
                    });
            final AlertDialog dialog = builder.create();
            holder[0] = dialog;
            dialog.show();
            callback.onReady(dialog);
        } catch (Exception e) {
            Log.e("AppCodeMOA", "MDLA1374" + e.getMessage());
        }
    }
    @Override
    public void cleanupBanner() {
        try {
            if (adViewRef == null) return;
            View adView = adViewRef.get();
            if (adView == null) return;

            LinearLayout adRealLayout = adView.findViewById(R.id.linearLayoutAd);
            LinearLayout adLayout = adView.findViewById(R.id.adPlaceholder);

            if (adRealLayout == null || adLayout == null) return;

            // Acts only when the banner is showing, so calling it when nothing is shown leaves the
            // views untouched.
            if (adLayout.getChildCount() != 0 || adRealLayout.getVisibility() != View.VISIBLE) {
                adRealLayout.setVisibility(View.VISIBLE);
                adLayout.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the dialog right after it is shown. showAdDialog uses it to run the post-show
     * cleanup.
     */
    public interface DialogCallback {
        void onReady(AlertDialog dialog);
    }
}
