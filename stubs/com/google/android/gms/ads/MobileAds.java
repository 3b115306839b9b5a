// Stand-in for Google Mobile Ads' MobileAds. There is no ad service here: it only hands out
// the rewarded video stand-in.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static RewardedVideoAd sRewardedVideoAd;

    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialize " + appId + " (no ad service)");
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (sRewardedVideoAd == null) {
            sRewardedVideoAd = new RewardedVideoAd();
        }
        return sRewardedVideoAd;
    }
}
