package jp.fenritor.ussy.views.slider;

import android.content.Context;
import android.util.AttributeSet;

/**
 * All behaviour comes from VerticalSliderView. This class adds nothing beyond its constructors.
 */
public class RightSliderView extends VerticalSliderView {

	/**
	 * Instantiates a new RightSliderView.
	 *
	 * @param context the context
	 */
	public RightSliderView(Context context) {
		super(context);
	}
	/**
	 * Instantiates a new RightSliderView.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public RightSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    /** 
     * Instantiates a new RightSliderView.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public RightSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	/**
	 * The framework has the four-argument view constructor only from API 21.
	 */
	public RightSliderView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
		super(context, attrs, defStyle, styleRes);
	}
}
