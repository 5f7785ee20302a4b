/*
 * A horizontal scroll view that also detects pinch gestures and reports each step's scale factor
 * to an optional listener. Every touch event goes to the normal scrolling logic first and then to
 * a ScaleGestureDetector, which calls back into onScaleBegin, onScale and onScaleEnd. When custom
 * width is enabled, onMeasure replaces the measured width with scrollViewWidth and keeps the
 * measured height.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.HorizontalScrollView;

public class PinchScrollView extends HorizontalScrollView implements ScaleGestureDetector.OnScaleGestureListener {

    private ScaleGestureDetector mScaleDetector;
    /**
     * Public and may stay null, in which case scaling is only logged.
     */
    public PinchScrollViewListener listener = null;

    private boolean isEnableCustomWidth;
   /**
    * Used only while custom width is enabled, and it takes effect on the next measure pass.
    */
   public int scrollViewWidth;

    public PinchScrollView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    public PinchScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    public PinchScrollView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setScrollViewWidth(int scrollViewWidth) {
        this.scrollViewWidth = scrollViewWidth;
    }

    public void setEnableCustomWidth(boolean enableCustomWidth) {
        isEnableCustomWidth = enableCustomWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first so scrolling still works, and returning true claims the whole gesture
        // whether or not either handler used it.
        super.onTouchEvent(ev);
        mScaleDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (listener != null){
            // Returning true restarts the factor, so each value is relative to the previous
            // onScale call; 1.05 means 5% larger since the last step.
            listener.didScalingTheView(scaleGestureDetector.getScaleFactor());
        }
        Log.d("PinchScrollView","On scale");
        return  true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {

        Log.d("PinchScrollView","Scale begin with scale factor : "+scaleGestureDetector.getScaleFactor());
        // Returning true lets the detector go on to report onScale events.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        Log.d("PinchScrollView","Scale end");

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Log.d("PinchScrollView", "Measure Width : " + widthMeasureSpec +" Measure Height : " +heightMeasureSpec);

        if (isEnableCustomWidth) {
            // Replaces only the width; the height from super's measurement stays.
            setMeasuredDimension(scrollViewWidth, getMeasuredHeight());
        }

    }


}
