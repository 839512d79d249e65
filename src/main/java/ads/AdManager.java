/*
 * Runs Google Mobile Ads for one Activity. It starts the SDK off the main thread, then shows an
 * adaptive banner, preloads and shows interstitials, and loads and shows rewarded ads. Display
 * steps are gated by two stored timestamps: a first-use time that must be three days old
 * (hasFewDaysPassed) and a post-reward time that must be one day old (isDelayElapsed).
 * AppSettings.isVisActive must also be true. When the gates are closed at startup, a watchdog
 * thread polls and shows the banner once they open. Interstitial loads are kept to one at a time
 * by loadingInProgress, and initialize must run first, since before it the context reference is
 * empty and most gates return false.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.quaveren.moonphasecalendar.R;
import com.quaveren.moonphasecalendar.consent.ConsentEEA;

import app.data.AppSettings;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class AdManager extends AdProvider {

    /**
     * The host Activity, set once by initialize; used to show full-screen ads, to measure the
     * banner width and as the target given to AppUtils.runInBackground.
     */
    private Activity activity;
    /**
     * Set before the SDK starts, so repeated initialize calls on this instance do nothing.
     */
    private boolean initialized = false;
    /**
     * Preloaded interstitial; null means none is ready, which is the condition delayLoad needs
     * before it schedules another load.
     */
    private InterstitialAd interstitialAd;
    /**
     * The host Activity cast to AdController.AdStatusListener; its isReady keeps the watchdog loop
     * alive and its cleanupBanner runs after a reward.
     */
    private AdController.AdStatusListener statusListener;
    private RewardedAd rewardedAd;
    /**
     * Assigned once and never cleared, so ensureBannerShown starts at most one watchdog per
     * instance.
     */
    private Thread watchdogThread = null;
    /**
     * Static, so the ten-minute spacing between interstitials is shared by all instances. With
     * class load time T it starts at T - 570000, and the check lastShownTime < now - 600000 holds
     * once now > T + 30000, so the first show can come 30 s after load.
     */
    private static long lastShownTime = System.currentTimeMillis() - 600000 + 30000;
    /**
     * Weak references, so the provider does not keep the view or Activity alive; every use reads
     * get() and treats null as gone. Both start empty, so before initialize every context check
     * fails.
     */
    private WeakReference bannerViewRef = new WeakReference(null);
    private WeakReference contextRef = new WeakReference(null);
    /**
     * True from the moment delayLoad schedules a load until that load finishes or is abandoned;
     * keeps at most one interstitial load pending.
     */
    private boolean loadingInProgress = false;
    /**
     * Blocks a second rewarded request while one is in flight; both load callbacks clear it.
     */
    private boolean rewardLoading = false;

    /**
     * Used by InterstitialCallback to drop the rewarded ad after it is shown, dismissed or fails
     * to show.
     */
    static void setRewarded(AdManager manager, RewardedAd ad) {
        manager.rewardedAd = ad;
    }

    static Activity getActivity(AdManager manager) {
        return manager.activity;
    }

    /**
     * Called after a reward to start the 24-hour quiet period checked by isDelayElapsed. A stored
     * value in the past becomes now, so ads stop for a day. A stored value at or after now is
     * reset to 0, which isDelayElapsed treats as long elapsed.
     */
    private void updateDelayTimestamp() {
        try {
            long currentTime = System.currentTimeMillis();
            if (this.contextRef != null) {
                Context context = (Context) this.contextRef.get();
                if (context != null) {
                    if (AppSettings.getLongPref(context, "afterDelay2") < currentTime) {
                        AppSettings.putLongPref(context, "afterDelay2", currentTime);
                    } else {
                        AppSettings.putLongPref(context, "afterDelay2", 0L);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "MAd644: " + e.getMessage());
        }
    }

    /**
     * Loads only while the banner view and context are alive and three days have passed since
     * first use. If any check fails it returns without calling adResultListener, but clears
     * loadingInProgress, so a later delayLoad can schedule again. The load is the second
     * runnable, after a first one that only sleeps 300 ms.
     */
    private void loadInterstitial(final AdProvider.AdResultListener adResultListener) {
        if (this.bannerViewRef != null && ((View) this.bannerViewRef.get()) != null && hasFewDaysPassed() && this.contextRef != null) {
            final Context context = (Context) this.contextRef.get();
            if (context != null) {
                Runnable loadAd = new Runnable() {
                    public void run() {
                        try {
                            // Uses buildAdRequest so consent extras apply. The result goes to
                            // adResultListener, which from loadInterstitialNow clears
                            // loadingInProgress and retries after 60 s on failure.
                            InterstitialAd.load(AdManager.this.activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", buildAdRequest(context), new InterstitialAdLoadCallback() {

                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    try {
                                        super.onAdFailedToLoad(adError);
                                        // Clearing the field lets the next delayLoad pass its null
                                        // check.
                                        interstitialAd = null;
                                        ResponseInfo responseInfo = adError.getResponseInfo();
                                        String responseInfoString = responseInfo != null ? responseInfo.toString() : "<null>";
                                        Log.d("AcmeCodeMAD", String.format("onAdFailedToLoad: (%s)", adError + " \n " + responseInfoString));
                                        adResultListener.onResult(false);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAdLoaded(InterstitialAd ad) {
                                    try {
                                        super.onAdLoaded(ad);
                                        interstitialAd = ad;
                                        ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                                        // Nested try, so a failure while logging response details
                                        // still lets the callbacks be attached and success be
                                        // reported.
                                        try {
                                            Log.d("AcmeCodeMAD", "RespId: " + responseInfo.getResponseId() + "; mediation:" + responseInfo.getMediationAdapterClassName());
                                            for (AdapterResponseInfo info : responseInfo.getAdapterResponses()){
                                                Log.d("AcmeCodeMAD", " " + info.toString());
                                            }
                                        }catch (Exception ex){AppUtils.logError(ex,"AcmeCodeMAD", "415");}

                                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                            /**
                                             * Called when the ad failed to show full content.
                                             */
                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                // Called when ad fails to show.
                                                Log.d("AcmeCodeMAD", "The ad failed to show.");
                                            }

                                            /**
                                             * Called when ad showed the full content.
                                             */
                                            @Override
                                            public void onAdShowedFullScreenContent() {
                                                // Called when ad is shown.
                                                interstitialAd = null;
                                                // The shown ad is consumed, so the next one is
                                                // preloaded 180000 ms (three minutes) later.
                                                delayLoad(180000);
                                                Log.d("AcmeCodeMAD", "The ad was shown.");
                                            }

                                            /**
                                             * Called when full screen content is dismissed.
                                             */
                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                // Called when ad is dismissed.
                                                Log.d("AcmeCodeMAD", "The ad was dismissed.");
                                            }
                                        });

                                        interstitialAd.setOnPaidEventListener((AdValue value) -> Log.d("AcmeCodeMAD", "value: " + String.valueOf(value)));
                                        // Success is reported only after the callbacks are
                                        // attached.
                                        adResultListener.onResult(true);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                };
                // The 300 ms sleep runnable is passed first and the load second, the same pairing
                // used for every delayed step in this class.
                AppUtils.runInBackground(activity, new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(300);
                    }
                }, loadAd);
                // Returns with loadingInProgress still set; the load callbacks clear it.
                return;
            }
        }
        // Reached when the view or context is gone or three days have not passed; without this
        // reset delayLoad would never schedule again.
        loadingInProgress = false;
    }

    private AdSize computeAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        display.getMetrics(m);

        // Get the ad size for that width in dp and return it for setting on the ad view.
        int adWidth = (int) (m.widthPixels / m.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, adWidth);
    }

    private void onAdsInitialized(final Context context) {
        ensureBannerShown(context);
    }

    /**
     * Callback of MobileAds.initialize. It logs each adapter's name, description and latency, then
     * hands off to ensureBannerShown: through runInBackground when an Activity is known, directly
     * otherwise.
     */
    private void onInitStatus(final Context context, InitializationStatus status) {
        try {
            final Map statusMap = status.getAdapterStatusMap();

            Iterator status2 = statusMap.keySet().iterator();
            while (status2.hasNext()) {
                String adapterClass = (String) status2.next();
                AdapterStatus adapterStatus = (AdapterStatus) statusMap.get(adapterClass);
                if (adapterStatus != null) {
                    Log.d("AcmeCodeMAD", String.format("Name: %s, description: %s, latency: %d", new Object[]{adapterClass, adapterStatus.getDescription(), adapterStatus.getLatency()}));
                }
            }

            if (this.activity != null) {
                // Null first runnable, so there is no wait before the work.
                AppUtils.runInBackground(this.activity, null, new Runnable() {
                    public void run() {
                        onAdsInitialized(context);
                    }
                });
            } else {
                ensureBannerShown(context);
            }
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "Ads init callback error: " + e.getMessage());
            AppUtils.logError(e, "AcmeCodeMAD", "100");
        }
    }

    private void requestMobileAds(final Context context) {
        // Runs on the thread started in initialize; the lambda keeps the context for the
        // completion callback.
        MobileAds.initialize(context, initializationStatus -> onInitStatus(context, initializationStatus));
    }

    /**
     * Ends the current load cycle. A failed load is retried in 60 s; after a successful one, the
     * next load is scheduled by the ad's shown callback.
     */
    private void onInterstitialAttempted(boolean success) {
        loadingInProgress = false;
        if (!success) {
            delayLoad(60000);
        }
    }

    private void loadInterstitialNow() {
        try {
            loadInterstitial(new AdProvider.AdResultListener() {
                public void onResult(boolean success) {
                    onInterstitialAttempted(success);
                }
            });
        } catch (Exception e) {
            // A throw before any load callback would otherwise leave the flag set for good.
            loadingInProgress = false;
        }
    }

    /**
     * Schedules one interstitial load after ms milliseconds, but only when no ad is held and none
     * is pending; other calls are ignored, so a 60 s retry and a 10 s startup load never overlap.
     */
    private void delayLoad(long ms) {
        if (this.interstitialAd == null && !this.loadingInProgress) {
            this.loadingInProgress = true;
            AppUtils.runInBackground(this.activity, new Runnable() {
                public void run() {
                    SystemClock.sleep(ms);
                }
            }, new Runnable() {
                public void run() {
                    loadInterstitialNow();
                }
            });
        }
    }

    /**
     * Shows the held interstitial when the gates are open or forceLoad is set. If none is held, it
     * asks for one in 1 s. This call cannot use that ad, because the field is still null at the
     * next check, so a later call shows it.
     */
    private void showInterstitial(boolean forceLoad) {
        try {
            if (this.contextRef != null) {
                Context context = (Context) this.contextRef.get();
                if (context != null && ((hasFewDaysPassed() && isDelayElapsed() && AppSettings.isVisActive(context)) || forceLoad)) {
                    long currentTime = System.currentTimeMillis();
                    if (this.interstitialAd == null) {
                        delayLoad(1000);
                    }
                    // Ten-minute (600000 ms) spacing unless forced: last shown at t, a call at t +
                    // 300000 logs instead, one at t + 600001 shows.
                    if (this.interstitialAd != null && ((lastShownTime < currentTime - 600000) || forceLoad)) {
                        // Stamped before showing, so a forced show also restarts the spacing.
                        lastShownTime = currentTime;
                        this.interstitialAd.show(this.activity);
                    } else {
                        Log.d("AcmeCodeMAD", "Ad not loaded!");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reward callback; the cleanup runs after a 300 ms sleep runnable.
     */
    private void onRewardEarned(RewardItem rewardItem) {
        AppUtils.runInBackground(this.activity, new Runnable() {
            public void run() {
                SystemClock.sleep(300);
            }
        }, new Runnable() {
            public void run() {
                cleanupAfterReward();
            }
        });
    }

    /**
     * Starts the one-day quiet period, removes this provider's banner, lets the host clean its own
     * banner and drops the used rewarded ad so isRewardedLoaded turns false.
     */
    private void cleanupAfterReward() {
        try {
            updateDelayTimestamp();
            cleanupBanner();
            this.statusListener.cleanupBanner();
            this.rewardedAd = null;
        } catch (Exception e) {
            AppUtils.logError(e, "AcmeCodeMAD", "586");
        }
    }

    private void showRewardedAd() {
        try {
            if (this.rewardedAd != null && this.activity != null) {
                // The callback is attached before show, so a dismissal or a failure to show
                // schedules the next rewarded load.
                this.rewardedAd.setFullScreenContentCallback(new InterstitialCallback(this));
                this.rewardedAd.show(this.activity, rewardItem -> onRewardEarned(rewardItem));
            }
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "Error: " + e.getMessage());
        }
    }

    /**
     * Three-day (259200000 ms) gate from first use. The first call with a live context stores now
     * and returns false; e.g. stored at t, calls return false until t + 259200000. A missing
     * context also gives false, without storing anything.
     */
    public boolean hasFewDaysPassed() {
        if (this.contextRef == null) {
            return false;
        }
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            return false;
        }
        long delayed = AppSettings.getLongPref(context, "afterFewDaysDelay");
        if (0 == delayed) {
            AppSettings.putLongPref(context, "afterFewDaysDelay", System.currentTimeMillis());
            return false;
        } else if (259200000 + delayed <= System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One-day (86400000 ms) gate after the time stored by updateDelayTimestamp; a stored 0 means
     * no quiet period is running.
     */
    public boolean isDelayElapsed() {
        try {
            if (this.contextRef == null) {
                return false;
            }
            Context context = (Context) this.contextRef.get();
            if (context == null) {
                return false;
            }
            long savedTime = AppSettings.getLongPref(context, "afterDelay2");
            // A stored time in the future is reset to 0, but this call still compares the old
            // local value and returns false; the next call sees 0 and returns true.
            if (System.currentTimeMillis() < savedTime) {
                AppSettings.putLongPref(context, "afterDelay2", 0L);
            }
            if (86400000 + savedTime <= System.currentTimeMillis()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "MAd623: " + e.getMessage());
            // On an error while reading the time, the gate opens rather than blocking ads.
            return true;
        }
    }

    public static AdRequest buildAdRequest(Context context) {
        try {
            // Adds the npa extra for the AdMob adapter only when ConsentEEA reports both flags;
            // any consent read error falls through to a plain request.
            if (ConsentEEA.getNPA(context) == true && ConsentEEA.getEEA(context) == true) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                return ((AdRequest.Builder) new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)).build();
            }
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "Consent EEA request error: " + e.getMessage());
        }
        return new AdRequest.Builder().build();
    }

    /**
     * Runs on the watchdog thread while the host reports ready. Every 30 s it rechecks the gates,
     * and once they are open it shows the banner if the view is still alive and ends. Exceptions
     * are logged and the loop goes on.
     */
    private void watchdogLoop(final Context context) {
        while (this.statusListener.isReady()) {
            try {
                SystemClock.sleep(30000);
                Log.d("AcmeCodeMAD", "Watchdog check!");
                if (isDelayElapsed() && AppSettings.isVisActive(context)) {
                    if (this.bannerViewRef != null) {
                        View bannerView = (View) this.bannerViewRef.get();
                        // initialize would do nothing, as the SDK is set up already: the banner
                        // is shown as after that setup.
                        if (bannerView != null) {
                            ensureBannerShown(context);
                        }
                        // Returns even when the view is gone, so the watchdog ends as soon as the
                        // gates first open while a banner reference exists.
                        return;
                    }
                }
            } catch (Exception e) {
                Log.d("AcmeCodeMAD", "Watchdog fail!");
            }
        }
    }

    /**
     * Runs after SDK setup and from the watchdog. With the gates open, it shows the banner and,
     * once three days have passed, preloads an interstitial in 10 s. With the gates closed, it
     * starts the watchdog if none exists.
     */
    private void ensureBannerShown(Context context) {
        try {
            if (isDelayElapsed() && AppSettings.isVisActive(context)) {
                if (this.bannerViewRef != null) {
                    View bannerView = (View) this.bannerViewRef.get();
                    if (bannerView != null) {
                        showBanner(bannerView);
                    }
                    if (hasFewDaysPassed()) {
                        delayLoad(10000);
                    }
                }
            } else if (this.watchdogThread == null) {
                this.watchdogThread = new Thread(new Runnable() {
                    public void run() {
                        watchdogLoop(context);
                    }
                });
                this.watchdogThread.start();
            }
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "MAd150: " + e.getMessage());
        }
    }

    @Override
    public void initialize(Context context, View bannerView) {
        try {
            // The context must be an Activity that implements AdController.AdStatusListener; a
            // failed cast is caught and logged. Because initialized is set between the two casts,
            // a failed Activity cast leaves later calls free to retry, while a failed listener
            // cast does not.
            if (!this.initialized) {
                this.activity = (Activity) context;
                this.initialized = true;
                Log.d("AcmeCodeMAD", "adInitialize()");
                this.statusListener = (AdController.AdStatusListener) context;
                this.bannerViewRef = new WeakReference(bannerView);
                this.contextRef = new WeakReference(context);
                // SDK setup runs on a new thread; its completion callback drives the banner
                // through onInitStatus.
                new Thread(new Runnable() {
                    public void run() {
                        requestMobileAds(context);
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "Ads init error: " + e.getMessage());
            AppUtils.logError(e, "AcmeCodeMAD", "106");
        }
    }

    @Override
    public boolean isReady() {
        // Same gate as the banner: the one-day quiet period has passed and AppSettings.isVisActive
        // is true; errors give false.
        try {
            if (this.contextRef == null) {
                return false;
            }
            Context context = (Context) this.contextRef.get();
            if (context == null) {
                return false;
            }
            return isDelayElapsed() && AppSettings.isVisActive(context);
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "MAd623: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public boolean isRewardedLoaded() {
        return this.rewardedAd != null;
    }

    @Override
    public void showBanner(final View bannerView) {
        // Adds an AdView to the adPlaceholder inside bannerView after a 1 s sleep runnable. The
        // empty-placeholder check stops repeated calls from startup, the watchdog and AdController
        // from stacking views.
        Runnable addBanner = new Runnable() {
            public void run() {
                try {
                    final LinearLayout adLayoutRef = bannerView.findViewById(R.id.linearLayoutAd);
                    final LinearLayout placeholderRef = bannerView.findViewById(R.id.adPlaceholder);
                    if (contextRef == null) {
                        return;
                    }
                    Context context = (Context) contextRef.get();
                    if (context != null && adLayoutRef != null && placeholderRef != null && placeholderRef.getChildCount() == 0 && isDelayElapsed() && AppSettings.isVisActive(context)) {
                        final AdView adView = new AdView(context);
                        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                        adView.setAdListener(new AdListener() {
                            // Per-AdView flag: once onAdLoaded() has run, a later onAdFailedToLoad() leaves adLayoutRef's
                            // visibility alone.
                            boolean adFailed;

                            @Override
                            public void onAdLoaded() {
                                try {
                                    super.onAdLoaded();
                                    // On load, linearLayoutAd is hidden and the placeholder and
                                    // AdView are made visible; 0 is View.VISIBLE.
                                    adLayoutRef.setVisibility(View.INVISIBLE);
                                    placeholderRef.setVisibility(0);
                                    adView.setVisibility(0);
                                    this.adFailed = true;
                                } catch (Exception e) {
                                    Log.e("AcmeCodeMAD", "MAd221: " + e.getMessage());
                                }
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdClosed() {
                                try {
                                    super.onAdClosed();
                                    // After the user returns from the ad, a fresh banner is
                                    // requested unless the quiet period is running.
                                    if (isDelayElapsed() && contextRef != null) {
                                        Context context = (Context) contextRef.get();
                                        if (context != null) {
                                            adView.loadAd(buildAdRequest(context));
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("AcmeCodeMAD", "MAd230: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                super.onAdFailedToLoad(adError);
                                try {
                                    // Before any successful load, linearLayoutAd is shown in place
                                    // of the ad; after one, the earlier creative stays up.
                                    if (!this.adFailed) {
                                        adLayoutRef.setVisibility(0);
                                        placeholderRef.setVisibility(0);
                                    }
                                    // Retries every 10 s through reloadAd for as long as loads
                                    // keep failing, and each retry rechecks the gates.
                                    AppUtils.runInBackground(activity, new Runnable() {
                                        public void run() {
                                            SystemClock.sleep(10000);
                                        }
                                    }, new Runnable() {
                                        public void run() {
                                            reloadAd(adView);
                                        }
                                    });
                                    Log.d("AcmeCodeMAD", "" + adError);
                                } catch (Exception e2) {
                                    Log.e("AcmeCodeMAD", "MAd258: " + e2.getMessage());
                                    e2.printStackTrace();
                                }
                            }

                            private void reloadAd(AdView adView) {
                                if (contextRef != null) {
                                    Context context = (Context) contextRef.get();
                                    if (context != null && isDelayElapsed() && AppSettings.isVisActive(context)) {
                                        adView.loadAd(buildAdRequest(context));
                                    }
                                }
                            }
                        });
                        // The placeholder is known to be empty here; the ad size is set before
                        // loadAd.
                        placeholderRef.removeAllViews();
                        placeholderRef.addView(adView);
                        placeholderRef.setVisibility(View.VISIBLE);
                        AdRequest adRequest = buildAdRequest(context);
                        adView.setAdSize(computeAdSize());
                        adView.loadAd(adRequest);
                    }
                } catch (Exception e) {
                    Log.e("AcmeCodeMAD", "MAd226: " + e.getMessage());
                }
            }
        };
        AppUtils.runInBackground(this.activity, new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(1000);
            }
        }, addBanner);
    }

    @Override
    public void loadRewarded(final AdProvider.AdResultListener adResultListener) {
        try {
            // Starts a rewarded load only when none is in flight, none is held and the context is
            // alive; otherwise the listener is never called. The listener may be null, as it is
            // from InterstitialCallback.
            if (!this.rewardLoading && this.contextRef != null) {
                final Context context = (Context) this.contextRef.get();
                if (context != null && this.rewardedAd == null) {
                    this.rewardLoading = true;
                    RewardedAd.load(context, "YOUR_REWARDED_AD_UNIT_ID", buildAdRequest(context), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            try {
                                super.onAdFailedToLoad(loadAdError);
                                rewardLoading = false;
                                Log.d("AcmeCodeMAD", "onAdFailedToLoad" + loadAdError.getMessage());
                                rewardedAd = null;
                                if (adResultListener != null) {
                                    adResultListener.onResult(false);
                                }
                            } catch (Exception e) {
                                Log.e("AcmeCodeMAD", "MAd516: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            try {
                                super.onAdLoaded(rewardedAd);
                                rewardLoading = false;
                                Log.d("AcmeCodeMAD", "onRewardAdLoaded");
                                AdManager.this.rewardedAd = rewardedAd;
                                if (adResultListener != null) {
                                    adResultListener.onResult(true);
                                }
                            } catch (Exception e) {
                                Log.e("AcmeCodeMAD", "MAd527: " + e.getMessage());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "MAd536: " + e.getMessage());
        }
    }

    @Override
    public void hideBanner() {
        try {
            // Always shows linearLayoutAd and empties the placeholder, dropping the AdView;
            // showBanner can add a new one later because the placeholder is empty again.
            if (this.bannerViewRef != null) {
                View parent = (View) this.bannerViewRef.get();
                if (parent != null) {
                    LinearLayout adLayout = (LinearLayout) parent.findViewById(R.id.linearLayoutAd);
                    LinearLayout placeholder = (LinearLayout) parent.findViewById(R.id.adPlaceholder);
                    if (adLayout != null && placeholder != null) {
                        adLayout.setVisibility(View.VISIBLE);
                        placeholder.removeAllViews();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "MAd296 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void loadInterstitialAd(boolean isForceShow) {
        // Needs a live banner view and either three days since first use or isForceShow. In
        // showInterstitial the force flag also skips the quiet-period, visibility and ten-minute
        // checks.
        if (this.bannerViewRef != null && ((View) this.bannerViewRef.get()) != null && (hasFewDaysPassed() || isForceShow)) {
            AppUtils.runInBackground(this.activity, null, new Runnable() {
                public void run() {
                    showInterstitial(isForceShow);
                }
            });
        }
    }

    @Override
    public void showRewarded() {
        try {
            // Shows after a 500 ms sleep runnable; does nothing if no rewarded ad is held by then.
            AppUtils.runInBackground(this.activity, new Runnable() {
                public void run() {
                    SystemClock.sleep(500);
                }
            }, new Runnable() {
                public void run() {
                    showRewardedAd();
                }
            });
        } catch (Exception e) {
            Log.e("AcmeCodeMAD", "Error: " + e.getMessage());
        }
    }

    @Override
    public void cleanupBanner() {
        try {
            // Restores linearLayoutAd and removes the AdView only when the state differs from
            // that, that is, when an AdView is present or linearLayoutAd is not visible.
            if (this.bannerViewRef != null) {
                View view = (View) this.bannerViewRef.get();
                if (view != null) {
                    LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.linearLayoutAd);
                    LinearLayout placeholder = (LinearLayout) view.findViewById(R.id.adPlaceholder);
                    if (adLayout != null && placeholder != null && (placeholder.getChildCount() != 0 || adLayout.getVisibility() != 0)) {
                        adLayout.setVisibility(0);
                        placeholder.removeAllViews();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
