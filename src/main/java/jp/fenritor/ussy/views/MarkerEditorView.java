/*
 * Shows a floating button panel over a selected text or icon marker and applies the tapped edit
 * through the TextManager and IconManager singletons. showIfOnLine finds the marker under a point,
 * stores its index in _editMarkerPos and moves the panel there; onClick then deletes, flips or
 * reorients the item at that index and saves it. setEnable picks the text buttons or the icon
 * buttons depending on which manager reports a selection. The buttons are looked up through the
 * activity in setClickListeners, so that call must run before the panel is shown or clicked.
 */
package jp.fenritor.ussy.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.TextPropertyDialog;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.managers.IconManager;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * 文字タップ後に表示されるエディタ
 * （色の変更や文字の削除を行う）
 */
public class MarkerEditorView extends RelativeLayout implements View.OnClickListener,
        View.OnTouchListener , DialogInterface.OnDismissListener{
	public interface onMarkerControllerListener{
		void onClickMarkerEnd();
		void onClickMarkerStart();
	}

	private onMarkerControllerListener _listener;
	float _prevTouchedX = 0;
	float _prevTouchedY = 0;
	Activity _parent;
	View _editPanel;
    TextView _textView;
    ImageButton _btnDelete;
    ImageButton _btnProp;
    ImageButton _btnTextVH;
    ImageButton _btnRotate;
    ImageButton _btnHReverse;
    ImageButton _btnVReverse;
    ImageButton _btnClose;
    TextPropertyDialog _textPropertyDialog;

    /**
     * Both managers are shared singletons; every edit below changes their state and persists it
     * through their own save calls.
     */
    TextManager _textMgr = TextManager.getInstance();
    IconManager _iconMgr = IconManager.getInstance();
    GoogleAnalyticsHelper _gaHelper;

	public MarkerEditorView(Context context) {
		super(context);
		// The context must be an Activity, or this cast throws; the activity is needed for
		// inflating, finding the buttons and reading the display width.
		_parent = (Activity)context;
		_gaHelper = GoogleAnalyticsHelper.getInstance(context);
		_editPanel = _parent.getLayoutInflater().inflate(R.layout.marker_editor, null);
		addView(_editPanel);
		_textView = (TextView)_parent.findViewById(R.id.markerControllerTextView);
	}

	public void setOnMarkerControllerListener(onMarkerControllerListener listener){
		_listener = listener;
	}
	
	/**
	 * Finds the buttons through the activity rather than through _editPanel, so they resolve only
	 * once this view is in the activity's view hierarchy; until then the button fields stay null
	 * and setEnable or showIfOnLine would fail on them.
	 */
	public void setClickListeners(){
        _btnDelete = (ImageButton)_parent.findViewById(R.id.btn_marker_edit_delete);
        _btnProp = (ImageButton)_parent.findViewById(R.id.btn_marker_edit_prop);
        _btnTextVH= (ImageButton)_parent.findViewById(R.id.btn_marker_text_vh);
        _btnRotate= (ImageButton)_parent.findViewById(R.id.btn_marker_rotate);
        _btnHReverse = (ImageButton)_parent.findViewById(R.id.btn_marker_h_reverse);
        _btnVReverse = (ImageButton)_parent.findViewById(R.id.btn_marker_v_reverse);
        _btnClose= (ImageButton)_parent.findViewById(R.id.btn_marker_close);
        _btnDelete.setOnClickListener(this);
        _btnProp.setOnClickListener(this);
        _btnTextVH.setOnClickListener(this);
        _btnRotate.setOnClickListener(this);
        _btnHReverse.setOnClickListener(this);
        _btnVReverse.setOnClickListener(this);
        _btnClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == _btnDelete){
    		_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_tap_marker_edit_btn, "delete");
    		MyLog.d(new Throwable(), "Delete");
    		
    		// Text is checked before icons, so when both managers report a selection only the text
    		// at _editMarkerPos is deleted.
    		if(_textMgr.isSelected()){
	    		_textMgr.deleteText(_editMarkerPos);
	    		_textMgr.saveLines(_parent, true);
    		}else if(_iconMgr.isSelected()){
    			_iconMgr.delete(_editMarkerPos);
    			_iconMgr.save();
    		}
    		// After deleting, the panel is hidden and all text is deselected, whichever kind of
    		// marker was removed.
    		setEnable(false);
    		TextManager.getInstance().deselectAllText();
		}else if( v == _btnProp){
    		_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_tap_marker_edit_btn, "color");
    		MyLog.d(new Throwable(), "Color");
    		showNotePropertyDialog();
    		// The panel is hidden as soon as the property dialog opens; onDismiss may call
    		// setEnable(false) again when the dialog closes.
    		setEnable(false);
    		TextManager.getInstance().deselectAllText();
		}else if( v == _btnTextVH){
			// Toggles the orientation of the text at _editMarkerPos and saves all lines right
			// away.
			boolean is_vertical = _textMgr.isVertical(_editMarkerPos);
			_textMgr.setIsVerticalAt(_editMarkerPos, !is_vertical);
    		_textMgr.saveLines(_parent, true);
		}else if( v == _btnRotate){
			
			// Each tap adds 180 degrees to the selected icon's rotation, so two taps add a full
			// 360.
			_iconMgr.addTargetRotation(180);
			_iconMgr.save();
			
		}else if( v == _btnVReverse){
			
			float cur_scale = _iconMgr.getTargetVScale();
			// Negating the scale mirrors the icon: a scale of 1.0 becomes -1.0, and a second tap
			// restores 1.0.
			_iconMgr.setTargetVScale(-cur_scale);
			_iconMgr.save();
			
		}else if( v == _btnHReverse){
			
			float cur_scale = _iconMgr.getTargetHScale();
			_iconMgr.setTargetHScale(-cur_scale);
			_iconMgr.save();
			
		}else if( v == _btnClose){
			setEnable(false);
		}
	}

	int _editMarkerPos;
	/**
	 * Returns false without moving the panel when nothing is selected or no selected-kind marker
	 * overlaps (x, y); the text lookup gets 20 and the icon lookup 0 as its third argument. The
	 * mode argument is not read here.
	 */
	public boolean showIfOnLine( int mode, float x, float y){
		int pos;
		if( _textMgr.isSelected() == true){
	    	pos = _textMgr.getOverlappedTextPos( x, y, 20);
	    	if(pos == -1){ return false;
	    	}
		}else if( _iconMgr.isSelected() == true){
	    	pos = _iconMgr.getOverlappedPos( x, y, 0);
	    	if(pos == -1){ return false;
	    	}
		}else{
			return false;
		}
		_editMarkerPos = pos;
		// The property button is reset to its text image each time the panel is placed.
		_btnProp.setImageResource(R.drawable.marker_edit_text);

		// getWidth is the panel's last measured width, so it is 0 until the panel has been laid
		// out once.
		int width = _editPanel.getWidth();

		//画面外にはみ出さないよう調整
		Display disp = _parent.getWindowManager().getDefaultDisplay();
		int dispWidth = disp.getWidth();
		MyLog.i(new Throwable(), "_dispWidth = "+dispWidth );

		// Centers the panel on x and clamps it to the screen. Example: with width 300, x 100 gives
		// -50, clamped to 0; on a 1080-wide display, x 1000 gives 850, and 850 + 300 exceeds 1080,
		// so xPos becomes 780. The width/2 step is integer division.
		float xPos = x-(width/2);
		MyLog.i(new Throwable(), "xPos ="+xPos+" width = "+width );
		if(xPos<0){
			 xPos = 0;
		}else if( xPos+width > dispWidth){
			xPos = dispWidth-width;
		}

		MyLog.i(new Throwable(), "xPos ="+xPos );

		setPos( xPos, y);

		return true;
	}

	private void setPos(float x, float y){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(lp);
        // The position is applied as left and top padding on a wrap-content layout, so the panel's
        // content is offset inside this view rather than the view itself moving.
        setPadding((int) x, (int)y, 0, 0);
        setEnable( true);
	}
	
	/**
	 * When enabling, icon selection decides the button set: icons get rotate and both reverse
	 * buttons, otherwise the property and vertical/horizontal buttons show; close is visible in
	 * both.
	 */
	public void setEnable(boolean isEnable){
		if(isEnable){
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "marker_editor");
			if(_iconMgr.isSelected()){
				_btnProp.setVisibility(View.GONE);
				_btnTextVH.setVisibility(View.GONE);
				_btnRotate.setVisibility(View.VISIBLE);
				_btnVReverse.setVisibility(View.VISIBLE);
				_btnHReverse.setVisibility(View.VISIBLE);
	    		_btnClose.setVisibility(View.VISIBLE);
			}else{
				_btnProp.setVisibility(View.VISIBLE);
				_btnTextVH.setVisibility(View.VISIBLE);
				_btnRotate.setVisibility(View.GONE);
				_btnVReverse.setVisibility(View.GONE);
				_btnHReverse.setVisibility(View.GONE);
	    		_btnClose.setVisibility(View.VISIBLE);
			}
    		this.setVisibility(View.VISIBLE);
		}else{
    		// INVISIBLE keeps the panel's layout space, and isEnable then reports false.
    		this.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isEnable(){
		if(this.getVisibility() == View.VISIBLE)
			return true;
		else
			return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch event on any view this is registered on.
		return true;
	}
	
	private void showNotePropertyDialog()
	{
		// The dialog is created lazily once and reused; its target index and edit mode are
		// refreshed before each show.
		if( _textPropertyDialog == null){
			_textPropertyDialog = new TextPropertyDialog(_parent );
		}
		_textPropertyDialog.setEditMarkerPos(_editMarkerPos);
		_textPropertyDialog.setEditMode(true);
		_textPropertyDialog.show();
		// The dismiss listener is set after show, on every call, so it stays this view.
		_textPropertyDialog.setOnDismissListener(this);
	}

	public boolean isNotePropertyDialogShowing()
	{
		if( _textPropertyDialog == null){
			return false;
		}else{
			return _textPropertyDialog.isShowing();
		}
	}
	//メモ色選択ダイアログ表示後に呼ばれる
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The editor is hidden only when the dialog reports a true result.
		if(_textPropertyDialog.getResult()){
			setEnable (false);
		}
	}
}
