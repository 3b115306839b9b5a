/*
 * Shared key strings for Intent extras and stored settings, a file-name prefix and one boolean.
 * Each key's value equals its field name, except savedImageFileNamePrefix and trBrowerAction. The
 * fields are static but not final, so they are shared mutable values, not compile-time constants.
 */
package jp.fenritor.ussy.common;

/**
 * @brief 定数値を持つクラス
 * 
 */
public class Values {
	/** Intentを受け取るのに用いるキー */

	/** 画像カスタム用のパス */
	public static String intentImagePath = "intentImagePath";

	/** フォントカスタム用のパス */
	public static String intentFontPath = "intentFontPath";

	/** クイックテキスト用のキー */
	public static String keyQuickTextFunc = "keyQuickTextFunc";

	/** QuickText用の検索値 */
	public static String valSearch = "valSearch";

	/** QuickText用のテキスト */
	public static String valText = "valText";

	/** コントローラーの高さ */
	public static String controllerHeight = "controllerHeight";

	/** 分割画像マージ用のフレームX0(左  x1 < x2) */
	public static String keyFrameX0 = "keyFrameX0";

	/** 分割画像マージ用のフレームY0(上  y1 < y2) */
	public static String keyFrameY0 = "keyFrameY0";

	/** 分割画像マージ用のフレームX1(右  x1 < x2) */
	public static String keyFrameX1 = "keyFrameX1";

	/** 分割画像マージ用のフレームY1(下 y1 < y2) */
	public static String keyFrameY1 = "keyFrameY1";

	/** ズーム画像用のズーム率 */
	public static String keyZoomRate = "keyZoomRate";

	/** ズーム画像用のX位置 */
	public static String keyImageX = "keyImageX";

	/** ズーム画像用のY位置 */
	public static String keyImageY = "keyImageY";

	/**
	 * Its value equals its field name, like the keys above.
	 */
	public static String keyShowDlMethod = "keyShowDlMethod";

	/** 保存した画像ファイル名のプレフィックス */
	public static String savedImageFileNamePrefix = "STACRE";

	/**
	 * Its value is "BrowerAction", which differs from the field name.
	 */
	public static String trBrowerAction = "BrowerAction";

	/**
	 * The only non-String field here; it starts out true.
	 */
	public static boolean hideSavedDir = true;

	/** 保存するアイコンの更新バージョンを示すためのキー */
	public static String keyIconVersion = "keyIconVersion";

	/** 前回取得したアイコンのURLリストを保存するためのキー */
	public static String keyPrevIcons = "keyPrevIcons";

	/** 初回プレシードのアイコンを取得済かを示すキー */
	public static String keyInitialIconsExtracted = "keyInitialIconsExtracted";

}
