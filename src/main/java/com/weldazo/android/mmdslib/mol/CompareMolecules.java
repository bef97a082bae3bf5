/*
 * Orders two molecules and records which kind of property first made them differ. compare() checks
 * atom counts, then bond counts, then the atoms pair by pair, then the bonds either by index or by
 * order-independent matching, and returns the first non-zero result. compareAtoms and compareBonds
 * test fields in a fixed priority and set diffType before each stage, so an early return leaves
 * the code of the stage that differed. differenceType() reads that shared field afterwards, so it
 * only means something once compare() has run. The options decide whether coordinates, bond
 * listing order and extra text fields count, and they are passed on to nested comparisons of atom
 * abbreviations.
 */
package com.weldazo.android.mmdslib.mol;

import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

public class CompareMolecules {

    /**
     * Codes reported by differenceType(): the 100s are atom-level differences and the 200s are
     * bond-level ones. NONE is set only when compare() finds the molecules equal, and OTHER is
     * both the starting value and the value left between stages.
     */
    public static final int DIFFTYPE_NONE = 0;
    public static final int DIFFTYPE_OTHER = 1;
    public static final int DIFFTYPE_ATOMCOUNT = 100;
    public static final int DIFFTYPE_ATOMCOORD = 101;
    public static final int DIFFTYPE_ATOMPROP = 102;
    public static final int DIFFTYPE_ATOMEXTRA = 103;
    public static final int DIFFTYPE_ATOMABBREV = 104;
    public static final int DIFFTYPE_BONDCOUNT = 200;
    public static final int DIFFTYPE_BONDFROM = 201;
    public static final int DIFFTYPE_BONDTO = 202;
    public static final int DIFFTYPE_BONDORDER = 203;
    public static final int DIFFTYPE_BONDTYPE = 204;
    public static final int DIFFTYPE_BONDEXTRA = 205;

    /**
     * coordinates gates the x/y check in compareAtoms, bondSequence chooses index-by-index bond
     * comparison over order-independent matching, and extraFields gates the extra and transient
     * string arrays of atoms and bonds.
     */
    public static final class CompareOptions {
        // default options
        public boolean coordinates = true;
        public boolean bondSequence = true;
        public boolean extraFields = true;
    }

    /**
     * Rewritten as the comparison proceeds, so it holds the stage reached when a result was
     * decided.
     */
    private int diffType = DIFFTYPE_OTHER;

    private Molecule mol1;
    private Molecule mol2;

    private CompareOptions opt;

    /**
     * Uses a fresh CompareOptions, so coordinates, bond order and extra fields all take part.
     */
    public CompareMolecules(final Molecule mol1,final Molecule mol2) {
        this.mol1 = mol1;
        this.mol2 = mol2;
        this.opt = new CompareOptions();
    }

    /**
     * This same options object is handed to the nested comparisons of atom abbreviations.
     */
    public CompareMolecules(final Molecule mol1, final Molecule mol2, final CompareOptions opt) {
        this.mol1 = mol1;
        this.mol2 = mol2;
        this.opt = opt;
    }

    /**
     * The sign alone carries meaning, because String compareTo results from extra fields are
     * passed through unchanged. A null molecule is replaced by an empty one stored back into the
     * field, so a null compares like an empty molecule.
     */
    public int compare() {
        int result = 0;

        if (mol1 == null) {
            mol1 = new Molecule();
        }

        if (mol2 == null) {
            mol2 = new Molecule();
        }

        // Both counts come from mol1, and the loops below run only after the counts match, so they
        // hold for mol2 too.
        final int na = mol1.numAtoms();
        final int nb = mol1.numBonds();

        // An empty mol2 sorts before any non-empty mol1 and equals an empty mol1. diffType stays
        // at its initial value in this branch, except that two empty molecules differ in nothing.
        if (mol2.numAtoms() == 0) {
            // Bonds are not looked at here, so two atomless molecules compare equal whatever their
            // bond lists hold.
            result = (na == 0) ? 0 : 1;
            if (na == 0) diffType = DIFFTYPE_NONE;
        }
        else if (na < mol2.numAtoms()) {
            diffType = DIFFTYPE_ATOMCOUNT;
            result = -1;
        }
        else if (na > mol2.numAtoms()) {
            diffType = DIFFTYPE_ATOMCOUNT;
            result = 1;
        }
        else if (nb < mol2.numBonds()) {
            diffType = DIFFTYPE_BONDCOUNT;
            result = -1;
        }
        else if (nb > mol2.numBonds()) {
            diffType = DIFFTYPE_BONDCOUNT;
            result = 1;
        }
        else {
            // compare atoms
            int i;
            // Atom indices are 1-based, and the first differing pair decides; compareAtoms has
            // already set diffType for it.
            for (i = 1 ; i <= na ; i++) {
                result = compareAtoms(i,i);
                if (result != 0) {
                    return result;
                }
            }
            // if atoms are identical, compare bonds
            if (opt.bondSequence) {
                // Pairing bonds by index means the same bonds listed in a different order count as
                // a difference.
                for (i = 1 ; i <= nb ; i++) {
                    result = compareBonds(i,i);
                    if (result != 0) {
                        return result;
                    }
                }
            }
            else {
                // match each bond against any not yet matched bond of the other molecule
                final boolean[] mask2 = Vec.booleanArray(false,nb);
                for (i = 1 ; i <= nb ; i++) {
                    // When bond i is tried, i - 1 mol2 bonds are claimed and the counts are equal,
                    // so at least one is free and firstTest is set before use. For example, with
                    // nb = 3 and two matches made, one bond remains.
                    int firstTest = 0;
                    boolean matched = false;
                    for (int j = 1 ; j <= nb ; j++) {
                        if (!mask2[j - 1]) {
                            if (firstTest == 0) {
                                firstTest = j;
                            }
                            if (compareBonds(i,j) == 0) {
                                mask2[j - 1] = true;
                                matched = true;
                                break;
                            }
                        }
                    }
                    if (!matched) {
                        // No free bond was equal, so this repeated call returns a non-zero result
                        // against a fixed choice. It also resets diffType, which the inner loop
                        // left set for whichever bond it tried last.
                        return compareBonds(i,firstTest);
                    }
                }
            }

            // if we got down here, then we are identical
            diffType = DIFFTYPE_NONE;
        }

        return result;
    }

    /**
     * Returns DIFFTYPE_OTHER if compare() has not run yet.
     */
    public int differenceType() {
        return diffType;
    }

    private int compareAtoms(final int a1, final int a2) {
        // On an element mismatch diffType is left untouched, which in a fresh comparison is
        // DIFFTYPE_OTHER, since every equal atom finishes with that value.
        int result = mol1.atomElement(a1).compareTo(mol2.atomElement(a2));

        if (result == 0) {
            // check coordinates
            if (opt.coordinates) {
                diffType = DIFFTYPE_ATOMCOORD;
                // Only x and y are read, each scaled by 10000 and converted with Util.iround, so
                // float differences lost in that conversion do not count; x decides before y.
                final int x1 = Util.iround(10000f*mol1.atomX(a1));
                final int x2 = Util.iround(10000f*mol2.atomX(a2));
                final int y1 = Util.iround(10000f*mol1.atomY(a1));
                final int y2 = Util.iround(10000f*mol2.atomY(a2));
                if (x1 < x2) {
                    return -1;
                }
                if (x1 > x2) {
                    return 1;
                }
                if (y1 < y2) {
                    return -1;
                }
                if (y1 > y2) {
                    return 1;
                }
                diffType = DIFFTYPE_OTHER;
            }

            // Scalar properties are checked in fixed priority (charge, unpaired electrons,
            // explicit hydrogens, isotope, map number) and the first difference decides.
            diffType = DIFFTYPE_ATOMPROP;
            if (mol1.atomCharge(a1) < mol2.atomCharge(a2)) {
                result = -1;
            }
            else if (mol1.atomCharge(a1) > mol2.atomCharge(a2)) {
                result = 1;
            }
            else if (mol1.atomUnpaired(a1) < mol2.atomUnpaired(a2)) {
                result = -1;
            }
            else if (mol1.atomUnpaired(a1) > mol2.atomUnpaired(a2)) {
                result = 1;
            }
            else if (mol1.atomHExplicit(a1) < mol2.atomHExplicit(a2)) {
                result = -1;
            }
            else if (mol1.atomHExplicit(a1) > mol2.atomHExplicit(a2)) {
                result = 1;
            }
            else if (mol1.atomIsotope(a1) < mol2.atomIsotope(a2)) {
                result = -1;
            }
            else if (mol1.atomIsotope(a1) > mol2.atomIsotope(a2)) {
                result = 1;
            }
            else if (mol1.atomMapNum(a1) < mol2.atomMapNum(a2)) {
                result = -1;
            }
            else if (mol1.atomMapNum(a1) > mol2.atomMapNum(a2)) {
                result = 1;
            }
            else {
                diffType = DIFFTYPE_OTHER;
                
                boolean foundAbbrev = false;

                if (opt.extraFields) {
                    diffType = DIFFTYPE_ATOMEXTRA;
                    String[] tx1 = mol1.atomExtra(a1);
                    String[] tx2 = mol2.atomExtra(a2);
                    int i;
                    // Entries starting with "a" are removed from both arrays and flag an
                    // abbreviation, which is compared separately below. Walking backwards keeps
                    // the indices of unvisited entries valid after each removal.
                    for (i = Vec.length(tx1) - 1 ; i >= 0 ; i--) {
                        if (tx1[i].startsWith("a")) {
                            tx1 = Vec.remove(tx1,i);
                            foundAbbrev = true;
                        }
                    }
                    for (i = Vec.length(tx2) - 1 ; i >= 0 ; i--) {
                        if (tx2[i].startsWith("a")) {
                            tx2 = Vec.remove(tx2,i);
                            foundAbbrev = true;
                        }
                    }
                    // The array with fewer entries sorts first; only equal lengths fall through to
                    // a pairwise String compareTo in order.
                    final int sz1 = (tx1 == null) ? 0 : tx1.length;
                    final int sz2 = (tx2 == null) ? 0 : tx2.length;
                    if (sz1 < sz2) {
                        return -1;
                    }
                    if (sz1 > sz2) {
                        return 1;
                    }
                    for (i = 0 ; i < sz1 ; i++) {
                        result = tx1[i].compareTo(tx2[i]);
                        if (result != 0) {
                            return result;
                        }
                    }

                    // check extra fields : transient data
                    tx1 = mol1.atomTransient(a1);
                    // Transient strings are compared the same way, by length and then entry by
                    // entry, but without removing any entries.
                    tx2 = mol2.atomTransient(a2);
                    final int sz1t = (tx1 == null) ? 0 : tx1.length;
                    final int sz2t = (tx2 == null) ? 0 : tx2.length;
                    if (sz1t < sz2t) {
                        return -1;
                    }
                    if (sz1t > sz2t) {
                        return 1;
                    }
                    for (i = 0 ; i < sz1t ; i++) {
                        result = tx1[i].compareTo(tx2[i]);
                        if (result != 0) {
                            return result;
                        }
                    }

                    diffType = DIFFTYPE_OTHER;
                }
                else {
                    // Without extra-field checking, abbreviation presence is asked for directly on
                    // both atoms.
                    foundAbbrev = MolUtil.hasAbbrev(mol1,a1) || MolUtil.hasAbbrev(mol2,a2);
                }

                if (foundAbbrev) {
                    diffType = DIFFTYPE_ATOMABBREV;
                    // An atom without an abbreviation sorts before one that has it.
                    if (! MolUtil.hasAbbrev(mol1,a1)) {
                        return -1;
                    }
                    if (! MolUtil.hasAbbrev(mol2,a2)) {
                        return 1;
                    }
                    // Both atoms have one, so the abbreviation molecules are compared recursively
                    // with the same options. The inner diffType is not copied, so the outer result
                    // reports DIFFTYPE_ATOMABBREV.
                    result = new CompareMolecules(MolUtil.getAbbrev(mol1,a1),MolUtil.getAbbrev(mol2,a2),opt).compare();
                    if (result != 0) {
                        return result;
                    }
                    diffType = DIFFTYPE_OTHER;
                }

                // An equal atom returns 0 with diffType at DIFFTYPE_OTHER, which is the state
                // compare() expects between atoms.
                result = 0;
            }

        }

        return result;
    }

    /**
     * Orders two bonds by from atom, to atom, bond order, bond type, then extra and transient
     * strings, setting diffType before each test. Endpoints are compared as stored, so the same
     * bond listed with its ends swapped differs.
     */
    private int compareBonds(final int b1, final int b2) {
        int result;
        diffType = DIFFTYPE_BONDFROM;
        if (mol1.bondFrom(b1) < mol2.bondFrom(b2)) {
            result = -1;
        }
        else if (mol1.bondFrom(b1) > mol2.bondFrom(b2)) {
            result = 1;
        }
        else {
            diffType = DIFFTYPE_BONDTO;
            if (mol1.bondTo(b1) < mol2.bondTo(b2)) {
                result = -1;
            }
            else if (mol1.bondTo(b1) > mol2.bondTo(b2)) {
                result = 1;
            }
            else {
                diffType = DIFFTYPE_BONDORDER;
                if (mol1.bondOrder(b1) < mol2.bondOrder(b2)) {
                    result = -1;
                }
                else if (mol1.bondOrder(b1) > mol2.bondOrder(b2)) {
                    result = 1;
                }
                else {
                    diffType = DIFFTYPE_BONDTYPE;
                    if (mol1.bondType(b1) < mol2.bondType(b2)) {
                        result = -1;
                    }
                    else if (mol1.bondType(b1) > mol2.bondType(b2)) {
                        result = 1;
                    }
                    else {
                        diffType = DIFFTYPE_OTHER;
                        if (opt.extraFields) {
                            diffType = DIFFTYPE_BONDEXTRA;
                            String[] tx1 = mol1.bondExtra(b1);
                            String[] tx2 = mol2.bondExtra(b2);
                            // Bond extras are compared like atom extras, first by length and then
                            // by entry, but no "a" entries are removed.
                            final int sz1 = (tx1 == null) ? 0 : tx1.length;
                            final int sz2 = (tx2 == null) ? 0 : tx2.length;
                            if (sz1 < sz2) {
                                return -1;
                            }
                            if (sz1 > sz2) {
                                return 1;
                            }
                            for (int i = 0 ; i < sz1 ; i++) {
                                result = tx1[i].compareTo(tx2[i]);
                                if (result != 0) {
                                    return result;
                                }
                            }

                            // check extra fields : transient data
                            tx1 = mol1.bondTransient(b1);
                            // Transient bond data follows the same length-then-entries rule, and
                            // only if all of it is equal does diffType fall back to
                            // DIFFTYPE_OTHER.
                            tx2 = mol2.bondTransient(b2);
                            final int sz1t = (tx1 == null) ? 0 : tx1.length;
                            final int sz2t = (tx2 == null) ? 0 : tx2.length;
                            if (sz1t < sz2t) {
                                return -1;
                            }
                            if (sz1t > sz2t) {
                                return 1;
                            }
                            for (int i = 0 ; i < sz1t ; i++) {
                                result = tx1[i].compareTo(tx2[i]);
                                if (result != 0) {
                                    return result;
                                }
                            }
                            diffType = DIFFTYPE_OTHER;
                        }

                        result = 0;
                    }
                }
            }
        }

        return result;
    }

}
