/*
 * Draws a tinted rectangle over a DisplayImageView, blended with MULTIPLY so the image under it
 * takes the filter color. The rectangle's position and size are kept in image units and turned
 * into screen units with the offset and zoom that the view passes at each draw. The constructor
 * registers a view listener: image initialization sets the rectangle size and each draw calls
 * drawFilter. Touch dragging goes through moveStart and move, and isInFilter hit-tests against the
 * last drawn geometry. The color is read from and saved to shared preferences.
 */
package jp.fenritor.ussy.managers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;

public class FilterManager {
	public boolean isDisplay() {
    	return false;
	}

	private ResourceHelper _resHelper;
	private DisplayImageView _displayImageView;
	
	/**
	 * Rectangle origin in image units; move divides screen deltas by the zoom to stay in these
	 * units.
	 */
	private float _left;
	private float _top;
	private float _width;
	private float _height;
	/**
	 * Overwritten by drawFilter on each visible draw, and by setZoomRate.
	 */
	private float _zoomRate = 1.0f;
	/**
	 * Captured in drawFilter so isInFilter tests against where the rectangle was last drawn.
	 */
	private float _offsetX;
	private float _offsetY;
	/**
	 * Last touch point in screen units, the base for the next move delta.
	 */
	float _preX;
	float _preY;

	private static FilterManager instance = null;

	boolean _isDisplay = false;
    int _color;
    int _alpha;
	
	public FilterManager(DisplayImageView displayImageView) {
		_displayImageView = displayImageView;
		_resHelper = ResourceHelper.getInstance();

        _isDisplay = false;
        // The saved color is used when present, green otherwise; alpha starts opaque and is not
        // saved.
        _color = _resHelper.getIntFromSp(R.string.key_sp_filter_color, Color.GREEN);
        _alpha = 255;
        
        _displayImageView.setDisplayImageViewListener(new DisplayImageView.DisplayImageViewListener() {
			
			@Override
			public void onInitializeImage(float zoomRate, int offsetX, int offsetY, int width, int height, int sampleSize, DisplayImageView.DisplayRegion displayRegion) {
				int dispWidth = width;
				// Example: an image 1000 wide with a region other than ALL gives a filter 500
				// wide; the height is never halved.
				if (displayRegion != DisplayImageView.DisplayRegion.ALL) {
					dispWidth = width / 2;
				}
				setDispSize(dispWidth, height);
			}
			
			@Override
			public void onDrawImage(Canvas canvas, Paint paint, int offsetX, int offsetY, float zoomRate) {
				drawFilter(offsetX, offsetY, zoomRate, canvas, paint);
			}
		});
	}

	/**
	 * Returns null until getInstance(DisplayImageView) has created the instance.
	 */
	public static FilterManager getInstance() {
		if (instance == null) {
			MyLog.e("instance == null");
			return null;
		}
		return instance;
	}

	/**
	 * Only the first call uses its argument; later calls return the existing instance even for
	 * another view.
	 */
	public static FilterManager getInstance(DisplayImageView displayImageView) {
		if (instance == null) {
			instance = new FilterManager(displayImageView);
		}
		return instance;
	}

	public void setDisplay(boolean isDisplay) {
        // Nothing happens when the value is unchanged, so the preference is written and the view
        // redrawn only on a real change.
        if (_isDisplay != isDisplay) {
        	_resHelper.putToSp(R.string.key_sp_filter_enable, isDisplay);
            _isDisplay = isDisplay;
    		_displayImageView.invalidate();
        }
	}
	
	public void setDispSize(float dispWidth, float dispHeight) {
		_width = dispWidth;
		_height = dispHeight;
	}

	public void setPosition(float left, float top) {
		_left = left;
		_top = top;
		_displayImageView.invalidate();
	}

	public void moveStart(float x, float y) {
		_preX = x;
		_preY = y;
	}

	/**
	 * Example: with zoom 2, a finger moving from x 100 to 140 adds 40 / 2 = 20 to _left.
	 */
	public void move(float x, float y) {
		_left = _left + ((x - _preX) / _zoomRate);
		_top = _top + ((y - _preY) / _zoomRate);
		_preX = x;
		_preY = y;
		_displayImageView.invalidate();
	}

	public void setZoomRate(float rate) {
		_zoomRate = rate;
	}

	/**
	 * Edges count as inside. Example: offset 10, _left 50, width 100, zoom 2 gives x from 110 to
	 * 310.
	 */
	public boolean isInFilter(float x, float y) {
		float left = _offsetX + (_left * _zoomRate);
		float top = _offsetY + (_top * _zoomRate);
		float right = _offsetX + ((_left + _width) * _zoomRate);
		float bottom = _offsetY + ((_top + _height) * _zoomRate);

		if (x >= left && x <= right && y >= top && y <= bottom) {
			return true;
		}
		return false;
	}

	public void setColor(int color) {
		_color = color;
		_displayImageView.invalidate();

    	// Unlike the display flag, the color is committed at once.
    	_resHelper.putToSp(R.string.key_sp_filter_color, color);
    	_resHelper.commitSp();
	}

	public int getColor() {
		return _color;
	}

	public void setAlpha(int alpha) {
		_alpha = alpha;
		_displayImageView.invalidate();
	}

	public int getAlpha() {
		return _alpha;
	}

	public void drawFilter(float offsetX, float offsetY, float zoomRate, Canvas canvas, Paint paint) {
        // While hidden, the offset and zoom are not refreshed, so isInFilter keeps using the
        // values from the last visible draw.
        if (!_isDisplay) {
        	return;
        }
		_offsetX = offsetX;
		_offsetY = offsetY;
		_zoomRate = zoomRate;
        
        float left= offsetX + (_left * zoomRate);
        float top = offsetY + (_top * zoomRate);
        float right = offsetX + ((_left + _width) * zoomRate);
        float bottom = offsetY + ((_top + _height) * zoomRate);
        
        // These settings go on the Paint passed in by the view and remain on it after this call.
        paint.setColor(_color);
        paint.setAlpha(_alpha);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        
        canvas.drawRect(left, top , right, bottom, paint);
	}
}
