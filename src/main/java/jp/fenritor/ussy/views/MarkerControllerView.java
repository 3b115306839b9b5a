/*
 * Provides the row of editing buttons for the marker screen: init inflates the layout, finds each
 * button through the parent activity and registers this view as their click and touch handler.
 * Every tap first deselects all text, resets the editor view to NONE and calls onClickSomething,
 * then logs most taps to analytics. It then either forwards the tap to ControllerListener or
 * handles it here by opening settings, the background dialog or a list dialog. Pressing a button
 * shows a temporary hint label that is restored on release. A delete mode and a frame mode decide
 * whether touches passed to onTouchEvent delete text or place frame points.
 */
package jp.fenritor.ussy.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.SetupActivity;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.dialog.BackgroundPropertyDialog;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.FrameManager;
import jp.fenritor.ussy.managers.IconManager;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;

public class MarkerControllerView extends LinearLayout implements View.OnClickListener, View.OnTouchListener,
		DialogInterface.OnDismissListener {

	/**
	 * Implemented by the host screen; onControllerStart and onControllerEnd mark the start and end
	 * of delete mode.
	 */
	public interface ControllerListener {
		void onClickTraceButton();

		void onClickTextButton();

		void onClickImageButton();

		void onClickBackgroundImageButton();

		void onClickSaveButton();

		void onClickShareButton();

		void onClickDownloadButton();

		void onClickFilterButton();

		void onClickTrashButton();

		void onClickBalloonButton();

		void onClickTutorialButton();

		void onClickRewardButton();

		void onClickAppButton();

		void onMarkerDrawStart();

		void onMarkerDrawEnd();

		void onClickSomething();

		void onControllerStart();

		void onControllerEnd();
	}

	/**
	 * Used to inflate the layout, find views, build dialogs, read strings and launch the settings
	 * screen.
	 */
	private Activity _parent;

	private ControllerListener _listener;

	private ImageButton _btnTrace;
	private ImageButton _btnText;
	private ImageButton _btnImage;
	private ImageButton _btnBackground;
	private ImageButton _btnSave;
	private ImageButton _btnShare;
	private ImageButton _btnDownload;
	private ImageButton _btnFilter;
	private ImageButton _btnTrash;
	private ImageButton _btnBalloon;
	private ImageButton _btnTutorial;
	private ImageButton _btnReward;
	private ImageButton _btnApp;
	private ImageButton _btnSetup;
	private ImageButton _btnShowList;

	private TextView _textView;

	/**
	 * Created on the first background tap and reused, so onDismiss can match it by identity.
	 */
	BackgroundPropertyDialog _backgroundPropertyDialog;

	private TextManager _textMgr;
	private IconManager _iconMgr;
	private FrameManager _frameMgr;

	private DialogHelper _dialogHelper;

	/**
	 * While true, onTouchEvent consumes touches and routes them to text deletion.
	 */
	private boolean _isDeleteMode = false;
	/**
	 * While true and delete mode is off, touches place frame points through FrameManager.
	 */
	private boolean _isFrameMode = false;

	/**
	 * On ACTION_UP in frame mode, picks whether the lifted point becomes the end point or the
	 * start point.
	 */
	private boolean _isEndPoint = false;

	private ResourceHelper _resHelper;

	private GoogleAnalyticsHelper _gaHelper;

	public MarkerControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before any other method. Buttons are looked up with parent.findViewById, so the
	 * search covers the whole activity hierarchy, not only this view.
	 */
	public void init(Activity parent) {
		_parent = parent;

		_resHelper = ResourceHelper.getInstance();
		_dialogHelper = new DialogHelper(parent);

		_gaHelper = GoogleAnalyticsHelper.getInstance(parent);

		LayoutInflater inflater = LayoutInflater.from(parent);
		// Attaches the inflated layout to this view so the buttons exist before the lookups below.
		inflater.inflate(R.layout.marker_controller, this);

		_textMgr = TextManager.getInstance();
		_iconMgr = IconManager.getInstance();

		_frameMgr = FrameManager.getInstance(_parent);

		_btnTrace = (ImageButton) parent.findViewById(R.id.btn_marker_trace);
		_btnShare = (ImageButton) parent.findViewById(R.id.btn_marker_share);
		_btnSave = (ImageButton) parent.findViewById(R.id.btn_marker_save);
		_btnSetup = (ImageButton) parent.findViewById(R.id.btn_marker_setup);
		_btnText = (ImageButton) parent.findViewById(R.id.btn_marker_text);
		_btnDownload = (ImageButton) parent.findViewById(R.id.btn_marker_download);
		_btnImage = (ImageButton) parent.findViewById(R.id.btn_marker_image);
		_btnBalloon = (ImageButton) parent.findViewById(R.id.btn_marker_balloon);
		_btnBackground = (ImageButton) parent.findViewById(R.id.btn_marker_background);
		_btnShowList = (ImageButton) parent.findViewById(R.id.btn_marker_show_list);

		_btnFilter = (ImageButton) parent.findViewById(R.id.btn_marker_filter);
		_btnTrash = (ImageButton) parent.findViewById(R.id.btn_marker_trash);
		_btnReward = (ImageButton) parent.findViewById(R.id.btn_marker_reward);
		_btnTutorial = (ImageButton) parent.findViewById(R.id.btn_marker_tutorial);
		_btnApp = (ImageButton) parent.findViewById(R.id.btn_marker_app);

		_textView = (TextView) parent.findViewById(R.id.markerControllerTextView);

		// 日本語圏のみ表示
		if(!CommonUtil.isJapanese()) {
		    _btnApp.setVisibility(View.GONE);
		}

		// Starts with the hint label hidden and _isTemp cleared.
		setText(false, 0);

		setClickListeners();
		setOnTouchListeners();
	}

	/**
	 * onClick and the delete-mode methods call the listener without a null check, so it must be
	 * set before the first tap.
	 */
	public void setOnMarkerControllerListener(ControllerListener l) {
		_listener = l;
	}

	private void setClickListeners() {
		_btnTrace.setOnClickListener(this);
		_btnShare.setOnClickListener(this);
		_btnSave.setOnClickListener(this);
		_btnSetup.setOnClickListener(this);
		_btnText.setOnClickListener(this);
		_btnImage.setOnClickListener(this);
		_btnBalloon.setOnClickListener(this);
		_btnBackground.setOnClickListener(this);
		_btnDownload.setOnClickListener(this);
		_btnShowList.setOnClickListener(this);

		_btnFilter.setOnClickListener(this);
		_btnTrash.setOnClickListener(this);
		_btnReward.setOnClickListener(this);
		_btnTutorial.setOnClickListener(this);
		_btnApp.setOnClickListener(this);
	}

	private void setOnTouchListeners() {
		_btnTrace.setOnTouchListener(this);
		_btnShare.setOnTouchListener(this);
		_btnSave.setOnTouchListener(this);
		_btnSetup.setOnTouchListener(this);
		_btnText.setOnTouchListener(this);
		_btnImage.setOnTouchListener(this);
		_btnBalloon.setOnTouchListener(this);
		_btnBackground.setOnTouchListener(this);
		_btnDownload.setOnTouchListener(this);
		_btnShowList.setOnTouchListener(this);

		_btnFilter.setOnTouchListener(this);
		_btnTrash.setOnTouchListener(this);
		_btnReward.setOnTouchListener(this);
		_btnTutorial.setOnTouchListener(this);
		_btnApp.setOnTouchListener(this);
	}

	/**
	 * Sets a lasting label state and clears _isTemp, so a later revertText will not put back an
	 * older snapshot over it.
	 */
	public void setText(boolean isVisible, int resId) {
		_isTemp = false;
		if (isVisible) {
			_textView.setVisibility(View.VISIBLE);
			_textView.setText(resId);
		} else {
			_textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Snapshot for setTextTemp and revertText. _isTemp stays true after a revert, so a second
	 * revertText restores the same snapshot again.
	 */
	boolean _isTemp = false;
	private CharSequence _tmpStr;
	private int _tmpVisible;

	/**
	 * Saves the current visibility and text before showing the hint. If it is called twice without
	 * a revert in between, the second snapshot holds the first hint.
	 */
	public void setTextTemp(int resId) {
		_isTemp = true;
		_tmpVisible = _textView.getVisibility();
		_tmpStr = _textView.getText();
		_textView.setVisibility(View.VISIBLE);
		_textView.setText(resId);
	}

	public void revertText() {
		// Skipped if setText ran after the last setTextTemp.
		if (_isTemp) {
			_textView.setVisibility(_tmpVisible);
			_textView.setText(_tmpStr);
		}
	}

	@Override
	public void onClick(View v) {
		// Runs for every button, including entries replayed from the list dialog, before the
		// button-specific branch.
		_textMgr.deselectAllText();
        ScreenManager.getInstance().getMarkerEditorView().setEnable(MarkerEditorView2.Mode.NONE, false);
		_listener.onClickSomething();

		if (v == _btnTrace) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "trace");
			_listener.onClickTraceButton();
		}
		else if (v == _btnShare) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "share");
			_listener.onClickShareButton();
		}
		else if (v == _btnSave) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "save");
			_listener.onClickSaveButton();
		}
		else if (v == _btnSetup) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "setup");
			// Leaves delete mode first, which restores the trash background and calls
			// onControllerEnd, then opens settings.
			endAllMode();
			showSettingActivity();
		}
		else if (v == _btnText) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "text");
			// The text button opens the property dialog here and also notifies the listener.
			ScreenManager.getInstance().showTextPropertyDialog();
			_listener.onClickTextButton();
		}
		else if (v == _btnImage) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "image");
			_listener.onClickImageButton();
		}
		else if (v == _btnBalloon) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_balloon, "image");
			_listener.onClickBalloonButton();
		}
		else if (v == _btnBackground) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "background");
			// Handled locally. The listener hears of it only from onDismiss, and only if the
			// dialog reports a result.
			showBackgroundPropertyDialog();
		}
		else if (v == _btnDownload) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "download");
			_listener.onClickDownloadButton();
		}
		else if (v == _btnShowList) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "showList");
			showListDialog();
		}
		else if (v == _btnFilter) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "filter");
			_listener.onClickFilterButton();
		}
		else if (v == _btnTrash) {
			// The trash tap is the only branch without an analytics event.
			_listener.onClickTrashButton();
		}
		else if (v == _btnReward) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "reward");
			_listener.onClickRewardButton();
		}
		else if (v == _btnTutorial) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "tutorial");
			_listener.onClickTutorialButton();
		}
		else if (v == _btnApp) {
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_marker_btn_tap, "app");
			_listener.onClickAppButton();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN shows the hint for the pressed button, and UP or CANCEL restores the earlier
		// label. _btnShowList sets no hint.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v == _btnTrace) {
				setTextTemp(R.string.marker_control_dialog_trace);
			}
			else if (v == _btnShare) {
				setTextTemp(R.string.marker_control_dialog_share);
			}
			else if (v == _btnSave) {
				setTextTemp(R.string.marker_control_dialog_save);
			}
			else if (v == _btnSetup) {
				setTextTemp(R.string.marker_control_dialog_setup);
			}
			else if (v == _btnText) {
				setTextTemp(R.string.marker_control_dialog_text);
			}
			else if (v == _btnImage) {
				setTextTemp(R.string.marker_control_dialog_image);
			}
			else if (v == _btnBalloon) {
				setTextTemp(R.string.marker_control_dialog_balloon);
			}
			else if (v == _btnBackground) {
				setTextTemp(R.string.marker_control_dialog_background);
			}
			else if (v == _btnDownload) {
				setTextTemp(R.string.marker_control_dialog_download);
			}
			else if (v == _btnFilter) {
				setTextTemp(R.string.marker_control_dialog_filter);
			}
			else if (v == _btnTrash) {
				setTextTemp(R.string.marker_control_dialog_clear);
			}
			else if (v == _btnReward) {
				setTextTemp(R.string.marker_control_dialog_reward);
			}
			else if (v == _btnTutorial) {
				setTextTemp(R.string.marker_control_dialog_tutorial);
			}
			else if (v == _btnApp) {
				setTextTemp(R.string.marker_control_dialog_app);
			}
			break;

		case MotionEvent.ACTION_UP:
			revertText();
			break;

		case MotionEvent.ACTION_CANCEL:
			revertText();
			break;
		}
		// Returning false leaves the event unconsumed, so the button still handles its own press
		// and onClick still fires.
		return false;
	}

	/**
	 * Ends only delete mode. _isFrameMode is left as it is.
	 */
	private void endAllMode() {
		endDeleteMode();
	}

	public void addText() {
		endAllMode();
		// The manager returns the new text's index, which is then used to centre it.
		int index = _textMgr.addText();
		_textMgr.moveToCenter(index);
	}

	public void addIcon() {
		endAllMode();
		int index = _iconMgr.addIcon();
		_iconMgr.moveToCenter(index);
	}

	/**
	 * Ends any active mode, then highlights the trash button, shows the deleting label and calls
	 * onControllerStart.
	 */
	private void startDeleteMode() {
		endAllMode();
		_isDeleteMode = true;
		_btnTrash.setBackgroundResource(R.drawable.bg_orange01_small_repeat);
		setText(true, R.string.marker_state_deleting);

		_listener.onControllerStart();
	}

	private void endDeleteMode() {
		// The early return makes onControllerEnd fire once per delete mode, even if this method is
		// called repeatedly.
		if (!_isDeleteMode) {
			return;
		}
		_isDeleteMode = false;
		_btnTrash.setBackgroundResource(R.drawable.marker_btn_paper);
		setText(false, 0);

		_listener.onControllerEnd();
	}

	public boolean isEnable() {
		return getVisibility() == View.VISIBLE;
	}

	public void setEnable(boolean enable) {
		if (enable) {
			setVisibility(View.VISIBLE);
		} else {
			// Ending delete mode before hiding stops the hidden controller from consuming touches.
			endAllMode(); // 非表示になったら削除等のモード全て終了
			setVisibility(View.GONE);
		}
	}

	public int getButtonHeight() {
		// The setup button serves as the reference height; the value is 0 until layout has run.
		return _btnSetup.getHeight();
	}

	public boolean isDeleteMode() {
		return _isDeleteMode;
	}

	public boolean isEditing() {
		if (_isDeleteMode) {
			return true;
		}

		return false;
	}

	/**
	 * Called with touches from another view. It returns true only in delete mode. Frame mode
	 * handles the touch but still returns false, so the caller keeps processing it.
	 */
	public boolean onTouchEvent(View view, MotionEvent event, int pointId) {
		if (_isDeleteMode) {
			onTouchEventDelete(view, event, pointId);
			return true;
		}

		if (_isFrameMode) {
			onTouchEventFrame(view, event, pointId);
		}
		return false;
	}

	/**
	 * DOWN shows the target at the finger, MOVE updates both the selection and the target, and UP
	 * hides the target and deletes text at the lift point. CANCEL changes nothing, so the target
	 * stays as it was.
	 */
	private void onTouchEventDelete(View view, MotionEvent event, int pointId) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			_textMgr.showTarget(true);
			_textMgr.setTargetPos(event.getX(), event.getY(), true);
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			_textMgr.setTextSelected(event.getX(), event.getY(), true);
			_textMgr.setTargetPos(event.getX(), event.getY(), true);
			break;
		}

		case MotionEvent.ACTION_UP: {
			_textMgr.showTarget(false);

			_textMgr.deleteText(event.getX(), event.getY());
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			break;
		}
		}
	}

	/**
	 * DOWN shows the target and MOVE drags it. UP hides it and adds a start or end point at the
	 * lift position, depending on _isEndPoint.
	 */
	private void onTouchEventFrame(View view, MotionEvent event, int pointId) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			_frameMgr.showTarget(true);
			_frameMgr.setTargetPos(event.getX(), event.getY());
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			_frameMgr.setTargetPos(event.getX(), event.getY());
			break;
		}

		case MotionEvent.ACTION_UP: {
			_frameMgr.showTarget(false);

			if (_isEndPoint) {
				_frameMgr.addEndPoint(event.getX(), event.getY());
			} else {
				_frameMgr.addStartPoint(event.getX(), event.getY());
			}

			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			break;
		}
		}
	}

	private void showBackgroundPropertyDialog() {

		if(_backgroundPropertyDialog == null) {
			_backgroundPropertyDialog = new BackgroundPropertyDialog(_parent);
		}
		_backgroundPropertyDialog.show();
		// The dismiss listener is set again on each show, so onDismiss receives this dialog every
		// time.
		_backgroundPropertyDialog.setOnDismissListener(this);
	}

	private void showSettingActivity() {
		Intent intent = new Intent(_parent.getApplicationContext(), SetupActivity.class);
		// The result goes to the parent activity's onActivityResult under ACT_OPEN_SETUP_PANEL,
		// not to this view.
		_parent.startActivityForResult(intent, MainViewerActivity.ACT_OPEN_SETUP_PANEL);
	}

	public void getMarkerSettings() {
		// Reads the stored distance setting, with 100 as the default when none is saved, and
		// passes it to TextManager.
		int distance = _resHelper.getIntFromSpForSettings(R.string.key_mkr_setting_distance, 100);
		_textMgr.setDistanceOfTarget(distance);

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog == _backgroundPropertyDialog) {
			// Only the background dialog is handled, and only a true getResult triggers the
			// callback.
			if (_backgroundPropertyDialog.getResult()) {
				_listener.onClickBackgroundImageButton();
			}
		}
	}

	private void showListDialog() {
		_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "marker_control_list_dialog");

		// The labels, icons and btnList are parallel lists: row i in each describes the same
		// entry. For example, row 4 carries the clear label and the trash icon and replays a tap
		// on _btnTrash.
		List<String> strList = Arrays.asList(_parent.getString(R.string.marker_control_dialog_trace),
				_parent.getString(R.string.marker_control_dialog_text), _parent.getString(R.string.marker_control_dialog_image),
				_parent.getString(R.string.marker_control_dialog_filter), _parent.getString(R.string.marker_control_dialog_clear),
				_parent.getString(R.string.marker_control_dialog_reward), _parent.getString(R.string.marker_control_dialog_tutorial),
				_parent.getString(R.string.marker_control_dialog_setup), _parent.getString(R.string.marker_control_dialog_app));

		List<Integer> resList = Arrays.asList(R.drawable.marker_write, R.drawable.marker_text, R.drawable.marker_background,
				R.drawable.marker_filter, R.drawable.marker_trash, R.drawable.marker_reward, R.drawable.marker_tutorial,
				R.drawable.marker_config, R.drawable.marker_app);

		final View[] btnList = { _btnTrace, _btnText, _btnImage, _btnFilter, _btnTrash, _btnReward, _btnTutorial, _btnSetup, _btnApp };

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ignores any row index past the end of the button array.
				if (which < btnList.length) {
					View v = btnList[which];
					// Calling onClick directly runs the same deselect, mode reset,
					// onClickSomething and analytics steps as a real tap.
					MarkerControllerView.this.onClick(v);
				}
			}
		};

		_dialogHelper.getIconListDialogBuilder(strList, resList, null, listener).create().show();
	}

}
