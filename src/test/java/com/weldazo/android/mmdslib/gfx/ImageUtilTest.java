/*
 * Draws a benzene ring and a charged glycine zwitterion into a 240x200 bitmap at two point scales.
 * It checks that every drawn pixel falls inside the target box, that enough pixels are drawn, and
 * that the drawing is centred. The second test lays out two cube-shaped structures with
 * ArrangeMolecule and samples every bond line, asserting that none passes through the box of a
 * point the test treats as a charge label.
 */
package com.weldazo.android.mmdslib.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.weldazo.android.mmdslib.mol.Molecule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ImageUtil.drawMolecule fits a molecule's bonds and labels into the box it is given. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

	/**
	 * The "(6,6)" header gives the atom and bond counts. Six atom lines follow, then six
	 * "from-to=order" bond lines.
	 */
	private static final String BENZENE_DATA =
			"SketchEl!(6,6)\n" +
			"C=-2.5510,4.3000;0,0,i1\n" +
			"C=-3.8500,3.5500;0,0,i1\n" +
			"C=-1.2519,3.5500;0,0,i1\n" +
			"C=-3.8500,2.0500;0,0,i1\n" +
			"C=-2.5510,1.3000;0,0,i1\n" +
			"C=-1.2519,2.0500;0,0,i1\n" +
			"1-2=1,0\n" +
			"1-3=2,0\n" +
			"2-4=2,0\n" +
			"4-5=1,0\n" +
			"5-6=2,0\n" +
			"6-3=1,0\n" +
			"!End";

	@Test
	public void drawsInsideTheBox() {
		// glycine zwitterion: labelled and charged atoms, with hydrogen counts
		Molecule zwit = new Molecule();
		// The fourth argument is the charge: +1 on the nitrogen here and -1 on atom 5's oxygen.
		zwit.addAtom("N", 0, 0, 1, 0);
		zwit.addAtom("C", 1.3f, 0.75f, 0, 0);
		zwit.addAtom("C", 2.6f, 0, 0, 0);
		zwit.addAtom("O", 2.6f, -1.5f, 0, 0);
		zwit.addAtom("O", 3.9f, 0.75f, -1, 0);
		zwit.addBond(1, 2, 1);
		zwit.addBond(2, 3, 1);
		zwit.addBond(3, 4, 2);
		zwit.addBond(3, 5, 1);

		for (Molecule mol : new Molecule[] { Molecule.fromString(BENZENE_DATA), zwit }) {
			// Checked at both a small and a large point scale, so the larger requested size must
			// still stay inside the box.
			for (float scale : new float[] { 20, 80 }) {
				RenderPolicy policy = RenderPolicy.defaultColourOnWhite();
				policy.pointScale = scale;
				Bitmap bmp = Bitmap.createBitmap(240, 200, Bitmap.Config.ARGB_8888);
				// A 120x100 box inset on every side leaves margin in the bitmap, so stray pixels
				// on any side are caught and counted.
				RectF box = new RectF(60, 50, 180, 150);
				ImageUtil.drawMolecule(mol, policy, null, new Canvas(bmp), box);

				int inside = 0, outside = 0, x1 = 999, y1 = 999, x2 = -1, y2 = -1;
				for (int y = 0; y < bmp.getHeight(); y++) for (int x = 0; x < bmp.getWidth(); x++) {
					// The top byte is alpha. The new bitmap starts fully transparent, so zero
					// alpha means nothing was drawn there.
					if ((bmp.getPixel(x, y) >>> 24) == 0) continue;
					// Each pixel is tested at its centre, x+0.5 and y+0.5.
					if (box.contains(x + 0.5f, y + 0.5f)) inside++; else outside++;
					x1 = Math.min(x1, x); y1 = Math.min(y1, y); x2 = Math.max(x2, x); y2 = Math.max(y2, y);
				}
				String what = mol.numAtoms() + " atoms at scale " + scale;
				assertEquals("pixels outside the box, " + what, 0, outside);
				assertTrue("pixels inside the box, " + what, inside > 100);
				// centred in the box
				assertEquals("horizontal centre, " + what, box.centerX(), 0.5f * (x1 + x2 + 1), 4);
				assertEquals("vertical centre, " + what, box.centerY(), 0.5f * (y1 + y2 + 1), 4);
			}
		}
	}

	@Test
	public void chargeLabelsKeepOffBonds() {
		// the iron-sulfur cube of the shipped cage templates, every atom charged; and cubane with one carbon charged
		String[] cubes = {
				"S=-1.0528,-1.2415;-2,0\nFe=-1.3640,0.4766;3,0\nFe=-0.3541,-0.4766;3,0\nS=-0.6652,1.2415;-2,0\n" +
				"Fe=0.6652,-1.2415;2,0\nS=0.3541,0.4766;-2,0\nS=1.3640,-0.4766;-2,0\nFe=1.0528,1.2415;2,0\n",
				"C=-1.0528,-1.2415;1,0,i1\nC=-1.3640,0.4766;0,0,i1\nC=-0.3541,-0.4766;0,0,i1\nC=-0.6652,1.2415;0,0,i1\n" +
				"C=0.6652,-1.2415;0,0,i1\nC=0.3541,0.4766;0,0,i1\nC=1.3640,-0.4766;0,0,i1\nC=1.0528,1.2415;0,0,i1\n" };
		for (String atoms : cubes) {
			// Eight atoms and twelve bonds form a cube, with each atom bonded to three others.
			Molecule mol = Molecule.fromString("SketchEl!(8,12)\n" + atoms + "1-2=1,0\n1-3=1,0\n1-5=1,0\n2-4=1,0\n" +
					"2-6=1,0\n3-4=1,0\n3-7=1,0\n4-8=1,0\n5-6=1,0\n5-7=1,0\n6-8=1,0\n7-8=1,0\n!End");
			RenderPolicy policy = RenderPolicy.defaultColourOnWhite();
			ArrangeMolecule layout = new ArrangeMolecule(mol, new ScreenMeasure(policy.pointScale), policy, new RenderEffects());
			// arrange() must run before the points and lines are read.
			layout.arrange();
			int charges = 0;
			for (int n = 0; n < layout.numPoints(); n++) {
				ArrangeMolecule.APoint p = layout.getPoint(n);
				// Only points with anum 0 are checked; the test counts these as charge labels.
				if (p.anum != 0) continue;
				charges++;
				// The box is built from the label's centre and its half-width and half-height.
				RectF box = new RectF(p.cx - p.rw, p.cy - p.rh, p.cx + p.rw, p.cy + p.rh);
				for (int k = 0; k < layout.numLines(); k++) {
					ArrangeMolecule.BLine b = layout.getLine(k);
					// Each bond is sampled at about 51 evenly spaced points from one end to the
					// other.
					for (float t = 0; t <= 1; t += 0.02f)
						assertTrue("charge " + p.text + " on bond " + b.bnum,
								!box.contains(b.x1 + t * (b.x2 - b.x1), b.y1 + t * (b.y2 - b.y1)));
				}
			}
			// Requires at least one label to have been checked, so the loop cannot pass by finding
			// none.
			assertTrue(charges > 0);
		}
	}
}
