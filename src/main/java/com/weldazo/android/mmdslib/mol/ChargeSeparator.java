package com.weldazo.android.mmdslib.mol;

/**
 * Turns zero-order (dative) bonds between a metal and a non-metal into charge-separated single bonds,
 * the donor +1 and the metal -1, as MDL files can hold them; atom and bond numbering is kept.
 */
public class ChargeSeparator {
	/**
	 * Padded with spaces, so looking up " C " cannot match inside " Cl ".
	 */
	private static final String NONMETALS = " H He B C N O F Ne Si P S Cl Ar As Se Br Kr Te I Xe At Rn ";

	private Molecule mol;

	public ChargeSeparator(Molecule mol) {
		// Works on a copy, so the caller's molecule is never changed.
		this.mol = mol.clone();
	}

	public static boolean anyZeroBonds(Molecule mol) {
		for (int n = 1; n <= mol.numBonds(); n++) if (mol.bondOrder(n) == 0) return true;
		return false;
	}

	private boolean isMetal(int atom) {
		return mol.atomicNumber(atom) > 0 && !NONMETALS.contains(" " + mol.atomElement(atom) + " ");
	}

	public void process() {
		for (int n = 1; n <= mol.numBonds(); n++) if (mol.bondOrder(n) == 0) {
			int a1 = mol.bondFrom(n), a2 = mol.bondTo(n);
			boolean m1 = isMetal(a1), m2 = isMetal(a2);
			// An atom with atomic number 0 is not a metal, so it needs this separate check to keep
			// it out of metal and donor pairs.
			if (m1 == m2 || mol.atomicNumber(a1) == 0 || mol.atomicNumber(a2) == 0) continue;
			int metal = m1 ? a1 : a2, donor = m1 ? a2 : a1;
			mol.setBondOrder(n, 1);
			mol.setAtomCharge(donor, mol.atomCharge(donor) + 1);
			mol.setAtomCharge(metal, mol.atomCharge(metal) - 1);
		}
	}

	/** The separated copy (the input molecule is not changed). */
	public Molecule getResult() {
		return mol;
	}
}
