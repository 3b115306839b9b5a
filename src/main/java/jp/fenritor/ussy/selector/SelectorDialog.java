/*
 * Shows a list-selection dialog whose rows are SelectorData items drawn by SelectorAdapter,
 * together with a detail area (title, three info lines, a path and a 150-by-150 preview image), an
 * optional file-name input and a row of buttons. Callers fill the list with clearListItem and
 * addListItem and then call showList, which needs a non-empty list, builds a fresh adapter and
 * shows the dialog. setSelectMode chooses which input and detail areas are visible. Clicks are
 * wired in onCreate to protected onClick hooks that only log, except cancel, and the detail area's
 * shown or hidden state is kept in shared preferences.
 */
package jp.fenritor.ussy.selector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * リスト選択ダイアログを作成・管理するクラス。
 */
public class SelectorDialog extends Dialog {

	//--------------------------------------------------------------------------
	// 列挙型
	//--------------------------------------------------------------------------
	/**
	 * ファイル選択モード。
	 */
	public enum SELECT_MODE {
		/**
		 * ファイルを選択
		 */
		FILE_SELECT,
		/**
		 * ファイル保存
		 */
		FILE_SAVE,
		/**
		 * フォルダ選択
		 */
		DIR_SELECT
	}

	//--------------------------------------------------------------------------
	// 定数
	//--------------------------------------------------------------------------
	private final int PREVIEW_WIDTH = 150;
	/**
	 * Size of the box that previews are decoded toward and then scaled to fit, keeping the aspect
	 * ratio.
	 */
	private final int PREVIEW_HEIGHT = 150;

	//--------------------------------------------------------------------------
	// フィールド定義
	//--------------------------------------------------------------------------
	private Context _parent = null;
	/**
	 * Stays FILE_SELECT until setSelectMode is called; the constructor already hides the file-name
	 * area and add-folder button as that mode requires.
	 */
	private SELECT_MODE _selectMode = SELECT_MODE.FILE_SELECT;


	/**
	 * ExecutorService
	 */
	private final ExecutorService _bmpExecutor = Executors.newCachedThreadPool();

	//--------------------------------------------------------------------------
	// オブジェクト参照
	//--------------------------------------------------------------------------
	List<SelectorData> _listData;

	// リスト部分
	private final ListView _listView;
	// ダイアログのタイトル
	private final TextView _textDialogTitle;
	// 選択されたリストのタイトル
	private final TextView _textTitle;
	// 選択されたリストのInfo
	private final TextView _textInfo1;
	private final TextView _textInfo2;
	private final TextView _textInfo3;
	// パス
	private final TextView _textPath;
	private final LinearLayout _layoutPath;
	// ファイル名指定エリア
	private final LinearLayout _layoutFileName;
	private final EditText _textInput;
	// フォルダ－追加ボタン
	private final ImageButton _btnFolderAdd;
	// ファイル情報エリア（タイトルら）
	private final LinearLayout _layoutInfo;
	// ボタン
	private final Button _btnOk;
	private final Button _btnCancel;
	private final ImageButton _btnUp;
	private final ImageButton _btnDrive;
	private final ImageButton _btnShowHideFileInfo;

	//--------------------------------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------------------------------
	/**
	 * Construction of SelectorDialog.
	 *
	 * @param context
	 *            コンテキスト
	 */
	public SelectorDialog(final Context context) {
		super(context);
		// 親のコンテキスト
		_parent = context;

		// requestWindowFeature must come before setContentView, which Android enforces by throwing
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The keyboard starts hidden; setSelectMode switches it to visible for FILE_SAVE.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The context is cast to Activity here, so passing any other kind of Context throws
		// ClassCastException.
		Display display = ((Activity) _parent).getWindowManager().getDefaultDisplay();
		int display_width = display.getWidth();
		int display_height = display.getHeight();
		boolean isTablet = CommonUtil.isTablet(_parent);
		if (!isTablet) {
			if (display_width > display_height){
				// タブレット以外で横長の画面の場合
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		}
	
		// リスト
		_listData = new ArrayList<SelectorData>();

		// View修飾
		setContentView(R.layout.selector);
		// findViewById only finds these views after setContentView, so every lookup below depends
		// on that call coming first.
		_listView = (ListView) findViewById(R.id.se_listContent);

		// ダイアログのTitle
		_textDialogTitle = (TextView) findViewById(R.id.se_textDialogTitle);
		// Infoの設定
		_textTitle = (TextView) findViewById(R.id.se_textTitle);
		// The title is INVISIBLE and keeps its space, while the info lines and path are GONE; each
		// becomes visible only through its setSelected or setCurrentPath setter.
		_textTitle.setVisibility(View.INVISIBLE);
		_textInfo1 = (TextView) findViewById(R.id.se_textInfo1);
		_textInfo1.setVisibility(View.GONE);
		_textInfo2 = (TextView) findViewById(R.id.se_textInfo2);
		_textInfo2.setVisibility(View.GONE);
		_textInfo3 = (TextView) findViewById(R.id.se_textInfo3);
		_textInfo3.setVisibility(View.GONE);
		_textPath = (TextView) findViewById(R.id.se_textPath);
		_textPath.setVisibility(View.GONE);
		_layoutPath = (LinearLayout) findViewById(R.id.se_layoutPath);
		_layoutFileName = (LinearLayout) findViewById(R.id.se_layoutFileName);
		_layoutFileName.setVisibility(View.GONE);
		_textInput = (EditText) findViewById(R.id.se_editText);
		_btnFolderAdd = (ImageButton) findViewById(R.id.se_btnAdd);
		_btnFolderAdd.setVisibility(View.GONE);
		_layoutInfo = (LinearLayout) findViewById(R.id.se_layoutFileInfo);
		// Button
		_btnOk = (Button) findViewById(R.id.se_btnOk);
		_btnCancel = (Button) findViewById(R.id.se_btnCancel);
		_btnUp = (ImageButton) findViewById(R.id.se_btnUp);
		// Up and drive stay hidden until setCurrentPath shows them.
		_btnUp.setVisibility(View.GONE);
		_btnDrive = (ImageButton) findViewById(R.id.se_btnDrive);
		_btnDrive.setVisibility(View.GONE);
		_btnShowHideFileInfo = (ImageButton) findViewById(R.id.se_btnDetail);

	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// Dialog calls onCreate when it is first shown, so the click listeners are attached only
		// from then on.
		super.onCreate(savedInstanceState);
		MyLog.d(new Throwable(), "onCreate");
		
		// イベント登録
		_btnOk.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onClickOk();
			}
		});
		_btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onClickCancel();
			}
		});
		_btnUp.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onClickUp();
			}
		});
		_btnDrive.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onClickDrive();
			}
		});
		_btnFolderAdd.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onClickAddFolder();
			}
		});
		_btnShowHideFileInfo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onClickShowHideFileInfo();
			}
		});

	}

	//--------------------------------------------------------------------------
	// メソッド
	//--------------------------------------------------------------------------
	/**
	 * ダイアログのタイトルを設定
	 *
	 * @param resId
	 *            リソースID
	 */
	public void setTitle(int resId) {
		// Guards against the title view being missing from the inflated layout.
		if (_textDialogTitle != null) {
			_textDialogTitle.setText(resId);
		}
	}

	/**
	 * OKボタンの表示名を設定する。
	 *
	 * @param resId
	 *            リソースID
	 */
	public void setOkButtonResId(int resId) {
		_btnOk.setText(resId);
	}

	/**
	 * 選択モードの設定
	 *
	 * @param mode
	 *            モード
	 */
	public void setSelectMode(SELECT_MODE mode) {
		_selectMode = mode;
		// Each mode sets all four of file-name area, add-folder button, detail area and detail
		// toggle, so switching modes never leaves one from the previous mode showing.
		switch (_selectMode) {
		case FILE_SELECT:
			_layoutFileName.setVisibility(View.GONE);
			_btnFolderAdd.setVisibility(View.GONE);
			_layoutInfo.setVisibility(View.VISIBLE);
			_btnShowHideFileInfo.setVisibility(View.VISIBLE);
			break;
		case FILE_SAVE:
			_layoutFileName.setVisibility(View.VISIBLE);
			_btnFolderAdd.setVisibility(View.VISIBLE);
			_layoutInfo.setVisibility(View.GONE);
			_btnShowHideFileInfo.setVisibility(View.GONE);
			// FILE_SAVE focuses the name field and asks for the keyboard, overriding the hidden
			// state set in the constructor.
			_textInput.requestFocus();
			// ソフトウェアキーボードの表示要求
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		case DIR_SELECT:
			_layoutFileName.setVisibility(View.GONE);
			// DIR_SELECT shows add-folder but not the name field, since only a folder is picked.
			_btnFolderAdd.setVisibility(View.VISIBLE);
			_layoutInfo.setVisibility(View.GONE);
			_btnShowHideFileInfo.setVisibility(View.GONE);
			break;
		}
	}

	protected SELECT_MODE getSelectMode()
	{
		return _selectMode;
	}
	
	/**
	 * リストの初期化
	 */
	public void clearListItem() {
		// The adapter holds this same list, but nothing notifies it, so changes appear after the
		// next showList or a redraw.
		_listData.clear();
	}

	/**
	 * リストに項目を追加
	 * 
	 * @param data
	 *            追加項目
	 */
	public void addListItem(SelectorData data) {
		_listData.add(data);
	}

	/**
	 * リストに登録されている項目数を取得
	 * 
	 * @return 項目数
	 */
	public int getListSize() {
		return _listData.size();
	}

	/**
	 * リストをダイアログ表示。
	 */
	public void showList() {
		MyLog.d(new Throwable());
		// An empty list leaves the dialog unshown and only logs an error.
		if (getListSize() == 0) {
			// 表示項目なしの場合は表示しないで戻る
			MyLog.e(new Throwable(), " List size is 0");
			return;
		}
		
		// ファイル情報領域 表示・非表示は記憶していたものを引き継ぐ
		boolean isShowFileInfo = ResourceHelper.getInstance().getBooleanFromSp(R.string.key_sp_show_file_info, true);
		if (!isShowFileInfo) {
			// Only the hidden case is applied here; when the flag is true the detail area keeps
			// whatever visibility it already has, including GONE from FILE_SAVE or DIR_SELECT.
			hideFileInfo();
		}
		
		// A new adapter is built on every call, and each one creates its own thread pool for
		// thumbnails.
		SelectorAdapter adapterList = new SelectorAdapter(_parent, android.R.layout.simple_list_item_1, _listData);
		_listView.setAdapter(adapterList);

		// Repeated calls while visible only swap the adapter, refreshing the rows.
		if (!isShowing()) {
			show();
		}
		MyLog.d(new Throwable());
	}

	/**
	 * リストを選択状態するアイテムを設定。
	 * 
	 * @param position
	 *            設定する位置
	 * @param isSelected
	 *            選択状態の表示
	 */
	public void setSelection(int position, boolean isSelected) {
		// Scrolls the list so the row is at the top; the selected flag goes on the ListView
		// itself, not on a row or item.
		_listView.setSelection(position);
		_listView.setSelected(isSelected);
	}

	/**
	 * リストを選択状態するアイテムを設定。
	 * 
	 * @param position
	 *            設定する位置
	 * @param isSelected
	 *            選択状態の表示
	 */
	public void setHighlight(int position, boolean isSelected) {
		// For three items and position 1, items 0 and 2 are cleared and item 1 gets isSelected, so
		// at most one item stays highlighted.
		for (int i = 0; i < _listData.size(); i++) {
			SelectorData sd = _listData.get(i);
			if (position == i) {
				sd.setSelected(isSelected);
			} else {
				sd.setSelected(false);
			}
		}
		// An out-of-range position passes the loop, which clears every item, and then throws
		// IndexOutOfBoundsException here.
		_listData.get(position).setSelected(isSelected);
		// invalidateViews makes the list call getView again, which is where the adapter applies
		// the selected background.
		_listView.invalidateViews();
	}
	
	/**
	 * リストアイテム選択時のリスナーを設定。
	 * 
	 * @param listener
	 *            リナースタブのリスナー
	 */
	public void setListOnItemClickListener(AdapterView.OnItemClickListener listener) {
		_listView.setOnItemClickListener(listener);
	}

	public void setListOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		_listView.setOnItemLongClickListener(listener);
	}
	
	//--------------------------------------------------------------------------
	// イベントタブルの実処理
	//--------------------------------------------------------------------------
	/**
	 * OKボタンがクリックされた。
	 */
	protected void onClickOk() {
		MyLog.i(new Throwable(), "OK");
	}

	/**
	 * キャンセルボタンがクリックされた。
	 */
	protected void onClickCancel() {
		MyLog.i(new Throwable(), "Cancel");
		// cancel() dismisses the dialog and fires any cancel listener.
		cancel();
	}

	/**
	 * ソートボタンがクリックされた。
	 */
	protected void onClickSort() {
		MyLog.i(new Throwable(), "Sort");
	}

	/**
	 * アップボタンがクリックされた。
	 */
	protected void onClickUp() {
		MyLog.i(new Throwable(), "Up");
	}

	/**
	 * ドライブボタンがクリックされた。
	 */
	protected void onClickDrive() {
		MyLog.i(new Throwable(), "Drive");
	}

	/**
	 * フォルダ追加ボタンがクリックされた。
	 */
	protected void onClickAddFolder() {
		MyLog.i(new Throwable(), "Add");
	}

	/**
	 * 情報 表示・非表示ボタンがクリックされた。
	 */
	protected void onClickShowHideFileInfo() {
		// The current visibility decides the toggle, and each branch also saves the new state.
		if (_layoutInfo.getVisibility() == View.VISIBLE) {
			hideFileInfo();
		} else {
			showFileInfo();
		}
	}

	/**
	 * 情報 非表示に
	 */
	public void hideFileInfo() {
		_layoutInfo.setVisibility(View.GONE);
		// The down arrow marks the area as collapsed; showFileInfo sets the up arrow.
		_btnShowHideFileInfo.setImageResource(R.drawable.btn_arrow_down);
		
		// 状態を保存
		ResourceHelper helper = ResourceHelper.getInstance();
		// Saving false here makes the next showList start with the area hidden.
		helper.putToSp(R.string.key_sp_show_file_info, false);
		helper.commitSp();
		
	}

	/**
	 * 情報 表示に
	 */
	private void showFileInfo() {
		_layoutInfo.setVisibility(View.VISIBLE);
		_btnShowHideFileInfo.setImageResource(R.drawable.btn_arrow_up);

		// 状態を保存
		ResourceHelper helper = ResourceHelper.getInstance();
		helper.putToSp(R.string.key_sp_show_file_info, true);
		helper.commitSp();
	}

	
	/**
	 * 選択中の画像をImageViewに設定
	 * 
	 * @param inputStream  画像の入力ストリーム
	 */
	public void setSelectedImage(final InputStream inputStream) {
		// From API 11 the stream is decoded on this dialog's pool thread, and onPostExecute hands
		// the result over on the main thread.
		if ( Build.VERSION.SDK_INT >= 11){
			new AsyncTask<Void,Void,Bitmap>(){
				@Override
				protected Bitmap doInBackground(Void... params) {
					// The stream is read on the pool thread, so the caller must not reuse or close
					// it until decoding ends.
					return BitmapHelper.getBitmap(inputStream, PREVIEW_WIDTH, PREVIEW_HEIGHT, BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS);
				}
				@Override
				protected void onPostExecute(Bitmap result) {
					// A null or recycled decode result leaves the current preview unchanged.
					// setSelectedImage(Bitmap) recycles the result itself once it has a scaled copy,
					// and shows the result itself when it already fits the box.
					if (result == null || result.isRecycled()) return;
					setSelectedImage(result);
				}
			}.executeOnExecutor(_bmpExecutor);
		} else {
			// Older devices decode on the calling thread with the HEIGHT compression type rather
			// than LOW_COMPRESS.
			Bitmap tmp = BitmapHelper.getBitmap(inputStream, PREVIEW_WIDTH, PREVIEW_HEIGHT, BitmapHelper.COMPRESS_TYPE.HEIGHT);
			if (tmp == null || tmp.isRecycled()) return;
			setSelectedImage(tmp);
		}
		
	}

	/**
	 * 選択中の画像をImageViewに設定
	 * 
	 * @param pathName  画像ファイルまでのフルパス
	 */
	public void setSelectedImage(final String pathName) {
		
			// Decoding runs on the calling thread; a null result reaches the Bitmap overload,
			// which hides the preview.
			setSelectedImage(BitmapHelper.getBitmap(pathName, PREVIEW_WIDTH, PREVIEW_HEIGHT, BitmapHelper.COMPRESS_TYPE.HIGH_COMPRESS));
	}
	
	/**
	 * 選択中の画像をImageViewに設定
	 * 
	 * @param resid 設定する画像リソースID
	 */
	public void setSelectedImage(Context context, int resid) {
		// リソースからBitmap化
		setSelectedImage(BitmapFactory.decodeResource(context.getResources(), resid));
	}

	/**
	 * 選択中の画像をImageViewに設定
	 * @param bitmap 設定する画像のBitmap
	 */

	public void setSelectedImage(Bitmap bitmap) {
		// Null hides the preview area, while a zero-sized bitmap below returns and leaves the
		// current preview unchanged.
		if (bitmap == null) {
			MyLog.e(new Throwable(), "bitmap is null");
			hideImageView();
			return;
		}
		
		final Bitmap resized;
		int nWidth = bitmap.getWidth();
		int nHeight = bitmap.getHeight();
		if ((nWidth == 0) || (nHeight == 0)) {
			MyLog.e(new Throwable(),
					"Invalid image size ( nWidth = " + nWidth + ", nHeight = " + nHeight);
			return;
		}
		
		// The smaller of the two ratios fits the image inside the box: a 300-by-200 bitmap gives
		// min(0.5, 0.75) = 0.5, or 150 by 100, and a 100-by-50 one gives min(1.5, 3.0) = 1.5,
		// which scales it up to 150 by 75.
		float scale = Math.min((float) PREVIEW_WIDTH / (float) nWidth,
				(float) PREVIEW_HEIGHT / (float) nHeight);

		Matrix matrix = new Matrix();
		// Pivot (0,0) matches the crop origin passed to createBitmap, so the scale covers the
		// whole source.
		matrix.postScale(scale, scale, 0, 0);
		try
		{
			// Bitmapの画像のサイズ変更
			resized = Bitmap.createBitmap(bitmap, 0, 0, nWidth, nHeight, matrix, true);
			// 引数のBitmapが不要になった場合の処理
			if (resized != bitmap && bitmap != null && !bitmap.isRecycled() ){
				// The source is recycled only when createBitmap returned a new bitmap, since
				// recycling a returned source would blank the preview.
				bitmap.recycle();
			}
		}
		catch (OutOfMemoryError e)
		{
			// Out of memory is reported and leaves the preview unchanged rather than crashing the
			// dialog.
			FirebaseCrash.report(e);
			MyLog.e(new Throwable(), "OutOfMemoryError occured!!!");
			return;
		} catch (Exception e){
			FirebaseCrash.report(e);
			return;
		}

		// The view update is posted to the main looper so this method may be called from a worker
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				((ImageView) findViewById(R.id.se_imgPreview)).setImageBitmap(resized);
				findViewById(R.id.se_layout_imgPreview).setVisibility(View.VISIBLE);
			}});
	}

	/**
	 * 画像表示領域を非表示にする。
	 */
	public void hideImageView() {
		// Posted like the preview update, so hiding queued after a pending show runs in call
		// order.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				findViewById(R.id.se_layout_imgPreview).setVisibility(View.GONE);
			}});
	}
	
	/**
	 * 画像表示領域を表示する。
	 */
	public void showImageView() {
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				findViewById(R.id.se_layout_imgPreview).setVisibility(View.VISIBLE);
			}});
	}

	/**
	 * ファイル詳細情報にタイトルを設定。
	 * @param context コンテキスト
	 * @param resid 設定する文字列のリソースID
	 */
	public void setSelectedTitle(Context context, int resid) {
		setSelectedTitle(context.getString(resid));
	}

	/**
	 * ファイル詳細情報にタイトルを設定。
	 * @param str 設定する文字列
	 */
	public void setSelectedTitle(String str) {
		// The title becomes visible only once text is set, since the constructor starts it
		// INVISIBLE.
		_textTitle.setText(str);
		_textTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * ファイル詳細情報に情報を設定。
	 * @param context コンテキスト
	 * @param resid 設定する文字列のリソースID
	 */
	public void setSelectedInfo1(Context context, int resid) {
		setSelectedInfo1(context.getString(resid));
	}

	/**
	 * ファイル詳細情報に情報を設定。
	 * @param str 設定する文字列
	 */
	public void setSelectedInfo1(String str) {
		_textInfo1.setText(str);
		_textInfo1.setVisibility(View.VISIBLE);
	}

	/**
	 * ファイル詳細情報に情報を設定。
	 * @param context コンテキスト
	 * @param resid 設定する文字列のリソースID
	 */
	public void setSelectedInfo2(Context context, int resid) {
		setSelectedInfo2(context.getString(resid));
	}

	/**
	 * ファイル詳細情報に情報を設定。
	 * @param str 設定する文字列
	 */
	public void setSelectedInfo2(String str) {
		_textInfo2.setText(str);
		_textInfo2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * ファイル詳細情報に情報を設定。
	 * @param context コンテキスト
	 * @param resid 設定する文字列のリソースID
	 */
	public void setSelectedInfo3(Context context, int resid) {
		setSelectedInfo3(context.getString(resid));
	}

	/**
	 * ファイル詳細情報に情報を設定。
	 * @param str 設定する文字列
	 */
	public void setSelectedInfo3(String str) {
		_textInfo3.setText(str);
		_textInfo3.setVisibility(View.VISIBLE);
	}

	/**
	 * 現在のディレクトリ情報を設定。
	 * @param name 設定するディレクトリ名
	 */
	public void setCurrentPath(String name) {
		// Setting a path is what reveals the up and drive buttons.
		_textPath.setText(name);
		_textPath.setVisibility(View.VISIBLE);
		_btnUp.setVisibility(View.VISIBLE);
		_btnDrive.setVisibility(View.VISIBLE);
	}

	/**
	 * 入力欄にテキスト設定。
	 * @param str 設定するテキスト
	 */
	public void setInputText(String str) {
		_textInput.setText(str);
	}

	/**
	 * 入力欄の設定テキストを取得
	 * @return 取得されたテキスト
	 */
	public String getInputText() {
		// Returns the typed text, or "" when nothing was typed; the hint is not included.
		return _textInput.getText().toString();
	}

	/**
	 * 入力欄の初期値/プレースホルダー を設定
	 * @param str
	 */
	public void setDefaultText(String str) {
		_textInput.setHint(str);
	}

	public String getDefaultText() {
		// If the field has no hint, getHint returns null and this throws NullPointerException.
		return _textInput.getHint().toString();
	}
	
}
