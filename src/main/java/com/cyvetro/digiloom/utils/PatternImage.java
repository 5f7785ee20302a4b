/*
 * Shows one window of a shared band image, cut to the shape of a mask bitmap. A constructor
 * decodes the mask and scales it to numberOfLine times lineWidth pixels wide. refreshPatternImage
 * then asks the PatternMaskCreator singleton for the crop at leftX plus deadzone, stores it as the
 * bitmap to draw, recycles the previous one and schedules a redraw. setLeftX moves the window and
 * refreshes straight away. The creator must already hold a band image before any refresh, and
 * onDraw paints nothing until the first refresh has run.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvetro.digiloom.R;

public class PatternImage extends ImageView  {
    private Bitmap mask;
    /**
     * The latest masked crop, which onDraw paints; each refresh replaces it and recycles the old
     * one.
     */
    private Bitmap original;
    private Bitmap result;
    private int mImageSource = 0;
    private int mMaskSource = 0;
    private  int leftX = 0;
    private int bandWidth =0;
    private int deadzone=0;
    private int measureHeight = 0;
    private float canvasScaleFactor = 1.0f;
    private RuntimeException mException;
    private float lineWidth;
    private  int numberOfLine;

    public PatternImage(Context context,int maskSource,int leftX,int deadzone,float lineWidth, int numberOfLine) {
        super(context);
        this.leftX = leftX;
        this.deadzone = deadzone;
        this.lineWidth = lineWidth;
        this.numberOfLine = numberOfLine;
        initMaskImage(maskSource);
    }

    public PatternImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.MaskImage, 0, 0);

        int imageSource = 0;
        int maskSource = 0;

        // Attribute indices within the MaskImage styleable: 1 is the image, 3 is the mask
        imageSource = attributes.getResourceId(1, 0);

        maskSource = attributes.getResourceId(3, 0);

        // getResourceId returns the default 0 when an attribute is absent or is not a resource, so
        // a missing image or mask makes inflation fail with IllegalArgumentException.
        if (imageSource == 0 || maskSource == 0) {
            this.mException = new IllegalArgumentException(
                    attributes.getPositionDescription()
                            + ": The content attribute is required and must refer to a valid image.");
        }

        if (this.mException != null) {
            throw this.mException;
        }

        attributes.recycle();
        // A layout gives no line count or width, so the mask keeps its own width: one line as wide
        // as the mask.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the size is read here; no pixels are decoded or allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), maskSource, bounds);
        this.numberOfLine = 1;
        this.lineWidth = bounds.outWidth;
        initMaskImage(maskSource);

    }
    private void initMaskImage(int maskSource) {
        this.mMaskSource = maskSource;
        Bitmap maskImage = BitmapFactory.decodeResource(getResources(), this.mMaskSource);
        // The target width divided by the decoded width is also applied to the height, keeping the
        // aspect ratio: 3 lines of 40.0 px on a 60x100 mask give ratio 2 and a 120x200 mask, with
        // fractions truncated by the int casts.
        float ratio  = numberOfLine * lineWidth / maskImage.getWidth();
        mask = Bitmap.createScaledBitmap(maskImage,(int) (numberOfLine*lineWidth) ,(int)(maskImage.getHeight()*ratio),true);
        // The decoded bitmap is no longer needed once the scaled copy exists; at the same size
        // createScaledBitmap returns it as the mask itself.
        if (mask != maskImage) {
            maskImage.recycle();
        }
    }
    public int getMaskSource() {
        return this.mMaskSource;
    }


    private void updateMaskedImage(Bitmap newPatternImg){
        // The new bitmap is installed before the old one is recycled, so original never refers to
        // a recycled bitmap; oldOriginal is null on the first refresh.
        final Bitmap oldOriginal = this.original;
        this.original = newPatternImg;
        if (oldOriginal != null){
            oldOriginal.recycle();
        }
    }

    public  void refreshPatternImage(){
        // The crop starts at leftX plus deadzone in the band, so leftX 100 and deadzone 20 cut
        // from x = 120, as wide and tall as the mask.
        Bitmap  newPatternImg = PatternMaskCreator.getInstance().getMaskImageAtPosition(this.mask,leftX+deadzone);
        updateMaskedImage(newPatternImg);
        // postInvalidate only queues the redraw, so this can be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-applies the size the ImageView measured and keeps its height in measureHeight.
        setMeasuredDimension(this.getMeasuredWidth(),this.getMeasuredHeight());
        measureHeight = this.getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing until both the mask and a first refreshed crop exist; the crop is drawn
        // unscaled at the view's top-left.
        if (mMaskSource != 0 && mask != null && original != null){
            canvas.drawBitmap(original,0,0,null);
        }
    }
    /**
     * Each call builds and allocates a new crop bitmap.
     */
    public void setLeftX(int leftX) {
        this.leftX = leftX;
        refreshPatternImage();
    }
    /**
     * Returns its argument unchanged; no masking happens here.
     */
    public Bitmap  getMaskImage(Bitmap patternImage){
        return  patternImage;
    }
}
