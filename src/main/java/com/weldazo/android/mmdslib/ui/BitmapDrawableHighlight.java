/*
 * An abstract Drawable that takes its minimum size from the bitmap it holds and reports no
 * padding, no state and translucent output. Alpha and color filters are ignored, and drawing is
 * left to subclasses.
 */
package com.weldazo.android.mmdslib.ui;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Base class to render a bitmap highlight on an object.
 */
public abstract class BitmapDrawableHighlight extends Drawable {
	private Bitmap bmp;
	
	/**
	 * Create highlight with bitmap icon.
	 * 
	 * @param bmp
	 */
	public BitmapDrawableHighlight(Bitmap bmp){
		this.bmp = bmp;
	}
	
	@Override
	public boolean getPadding (Rect padding){
		return false;
	}
	
	@Override
	public int getMinimumWidth() {
		// The bitmap must be non-null, or both size methods throw NullPointerException.
		return bmp.getWidth();
	}

	@Override
	public int getMinimumHeight() {
		return bmp.getHeight();
	}

	@Override
	public boolean isStateful (){
		return false;
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}
}
