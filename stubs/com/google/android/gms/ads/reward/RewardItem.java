// Stand-in for Google Mobile Ads' RewardItem: what a completed rewarded video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
