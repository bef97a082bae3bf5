package com.weldazo.android.mmdslib.gfx;

/** Android-free text measurement with the VectorGfxFont metrics. */
public class VectorGfxBuilder {

	/** Measures a string of printable ASCII at the given font size (pixels per em): returns {width, ascent, descent}. */
	public static float[] measureVectorFont(String txt, float fontSize) {
		float em = fontSize / 2048f;
		int w = 0;
		// The advance table starts at the space character (32). Font units are 2048 per em, so an
		// advance of 1024 at size 20 adds 10 pixels.
		for (int n = 0; n < txt.length(); n++) w += VectorGfxFont.HORIZ_ADV_X[txt.charAt(n) - 32];
		return new float[] { w * em, VectorGfxFont.ASCENT * em, VectorGfxFont.DESCENT * em };
	}
}
