package com.weldazo.android.mmdslib.ui.sk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.weldazo.android.mmdslib.mol.Molecule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main bank's buttons and the Back and Menu keys, on the sketcher as the catalog opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawBankTest {

	/** Ethanol: C1-C2-O3. */
	static Molecule ethanol() {
		// Each bond is about 1.5 units long (1.3² + 0.75² = 2.2525) and the chain is bent at C2.
		return Sketch.mol(new Object[] { "C", 0, 0, "C", 1.3f, 0.75f, "O", 2.6f, 0 }, 1, 2, 2, 3);
	}

	@Test
	public void rejectAsksOnlyWhenChangedAndBackAndMenuWorkTheBanks() {
		// unchanged: Reject closes at once and leaves nothing
		Sketch sk = Sketch.open(ethanol());
		sk.press(DrawBank.CMD_REJECT);
		assertTrue(sk.act.isFinishing());
		// Null means no molecule was left behind for the catalog to pick up.
		assertNull(DrawActivity.pullResidualMolecule());

		// changed: Reject asks, and Cancel stays
		sk = Sketch.open(ethanol());
		// Selecting all is enough to mark the drawing as changed; without a change, Reject would
		// close at once and no dialog would appear.
		sk.press(DrawBank.CMD_SELALL);
		sk.press(DrawBank.CMD_REJECT);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save changes to molecule?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the click posted, so that isFinishing reflects the button's effect.
		sk.idle();
		assertFalse(sk.act.isFinishing());

		// Menu hides and shows the banks; Back pops a sub-bank
		assertTrue(sk.key(KeyEvent.KEYCODE_MENU));
		assertFalse(sk.iv.isCommandVisible());
		sk.key(KeyEvent.KEYCODE_MENU);
		assertTrue(sk.iv.isCommandVisible());
		sk.press(DrawBank.CMD_MOVE);
		assertTrue(sk.iv.getCommandBank() instanceof MoveBank);
		// Back on a sub-bank is handled by popping that bank and does not close the sketcher.
		assertTrue(sk.key(KeyEvent.KEYCODE_BACK));
		assertTrue(sk.iv.getCommandBank() instanceof DrawBank);
		assertFalse(sk.act.isFinishing());

		// Back on the main bank asks as Reject does: Discard closes, leaving nothing
		sk.key(KeyEvent.KEYCODE_BACK);
		// The neutral button is Discard: the sketcher closes and keeps nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		sk.idle();
		assertTrue(sk.act.isFinishing());
		assertNull(DrawActivity.pullResidualMolecule());

		// Save closes, leaving the drawing
		sk = Sketch.open(ethanol());
		sk.press(DrawBank.CMD_SELALL);
		// Back on the main bank asks the same question as Reject does.
		sk.key(KeyEvent.KEYCODE_BACK);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		sk.idle();
		assertTrue(sk.act.isFinishing());
		// The selection changed nothing structural, so what Save leaves compares equal to a fresh
		// ethanol.
		assertEquals(0, ethanol().compareTo(DrawActivity.pullResidualMolecule()));
	}

	@Test
	public void selectSideDeleteUndoAndRedo() {
		Sketch sk = Sketch.open(ethanol());
		sk.tap(sk.atom(2));
		sk.press(DrawBank.CMD_SELSIDE);
		assertArrayEquals(new boolean[] { true, false, false }, sk.dv.getSelectionMask());
		sk.press(DrawBank.CMD_SELSIDE);
		assertArrayEquals(new boolean[] { false, false, true }, sk.dv.getSelectionMask());

		sk.press(DrawBank.CMD_DELETE);
		assertEquals("CC", elements(sk.mol()));
		sk.press(DrawBank.CMD_UNDO);
		assertEquals("CCO", elements(sk.mol()));
		assertArrayEquals(new boolean[] { false, false, true }, sk.dv.getSelectionMask());
		sk.press(DrawBank.CMD_REDO);
		assertEquals("CC", elements(sk.mol()));

		sk.press(DrawBank.CMD_SELALL);
		sk.press(DrawBank.CMD_DELETE);
		assertEquals(0, sk.mol().numAtoms());
		sk.press(DrawBank.CMD_UNDO);
		assertEquals("CC", elements(sk.mol()));
	}

	@Test
	public void cutCopyPasteAndZoomToFit() throws InterruptedException {
		// water O1 apart from ethanol C2-C3-O4
		Molecule mol = Sketch.mol(new Object[] { "O", -3, 0 });
		mol.append(ethanol());
		Sketch sk = Sketch.open(mol);
		ClipboardManager clip = (ClipboardManager)sk.act.getSystemService(Context.CLIPBOARD_SERVICE);

		// the water, selected as the first component, is cut: copied, removed, and nothing stays selected
		sk.press(DrawBank.CMD_SELECT);
		sk.press(SelectionBank.CMD_SELNEXT);
		sk.key(KeyEvent.KEYCODE_BACK);
		sk.press(DrawBank.CMD_CUT);
		assertEquals("CCO", elements(sk.mol()));
		assertEquals(0, sk.dv.countSelected());
		assertEquals("O", elements(Molecule.fromString(clip.getText().toString())));

		// with no subject, Copy takes the whole drawing and leaves it
		sk.press(DrawBank.CMD_COPY);
		assertEquals("CCO", elements(sk.mol()));
		assertEquals("CCO", elements(Molecule.fromString(clip.getText().toString())));

		// Paste offers the clipboard's structure for placing; accepting it adds a second ethanol
		sk.press(DrawBank.CMD_PASTE);
		// Paste reaches the placing bank only after work off the UI thread, so this polls for up
		// to 200 × 20 ms.
		for (int n = 0; n < 200 && !(sk.iv.getCommandBank() instanceof FusionBank); n++) {
			Thread.sleep(20);
			sk.idle();
		}
		sk.press(FusionBank.CMD_ACCEPT);
		assertTrue(sk.iv.getCommandBank() instanceof DrawBank);
		assertEquals("CCOCCO", elements(sk.mol()));
		// Two separate ethanols have two bonds each.
		assertEquals(4, sk.mol().numBonds());

		// zoom to fit: every atom on screen, clear of the bank
		sk.press(DrawBank.CMD_ZOOMFIT);
		// Atoms must sit above the command bank, not merely inside the view.
		int bottom = sk.dv.getHeight() - sk.iv.commandBankHeight();
		for (int n = 1; n <= sk.mol().numAtoms(); n++) {
			float[] p = sk.atom(n);
			assertTrue(p[0] > 0 && p[0] < sk.dv.getWidth() && p[1] > 0 && p[1] < bottom);
		}
	}

	@Test
	public void drawingOutlivesTurningTheScreen() {
		Sketch.open(new Molecule());
		ActivityController<DrawActivity> turned = Robolectric.buildActivity(DrawActivity.class, Sketch.catalogIntent(ethanol())).setup();
		turned.get().getDrawView().setCurrentAtom(3);
		turned.get().getInteractive().getCommandBank().hitButton(DrawBank.CMD_DELETE);
		assertEquals("CC", elements(turned.get().getMolecule()));
		turned.recreate();
		assertEquals("CC", elements(turned.get().getMolecule()));
		assertTrue(turned.get().getDrawView().getIsDirty());
	}

	static String elements(Molecule mol) {
		StringBuilder sb = new StringBuilder();
		for (int n = 1; n <= mol.numAtoms(); n++) sb.append(mol.atomElement(n));
		return sb.toString();
	}

}
