/*
 * Panel of edit buttons for a selected text or icon marker, inflated from XML and wired up in
 * init, with ScreenManager hiding it and showing the property dialog. setEnable records a Mode,
 * reads the selected index from the matching manager into _editMarkerPos and shows the button set
 * for that mode; onClick then edits, deletes or deselects the item at that index through the
 * TextManager and IconManager singletons and saves. showIfOnLine and setSelectedPos only update
 * _editMarkerPos and do not change visibility. init must be called after construction and before
 * any other method, since every manager, helper and button field is null until then.
 */
package jp.fenritor.ussy.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.managers.IconManager;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * 文字タップ後に表示されるエディタ
 * （色の変更や文字の削除を行う）
 */
public class MarkerEditorView2 extends RelativeLayout implements View.OnClickListener,
        View.OnTouchListener {
	public interface onMarkerControllerListener{
		void onClickMarkerEnd();
		void onClickMarkerStart();
	}

	private onMarkerControllerListener _listener;
	float _prevTouchedX = 0;
	float _prevTouchedY = 0;
	Activity _parent;
    TextView _textView;
    ImageButton _btnDelete;
    ImageButton _btnProp;
    ImageButton _btnTextVH;
    ImageButton _btnRotate;
    ImageButton _btnHReverse;
    ImageButton _btnVReverse;
    ImageButton _btnClose;

    TextManager _textMgr;
    IconManager _iconMgr;
    GoogleAnalyticsHelper _gaHelper;

    /**
     * Only the XML-inflation constructor exists; the view has no content or listeners until init
     * runs.
     */
    public MarkerEditorView2(Context context, AttributeSet attr) {
    	super(context, attr);
    }

    public void init(Activity parent){
		_textMgr = TextManager.getInstance();
		_iconMgr = IconManager.getInstance();
		
		_parent = parent;
		_gaHelper = GoogleAnalyticsHelper.getInstance(_parent);
		
		// Inflating with this as the root attaches the layout's views to this view and returns
		// this view, so self is this view.
		View self = LayoutInflater.from(_parent).inflate(
				R.layout.marker_editor2, this);
		_textView = (TextView)self.findViewById(R.id.markerControllerTextView);
		// This button is found through the activity, while the others are found in this view's own
		// inflated content.
		_btnTextVH= (ImageButton)_parent.findViewById(R.id.btn_marker_text_vh);
        _btnDelete = (ImageButton)self.findViewById(R.id.btn_marker_edit_delete);
        _btnProp = (ImageButton)self.findViewById(R.id.btn_marker_edit_prop);
        _btnRotate= (ImageButton)self.findViewById(R.id.btn_marker_rotate);
        _btnHReverse = (ImageButton)self.findViewById(R.id.btn_marker_h_reverse);
        _btnVReverse = (ImageButton)self.findViewById(R.id.btn_marker_v_reverse);
        _btnClose= (ImageButton)self.findViewById(R.id.btn_marker_close);

        setClickListeners();
	}

	public void setOnMarkerControllerListener(onMarkerControllerListener listener){
		_listener = listener;
	}
	
	private void setClickListeners(){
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
    		
    		// Text takes priority: the text at _editMarkerPos is deleted, saved and deselected;
    		// otherwise the selected icon is deleted, saved and deselected.
    		if(_textMgr.isSelected()){
	    		_textMgr.deleteText(_editMarkerPos);
	    		_textMgr.saveLines(_parent, true);
	    		_textMgr.deselectAllText();
    		}else if(_iconMgr.isSelected()){
    			_iconMgr.delete(_editMarkerPos);
    			_iconMgr.save();
    			_iconMgr.deselectAll();
    		}
    		// The editor is hidden through ScreenManager after either kind of delete.
    		ScreenManager.getInstance().hideEditor(true);
    		TextManager.getInstance().deselectAllText();
		}else if( v == _btnProp){
    		_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_tap_marker_edit_btn, "prop");
    		MyLog.d(new Throwable(), "Color");
    		final ScreenManager screenManager = ScreenManager.getInstance();
    		// The property dialog is shown by ScreenManager for _editMarkerPos; on dismiss the
    		// editor is switched off with Mode.NONE only if the dialog's result is true.
    		screenManager.showTextPropertyDialog(_editMarkerPos, new DialogInterface.OnDismissListener(){@Override
				public void onDismiss(DialogInterface dialog) {
					if(screenManager.getTextPropertyDialogResult()){
						setEnable(Mode.NONE, false);
					}
				}});
    		// Text is deselected right after the dialog opens, not when it closes.
    		TextManager.getInstance().deselectAllText();
		}else if( v == _btnTextVH){
			// Flips the orientation of the text at _editMarkerPos and saves all lines at once.
			boolean is_vertical = _textMgr.isVertical(_editMarkerPos);
			_textMgr.setIsVerticalAt(_editMarkerPos, !is_vertical);
    		_textMgr.saveLines(_parent, true);
		}else if( v == _btnRotate){
			// Adds 180 degrees per tap; two taps add 360.
			_iconMgr.addTargetRotation(180);
			_iconMgr.save();
		}else if( v == _btnVReverse){
    		_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_tap_marker_edit_btn, "v_reverse");
			float cur_scale = _iconMgr.getTargetVScale();
			// Negating mirrors the icon: -1.0 becomes 1.0 on the next tap.
			_iconMgr.setTargetVScale(-cur_scale);
			_iconMgr.save();
			
		}else if( v == _btnHReverse){
    		_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_tap_marker_edit_btn, "h_reverse");
			float cur_scale = _iconMgr.getTargetHScale();
			_iconMgr.setTargetHScale(-cur_scale);
			_iconMgr.save();
			
		}else if( v == _btnClose){
    		_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_tap_marker_edit_btn, "close");
    		// Clears whichever selection exists, text first, before ScreenManager hides the
    		// editor.
    		if(_textMgr.isSelected()){
    			_textMgr.deselectAllText();
    		}else if(_iconMgr.isSelected()){
    			_iconMgr.deselectAll();
    		}
    		ScreenManager.getInstance().hideEditor(true);
		}
	}

	int _editMarkerPos;
	/**
	 * Only records the overlapped marker index and returns whether one was found; the text lookup
	 * gets 20 and the icon lookup 0 as its third argument. The mode argument is not read.
	 */
	public boolean showIfOnLine(int mode, float x, float y){
		if( _textMgr.isSelected() == true){
	    	int pos = _textMgr.getOverlappedTextPos( x, y, 20);
	    	if(pos == -1){ 
	    		return false;
	    	}else{
	    		_editMarkerPos = pos;
	    		return true;
	    	}
		}else if( _iconMgr.isSelected() == true){
	    	int pos = _iconMgr.getOverlappedPos( x, y, 0);
	    	if(pos == -1){ return false;
	    	}else{
	    		_editMarkerPos = pos;
	    		return true;
	    	}
		}
		return false;
	}
	
	public void setSelectedPos( int pos){
		_editMarkerPos = pos;
	}

	Mode _currentMode = Mode.NONE; 
	public static enum Mode {
		NONE, TEXT, ICON
	};
	
	public Mode getCurrentMode(){return _currentMode;}
	
	/**
	 * The mode is stored even when disabling. When enabling, TEXT reads the text manager's
	 * selected index and any other mode reads the icon manager's; only ICON shows the rotate and
	 * reverse buttons, while TEXT and NONE show the property and vertical/horizontal buttons.
	 */
	public void setEnable(Mode mode, boolean isEnable){
		_currentMode = mode;
		if(isEnable){
			if( mode == Mode.TEXT ){
				_editMarkerPos = _textMgr.getSelectedIndex(); 
			}else{
				_editMarkerPos = _iconMgr.getSelectedIndex(); 
			}
			_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "marker_editor");
			if( mode == Mode.ICON){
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
    		// GONE removes the editor from layout as well as from view.
    		this.setVisibility(View.GONE);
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
}
