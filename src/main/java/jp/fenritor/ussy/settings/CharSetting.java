package jp.fenritor.ussy.settings;

/**
 * How one glyph is fixed up in vertical writing: the canvas turns by {@link #angle} degrees
 * about the glyph's origin, and the glyph is drawn {@link #x} and {@link #y} font spacings away
 * from that origin. Characters that are drawn as they are have no setting.
 */
public class CharSetting {
	/** Turned a quarter turn, so that a horizontal stroke stands in the column. */
	private static final String ROTATED = "ー－-―—‐─～〜~…‥「」『』（）()【】〈〉《》［］[]｛｝{}〔〕＜＞<>＝=";
	/** Small kana and punctuation that sit at the cell's upper right in vertical writing. */
	private static final String SMALL = "ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ";
	private static final String PERIODS = "、。，．";

	private static final CharSetting ROTATE = new CharSetting(90f, -1.0f, -0.12f);
	private static final CharSetting SMALL_SHIFT = new CharSetting(0f, 0.12f, -0.12f);
	private static final CharSetting PERIOD_SHIFT = new CharSetting(0f, 0.6f, -0.6f);

	public final float angle;
	public final float x;
	public final float y;

	private CharSetting(float angle, float x, float y) {
		this.angle = angle;
		this.x = x;
		this.y = y;
	}

	/**
	 * @param fontPos the font's position in FontManager's order; every font takes the same
	 *                fix-ups, since each draws these glyphs in the usual full-width cell
	 * @param ch      one character of the text
	 * @return the fix-up, or null for a character drawn as it is
	 */
	public static CharSetting getSetting(int fontPos, String ch) {
		if (ch == null || ch.length() != 1) {
			return null;
		}
		if (ROTATED.contains(ch)) {
			return ROTATE;
		}
		if (SMALL.contains(ch)) {
			return SMALL_SHIFT;
		}
		if (PERIODS.contains(ch)) {
			return PERIOD_SHIFT;
		}
		return null;
	}
}
