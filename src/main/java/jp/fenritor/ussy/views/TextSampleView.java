/*
 * Draws a text preview on a solid background and lets the user drag the text with a finger. Every
 * text setting is forwarded to one VHTextDrawer that does the drawing, and each setter calls
 * invalidate so onDraw repaints. setText and every layout pass call alignInitialPosition, which
 * sets the start offset from the view width and orientation and resets the drag position to zero.
 * Touch events turn finger motion into deltas passed to the drawer's move.
 */
package jp.fenritor.ussy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * テキストとフォントのプレビューを行うViewクラスです。
 */

public class TextSampleView extends View implements View.OnTouchListener
{
    Context _parent;
    VHTextDrawer _textDrawer;
    /**
     * Last touch point; each move event is measured against it to get a delta.
     */
    float _x, _y;
    /**
     * setBgColor does not invalidate, so a new color shows only on the next redraw.
     */
    private int _bgColor = Color.WHITE;
    /**
     * Kept so that onLayout can re-align using the orientation from the last setText.
     */
    private boolean _isVertical;

    public TextSampleView(Context context)
    {
        super(context);
        init(context);
    }

    public TextSampleView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public TextSampleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Runs on every layout pass, so a size change re-centres the text and also discards any
        // drag done so far.
        alignInitialPosition(_isVertical);
    }

    private void init(Context context)
    {
        _parent = context;
        // One drawer per view; the setters below reconfigure it and never replace it.
        _textDrawer = VHTextDrawer.createInstance(context, null, 0, 0, false, false, 0, 0);
        setOnTouchListener(this);
    }

    public void setText(String text, String fontPath, float fontSize, int color, boolean isVertical, boolean isProportional, int shadowColor, int borderingColor, int newLinePos, float fontSpacingRate, float lineSpacingRate)
    {
        _textDrawer.setFontSize(fontSize);
        _textDrawer.setColor(color);
        _textDrawer.setFontPath(fontPath);
        _textDrawer.setIsVertical(isVertical);
        _textDrawer.setShadowColor(shadowColor);
        _textDrawer.setBorderingColor(borderingColor);
        _textDrawer.setIsProportional(isProportional);

        _textDrawer.setText(text);
        _textDrawer.setNewLinePos(newLinePos);
        _textDrawer.setFontSpacingRate(fontSpacingRate);
        _textDrawer.setLineSpacingRate(lineSpacingRate);

        _isVertical = isVertical;

        // Alignment comes after all settings so that the vertical case reads the font spacing of
        // the new configuration.
        alignInitialPosition(isVertical);
        invalidate();
    }

    public void setFontSize(int fontSize)
    {
        // Unlike setText, the single setters do not re-align, so a dragged position is kept.
        _textDrawer.setFontSize(fontSize);
        invalidate();
    }

    public void setNewLinePos(int pos)
    {
        _textDrawer.setNewLinePos(pos);
        invalidate();
    }

    public void setFontSpacingRate(float rate)
    {
        _textDrawer.setFontSpacingRate(rate);
        invalidate();
    }

    public void setLineSpacingRate(float rate)
    {
        _textDrawer.setLineSpacingRate(rate);
        invalidate();
    }

    private void alignInitialPosition(boolean isVertical)
    {
        if (isVertical) {
            final float fontSpacing = _textDrawer.getFontSpacing();
            // Example: width 1080 and font spacing 40 give an offset of 1080/2 - 20 = 520 across
            // and 40 + 50 = 90 down; getWidth()/2 is integer division, so width 1081 also gives
            // 540.
            _textDrawer.setOffset(this.getWidth() / 2 - fontSpacing / 2, fontSpacing + 50);
            _textDrawer.setPosition(0, 0);
        } else {
            // Horizontal text starts at the left edge, 50 pixels down.
            _textDrawer.setOffset(0, 50);
            _textDrawer.setPosition(0, 0);
        }
    }

    public void setBgColor(int color)
    {
        _bgColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The background fills the whole canvas each frame, wiping the previous text before it is
        // drawn again.
        canvas.drawColor(_bgColor);
        if (_textDrawer != null)
        {
            _textDrawer.draw(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e)
    {
        switch (e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A press only records the anchor point; the text does not move yet.
                _x = e.getX();
                _y = e.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Example: a move from (100,200) to (110,195) moves the text by (10,-5); updating
                // the anchor makes the next delta relative to this point.
                _textDrawer.move(e.getX() - _x, e.getY() - _y);
                _x = e.getX();
                _y = e.getY();
                break;
        }
        invalidate();
        // Returning true consumes every event so move events keep coming after the press;
        // invalidate also runs on release and other actions.
        return true;
    }
}
