/*
 * Lets the user paint round dabs onto an off-screen bitmap that matches the view's size, then
 * tests whether a given point has been painted; start() places the first dab and extend() fills
 * the path to each later point from the stored lastX/lastY, and both need the canvas that
 * onLayout() creates, so they can only run after the first layout.
 */
package com.weldazo.android.mmdslib.ui.sk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;

public class MagicCrayon extends View {

	private Bitmap bmp = null;
	private Canvas canvas = null;
	private float lastX,lastY;

	private float RADIUS = 20.0f * GfxUtil.PIXEL_DENSITY;
	private final int CRAYON_COL = 0xC000C0FF;
	
	public MagicCrayon(Context context) {
		super(context);
	}

	public void start(float x,float y) {
		Paint paint = GfxUtil.makeFill(0x00C0FF);
		canvas.drawOval(new RectF(x-RADIUS,y-RADIUS,x+RADIUS,y+RADIUS),paint);
		invalidate();
		lastX = x;
		lastY = y;
	}
	
	public void extend(float x,float y) {
		float dx = x - lastX;
		float dy = y - lastY;
		// one dab roughly every three pixels of travel
		int npts = Util.iceil(Util.norm(dx,dy) * 0.33333334f);
		// Example: a 10-pixel move gives ceil(3.33) = 4 dabs at a quarter, half, three quarters
		// and all of the way, skipping the start point already drawn; a zero-length move gives 0
		// dabs, so the loop never runs.
		float rcp = 1.0f / npts;
		Paint paint = GfxUtil.makeFill(0x00C0FF);
		for( int n = 1; n <= npts; n++ ) {
			float px = lastX + dx * n * rcp;
			float py = lastY + dy * n * rcp;
			canvas.drawOval(new RectF(px-RADIUS,py-RADIUS,px+RADIUS,py+RADIUS),paint);
		}
		invalidate();
		lastX = x;
		lastY = y;
	}

	// is the point at this location covered by crayon?  x and y in local coords
	
	public boolean isPointCovered(int x,int y) {
		if( x < 0 || x >= bmp.getWidth() || y < 0 || y >= bmp.getHeight() )
			return false;
		// Only the alpha byte counts: a pixel at least half opaque (128 of 255) is covered, and a
		// point outside the bitmap is not.
		int pix = bmp.getPixel(x,y);
		int alpha = (pix >> 24) & 0xFF;
		return alpha >= 128;
	}
	
	@Override
	protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
		// The bitmap is rebuilt only when the size changes, so a relayout keeps what was drawn.
		if( bmp == null || bmp.getWidth() != right-left || bmp.getHeight() != bottom-top )
			recreateBitmap(right-left,bottom-top);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		// The whole layer is drawn at alpha 64 of 255, about a quarter strength.
		paint.setAlpha(64);
		canvas.drawBitmap(bmp,0,0,paint);	
	}

	private void recreateBitmap(int w,int h) {
		bmp = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmp);
	}
}
