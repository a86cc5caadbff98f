// Stand-in for Google Mobile Ads' RewardItem: the reward handed to onRewarded (no ad network here).
package com.google.android.gms.ads.reward;

public final class RewardItem {
    RewardItem() {
    }
}
