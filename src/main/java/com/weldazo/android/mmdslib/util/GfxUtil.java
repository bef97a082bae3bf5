package com.weldazo.android.mmdslib.util;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * Static graphics helpers: screen metrics, paints and shapes. Colours given to them are TRGB
 * (0xTTRRGGBB, TT = transparency, so 0xRRGGBB is opaque).
 */
public final class GfxUtil {

	/** Screen density (pixels per dp) and screen edges in pixels; set by MMDSLib.init. */
	public static float PIXEL_DENSITY = 1f;
	/**
	 * Zero until set, so sizes taken from them before then come out zero.
	 */
	public static int SCREEN_MAJOR = 0, SCREEN_MINOR = 0;

	/** Density-independent size to pixels. */
	public static int scaleInt(int dp){  return Math.round(dp * PIXEL_DENSITY);  }

	/** TRGB to Android ARGB (alpha = 255 - transparency), and back: the same flip of the top byte. */
	public static int argb(int trgb){  return trgb ^ 0xFF000000;  }
	/**
	 * XOR flips the top byte, so both directions are one operation and applying it twice restores
	 * the value: 0x00336699 (opaque) becomes 0xFF336699, and transparency 0x80 becomes alpha 0x7F.
	 */
	public static int trgb(int argb){  return argb ^ 0xFF000000;  }

	/** Packs channels on the 0..1 scale into 0xAARRGGBB, the a channel taking the top byte as given. */
	public static int argb(float r, float g, float b, float a){
		// The result is Android ARGB, not TRGB: argb(1, 0, 0, 1) is 0xFFFF0000, opaque red.
		return (Math.round(a * 255) << 24) | (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
	}

	/** Anti-aliased fill paint of the TRGB colour. */
	public static Paint makeFill(int trgb){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		// Paint takes ARGB, so the TRGB colour is converted here.
		p.setColor(argb(trgb));
		return p;
	}

	/** Anti-aliased stroke paint of the TRGB colour and line width, with round caps. */
	public static Paint makeStroke(int trgb, float width){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(width);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setColor(argb(trgb));
		return p;
	}

	/** Anti-aliased text paint of the size (pixels) and TRGB colour, optionally with a Typeface style (e.g. BOLD). */
	public static Paint makeFont(float size, int trgb){  return makeFont(size, trgb, Typeface.NORMAL);  }
	public static Paint makeFont(float size, int trgb, int style){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(size);
		p.setColor(argb(trgb));
		p.setTypeface(Typeface.defaultFromStyle(style));
		return p;
	}

	/** Height of the font above the baseline, as a positive number. */
	public static float fontAscent(Paint font){  return -font.ascent();  }

	/** Fill paint with a linear gradient from colour 1 at (x1,y1) to colour 2 at (x2,y2). */
	public static Paint makeFillLinear(float x1, float y1, int trgb1, float x2, float y2, int trgb2){
		Paint p = makeFill(0);	// opaque, so the gradient's own transparency is all that shows
		p.setShader(new LinearGradient(x1, y1, x2, y2, argb(trgb1), argb(trgb2), Shader.TileMode.CLAMP));
		return p;
	}

	/** Fill paint with a radial gradient about (cx,cy): colour 1 out to radius r1, blending to colour 2 at r2. */
	public static Paint makeFillRadial(float cx, float cy, float r1, int trgb1, float r2, int trgb2){
		Paint p = makeFill(0);
		// Gradient stops are fractions of r2, so r1 = 10 and r2 = 40 ends solid colour 1 at 0.25;
		// CLAMP keeps colour 2 beyond r2. r2 must not be zero.
		p.setShader(new RadialGradient(cx, cy, r2, new int[]{argb(trgb1), argb(trgb2)}, new float[]{r1 / r2, 1}, Shader.TileMode.CLAMP));
		return p;
	}

	/** Rectangles from x, y, width, height; the second form fills in the given one, or a new one if null. */
	public static Rect makeRect(int x, int y, int w, int h){  return new Rect(x, y, x + w, y + h);  }
	public static Rect makeRect(Rect r, int x, int y, int w, int h){
		if(r == null) return makeRect(x, y, w, h);
		// The given Rect is changed in place, so anyone else holding it sees the new bounds.
		r.set(x, y, x + w, y + h);
		return r;
	}
	/**
	 * Right and bottom are x + w and y + h, as in makeRect.
	 */
	public static RectF makeRectF(float x, float y, float w, float h){  return new RectF(x, y, x + w, y + h);  }

	/** Closed path of a rectangle with corners rounded by the radius. */
	public static Path makeRoundedRect(RectF r, float rad){
		Path path = new Path();
		path.addRoundRect(r, rad, rad, Path.Direction.CW);
		return path;
	}
	/**
	 * Path.addRoundRect takes a RectF, so the integer Rect is copied into one.
	 */
	public static Path makeRoundedRect(Rect r, float rad){  return makeRoundedRect(new RectF(r), rad);  }
	/** Rounded rectangle from its left, top, right and bottom edges. */
	public static Path makeRoundedRect(float left, float top, float right, float bottom, float rad){
		return makeRoundedRect(new RectF(left, top, right, bottom), rad);
	}
}
