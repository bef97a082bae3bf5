/*
 * Opens `res/raw/solvents.ds` from the working directory and checks it against what `SolventsData`
 * expects. Each named column must have its expected type. Every row needs a non-empty structure, a
 * name and a class found in `SolventsData.CLASSES`. Every class must be used at least once, and
 * exactly the rows classed "NMR" must hold an isotope-2 atom.
 */
package com.weldazo.android.mmdslib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldazo.android.labsolvents.SolventsData;
import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** res/raw/solvents.ds holds what SolventsData reads: a structure, name and known class on every row. */
@RunWith(RobolectricTestRunner.class)
public class SolventsSheetTest {

	private static final String[] COLUMNS = { "Name", "Class", "CASRN", "CSID", "MP", "BP", "Density",
		"ACS_Safety", "ACS_Health", "ACS_EnvAir", "ACS_EnvWater", "ACS_EnvWaste",
		"GSK_Waste", "GSK_Environ", "GSK_Health", "GSK_Flamm", "GSK_Reactive", "GSK_Lifecycle" };
	/**
	 * The type codes match `COLUMNS` position by position. The structure column is not listed; it
	 * is found below as the first column of type 1.
	 */
	private static final int[] TYPES = { 2, 2, 2, 2, 3, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };

	@Test
	public void solventsSheetIsComplete() throws IOException {
		DataSheet ds = DataSheetReader.readXML(new File("res/raw/solvents.ds"));
		for (int n = 0; n < COLUMNS.length; n++)
			assertEquals(COLUMNS[n], TYPES[n], ds.colType(ds.findColByName(COLUMNS[n])));
		// The row loop relies on the first type-1 column being the structure column.
		int colMol = ds.firstColOfType(1), colName = ds.findColByName("Name"), colClass = ds.findColByName("Class");
		int[] perClass = new int[SolventsData.CLASSES.length];
		for (int r = 0; r < ds.numRows(); r++) {
			Molecule mol = ds.getMolecule(r, colMol);
			assertTrue(mol.numAtoms() > 0);
			assertTrue(ds.notNull(r, colName));
			// `indexOf` gives -1 for a class string that is not in `CLASSES`, and the assertion
			// that follows catches that with the solvent name as its message.
			int cls = java.util.Arrays.asList(SolventsData.CLASSES).indexOf(ds.getString(r, colClass));
			assertTrue(ds.getString(r, colName), cls >= 0);
			perClass[cls]++;
			// NMR solvents carry their deuterium as hydrogen of isotope 2
			boolean deut = false;
			// Scans every atom, 1-based, for isotope 2.
			for (int a = 1; a <= mol.numAtoms(); a++) deut |= mol.atomIsotope(a) == 2;
			// Works both ways: an NMR row without deuterium fails, and so does a non-NMR row that
			// has it.
			assertEquals(ds.getString(r, colName), ds.getString(r, colClass).equals("NMR"), deut);
		}
		// Catches a class that no row uses.
		for (int n = 0; n < perClass.length; n++)
			assertTrue(SolventsData.CLASSES[n], perClass[n] > 0);
	}
}
