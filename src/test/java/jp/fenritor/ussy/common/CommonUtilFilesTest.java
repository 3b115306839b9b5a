/*
 * Creates real files in the Robolectric application's files directory and checks two CommonUtil
 * helpers against them. One test checks the next free numbered name beside existing copies. The
 * other checks that UTF-8 text with Japanese characters reads back as the same String.
 */
package jp.fenritor.ussy.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilFilesTest {

    /**
     * Both tests write into this one directory, so the file names they pick must not collide.
     */
    private static File dir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void theNextNumberedNameKeepsItsExtension() throws Exception {
        new File(dir(), "a_crop.jpg").createNewFile();
        new File(dir(), "a_crop(02).jpg").createNewFile();
        // With a_crop.jpg and a_crop(02).jpg present, the expected answer is a_crop(03).jpg: the
        // number goes before the extension, and the result is an absolute path.
        assertEquals(new File(dir(), "a_crop(03).jpg").getAbsolutePath(), CommonUtil.getSelealNumberPath(new File(dir(), "a_crop.jpg")));
    }

    @Test
    public void aTextWithJapaneseReadsBackAsItWasWritten() throws Exception {
        File file = new File(dir(), "photo.conf");
        byte[] bytes = "[{\"text\":\"こんにちは\"}]".getBytes(StandardCharsets.UTF_8);
        // The raw UTF-8 bytes are written directly, so the file's content does not depend on any
        // Writer's charset.
        Files.write(file.toPath(), bytes);
        // Read as FileReader reads, in the default charset (UTF-8 on a phone).
        assertEquals(new String(bytes, Charset.defaultCharset()), CommonUtil.readFileToString(file));
    }
}
