package jp.fenritor.ussy.views.slider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Base for the sliders: a FrameLayout holding one ImageView thumb. It listens to its own touch and
 * long-click events.
 */
abstract public class SliderView extends FrameLayout implements View.OnTouchListener, View.OnLongClickListener {
	protected Context _context;
	protected ImageView _image;
	protected SliderListener _listener;
	protected TYPE _type;
	protected boolean _isEnabled;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. Some handlers also clear it
	 * when the listener returns false.
	 */
	protected boolean _scrollingFlag;
	/**
	 * Set once the finger has gone more than 10 px from the down point. While set, the long click
	 * is not forwarded.
	 */
	protected boolean _movingFlag;
	protected boolean _setupSliderVisible;
	protected float touchStartX;
	protected float touchStartY;
	/**
	 * Divisor in the rate formulas. It is 0 until setDispWidth is called.
	 */
	protected int _dispWidth;
	protected int _dispHeight;
	
	protected final int SLIDER_ALPHA_MAX = 128;	// アルファ値上限
	protected final int SLIDER_ALPHA_LO = 50;		// アルファ値下限
	protected final float DRUG_GAP_X = 10.0f;
	protected final float DRUG_GAP_Y = 0.5f;
	public enum TYPE {
		NONE(0),
		ZOOM(1),
		SCROLL(2),
		FLIP(3),
		TEXT_SPACING(10),
		TEXT_SIZE(11),
		FRAME_SIZE(20),
		ICON_SIZE(30),
		ICON_ROTATE(31);
		
		private TYPE(int v) { _id = v; }
		int getId() { return _id; }
		int _id;
	}
	public interface SliderListener {
		/**
		 * onZoom.
		 *
		 * @param zoomRate the zoom rate
		 * @return true, if successful
		 */
		boolean onZoom(float zoomRate);
		/**
		 * onMove.
		 *
		 * @param highSpeedDeltaX the high speed delta x
		 * @param highSpeedDeltaY the high speed delta y
		 * @param baseRate the base rate
		 * @return true, if successful
		 */
		boolean onMove(int highSpeedDeltaX, int highSpeedDeltaY, float baseRate);
		/**
		 * onFrameSize.
		 *
		 * @param horizontalDeltaX the horizontal delta x
		 * @param horizontalDeltaY the horizontal delta y
		 * @param baseRate the base rate
		 * @return true, if successful
		 */
		boolean onFrameSize(int horizontalDeltaX, int horizontalDeltaY, float baseRate);
		/**
		 * onTextVerticalSpacing.
		 *
		 * @param verticalSpaceRate the vertical space rate
		 * @return true, if successful
		 */
		boolean onTextVerticalSpacing(float verticalSpaceRate);
		/**
		 * onTextHorizontalSpacing.
		 *
		 * @param horizontalSpaceRate the horizontal space rate
		 * @return true, if successful
		 */
		boolean onTextHorizontalSpacing(float horizontalSpaceRate);
		/**
		 * onTextSize.
		 *
		 * @param rate the rate
		 * @return true, if successful
		 */
		boolean onTextSize(float rate);
		/**
		 * onIconHScale.
		 *
		 * @param rate the rate
		 * @return true, if successful
		 */
		boolean onIconHScale(float rate);
		/**
		 * onIconVScale.
		 *
		 * @param rate the rate
		 * @return true, if successful
		 */
		boolean onIconVScale(float rate);
		/**
		 * onIconRotate.
		 *
		 * @param degree the degree
		 * @return true, if successful
		 */
		boolean onIconRotate(int degree);
		
		/**
		 * onSliderFinished.
		 *
		 * @return true, if successful
		 */
		boolean onSliderFinished();
		
		/**
		 * onLongClick.
		 *
		 * @return true, if successful
		 */
		boolean onLongClick();
	}
	//----------------------------------------------------------------
	/**
	 * Instantiates a new SliderView.
	 *
	 * @param context the context
	 */
	public SliderView(Context context) {
		super(context);
		// Every constructor ends in init, so _image exists before any setType call.
		init(context);
	}
	/**
	 * Instantiates a new SliderView.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public SliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
    /**
     * Instantiates a new SliderView.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public SliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    @SuppressLint("NewApi")
	public SliderView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
		super(context, attrs, defStyle, styleRes);
		init(context);
	}
    /**
     * init.
     *
     * @param context the context
     */
    @SuppressLint("NewApi")
	private void init(Context context) {
        _context = context;
		setOnTouchListener(this);
		setOnLongClickListener(this);
		_image = new ImageView(_context);
		addView(_image);
		// Must follow creation of _image, because subclass setType overrides use it. Starts the
		// slider hidden.
		setType(TYPE.NONE);
		// setImageAlpha exists only from API 16. Older devices show the thumb fully opaque.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				_image.setImageAlpha(SLIDER_ALPHA_MAX);
		}
    }
    //--------------------------------------------------------------------------------------------------------
    // パブリック・エリア
    /**
     * setListener.
     *
     * @param listener the SliderListener
     */
    public void setListener(SliderListener listener) {
    	_listener = listener;
    }
	/** 
	 * setType.
	 *
	 * @param type the TYPE
	 */
	public void setType(TYPE type) {
		_type = type;
		if (_type == TYPE.NONE) {
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * setSliderVisible.
	 *
	 * @param visible the visible
	 */
	public void setSliderVisible(boolean visible) {
		_setupSliderVisible = visible;
	}
	/** 
	 * setEnabled.
	 *
	 * @param enable the enable
	 */
	public void setEnabled(boolean enable) {
		// Only stores _isEnabled, which the touch handlers check. The View's own enabled state is
		// not changed.
		_isEnabled = enable;
	}
	/**
	 * setDispHeight.
	 *
	 * @param height the height
	 */
	public void setDispHeight(int height) {
		_dispHeight = height;
	}
	/**
	 * setDispWidth.
	 *
	 * @param width the width
	 */
	public void setDispWidth(int width) {
		_dispWidth = width;
	}
	/**
	 * onLongClick
	 */
	@Override
	public boolean onLongClick(View v) {
		// After a drag has moved, the long click is not forwarded to the listener.
		if (_listener != null) {
			if (_movingFlag == false) {
				_listener.onLongClick();
			}
		}
		return false;
	}
	
	/**
	 * onTouch.
	 *
	 * @param v the v
	 * @param event the MotionEvent
	 * @return false
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Tracks only drag distance for long-click suppression. The subclasses do the slider work.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = event.getX();
			touchStartY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (_movingFlag == false) {
				float distance = (float)Math.sqrt(
									Math.pow(touchStartX - event.getX(), 2.0)
									+ Math.pow(touchStartY - event.getY(), 2.0));
				// For example, dx 6 and dy 8 give exactly 10, which still counts as not moving.
				if (distance > 10.0) {
					_movingFlag = true;
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			_movingFlag = false;
		}
		
		return false;
	}
	
    /**
     * While the type is NONE the slider stays GONE, whatever visibility is asked for.
     */
    public void setVisibility(int visibility) {
    	if (_type == TYPE.NONE) {
    		super.setVisibility(GONE);
    	} else {
    		super.setVisibility(visibility);
    	}
    }
    /**
     * A touched slider shows at SLIDER_ALPHA_MAX. At rest it shows at SLIDER_ALPHA_LO, or not at all
     * when set invisible; it still takes touches then.
     */
    public void setHighlight(boolean on) {
    	if (on) {
    		_image.setImageAlpha(SLIDER_ALPHA_MAX);
    	} else if (_setupSliderVisible) {
    		_image.setImageAlpha(SLIDER_ALPHA_LO);
    	} else {
    		_image.setImageAlpha(0);
    	}
    }
}
