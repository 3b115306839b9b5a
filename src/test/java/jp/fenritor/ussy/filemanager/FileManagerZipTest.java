/*
 * Writes a zip archive holding one entry and overwrites sixteen bytes in the middle of that
 * entry's compressed data, leaving the archive's directory readable. It then checks that
 * FileManagerZip still accepts the archive in setFile, but gives an empty string for the damaged
 * entry. The same entry is asked for a second time, to show that the failed extraction leaves
 * nothing that a later call would hand back.
 */
package jp.fenritor.ussy.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileManagerZipTest {

    @Test
    public void anEntryThatBreaksMidwayIsNotKeptAsItsCopy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "pages.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("a.jpg"));
            // The 5000 numbered lines make the compressed data long enough that a point halfway
            // through lies inside it, well past the entry's header.
            for (int i = 0; i < 5000; i++) {
                out.write(("line " + i + "\n").getBytes());
            }
        }
        // The middle of the entry's compressed data is spoilt; the archive's directory stays whole.
        long size;
        // The compressed size is read through ZipFile before anything is altered, so the offset
        // worked out below rests on the archive as it was written.
        try (ZipFile zip = new ZipFile(file)) {
            size = zip.getEntry("a.jpg").getCompressedSize();
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            byte[] spoilt = new byte[16];
            Arrays.fill(spoilt, (byte) 0xFF);
            // After the 30-byte local header and the name "a.jpg".
            raf.seek(35 + size / 2);
            // Sixteen 0xFF bytes replace the data at 35 + size / 2; for a compressed size of 8000
            // bytes that is byte 4035.
            raf.write(spoilt);
        }

        FileManagerZip pages = new FileManagerZip();
        assertTrue(pages.setFile(app, file.getPath()));
        // The first call must give an empty string, because the entry cannot be inflated.
        assertEquals("", pages.getFile(0));
        // The repeated call must not return a partial copy left behind by the first call.
        assertEquals("", pages.getFile(0));
    }
}
