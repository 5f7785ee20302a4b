/*
 * ImageView that shows a bitmap decoded from a resource, cropped and scaled down to fit the screen
 * width when a configured width is wider than the screen. It is built either in code or from XML
 * attributes. Each setter that changes the image or leftX redraws through drawMask, which decodes
 * the resource again.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvetro.digiloom.DigiloomApplication;
import com.cyvetro.digiloom.R;

public class MaskImage extends ImageView
{

	/**
	 * Used only inside the XML constructor to throw when a required attribute is missing.
	 */
	private RuntimeException mException;
	private int mImageSource;
	private int mMaskSource;
	private int leftX;
	private int bandWidth;
	/**
	 * Stays -1 until drawMask takes the scaling branch, and the fitting branch never updates it.
	 */
	private int maskWidth = -1;
	
	private float scaleFactor = 1.0f;
	
	private boolean isIcon = false;
	private int iconWidth = 240;
	private int iconHeight= 180;
	
	private int index  = 0;
	private int spaceCount;
	
	public MaskImage(Context context, int imageSource, int maskSource, int leftX, int bandWidth)
	{
		super(context);
		
		this.isIcon = true;
		this.leftX = leftX;
		this.bandWidth = bandWidth;
		
		setMaskImage(imageSource, maskSource);
	}
	
	public MaskImage(Context context, AttributeSet attrset)
	{
		super(context, attrset);		
		
		TypedArray a = getContext().obtainStyledAttributes(attrset, 
				R.styleable.MaskImage,
                0, 0);

        // Indices 1 and 3 are positions in R.styleable.MaskImage. A value of 0 means the attribute
        // is absent or not a resource.
        int contentResourceId	= a.getResourceId(1, 0);       
        int maskResourceId		= a.getResourceId(3, 0);
        
        if (contentResourceId == 0 || maskResourceId == 0) 
        {
        	mException	= new IllegalArgumentException(a.getPositionDescription() + ": The content attribute is required and must refer to a valid image.");
        }
        
        if (mException != null) 
        {
        	throw mException;
        }
        
        setMaskImage(contentResourceId, maskResourceId);
        
        a.recycle();		
	}
	
	public void setLeftX(int leftX)
	{
		this.leftX = leftX;
		// Triggers a full redraw, which decodes the image resource again on every call.
		drawMask();
	}
		
	public int getMaskSource() 
	{
		return this.mMaskSource;
	}

	public void setMaskImage(int imageSource)
	{
		// The mask is reset to R.drawable.mask_vertical_flat_white, whereas setMaskStyle keeps the
		// current mask.
		setMaskImage(imageSource, R.drawable.mask_vertical_flat_white);
	}
	
	// Replaces the image while keeping the current mask.
	public void setMaskStyle(int imageSource) 
	{
		setMaskImage(imageSource, mMaskSource);
	}

	public void setMaskImage(int imageSource, int maskSource)
	{

		this.mImageSource = imageSource;
		this.mMaskSource = maskSource;
		
		drawMask();
	}
	
	public int getMaskWidth() 
	{
		return this.maskWidth;
	}
	
	private void drawMask()
	{
		Bitmap bgBitmap =  BitmapFactory.decodeResource(getResources(), this.mImageSource);	
		int screenWidth = DigiloomApplication.SCREEN_WIDTH;
		
		// This local shadows the field. For example, if BAND_ACTUAL_WIDTH_LINE were 100 and
		// PATTERN_PX_WIDTH were 4, it would be 1200 px.
		int maskWidth = DigiloomConfig.BAND_ACTUAL_WIDTH_LINE * 3 * DigiloomConfig.PATTERN_PX_WIDTH;
		if ( maskWidth > screenWidth)
		{
			// The ratio is below 1 in this branch; for the 1200 px example on a 1080 px screen it
			// is 0.9.
			float ratio = DigiloomApplication.SCREEN_WIDTH*1.0f / (float)maskWidth;
					
			Bitmap resizedBitmap = null;
			
			// Crops the leftmost maskWidth columns at full height. The decoded bitmap must be at
			// least that wide, or createBitmap throws IllegalArgumentException.
			if (maskWidth != bgBitmap.getWidth())
			{
				resizedBitmap = Bitmap.createBitmap(bgBitmap, 0, 0,maskWidth, bgBitmap.getHeight());
			}
			else
			{
				resizedBitmap = bgBitmap;
			}
						
			// The float product is truncated to an int, so the result is about the screen width:
			// 0.9 × 1200 gives 1080, or 1079 if rounding falls short.
			this.maskWidth = (int)(ratio * (float)maskWidth);						
			
			// The height is scaled by the same ratio to keep the aspect, for example 400 px
			// becomes 360.
			Bitmap currImageMap = Bitmap.createScaledBitmap(resizedBitmap, 	this.maskWidth, 
																			(int)(ratio * (float)bgBitmap.getHeight()), 
																			true);
			
			this.setImageBitmap(currImageMap);
			// The decoded source is recycled after the scaled copy is made, and the view keeps
			// only currImageMap.
			bgBitmap.recycle();
		}
		else
		{
			// When the width fits the screen, the decoded bitmap is shown as is and the maskWidth
			// field is left unchanged.
			this.setImageBitmap(bgBitmap);
		}
		
		// FIT_XY stretches the bitmap to the view's bounds without keeping its aspect ratio.
		this.setScaleType(ScaleType.FIT_XY);
	}
	
}
