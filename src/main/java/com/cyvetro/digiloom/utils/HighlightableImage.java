/*
 * ImageView that swaps its picture while it is touched: the highlight drawable is shown on press
 * and the normal one comes back on release or cancel. Both resource ids come from XML styled
 * attributes or from the setters. The swap happens only while the view is enabled and clickable.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cyvetro.digiloom.R;

public class HighlightableImage extends ImageView 
{		
	/**
	 * A value of 0 means no drawable is set, and touch handling then skips the swap for that
	 * phase.
	 */
	private int normalDrawableId = 0;
	private int highlightDrawableId = 0;
	
    /**
     * This code-only constructor reads no attributes, so both ids stay 0 and nothing swaps until
     * the setters are called.
     */
    public HighlightableImage(Context context) 
    {
        super(context);
    }

    public HighlightableImage(Context context, AttributeSet attrs) 
    {
        super(context, attrs);		
        init(attrs);
    }

    public HighlightableImage(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    /**
     * Initialization mathod which initialise HighlightableImage according to attrs
     * 
     * @param AttributeSet attrs
     */
    private void init(AttributeSet attrs)
    {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HighlightableImage);
		// Indices 0 and 1 are positions in the R.styleable.HighlightableImage array, so their
		// order decides which id is the highlight. An absent attribute yields 0.
		highlightDrawableId = a.getResourceId(0, 0);
		normalDrawableId	= a.getResourceId(1, 0);
		a.recycle();
    }
    
    public void setNormalDrawableId(int normalDrawableId) 
    {
		this.normalDrawableId = normalDrawableId;
	}

    public void setHighlightDrawableId(int highlightDrawableId) 
    {
		this.highlightDrawableId = highlightDrawableId;
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{		
		super.onDraw(canvas);   
	}
	
	/**
	 * Shows the highlight drawable while pressed and restores the normal one on release or cancel.
	 * 
	 * @param MotionEvent event
	 * @return boolean          
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{		
		// The superclass runs first so normal click and pressed-state handling still happen, and
		// its result is returned unchanged.
		boolean returnValue = super.onTouchEvent(event);		 		
		
		if (isEnabled() && isClickable())
        {
	        if (event.getAction() == MotionEvent.ACTION_DOWN)
	        {			
				if (highlightDrawableId != 0)
				{
					setImageResource(highlightDrawableId);
					invalidate();
				}
	        }
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{		
			    // ACTION_CANCEL also restores the normal image, so an aborted gesture does not
			    // leave the highlight showing.
			    if (normalDrawableId != 0)
			    {
				    setImageResource(normalDrawableId);
				    invalidate();
			    }
			}
		}
		
		return returnValue;
	}
	
	@Override
	public boolean performClick()
	{
		super.performClick();
		
		// Reports the click as handled whatever the superclass returned.
		return true;
	}
	
}
