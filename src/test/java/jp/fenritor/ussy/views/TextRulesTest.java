/*
 * Checks VHTextDrawer's line breaking, its JSON round trip, its glyph check and its handling of
 * locales, and how TextManager loads and saves lists of texts. Each test launches the app first so
 * that an activity is available. The line layout is not read directly: layout turns the text's
 * size back into characters per line and a line count, using the font spacing and a line pitch of
 * 1.3 times that spacing. One case also draws the text into a bitmap and counts dark pixels in
 * each region.
 */
package jp.fenritor.ussy.views;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRulesTest {
    private Activity a;

    @Before
    public void start() throws Exception {
        a = AppLauncher.launch(null).get();
    }

    /**
     * Builds a black text where only the content, the orientation and the line length vary. A line
     * length of 0 keeps the text on one line, as the first cases show.
     */
    private VHTextDrawer text(String text, boolean vertical, int lineLength) {
        return new VHTextDrawer(a, text, "", 100, Color.BLACK, vertical, false, 0, 0, lineLength, 1f, 1f, 0, 0, 0, 0);
    }

    /** Characters in the longest line and number of lines, read back from the text's size. */
    private static String layout(VHTextDrawer d) {
        float fs = d.getFontSpacing();
        float across = d.isVertical() ? d.getHeight() : d.getWidth();
        float down = d.isVertical() ? d.getWidth() : d.getHeight();
        return Math.round(across / fs) + "x" + Math.round((down - fs) / (fs * 1.3f) + 1);
    }

    @Test
    public void linesBreakAtTheLineLengthAndAPeriodStaysOnItsLine() {
        assertEquals("1x1", layout(text("W", false, 0)));
        assertEquals("6x1", layout(text("abcdef", false, 0)));
        assertEquals("3x2", layout(text("abcdef", false, 3)));
        // "abcxdef" at three per line makes three lines. With a full stop in fourth place instead
        // (the ideographic one horizontally, the ASCII one vertically), the stop joins the first
        // line, giving four across and two lines.
        assertEquals("3x3", layout(text("abcxdef", false, 3)));
        assertEquals("4x2", layout(text("abc\u3002def", false, 3)));
        assertEquals("4x2", layout(text("abc.def", true, 3)));
        // A newline ends a line early: "ab", then "cde" wrapped at 3, then "f", which makes three
        // lines.
        assertEquals("3x3", layout(text("ab\ncdef", false, 3)));
        // Exactly the line length stays on one line; one more character makes the text multi-line.
        assertFalse(text("abc", false, 3).isMultiLine());
        assertTrue(text("abcd", false, 3).isMultiLine());

        // Drawn the same way: "ab.cd" at two per line is "ab." over "cd", with nothing on a third line.
        VHTextDrawer d = text("ab.cd", false, 2);
        // Offset 0,0 puts the text against the bitmap's origin, which the regions checked below
        // assume.
        d.setOffset(0, 0);
        Bitmap b = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        d.draw(new Canvas(b));
        float fs = d.getFontSpacing();
        assertTrue(dark(b, 0, 0, fs, fs) > 50);         // "a", the first character
        assertTrue(dark(b, 0, fs, 2 * fs, 2 * fs) > 50); // "cd"
        assertEquals(0, dark(b, 0, 2 * fs, 400, 600));
    }

    /**
     * Counts pixels whose red value is under 100. Both the top and bottom edges are moved 5 pixels
     * down and clipped to the bitmap. On a white background black text counts and white does not.
     */
    private static int dark(Bitmap b, float left, float top, float right, float bottom) {
        int n = 0;
        for (int y = (int) top + 5; y < Math.min(bottom + 5, b.getHeight()); y++) {
            for (int x = (int) left; x < Math.min(right, b.getWidth()); x++) {
                if (Color.red(b.getPixel(x, y)) < 100) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void textsGoThroughJsonUnchanged() throws Exception {
        // Most options get non-default values, so comparing the two JSON strings covers them.
        VHTextDrawer d = new VHTextDrawer(a, "Round\ntrip", "fonts/ipam.zip", 70, Color.RED, true, false, Color.GRAY, Color.WHITE, 4, 1.25f, 0.8f, 12.5f, 30f, 0, 0);
        JSONObject json = d.toJson();
        // Serialising, rebuilding and serialising again must give the same string.
        assertEquals(json.toString(), VHTextDrawer.createInstance(a, json).toJson().toString());

        // TextManager drops texts without content, stops at an element that is no object, and keeps the rest.
        TextManager tm = TextManager.getInstance();
        // The copy is made through the string, so json itself keeps its text.
        JSONObject empty = new JSONObject(json.toString()).put(VHTextDrawer.JSON_KEY_TEXT, "");
        tm.removeAll();
        // Five elements: a valid text, the empty one, a valid text, the number 5 and another valid
        // text. A count of 2 means the empty text was dropped and reading stopped at 5, before the
        // last text.
        tm.setJson("[" + json + "," + empty + "," + json + ",5," + json + "]");
        assertEquals(2, tm.getTextNum());
        tm.save();
        // This saved string is compared again after a load and save, so loading must change
        // nothing.
        String stored = ResourceHelper.getInstance().getStringFromSp(R.string.key_sp_prev_texts, "");
        tm.removeAll();
        tm.load();
        assertEquals(2, tm.getTextNum());
        assertEquals("Round\ntrip", tm.getNoteAt(1));
        tm.save();
        assertEquals(stored, ResourceHelper.getInstance().getStringFromSp(R.string.key_sp_prev_texts, ""));

        // The templates' .conf files are in this form.
        for (String language : new String[]{"en", "ja"}) {
            try (InputStream in = a.getAssets().open("template/" + language + "/01_sky.conf")) {
                tm.removeAll();
                tm.setJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // Each language's template must parse into two texts; the language is the failure
                // message.
                assertEquals(language, 2, tm.getTextNum());
            }
        }
    }

    @Test
    public void aTextOfGlyphsTheFontHasMissesNone() {
        // The default font has glyphs for these plain Latin letters, so none is reported missing.
        assertFalse(text("Memo", false, 0).hasMissingCharacter());
    }

    @Test
    public void aTextSavedWhereTheDecimalMarkIsACommaLoadsBack() {
        // Under the German default locale, locale-sensitive number formatting writes a comma as
        // the decimal mark, and the text must still come back after toJson and createInstance. The
        // previous default is restored in finally so that other tests keep it.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            VHTextDrawer back = VHTextDrawer.createInstance(a, text("Komma", false, 0).toJson());
            assertNotNull(back);
            assertEquals("Komma", back.getText());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
