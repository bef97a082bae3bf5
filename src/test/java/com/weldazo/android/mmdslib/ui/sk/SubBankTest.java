package com.weldazo.android.mmdslib.ui.sk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import com.weldazo.android.mmdslib.mol.Chemistry;
import com.weldazo.android.mmdslib.mol.Molecule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The sub-banks the main bank opens (atoms, bonds, selection, moves, interop), each on a small drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubBankTest {

	/** Propane bent at C2, and a fourth carbon C4 lying one bond length from C3 but unbonded. */
	private static Molecule propaneAndC4() {
		// C3 at (2.6, 0) and C4 at (2.6, −1.5) are 1.5 apart, yet unbonded.
		return Sketch.mol(new Object[] { "C", 0, 0, "C", 1.3f, 0.75f, "C", 2.6f, 0, "C", 2.6f, -1.5f }, 1, 2, 2, 3);
	}

	private static float angle(Molecule mol, int from, int to) {
		return (float)Math.toDegrees(Math.atan2(mol.atomY(to) - mol.atomY(from), mol.atomX(to) - mol.atomX(from)));
	}

	private static float dist(Molecule mol, int a, int b) {
		return (float)Math.hypot(mol.atomX(a) - mol.atomX(b), mol.atomY(a) - mol.atomY(b));
	}

	@Test
	public void atomBankSetsElementsChargesAndListedElements() {
		Sketch sk = Sketch.open(DrawBankTest.ethanol());
		sk.tap(sk.atom(1));
		sk.press(DrawBank.CMD_ATOM);
		sk.press(AtomBank.CMD_ELEMENT_N);
		assertEquals("N", sk.mol().atomElement(1));
		sk.press(AtomBank.CMD_PLUS);
		sk.press(AtomBank.CMD_PLUS);
		sk.press(AtomBank.CMD_MINUS);
		// +1 +1 −1 gives a charge of 1.
		assertEquals(1, sk.mol().atomCharge(1));

		// each list is a bank of its own over the atom bank
		sk.press(AtomBank.CMD_NOBLE);
		// List banks number their buttons from 1, so 2 is the second noble gas.
		sk.press(2);
		assertEquals("Ne", sk.mol().atomElement(1));
		// Back returns to the atom bank before the next list is opened.
		sk.key(KeyEvent.KEYCODE_BACK);
		sk.press(AtomBank.CMD_DBLOCK);
		sk.press(1);
		assertEquals("Sc", sk.mol().atomElement(1));

		// the lists hold the noble gases, and the elements of one block each
		assertEquals(Arrays.asList("He", "Ne", "Ar", "Kr", "Xe", "Rn"), Arrays.asList(AtomBank.ELEMENTS_NOBLE));
		String[][] blocks = { AtomBank.ELEMENTS_S_BLOCK, AtomBank.ELEMENTS_P_BLOCK, AtomBank.ELEMENTS_D_BLOCK, AtomBank.ELEMENTS_F_BLOCK };
		for (int b = 0; b < 4; b++) for (String el : blocks[b]) {
			Molecule one = new Molecule();
			one.addAtom(el, 0, 0);
			// ELEMENT_BLOCKS is indexed by atomic number and gives 1 to 4 for s, p, d and f.
			assertEquals(el, b + 1, Chemistry.ELEMENT_BLOCKS[one.atomicNumber(1)]);
		}
	}

	@Test
	public void bondBankSetsOrderStereoGeometryAndConnects() {
		Sketch sk = Sketch.open(propaneAndC4());
		sk.tap(sk.bond(1));
		sk.press(DrawBank.CMD_BOND);
		sk.press(BondBank.CMD_TWO);
		assertEquals(2, sk.mol().bondOrder(1));
		sk.press(BondBank.CMD_ONE);
		sk.press(BondBank.CMD_INCLINED);
		// Type 1 is the inclined wedge, drawn from atom 1.
		assertEquals(1, sk.mol().bondType(1));
		assertEquals(1, sk.mol().bondFrom(1));
		sk.press(BondBank.CMD_INCLINED); // again: the wedge turns round
		// Pressing a second time swaps the bond's ends.
		assertEquals(2, sk.mol().bondFrom(1));

		// C3 is terminal: switching swings it to the free trigonal slot of C2, a bond length away
		float before = angle(sk.mol(), 2, 3);
		sk.tap(sk.bond(2));
		sk.press(BondBank.CMD_SWITCH);
		// The bond turns 120°, and its length is set to 1.5.
		assertEquals(before + 120, angle(sk.mol(), 2, 3), 0.5f);
		assertEquals(1.5f, dist(sk.mol(), 2, 3), 0.01f);

		// linear geometry straightens C2
		sk.tap(sk.atom(2));
		sk.press(BondBank.CMD_LINEAR);
		// Linear means the two bonds from C2 point 180° apart.
		assertEquals(180, Math.abs(angle(sk.mol(), 2, 1) - angle(sk.mol(), 2, 3)), 0.5f);

		// add two: two new bonds from C2
		sk.press(BondBank.CMD_ADDTWO);
		// Four atoms plus two new ones make six; C2 is now bonded to C1, C3 and both new atoms.
		assertEquals(6, sk.mol().numAtoms());
		assertEquals(4, sk.mol().atomAdjCount(2));

		// C3 and C4 selected: connect bonds them, disconnect parts them
		sk = Sketch.open(propaneAndC4());
		sk.press(DrawBank.CMD_SELECT);
		for (int a = 3; a <= 4; a++) {
			sk.tap(sk.atom(a));
			sk.press(SelectionBank.CMD_TOGGLE);
		}
		// Bond lives on the main bank, so the selection bank is closed first.
		sk.key(KeyEvent.KEYCODE_BACK);
		sk.press(DrawBank.CMD_BOND);
		sk.press(BondBank.CMD_CONNECT);
		assertTrue(sk.mol().findBond(3, 4) > 0);
		sk.press(BondBank.CMD_DISCONN);
		assertEquals(0, sk.mol().findBond(3, 4));
		// Only the two propane bonds remain.
		assertEquals(2, sk.mol().numBonds());
	}

	@Test
	public void selectionBankSelectsClearsAndJoins() {
		// water O1 apart from ethanol C2-C3-O4
		Molecule mol = Sketch.mol(new Object[] { "O", -3, 0 });
		mol.append(DrawBankTest.ethanol());
		Sketch sk = Sketch.open(mol);
		sk.press(DrawBank.CMD_SELECT);
		sk.press(SelectionBank.CMD_SELNEXT);
		assertArrayEquals(new boolean[] { true, false, false, false }, sk.dv.getSelectionMask());
		sk.press(SelectionBank.CMD_SELNEXT);
		// The next component replaces the selection rather than adding to it.
		assertArrayEquals(new boolean[] { false, true, true, true }, sk.dv.getSelectionMask());
		sk.press(SelectionBank.CMD_SELPREV);
		assertArrayEquals(new boolean[] { true, false, false, false }, sk.dv.getSelectionMask());
		sk.press(SelectionBank.CMD_SELNONE);
		assertEquals(0, sk.dv.countSelected());

		sk.tap(sk.atom(2));
		sk.press(SelectionBank.CMD_TOGGLE);
		sk.press(SelectionBank.CMD_GROW);
		// Grow adds C2's only neighbour, C3; shrink takes it away again.
		assertArrayEquals(new boolean[] { false, true, true, false }, sk.dv.getSelectionMask());
		sk.press(SelectionBank.CMD_SHRINK);
		assertArrayEquals(new boolean[] { false, true, false, false }, sk.dv.getSelectionMask());
		sk.press(SelectionBank.CMD_CURELEMENT);
		// The current atom C2 is carbon, so every carbon, C2 and C3, becomes selected.
		assertArrayEquals(new boolean[] { false, true, true, false }, sk.dv.getSelectionMask());
		sk.press(SelectionBank.CMD_UNCURRENT);
		assertEquals(0, sk.dv.getCurrentAtom());
		sk.press(SelectionBank.CMD_NEW);
		// New clears the whole drawing.
		assertEquals(0, sk.mol().numAtoms());

		// C3 drawn on top of C2, both bonded to C1 and to each other: joined into one atom with one bond
		sk = Sketch.open(Sketch.mol(new Object[] { "C", 0, 0, "C", 1.5f, 0, "C", 1.55f, 0.05f }, 1, 2, 1, 3, 2, 3));
		sk.press(DrawBank.CMD_SELECT);
		sk.press(SelectionBank.CMD_SELALL);
		sk.press(SelectionBank.CMD_JOIN);
		assertEquals(2, sk.mol().numAtoms());
		assertEquals(1, sk.mol().numBonds());
		// The joined atom sits at the mean position: (1.5 + 1.55) / 2 = 1.525.
		assertEquals(1.525f, sk.mol().atomX(2), 1e-4f);
	}

	@Test
	public void moveBankNudgesRotatesFlipsAndScales() {
		Sketch sk = Sketch.open(Sketch.mol(new Object[] { "C", 0, 0, "C", 1.5f, 0, "O", 5, 0 }, 1, 2));
		sk.tap(sk.atom(2));
		sk.press(DrawBank.CMD_MOVE);
		sk.press(1); // up, slightly
		assertEquals(0.1f, sk.mol().atomY(2), 1e-4f);
		sk.press(8); // right, somewhat
		// 1.5 + 1.0 = 2.5.
		assertEquals(2.5f, sk.mol().atomX(2), 1e-4f);
		sk.press(11); // far left: one unit beyond the other atoms
		// The leftmost other atom is at x 0, so one unit beyond it is −1.
		assertEquals(-1, sk.mol().atomX(2), 1e-4f);

		// turning and flipping C2's fragment about C2; O3 stays
		sk.press(23); // +30°
		// After the nudges, C1 lies at (1, −0.1) from C2, so 30° is added to that angle.
		assertEquals(angle(sk.mol(), 2, 1), 30 + (float)Math.toDegrees(Math.atan2(-0.1f, 1)), 0.01f);
		float x1 = sk.mol().atomX(1);
		sk.press(14); // horizontal flip
		assertEquals(-1, sk.mol().atomX(2), 1e-4f);
		// Flipping about C2 at x −1 maps x to −2 − x.
		assertEquals(-2 - x1, sk.mol().atomX(1), 1e-4f);
		assertEquals(5, sk.mol().atomX(3), 1e-4f);

		// the bond as subject grows from both ends
		float len = dist(sk.mol(), 1, 2);
		sk.tap(sk.bond(1));
		sk.press(15);
		// Growing by 10% from both ends makes the bond 1.1 times its old length.
		assertEquals(1.1f * len, dist(sk.mol(), 1, 2), 1e-3f);
	}

	@Test
	public void interopBankCopiesMdlMolAndTellsFormulaAndWeight() {
		Sketch sk = Sketch.open(DrawBankTest.ethanol());
		sk.press(DrawBank.CMD_INTEROP);
		sk.press(5);
		String mdl = ((ClipboardManager)sk.act.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// The counts line gives 3 atoms and 2 bonds in V2000 format.
		assertTrue(mdl, mdl.contains("  3  2  0  0  0  0  0  0  0  0999 V2000") && mdl.endsWith("M  END\n"));

		sk.press(8);
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Only the first decimal of the weight is checked.
		assertTrue(msg, msg.startsWith("Formula: C2H6O\nWeight: 46.0"));
	}

}
