/*
 * A custom RelativeLayout that inflates a bar of image-source buttons and forwards each tap to a
 * single SelectItemListener. init caches every button and separator from the inflated layout and
 * registers this view as their click handler, so onClick can dispatch by comparing the tapped view
 * with the cached fields. setMode changes which buttons are visible for the image or icon case.
 * selectTemplate and selectDownloaded highlight one of those two buttons after resetting both with
 * deselectAll.
 */
package jp.fenritor.ussy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.managers.IconManager;
import jp.fenritor.ussy.utsuserundesu.R;

// 画像選択画面
public class ImageListController extends RelativeLayout implements
        View.OnClickListener {

    IconManager _iconMgr;
    /**
     * Chooses the button set in setMode; NONE matches no case there, so visibility stays as it
     * was.
     */
    public enum Mode {
        NONE,
        IMAGE,
        ICON
    }
    GoogleAnalyticsHelper _gaHelper;
    /**
     * Last mode passed to setMode; starts as NONE, so the inflated layout's own visibility applies
     * until setMode is called.
     */
    Mode _currentMode = Mode.NONE;
    ImageButton _btnClose;
    ImageButton _btnSaved;
    ImageButton _btnDl;
    ImageButton _btnGallery;
    ImageButton _btnTemplate;
    ImageButton _btnDownloaded;
    ImageButton _btnCamera;
    ImageButton _btnNone;
    View _separator1;
    View _separator2;

    /**
     * Stays null until setOnClickItemListener is called, and onClick drops every tap while it is
     * null.
     */
    private SelectItemListener _listener;
    Context _parent;
    int _editMarkerPos;

    /**
     * One callback per button, called from onClick for the matching tapped view.
     */
    public interface SelectItemListener {
        void onClickClose();
        void onClickSaved();
        void onClickDL();
        void onClickGallery();
        void onClickTemplate();
        void onClickDownloaded();
        void onClickCamera();
        void onClickNone();
    }
    
    /**
     * The (Context, AttributeSet) constructor is what layout XML inflation uses, so this view can
     * be declared in XML; all setup happens in init.
     */
    public ImageListController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public void init(Context context) {
        _iconMgr = IconManager.getInstance();
        _parent = context;
        _gaHelper = GoogleAnalyticsHelper.getInstance(context);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children to this layout, so the
        // findViewById lookups below search this view's own children.
        View root = inflater.inflate(R.layout.image_list_controller, this);

        _btnClose = (ImageButton) root.findViewById(R.id.btn_image_list_close);
        _btnSaved = (ImageButton) root.findViewById(R.id.btn_image_list_saved);
        _btnDl = (ImageButton) root.findViewById(R.id.btn_image_list_dl);
        _btnGallery = (ImageButton) root.findViewById(R.id.btn_image_list_gallery);
        _btnTemplate = (ImageButton) root.findViewById(R.id.btn_image_list_template);
        _btnDownloaded = (ImageButton) root.findViewById(R.id.btn_image_list_downloaded);
        _btnCamera = (ImageButton) root.findViewById(R.id.btn_image_list_camera);
        _btnNone = (ImageButton) root.findViewById(R.id.btn_image_list_none);
        _separator1 = root.findViewById(R.id.separator1);
        _separator2 = root.findViewById(R.id.separator2);

        // Must run after the lookups above, because it calls setOnClickListener on each cached
        // field and a field still null would throw.
        setClickListeners();
    }

            
    /**
     * Replaces any earlier listener; passing null makes onClick ignore all taps.
     */
    public void setOnClickItemListener(SelectItemListener listener) {
        _listener = listener;
    }

    /**
     * Registers this for all eight buttons; the separators get no listener.
     */
    private void setClickListeners() {
        _btnClose.setOnClickListener(this);
        _btnDl.setOnClickListener(this);
        _btnGallery.setOnClickListener(this);
        _btnSaved.setOnClickListener(this);
        _btnTemplate.setOnClickListener(this);
        _btnDownloaded.setOnClickListener(this);
        _btnCamera.setOnClickListener(this);
        _btnNone.setOnClickListener(this);
    }
    
    /**
     * IMAGE shows every source button except Saved; ICON leaves only DL, Gallery and Template
     * visible and hides both separators. Saved is hidden in both modes, and Close is never touched
     * here.
     */
    public void setMode(Mode mode) {
        _currentMode = mode;
        switch (mode) {
        case IMAGE:
            // 保存済み以外のボタンを表示
            _btnDl.setVisibility(VISIBLE);
            _btnGallery.setVisibility(VISIBLE);
            _btnTemplate.setVisibility(VISIBLE);
            _btnDownloaded.setVisibility(VISIBLE);
            _btnSaved.setVisibility(GONE);
            _btnCamera.setVisibility(VISIBLE);
            _btnNone.setVisibility(VISIBLE);
            _separator1.setVisibility(VISIBLE);
            _separator2.setVisibility(VISIBLE);
            break;
        case ICON:
            // 一部ボタンを表示しない
            _btnDl.setVisibility(VISIBLE);
            _btnGallery.setVisibility(VISIBLE);
            _btnTemplate.setVisibility(VISIBLE);
            _btnDownloaded.setVisibility(GONE);
            _btnSaved.setVisibility(GONE);
            _btnCamera.setVisibility(GONE);
            _btnNone.setVisibility(GONE);
            _separator1.setVisibility(GONE);
            _separator2.setVisibility(GONE);
            break;
        }
    }


    @Override
    public void onClick(View v) {
        if (_listener == null)
            return;

        if (v == _btnClose) {
            _listener.onClickClose();
        } else if (v == _btnDl) {
            _listener.onClickDL();
        } else if (v == _btnGallery) {
            _listener.onClickGallery();
        } else if (v == _btnTemplate) {
            _listener.onClickTemplate();
        } else if (v == _btnDownloaded) {
            _listener.onClickDownloaded();
        } else if (v == _btnSaved) {
            _listener.onClickSaved();
        } else if (v == _btnNone) {
            _listener.onClickNone();
        } else if (v == _btnCamera) {
            _listener.onClickCamera();
        }
    }
    
    /**
     * Clears both highlights first, so at most one of Template and Downloaded is highlighted
     * afterwards.
     */
    public void selectTemplate() {
        deselectAll();
        _btnTemplate.setBackgroundResource(R.drawable.bg_orange01_small_repeat);
    }
    
    public void selectDownloaded() {
        deselectAll();
        _btnDownloaded.setBackgroundResource(R.drawable.bg_orange01_small_repeat);
    }
    
    /**
     * Resets only the Template and Downloaded backgrounds; other buttons keep their current
     * background.
     */
    public void deselectAll()  {
        _btnTemplate.setBackgroundResource(R.drawable.marker_btn_paper);
        _btnDownloaded.setBackgroundResource(R.drawable.marker_btn_paper);
    }
}
