/*
 * Base for the left and right slider strips: a press moves the slider image to the touch y, and
 * dragging turns y movement into listener calls chosen by the current TYPE. _isEnabled and _type
 * gate input. _scrollingFlag runs from press to release, and the ICON types can end it early.
 * _dispHeight scales the rates. Release or cancel recentres and dims the image and calls
 * onSliderFinished.
 */
package jp.fenritor.ussy.views.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.fenritor.ussy.utsuserundesu.R;

public abstract class VerticalSliderView extends SliderView {
	/**
	 * Anchor for ZOOM, SCROLL and FRAME_SIZE, moved to the current y after every handled move.
	 */
	private float _startY;
	/**
	 * Y of the previous handled event, used by the spacing, size and icon types.
	 */
	private float _prevY;

	/**
	 * Instantiates a new VerticalSliderView.
	 *
	 * @param context the context
	 */
	public VerticalSliderView(Context context) {
		super(context);
	}
	/**
	 * Instantiates a new VerticalSliderView.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public VerticalSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    /** 
     * Instantiates a new VerticalSliderView.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public VerticalSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	public VerticalSliderView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
		super(context, attrs, defStyle, styleRes);
	}
    
    //--------------------------------------------------------------------------------------------------------
    // イベントハンドラ
    /**
     * onTouch.
     *
     * @param v the v
     * @param event the MotionEvent
     * @return false
     */
    public boolean onTouch(View v, MotionEvent event) {
    	// Runs before the enabled check so long-press suppression keeps working.
    	super.onTouch(v, event);
		if (_isEnabled == false) {
			return false;
		}
		if (_type == TYPE.NONE) return false;
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_startY = event.getY();
			setSliderPos((int)_startY);
			setHighlight(true);
			_scrollingFlag = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			resetSliderPos();
			setHighlight(false);
			_scrollingFlag = false;
			if (_listener != null) {
				_listener.onSliderFinished();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are dropped after a listener returns false, until the next ACTION_DOWN.
			if(_scrollingFlag == false) break;
			setSliderPos((int)y);
			
			if (_type == TYPE.ZOOM) {
				// getZoomRate reads the _startY field. It must run before _startY is moved to y
				// below.
				float rate = getZoomRate(_startY, y);
				if (_listener != null) {
					_listener.onZoom(rate);
				}
			} else if (_type == TYPE.SCROLL) {
				if (_listener != null) {
					// Dragging up gives a positive delta: start 400, y 370 sends 30.
					_listener.onMove(0, (int)(_startY - y), 3.0f);
				}
			} else if (_type == TYPE.TEXT_SPACING) {
				if (_listener != null) {
					// Height 1000, moving up 20 px gives 1.02 and moving down 20 px gives 0.98.
					_listener.onTextHorizontalSpacing(getDiffRate(_prevY, y));
				}
			} else if (_type == TYPE.TEXT_SIZE) {
				if (_listener != null) {
					_listener.onTextSize(getDiffRate(_prevY, y));
				}
			} else if (_type == TYPE.FRAME_SIZE) {
				if (_listener != null) {
					_listener.onFrameSize(0, (int)(_startY - y), 2.0f);
				}
			} else if (_type == TYPE.ICON_SIZE) {
				if (_listener != null) {
					// 上がってるときは大きくして下がってるときは小さくする
					float rate = 2.0f * ((_prevY - y) / (float)_dispHeight);
					_scrollingFlag = _listener.onIconVScale(rate);
				}
			} else if (_type == TYPE.ICON_ROTATE) {
				if (_listener != null) {
					// One pixel of movement equals one degree: moving up 15 px sends 15, and
					// moving down sends negative degrees.
					int deg = (int)(_prevY - y);
					_scrollingFlag = _listener.onIconRotate(deg);
				}
			}
			
			// Resetting the anchor for every type makes ZOOM, SCROLL and FRAME_SIZE deltas per
			// event, not cumulative from the press.
			_startY = y;
			break;
		}
		_prevY = y;
        // Returning false lets the view's own onTouchEvent run afterwards, which is where long
        // presses reaching onLongClick are detected.
        return false;
    }
	private float getZoomRate(float preYPos, float currentYPos) {
		float rate = 1.0f;
		float gap = preYPos - currentYPos;
		if (gap > DRUG_GAP_Y) {
			// Height 1000, start 500, y 490: gap 10 gives 1 + 10 / 1000 / 0.5 = 1.02, and moving
			// down 10 gives 0.98. Gaps of 0.5 px or less keep 1.0.
			rate = 1.0f + (_startY - currentYPos) / (float)_dispHeight / DRUG_GAP_Y;
		} else {
			gap = currentYPos - preYPos;
			if (gap > DRUG_GAP_Y) {
				rate = 1.0f - (currentYPos - _startY) / (float)_dispHeight / DRUG_GAP_Y;
			}
		}
		return rate;
	}
	private float getDiffRate(float previousY, float currentY) {
		// Above 1 when the finger moves up and below 1 when it moves down.
		float rate = 1.0f + ((previousY - currentY) / _dispHeight);
		return rate;
	}
	private void setSliderPos(int yPos) {
		if (getVisibility() == View.GONE) return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)_image.getLayoutParams();
		int viewSize = _image.getHeight();
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Height 40 at y 100 gives topMargin 80 and bottomMargin -80, so the margins sum to zero
		// for FrameLayout measuring.
		params.topMargin = yPos - viewSize / 2;
		params.bottomMargin = params.topMargin * -1; 
		_image.setLayoutParams(params);
		_image.requestLayout();
	}
	private void resetSliderPos() {
		if (getVisibility() == View.GONE) return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)_image.getLayoutParams();
		// CENTER gravity with cleared margins returns the image to the middle of the strip.
		params.gravity = Gravity.CENTER;
		params.topMargin = 0;
		params.bottomMargin = 0; 
		_image.setLayoutParams(params);
		_image.requestLayout();
	}
	@Override
	public void setType(TYPE type) {
		super.setType(type);
		switch(type) {
		case NONE:
			_image.setImageResource(0);
			break;
		case ZOOM:
			_image.setImageResource(R.drawable.slider_zoom_v);
			break;
		case SCROLL:
			_image.setImageResource(R.drawable.slider_scroll_v);
			break;
		case FRAME_SIZE:
			_image.setImageResource(R.drawable.slider_frame_v);
			break;
		case TEXT_SPACING:
			_image.setImageResource(R.drawable.slider_text_span_v);
			break;
		case TEXT_SIZE:
			_image.setImageResource(R.drawable.slider_text_size_v);
			break;
		case ICON_ROTATE:
			_image.setImageResource(R.drawable.slider_rotation_v);
			break;
		case ICON_SIZE:
			_image.setImageResource(R.drawable.slider_icon_size_v);
			break;
		// FLIP has no vertical image and reuses the zoom one.
		default:
			_image.setImageResource(R.drawable.slider_zoom_v);
			break;
		}
	}
}
