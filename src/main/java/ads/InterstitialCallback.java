/*
 * Attached by AdManager.showRewardedAd to each rewarded ad before it is shown. Every outcome
 * clears the manager's rewarded ad through the static setter, so isRewardedLoaded reports false
 * and loadRewarded may run again. Dismissal and failure queue a sleep runnable and then a reload
 * through AppUtils.runInBackground on the manager's Activity.
 */
package ads;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Full-screen callback for the rewarded ad; loads a new one two minutes
 * after the ad is dismissed or fails to show.
 */
class InterstitialCallback extends FullScreenContentCallback {

    final private AdManager manager;

    InterstitialCallback(AdManager adapterWithoutStyleMgr) {
        this.manager = adapterWithoutStyleMgr;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        AdManager.setRewarded(manager, null);
        Log.d("AcmeCodeMAD", "Ad was dismissed.");
        final InterstitialCallback self = this;
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                self.onDismissDelayed();
            }
        };
        AppUtils.runInBackground(AdManager.getActivity(manager),
                new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(120000);
                    }
                }, retry);
    }

    /**
     * A null listener is accepted, because loadRewarded checks it before reporting.
     */
    private void onDismissDelayed() { manager.loadRewarded(null); }
    private void onFailDelayed() { manager.loadRewarded(null); }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d("AcmeCodeMAD", "Ad failed to show." + adError);
        AdManager.setRewarded(manager, null);
        final InterstitialCallback self = this;
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                self.onFailDelayed();
            }
        };
        AppUtils.runInBackground(AdManager.getActivity(manager),
                new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(120000);
                    }
                }, retry);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d("AcmeCodeMAD", "Ad was shown.");
        // No reload is scheduled here; it follows dismissal or failure.
        AdManager.setRewarded(manager, null);
    }
}
