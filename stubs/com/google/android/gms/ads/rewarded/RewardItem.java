package com.google.android.gms.ads.rewarded;

/** Stand-in for the Google Mobile Ads SDK, which can't be had here: what a watched video earns. */
public class RewardItem {
    private final int amount;
    private final String type;

    public RewardItem(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }
}
