/*
 * Starts LabSolventsActivity the way a user would, on a 360x640dp xhdpi screen with native
 * graphics so real pixels get drawn. It then checks the files written under the app's data folder
 * and compares the catalog's tiles against the shipped solvent sheet. The whole screen is drawn to
 * a PNG, and a second launch must leave the data files alone and show the same list. The
 * CatalogJobsTest helpers shown and names read the tiles out of the catalog view.
 */
package com.weldazo.android.labsolvents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.io.DataSheetReader;
import com.weldazo.android.mmdslib.ds.DataSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app as a user does: the first start copies the data and shows every solvent, a second start reuses the
 * copies. The catalog screen is saved as target/catalog.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

	/**
	 * In the order they must follow the scratch line in dir.list: fourteen names, each written as
	 * "<name>.ds,template".
	 */
	private static final String[] TEMPLATES = { "rings", "termgrp", "funcgrp", "nonplrings", "largerings", "crownethers",
		"ligmonodent", "ligbident", "ligtrident", "ligmultident", "cagecmplx", "aminoacids", "biomolecules", "saccharides" };

	private static LabSolventsActivity launch() {
		// All three static main references are cleared so each launch builds its activity and
		// directory from scratch.
		LabSolventsDirectory.main = null;
		Directory.main = null;
		LabSolventsActivity.main = null;
		// setup() drives the activity through create, start and resume, so views are laid out
		// before the test reads them.
		return Robolectric.buildActivity(LabSolventsActivity.class).setup().get();
	}

	@Test
	public void firstStartCopiesTheDataAndListsEverySolventNextStartReusesIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LabSolventsActivity activity = launch();
		SolventsCatalog catalog = (SolventsCatalog)activity.findViewById(R.id.labSolventsCatalog);
		List<SolventsData.SolventItem> items = CatalogJobsTest.shown(catalog);

		// the data directory: the solvents sheet as the scratch entry, then the 14 template sheets
		File dataDir = new File(app.getFilesDir(), "data");
		// Each dir.list line is "file,kind", and the solvent sheet is the single scratch entry, on
		// the first line.
		List<String> dirList = new ArrayList<String>(Arrays.asList("solvents.ds,scratch"));
		for (String t : TEMPLATES) dirList.add(t + ".ds,template");
		assertEquals(dirList, Files.readAllLines(new File(dataDir, "dir.list").toPath()));
		try (InputStream raw = app.getResources().openRawResource(R.raw.solvents)) {
			// The copied sheet must equal the raw resource byte for byte.
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(new File(dataDir, "solvents.ds").toPath()));
		}
		// Templates are only checked for being present and non-empty.
		for (String t : TEMPLATES) assertTrue(t, new File(dataDir, t + ".ds").length() > 0);

		// a tile for every solvent, by class rank then size
		DataSheet sheet = DataSheetReader.readXML(new File(dataDir, "solvents.ds"));
		// Names are read from the copy on disk. Both lists are sorted so this check counts tiles
		// only, and the order is checked in the loop below.
		List<String> names = new ArrayList<String>();
		for (int r = 0; r < sheet.numRows(); r++) names.add(sheet.getString(r, sheet.findColByName("Name")));
		List<String> shownNames = CatalogJobsTest.names(items);
		Collections.sort(names);
		Collections.sort(shownNames);
		assertEquals(names, shownNames);
		List<String> ranks = Arrays.asList(SolventsData.CLASSES);
		for (int n = 1; n < items.size(); n++) {
			int r1 = ranks.indexOf(items.get(n - 1).solventClass), r2 = ranks.indexOf(items.get(n).solventClass);
			// Each neighbouring pair must either rise in class rank or share a class without the
			// atom count going down.
			assertTrue(items.get(n).name, r1 < r2 || (r1 == r2 && items.get(n - 1).mol.numAtoms() <= items.get(n).mol.numAtoms()));
		}

		// the screen, for a person to look at
		View screen = activity.getWindow().getDecorView();
		// Sized from the decor view, which has its real dimensions because setup() already laid it
		// out.
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/catalog.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// the next start finds dir.list and leaves the copies as they are
		File[] files = dataDir.listFiles();
		// Every file gets the same fixed modification time, so any rewrite on the next start would
		// show up as a changed timestamp.
		for (File f : files) f.setLastModified(86400000L);
		activity.finish();
		catalog = (SolventsCatalog)launch().findViewById(R.id.labSolventsCatalog);
		assertEquals(dirList, Files.readAllLines(new File(dataDir, "dir.list").toPath()));
		// An unchanged file count means the second start created nothing new.
		assertEquals(files.length, dataDir.listFiles().length);
		for (File f : files) assertEquals(f.getName(), 86400000L, f.lastModified());
		// The second start shows the same names in the same order as the first.
		assertEquals(CatalogJobsTest.names(items), CatalogJobsTest.names(CatalogJobsTest.shown(catalog)));
	}
}
