package jp.fenritor.ussy.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.dialog.RewardDialog;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * The toolbar's Reward button, the reward dialog with no ad service, and the banner's ad-free time.
 * Only this test makes the rewarded video report a playback, by calling AdManager's listener
 * callbacks as the ad service would. hideAdTemporary schedules the banner's return on a
 * java.util.Timer, which runs on the wall clock and not on Robolectric's looper: the tests read the
 * pending task's due time and run it instead of waiting minutes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardTest {

    @Test
    public void rewardDialogWithoutAdServiceAndAVideoThatHidesTheBannerForRewardTime() throws Exception {
        Activity main = AppLauncher.launch(null).get();
        View banner = main.findViewById(R.id.adView);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue("no key: the banner is requested", logged("AdView", "loadAd"));

        main.findViewById(R.id.btn_marker_reward).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RewardDialog);
        assertTrue(dialog.isShowing());
        screenshot(dialog, "reward_dialog");

        // No ad service: the video never loaded and show() does nothing, so the dialog just stays.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.btn_reward).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("RewardedVideoAd", "show: nothing loaded"));
        assertFalse(AdManager.getInstance().isRewardLoaded());
        assertTrue(dialog.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());

        // A video closed before its end: the uncompleted toast, and the banner stays.
        main.findViewById(R.id.btn_marker_reward).performClick();
        AdManager ads = AdManager.getInstance();
        ads.onRewardedVideoStarted();
        ads.onRewardedVideoAdClosed();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.toast_reward_uncompleted), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A completed video: the completed toast, the dialog closes, the banner hides for REWARD_TIME.
        long before = System.currentTimeMillis();
        ads.onRewardedVideoStarted();
        ads.onRewarded(new RewardItem() {
            public String getType() { return "coins"; }
            public int getAmount() { return 1; }
        });
        ads.onRewardedVideoAdClosed();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.toast_reward_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, banner.getVisibility());
        long stored = prefs().getLong(main.getString(R.string.key_sp_reward_time), 0);
        assertTrue(stored >= before);
        AppLauncher.screenshot(main, "reward_banner_hidden");

        TimerTask restore = pendingRestore(main);
        assertEquals(MainViewerActivity.REWARD_TIME, restore.scheduledExecutionTime() - stored, 1000);
        restore.run();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner.getVisibility());
        AppLauncher.screenshot(main, "reward_banner_back");
        ((Timer) ReflectionHelpers.getField(main, "_rewardTimer")).cancel();
    }

    @Test
    public void aStartWithinRewardTimeKeepsTheBannerHiddenForTheRestOnly() throws Exception {
        String key = RuntimeEnvironment.getApplication().getString(R.string.key_sp_reward_time);
        // A video completed nine minutes ago: one minute of ad-free time is left.
        long rewarded = System.currentTimeMillis() - MainViewerActivity.REWARD_TIME + 60 * 1000;
        prefs().edit().putLong(key, rewarded).commit();
        Activity main = AppLauncher.launch(null).get();
        View banner = main.findViewById(R.id.adView);
        assertEquals(View.GONE, banner.getVisibility());
        TimerTask restore = pendingRestore(main);
        assertEquals(rewarded + MainViewerActivity.REWARD_TIME, restore.scheduledExecutionTime(), 1000);
        restore.run();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner.getVisibility());
        ((Timer) ReflectionHelpers.getField(main, "_rewardTimer")).cancel();

        // The time is up before the start: the banner shows and nothing is scheduled.
        prefs().edit().putLong(key, System.currentTimeMillis() - MainViewerActivity.REWARD_TIME - 1000).commit();
        main = AppLauncher.launch(null).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertNull(ReflectionHelpers.getField(main, "_rewardTimer"));
    }

    private static android.content.SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.key_sp_common), Context.MODE_PRIVATE);
    }

    /** The one task hideAdTemporary left on the activity's Timer (java.util.Timer keeps it at queue[1]). */
    private static TimerTask pendingRestore(Activity main) {
        Timer timer = ReflectionHelpers.getField(main, "_rewardTimer");
        Object queue = ReflectionHelpers.getField(timer, "queue");
        assertEquals(1, (int) ReflectionHelpers.getField(queue, "size"));
        return ((TimerTask[]) ReflectionHelpers.getField(queue, "queue"))[1];
    }

    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    private static void screenshot(Dialog dialog, String name) throws Exception {
        View decor = dialog.getWindow().getDecorView();
        int width = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
