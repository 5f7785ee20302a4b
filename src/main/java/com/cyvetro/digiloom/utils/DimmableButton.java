/*
 * A Button that reads a custom font and optional normal and highlight background resources from
 * XML attributes. It can be forced square, fades to half alpha when disabled, and gives touch
 * feedback. On press it switches to the highlight resource or, without one, darkens the background
 * with a gray multiply filter. On release or cancel it restores the normal resource or applies a
 * white multiply filter, which leaves colours as they are. showBlackFilter and initFilter set that
 * same background filter from outside.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.cyvetro.digiloom.R;

public class DimmableButton extends Button {

    private final int ALPHA_FOR_NORMAL = 255;
    private final int ALPHA_FOR_DISABLE = 128;

    private boolean isSquare = false;
    private int normalResId = 0;
    private int highlightResId = 0;

    public DimmableButton(Context context) {
        super(context);
        init(null);
    }

    public DimmableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DimmableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Attributes are read by index: index 16 of MagicTextView names a font file under
     * assets/fonts, and indexes 0 and 1 of DimmableButton hold the highlight and normal background
     * ids, with 0 meaning none. The font is skipped in the layout editor.
     */
    public void init(final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MagicTextView);
            // custom typeface attribute of MagicTextView
            String customFont = a.getString(16);
            if (customFont != null && !isInEditMode()) {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s", customFont)));
            }
            a.recycle();

            TypedArray b = getContext().obtainStyledAttributes(attrs, R.styleable.DimmableButton);
            highlightResId = b.getResourceId(0, 0);
            normalResId = b.getResourceId(1, 0);
            b.recycle();
        }
    }

    public void setSquare(boolean square) {
        isSquare = square;
        invalidate();
    }

    public void showBlackFilter() {
        if (getBackground() != null) {
            // Multiplying by opaque black turns every background pixel black while keeping its
            // alpha.
            getBackground().setColorFilter(0xFF000000, PorterDuff.Mode.MULTIPLY);
            invalidate();
        }
    }

    public void initFilter() {
        if (getBackground() != null) {
            getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured height is replaced by the width from the parent's spec, so the button is a
        // square of that width whatever its content needs.
        if (isSquare) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            setMeasuredDimension(width, width);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 128/255 gives an alpha of about 0.5 when disabled; enabled gives 1.0. The value is read
        // back through isEnabled after the superclass has stored it.
        float alpha = (isEnabled() ? ALPHA_FOR_NORMAL : ALPHA_FOR_DISABLE) / 255F;
        setAlpha(alpha);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The superclass handles the touch first, so click behaviour and the return value are
        // unchanged; the code below only changes how the button looks.
        boolean ret = super.onTouchEvent(event);

        if (isEnabled() && isClickable()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (highlightResId != 0) {
                    setBackgroundResource(highlightResId);
                    invalidate();
                } else if (getBackground() != null) {
                    getBackground().setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
                    invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                if (normalResId != 0) {
                    setBackgroundResource(normalResId);
                    invalidate();
                } else if (getBackground() != null) {
                    getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
                    invalidate();
                }
            }
        }

        return ret;
    }

}
