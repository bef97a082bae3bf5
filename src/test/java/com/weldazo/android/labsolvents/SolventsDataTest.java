/*
 * Builds a nine-row solvent sheet in memory and installs it as the scratch sheet of a fresh
 * LabSolventsDirectory, then checks what a new SolventsData derives from it. The sheet has a
 * molecule column, four text columns and eleven integer rating columns. sheet() rebuilds the rows
 * before every test, and each test calls data() afterwards so the SolventsData is created only
 * once the directory points at that sheet. The tests cover hazard flags, natural order, the class,
 * hazard and text filters (each run after reset), and similarity order. The last test also checks
 * that Micrograph fingerprints do not depend on Kekule form or atom numbering.
 */
package com.weldazo.android.labsolvents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.weldazo.android.mmdslib.ds.DataSheetHolder;
import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.mol.Micrograph;
import com.weldazo.android.mmdslib.mol.Molecule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of SolventsData: hazard flags from the ACS and GSK ratings, the filters, natural and similarity order. */
@RunWith(RobolectricTestRunner.class)
public class SolventsDataTest {

	/**
	 * Appended right after the molecule column, so these land at indices 1 to 4, the same indices
	 * row() writes name, class, CAS number and ID to.
	 */
	private static final String[] TEXT_COLS = { "Name", "Class", "CASRN", "CSID" };
	/**
	 * These start at index 5. row() looks them up by name, so their order here does not matter to
	 * it.
	 */
	private static final String[] RATING_COLS = { "ACS_Safety", "ACS_Health", "ACS_EnvAir", "ACS_EnvWater", "ACS_EnvWaste",
		"GSK_Waste", "GSK_Environ", "GSK_Health", "GSK_Flamm", "GSK_Reactive", "GSK_Lifecycle" };

	/**
	 * Recreated by sheet() before each test, so no test sees rows or values another test set.
	 */
	private DataSheetHolder ds;

	/** Molecule from space-separated elements and (from, to, order) bond triples. */
	static Molecule mol(String elements, int... bonds) {
		Molecule mol = new Molecule();
		String[] el = elements.split(" ");
		// Atoms are 1-based and laid out along a zigzag, x stepping by 1.3 and y alternating
		// between 0 and 0.75. For example, atom 3 sits at (2.6, 0).
		for (int n = 0; n < el.length; n++) mol.addAtom(el[n], 1.3f * n, (n % 2) * 0.75f);
		// Bond arguments are consumed in threes, so a count that is not a multiple of three runs
		// past the array end.
		for (int n = 0; n < bonds.length; n += 3) mol.addBond(bonds[n], bonds[n + 1], bonds[n + 2]);
		return mol;
	}

	/**
	 * Ring 1-2-3-4-5-6 with orders alternating 2 and 1, closed by the bond from 6 to 1. TOLUENE
	 * repeats that ring and adds atom 7 bonded to atom 1.
	 */
	static final Molecule BENZENE = mol("C C C C C C", 1, 2, 2, 2, 3, 1, 3, 4, 2, 4, 5, 1, 5, 6, 2, 6, 1, 1);
	static final Molecule TOLUENE = mol("C C C C C C C", 1, 2, 2, 2, 3, 1, 3, 4, 2, 4, 5, 1, 5, 6, 2, 6, 1, 1, 1, 7, 1);

	/** Adds a row; ratings are pairs of column name and value. */
	private void row(String name, String cls, Molecule mol, String casrn, String csid, Object... ratings) {
		int r = ds.appendRow();
		ds.setMolecule(r, 0, mol);
		ds.setString(r, 1, name);
		ds.setString(r, 2, cls);
		ds.setString(r, 3, casrn);
		ds.setString(r, 4, csid);
		// The varargs alternate column name and Integer value. A value of any other type fails the
		// cast, and rating columns that are not named stay null.
		for (int n = 0; n < ratings.length; n += 2) ds.setInteger(r, ds.findColByName((String)ratings[n]), (Integer)ratings[n + 1]);
	}

	private SolventsData data() {
		// Clearing both static references first means no directory left over from an earlier test
		// stays reachable once the new one is assigned.
		LabSolventsDirectory.main = null;
		Directory.main = null;
		LabSolventsDirectory dir = new LabSolventsDirectory(RuntimeEnvironment.getApplication());
		LabSolventsDirectory.main = dir;
		dir.setScratchSheet(ds);
		// Created without arguments, only after main is set and the test sheet is installed as its
		// scratch sheet.
		return new SolventsData();
	}

	private static List<String> names(SolventsData data) {
		List<String> list = new ArrayList<String>();
		// getSolvent(n) follows the current filtered and sorted list, whereas getSolventDirect(r)
		// in the flag test indexes rows in sheet order.
		for (int n = 0; n < data.numItems(); n++) list.add(data.getSolvent(n).name);
		return list;
	}

	@Before
	public void sheet() {
		ds = new DataSheetHolder();
		// Column type codes: 1 for molecule, 2 for text, 3 for integer.
		ds.appendColumn("Molecule", 1, "");
		for (String c : TEXT_COLS) ds.appendColumn(c, 2, "");
		for (String c : RATING_COLS) ds.appendColumn(c, 3, "");

		// rows out of natural order; the ratings sit on either side of each threshold
		row("Diethyl ether", "Ether", mol("C C O C C", 1, 2, 1, 2, 3, 1, 3, 4, 1, 4, 5, 1), "60-29-7", "3168", "ACS_EnvAir", 8, "GSK_Environ", 4);
		row("Ethanol", "Alcohol", mol("C C O", 1, 2, 1, 2, 3, 1), "64-17-5", "682", "ACS_Safety", 7, "GSK_Flamm", 4, "GSK_Health", 4);
		// No ratings and null identifiers. Its class, Exotic, is not in the ranking list, so it
		// sorts after every ranked class.
		row("Mystery", "Exotic", mol("Si"), null, null);
		row("Toluene", "Aromatic", TOLUENE, "108-88-3", "1108", "GSK_Reactive", 1, "ACS_Health", 8, "ACS_EnvWaste", 7);
		row("Chloroform-d", "NMR", mol("C Cl Cl Cl", 1, 2, 1, 1, 3, 1, 1, 4, 1), "865-49-6", "64643");
		row("Cyclohexane", "Hydrocarbon", mol("C C C C C C", 1, 2, 1, 2, 3, 1, 3, 4, 1, 4, 5, 1, 5, 6, 1, 6, 1, 1), "110-82-7", "7787", "GSK_Waste", 3);
		row("Methanol", "Alcohol", mol("C O", 1, 2, 1), "67-56-1", "864", "ACS_Safety", 8);
		row("Benzene", "Aromatic", BENZENE, "71-43-2", "236", "GSK_Health", 3, "ACS_EnvWater", 8, "GSK_Lifecycle", 1);
		row("Water", "Water", mol("O"), "7732-18-5", "937");
	}

	@Test
	public void hazardFlagsFollowAcsAndGskRatings() {
		// ACS 8 and above, GSK 1 to 3 flag a hazard; 7, 4 and a missing rating (0) do not
		SolventsData data = data();
		// Columns are name, D (danger), H (health) and E (environment), with rows in sheet order.
		// Toluene: GSK_Reactive 1 gives D, ACS_Health 8 gives H, and ACS_EnvWaste 7 gives no E.
		// Benzene's GSK_Lifecycle 1 raises none of the three flags.
		String[][] expect = {
			{ "Diethyl ether", "-", "-", "E" }, { "Ethanol", "-", "-", "-" }, { "Mystery", "-", "-", "-" },
			{ "Toluene", "D", "H", "-" }, { "Chloroform-d", "-", "-", "-" }, { "Cyclohexane", "-", "-", "E" },
			{ "Methanol", "D", "-", "-" }, { "Benzene", "-", "H", "E" }, { "Water", "-", "-", "-" } };
		for (int r = 0; r < expect.length; r++) {
			SolventsData.SolventItem item = data.getSolventDirect(r);
			String[] got = { item.name, item.greenDangerous ? "D" : "-", item.greenHealth ? "H" : "-", item.greenEnviron ? "E" : "-" };
			assertArrayEquals(expect[r], got);
		}
	}

	@Test
	public void naturalOrderIsClassRankThenSize() {
		// Water, Aromatic, Hydrocarbon, Alcohol, Ether ... NMR, then classes not in the list
		assertEquals(Arrays.asList("Water", "Benzene", "Toluene", "Cyclohexane", "Methanol", "Ethanol", "Diethyl ether",
			"Chloroform-d", "Mystery"), names(data()));
	}

	@Test
	public void classAndHazardFiltersKeepOnlyMatchingRows() {
		SolventsData data = data();
		// reset restores every row before the next filters narrow it down, and sortNatural orders
		// whatever is left.
		data.reset();
		data.excludeByClass("Alcohol");
		data.excludeByClass("Aromatic");
		data.sortNatural();
		assertEquals(Arrays.asList("Water", "Cyclohexane", "Diethyl ether", "Chloroform-d", "Mystery"), names(data));

		data.reset();
		// The two classes hold Benzene, Toluene, Methanol and Ethanol. filterByDanger(false) drops
		// Toluene and Methanol, the two with a danger flag.
		data.limitToClasses(new String[]{ "Aromatic", "Alcohol" });
		data.filterByDanger(false);
		data.sortNatural();
		assertEquals(Arrays.asList("Benzene", "Ethanol"), names(data));

		data.reset();
		data.filterByDanger(true);
		data.sortNatural();
		assertEquals(Arrays.asList("Toluene", "Methanol"), names(data));

		data.reset();
		data.filterByHealth(true);
		data.sortNatural();
		assertEquals(Arrays.asList("Benzene", "Toluene"), names(data));

		data.reset();
		data.filterByEnvironment(true);
		data.sortNatural();
		assertEquals(Arrays.asList("Benzene", "Cyclohexane", "Diethyl ether"), names(data));
	}

	@Test
	public void textFilterMatchesNamePartOrWholeCasOrChemSpiderId() {
		SolventsData data = data();
		// Element 0 is the query and the rest are the expected names. "ETH" matches inside names
		// regardless of case. "64-17" (a CAS prefix) and "68" (part of Ethanol's ID 682) match
		// nothing. The trailing comma still gives a one-element array, so the expected list is
		// empty.
		String[][] cases = { { "ETH", "Methanol", "Ethanol", "Diethyl ether" }, { "64-17-5", "Ethanol" }, { "1108", "Toluene" },
			{ "64-17", }, { "68" } };
		for (String[] c : cases) {
			data.reset();
			data.filterByName(c[0]);
			data.sortNatural();
			// The query is passed as the assertion message so a failure names the case that broke.
			assertEquals(c[0], Arrays.asList(c).subList(1, c.length), names(data));
		}
	}

	@Test
	public void similarityOrderPutsTheClosestStructureFirst() {
		// toluene drawn with other atom numbers and the other Kekule form
		Molecule drawn = mol("C C C C C C C", 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 6, 1, 6, 1, 2, 6, 7, 1);
		SolventsData data = data();
		// Only the two closest entries are asserted; the order of the remaining rows is left
		// unchecked.
		data.sortBySimilarity(drawn);
		assertEquals(Arrays.asList("Toluene", "Benzene"), names(data).subList(0, 2));

		data.sortBySimilarity(BENZENE);
		assertEquals(Arrays.asList("Benzene", "Toluene"), names(data).subList(0, 2));

		// o-xylene: both Kekule forms give the same fingerprints (ring bonds count as aromatic)
		Molecule xyl1 = mol("C C C C C C C C", 1, 2, 2, 2, 3, 1, 3, 4, 2, 4, 5, 1, 5, 6, 2, 6, 1, 1, 1, 7, 1, 2, 8, 1);
		// The same ring and the same methyls on atoms 1 and 2, with every ring bond order swapped.
		Molecule xyl2 = mol("C C C C C C C C", 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 6, 1, 6, 1, 2, 1, 7, 1, 2, 8, 1);
		assertEquals(fingerprints(xyl1), fingerprints(xyl2));

		// numbered either way round: propene (like ends, unlike bonds), and a carbon bearing O, C and N
		assertEquals(fingerprints(mol("C C C", 1, 2, 2, 2, 3, 1)), fingerprints(mol("C C C", 1, 2, 1, 2, 3, 2)));
		// The central atom 1 bears O, C and N in both cases, listed under different atom numbers.
		assertEquals(fingerprints(mol("C C N O", 1, 2, 1, 1, 3, 1, 1, 4, 1)), fingerprints(mol("C O C N", 1, 2, 1, 1, 3, 1, 1, 4, 1)));
	}

	private static List<String> fingerprints(Molecule mol) {
		// calculate() is called before the fingerprint lists are read.
		Micrograph mg = new Micrograph(mol);
		mg.calculate();
		List<String> list = new ArrayList<String>();
		String[] fp = mg.getFPListString();
		int[] freq = mg.getFPFreq();
		// Each fingerprint string is paired with the frequency at the same index, and the list is
		// sorted so the comparison ignores the order the library returns them in.
		for (int n = 0; n < fp.length; n++) list.add(fp[n] + "x" + freq[n]);
		java.util.Collections.sort(list);
		return list;
	}
}
