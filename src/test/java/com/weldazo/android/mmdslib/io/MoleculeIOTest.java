/*
 * Tests three ways a molecule moves as text: read from MDL MOL and written back, carried in native
 * text through a DataSheet XML cell, and rejected when malformed. The MOL round trip reads the
 * fixture, checks charges, isotope, radical, hydrogens and stereo bond types, writes it out, then
 * reads that output again and compares it with the first read. The DataSheet trip places one
 * molecule in a one-cell sheet, writes the sheet to an XML string and reads it back. The last test
 * checks that `Molecule.fromString` returns null and that `MoleculeReader.readUnknown` throws.
 */
package com.weldazo.android.mmdslib.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weldazo.android.mmdslib.ds.DataSheetHolder;
import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Molecules through MDL MOL, through a DataSheet XML cell as native text, and invalid text. */
@RunWith(RobolectricTestRunner.class)
public class MoleculeIOTest {

	// charged N+ and O-, a 13C, a doublet radical (atom-line code 4 and M RAD 2), a wedge 1-6 and a hash 1-7
	private static final String MOL = "test\n  handmade\n\n"
			+ "  7  6  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "   -1.2990    0.7500    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0\n"
			+ "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    1.2990    2.2500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    2.5981    0.0000    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
			+ "    0.0000   -1.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "   -1.2990   -0.7500    0.0000 C   0  4  0  0  0  0  0  0  0  0  0  0\n"
			+ "  1  2  1  0  0  0  0\n"
			+ "  1  3  1  0  0  0  0\n"
			+ "  3  4  2  0  0  0  0\n"
			+ "  3  5  1  0  0  0  0\n"
			+ "  1  6  1  1  0  0  0\n"
			+ "  1  7  1  6  0  0  0\n"
			+ "M  CHG  2   2   1   5  -1\n"
			+ "M  ISO  1   6  13\n"
			+ "M  RAD  1   7   2\n"
			+ "M  END\n";

	@Test
	public void mdlMolReadAndWrittenBack() throws IOException {
		// Reads with the MDL reader directly; the output further down is re-read through
		// `readUnknown`, so it must be recognisable without being told its format.
		Molecule mol = MoleculeReader.readMDLMOL(new BufferedReader(new StringReader(MOL)));
		assertEquals(7, mol.numAtoms());
		assertEquals(1, mol.atomCharge(2));
		assertEquals(-1, mol.atomCharge(5));
		assertEquals(13, mol.atomIsotope(6));
		assertEquals(1, mol.atomUnpaired(7));
		// Atom 7 is a carbon with one bond and one unpaired electron, so the expected two
		// hydrogens come from 4 - 1 - 1.
		assertEquals(2, mol.atomHydrogens(7));
		// Atom 2 is N+ with a single bond; the test expects three hydrogens for it.
		assertEquals(3, mol.atomHydrogens(2));
		// Bond 5 is the wedge 1-6 (MDL stereo 1) and bond 6 is the hash 1-7 (MDL stereo 6); they
		// are expected as bond types 1 and 2, while their order stays single.
		assertEquals(1, mol.bondType(5));
		assertEquals(2, mol.bondType(6));
		// Bond 3 is the 3-4 line with order 2.
		assertEquals(2, mol.bondOrder(3));

		StringWriter sw = new StringWriter();
		MoleculeWriter.writeMDLMOL(sw, mol);
		String out = sw.toString();
		// The leading newline pins each match to the start of a bond line, so an atom line cannot
		// satisfy it.
		assertTrue(out, out.contains("\n  1  6  1  1") && out.contains("\n  1  7  1  6"));
		assertTrue(out, out.contains("M  CHG  2   2   1   5  -1") && out.contains("M  ISO  1   6  13"));
		// The radical must be written both as the M RAD entry and as code 4 in the atom line of
		// carbon 7.
		assertTrue(out, out.contains("M  RAD  1   7   2") && out.contains(" C   0  4  0"));
		Molecule back = MoleculeReader.readUnknown(new BufferedReader(new StringReader(out)));
		// A zero from `compareTo` is the test's measure of equality after the write and re-read.
		assertEquals(0, mol.compareTo(back));
	}

	@Test
	public void nativeTextSurvivesDataSheetXML() throws IOException {
		// extras hold "]]>" (escaped), which would otherwise end the CDATA section
		String text = "SketchEl!(3,2)\n"
				+ "C=0.0000,0.0000;0,0,h2,m13,n5,z0.2500,efirst\\002Cpart,e\\005D\\005D\\003E,tnote\n"
				+ "N=1.5000,0.0000;1,0,i1,z0.0000\n"
				+ "O=2.2500,1.2990;-1,1,z-0.5000\n"
				+ "1-2=2,1,ebondx\n"
				+ "2-3=1,3,tbondt\n"
				+ "!End\n";
		// The bond fields, the atom fields (h, m, n, z, e, t) and the escapes inside the e fields
		// are all expected to survive unchanged.
		Molecule mol = Molecule.fromString(text);
		DataSheetHolder ds = new DataSheetHolder();
		ds.appendColumn("Molecule", 1, "");
		ds.appendRow();
		ds.setMolecule(0, 0, mol);
		// The sheet goes to an XML string and is parsed straight back, so the molecule must pass
		// through the cell text intact.
		Molecule back = DataSheetReader.readXML(DataSheetWriter.writeXMLString(ds)).getMolecule(0, 0);

		assertEquals(0, mol.compareTo(back));
		// Exact text equality also requires the writer to re-escape the extras in the same form
		// they had in the input.
		assertEquals(text, back.toString());
		assertEquals(2, back.atomHExplicit(1));
		assertEquals(13, back.atomIsotope(1));
		assertEquals(5, back.atomMapNum(1));
		assertEquals(-0.5f, back.atomZ(3), 1e-6f);
		assertTrue(back.is3D());
		// The escapes are decoded when read: `first\002Cpart` becomes "first,part" and
		// `\005D\005D\003E` becomes "]]>".
		assertArrayEquals(new String[]{"first,part", "]]>"}, back.atomExtra(1));
		assertArrayEquals(new String[]{"note"}, back.atomTransient(1));
		assertArrayEquals(new String[]{"bondx"}, back.bondExtra(1));
		assertArrayEquals(new String[]{"bondt"}, back.bondTransient(2));
		assertEquals(3, back.bondType(2));
	}

	@Test
	public void invalidTextGivesNullOrException() throws IOException {
		// The header promises two atoms but only one atom line follows.
		assertNull(Molecule.fromString("SketchEl!(2,0)\nC=0.0000,0.0000;0,0\n!End"));
		// Bond 1-3 names an atom beyond the two declared.
		assertNull(Molecule.fromString("SketchEl!(2,1)\nC=0,0;0,0\nC=1.5,0;0,0\n1-3=1,0\n!End"));
		// A coordinate that is not a number.
		assertNull(Molecule.fromString("SketchEl!(1,0)\nC=zero,0;0,0\n!End"));
		// Text without the SketchEl header.
		assertNull(Molecule.fromString("Benzene"));
		try {
			// `readUnknown` signals text it cannot recognise by throwing `MoleculeIOException`,
			// where `fromString` returns null.
			MoleculeReader.readUnknown(new BufferedReader(new StringReader("not a molecule\nat all\n")));
			fail("no exception");
		} catch (MoleculeIOException ex) {
			// expected
		}
	}
}
