/*
 * Robolectric tests of the picture filter screen: opening it from the main toolbar, the extras it
 * is started with, the upright cache copy it works on, switching and adjusting GPUImage filters,
 * and what Close returns. The @Before method gives every test the same device setup,
 * rotatedPicture supplies a JPEG whose EXIF orientation swaps its sides, and
 * filterIntentFromToolbar clicks Filter and checks which screen was requested. The main test
 * builds the filter screen from that same intent. It then feeds the screen's result back to the
 * main screen through receiveResult twice, once with an empty path and once with a saved file.
 */
package jp.fenritor.ussy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.MyGPUImageView;

/**
 * The toolbar's Filter button and the filter screen. The device reports GLES 2 and mounted storage
 * as a phone does; no GL frame is drawn here, so Save's capture never ends and is not run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilterActivityTest {

    /**
     * Runs before each test, so every launch sees the same GL configuration and storage state.
     */
    @Before
    public void phone() {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16 bits, so 0x20000 reads as 2.0.
        gles2.reqGlEsVersion = 0x20000;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setDeviceConfigurationInfo(gles2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A 120 x 80 JPEG whose EXIF says to turn it 90 degrees: upright it is 80 x 120. */
    private static File rotatedPicture() throws Exception {
        // Written into the app's external files directory, so the path lies outside the cache
        // directory the filter screen copies into.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 220));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // Only the EXIF tag changes, so the stored pixels stay 120 x 80 while readers that honour
        // the tag treat the picture as 80 x 120.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    private static Intent filterIntentFromToolbar(Activity main) {
        main.findViewById(R.id.btn_marker_filter).performClick();
        // The Filter button must start an activity for result; its intent is returned to build the
        // filter screen and later to serve as the request when results are handed back.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ImageFilterActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void filterScreenOpensThePictureSwitchesAndAdjustsFiltersAndCloses() throws Exception {
        File picture = rotatedPicture();
        Activity main = AppLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(picture))).get();
        Intent intent = filterIntentFromToolbar(main);
        // The extras carry the original path with the upright size, width 80 and height 120: the
        // stored 120 x 80 turned by the EXIF tag.
        assertEquals(picture.getPath(), intent.getStringExtra(ImageFilterActivity.EXTRA_FILEPATH));
        assertEquals(80, intent.getIntExtra(ImageFilterActivity.EXTRA_WIDTH, 0));
        assertEquals(120, intent.getIntExtra(ImageFilterActivity.EXTRA_HEIGHT, 0));

        // setup runs create, start and resume, so the cache copy exists once this call returns.
        ImageFilterActivity filter = Robolectric.buildActivity(ImageFilterActivity.class, intent).setup().get();
        // The upright copy in the cache is what the GPU view loads.
        File copy = new File(filter.mFilePath);
        // mFilePath points at a copy in the external cache directory, not at the original file.
        assertEquals(RuntimeEnvironment.getApplication().getExternalCacheDir(), copy.getParentFile());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decoding only the bounds reads the copy's size without loading pixels; 80 x 120 shows
        // that the rotation was applied to the pixels themselves.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getPath(), size);
        assertEquals(80, size.outWidth);
        assertEquals(120, size.outHeight);
        MyGPUImageView view = (MyGPUImageView) filter.findViewById(R.id.gpuimage);
        Bitmap shown = null;
        // GPUImage loads the picture in an AsyncTask that first waits 3 s for a GL surface.
        for (long end = System.currentTimeMillis() + 20000; shown == null && System.currentTimeMillis() < end; ) {
            // Polls every 100 ms for at most 20 s, idling the main looper each round so that
            // results posted to it are delivered.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            // mCurrentBitmap is a private field of GPUImage read by reflection; it stays null
            // until the load has run.
            shown = ReflectionHelpers.getField(view.getGPUImage(), "mCurrentBitmap");
        }
        assertNotNull(shown);
        // A picture taller than wide means the upright copy was loaded, not the raw 120 x 80
        // pixels.
        assertTrue(shown.getHeight() > shown.getWidth());

        Spinner spinner = (Spinner) filter.findViewById(R.id.spinner_choose_filter);
        SeekBar seekBar = (SeekBar) filter.findViewById(R.id.seekBar);
        // With no filter chosen, the seek bar is hidden.
        assertEquals(View.GONE, seekBar.getVisibility());
        // Index i holds the filter class that spinner position i must install; position 0 is None,
        // so it has no class here and is checked against the plain GPUImageFilter instead.
        Class<?>[] filters = {null, GPUImageSketchFilter.class, GPUImageToonFilter.class, GPUImageContrastFilter.class,
                GPUImageBrightnessFilter.class, GPUImageSharpenFilter.class, GPUImageColorInvertFilter.class,
                GPUImageTransformFilter.class};
        assertEquals(filters.length, spinner.getCount());
        HashSet<Object> labels = new HashSet<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            labels.add(spinner.getItemAtPosition(i));
        }
        // Putting the labels into a set checks that no two positions share a label.
        assertEquals(filters.length, labels.size());
        assertEquals(GPUImageFilter.class, view.getFilter().getClass());
        for (int i = 1; i < filters.length; i++) {
            spinner.setSelection(i);
            ShadowLooper.idleMainLooper();
            assertEquals(filters[i], view.getFilter().getClass());
            // Sketch and colour invert are the two filters that keep the seek bar hidden; every
            // other choice shows it.
            boolean adjustable = !Arrays.asList(GPUImageSketchFilter.class, GPUImageColorInvertFilter.class).contains(filters[i]);
            assertEquals(adjustable ? View.VISIBLE : View.GONE, seekBar.getVisibility());
        }
        // "None" shows the picture through a plain filter.
        spinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(GPUImageFilter.class, view.getFilter().getClass());

        // Position 3 is the contrast filter.
        spinner.setSelection(3);
        ShadowLooper.idleMainLooper();
        seekBar.setProgress(25);
        // Progress 25 must set the filter's private mContrast to 0.5, within 1e-6.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(view.getFilter(), "mContrast"), 1e-6f);
        AppLauncher.screenshot(filter, "filter_contrast");

        // Close finishes the screen, deletes the cache copy and returns RESULT_OK with an empty
        // path, since nothing was saved.
        filter.findViewById(R.id.button_close).performClick();
        assertTrue(filter.isFinishing());
        assertFalse(copy.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals("", result.getStringExtra(Values.intentImagePath));

        // Nothing saved: the main screen stays on the picture.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        AppLauncher.screenshot(main, "filter_closed_main");
        // The next Filter click still carries the original path, so the empty result left the main
        // screen on it.
        assertEquals(picture.getPath(), filterIntentFromToolbar(main).getStringExtra(ImageFilterActivity.EXTRA_FILEPATH));

        // A saved picture that Close returns is opened by the main screen.
        File saved = new File(picture.getParentFile(), "photo_filtered.jpg");
        // Writes an 80 x 120 JPEG next to the original; its path then goes into the same result
        // intent.
        Bitmap bitmap = Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        result.putExtra(Values.intentImagePath, saved.getPath());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // The main screen now hands the returned file to the filter screen, which shows that it
        // opened the returned path.
        assertEquals(saved.getPath(), filterIntentFromToolbar(main).getStringExtra(ImageFilterActivity.EXTRA_FILEPATH));
    }

    @Test
    public void placeholderIsRefusedAndAMissingPictureReturnsWithTheErrorToast() throws Exception {
        // A plain start leaves only the placeholder picture, so Filter starts nothing and shows
        // toast_no_image.
        Activity main = AppLauncher.launch(null).get();
        main.findViewById(R.id.btn_marker_filter).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.getString(R.string.toast_no_image), ShadowToast.getTextOfLatestToast());

        // For a path to a file that does not exist, the screen shows toast_error and finishes
        // during setup, returning RESULT_OK with an empty path, the same result as Close.
        Intent intent = new Intent(main, ImageFilterActivity.class)
                .putExtra(ImageFilterActivity.EXTRA_FILEPATH, "/nowhere/gone.jpg");
        ImageFilterActivity filter = Robolectric.buildActivity(ImageFilterActivity.class, intent).setup().get();
        assertEquals(filter.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals("", shadowOf(filter).getResultIntent().getStringExtra(Values.intentImagePath));
    }
}
