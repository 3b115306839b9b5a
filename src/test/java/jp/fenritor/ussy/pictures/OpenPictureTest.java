/*
 * Tests each way a picture reaches the main screen, under Robolectric with native graphics, and
 * what comes with it. The ways are templates and the user's own folders through the image grid, a
 * gallery pick through a documents provider, a shared stream, and a camera shot written through a
 * content URI. Each test drives the app through Host and reads the outcome from the stored shown
 * path, the picture size in ScreenManager and the text count in TextManager. MediaStoreHost
 * answers media queries with a file path the test puts in its static field.
 */
package jp.fenritor.ussy.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.adapter.ImageGridAdapter;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenPictureTest {

    /**
     * FileProvider keeps the roots it read in a static cache, while each test has its own external
     * storage: the camera's URI is made against this test's storage and forgotten after it.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The private static map is reached by reflection through its field name. Running both
        // before and after each test means neither an earlier test's roots nor this test's own
        // outlive it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static int shownWidth() {
        // The size of the picture on show, which tells the tests which picture opened.
        return ScreenManager.getInstance().getImageWidth();
    }

    private static int shownHeight() {
        return ScreenManager.getInstance().getImageHeight();
    }

    @Test
    public void templateFromTheGridOpensAndAsksBeforeClearingTexts() throws Exception {
        Activity main = Host.start().get();
        // One text of the user's own, so the count of 1 is the state before a template opens.
        ScreenManager.getInstance().addQuickText("hello");
        assertEquals(1, TextManager.getInstance().getTextNum());

        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        // With no pictures of the user's own, the grid is asked for the template folder. In the
        // next test, once the image folder holds files, dirPath names that folder instead.
        assertEquals(CommonUtil.getTemplateDirectoryPath(), grid.request.getStringExtra("dirPath"));
        assertEquals(Arrays.asList("01_sky.jpg", "02_grass.jpg"), grid.labels());
        System.out.println(AppLauncher.screenshot(grid.activity, "grid_templates"));
        grid.tap("01_sky.jpg");
        grid.back();

        assertEquals(new File(CommonUtil.getTemplateDirectoryPath(), "01_sky.jpg").getPath(), Host.shownPath());
        assertEquals(480, shownWidth());
        assertEquals(360, shownHeight());
        // Opening a picture while texts are placed asks first; the positive button clears the
        // user's texts.
        AlertDialog clear = Host.dialog();
        assertTrue(clear.isShowing());
        Host.press(clear, AlertDialog.BUTTON_POSITIVE);
        // Mine are cleared; the template's own two stay.
        assertEquals(2, TextManager.getInstance().getTextNum());
        assertEquals("Good morning!", TextManager.getInstance().getNoteAt(0));
        System.out.println(AppLauncher.screenshot(main, "open_template"));
    }

    @Test
    public void pictureFromAFolderOfYourOwnOpensThroughFoldersAndTheParentRow() throws Exception {
        Activity main = Host.start().get();
        File images = new File(CommonUtil.getImageDirectoryPath());
        Host.picture(new File(images, "top.png"), 100, 50, 0xFFC62828, Bitmap.CompressFormat.PNG);
        // A camera's upper-case extension.
        File beach = Host.picture(new File(images, "trip/day1/DSC_0001.JPG"), 64, 96, 0xFF1565C0, Bitmap.CompressFormat.JPEG);

        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        assertEquals(images.getPath(), grid.request.getStringExtra("dirPath"));
        assertEquals(Arrays.asList("trip", "top.png"), grid.labels());
        // The template and downloaded buttons switch the listing between the template folder and
        // the user's folder.
        grid.button(R.id.btn_image_list_template);
        assertEquals(Arrays.asList("01_sky.jpg", "02_grass.jpg"), grid.labels());
        grid.button(R.id.btn_image_list_downloaded);
        assertEquals(Arrays.asList("trip", "top.png"), grid.labels());

        grid.tap("trip");
        // Inside a sub-folder, a ".." row comes first and leads one level up; the top folder has
        // none.
        assertEquals(Arrays.asList("..", "day1"), grid.labels());
        grid.tap("day1");
        assertEquals(Arrays.asList("..", "DSC_0001.JPG"), grid.labels());
        grid.tap("..");
        assertEquals(Arrays.asList("..", "day1"), grid.labels());
        grid.tap("day1");
        System.out.println(AppLauncher.screenshot(grid.activity, "grid_own_folder"));
        grid.tap("DSC_0001.JPG");
        grid.back();

        // The file opens under its own path, upper-case extension kept, at its own width of 64.
        assertEquals(beach.getPath(), Host.shownPath());
        assertEquals(64, shownWidth());
        System.out.println(AppLauncher.screenshot(main, "open_own_folder"));
    }

    @Test
    public void gridOrdersFoldersThenPicturesRenamesKeepingTheExtensionAndDeletes() throws Exception {
        Activity main = Host.start().get();
        File images = new File(CommonUtil.getImageDirectoryPath());
        for (String name : new String[] {"b.png", "a.jpg", "C.png"}) {
            Host.picture(new File(images, name), 20, 20, 0xFF6A1B9A, Bitmap.CompressFormat.PNG);
        }
        new File(images, "z").mkdirs();
        new File(images, "A").mkdirs();

        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        // Folders come before pictures, and within each group upper-case names sort before
        // lower-case ones: A, z, then C.png, a.jpg, b.png.
        assertEquals(Arrays.asList("A", "z", "C.png", "a.jpg", "b.png"), grid.labels());

        // The dialog offers the name without .jpg, and the extension is put back after the typed
        // name.
        renameInGrid(grid, "a.jpg", "a", "renamed");
        assertTrue(new File(images, "renamed.jpg").isFile());
        assertFalse(new File(images, "a.jpg").exists());
        assertEquals(Arrays.asList("A", "z", "C.png", "b.png", "renamed.jpg"), grid.labels());

        // The long-press menu's item 1 is delete, which asks once more before the file goes.
        grid.cell("b.png").performLongClick();
        shadowOf(Host.dialog()).clickOnItem(1);
        Host.idle();
        Host.press(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(images, "b.png").exists());
        assertEquals(Arrays.asList("A", "z", "C.png", "renamed.jpg"), grid.labels());

        // Download asks for the write permission under its own code, so a grant goes on to it.
        shadowOf(main.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grid.button(R.id.btn_image_list_dl);
        assertEquals(1002, shadowOf(grid.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pngFromTheGridOpensWithTheTextsOfItsOwnConf() throws Exception {
        Activity main = Host.start().get();
        File images = new File(CommonUtil.getImageDirectoryPath());
        Host.picture(new File(images, "sky.png"), 48, 36, 0xFF0277BD, Bitmap.CompressFormat.PNG);
        // A .conf file with the picture's base name, beside it, supplies the texts to place. Here
        // it is the sky template's, which brings two texts, the first being "Good morning!".
        Files.copy(new File(CommonUtil.getTemplateDirectoryPath(), "01_sky.conf").toPath(), new File(images, "sky.conf").toPath());

        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        assertEquals(Arrays.asList("sky.png"), grid.labels());
        grid.tap("sky.png");
        grid.back();
        assertEquals(new File(images, "sky.png").getPath(), Host.shownPath());
        assertEquals(2, TextManager.getInstance().getTextNum());
        assertEquals("Good morning!", TextManager.getInstance().getNoteAt(0));
    }

    @Test
    public void cellReusedWhileItsPictureLoadsShowsWhatItIsBoundTo() throws Exception {
        Activity main = Host.start().get();
        File images = new File(CommonUtil.getImageDirectoryPath());
        Host.picture(new File(images, "late.png"), 40, 40, 0xFFAD1457, Bitmap.CompressFormat.PNG);
        File next = Host.picture(new File(images, "next.png"), 40, 40, 0xFF00695C, Bitmap.CompressFormat.PNG);
        new File(images, "trip").mkdirs();
        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        assertEquals(Arrays.asList("trip", "late.png", "next.png"), grid.labels());

        // Scrolling: a cell starts loading late.png and is reused for the folder before the picture is in.
        ImageGridAdapter adapter = new ImageGridAdapter(grid.activity, images.getPath(), "filename");
        View cell = adapter.getView(1, null, grid.view());
        // Binding position 1 starts loading late.png into the new cell. Binding position 0 into
        // the same cell, before any idle, is the reuse.
        adapter.getView(0, cell, grid.view());
        ImageView icon = cell.findViewById(R.id.gridImageView);
        // Right after the reuse, the icon is visible with no progress bar. After idling it still
        // holds the folder drawable, so late.png's load did not overwrite it.
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotEquals(View.VISIBLE, cell.findViewById(R.id.gridProgressBar).getVisibility());
        Host.idle();
        assertEquals(R.drawable.folder, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Below API 11 the picture is decoded in place; a tap then opens it, not the folder.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is set by reflection and restored in finally. Later
        // code thus sees the real level even if getView throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);
        try {
            adapter.getView(2, cell, grid.view());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Clicking the reused icon sets next.png's path as the grid's result, the item that cell
        // was bound to last.
        icon.performClick();
        assertEquals(next.getAbsolutePath(), shadowOf(grid.activity).getResultIntent().getStringExtra(ImageGridAdapter.INTENT_FILE_PATH));
    }

    @Test
    public void renameOfAFolderStartsFromItsWholeName() throws Exception {
        Activity main = Host.start().get();
        File images = new File(CommonUtil.getImageDirectoryPath());
        new File(images, "trip").mkdirs();
        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);

        // A folder is offered its whole name, since nothing is cut off as an extension.
        renameInGrid(grid, "trip", "trip", "travel");
        // Rename keeps a picture's extension and is for pictures: the folder stays as it was.
        assertEquals(main.getString(R.string.toast_error_rename), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("trip"), grid.labels());
    }

    /** The gallery's documents provider and the media store behind it, as on a phone. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; each test sets it
         * before registering the provider.
         */
        static String data;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            // Only id 42 gets a row. The id comes from the first selection argument when there are
            // any, else from the URI's last segment, so both a selection query and a .../media/42
            // URI find it. Any other id gives an empty cursor with just the DATA column.
            if ("42".equals(args == null ? uri.getLastPathSegment() : args[0])) c.addRow(new Object[] {data});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryPickOpensThroughTheMediaDocument() throws Exception {
        Activity main = Host.start().get();
        File photo = Host.picture(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/gallery.jpg"),
                90, 140, 0xFFF9A825, Bitmap.CompressFormat.JPEG);
        // Registering the media documents authority as a documents provider lets the picked URI
        // count as its document. The media authority itself is served by MediaStoreHost.
        Host.documentsProvider(main, "com.android.providers.media.documents", "com.android.providers.media");
        MediaStoreHost.data = photo.getPath();
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");

        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        // The gallery button makes the grid return a result, and the main screen then starts the
        // system picker for a result.
        grid.button(R.id.btn_image_list_gallery);
        grid.back();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
        Host.idle();

        assertEquals(photo.getPath(), Host.shownPath());
        assertEquals(90, shownWidth());
        System.out.println(AppLauncher.screenshot(main, "open_gallery"));
    }

    @Test
    public void pictureSharedByAnotherAppAsAMediaStoreRowOpens() throws Exception {
        File photo = Host.picture(new File(Environment.getExternalStorageDirectory(), "DCIM/shared.jpg"),
                70, 110, 0xFF4E342E, Bitmap.CompressFormat.JPEG);
        MediaStoreHost.data = photo.getPath();
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        // A media store row URI whose last segment, 42, MediaStoreHost answers; the app is
        // launched with it directly, without Host.start.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/42"));
        ActivityController<Activity> c = AppLauncher.launch(send);
        assertEquals(photo.getPath(), Host.shownPath());
        assertEquals(70, shownWidth());
        c.pause().stop().destroy();
    }

    /** The camera app: writes a 160x90 shot through the URI it was given and returns; gives the path shown. */
    private static String shoot(Activity main, int color) throws Exception {
        // Must follow the main screen's start of the camera, whose intent this takes from the
        // shadow.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        Bitmap shot = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        shot.eraseColor(color);
        // Writing through the content resolver reaches the file behind the URI, as a camera app
        // would.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent, so the app must find the shot through the URI it made
        // itself.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Host.idle();
        return Host.shownPath();
    }

    @Test
    public void cameraShotOpensRotatedAsChosenThroughItsExif() throws Exception {
        Activity main = Host.start().get();
        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        grid.button(R.id.btn_image_list_camera);
        grid.back();
        String path = shoot(main, 0xFF6D4C41);
        // The shot is saved in the user's image folder.
        assertEquals(new File(CommonUtil.getImageDirectoryPath()).getPath(), new File(path).getParent());

        // Delete and retake: the shot goes and the camera opens again.
        shadowOf(Host.dialog()).clickOnItem(0);
        Host.idle();
        assertFalse(new File(path).exists());
        path = shoot(main, 0xFF00838F);
        assertEquals(160, shownWidth());
        AlertDialog again = Host.dialog();
        // The second shot shows at its real width of 160, and its dialog lists four items.
        assertEquals(4, again.getListView().getCount());
        // Item 1 turns the picture by 90 degrees. The rotation is written into the file's EXIF and
        // the shown size swaps to 90x160.
        shadowOf(again).clickOnItem(1);
        Host.idle();
        assertEquals(90, jp.fenritor.ussy.helpers.BitmapHelper.getRotationDegrees(path));
        assertEquals(90, shownWidth());
        assertEquals(160, shownHeight());
        AlertDialog done = Host.dialog();
        // Turning shows a fresh dialog, and its item 3 closes it with nothing more asked.
        assertNotEquals(again, done);
        shadowOf(done).clickOnItem(3);
        Host.idle();
        assertFalse(done.isShowing());
        System.out.println(AppLauncher.screenshot(main, "open_camera"));
    }

    @Test
    public void aPhotoTurnedByItsExifIsUprightInTheGrid() throws Exception {
        Activity main = Host.start().get();
        File photo = Host.picture(new File(CommonUtil.getImageDirectoryPath(), "turned.jpg"), 120, 80, 0xFF1565C0, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        // The thumbnail loads in the background and the image view shows once it is in, so idling
        // repeats up to 100 rounds. The cell is looked up anew each round.
        for (int i = 0; i < 100 && grid.cell("turned.jpg").getVisibility() != View.VISIBLE; i++) {
            Host.idle();
        }
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) grid.cell("turned.jpg")).getDrawable()).getBitmap();
        // The file is 120x80 with EXIF rotation 90, so an upright thumbnail is taller than wide.
        assertTrue(thumbnail.getHeight() > thumbnail.getWidth());
    }

    @Test
    public void aFileThatIsNoPictureIsRefusedAlsoWhenATurnIsAsked() throws Exception {
        Host.start();
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.jpg");
        java.nio.file.Files.write(broken.toPath(), "no picture".getBytes());
        // The bytes are no image, so loading must return false even when a 90-degree turn is
        // asked.
        assertFalse(ScreenManager.getInstance().getDisplayImageView().LoadImageFile(broken.getPath(), true,
                DisplayImageView.ScalePolicy.FIT_AUTO, DisplayImageView.InitialPosition.INIT_POS_CENTER_CENTER, 90, DisplayImageView.DisplayRegion.ALL));
    }

    @Test
    public void noneShowsTheEmptyPictureAndCloseChangesNothing() throws Exception {
        Activity main = Host.start().get();
        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        grid.tap("02_grass.jpg");
        grid.back();
        String grass = Host.shownPath();

        grid = new Host.Grid(main, R.id.btn_marker_image);
        // Close finishes the grid, and handing its result back leaves the grass picture and its
        // 480 width as they were.
        grid.button(R.id.btn_image_list_close);
        assertTrue(grid.activity.isFinishing());
        grid.back();
        assertEquals(grass, Host.shownPath());
        assertEquals(480, shownWidth());

        grid = new Host.Grid(main, R.id.btn_marker_image);
        // None shows the empty picture from the app's assets, which is 640 high.
        grid.button(R.id.btn_image_list_none);
        grid.back();
        assertEquals("assets://bg/00_empty.png", Host.shownPath());
        assertEquals(640, shownHeight());
    }

    @Test
    public void trashShowsTheEmptyPictureAndClearsTheTexts() throws Exception {
        Activity main = Host.start().get();
        Host.Grid grid = new Host.Grid(main, R.id.btn_marker_image);
        grid.tap("01_sky.jpg");
        grid.back();
        // Added after the template opened, so both the template's texts and a user's text are
        // placed when trash runs.
        ScreenManager.getInstance().addQuickText("hello");

        // Trash offers two items. Item 1 clears only the texts, so the template picture stays 360
        // high.
        main.findViewById(R.id.btn_marker_trash).performClick();
        AlertDialog trash = Host.dialog();
        assertEquals(2, trash.getListView().getCount());
        shadowOf(trash).clickOnItem(1);
        Host.press(trash, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, TextManager.getInstance().getTextNum());
        assertEquals(360, shownHeight());

        main.findViewById(R.id.btn_marker_trash).performClick();
        trash = Host.dialog();
        // Item 0 replaces the picture with the empty one from the assets.
        shadowOf(trash).clickOnItem(0);
        Host.press(trash, AlertDialog.BUTTON_POSITIVE);
        assertEquals("assets://bg/00_empty.png", Host.shownPath());
        assertEquals(640, shownHeight());
    }

    @Test
    public void dragPinchDoubleTapAndSlidersMoveAndZoomAndAreKeptOverARestart() throws Exception {
        File own = Host.picture(new File(Environment.getExternalStorageDirectory(), "own.png"), 300, 200, 0xFF2E7D32, Bitmap.CompressFormat.PNG);
        // A shared file URI opens the 300x200 PNG directly at launch.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));
        ActivityController<Activity> c = AppLauncher.launch(send);
        Activity main = c.get();
        DisplayImageView view = ScreenManager.getInstance().getDisplayImageView();
        float x0 = view.getImageX(), y0 = view.getImageY(), z0 = view.getZoomRate();

        // A drag by (40, 30) moves the image by the same amount, within 2 pixels.
        Host.drag(main, view, 100, 100, 140, 130);
        assertEquals(x0 + 40, view.getImageX(), 2);
        assertEquals(y0 + 30, view.getImageY(), 2);

        // The fingers spread from 180 to 230 apart, about 28% wider, and the zoom must rise by
        // more than 5%.
        Host.pinch(main, view, 160, 150, 180, 230);
        float z1 = view.getZoomRate();
        assertTrue(z1 > z0 * 1.05);

        // Only that a double tap changes the zoom is checked, not in which direction.
        Host.doubleTap(main, view, 160, 150);
        float z2 = view.getZoomRate();
        assertNotEquals(z1, z2, 0.01);

        View right = main.findViewById(R.id.right_slider);
        // Dragging up 50 on the right slider zooms in. Dragging up 20 on the left slider, with the
        // default setting, moves the image vertically.
        Host.drag(main, right, 20, 200, 20, 150);
        float z3 = view.getZoomRate();
        assertTrue(z3 > z2);
        View left = main.findViewById(R.id.left_slider);
        float y3 = view.getImageY();
        Host.drag(main, left, 20, 200, 20, 180);
        assertNotEquals(y3, view.getImageY(), 1);
        float x4 = view.getImageX(), y4 = view.getImageY();

        // The activity is destroyed so the next launch is a restart. Zoom and position from before
        // must come back, within the tolerances below.
        c.pause().stop().destroy();
        // The settings screen now makes the left slider zoom too.
        ResourceHelper.getInstance().putToSpForSettings(R.string.key_setup_slider_l, main.getString(R.string.val_slider_zoom));
        ResourceHelper.getInstance().commitSpForSettings();
        Activity again = AppLauncher.launch(null).get();
        view = ScreenManager.getInstance().getDisplayImageView();
        assertEquals(z3, view.getZoomRate(), 0.001);
        assertEquals(x4, view.getImageX(), 1);
        assertEquals(y4, view.getImageY(), 1);
        System.out.println(AppLauncher.screenshot(again, "zoom_kept"));
        // After the settings change, the left slider zooms as the right one does.
        Host.drag(again, again.findViewById(R.id.left_slider), 20, 200, 20, 150);
        assertTrue(view.getZoomRate() > z3);
    }

    /** Long-presses a grid cell, chooses rename, checks the name the dialog offers and types another. */
    private static void renameInGrid(Host.Grid grid, String cell, String offered, String typed) {
        // Menu item 0 is rename. The rename dialog's view is the EditText that holds the offered
        // name.
        grid.cell(cell).performLongClick();
        shadowOf(Host.dialog()).clickOnItem(0);
        Host.idle();
        AlertDialog rename = Host.dialog();
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals(offered, name.getText().toString());
        name.setText(typed);
        Host.press(rename, AlertDialog.BUTTON_POSITIVE);
    }
}
