/*
 * Tests the right-hand slider of a picture shared into the app, and the slider display setting, by
 * sending touch events to the launched activity. Each test first writes a PNG and launches the app
 * with a send intent that points at it, so a picture is on screen. The first test measures the
 * zoom before and after a vertical drag. It then holds a press long enough for a setup dialog to
 * open, picks that dialog's second item, and checks that the same drag now moves the image instead
 * of zooming. The second test stores an invisible display value, relaunches, and draws the slider
 * into a bitmap to see whether anything is painted.
 */
package jp.fenritor.ussy.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;

/** The side sliders on a picture of the user's own: the long press's dialog and the display setting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SliderTest {

    /**
     * Writes a 300 by 200 PNG under external storage and launches the app with an ACTION_SEND
     * intent whose stream is that file. The controller is returned so callers can drive the
     * activity's lifecycle.
     */
    private static ActivityController<Activity> openOwnPicture() throws Exception {
        File own = Host.picture(new File(Environment.getExternalStorageDirectory(), "own.png"), 300, 200, 0xFF2E7D32, Bitmap.CompressFormat.PNG);
        return AppLauncher.launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
    }

    @Test
    public void longPressOnTheRightSliderTurnsItFromZoomToScroll() throws Exception {
        Activity main = openOwnPicture().get();
        DisplayImageView view = ScreenManager.getInstance().getDisplayImageView();
        View right = main.findViewById(R.id.right_slider);
        float z0 = view.getZoomRate();
        // An upward drag on the right slider, from y 200 to y 150. While the slider is in its zoom
        // mode this raises the zoom rate, and z1 keeps that value for the final check.
        Host.drag(main, right, 20, 200, 20, 150);
        float z1 = view.getZoomRate();
        assertTrue(z1 > z0);
        // The new zoom is shown for a while.
        Thread.sleep(300);
        // Runs the main looper's queued work for up to a second, so tasks posted after the drag
        // take effect before the spot information view is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.spotInformationView).getVisibility());

        // Both events share one down time, so they form one gesture. The looper is advanced 900 ms
        // between them so that a long-press timeout can fire while the finger is still down.
        long down = SystemClock.uptimeMillis();
        Host.touch(main, right, MotionEvent.ACTION_DOWN, 20, 200, down);
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        Host.touch(main, right, MotionEvent.ACTION_UP, 20, 200, down);
        AlertDialog dialog = Host.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.setup_slider_r), shadowOf(dialog).getTitle().toString());
        // Picks the dialog's second item (index 1). The assertions below pass only if that item
        // switches the slider away from zooming.
        shadowOf(dialog).clickOnItem(1);
        Host.idle();

        // After the switch, the same drag must leave the zoom at z1 (within 0.0001) and move the
        // image's y position by more than 1 pixel.
        float y1 = view.getImageY();
        Host.drag(main, right, 20, 200, 20, 150);
        assertEquals(z1, view.getZoomRate(), 0.0001);
        assertNotEquals(y1, view.getImageY(), 1);
    }

    @Test
    public void aSliderSetInvisibleIsDrawnOnlyWhileTouched() throws Exception {
        // The first launch is torn down before the setting is written, so the next launch reads
        // the invisible display value when it starts.
        ActivityController<Activity> first = openOwnPicture();
        first.pause().stop().destroy();
        ResourceHelper.getInstance().putToSpForSettings(R.string.key_setup_slider_r_display, first.get().getString(R.string.val_invisible));
        ResourceHelper.getInstance().commitSpForSettings();
        Activity main = AppLauncher.launch(null).get();
        View right = main.findViewById(R.id.right_slider);
        assertFalse(drawn(right));

        // The picture is moved once; the slider stays hidden after it.
        Host.drag(main, ScreenManager.getInstance().getDisplayImageView(), 100, 100, 140, 130);
        assertFalse(drawn(right));

        // Whether the slider is drawn is checked between the down and up events of one gesture: it
        // must paint something only while the press lasts.
        long down = SystemClock.uptimeMillis();
        Host.touch(main, right, MotionEvent.ACTION_DOWN, 20, 200, down);
        assertTrue(drawn(right));
        Host.touch(main, right, MotionEvent.ACTION_UP, 20, 200, down);
        assertFalse(drawn(right));
    }

    /** Whether drawing the view leaves any pixel that is not fully transparent. */
    private static boolean drawn(View v) {
        // The bitmap takes the view's current size. createBitmap throws for a width or height of
        // zero, so the view must already be laid out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // Shifting the ARGB pixel right by 24 leaves only its alpha byte. Any nonzero
                // alpha counts, so even one faint pixel makes the result true.
                if ((b.getPixel(x, y) >>> 24) != 0) return true;
            }
        }
        return false;
    }
}
