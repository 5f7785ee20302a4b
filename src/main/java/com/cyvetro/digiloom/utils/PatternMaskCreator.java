/*
 * Cuts a pattern-shaped piece out of one shared band image. initCreator must run first to supply
 * the Context and the band width. updateBandImage then decodes the band resource and scales it to
 * that width. getMaskImageAtPosition crops a vertically centred window at a given x and keeps only
 * the pixels under the opaque parts of the pattern bitmap. The band bitmap and the Paint are
 * shared by all callers through the singleton.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class PatternMaskCreator {
    private static PatternMaskCreator instance = null;
    private Context mContext;
    private Bitmap bandBitmap = null;
    /**
     * Starts at -1, so the first updateBandImage call with any other id decodes the band.
     */
    private int bandImgResID = -1;
    private int bandWidth;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static PatternMaskCreator getInstance(){
        if (instance == null){
            instance = new PatternMaskCreator();
        }
        return instance;
    }
    public  void initCreator(Context context,int bandWidth){
        mContext = context;
        this.bandWidth = bandWidth;
    }


    public void updateBandImage(int bandImgResID){

        // With the same id, the loaded band is kept and nothing is decoded.
        if (this.bandImgResID != bandImgResID )
        {
            if (this.bandBitmap != null){
                this.bandBitmap.recycle();
                this.bandBitmap = null;
            }
            this.bandImgResID = bandImgResID;
            Bitmap bandImage = BitmapFactory.decodeResource(mContext.getResources(), this.bandImgResID);
            // For example, bandWidth 1000 and a 500x300 image give ratio 2 and a 1000x600 band.
            float ratio  = bandWidth * 1.0f / bandImage.getWidth();
            // Scaled to bandWidth, keeping the aspect ratio, without filtering. An image already
            // bandWidth wide comes back as itself and is kept.
            bandBitmap = Bitmap.createScaledBitmap(bandImage,bandWidth ,(int)(bandImage.getHeight()*ratio),false);
            if (bandBitmap != bandImage) {
                bandImage.recycle();
            }
        }
    }

    // Crops the band at x (vertically centred) and keeps only the pixels covered by the pattern
    public Bitmap getMaskImageAtPosition(Bitmap jigPattern, int x){

        Bitmap img = Bitmap.createBitmap(jigPattern.getWidth(), jigPattern.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas imgCanvas = new Canvas(img);
        // DST_IN keeps what is already on the canvas only where the drawn pattern has alpha, so
        // the crop takes the pattern's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Centres the crop: a band 600 high and a pattern 200 high give top 200 and bottom 400.
        // With an odd difference, such as a band 601 high, the source is 201 rows scaled into 200.
        int top = (bandBitmap.getHeight()- jigPattern.getHeight())/2;
        int bottom = bandBitmap.getHeight()-top;
        Rect src = new Rect(x, top, jigPattern.getWidth() + x, bottom);
        Rect dst = new Rect(0, 0, jigPattern.getWidth() , jigPattern.getHeight() );
        // Yellow shows through wherever the band itself is transparent inside the window.
        imgCanvas.drawColor(Color.YELLOW);
        paint.setColor(Color.YELLOW);
        imgCanvas.drawBitmap(bandBitmap,src,dst,null);
        imgCanvas.drawBitmap(jigPattern,0,0, paint);

        // Clears the mode so the shared Paint is not left in DST_IN.
        paint.setXfermode(null);

        // The caller owns the new bitmap; PatternImage recycles it on its next refresh.
        return img ;
    }
}
