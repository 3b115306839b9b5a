/*
 * Draws a straight line between two points and an optional crosshair target on top of a
 * DisplayImageView. The line ends are kept in image units, converted from touch positions with the
 * offset and zoom from the view's last callback, and turned back into screen units when drawn.
 * Touch y values are shifted up by _distanceOfTarget so the marks sit above the finger.
 * setDisplayImageView registers the listener that feeds offset and zoom and triggers drawing on
 * each redraw. One shared instance comes from getInstance.
 */
package jp.fenritor.ussy.managers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.fenritor.ussy.views.DisplayImageView;

public class FrameManager {
    /**
     * Line ends in image units; cancelEndPoint puts all four back to 0.
     */
    public float _x0 = 0;
    public float _y0  = 0;
    public float _x1 = 0;
    public float _y1  = 0;
    /**
     * The target is kept in screen units and is not scaled by zoom.
     */
    private boolean _showTarget = false;
    private int _color = Color.RED;
    private int _alpha = 255;
    private float _targetX;
    private float _targetY;
    /**
     * Screen pixels subtracted from touch y; getDistanceOfTarget reports a tenth of it.
     */
    private float _distanceOfTarget = 0;

    /**
     * Stays 0 until the view reports a zoom, so point conversion needs setDisplayImageView and an
     * initialized image first.
     */
    private float _zoomRate;
    private int _sampleSize;
    private int _imageWidth;
	private float _offsetX;
	private float _offsetY;
	DisplayImageView _displayImageView = null;

    Context _parent;

    static FrameManager instance;

    public FrameManager(Context context){
        _parent = context;
    }

    /**
     * Later calls return the existing instance and ignore their context.
     */
    public static FrameManager getInstance(Context context){
        if (instance == null){
            instance = new FrameManager(context);
        }
        return instance;
    }
    
    public void setDisplayImageView(DisplayImageView imageView){
    	_displayImageView = imageView;
    	_displayImageView .setDisplayImageViewListener(new DisplayImageView.DisplayImageViewListener() {
			
			@Override
			public void onInitializeImage(float zoomRate, int offsetX, int offsetY, int width, int height, int sampleSize, DisplayImageView.DisplayRegion displayRegion) {
				setCurrentZoomRate(zoomRate);
			    setCurrentOffset(offsetX, offsetY);
                setImageWidth(width);
                setSampleSize(sampleSize);
			}
			
			@Override
			public void onDrawImage(Canvas canvas, Paint paint, int offsetX, int offsetY, float zoomRate) {
				setCurrentOffset(offsetX, offsetY);
				setCurrentZoomRate(zoomRate);
				drawLines(canvas, _parent, paint);
				showTargetPos(canvas);
			}
		});
    }

    public void setCurrentZoomRate(float zoomRate){
    	_zoomRate = zoomRate;
    }

    public float getCurrentZoomRate(){
    	return _zoomRate;
    }

    public void setCurrentOffset(float offsetX, float offsetY){
    	_offsetX = offsetX;
    	_offsetY = offsetY;
    }

    public void setDistanceOfTarget(float distance){
    	_distanceOfTarget = distance;
    }

    /**
     * Example: after setDistanceOfTarget(300) this returns 30, so the value passed in is not what
     * comes back.
     */
    public float getDistanceOfTarget(){
    	return _distanceOfTarget / 10;	
    }

    public void setSampleSize(int size){
    	_sampleSize = size;
    }

    public void setImageWidth(int width){
    	_imageWidth = width;
    }

    /**
     * Both ends start on the same point. Example: x 250, offset 50, zoom 2 gives 100; y 400 with
     * distance 100, offset 0, zoom 2 gives 150. Always returns true.
     */
    public boolean addStartPoint(float x, float y) {
    	_x0 = ((x - _offsetX) / _zoomRate);
    	_x1 = ((x - _offsetX) / _zoomRate);
    	_y0 = (((y - _distanceOfTarget) - _offsetY) / _zoomRate);
    	_y1 = (((y - _distanceOfTarget) - _offsetY) / _zoomRate);
    	updateDisplay();
    	return true;
   }

    /**
     * Only the second end moves, so repeated calls drag the line from the fixed start.
     */
    public void addEndPoint(float x, float y) {
    	_x1 = ((x - _offsetX) / _zoomRate);
    	_y1 = (((y - _distanceOfTarget) - _offsetY) / _zoomRate);
    	updateDisplay();
    }

    /**
     * The line collapses to a single point at the image origin.
     */
    public void cancelEndPoint(){
    	_x0 = 0;
    	_x1 = 0;
    	_y0 = 0;
    	_y1 = 0;
    	updateDisplay();
    }

    /**
     * No redraw here; the new color shows at the next invalidate.
     */
    public void setColor(int color){
    	_color = color;
    }

    public int getColor(){
        return _color;
    }

    public void setAlpha(int alpha){
    	_alpha = alpha;
    }

    public int getAlpha(){
    	return _alpha;
    }
    
    public void drawLines(Canvas canvas, Context appContext, Paint paint){
    	FilterManager.getInstance(_displayImageView).isDisplay();

        Paint framePaint = new Paint();
        framePaint.setColor(_color);
        framePaint.setAlpha(_alpha);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1);

        // The points are stored in image units, so they are drawn at the current zoom and offset.
        canvas.drawLine(_x0 * _zoomRate + _offsetX, _y0 * _zoomRate + _offsetY, _x1 * _zoomRate + _offsetX, _y1 * _zoomRate + _offsetY, framePaint);
    }
    
    public void showTarget(boolean enable){
        _showTarget = enable;
        updateDisplay();
    }
    
    /**
     * Example: distance 100 and touch y 500 put the target at y 400.
     */
    public void setTargetPos(float x , float y){
    	_targetX = x;
    	_targetY = y - _distanceOfTarget;
        updateDisplay();
    }

    public void showTargetPos(Canvas canvas){

        if (!_showTarget){
        	return;
        }

        // Arms reach 10 pixels each way from the center, and the circle uses the same radius.
        int size = 10;
        Paint paint = new Paint();
        paint.setColor(_color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        // メモリ：+を描く
        canvas.drawLine(_targetX - size, _targetY, _targetX + size, _targetY, paint);
        canvas.drawLine(_targetX, _targetY - size, _targetX, _targetY + size, paint);

        // 半透明の点を描く
        paint.setAlpha(50);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(_targetX, _targetY, size, paint);
    }
    
    /**
     * Before setDisplayImageView, changes are only stored and appear at the first redraw.
     */
    private void updateDisplay(){
    	if (_displayImageView != null){
        	_displayImageView.invalidate();
        }
    }
}
