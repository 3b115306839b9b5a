/*
 * Runs the editing screen's controls around one central DisplayImageView: three edge sliders, the
 * marker controller and editor panels, a hint bar, a quick-text field, a tutorial WebView and a
 * full-screen lock mode. The constructor finds every view in the parent activity, records the
 * object as the static instance, and connects the icon and text managers, whose selection
 * listeners keep at most one kind selected and open the matching editor and hint. Slider gestures
 * become zoom, scroll, text spacing and size, or icon scale and rotation changes, and both
 * managers are saved when a slider gesture ends. Controller buttons either handle share and save
 * here or are forwarded to the ScreenManagerListener given to setListener. Locking hides the
 * controls and goes full screen at full brightness, then offers to unlock when the system bars
 * come back; unlockScreen undoes each of those steps.
 */
package jp.fenritor.ussy.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.dialog.TextPropertyDialog;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerControllerView;
import jp.fenritor.ussy.views.MarkerEditorView2;
import jp.fenritor.ussy.views.MarkerEditorView2.Mode;
import jp.fenritor.ussy.views.SpotInformationView;
import jp.fenritor.ussy.views.VHTextDrawer;
import jp.fenritor.ussy.views.slider.BottomSliderView;
import jp.fenritor.ussy.views.slider.LeftSliderView;
import jp.fenritor.ussy.views.slider.RightSliderView;
import jp.fenritor.ussy.views.slider.SliderView.SliderListener;
import jp.fenritor.ussy.views.slider.SliderView.TYPE;

/**
 * 画面要素の制御をまとめるクラス
 */
public class ScreenManager {

	/** アニメーション時間 */
	private final int ANIMATION_DURATION = 100;

	/** 親アクティビティーの参照 */
	private Activity _parent;

	/** 画面の幅 */
	int _dispWidth;
	/** 画面の高さ */
	int _dispHeight;

	/** 描画領域 */
	private FrameLayout _layoutForDisplayImageView;

	/** 右スライダー */
	private RightSliderView _sliderRView;
	/** 左スライダー */
	private LeftSliderView _sliderLView;
	/** 下スライダー */
	private BottomSliderView _sliderBView;

	/** エディターでのフキダシ微調整などアイコンの追加コントローラ */
	private MarkerControllerView _controllerView = null;
	/** エディター */
	private MarkerEditorView2 _editorView = null;

	/** コントローラーの背景 */
	private View _controllerShadowView;

	/** ロックした際のメッセージを表示するテキスト */
	private TextView _extraMessageText;

	/** アイコンマネージャー */
	IconManager _iconMgr;
	/** テキストマネージャー */
	TextManager _textMgr;

	/** Google Analyticsの処理をまとめたクラス */
	GoogleAnalyticsHelper _gaHelper;

	private final boolean TUTORIAL_TEST = false;

	/** 表示用のImageView。背景・アイコン・テキストが描画される */
	private DisplayImageView _displayImageView;

	/** ヒントテキスト */
	private TextView _hintText;

	/**
	 * Assigned only through setHintLayout, so showHint and hideHint need that call to have been
	 * made first.
	 */
	private LinearLayout _hintLayout;

	/** DialogHelper */
	DialogHelper _dialogHelper;

	/** ResourceHelper */
	ResourceHelper _resHelper;

	/** 検索テキスト */
	private EditText _quickTextEdit;

	/** キーボード表示・非表示 */
	private InputMethodManager _inputMethodManager;

	/** 検索ボタン */
	private ImageButton _quickTextBtn;

	/** 検索 or テキスト */
	private ImageButton _pullDownBtn;

	/**
	 * Looked up in the constructor; showSpotInformation passes its message straight to it.
	 */
	private SpotInformationView _spotInfromationView;

	/**
	 * One dialog, created in the constructor and reused for every add and edit; each show overload
	 * sets its edit mode before showing it.
	 */
	TextPropertyDialog _textPropertyDialog;

	/** コーチマーク */
	private TextView _coachText;

	/** スクリーンマネージャーのリスナー */
	ScreenManagerListener _listener;

	/**
	 * Callbacks for actions this class does not carry out itself: most come from controller
	 * buttons, plus the quick-text field, the slider settings dialog and a failed zoom.
	 */
	public interface ScreenManagerListener {
		public void onSearch(String keyword);
		public void onShowSetupPanel();
		public void onQuickText(String textStr);
		public void onSelectImage();
		public void onGetSettingValues();
		public void onShowOpenMethodSelectDialog();
		public void onSelectBalloon();
		public void onSelectBackgroundImage();
		public void onFilter();
		public void onDownloadImage();
		public void onClear();
		public void onReward();
		/**
		 * Called after a slider zoom fails; the boolean it returns is ignored here.
		 */
		public boolean onDisplayFirstImage();//画像読み込み
	}

	/**
	 * Receives the marker controller's events, toggling touch on the image and slider visibility,
	 * and handling share, save and tutorial; the remaining buttons go to _listener.
	 */
	private MarkerControllerView.ControllerListener _markerControllerListener = new MarkerControllerView.ControllerListener() {

		// Touch on the image stays off until onControllerEnd turns it back on.
		@Override
		public void onControllerStart() {
			// DisplayImageViewについてのタッチを無効化する

			_displayImageView.setTouchEventEnable(false);
		}

		@Override
		public void onControllerEnd() {
			// スライダーを復旧させる
			showSliderTmp();
			// DisplayImageViewについてのタッチを有効化する
			_displayImageView.setTouchEventEnable(true);
		}

		// hideSliderTmp records the current slider visibility, which onMarkerDrawEnd restores
		// through showSliderTmp, so the two calls must come in pairs.
		@Override
		public void onMarkerDrawStart() {
			// スライダーを消す
			hideSliderTmp();
		}

		@Override
		public void onMarkerDrawEnd() {
			// スライダーを復旧させる
			showSliderTmp();
		}

		@Override
		public void onClickSomething() {
			// コーチを消す
			hideCoachText();
		}

		@Override
		public void onClickTraceButton() {
			// 画面ロック
			lockScreen();
		}

		// Writes the current image to a temporary PNG, shows it as a preview, and shares either
		// that file or a named copy, depending on the checkbox.
		@Override
		public void onClickShareButton() {
			// mkdir creates only the last folder of the path, so this relies on the home directory
			// already existing.
			String path = CommonUtil.getHomeDirectoryPath() + "/.tmp/";
			File file = new File(path);
			if (!file.isDirectory()) {
				file.mkdir();
			}
			final String filePath = path + Values.savedImageFileNamePrefix + ".png";
			_displayImageView.saveToFile(filePath);
			// The preview is read back from the written file, so the dialog shows exactly what
			// will be shared.
			Bitmap bitmap = BitmapHelper.getBitmap(filePath, null);
			_dialogHelper.getCheckBoxImageDialogBuilder(
					R.string.dialog_preview,//タイトル
					null,//背景画像
					bitmap,//画像
					R.string.dialog_share_with_line,//正ボタン
					R.string.dialog_share,//中立ボタン
					R.string.btn_cancel,//負ボタン
					R.string.dialog_save,//チェックボックスのテキスト
					true,
					new DialogHelper.OnCheckBoxDialogClickListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
						}

						@Override
						public void onClickPositiveButton(DialogInterface dialog,
								int which, boolean isChecked) {
							// LINEアプリで送信
							if (isChecked) {
								// A checked box keeps a timestamped copy in the saved directory
								// and shares that copy; unchecked, the temp file is shared, and
								// the next share or save overwrites it.
								String newFileName = getDefaultImageFileName();
								String savedPath = copyImage(filePath, newFileName);
								// 送信
								CommonUtil.sendImageToLine(_parent, savedPath);
							} else {
								CommonUtil.sendImageToLine(_parent, filePath);
							}
						}

						@Override
						public void onClickNegativeButton(DialogInterface dialog,
								int which, boolean isChecked) {
						}

						@Override
						public void onClickNeutralButton(DialogInterface dialog,
								int which, boolean isChecked) {
							// 画像共有
							if (isChecked) {
								String newFileName = getDefaultImageFileName();
								String savedPath = copyImage(filePath, newFileName);
								// 送信
								CommonUtil.shareImage(_parent,
										R.string.chooser_share,
										R.string.chooser_share_sub, savedPath);
							} else {
								CommonUtil.shareImage(_parent,
										R.string.chooser_share,
										R.string.chooser_share_sub, filePath);
							}
						}
					}).show();
		}

		// Like sharing, it first writes the temp PNG for the preview; the name typed into the
		// dialog decides the file the image is copied to.
		@Override
		public void onClickSaveButton() {
			String path = CommonUtil.getHomeDirectoryPath() + "/.tmp/";
			File file = new File(path);
			if (!file.isDirectory()) {
				file.mkdir();
			}
			final String filePath = path + Values.savedImageFileNamePrefix + ".png";
			_displayImageView.saveToFile(filePath);

			Bitmap preview = BitmapHelper.getBitmap(filePath, null);
			_dialogHelper.getImageEditTextDialogBuilder(
					R.string.dialog_preview,//タイトル
					null,//背景画像
					preview,//画像
					R.string.dialog_save,//正ボタン
					null,//中立ボタン
					R.string.btn_cancel,//負ボタン
					getDefaultImageFileName(),//テキスト
					new DialogHelper.OnEditTextDialogClickListener() {

						@Override
						public void onClickPositiveButton(DialogInterface dialog,
								int which, String text) {
							// An empty name shows an error toast and saves nothing; the dialog
							// closes the same way.
							if (TextUtils.isEmpty(text)) {
								Toast.makeText(_parent, R.string.toast_error_file_name_invalid, Toast.LENGTH_LONG).show();
								return ;
							}
							// The check is case-sensitive: "cat" becomes "cat.png", "cat.png"
							// stays as it is, and "cat.PNG" becomes "cat.PNG.png".
							if (!text.endsWith(".png")) {
								text += ".png";
							}

							// The path returned by copyImage is not used here; the toast is shown
							// once the copy call returns.
							copyImage(filePath, text);
							Toast.makeText(_parent, R.string.toast_saved, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onClickNegativeButton(DialogInterface dialog,
								int which, String text) {
						}

						@Override
						public void onClickNeutralButton(DialogInterface dialog,
								int which, String text) {
						}
					}
					).show();
		}

		// Builds the prefix, an underscore, a 14-digit year-to-second time stamp and ".png", so
		// names saved in different seconds differ.
		private String getDefaultImageFileName() {
			String dateStr = CommonUtil.getCurrentTimeStr("yyyyMMddHHmmss");
			String defaultFileName = Values.savedImageFileNamePrefix + "_" + dateStr + ".png";
			return defaultFileName;
		}

		// Copies the temp image into the saved directory under the given name and returns the full
		// destination path.
		private String copyImage(String srcPath, String newFileName) {
			// An empty name returns "" without touching the disk, so callers then pass an empty
			// path on.
			if (TextUtils.isEmpty(newFileName)) {
				return "";
			}
			String savePath = CommonUtil.getSavedDirectoryPath();
			File file = new File(savePath);
			if (!file.isDirectory()) {
				file.mkdir();
			}
			savePath = savePath + "/" + newFileName;
			CommonUtil.copyFile(srcPath, savePath);
			// Registered with the media store after copying, so gallery apps can see the new file.
			CommonUtil.updateMediaFile(_parent, savePath);
			return savePath;
		}

		// These buttons go straight to _listener, so setListener must have been called before the
		// controller is used.
		@Override
		public void onClickImageButton() {
			_listener.onSelectImage();
		}

		@Override
		public void onClickBalloonButton() {
			_listener.onSelectBalloon();
		}

		@Override
		public void onClickBackgroundImageButton() {
			_listener.onSelectBackgroundImage();
		}

		@Override
		public void onClickDownloadButton() {
			_listener.onDownloadImage();
		}

		@Override
		public void onClickFilterButton() {
			_listener.onFilter();
		}

		@Override
		public void onClickTrashButton() {
			_listener.onClear();
		}

		@Override
		public void onClickRewardButton() {
			_listener.onReward();
		}

		@Override
		public void onClickTextButton() {
		}

		@Override
		public void onClickTutorialButton() {
			startTutorial();
		}

		@Override
		public void onClickAppButton() {
			// Opens the store page given by the developer URL resource.
			CommonUtil.goToGooglePlay(_parent, R.string.developer_url);
		}

	};

	/**
	 * Set by each constructor call, so getInstance returns the most recently built manager, or
	 * null before the first one.
	 */
	static ScreenManager _instance;

	public static ScreenManager getInstance() {
		return _instance;
	}

	/** 表示用Viewのタッチリスナー */
	private DisplayImageView.DisplayImageViewTouchListener _imgEditViewListener = new DisplayImageView.DisplayImageViewTouchListener() {

		// Sliders are hidden for the length of a touch on the image and shown again, from their
		// settings, when it ends.
		@Override
		public void onTouchStart() {
			setAllSliderVisibility(false);
		}

		@Override
		public void onTouchEnd() {
			setAllSliderVisibility(true);
		}

		// A move is consumed while the editor panel is enabled; every other case returns false.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				if (_editorView.isEnable()) {
					return true;
				}
				break;
			default:
				break;
			}

			return false;
		}

		@Override
		public boolean onClick(MotionEvent event) {
			return false;
		}
	};

	/** 一時的に隠す前のスライダーの表示状態 */
	private Integer _tmpVisibilitySliderB = null;
	private Integer _tmpVisibilitySliderR = null;
	private Integer _tmpVisibilitySliderL = null;

	/**
	 * Saves each slider's visibility before setting it GONE; a second call before showSliderTmp
	 * would save GONE and lose the first state.
	 */
	private void hideSliderTmp() {
		_tmpVisibilitySliderB = _sliderBView.getVisibility();
		_tmpVisibilitySliderR = _sliderRView.getVisibility();
		_tmpVisibilitySliderL = _sliderLView.getVisibility();

		_sliderBView.setVisibility(View.GONE);
		_sliderRView.setVisibility(View.GONE);
		_sliderLView.setVisibility(View.GONE);
	}

	/**
	 * Puts back the visibilities saved by hideSliderTmp and clears them, so calling it without a
	 * prior hide changes nothing.
	 */
	private void showSliderTmp() {
		if (_tmpVisibilitySliderB != null) {
			_sliderBView.setVisibility(_tmpVisibilitySliderB);
		}
		if (_tmpVisibilitySliderR != null) {
			_sliderRView.setVisibility(_tmpVisibilitySliderR);
		}
		if (_tmpVisibilitySliderL != null) {
			_sliderLView.setVisibility(_tmpVisibilitySliderL);
		}
		_tmpVisibilitySliderB = null;
		_tmpVisibilitySliderR = null;
		_tmpVisibilitySliderL = null;
	}

	/**
	 * The order matters: the screen size is read before the sliders get it, and the quick-text
	 * views and helpers exist before setQuickTextFunc and setupTutorial use them.
	 */
	public ScreenManager(Activity parent, RelativeLayout layout) {
		_instance = this;

		_parent = parent;

		_iconMgr = IconManager.getInstance();
		// Each manager restores its saved state from preferences before its listener is attached.
		_iconMgr.loadFromSP(_parent);
		_iconMgr.setSelectListener(new IconManager.SelectListener() {

			// An icon selection clears slider types, so slider drags act on no icon or text until
			// the sliders are set up again.
			@Override
			public void onSelected() {
				// A selected icon takes the selection from the texts, as a selected text takes it from the icons.
				_textMgr.deselectAllText();
				_sliderRView.setType(TYPE.NONE);
				_sliderLView.setType(TYPE.NONE);
				_sliderBView.setType(TYPE.NONE);

				showEditor(Mode.ICON, true);
				showHint(R.string.hint_icon_edit);
			}

			@Override
			public void onDeselected() {
				// When a text is still selected, its editor and hint stay, so deselecting an icon
				// does not close them.
				if (_textMgr.isSelected()) {
					// テキストが選択されている場合は線を消さない

					return ;
				}

				setAllSliderVisibility(true);

				hideHint();
				hideEditor(true);
			}
		});

		_textMgr = TextManager.getInstance();
		_textMgr.loadFromSP(_parent);
		_textMgr.setSelectListener(new TextManager.SelectListener() {

			@Override
			public void onTextSelected() {
				// A selected text takes the selection from the icons.
				_iconMgr.deselectAll();
				_sliderLView.setType(TYPE.NONE);
				_sliderRView.setType(TYPE.NONE);
				_sliderBView.setType(TYPE.NONE);

				showEditor(Mode.TEXT, true);
				showHint(R.string.hint_text_edit);
			}

			@Override
			public void onTextDeselected() {
				// Same rule as for icons: a remaining icon selection keeps the editor open.
				if (_iconMgr.isSelected()) {
					// アイコンが選択されている場合は線を消さない

					return ;
				}
				setAllSliderVisibility(true);

				hideHint();
				hideEditor(true);
			}
		});

		_gaHelper = GoogleAnalyticsHelper.getInstance(_parent);
		_dialogHelper = DialogHelper.getInstance(_parent);
		_resHelper = ResourceHelper.getInstance();

		// 画面の大きさを取得する
		Display display = _parent.getWindowManager().getDefaultDisplay();
		// Point-based getSize is used where the platform check allows it; older versions use the
		// width and height getters.
		if (CommonUtil.overHoneycombMr2()) {
			Point size = new Point();
			display.getSize(size);

			_dispWidth = size.x;
			_dispHeight = size.y;
		} else {
			_dispWidth = display.getWidth();
			_dispHeight = display.getHeight();
		}

		// コントローラーの影
		_controllerShadowView = _parent.findViewById(R.id.image_shadow2);

		// ロック時のメッセージ
		_extraMessageText = (TextView) _parent.findViewById(R.id.textExtraMessage);
		// INVISIBLE rather than GONE keeps its layout space; lockScreen shows it.
		_extraMessageText.setVisibility(View.INVISIBLE);

		// 編集・表示領域
		_layoutForDisplayImageView = (FrameLayout) _parent.findViewById(R.id.layout_for_display_image_view);
		_displayImageView = (DisplayImageView) _parent.findViewById(R.id.display_image_view);
		_displayImageView.setDisplayImageViewTouchListener(_imgEditViewListener);

		// Both managers draw into the same view, which is why only one of them is selected at a
		// time.
		_iconMgr.setDisplayImageView(_displayImageView);
		_textMgr.setDisplayImageView(_displayImageView);

		// 右スライダー
		_sliderRView = (RightSliderView) _parent.findViewById(R.id.right_slider);
		// Each slider gets the full screen size, not the image view's size.
		_sliderRView.setDispHeight(_dispHeight);
		_sliderRView.setDispWidth(_dispWidth);
		_sliderRView.setHighlight(false);
		_sliderRView.setEnabled(true);
		// Each slider gets its own listener, so a long press knows which slider's setting to edit.
		_sliderRView.setListener(getSliderListener(_sliderRView));

		// 左スライダー
		_sliderLView = (LeftSliderView) _parent.findViewById(R.id.left_slider);
		_sliderLView.setDispHeight(_dispHeight);
		_sliderLView.setDispWidth(_dispWidth);
		_sliderLView.setHighlight(false);
		_sliderLView.setEnabled(true);
		_sliderLView.setListener(getSliderListener(_sliderLView));

		// 下スライダー
		_sliderBView = (BottomSliderView) _parent.findViewById(R.id.bottom_slider);
		_sliderBView.setDispHeight(_dispHeight);
		_sliderBView.setDispWidth(_dispWidth);
		_sliderBView.setHighlight(false);
		_sliderBView.setEnabled(true);
		_sliderBView.setListener(getSliderListener(_sliderBView));

		_controllerView = (MarkerControllerView) _parent.findViewById(R.id.markerControllerView);
		_controllerView.init(_parent);
		_controllerView.setOnMarkerControllerListener(_markerControllerListener);
		// Called after init and the listener, so the controller is set up before it reads its
		// settings.
		_controllerView.getMarkerSettings();

		_coachText = (TextView) _parent.findViewById(R.id.coach);
		_coachText.setVisibility(View.GONE);
		_coachText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});

		_editorView = (MarkerEditorView2) _parent.findViewById(R.id.markerEditorView);
		_editorView.init(_parent);
		// The editor starts in mode NONE, so the first showEditor with ICON or TEXT passes its
		// same-mode check.
		_editorView.setEnable(MarkerEditorView2.Mode.NONE, false);

		_pullDownBtn = (ImageButton) _parent.findViewById(R.id.btnPullDown);
		_pullDownBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_gaHelper.trackEvent(R.string.tr_cate_ui_event,
						R.string.tr_action_marker_btn_tap, "quick_select");
				showQuickTextConfigDialog();
			}
		});

		RelativeLayout titleLayout = (RelativeLayout) _parent.findViewById(R.id.layoutTitleBar);
		titleLayout.setVisibility(View.GONE);
		// The saved quick-text function defaults to search when nothing is stored.
		String quickTextFunc = _resHelper.getStringFromSp(Values.keyQuickTextFunc, Values.valSearch);
		_quickTextBtn = (ImageButton) _parent.findViewById(R.id.btnQuickText);
		_inputMethodManager = (InputMethodManager) _parent.getSystemService(Context.INPUT_METHOD_SERVICE);
		_quickTextEdit = (EditText) _parent.findViewById(R.id.searchWordEditText);
		setQuickTextFunc(quickTextFunc);

		// The tutorial panel is inflated into the layout the caller passed, not into the
		// activity's own layout lookup.
		_tutorialLayout = _parent.getLayoutInflater().inflate(R.layout.tutorial, null);
		layout.addView(_tutorialLayout);
		_tutorialView = (WebView) _tutorialLayout.findViewById(R.id.tuWevView);
		// Clearing the cache makes the tutorial page load fresh on its first open.
		_tutorialView.clearCache(true);
		// setupTutorial ends by hiding the panel, so the screen opens without it.
		setupTutorial();

		_spotInfromationView = (SpotInformationView) _parent.findViewById(R.id.spotInformationView);

		_textPropertyDialog = new TextPropertyDialog(_parent);
	}

	public void hideKeyboard() {
		_inputMethodManager.hideSoftInputFromWindow(
				_quickTextEdit.getWindowToken(), 0);
	}

	public void showCoachText(int textId) {
		_coachText.setText(textId);
		_coachText.setVisibility(View.VISIBLE);
	}

	public void hideCoachText() {
		_coachText.setVisibility(View.GONE);
	}

	private static View _tutorialLayout;
	private static ProgressBar _progressBarTutorial;
	private static WebView _tutorialView;

	/**
	 * Wires the close and three position buttons, hides the panel, and routes every link in the
	 * page to an outside app.
	 */
	private void setupTutorial() {
		ImageButton closeBtn = (ImageButton) _tutorialLayout
				.findViewById(R.id.tuBtnClose);
		closeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				endTutorial();
			}
		});

		ImageButton posFullBtn = (ImageButton) _tutorialLayout
				.findViewById(R.id.tuBtnWindowF);
		posFullBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					// Pins the panel to the top edge at full height.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _tutorialLayout.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
					_tutorialLayout.setLayoutParams(layoutParams);
			}
		});

		ImageButton posBottomBtn = (ImageButton) _tutorialLayout
				.findViewById(R.id.tuBtnWindowB);
		posBottomBtn.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// removeRule exists only from API 17, so older versions build new params, which
				// drops the rules already set.
				if (CommonUtil.overJbMr1()) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _tutorialLayout.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
					// Half the screen height, e.g. 1920 gives 960; a height of 0 or 1 gives 0 and
					// leaves the layout unchanged.
					layoutParams.height = _dispHeight / 2;
					if (layoutParams.height <= 0) {
						return ;
					}
					_tutorialLayout.setLayoutParams(layoutParams);
				} else {
					// New params start with no rules, so the old alignment is gone without
					// removeRule.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutParams.height = _dispHeight / 2;
					if (layoutParams.height <= 0) {
						return ;
					}
					_tutorialLayout.setLayoutParams(layoutParams);
				}
			}
		});

		ImageButton posTopBtn = (ImageButton) _tutorialLayout
				.findViewById(R.id.tuBtnWindowT);
		posTopBtn.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (CommonUtil.overJbMr1()) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _tutorialLayout.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layoutParams
							.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					// Same halving as the bottom button, with the top rule in place of the bottom
					// one.
					layoutParams.height = _dispHeight / 2;
					if (layoutParams.height <= 0) {
						return ;
					}
					_tutorialLayout.setLayoutParams(layoutParams);
				} else {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layoutParams.height = _dispHeight / 2;
					if (layoutParams.height <= 0) {
						return ;
					}
					_tutorialLayout.setLayoutParams(layoutParams);
				}
			}
		});

		// Hidden before the progress bar and client are set; _isTutorial ends false.
		endTutorial();

		_progressBarTutorial = (ProgressBar) _tutorialLayout
				.findViewById(R.id.tuProgressBar);
		_progressBarTutorial.setVisibility(View.INVISIBLE);

		_tutorialView.setWebViewClient(new WebViewClient() {

			// Any link clicked in the page opens through an ACTION_VIEW intent; returning true
			// keeps the WebView on its current page.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				_parent.startActivity(intent);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The spinner shows while a page loads and is hidden again in onPageFinished.
				_progressBarTutorial.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				_progressBarTutorial.setVisibility(View.INVISIBLE);
			}
		});

		// JavaScript is on for every page loaded in the tutorial view.
		_tutorialView.getSettings().setJavaScriptEnabled(true);
	}

	public void startTutorial() {
		_gaHelper.trackEvent(R.string.tr_cate_ui_event,
				R.string.tr_action_show_dialog, "tutorial_select");
		startBrowser(_parent.getString(R.string.tutorial_url));
	}

	public void backTutorial() {
		if (_tutorialView.canGoBack()) {
			_tutorialView.goBack();
		} else {
			endBrowser();
		}
	}

	public void endTutorial() {
		endBrowser();
	}

	/**
	 * Loads the URL only if nothing is loaded or the current page lies outside it, so reopening
	 * keeps the page the user was on.
	 */
	private void startBrowser(String defaultUrl) {
		// 読み込み済みでなければ読み込む
		if (_tutorialView.getUrl() == null
				|| !_tutorialView.getUrl().startsWith(defaultUrl)) {
			_tutorialView.loadUrl(defaultUrl); // 初回のURL
		}

		_tutorialLayout.setVisibility(View.VISIBLE);
		// bringToFront keeps the panel above the views added before it in the parent layout.
		_tutorialLayout.bringToFront();
		_isTutorial = true;
	}

	/**
	 * Hides instead of destroying, so the WebView keeps its page and history for the next open.
	 */
	private void endBrowser() {
		_tutorialLayout.setVisibility(View.INVISIBLE);
		_isTutorial = false;
	}

	/**
	 * チュートリアルを表示中かどうか
	 */
	boolean _isTutorial = false;

	/**
	 * True only when both the flag and the view's visibility agree.
	 */
	public boolean isTutorial() {
		return _isTutorial && _tutorialView.getVisibility() == View.VISIBLE;
	}

	public  void showSpotInformation(String message) {
		_spotInfromationView.showInfromation(message);
	}

	/**
	 * Does nothing until all three sliders exist, then reapplies each slider's type and visibility
	 * from settings.
	 */
	private void setAllSliderVisibility(boolean visible) {
		if (_sliderBView == null || _sliderLView == null || _sliderRView == null) {
			return ;
		}

		// Defaults when unset: bottom flips, right scrolls, left zooms.
		String b = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_slider_b,
				_parent.getString(R.string.val_slider_flip));
		String r = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_slider_r,
				_parent.getString(R.string.val_slider_scroll));
		String l = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_slider_l,
				_parent.getString(R.string.val_slider_zoom));

		String slider_flag = "";
		if (visible) {
			slider_flag = _parent.getString(R.string.val_visible);
		} else {
			slider_flag = _parent.getString(R.string.val_invisible);
		}

		// Shown again, each slider takes its own display setting.
		setupSliderBView(b, visible ? _resHelper.getStringFromSpForSettings(R.string.key_setup_slider_b_display, slider_flag) : slider_flag);
		setupSliderRView(r, visible ? _resHelper.getStringFromSpForSettings(R.string.key_setup_slider_r_display, slider_flag) : slider_flag);
		setupSliderLView(l, visible ? _resHelper.getStringFromSpForSettings(R.string.key_setup_slider_l_display, slider_flag) : slider_flag);
	}

	/**
	 * スライダーのイベントリスナー
	 */
	private SliderListener getSliderListener(final View targetSlider) {
		return new SliderListener() {
			@Override
			public boolean onZoom(float scale) {
				// Zooms about the screen centre, e.g. 1080 by 1920 gives 540, 960; a false result
				// means the zoom failed, which this treats as out of memory.
				if (!_displayImageView.zoomAt(scale, _dispWidth / 2, _dispHeight / 2, false)) {
					if (_listener != null) {
						_listener.onDisplayFirstImage();
					}
					Toast.makeText(_parent, R.string.toast_error_memory, Toast.LENGTH_LONG).show();
					return false;
				}
				return true;
			}

			@Override
			public boolean onTextHorizontalSpacing(float diff) {
				VHTextDrawer textDrawer = _textMgr.getSelectedText();
				if (textDrawer != null) {
					// The rate is multiplied, so steps compound: 1.0 × 1.1 × 1.1 gives 1.21.
					textDrawer.setFontSpacingRate(textDrawer.getFontSpacingRate() * diff);
					_displayImageView.invalidate();
				}
				return true;
			}

			@Override
			public boolean onTextVerticalSpacing(float diff) {
				VHTextDrawer textDrawer = _textMgr.getSelectedText();
				if (textDrawer != null) {
					// Proportional horizontal text refuses line spacing: a dialog is shown and
					// false returned, with nothing changed.
					if (textDrawer.isProportional() && !textDrawer.isVertical()) {
						// 横書きは縦間隔操作禁止
						_dialogHelper.showSimpleDialog(null, R.string.dialog_disable_proportional, R.string.btn_close);
						return false;
					}
					textDrawer.setLineSpacingRate(textDrawer.getLineSpacingRate() * diff);

					_displayImageView.invalidate();
				}
				return true;
			}

			@Override
			public boolean onTextSize(float scale) {
				VHTextDrawer textDrawer = _textMgr.getSelectedText();
				if (textDrawer != null) {
					// Size scales by multiplication too, e.g. 40 × 0.5 gives 20; with nothing
					// selected it still returns true.
					textDrawer.setFontSize(textDrawer.getFontSize() * scale);
					_displayImageView.invalidate();
				}
				return true;
			}

			@Override
			public boolean onFrameSize(int width, int height,
					float rate) {
				// The frame size result is passed back unchanged.
				return _displayImageView.editFrameSize(width, height, rate);
			}

			@Override
			public boolean onSliderFinished() {
				// Both managers are persisted each time a slider gesture ends, not on every step.
				_textMgr.save();
				_iconMgr.save();
				return true;
			}

			@Override
			public boolean onIconHScale(float scale) {
				// Scale and rotation go to the icon manager, which applies them to its selected
				// icon.
				_iconMgr.addTargetHScale(scale);
				return true;
			}

			@Override
			public boolean onIconVScale(float scale) {
				_iconMgr.addTargetVScale(scale);

				return true;
			}

			@Override
			public boolean onIconRotate(int rotation) {
				_iconMgr.addTargetRotation(rotation);
				return true;
			}

			@Override
			public boolean onLongClick() {
				showSliderDialog(targetSlider);
				return true;
			}

			@Override
			public boolean onMove(int x, int y, float ratio) {
				_displayImageView.move(x, y, ratio);
				return true;
			}
		};
	}

	/**
	 * Opens a list for choosing what the pressed slider does, stores the choice in settings and
	 * asks the listener to reload settings.
	 */
	private void showSliderDialog(final View view) {
		int[] items = { R.string.setup_slider_zoom, R.string.setup_slider_scroll, R.string.setup_slider_not_use };
		int settingStrRes = 0;
		int key = 0;
		if (view == _sliderBView) {
			// Only the bottom slider offers flip as its first item; the other two offer zoom.
			items[0] = R.string.setup_slider_flip;
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "longPressSlider b");
			key = R.string.key_setup_slider_b;
			settingStrRes = R.string.setup_slider_b;
		} else if (view == _sliderLView) {
			settingStrRes = R.string.setup_slider_l;
			key = R.string.key_setup_slider_l;
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "longPressSlider l");
		} else if (view == _sliderRView) {
			settingStrRes = R.string.setup_slider_r;
			key = R.string.key_setup_slider_r;
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "longPressSlider r");
		}
		// A final copy, so the dialog's click handler can read the chosen key.
		final int key_ = key;

		_dialogHelper.getListDialog(settingStrRes, items, new DialogInterface.OnClickListener() {
			String val = "";
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 maps to flip or zoom by slider, 1 to scroll, 2 to not-use; any other
				// index keeps the last value, "" at first.
				switch (which) {
				case 0:
					if (view == _sliderBView) {
						val = _parent.getString(R.string.val_slider_flip);
					} else {
						val = _parent.getString(R.string.val_slider_zoom);
					}

					break;
				case 1:
					val = _parent.getString(R.string.val_slider_scroll);

					break;
				case 2:
					val = _parent.getString(R.string.val_slider_not_use);

					break;
				default:
					break;
				}

				// Written and committed before onGetSettingValues, so the listener reads the new
				// value.
				_resHelper.putToSpForSettings(key_, val);
				_resHelper.commitSpForSettings();

				_listener.onGetSettingValues();
			}
		}).show();
	}

	/** 画面ロック済みか */
	public boolean isScreenLocked() {
		// The locked state is kept by DisplayImageView, not by this class.
		return _displayImageView.isLocked();
	}

	/** 現在の明るさ設定 */
	Float _currentBrightness;

	/** 画面ロック状態にする */
	public void lockScreen() {
		// Zoom is fixed first, then hint and controller are hidden, full screen starts, the image
		// locks, texts are deselected, and the editor and sliders are hidden.
		_displayImageView.setZoomRateFixed(true);

		hideHint();

		hideController(true);

		// Android OSバージョン判定

		//全画面表示にする
		if (CommonUtil.overKitkat()) {

			// Handler is created on the calling thread, so the Timer's background thread can post
			// fullScreen back to it.
			final Handler handler = new Handler();
			final Timer timer = new Timer();
			// fullScreen runs 700 ms later, while the full-screen dialog below is shown at once.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							fullScreen();
						}
					});
				}
			}, 700);
			showFullScreenDialog(R.string.dialog_full_screen);
		} else {
			// Below KitKat, the bars are not hidden; only brightness goes to full, and the message
			// is shown on screen as well.
			fullBrightness();

			showFullScreenDialog(R.string.dialog_full_screen_under_kk);
			_extraMessageText.setText(R.string.dialog_full_screen_under_kk);

		}


		
		// Shown on both paths; on the KitKat path it keeps whatever text it already had.
		_extraMessageText.setVisibility(View.VISIBLE);

		_displayImageView.lock();
		_textMgr.deselectAllText();

		_editorView.setEnable(null, false);
		// Run last, so the saved visibilities are the ones from just before the lock.
		hideSliderTmp();
	}

	/**
	 * 全画面表示にして明るさを最大にする
	 */
	private void fullScreen() {
		// Hides the navigation and status bars in immersive mode, so a swipe from the edge brings
		// them back.
		_displayImageView
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE);

		fullBrightness();

		// Keeps the screen on until unlockScreen clears the flag.
		_parent.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Handler handler = new Handler();
		// The listener is attached one second later, so visibility changes in that second do not
		// prompt an unlock.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setOnSystemUiVisibilityChangeListener();
					}
				});
			}
		}, 1000);

	}

	public void setOnSystemUiVisibilityChangeListener() {
		_displayImageView
		.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(
					int systemUiVisibility) {
				// Exact comparison with SYSTEM_UI_FLAG_VISIBLE (0): it runs only once all flags
				// are cleared, that is when the bars show again.
				if (systemUiVisibility == View.SYSTEM_UI_FLAG_VISIBLE) {
					boolean showUnlockDialog = _resHelper.getBooleanFromSp(
							R.string.key_sp_show_unlock_dialog, true);
					if (showUnlockDialog) {
						showUnlockDialog();
					} else {
						unlockScreen();
					}
				}
			}
		});
	}

	/** 画面ロック状態を解除 */
	public void unlockScreen() {
		// Controller and sliders come back first, then the image unlocks, the message hides and
		// the window flags, bars and brightness return.
		showController(true);
		showSliderTmp();

		_displayImageView.unlock();
		_extraMessageText.setVisibility(View.INVISIBLE);

		_parent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Undoes fullScreen: no more unlock question, and the bars come back.
		_displayImageView.setOnSystemUiVisibilityChangeListener(null);
		_displayImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

		restoreBrightness();

		final Handler handler = new Handler();
		final Timer timer = new Timer();
		// Zoom stays fixed for 700 ms more, posted back to the calling thread like the lock delay.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				handler.post(new Runnable() {
					@Override
					public void run() {
						_displayImageView.setZoomRateFixed(false);
					}
				});

			}
		}, 700);
	}

	/**
	 * Yes unlocks; No goes back to full screen, which re-arms the listener after a second; with
	 * the box checked, either choice stops the question.
	 */
	private void showUnlockDialog() {
		_gaHelper.trackEvent(R.string.tr_cate_ui_event,
				R.string.tr_action_show_dialog, "unlock_dialog");
		_dialogHelper.getCheckBoxDialogBuilder(
				null,
				R.string.dialog_unlock_confirm,
				R.string.dont_display_from_next,
				R.string.btn_yes,
				null,
				R.string.btn_no,
				new DialogHelper.OnCheckBoxDialogClickListener() {

					@Override
					public void onClickPositiveButton(DialogInterface dialog,
							int which, boolean isChecked) {

						unlockScreen();

						// Saved after unlocking, so later bar reveals unlock without asking.
						if (isChecked) {
							_resHelper.putToSp(
									R.string.key_sp_show_unlock_dialog, false);
							_resHelper.commitSp();
						}
					}

					@Override
					public void onClickNegativeButton(DialogInterface dialog,
							int which, boolean isChecked) {

						// fullScreen hides the bars again and sets brightness again; a brightness
						// already at 1.0 is not saved a second time.
						fullScreen();

						if (isChecked) {
							_resHelper.putToSp(
									R.string.key_sp_show_unlock_dialog, false);
							_resHelper.commitSp();
						}
					}

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					}

					@Override
					public void onClickNeutralButton(DialogInterface dialog,
							int which, boolean isChecked) {
					}
				}, false).show();
	}

	/**
	 * Saves the current value only when it is not already 1.0, e.g. 0.4 is saved and raised to
	 * 1.0, and a second call keeps 0.4 stored.
	 */
	private void fullBrightness() {
		WindowManager.LayoutParams params = _parent.getWindow().getAttributes();
		if (params.screenBrightness != 1.0f) {
			_currentBrightness = params.screenBrightness;
		}
		params.screenBrightness = 1.0f;
		_parent.getWindow().setAttributes(params);
	}

	/**
	 * Until fullBrightness has saved a value it stays null, and nothing is changed.
	 */
	private void restoreBrightness() {
		if (_currentBrightness != null) {
			WindowManager.LayoutParams params = _parent.getWindow().getAttributes();
			params.screenBrightness = _currentBrightness;
			_parent.getWindow().setAttributes(params);
		}
	}

	private void showFullScreenDialog(final int messageId) {

		// Defaults to showing; the dialog's checkbox can turn it off for good.
		boolean show = _resHelper.getBooleanFromSp(
				R.string.key_sp_show_full_screen_dialog, true);
		if (show) {
			DialogHelper.getInstance(_parent).getCheckBoxDialogBuilder(
					null,
					messageId,
					R.string.dont_display_from_next,
					R.string.btn_close,
					null,
					null,
					new DialogHelper.OnCheckBoxDialogClickListener() {

						@Override
						public void onClickPositiveButton(DialogInterface dialog,
								int which, boolean isChecked) {
							if (isChecked) {
								_resHelper.putToSp(
										R.string.key_sp_show_full_screen_dialog,
										false);
								_resHelper.commitSp();
							}
						}

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
						}

						@Override
						public void onClickNegativeButton(DialogInterface dialog,
								int which, boolean isChecked) {
						}

						@Override
						public void onClickNeutralButton(DialogInterface dialog,
								int which, boolean isChecked) {
						}
					}, false).show();
		}
	}

	public void setupSliderBView(String sliderType, String sliderVisble) {
		// Not-use hides the slider and clears its type.
		if (sliderType.equals(_parent.getString(R.string.val_slider_not_use))) {
			_sliderBView.setVisibility(View.GONE);
			_sliderBView.setType(TYPE.NONE);
		} else {
			_sliderBView.setVisibility(View.VISIBLE);

			// Only scroll sets a type here; any other used value keeps the type the bottom slider
			// already has.
			if (sliderType.equals(_parent.getString(R.string.val_slider_scroll))) {
				// 前後撫で撫で
				_sliderBView.setType(TYPE.SCROLL);
			}
		}
		// The second string decides whether the slider's track is drawn; highlight is always
		// reset.
		boolean slider_flag = sliderVisble.equals(_parent.getString(R.string.val_visible));
		_sliderBView.setSliderVisible(slider_flag);
		_sliderBView.setHighlight(false);
	}

	public void setupSliderLView(String sliderType, String sliderVisble) {
		if (sliderType.equals(_parent.getString(R.string.val_slider_not_use))) {
			_sliderLView.setVisibility(View.GONE);
			_sliderLView.setType(TYPE.NONE);
		} else {
			_sliderLView.setVisibility(View.VISIBLE);
			// ZOOM is set first, so any used value other than scroll ends up as zoom.
			_sliderLView.setType(TYPE.ZOOM);

			if (sliderType.equals(_parent.getString(R.string.val_slider_zoom))) {
				// 拡大縮小
				_sliderLView.setType(TYPE.ZOOM);
			} else if (sliderType
					.equals(_parent.getString(R.string.val_slider_scroll))) {
				// 左右撫で撫で
				_sliderLView.setType(TYPE.SCROLL);
			}
		}
		boolean slider_flag = sliderVisble.equals(_parent.getString(R.string.val_visible));
		_sliderLView.setSliderVisible(slider_flag);

		_sliderLView.setHighlight(false);
	}

	public void setupSliderRView(String sliderType, String sliderVisble) {
		if (sliderType.equals(_parent.getString(R.string.val_slider_not_use))) {
			_sliderRView.setVisibility(View.GONE);
			_sliderRView.setType(TYPE.NONE);
		} else {
			_sliderRView.setVisibility(View.VISIBLE);
			// The right slider follows the same rule as the left: default ZOOM, overridden only by
			// scroll.
			_sliderRView.setType(TYPE.ZOOM);

			if (sliderType.equals(_parent.getString(R.string.val_slider_zoom))) {
				// 拡大縮小
				_sliderRView.setType(TYPE.ZOOM);
			} else if (sliderType
					.equals(_parent.getString(R.string.val_slider_scroll))) {
				// 左右撫で撫で
				_sliderRView.setType(TYPE.SCROLL);
			}
		}

		boolean slider_flag = sliderVisble.equals(_parent
				.getString(R.string.val_visible));
		_sliderRView.setSliderVisible(slider_flag);
		_sliderRView.setHighlight(false);
	}


	/**
	 * Sets the icon to place, then lets the controller start adding it.
	 */
	public void startIconMode(String name) {
		_iconMgr.setIcon(name);
		_controllerView.addIcon();
	}

	public void setListener(ScreenManagerListener listener) {
		_listener = listener;
	}

	public void showEditor(final MarkerEditorView2.Mode mode, boolean showAnim) {
		// Asking for the mode already shown does nothing, so no second slide-in runs.
		if (_editorView.getCurrentMode() == mode) {
			// 既に表示されているので何もしない
			return ;
		}

		_editorView.setEnable(mode, true);
		if (showAnim) {
			// 下からスライドイン

			int height = _editorView.getHeight();
			MyLog.i("height = " + height);
			// Before the first layout pass the height is 0, so 100 pixels is used to still have a
			// visible slide.
			if (height == 0) {// 高さが取得できない場合の既定値
				height = 100;
			}



			// Moves from its own height below into place over 500 ms.
			TranslateAnimation anim = new TranslateAnimation(
					0, 0,
					height, 0);
			anim.setDuration(500);

			_editorView.startAnimation(anim);
		}
	}

	public void hideEditor(boolean showAnim) {
		// The slide-out runs only if the editor was enabled; the editor is set to NONE in every
		// case, right after the animation starts.
		if (_editorView.isEnable()) {
			if (showAnim) {
				// 下にスライドアウト
				MyLog.i("height = " + _editorView.getHeight());
				TranslateAnimation anim = new TranslateAnimation(
						0, 0,
						0, _editorView.getHeight());
				anim.setDuration(500);
				_editorView.startAnimation(anim);
			}
		}
		_editorView.setEnable(Mode.NONE, false);
	}

	public void showController(boolean showAnim) {
		// Enabled before the slide-in starts, which starts one button height below its place.
		_controllerView.setEnable(true);

		_controllerShadowView.setVisibility(View.VISIBLE);

		if (showAnim) {
			MyLog.i("hegiht = " + _controllerView.getHeight());
			TranslateAnimation anim = new TranslateAnimation(
					0, 0,
					_controllerView.getButtonHeight(), 0);
			anim.setDuration(500);
			_controllerView.startAnimation(anim);
		}
	}
	public void hideController(boolean showAnim) {
		// The shadow is hidden at once; the controller slides down by one button height and is
		// disabled.
		_controllerShadowView.setVisibility(View.GONE);

		if (showAnim) {
			MyLog.i("hegiht = " + _controllerView.getButtonHeight());
			TranslateAnimation anim = new TranslateAnimation(
					0, 0,
					0, _controllerView.getButtonHeight());
			anim.setDuration(500);
			_controllerView.startAnimation(anim);
		}
		_controllerView.setEnable(false);
	}

	public int getDisplayImageViewWidth() {
		return _displayImageView.getWidth();
	}
	public int getDisplayImageViewHeight() {
		return _displayImageView.getHeight();
	}
	public int getImageWidth() {
		return _displayImageView.getImageWidth();
	}
	public int getImageHeight() {
		return _displayImageView.getImageHeight();
	}

	public int getDispWidth() {
		return _dispWidth;
	}
	/**
	 * Changes only the stored value; sliders keep the size the constructor gave them.
	 */
	public void setDispWidth(int _dispWidth) {
		this._dispWidth = _dispWidth;
	}
	public int getDispHeight() {
		return _dispHeight;
	}
	public void setDispHeight(int _dispHeight) {
		this._dispHeight = _dispHeight;
	}
	public DisplayImageView getDisplayImageView() {
		return _displayImageView;
	}
	public void setDisplayImageView(DisplayImageView _displayImageView) {
		this._displayImageView = _displayImageView;
	}

	/**
	 * Tapping the hint bar hides it.
	 */
	public void setHintLayout(LinearLayout hintLayout) {
		_hintLayout = hintLayout;

		_hintLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideHint();
			}
		});
	}
	public void setHintText(TextView hintText) {
		_hintText = hintText;
	}

	public TextManager getTextMgr() {
		return _textMgr;
	}

	public IconManager getIconMgr() {
		return _iconMgr;
	}

	public BottomSliderView getSliderBView() {
		return _sliderBView;
	}

	public void setSliderBView(BottomSliderView sliderBView) {
		this._sliderBView = sliderBView;
	}

	public RightSliderView getSliderRView() {
		return _sliderRView;
	}

	public void setSliderRView(RightSliderView sliderRView) {
		this._sliderRView = sliderRView;
	}

	public LeftSliderView getSliderLView() {
		return _sliderLView;
	}

	public void setSliderLView(LeftSliderView sliderLView) {
		this._sliderLView = sliderLView;
	}

	public MarkerControllerView getMarkerControllerView() {
		return _controllerView;
	}

	public void setMarkerControllerView(MarkerControllerView controllerView) {
		this._controllerView = controllerView;
	}

	public MarkerEditorView2 getMarkerEditorView() {
		return _editorView;
	}

	public void setMarkerEditorView(MarkerEditorView2 editorView) {
		this._editorView = editorView;
	}

	public View getTutorialLayout() {
		return _tutorialLayout;
	}

	public void setTutorialLayout(View tutorialLayout) {
		_tutorialLayout = tutorialLayout;
	}

	/**
	 * ヒントを表示しているかどうか
	 */
	private boolean _isHintShown = false;

	/**
	 * The text is replaced on every call, but the slide-down from above runs only when the bar was
	 * hidden.
	 */
	public void showHint(int hintText) {
		_hintText.setText(hintText);

		if (!_isHintShown) {
			_isHintShown = true;

			// Starts one bar height above its place, e.g. a 60-pixel bar starts at -60, over
			// ANIMATION_DURATION (100 ms).
			TranslateAnimation anim = new TranslateAnimation(
					0, 0,
					-_hintLayout.getHeight(), 0);
			anim.setDuration(ANIMATION_DURATION);

			_hintLayout.startAnimation(anim);
			_hintLayout.setVisibility(View.VISIBLE);
		}


	}

	/**
	 * Animates up and sets GONE right away; the _isHintShown flag makes repeated calls do nothing.
	 */
	public void hideHint() {
		if (_isHintShown) {
			_isHintShown = false;

			TranslateAnimation anim = new TranslateAnimation(
					0, 0,
					0, -_hintLayout.getHeight());
			anim.setDuration(ANIMATION_DURATION);

			_hintLayout.startAnimation(anim);
			_hintLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Persists the icons, texts and image view settings when the activity pauses.
	 */
	public void onPause() {
		hideKeyboard();

		_iconMgr.save();
		_textMgr.save();
		_displayImageView.saveParams();
	}

	/**
	 * Empty text opens the property dialog; any other text is added directly with the saved
	 * properties, after deselecting other texts.
	 */
	public void addQuickText(String text) {
		if (TextUtils.isEmpty(text)) {
			showTextPropertyDialog();
		} else {
			// テキスト画像追加OK

			_textMgr.deselectAllText();
			_textPropertyDialog.loadProps();
			_textPropertyDialog.setEditMode(false);
			_textPropertyDialog.addText(text);
			_controllerView.addText();
		}
	}

	public void showTextPropertyDialog() {
		showTextPropertyDialog(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A text is added only when the dialog reports a result.
				if (getTextPropertyDialogResult()) {
					_controllerView.addText();
				}
			}
		});
	}

	/**
	 * Opens the dialog for a new text; the dismiss listener is set after show.
	 */
	public void showTextPropertyDialog(OnDismissListener onDismissListener) {
		_textPropertyDialog.setEditMode(false);
		_textPropertyDialog.show();
		_textPropertyDialog.setOnDismissListener(onDismissListener);
	}

	/**
	 * Edit mode for the marker at the given position.
	 */
	public void showTextPropertyDialog(int markerPos, OnDismissListener onDismissListener) {
		_textPropertyDialog.setEditMarkerPos(markerPos);
		_textPropertyDialog.setEditMode(true);
		_textPropertyDialog.show();
		_textPropertyDialog.setOnDismissListener(onDismissListener);
	}

	public TextPropertyDialog getTextPropertyDialog() {
		return _textPropertyDialog;
	}

	/**
	 * Null-safe, so it can be called before the dialog exists.
	 */
	public boolean isTextPropertyDialogShowing() {
		if (_textPropertyDialog == null) {
			return false;
		}

		return _textPropertyDialog.isShowing();
	}

	public boolean getTextPropertyDialogResult() {
		return _textPropertyDialog.getResult();
	}

	/**
	 * Any value other than the search value is treated as text mode; each call replaces both
	 * listeners and logs an analytics event, constructor call included.
	 */
	private void setQuickTextFunc(final String func) {
		if (func.equals(Values.valSearch)) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event,
					R.string.tr_action_marker_btn_tap, "quick_search");

			_quickTextBtn.setImageResource(R.drawable.btn_search);
		} else {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event,
					R.string.tr_action_marker_btn_tap, "quick_text");

			_quickTextBtn.setImageResource(R.drawable.btn_text);
		}

		// The button sends the field's text and leaves it in place.
		_quickTextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_listener != null) {
					if (func.equals(Values.valSearch)) {
						String keyword = _quickTextEdit.getText().toString();
						_listener.onSearch(keyword);
					} else {
						String str = _quickTextEdit.getText().toString();
						_listener.onQuickText(str);
					}
				}
			}
		});
		_quickTextEdit.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-down hides the keyboard, sends the text, clears the field and
				// consumes the key; other keys pass through.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER ) {
					_inputMethodManager.hideSoftInputFromWindow(
							_quickTextEdit.getWindowToken(),
							0);

					String str = _quickTextEdit.getText().toString();
					if (func.equals(Values.valSearch)) {
						_listener.onSearch(str);
					} else {
						_listener.onQuickText(str);
					}

					_quickTextEdit.setText("");

					return true;
				} else {
					return false;
				}
			}
		});
	}
	/**
	 * Lets the user switch the quick-text button between search and text.
	 */
	private void showQuickTextConfigDialog() {
		int[] items = new int[] { R.string.dialog_quick_text_search,
				R.string.dialog_quick_text_text };
		_dialogHelper
		.getListDialog(R.string.dialog_quick_text_title, items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String val = "";

						switch (which) {
						case 0:
							val = Values.valSearch;
							break;

						case 1:
							val = Values.valText;
							break;
						// An index other than 0 or 1 stores "", which setQuickTextFunc then treats
						// as text mode.
						default:
							break;
						}

						// The value is stored, applied at once, then committed.
						_resHelper.putToSp(Values.keyQuickTextFunc, val);
						setQuickTextFunc(val);
						_resHelper.commitSp();
					}
				}).show();
	}
}
