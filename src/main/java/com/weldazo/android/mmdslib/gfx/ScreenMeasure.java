package com.weldazo.android.mmdslib.gfx;

import android.graphics.Paint;

import com.weldazo.android.mmdslib.util.GfxUtil;

/** Screen measurement: pixels = offset + angstroms * scale, with Y pointing down, and text measured by an Android Paint. */
public class ScreenMeasure extends VectorGfxMeasure {

	public ScreenMeasure(float scale) {
		super(scale, false);
	}

	/** Measures text in the font DrawMolecule draws with: returns {width, ascent, descent}, all positive pixels. */
	@Override
	public float[] measureText(String text, float fontSize) {
		Paint font = GfxUtil.makeFont(fontSize, 0);
		// Android's Paint.ascent is negative, whereas this result holds the ascent as a positive
		// pixel count.
		return new float[] { font.measureText(text), GfxUtil.fontAscent(font), font.descent() };
	}
}
