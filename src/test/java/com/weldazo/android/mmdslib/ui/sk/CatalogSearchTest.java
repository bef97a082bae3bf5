/*
 * Opens the solvent catalog, clicks its structure search box, and drives the sketcher it launches
 * through the `Sketch` helper. The drawn molecule is then accepted, and the catalog's search
 * molecule must equal it. The first test keeps the catalog alive through a pause and resume and
 * also checks that Ethanol comes first in the results. The second destroys the catalog before
 * accepting and builds a new one, which must still receive the drawing. `startCatalog` clears
 * static directories, any leftover sketch result and the directory cache, so neither test sees
 * state left by the other.
 */
package com.weldazo.android.mmdslib.ui.sk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.weldazo.android.labsolvents.LabSolventsActivity;
import com.weldazo.android.labsolvents.LabSolventsDirectory;
import com.weldazo.android.labsolvents.R;
import com.weldazo.android.labsolvents.SolventsCatalog;
import com.weldazo.android.labsolvents.SolventsData;
import com.weldazo.android.mmdslib.MMDSLib;
import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.ds.DirectoryCache;
import com.weldazo.android.mmdslib.mol.MolUtil;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.ui.HomeCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** What the sketcher gives back: a structure drawn from the catalog's box becomes the catalog's similarity search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogSearchTest {

	/** A fresh catalog, whose structure box opens the sketcher without offering the tutorial. */
	private static ActivityController<LabSolventsActivity> startCatalog() {
		LabSolventsDirectory.main = null;
		Directory.main = null;
		DrawActivity.pullResidualMolecule();
		DirectoryCache.clearLast();
		ActivityController<LabSolventsActivity> app = Robolectric.buildActivity(LabSolventsActivity.class).setup();
		// The tutorial flag is set once the activity is up, before the search box is clicked, so
		// the sketcher opens straight to drawing.
		MMDSLib.settings.edit().putBoolean(MMDSLib.SETTING_FINISHED_TUTORIAL, true).commit();
		return app;
	}

	@Test
	public void acceptedDrawingBecomesTheCatalogSearch() throws Exception {
		ActivityController<LabSolventsActivity> app = startCatalog();
		SolventsCatalog catalog = (SolventsCatalog)app.get().findViewById(R.id.labSolventsCatalog);
		catalog.getControl().getSearchWidget().performClick();
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		// The sketcher is built from the intent the catalog started.
		Sketch sk = new Sketch(intent);

		// ethanol: a carbon with two single bonds, one of them ending at an oxygen
		sk.press(DrawBank.CMD_ATOM);
		sk.press(AtomBank.CMD_ELEMENT_C);
		sk.key(KeyEvent.KEYCODE_BACK);
		sk.press(DrawBank.CMD_BOND);
		sk.press(BondBank.CMD_ONE);
		// The two single-bond presses give the two bonds that make up the three-atom chain.
		sk.press(BondBank.CMD_ONE);
		sk.key(KeyEvent.KEYCODE_BACK);
		// Atom 3 is taken to be the far end of the chain, which is then turned into oxygen.
		sk.tap(sk.atom(3));
		sk.press(DrawBank.CMD_ATOM);
		sk.press(AtomBank.CMD_ELEMENT_O);
		sk.key(KeyEvent.KEYCODE_BACK);
		Molecule drawn = sk.mol();
		assertEquals("C2H6O", MolUtil.molecularFormula(drawn, false));

		sk.press(DrawBank.CMD_ACCEPT);
		assertTrue(sk.act.isFinishing());
		// Pausing and resuming the catalog is how it picks up the accepted drawing here.
		app.pause().resume();
		sk.idle();
		assertEquals(0, drawn.compareTo(catalog.getControl().getSearchMolecule()));
		// `source` is private in `HomeCatalog`, so reflection is used to read the solvent list
		// behind the results.
		Field source = HomeCatalog.class.getDeclaredField("source");
		source.setAccessible(true);
		assertEquals("Ethanol", ((SolventsData)source.get(catalog)).getSolvent(0).name);
	}

	@Test
	public void drawingReachesACatalogStartedAnewMeanwhile() {
		ActivityController<LabSolventsActivity> app = startCatalog();
		((SolventsCatalog)app.get().findViewById(R.id.labSolventsCatalog)).getControl().getSearchWidget().performClick();
		Sketch sk = new Sketch(shadowOf(app.get()).getNextStartedActivity());
		sk.press(DrawBank.CMD_ATOM);
		sk.press(AtomBank.CMD_ELEMENT_O);
		sk.key(KeyEvent.KEYCODE_BACK);
		Molecule drawn = sk.mol();

		// the catalog behind the sketcher is destroyed (as when the screen turns) and made again on return
		app.pause().stop().destroy();
		sk.press(DrawBank.CMD_ACCEPT);
		app = Robolectric.buildActivity(LabSolventsActivity.class).setup();
		sk.idle();
		SolventsCatalog catalog = (SolventsCatalog)app.get().findViewById(R.id.labSolventsCatalog);
		assertEquals(0, drawn.compareTo(catalog.getControl().getSearchMolecule()));
	}

}
