/*
 * Opens a sketch on ethane, brings up the atom dialog by a button or a double tap, and reads or
 * writes its five fields through the helpers below. values() turns the whole dialog into one
 * comparable string, fill() types into the fields in layout order, and apply() presses the apply
 * button. Each test then checks the drawn molecule, the undo history, or which layout container is
 * present to tell portrait from landscape.
 */
package com.weldazo.android.mmdslib.ui.sk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.Molecule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Editing atoms in the dialog, reached by the Edit button or a double tap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditAtomDialogTest {

	private static Molecule ethane() {
		return Sketch.mol(new Object[] { "C", 0, 0, "C", 1.5f, 0 }, 1, 2);
	}

	private static EditText field(Dialog dlg, int id) {
		return (EditText)dlg.findViewById(id);
	}

	/** The fields in layout order: symbol, charge, unpaired, isotope, hydrogens. */
	private static final int[] FIELDS = { R.id.text_symbol, R.id.text_charge, R.id.text_unpaired, R.id.text_isotope, R.id.text_hydrogens };

	/**
	 * Appends each field's text followed by '|', in FIELDS order. So "C|0|0|0||" means symbol C,
	 * zero charge, unpaired and isotope, and an empty hydrogens field.
	 */
	private static String values(Dialog dlg) {
		StringBuilder sb = new StringBuilder();
		for (int id : FIELDS) sb.append(field(dlg, id).getText()).append('|');
		return sb.toString();
	}

	/**
	 * Sets only the first values.length fields, in FIELDS order, and leaves the rest as they were.
	 * So fill(dlg, "O") changes the symbol alone.
	 */
	private static void fill(Dialog dlg, String... values) {
		for (int n = 0; n < values.length; n++) field(dlg, FIELDS[n]).setText(values[n]);
	}

	/**
	 * A successful apply closes the dialog, which the tests check through isShowing.
	 */
	private static void apply(Dialog dlg) {
		dlg.findViewById(R.id.button_apply).performClick();
	}

	@Test
	public void editWritesEverySubjectAtomAndUndoTakesItBack() {
		Sketch sk = Sketch.open(ethane());
		sk.press(DrawBank.CMD_SELALL);
		sk.press(DrawBank.CMD_EDIT);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof EditAtomDialog);
		assertNotNull(dlg.findViewById(R.id.bottom)); // portrait layout
		assertEquals("C|0|0|0||", values(dlg));

		fill(dlg, "N", "1", "2", "15", "3");
		apply(dlg);
		assertFalse(dlg.isShowing());
		// Select All made both atoms the subject, so each must carry every applied value.
		for (int a = 1; a <= 2; a++) {
			Molecule mol = sk.mol();
			assertEquals("N", mol.atomElement(a));
			assertEquals(1, mol.atomCharge(a));
			assertEquals(2, mol.atomUnpaired(a));
			assertEquals(15, mol.atomIsotope(a));
			assertEquals(3, mol.atomHExplicit(a));
		}

		sk.press(DrawBank.CMD_UNDO);
		// compareTo giving 0 against a fresh ethane shows that one undo restored the whole edit.
		assertEquals(0, ethane().compareTo(sk.mol()));
	}

	@Test
	public void doubleTapEditsAnAtomOrPlacesANewOneWhenApplied() {
		Sketch sk = Sketch.open(ethane());
		sk.doubleTap(sk.atom(2));
		Dialog dlg = ShadowDialog.getLatestDialog();
		fill(dlg, "C", "-1");
		apply(dlg);
		assertEquals(-1, sk.mol().atomCharge(2));
		assertEquals(0, sk.mol().atomCharge(1));

		// on empty space: a new carbon under the finger, drawn only if the dialog is applied
		float[] p = { sk.atom(1)[0], sk.atom(1)[1] - 80 };
		// p is 80 pixels above C1's screen position, a spot the test treats as empty space.
		sk.doubleTap(p);
		dlg = ShadowDialog.getLatestDialog();
		assertEquals("C|0|0|0||", values(dlg));
		dlg.cancel();
		// After a cancel the count is still two, so the new atom is added only on apply.
		assertEquals(2, sk.mol().numAtoms());

		sk.doubleTap(p);
		dlg = ShadowDialog.getLatestDialog();
		fill(dlg, "O");
		apply(dlg);
		Molecule mol = sk.mol();
		assertEquals(3, mol.numAtoms());
		assertEquals("O", mol.atomElement(3));
		// The new atom sits at the tapped point, converted back to molecule units by the view.
		assertEquals(sk.dv.xToAng(p[0]), mol.atomX(3), 1e-4f);
		assertEquals(sk.dv.yToAng(p[1]), mol.atomY(3), 1e-4f);
	}

	@Test
	@Config(qualifiers = "land")
	public void refusesABlankSymbolOrANumberThatDoesNotParse() {
		Sketch sk = Sketch.open(ethane());
		sk.tap(sk.atom(1));
		sk.press(DrawBank.CMD_EDIT);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertNotNull(dlg.findViewById(R.id.right)); // landscape layout

		// A space-only symbol is refused: the dialog stays open and the symbol field shows an
		// error.
		fill(dlg, " ");
		apply(dlg);
		assertTrue(dlg.isShowing());
		assertNotNull(field(dlg, R.id.text_symbol).getError());

		// "0" parses and gets no error, while "one", "1.5" and "x" fail, each marking its own
		// field.
		fill(dlg, "N", "one", "0", "1.5", "x");
		apply(dlg);
		assertTrue(dlg.isShowing());
		assertNotNull(field(dlg, R.id.text_charge).getError());
		assertNull(field(dlg, R.id.text_unpaired).getError());
		assertNotNull(field(dlg, R.id.text_isotope).getError());
		assertNotNull(field(dlg, R.id.text_hydrogens).getError());

		// The refused applies left the molecule as it was and put nothing in the undo history.
		assertEquals(0, ethane().compareTo(sk.mol()));
		assertFalse(sk.dv.canUndo());
	}

}
