/*
 * Manages the text overlays drawn on a picture shown in a DisplayImageView: it selects, drags,
 * pinch-resizes and re-spaces them, and stores the whole list as a JSON array under
 * key_sp_prev_texts in shared preferences. The constructor needs an Activity, because it looks up
 * the three arrow handle views in that Activity, hides them and reloads the saved texts.
 * setDisplayImageView must be called before any drawing. It hooks onDrawImage, which draws every
 * text, moves the arrows to the selected one and can also draw a pending text at a target point.
 * setText builds the pending text, and addText appends it to the list, selects it and saves. The
 * selection lives in each VHTextDrawer's own selected flag, and _moving says whether a one-finger
 * move drags the selected text.
 */
package jp.fenritor.ussy.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.VHTextDrawer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextManager implements View.OnTouchListener {

  /**
   * Fallback size that loadFromSP uses when no note text size has been stored yet.
   */
  public static float DEFAULT_TEXT_SIZE = 150;
  final int MOVE_TH = 10;
  final int MOVE_ICON_SIZE = 200;
  /**
   * Vertical gap between the target point and the pending text: drawTarget adds it to imgY and
   * setTargetPos subtracts it. At 0 neither call shifts anything.
   */
  final int DISTANCE_OF_TEXT = 0;
  /**
   * Passed to the marker editor's showIfOnLine on taps and long presses. Only setCurrentIndex
   * changes it.
   */
  private int _currentIndex = 0;
  private int _color = Color.RED;
  /**
   * Offset in the same units as touch y. When a target is used it is subtracted from the finger's
   * y, so hit tests and the target land above the finger.
   */
  private float _distanceOfTarget = 200;
  /**
   * When true, every onDrawImage also draws the pending text (_vHTextDrawar) at the target
   * position.
   */
  private boolean _showTarget = false;
  private boolean _isProportional = false;
  private int _textColor = Color.RED;
  private float _textSize = 100;
  private float _targetX;
  private float _targetY;
  /**
   * True while a one-finger ACTION_MOVE should drag the selected text. setMoveSelected and addText
   * set it, and deselectAllText and the start of a pinch clear it.
   */
  private boolean _moving;

  /**
   * Pending text built by setText. addText appends this same object to the list and leaves the
   * field pointing at it until the next setText call.
   */
  private VHTextDrawer _vHTextDrawar;
  /**
   * Replaced on every createInstance call. getInstance returns null until the first call.
   */
  private static TextManager instance;
  /**
   * Zoom seen on the last draw. moveText divides screen deltas by it, so a 30 px drag at zoom 1.5
   * moves the text 20 picture units.
   */
  private float _zoomRate;

  /**
   * The listener is called without a null check, so setSelectListener must run before any text can
   * be selected or deselected.
   */
  interface SelectListener {
    public void onTextSelected();
    public void onTextDeselected();
  }

  private SelectListener _listener;

  public void setSelectListener(SelectListener listener) {
    _listener = listener;
  }

  public static TextManager createInstance(Context context) {
    instance = new TextManager(context);
    return instance;
  }


  public static TextManager getInstance() {
    return instance;
  }

  DisplayImageView _displayImageView;

  /**
   * Also attaches this object as the touch listener of the three arrow views, so those views must
   * already have been found by the constructor.
   */
  public void setDisplayImageView(DisplayImageView displayImageView) {
    _displayImageView = displayImageView;
    _displayImageView.setDisplayImageViewListener(new DisplayImageView.DisplayImageViewListener() {
      @Override
      public void onInitializeImage(float zoomRate, int imgX, int imgY, int imageWidth, int imageHeight, int sampleSize, DisplayImageView.DisplayRegion region) {
      }

      @Override
      public void onDrawImage(Canvas canvas, Paint imgPaint, int imgX, int imgY, float zoomRate) {
        // The zoom is recorded before drawing so that moveText uses the scale of the frame the
        // user sees.
        setCurrentZoomRate(zoomRate);
        for (VHTextDrawer vhtextdrawer : _textList) {
          drawTextView(vhtextdrawer, canvas, imgPaint, imgX, imgY, zoomRate);
          // The arrows are moved on every frame because the text's screen bound changes with the
          // picture offset and the zoom.
          if (vhtextdrawer.isSelected()) {
            drawArrows(vhtextdrawer, vhtextdrawer.isVertical());
          }
        }
        if (_showTarget) {
          drawTarget(canvas, imgPaint, imgX, imgY, zoomRate);
        }
      }
    });
    _displayImageView.setDisplayImageViewTouchListener(_touchListener);
    _zoomArrow.setOnTouchListener(this);
    _horizontalArrow.setOnTouchListener(this);
    _verticalArrow.setOnTouchListener(this);
  }

  ImageView _zoomArrow;
  ImageView _horizontalArrow;
  ImageView _verticalArrow;

  /**
   * Places the arrows around the selected text's screen bound. The zoom arrow sits just above the
   * top-right corner and the vertical arrow is centred 10 px below the text. The horizontal arrow
   * is centred at the side, 10 px left of vertical text or 10 px right of horizontal text. For
   * example, with bound left 100, right 300 and a 40 px wide vertical arrow, leftMargin = 100 +
   * (200 - 40) / 2 = 180. Each placement then passes through adjustArrowMargin.
   */
  private void drawArrows(VHTextDrawer vHTextDrawer, boolean isVertical) {
    RectF bound = vHTextDrawer.getBound();

    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _zoomArrow.getLayoutParams();
    params.leftMargin = (int) bound.right;
    params.topMargin = (int) bound.top - _zoomArrow.getHeight();
    adjustArrowMargin(params, _zoomArrow, bound);
    _zoomArrow.setLayoutParams(params);

    params = (FrameLayout.LayoutParams) _verticalArrow.getLayoutParams();
    params.leftMargin = (int) bound.left + (int) (bound.right - bound.left - _verticalArrow.getWidth()) / 2;
    params.topMargin = (int) bound.bottom + 10;
    adjustArrowMargin(params, _verticalArrow, bound);
    _verticalArrow.setLayoutParams(params);

    params = (FrameLayout.LayoutParams) _horizontalArrow.getLayoutParams();
    if (isVertical) {
      params.leftMargin = (int) bound.left - _horizontalArrow.getWidth() - 10;
    } else {
      params.leftMargin = (int) bound.right + 10;
    }
    params.topMargin = (int) bound.top + (int) (bound.bottom - bound.top - _horizontalArrow.getHeight()) / 2;
    adjustArrowMargin(params, _horizontalArrow, bound);
    _horizontalArrow.setLayoutParams(params);
  }

  /**
   * Keeps an arrow on screen by moving it to the other side of the text and mirroring it. If
   * topMargin is -30, it becomes bound.bottom with scaleY -1. If it passes the display height
   * minus the arrow height, it moves above bound.top, also mirrored. The horizontal checks work
   * the same way with scaleX. onTouch reads these scale signs to flip the drag direction.
   */
  private void adjustArrowMargin(FrameLayout.LayoutParams params, View view, RectF bound) {
    if (params.topMargin < 0) {
      params.topMargin = (int) bound.bottom;
      view.setScaleY(-1);
    } else if (params.topMargin > ScreenManager.getInstance().getDispHeight() - view.getHeight()) {
      params.topMargin = (int) bound.top - view.getHeight();
      view.setScaleY(-1);
    } else {
      view.setScaleY(1);
    }


    if (params.leftMargin < 0) {
      params.leftMargin = (int) bound.right;
      view.setScaleX(-1);
    } else if (params.leftMargin > ScreenManager.getInstance().getDispWidth() - view.getWidth()) {
      params.leftMargin = (int) bound.left - view.getWidth();
      view.setScaleX(-1);
    } else {
      view.setScaleX(1);
    }
  }

  /**
   * Does nothing until setText has created a pending text. Otherwise it recomputes the text's
   * position from the target point and the current offset and zoom on every frame, then draws it.
   */
  public void drawTarget(Canvas canvas, Paint imgPaint, int imgX, int imgY, float zoomRate) {
    if (_vHTextDrawar == null){
      return;
    }
    _vHTextDrawar.setRawPosition(_targetX, _targetY, imgX, imgY + DISTANCE_OF_TEXT, zoomRate);
    drawTextView(_vHTextDrawar, canvas, imgPaint, imgX, imgY + DISTANCE_OF_TEXT, zoomRate);
  }

  /**
   * Offset and zoom are applied just before drawing, so each text follows the picture as it is
   * panned and zoomed.
   */
  private void drawTextView(VHTextDrawer vHTextDrawar, Canvas canvas, Paint imgPaint, int imgX, int imgY, float zoomRate) {
    vHTextDrawar.setOffset(imgX, imgY);
    vHTextDrawar.setZoom(zoomRate);
    vHTextDrawar.draw(canvas);
  }

  /**
   * Only builds the pending text. It is not in the list, not selectable and not saved until
   * addText is called.
   */
  public void setText(String text, String fontPath, float size, int textColor, boolean isVertical,
                      boolean isProportional, int shadowColor, int borderingColor, int newLinePos,
                      float fontSpacingRate, float lineSpacingRate) {
    _vHTextDrawar = VHTextDrawer.createInstance(_parent, fontPath, size, textColor, isVertical,
        isProportional, shadowColor, borderingColor);
    _vHTextDrawar.setText(text);
    _vHTextDrawar.setFontSize(size);
    _vHTextDrawar.setLineSpacingRate(lineSpacingRate);
    _vHTextDrawar.setFontSpacingRate(fontSpacingRate);
    _vHTextDrawar.setNewLinePos(newLinePos);
  }

  /**
   * With no pending text it returns the last index, or 0 for an empty list, and changes nothing.
   * Otherwise it appends, saves, selects and arms dragging, so the next one-finger move drags the
   * new text at once. It returns the new text's index.
   */
  public int addText() {
    if (_vHTextDrawar == null) {
      return _textList.isEmpty() ? 0 : _textList.size() - 1;
    }
    _textList.add(_vHTextDrawar);
    save();
    _vHTextDrawar.setSelected(true);
    _listener.onTextSelected();
    _moving = true;
    showArrows();
    updateDisplay();
    return _textList.size() - 1;
  }

  public int getTextNum() {
    return _textList.size();
  }

  public boolean isVertical(int index) {
    return _textList.get(index).isVertical();
  }

  /**
   * The arrows are shown again for a selected text because the vertical flag decides which arrows
   * appear and where they go.
   */
  public void setIsVerticalAt(int index, boolean isVertical) {
    _textList.get(index).setIsVertical(isVertical);
    if (_textList.get(index).isSelected()) {
      showArrows();
    }
    updateDisplay();
  }

  public void setCurrentIndex(int currenntIndex) {
    this._currentIndex = currenntIndex;
  }

  public void setCurrentZoomRate(float zoomRate) {
    _zoomRate = zoomRate;
  }

  public float getCurrentZoomRate() {
    return _zoomRate;
  }

  public void setDistanceOfTarget(float distance) {
    _distanceOfTarget = distance;
  }

  /**
   * Returns a tenth of the stored distance. The default 200 reads back as 20.
   */
  public float getDistanceOfTarget() {
    return _distanceOfTarget / 10f;
  }

  public void setTextColor(int id) {
    _textColor = id;
  }

  public int getTextColor() {
    return _textColor;
  }

  /**
   * Like the other index-checked getters below, an out-of-range index logs an analytics error
   * event and returns a fallback value instead of throwing.
   */
  public int getColorAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getColorAt", "invalid index:" + index);
      return Color.TRANSPARENT;
    }
    return _textList.get(index).getColor();
  }

  public int getTextColorAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getTextColorAt", "invalid index:" + index);
      return Color.TRANSPARENT;
    }
    return _textList.get(index).getColor();
  }

  public float getTextSize() {
    return _textSize;
  }


  public float getTextSizeAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getTextSizeAt", "invalid index:" + index);
      return 0.0f;
    }
    return _textList.get(index).getFontSize();
  }

  public String getFontPathAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getFontIdAt", "invalid index:" + index);
      return "";
    }
    return _textList.get(index).getFontPath();
  }

  /**
   * A bad index reads as vertical (true).
   */
  public Boolean getIsVerticalAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getIsVerticalAt", "invalid index:" + index);
      return true;
    }
    return _textList.get(index).isVertical();
  }

  public Integer getShadowColorAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getShadowColorAt", "invalid index:" + index);
      return Color.TRANSPARENT;
    }
    return _textList.get(index).getShadowColor();
  }

  public Integer getBorderingColorAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getBorderingColorAt", "invalid index:" + index);
      return Color.TRANSPARENT;
    }
    return _textList.get(index).getBorderingColor();
  }

  public Boolean getIsProportionalAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getProportionalAt", "invalid index:" + index);
      return true;
    }
    return _textList.get(index).isProportional();
  }

  /**
   * A bad index reads as a rate of 1.0.
   */
  public float getLineSpacingRateAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getFontSpacingRateAt", "invalid index:" + index);
      return 1.0f;
    }
    return _textList.get(index).getLineSpacingRate();
  }

  public float getFontSpacingRateAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getLineSpacingRateAt", "invalid index:" + index);
      return 1.0f;
    }
    return _textList.get(index).getFontSpacingRate();
  }

  public int getNewLinePosAt(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getNewLinePosAt", "invalid index:" + index);
      return 0;
    }
    return _textList.get(index).getNewLinePos();
  }


  /**
   * Sets the field and the key_sp_note_text_size preference, which savePropsAsDefault and
   * setDefaultProp also write, so the last writer wins.
   */
  public void setTextSize(float size) {
    _textSize = size;
    _resHelper.putToSp(R.string.key_sp_note_text_size, size);
    _resHelper.commitSp();
  }



  /**
   * Rewrites every property of an existing text in place, redraws and saves. A bad index is logged
   * and leaves the list unchanged.
   */
  public void editText(int index, String text, String fontPath, float size, int textColor, boolean isVertical,
                       boolean isProportional, int shadowColor, int borderingColor, int newLinePos, float fontSpacingRate, float lineSpacingRate) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "editNote", "invalid index:" + index);
      return;
    }
    VHTextDrawer vhTextDrawer = _textList.get(index);
    vhTextDrawer.setFontSize(size);
    vhTextDrawer.setColor(textColor);
    vhTextDrawer.setFontPath(fontPath);
    vhTextDrawer.setIsVertical(isVertical);
    vhTextDrawer.setShadowColor(shadowColor);
    vhTextDrawer.setBorderingColor(borderingColor);
    vhTextDrawer.setIsProportional(isProportional);
    vhTextDrawer.setText(text);
    vhTextDrawer.setNewLinePos(newLinePos);
    vhTextDrawer.setFontSpacingRate(fontSpacingRate);
    vhTextDrawer.setLineSpacingRate(lineSpacingRate);
    updateDisplay();
    save();
  }

  public boolean isMoving() {
    return _moving;
  }


  /**
   * Two or more pointers go to the scale detector and are consumed only while a pinch is running
   * on a selected text. With one finger, DOWN records the point, MOVE drags the selected text when
   * _moving is set, and UP saves after a drag. Whatever this switch does not consume goes on to
   * the gesture detector.
   */
  DisplayImageView.DisplayImageViewTouchListener _touchListener = new DisplayImageView.DisplayImageViewTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {

      final float x = event.getX();
      final float y = event.getY();
      try {
        if (event.getPointerCount() >= 2) {
          _scaleGestureDetector.onTouchEvent(event);
          if (_scalingFlag) {
            _moving = false;
            return true;
          } else {
            return false;
          }
        }
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            _touchedX = x;
            _touchedY = y;
            break;
          case MotionEvent.ACTION_UP:
            // Only a selected text under the finger can have been dragged.
            if (_moving) {
              save();
            }
            break;
          case MotionEvent.ACTION_MOVE:
            if (_moving) {
              // The delta is measured from the previous event, not from the touch-down point. If
              // the previous x was 100 and this one is 112, the text moves 12 screen px.
              moveText(getSelectedText(), x - _prevX, y - _prevY);
              return true;
            }
            break;
          default:
            break;
        }
      } finally {
        // This runs on every return path, including the multi-pointer one, so the next one-finger
        // delta starts from the latest point.
        _prevX = x;
        _prevY = y;
      }
      // Touches not consumed above are passed on to the gesture detector
      return _gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onTouchStart() {

    }

    @Override
    public void onTouchEnd() {

    }

    // Tapping empty space deselects all texts. Tapping a text selects the topmost one under the
    // finger, and then setMoveSelected decides whether later moves drag it.
    @Override
    public boolean onClick(MotionEvent event) {
      float x = event.getX();
      float y = event.getY();
      int pos = getOverlappedTextPos(x, y, 0);
      if (pos == -1) {
        deselectAllText();
        return false;
      }
      // A text that is already selected keeps its selection and its arrows as they are.
      if (!_textList.get(pos).isSelected()) {
        deselectAllText();
        _textList.get(pos).setSelected(true);
        _listener.onTextSelected();
        showArrows();
      }
      setMoveSelected(x, y);
      // A tap, not the lift of a drag, points the marker editor at the text under the finger.
      ScreenManager.getInstance().getMarkerEditorView().showIfOnLine(_currentIndex, x, y);
      return true;
    }
  };

  /**
   * Apart from onDoubleTap, which always consumes the event, and onLongPress, every callback keeps
   * the default behaviour.
   */
  private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onDown(MotionEvent e) {
      return super.onDown(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
      super.onShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return super.onSingleTapUp(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      super.onDoubleTap(e);
      return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      // Long presses are ignored while a text is being dragged or pinched.
      if (_moving) {
        super.onLongPress(e);
        return;
      } else if (_scalingFlag) {
        super.onLongPress(e);
        return;
      }
      float x = e.getX();
      float y = e.getY();
      ScreenManager.getInstance().getMarkerEditorView().showIfOnLine(_currentIndex, x, y);
      // Hit-tests at the finger itself, not at the target offset. A long press on empty space
      // deselects everything.
      setTextSelected(x, y, false);
      super.onLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      return super.onFling(e1, e2, velocityX, velocityY);
    }
  };

  float touchedValue = 0;
  /**
   * Set in onScaleBegin and cleared in onScaleEnd while a text is selected. The touch listener
   * reads it to decide whether a multi-pointer event is consumed.
   */
  private boolean _scalingFlag;
  private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener(){
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Returning false stops the detector from starting a scale, so pinches do nothing when no
      // text is selected.
      if (!isSelected()) {
        return false;
      }
      _scalingFlag = true;
      return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      if (!isSelected()) {
        return;
      }
      _scalingFlag = false;
      super.onScaleEnd(detector);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if (!isSelected()) {
        return false;
      }
      int selectedIndex = getSelectedIndex();
      if (selectedIndex == -1) {
        return false;
      }
      VHTextDrawer vhTextDrawer = _textList.get(selectedIndex);
      // The factor multiplies the current size on each scale event, so the steps compound: 100
      // then 1.1 gives 110, and another 1.1 gives 121. Nothing is saved here.
      float scaleFactor = detector.getScaleFactor();

      vhTextDrawer.setFontSize(vhTextDrawer.getFontSize() * scaleFactor);
      return true;
    }
  };


  private ScaleGestureDetector _scaleGestureDetector;
  private GestureDetector _gestureDetector;

  float _touchedX = 0;
  float _touchedY = 0;
  /**
   * Raw screen point that arrow drags are measured from. onTouch moves it forward after each
   * applied change, so changes add up step by step instead of being applied again from the first
   * touch.
   */
  float _touchArrowStartX;
  float _touchArrowStartY;
  int _selectedIndex = 0;
  float _prevX = 0;
  float _prevY = 0;
  /**
   * Drawing order is list order, so later entries are drawn on top, and hit tests search from the
   * end.
   */
  List<VHTextDrawer> _textList;
  FontManager _fontMgr;
  ResourceHelper _resHelper;
  int _prevIndex;
  int _prevMatchedIndex;
  private Context _parent;


  /**
   * The casts require the context to be an Activity whose layout holds the three arrow views. They
   * are looked up before hideArrows uses them, and load runs last.
   */
  public TextManager(Context context) {
    _parent = context;
    _textList = new ArrayList<VHTextDrawer>();
    _fontMgr = FontManager.getInstance(_parent);
    _resHelper = ResourceHelper.getInstance();
    _gestureDetector = new GestureDetector(_parent, onGestureListener);
    _scaleGestureDetector = new ScaleGestureDetector(_parent, onScaleGestureListener);

    _zoomArrow = (ImageView) ((Activity) _parent).findViewById(R.id.text_arrow_zoom);
    _horizontalArrow = (ImageView) ((Activity) _parent).findViewById(R.id.text_arrow_h);
    _verticalArrow = (ImageView) ((Activity) _parent).findViewById(R.id.text_arrow_v);
    hideArrows();
    load();
  }

  /**
   * Appends to the current list, so callers that want a fresh list must clear it first, as load
   * does. An entry with empty text is dropped. A JSON error stops parsing but keeps the entries
   * added before it.
   */
  public void setJson(String json) {
    if (TextUtils.isEmpty(json)) {
      return;
    }
    JSONArray marks;
    try {
      marks = new JSONArray(json);

      for (int i = 0; i < marks.length(); i++) {
        JSONObject jsonObject = marks.getJSONObject(i);

        VHTextDrawer vhTextDrawer = VHTextDrawer.createInstance(_parent, jsonObject);
        if (vhTextDrawer != null) {
          // Runs for every parsed entry, including ones dropped for empty text, so the stored
          // defaults end up matching the last entry that could be built.
          savePropsAsDefault(vhTextDrawer);
          if (!vhTextDrawer.getText().isEmpty()) {
            _textList.add(vhTextDrawer);
          }
        }
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Centres a text in the display view and saves. A horizontal text 200 px wide at zoom 1.5
   * becomes 300 screen px, so in a 1080 px wide view x = (1080 - 300) / 2 = 390.
   */
  public void moveToCenter(int index) {
    if (index < 0 || index >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "moveToCenter", "invalid index:" + index);
      return;
    }
    int dispWidth = ScreenManager.getInstance().getDisplayImageViewWidth();
    int dispHeight = ScreenManager.getInstance().getDisplayImageViewHeight();
    VHTextDrawer vhTextDrawer = _textList.get(index);
    // The new text has not been drawn yet, so its sizes are in picture pixels; the picture's zoom
    // turns them into screen pixels.
    float zoom = _displayImageView.getZoomRate();
    float width, height;
    width = vhTextDrawer.getWidth() * zoom;
    height = vhTextDrawer.getHeight() * zoom;

    int x, y;
    if (vhTextDrawer.isVertical()) {
      // For vertical text, x is the right edge of the centred box minus one line spacing, and y is
      // the centred top plus one character spacing, both scaled by the zoom.
      x = (int) ((dispWidth + width) / 2 - vhTextDrawer.getLineSpacing() * zoom);
      y = (int) ((dispHeight - height) / 2 + vhTextDrawer.getFontSpacing() * zoom);
    } else {
      x = (int) ((dispWidth - width) / 2);
      y = (int) ((dispHeight - height) / 2);
    }
    vhTextDrawer.setRawPosition(x, y, _displayImageView.getImageX(), _displayImageView.getImageY(), _displayImageView.getZoomRate());
    save();
  }

  /**
   * Checks each one-character piece of the string against the typeface. It logs the first piece
   * without a glyph and returns true; if none is missing it returns false.
   */
  public boolean hasMissingCharacter(String str, Typeface typeface) {
    String[] chars = str.split("");
    Paint paint = new Paint();
    paint.setTypeface(typeface);
    for (int i = 0; i < chars.length; i++) {
      String c = chars[i];
      boolean availableChar = isCharGlyphAvailable(c, paint);
      if (!availableChar) {
        MyLog.e(new Throwable(), "Missing character : " + c);
        return true;
      }
    }
    return false;
  }

  private boolean isCharGlyphAvailable(String str, Paint paint) {
    // Empty pieces and newlines always count as available.
    if (TextUtils.isEmpty(str) || str.equals("\n")) {
      return true;
    }
    Rect rect = new Rect();
    paint.getTextBounds(str, 0, 1, rect);
    // A glyph whose measured bounds are all zero is treated as missing.
    return !(rect.left == 0 && rect.right == 0 && rect.top == 0 && rect.bottom == 0);
  }

  /**
   * A text must be selected. Zoom and the arrow along the text's own direction are always shown;
   * the arrow for line spacing appears only when the text has more than one line.
   */
  private void showArrows() {
    VHTextDrawer vHTextDrawer = getSelectedText();
    if (vHTextDrawer.isVertical()) {
      if (vHTextDrawer.isMultiLine()) {
        _horizontalArrow.setVisibility(View.VISIBLE);
      } else {
        _horizontalArrow.setVisibility(View.GONE);
      }
        _verticalArrow.setVisibility(View.VISIBLE);
    } else {
      if (vHTextDrawer.isMultiLine()) {
        _verticalArrow.setVisibility(View.VISIBLE);
      } else {
        _verticalArrow.setVisibility(View.GONE);
      }
        _horizontalArrow.setVisibility(View.VISIBLE);
    }
    _zoomArrow.setVisibility(View.VISIBLE);

  }

  private void hideArrows() {
    _zoomArrow.setVisibility(View.GONE);
    _horizontalArrow.setVisibility(View.GONE);
    _verticalArrow.setVisibility(View.GONE);
  }

  /**
   * Writes the whole list, overwriting what was stored before, so the store always mirrors the
   * current list.
   */
  public void save() {
    JSONArray marks = new JSONArray();
    for (VHTextDrawer e : _textList) {
      if (e != null) {
        JSONObject markJson = e.toJson();
        marks.put(markJson);
      }
    }
    _resHelper.putToSp(R.string.key_sp_prev_texts, marks.toString());
    _resHelper.commitSp();
  }

  /**
   * 前回テキストマーク情報を復元する。
   */
  public void load() {
    // Clearing first stops setJson from appending the stored texts on top of the ones already
    // there.
    _textList.clear();
    String jsonArray = ResourceHelper.getInstance().getStringFromSp(R.string.key_sp_prev_texts, "");
    setJson(jsonArray);
  }

  public void savePropsAsDefault(VHTextDrawer vHTextDrawer) {
    _resHelper.putToSp(R.string.key_sp_is_text_vertical, vHTextDrawer.isVertical());
    _resHelper.putToSp(R.string.key_sp_is_text_proportional, vHTextDrawer.isProportional());
    _resHelper.putToSp(R.string.key_sp_text_color, vHTextDrawer.getColor());
    _resHelper.putToSp(R.string.key_sp_shadow_color, vHTextDrawer.getShadowColor());
    _resHelper.putToSp(R.string.key_sp_bordering_color, vHTextDrawer.getBorderingColor());
    _resHelper.putToSp(R.string.key_sp_font_path, vHTextDrawer.getFontPath());
    _resHelper.putToSp(R.string.key_sp_note_text_size, vHTextDrawer.getFontSize());
    // Spacing rates are stored as whole percentages, truncated: 1.257 becomes 125.
    _resHelper.putToSp(R.string.key_sp_note_char_spacing,
        (int) (vHTextDrawer.getFontSpacingRate() * 100.0f));
    _resHelper.putToSp(R.string.key_sp_note_line_spacing,
        (int) (vHTextDrawer.getLineSpacingRate() * 100.0f));
    _resHelper.putToSp(R.string.key_sp_note_new_line_position, vHTextDrawer.getNewLinePos());
    _resHelper.commitSp();
  }

  /**
   * Stores new-text defaults in the same percentage format as savePropsAsDefault, and also sets
   * the in-memory text size.
   */
  public void setDefaultProp(boolean isTextVertical,
                             float textSize, int newLinePos, float lineSpacingRate, float fontSpacingRate) {
    _textSize = textSize;
    _resHelper.putToSp(R.string.key_sp_note_line_spacing, (int) (lineSpacingRate * 100.0f));
    _resHelper.putToSp(R.string.key_sp_note_char_spacing, (int) (fontSpacingRate * 100.0f));
    _resHelper.putToSp(R.string.key_sp_note_new_line_position, newLinePos);
    _resHelper.putToSp(R.string.key_sp_note_text_size, textSize);
    _resHelper.putToSp(R.string.key_sp_is_text_vertical, isTextVertical);
    _resHelper.commitSp();
  }

  /**
   * Decodes the bitmap on every call, draws it vertically centred on y and frees it after drawing.
   * Any failure is reported to crash reporting and nothing is drawn.
   */
  private void drawIcon(Canvas canvas, int resId, float x, float y, int alpha) {
    Paint paint = new Paint();
    paint.setAlpha(alpha);
    Bitmap bmp;
    try {
      bmp = BitmapFactory.decodeResource(ResourceHelper.getInstance().getResource(), resId);
      int width = bmp.getWidth();
      int height = bmp.getHeight();
      if (width > 0 && height > 0) {
        canvas.drawBitmap(bmp, x, y - bmp.getHeight() / 2, paint);
        bmp.recycle();
      }
    } catch (Exception e) {
      FirebaseCrash.report(e);
    }
  }

  public void showTarget(boolean flag) {
    _showTarget = flag;
    updateDisplay();
  }

  /**
   * The target is held in screen coordinates. With a finger at y 900 and a distance of 200, the
   * text is drawn at y 700.
   */
  public void setTargetPos(float imgX, float imgY, boolean withTarget) {
    _targetX = imgX;
    if (withTarget) {
      _targetY = imgY - _distanceOfTarget;
    } else {
      _targetY = imgY - DISTANCE_OF_TEXT;
    }
    updateDisplay();
  }

  /**
   * Unlike clearAll, this does not redraw.
   */
  public void removeAll() {
    _textList.clear();
  }

  public void loadFromSP(Context context) {
    ResourceHelper resHelper = ResourceHelper.getInstance();
    _color = resHelper.getIntFromSp(R.string.key_sp_marker_color, Color.RED);
    _textColor = resHelper.getIntFromSp(R.string.key_sp_note_text_color, Color.RED);
    _textSize = resHelper.getFloatFromSp(R.string.key_sp_note_text_size, DEFAULT_TEXT_SIZE);
  }

  /**
   * Returns the first selected text in list order, or null when none is selected.
   */
  public VHTextDrawer getSelectedText() {
    for (VHTextDrawer vhTextDrawer : _textList) {
      if (vhTextDrawer.isSelected()) {
        return vhTextDrawer;
      }
    }
    return null;
  }

  public int getSelectedIndex() {
    int index = 0;
    for (VHTextDrawer vhTextDrawer : _textList) {
      if (vhTextDrawer.isSelected()) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Dragging is armed only when the topmost text under the point is the one already selected.
   */
  public void setMoveSelected(float x, float y) {
    VHTextDrawer vHTextDrawer = getSelectedText();
    if (vHTextDrawer == null) {
      _moving = false;
      return;
    }
    int pos = getOverlappedTextPos(x, y, 0);
    if (pos >= 0 && _textList.size() > pos) {
      if (_textList.get(pos) == vHTextDrawer) {
        _moving = true;
      } else {
        _moving = false;
      }
    } else {
      _moving = false;
    }
    return;
  }

  public boolean isSelected() {
    return getSelectedText() != null;
  }

  /**
   * Always deselects first, which fires onTextDeselected. When withTarget is true it hit-tests
   * _distanceOfTarget above y, where the target is drawn. Returns whether a text was selected.
   */
  public boolean setTextSelected(float x, float y, boolean withTarget) {
    int i = getOverlappedTextPos(x, withTarget ? y - _distanceOfTarget : y, 0);
    deselectAllText();
    if (i >= 0 && i < _textList.size()) {
      _textList.get(i).setSelected(true);
      _listener.onTextSelected();
      showArrows();
      updateDisplay();
      return true;
    }
    updateDisplay();
    return false;
  }

  /**
   * onTextDeselected fires even when nothing was selected, but the editor is hidden only when a
   * text actually lost its selection.
   */
  public void deselectAllText() {
    _moving = false;
    boolean changeSelected = false;
    for (VHTextDrawer vhTextDrawer : _textList) {
      changeSelected |= vhTextDrawer.isSelected();
      vhTextDrawer.setSelected(false);
    }
    hideArrows();
    updateDisplay();
    _listener.onTextDeselected();
    if (changeSelected){
      ScreenManager.getInstance().hideEditor(true);
    }
  }

  public void deleteText(float x, float y) {
    // Hit-tests at the target offset above the finger.
    deleteText(getOverlappedTextPos(x, y - _distanceOfTarget, 1));
  }

  /**
   * A bad index does nothing. Removal clears every selection but does not save.
   */
  public void deleteText(int index) {
    if (index >= 0 && index < _textList.size()) {
      _textList.remove(index);
      deselectAllText();
      updateDisplay();
    }
  }

  public void clearAll() {
    _textList.clear();
    updateDisplay();
  }

  /**
   * Searches from the last text to the first, so the text drawn on top wins. Returns -1 when no
   * text is under the point.
   */
  public int getOverlappedTextPos(float x, float y, double pointerW) {
    int i = _textList.size() - 1;
    for (; i >= 0; i--) {
      VHTextDrawer vhTextDrawer = _textList.get(i);
      if (vhTextDrawer.isOverlapped(x, y)) {
        return i;
      }
    }
    return -1;
  }

  public String getNoteAt(int i) {
    if (i < 0 || i >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getNoteAt", "invalid index:" + i);
      return "";
    }
    return _textList.get(i).getText();
  }

  /**
   * Changes only the string, with no redraw or save.
   */
  public void editNote(int i, String text) {
    if (i < 0 || i >= _textList.size()) {
      GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "editNote", "invalid index:" + i);
      return;
    }
    _textList.get(i).setText(text);
  }

  public boolean moveText(int index, float x, float y) {
    return moveText(_textList.get(index), x, y);
  }

  public boolean moveText(VHTextDrawer vHTextDrawer, float x, float y) {
    if (vHTextDrawer == null) {
      return false;
    }
    vHTextDrawer.move(x / _zoomRate, y / _zoomRate);
    updateDisplay();
    return true;
  }

  private void updateDisplay() {
    if (_displayImageView != null) {
      _displayImageView.invalidate();
    }
  }

  /**
   * Handles drags on the arrow views. The drag is measured in raw screen px from the start point
   * and turned into a fraction of the text's bound size, then added to a spacing rate or used as a
   * size multiplier. Returns false only when no text is selected. ACTION_UP stores the text's
   * properties as defaults and saves the whole list.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    int selectedIndex = getSelectedIndex();
    if (selectedIndex == -1) {
      return false;
    }
    VHTextDrawer vHTextDrawer = _textList.get(selectedIndex);
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        _touchArrowStartX = event.getRawX();
        _touchArrowStartY = event.getRawY();
        break;
      case MotionEvent.ACTION_UP:
        //現在の情報を既定値として保存
        savePropsAsDefault(vHTextDrawer);
        save();
        break;
      case MotionEvent.ACTION_MOVE:
        float dx = event.getRawX() - _touchArrowStartX;
        // dy is positive when dragging up. The vertical arrow flips it so that dragging it down is
        // positive, and vertical text flips dx because its horizontal arrow sits on the left.
        float dy = _touchArrowStartY - event.getRawY();
        if (view == _verticalArrow) {
          dy*=-1;
        }else if (vHTextDrawer.isVertical()) {
          dx*=-1;
        }
        RectF bound = vHTextDrawer.getBound();
        float xScale, yScale;
        // A zero-width or zero-height bound gives a fraction of -1 in that direction.
        if (bound.width() != 0) {
          xScale = dx / bound.width();
        } else {
          xScale = -1;
        }
        if (bound.height() != 0) {
          yScale = dy / bound.height();
        } else {
          yScale = -1;
        }

        MyLog.i(new Throwable(), "(" + event.getRawX() + " , " + event.getRawY() + ")  (" + dx + " , " + dy + ") hScale = " + xScale + " yScale = " + yScale);
        if (view == _horizontalArrow) {
          if (_horizontalArrow.getScaleX() == -1) {
            xScale *= -1;
          }
          // For example, on a 400 px wide bound, a 40 px drag to the right gives 0.1, which raises
          // a line rate of 1.0 to 1.1. A result at or below zero is ignored without moving the
          // start point.
          float v = vHTextDrawer.getLineSpacingRate() + xScale;
          if (v <= 0) {
            return true;
          }
          // A horizontal proportional text is switched to fixed pitch, with a toast, when its line
          // spacing is changed this way.
          if (!vHTextDrawer.isVertical() && vHTextDrawer.isProportional()) {
            vHTextDrawer.setIsProportional(false);
            Toast.makeText(_parent, R.string.toast_set_fixed_pitch, Toast.LENGTH_LONG).show();
          }
          vHTextDrawer.setLineSpacingRate(v);
          // The start point moves only after a change is applied, so the next event adds just the
          // new movement.
          _touchArrowStartX = event.getRawX();
        } else if (view == _verticalArrow) {
          if (_verticalArrow.getScaleY() == -1) {
            yScale *= -1;
          }
          float v = vHTextDrawer.getFontSpacingRate() + yScale;
          if (v <= 0) {
            return true;
          }
          vHTextDrawer.setFontSpacingRate(v);
          _touchArrowStartY = event.getRawY();
        } else if (view == _zoomArrow) {
          if (_zoomArrow.getScaleY() == -1) {
            yScale *= -1;
          }
          if (_zoomArrow.getScaleX() == -1) {
            xScale *= -1;
          }
          // Uses the smaller of the two fractions plus one as a size factor. With xScale 0.2 and
          // yScale 0.05 the factor is 1.05, so size 100 becomes 105.
          float v = Math.abs(xScale) < Math.abs(yScale) ? xScale : yScale;
          v++;
          if (v <= 0) {
            return true;
          }
          vHTextDrawer.setFontSize(vHTextDrawer.getFontSize() * v);
          _touchArrowStartX = event.getRawX();
          _touchArrowStartY = event.getRawY();
        }
        updateDisplay();
    }
    return true;
  }

  /**
   * The texts are kept in key_sp_prev_texts for whatever picture is shown, so this tells whether
   * any texts are stored there.
   */
  public boolean hasMarkerFile(String lineMarkerFileName) {
    String json = _resHelper.getStringFromSp(R.string.key_sp_prev_texts, "");
    // An empty list is saved as "[]", so that counts as having nothing stored.
    return !TextUtils.isEmpty(json) && !"[]".equals(json);
  }

  /**
   * Called whenever a picture is shown: puts back the texts stored in key_sp_prev_texts.
   */
  public void loadLines(Context context, String lastFileName) {
    load();
  }

  /**
   * Stores the current texts in key_sp_prev_texts, so a delete or a direction switch outlives a
   * restart.
   */
  public boolean saveLines(Context context, boolean b) {
    save();
    return true;
  }
}
