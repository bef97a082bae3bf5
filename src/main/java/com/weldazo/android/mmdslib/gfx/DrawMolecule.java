/*
 * Paints a molecule whose geometry has already been computed by an ArrangeMolecule onto an Android
 * Canvas. The constructor copies the layout's policy, effects, molecule and combined scale, and
 * render() then draws in a fixed order: highlight shapes beneath, every bond line by its type,
 * every atom label, then dashed marker shapes on top. Each line type goes to a helper that builds
 * Paths or strokes from the line's endpoints, colour, width and head size. Atom numbers are
 * 1-based and map to layout point index minus one, and Paints are built per shape or per loop
 * rather than kept.
 */
package com.weldazo.android.mmdslib.gfx;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.FloatMath;

import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.util.GeomUtil;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

/**
 * DrawMolecule renders a laid-out Molecule object onto a Canvas, including the
 * highlighting effects that are drawn beneath and above the structure.
 */
public class DrawMolecule {

	/**
	 * When true, render() logs the atom and bond counts and the elapsed uptime in seconds.
	 */
	public boolean DEBUG = false;

	private ArrangeMolecule layout;
	private Canvas canvas;
	private RenderPolicy policy;
	private RenderEffects effects;
	private Molecule mol;

	/**
	 * scale multiplies the layout measure's scale by the external scale; invScale is its
	 * reciprocal, used to turn canvas lengths back into step counts for hashed and wavy bonds.
	 * Both are fixed at construction.
	 */
	private float scale, invScale;

	/**
	 * Constructor method for DrawMolecule. Needs layout information provided by an
	 * ArrangeMolecule class object, and also a Canvas object for rendering into.
	 * 
	 * @param layout ArrangeMolecule class object satisfactory layout for the molecule.
	 * @param canvas A Canvas object is needed by the DrawMolecule class.
	 */
	public DrawMolecule(ArrangeMolecule layout, Canvas canvas) {
		this.layout = layout;
		this.canvas = canvas;
		// Policy, effects and molecule are read once here; replacing the layout's effects object
		// afterwards does not reach this renderer, while setRenderEffects swaps the one used by
		// the next render.
		policy = layout.getPolicy();
		effects = layout.getEffects();
		mol = layout.getMolecule();
		scale = layout.getMeasure().scale() * layout.getExternScale();
		invScale = 1.0f / scale;
	}
	
	/**
	 * Returns the current render effects.
	 *
	 * @return current render effects
	 */
	public RenderEffects getRenderEffects() { return effects; }
	
	/**
	 * Sets the current render effects.
	 * 
	 * @param effects new render effects
	 */
	public void setRenderEffects(RenderEffects effects) { this.effects = effects; }

	/**
	 * Draws the molecule to Android graphics primitives.
	 */
	public void render() {
		long timeStart = 0, timeStop;
		if (DEBUG) {
			Util.writeln("-- DrawMolecule (atoms=" + mol.numAtoms() + ",bonds=" + mol.numBonds() + ") begins");
			timeStart = SystemClock.uptimeMillis();
		}

		// Order matters: highlights go under the bonds, labels are drawn after all bonds so they
		// sit over bond ends, and the dashed markers go last so nothing covers them.
		drawUnderEffects();
		
		for (int n = 0; n < layout.numLines(); n++) {
			drawLine(n);
		}
		for (int n = 0; n < layout.numPoints(); n++) {
			drawPoint(n);
		}

		drawOverEffects();

		if (DEBUG) {
			timeStop = SystemClock.uptimeMillis();
			Util.writeln("-- DrawMolecule ends: " + (timeStop - timeStart) * 0.001 + " sec");
		}
	}

	private void drawLine(int lineIndex) {
		ArrangeMolecule.BLine line = layout.getLine(lineIndex);

		int btype = line.type;

		// Other line types draw nothing.
		if (btype == ArrangeMolecule.BLINE_NORMAL) {
			// Normal bond.
			Paint stroke = GfxUtil.makeStroke(line.col, line.size);
			canvas.drawLine(line.x1, line.y1, line.x2, line.y2, stroke);

		} else if (btype == ArrangeMolecule.BLINE_INCLINED) {
			drawBondInclined(line);

		} else if (btype == ArrangeMolecule.BLINE_DECLINED) {
			drawBondDeclined(line);

		} else if (btype == ArrangeMolecule.BLINE_UNKNOWN) {
			drawBondUnknown(line);

		} else if (btype == ArrangeMolecule.BLINE_DOTTED || btype == ArrangeMolecule.BLINE_DOTDIR) {
			// Dotted and directional dotted share one helper, which checks the type again for each
			// dot.
			drawBondDotted(line);

		} else if (btype == ArrangeMolecule.BLINE_INCDOUBLE || btype == ArrangeMolecule.BLINE_INCTRIPLE) {
			drawBondIncMulti(line);
		}

	}

	private void drawPoint(int pointIndex) {
		
		ArrangeMolecule.APoint point = layout.getPoint(pointIndex);

		String txt = point.text;
		float fsz = point.fsz;
		// Points without text draw nothing here.
		if (txt == null) {
			return;
		}

		// cx-rw and cx+rw act as the left and right edges of the label; the loops below peel
		// symbols off either end and narrow this span.
		float cx = point.cx;
		float cy = point.cy;
		float rw = point.rw;
		int col = point.col;

		// Trailing dots and leading plus/minus signs are drawn as shapes rather than as text.
		
		while (txt.endsWith(".")) {
					
			// Remove the dot from the string, and draw a dot instead.
			float dw = rw / txt.length();
			// dw is half of one character's share of the span. For rw 30 and text "OH.", dw is 10,
			// the dot is centred at cx+20, and afterwards the right edge moves in by 20 while the
			// left edge stays put.
			float r = fsz * 0.15f;
			Paint fill = GfxUtil.makeFill(col);
			canvas.drawOval(GfxUtil.makeRectF(cx + rw - dw - r, cy - r, 2 * r, 2 * r), fill);

			cx -= dw;
			rw -= dw;
			txt = txt.substring(0, txt.length() - 1);
		}
		
		while (txt.startsWith("+")) {

			// Remove the + from the string, and draw a + instead.
			float dw = rw / txt.length();
			// x is the centre of the first character slot; updating cx and rw moves the left edge
			// right by 2*dw and keeps the right edge, so several leading signs sit side by side.
			float x = cx - rw + dw, y = cy;
			float r = fsz * 0.18f, lsz = fsz * 0.1f;
			Paint stroke = GfxUtil.makeStroke(col, lsz);
			canvas.drawLine(x - r, y, x + r, y, stroke);
			canvas.drawLine(x, y - r, x, y + r, stroke);
			cx += dw;
			rw -= dw;
			txt = txt.substring(1, txt.length());
		}
		while (txt.startsWith("-")) {

			// Remove the - from the string, and draw a - instead.
			float dw = rw / txt.length();
			// Same slot arithmetic as the plus loop, drawing only the horizontal stroke; minus
			// signs are handled only after any leading plus signs.
			float x = cx - rw + dw, y = cy;
			float r = fsz * 0.18f, lsz = fsz * 0.1f;
			Paint stroke = GfxUtil.makeStroke(col, lsz);
			canvas.drawLine(x - r, y, x + r, y, stroke);
			cx += dw;
			rw -= dw;
			txt = txt.substring(1, txt.length());
		}
		
		if (txt.length() > 0) {
			Paint font = GfxUtil.makeFont(fsz, col);
			float tw = font.measureText(txt);
			// The remaining text is centred horizontally on cx, and its baseline is offset from cy
			// by half the font ascent as GfxUtil reports it, to centre it vertically.
			canvas.drawText(txt, cx - 0.5f * tw, 0.5f * GfxUtil.fontAscent(font) + cy, font);
		}
	}

	private void drawBondInclined(ArrangeMolecule.BLine line) {
		float x1 = line.x1, y1 = line.y1, x2 = line.x2, y2 = line.y2, dx = x2 - x1, dy = y2 - y1;
		int col = line.col;
		float head = line.head;

		// (ox, oy) is perpendicular to the bond with length head, so the default wedge is a
		// triangle from the near atom to a base of width 2*head at the far atom.
		float norm = head / FloatMath.sqrt(dx * dx + dy * dy);
		float ox = norm * dy, oy = -norm * dx;
		float[] px = new float[3];
		px[0] = x1;
		px[1] = x2 - ox;
		px[2] = x2 + ox;
		float[] py = new float[3];
		py[0] = y1;
		py[1] = y2 - oy;
		py[2] = y2 + oy;

		int n;
		ArrangeMolecule.BLine other;
		
		// When the unlabelled far atom has exactly one other plain bond at a suitable angle,
		// the wide end of the wedge is clipped against that bond.
		if (layout.getPoint(line.bto - 1).text == null && mol.atomAdjCount(line.bto) == 2) {

			// Looks for plain bonds touching the far atom; finding a second one clears the choice,
			// so clipping only happens with exactly one. getPoint takes bto - 1 because atom
			// numbers start at 1.
			other = null;
			for (n = 0; n < layout.numLines(); n++) {
				ArrangeMolecule.BLine o = layout.getLine(n); 
				if (o.type != ArrangeMolecule.BLINE_NORMAL) {
					continue;
				}
				if (o.bfr != line.bto && o.bto != line.bto) {
					continue;
				}
				if (other != null) {
					other = null;
					break;
				}
				other = o;
			}

			if (other != null) {
				// Both angles are directions leaving the far atom: atan2 of end 1 minus end 2
				// points toward end 1, and adding pi reverses the other bond when the far atom is
				// its start.
				float th1 = (float)Math.atan2(line.y1 - line.y2, line.x1 - line.x2);
				float th2 = (float)Math.atan2(other.y1 - other.y2, other.x1 - other.x2);
				if (line.bto == other.bfr) {
					th2 += (float)Math.PI;
				}
				float diff = Math.abs(Util.angleDiff(th1, th2));
				// The clip applies only when the angle between the two bonds, in radians, lies
				// strictly between the two constants; outside that window the plain triangle is
				// kept.
				if (diff > 1.8325957f && diff < 2.3561945f) {
					// Each long side of the wedge is intersected with the infinite line through
					// the other bond, moving the wide corners onto that bond's axis.
					float[] ixy1 = GeomUtil.lineIntersect(px[0], py[0], px[1], py[1], other.x1, other.y1, other.x2, other.y2);
					float[] ixy2 = GeomUtil.lineIntersect(px[0], py[0], px[2], py[2], other.x1, other.y1, other.x2, other.y2);

					// Extend the corners past the intersections by half the width of the other bond.
					px[1] = ixy1[0];
					py[1] = ixy1[1];
					px[2] = ixy2[0];
					py[2] = ixy2[1];
					
					float dix = px[1] - px[0], diy = py[1] - py[0];
					// inv scales the side vector so each corner moves outward along its side by
					// half the other bond's stroke width, so the wedge reaches past that bond's
					// axis by half its width.
					float inv = 0.5f * other.size / Util.norm(dix, diy);
					px[1] += dix * inv;
					py[1] += diy * inv;
					
					dix = px[2] - px[0];
					diy = py[2] - py[0];
					inv = 0.5f * other.size / Util.norm(dix, diy);
					px[2] += dix * inv;
					py[2] += diy * inv;
				}
			}
		}

		// With two other plain bonds at the far atom, the wedge becomes a four-point shape
		// whose corners meet both of them.
		else if (layout.getPoint(line.bto - 1).text == null && mol.atomAdjCount(line.bto) == 3) {

			// Collects the plain bonds at the far atom; a third one resets both to null, so the
			// four-point shape needs exactly two.
			ArrangeMolecule.BLine other1 = null;
			ArrangeMolecule.BLine other2 = null;
			
			for (n = 0; n < layout.numLines(); n++) {
				ArrangeMolecule.BLine o = layout.getLine(n); 
				if (o.type != ArrangeMolecule.BLINE_NORMAL) {
					continue;
				}
				if (o.bfr != line.bto && o.bto != line.bto) {
					continue;
				}
				if (other1 == null) {
					other1 = o;
				} else {
					if (other2 != null) {
						other1 = null;
						other2 = null;
						break;
					}
					other2 = o;
				}
			}

			if (other1 != null && other2 != null) {
				float th1 = (float)Math.atan2(line.y1 - line.y2, line.x1 - line.x2);
				float th2 = (float)Math.atan2(other1.y1 - other1.y2, other1.x1 - other1.x2);
				float th3 = (float)Math.atan2(other2.y1 - other2.y2, other2.x1 - other2.x2);
				if (line.bto == other1.bfr) {
					th2 += (float)Math.PI;
				}
				if (line.bto == other2.bfr) {
					th3 += (float)Math.PI;
				}

				float dth1 = Util.angleDiff(th1, th2);
				float diff1 = Math.abs(dth1);
				float dth2 = Util.angleDiff(th1, th3);
				float diff2 = Math.abs(dth2);
				float diff3 = Math.abs(Util.angleDiff(th2, th3));
				// Any one of the three pairwise angles falling in the window enables the shape.
				if ((diff1 > 1.8325957f && diff1 < 2.3561945f) ||
					(diff2 > 1.8325957f && diff2 < 2.3561945f) ||
					(diff3 > 1.8325957f && diff3 < 2.3561945f)) {

					// The sign of dth1 tells which rotational side of the wedge other1 lies on;
					// the swap decides which bond is met by the side through px[1] and which by
					// the side through px[2].
					if (dth1 < 0) {
						ArrangeMolecule.BLine o = other1;
						other1 = other2;
						other2 = o;
					}
					float[] ixy1 = GeomUtil.lineIntersect(px[0], py[0], px[1], py[1], other1.x1, other1.y1, other1.x2, other1.y2);
					float[] ixy2 = GeomUtil.lineIntersect(px[0], py[0], px[2], py[2], other2.x1, other2.y1, other2.x2, other2.y2);
					// The polygon becomes near atom, first intersection, far atom centre, second
					// intersection, so the path loop below follows px.length of 3 or 4.
					px = new float[4];
					px[0] = x1;
					px[1] = ixy1[0];
					px[2] = x2;
					px[3] = ixy2[0];
					py = new float[4];
					py[0] = y1;
					py[1] = ixy1[1];
					py[2] = y2;
					py[3] = ixy2[1];
				}
			}
		}

		Paint fill = GfxUtil.makeFill(col);
		Path path = new Path();
		path.moveTo(px[0],py[0]);
		for (n = 1; n < px.length; n++) {
			path.lineTo(px[n], py[n]);
		}
		path.close();
		
		canvas.drawPath(path, fill);
	}

	private void drawBondDeclined(ArrangeMolecule.BLine line) {
		float x1 = line.x1, y1 = line.y1, x2 = line.x2, y2 = line.y2, dx = x2 - x1, dy = y2 - y1;
		int col = line.col;
		float size = line.size;
		float head = line.head;

		float ext = FloatMath.sqrt(dx * dx + dy * dy);
		// The hash count grows with bond length in scale units. With scale 20 and ext 30,
		// 2.5*30/20 is 3.75, so nsteps is 4 and the loop draws 6 hashes at fractions 0 to 5/5 of
		// the run.
		int nsteps = Util.iceil(2.5f * ext * invScale);
		float norm = head / ext;
		float ox = norm * dy, oy = -norm * dx;
		float invSteps = 1.0f / (nsteps + 1);
		
		float holdout;
		
		// A terminal unlabelled far atom lets the hashes reach the end; otherwise the run stops
		// 0.15*scale short, so scale 20 and ext 30 give holdout 0.9, ending 27 along.
		if (mol.atomAdjCount(line.bto) == 1 && layout.getPoint(line.bto - 1).text == null) {
			holdout = 1.0f;
		} else {
			holdout = 1.0f - 0.15f * scale / ext;
		}
		
		for (int i = 0; i <= nsteps +1; i++) {
			float cx = x1 + i * dx * invSteps * holdout;
			float cy = y1 + i * dy * invSteps * holdout;
			// The half-length of each hash grows linearly with i up to head at the last one, so
			// the first hash (i 0) is a point at the near atom.
			float ix = i * ox * invSteps;
			float iy = i * oy * invSteps;

			Paint stroke = GfxUtil.makeStroke(col, size);
			canvas.drawLine(cx - ix, cy - iy, cx + ix, cy + iy, stroke);
		}
	}

	private void drawBondUnknown(ArrangeMolecule.BLine line) {

		float x1 = line.x1, y1 = line.y1, x2 = line.x2, y2 = line.y2, dx = x2 - x1, dy = y2 - y1;
		int col = line.col;
		float size = line.size;
		float head = line.head;

		float ext = FloatMath.sqrt(dx * dx + dy * dy);
		// nsteps+1 cubic segments span the bond, so a longer bond in scale units gets more waves.
		int nsteps = Util.iceil(3.5f * ext * invScale);
		float norm = head / ext;
		float ox = norm * dy, oy = -norm * dx;

		Path path = new Path();
		path.moveTo(x1, y1);
		for (int i = 0; i <= nsteps; i++) {
			float ax = x1 + i * dx / (nsteps + 1), ay = y1 + i * dy / (nsteps + 1);
			float cx = x1 + (i + 1) * dx / (nsteps + 1), cy = y1 + (i + 1) * dy / (nsteps + 1);
			float bx = (ax + cx) / 2;
			float by = (ay + cy) / 2;

			// Each segment's first control point is its own start, and the second is offset from
			// its midpoint by plus or minus head, alternating so the line wiggles from side to
			// side.
			int sign = ((i % 2) == 0) ? 1 : -1;
			path.cubicTo(ax, ay, bx + sign * ox, by + sign * oy, cx, cy);
		}

		Paint stroke = GfxUtil.makeStroke(col, size);
		canvas.drawPath(path, stroke);
	}

	private void drawBondDotted(ArrangeMolecule.BLine line) {
		
		float x1 = line.x1, y1 = line.y1, x2 = line.x2, y2 = line.y2, dx = x2 - x1, dy = y2 - y1;
		int col = line.col;
		float size = line.size;

		float radius = size;

		float dist = Util.norm(dx, dy);
		// Near-zero lengths are skipped because dist divides nudge below.
		if (dist < 0.01) {
			return;
		}

		// Each end is pulled in along the bond by half the line size, so the outer dots are
		// centred inside the bond ends.
		float nudge = 0.5f * size / dist;
		x1 += nudge * dx;
		y1 += nudge * dy;
		x2 -= nudge * dx;
		y2 -= nudge * dy;
		
		dx = x2 - x1;
		dy = y2 - y1;

		// The dot count uses the length before shortening. With dist 50 and size 2, 0.2*50/2 is 5,
		// so 7 dots are drawn, one sixth of the 48-unit shortened run apart.
		int nsteps = (int)Math.ceil(0.2 * dist / radius);
		float invSteps = 1.0f / (nsteps + 1);
		
		Paint fill = GfxUtil.makeFill(col);
		for (int i = 0; i <= nsteps + 1; i++) {
			float r = radius;
			if (line.type == ArrangeMolecule.BLINE_DOTDIR) {
				// BLINE_DOTDIR dots grow along the bond. With nsteps 2, the factors are 0.5, 0.75, 1.0
				// and 1.25.
				r *= 1.0 + (i * (1.0 / (nsteps + 2)) - 0.5);
			}
			float cx = x1 + i * dx * invSteps;
			float cy = y1 + i * dy * invSteps;
			canvas.drawOval(GfxUtil.makeRectF(cx - r, cy - r, 2 * r, 2 * r), fill);
		}
	}

	private void drawBondIncMulti(ArrangeMolecule.BLine line) {
		float x1 = line.x1, y1 = line.y1, x2 = line.x2, y2 = line.y2, dx = x2 - x1, dy = y2 - y1;
		int col = line.col;
		float head = line.head;

		// Same perpendicular offset as the solid wedge; here the triangle is only outlined, with a
		// width of 0.05*scale.
		float norm = head / FloatMath.sqrt(dx * dx + dy * dy);
		float ox = norm * dy, oy = -norm * dx;

		Path path = new Path();
		path.moveTo(x1,y1);
		path.lineTo(x2 - ox, y2 - oy);
		path.lineTo(x2 + ox, y2 + oy);
		path.close();
		
		Paint stroke = GfxUtil.makeStroke(col, scale * 0.05f);
		canvas.drawPath(path, stroke);
		
		// BLINE_INCDOUBLE adds a single centre line; otherwise two lines fan out inside the outline.

		if (line.type == ArrangeMolecule.BLINE_INCDOUBLE) {
			stroke = GfxUtil.makeStroke(col, scale * 0.05f);
			canvas.drawLine(x1, y1, x2, y2, stroke);
		} else {
			stroke = GfxUtil.makeStroke(col, scale * 0.05f);
			// The two inner lines end a third of the way from the base centre toward each corner.
			canvas.drawLine(x1, y1, x2 + 0.33f * ox, y2 + 0.33f * oy, stroke);
			canvas.drawLine(x1, y1, x2 - 0.33f * ox, y2 - 0.33f * oy, stroke);
		}
	}

	private void drawUnderEffects() {

		// If over an atom, highlight it with a filled and outlined circle.

		if (effects.currentAtom > 0) {
			// currentAtom and currentBond are 1-based, with 0 meaning none. The radius is the
			// largest of 5 units, 0.3*scale and the label half-extents, plus a 0.15*scale margin.
			ArrangeMolecule.APoint atom = layout.getPoint(effects.currentAtom - 1);
			
			float r = Math.max(5, Math.max(0.3f * scale, Math.max(atom.rw, atom.rh))) + 0.15f * scale;
			RectF oval = GfxUtil.makeRectF(atom.cx - r, atom.cy - r, 2 * r, 2 * r);
			canvas.drawOval(oval, GfxUtil.makeFill(Theme.current));
			canvas.drawOval(oval, GfxUtil.makeStroke(Theme.currentBorder, 1.0f));
		}

		// If over a bond, show as an obloid, like selection.

		if (effects.currentBond > 0) {

			// One bond can be drawn as several lines sharing its bnum; their endpoints and widened
			// sizes are averaged so one obloid runs along their mean axis, e.g. the centre between
			// two parallel lines.
			int nb = 0;
			float x1 = 0, y1 = 0, x2 = 0, y2 = 0, sz = 0;

			for (int n = 0; n < layout.numLines(); n++) {
				ArrangeMolecule.BLine bond = layout.getLine(n); 
				if (bond.bnum == effects.currentBond) {
					nb++;
					x1 += bond.x1;
					y1 += bond.y1;
					x2 += bond.x2;
					y2 += bond.y2;
					sz += bond.size + 0.2f * scale;
				}
			}
			if (nb > 0) {
				float invNB = 1.0f / nb;
				x1 *= invNB;
				y1 *= invNB;
				x2 *= invNB;
				y2 *= invNB;
				sz *= invNB;
				drawObloid(x1, y1, x2, y2, sz, Theme.current, Theme.currentBorder);
			}
		}

		// Show selected atoms and bonds, using a different colour.

		if (Vec.length(effects.selected) == mol.numAtoms()) {

			// Selection is drawn only when the selected array has exactly one flag per atom. Atom
			// n uses point n - 1, and the disc has no margin, so it is smaller than the hover disc
			// for the same atom.
			for (int n = 1; n <= mol.numAtoms(); n++) {
				if (effects.selected[n - 1]) {
					ArrangeMolecule.APoint atom = layout.getPoint(n - 1);
					float r = Math.max(5f, Math.max(0.3f * scale, Math.max(atom.rw, atom.rh)));
					canvas.drawOval(GfxUtil.makeRectF(atom.cx - r, atom.cy - r, 2 * r, 2 * r), GfxUtil.makeFill(Theme.selected));
				}
			}

			for (int n = 0; n < layout.numLines(); n++) {
				ArrangeMolecule.BLine bond = layout.getLine(n);
				// Lines with bnum 0 belong to no bond. A bond line is tinted only when both its
				// atoms are selected, each line getting its own borderless obloid.
				if (bond.bnum == 0) {
					continue;
				}
				int bfr = mol.bondFrom(bond.bnum);
				int bto = mol.bondTo(bond.bnum);
				if (!effects.selected[bfr - 1] || !effects.selected[bto - 1]) {
					continue;
				}
				float sz = bond.size + 0.08f * scale;
				drawObloid(bond.x1, bond.y1, bond.x2, bond.y2, sz, Theme.selected, -1);
			}
		}
		
		// Show bond extension arcs.
		
		if (effects.extendBondFrom > 0) {

			ArrangeMolecule.APoint atom = layout.getPoint(effects.extendBondFrom - 1);
			int num = effects.extendBondToX.length;
			
			for (int n = 0; n < num; n++) {
				// Targets are stored in molecule coordinates and converted to canvas positions by
				// the measure.
				float tx = layout.getMeasure().angToX(effects.extendBondToX[n]);
				float ty = layout.getMeasure().angToY(effects.extendBondToY[n]);
				float sz = 0.1f * scale;
				// The focused target keeps the current colour; others have 0x80000000 added, which
				// for an opaque ARGB colour wraps the alpha byte to 0x7F, about half opacity.
				int alpha = (n == effects.extendFocus ? 0 : 0x80000000);
				drawObloid(atom.cx, atom.cy, tx, ty, sz, Theme.current + alpha, Theme.currentBorder);
			}
		}
	}

	private void drawOverEffects() {
		
		float rad;
		Paint stroke;

		// If required, show dashed circles to mark the named atoms.

		if (Vec.length(effects.circleAtoms) > 0) {
			rad = 0.5f * scale;
			// circumf is 5% of the circle's circumference, so the 1-unit dash and its gap repeat
			// 20 times around. With scale 20, rad is 10 and each gap is about 2.14.
			float circumf = 2 * (float)Math.PI * rad * 0.05f;
			stroke = GfxUtil.makeStroke(effects.circleColour, 2.0f);
			float[] fs = { 1.0f, circumf - 1.0f };
			stroke.setPathEffect(new DashPathEffect(fs, 0));
			for (int n = 0; n < effects.circleAtoms.length; n++) {
				int anum = effects.circleAtoms[n];
				float x, y;
				// Atom number 0 marks the measure's origin instead of an atom.
				if (anum == 0) {
					x = layout.getMeasure().angToX(0);
					y = layout.getMeasure().angToY(0);
				} else {
					ArrangeMolecule.APoint atom = layout.getPoint(anum - 1);
					x = atom.cx;
					y = atom.cy;
				}
				canvas.drawCircle(x, y, rad, stroke);
			}
		}

		// If required, show dashed outlines to mark the named bonds.

		if (Vec.length(effects.circleBonds) > 0) {
			rad = 0.35f * scale;
			stroke = GfxUtil.makeStroke(effects.circleColour, 2.0f);
			float[] fs = { 1.0f, 5.0f };
			stroke.setPathEffect(new DashPathEffect(fs, 0));
			for (int n = 0; n < effects.circleBonds.length; n++) {
				int bondIndex = effects.circleBonds[n];
				ArrangeMolecule.APoint from = layout.getPoint(mol.bondFrom(bondIndex) - 1);
				ArrangeMolecule.APoint to = layout.getPoint(mol.bondTo(bondIndex) - 1);
				float dx = to.cx - from.cx;
				float dy = to.cy - from.cy;
				float d = Util.norm(dx, dy);
				// Coincident atoms give f of 0, collapsing the outline to a point instead of
				// dividing by zero.
				float f = (d < 0.01f ? 0.0f : 1.0f / d);
				// (vx, vy) runs along the bond and (ox, oy) across it, both of length rad. The
				// outline's tips sit half of rad inside each atom centre, with straight sides at
				// distance rad and quadratic curves rounding the ends.
				float vx = rad * dx * f;
				float vy = rad * dy * f;
				float ox = rad * dy * f;
				float oy = -rad * dx * f;
				float x1 = from.cx + 0.5f * vx;
				float y1 = from.cy + 0.5f * vy;
				float x2 = to.cx - 0.5f * vx;
				float y2 = to.cy - 0.5f * vy;

				Path path = new Path();
				path.moveTo(x1, y1);
				path.quadTo(x1 + ox, y1 + oy, x1 + vx + ox, y1 + vy + oy);
				path.lineTo(x2 - vx + ox, y2 - vy + oy);
				path.quadTo(x2 + ox, y2 + oy, x2, y2);
				path.quadTo(x2 - ox, y2 - oy, x2 - vx - ox, y2 - vy - oy);
				path.lineTo(x1 + vx - ox, y1 + vy - oy);
				path.quadTo(x1 - ox, y1 - oy, x1, y1);
				path.close();
				canvas.drawPath(path, stroke);
			}
		}
	}

	private void drawObloid(float x1, float y1, float x2, float y2, float sz, int fillCol, int strokeCol) {

		// Draw a flat "cigar" over the given coordinates; a stroke colour of -1 means fill only.

		float dx = x2 - x1, dy = y2 - y1;
		// The direction is normalised so (dx, dy) and its perpendicular (ox, oy) are unit vectors;
		// the outline then reaches sz beyond each endpoint and sz to each side.
		float invDist = 1 / Util.norm(dx, dy);
		dx *= invDist;
		dy *= invDist;
		float ox = dy, oy = -dx;

		float r1 = sz, r2 = sz;
		Path path = new Path();

		path.moveTo(x1 + ox * r1, y1 + oy * r1);
		// Each end cap is two quadratic curves whose control points are corners of the square
		// around the endpoint, giving a rounded tip rather than a true semicircle.
		path.quadTo(x1 + (ox * r1 - dx * r1) * 1.0f, y1 + (oy * r1 - dy * r1) * 1.0f, x1 - dx * r1, y1 - dy * r1);
		path.quadTo(x1 + (-ox * r1 - dx * r1) * 1.0f, y1 + (-oy * r1 - dy * r1) * 1.0f, x1 - ox * r1, y1 - oy * r1);
		path.lineTo(x2 - ox * r2, y2 - oy * r2);
		path.quadTo(x2 + (-ox * r2 + dx * r2) * 1.0f, y2 + (-oy * r2 + dy * r2) * 1.0f, x2 + dx * r2, y2 + dy * r2);
		path.quadTo(x2 + (ox * r2 + dx * r2) * 1.0f, y2 + (oy * r2 + dy * r2) * 1.0f, x2 + ox * r2, y2 + oy * r2);
		path.close();
		canvas.drawPath(path, GfxUtil.makeFill(fillCol));
		
		if (strokeCol != -1) {
			canvas.drawPath(path, GfxUtil.makeStroke(strokeCol, 1.0f));
		}
	}
}
