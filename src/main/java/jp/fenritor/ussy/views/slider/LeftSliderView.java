package jp.fenritor.ussy.views.slider;

import android.content.Context;
import android.util.AttributeSet;

/**
 * All behaviour comes from VerticalSliderView. This class adds nothing beyond its constructors.
 */
public class LeftSliderView extends VerticalSliderView {
	/**
	 * Instantiates a new LeftSliderView.
	 *
	 * @param context the context
	 */
	public LeftSliderView(Context context) {
		super(context);
	}
	/**
	 * Instantiates a new LeftSliderView.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public LeftSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    /**
     * Instantiates a new LeftSliderView.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public LeftSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	/**
	 * The framework has the four-argument view constructor only from API 21.
	 */
	public LeftSliderView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
		super(context, attrs, defStyle, styleRes);
	}
}
