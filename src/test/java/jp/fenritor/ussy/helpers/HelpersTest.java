/*
 * Feeds awkward input to helpers from the helpers package and checks what each one leaves behind.
 * BitmapHelper gets a stream that fails on its first read. SearchHistoryHelper and
 * SearchSiteListHelper get table resets. BackupHelper gets an attachment list that names a missing
 * file. DialogHelper is checked for holding on to the Context it was given. Every test works in
 * the Robolectric application context and its files directory.
 */
package jp.fenritor.ussy.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The helpers that no screen reaches here, on plain input. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aStreamThatBreaksWhileReadingGivesNothingToDecode() {
        // Breaks on its first read and reports its end after that.
        InputStream broken = new InputStream() {
            // The flag lets only the first read throw, so any later read sees an ordinary end of
            // stream.
            boolean broke;
            @Override public int read() throws IOException {
                if (broke) return -1;
                broke = true;
                throw new IOException("connection reset");
            }
        };
        // The IOException must end in a null return from getByteArrayOutputStream rather than
        // escape the call.
        assertNull(BitmapHelper.getByteArrayOutputStream(broken, new BitmapFactory.Options(), 100, 100, BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS));
    }

    @Test
    public void searchHistoryTakesWordsAgainAfterItsReset() {
        SearchHistoryHelper history = new SearchHistoryHelper(app());
        assertTrue(history.insert("cat"));
        // After deleteTable the helper must still accept an insert, so the reset has to leave a
        // usable table behind.
        history.deleteTable();
        assertTrue(history.insert("dog"));
        List<String> words = new ArrayList<>();
        // read fills the word list and returns the row count; the Integer list is passed in empty
        // and left unchecked. One row, "dog", shows that "cat" did not survive the reset.
        assertEquals(1, history.read(new ArrayList<Integer>(), words));
        assertEquals(Arrays.asList("dog"), words);
    }

    @Test
    public void siteListIsBackToItsThreeSitesAfterItsReset() {
        SearchSiteListHelper sites = new SearchSiteListHelper(app());
        assertTrue(sites.insert("mine", "https://example.org/?q=", 0));
        // The reset must drop the inserted entry and bring back the three built-in sites, in the
        // order asserted below.
        sites.deleteTable();
        List<String> names = new ArrayList<>();
        assertEquals(3, sites.read(new ArrayList<Integer>(), names, new ArrayList<String>(), new ArrayList<Integer>()));
        assertEquals(Arrays.asList("goo辞書", "Yahoo辞書", "SPACE ALC"), names);
    }

    @Test
    public void backupWithAMissingAttachmentGivesNoArchive() throws Exception {
        File dir = app().getFilesDir();
        File note = new File(dir, "memo.note");
        File image = new File(dir, "memo.png");
        // The note and the image each get a few bytes, so the third attachment is the only one
        // that is missing.
        for (File f : new File[] {note, image}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(f.getName().getBytes());
            }
        }
        // One missing attachment must make createBackupFile return null for the whole backup.
        assertNull(BackupHelper.createBackupFile(dir, note.getPath(), image.getPath(),
                Arrays.asList(new File(dir, "gone.jpg").getPath())));
        // No partial archive, named after the note with BACKUP_EXTENSION, may be left in the
        // directory.
        assertFalse(new File(dir, note.getName() + BackupHelper.BACKUP_EXTENSION).exists());
    }

    @Test
    public void aDialogHelperDoesNotKeepItsContextAlive() throws Exception {
        Context context = new ContextWrapper(app());
        DialogHelper.getInstance(context);
        WeakReference<Context> gone = new WeakReference<>(context);
        // Clearing the local variable drops the test's own strong reference, so only DialogHelper
        // could still be keeping the context reachable.
        context = null;
        // Up to 50 rounds of System.gc() with 20 ms pauses, about one second, give the collector
        // time to clear the weak reference. The loop stops as soon as it is cleared.
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(gone.get());
    }
}
