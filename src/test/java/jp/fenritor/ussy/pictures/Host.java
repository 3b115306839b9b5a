/*
 * Drives the app under Robolectric as a user would, for the picture tests. start opens the main
 * screen and clears the first-launch terms. picture writes single-colour image files for the app
 * to find. Grid follows a toolbar button into the image grid screen and hands its result back. The
 * touch helpers turn view-local points into window touch events with advancing uptimes. Most
 * helpers that act end by idling the main looper, so that posted work has run before the test
 * asserts.
 */
package jp.fenritor.ussy.pictures;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.activities.ImageGridActivity;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;

/** The host's part in the picture tests: the user's taps, the grid screen, the files a user has. */
final class Host {
    private Host() {}

    /** Starts the app and closes the terms shown on a first launch. */
    static ActivityController<Activity> start() throws Exception {
        // A null intent is a plain launch; the tests launch with an ACTION_SEND intent instead to
        // open a shared picture.
        ActivityController<Activity> c = AppLauncher.launch(null);
        // The terms appear only on a first launch, so a missing or already closed dialog is
        // skipped rather than failing.
        Dialog terms = ShadowDialog.getLatestDialog();
        if (terms != null && terms.isShowing()) terms.dismiss();
        return c;
    }

    /**
     * Writes a w by h image of one ARGB colour to file and returns the same file, so a test can
     * keep it. Example: a 64x96 JPEG written here later shows as width 64. The quality of 90
     * matters only for JPEG; PNG ignores it.
     */
    static File picture(File file, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
        // Creates any missing folders, such as trip/day1, before the stream opens; folders that
        // already exist are left as they are.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** The grid screen that a toolbar button of the main screen asked for, started and shown. */
    static final class Grid {
        final Activity main;
        /**
         * The intent the main screen started for a result; back answers this same request so the
         * main screen's result handling matches it.
         */
        final Intent request;
        final ImageGridActivity activity;

        Grid(Activity main, int toolbarButton) {
            this.main = main;
            // The click must come first, because it makes the main screen start the grid for a
            // result. The shadow then hands back and consumes the next such start.
            main.findViewById(toolbarButton).performClick();
            request = shadowOf(main).getNextStartedActivityForResult().intent;
            // The grid is built from the very intent the main screen asked for, so extras such as
            // dirPath reach it as on a device. setup takes it through create, start and resume.
            activity = Robolectric.buildActivity(ImageGridActivity.class, request).setup().get();
            idle();
        }

        GridView view() {
            return activity.findViewById(R.id.imageGridView);
        }

        /** The labels under the cells, in grid order. */
        List<String> labels() {
            // Idling first lets pending adapter work and layout land, so the labels are current.
            // Only the laid-out child views are read, not every item in the adapter.
            idle();
            List<String> labels = new ArrayList<>();
            GridView grid = view();
            for (int i = 0; i < grid.getChildCount(); i++) {
                labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.gridTextView)).getText().toString());
            }
            return labels;
        }

        View cell(String label) {
            // labels() idles, so the index matches the children that view() returns. A missing
            // label fails and lists the labels that are there.
            int i = labels().indexOf(label);
            if (i < 0) throw new AssertionError(label + " not in " + labels());
            // Returns the image part of the cell, because the tests send their clicks and
            // long-presses there.
            return view().getChildAt(i).findViewById(R.id.gridImageView);
        }

        void tap(String label) {
            cell(label).performClick();
            idle();
        }

        void button(int id) {
            activity.findViewById(id).performClick();
            idle();
        }

        /** Hands the grid's result back to the main screen, as the system does when it closes. */
        void back() {
            // The grid is never really closed here. The result code and intent it set are passed
            // to the main screen by hand, against the original request.
            shadowOf(main).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            idle();
        }
    }

    /** Makes authority a documents provider of the device, as the picker's providers are on a phone. */
    static void documentsProvider(Activity a, String authority, String packageName) {
        // The provider is registered and then matched to an intent filter on
        // DocumentsContract.PROVIDER_INTERFACE, which is how the package manager finds documents
        // providers.
        android.content.pm.ProviderInfo docs = new android.content.pm.ProviderInfo();
        docs.authority = authority;
        docs.packageName = packageName;
        docs.name = packageName + ".DocumentsProvider";
        docs.exported = true;
        shadowOf(a.getPackageManager()).addOrUpdateProvider(docs);
        shadowOf(a.getPackageManager()).addIntentFilterForProvider(new android.content.ComponentName(packageName, docs.name),
                new android.content.IntentFilter(android.provider.DocumentsContract.PROVIDER_INTERFACE));
    }

    static void idle() {
        // Five rounds of running the main looper, with 20 ms of real sleep between them, give work
        // on other threads time to finish and post back. A final idle runs whatever the last sleep
        // let in. An interruption is rethrown unchecked, so callers need not declare it.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Casts the latest dialog. This gives null if no dialog has been shown and throws
     * ClassCastException if the latest is not an AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * which is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; getButton
     * returns null for a button the dialog lacks, and the click then throws.
     */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static String shownPath() {
        // Reads the path of the shown picture from the app's shared preferences; null means no
        // path is stored.
        return ResourceHelper.getInstance().getStringFromSp(R.string.key_sp_path_j, null);
    }

    /** A one-finger touch on the window at (x, y) of view v's own coordinates. */
    static void touch(Activity a, View v, int action, float x, float y, long downTime) {
        int[] at = new int[2];
        // The view's offset in the window is added, because the activity routes touches by window
        // position. Example: for a view at (0, 120), the point (100, 100) is sent as (100, 220).
        v.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    static void drag(Activity a, View v, float x0, float y0, float x1, float y1) {
        // All events share one down time, so they read as a single gesture. Each MOVE advances the
        // looper clock by 10 ms. The ten steps are equal: from (100, 100) to (140, 130), step 5 is
        // at (120, 115).
        long down = SystemClock.uptimeMillis();
        touch(a, v, MotionEvent.ACTION_DOWN, x0, y0, down);
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            touch(a, v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down);
        }
        touch(a, v, MotionEvent.ACTION_UP, x1, y1, down);
        ShadowLooper.idleMainLooper();
    }

    static void tap(Activity a, View v, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(a, v, MotionEvent.ACTION_DOWN, x, y, down);
        // 50 ms between down and up stays well under the long-press timeout, so the touch reads as
        // a tap.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(a, v, MotionEvent.ACTION_UP, x, y, down);
    }

    static void doubleTap(Activity a, View v, float x, float y) {
        tap(a, v, x, y);
        // The 100 ms gap between taps falls inside the double-tap window. The 500 ms afterwards
        // lets delayed gesture work run.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        tap(a, v, x, y);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Two fingers on view v, centred on (cx, cy), moving from gap0 apart to gap1 apart. */
    static void pinch(Activity a, View v, float cx, float cy, float gap0, float gap1) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // Steps run for s = 0 to 12: s 0 puts down the first finger, s 1 the second, s 2 to 11
        // move, and s 12 lifts the second finger.
        int steps = 10;
        for (int s = 0; s <= steps + 2; s++) {
            // The gap is held at gap0 for s 0 and 1 and clamped to gap1 from s 11, so the fingers
            // land and lift without jumping. Example: gap0 180, gap1 230, s 6 gives 180 + 50 * 5 /
            // 10 = 205.
            float gap = gap0 + (gap1 - gap0) * Math.min(Math.max(s - 1, 0), steps) / steps;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // Finger 0 sits gap/2 left of the centre and finger 1 gap/2 right, on the same
                // row, in window coordinates.
                coords[i].x = at[0] + cx + (i == 0 ? -gap : gap) / 2;
                coords[i].y = at[1] + cy;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            int action;
            int count = 2;
            if (s == 0) {
                action = MotionEvent.ACTION_DOWN;
                // The first event carries only one pointer. In the later down and up actions, the
                // pointer index bits name finger 1 as the one that changes.
                count = 1;
            } else if (s == 1) {
                action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            } else if (s == steps + 2) {
                action = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            } else {
                action = MotionEvent.ACTION_MOVE;
            }
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Every event shares the gesture's down time, with one pointer for s 0 and two
            // otherwise.
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            a.dispatchTouchEvent(e);
            e.recycle();
        }
        // A last single-pointer UP ends the gesture at finger 0's final place. It is given in view
        // coordinates, as touch expects.
        touch(a, v, MotionEvent.ACTION_UP, cx - gap1 / 2, cy, down);
        ShadowLooper.idleMainLooper();
    }
}
