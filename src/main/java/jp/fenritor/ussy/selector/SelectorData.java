package jp.fenritor.ussy.selector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * 
 * 選択リストの項目データ
 */
public class SelectorData {

	//--------------------------------------------------------------------------
	// インターフェース
	//--------------------------------------------------------------------------

	/**
	 * 選択時の実行リスナー。
	 */
	public interface Listener {
		/**
		 * 選択時実行。
		 */
		public void onExcute();
	}

	//--------------------------------------------------------------------------
	// フィールド定義
	//--------------------------------------------------------------------------
	// 画像
	private Bitmap _image = null;
	// パス
	private String _imagePath;
	// タイトル
	private String _title = "";
	// 情報
	private String _info = "";
	// イベント
	private SelectorData.Listener _listener;
	// 選択状態のフラグ
	private boolean _isSelected = false;
	// 実施完了フラグ
	private boolean _completed = false;

	/**
	 * Shown by the adapter as "xN" only when above 0.
	 */
	private int _completedCount = 0;

	//--------------------------------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------------------------------

	/**
	 * Constractor of SelectorData.
	 */
	public SelectorData() {
		// _imagePath and _listener stay null. The adapter therefore loads nothing asynchronously,
		// and execute does nothing.
		_image = null;
		_title = "";
		_info = "";
		_isSelected = false;
		_completed = false;
		_completedCount = 0;

	}

	/**
	 * Constractor of SelectorData.
	 * 
	 * @param image
	 *            アイコン
	 * @param title
	 *            タイトル メイン
	 * @param info
	 *            情報
	 */
	public SelectorData(Bitmap image, String title, String info, boolean isSeleceted) {
		// Title and info are stored as given and may be null. The adapter hides a null or empty
		// info.
		_image = image;
		_title = title;
		_info = info;
		_isSelected = isSeleceted;
		_completed = false;
		_completedCount = 0;
	}

	/**
	 * Constractor of SelectorData.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param image
	 *            アイコン
	 * @param title
	 *            タイトル メイン
	 * @param info
	 *            情報
	 */
	public SelectorData(Context context, int image, int title, int info) {
		// String resources are resolved once here, so later configuration changes are not
		// reflected.
		setImage(context, image);
		setTitle(context, title);
		setInfo(context, info);
		_completed = false;
		_completedCount = 0;
	}

	/**
	 * Constractor of SelectorData.
	 * 
	 * @param image
	 *            アイコン
	 * @param title
	 *            タイトル メイン
	 */
	public SelectorData(Context context, int image, int title) {
		setImage(context, image);
		setTitle(context, title);
		// An empty info makes the adapter hide the info line for this item.
		setInfo("");
		_completed = false;
		_completedCount = 0;
	}

	//--------------------------------------------------------------------------
	// メソッド
	//--------------------------------------------------------------------------

	/**
	 * パスからアイコンを設定。
	 * @param path
	 */
	public void setImage(Context ctx, String path, boolean isPreview) {
		// A null or empty path logs an analytics error event and leaves the current image and path
		// untouched.
		if( TextUtils.isEmpty(path)){
			GoogleAnalyticsHelper.getInstance().trackEvent(
					R.string.tr_cate_error_event, "SelectorData#setImage", "invalid_path");
			return;
		}
		// With isPreview, only the path is stored, for the adapter to decode. Otherwise the path only
		// picks a type icon by extension. The match is case-sensitive, so "A.JPG" gets se_other.
		if (isPreview) {
			_imagePath = path;
		} else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
			setImage(ctx, R.drawable.se_jpeg);
		} else if (path.endsWith(".png")) {
			setImage(ctx, R.drawable.se_jpeg);
			setImage(ctx, R.drawable.se_png);
		} else if (path.endsWith(".bmp")) {
			setImage(ctx, R.drawable.se_bmp);
		} else if (path.endsWith(".gif")) {
			setImage(ctx, R.drawable.se_gif);
		} else {
			setImage(ctx, R.drawable.se_other);
		}
	}

	/**
	 * Bitmap からアイコンを設定。
	 * 
	 * @param bitmap
	 *            ビットマップ
	 */
	public void setImage(Bitmap bitmap) {
		// Null is accepted; the adapter then hides the icon.
		_image = bitmap;
	}

	/**
	 * リソースからアイコンをBitmapで設定。
	 * 
	 * @param resid
	 *            アイコンリソースID
	 */
	public void setImage(Context context, int resid) {
		// リソースからBitmap化
		setImage(BitmapFactory.decodeResource(context.getResources(), resid));
	}

	/**
	 * タイトルメインを設定。
	 * 
	 * @param title
	 *            タイトルメイン
	 */
	public void setTitle(String title) {
		_title = title;
	}

	/**
	 * タイトルメインを設定。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param resId
	 *            タイトルメインリソースID
	 */
	public void setTitle(Context context, int resId) {
		setTitle(context.getString(resId));
	}

	/**
	 * 情報を設定。
	 * 
	 * @param info
	 *            情報
	 */
	public void setInfo(String info) {
		_info = info;
	}

	/**
	 * 情報を設定。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param resId
	 *            情報リソースID
	 */
	public void setInfo(Context context, int resId) {
		setInfo(context.getString(resId));
	}

	/**
	 * 選択状態を設定。
	 * 
	 * @param selected
	 *            選択状態フラグ
	 */
	public void setSelected(boolean selected) {
		_isSelected = selected;
	}

	/**
	 * イベントリスナーを設定。
	 * 
	 * @param eventListener
	 *            イベント時に実施されるリスナー
	 */
	public void setListener(Listener eventListener) {
		_listener = eventListener;
	}

	public void setCompleted(boolean complted) {
		_completed = complted;
	}

	public void setCompltedCount(int completedCount) {
		_completedCount = completedCount;
	}

	/**
	 * パスを取得
	 */
	public String getImagePath() {
		// Null unless setImage was called with isPath true and a non-empty path.
		return _imagePath;
	}

	/**
	 * アイコンを取得。
	 * 
	 * @return アイコン
	 */
	public Bitmap getImage() {
		return _image;
	}

	/**
	 * タイトルメインを取得。
	 * 
	 * @return タイトルメイン
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * 情報を取得。
	 * 
	 * @return 情報
	 */
	public String getInfo() {
		return _info;
	}

	/**
	 * 選択状態を取得。
	 * 
	 * @return 選択状態フラグ
	 */
	public boolean isSelected() {
		return _isSelected;
	}

	/**
	 * 実施完了しているか取得。
	 * 
	 * @return 実施完了フラグ
	 */
	public boolean isComplted() {
		return _completed;
	}

	public int getCompletedCount() {
		return _completedCount;
	}
	/**
	 * イベントリスナーのイベントを実施。
	 */
	public void execute() {
		// Without a listener this is a no-op.
		if (_listener != null) {
			_listener.onExcute();
		}
	}
}
