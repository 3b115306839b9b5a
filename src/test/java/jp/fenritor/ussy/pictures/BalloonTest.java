/*
 * Robolectric tests for picture overlays ("icons"): balloons and gallery pictures are placed
 * through the image grid, then moved, rotated, flipped, scaled, selected and deleted by touch and
 * editor buttons. The tests find an icon on screen by scanning IconManager.getOverlappedPos along
 * one row or column. They check persistence by reading the JSON array stored in shared preferences
 * under Values.keyPrevIcons, whose entries carry x, y, hs, vs, r, p and ri. The managers are
 * singletons reached through getInstance, so each test reads them after its activity has started,
 * and relaunches see the same stored array.
 */
package jp.fenritor.ussy.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.IconManager;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerEditorView2;

/**
 * Native graphics makes Bitmap drawing produce real pixels, which the rotation test reads with
 * getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BalloonTest {

    /** First and last pixel of icon index on top along a row (at = y) or a column (at = x). */
    private static int[] edges(View view, int index, float at, boolean row) {
        // {-1, -1} comes back when the icon does not cross the line; an icon covering pixels 100
        // to 180 gives {100, 180}.
        int[] e = {-1, -1};
        for (int p = 0; p < (row ? view.getWidth() : view.getHeight()); p++) {
            // For a row the probe is (p, at), for a column (at, p); index means the icon that
            // getOverlappedPos reports on top at that point.
            if (IconManager.getInstance().getOverlappedPos(row ? p : at, row ? at : p, 0) == index) {
                // The first hit sets e[0] once and every hit moves e[1], so a gap inside the icon
                // is not reported.
                if (e[0] < 0) e[0] = p;
                e[1] = p;
            }
        }
        return e;
    }

    /** Drags a selection handle by (dx, dy) from a point near its left edge. */
    private static void handle(Activity main, int id, float dx, float dy) {
        View arrow = main.findViewById(id);
        // The finger starts 5 px in from the handle's left and halfway down, and ends offset by
        // (dx, dy).
        Host.drag(main, arrow, 5, arrow.getHeight() / 2f, 5 + dx, arrow.getHeight() / 2f + dy);
    }

    private static int[] at(Activity main, int id) {
        int[] at = new int[2];
        // Fills [x, y], the view's top-left in window coordinates.
        main.findViewById(id).getLocationInWindow(at);
        return at;
    }

    /** Draws the window twice, so the handles that a draw places are laid out where it put them. */
    private static void shown(Activity main, String name) throws Exception {
        AppLauncher.screenshot(main, name);
        Host.idle();
        // Only the second screenshot's path is printed, taken after idling has laid the handles
        // out.
        System.out.println(AppLauncher.screenshot(main, name));
    }

    private static JSONArray saved() throws Exception {
        // Defaults to "[]", so nothing stored reads as an empty array.
        return new JSONArray(ResourceHelper.getInstance().getStringFromSp(Values.keyPrevIcons, "[]"));
    }

    private static void place(Activity main, String balloon) {
        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_balloon);
        grid.tap(balloon);
        grid.back();
    }

    @Test
    public void twoBalloonsArePlacedMovedRotatedFlippedAndBackAfterARestart() throws Exception {
        ActivityController<Activity> c = Host.start();
        Activity main = c.get();
        Host.Grid sky = new Host.Grid(main, R.id.btn_marker_image);
        // A background picture is chosen first, so the balloons are placed over it.
        sky.tap("01_sky.jpg");
        sky.back();
        DisplayImageView view = ScreenManager.getInstance().getDisplayImageView();
        IconManager icons = IconManager.getInstance();
        File balloons = new File(CommonUtil.getBalloonDirectoryPath());
        // The stock balloons are missing before the balloon grid opens and present right after, so
        // opening the grid is what puts them in the folder.
        assertFalse(new File(balloons, "01_balloon_white.png").exists());

        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_balloon);
        // The grid is started with a "type" extra of 2.
        assertEquals(2, grid.request.getIntExtra("type", 0));
        assertTrue(new File(balloons, "01_balloon_white.png").isFile());
        assertEquals(Arrays.asList("01_balloon_white.png", "02_balloon_pink.png", "03_balloon_yellow.png"), grid.labels());
        for (int id : new int[] {R.id.btn_image_list_dl, R.id.btn_image_list_gallery, R.id.btn_image_list_template, R.id.btn_image_list_close}) {
            assertEquals(View.VISIBLE, grid.activity.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.btn_image_list_downloaded, R.id.btn_image_list_saved, R.id.btn_image_list_camera, R.id.btn_image_list_none}) {
            assertEquals(View.GONE, grid.activity.findViewById(id).getVisibility());
        }
        System.out.println(AppLauncher.screenshot(grid.activity, "grid_balloons"));
        grid.tap("01_balloon_white.png");
        grid.back();
        // Placing selects the new icon, puts the editor in ICON mode and shows the rotate handle.
        assertEquals(1, icons.getNum());
        assertEquals(0, icons.getSelectedIndex());
        MarkerEditorView2 editor = ScreenManager.getInstance().getMarkerEditorView();
        assertEquals(MarkerEditorView2.Mode.ICON, editor.getCurrentMode());
        assertEquals(View.VISIBLE, main.findViewById(R.id.icon_arrow_rotate).getVisibility());

        place(main, "02_balloon_pink.png");
        assertEquals(2, icons.getNum());
        assertEquals(1, icons.getSelectedIndex());

        // Drag the new balloon by (-40, 30): at the picture's zoom (not 1) it follows the finger.
        int y = view.getHeight() / 2 + 10;
        // The pink icon's extent along a row just below the middle; cx is its midpoint, and the
        // column through cx gives its top and bottom.
        int[] row = edges(view, 1, y, true);
        float cx = (row[0] + row[1]) / 2f;
        int[] column = edges(view, 1, cx, false);
        Host.drag(main, view, cx, y, cx - 40, y + 30);
        int[] moved = edges(view, 1, y + 30, true);
        // Edges must shift by exactly the finger's move within 1 px, e.g. a row span of {300, 420}
        // becomes {260, 380}.
        assertEquals(row[0] - 40, moved[0], 1);
        assertEquals(row[1] - 40, moved[1], 1);
        moved = edges(view, 1, cx - 40, false);
        assertEquals(column[0] + 30, moved[0], 1);
        assertEquals(column[1] + 30, moved[1], 1);

        // The editor rotates it a quarter turn and flips it both ways.
        main.findViewById(R.id.btn_marker_rotate).performClick();
        main.findViewById(R.id.btn_marker_h_reverse).performClick();
        main.findViewById(R.id.btn_marker_v_reverse).performClick();
        // After one press of rotate and both flips, the stored r is 180 and both hs and vs are
        // negative.
        Host.idle();
        JSONObject pink = saved().getJSONObject(1);
        assertEquals(180, pink.getInt("r"));
        assertTrue(pink.getDouble("hs") < 0 && pink.getDouble("vs") < 0);

        // A third one is placed and the editor deletes it.
        place(main, "03_balloon_yellow.png");
        assertEquals(3, icons.getNum());
        // Delete removes the selected third icon, and the stored array shrinks with it, so
        // deleting also saves.
        main.findViewById(R.id.btn_marker_edit_delete).performClick();
        Host.idle();
        assertEquals(2, icons.getNum());
        assertEquals(2, saved().length());

        // A tap selects the first one again; its handles scale, stretch and turn it.
        int[] white = edges(view, 0, y, true);
        // A tap 10 px inside the white icon's left edge, on a row the pink one has been dragged
        // off.
        Host.tap(main, view, white[0] + 10, y);
        Host.idle();
        assertEquals(0, icons.getSelectedIndex());
        // Shown first, so the handles are laid out where the drag helper looks for them.
        shown(main, "balloons_selected");
        // Zoom is pulled 20 right and 20 up and the horizontal handle 20 right; after this vs must
        // exceed 1 and hs must exceed vs.
        handle(main, R.id.icon_arrow_zoom, 20, -20);
        handle(main, R.id.icon_arrow_h, 20, 0);
        shown(main, "balloons_scaled");
        // The handles below and beside it mark its middle; the rotate handle is pulled round to
        // the right of the middle, level with it: a quarter turn.
        View rotate = main.findViewById(R.id.icon_arrow_rotate);
        // Window x of the vertical handle plus half the rotate handle's width.
        float wx = at(main, R.id.icon_arrow_v)[0] + rotate.getWidth() / 2f;
        // Window y of the horizontal handle plus half the rotate handle's height.
        float wy = at(main, R.id.icon_arrow_h)[1] + rotate.getHeight() / 2f;
        // Half a pixel below the middle: a finger exactly level with it turns nothing.
        handle(main, R.id.icon_arrow_rotate, wx + 100 - at(main, R.id.icon_arrow_rotate)[0] - 5, wy + 1.5f - at(main, R.id.icon_arrow_rotate)[1] - rotate.getHeight() / 2f);
        // Saved explicitly before the stored array is read.
        icons.save();
        JSONObject first = saved().getJSONObject(0);
        assertTrue(first.getDouble("vs") > 1 && first.getDouble("hs") > first.getDouble("vs"));
        assertEquals(180, first.getInt("r"), 2);

        shown(main, "balloons_two");
        JSONArray before_restart = saved();
        // The whole activity is torn down, so the next launch rebuilds the icons only from what
        // was stored.
        c.pause().stop().destroy();
        ActivityController<Activity> again = AppLauncher.launch(null);
        assertEquals(2, IconManager.getInstance().getNum());
        System.out.println(AppLauncher.screenshot(again.get(), "balloons_restart"));
        again.pause();
        // Pausing the relaunched activity stores again, and the text must match the array from
        // before the restart exactly.
        assertEquals(before_restart.toString(), saved().toString());
    }

    @Test
    public void theEditorsTurnTurnsABalloonOnceAsItIsStored() throws Exception {
        Activity main = Host.start().get();
        // Placed first, so the half-coloured balloon is index 1.
        place(main, "01_balloon_white.png");
        // A balloon whose left half is red and right half green.
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(b).drawRect(0, 0, 100, 100, red);
        // Written into the balloon folder, so the balloon grid lists it by this name.
        File half = new File(CommonUtil.getBalloonDirectoryPath(), "04_half.png");
        try (FileOutputStream out = new FileOutputStream(half)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        place(main, "04_half.png");
        main.findViewById(R.id.btn_marker_rotate).performClick();
        Host.idle();
        assertEquals(180, saved().getJSONObject(1).getInt("r"));

        // A quarter turn clockwise puts the red half on top.
        DisplayImageView view = ScreenManager.getInstance().getDisplayImageView();
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        // Exact colours just above and below the view's centre, where the balloon lies: red above
        // and green below.
        assertEquals(Color.RED, shown.getPixel(cx, cy - 10));
        assertEquals(Color.GREEN, shown.getPixel(cx, cy + 10));
    }

    @Test
    public void aTouchedBalloonTakesTheSelectionFromATextAndDeleteRemovesIt() throws Exception {
        Activity main = Host.start().get();
        DisplayImageView view = ScreenManager.getInstance().getDisplayImageView();
        IconManager icons = IconManager.getInstance();
        TextManager texts = TextManager.getInstance();
        place(main, "01_balloon_white.png");
        place(main, "02_balloon_pink.png");
        // The quick text is selected as soon as it is added.
        ScreenManager.getInstance().addQuickText("Memo");
        Host.idle();
        assertTrue(texts.isSelected());

        // The second balloon is touched beside the text.
        int y = view.getHeight() / 2 + 30;
        int x = edges(view, 1, y, true)[0] + 5;
        // No text lies under this point, so the tap reaches only the balloon.
        assertEquals(-1, texts.getOverlappedTextPos(x, y, 0));
        Host.tap(main, view, x, y);
        Host.idle();
        assertFalse(texts.isSelected());
        assertEquals(1, icons.getSelectedIndex());
        // Delete acts on the selected balloon; the text is left alone.
        main.findViewById(R.id.btn_marker_edit_delete).performClick();
        Host.idle();
        assertEquals(1, icons.getNum());
        assertEquals(1, texts.getTextNum());
    }

    @Test
    public void aBalloonDraggedOverAnotherStaysTheOneThatDeleteRemoves() throws Exception {
        Activity main = Host.start().get();
        DisplayImageView view = ScreenManager.getInstance().getDisplayImageView();
        IconManager icons = IconManager.getInstance();
        place(main, "01_balloon_white.png");
        place(main, "02_balloon_pink.png");
        int y = view.getHeight() / 2 + 30;
        int[] pink = edges(view, 1, y, true);
        float cx = (pink[0] + pink[1]) / 2f;
        // The pink one is moved aside; the white one is selected and dragged until the finger lifts
        // over the pink one, which lies on top.
        Host.drag(main, view, cx, y, cx + 100, y);
        Host.tap(main, view, cx - 50, y);
        Host.idle();
        assertEquals(0, icons.getSelectedIndex());
        // The white one is dragged so that the finger lifts over the pink one, which
        // getOverlappedPos reports on top, yet the selection stays on white.
        Host.drag(main, view, cx - 50, y, cx + 100, y);
        assertEquals(1, icons.getOverlappedPos(cx + 100, y, 0));
        assertEquals(0, icons.getSelectedIndex());
        main.findViewById(R.id.btn_marker_edit_delete).performClick();
        Host.idle();
        assertEquals(1, icons.getNum());
        // After deleting white, the one stored entry names the pink balloon.
        assertTrue(saved().getJSONObject(0).toString().contains("02_balloon_pink"));
    }

    @Test
    public void aBalloonPlacedOnAZoomedPictureLandsAtTheViewsCentre() throws Exception {
        Activity main = Host.start().get();
        DisplayImageView view = ScreenManager.getInstance().getDisplayImageView();
        Host.doubleTap(main, view, 100, 100);
        // After the double tap, the picture's origin lies above and left of the view.
        assertTrue(view.getImageX() < 0 && view.getImageY() < 0);
        shown(main, "picture_zoomed");
        place(main, "01_balloon_white.png");
        int[] row = edges(view, 0, view.getHeight() / 2f, true);
        int[] column = edges(view, 0, view.getWidth() / 2f, false);
        // The balloon's midpoints along the middle row and column lie within 2 px of the view's
        // centre.
        assertEquals(view.getWidth() / 2f, (row[0] + row[1]) / 2f, 2);
        assertEquals(view.getHeight() / 2f, (column[0] + column[1]) / 2f, 2);
    }

    @Test
    public void galleryPictureIsPlacedLikeABalloon() throws Exception {
        Activity main = Host.start().get();
        File mine = Host.picture(new File(Environment.getExternalStorageDirectory(), "Pictures/mine.png"), 60, 60, 0xFFAD1457, Bitmap.CompressFormat.PNG);
        Host.documentsProvider(main, "com.android.externalstorage.documents", "com.android.externalstorage");
        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_balloon);
        grid.button(R.id.btn_image_list_gallery);
        grid.back();
        // The gallery button starts a document picker for a result.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fmine.png")));
        Host.idle();
        assertEquals(1, IconManager.getInstance().getNum());
        assertEquals(0, IconManager.getInstance().getSelectedIndex());
        // The stored "p" is the file path, not the content URI that came back.
        assertEquals(mine.getPath(), saved().getJSONObject(0).getString("p"));
    }

    @Test
    public void savedIconsComeBackAsTheyWereSaved() throws Exception {
        ActivityController<Activity> c = Host.start();
        // The first activity is fully stopped before the stored array is overwritten.
        c.pause().stop().destroy();
        String balloon = new File(CommonUtil.getBalloonDirectoryPath(), "b.png").getPath();
        Host.picture(new File(balloon), 50, 30, 0xFF283593, Bitmap.CompressFormat.PNG);
        JSONArray stored = new JSONArray()
                .put(new JSONObject("{x:12.5,y:-3,hs:-1.5,vs:0.75,r:270,p:'" + balloon + "',ri:0}"))
                .put(new JSONObject("{x:200,y:40.25,hs:2,vs:-1,r:-90,p:'/nowhere/gone.png',ri:0}"));
        ResourceHelper.getInstance().putToSp(Values.keyPrevIcons, stored.toString());
        ResourceHelper.getInstance().commitSp();

        AppLauncher.launch(null);
        IconManager icons = IconManager.getInstance();
        assertEquals(2, icons.getNum());
        // Both come back, the missing file included, and none is selected.
        assertEquals(-1, icons.getSelectedIndex());
        icons.save();
        JSONArray back = saved();
        assertEquals(2, back.length());
        for (int i = 0; i < 2; i++) {
            for (String key : new String[] {"x", "y", "hs", "vs", "r", "ri"}) {
                // Each number must return within 1e-6, ri included, and p as the same string.
                assertEquals(key, stored.getJSONObject(i).getDouble(key), back.getJSONObject(i).getDouble(key), 1e-6);
            }
            assertEquals(stored.getJSONObject(i).getString("p"), back.getJSONObject(i).getString("p"));
        }
    }
}
