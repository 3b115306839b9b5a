/*
 * Uses the text feature of the launched main activity as a user would. Texts are written through
 * TextPropertyDialog and handled with taps, drags and long presses on the picture view, the
 * editor's buttons and the resize handles. Each result is checked in TextManager's singleton, in
 * the text JSON kept in shared preferences, and in pixels of rendered frames. The gesture and
 * drawing helpers and the font and colour constants come statically from TextsUi. Font tests copy
 * a font out of the KTEGAKI.zip asset into the user font directory and answer the font browser's
 * result by hand.
 */
package jp.fenritor.ussy.managers;

import static jp.fenritor.ussy.managers.TextsUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.activities.FontBrowserActivity;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.dialog.TextPropertyDialog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextJobsTest {

    /**
     * The picture's area on screen is the image origin plus its width and height times the zoom
     * rate; a 400 by 300 image at zoom 1.5 placed at (40, 100) spans (40, 100) to (640, 550).
     */
    private static RectF pictureRect(Activity a) {
        DisplayImageView p = a.findViewById(R.id.display_image_view);
        float z = p.getZoomRate();
        return new RectF(p.getImageX(), p.getImageY(), p.getImageX() + p.getImageWidth() * z, p.getImageY() + p.getImageHeight() * z);
    }

    /**
     * A view's own rectangle from its layout edges, used as the whole area when counting ink.
     */
    private static RectF onScreen(View v) {
        return new RectF(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /** Two texts, both whole on the picture; one deleted, the other back after a restart. */
    @Test
    public void twoTextsWrittenOneDeletedTheOtherKeptOverRestart() throws Exception {
        // The controller is kept so the activity can be paused, stopped and destroyed before the
        // relaunch below.
        ActivityController<Activity> c = AppLauncher.launch(null);
        Activity a = c.get();
        View picture = a.findViewById(R.id.display_image_view);
        TextManager tm = TextManager.getInstance();

        // The boolean asks for vertical writing: Tate is written vertically here, and Yoko,
        // written with false, is later found to be horizontal.
        write(a, "Tate", true, HANDWRITING, BLUE);
        // The new text is selected at the centre: drag it to the left, close its editor.
        render(a);
        RectF tate = bound(0);
        drag(picture, tate.centerX(), tate.centerY(), -75, 0);
        // The box's left edge must follow the 75-pixel drag to within one pixel.
        assertEquals(tate.left - 75, bound(0).left, 1);
        a.findViewById(R.id.btn_marker_close).performClick();
        assertFalse(tm.isSelected());
        write(a, "Yoko", false, MINCHO, RED);
        assertEquals(2, tm.getTextNum());
        // The two texts chose different fonts, so their stored font paths must differ.
        assertNotEquals(tm.getFontPathAt(0), tm.getFontPathAt(1));
        // A tap on the text selects it, a tap beside the picture lets it go.
        render(a);
        tap(picture, 5, 5);
        assertFalse(tm.isSelected());
        // A tap on Yoko's centre must select index 1, the second text.
        tap(picture, bound(1).centerX(), bound(1).centerY());
        assertEquals(1, tm.getSelectedIndex());
        // A last tap beside the picture leaves nothing selected before the frame is rendered and
        // checked.
        tap(picture, 5, 5);

        Bitmap shot = render(a);
        AppLauncher.screenshot(a, "texts_two");
        tate = bound(0);
        RectF yoko = bound(1);
        assertInside(pictureRect(a), tate);
        assertInside(pictureRect(a), yoko);
        // The boxes may not overlap; this rests on the earlier drag, which moved Tate away from
        // the centre where a new text is placed.
        assertFalse(RectF.intersects(tate, yoko));
        // All four characters of the column are drawn, the first one included, each in its cell.
        float cell = tm._textList.get(0).getFontSpacing();
        for (int k = 0; k < 4; k++) {
            // Each of the four cells must hold more than 20 counted pixels, so a missing first
            // character fails at cell 0.
            assertTrue("cell " + k, ink(shot, new RectF(tate.left, tate.top + k * cell, tate.right, tate.top + (k + 1) * cell), 2) > 20);
        }
        assertTrue(ink(shot, yoko, 0) > 100);

        // A long press on Tate opens the editor, whose delete button then removes that text.
        longPress(picture, tate.centerX(), tate.centerY());
        assertEquals(View.VISIBLE, a.findViewById(R.id.markerEditorView).getVisibility());
        a.findViewById(R.id.btn_marker_edit_delete).performClick();
        assertEquals(1, tm.getTextNum());
        // The activity is fully torn down, so the checks that follow see only what the new launch
        // restores.
        c.pause().stop().destroy();

        Activity again = AppLauncher.launch(null).get();
        tm = TextManager.getInstance();
        // Only Yoko must come back, with its text and its horizontal direction.
        assertEquals(1, tm.getTextNum());
        assertEquals("Yoko", tm.getNoteAt(0));
        assertFalse(tm.isVertical(0));
        shot = render(again);
        AppLauncher.screenshot(again, "texts_after_restart");
        assertTrue(ink(shot, bound(0), 0) > 100);
        // The same count that found Tate's cells now finds nothing anywhere in the picture view,
        // so no trace of the deleted text is drawn.
        assertEquals(0, ink(shot, onScreen(again.findViewById(R.id.display_image_view)), 2));
    }

    @Test
    public void dialogPlacesTheTextWithItsPropertiesKeepsThemForTheNextAndRefusesAnEmptyText() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        TextManager tm = TextManager.getInstance();
        TextPropertyDialog d = openTextDialog(a);
        // The dialog is filled with the text, direction, font and colour, then with size 60,
        // line-break position 3 and spacing 120.
        fill(d, "Ab", true, BRUSH, BLUE);
        ((EditText) d.findViewById(R.id.FontSizeEdit)).setText("60");
        ((EditText) d.findViewById(R.id.NewLineEdit)).setText("3");
        ((EditText) d.findViewById(R.id.CharSpacingEdit)).setText("120");
        shot(d.getWindow().getDecorView(), "text_dialog");
        ok(d);
        assertFalse(d.isShowing());
        assertEquals("Ab", tm.getNoteAt(0));
        assertTrue(tm.isVertical(0));
        // The BRUSH choice is stored as its asset path, and the dialog's font button later shows
        // it under the font_ac name.
        assertEquals("fonts/acgyosyo.zip", tm.getFontPathAt(0));
        assertEquals(Color.BLUE, tm.getTextColorAt(0));
        assertEquals(60f, tm.getTextSizeAt(0), 0);
        assertEquals(3, tm.getNewLinePosAt(0));
        // The 120 typed into the spacing field is kept as a rate of 1.2.
        assertEquals(1.2f, tm.getFontSpacingRateAt(0), 0.001);

        // A second dialog opens with an empty text field, but keeps the direction, font, size and
        // colour of the previous text.
        d = openTextDialog(a);
        assertEquals("", ((EditText) d.findViewById(R.id.TextEdit)).getText().toString());
        assertTrue(((RadioButton) d.findViewById(R.id.RadioVertical)).isChecked());
        assertEquals(a.getString(R.string.font_ac), ((Button) d.findViewById(R.id.FontTextBtn)).getText().toString());
        assertEquals("60", ((EditText) d.findViewById(R.id.FontSizeEdit)).getText().toString());
        // BLUE serves here as the child index of the colour radio group.
        assertTrue(((RadioButton) ((RadioGroup) d.findViewById(R.id.radioGroupColor)).getChildAt(BLUE)).isChecked());
        ok(d);
        // Pressing OK with an empty text leaves the dialog open, adds no text, and shows the
        // empty-text alert instead.
        assertTrue(d.isShowing());
        assertEquals(1, tm.getTextNum());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_empty_text), shadowOf(message).getMessage().toString());
    }

    @Test
    public void editorDeletesSwitchesEditsAndClosesAndTheHandlesResize() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        View picture = a.findViewById(R.id.display_image_view);
        View editor = a.findViewById(R.id.markerEditorView);
        TextManager tm = TextManager.getInstance();
        write(a, "Hello", false, DEFAULT, RED);
        render(a);

        // Handles of the selected text: the zoom arrow grows it, the side arrow widens the spacing.
        View zoom = a.findViewById(R.id.text_arrow_zoom);
        View side = a.findViewById(R.id.text_arrow_h);
        // The zoom handle and the side handle are visible only while a text is selected.
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals(View.VISIBLE, side.getVisibility());
        float size = tm.getTextSizeAt(0);
        // The zoom handle is pressed and then moved 30 right and 30 up, and the text size must
        // grow.
        touch(zoom, MotionEvent.ACTION_DOWN, 0, 100);
        touch(zoom, MotionEvent.ACTION_MOVE, 30, 70);
        touch(zoom, MotionEvent.ACTION_UP, 30, 70);
        assertTrue(tm.getTextSizeAt(0) > size);
        // Moving the side handle 40 to the right must raise the line spacing rate above 1.
        touch(side, MotionEvent.ACTION_DOWN, 0, 0);
        touch(side, MotionEvent.ACTION_MOVE, 40, 0);
        assertTrue(tm.getLineSpacingRateAt(0) > 1f);
        a.findViewById(R.id.btn_marker_close).performClick();
        assertFalse(tm.isSelected());
        // Closing hides the editor and the handles together with the selection.
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals(View.GONE, zoom.getVisibility());

        render(a);
        RectF b = bound(0);
        longPress(picture, b.centerX(), b.centerY());
        assertEquals(View.VISIBLE, editor.getVisibility());
        a.findViewById(R.id.btn_marker_text_vh).performClick();
        assertTrue(tm.isVertical(0));
        // Switching direction is written to preferences at once; the text's JSON holds "iv":true.
        assertTrue(stored().contains("\"iv\":true"));
        // The box now stands over the five characters of the column.
        Paint letters = new Paint();
        // A plain Paint at the text's size gives the unscaled line height. Five characters of
        // "Hello" stacked, times the view's zoom rate, set a lower bound for the box's height.
        letters.setTextSize(tm.getTextSizeAt(0));
        float zoomRate = ((DisplayImageView) picture).getZoomRate();
        assertTrue(bound(0).height() > 5 * letters.getFontSpacing() * zoomRate);

        a.findViewById(R.id.btn_marker_edit_prop).performClick();
        // The looper is idled before the latest dialog is fetched.
        ShadowLooper.idleMainLooper();
        TextPropertyDialog d = (TextPropertyDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello", ((EditText) d.findViewById(R.id.TextEdit)).getText().toString());
        assertTrue(((RadioButton) d.findViewById(R.id.RadioVertical)).isChecked());
        ((EditText) d.findViewById(R.id.TextEdit)).setText("Bye");
        ((RadioGroup) d.findViewById(R.id.radioGroupColor)).getChildAt(BLUE).performClick();
        // The text becomes "Bye" and the colour becomes BLUE, picked by its radio child.
        ok(d);
        // Editing replaces the text in place, so the count stays at 1 and the stored JSON already
        // carries the new text.
        assertEquals(1, tm.getTextNum());
        assertEquals("Bye", tm.getNoteAt(0));
        assertEquals(Color.BLUE, tm.getTextColorAt(0));
        assertTrue(stored().contains("Bye"));

        render(a);
        b = bound(0);
        longPress(picture, b.centerX(), b.centerY());
        a.findViewById(R.id.btn_marker_edit_delete).performClick();
        assertEquals(0, tm.getTextNum());
        // Once the last text is gone, the stored JSON is an empty array.
        assertEquals("[]", stored());
        assertEquals(View.GONE, editor.getVisibility());
        // A font asked of a text that is no longer there is the default one.
        assertEquals("", tm.getFontPathAt(0));
    }

    @Test
    public void fontListHoldsTheBuiltInsAndTheUsersFontsWhichRenameAndDelete() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        File mine = new File(CommonUtil.getFontDirectoryPath(), "Mine.ttf");
        mine.getParentFile().mkdirs();
        // getNextEntry positions the stream at the asset zip's first entry, so Files.copy writes
        // only that font's bytes to Mine.ttf.
        try (ZipInputStream zip = new ZipInputStream(a.getAssets().open("fonts/KTEGAKI.zip"))) {
            zip.getNextEntry();
            Files.copy(zip, mine.toPath());
        }
        TextPropertyDialog d = openTextDialog(a);
        Button fontButton = d.findViewById(R.id.FontTextBtn);
        // A font comes back from the font browser.
        d.findViewById(R.id.FontDownloadBtn).performClick();
        // The font browser is found as the next activity started for a result. Its answer is
        // delivered by hand, with the font's path in the Values.intentFontPath extra.
        Intent browser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FontBrowserActivity.class.getName(), browser.getComponent().getClassName());
        shadowOf(a).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra(Values.intentFontPath, mine.getPath()));
        assertEquals("Mine.ttf", fontButton.getText().toString());

        AlertDialog list = openFontList(d);
        ListAdapter rows = list.getListView().getAdapter();
        // Seven rows are expected: four built-in fonts, an English-only one, the user's Mine.ttf,
        // and a last empty row.
        String[] names = {a.getString(R.string.font_mincho), a.getString(R.string.font_kawaii), a.getString(R.string.font_ac),
                a.getString(R.string.font_default), "Nickainley-Normal(English only)", "Mine.ttf", ""};
        assertEquals(names.length, rows.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], rows.getItem(i));
        }
        // Row 0 holds a built-in font, so a long press shows the cannot-edit message instead of a
        // menu.
        longClick(list, 0);
        assertEquals(a.getString(R.string.dialog_cannnot_edit_font_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Row 5 is the user's font. Menu item 0 renames it: the new name goes into the first child
        // of the rename dialog's view, and the positive button confirms.
        longClick(openFontList(d), 5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0)).setText("Hand");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File hand = new File(mine.getParent(), "Hand.ttf");
        assertTrue(hand.exists());
        assertFalse(mine.exists());
        // The font button follows the rename.
        assertEquals("Hand.ttf", fontButton.getText().toString());

        longClick(openFontList(d), 5);
        // Menu item 1 deletes the font after a confirmation; the font button then falls back to
        // the default font's name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(hand.exists());
        assertEquals(a.getString(R.string.font_default), fontButton.getText().toString());

        // The last row opens the font browser and changes nothing else.
        list = openFontList(d);
        // With Hand.ttf gone, six rows remain, and the empty last row moves to index 5,
        // names.length - 2.
        assertEquals(names.length - 1, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(names.length - 2);
        assertEquals(FontBrowserActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Choosing that row starts the font browser but shows no toast and leaves the chosen font
        // unchanged.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(a.getString(R.string.font_default), fontButton.getText().toString());
    }

    @Test
    public void aFontZipFromTheFontBrowserGivesTheFontInsideIt() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        File zip = new File(CommonUtil.getFontDirectoryPath(), "Hand.zip");
        zip.getParentFile().mkdirs();
        try (InputStream in = a.getAssets().open("fonts/KTEGAKI.zip")) {
            Files.copy(in, zip.toPath());
        }
        TextPropertyDialog d = openTextDialog(a);
        d.findViewById(R.id.FontDownloadBtn).performClick();
        Intent browser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answering with a whole zip must give the name of the font file inside it, not the zip's
        // own name.
        shadowOf(a).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra(Values.intentFontPath, zip.getPath()));
        assertEquals("KTEGAKI.ttf", ((Button) d.findViewById(R.id.FontTextBtn)).getText().toString());
    }

    @Test
    public void aTemplateBringsTheTextsOfItsConf() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        a.findViewById(R.id.btn_marker_image).performClick();
        // The image button starts a grid activity for a result. Its dirPath extra plus
        // "/01_sky.jpg" is returned as filePath, and the looper is idled so the picture and its
        // texts load.
        Intent grid = shadowOf(a).getNextStartedActivityForResult().intent;
        String picture = grid.getStringExtra("dirPath") + "/01_sky.jpg";
        shadowOf(a).receiveResult(grid, Activity.RESULT_OK, new Intent().putExtra("filePath", picture));
        ShadowLooper.idleMainLooper();
        TextManager tm = TextManager.getInstance();
        // The picture's configuration brings exactly two texts, in the order asserted.
        assertEquals(2, tm.getTextNum());
        assertEquals("Good morning!", tm.getNoteAt(0));
        assertEquals("Have a nice day", tm.getNoteAt(1));
        Bitmap shot = render(a);
        AppLauncher.screenshot(a, "texts_template");
        assertInside(pictureRect(a), bound(0));
        assertInside(pictureRect(a), bound(1));
        assertTrue(ink(shot, bound(0), 2) > 100);
    }

    @Test
    public void aTextDraggedOverAnotherStaysTheSelectedOneThatDeleteRemoves() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        View picture = a.findViewById(R.id.display_image_view);
        TextManager tm = TextManager.getInstance();
        write(a, "North", false, DEFAULT, RED);
        render(a);
        // North is dragged 100 pixels up before South is written, so the two boxes start apart.
        drag(picture, bound(0).centerX(), bound(0).centerY(), 0, -100);
        a.findViewById(R.id.btn_marker_close).performClick();
        write(a, "South", false, DEFAULT, BLUE);
        a.findViewById(R.id.btn_marker_close).performClick();
        render(a);
        RectF north = bound(0);
        RectF south = bound(1);
        tap(picture, north.centerX(), north.centerY());
        assertEquals(0, tm.getSelectedIndex());
        // The finger lifts over South, which lies on top.
        drag(picture, north.centerX(), north.centerY(), south.centerX() - north.centerX(), south.centerY() - north.centerY());
        // The drag moves the finger by South's centre minus North's centre, so it lifts right over
        // South; the selection must still be North at index 0.
        assertEquals(0, tm.getSelectedIndex());
        a.findViewById(R.id.btn_marker_edit_delete).performClick();
        assertEquals(1, tm.getTextNum());
        // Delete removes the selected North, leaving South as the only text at index 0.
        assertEquals("South", tm.getNoteAt(0));
    }

    @Test
    public void fixedPitchCanBeTickedAfterSwitchingFromVerticalToHorizontal() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        write(a, "Tate", true, DEFAULT, BLUE);
        TextPropertyDialog d = openTextDialog(a);
        CheckBox fixed = d.findViewById(R.id.CheckFixedPitch);
        // The new dialog inherits vertical writing from Tate, and fixed pitch stays disabled while
        // vertical is chosen.
        assertFalse(fixed.isEnabled());
        ((EditText) d.findViewById(R.id.TextEdit)).setText("Tab 12");
        // Choosing horizontal must enable the fixed-pitch box. Ticking it stores the second text,
        // index 1, as not proportional.
        d.findViewById(R.id.RadioHorizontal).performClick();
        assertTrue(fixed.isEnabled());
        fixed.setChecked(true);
        ok(d);
        assertFalse(TextManager.getInstance().getIsProportionalAt(1));
    }

    @Test
    public void aMovedTextStaysWhereItWasPutWhenThePictureIsShownAgain() throws Exception {
        Activity a = AppLauncher.launch(null).get();
        View picture = a.findViewById(R.id.display_image_view);
        write(a, "Stay", false, DEFAULT, RED);
        render(a);
        drag(picture, bound(0).centerX(), bound(0).centerY(), -60, 50);
        render(a);
        // The box is read after the drag and a new render, and it becomes the reference for the
        // position after redisplay.
        RectF moved = bound(0);

        // Trash, the picture only: the empty picture is shown again with the stored texts.
        a.findViewById(R.id.btn_marker_trash).performClick();
        AlertDialog trash = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the trash dialog, confirmed with the positive button, clears only the picture.
        shadowOf(trash).clickOnItem(0);
        trash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        render(a);
        assertEquals(1, TextManager.getInstance().getTextNum());
        // After the redisplay, the stored text must sit at the moved position, within one pixel on
        // both axes.
        assertEquals(moved.left, bound(0).left, 1);
        assertEquals(moved.top, bound(0).top, 1);
    }

    /**
     * Calls the list's long-click listener directly with the row's child view, passing the
     * position as both position and id. The main looper is then idled so a dialog opened by the
     * listener appears.
     */
    private static void longClick(AlertDialog list, int position) {
        ListView rows = list.getListView();
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the texts' JSON from shared preferences, giving an empty string when nothing is
     * stored.
     */
    private static String stored() {
        return ResourceHelper.getInstance().getStringFromSp(R.string.key_sp_prev_texts, "");
    }

    private static void shot(View v, String name) throws Exception {
        v.jumpDrawablesToCurrentState(); // the host runs no drawable animations
        // The view must already be laid out, because a zero width or height makes
        // Bitmap.createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
