/*
 * Shows one decoded page bitmap in a custom Android view that the user can pan by dragging and
 * zoom by pinching or by toggle calls, optionally behind a rounded balloon frame. The three
 * loaders decode a stream, a resource or a file and pass the bitmap to displayImage, which
 * recycles the previous page and, under FIT_AUTO, computes fit scale, zoom limit, centred position
 * and frame rectangle through updateImageSize. onDraw holds part of the page on screen, crops and
 * scales only the visible region in getBmpResized, then lets registered listeners draw over it.
 * Zoom, position and frame are restored from shared preferences in init and written back by a
 * one-second delayed save after moves, zooms and frame edits.
 */
package jp.fenritor.ussy.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * Display manga image file with zoom and move.
 * (Use BitmapFactory decorder, to avoid oom)
 * 
 */
public class DisplayImageView extends View implements View.OnTouchListener {

	private final String TAG = "MyDisplayImageView";
	/**
	 * Pixels taken off the display height by updateWindowSize, which only runs its sizing when
	 * layout has not yet given a nonzero size.
	 */
	private final int HIGHT_DPI_STATUS_BAR_HEIGHT = 38;
	/**
	 * Multiplied by the larger of the width and height fit ratios in updateImageSize to give
	 * _zoomMax; portrait and landscape use the same factor here.
	 */
	private final float ZOOM_MAX_PORT = 8.0f;
	private final float ZOOM_MAX_LAND = 8.0f;
	/**
	 * Milliseconds for every slide, rotate and fade animation started by this view.
	 */
	private final int ANIMATION_DURATION = 100;
	/**
	 * Offset rate for auto-move.
	 * 
	 * If page oversized more than this rate, page will be auto-moved.
	 */
	private final float _marginRate = 0.7f;

	/**
	 * Currently max of zoom.(Depends on current direction)
	 */
	private float _zoomMax;
	/**
	 * Smaller of the width and height fit ratios, so at this zoom the whole page fits the view;
	 * zoomAt never lets the zoom fall below 0.2 of it and zoomUpDown toggles around it.
	 */
	private float _fitScales;
	/**
	 * Display pixels per bitmap pixel. Restored from preferences with 0 when nothing was saved,
	 * and displayImage treats 0 as a reason to force FIT_AUTO.
	 */
	private float _zoomRate;

	/**
	 * View coordinates of the scaled page's top-left corner; negative once the page is pushed past
	 * the left or top edge.
	 */
	private int _imageX;
	private int _imageY;

	/**
	 * Current page, owned by this view: displayImage recycles it when a new page arrives.
	 */
	private Bitmap _bmpImageFile;
	private Context _parent;

	private Rect _frameRect;

	/**
	 * View size in pixels, set from the layout bounds in onLayout, or from the display by
	 * updateWindowSize while still zero.
	 */
	private int _dispWidth;
	private int _dispHeight;
	/**
	 * Written by getBmpResized on each draw; false when the page starts before the left or top
	 * edge, because the crop already removed the hidden part and the bitmap is drawn at 0.
	 */
	private boolean _needScrollX = false;
	private boolean _needScrollY = false;
	/**
	 * ALL uses the whole bitmap width; LEFT and RIGHT make getBmpResized use only that half of it.
	 */
	private DisplayRegion _displayRegion = DisplayRegion.ALL;
	/**
	 * Picks HIGH_COMPRESS when true and LOW_COMPRESS when false for the stream and file loaders; a
	 * change affects the next load only.
	 */
	private boolean _isSafeMode = true;
	private int _topOffset = 0;
	private int _bottomOffset = 0;
	/**
	 * inSampleSize chosen while decoding the last stream or file, passed on to listeners in
	 * onInitializeImage.
	 */
	private int _sampleSize = 1;
	private boolean _isShowZoomError = false;
	ResourceHelper _resHelper;
	/**
	 * Non-null while a delayed save is pending, which stops saveParamsWithDelay from scheduling a
	 * second one.
	 */
	private Timer _saveTimer;
	/**
	 * While true, move, zoomAt, zoomUpDown and onTouch return at once, but the loaders still
	 * replace the page.
	 */
	private boolean _locked = false;
	private List<DisplayImageViewListener> _listeners;
	private List<DisplayImageViewTouchListener> _touchListeners;
	private boolean _showBalloon = false;
	private boolean _isReverseBalloon = false;
	private int _heightOffset = 0;
	/**
	 * When set, LoadResourceId draws each page over this bitmap before showing it.
	 */
	private Bitmap _background;
	/**
	 * Filled over the whole canvas at the start of every draw, so it sits beneath the balloon and
	 * the page.
	 */
	private int _bgColor = Color.WHITE;
	private int _balloonColor = Color.WHITE;
	Paint _paint;
	/**
	 * Frame rectangle restored and saved with the zoom; setFramePos recomputes it under FIT_AUTO
	 * and editFrameSize resizes it, and it bounds the balloon, the edge snapping on release and
	 * the area saveToFile writes.
	 */
	private int _frameX0 = 0, _frameX1 = 0, _frameY0 = 0, _frameY1 = 0;
	/**
	 * When true, a layout change does not refit the page in onLayout.
	 */
	private boolean _isZoomRateFixed = false;
	private Bitmap _creditBitmap;
	/**
	 * The credit is drawn only when both flags are true; _showCreditTmp starts false, so
	 * hideCreditTemp(false) must be called before the credit ever appears.
	 */
	private boolean _showCredit = false;
	private boolean _showCreditTmp = false;

	private ScalePolicy _scalePolicy = ScalePolicy.FIT_AUTO;

	private boolean _scrollingFlag = false;
	private final boolean _zoomingFlag = false;
	/**
	 * Set on each ACTION_DOWN; ACTION_MOVE ignores events until it is true.
	 */
	private boolean _movingFlag = false;
	private boolean _moveFlippedFlag = false;
	/**
	 * True between onScaleBegin and onScaleEnd, during which onTouch leaves panning to the pinch.
	 */
	private boolean _scalingFlag = false;
	private boolean _isTopScreenFlag = false;
	private boolean _startedFromIntent = false;

	private boolean _isTmpSliderSlide = false;
	boolean _isMarkerDrawing;
	boolean _longPressedFlag = false;
	float _down_point_x = 0;
	float _down_point_y = 0;

	/**
	 * Which part of the page bitmap is shown; LEFT and RIGHT each cover half of its width.
	 */
	public enum DisplayRegion {
		ALL,
		LEFT,
		RIGHT
	};

	public enum SpreadMode {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT,
		OFF
	};

	public enum InitialPosition {
		INIT_POS_CONTINUE,
		INIT_POS_TOP_LEFT,
		INIT_POS_TOP_CENTER,
		INIT_POS_TOP_RIGHT,
		INIT_POS_CENTER_LEFT,
		INIT_POS_CENTER_CENTER,
		INIT_POS_CENTER_RIGHT,
	};

	/**
	 * Only FIT_AUTO makes a new page recompute zoom, position and frame; any other value keeps the
	 * current zoom and position for the next page.
	 */
	public enum ScalePolicy {
		FIT_AUTO,
		FIT_WIDTH,
		FIT_HEIGHT,
		PREVIOUS;
	};

	/**
	 * onTouch resets this to NONE at each touch down; HORIZONTAL or VERTICAL keeps a drag on one
	 * axis and INHIBIT makes moves return false.
	 */
	enum MOVE_RESTRICTION {
		NONE,
		HORIZONTAL,
		VERTICAL,
		INHIBIT,
	};

	MOVE_RESTRICTION _moveRestriction;
	/**
	 * Drag thresholds in percent of the view width: a step shorter than the minimum is ignored,
	 * and one longer than the maximum only resets the start point without moving. At width 1080
	 * these are 5.4 and 108 pixels, measured as |dx| + |dy|.
	 */
	private final float MOVE_JADGE_DISTANCE_MIN_R = 0.5f;
	private final float MOVE_JADGE_DISTANCE_MIN_FOR_MOVE_RESTRICTION_R = 3.0f;
	private final float MOVE_JADGE_DISTANCE_MAX_R = 10.0f;

	/**
	 * Multipliers applied to each drag step by move(); only the normal value is assigned here.
	 */
	private final float MOVE_SENSITIVITY_LOW = 0.5f;
	private final float MOVE_SENSITIVITY_NORMAL = 1.0f;
	private final float MOVE_SENSITIVITY_HIGH = 3.0f;

	private float _moveSensitivity = MOVE_SENSITIVITY_NORMAL;

	/**
	 * Zooms by the detector's per-event factor around the fingers' focus point, and raises
	 * _scalingFlag so onTouch does not also pan during the pinch.
	 */
	private final ScaleGestureDetector.SimpleOnScaleGestureListener _onScaleGestureListener =
			new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					_scalingFlag = true;
					return super.onScaleBegin(detector);
				}

				public void onScaleEnd(ScaleGestureDetector detector) {
					_scalingFlag = false;
					super.onScaleEnd(detector);
				}

				public boolean onScale(ScaleGestureDetector detector) {
					zoomAt(
							detector.getScaleFactor(),
							detector.getFocusX(),
							detector.getFocusY(),
							false);
					return true;
				};
			};

	/**
	 * A tap lift is passed to every touch listener's onClick in registration order; the results
	 * are not used.
	 */
	private final GestureDetector.SimpleOnGestureListener _onSingleTapGestureListener =
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					for (DisplayImageViewTouchListener listener : _touchListeners) {
						listener.onClick(e);
					}
					return false;
				}

				public boolean onSingleTapConfirmed(MotionEvent e) {
					return false;
				}

				public void onLongPress(MotionEvent e) {

				}

			};

	private ScaleGestureDetector _scaleGestureDetector;
	private GestureDetector _gestureDetector;

	/**
	 * onInitializeImage is called after each fit with the new zoom, position and size; onDrawImage
	 * is called after the page is drawn with the same held-in-view position used for drawing, so
	 * overlays line up with it.
	 */
	public interface DisplayImageViewListener {
		void onInitializeImage(float zoomRate, int initImageX, int initImageY, int imageWidth, int nImageHeight, int sampleSize,
				DisplayRegion region);

		void onDrawImage(Canvas canvas, Paint paint, int x, int y, float zoomRate);
	};

	/**
	 * onTouch receives every event before the view; returning true consumes it, so the view
	 * neither pans nor pinch-zooms for that event.
	 */
	public interface DisplayImageViewTouchListener {
		void onTouchStart();

		void onTouchEnd();

		boolean onTouch(View v, MotionEvent event);

		boolean onClick(MotionEvent event);
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public DisplayImageView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public DisplayImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public DisplayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Initialize view.
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// Makes the view its own touch listener so events reach onTouch.
		setTouchEventEnable(true);
		this._scaleGestureDetector = new ScaleGestureDetector(context, _onScaleGestureListener);
		this._gestureDetector = new GestureDetector(context, _onSingleTapGestureListener);
		this._paint = new Paint();

		_parent = context;
		_listeners = new ArrayList<DisplayImageViewListener>();
		_touchListeners = new ArrayList<DisplayImageViewTouchListener>();
		// Needs _parent, assigned just above; no layout has run yet, so the size is taken from the
		// display.
		updateWindowSize();

		_resHelper = ResourceHelper.getInstance();
		// Restores the last saved position and zoom; a zoom of 0 means nothing was saved, so the
		// first page is fitted.
		_imageX = _resHelper.getIntFromSp(Values.keyImageX, 0);
		_imageY = _resHelper.getIntFromSp(Values.keyImageY, 0);
		_zoomRate = _resHelper.getFloatFromSp(Values.keyZoomRate, 0);

		_frameX0 = _resHelper.getIntFromSp(Values.keyFrameX0, 0);
		_frameX1 = _resHelper.getIntFromSp(Values.keyFrameX1, 0);
		_frameY0 = _resHelper.getIntFromSp(Values.keyFrameY0, 0);
		_frameY1 = _resHelper.getIntFromSp(Values.keyFrameY1, 0);

		_background = null;

		// Balloon settings restored from preferences; each can be changed later through its
		// setter.
		_showBalloon = _resHelper.getBooleanFromSp(R.string.key_sp_use_balloon, false);
		_isReverseBalloon = _resHelper.getBooleanFromSp(R.string.key_sp_reverse_balloon, false);
		_balloonColor = _resHelper.getIntFromSp(R.string.key_sp_balloon_color, Color.WHITE);
		// The same default as BackgroundPropertyDialog's.
		_bgColor = _resHelper.getIntFromSp(R.string.key_sp_bg_color, -8085824);

		// Credit image loaded once and drawn on demand in onDraw.
		_creditBitmap = BitmapHelper.getBitmap(_parent, R.drawable.credit);
		// Measuring with no constraint and laying out at the measured size runs onLayout at once;
		// with no page loaded yet that call only overwrites _dispWidth and _dispHeight, and if
		// they end up zero the next load refills them from the display.
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	/*
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Size is always taken from the new bounds, but a refit happens only when they changed, a
		// page exists and the zoom is not fixed; updateImageSize then re-centres under FIT_AUTO.
		_dispWidth = right - left;
		_dispHeight = bottom - top;

		if (changed) {
			if (_bmpImageFile != null && !_isZoomRateFixed) {
				updateImageSize(true);
			}
		}
	}

	/**
	 * Drawing method of view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(_bgColor);

		// Balloon: a rounded rectangle inside the frame that leaves 60 pixels on one side, plus a
		// triangular tail there with corners at the frame edge and 70 pixels in, from 100 to 160
		// pixels below the frame top. Reverse mode puts the tail on the right.
		if (_showBalloon) {
			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(_balloonColor);

			Path path = new Path();
			RectF dst;

			if (_isReverseBalloon) {
				dst = new RectF(_frameX0, _frameY0 + 1, _frameX1 - 60, _frameY1 - 1); // x0=60
				path.moveTo(_frameX1, _frameY0 + 100);
				path.lineTo(_frameX1 - 70, _frameY0 + 100);
				path.lineTo(_frameX1 - 70, _frameY0 + 160);
			} else {
				dst = new RectF(_frameX0 + 60, _frameY0 + 1, _frameX1 - 1, _frameY1 - 1); // x0=60
				path.moveTo(_frameX0 + 0, _frameY0 + 100);
				path.lineTo(_frameX0 + 70, _frameY0 + 100);
				path.lineTo(_frameX0 + 70, _frameY0 + 160);
			}
			path.close();
			canvas.drawPath(path, _paint);
			canvas.drawRoundRect(dst, 100, 100, _paint);
		}

		Bitmap bmpResized = null;
		int nMovedX = _imageX;
		int nMovedY = _imageY;

		if (_bmpImageFile != null) {
			// Keeps part of the page in view for drawing only, without changing _imageX or
			// _imageY. With width 1000 and rate 0.7 the offset is 700: a page whose right edge is
			// left of 300 is drawn with its right edge at 300, and a left edge beyond 700 is drawn
			// at 700.
			int nWidthOffset = (int) (_dispWidth * _marginRate);
			int nHeightOffset = (int) (_dispHeight * _marginRate);

			if (_imageX + _bmpImageFile.getWidth() * _zoomRate < _dispWidth - nWidthOffset) {
				nMovedX = (int) (_dispWidth - nWidthOffset - _bmpImageFile.getWidth() * _zoomRate);
			}

			if (_imageY + _bmpImageFile.getHeight() * _zoomRate < _dispHeight - nHeightOffset) {
				nMovedY = (int) (_dispHeight - nHeightOffset - _bmpImageFile.getHeight() * _zoomRate);
			}

			// The left and top checks run last, so they win when a page small enough to trip both
			// checks is placed.
			if (_imageX > nWidthOffset) {
				nMovedX = nWidthOffset;
			}

			if (_imageY > nHeightOffset) {
				nMovedY = nHeightOffset;
			}

			// Only the visible area is scaled, so a page zoomed far in never needs a full-size
			// scaled bitmap.
			bmpResized = getBmpResized(_bmpImageFile, _zoomRate, nMovedX, nMovedY, _dispWidth, _dispHeight);
		}

		// getBmpResized falls back to the source bitmap on failure, so this branch is taken when
		// no page is loaded.
		if (_bmpImageFile == null || bmpResized == null) {
			MyLog.w(this, " onDraw: _bmpImageFile = " + _bmpImageFile + " _bmpResized = " + bmpResized);
			canvas.drawColor(Color.TRANSPARENT);
			super.onDraw(canvas);
			return;
		}

		// Clears the fill style and balloon colour set above before bitmaps are drawn with the
		// same Paint.
		_paint.reset();

		// The crop starts at the first visible source pixel, so when the page is off the left or
		// top edge it is drawn at 0 on that axis, and otherwise at the page offset.
		canvas.drawBitmap(bmpResized, _needScrollX ? nMovedX : 0, _needScrollY ? nMovedY : 0, _paint);

		// The credit sits in the picture's bottom-right corner.
		if (_showCredit && _showCreditTmp) {
			// Aligns the credit's bottom-right corner with the scaled page's bottom-right corner.
			canvas.drawBitmap(_creditBitmap, nMovedX + _bmpImageFile.getWidth() * _zoomRate - _creditBitmap.getWidth(),
					nMovedY + _bmpImageFile.getHeight() * _zoomRate - _creditBitmap.getHeight(), _paint);
		}

		/*	Call all listeners for extensions. */
		for (DisplayImageViewListener listener : _listeners) {
			// Listeners get the held-in-view position, not the raw _imageX and _imageY.
			listener.onDrawImage(canvas, _paint, nMovedX, nMovedY, _zoomRate);
		}
	}

	/**
	 * Set and display image from InputStream.
	 * 
	 * @param redraw Invalidate view if true.
	 * @param spIdx
	 * @param inputStream
	 * @return boolean
	 */
	public boolean LoadInputStream(InputStream inputStream, boolean redraw, int spIdx, DisplayRegion region) {
		// Returns false for a null stream or a failed decode; every page loaded this way uses
		// FIT_AUTO.
		boolean retval = false;
		_isShowZoomError = false;
		ScalePolicy scalePolicy = ScalePolicy.FIT_AUTO;

		updateWindowSize();
		if (inputStream == null) {
			MyLog.w(new Throwable(), "inputStream = null ");
			return retval;
		}

		// Set before decoding so the next draw crops the chosen half even if this load fails.
		_displayRegion = region;

		BitmapHelper.COMPRESS_TYPE compTyp = _isSafeMode ? BitmapHelper.COMPRESS_TYPE.HIGH_COMPRESS : BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS;
		BitmapFactory.Options opt = new BitmapFactory.Options();

		// BitmapHelper fills opt for the view size and compression type; inSampleSize is read back
		// only after that call.
		ByteArrayOutputStream byteStr = BitmapHelper.getByteArrayOutputStream(inputStream, opt, _dispWidth, _dispHeight, compTyp);

		_sampleSize = opt.inSampleSize;

		Bitmap bitmapFile = BitmapHelper.getBitmap(byteStr, opt);

		if (bitmapFile == null) {
			return retval;
		}

		retval = displayImage(bitmapFile, scalePolicy, redraw);

		return retval;
	}

	/**
	 * Set touch event receptability of this view.
	 * 
	 * @param enable
	 */
	public void setTouchEventEnable(boolean enable) {
		if (enable) {
			setOnTouchListener(this);
		} else {
			setOnTouchListener(null);
		}
	}

	/**
	 * Set background image to display on the back of mange.
	 * 
	 * @param resId Resource id of image.
	 */
	public void setBackground(int resId) {
		// Loads only when no background is held; call unsetBackground first to swap it.
		if (_background == null) {
			this._background = BitmapFactory.decodeResource(this.getResources(), resId);
		}
	}

	/**
	 * Unset background image.
	 */
	public void unsetBackground() {
		if (_background != null) {
			// Recycled here, so a bitmap passed in must not be used elsewhere afterwards.
			_background.recycle();
			_background = null;
		}
	}

	/**
	 * Set background color.
	 */
	@Override
	public void setBackgroundColor(int color) {
		_bgColor = color;
		invalidate();
	}

	public int getBackgroundColor() {
		return _bgColor;
	}

	public void setBalloonColor(int color) {
		_balloonColor = color;
		invalidate();
	}

	public void setShowCredit(boolean showCredit) {
		_showCredit = showCredit;
		invalidate();
	}

	public void hideCreditTemp(boolean bTemp) {
		// Inverted: true hides the credit, false lets it show if setShowCredit(true) was also
		// called.
		_showCreditTmp = !bTemp;
	}

	/**
	 * Set and display image from resource id.
	 * 
	 * @param redraw Invalidate view if true.
	 * @param resId  Resource id of image.
	 * @return boolean
	 */
	public boolean LoadResourceId(int resId, boolean redraw, ScalePolicy scalePolicy, InitialPosition nInitialPosition,
			int sp_idx, DisplayRegion region) {
		// Decoded at full size with no sampling, unlike the stream and file loaders.
		Bitmap bitmapFile = BitmapFactory.decodeResource(this.getResources(), resId);

		updateWindowSize();
		_displayRegion = region;

		// Composite the image over the background
		if (_background != null) {
			// The result has the background's size and the page is drawn at 0,0 over it, so page
			// pixels beyond the background's bounds are cut off; the separate page bitmap is then
			// recycled.
			try {
				Bitmap newBitmap = Bitmap.createBitmap(_background.getWidth(), _background.getHeight(),
						Bitmap.Config.RGB_565);
				Canvas cv = new Canvas(newBitmap);

				cv.drawBitmap(_background, 0, 0, null);
				cv.drawBitmap(bitmapFile, 0, 0, null);

				bitmapFile.recycle();

				return displayImage(newBitmap, scalePolicy, redraw);
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

			// Any exception while compositing makes the load report false.
			return false;
		}

		return displayImage(bitmapFile, scalePolicy, redraw);
	}

	public float getZoomRate() {
		return _zoomRate;
	}

	/**
	 * Set and display image from file path.
	 * 
	 * @param path    Path for image file.
	 * @param redraw  Invalidate view if true.
	 * @param degrees Rotation of image, which getBitmap has already applied from the file's EXIF.
	 * @return boolean
	 */
	public boolean LoadImageFile(String path, boolean redraw, ScalePolicy scalePolicy, InitialPosition nInitialPosition,
			int degrees, DisplayRegion region) {
		boolean retval = false;
		// The scale policy and region come from the caller here, unlike LoadInputStream.
		_isShowZoomError = false;

		/*	Get window size*/
		updateWindowSize();
		_displayRegion = region;

		/*	Decode a file to bitmap. */
		BitmapHelper.COMPRESS_TYPE compTyp = _isSafeMode ? BitmapHelper.COMPRESS_TYPE.HIGH_COMPRESS : BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS;
		BitmapFactory.Options opt = new BitmapFactory.Options();

		// Fills opt for this path, view size and compression type before decoding; a null decode
		// result makes displayImage return false.
		BitmapHelper.setOptionsForFile(opt, path, _dispWidth, _dispHeight, compTyp);

		_sampleSize = opt.inSampleSize;

		Bitmap bitmp = BitmapHelper.getBitmap(path, opt);

		retval = displayImage(bitmp, scalePolicy, redraw);

		return retval;
	}

	/**
	 * Displays bitmap image.
	 * 
	 * @param bitmp   The bitmap object.
	 * @param redraw  Update GUI if true.
	 * @return boolean
	 */
	public boolean displayImage(Bitmap bitmp, ScalePolicy scalePolicy, boolean redraw) {
		// The policy is stored before the null check, so a failed load still changes it; a zero
		// zoom forces FIT_AUTO because there is no zoom to keep.
		_scalePolicy = scalePolicy;

		if (_zoomRate == 0) {
			_scalePolicy = ScalePolicy.FIT_AUTO;

		}

		if (bitmp == null) {
			MyLog.e(new Throwable(), "bitmp = null ");
			return false;
		}

		// The old page is recycled before the swap, so callers must not keep drawing or reading
		// it.
		if (_bmpImageFile != null && !_bmpImageFile.isRecycled()) {
			_bmpImageFile.recycle();
		}

		_bmpImageFile = bitmp;

		// Without FIT_AUTO the previous zoom, position, fit scale and frame carry over to the new
		// page unchanged.
		if (_scalePolicy == ScalePolicy.FIT_AUTO) {
			return updateImageSize(redraw);
		} else {
			if (redraw) {
				invalidate();
			}

			return true;
		}
	}

	private void adjustZoomRate(int newWidth, int newHeight) {
		// Multiplies the zoom by the smaller of the new-to-current size ratios; resizing from
		// 1000x2000 to 500x1500 gives ratios 0.5 and 0.75, so the zoom halves.
		float scaleWidth = (float) newWidth / _dispWidth;
		float scaleHeight = (float) newHeight / _dispHeight;

		if (scaleWidth < scaleHeight) {
			_zoomRate = _zoomRate * scaleWidth;
		} else {
			_zoomRate = _zoomRate * scaleHeight;
		}

		invalidate();
	}

	/**
	 * Sets iamge size.
	 * 
	 * @param redraw Invalidate view if true.
	 * @return boolean
	 */
	private boolean updateImageSize(boolean redraw) {
		int nWidth = _bmpImageFile.getWidth();
		int nHeight = _bmpImageFile.getHeight();

		// A zero-sized page cannot be scaled to fit; the user is told and the current zoom and
		// position stay.
		if (nWidth == 0 || nHeight == 0) {
			MyLog.e(new Throwable(), "Invalid image size ( width = " + nWidth + ", nHeight = " + nHeight);
			Toast.makeText(getContext(), "Invalid image size ( width = " + nWidth + ", height = " + nHeight, Toast.LENGTH_SHORT).show();
			return false;
		}

		// Fit image width, and size should not be too large.
		float scaleW = (float) _dispWidth / nWidth;

		if (_showBalloon) {
			scaleW = (float) (_dispWidth - 100) / (float) nWidth;
		}

		float scaleH = (float) _dispHeight / nHeight;

		// Example: view 1080x1800 and page 800x1200 give scaleW 1.35 and scaleH 1.5, so the fit is
		// 1.35 and _zoomMax is 1.5 x 8 = 12.
		_fitScales = Math.min(scaleW, scaleH);

		// If the orientation is neither landscape nor portrait, _zoomMax keeps its previous value.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			_zoomMax = Math.max(scaleW, scaleH) * ZOOM_MAX_LAND;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			_zoomMax = Math.max(scaleW, scaleH) * ZOOM_MAX_PORT;
		}

		if (_scalePolicy == ScalePolicy.FIT_AUTO) {
			_zoomRate = _fitScales;
			// Centres the fitted page; for the example above x = (1080 - 1080) / 2 = 0 and y =
			// (1800 - 1620) / 2 = 90. The balloon adds 50, half of the reserved 100.
			_imageX = (int) ((_dispWidth - _fitScales * nWidth) / 2.0f);

			if (_showBalloon) {
				_imageX += 50;
			}

			_imageY = (int) ((_dispHeight - _fitScales * nHeight) / 2.0f);
		}

		/*	Call all listeners for extensions. */
		for (DisplayImageViewListener listener : _listeners) {
			// Listeners are told even when the policy is not FIT_AUTO, with the zoom and position
			// left as they were.
			listener.onInitializeImage(_zoomRate, _imageX, _imageY, _bmpImageFile.getWidth(), nHeight, _sampleSize, _displayRegion);
		}

		/*	If auto-fit needed, calculate frame position. */
		if (_scalePolicy == ScalePolicy.FIT_AUTO) {
			setFramePos();
		}

		if (redraw) {
			invalidate();
		}

		return true;
	}

	/**
	 * Sets image frame position.
	 */
	private void setFramePos() {
		// The frame is the fitted page's rectangle; with the balloon its left edge moves 100
		// pixels further left for the tail, but never below 0.
		if (_bmpImageFile == null) {
			return;
		}

		_frameX0 = _imageX;

		if (_showBalloon) {
			_frameX0 = _imageX - 100;
		}

		if (_frameX0 < 0) {
			_frameX0 = 0;
		}

		// Uses the fit scale where the other edges use the zoom; under FIT_AUTO, the only caller's
		// case here, both are equal.
		_frameY0 = (int) ((_dispHeight - _fitScales * _bmpImageFile.getHeight()) / 2.0f);
		_frameX1 = (int) (_imageX + _bmpImageFile.getWidth() * _zoomRate);
		_frameY1 = (int) (_imageY + _bmpImageFile.getHeight() * _zoomRate);
	}

	/**
	 * Lock touch event.
	 */
	public void lock() {
		// Blocks touch handling, move and zoom until unlock is called.
		_locked = true;
	}

	public void unlock() {
		_locked = false;
	}

	public boolean isLocked() {
		return _locked;
	}

	/**
	 * Clears bitma image in display.
	 */
	public void clearDisplay() {
		// Drops the page without recycling it, and the next displayImage cannot recycle it either.
		_bmpImageFile = null;
		invalidate();
	}

	/**
	 * Move page by distance (dx, dy)
	 * !!!actual movement include scale rate.
	 * @param dx
	 * @param dy
	 * @param scale actual movement rate.
	 */
	public void move(int dx, int dy, float scale) {
		if (_locked) {
			return;
		}

		MyLog.v(TAG, "Move  ( " + dx + "," + dy + ")");
		// The scaled step is truncated per call, so dx 7 at scale 0.5 moves 3 pixels.
		_imageX += (int) ((float) dx * scale);
		_imageY += (int) ((float) dy * scale);
		invalidate();

		// Timer save
		saveParamsWithDelay();
	}

	public boolean zoomUpDown(float x, float y) {
		boolean retval = false;

		if (_locked) {
			return true;
		}

		MyLog.v(this, "zoomRate = " + _zoomRate + " _fitScales = " + _fitScales);
		MyLog.v(this, "x = " + x + " y = " + y);

		// Toggle: below 1.4 times the fit, zoom to twice the fit around (x, y); otherwise return
		// to the fit with the page at 0,0. With fit 1.0 and zoom 1.0 the factor is 2.0; the next
		// call sees ratio 2.0 and applies 0.5.
		if (_zoomRate / _fitScales < 1.4) {
			MyLog.v(this, "zoom UP rate = " + (_fitScales * 2.0f) / _zoomRate);
			retval = zoomAt((_fitScales * 2.0f) / _zoomRate, x, y, false);
		} else {
			MyLog.v(this, "zoom Down rate = " + _fitScales / _zoomRate);
			retval = zoomAt(_fitScales / _zoomRate, x, y, true);
		}

		return retval;
	}

	/**
	 * Zoom image by (x, y).
	 * @param scaleRate  Scale rate.
	 * @param x Focus point of x
	 * @param y Focus point of y
	 */
	public boolean zoomAt(float scaleRate, float x, float y, boolean fromBottom) {
		if (_locked) {
			return true;
		}

		if (_bmpImageFile == null) {
			MyLog.e(new Throwable(), "_bmpImageFile = null");
			return false;
		}

		// Keeps the new zoom between 0.2 times the fit and _zoomMax; with zoom 1.0 and maximum 8,
		// a factor of 10 becomes 8.
		if (_zoomRate * scaleRate < _fitScales * 0.2) {
			scaleRate = (_fitScales * 0.2f) / _zoomRate;
		} else if (_zoomRate * scaleRate > _zoomMax) {
			MyLog.w(TAG, "zoomUp rate is over " + _zoomMax);
			scaleRate = _zoomMax / _zoomRate;
		}

		if (fromBottom) {
			_imageX = 0;
			_imageY = 0;
		} else {
			// Keeps the page point under (x, y) fixed: at position 0, focus 100 and factor 2,
			// diffX is -100, so the point at 100 moves to -100 + 200 = 100. The compound
			// assignment truncates to int.
			float diffX = (x - (float) _imageX) * (1.0f - scaleRate);
			float diffY = (y - (float) _imageY) * (1.0f - scaleRate);

			_imageX += diffX;
			_imageY += diffY;

			MyLog.i(new Throwable(), "x = " + x + " y = " + y + " rate = " + scaleRate + " _zoomRate = " + _zoomRate + " diffX = " + diffX + " diffY = " + diffY
					+ " _imageX = " + _imageX + " _imageY = " + _imageY);
		}

		_zoomRate = _zoomRate * scaleRate;

		// Timer save
		saveParamsWithDelay();

		// * 100.0f as %表記
		ScreenManager.getInstance().showSpotInformation(String.format("Zoom:%d%%", (int) (_zoomRate * 100.0f)));

		invalidate();

		return true;
	}

	/**
	 * Make the timer and save.(Delay: 1000msec)
	 */
	private void saveParamsWithDelay() {
		// At most one save is pending; it reads the fields when it runs one second later on the
		// Timer's thread, so later changes in that second are saved too.
		if (_saveTimer != null) {
			return;
		}

		_saveTimer = new Timer();
		_saveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				saveParams();
				_saveTimer = null;
			}
		}, 1000);
	}

	/**
	 * Save parameters (zoomrate, position, frame position).
	 */
	public void saveParams() {
		// May also be called directly; the commit writes all seven values together.
		_resHelper.putToSp(Values.keyZoomRate, _zoomRate);
		_resHelper.putToSp(Values.keyImageX, _imageX);
		_resHelper.putToSp(Values.keyImageY, _imageY);
		_resHelper.putToSp(Values.keyFrameX0, _frameX0);
		_resHelper.putToSp(Values.keyFrameX1, _frameX1);
		_resHelper.putToSp(Values.keyFrameY0, _frameY0);
		_resHelper.putToSp(Values.keyFrameY1, _frameY1);
		_resHelper.commitSp();
		// Clears the pending marker so the next change schedules a new delayed save.
		_saveTimer = null;
	}

	/**
	 * Updates display window size.
	 */
	public void updateWindowSize() {
		/*	If display window size was not setup. */
		if (_dispWidth == 0 || _dispHeight == 0) {
			/*	Get window manager to get window size. */
			WindowManager windowManager = (WindowManager) _parent
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();

			/*	Get display size to calculate fit-size of image to display. */
			_dispWidth = display.getWidth();
			// Example: a 1080x1920 display gives a 1080x1882 area.
			_dispHeight = display.getHeight() - HIGHT_DPI_STATUS_BAR_HEIGHT;

			MyLog.i(this, "_dispWidth = " + _dispWidth + " _dispHeight = " + _dispHeight);
		}
	}

	/**
	 * Scale image by zoom-rate.
	 * 
	 * @param bitmap   Image to scale.
	 * @param zoomRate Zoom-rate of image.
	 * @param nMovedX  X-point for parging area.
	 * @param nMovedY  Y-point for parging area.
	 * @param nDispW   Display width.
	 * @param nDispH   Display Height.
	 * @return Bitmap
	 */
	private Bitmap getBmpResized(Bitmap bitmap, float zoomRate, int nMovedX, int nMovedY, int nDispW, int nDispH) {
		// Builds a scaled copy of only the part of the page that falls inside the view, and
		// records on which axes it must be drawn at the page offset.
		Bitmap resizedBitmap = null;

		int nNewWidth = 0;
		int nNewHeight = 0;
		int oldWidth = 0;
		int oldHeight = 0;

		try {
			Matrix matrix = new Matrix();
			matrix.postScale(zoomRate, zoomRate, 0.0f, 0.0f);
			// In LEFT or RIGHT mode each half is half the width minus one, so a 2000-pixel bitmap
			// gives 999.
			oldWidth = _displayRegion == DisplayRegion.ALL ? bitmap.getWidth() : (bitmap.getWidth() / 2) - 1;
			oldHeight = bitmap.getHeight();
			int nSx = 0;
			int nSy = 0;
			nNewWidth = oldWidth;
			nNewHeight = oldHeight;
			_needScrollX = true;
			_needScrollY = true;

			// Page starts left of the view: the crop begins at the first visible source column.
			// Position -300 at zoom 1.5 gives nSx 200; if the page also passes the right edge,
			// only a view-width's worth of source columns is taken.
			if (nMovedX < 0) {
				nSx = (int) ((float) -nMovedX / zoomRate);

				if (((float) nMovedX + (float) oldWidth * zoomRate) > nDispW) {
					nNewWidth = (int) ((float) nDispW / zoomRate);
				}

				_needScrollX = false;
			} else if (((float) nMovedX + (float) oldWidth * zoomRate) > nDispW) {
				nNewWidth = (int) (((float) nDispW - (float) nMovedX) / zoomRate);
			}

			// RIGHT moves the crop into the second half and stops it at twice the half width; the
			// other modes stop it at the half or full width.
			if (_displayRegion == DisplayRegion.RIGHT) {
				nSx += oldWidth;

				if (((oldWidth * 2) - nNewWidth - nSx) <= 0) {
					nNewWidth = (oldWidth * 2) - nSx;
				}
			} else {
				if ((oldWidth - nNewWidth - nSx) <= 0) {
					nNewWidth = oldWidth - nSx;
				}
			}

			if (nMovedY < 0) {
				nSy = (int) ((float) -nMovedY / _zoomRate);

				if (((float) nMovedY + (float) oldHeight * zoomRate) > nDispH) {
					nNewHeight = (int) ((float) nDispH / zoomRate);
				}

				_needScrollY = false;
			} else if (((float) nMovedY + (float) oldHeight * zoomRate) > nDispH) {
				nNewHeight = (int) (((float) nDispH - (float) nMovedY) / zoomRate);
			}

			// Keeps the crop within the bitmap's height.
			if ((oldHeight - nSy - nNewHeight) < 0) {
				nNewHeight = oldHeight - nSy;
			}

			MyLog.v(new Throwable(), "x0 = " + nSx + " x1 = " + nNewWidth + " y0 = " + nSy + " y1 = " + nNewHeight + " width = " +
					oldWidth + " height =  height  _imageX = " + _imageX + " _imageY = " + _imageY + " _zoomRate = " +
					_zoomRate);

			// The matrix scales the cropped region by the zoom with filtering on.
			resizedBitmap = Bitmap.createBitmap(bitmap, nSx, nSy, nNewWidth, nNewHeight, matrix, true);
		} catch (OutOfMemoryError e) {
			FirebaseCrash.report(e);
		} catch (IllegalArgumentException e) {
			FirebaseCrash.report(e);
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}

		// On any failure the zoom resets to 1 and the full unscaled bitmap is returned, so onDraw
		// still draws something.
		if (resizedBitmap == null) {
			_zoomRate = 1.0f;
			resizedBitmap = bitmap;
		}

		return resizedBitmap;
	}

	/**
	 * Returns current manga image width.
	 * 
	 * @return _bmpImage.getWidth()  If null, returns 0.
	 */
	public int getImageWidth() {
		return _bmpImageFile == null ? 0 : _bmpImageFile.getWidth();
	}

	/**
	 * Returns current manga image height.
	 * 
	 * @return _bmpImage.getHeight()  If null, returns 0.
	 */
	public int getImageHeight() {
		return _bmpImageFile == null ? 0 : _bmpImageFile.getHeight();
	}

	/**
	 * Return offset for display. (Avoid page to out of frame.)
	 * @param x
	 * @return offset to display.
	 */
	public int getImageOverX(int x) {
		int retval = 0;

		if (_bmpImageFile == null) {
			MyLog.e(new Throwable(), "_bmpImageFile == null ");
			return retval;
		}

		// Gaps between the page and the view edges after a shift by x. If the page passes the
		// right edge but leaves a gap on the left, the left gap is returned; in the reverse case
		// the right gap is returned negated. View 1000, scaled width 1500, _imageX 100 gives -600
		// and 100, so 100.
		int rightSpace = (int) ((float) _dispWidth - (float) _imageX - (float) _bmpImageFile.getWidth() * _zoomRate + x);
		int leftSpace = _imageX + x;

		if ((rightSpace < 0) && (leftSpace > 0)) {
			retval = leftSpace;
		} else if ((rightSpace > 0) && (leftSpace < 0)) {
			retval = -rightSpace;
		}

		return retval;
	}

	/**
	 * Revert position of image if image is out of frame.
	 */
	public void revertImagePosIfOut() {
		// Horizontal only: subtracting the gap puts the page edge flush with the view edge; a page
		// inside or wider on both sides is left alone.
		int x = getImageOverX(0);

		if (x != 0) {
			_imageX -= x;
		}

		invalidate();
	}

	public void setDisplayImageViewListener(DisplayImageViewListener listener) {
		// Listeners are kept for the view's lifetime; adding the same one twice makes it run
		// twice.
		_listeners.add(listener);
	}

	public void setDisplayImageViewTouchListener(DisplayImageViewTouchListener listener) {
		_touchListeners.add(listener);
	}

	/**
	 * 左からスライドイン
	 */
	public void startTranslateRightAnimation() {
		final TranslateAnimation transAnim = new TranslateAnimation(
				-_dispWidth, 0, 0, 0);
		transAnim.setDuration(ANIMATION_DURATION);
		startAnimation(transAnim);
	}

	/**
	 * 右からスライドイン
	 */
	public void startTranslateLeftAnimation() {
		final TranslateAnimation transAnim = new TranslateAnimation(
				_dispWidth, 0, 0, 0);
		transAnim.setDuration(ANIMATION_DURATION);
		startAnimation(transAnim);
	}

	/**
	 * 右側回転
	 */
	public void startRotateRightAnimation() {
		// Rotates about the bottom centre of the view from upside down back to upright.
		final RotateAnimation rotateAnim = new RotateAnimation(180, 360, _dispWidth / 2, _dispHeight);
		rotateAnim.setDuration(ANIMATION_DURATION);
		startAnimation(rotateAnim);
	}

	/**
	 * 左側回転
	 */
	public void startRotateLeftAnimation() {
		final RotateAnimation rotateAnim = new RotateAnimation(180, 0, _dispWidth / 2, _dispHeight);
		rotateAnim.setDuration(ANIMATION_DURATION);
		startAnimation(rotateAnim);
	}

	/**
	 * フェードイン
	 */
	public void startAlphaAnimation() {
		// Fades from 10 percent to full opacity.
		final AlphaAnimation alphaAnim = new AlphaAnimation(0.1f, 1.0f);
		alphaAnim.setDuration(ANIMATION_DURATION);
		startAnimation(alphaAnim);
	}

	/**
	 * Set safe mode.
	 * Safe mode avoid OutOfMemory.
	 * @param isSafeMode
	 */
	public void setSafeMode(boolean isSafeMode) {
		_isSafeMode = isSafeMode;
	}

	public void setBottomOffset(int nBottomOffset) {
		_bottomOffset = nBottomOffset;
	}

	public void showBalloon(boolean bShowBalloon) {
		_showBalloon = bShowBalloon;
		invalidate();
	}

	public boolean isShowBalloon() {
		return _showBalloon;
	}

	public void reverseBalloon(boolean bReverseBalloon) {
		_isReverseBalloon = bReverseBalloon;
		invalidate();
	}

	public float getImageX() {
		return _imageX;
	}

	public float getImageY() {
		return _imageY;
	}

	/**
	 * 糸フレームの枠調整
	 * 
	 * @param w
	 * @param h
	 * @param scale
	 */
	public boolean editFrameSize(int w, int h, float scale) {
		// A positive w narrows the frame and a positive h makes it taller; each side moves half of
		// the scaled amount, so w 20 at scale 1 moves each side 10 pixels.
		int newFrameX0 = _frameX0 + (int) (w * scale / 2);
		int newFrameX1 = _frameX1 - (int) (w * scale / 2);
		int newFrameY0 = _frameY0 - (int) (h * scale / 2);
		int newFrameY1 = _frameY1 + (int) (h * scale / 2);

		// If an edge would leave the view, that axis is reset to the full view span and nothing is
		// saved; the vertical check is skipped in that case.
		if ((newFrameX0 < 0) || (newFrameX1 > _dispWidth)) {
			_frameX0 = 0;
			_frameX1 = _dispWidth;
			invalidate();
			return false;
		}

		if ((newFrameY0 < 0) || (newFrameY1 > _dispHeight)) {
			_frameY0 = 0;
			_frameY1 = _dispHeight;
			invalidate();
			return false;
		}

		// A frame that would collapse or invert leaves everything unchanged.
		if ((newFrameX0 >= newFrameX1) || (newFrameY0 >= newFrameY1)) {
			return false;
		}

		_frameX0 = newFrameX0;
		_frameX1 = newFrameX1;
		_frameY0 = newFrameY0;
		_frameY1 = newFrameY1;

		invalidate();
		saveParamsWithDelay();

		return true;
	}

	/**
	 * Last point used for a pan step; each applied step starts from here.
	 */
	private float _start_x;
	private float _start_y;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean layerTouched = false;

		if (_locked) {
			return true;
		}

		// Newest listener first; the first one returning true consumes the event.
		for (int i = _touchListeners.size() - 1; i >= 0; i--) {
			DisplayImageViewTouchListener listener = _touchListeners.get(i);

			if (listener.onTouch(view, event)) {
				layerTouched = true;
				break;
			}
		}

		// Any touch clears icon selection while text is selected.
		if (ScreenManager.getInstance().getTextMgr().isSelected()) {
			ScreenManager.getInstance().getIconMgr().deselectAll();
		}

		// The tap detector sees the layers' drags as well, so the lift of a drag is not a tap.
		_gestureDetector.onTouchEvent(event);

		if (layerTouched) {
			invalidate();
			return true;
		}

		// The pinch detector only sees events no listener consumed.
		_scaleGestureDetector.onTouchEvent(event);

		if (_scalingFlag) {
			return false;
		}

		int moveX = 0;
		int moveY = 0;
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each new touch resets the start point and restriction, then tells every listener
				// a touch began.
				_movingFlag = true;
				_moveFlippedFlag = false;
				_start_x = x;
				_start_y = y;
				_down_point_x = _start_x;
				_down_point_y = _start_y;
				_moveRestriction = MOVE_RESTRICTION.NONE;

				for (DisplayImageViewTouchListener listener : _touchListeners) {
					listener.onTouchStart();
				}

				break;
			case MotionEvent.ACTION_MOVE:

				// *** MOVE IMAGE ***
				if (ScreenManager.getInstance().getMarkerEditorView().isEnable()) {
					return false;
				}

				if (!_movingFlag) {
					return false;
				}

				if (_moveRestriction == MOVE_RESTRICTION.INHIBIT) {
					return false;
				}

				if (Math.abs(x - _start_x) + Math.abs(y - _start_y) < _dispWidth * MOVE_JADGE_DISTANCE_MIN_R / 100.0f) {
					break;
				}

				if (Math.abs(x - _start_x) + Math.abs(y - _start_y) > _dispWidth * MOVE_JADGE_DISTANCE_MAX_R / 100.0f) {
					_start_x = x;
					_start_y = y;
					break;
				}

				if (_moveRestriction == MOVE_RESTRICTION.HORIZONTAL) {
					moveX = (int) (x - _start_x);
					moveY = 0;
				} else if (_moveRestriction == MOVE_RESTRICTION.VERTICAL) {
					moveX = 0;
					moveY = (int) (y - _start_y);
				} else {
					moveX = (int) (x - _start_x);
					moveY = (int) (y - _start_y);
				}

				// Moves by the change since the last processed point times the sensitivity, then
				// moves that point, so steps never add up twice.
				move(moveX, moveY, _moveSensitivity);

				_start_x = x;
				_start_y = y;
				break;
			case MotionEvent.ACTION_CANCEL:
				/*	falls through to ACTION_UP */
			case MotionEvent.ACTION_UP:
				// With no page, release returns before the listeners' onTouchEnd.
				if (_bmpImageFile == null) {
					return false;
				}

				/*	Snap image to the frame edges if it is close enough. */
				if (Math.abs(_imageX - _frameX0) <= 10) {
					// On release, a page edge within 10 pixels of the frame edge snaps onto it,
					// left edge first; frame left 50 and page left 57 give moveX -7.
					moveX = _frameX0 - _imageX;
				} else if (Math.abs(_imageX + _bmpImageFile.getWidth() * _zoomRate - _frameX1) <= 10) {
					moveX = (int) (_frameX1 - _bmpImageFile.getWidth() * _zoomRate) - _imageX;
				}

				if (Math.abs(_imageY - _frameY0) <= 10) {
					moveY = _frameY0 - _imageY;
				} else if (Math.abs(_imageY + _bmpImageFile.getHeight() * _zoomRate - _frameY1) <= 10) {
					moveY = (int) (_frameY1 - _bmpImageFile.getHeight() * _zoomRate) - _imageY;
				}

				// Scale 1 makes the snap exact; move also schedules the delayed save.
				move(moveX, moveY, 1.0f);

				for (DisplayImageViewTouchListener listener : _touchListeners) {
					listener.onTouchEnd();
				}

				break;
			default:
				break;
		}

		invalidate();

		return true;
	}

	/**
	 * Store current view as png.
	 * @param path Image path to store.
	 */
	public void saveToFile(String path) {
		try {
			setDrawingCacheEnabled(true);
			// Copies the rendered view, then keeps only the frame rectangle; the unit matrix
			// leaves the size unchanged.
			Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
			Matrix matrix = new Matrix();
			matrix.postScale(1.0f, 1.0f, 0.0f, 0.0f);
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, _frameX0, _frameY0,
					_frameX1 - _frameX0, _frameY1 - _frameY0, matrix, true);

			OutputStream output = new FileOutputStream(path);
			resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.close();
			setDrawingCacheEnabled(false);

			// Tells the media store about the new file after it is written.
			CommonUtil.updateMediaFile(_parent, path);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(_parent, "save error ",
					Toast.LENGTH_LONG).show();
		}

	}

	public void setZoomRateFixed(boolean isZoomRateFixed) {
		// Only affects refits caused by layout changes in onLayout.
		_isZoomRateFixed = isZoomRateFixed;
	}
}
