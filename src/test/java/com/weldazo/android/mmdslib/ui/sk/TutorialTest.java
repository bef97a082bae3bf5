/*
 * Drives the sketcher tutorial through the real catalog screen and checks both its start and its
 * end. The first test clears shared static state, makes the catalog offer the tutorial, accepts
 * it, then presses each highlighted button and compares the sketch with each step's stored
 * molecule. After the last step it checks that the finished flag is set and that the next
 * structure tap skips the question. The second test starts a subclass of the sketcher screen
 * directly with a "sketcher" extra.
 */
package com.weldazo.android.mmdslib.ui.sk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.weldazo.android.labsolvents.LabSolventsActivity;
import com.weldazo.android.labsolvents.LabSolventsDirectory;
import com.weldazo.android.labsolvents.SolventsCatalog;
import com.weldazo.android.mmdslib.MMDSLib;
import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.ds.DirectoryCache;
import com.weldazo.android.mmdslib.io.DataSheetReader;
import com.weldazo.android.mmdslib.ui.ButtonBank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sketcher tutorial, offered by the catalog's first structure tap and followed from its first step to its last. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {

	/**
	 * Wraps the sketcher activity started by the catalog; set inside the test before `follow` or
	 * `atStep` is used.
	 */
	private Sketch sk;
	/**
	 * One row per tutorial step, read from the bundled raw resource.
	 */
	private DataSheet steps;

	/** Presses the highlighted buttons, each of which must be the one expected, on the command or context bank. */
	private void follow(boolean context, int... ids) {
		for (int id : ids) {
			ButtonBank bank = context ? sk.iv.getContextBank() : sk.iv.getCommandBank();
			// Fails unless the highlighted button is the expected one, so the tutorial's guidance
			// is checked before the press.
			assertEquals(id, bank.getPeacockButton());
			bank.hitButton(id);
		}
	}

	/** The sketcher shows the molecule of step n (from 1). */
	private void atStep(int n) {
		// Rows count from 0, so step n is row n - 1; compareTo giving 0 means the molecules match.
		assertEquals(0, sk.mol().compareTo(steps.getMolecule(n - 1, steps.findColByName("Molecule"))));
	}

	@Test
	public void catalogStartsTheTutorialWhichRunsToItsEndOnce() throws Exception {
		// Clears static state that earlier tests may have set, so the catalog builds its
		// directories afresh.
		LabSolventsDirectory.main = null;
		Directory.main = null;
		DrawActivity.pullResidualMolecule();
		DirectoryCache.clearLast();
		ActivityController<LabSolventsActivity> app = Robolectric.buildActivity(LabSolventsActivity.class).setup();
		SolventsCatalog catalog = (SolventsCatalog)app.get().findViewById(com.weldazo.android.labsolvents.R.id.labSolventsCatalog);
		// With the flag false, the catalog's structure tap asks whether to run the tutorial.
		MMDSLib.settings.edit().putBoolean(MMDSLib.SETTING_FINISHED_TUTORIAL, false).commit();

		catalog.getControl().getSearchWidget().performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs posted main-looper work so the sketcher's start intent is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		sk = new Sketch(shadowOf(app.get()).getNextStartedActivity());
		steps = DataSheetReader.readXML(sk.act.getResources().openRawResource(R.raw.sketcher_tutorial));
		// The tutorial's group buttons are one above the directory index that the TemplateTest
		// helper presses.
		int rings = TemplateTest.group("Rings") + 1;

		atStep(1);
		follow(false, DrawBank.CMD_TEMPLATE, rings, 1, FusionBank.CMD_ACCEPT); // six-ring
		atStep(2);
		sk.tap(sk.atom(1));
		follow(false, DrawBank.CMD_ATOM, 4); // N
		atStep(3);
		sk.tap(sk.bond(5));
		follow(false, DrawBank.CMD_BOND, 3); // double
		atStep(4);
		sk.tap(sk.atom(3));
		// Dragging from atom 3 adds atom 7, which step 5's long press then edits.
		sk.drag(sk.atom(3), -2.5981f, -1.5f);
		atStep(5);
		sk.longPress(sk.atom(7));
		follow(true, 1, 3); // Atom, O
		atStep(6);
		sk.tap(sk.atom(4));
		follow(false, DrawBank.CMD_BOND, 2); // single
		atStep(7);
		sk.longPress(sk.atom(8));
		follow(true, 1, 2); // Atom, N
		atStep(8);
		sk.tap(sk.bond(5));
		follow(false, DrawBank.CMD_TEMPLATE, rings, 4, FusionBank.CMD_NEXT, FusionBank.CMD_ACCEPT); // conjugated five-ring
		atStep(9);

		// the last step offers no more buttons, marks the tutorial done, and Back leaves at once
		assertEquals(9, steps.numRows());
		// An empty bank stack means the last step offers no buttons.
		assertEquals(0, sk.iv.numCommandBanks());
		assertTrue(MMDSLib.settings.getBoolean(MMDSLib.SETTING_FINISHED_TUTORIAL, false));
		sk.key(KeyEvent.KEYCODE_BACK);
		assertTrue(sk.act.isFinishing());
		assertNull(DrawActivity.pullResidualMolecule());

		// the next structure tap opens the sketcher without asking
		catalog.getControl().getSearchWidget().performClick();
		// The same dialog object as before shows that no new question was raised.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		Intent next = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
		// Without a "sketcher" extra, the sketcher started is not the tutorial.
		assertNull(next.getStringExtra("sketcher"));
		assertNotNull(next.getStringExtra("molecule"));
		assertFalse(new Sketch(next).act.getSketcher() instanceof TutorialSketcher);
	}

	/** An app's own subclass of the sketcher screen. */
	public static class OwnDrawActivity extends DrawActivity {}

	@Test
	public void subclassOfTheSketcherScreenRunsTheNamedSketcher() {
		DirectoryCache.clearLast();
		Directory.main = new LabSolventsDirectory(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OwnDrawActivity.class);
		intent.putExtra("sketcher", TutorialSketcher.class.getName());
		DrawActivity act = Robolectric.buildActivity(OwnDrawActivity.class, intent).setup().get();
		assertTrue(act.getSketcher() instanceof TutorialSketcher);
		// The tutorial's first highlighted button is Template, as in step 1 above.
		assertEquals(DrawBank.CMD_TEMPLATE, act.getInteractive().getCommandBank().getPeacockButton());
	}

}
