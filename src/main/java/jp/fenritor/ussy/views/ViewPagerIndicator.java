/*
 * Shows a row of radio buttons as page dots, one of which is checked for the current page.
 * setCount rebuilds the buttons and selects the first one. setCurrentPosition clamps its argument
 * into range before checking a button, and the RadioGroup unchecks the others.
 */
package jp.fenritor.ussy.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.fenritor.ussy.utsuserundesu.R;

// 位置を表すインジケーターです
public class ViewPagerIndicator extends RadioGroup {
    /**
     * Number of dots; setCurrentPosition clamps against it, so setCount must run first.
     */
    private int mCount;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setCount(int count) {
        mCount = count;
        removeAllViews();
        for (int i = 0; i < count; i++) {
            RadioButton child = new RadioButton(getContext());
            // Dots take no focus or clicks, so only code can change the selection.
            child.setFocusable(false);
            child.setClickable(false);
            // Before API 17 the drawable is loaded here and the dot is sized to its intrinsic size
            // through explicit layout params; later versions take the resource id directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Drawable d = getResources().getDrawable(R.drawable.indicator);
                child.setButtonDrawable(d);
                LinearLayout.LayoutParams params = generateDefaultLayoutParams();
                params.width = d.getIntrinsicWidth();
                params.height = d.getIntrinsicHeight();
                child.setLayoutParams(params);
            } else {
                child.setButtonDrawable(R.drawable.indicator);
            }
            addView(child);
        }
        // -1 is clamped to 0, so the first dot is checked whenever the count is above zero.
        setCurrentPosition(-1);
    }

    public void setCurrentPosition(int pos) {
        // Example with 5 dots: 7 becomes 4 and -3 becomes 0; with no dots every value ends as -1
        // and nothing is checked.
        if (pos >= mCount) {
            pos = mCount - 1;
        }
        if (pos < 0) {
            if (mCount > 0)
                pos = 0;
            else
                pos = -1;
        }
        if (pos >=0 && pos < mCount) {
            RadioButton child = (RadioButton)getChildAt(pos);
            child.setChecked(true);
        }

    }
}
