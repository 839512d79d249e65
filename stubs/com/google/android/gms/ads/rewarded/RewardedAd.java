package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: a load succeeds with an empty
 * ad, and showing it reports it shown and then dismissed. No video plays, so showing grants no
 * reward; only a test's own call to earnReward hands one to the listener of the last shown ad.
 */
public class RewardedAd {
    private static RewardedAd lastShown;
    private FullScreenContentCallback callback;
    private OnUserEarnedRewardListener rewardListener;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        rewardListener = listener;
        lastShown = this;
        // Both fire before show returns; the SDK waits for the user to close the ad.
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }

    /** For tests: the last shown ad's viewer earns the reward; false when no ad was shown. */
    public static boolean earnReward(RewardItem reward) {
        if (lastShown == null || lastShown.rewardListener == null) return false;
        lastShown.rewardListener.onUserEarnedReward(reward);
        return true;
    }
}
