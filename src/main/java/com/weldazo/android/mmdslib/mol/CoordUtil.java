package com.weldazo.android.mmdslib.mol;

import java.util.Arrays;

/** Geometry on molecule coordinates (standard bond length 1.5, Y up). */
public class CoordUtil {
	/** Atoms nearer than this are at the same point. */
	private static final float OVERLAP = 0.2f;

	private static float dist2(Molecule mol, int n, float x, float y) {
		float dx = mol.atomX(n) - x, dy = mol.atomY(n) - y;
		return dx * dx + dy * dy;
	}

	/** The atom nearest the point within 0.2, or 0. */
	public static int atomAtPoint(Molecule mol, float x, float y) {
		int best = 0;
		// Works on squared distances, which avoids a square root per atom: 0.2 squared is 0.04.
		float bestd = OVERLAP * OVERLAP;
		for (int n = 1; n <= mol.numAtoms(); n++) {
			float d = dist2(mol, n, x, y);
			// Because of "<=", the highest-numbered atom wins among atoms at the same distance.
			if (d <= bestd) { best = n; bestd = d; }
		}
		return best;
	}

	/** Angle from the atom to each of the given atoms, in the same order. */
	public static float[] atomBondAngles(Molecule mol, int atom, int[] adj) {
		float[] ang = new float[adj.length];
		for (int i = 0; i < adj.length; i++)
			ang[i] = (float)Math.atan2(mol.atomY(adj[i]) - mol.atomY(atom), mol.atomX(adj[i]) - mol.atomX(atom));
		return ang;
	}

	/** Crowding at a point: the sum of inverse squared distances to the atoms (lower is emptier). */
	public static float congestionPoint(Molecule mol, float x, float y) {
		float score = 0;
		// The 0.001 keeps an exact hit on an atom finite: 1/0.001 = 1000.
		for (int n = 1; n <= mol.numAtoms(); n++) score += 1 / (dist2(mol, n, x, y) + 0.001f);
		return score;
	}

	/** Crowding of the whole molecule: the sum over atom pairs of 1/(d^2+soften) (lower is better). */
	public static float congestionMolecule(Molecule mol, float soften) {
		float score = 0;
		for (int i = 1; i <= mol.numAtoms(); i++)
			for (int j = i + 1; j <= mol.numAtoms(); j++) score += 1 / (dist2(mol, i, mol.atomX(j), mol.atomY(j)) + soften);
		return score;
	}

	/** Flags every atom (0-based) lying within 0.2 of another. */
	public static boolean[] overlappingAtomMask(Molecule mol) {
		boolean[] mask = new boolean[mol.numAtoms()];
		for (int i = 1; i <= mol.numAtoms(); i++)
			for (int j = i + 1; j <= mol.numAtoms(); j++)
				if (dist2(mol, i, mol.atomX(j), mol.atomY(j)) <= OVERLAP * OVERLAP) mask[i - 1] = mask[j - 1] = true;
		return mask;
	}

	/** True if any atom lies within tol of the point. */
	public static boolean overlapsAtom(Molecule mol, float x, float y, float tol) {
		for (int n = 1; n <= mol.numAtoms(); n++) if (dist2(mol, n, x, y) <= tol * tol) return true;
		return false;
	}

	public static void translateMolecule(Molecule mol, float dx, float dy) {
		for (int n = 1; n <= mol.numAtoms(); n++) mol.setAtomPos(n, mol.atomX(n) + dx, mol.atomY(n) + dy);
	}

	/** Rotates counter-clockwise (Y up) by theta radians about (cx,cy). */
	public static void rotateMolecule(Molecule mol, float cx, float cy, float theta) {
		float c = (float)Math.cos(theta), s = (float)Math.sin(theta);
		for (int n = 1; n <= mol.numAtoms(); n++) {
			float dx = mol.atomX(n) - cx, dy = mol.atomY(n) - cy;
			mol.setAtomPos(n, cx + dx * c - dy * s, cy + dx * s + dy * c);
		}
	}

	/** Mirror image, reflected left to right about the middle of the molecule. */
	public static void invertMolecule(Molecule mol) {
		// x becomes min + max - x, so the span stays in place. For example, with min 0 and max 4,
		// x = 1 goes to 3.
		float mx = mol.minX() + mol.maxX();
		for (int n = 1; n <= mol.numAtoms(); n++) mol.setAtomX(n, mx - mol.atomX(n));
	}

	/** True when both draw the same: atoms of the same element at the same places, joined by the same bonds. */
	public static boolean sketchEquivalent(Molecule mol1, Molecule mol2) {
		int na = mol1.numAtoms();
		if (na != mol2.numAtoms() || mol1.numBonds() != mol2.numBonds()) return false;
		int[] map = new int[na + 1];
		for (int n = 1; n <= na; n++) {
			// Each atom is matched to the nearest atom of mol2 within 0.2 of its position.
			map[n] = atomAtPoint(mol2, mol1.atomX(n), mol1.atomY(n));
			if (map[n] == 0 || !mol1.atomElement(n).equals(mol2.atomElement(map[n]))) return false;
		}
		for (int n = 1; n <= mol1.numBonds(); n++) {
			int f = map[mol1.bondFrom(n)], t = map[mol1.bondTo(n)];
			int b = mol2.findBond(f, t);
			if (b == 0 || mol1.bondOrder(n) != mol2.bondOrder(b) || mol1.bondType(n) != mol2.bondType(b)) return false;
			// Typed bonds (nonzero type) must also run in the same direction.
			if (mol1.bondType(n) != 0 && mol2.bondFrom(b) != f) return false;
		}
		return true;
	}

	/** Scales the coordinates so that the median bond length is 1.5 (left alone when no bond has length or it is already within 0.01). */
	public static void normaliseBondDistances(Molecule mol) {
		float[] len = new float[mol.numBonds()];
		int count = 0;
		for (int n = 1; n <= mol.numBonds(); n++) {
			int f = mol.bondFrom(n), t = mol.bondTo(n);
			float dz = mol.atomZ(f) - mol.atomZ(t);
			// Z is included, so bond lengths are measured in 3D.
			float d = (float)Math.sqrt(dist2(mol, f, mol.atomX(t), mol.atomY(t)) + dz * dz);
			// Bonds of zero length give no scale and are skipped.
			if (d > 0.001f) len[count++] = d;
		}
		if (count == 0) return;
		Arrays.sort(len, 0, count);
		// With an even count this takes the upper middle value: lengths 1, 2, 3, 4 give 3, so the
		// scale is 0.5.
		float median = len[count / 2];
		if (Math.abs(median - 1.5f) < 0.01f) return;
		float scale = 1.5f / median;
		for (int n = 1; n <= mol.numAtoms(); n++) {
			mol.setAtomPos(n, mol.atomX(n) * scale, mol.atomY(n) * scale);
			mol.setAtomZ(n, mol.atomZ(n) * scale);
		}
	}
}
