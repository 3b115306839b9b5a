/*
 * Robolectric tests of how the main screen starts, each driving it through AppLauncher.launch with
 * no intent or with a share or view intent, then walking the activity through pause, stop and
 * destroy. The assertions read back what the start left behind: stored preferences through
 * ResourceHelper, the picture size ScreenManager reports, template files, dialogs, toasts and
 * started activities. Two tests launch twice in a row to check that the second start builds on
 * what the first one stored, such as the launch counter and the last opened picture path.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import jp.fenritor.ussy.activities.ImageGridActivity;
import jp.fenritor.ussy.activities.SetupActivity;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.dialog.TextPropertyDialog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.RecordManager;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.utsuserundesu.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Writes a solid-colour 120 x 80 PNG into the external storage root and returns it; the tests
     * later compare its 120-pixel width against ScreenManager's image width.
     */
    private static File writePicture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Reads the picture path the main screen stored under key_sp_path_j, or null when none is
     * stored.
     */
    private static String shownPath(Activity activity) {
        return ResourceHelper.getInstance().getStringFromSp(R.string.key_sp_path_j, null);
    }

    @Test
    public void firstLaunchWritesDefaultsCopiesTemplatesShowsTermsOnceAndCountsLaunches() throws Exception {
        // A null intent is a plain start from the launcher; on this first start the open count
        // becomes 1, the initial settings flag is set, and the slider setting gets the
        // val_slider_zoom default.
        ActivityController<Activity> first = AppLauncher.launch(null);
        ResourceHelper res = ResourceHelper.getInstance();
        assertEquals(1, res.getIntFromSp(R.string.key_sp_open_count, 0));
        assertTrue(res.getBooleanFromSp(R.string.key_sp_initial_setting, false));
        assertEquals(first.get().getString(R.string.val_slider_zoom),
                res.getStringFromSpForSettings(R.string.key_setup_slider_r, null));
        // The first start copies the templates into the template directory, and 01_sky.jpg must be
        // among them.
        assertTrue(new File(CommonUtil.getTemplateDirectoryPath(), "01_sky.jpg").isFile());
        // The terms dialog must be the latest dialog and still open; it is dismissed so it cannot
        // be mistaken for a dialog from the second start.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertNotNull(terms);
        assertTrue(terms.isShowing());
        terms.dismiss();
        first.pause().stop().destroy();

        // The second start only raises the counter, here to 2.
        ActivityController<Activity> second = AppLauncher.launch(null);
        assertEquals(2, ResourceHelper.getInstance().getIntFromSp(R.string.key_sp_open_count, 0));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when the second start opened no new dialog or the latest one is closed, so the
        // terms are shown only once.
        assertTrue(latest == terms || latest == null || !latest.isShowing());
        second.pause().stop().destroy();
    }

    @Test
    public void sharedPictureOpensAndLaterLaunchReopensIt() throws Exception {
        File picture = writePicture("shared.png");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        // ACTION_SEND hands the picture over in EXTRA_STREAM as a file Uri.
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        ActivityController<Activity> first = AppLauncher.launch(send);
        // The shared picture's path becomes the stored path, and the picture is loaded at its
        // 120-pixel width.
        assertEquals(picture.getAbsolutePath(), shownPath(first.get()));
        assertEquals(120, ScreenManager.getInstance().getImageWidth());
        first.pause().stop().destroy();

        // A plain start afterwards reopens the stored path at index 0 and loads the same 120-pixel
        // picture.
        ActivityController<Activity> second = AppLauncher.launch(null);
        assertEquals(picture.getAbsolutePath(), ResourceHelper.getInstance().getStringFromSp(R.string.key_sp_path_j, null));
        assertEquals(0, ResourceHelper.getInstance().getIntFromSp(R.string.key_sp_index_j, -1));
        assertEquals(120, ScreenManager.getInstance().getImageWidth());
        // Prints where the screenshot of the reopened screen was written.
        System.out.println("second start: " + AppLauncher.screenshot(second.get(), "start_reopened"));
        second.pause().stop().destroy();
    }

    @Test
    public void viewIntentOpensPictureAndHttpLinkKeepsTheLastOne() throws Exception {
        File picture = writePicture("viewed.png");
        // ACTION_VIEW carries the picture as the intent's data Uri rather than as an extra.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(picture));
        ActivityController<Activity> viewed = AppLauncher.launch(view);
        assertEquals(120, ScreenManager.getInstance().getImageWidth());
        viewed.pause().stop().destroy();

        // An https address is refused with the invalid-URL toast, after which the screen reports a
        // width of 480 rather than the viewed picture's 120.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/a.png"));
        ActivityController<Activity> linked = AppLauncher.launch(link);
        assertEquals(linked.get().getString(R.string.toast_error_invalid_url), ShadowToast.getTextOfLatestToast());
        assertEquals(480, ScreenManager.getInstance().getImageWidth());
        linked.pause().stop().destroy();
    }

    @Test
    public void pauseRecordsTheDaysStudyTime() throws Exception {
        ActivityController<Activity> controller = AppLauncher.launch(null);
        // Lets 90 seconds of main-looper time pass, so the session has a length before pause
        // records it.
        ShadowLooper.idleMainLooper(90, java.util.concurrent.TimeUnit.SECONDS);
        controller.pause();
        // With both arguments 0, the query must return exactly one entry after one paused session.
        Map<String, RecordManager.StudyTimeData> today = RecordManager.getInstance(controller.get()).getStudyTime(0, 0);
        assertEquals(1, today.size());
        controller.stop().destroy();
    }

    @Test
    public void listButtonRowsDoWhatTheirButtonsDo() throws Exception {
        ActivityController<Activity> controller = AppLauncher.launch(null);
        Activity activity = controller.get();
        // Closes the terms dialog from the fresh start so that the list dialog becomes the latest
        // one.
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.btn_marker_show_list).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The list holds 9 rows; rows 1, 2 and 7 are tried, and the list is reopened before each
        // of them.
        assertEquals(9, list.getListView().getAdapter().getCount());
        // Row 1 opens a TextPropertyDialog on the same screen instead of starting another screen.
        shadowOf(list).clickOnItem(1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TextPropertyDialog);
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.btn_marker_show_list).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Row 2 starts ImageGridActivity.
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());

        activity.findViewById(R.id.btn_marker_show_list).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        // Row 7 starts SetupActivity.
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // Each click started at most one screen, no start is left queued, and the main screen
        // keeps running.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
