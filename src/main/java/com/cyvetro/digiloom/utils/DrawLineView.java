/*
 * Draws one straight line between two points in a chosen colour. Nothing is drawn until setLineXY
 * has been called.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DrawLineView extends View {

	Paint paint;
	int[] drawXY;
	int color;

	public DrawLineView(Context context) {
		super(context);

		paint = new Paint();
		color = Color.BLUE;
		paint.setColor(Color.BLUE);
	}

	/**
	 * Coordinates are in this view's own pixels. Neither setter calls invalidate, so a new line or
	 * colour only shows on the next redraw.
	 */
	public void setLineXY(int startX, int startY, int stopX, int stopY) {
		drawXY = new int[4];
		drawXY[0] = startX;
		drawXY[1] = startY;
		drawXY[2] = stopX;
		drawXY[3] = stopY;
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (drawXY != null) {
			paint.setColor(color);
			canvas.drawLine(drawXY[0], drawXY[1], drawXY[2], drawXY[3], paint);
		}
	}
}
