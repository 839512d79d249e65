package ads;

import android.content.Context;
import android.view.View;

import consent.ConsentManager;

/**
 * Picks an ad provider from the store and consent state at initialization,
 * then forwards all calls to it.
 */
public class AdController {

    /**
     * Stays null unless the store is GMS. Every forwarding method then does nothing or returns
     * false.
     */
    AdProvider provider;

    public interface AdStatusListener {
        boolean isReady();
        void cleanupBanner();
    }

    /**
     * Each call creates and initializes a new provider, replacing any earlier one.
     * FallbackAdProvider, the offline house ads, is chosen when ConsentManager reports GDPR required and
     * non-personalized; otherwise AdManager is used.
     */
    public void initialize(Context context, View bannerView) {
        StoreDetector.StoreType store = StoreDetector.detectStore(context);
        if (StoreDetector.StoreType.GMS == store) {
            if (ConsentManager.isGdprRequired(context) && ConsentManager.isNonPersonalized(context)) {
                provider = new FallbackAdProvider();
            } else {
                provider = new AdManager();
            }
            provider.initialize(context, bannerView);
        }
    }

    public boolean isReady() {
        return provider != null ? provider.isReady() : false;
    }

    public boolean isInitialized() {
        return provider != null ? provider.isInitialized() : false;
    }

    public boolean isRewardedLoaded() {
        return provider != null ? provider.isRewardedLoaded() : false;
    }

    public void showBanner(View bannerView) {
        if (provider != null) {
            provider.showBanner(bannerView);
        }
    }

    public void loadRewarded(AdProvider.AdResultListener adResultListener) {
        if (provider != null) {
            provider.loadRewarded(adResultListener);
        }
    }

    public void hideBanner() {
        if (provider != null) {
            provider.hideBanner();
        }
    }

    public void loadInterstitialAd(boolean isForceShow) {
        if (provider != null) {
            provider.loadInterstitialAd(isForceShow);
        }
    }

    public void showRewarded() {
        if (provider != null) {
            provider.showRewarded();
        }
    }

    public void cleanupBanner() {
        if (provider != null) {
            provider.cleanupBanner();
        }
    }
}
