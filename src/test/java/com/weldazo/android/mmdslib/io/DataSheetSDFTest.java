/*
 * Builds a two-row sheet with one column of each of type codes 1 to 5, writes it as SDF into a
 * string and reads it back. It compares the title, the column names and types, each atom's element
 * and isotope, and every non-molecule cell's null flag and text.
 */
package com.weldazo.android.mmdslib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.ds.DataSheetHolder;
import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sheet written as SDF reads back with its molecules, values and (upcast) column types. */
@RunWith(RobolectricTestRunner.class)
public class DataSheetSDFTest {

	@Test
	public void sdfKeepsMoleculesAndValues() throws IOException {
		DataSheetHolder ds = new DataSheetHolder();
		ds.setTitle("Solvents");
		ds.appendColumn("Structure", 1, "");
		ds.appendColumn("Name", 2, "");
		ds.appendColumn("BP", 3, "");
		ds.appendColumn("Density", 4, "");
		ds.appendColumn("Flammable", 5, "");
		Molecule etoh = new Molecule();
		etoh.addAtom("C", 0, 0);
		etoh.addAtom("C", 1.299f, 0.75f);
		etoh.addAtom("O", 2.598f, 0);
		etoh.addBond(1, 2, 1);
		etoh.addBond(2, 3, 1);
		Molecule d2o = new Molecule();
		d2o.addAtom("O", 0, 0);
		d2o.addAtom("H", -1.299f, -0.75f);
		d2o.addAtom("H", 1.299f, -0.75f);
		d2o.addBond(1, 2, 1);
		d2o.addBond(1, 3, 1);
		// Both hydrogens get isotope 2, so the isotope field must survive the round trip. Atom
		// indices are 1-based.
		d2o.setAtomIsotope(2, 2);
		d2o.setAtomIsotope(3, 2);
		ds.appendRow();
		ds.setMolecule(0, 0, etoh);
		ds.setString(0, 1, "Ethanol");
		ds.setInteger(0, 2, 78);
		ds.setReal(0, 3, 0.789);
		ds.setBoolean(0, 4, true);
		ds.appendRow();
		ds.setMolecule(1, 0, d2o);
		ds.setString(1, 1, "Deuterium oxide");
		ds.setInteger(1, 2, 101);
		// Density is never set on row 1, so that absence must also survive being written and read
		// back.
		ds.setBoolean(1, 4, false);

		StringWriter sw = new StringWriter();
		DataSheetWriter.writeMDLSDF(sw, ds, true);
		DataSheet back = DataSheetReader.readMDLSDF(new StringReader(sw.toString()));

		assertEquals("Solvents", back.getTitle());
		assertEquals(2, back.numRows());
		assertEquals(5, back.numCols());
		for (int c = 0; c < 5; c++) {
			assertEquals(ds.colName(c), back.colName(c));
			assertEquals(ds.colType(c), back.colType(c));
		}
		for (int r = 0; r < 2; r++) {
			Molecule m1 = ds.getMolecule(r, 0), m2 = back.getMolecule(r, 0);
			// Atoms are compared by index, so their order must be kept. Coordinates and bond
			// orders are not compared.
			assertEquals(m1.numAtoms(), m2.numAtoms());
			assertEquals(m1.numBonds(), m2.numBonds());
			for (int n = 1; n <= m1.numAtoms(); n++) {
				assertEquals(m1.atomElement(n), m2.atomElement(n));
				assertEquals(m1.atomIsotope(n), m2.atomIsotope(n));
			}
			for (int c = 1; c < 5; c++) {
				assertEquals(ds.isNull(r, c), back.isNull(r, c));
				// Compared as text, so values such as 0.789 and 78 must print the same after being
				// read back.
				assertEquals(ds.toString(r, c), back.toString(r, c));
			}
		}
		// Explicitly checks the one cell that was left unset.
		assertTrue(back.isNull(1, 3));
	}
}
