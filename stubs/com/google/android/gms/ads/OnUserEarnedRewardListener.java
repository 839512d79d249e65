package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here. */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
