/*
 * Builds a drag shadow for a dragged view, scaled by a factor chosen at construction. The shadow
 * size and touch point come from the view's size times that factor. Once setShadowDrawable has
 * run, the shadow is a tinted copy of the drawable's bitmap that keeps the bitmap's aspect ratio;
 * before that, the default view rendering is drawn. setShadowDrawable must therefore be called
 * before the drag starts for the bitmap to be used.
 */
package com.cyvetro.digiloom.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class BandDragShadowBuilder extends View.DragShadowBuilder {

    private Bitmap bitmap;
    private Paint paint;

    // default 1.0
    private float scaleFactor = 1.0f;

    private int width = 0, height = 0;

    // Defines a constructor for dragShadowBuilder
    public BandDragShadowBuilder(View v) {
        super(v);
    }


    /**
     * drawScale multiplies the view's width and height in both the shadow metrics and the bitmap
     * sizing; 0.5 on a 200x100 view gives a 100x50 shadow.
     */
    public BandDragShadowBuilder(View v, float drawScale) {
        super(v);
        scaleFactor = drawScale;
    }


    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {

        View v = getView();

        int actualWidth = (int) (v.getWidth() * scaleFactor);
        int actualHeight = (int) (v.getHeight() * scaleFactor);

        size.set(actualWidth, actualHeight);

        // The touch point is centred horizontally; vertically it is half the height but at least
        // 140, so for an 80-pixel-tall shadow it sits at y=140.
        touch.set(actualWidth / 2, Math.max(actualHeight / 2, 140));
    }

    @Override
    public void onDrawShadow(Canvas canvas) {

        // bitmap stays null until setShadowDrawable runs, so until then the framework draws the
        // view itself.
        if (bitmap == null) {
            super.onDrawShadow(canvas);
        } else {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    public void setShadowDrawable(Drawable drawable, int color)
    {
        View v = getView();

        width = (int) (v.getWidth() * scaleFactor);
        height = (int) (v.getHeight() * scaleFactor);

        // The cast requires drawable to be a BitmapDrawable.
        Bitmap origBitmap  = ((BitmapDrawable) drawable).getBitmap();

        double canvasWidth = width;
        double canvasHeight = height;

        double bitmapWidth = origBitmap.getWidth();
        double bitmapHeight = origBitmap.getHeight();

        double widthRatio = canvasWidth / bitmapWidth;
        double heightRatio = canvasHeight / bitmapHeight;

        // The smaller ratio fits the bitmap inside the scaled view box without distortion: a
        // 100x50 bitmap in a 200x200 box gives ratios 2 and 4, so the scale is 2 and the result is
        // 200x100.
        double scaleChosen = Math.min(widthRatio, heightRatio);

        width = (int) (bitmapWidth * scaleChosen);
        height = (int) (bitmapHeight * scaleChosen);

        bitmap = Bitmap.createScaledBitmap(origBitmap, width, height, true); // scale it
        paint = new Paint();
        // SRC_IN keeps each bitmap pixel's alpha but replaces its colour with color, so the shadow
        // becomes a single-colour silhouette.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
    }
}
