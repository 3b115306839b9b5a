/*
 * Lays out and draws one block of text on an Android Canvas, either top-to-bottom in columns that
 * advance right to left, or left-to-right in rows, with optional shadow, outline, wrapping after a
 * set number of characters and a selection frame. Each setter that changes text, size, font,
 * spacing or wrapping recounts lines and columns or remeasures the bounding size, and the getters
 * for edges, centre and bound turn that size into screen coordinates using position, margins, zoom
 * and offset. draw picks one of three renderers from the vertical and proportional flags.
 * Instances can be saved to and rebuilt from a JSONObject with short keys.
 */
package jp.fenritor.ussy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.managers.FontManager;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.settings.CharSetting;
import jp.fenritor.ussy.utsuserundesu.R;

import org.json.JSONException;
import org.json.JSONObject;

// 文字を縦書きか横書きかで、描画する
public class VHTextDrawer
{
	// JSON
	public static String JSON_KEY_FONT_SIZE = "fs";
	/**
	 * Short keys shared by toJson and createInstance(JSONObject); changing one makes previously
	 * saved JSON fall back to the defaults in createInstance.
	 */
	public static String JSON_KEY_FONT_PATH = "fp";
	public static String JSON_KEY_COLOR = "co";
	public static String JSON_KEY_SHADOW_COLOR = "sco";
	public static String JSON_KEY_BORDERING_COLOR = "bco";
	public static String JSON_KEY_IS_VERTICAL = "iv";
	public static String JSON_KEY_FONT_SPACING_RATE = "fsr";
	public static String JSON_KEY_LINE_SPACING_RATE = "lsr";
	public static String JSON_KEY_NEW_LINE_POS = "nlp";
	public static String JSON_KEY_TEXT = "tx";
	public static String JSON_KEY_X = "x";
	public static String JSON_KEY_Y = "y";
	public static String JSON_KEY_OFFSET_X = "ox";
	public static String JSON_KEY_OFFSET_Y = "oy";
	public static String JSON_KEY_PROPORTIONAL = "pr";
	public static String JSON_KEY_SHADOW = "sh";

	// 文字設定
	private final boolean CHAR_SETTING_TEST = false;
	/**
	 * Shadow displacement as a fraction of the paint's current text size; text size 100 gives 7
	 * pixels before the outline allowance is added.
	 */
	private final float SHADOW_OFFSET_RATE = 0.07f;
	/**
	 * Stroke width of the outline paint; when outlining is on, the draw methods also add half of
	 * it (5) to the shadow displacement.
	 */
	private final float BORDERING_WIDTH = 10.0f;
	/**
	 * Stroke width and dash length of the dashed frame drawn around a selected block.
	 */
	private final float BORDER_WIDTH = 6.0f;
	private final float BORDER_SPAN = 10.0f;
	private final boolean IS_SHOW_BORDER = true;
	private final String CHAR_SETTING_TEST_CHARS = "!-ー!－";

	// マージン初期値
	private static final int MARGIN_L = 5;
	/**
	 * Defaults suit font size 100; setFontSize rescales all four by size/100.
	 */
	private static final int MARGIN_T = 0;
	private static final int MARGIN_R = 5;
	private static final int MARGIN_B = 20;

	// 基本設定
	private String _text = "";
	private int _color;
	private int _shadowColor;
	private int _borderingColor;
	private float _fontSize;
	private String _fontPath;
	private Paint _paint;
	private Paint _shadowPaint;
	private Paint _borderingPaint;
	/**
	 * Extent of the text in paint units, measured by setBoundSize at whatever text size the paints
	 * held then; the edge getters multiply it by _zoomRate.
	 */
	private float _width;
	private float _height;
	private int _alpha;
	private boolean _isVertical;
	private int _newLinePos;
	/**
	 * Character count of the longest line after wrapping, and number of lines, both set by
	 * setColumnAndLine.
	 */
	private int _column;
	private int _line;
	private float _fontSpacing;
	private float _lineSpacing;
	private float _fontSpacingRate;
	private float _lineSpacingRate;
	private int _marginL = MARGIN_L;
	private int _marginT = MARGIN_T;
	private int _marginR = MARGIN_R;
	private int _marginB = MARGIN_B;
	/**
	 * Unzoomed anchor position; in horizontal mode _y is the top of the first row, in vertical
	 * mode it is the baseline of the first character.
	 */
	private float _x;
	private float _y;
	/**
	 * Screen-space shift added after zooming in every edge getter and draw method.
	 */
	private float _offsetX;
	private float _offsetY;
	private boolean _isSelected;
	private boolean _isProportional;
	private Context _context;
	private float _zoomRate = 1.0f;
	private float _test_x;
	private float _test_y;

	private static final int FONT_SIZE = 40;
	private static final int TOP_SPACE = 18;
	private static final int BOTTOM_SPACE = 18;
	/**
	 * Line or column pitch as a multiple of the font spacing; static and not final, so one value
	 * is shared by every instance.
	 */
	private static float LINE_SPACE = 1.3f;

	// 引数
	// context コンテキスト
	// text テキスト
	// font フォント
	// size サイズ
	// color テキスト色
	// isVertical 縦書き有効
	// isProportional プロポーショナル描画
	// shadowColor 影色
	// newLinePos 折返しの文字数（0:折返しなし）
	// fontSpacingRate 文字間隔の割合
	// offset オフセット

	public VHTextDrawer(Context context, String text, String fontPath, final float fontSize, int color, boolean isVertical, boolean isProportional, int shadowColor, int borderingColor,
			int newLinePos, float fontSpacingRate, float lineSpacingRate, float x, float y, float offsetX, float offsetY)
	{
		// The three paints are built before setText runs, because setText calls setBoundSize,
		// which measures with _paint.
		_context = context;
		_fontPath = fontPath;
		_fontSize = fontSize;
		_color = color;
		_shadowColor = shadowColor;
		_borderingColor = borderingColor;
		_isVertical = isVertical;

		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setTextSize(_fontSize);
		_paint.setColor(_color);
		_paint.setTypeface(FontManager.getInstance(_context).getTypeface(_fontPath));
		_shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_shadowPaint.setTextSize(_fontSize);
		_shadowPaint.setColor(shadowColor);
		_shadowPaint.setTypeface(FontManager.getInstance(_context).getTypeface(_fontPath));
		_borderingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_borderingPaint.setTextSize(_fontSize);
		_borderingPaint.setStrokeWidth(BORDERING_WIDTH);
		_borderingPaint.setStyle(Paint.Style.STROKE);
		_borderingPaint.setColor(borderingColor);
		_borderingPaint.setTypeface(FontManager.getInstance(_context).getTypeface(_fontPath));

		_fontSpacingRate = fontSpacingRate;
		_lineSpacingRate = lineSpacingRate;

		// These rate-scaled spacings hold only until setBoundSize runs, which resets both from the
		// paint without the rates.
		_fontSpacing = _paint.getFontSpacing() * _fontSpacingRate;
		_lineSpacing = _fontSpacing * LINE_SPACE * _lineSpacingRate;
		_newLinePos = newLinePos;
		_isSelected = false;
		_isProportional = isProportional;
		// With null text setText is skipped, so _text stays empty and _column, _line, _width and
		// _height stay 0 until setText is called.
		if (text != null)
		{
			setText(text);
		}
		setPosition(x, y);
		setOffset(offsetX, offsetY);
	}

	/**
	 * Builds a drawer with no text at position and offset zero; the shorter overload also turns
	 * wrapping off and sets both spacing rates to 1.
	 */
	public static VHTextDrawer createInstance(Context context, String fontPath, final float fontSize, int color, boolean isVertical, boolean isProportional, int shadowColor,
			int borderingColor, int newLinePos, float fontSpacingRate, float lineSpacingRate)
	{
		return new VHTextDrawer(context, null, fontPath, fontSize, color, isVertical, isProportional, shadowColor, borderingColor, newLinePos, fontSpacingRate, lineSpacingRate, 0f, 0f, 0f,
				0f);
	}

	public static VHTextDrawer createInstance(Context context, String fontPath, final float fontSize, int color, boolean isVertical, boolean isProportional, int shadowColor, int borderingColor)
	{
		return new VHTextDrawer(context, null, fontPath, fontSize, color, isVertical, isProportional, shadowColor, borderingColor, 0, 1.0f, 1.0f, 0f, 0f, 0f, 0f);
	}

	/**
	 * Returns null when a key holds a value of the wrong type; a missing key instead takes the
	 * default on its line, for example vertical text, font size 100 and position (100, 100).
	 */
	public static VHTextDrawer createInstance(Context context, JSONObject json)
	{
		VHTextDrawer ret = null;
		try
		{
			String fontPath = json.has(JSON_KEY_FONT_PATH) ? json.getString(JSON_KEY_FONT_PATH) : "";
			// getInt truncates a stored number, so the float size written by toJson comes back
			// without its fraction, for example 42.7 becomes 42.
			float fontSize = json.has(JSON_KEY_FONT_SIZE) ? json.getInt(JSON_KEY_FONT_SIZE) : 100f;
			int color = json.has(JSON_KEY_COLOR) ? json.getInt(JSON_KEY_COLOR) : Color.rgb(0, 0, 0);
			int shadowColor = json.has(JSON_KEY_SHADOW_COLOR) ? json.getInt(JSON_KEY_SHADOW_COLOR) : Color.argb(0, 0, 0, 0);
			int borderingColor = json.has(JSON_KEY_BORDERING_COLOR) ? json.getInt(JSON_KEY_BORDERING_COLOR) : Color.rgb(255, 255, 255);
			boolean isVertical = json.has(JSON_KEY_IS_VERTICAL) ? json.getBoolean(JSON_KEY_IS_VERTICAL) : true;
			double fontSpacingRate = json.has(VHTextDrawer.JSON_KEY_FONT_SPACING_RATE) ? json.getDouble(JSON_KEY_FONT_SPACING_RATE) : 1.0d;
			double lineSpacingRate = json.has(VHTextDrawer.JSON_KEY_LINE_SPACING_RATE) ? json.getDouble(JSON_KEY_LINE_SPACING_RATE) : 1.0d;
			int newLinePos = json.has(VHTextDrawer.JSON_KEY_NEW_LINE_POS) ? json.getInt(JSON_KEY_NEW_LINE_POS) : 0;
			String text = json.has(JSON_KEY_TEXT) ? json.getString(JSON_KEY_TEXT) : "";
			double x = json.has(JSON_KEY_X) ? json.getDouble(JSON_KEY_X) : 100;
			double y = json.has(JSON_KEY_Y) ? json.getDouble(JSON_KEY_Y) : 100;
			double offsetX = json.has(JSON_KEY_OFFSET_X) ? json.getDouble(JSON_KEY_OFFSET_X) : 0;
			double offsetY = json.has(JSON_KEY_OFFSET_Y) ? json.getDouble(JSON_KEY_OFFSET_Y) : 0;
			boolean isProportional = json.has(JSON_KEY_PROPORTIONAL) ? json.getBoolean(JSON_KEY_PROPORTIONAL) : false;
			// Position and offset go through the constructor, so a restored drawer keeps the saved
			// offset and its bound is measured right away.
			ret = new VHTextDrawer(context, text, fontPath, fontSize, color, isVertical, isProportional, shadowColor, borderingColor, newLinePos, (float) fontSpacingRate,
					(float) lineSpacingRate, (float) x, (float) y, (float) offsetX, (float) offsetY);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			// Font size, position and offset are stored as numbers, and colours as packed ARGB
			// ints.
			json.put(JSON_KEY_FONT_SIZE, _fontSize);
			json.put(JSON_KEY_FONT_PATH, _fontPath);
			json.put(JSON_KEY_COLOR, _color);
			json.put(JSON_KEY_SHADOW_COLOR, _shadowColor);
			json.put(JSON_KEY_BORDERING_COLOR, _borderingColor);
			json.put(JSON_KEY_IS_VERTICAL, _isVertical);
			// The rates are stored as strings with three decimals and a point, whatever the locale.
			// getDouble in createInstance reads them back as numbers.
			json.put(JSON_KEY_FONT_SPACING_RATE, String.format(Locale.US, "%.3f", _fontSpacingRate));
			json.put(JSON_KEY_LINE_SPACING_RATE, String.format(Locale.US, "%.3f", _lineSpacingRate));
			json.put(JSON_KEY_NEW_LINE_POS, _newLinePos);
			json.put(JSON_KEY_TEXT, _text);
			json.put(JSON_KEY_X, _x);
			json.put(JSON_KEY_Y, _y);
			json.put(JSON_KEY_OFFSET_X, _offsetX);
			json.put(JSON_KEY_OFFSET_Y, _offsetY);
			json.put(JSON_KEY_PROPORTIONAL, _isProportional);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}

	// 文字数と行数を設定する
	public void setColumnAndLine(String text)
	{
		// A character that reaches _newLinePos starts a new line unless the next one is a period
		// mark, so that mark stays at the end of the current line and pushes the longest-line
		// count above _newLinePos.
		String[] word = _text.split("");

		int column = 0;
		int line = 1; // よく分からないが1からカウントする
		int maxColumn = 0; // 1行の最大文字数
		for (int i = 0; i < word.length; i++)
		{
			if (word[i].equals("\n"))
			{// 改行
				line++;
				column = 0;
			}
			else
			{
				column++;
				if (maxColumn < column)
				{
					maxColumn = column;
				}

				// The last character never triggers a wrap, so text of exactly _newLinePos
				// characters stays on one line.
				if (i < (word.length - 1))
				{
					if ((_newLinePos != 0) && (_newLinePos <= column))
					{
						if (!isPeriod(word[i + 1].charAt(0)))
						{
							line++;
							column = 0;
						}
					}
				}
			}
		}
		_column = maxColumn;
		_line = line;
	}

	// テキストを取得する
	public String getText()
	{
		return _text;
	}

	// テキストを設定する
	public void setText(String text)
	{
		// _text must be stored first, because setColumnAndLine counts over _text, not over its
		// argument.
		_text = text;
		setColumnAndLine(text);
		setBoundSize();
	}

	/**
	 * Derives _width and _height from _line and _column, or from measured glyph bounds for
	 * proportional horizontal text; callers set the paints' text size first to choose the scale.
	 */
	private void setBoundSize()
	{
		if ((_isProportional == true) && (_isVertical == false))
		{
			Rect bounds = new Rect();
			int w = 0;
			int h = 0;
			// Proportional horizontal: width is the widest wrapped line's glyph bounds, and height
			// adds each line's bound height times 1.3.
			for (String str : getSplittedString(_text))
			{
				_paint.getTextBounds(str, 0, str.length(), bounds);
				if (bounds.width() > w)
				{
					w = bounds.width();
				}
				// The compound assignment truncates each addition to int; a 40-pixel line adds 52.
				h += bounds.height() * 1.3;
			}
			_width = w;
			_height = h;
		}
		else
		{
			// Spacing is read again from the paint, so it follows the text size the caller just
			// set and drops the rates the constructor applied.
			_fontSpacing = _paint.getFontSpacing();
			_lineSpacing = _fontSpacing * LINE_SPACE;

			// The rate for the line-stacking axis is chosen by orientation: vertical stacks
			// columns by _lineSpacingRate and steps characters by _fontSpacingRate, while
			// horizontal swaps the two, matching drawHorizontal.
			float widthRate = _isVertical ? _lineSpacingRate : _fontSpacingRate;
			float heightRate = _isVertical ? _fontSpacingRate : _lineSpacingRate;

			float h;
			// Worked example, vertical, font spacing 50, both rates 1, 3 lines of at most 4
			// characters: h = 50 + 65 × 2 = 180 becomes _width, and w = 50 + 50 × 3 = 200 becomes
			// _height.
			if (_line == 1)
			{
				h = _fontSpacing * _line;
			}
			else
			{
				h = _fontSpacing + (_lineSpacing * widthRate * (_line - 1));
			}

			float w;
			if (_column == 1)
			{
				w = _fontSpacing;
			}
			else
			{
				w = _fontSpacing + (_fontSpacing * heightRate * (_column - 1));
			}
			// h spans the lines and w spans the characters, so vertical text swaps them into width
			// and height.
			if (_isVertical)
			{
				_width = h;
				_height = w;
			}
			else
			{
				_width = w;
				_height = h;
			}
		}
	}

	// アルファを設定する
	public void setAlpha(int a)
	{
		_alpha = a;
		_paint.setAlpha(_alpha);
		// The shadow is drawn at half the alpha of the text and the outline.
		_shadowPaint.setAlpha(_alpha / 2);
		_borderingPaint.setAlpha(_alpha);
	}

	// 位置を指定する
	public void setPosition(float x, float y)
	{
		_x = x;
		_y = y;
	}

	// 位置を移動する
	public void move(float dx, float dy)
	{
		_x += dx;
		_y += dy;
	}

	// スクリーン座標からずらしとズームを除いて位置を設定する
	public void setRawPosition(float raw_x, float raw_y, float shift_x, float shift_y, float zoom)
	{
		// Inverse of the screen mapping x × zoom + shift; raw 300, shift 100 and zoom 2 give 100.
		_x = (raw_x - shift_x) / zoom;
		_y = (raw_y - shift_y) / zoom;
	}

	// マージンを設定する
	public void setMargin(int marginL, int marginT, int marginR, int marginB)
	{
		_marginL = marginL;
		_marginT = marginT;
		_marginR = marginR;
		_marginB = marginB;
	}

	// 縦書き有効かどうかを設定する
	public void setIsVertical(boolean isVertical)
	{
		_isVertical = isVertical;
		// As in setFontSpacingRate: the bound is measured at the unzoomed size, not at the size
		// the last draw left in the paints.
		_paint.setTextSize(_fontSize);
		_shadowPaint.setTextSize(_fontSize);
		_borderingPaint.setTextSize(_fontSize);
		setBoundSize();
	}

	// PROPORTIONALをセットする
	public void setIsProportional(boolean isProportional)
	{
		_isProportional = isProportional;
	}

	// 選択状態かどうかを取得する
	public boolean isSelected()
	{
		return _isSelected;
	}

	// 選択状態を設定する
	public void setSelected(boolean isSelected)
	{
		_isSelected = isSelected;
	}

	// ペイントを設定する
	public void setPaint(Paint paint)
	{
		_paint = paint;
	}

	// 色を取得する
	public int getColor()
	{
		return _color;
	}

	// 色を設定する
	public void setColor(int color)
	{
		_color = color;
		_paint.setColor(_color);
	}

	// 影色を取得する
	public int getShadowColor()
	{
		return _shadowColor;
	}

	// 影色を設定する
	public void setShadowColor(int color)
	{
		_shadowColor = color;
		_shadowPaint.setColor(_shadowColor);
	}

	// 縁取り色を取得する
	public int getBorderingColor()
	{
		return _borderingColor;
	}

	// 縁取り色を設定する
	public void setBorderingColor(int color)
	{
		_borderingColor = color;
		_borderingPaint.setColor(_borderingColor);
	}

	// フォントサイズを取得する
	public float getFontSize()
	{
		return _fontSize;
	}

	// フォントサイズを設定する
	public void setFontSize(final float size)
	{
		MyLog.d("sample", "setFontSize = " + size);
		_fontSize = size;

		// 文字の大きさに対してマージンを設定
		_marginL = _marginR = (int) (MARGIN_L * _fontSize / 100);
		_marginT = (int) (MARGIN_T * _fontSize / 100);
		_marginB = (int) (MARGIN_B * _fontSize / 100);
		// Shows the new size, truncated to an integer, through the screen manager's spot
		// information.
		ScreenManager.getInstance().showSpotInformation(String.format("Size:%d", (int) _fontSize));

		_paint.setTextSize(_fontSize);
		_shadowPaint.setTextSize(_fontSize);
		_borderingPaint.setTextSize(_fontSize);
		setBoundSize();
	}

	// フォントのパスを取得する
	public String getFontPath()
	{
		return _fontPath;
	}

	// 行の折返し位置を取得する
	public int getNewLinePos()
	{
		return _newLinePos;
	}

	// 行の折返し位置を設定する
	public void setNewLinePos(int newLinePos)
	{
		_newLinePos = newLinePos;
		// Wrapping changes the line and column counts, so both are recomputed before the bound.
		setColumnAndLine(_text);
		setBoundSize();
	}

	// フォント幅の割合を取得する
	public float getFontSpacingRate()
	{
		return _fontSpacingRate;
	}

	// フォント幅の割合を設定する
	public void setFontSpacingRate(float fontSpacingRate)
	{
		MyLog.d("sample", "setFontSpacingRate = " + fontSpacingRate);
		_fontSpacingRate = fontSpacingRate;
		ScreenManager.getInstance().showSpotInformation(String.format("%d%%", (int) (_fontSpacingRate * 100)));

		_paint.setTextSize(_fontSize);
		_shadowPaint.setTextSize(_fontSize);
		_borderingPaint.setTextSize(_fontSize);
		setBoundSize();
	}

	// 行幅の割合を取得する
	public float getLineSpacingRate()
	{
		return _lineSpacingRate;
	}

	// 行幅の割合を設定する
	public void setLineSpacingRate(float lineSpacingRate)
	{
		MyLog.d("sample", "setLineSpacingRate = " + lineSpacingRate);
		_lineSpacingRate = lineSpacingRate;
		ScreenManager.getInstance().showSpotInformation(String.format("%d%%", (int) (_lineSpacingRate * 100)));

		_paint.setTextSize(_fontSize);
		_shadowPaint.setTextSize(_fontSize);
		_borderingPaint.setTextSize(_fontSize);
		setBoundSize();
	}

	// ズームを設定する
	public void setZoom(float zoom)
	{
		_zoomRate = zoom;
		// Only the paints and spacings are zoomed; _width and _height keep their unzoomed measure,
		// and the edge getters scale them by _zoomRate.
		_paint.setTextSize(_fontSize * _zoomRate);
		_shadowPaint.setTextSize(_fontSize * _zoomRate);
		_borderingPaint.setTextSize(_fontSize * _zoomRate);
		// Spacing now follows the zoomed text size, which the draw methods use for pitch.
		_fontSpacing = _paint.getFontSpacing();
		_lineSpacing = _fontSpacing * LINE_SPACE;
	}

	// 文字幅を取得する
	public float getFontSpacing()
	{
		return _fontSpacing;
	}

	// 行幅を取得する
	public float getLineSpacing()
	{
		return _lineSpacing;
	}

	// フォントを設定する
	public void setFontPath(String fontPath)
	{
		_fontPath = fontPath;
		Typeface typeface = FontManager.getInstance(_context).getTypeface(_fontPath);
		_paint.setTypeface(typeface);
		_shadowPaint.setTypeface(typeface);
		_borderingPaint.setTypeface(typeface);
		// Remeasures with the text size the paints currently hold, which may be zoomed.
		setBoundSize();
	}

	// オーバーラップ状態を判定する
	public boolean isOverlapped(float x, float y)
	{
		// Uses strict comparisons, so a point exactly on an edge does not count as inside.
		if ((getLeftX() < x) && (x < getRightX()) && (getTopY() < y) && (y < getBottomY()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// 上側位置を獲得する
	public float getTopY()
	{
		if (_isVertical)
		{
			// Vertical text treats _y as the first baseline, so the top sits one font spacing
			// above it.
			return (_y - _marginT) * _zoomRate + _offsetY - _fontSpacing;
		}
		return (_y - _marginT) * _zoomRate + _offsetY;
	}

	// 下側位置を獲得する
	public float getBottomY()
	{
		if (_isVertical)
		{
			// Bottom = top plus height and both vertical margins, all scaled by zoom.
			return getTopY() + (_height + _marginT + _marginB) * _zoomRate;
		}
		return getTopY() + (_height + _marginT + _marginB) * _zoomRate;
	}

	// 左側位置を獲得する
	public float getLeftX()
	{
		if (_isVertical)
		{
			// Vertical columns advance leftward from _x, so the left edge is pulled back by one
			// column pitch for each line after the first.
			return (_x - _marginL) * _zoomRate + _offsetX - (_line - 1) * _lineSpacing * _lineSpacingRate;
		}
		return (_x - _marginL) * _zoomRate + _offsetX;
	}

	// 右側位置を獲得する
	public float getRightX()
	{
		if (_isVertical)
		{
			// Right = left plus width and both horizontal margins, scaled by zoom.
			return getLeftX() + (_width + _marginL + _marginR) * _zoomRate;
		}
		return getLeftX() + (_width + _marginL + _marginR) * _zoomRate;
	}

	// 領域を獲得する
	public RectF getBound()
	{
		RectF bound = new RectF();
		bound.left = getLeftX();
		bound.right = getRightX();
		bound.top = getTopY();
		bound.bottom = getBottomY();
		return bound;
	}

	// 中心位置を獲得する
	public float getCenterX()
	{
		return (getRightX() + getLeftX()) / 2f;
	}

	// 中心位置を獲得する
	public float getCenterY()
	{
		return (getTopY() + getBottomY()) / 2f;
	}

	// オフセットを設定する
	public void setOffset(float x, float y)
	{
		_offsetX = x;
		_offsetY = y;
	}

	// X軸オフセットを取得する
	public float getOffsetX()
	{
		return _offsetX;
	}

	// Y軸オフセットを取得する
	public float getOffsetY()
	{
		return _offsetY;
	}

	public boolean isVertical()
	{
		return _isVertical;
	}

	public boolean isProportional()
	{
		return _isProportional;
	}

	// 描画
	public void draw(Canvas canvas)
	{
		// The proportional flag only affects horizontal text; vertical text is always drawn
		// character by character.
		if (_isVertical)
		{
			drawVertical(canvas);
		}
		else if (_isProportional)
		{
			drawHorizontalProportional(canvas);
		}
		else
		{
			drawHorizontal(canvas);
		}
	}

	// 縦描画
	public void drawVertical(Canvas canvas)
	{
		float top = getTopY();
		float left = getLeftX();
		// x is the left side of the first, rightmost column; each new column moves it left by the
		// column pitch.
		float x = (_x * _zoomRate) + _offsetX;
		float y = (top + _fontSpacing);

		// Splits the text into single-character strings, so newlines arrive as their own elements.
		String word[] = _text.split("");

		int newCounter = 0;
		int fontPos = FontManager.getInstance(_context).getFontPos(_fontPath);
		// Example: text size 100 gives 7 pixels; with outlining on, += adds 5 and truncates to
		// int, giving 12.
		int shadowPadding = (int) (_paint.getTextSize() * SHADOW_OFFSET_RATE);
		if (_borderingColor != 0)
		{
			shadowPadding += BORDERING_WIDTH / 2;
		}
		_paint.setColor(_color);
		for (int i = 0; i < word.length; i++)
		{
			if (word[i].equals("\n"))
			{// 改行
				y = (top + _fontSpacing);
				x -= _lineSpacing * _lineSpacingRate;
				newCounter = 0;
			}
			else
			{
				// Spaces count toward the wrap counter, but they skip the wrap check, so a wrap
				// falls on the next visible character.
				newCounter++;
				if (word[i].equals(" "))
				{
					// A space draws nothing and advances half a character step.
					y += (_fontSpacing * _fontSpacingRate) / 2.0f;
				}
				else
				{
					// Characters with a per-font setting are rotated and shifted; all others are
					// drawn upright at the pen position.
					CharSetting setting = CharSetting.getSetting(fontPos, word[i]);
					if (setting == null)
					{
						// 影を付ける
						if (_shadowColor != 0)
						{
							canvas.drawText(word[i], x + shadowPadding, y + shadowPadding, _shadowPaint);
						}

						// 縁取りを付ける
						if (_borderingColor != 0)
						{
							canvas.drawText(word[i], x, y, _borderingPaint);
						}

						// 文字を付ける
						canvas.drawText(word[i], x, y, _paint);
					}
					else
					{
						// 文字設定に従って回転・移動して描画する
						float angle = setting.angle;
						// save and restore keep the rotation from affecting later characters.
						canvas.save();
						// The rotation pivots on the pen position, and the setting's x and y shift
						// the glyph in units of font spacing inside the rotated frame.
						canvas.rotate(angle, x, y);

						// 影を付ける
						if (_shadowColor != 0)
						{
							canvas.drawText(word[i], x + (_fontSpacing * setting.x) + shadowPadding, y + (_fontSpacing * setting.y) + shadowPadding, _shadowPaint);
						}

						// 縁取りを付ける
						if (_borderingColor != 0)
						{
							canvas.drawText(word[i], x + (_fontSpacing * setting.x), y + (_fontSpacing * setting.y), _borderingPaint);
						}

						// 文字を付ける
						canvas.drawText(word[i], x + (_fontSpacing * setting.x), y + (_fontSpacing * setting.y), _paint);
						canvas.restore();
					}
					// Wrap rule as in setColumnAndLine, except that no wrap happens when a newline
					// follows, because that newline already moves to the next column.
					if (i < (word.length - 1))
					{
						if ((_newLinePos != 0) && (_newLinePos <= newCounter))
						{
							if (!isPeriod(word[i + 1].charAt(0)) && !(word[i + 1].charAt(0) == '\n'))
							{
								y = top + _fontSpacing;
								x -= _lineSpacing * _lineSpacingRate;
								newCounter = 0;
								// continue skips the downward advance, since y was already reset
								// to the top of the new column.
								continue;
							}
						}
					}
					y += _fontSpacing * _fontSpacingRate;
				}
			}
		}

		if (_isSelected == true)
		{
			// The mask darkens everything outside the bound before the dashed frame is drawn on
			// top.
			drawMask(canvas);

			Paint paint = new Paint();
			paint.setColor(_context.getResources().getColor(R.color.text_selected));
			paint.setPathEffect(new DashPathEffect(new float[] { BORDER_SPAN, BORDER_SPAN }, 0));
			paint.setStyle(Paint.Style.STROKE); // 枠線のみ描く設定
			paint.setStrokeWidth(BORDER_WIDTH);
			canvas.drawRect(left, top, getRightX(), getBottomY(), paint);
		}
	}

	private void drawMask(Canvas canvas)
	{
		RectF bound = getBound();
		Paint paint = new Paint();
		// The four rectangles cover the view outside the bound, leaving a 1-pixel gap on each
		// side; MULTIPLY darkens what is already drawn.
		int screen_w = ScreenManager.getInstance().getDisplayImageViewWidth();
		int screen_h = ScreenManager.getInstance().getDisplayImageViewHeight();
		paint.setAlpha(10);
		paint.setColor(_context.getResources().getColor(R.color.frame_background));
		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		canvas.drawRect(0, 0, screen_w, bound.top - 1, paint);
		canvas.drawRect(0, bound.bottom + 1, screen_w, screen_h, paint);
		canvas.drawRect(0, bound.top - 1, bound.left, bound.bottom + 1, paint);
		canvas.drawRect(bound.right + 1, bound.top - 1, screen_w, bound.bottom + 1, paint);
	}

	public void drawHorizontal(Canvas canvas)
	{
		float top = getTopY();
		float left = getLeftX();
		float x = _x * _zoomRate + _offsetX;
		float y = (top + _fontSpacing);
		// In horizontal mode _lineSpacingRate spaces characters along a row and _fontSpacingRate
		// spaces rows, as in setBoundSize.
		float letterSpacing = _fontSpacing * _lineSpacingRate;
		String word[] = _text.split("");
		int newCounter = 0;
		int shadowPadding = (int) (_paint.getTextSize() * SHADOW_OFFSET_RATE);
		if (_borderingColor != 0)
		{
			shadowPadding += BORDERING_WIDTH / 2;
		}
		for (int i = 0; i < word.length; i++)
		{
			if (word[i].equals("\n"))
			{// 改行
				// A newline steps down one row and returns to the left start; continue skips
				// drawing the newline itself.
				y += _fontSpacing * _fontSpacingRate;
				x = _x * _zoomRate + _offsetX;
				newCounter = 0;
				continue;
			}
			else
			{
				newCounter++;
			}
			_paint.setColor(_color);
			// 影を付ける
			if (_shadowColor != 0)
			{
				canvas.drawText(word[i], x + shadowPadding, y + shadowPadding, _shadowPaint);
			}

			// 縁取りを付ける
			if (_borderingColor != 0)
			{
				canvas.drawText(word[i], x, y, _borderingPaint);
			}

			// 文字を付ける
			canvas.drawText(word[i], x, y, _paint);
			if (i < (word.length - 1))
			{
				if ((_newLinePos != 0) && (_newLinePos <= newCounter))
				{
					// Wrap only when the next character is neither a period mark nor a newline;
					// otherwise the pen advances normally.
					char firstChar = word[i + 1].charAt(0);
					if (!isPeriod(firstChar) && !(firstChar == '\n'))
					{
						y += _fontSpacing * _fontSpacingRate;
						x = _x * _zoomRate + _offsetX;
						newCounter = 0;
						continue;
					}
				}
			}
			// Unlike drawVertical, spaces are drawn like any other character and take a full step.
			x += letterSpacing;
		}

		if (_isSelected == true)
		{
			drawMask(canvas);

			Paint paint = new Paint();
			paint.setColor(_context.getResources().getColor(R.color.text_selected));
			paint.setPathEffect(new DashPathEffect(new float[] { BORDER_SPAN, BORDER_SPAN }, 0));
			paint.setStyle(Paint.Style.STROKE); // 枠線のみ描く設定
			paint.setStrokeWidth(BORDER_WIDTH);
			canvas.drawRect(left, top, getRightX(), getBottomY(), paint);
		}
	}

	public void drawHorizontalProportional(Canvas canvas)
	{
		float top = getTopY();
		float left = getLeftX();
		float x = _x * _zoomRate + _offsetX;
		float y = (top + _fontSpacing);

		int shadowPadding = (int) (_paint.getTextSize() * SHADOW_OFFSET_RATE);
		if (_borderingColor != 0)
		{
			shadowPadding += BORDERING_WIDTH / 2;
		}
		_paint.setColor(_color);
		// Each wrapped line is drawn in one call, so the font's own advances set the letter
		// spacing and the rates are not applied within a line.
		for (String str : getSplittedString(_text))
		{
			// 影を付ける
			if (_shadowColor != 0)
			{
				canvas.drawText(str, x + shadowPadding, y + shadowPadding, _shadowPaint);
			}

			// 縁取りを付ける
			if (_borderingColor != 0)
			{
				canvas.drawText(str, x, y, _borderingPaint);
			}

			// 文字を付ける
			canvas.drawText(str, x, y, _paint);
			// Rows step by font spacing times _fontSpacingRate.
			y += _fontSpacing * _fontSpacingRate;
		}

		if (_isSelected == true)
		{
			drawMask(canvas);

			Paint paint = new Paint();
			paint.setColor(_context.getResources().getColor(R.color.text_selected));
			paint.setPathEffect(new DashPathEffect(new float[] { BORDER_SPAN, BORDER_SPAN }, 0));
			paint.setStyle(Paint.Style.STROKE); // 枠線のみ描く設定
			paint.setStrokeWidth(BORDER_WIDTH);
			canvas.drawRect(left, top, getRightX(), getBottomY(), paint);
		}
	}

	private List<String> getSplittedString(String text)
	{
		// split drops trailing empty strings, so newlines at the end of the text add no lines.
		String[] lines = text.split("\n");
		if (_newLinePos == 0)
		{
			// Without wrapping the lines go straight through as a fixed-size list backed by the
			// array.
			return Arrays.asList(lines);
		}
		else
		{
			List<String> ret = new ArrayList<String>();
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				// Cuts each line into chunks of _newLinePos with no period-mark rule: "abcdefg"
				// with 3 gives "abc", "def", "g", and "abc" stays whole.
				while (line.length() > _newLinePos)
				{
					ret.add(line.substring(0, _newLinePos));
					line = line.substring(_newLinePos);
				}
				ret.add(line);
			}
			return ret;
		}
	}

	// 行頭禁則かを判定する
	private boolean isPeriod(char ch)
	{
		// Characters that must not start a line: ASCII period and comma, and the ideographic comma
		// and full stop.
		for (char period : new char[] { '.', ',', '、', '。' })
		{
			if (ch == period)
			{
				return true;
			}
		}
		return false;
	}

	public float getWidth()
	{
		// Divides the stored extent by the current zoom.
		return _width / _zoomRate;
	}

	public float getHeight()
	{
		return _height / _zoomRate;
	}

	public boolean isMultiLine()
	{
		// True when there is an explicit newline, or when wrapping is on and the text is longer
		// than the wrap length.
		return (((_newLinePos != 0) && (_text.length() > _newLinePos)) || _text.contains("\n"));
	}

	public boolean hasMissingCharacter()
	{
		// Checks each single-character element of the text against the main paint's typeface and
		// stops at the first one that fails.
		String word[] = _text.split("");
		for (int i = 0; i < word.length; i++)
		{
			if (!isCharGlyphAvailable(word[i], _paint))
			{
				return true;
			}
		}
		return false;
	}

	private boolean isCharGlyphAvailable(String ch, final Paint paint)
	{
		final Rect bounds = new Rect();
		// Measures only the first char of ch; a glyph with an all-zero bounding box is treated as
		// unavailable.
		paint.getTextBounds(ch, 0, 1, bounds);
		return (bounds.left != 0 || bounds.right != 0 || bounds.top != 0 || bounds.bottom != 0);
	}
}
