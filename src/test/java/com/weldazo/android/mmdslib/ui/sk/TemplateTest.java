package com.weldazo.android.mmdslib.ui.sk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.mol.MolUtil;
import com.weldazo.android.mmdslib.mol.Molecule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Templates from the Template bank, fused onto nothing, a bond, an atom and a selection, then accepted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateTest {

	// rows of the bundled template sheets
	static final int BENZENE = 1, CYCLOPENTANE = 2, CARBOXYLIC_ACID = 0, KETONE = 0;

	/** Directory index of the template group with this title, which is its button in the Template bank. */
	static int group(String title) {
		// A missing group fails with its title, rather than pressing a wrong index.
		for (int n = 0; n < Directory.main.numEntries(); n++)
			if (title.equals(Directory.main.getTitle(n))) return n;
		throw new AssertionError("no template group " + title);
	}

	/** Template, then the group, then the template row; waits for the fusion bank the search pushes. */
	static void template(Sketch sk, String title, int row) throws InterruptedException {
		// Template and the group are pressed only from the drawing bank; from any other bank only
		// the row is pressed.
		if (sk.iv.getCommandBank() instanceof DrawBank) {
			sk.press(DrawBank.CMD_TEMPLATE);
			sk.press(group(title));
		}
		sk.press(row);
		// The fusion bank appears only after the template search, so this polls up to 200 times at
		// 20 ms (about 4 s), running the looper each time.
		for (int n = 0; n < 200 && !(sk.iv.getCommandBank() instanceof FusionBank); n++) {
			Thread.sleep(20);
			sk.idle();
		}
		assertTrue(sk.iv.getCommandBank() instanceof FusionBank);
	}

	/** Least distance of atoms from..to from the centre of atoms 1-6. */
	static float nearest(Molecule mol, int from, int to) {
		float cx = 0, cy = 0, min = Float.MAX_VALUE;
		// This centre is only meaningful when atoms 1-6 are the first ring, as in the test that
		// calls it.
		for (int n = 1; n <= 6; n++) { cx += mol.atomX(n) / 6; cy += mol.atomY(n) / 6; }
		for (int n = from; n <= to; n++) min = Math.min(min, (float)Math.hypot(mol.atomX(n) - cx, mol.atomY(n) - cy));
		return min;
	}

	@Test
	public void ringsFuseOntoNothingThenOntoABondWithNextAndPrev() throws InterruptedException {
		Sketch sk = Sketch.open(new Molecule());
		template(sk, "Rings", BENZENE);
		sk.press(FusionBank.CMD_ACCEPT);
		Molecule mol = sk.mol();
		assertEquals("C6H6", MolUtil.molecularFormula(mol, false));
		assertEquals(6, mol.numBonds());

		// cyclopentane on bond 1: Next shows the other side of the bond (inside the benzene)
		sk.tap(sk.bond(1));
		// These are read before the fusion so the test can later check that both atoms are shared
		// by the two rings, with 3 neighbours each.
		int a1 = mol.bondFrom(1), a2 = mol.bondTo(1);
		template(sk, "Rings", CYCLOPENTANE);
		sk.press(FusionBank.CMD_NEXT);
		sk.press(FusionBank.CMD_ACCEPT);
		assertEquals(9, sk.mol().numAtoms());
		assertTrue(nearest(sk.mol(), 7, 9) < 1.4f);

		// undone, and again: Next then Prev come back to the first fusion, outside the benzene (indane)
		sk.key(KeyEvent.KEYCODE_BACK);
		// Back twice to return to the drawing bank, which holds Undo.
		sk.key(KeyEvent.KEYCODE_BACK);
		sk.press(DrawBank.CMD_UNDO);
		sk.tap(sk.bond(1));
		template(sk, "Rings", CYCLOPENTANE);
		sk.press(FusionBank.CMD_NEXT);
		sk.press(FusionBank.CMD_PREV);
		sk.press(FusionBank.CMD_ACCEPT);
		mol = sk.mol();
		assertEquals(9, mol.numAtoms());
		assertEquals(10, mol.numBonds());
		// Atoms 7-9 lie above 2.5 from the benzene centre, so they are outside it, unlike the Next
		// fusion, which gave below 1.4.
		assertTrue(nearest(mol, 7, 9) > 2.5f);
		assertEquals(3, mol.atomAdjCount(a1));
		assertEquals(3, mol.atomAdjCount(a2));
	}

	@Test
	public void groupOntoAnAtomKeepsItsGuidesTheSecondTime() throws InterruptedException {
		Molecule ring = Sketch.mol(new Object[] { "C", 0, 1.5f, "C", -1.299f, 0.75f, "C", -1.299f, -0.75f,
			"C", 0, -1.5f, "C", 1.299f, -0.75f, "C", 1.299f, 0.75f }, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 1);
		Sketch sk = Sketch.open(ring);

		// the acid's X marks the ring atom: C7 joins atom 4 and carries =O and -OH
		sk.tap(sk.atom(4));
		template(sk, "Terminal groups", CARBOXYLIC_ACID);
		sk.press(FusionBank.CMD_ACCEPT);
		Molecule mol = sk.mol();
		// The ring has single bonds only, so it is cyclohexane: C6H11 plus COOH gives C7H12O2.
		assertEquals("C7H12O2", MolUtil.molecularFormula(mol, false));
		assertEquals(9, mol.numBonds());
		assertTrue(mol.findBond(4, 7) > 0);
		// A sum of 3 means one double and one single bond, whichever of atoms 8 and 9 is the
		// oxygen.
		assertEquals(3, mol.bondOrder(mol.findBond(7, 8)) + mol.bondOrder(mol.findBond(7, 9))); // C=O and C-O

		// the same template on atom 1: still placed by its guide, so all three atoms are added again
		sk.tap(sk.atom(1));
		template(sk, "Terminal groups", CARBOXYLIC_ACID);
		sk.press(FusionBank.CMD_ACCEPT);
		mol = sk.mol();
		// A second COOH replaces another H: C6H10(COOH)2 gives C8H12O4.
		assertEquals("C8H12O4", MolUtil.molecularFormula(mol, false));
		assertEquals(12, mol.numBonds());
		assertTrue(mol.findBond(1, 10) > 0);
	}

	@Test
	public void linkingGroupJoinsASelection() throws InterruptedException {
		// two methanes, where the ketone's two X atoms sit
		Sketch sk = Sketch.open(Sketch.mol(new Object[] { "C", -1.299f, -0.75f, "C", 1.299f, -0.75f }));
		sk.press(DrawBank.CMD_SELALL);
		template(sk, "Functional groups", KETONE);
		sk.press(FusionBank.CMD_ACCEPT);
		Molecule mol = sk.mol();
		// The two methanes become the methyls of acetone; atom 3 is the carbonyl carbon and atom 4
		// its O.
		assertEquals("C3H6O", MolUtil.molecularFormula(mol, false));
		assertEquals(3, mol.numBonds());
		assertTrue(mol.findBond(1, 3) > 0 && mol.findBond(2, 3) > 0);
		assertEquals(2, mol.bondOrder(mol.findBond(3, 4)));
	}

}
