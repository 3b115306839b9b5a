/*
 * Runs a horizontal slider strip: a press centres the slider image under the finger, and dragging
 * turns x movement into listener calls chosen by the current TYPE. _isEnabled and _type gate
 * input. _scrollingFlag holds from a press until release or until a listener returns false.
 * _dispWidth scales the rates. On release or cancel the image returns to the middle and dims.
 */
package jp.fenritor.ussy.views.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.VHTextDrawer;

public class BottomSliderView extends SliderView {
	/**
	 * Read only inside setType and false by default, so FLIP shows page_slider_np until a
	 * direction is set.
	 */
	boolean _isLeftToRight;

	/**
	 * Anchor for SCROLL and FRAME_SIZE deltas, moved to the current x after each call.
	 */
	private float _startX;
	private float _prevX;

	/**
	 * Instantiates a new BottomSliderView.
	 *
	 * @param context the context
	 */
	public BottomSliderView(Context context) {
		super(context);
	}
	/**
	 * Instantiates a new BottomSliderView.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public BottomSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    /** 
     * Instantiates a new BottomSliderView.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public BottomSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	public BottomSliderView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
		super(context, attrs, defStyle, styleRes);
	}
	@Override
	public void setType(TYPE type) {
		// SliderView's init also reaches this override while constructing, with NONE, after _image
		// exists.
		super.setType(type);
		switch(type) {
		case NONE:
			_image.setImageResource(0);
			break;
		case SCROLL:
			_image.setImageResource(R.drawable.slider_scroll_h);
			break;
		case FLIP:
			// The image is picked once here, so setFlipDirection must come before setType(FLIP) to
			// take effect.
			if (_isLeftToRight) {
				_image.setImageResource(R.drawable.page_slider_pn);
			} else {
				_image.setImageResource(R.drawable.page_slider_np);
			}
			break;
		case TEXT_SPACING:
			_image.setImageResource(R.drawable.slider_text_span_h);
			break;
		case FRAME_SIZE:
			_image.setImageResource(R.drawable.slider_frame_h);
			break;
		case ICON_SIZE:
			_image.setImageResource(R.drawable.slider_icon_size_h);
			break;
		// ZOOM, TEXT_SIZE and ICON_ROTATE land here and reuse the scroll image.
		default:
			_image.setImageResource(R.drawable.slider_scroll_h);
			break;
		}
	}
	public void setFlipDirection(boolean isLeftToRight) {
		_isLeftToRight = isLeftToRight;
	}
    /**
     * onTouch.
     *
     * @param v the v
     * @param event the MotionEvent
     * @return true
     */
    public boolean onTouch(View v, MotionEvent event) {
    	// Runs before the enabled check so the base class keeps tracking the 10 px move that
    	// blocks long presses.
    	super.onTouch(v, event);
		if (_isEnabled == false) return false;
		if (_type == TYPE.NONE) return false;
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_startX = event.getX();
			setSliderBPos(v, (int)_startX);
			setHighlight(true);
			_scrollingFlag = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			resetSliderBPos(v);
			setHighlight(false);
			_scrollingFlag = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// After a listener returns false, moves are ignored until the next ACTION_DOWN.
			if(_scrollingFlag == false) break;
			setSliderBPos(v, (int)x);
			if (_type == TYPE.SCROLL) {
				if (_listener != null) {
					// Dragging left gives a positive delta: start 300, x 280 sends 20.
					_scrollingFlag = _listener.onMove((int)(_startX - x), 0, 3.0f);
				}
				_startX = x;
			} else if (_type == TYPE.FRAME_SIZE) {
				if (_listener != null) {
					_scrollingFlag = _listener.onFrameSize((int)(_startX - x), 0, 2.0f);
				}
				_startX = x;
			} else if (_type == TYPE.TEXT_SPACING) {
				if (_listener != null) {
					_scrollingFlag = _listener.onTextVerticalSpacing(getDiffRate(_prevX, x));
				}
			} else if (_type == TYPE.ICON_SIZE) {
				if (_listener != null) {
					// Moving right 50 px on a 1000 px display gives 2 × 50 / 1000 = 0.1; moving
					// left gives a negative rate.
					float rate = 2.0f * ((x - _prevX) / (float)_dispWidth);
					_scrollingFlag = _listener.onIconHScale(rate);
				}
			}
			break;
		}
		// Also set on ACTION_DOWN, so the first move measures from the press point.
		_prevX = x;
        // Returning true consumes the event, so the view's own onTouchEvent does not run for it.
        return true;
    }
	private float getZoomRate(float startY, float currentY) {
		float rate = 1.0f;
		float gap = startY - currentY;
		// Width 1000, start 500, current 300: gap 200 gives 1 + 0.2 / 10 = 1.02; gaps of 10 px or
		// less keep 1.0.
		if (gap > DRUG_GAP_X) {
			rate = 1.0f + (gap / (float)_dispWidth) / DRUG_GAP_X;
		} else {
			gap = currentY - startY;
			if (gap > DRUG_GAP_X) {
				rate = 1.0f - (gap / (float)_dispWidth) / DRUG_GAP_X;
			}
		}
		return rate;
	}
	private float getDiffRate(float preXPos, float currentXPos) {
		// Returns 0 while the width is unset, avoiding a division by zero.
		if (_dispWidth == 0.0f) return 0.0f;
		VHTextDrawer selectedText = TextManager.getInstance().getSelectedText(); 
		// With width 1000, previous 500 and current 450, vertical text gives 1.05; horizontal text
		// or no selection gives 0.95.
		if (selectedText != null && selectedText.isVertical() == true) {
			return 1.0f + (preXPos - currentXPos) / (float)_dispWidth;
		} else {
			return 1.0f - (preXPos - currentXPos) / (float)_dispWidth;
		}
	}
	private void setSliderBPos(View v, int xPos) {
		if (v == null) return;
		// Skips INVISIBLE as well as GONE, while resetSliderBPos skips only GONE.
		if (v.getVisibility() != View.VISIBLE) return;
		int viewSize = _image.getWidth();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)_image.getLayoutParams();
		params.gravity = Gravity.LEFT | Gravity.CENTER;
		// Width 40 at x 100 gives leftMargin 80 and rightMargin -80, so the margins sum to zero
		// for FrameLayout measuring.
		params.leftMargin = xPos - viewSize / 2;
		params.rightMargin = params.leftMargin * -1;
		_image.setLayoutParams(params);
		_image.requestLayout();
	}
	private void resetSliderBPos(View v) {
		if (v == null) return;
		if (v.getVisibility() == View.GONE) return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)_image.getLayoutParams();
		params.gravity = Gravity.CENTER;
		params.leftMargin = 0;
		params.rightMargin = 0;
		_image.setLayoutParams(params);
		_image.requestLayout();
	}
}
