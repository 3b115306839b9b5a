/*
 * Wraps one rewarded video ad from the Mobile Ads SDK. initialize starts the SDK, takes the ad
 * instance, registers this object for its callbacks and requests the first ad; showReward then
 * plays it. Each SDK callback is logged and tracked as an analytics event. mIsRewarded is cleared
 * when a video starts, set when the SDK grants the reward, and handed to the registered listeners
 * when the ad closes, just after the next ad has been requested. createInstance has to run before
 * getInstance returns anything but null, and initialize before showReward.
 */
package jp.fenritor.ussy.managers;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.utsuserundesu.R;

public class AdManager implements RewardedVideoAdListener {

    /**
     * When true, callbacks also show a Toast, and onRewarded logs the reward type and amount.
     */
    private static boolean DEBUG = false;
    private Context mContext;
    /**
     * Each createInstance call replaces this with a new object; earlier instances and their
     * listeners are no longer reachable through getInstance.
     */
    private static AdManager mInstance;

    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Holds the outcome of the latest video only: false from onRewardedVideoStarted, true once
     * onRewarded runs.
     */
    private boolean mIsRewarded;
    /**
     * No removal exists, and adding the same listener twice makes it receive every event twice.
     */
    private List<AdManagerListener> mListeners = new ArrayList<AdManagerListener>();

    public interface AdManagerListener {
        void onRewardedVideoAdClosed(boolean isRewarded);
        void onRewardVideoCompleted();
    }

    public AdManager(Context context) {
        mContext = context;
    }

    public static AdManager createInstance(Context context) {
        mInstance = new AdManager(context);
        return mInstance;
    }

    public static AdManager getInstance() {
        return mInstance;
    }

    /**
     * Needs mContext, which comes from createInstance or the constructor.
     */
    public void initialize(){
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(mContext,
                getString(R.string.admob_ad_app_id));

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        // Loading right away lets isRewardLoaded become true before the first showReward.
        loadRewardedVideoAd();
    }

    public void addListener(AdManagerListener listener) {
        mListeners.add(listener);
    }

    private String getString(int resId) {
        return mContext.getString(resId);
    }

    //==================================================================================================================
    // << Reward >>
    //==================================================================================================================

    public void showReward() {
        // mRewardedVideoAd is set only in initialize. Callers can check isRewardLoaded first.
        mRewardedVideoAd.show();
    }

    public boolean isRewardLoaded() {
        // The null check makes this return false instead of failing when initialize has not run.
        return mRewardedVideoAd != null && mRewardedVideoAd.isLoaded();
    }

    private void loadRewardedVideoAd() {
        // Both test devices are registered on every request, one from a resource string and one
        // fixed.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(mContext.getString(R.string.admob_test_device_id))   // 自分の端末
                .addTestDevice("E85140E4ED433E4A05639AC586FCDBA4")         // テスト端末
                .build();
        // The outcome arrives later through onRewardedVideoAdLoaded or
        // onRewardedVideoAdFailedToLoad.
        mRewardedVideoAd.loadAd(getString(R.string.admob_ad_unit_id_reward),
                adRequest);
    }

    @Override
    public void onRewarded(RewardItem reward) {
        MyLog.i(new Throwable(), "onRewarded");

        if (DEBUG) {
            MyLog.i("onRewarded! currency: " + reward.getType() + "  amount: " +
                    reward.getAmount());
            Toast.makeText(mContext, "onRewarded! currency: " + reward.getType() + "  amount: " +
                    reward.getAmount(), Toast.LENGTH_SHORT).show();
        }

        GoogleAnalyticsHelper.getInstance().trackEvent(
                R.string.tr_cate_system_event, R.string.tr_action_reward, "Rewarded");

        // The flag is set before listeners are told, so one that queries state during
        // onRewardVideoCompleted already sees the reward.
        mIsRewarded = true;
        for (AdManagerListener adManagerListener : mListeners) {
            adManagerListener.onRewardVideoCompleted();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        MyLog.i(new Throwable(), "onRewardedVideoAdLeftApplication");

        if (DEBUG) {
            Toast.makeText(mContext, "onRewardedVideoAdLeftApplication", Toast.LENGTH_SHORT).show();
        }

        GoogleAnalyticsHelper.getInstance().trackEvent(
                R.string.tr_cate_system_event, R.string.tr_action_reward, "VideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        MyLog.i(new Throwable(), "onRewardedVideoAdClosed");

        GoogleAnalyticsHelper.getInstance().trackEvent(
                R.string.tr_cate_system_event, R.string.tr_action_reward, "VideoAdClosed");

        if (DEBUG) {
            Toast.makeText(mContext, "onRewardedVideoAdClosed", Toast.LENGTH_SHORT).show();
        }

        // The next ad is requested before listeners run, so a new load is already under way when
        // they react to the close.
        loadRewardedVideoAd();

        // Example: a user who closes the video before onRewarded fires makes every listener
        // receive false, because onRewardedVideoStarted cleared the flag.
        for (AdManagerListener adManagerListener : mListeners) {
            adManagerListener.onRewardedVideoAdClosed(mIsRewarded);
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        MyLog.i(new Throwable(), "onRewardedVideoAdFailedToLoad");

        GoogleAnalyticsHelper.getInstance().trackEvent(
                R.string.tr_cate_system_event, R.string.tr_action_reward, "VideoAdFailedToLoad");

        if (DEBUG) {
            Toast.makeText(mContext, "onRewardedVideoAdFailedToLoad", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        MyLog.i(new Throwable(), "onRewardedVideoCompleted");

        GoogleAnalyticsHelper.getInstance().trackEvent(
                R.string.tr_cate_system_event, R.string.tr_action_reward, "VideoCompleted");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        MyLog.i(new Throwable(), "onRewardedVideoAdLoaded");

        if (DEBUG) {
            Toast.makeText(mContext, "onRewardedVideoAdLoaded", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        MyLog.i(new Throwable(), "onRewardedVideoAdOpened");

        GoogleAnalyticsHelper.getInstance().trackEvent(
                R.string.tr_cate_system_event, R.string.tr_action_reward, "VideoAdOpened");

        if (DEBUG) {
            Toast.makeText(mContext, "onRewardedVideoAdOpened", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRewardedVideoStarted() {
        MyLog.i(new Throwable(), "onRewardedVideoStarted");

        GoogleAnalyticsHelper.getInstance().trackEvent(
                R.string.tr_cate_system_event, R.string.tr_action_reward, "VideoStarted");

        // Clearing at start keeps a reward from an earlier video from counting for this one.
        mIsRewarded = false;
    }
}
