package com.weldazo.android.mmdslib.gfx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.weldazo.android.mmdslib.mol.Molecule;

/**
 * Drawing molecules into boxes and images, and formulae written with the label markup: "{...}" is a subscript,
 * "|" separates blocks and is not drawn, and "\" takes the next character as it is (e.g. "C{2}H{6}O").
 */
public class ImageUtil {

	// size and drop below the baseline of formula subscripts, as fractions of the font size
	private static final float SUB_SIZE = 0.7f, SUB_DROP = 0.25f;

	/** Draws the molecule, shrunk if need be to fit and centred in the box; null effects means none. */
	public static void drawMolecule(Molecule mol, RenderPolicy policy, RenderEffects effects, Canvas canvas, RectF box) {
		ArrangeMolecule layout = arrange(mol, policy, effects);
		// the margin shrinks with the drawing when it is squeezed to fit
		float[] bv = layout.determineBoundary(0);
		float m = margin(policy), w = bv[2] - bv[0] + 2 * m, h = bv[3] - bv[1] + 2 * m;
		// The factor is capped at 1, so the margin never grows. Example: a drawing 200 wide with
		// margin 10 needs 220; in a 110 wide box the factor is 0.5, so the margin becomes 5.
		m *= Math.min(1, Math.min(box.width() / w, box.height() / h));
		layout.squeezeInto(box.left + m, box.top + m, box.width() - 2 * m, box.height() - 2 * m, 0);
		new DrawMolecule(layout, canvas).render();
	}

	/** Returns a transparent w by h image with the molecule drawn to fit it. */
	public static Bitmap createMoleculeImage(Molecule mol, RenderPolicy policy, RenderEffects effects, int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawMolecule(mol, policy, effects, new Canvas(bmp), new RectF(0, 0, w, h));
		return bmp;
	}

	/** Returns {width, height}: the pixels the molecule takes at the policy's scale, with a margin. */
	public static int[] measureMolecule(Molecule mol, RenderPolicy policy, RenderEffects effects) {
		float[] bv = arrange(mol, policy, effects).determineBoundary(0);
		// The margin goes on both sides, and the size is rounded up to whole pixels.
		float m = 2 * margin(policy);
		return new int[] { (int) Math.ceil(bv[2] - bv[0] + m), (int) Math.ceil(bv[3] - bv[1] + m) };
	}

	/** Draws the formula markup starting at x, on the baseline y. */
	public static void drawFormula(String formula, Paint font, Canvas canvas, float x, float y) {
		layoutFormula(formula, font, canvas, x, y);
	}

	/**
	 * Bounds of the text relative to its start on the baseline (top = -ascent): as drawFormula draws it when
	 * markup is true, or of the plain text when false.
	 */
	public static RectF measureAbbrev(String text, Paint font, boolean markup) {
		if (!markup) return new RectF(0, font.ascent(), font.measureText(text), font.descent());
		Paint sub = subFont(font);
		// A subscript hangs drop below the baseline, so its descent can reach lower than the main
		// font's. Example: font size 20 gives a drop of 5 and a subscript size of 14.
		float bottom = Math.max(font.descent(), SUB_DROP * font.getTextSize() + sub.descent());
		return new RectF(0, font.ascent(), layoutFormula(text, font, null, 0, 0), bottom);
	}

	// lays out the markup from x on baseline y, drawing it if there is a canvas; returns the width
	private static float layoutFormula(String txt, Paint font, Canvas canvas, float x, float y) {
		Paint sub = subFont(font);
		float x0 = x, drop = SUB_DROP * font.getTextSize();
		boolean ss = false;
		StringBuilder buf = new StringBuilder();
		// Runs one step past the end with a pretend "|", so the last run is also drawn and
		// measured.
		for (int n = 0; n <= txt.length(); n++) {
			char ch = n < txt.length() ? txt.charAt(n) : '|';
			// A backslash as the last character has nothing to escape and is kept as text.
			if (ch == '\\' && n < txt.length() - 1) {
				buf.append(txt.charAt(++n));
				continue;
			}
			if (ch != '{' && ch != '}' && ch != '|') {
				buf.append(ch);
				continue;
			}
			// a run ends: draw it in its style and move on
			String run = buf.toString();
			Paint p = ss ? sub : font;
			// Y grows downward on an Android canvas, so adding drop lowers the subscript.
			if (canvas != null) canvas.drawText(run, x, ss ? y + drop : y, p);
			x += p.measureText(run);
			buf.setLength(0);
			// "{" starts a subscript run; "}" and "|" go back to the normal font.
			ss = ch == '{';
		}
		return x - x0;
	}

	private static Paint subFont(Paint font) {
		Paint sub = new Paint(font);
		sub.setTextSize(SUB_SIZE * font.getTextSize());
		return sub;
	}

	// pixels kept clear around a drawn molecule, for line thickness and for hydrogen count subscripts,
	// which hang below the label boxes that the layout bounds
	private static float margin(RenderPolicy policy) {
		// Never less than one pixel. With the defaults: max(0.075, 0.4 * 0.4) = 0.16 units, times
		// 20 = 3.2 pixels.
		return Math.max(1, policy.pointScale * Math.max(policy.lineSize, 0.4f * policy.fontSize));
	}

	private static ArrangeMolecule arrange(Molecule mol, RenderPolicy policy, RenderEffects effects) {
		// A null effects is replaced by a default RenderEffects.
		ArrangeMolecule layout = new ArrangeMolecule(mol, new ScreenMeasure(policy.pointScale), policy, effects == null ? new RenderEffects() : effects);
		layout.arrange();
		return layout;
	}
}
