/*
 * An ImageView that darkens its image with a gray multiply filter while pressed and clears it with
 * a white one on release or cancel. This happens only when the view is enabled and clickable. The
 * filter acts on the image content, not the background.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DimmableImage extends ImageView {

    public DimmableImage(Context context) {
        super(context);
    }

    public DimmableImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DimmableImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDraw(Canvas pCanvas) {
        super.onDraw(pCanvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean ret = super.onTouchEvent(event);

        // A view that is disabled or not clickable keeps its current filter during touches.
        if (isEnabled() && isClickable()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
                invalidate();
            }
        }

        return ret;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
