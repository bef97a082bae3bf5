package com.weldazo.android.mmdslib.mol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/** Static helpers on molecules: bonds, subgraphs, sides, abbreviations, selections, formula and weight. */
public class MolUtil {

	/** Standard atomic weights by atomic number (mass number of the longest-lived isotope for unstable elements). */
	private static final double[] WEIGHTS = {0,
		1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007, 15.999, 18.998, 20.180,
		22.990, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948, 39.098, 40.078,
		44.956, 47.867, 50.942, 51.996, 54.938, 55.845, 58.933, 58.693, 63.546, 65.38,
		69.723, 72.630, 74.922, 78.971, 79.904, 83.798, 85.468, 87.62, 88.906, 91.224,
		92.906, 95.95, 98, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71,
		121.76, 127.60, 126.90, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24,
		145, 150.36, 151.96, 157.25, 158.93, 162.50, 164.93, 167.26, 168.93, 173.05,
		174.97, 178.49, 180.95, 183.84, 186.21, 190.23, 192.22, 195.08, 196.97, 200.59,
		204.38, 207.2, 208.98, 209, 210, 222, 223, 226, 227, 232.04,
		231.04, 238.03, 237, 244, 243, 247, 247, 251, 252, 257,
		258, 259, 266};

	public static boolean isBlank(Molecule mol) { return mol == null || mol.numAtoms() == 0; }
	public static boolean notBlank(Molecule mol) { return mol != null && mol.numAtoms() > 0; }

	public static int addBond(Molecule mol, int a1, int a2, int order) { return addBond(mol, a1, a2, order, 0); }

	/** Adds a bond, or updates the one already joining the atoms (then running a1 to a2); returns it, or 0 if a1 == a2. */
	public static int addBond(Molecule mol, int a1, int a2, int order, int type) {
		if (a1 == a2) return 0;
		int b = mol.findBond(a1, a2);
		if (b == 0) return mol.addBond(a1, a2, order, type);
		// An existing bond is turned to run a1 to a2; sketchEquivalent shows that this direction
		// matters for typed bonds.
		mol.setBondFromTo(b, a1, a2);
		mol.setBondOrder(b, order);
		mol.setBondType(b, type);
		return b;
	}

	/** Sets the element, dropping any inline abbreviation the atom held. */
	public static void setAtomElement(Molecule mol, int atom, String el) {
		mol.setAtomElement(atom, el);
		String[] extra = mol.atomExtra(atom);
		if (extra == null) return;
		ArrayList<String> keep = new ArrayList<String>();
		// Extras starting with "a" hold inline abbreviations; all other extras are kept.
		for (String s : extra) if (!s.startsWith("a")) keep.add(s);
		mol.setAtomExtra(atom, keep.size() == 0 ? null : keep.toArray(new String[keep.size()]));
	}

	public static float[] arrayAtomX(Molecule mol) {
		float[] v = new float[mol.numAtoms()];
		for (int n = 0; n < v.length; n++) v[n] = mol.atomX(n + 1);
		return v;
	}

	public static float[] arrayAtomY(Molecule mol) {
		float[] v = new float[mol.numAtoms()];
		for (int n = 0; n < v.length; n++) v[n] = mol.atomY(n + 1);
		return v;
	}

	// ---- subgraphs and groups ----

	/** The masked atoms (in order) and the bonds among them. */
	public static Molecule subgraph(Molecule mol, boolean[] mask) {
		Molecule sub = mol.clone();
		// Deleting from the highest index down keeps the lower indices, not yet visited, valid.
		for (int n = mol.numAtoms(); n >= 1; n--) if (!mask[n - 1]) sub.deleteAtomAndBonds(n);
		return sub;
	}

	/** As subgraph, plus an "X" atom (a template guide) for each outside atom bonded to the masked atoms. */
	public static Molecule subgraphWithAttachments(Molecule mol, boolean[] mask) {
		Molecule sub = mol.clone();
		boolean[] keep = mask.clone();
		// keep starts as the mask and gains each outside neighbour, which becomes a bare "X" with
		// every atom property reset.
		for (int n = 1; n <= mol.numAtoms(); n++) if (!mask[n - 1]) for (int a : mol.atomAdjList(n)) if (mask[a - 1]) {
			keep[n - 1] = true;
			sub.setAtomElement(n, "X");
			sub.setAtomCharge(n, 0);
			sub.setAtomUnpaired(n, 0);
			sub.setAtomIsotope(n, 0);
			sub.setAtomMapNum(n, 0);
			sub.setAtomHExplicit(n, -1);
			sub.setAtomExtra(n, null);
			sub.setAtomTransient(n, null);
		}
		// Drops bonds between two outside atoms, including bonds between two "X" atoms. Going down
		// keeps the bond numbers of sub equal to those of mol.
		for (int b = mol.numBonds(); b >= 1; b--)
			if (!mask[mol.bondFrom(b) - 1] && !mask[mol.bondTo(b) - 1]) sub.deleteBond(b);
		for (int n = mol.numAtoms(); n >= 1; n--) if (!keep[n - 1]) sub.deleteAtomAndBonds(n);
		return sub;
	}

	/** Removes bonds from an atom to itself and repeats of an earlier bond between the same atoms. */
	public static void removeDuplicateBonds(Molecule mol) {
		for (int b = mol.numBonds(); b >= 1; b--) {
			// A bond is a repeat when findBond returns another index for its pair of atoms.
			if (mol.bondFrom(b) == mol.bondTo(b) || mol.findBond(mol.bondFrom(b), mol.bondTo(b)) != b) mol.deleteBond(b);
		}
	}

	/** Atoms of each connected component, in component order. */
	public static int[][] componentList(Molecule mol) {
		ArrayList<ArrayList<Integer>> groups = new ArrayList<ArrayList<Integer>>();
		for (int n = 1; n <= mol.numAtoms(); n++) {
			// Component numbers start at 1, and the list grows to the highest number seen.
			int c = mol.atomConnComp(n);
			while (groups.size() < c) groups.add(new ArrayList<Integer>());
			groups.get(c - 1).add(n);
		}
		int[][] list = new int[groups.size()][];
		for (int i = 0; i < list.length; i++) list[i] = toInts(groups.get(i));
		return list;
	}

	private static int[] toInts(ArrayList<Integer> list) {
		int[] v = new int[list.size()];
		for (int i = 0; i < v.length; i++) v[i] = list.get(i);
		return v;
	}

	/** Atoms reached from start without passing through the blocked atom or across the blocked bond (ascending). */
	private static int[] reach(Molecule mol, int start, int blockAtom, int blockBond) {
		boolean[] seen = new boolean[mol.numAtoms()];
		ArrayList<Integer> queue = new ArrayList<Integer>();
		// Breadth-first search. A blockAtom or blockBond of 0 blocks nothing, since atoms and
		// bonds count from 1.
		seen[start - 1] = true;
		queue.add(start);
		for (int i = 0; i < queue.size(); i++) {
			int a = queue.get(i);
			int[] adj = mol.atomAdjList(a), adjb = mol.atomAdjBonds(a);
			for (int j = 0; j < adj.length; j++) {
				if (seen[adj[j] - 1] || adj[j] == blockAtom || adjb[j] == blockBond) continue;
				seen[adj[j] - 1] = true;
				queue.add(adj[j]);
			}
		}
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int n = 1; n <= seen.length; n++) if (seen[n - 1]) list.add(n);
		return toInts(list);
	}

	private static int[][] distinct(ArrayList<int[]> sides) {
		ArrayList<int[]> list = new ArrayList<int[]>();
		for (int[] s : sides) {
			boolean dup = false;
			for (int[] t : list) if (Arrays.equals(s, t)) dup = true;
			if (!dup) list.add(s);
		}
		return list.toArray(new int[list.size()][]);
	}

	/** For each neighbour of the atom, the atoms on its side (the atom itself excluded); ring neighbours share one side. */
	public static int[][] getAtomSides(Molecule mol, int atom) {
		ArrayList<int[]> sides = new ArrayList<int[]>();
		// Neighbours in one ring reach the same atoms around the ring, so their sides are equal
		// and merge.
		for (int a : mol.atomAdjList(atom)) sides.add(reach(mol, a, atom, 0));
		return distinct(sides);
	}

	/** The atoms on each side of the bond, each side holding its end atom; one side for a ring bond. */
	public static int[][] getBondSides(Molecule mol, int bond) {
		ArrayList<int[]> sides = new ArrayList<int[]>();
		// Across a ring bond both ends still reach each other, so the two equal sides merge into
		// one.
		sides.add(reach(mol, mol.bondFrom(bond), 0, bond));
		sides.add(reach(mol, mol.bondTo(bond), 0, bond));
		return distinct(sides);
	}

	/** Weight per atom (0-based): each neighbour of the atom weighs the number of atoms on its side, others 1. */
	public static float[] calculateWalkWeight(Molecule mol, int atom) {
		float[] w = new float[mol.numAtoms()];
		Arrays.fill(w, 1);
		// Example: for atom 2 of a chain 1-2-3-4, neighbour 1 weighs 1 and neighbour 3 weighs 2
		// (atoms 3 and 4).
		for (int a : mol.atomAdjList(atom)) w[a - 1] = reach(mol, a, atom, 0).length;
		return w;
	}

	// ---- inline abbreviations: an atom extra "a" + native text of the fragment, whose atom 1 ("*") is the attachment ----

	public static boolean hasAbbrev(Molecule mol, int atom) {
		String[] extra = mol.atomExtra(atom);
		if (extra != null) for (String s : extra) if (s.startsWith("a")) return true;
		return false;
	}

	/** The abbreviated fragment (atom 1 stands for the rest of the molecule), or null. */
	public static Molecule getAbbrev(Molecule mol, int atom) {
		String[] extra = mol.atomExtra(atom);
		if (extra != null) for (String s : extra) if (s.startsWith("a")) return Molecule.fromString(s.substring(1));
		return null;
	}

	/**
	 * Replaces each abbreviated atom by its fragment: the fragment atom bonded to the attachment takes the atom's
	 * place and bonds; with align, the fragment is also turned so that it points away from the first neighbour.
	 */
	public static void expandAbbrevs(Molecule mol, boolean align) {
		// Goes from the highest atom down. Appended atoms go past the end, and deleting n shifts
		// only higher atoms, so the atoms still to visit keep their numbers.
		for (int n = mol.numAtoms(); n >= 1; n--) if (hasAbbrev(mol, n)) {
			Molecule frag = getAbbrev(mol, n);
			// A fragment with no attachment bond leaves the atom in place, only dropping the
			// abbreviation.
			if (frag == null || frag.numAtoms() < 2 || frag.atomAdjCount(1) == 0) {
				setAtomElement(mol, n, mol.atomElement(n));
				continue;
			}
			// The first neighbour of "*" becomes the joining atom and is moved onto the
			// abbreviated atom's place.
			int f1 = frag.atomAdjList(1)[0];
			float x = mol.atomX(n), y = mol.atomY(n);
			CoordUtil.translateMolecule(frag, x - frag.atomX(f1), y - frag.atomY(f1));
			int[] adj = mol.atomAdjList(n);
			if (align && adj.length > 0) {
				// Rotates about the joining atom so that "*" points at the first neighbour, which
				// turns the rest of the fragment away from it.
				double want = Math.atan2(mol.atomY(adj[0]) - y, mol.atomX(adj[0]) - x);
				double have = Math.atan2(frag.atomY(1) - y, frag.atomX(1) - x);
				CoordUtil.rotateMolecule(frag, x, y, (float)(want - have));
			}
			// After the append, fragment atom i is molecule atom base + i.
			int base = mol.numAtoms();
			mol.append(frag);
			for (int b : mol.atomAdjBonds(n)) {
				if (mol.bondFrom(b) == n) mol.setBondFrom(b, base + f1);
				else mol.setBondTo(b, base + f1);
			}
			// base + 1 is the "*" and lies above n, so it goes first; deleting n first would shift
			// it down by one.
			mol.deleteAtomAndBonds(base + 1);
			mol.deleteAtomAndBonds(n);
		}
	}

	// ---- selections (masks are 0-based, results are new arrays) ----

	/** Adds the neighbours of the selected atoms. */
	public static boolean[] selectionGrow(Molecule mol, boolean[] mask) {
		boolean[] r = mask.clone();
		for (int n = 1; n <= mol.numAtoms(); n++) if (mask[n - 1]) for (int a : mol.atomAdjList(n)) r[a - 1] = true;
		return r;
	}

	/** Drops the selected atoms that border an unselected one. */
	public static boolean[] selectionShrink(Molecule mol, boolean[] mask) {
		boolean[] r = mask.clone();
		for (int n = 1; n <= mol.numAtoms(); n++) if (mask[n - 1]) for (int a : mol.atomAdjList(n)) if (!mask[a - 1]) r[n - 1] = false;
		return r;
	}

	/** Extends the selection along chains of atoms that are in no ring, stopping where the chains meet rings. */
	public static boolean[] selectionExtendChain(Molecule mol, boolean[] mask) {
		boolean[] r = mask.clone();
		ArrayList<Integer> queue = new ArrayList<Integer>();
		for (int n = 1; n <= mol.numAtoms(); n++) if (mask[n - 1]) queue.add(n);
		for (int i = 0; i < queue.size(); i++) for (int a : mol.atomAdjList(queue.get(i))) {
			if (r[a - 1] || mol.atomRingBlock(a) > 0) continue;
			r[a - 1] = true;
			queue.add(a);
		}
		return r;
	}

	/** Adds the smallest ring (3 to 8 atoms) that shares an atom with the selection and is not wholly selected. */
	public static boolean[] selectionExtendSmRing(Molecule mol, boolean[] mask) {
		boolean[] r = mask.clone();
		// Sizes go in ascending order and the method returns on the first hit, so only one ring is
		// added.
		for (int size = 3; size <= 8; size++) for (int[] ring : mol.findRingsOfSize(size)) {
			boolean any = false, all = true;
			for (int a : ring) {
				any |= mask[a - 1];
				all &= mask[a - 1];
			}
			if (!any || all) continue;
			for (int a : ring) r[a - 1] = true;
			return r;
		}
		return r;
	}

	/** Adds every atom of the ring blocks that hold selected atoms. */
	public static boolean[] selectionExtendRingBlk(Molecule mol, boolean[] mask) {
		boolean[] r = mask.clone();
		boolean[] blk = new boolean[mol.numAtoms() + 1];
		for (int n = 1; n <= mol.numAtoms(); n++) if (mask[n - 1]) blk[mol.atomRingBlock(n)] = true;
		for (int n = 1; n <= mol.numAtoms(); n++) if (mol.atomRingBlock(n) > 0 && blk[mol.atomRingBlock(n)]) r[n - 1] = true;
		return r;
	}

	// ---- formula, weight, MDL preparation ----

	/** Element counts, hydrogens included; deuterium and tritium (H isotopes 2 and 3) count as D and T. */
	private static TreeMap<String, Integer> elementCounts(Molecule mol) {
		// Works on a copy, so expanding abbreviations leaves the caller's molecule unchanged.
		mol = mol.clone();
		expandAbbrevs(mol, false);
		TreeMap<String, Integer> count = new TreeMap<String, Integer>();
		for (int n = 1; n <= mol.numAtoms(); n++) {
			int z = mol.atomicNumber(n);
			if (z == 0) continue;
			String el = mol.atomElement(n);
			if (z == 1 && mol.atomIsotope(n) == 2) el = "D";
			else if (z == 1 && mol.atomIsotope(n) == 3) el = "T";
			Integer c = count.get(el);
			count.put(el, (c == null ? 0 : c) + 1);
			int h = mol.atomHydrogens(n);
			// Hydrogen counts from atomHydrogens always count as H, never as D or T.
			if (h > 0) count.put("H", (count.containsKey("H") ? count.get("H") : 0) + h);
		}
		return count;
	}

	/**
	 * Molecular formula in Hill order (C, then H, D, T, then the rest alphabetically; all alphabetical without carbon).
	 * With markup, counts are subscripts written in braces, e.g. "C{6}H{6}"; without, plain text "C6H6".
	 */
	public static String molecularFormula(Molecule mol, boolean markup) {
		TreeMap<String, Integer> count = elementCounts(mol);
		ArrayList<String> order = new ArrayList<String>();
		// TreeMap keys come sorted, so only C, H, D and T need placing first. Without carbon,
		// water gives "H2O".
		if (count.containsKey("C")) for (String el : new String[]{"C", "H", "D", "T"}) if (count.containsKey(el)) order.add(el);
		for (String el : count.keySet()) if (!order.contains(el)) order.add(el);
		StringBuilder sb = new StringBuilder();
		for (String el : order) {
			int c = count.get(el);
			sb.append(el);
			if (c > 1) sb.append(markup ? "{" + c + "}" : String.valueOf(c));
		}
		return sb.toString();
	}

	/** Molecular weight from standard atomic weights (an isotope counts as its mass number, D and T as their masses). */
	public static double molecularWeight(Molecule mol) {
		mol = mol.clone();
		expandAbbrevs(mol, false);
		double mw = 0;
		for (int n = 1; n <= mol.numAtoms(); n++) {
			int z = mol.atomicNumber(n), iso = mol.atomIsotope(n);
			if (z == 0) continue;
			if (z == 1 && iso == 2) mw += 2.0141;
			else if (z == 1 && iso == 3) mw += 3.0160;
			else mw += iso > 0 ? iso : WEIGHTS[z];
			// Example: methane is 12.011 + 4 × 1.008 = 16.043.
			mw += mol.atomHydrogens(n) * WEIGHTS[1];
		}
		return mw;
	}

	/** A copy whose bond orders fit MDL (0 becomes 1, above 3 becomes 3), same numbering; null if none needs it. */
	public static Molecule reduceBondTypes(Molecule mol) {
		Molecule r = null;
		for (int b = 1; b <= mol.numBonds(); b++) {
			int o = mol.bondOrder(b);
			if (o >= 1 && o <= 3) continue;
			// The copy is made only at the first bond that needs a change, so an untouched
			// molecule gives null.
			if (r == null) r = mol.clone();
			r.setBondOrder(b, o < 1 ? 1 : 3);
		}
		return r;
	}
}
