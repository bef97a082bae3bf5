package com.weldazo.android.mmdslib.ui.sk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.ui.ButtonBank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

/** Drawing by gestures on the sketcher as the catalog opens it (real pixels: the crayon reads what it painted). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureTest {

	@Test
	public void tapThenDragDrawsANewBondOrOneToANearbyAtom() {
		// C1 alone, O2 1.4 Å above it, N3 2 Å to the right (beyond bond reach)
		Sketch sk = Sketch.open(Sketch.mol(new Object[] { "C", 0, 0, "O", 0, 1.4f, "N", 2, 0 }));
		sk.tap(sk.atom(1));
		assertEquals(1, sk.dv.getCurrentAtom());

		// dragging right draws a new carbon one bond length away, which becomes current with its bond
		sk.drag(sk.atom(1), 1.5f, 0);
		Molecule mol = sk.mol();
		assertEquals(4, mol.numAtoms());
		assertEquals("C", mol.atomElement(4));
		// The new atom is placed one bond length away, 1.5 units.
		assertEquals(1.5f, mol.atomX(4), 1e-3f);
		assertEquals(0, mol.atomY(4), 1e-3f);
		assertEquals(mol.findBond(1, 4), sk.dv.getCurrentBond());
		// Zero means no bond: N3, 2 units away, was never joined.
		assertEquals(0, mol.findBond(1, 3));

		// dragging up from C1 reaches O2, which is in range: bonded, no atom added
		sk.tap(sk.atom(1));
		sk.drag(sk.atom(1), 0, 1.4f);
		mol = sk.mol();
		assertEquals(4, mol.numAtoms());
		// These are C1–C4 and the new C1–O2.
		assertEquals(2, mol.numBonds());
		assertTrue(mol.findBond(1, 2) > 0);
	}

	@Test
	public void doubleTapOnABondCyclesItsOrder() {
		Sketch sk = Sketch.open(Sketch.mol(new Object[] { "C", 0, 0, "C", 1.5f, 0 }, 1, 2));
		// Bond order cycles 1 → 2 → 3 → 1.
		sk.doubleTap(sk.bond(1));
		assertEquals(1, sk.dv.getCurrentBond());
		assertEquals(2, sk.mol().bondOrder(1));
		sk.doubleTap(sk.bond(1));
		assertEquals(3, sk.mol().bondOrder(1));
		sk.doubleTap(sk.bond(1));
		assertEquals(1, sk.mol().bondOrder(1));
	}

	@Test
	public void longPressOpensTheContextMenuWhoseButtonsAct() throws Exception {
		Sketch sk = Sketch.open(Sketch.mol(new Object[] { "C", 0, 0, "C", 1.5f, 0 }, 1, 2));
		sk.longPress(sk.atom(2));
		assertTrue(sk.iv.hasContextBank());
		assertEquals(2, sk.dv.getCurrentAtom());
		// The context bank hides the command bank while it is open.
		assertFalse(sk.iv.isCommandVisible());

		// main level: Atom opens the element list (C is left out: the atom is C already), whose N acts
		sk.iv.getContextBank().hitButton(1);
		ButtonBank atoms = sk.iv.getContextBank();
		atoms.hitButton(1);
		assertFalse(sk.iv.hasContextBank());
		assertEquals("N", sk.mol().atomElement(2));

		// undone, the change can only be redone: the menu offers Redo, with its own icon, and it acts
		sk.press(DrawBank.CMD_UNDO);
		assertEquals("C", sk.mol().atomElement(2));
		sk.longPress(sk.atom(2));
		ButtonBank menu = sk.iv.getContextBank();
		int redo = iconIndex(menu, R.drawable.actions_main_redo);
		assertEquals(-1, iconIndex(menu, R.drawable.actions_main_undo));
		assertTrue(redo >= 0);
		// iconIndex counts from 0, while hitButton counts from 1.
		menu.hitButton(redo + 1);
		assertEquals("N", sk.mol().atomElement(2));
	}

	@Test
	public void twoFingersPanAndZoomButNeverShrinkBelowTheWholeFit() {
		// two atoms 40 Å apart: the fit is below the normal minimum scale
		Sketch sk = Sketch.open(Sketch.mol(new Object[] { "C", 0, 0, "N", 40, 0 }));
		// Right after opening, the scale is the whole-molecule fit.
		float fit = sk.dv.getScale();

		// pinching in does not shrink below the fit (nor jump above it)
		sk.twoFingers(new float[] { 100, 100 }, new float[] { 220, 100 }, new float[] { 120, 100 }, new float[] { 200, 100 });
		assertEquals(fit, sk.dv.getScale(), 1e-4f);

		// spreading zooms in about the fingers' starting midpoint
		float ax = sk.dv.xToAng(160);
		sk.twoFingers(new float[] { 130, 100 }, new float[] { 190, 100 }, new float[] { 110, 100 }, new float[] { 210, 100 });
		// The fingers spread from 60 to 100 pixels, a ratio of about 1.67.
		assertTrue(sk.dv.getScale() > 1.2f * fit);
		assertEquals(ax, sk.dv.xToAng(160), 0.01f);

		// moving both fingers together pans
		float[] before = sk.atom(1);
		sk.twoFingers(new float[] { 100, 100 }, new float[] { 200, 100 }, new float[] { 130, 120 }, new float[] { 230, 120 });
		// Both fingers move by (30, 20), so atom 1 should move by the same amount, within 1.5
		// pixels.
		assertArrayEquals(new float[] { before[0] + 30, before[1] + 20 }, sk.atom(1), 1.5f);
	}

	@Test
	public void dragOnEmptySpaceSelectsWithTheCrayon() {
		Sketch sk = Sketch.open(Sketch.mol(new Object[] { "C", 0, 0, "C", 1.5f, 0, "C", 3, 0 }, 1, 2, 2, 3));
		float[] c1 = sk.atom(1), c2 = sk.atom(2);
		// The stroke starts 40 pixels above C1 on empty space and creeps down before it crosses C1
		// and C2; C3 is never touched.
		sk.stroke(new float[] { c1[0], c1[1] - 40 }, new float[] { c1[0], c1[1] - 25 }, new float[] { c1[0], c1[1] - 20 }, c1, c2);
		assertArrayEquals(new boolean[] { true, true, false }, sk.dv.getSelectionMask());
		// The crayon is cleared once the stroke ends.
		assertEquals(null, sk.dv.getMagicCrayon());
	}

	/** Index of the context button drawn with the given icon, or -1. */
	static int iconIndex(ButtonBank bank, int iconID) throws Exception {
		// The private fields "buttons" and "icon" are read by reflection, so renaming either field
		// breaks this helper.
		Bitmap want = BitmapFactory.decodeResource(bank.getResources(), iconID);
		Field buttons = ButtonBank.class.getDeclaredField("buttons");
		buttons.setAccessible(true);
		List<?> list = (List<?>)buttons.get(bank);
		for (int n = 0; n < list.size(); n++) {
			Field icon = list.get(n).getClass().getDeclaredField("icon");
			icon.setAccessible(true);
			// sameAs compares the bitmaps pixel by pixel.
			if (want.sameAs((Bitmap)icon.get(list.get(n)))) return n;
		}
		return -1;
	}

}
