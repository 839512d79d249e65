/*
 * The contract AdController forwards every call to, with AdManager and FallbackAdProvider as
 * implementations: setup with a host context and banner view, readiness queries, and banner,
 * interstitial and rewarded ad handling.
 */
package ads;

import android.content.Context;
import android.view.View;

/**
 * Common base of the ad providers.
 */
public abstract class AdProvider {

    /**
     * Receives true when an ad loaded and false when loading failed.
     */
    public interface AdResultListener {
        void onResult(boolean success);
    }

    public abstract void initialize(Context context, View bannerView);

    public abstract boolean isReady();

    public abstract boolean isInitialized();

    public abstract boolean isRewardedLoaded();

    public abstract void showBanner(View bannerView);

    public abstract void loadRewarded(AdResultListener adResultListener);

    public abstract void hideBanner();

    public abstract void loadInterstitialAd(boolean isForceShow);

    public abstract void showRewarded();

    public abstract void cleanupBanner();
}
