/*
 * Keeps a list of picture overlays, each a bitmap with a centre, two scale factors and a rotation,
 * draws them on a DisplayImageView, and lets the user pick, drag, pinch, stretch and turn them.
 * Finger events on the view go through _touchListener: one finger selects and drags the topmost
 * icon under it, two fingers go to the pinch detector, and the rest reach the gesture detector for
 * long presses. Each time drawIcon paints the selected icon it moves the four arrow views to that
 * icon, and drags on those arrows come to onTouch to change its scales or rotation. The view's
 * offset, recorded on every draw, is shared by drawing and hit testing. The list is kept in shared
 * preferences as a JSON array through save and load.
 */
package jp.fenritor.ussy.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the touch listener of the four arrow views; touches on the picture itself go through
 * _touchListener instead. getInstance returns the object made by the latest createInstance.
 */
public class IconManager implements View.OnTouchListener {
    public static float DEFAULT_TEXT_SIZE = 80.0f;
    private static IconManager instance;
    /**
     * Stroke width, in pixels, of the dashed box drawn round the selected icon.
     */
    private final float BORDER_WIDTH = 6.0f;
    /**
     * Gap by which the vertical arrow overlaps the box's bottom edge and by which the horizontal
     * arrow stands off its right edge.
     */
    private final float BORDER_SPAN = 10.0f;
    FontManager _fontMgr;
    final int MOVE_TH = 10;
    final int MOVE_ICON_SIZE = 200;
    final int DISTANCE_OF_TEXT = 0;

    /**
     * Passed unchanged to the marker editor's showIfOnLine on taps and long presses.
     */
    private int _currentIndex = 0;
    private int _color = Color.RED;
    /**
     * Vertical shift, in screen pixels, taken off a touch's y in setSelected when excludeTarget is
     * set and in delete(x, y); getDistanceOfTarget reports a tenth of it.
     */
    private float _distanceOfTarget = 200;
    /**
     * When set, each draw pass also paints _selectedIcon half transparent through drawTarget.
     */
    private boolean _showTarget = false;
    /**
     * The icon that zoomAt, drawTarget and the setTarget and addTarget methods act on. After
     * setIcon it is not yet in _icons, so it can differ from getSelected, which only searches the
     * list.
     */
    private IconData _selectedIcon;
    /**
     * Picture offset from the view's last init or draw; isOverlapped uses it, so hit tests match
     * what was last painted.
     */
    private float _offsetX;

    private Context _parent;
    private boolean _isProportional = false;

    private int _textColor = Color.RED;

    private float _textSize = 100;
    /**
     * True only when the last down landed on the icon that is selected; ACTION_MOVE drags nothing
     * while it is false, and a long press selects only while it is false.
     */
    private boolean _moving;
    ResourceHelper _resHelper;
    int _selectedIndex = 0;
    /**
     * Position of the previous event on the view, updated after every single-finger event so each
     * move applies only the step since the last one.
     */
    float _prevX = 0;
    float _prevY = 0;
    /**
     * Where the current press began; -1 in both marks that no single-finger press is live, after
     * an up, a cancel or a pinch, and this blocks dragging.
     */
    float _touchedX = 0;
    float _touchedY = 0;
    private float _targetX;
    private float _targetY;
    private float _offsetY;
    private float _zoomRate = 1.0f;
    /**
     * Set while a pinch that began with an icon selected is running; while set, multi-finger
     * events are consumed and the press marker is cleared.
     */
    private boolean _scalingFlag = false;
    private ScaleGestureDetector _scaleGestureDetector;
    private GestureDetector _gestureDetector;
    /**
     * Drawn in list order, so the last icon is painted on top, and getOverlappedPos searches from
     * the end to match.
     */
    private List<IconData> _icons = new ArrayList<>();
    DisplayImageView _displayImageView;
    /**
     * Receives the view's touches. A down that hits an icon returns before the gesture detector,
     * so the detector never sees the down of a press that starts on an icon.
     */
    DisplayImageView.DisplayImageViewTouchListener _touchListener = new DisplayImageView.DisplayImageViewTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            float x = event.getX();
            float y = event.getY();
            int pos;

            try {
                // Two or more fingers go only to the pinch detector; if no pinch is running, for
                // example because nothing is selected, the event is reported unhandled and also
                // skips the gesture detector.
                if (event.getPointerCount() >= 2) {
                    _scaleGestureDetector.onTouchEvent(event);

                    if (_scalingFlag) {
                        _touchedX = -1;
                        _touchedY = -1;
                        return true;
                    }
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        _touchedX = x;
                        _touchedY = y;

                        // The hit test takes the topmost icon whose box holds the point.
                        pos = getOverlappedPos(x, y, 0);
                        if (pos != -1) {
                            // Pressing a different icon moves the selection to it and tells the
                            // listener; pressing the icon already selected keeps it and only arms
                            // the drag.
                            if (!_icons.get(pos).selected) {
                                deselectAll();
                                _icons.get(pos).selected = true;
                                _listener.onSelected();
                                showArrows();
                            }
                            // Sets _selectedIcon and turns on _moving, since the icon that was hit
                            // is now the selected one.
                            setMoveSelected(x, y);
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        _touchedX = -1;
                        _touchedY = -1;
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // Example: a previous event at (100, 50) and this one at (112, 47) move
                        // the icon's centre by (12, -3).
                        if (_moving) {
                            if (_touchedX != -1 && _touchedY != -1) {

                                // The deltas are in screen pixels, the units drawIcon places icons
                                // in.
                                float mx = x - _prevX;
                                float my = y - _prevY;
                                move(getSelected(), mx, my);
                                return true;

                            }
                        }
                    }
                    break;
                    case MotionEvent.ACTION_CANCEL:
                        _touchedX = -1;
                        _touchedY = -1;
                        break;

                    default:
                        break;
                }
            } finally {
                // Runs even on the early returns, so a multi-finger or consumed event still
                // becomes the reference point for the next step.
                _prevX = x;
                _prevY = y;
            }
            // 選択中アイコンで処理しなかったイベントはジェスチャー検出に回す
            if (_gestureDetector.onTouchEvent(event))
                return true;
            return false;
        }

        @Override
        public void onTouchStart() {

        }

        @Override
        public void onTouchEnd() {

        }

        @Override
        public boolean onClick(MotionEvent e) {

            float x = e.getX();
            float y = e.getY();

            // A tap on empty space clears the selection; a tap on an icon leaves the selection as
            // it is.
            int pos = getOverlappedPos(x, y, 0);
            if (pos == -1)
                deselectAll();
            // A tap, not the lift of a drag, points the editor at the item under the finger.
            ScreenManager.getInstance().getMarkerEditorView().showIfOnLine(_currentIndex, x, y);
            return false;
        }
    };
    /**
     * A pinch can begin only while an icon is selected, and each of its steps multiplies that
     * icon's scales through zoomAt.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (isSelected()) {
                _scalingFlag = true;
                return super.onScaleBegin(detector);
            } else
                return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (isSelected()) {
                _scalingFlag = false;

                super.onScaleEnd(detector);
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {


            if (isSelected()) {
                // getScaleFactor is the ratio since the previous step, so the factors compound:
                // two steps of 1.1 give 1.21 times the starting size.
                float rate = detector.getScaleFactor();
                zoomAt(rate);
                return true;
            } else
                return false;
        }
    };
    /**
     * Dereferenced without a null check in addIcon, setSelected, deselectAll and the down handler,
     * so setSelectListener must run before any selection changes.
     */
    private SelectListener _listener;
    /**
     * DimageViewからのタッチイベントなど
     */
    private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {


        // Of these callbacks only onDoubleTap and onLongPress do more than the defaults;
        // onDoubleTap claims the double tap by returning true.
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
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press during a drag is ignored; otherwise it selects the topmost icon under
            // the finger, or clears the selection when there is none.
            if (!_moving) {
                float x = e.getX();
                float y = e.getY();
                ScreenManager.getInstance().getMarkerEditorView().showIfOnLine(_currentIndex, x, y);

                setSelected(x, y, false);
            }

            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return super.onSingleTapUp(e);
        }
    };
    int _prevIndex;
    ImageView _zoomArrow;
    ImageView _horizontalArrow;
    ImageView _verticalArrow;
    ImageView _rotateArrow;
    /**
     * Raw screen position from which the next arrow drag step is measured; each applied step moves
     * it to the current finger.
     */
    float _touchArrowStartX;
    float _touchArrowStartY;
    int _prevMatchedIndex = 0;

    /**
     * The context must be an Activity whose layout already holds the four arrow views, since they
     * are looked up and hidden here. Saved icons are loaded first, without bitmaps; drawIcon loads
     * those on first paint.
     */
    public IconManager(Context context) {
        _parent = context;
        _resHelper = ResourceHelper.getInstance();
        _gestureDetector = new GestureDetector(_parent, onGestureListener);
        _scaleGestureDetector = new ScaleGestureDetector(_parent, onScaleGestureListener);
        load();

        _zoomArrow = (ImageView) ((Activity) _parent).findViewById(R.id.icon_arrow_zoom);
        _horizontalArrow = (ImageView) ((Activity) _parent).findViewById(R.id.icon_arrow_h);
        _verticalArrow = (ImageView) ((Activity) _parent).findViewById(R.id.icon_arrow_v);
        _rotateArrow = (ImageView) ((Activity) _parent).findViewById(R.id.icon_arrow_rotate);
        hideArrows();


    }

    void setSelectListener(SelectListener listener) {
        _listener = listener;
    }

    /**
     * Replaces any earlier instance; getInstance returns null until this has run.
     */
    public static IconManager createInstance(Context context) {
        instance = new IconManager(context);
        return instance;
    }

    public static IconManager getInstance() {
        return instance;
    }

    /**
     * Each draw records the offset and zoom, paints every icon at full alpha and then the
     * translucent target; the view's touches and the arrows' touches are routed to this manager.
     */
    void setDisplayImageView(DisplayImageView imageView) {
        _displayImageView = imageView;
        _displayImageView.setDisplayImageViewListener(new DisplayImageView.DisplayImageViewListener() {

            @Override
            public void onInitializeImage(float zoomRate, int x, int y, int width, int height, int sampleSize, DisplayImageView.DisplayRegion region) {
                setCurrentZoomRate(zoomRate);
                setCurrentOffset(x, y);
            }

            @Override
            public void onDrawImage(Canvas canvas, Paint paint, int offsetX, int offsetY, float zoomRate) {
                setCurrentOffset(offsetX, offsetY);
                setCurrentZoomRate(zoomRate);

                for (IconData iconData : _icons) {
                    drawIcon(canvas, iconData, offsetX, offsetY, 0xff);
                }
                if (_showTarget)
                    drawTarget(canvas, offsetX, offsetY);
            }
        });
        _displayImageView.setDisplayImageViewTouchListener(_touchListener);
        _zoomArrow.setOnTouchListener(this);
        _horizontalArrow.setOnTouchListener(this);
        _verticalArrow.setOnTouchListener(this);
        _rotateArrow.setOnTouchListener(this);


    }

    void drawTarget(Canvas canvas, float offsetX, float offsetY) {
        if (_selectedIcon == null) return;
        drawIcon(canvas, _selectedIcon, offsetX, offsetY, 0x80);
    }

    /**
     * Starts a new icon from the path and makes it the current target, selected and with arrows
     * shown, but neither adds it to the list nor saves it; addIcon does that.
     */
    void setIcon(String path) {
        _selectedIcon = new IconData(path);
        _selectedIcon.selected = true;
        showArrows();
    }

    /**
     * Needs setIcon first, since it appends _selectedIcon. Returns the new icon's index and saves
     * the whole list at once.
     */
    public int addIcon() {
        // The icon selected before is deselected, so only the new one is selected and dragged.
        deselectAll();
        _icons.add(_selectedIcon);
        save();
        _listener.onSelected();
        showArrows();
        updateDisplay();
        return _icons.size() - 1;
    }

    private void showArrows() {
        _zoomArrow.setVisibility(View.VISIBLE);
        _horizontalArrow.setVisibility(View.VISIBLE);
        _verticalArrow.setVisibility(View.VISIBLE);
        _rotateArrow.setVisibility(View.VISIBLE);
    }

    private void hideArrows() {
        _zoomArrow.setVisibility(View.GONE);
        _horizontalArrow.setVisibility(View.GONE);
        _verticalArrow.setVisibility(View.GONE);
        _rotateArrow.setVisibility(View.GONE);
    }


    public int getNum() {
        return _icons.size();
    }

    public void setCurrentIndex(int index) {
        _currentIndex = index;
    }

    void setCurrentZoomRate(float rate) {
        _zoomRate = rate;
    }

    void setCurrentOffset(float x, float y) {
        _offsetX = x;
        _offsetY = y;
    }

    /**
     * Multiplies both scales, so the aspect ratio is kept; does nothing when there is no target.
     */
    void zoomAt(float zoomRate) {
        MyLog.d(new Throwable(), "zoomRate = " + zoomRate);
        if (_selectedIcon == null) return;
        _selectedIcon.hScale *= zoomRate;
        _selectedIcon.vScale *= zoomRate;
        updateDisplay();
    }


    public void setDistanceOfTarget(float distance) {
        _distanceOfTarget = distance;
    }

    /**
     * Example: a stored distance of 200 is reported as 20.
     */
    public float getDistanceOfTarget() {
        return _distanceOfTarget / 10f;
    }

    /**
     * Returns the screen box around an icon's centre at offset + (x, y), or an empty box at the
     * origin when there is no bitmap. rotation holds twice the angle in degrees, so deg is the
     * angle in radians; the half sizes of the turned bitmap are scaled and then divided by div.
     */
    private RectF getBound(IconData data, float offsetX, float offsetY) {
        RectF r = new RectF();
        if (data == null || data.bmp == null) return r;


        float deg = data.rotation / 360f * (float) Math.PI;
        float w = data.bmp.getWidth();
        float h = data.bmp.getHeight();


        // Example: a 100 by 50 bitmap at scale 1 and rotation 0 gives div 1 and half sizes 50 and
        // 25; at rotation 90, which is 45 degrees, div is 1.41 and both half sizes are about 53.0
        // / 1.41 ≈ 37.6.
        float div = 1 + (float) Math.abs(Math.sin(deg * 2) * 0.41);
        float diffX = ((Math.abs((float) (((w / 2f) * Math.cos(deg)))) + Math.abs((float) ((h / 2f) * Math.sin(deg))))) * (data.hScale) / div;
        float diffY = (Math.abs((float) (((w / 2f) * Math.sin(deg)))) + Math.abs((float) ((h / 2f) * Math.cos(deg)))) * (data.vScale) / div;

        MyLog.d(getClass().getName(), "rotation = " + data.rotation + " div = " + div + " diffX = " + diffX + " diffY = " + diffY);

        float x = offsetX + data.x;
        float y = offsetY + data.y;


        // A negative scale gives a negative half size; swapping the sides keeps left at most right
        // and top at most bottom.
        if (diffX > 0) {
            r.left = x - diffX;
            r.right = x + diffX;
        } else {
            r.left = x + diffX;
            r.right = x - diffX;
        }
        if (diffY > 0) {
            r.top = y - diffY;
            r.bottom = y + diffY;
        } else {
            r.top = y + diffY;
            r.bottom = y - diffY;
        }

        return r;
    }
    /**
     * Loads a missing bitmap on demand and skips an icon that still has none. For the selected
     * icon it also darkens the rest of the view, draws the dashed box and moves the arrow views to
     * it, so the arrows follow the icon only as the view is redrawn.
     */
    private void drawIcon(Canvas canvas, IconData data, float offsetX, float offsetY, int alpha) {


        Paint p = new Paint();
        p.setAlpha(alpha);
        if (data.bmp == null)
            setBitmap(data);

        if (data.bmp == null) return;


        try {
            RectF r = getBound(data, offsetX, offsetY);
            float deg = data.rotation / 360f * (float) Math.PI;
            float w = data.bmp.getWidth();
            float h = data.bmp.getHeight();

            Matrix matrix = new Matrix();
            // Rotation is about the bitmap centre, by half the stored value in whole degrees
            // (integer division, so 91 turns 45 degrees). Scaling about the origin then puts the
            // centre at (w·hScale/2, h·vScale/2), and the translate brings it to offset + (x, y).
            matrix.setRotate(data.rotation / 2, w / 2f, h / 2f);
            matrix.postScale(data.hScale, data.vScale);
            matrix.postTranslate(offsetX + data.x - w * data.hScale / 2f, offsetY + data.y - h * data.vScale / 2f);


            canvas.drawBitmap(data.bmp, matrix, p);

            if (data.selected) {

                // Four rectangles cover the whole view apart from the icon's box, leaving a 1
                // pixel margin above, below and to the right of it.
                Paint shadow = new Paint();
                int width = ScreenManager.getInstance().getDisplayImageViewWidth();
                int height = ScreenManager.getInstance().getDisplayImageViewHeight();

                shadow.setAlpha(10);
                shadow.setColor(_parent.getResources().getColor(R.color.frame_background));
                shadow.setStyle(Paint.Style.FILL);
                shadow.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                canvas.drawRect(0, 0, width, r.top - 1, shadow);
                canvas.drawRect(0, r.bottom + 1, width, height, shadow);
                canvas.drawRect(0, r.top - 1, r.left, r.bottom + 1, shadow);
                canvas.drawRect(r.right + 1, r.top - 1, width, r.bottom + 1, shadow);



                Paint selectPaint = new Paint();
                selectPaint.setColor(_parent.getResources().getColor(R.color.text_selected));
                PathEffect effect = new DashPathEffect(new float[]{10, 10}, 0);
                selectPaint.setPathEffect(effect);
                selectPaint.setStyle(Paint.Style.STROKE);
                selectPaint.setStrokeWidth(BORDER_WIDTH);
                canvas.drawRect(r.left, r.top, r.right, r.bottom, selectPaint);

                //矢印の位置を調整
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _zoomArrow.getLayoutParams();
                // The zoom arrow sits at the box's top right corner, just above it.
                params.leftMargin = (int) (r.right);
                params.topMargin = (int) (r.top) - _zoomArrow.getHeight();
                _zoomArrow.setLayoutParams(params);

                //vertical
                params = (FrameLayout.LayoutParams) _verticalArrow.getLayoutParams();
                params.leftMargin = (int) (r.left) + (int) (r.right - r.left - _verticalArrow.getWidth()) / 2;
                params.topMargin = (int) (r.bottom) - (int) BORDER_SPAN;
                _verticalArrow.setLayoutParams(params);

                //horizontal
                params = (FrameLayout.LayoutParams) _horizontalArrow.getLayoutParams();
                params.leftMargin = (int) (r.right) + (int) BORDER_SPAN;
                params.topMargin = (int) (r.top) + (int) (r.bottom - r.top - _horizontalArrow.getHeight()) / 2;
                _horizontalArrow.setLayoutParams(params);

                //rotate
                params = (FrameLayout.LayoutParams) _rotateArrow.getLayoutParams();

                // The rotate arrow sits on a line from the box centre turned by the icon's angle,
                // straight above the centre at rotation 0. Example: rotation 0, a 200 pixel tall
                // box and a 40 pixel zoom arrow give a distance of 60 + 100 = 160 above the
                // centre.
                float rotateDistance = (float) (_zoomArrow.getHeight() * 1.5f +
                        ((Math.abs(r.height() * Math.cos(deg))) + Math.abs(r.width() * Math.sin(deg))) / 2);

                int rx = (int) ((r.left + r.width() / 2f) + rotateDistance * Math.sin(deg)) - _rotateArrow.getWidth() / 2;
                int ry = (int) ((r.top + r.height() / 2f) - rotateDistance * Math.cos(deg)) - _rotateArrow.getHeight() / 2;

                params.leftMargin = rx;
                params.topMargin = ry;
                _rotateArrow.setLayoutParams(params);

                //中心から線を引く
                selectPaint.setAlpha(128);
                canvas.drawLine((r.left + r.width() / 2f), (r.top + r.height() / 2f), rx + _rotateArrow.getWidth() / 2, ry + _rotateArrow.getHeight() / 2, selectPaint);

            }


        } catch (Exception ex) {
            // A drawing failure for one icon is reported and does not stop the icons drawn after
            // it.
            FirebaseCrash.report(ex);
        }
    }

    /**
     * path またはリソースIDからアイコンのビットマップを読み込む
     */
    private void setBitmap(IconData data) {
        // A non-empty path is used before a resource id, and is loaded through BitmapHelper
        // bounded by the window size. A load that yields no bitmap returns early and leaves any
        // earlier bitmap in place, while a zero-sized bitmap or an exception clears it.
        final Rect rc = CommonUtil.getWindowSize(_parent);

        try {
            Bitmap bmp = null;
            if (!TextUtils.isEmpty(data.path))
                bmp = BitmapHelper.getBitmap(data.path, rc.width(), rc.height(), BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS);


            else if (data.resId != 0)
                bmp = BitmapFactory.decodeResource(ResourceHelper.getInstance().getResource(), data.resId);


            if (bmp == null) return;
            int w = bmp.getWidth();
            int h = bmp.getHeight();


            if (w <= 0 || h <= 0) {
                data.bmp = null;
            } else {
                data.bmp = bmp;
            }


        } catch (Exception ex) {
            FirebaseCrash.report(ex);
            data.bmp = null;
        }

    }

    public void showTarget(boolean show) {
        _showTarget = show;
        updateDisplay();
    }

    /**
     * The target setters and getters dereference _selectedIcon without a check, so setIcon or a
     * selection must come first; the setters redraw but do not save.
     */
    public void setTargetPos(float x, float y) {
        _selectedIcon.x = x;
        _selectedIcon.y = y;
        updateDisplay();
    }

    /**
     * Adds to the scale rather than multiplying it: a scale of 1.5 with rate 0.25 becomes 1.75.
     */
    public void addTargetHScale(float rate) {
        _selectedIcon.hScale += rate;
        updateDisplay();
    }

    public void addTargetVScale(float rate) {
        _selectedIcon.vScale += rate;
        updateDisplay();
    }

    public void setTargetHScale(float scale) {
        _selectedIcon.hScale = scale;
        updateDisplay();
    }

    public void setTargetVScale(float scale) {
        _selectedIcon.vScale = scale;
        updateDisplay();
    }

    public float getTargetVScale() {
        return _selectedIcon.vScale;
    }

    public float getTargetHScale() {
        return _selectedIcon.hScale;
    }

    /**
     * degree is in the stored units, twice the drawn angle: adding 30 turns the icon 15 degrees
     * further.
     */
    public void addTargetRotation(int degree) {
        if (_selectedIcon == null) return;
        _selectedIcon.rotation += degree;
        updateDisplay();
    }

    /**
     * Empties the list without redrawing or saving; clearAll also redraws.
     */
    public void removeAll() {
        _icons.clear();
    }

    /**
     * Reads the marker colour and the note text colour and size from shared preferences, falling
     * back to red and DEFAULT_TEXT_SIZE.
     */
    public void loadFromSP(Context context) {
        ResourceHelper resHelper = ResourceHelper.getInstance();
        _color = resHelper.getIntFromSp(R.string.key_sp_marker_color, Color.RED);
        _textColor = resHelper.getIntFromSp(R.string.key_sp_note_text_color, Color.RED);

        _textSize = resHelper.getFloatFromSp(R.string.key_sp_note_text_size, DEFAULT_TEXT_SIZE);


    }

    /**
     * First selected icon in list order, or null.
     */
    public IconData getSelected() {
        for (IconData iconData : _icons) {
            if (iconData.selected) return iconData;
        }
        return null;
    }

    public int getSelectedIndex() {
        int i = 0;
        for (IconData iconData : _icons) {
            if (iconData.selected) return i;
            i++;
        }
        return -1;
    }

    /**
     * Arms dragging only when the topmost icon under (x, y) is the selected one; with no selection
     * or a miss it disarms.
     */
    public void setMoveSelected(float x, float y) {
        _selectedIcon = getSelected();

        if (_selectedIcon == null) {
            _moving = false;
            return;
        }

        int matchedIndex = getOverlappedPos(x, y, 0);


        if (matchedIndex < 0 || _icons.size() < matchedIndex) {
            _moving = false;
            return;
        }

        if (_icons.get(matchedIndex) == _selectedIcon)
            _moving = true;
        else
            _moving = false;

    }

    public boolean isSelected() {
        return getSelected() != null;
    }

    /**
     * Clears the selection first, then selects the topmost icon under the point. excludeTarget
     * lifts the point by _distanceOfTarget, so with the default distance a touch 200 pixels below
     * an icon picks it. Returns whether an icon was selected.
     */
    public boolean setSelected(float x, float y, boolean excludeTarget) {

        int matchedIndex = getOverlappedPos(x, y - ((excludeTarget) ? _distanceOfTarget : 0), 0);


        //選択のクリア
        deselectAll();

        if (matchedIndex < 0 || matchedIndex >= _icons.size()) {
            updateDisplay();
            return false;
        }

        _selectedIcon = _icons.get(matchedIndex);

        _selectedIcon.selected = true;
        _listener.onSelected();
        showArrows();
        updateDisplay();

        return true;
    }

    /**
     * Also stops any drag, hides the arrows, redraws and tells the listener, even when nothing was
     * selected.
     */
    public void deselectAll() {
        for (IconData iconData : _icons) {
            iconData.selected = false;
        }
        _moving = false;
        hideArrows();
        updateDisplay();
        _listener.onDeselected();
    }

    public void delete(float x, float y) {
        // As in setSelected with excludeTarget, the point is lifted by _distanceOfTarget before
        // the hit test.
        delete(getOverlappedPos(x, y - _distanceOfTarget, 1));
    }

    public void delete(int index) {
        // An out-of-range index is ignored. After the removal the selection is cleared; the list
        // is not saved.
        if (index < 0 || index >= _icons.size()) {
            return;
        }

        _icons.remove(index);
        deselectAll();
    }

    public void clearAll() {
        _icons.clear();
        updateDisplay();
    }

    /**
     * 座標が重なっているアイコンをindexで返す
     *
     * @return 重なっている場合はindex、重なっているアイコンがない場合は-1を返す
     */
    public int getOverlappedPos(float x, float y, float span) {
        // Searches from the end so the icon drawn last, on top, wins.
        for (int i = _icons.size() - 1; i >= 0; i--) {
            IconData iconData = _icons.get(i);
            if (isOverlapped(iconData, x, y, span)) return i;
        }
        return -1;
    }

    private boolean isOverlapped(IconData iconData, float x, float y, float span) {
        // Edges count as inside. An icon without a loaded bitmap is never hit, so icons restored
        // from preferences can be hit only after their first paint.
        if (iconData.bmp == null) return false;
        RectF r = getBound(iconData, _offsetX, _offsetY);


        if (r.left <= x
                && x <= r.right
                && r.top <= y
                && y <= r.bottom) {
            return true;
        }
        return false;
    }

    public IconData getAt(int pos) {
        // An invalid index is reported to analytics and gives null.
        if (pos < 0 || pos >= _icons.size()) {
            GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "getNoteAt", "invalid index:" + pos);
            return null;
        }

        return _icons.get(pos);
    }

    /**
     * 指定indexにあるアイコンにurl情報を設定する
     */
    public void editUrl(int pos, String url) {
        // The new path replaces the resource id and is loaded at once, so hit tests see the new
        // size; the list is not saved.
        if (pos < 0 || pos >= _icons.size()) {
            GoogleAnalyticsHelper.getInstance(_parent).trackEvent(R.string.tr_cate_error_event, "editNote", "invalid index:" + pos);
            return;
        }

        IconData iconData = _icons.get(pos);
        iconData.path = url;
        iconData.resId = 0;


        setBitmap(iconData);

    }

    public boolean move(int index, float mx, float my) {
        // An index outside the list makes ArrayList.get throw IndexOutOfBoundsException.
        return move(_icons.get(index), mx, my);
    }

    public boolean move(IconData iconData, float mx, float my) {
        if (iconData == null) return false;
        // drawIcon and getBound place icons at offset + (x, y) without the zoom, so a screen
        // delta moves the icon as far on screen at any zoom.
        float newx = iconData.x + mx;
        float newy = iconData.y + my;
        iconData.x = newx;
        iconData.y = newy;
        updateDisplay();
        return true;
    }

    private void updateDisplay() {
        // Redrawing happens through the view's draw callback; before setDisplayImageView this does
        // nothing.
        if (_displayImageView != null)
            _displayImageView.invalidate();

    }


    /**
     * 各アイコン情報をJSONArrayとして保存する
     */
    public void save() {


        // Position, scales, rotation, path and resource id are stored; bitmaps and the selected
        // flag are not.
        JSONArray array = new JSONArray();
        for (IconData data : _icons) {
            array.put(data.toJson());
        }
        _resHelper.putToSp(Values.keyPrevIcons, array.toString());
        _resHelper.commitSp();


    }

    public void load() {
        // Replaces the list with the saved one; icons come back unselected and without bitmaps. A
        // malformed array keeps the entries parsed before the error.
        _icons.clear();
        String json = _resHelper.getStringFromSp(Values.keyPrevIcons, "");
        if (TextUtils.isEmpty(json)) {
            return;
        }


        JSONArray array = null;
        try {
            array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                IconData data = new IconData("");

                // setJson catches its own errors, so an entry with a missing key is still added
                // with the fields read before that key.
                data.setJson(object);

                if (data != null) {

                    _icons.add(data);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * move() adds half the canvas size, less the picture's offset, to the current position; it does
     * not set an absolute position. Example: a 1080×1920 view at offset 0 shifts the icon by (540, 960).
     */
    public void moveToCenter(int i) {
        if (i < 0 || i >= _icons.size()) return;
        IconData iconData = _icons.get(i);

        final int canvasWidth = ScreenManager.getInstance().getDisplayImageViewWidth();
        final int canvasHeight = ScreenManager.getInstance().getDisplayImageViewHeight();

        // Loads the bitmap now so the moved icon can be hit before its next paint.
        if (iconData.bmp == null)
            setBitmap(iconData);
        move(i, canvasWidth / 2 - _offsetX, canvasHeight / 2 - _offsetY);

    }

    /**
     * Handles arrow drags in raw screen coordinates, where each stretch or zoom step is a fraction
     * of the icon's box size. Every event is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float mx;
        float my;
        float hscale = -1;
        float vscale = -1;
        float zoomscale = -1;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _touchArrowStartX = event.getRawX();
                _touchArrowStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                IconData iconData;
                RectF r;
                if (view == _rotateArrow) {
                    iconData = getSelected();
                    if (iconData == null) return false;
                    //現在の中心点rx,ryからx,yへの角度を求める
                    // The raw finger position is on the screen, so the centre is taken where
                    // drawIcon puts it: at the picture's offset, in the view's place on the screen.
                    r = getBound(iconData, _offsetX, _offsetY);
                    int[] viewAt = new int[2];
                    _displayImageView.getLocationOnScreen(viewAt);
                    float rx = viewAt[0] + r.left + r.width() / 2f;
                    float ry = viewAt[1] + r.top + r.height() / 2f;

                    float x = event.getRawX() - rx;
                    float y = event.getRawY() - ry;
                    // A finger exactly level with the centre is skipped and the event is still
                    // consumed.
                    if (y == 0) return true;

                    // The angle is measured clockwise from straight up and stored doubled: a
                    // finger straight below the centre gives theta π and rotation 360, drawn as
                    // 180 degrees.
                    double theta = Math.atan2(y, x) + Math.PI / 2f;
                    iconData.rotation = (int) (theta / Math.PI * 360f);
                    updateDisplay();
                } else {
                    mx = event.getRawX() - _touchArrowStartX;
                    my = _touchArrowStartY - event.getRawY();// 上の変化量がマイナスなので反転
                    int index = getSelectedIndex();
                    if (index == -1) return false;
                    iconData = _icons.get(index);
                    // Only the box size matters here, so the offset is left at zero. With a zero
                    // width hscale stays -1, which gives the horizontal arrow a rate of 0 and
                    // skips the step.
                    r = getBound(iconData, 0, 0);

                    if (r.width() != 0)
                        hscale = mx / r.width();
                    if (r.height() != 0)
                        vscale = my / r.height();
                    MyLog.i(new Throwable(), "(" + mx + " , " + my + ") hScale = " + hscale + " yScale = " + vscale);
                    // Example: a 200 pixel wide box dragged 20 pixels right gives hscale 0.1 and
                    // multiplies hScale by 1.1; the start x then moves to the finger so the next
                    // step starts there.
                    if (view == _horizontalArrow) {
                        float rate = 1 + hscale;
                        if (rate <= 0) return true;
                        iconData.hScale *= rate;
                        _touchArrowStartX = event.getRawX();
                    } else if (view == _verticalArrow) {
                        // my is positive upwards, so dragging this arrow, which sits below the
                        // box, down 20 pixels on a 200 pixel tall box gives vscale -0.1 and rate
                        // 1.1, a taller icon.
                        float rate = 1 - vscale;
                        if (rate <= 0) return true;

                        iconData.vScale *= rate;
                        _touchArrowStartY = event.getRawY();
                    } else if (view == _zoomArrow) {
                        // The smaller of the two fractions is applied to both scales. Example: 30
                        // right on a 300 wide box is 0.1 and 10 up on a 200 tall box is 0.05, so
                        // both scales grow by 1.05.
                        if (Math.abs(hscale) < Math.abs(vscale))
                            zoomscale = hscale;
                        else
                            zoomscale = vscale;

                        float rate = 1 + zoomscale;
                        // A step that would take the scale to zero or below is dropped, and the
                        // start point is kept, so later steps are still measured from it.
                        if (rate <= 0) return true;
                        iconData.hScale *= rate;
                        iconData.vScale *= rate;
                        _touchArrowStartX = event.getRawX();
                        _touchArrowStartY = event.getRawY();
                    }


                    updateDisplay();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Told when an icon becomes selected and each time the selection is cleared.
     */
    interface SelectListener {
        void onSelected();

        void onDeselected();
    }

    /**
     * One overlay. x and y are its centre relative to the picture offset, rotation holds twice the
     * drawn angle in degrees, and bmp is a cache that is not saved.
     */
    private class IconData {
        String path;
        Bitmap bmp;
        float x;
        float y;
        float hScale = 1f;
        float vScale = 1f;
        int rotation;
        boolean selected;
        int resId;


        /**
         * Short keys used in the saved JSON, one for each stored field.
         */
        String JSON_KEY_X = "x";
        String JSON_KEY_Y = "y";
        String JSON_KEY_H_SCALE = "hs";
        String JSON_KEY_V_SCALE = "vs";
        String JSON_KEY_PATH = "p";
        String JSON_KEY_ROTATION = "r";
        String JSON_KEY_RES_ID = "ri";


        IconData(String path) {
            this.path = path;
        }


        /**
         * A missing path becomes empty; any other missing key stops reading and leaves later
         * fields at their current values. Example: without hs, x and y are read but both scales
         * stay 1 and rotation stays 0. resId is not read and keeps its value.
         */
        void setJson(JSONObject object) {
            try {

                path = (object.has(JSON_KEY_PATH)) ? object.getString(JSON_KEY_PATH) : "";

                x = (float) (object.getDouble(JSON_KEY_X));
                y = (float) (object.getDouble(JSON_KEY_Y));
                hScale = (float) (object.getDouble(JSON_KEY_H_SCALE));
                vScale = (float) (object.getDouble(JSON_KEY_V_SCALE));
                rotation = object.getInt(JSON_KEY_ROTATION);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(JSON_KEY_X, x);
                json.put(JSON_KEY_Y, y);
                json.put(JSON_KEY_H_SCALE, hScale);
                json.put(JSON_KEY_V_SCALE, vScale);
                json.put(JSON_KEY_ROTATION, rotation);

                json.put(JSON_KEY_PATH, path);

                json.put(JSON_KEY_RES_ID, resId);


            } catch (JSONException e) {
                e.printStackTrace();
            }


            return json;
        }
    }

}
