/*
 * Enumerates the small connected fragments of a molecule (single atoms, paths of two to four
 * atoms, and a centre atom with three neighbours) and tallies how often each distinct fragment
 * occurs. calculate() first marks aromatic bonds, then seeds every atom and grows paths
 * recursively through the adjacency list. Each grown atom sequence goes to stash, which drops atom
 * orderings already seen, turns atoms into atomic numbers and bonds into bond codes, canonises the
 * result, and then either raises the count of a matching fingerprint or appends a new one. The
 * fingerprint list and the counts are parallel and are rebuilt by each calculate().
 */
package com.weldazo.android.mmdslib.mol;

import com.weldazo.android.mmdslib.util.IntVector;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Computes small fragment fingerprints for a molecule: single atoms, paths of two to four atoms,
 * and atoms with three neighbours (FP13), each counted by frequency.
 */
public class Micrograph {

    /**
     * Path type values equal their atom count, so stash derives a path's bond count as type minus
     * one, while FP13 has its own value and always carries three bonds.
     */
    public static final int FP1 = 1;
    public static final int FP2 = 2;
    public static final int FP3 = 3;
    public static final int FP4 = 4;
    public static final int FP13 = 5;

    private Molecule mol;
    /**
     * Indexed by bond number minus one and rebuilt by each calculate().
     */
    private boolean[] bondArom;
    /**
     * fplist and fpfreq are parallel: the count at index n belongs to the fingerprint at index n.
     */
    private ArrayList<FP> fplist = new ArrayList<FP>();
    private IntVector fpfreq = new IntVector();
    /**
     * Keys of atom-index orderings already stashed in the current run, so the same atoms reached
     * from another seed or direction are counted once.
     */
    private HashSet<String> degenerates = new HashSet<String>();

    public Micrograph(Molecule mol) {
        this.mol = mol;
    }

    public void calculate() {
        calculateAromatic();
        degenerates.clear();
        fplist.clear();
        fpfreq.clear();
        // Atoms are numbered from 1, and a path is reached once from each of its end atoms, so
        // checkDegenerate has to filter the repeats.
        for (int n = 1; n <= mol.numAtoms(); n++) seedAtom(n);
    }

    public int numFP() {
        return fplist.size();
    }

    public FP getFP(int N) {
        return fplist.get(N);
    }

    public int getFreq(int N) {
        return fpfreq.get(N);
    }

    public FP[] getFPList() {
        return fplist.toArray(new FP[fplist.size()]);
    }

    public String[] getFPListString() {
        String[] fpstr = new String[fplist.size()];
        for (int n = 0; n < fplist.size(); n++)
            fpstr[n] = fplist.get(n).toString();
        return fpstr;
    }

    public int[] getFPFreq() {
        // A copy, holding exactly one count per fingerprint.
        return fpfreq.getData();
    }

    /**
     * An atom counts as pi-capable when it is not carbon or has a double bond. A bond is aromatic when
     * it lies on a 3- to 7-membered ring made only of such atoms.
     */
    private void calculateAromatic() {
        int n = 0, na = mol.numAtoms(), nb = mol.numBonds();
        boolean[] pi = new boolean[na];
        for (n = 1; n <= na; n++) pi[n-1] = !mol.atomElement(n).equals("C");
        for (n = 1; n <= nb; n++)
            if (mol.bondOrder(n) == 2) { pi[mol.bondFrom(n)-1] = true; pi[mol.bondTo(n)-1] = true; }
        bondArom = Vec.booleanArray(false, nb);
        for (int rsz = 3; rsz <= 7; rsz++) {
            int[][] rings = mol.findRingsOfSize(rsz);
            for (int i = 0; i < rings.length; i++) {
                int[] r = rings[i];
                boolean allPI = true;
                for (n = 0; n < r.length; n++)
                    if (!pi[r[n]-1]) { allPI = false; break; }
                if (!allPI) continue;
                for (n = 0; n < r.length; n++) {
                    // The last ring atom wraps to index 0, so ring [a,b,c] yields bonds a-b, b-c
                    // and c-a.
                    int a1 = r[n], a2 = r[(n<r.length-1)?(n+1):0];
                    bondArom[mol.findBond(a1, a2) -1] = true;
                }
            }
        }
    }

    private void stash(int type, int[] atoms) {
        // A repeat ordering of atoms already counted is dropped before any work, leaving every
        // frequency unchanged.
        if (!checkDegenerate(type, atoms)) return;
        // FP1 gets no bonds, and FP2 to FP4 get one to three bonds along the path.
        int nbonds = (type == FP13) ? 3 : (type-1);
        int[] atype = new int[atoms.length];
        int[] btype = new int[nbonds];
        for (int n = 0; n < atoms.length; n++) atype[n] = mol.atomicNumber(atoms[n]);
        for (int n = 0; n < nbonds; n++) {
            // FP13 bonds run from the centre at index 0 to each neighbour, and path bonds link
            // consecutive atoms, so btype[n] lies between atoms n and n+1.
            int b = (type == FP13) ? mol.findBond(atoms[0],atoms[n+1]) : mol.findBond(atoms[n],atoms[n+1]);
            // Aromatic bonds get -1 so that they differ from any positive bond order.
            btype[n] = bondArom[b-1] ? -1 : mol.bondOrder(b);
        }
        FP fp = new FP(type, atype, btype);
        // Canonising first makes a fragment read in either direction compare equal, e.g. C-O and
        // O-C both become atomic numbers [6,8].
        fp.canonify();
        // A linear search over all fingerprints found so far; a match adds one to its count.
        for (int n = fplist.size()-1; n >= 0; n--) {
            if (fplist.get(n).equals(fp)) { fpfreq.offset(n, 1); return; }
        }
        fplist.add(fp);
        fpfreq.add(1); // new
    }

    private void seedAtom(int N) {
        int[] seq = new int[] { N };
        stash(FP1, seq);
        growSequence(seq, FP2);
    }

    private void growSequence(int[] atoms, int intoType) {
        // For FP13 the new neighbour attaches to the middle atom of a three-atom path, and
        // otherwise the path extends from its last atom.
        int join = (intoType==FP13) ? 1 : atoms.length-1;
        int[] adj = mol.atomAdjList(atoms[join]);
        for (int n = 0; n < adj.length; n++) {
            // Skipping atoms already in the sequence keeps paths free of repeated atoms, so a ring
            // cannot close back on itself.
            if (Vec.indexOf(adj[n], atoms) >= 0) continue;
            int[] extAtoms = Vec.append(atoms, adj[n]);
            // [a,b,c,d] becomes [b,a,c,d], which puts centre b first as stash and checkDegenerate
            // expect.
            if (intoType == FP13) Vec.swap(extAtoms, 0, 1);
            stash(intoType, extAtoms);
            // Recursion stops after FP4 and FP13, so no fragment exceeds four atoms.
            if (intoType == FP2) growSequence(extAtoms, FP3);
            else if (intoType == FP3) {
                growSequence(extAtoms, FP4);
                growSequence(extAtoms, FP13);
            }
        }
    }

    /**
     * Returns true only the first time a fragment is seen, and then records every equivalent atom
     * ordering. Paths count the same read forwards or backwards. For FP13 the three neighbours may
     * come in any of 3! = 6 orders, while the centre stays at index 0. The set is cleared by
     * each call to calculate().
     */
    private boolean checkDegenerate(int type, int[] atoms) {
        if (type == FP1) {
            // Keys hold atom indices, not elements, so separate atoms of the same element are
            // still counted separately.
            String key = type + ":" + atoms[0];
            if (degenerates.contains(key)) return false;
            degenerates.add(key);
        }
        else if (type == FP2) {
            String key1 = type + ":" + atoms[0] + "," + atoms[1];
            String key2 = type + ":" + atoms[1] + "," + atoms[0];
            if (degenerates.contains(key1) || degenerates.contains(key2)) return false;
            degenerates.add(key1); degenerates.add(key2);
        }
        else if (type == FP3) {
            String key1 = type + ":" + atoms[0] + "," + atoms[1] + "," + atoms[2];
            // The reversed path gets a key too, so reaching the same path from its other end is
            // rejected.
            String key2 = type + ":" + atoms[2] + "," + atoms[1] + "," + atoms[0];
            if (degenerates.contains(key1) || degenerates.contains(key2)) return false;
            degenerates.add(key1); degenerates.add(key2);
        }
        else if (type == FP4) {
            String key1 = type + ":" + atoms[0] + "," + atoms[1] + "," + atoms[2] + "," + atoms[3];
            String key2 = type + ":" + atoms[3] + "," + atoms[2] + "," + atoms[1] + "," + atoms[0];
            if (degenerates.contains(key1) || degenerates.contains(key2)) return false;
            degenerates.add(key1); degenerates.add(key2);
        }
        else if (type == FP13) {
            String key1 = type + ":" + atoms[0] + "," + atoms[1] + "," + atoms[2] + "," + atoms[3];
            String key2 = type + ":" + atoms[0] + "," + atoms[1] + "," + atoms[3] + "," + atoms[2];
            String key3 = type + ":" + atoms[0] + "," + atoms[2] + "," + atoms[1] + "," + atoms[3];
            String key4 = type + ":" + atoms[0] + "," + atoms[2] + "," + atoms[3] + "," + atoms[1];
            String key5 = type + ":" + atoms[0] + "," + atoms[3] + "," + atoms[1] + "," + atoms[2];
            String key6 = type + ":" + atoms[0] + "," + atoms[3] + "," + atoms[2] + "," + atoms[1];
            if (degenerates.contains(key1) || degenerates.contains(key2) || degenerates.contains(key3) ||
                degenerates.contains(key4) || degenerates.contains(key5) || degenerates.contains(key6)) return false;
            degenerates.add(key1); degenerates.add(key2); degenerates.add(key3);
            degenerates.add(key4); degenerates.add(key5); degenerates.add(key6);
        }
        return true;
    }

    /**
     * A fragment reduced to atomic numbers and bond codes; canonify reorders these in place so
     * that equivalent fragments compare equal.
     */
    public static class FP {

        public int type;
        public int[] atoms;
        /**
         * Bond codes from stash: the bond order, or -1 for an aromatic bond.
         */
        public int[] bonds;

        public FP(int type, int[] atoms, int[] bonds) {
            this.type = type;
            // The arrays are stored as given, and canonify swaps their entries in place.
            this.atoms = atoms;
            this.bonds = bonds;
        }

        public void canonify() {
            if (this.type == FP1) {
                ;
            }
            else if (this.type == FP2) {
                // Only the atoms swap, since a lone bond has no order to fix.
                if (atoms[0] > atoms[1]) {
                    Vec.swap(atoms, 0, 1);
                }
            }
            else if (this.type == FP3) {
                if ((atoms[0] > atoms[2]) ||
                    (atoms[0] == atoms[2] && bonds[0] > bonds[1])) {
                    // Reversing a three-atom path swaps its ends and its two bonds, e.g. atoms
                    // [8,7,6] with bonds [1,2] become [6,7,8] with [2,1].
                    Vec.swap(atoms, 0, 2);
                    Vec.swap(bonds, 0, 1);
                }
            }
            else if (this.type == FP4) {
                if ((atoms[0] > atoms[3])    ||
                    (atoms[0] == atoms[3] && atoms[1] > atoms[2]) ||
                    (atoms[0] == atoms[3] && atoms[1] == atoms[2] && bonds[0] > bonds[2])) {
                    // Reversing a four-atom path swaps both end pairs and the outer bonds, while
                    // the middle bond at index 1 stays in place.
                    Vec.swap(atoms, 0, 3);
                    Vec.swap(atoms, 1, 2);
                    Vec.swap(bonds, 0, 2);
                }
            }
            else if (this.type == FP13) {
                // The three compare-and-swap steps in turn sort the neighbours with their bonds.
                if ((atoms[1] > atoms[3]) ||
                    (atoms[1] == atoms[3] && bonds[0] > bonds[2])) {
                    // E.g. neighbours [8,6,7] become [7,6,8] here, then [6,7,8] at the next step,
                    // and stay so at the last.
                    Vec.swap(atoms, 1, 3);
                    Vec.swap(bonds, 0, 2);
                }
                if ((atoms[1] > atoms[2]) ||
                         (atoms[1] == atoms[2] && bonds[0] > bonds[1])) {
                    Vec.swap(atoms, 1, 2);
                    Vec.swap(bonds, 0, 1);
                }
                if ((atoms[2] > atoms[3]) ||
                         (atoms[2] == atoms[3] && bonds[1] > bonds[2])) {
                    Vec.swap(atoms, 2, 3);
                    Vec.swap(bonds, 1, 2);
                }
            }
        }

        public boolean equals(FP to) {
            // Equal when the types match and both arrays match element by element; stash relies on
            // this after canonify.
            return (this.type == to.type &&
                    Vec.equals(atoms, to.atoms) &&
                    Vec.equals(bonds, to.bonds));
        }

        @Override
        public String toString() {
            // Indexed by type minus one, so FP13's value 5 maps to the last name.
            String[] TYPES = { "FP1", "FP2", "FP3", "FP4", "FP13" };
            return TYPES[this.type-1] + ":A=" + Util.arrayStr(this.atoms) + ";B=" + Util.arrayStr(this.bonds);
        }
    }
}
