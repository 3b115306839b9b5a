/*
 * Checks that SelectorAdapter keeps the right icon when a row view is recycled while an earlier
 * image decode is still pending. AsyncTask work is forced to run inline. A 64 by 64 PNG is written
 * to a temporary folder and loaded into one SelectorData, while the second item uses a drawable
 * resource. The row built for the first item is passed back in for the second item, and after the
 * main looper runs, the icon must be the second item's bitmap and must be visible.
 */
package jp.fenritor.ussy.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.utsuserundesu.R;

/** The rows of the list dialogs, on the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectorAdapterTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the PNG never
     * outlives the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aReusedRowKeepsTheIconOfItsNewItem() throws Exception {
        // The icon decodes run in step with the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity a = AppLauncher.launch(null).get();
        File png = tmp.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SelectorData decoded = new SelectorData();
        // Loads this item's image from the PNG's path. With the executor overridden, any
        // background decode that this starts runs at once.
        decoded.setImage(a, png.getPath(), true);
        SelectorData icon = new SelectorData(a, R.drawable.se_folder, R.string.parent_directory);
        SelectorAdapter adapter = new SelectorAdapter(a, android.R.layout.simple_list_item_1, Arrays.asList(decoded, icon));
        ListView list = new ListView(a);
        View row = adapter.getView(0, null, list);
        // The row is reused for the next item before the first item's decode is shown.
        adapter.getView(1, row, list);
        // Posted results, including the first item's decode, are delivered only now, after the row
        // already belongs to item 1. The assertions check that they did not overwrite its icon.
        ShadowLooper.idleMainLooper();
        ImageView shown = row.findViewById(R.id.sr_imgIcon);
        // assertSame compares identity, so the ImageView must hold the exact bitmap of the
        // folder-icon item, not just an equal picture.
        assertSame(icon.getImage(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, shown.getVisibility());
    }
}
