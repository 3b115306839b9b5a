/*
 * Helpers that drive the text feature of a running activity the way a user would: they open the
 * Text dialog from the marker's text button, fill its text, direction, font and colour, press OK,
 * and send touch sequences to views. After each click or gesture the main looper is idled, so
 * dialogs and posted work are in place before the next step or the next getLatestDialog read.
 * render and ink then turn the window into a bitmap and count strongly coloured pixels inside a
 * rectangle.
 */
package jp.fenritor.ussy.managers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.fenritor.ussy.dialog.TextPropertyDialog;
import jp.fenritor.ussy.utsuserundesu.R;

/** What a user does with texts: the Text dialog, the font list, touches on the picture. */
final class TextsUi {
    /**
     * Child indexes into radioGroupColor, which fill clicks.
     */
    static final int BLUE = 6, RED = 4; // positions of the text colour swatches
    /**
     * Item positions passed to clickOnItem on the font list.
     */
    static final int MINCHO = 0, HANDWRITING = 1, BRUSH = 2, DEFAULT = 3; // rows of the font list

    private TextsUi() {
    }

    /**
     * The looper is idled before reading, so the dialog the click shows is the latest one; the
     * cast throws if the latest dialog is some other kind.
     */
    static TextPropertyDialog openTextDialog(Activity a) {
        a.findViewById(R.id.btn_marker_text).performClick();
        ShadowLooper.idleMainLooper();
        return (TextPropertyDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns whichever alert dialog was shown last, so it is only the font list if the click
     * opened one.
     */
    static AlertDialog openFontList(Dialog d) {
        d.findViewById(R.id.FontTextBtn).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the Text dialog; OK is left to the caller. */
    static void fill(Dialog d, String text, boolean vertical, int font, int color) {
        ((EditText) d.findViewById(R.id.TextEdit)).setText(text);
        ((RadioButton) d.findViewById(vertical ? R.id.RadioVertical : R.id.RadioHorizontal)).performClick();
        // Idling after the item click lets the list's selection work finish before the colour
        // swatch is clicked.
        shadowOf(openFontList(d)).clickOnItem(font);
        ShadowLooper.idleMainLooper();
        ((RadioGroup) d.findViewById(R.id.radioGroupColor)).getChildAt(color).performClick();
    }

    /**
     * Idled so that what OK posts has run before the caller checks the result.
     */
    static void ok(Dialog d) {
        d.findViewById(R.id.BtnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void write(Activity a, String text, boolean vertical, int font, int color) {
        TextPropertyDialog d = openTextDialog(a);
        fill(d, text, vertical, font, color);
        ok(d);
    }

    static RectF bound(int index) {
        // Reads the TextManager singleton's list directly; an index outside it throws
        // IndexOutOfBoundsException.
        return TextManager.getInstance()._textList.get(index).getBound();
    }

    static void touch(View v, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // A device has drawn a frame before the finger comes down; the host draws only on demand.
            v.getRootView().draw(new Canvas(Bitmap.createBitmap(v.getRootView().getWidth(), v.getRootView().getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // Down time and event time are both now, with meta state 0.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * No idle between down and up, so no delayed long-press work can fire in between.
     */
    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Two seconds of looper time pass with the finger down, so work posted with a delay after
     * ACTION_DOWN runs before the finger lifts.
     */
    static void longPress(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        touch(v, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    /** Moves the finger from (x, y) by (dx, dy) in ten steps. */
    static void drag(View v, float x, float y, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            // Step i moves i tenths of the way: with dx = -40 the x positions are x-4, x-8 … x-40,
            // so the last move already reaches the end point that ACTION_UP repeats.
            touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
        ShadowLooper.idleMainLooper();
    }

    static Bitmap render(Activity a) {
        View decor = a.getWindow().getDecorView();
        // Sized from the decor's current size; a decor that has not been laid out (width or height
        // 0) makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        return b;
    }

    /** Pixels inside r (window coordinates) whose strongest channel is the given one by far. */
    static int ink(Bitmap b, RectF r, int channel) {
        int n = 0;
        // The rectangle is clamped to the bitmap; the left and top edges are truncated by the cast
        // (10.7 starts at 10), and a row or column counts while it is below the float bottom or
        // right.
        for (int y = (int) Math.max(0, r.top); y < Math.min(b.getHeight(), r.bottom); y++) {
            for (int x = (int) Math.max(0, r.left); x < Math.min(b.getWidth(), r.right); x++) {
                int p = b.getPixel(x, y);
                int[] c = {Color.red(p), Color.green(p), Color.blue(p)};
                // The other two channels are found by modulo: channel 0 is compared with 1 and 2,
                // channel 2 with 0 and 1.
                int other = Math.max(c[(channel + 1) % 3], c[(channel + 2) % 3]);
                // Pure red (255, 0, 0) counts for channel 0; (200, 100, 0) does not, since green
                // 100 is not below 90.
                if (c[channel] > 150 && other < 90) {
                    n++;
                }
            }
        }
        return n;
    }

    static void assertInside(RectF outer, RectF inner) {
        // RectF.contains is also true for equal rectangles and false whenever outer is empty.
        assertTrue(inner + " inside " + outer, outer.contains(inner));
    }
}
