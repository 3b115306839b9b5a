/*
 * Each test starts the app through AppLauncher and acts as a user would, with clicks, finger drags
 * and text typed into dialogs. It then checks the result in one of three ways: by drawing the
 * picture view into a bitmap and reading exact pixels, by decoding files in the saved folder, or
 * by inspecting the intents the activity started. The open* helpers click a toolbar button, idle
 * the main looper and take the latest dialog from Robolectric's shadows, so dialogs must be opened
 * one at a time. The trace test depends on waitForTimers sleeping in real time.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.dialog.BackgroundPropertyDialog;
import jp.fenritor.ussy.dialog.ColorPickerDialog;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;

/**
 * The toolbar's Background, Save, Share and Trace buttons, each driven from the app's start as a
 * user would. The start picture (assets bg/00_empty.png, white) fills a frame at x 20..299 of the
 * 320x372 picture view; the background shows left of x 20 and wherever the picture is dragged off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundSaveShareTraceTest {

    private static final int RED = Color.rgb(255, 0, 0);      // background swatch 12
    private static final int BLUE = Color.rgb(0, 0, 255);     // balloon swatch 6
    /**
     * count() matches this exact ARGB value, so only fully credit-coloured pixels count. The test
     * needs more than 1000 of them.
     */
    private static final int CREDIT = 0xFF607D8B;             // the credit placeholder's colour

    @Test
    public void backgroundBalloonAndColoursRedrawAtOnceAndSurviveARestart() throws Exception {
        // The controller is kept so that the first activity can be paused, stopped and destroyed
        // before the relaunch.
        ActivityController<Activity> c = AppLauncher.launch(null);
        Activity a = c.get();
        DisplayImageView view = a.findViewById(R.id.display_image_view);
        // Drag the picture down so the top of the frame shows what lies behind it.
        drag(view, 160, 200, 300);

        BackgroundPropertyDialog dialog = openBackgroundDialog(a);
        // Point (5,186) lies left of the frame that starts at x 20, and (160,20) lies in the band
        // the downward drag uncovered. Both turn red while the dialog is still open, so the swatch
        // click applies the colour at once.
        swatch(dialog, R.id.radioGroupBgColor, 12).performClick();
        assertEquals(RED, pixel(view, 5, 186));
        assertEquals(RED, pixel(view, 160, 20));

        View balloonColours = dialog.findViewById(R.id.balloonColorLayout);
        // The balloon colour row stays hidden until the balloon box is ticked.
        assertEquals(View.GONE, balloonColours.getVisibility());
        dialog.findViewById(R.id.checkBackgroundSpeechBalloon).performClick();
        assertEquals(View.VISIBLE, balloonColours.getVisibility());
        // Once the balloon is ticked, the uncovered band shows white instead of the red
        // background.
        assertEquals(Color.WHITE, pixel(view, 160, 20));
        swatch(dialog, R.id.radioGroupBalloonColor, 6).performClick();
        assertEquals(BLUE, pixel(view, 160, 20));
        assertEquals(RED, pixel(view, 5, 186));
        // idleMainLooper runs whatever the OK press left queued before any pixel is read.
        dialog.findViewById(R.id.BtnOk).performClick();
        assertFalse(dialog.isShowing());
        ShadowLooper.idleMainLooper();
        // The picture is fitted into the balloon at once: the balloon shows left of it, and is saved.
        assertEquals(RED, pixel(view, 5, 20));
        // After OK, point (80,186) shows the blue balloon rather than the white picture, while x 5
        // still shows the red background.
        assertEquals(BLUE, pixel(view, 80, 186));
        openSaveDialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The first entry of the folder is taken as the file just saved. That holds while this
        // save is the only file in the folder.
        File saved = new File(CommonUtil.getSavedDirectoryPath()).listFiles()[0];
        // More than 1000 exact blue pixels show that the balloon went into the saved file, not
        // only onto the screen.
        assertTrue("balloon pixels", count(BitmapFactory.decodeFile(saved.getPath()), BLUE) > 1000);

        // The full teardown makes the second launch rebuild background and balloon from what the
        // first one stored.
        c.pause().stop().destroy();
        Activity again = AppLauncher.launch(null).get();
        DisplayImageView view2 = again.findViewById(R.id.display_image_view);
        // Started again, the picture is fitted into the balloon: the balloon shows left of it.
        assertEquals(RED, pixel(view2, 5, 20));
        assertEquals(BLUE, pixel(view2, 80, 186));
    }

    @Test
    public void openingAndCancellingTheBackgroundDialogKeepsTheMargin() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        DisplayImageView view = a.findViewById(R.id.display_image_view);
        // The test needs no particular margin colour, only that opening and cancelling the dialog
        // leave it unchanged.
        int margin = pixel(view, 5, 186);
        BackgroundPropertyDialog dialog = openBackgroundDialog(a);
        assertEquals(margin, pixel(view, 5, 186));
        dialog.findViewById(R.id.BtnCancel).performClick();
        assertEquals(margin, pixel(view, 5, 186));
    }

    @Test
    public void showCreditDrawsTheCreditOnATemplatePictureButNotOnASavedOne() throws Exception {
        // The first launch copies the templates.
        AppLauncher.launch(null).pause().stop().destroy();
        Context app = RuntimeEnvironment.getApplication();
        // The preference is written between the first launch and the launch that shows the
        // template. commit() writes synchronously, so the next launch reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_setup_show_credit), true).commit();
        // This template file exists only because the first launch copied the templates.
        File template = new File(CommonUtil.getTemplateDirectoryPath(), "01_sky.jpg");
        // AppLauncher puts the launcher component onto this view intent, so the app starts with
        // this file as its picture.
        ActivityController<Activity> c = AppLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(template)));
        assertTrue("credit pixels", count(shot(c.get().findViewById(R.id.display_image_view)), CREDIT) > 1000);

        c.pause().stop().destroy();
        // The same bytes are copied into the saved folder, so the two launches differ only in the
        // folder the picture comes from. From the saved folder, not one credit pixel is drawn.
        File saved = new File(CommonUtil.getSavedDirectoryPath(), "sky.jpg");
        Files.copy(template.toPath(), saved.toPath());
        Activity a = AppLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(saved))).get();
        assertEquals(0, count(shot(a.findViewById(R.id.display_image_view)), CREDIT));
    }

    @Test
    public void transparentSwatchCautionsAndLastSwatchPicksAColour() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        DisplayImageView view = a.findViewById(R.id.display_image_view);
        BackgroundPropertyDialog dialog = openBackgroundDialog(a);

        // Swatch 0 sets the view's background to TRANSPARENT right away and shows a caution. The
        // colour is set before the caution is even confirmed.
        swatch(dialog, R.id.radioGroupBgColor, 0).performClick();
        AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_transparent_caution), shadowOf(caution).getMessage().toString());
        assertEquals(Color.TRANSPARENT, view.getBackgroundColor());
        caution.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RadioGroup group = dialog.findViewById(R.id.radioGroupBgColor);
        // The last child of the group opens the colour picker instead of choosing a colour itself.
        swatch(dialog, R.id.radioGroupBgColor, group.getChildCount() - 1).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        // The picker's first EditText takes a hex colour without alpha. After OK, the background
        // is the opaque 0xff336699, both as the view reports it and as drawn at the margin point.
        find(picker.getWindow().getDecorView(), EditText.class, null).setText("336699");
        find(picker.getWindow().getDecorView(), Button.class, a.getString(R.string.btn_ok)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xff336699, view.getBackgroundColor());
        assertEquals(0xff336699, pixel(view, 5, 186));
    }

    @Test
    public void aColourPickerAnswersItsOwnListenerWhenAnotherWasMadeAfterIt() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        List<String> heard = new ArrayList<>();
        // Two pickers are made in turn. Showing the first and pressing its OK must call only the
        // first listener, with the colour that picker was made with.
        ColorPickerDialog first = new ColorPickerDialog(a, picked(heard, "first"), 0xff336699);
        new ColorPickerDialog(a, picked(heard, "second"), Color.WHITE);
        first.show();
        find(first.getWindow().getDecorView(), Button.class, a.getString(R.string.btn_ok)).performClick();
        assertEquals(Arrays.asList("first ff336699"), heard);
    }

    @Test
    public void saveWritesTheComposedPictureWithTextAndBackgroundAsPng() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        DisplayImageView view = a.findViewById(R.id.display_image_view);
        BackgroundPropertyDialog bg = openBackgroundDialog(a);
        // Unlike the first test, the red background is confirmed with OK before the picture is
        // dragged.
        swatch(bg, R.id.radioGroupBgColor, 12).performClick();
        bg.findViewById(R.id.BtnOk).performClick();
        ShadowLooper.idleMainLooper();
        drag(view, 160, 200, 300);
        addText(a, "AB");

        a.findViewById(R.id.btn_marker_save).performClick();
        ShadowLooper.idleMainLooper();
        // The save button opens a preview dialog with the composed picture and a suggested file
        // name.
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_preview), shadowOf(preview).getTitle().toString());
        ImageView image = preview.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        EditText name = preview.findViewById(R.id.editText);
        assertTrue(name.getText().toString(), name.getText().toString().matches("STACRE_\\d{14}\\.png"));
        // "mine" is typed without an extension and the file is found as mine.png, so the app adds
        // ".png" to the name.
        name.setText("mine");
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(a.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
        File png = new File(CommonUtil.getSavedDirectoryPath(), "mine.png");
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertNotNull(saved);
        // The saved picture is the frame only: x 20..299 of the view gives a width of 279, at the
        // view's full height of 372, not the whole 320-pixel view.
        assertEquals(279, saved.getWidth());
        assertEquals(372, saved.getHeight());
        // The frame's top band is the red background the dragged picture left; the text is black.
        assertEquals(RED, saved.getPixel(140, 20) | 0xff000000);
        // More than 20 exact black pixels show that the text "AB" was drawn into the file.
        assertTrue("text pixels", count(saved, Color.BLACK) > 20);
    }

    @Test
    public void saveRejectsAnEmptyNameAndOverwritesATakenOne() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        File taken = new File(CommonUtil.getSavedDirectoryPath(), "taken.png");
        // These three bytes are not a PNG. Once the file decodes later, that shows the save
        // replaced it.
        Files.write(taken.toPath(), new byte[] { 1, 2, 3 });

        AlertDialog preview = openSaveDialog(a);
        ((EditText) preview.findViewById(R.id.editText)).setText("");
        // An empty name gives the invalid-name toast and writes nothing; the folder still lists
        // only taken.png.
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.toast_error_file_name_invalid), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] { "taken.png" }, new File(CommonUtil.getSavedDirectoryPath()).list());

        preview = openSaveDialog(a);
        ((EditText) preview.findViewById(R.id.editText)).setText("taken.png");
        // A name that is already taken is overwritten in place. The save toast shows and no second
        // file appears.
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] { "taken.png" }, new File(CommonUtil.getSavedDirectoryPath()).list());
        assertNotNull(BitmapFactory.decodeFile(taken.getPath()));
    }

    @Test
    public void shareStartsAChooserWithAContentUriAndLineGetsThePath() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        // Every shared byte stream below is compared with this temporary file, and the LINE route
        // sends its path.
        File tmp = new File(CommonUtil.getHomeDirectoryPath() + "/.tmp/STACRE.png");
        File savedDir = new File(CommonUtil.getSavedDirectoryPath());

        AlertDialog preview = openShareDialog(a);
        CheckBox save = preview.findViewById(R.id.checkBox);
        assertEquals(a.getString(R.string.dialog_save), save.getText().toString());
        // The save box starts ticked. The click unticks it, so the neutral button shares through
        // the FileProvider authority and leaves the saved folder empty.
        assertTrue(save.isChecked());
        assertNotNull(((ImageView) preview.findViewById(R.id.imageView)).getDrawable());
        save.performClick();
        preview.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Uri uri = sharedUri(a);
        assertEquals("jp.fenritor.ussy.utsuserundesu.fileprovider", uri.getAuthority());
        // The bytes read back through the content resolver must equal the temporary file.
        assertArrayEquals(Files.readAllBytes(tmp.toPath()), read(a, uri));
        assertEquals(0, savedDir.list().length);

        // With the box ticked, a timestamped copy goes to the saved folder and that copy is shared.
        openShareDialog(a).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The new dialog's box starts ticked again, so the untick from the last dialog did not
        // carry over.
        uri = sharedUri(a);
        String[] copies = savedDir.list();
        assertEquals(1, copies.length);
        // The shared content URI ends in the name of the copy just saved.
        assertTrue(uri.getPath().endsWith("/" + copies[0]));
        assertArrayEquals(Files.readAllBytes(tmp.toPath()), read(a, uri));

        preview = openShareDialog(a);
        ((CheckBox) preview.findViewById(R.id.checkBox)).performClick();
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent line = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line://msg/image/" + tmp.getPath(), line.getDataString());
    }

    @Test
    public void sharePreviewShowsItsButtonsWholeOnTheDefaultScreen() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        AlertDialog preview = openShareDialog(a);
        int height = a.getResources().getDisplayMetrics().heightPixels;
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
            Button button = preview.getButton(which);
            Rect shown = new Rect();
            assertTrue(button.getGlobalVisibleRect(shown));
            // The visible height equals the full height, so no part of the button is clipped. The
            // bottom lies within the display, so the button is on screen.
            assertEquals(button.getText().toString(), button.getHeight(), shown.height());
            assertTrue(shown.bottom <= height);
        }
    }

    @Test
    public void traceLocksTheScreenAndBackOrVolumeUnlocksIt() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        DisplayImageView view = a.findViewById(R.id.display_image_view);
        View controller = a.findViewById(R.id.markerControllerView);
        View[] sliders = { a.findViewById(R.id.left_slider), a.findViewById(R.id.right_slider), a.findViewById(R.id.bottom_slider) };
        int[] before = new int[sliders.length];
        for (int i = 0; i < sliders.length; i++) {
            before[i] = sliders[i].getVisibility();
        }
        View message = a.findViewById(R.id.textExtraMessage);

        a.findViewById(R.id.btn_marker_trace).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The first trace press shows a notice with a "don't display from next" box. Ticking it
        // before OK keeps the notice from showing on later presses.
        assertEquals(a.getString(R.string.dont_display_from_next), ((CheckBox) notice.findViewById(R.id.checkBox)).getText().toString());
        ((CheckBox) notice.findViewById(R.id.checkBox)).performClick();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTimers();
        waitForTimers();

        // After the waits, the locked screen hides the controller and all three sliders and shows
        // the full-screen message.
        assertEquals(View.GONE, controller.getVisibility());
        for (View slider : sliders) {
            assertEquals(View.GONE, slider.getVisibility());
        }
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(a.getString(R.string.dialog_full_screen), ((TextView) message).getText().toString());
        int full = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masking with the two full-screen flags keeps the view's other UI-visibility bits out of
        // the comparison.
        assertEquals(full, view.getSystemUiVisibility() & full);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        float y = view.getImageY();
        drag(view, 160, 200, 300);
        // While the screen is locked, a drag leaves the picture's y exactly where it was, with
        // zero tolerance.
        assertEquals(y, view.getImageY(), 0f);

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back unlocks the screen instead of finishing the activity.
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, controller.getVisibility());
        for (int i = 0; i < sliders.length; i++) {
            // Each slider returns to the visibility it had before the lock, not simply to visible.
            assertEquals(before[i], sliders[i].getVisibility());
        }
        // The message becomes INVISIBLE, not GONE, once unlocked.
        assertEquals(View.INVISIBLE, message.getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertEquals(0, view.getSystemUiVisibility() & full);
        // Bars brought back on the unlocked screen ask nothing.
        view.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        // The same dialog object is still the latest, so bringing the bars back showed no new
        // notice.
        assertTrue(notice == ShadowAlertDialog.getLatestAlertDialog());

        // The notice was ticked away, and a volume key unlocks as well.
        a.findViewById(R.id.btn_marker_trace).performClick();
        // The ticked box lets this second press lock at once, without a notice.
        assertTrue(notice == ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, controller.getVisibility());
        // true means the activity consumed the volume key, which also unlocks the screen.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(View.VISIBLE, controller.getVisibility());
        // The drag comes after waitForTimers, so the move is checked once the unlock's timer has
        // run.
        waitForTimers();
        drag(view, 160, 200, 300);
        assertTrue(view.getImageY() != y);
    }

    /**
     * Idling lets the click's queued work show the dialog before the shadow returns the latest
     * one. A dialog of any other class makes the cast throw.
     */
    private static BackgroundPropertyDialog openBackgroundDialog(Activity a) {
        a.findViewById(R.id.btn_marker_background).performClick();
        ShadowLooper.idleMainLooper();
        return (BackgroundPropertyDialog) ShadowDialog.getLatestDialog();
    }

    private static ColorPickerDialog.ColorPickerListener picked(final List<String> heard, final String name) {
        return new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onClickOk(int color) {
                // Integer.toHexString writes the whole ARGB value in lower case, so 0xff336699 is
                // recorded as "ff336699".
                heard.add(name + " " + Integer.toHexString(color));
            }

            @Override
            public void onClickCancel() {
            }

            @Override
            public void onChangeColor(int color) {
            }
        };
    }

    private static View swatch(Dialog dialog, int groupId, int index) {
        // The index counts every child of the radio group, so any non-swatch child in the layout
        // shifts the numbering.
        return ((RadioGroup) dialog.findViewById(groupId)).getChildAt(index);
    }

    private static AlertDialog openSaveDialog(Activity a) {
        a.findViewById(R.id.btn_marker_save).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog openShareDialog(Activity a) {
        a.findViewById(R.id.btn_marker_share).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types a text into the toolbar's Text dialog and confirms it. */
    private static void addText(Activity a, String text) {
        a.findViewById(R.id.btn_marker_text).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.TextEdit)).setText(text);
        dialog.findViewById(R.id.BtnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Uri sharedUri(Activity a) {
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // activity started.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared picture travels as the SEND intent's EXTRA_STREAM, wrapped inside the
        // chooser.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        return uri;
    }

    private static byte[] read(Activity a, Uri uri) throws Exception {
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop ends as soon as read gives 0 or less, that is, at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Drags one finger straight down over the view in small steps. */
    private static void drag(View view, float x, float fromY, float toY) {
        // Every event shares one timestamp. Moves go every 10 px after the start: 200 to 300 gives
        // moves at 210, 220, …, 300, ten in all, followed by UP at 300.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (float y = fromY + 10; y <= toY; y += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The view's own drawing, as the screen shows it. */
    private static Bitmap shot(View view) {
        // The bitmap takes the view's laid-out size; a view of zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int pixel(View view, int x, int y) {
        // The whole view is redrawn on each call, so the pixel reflects the latest state.
        return shot(view).getPixel(x, y);
    }

    private static int count(Bitmap bitmap, int colour) {
        // Only exact ARGB matches are counted, alpha included, so antialiased edge pixels do not
        // count.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels) {
            if (p == colour) {
                n++;
            }
        }
        return n;
    }

    /** Lets the lock's and unlock's timers (700 ms, 1000 ms) fire and runs what they post. */
    private static void waitForTimers() throws InterruptedException {
        // 1200 ms is longer than both timers. Idling afterwards runs what they queued on the main
        // looper.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // The search is depth-first with parents first, and it returns the first match. When text
        // is given, the match casts to Button, so type must then be Button or a subclass of it.
        if (type.isInstance(root) && (text == null || text.equals(((Button) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
