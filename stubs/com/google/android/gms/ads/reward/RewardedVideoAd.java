// Stand-in for Google Mobile Ads' RewardedVideoAd. There is no ad service here: every load
// reports failure to the listener, so nothing is ever loaded and show() does nothing.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    /** The error code the real SDK gives when no ad could be served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private RewardedVideoAdListener mListener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.i("RewardedVideoAd", "loadAd " + adUnitId + " " + request + " (no ad service)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i("RewardedVideoAd", "show: nothing loaded");
    }
}
