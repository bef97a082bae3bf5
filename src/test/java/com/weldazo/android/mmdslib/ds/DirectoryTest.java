/*
 * Writes a sample sheet to the app's data folder as test.ds, together with a dir.list naming it as
 * the scratch entry. It then opens a Directory on that folder with first-time setup disabled. The
 * test checks that the scratch sheet and its title load intact, then saves the sheet back through
 * the Directory and compares it again after clearing the cache. sampleSheet and assertSameSheet
 * are package-visible so other tests in this package can reuse them.
 */
package com.weldazo.android.mmdslib.ds;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.weldazo.android.mmdslib.io.DataSheetWriter;
import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Directory loads a sheet file and saves it back, keeping every value and null. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

	@Test
	public void loadsAndSavesSheet() throws IOException {
		DataSheetHolder ds = sampleSheet();
		Context ctx = RuntimeEnvironment.getApplication();
		File dataDir = new File(ctx.getFilesDir(), "data");
		// Created here because the files are written before any Directory exists to make the
		// folder.
		dataDir.mkdirs();
		FileOutputStream ostr = new FileOutputStream(new File(dataDir, "test.ds"));
		DataSheetWriter.writeXML(ostr, ds);
		ostr.close();
		// a template entry keeps the Directory from unpacking its template resources
		FileWriter fw = new FileWriter(new File(dataDir, "dir.list"));
		// The scratch sheet is entry 0, which is why the calls below use index 0.
		fw.write("test.ds,scratch\nrings.ds,template\n");
		fw.close();

		// An anonymous subclass whose setupFirstTime does nothing, so nothing is created beyond
		// the files written above.
		Directory dir = new Directory(ctx) {
			@Override
			protected void setupFirstTime() {}
		};
		DataSheet loaded = dir.getScratchSheet();
		assertSameSheet(ds, loaded);
		assertEquals("Test sheet", dir.getTitle(0));

		dir.setDataSheet(0, loaded);
		// Clearing the cache between saving and fetching is what makes the second comparison cover
		// the saved file, not just the object that was handed in.
		dir.clearCache();
		assertSameSheet(ds, dir.getDataSheet(0));
	}

	/** Three rows over all six column types: full, all null, and mixed. */
	static DataSheetHolder sampleSheet() {
		DataSheetHolder ds = new DataSheetHolder();
		ds.setTitle("Test sheet");
		// The newline and the XML-special characters check that the description survives escaping.
		// Row 0's name does the same for cell text.
		ds.setDescription("Two lines:\n<all> & sundry");
		ds.appendExtension("Notes", "text", "some data");
		// One column for each type code, 1 to 6.
		ds.appendColumn("Molecule", 1, "structure");
		ds.appendColumn("Name", 2, "");
		ds.appendColumn("Count", 3, "things");
		ds.appendColumn("Weight", 4, "");
		ds.appendColumn("Flag", 5, "");
		ds.appendColumn("Extra", 6, "");
		Molecule mol = new Molecule();
		mol.addAtom("C", 0, 0);
		mol.addAtom("O", 1.5f, 0);
		mol.addBond(1, 2, 1);
		ds.appendRow();
		ds.setMolecule(0, 0, mol);
		ds.setString(0, 1, "Methanol & <co>");
		ds.setInteger(0, 2, 42);
		ds.setReal(0, 3, 32.042);
		ds.setBoolean(0, 4, true);
		ds.setExtend(0, 5, "x=1");
		ds.appendRow();
		// Row 1 is appended and never set, so every cell in it is null. Row 2 mixes set values
		// with nulls, and its Boolean false must stay distinct from null.
		ds.appendRow();
		ds.setString(2, 1, "Third");
		ds.setInteger(2, 2, -7);
		ds.setBoolean(2, 4, false);
		return ds;
	}

	static void assertSameSheet(DataSheet a, DataSheet b) {
		assertEquals(a.getTitle(), b.getTitle());
		assertEquals(a.getDescription(), b.getDescription());
		assertEquals(a.numExtensions(), b.numExtensions());
		for (int n = 0; n < a.numExtensions(); n++) {
			assertEquals(a.getExtName(n), b.getExtName(n));
			assertEquals(a.getExtType(n), b.getExtType(n));
			assertEquals(a.getExtData(n), b.getExtData(n));
		}
		assertEquals(a.numCols(), b.numCols());
		for (int c = 0; c < a.numCols(); c++) {
			assertEquals(a.colName(c), b.colName(c));
			assertEquals(a.colType(c), b.colType(c));
			assertEquals(a.colDescr(c), b.colDescr(c));
		}
		assertEquals(a.numRows(), b.numRows());
		for (int r = 0; r < a.numRows(); r++)
			for (int c = 0; c < a.numCols(); c++) {
				// Both the null flag and the text are compared, so a null cell and a cell whose
				// text looks empty are told apart.
				assertEquals(a.isNull(r, c), b.isNull(r, c));
				assertEquals(a.toString(r, c), b.toString(r, c));
			}
	}
}
