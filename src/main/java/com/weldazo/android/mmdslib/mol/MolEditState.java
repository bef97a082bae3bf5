/*
 * Holds a molecule with its current atom, current bond and atom selection mask, and works out the
 * subject atoms an edit should act on. The subject is the selected atoms when any are set,
 * otherwise the current atom, otherwise both ends of the current bond, otherwise nothing. It is
 * computed on first request and cached, and only setSelected clears that cache, so direct
 * assignments to the public fields leave a cached subject as it was.
 */
package com.weldazo.android.mmdslib.mol;

import com.weldazo.android.mmdslib.util.Vec;

/**
 * Editing state of a molecule.
 * 
 * The molecule is in mol.  Other fields are:
 * 
 * currentAtom - the currently selected atom
 * currentBond - (alternatively) the currently selected bond
 * selmask - mask of <i>selected</i> atoms (when any are set, they are the subject instead of currentAtom/currentBond)
 *
 */
public class MolEditState {

    public Molecule mol = null;
    public int currentAtom = -1;
    public int currentBond = -1;
    public boolean[] selmask = null;
    public boolean isDirty = true;

    /**
     * The atom count used to size masks, taken from the molecule or given directly when there is
     * none.
     */
    private int numAtoms = 0;
    private boolean calcdCache = false;
    private int subjSize;
    private boolean[] subjMask;
    private boolean anySelected;
    private int[] subjAtoms;

    public MolEditState(int numAtoms) {
        this.numAtoms = numAtoms;
    }

    public MolEditState(Molecule mol, int currentAtom, int currentBond, boolean[] selmask) {
        this.mol = mol;
        this.currentAtom = currentAtom;
        this.currentBond = currentBond;
        this.selmask = selmask;
        this.numAtoms = mol.numAtoms();
    }

    @Override
    public MolEditState clone()
    {
        // The copy starts with calcdCache false and isDirty true, so it recomputes its subject
        // when asked.
        MolEditState state = new MolEditState(numAtoms);
        state.mol = (this.mol == null) ? null : this.mol.clone();
        state.currentAtom = this.currentAtom;
        state.currentBond = this.currentBond;
        state.selmask = Vec.duplicate(this.selmask);
        return state;
    }

    public void setSelected(int N, boolean sel) {
        calcdCache = false;
        if (Vec.length(selmask) != numAtoms)
            selmask = Vec.resize(selmask, numAtoms);
        // N is a 1-based atom number.
        selmask[N-1] = sel;
    }

    public boolean hasSelection() {
        if (!calcdCache) calculateCache();
        return anySelected;
    }

    public int subjectLength() {
        if (!calcdCache) calculateCache();
        return subjSize;
    }

    public boolean[] subjectMask() {
        if (!calcdCache) calculateCache();
        return subjMask;
    }

    public int[] subjectAtoms() {
        if (!calcdCache) calculateCache();
        return subjAtoms;
    }

    private void calculateCache() {
        calcdCache = true;
        // With no atoms the subject fields keep their defaults: zero size, no selection, and a
        // null mask and atom list.
        if (numAtoms == 0) return;
        int selsz = 0;
        for (int n = Vec.length(selmask)-1; n >= 0; n--) if (selmask[n]) selsz++;
        anySelected = (selsz > 0);
        if (anySelected) {
            // The subject mask shares the selmask array rather than copying it.
            subjMask = selmask;
            subjSize = selsz;
        }
        else {
            subjMask = Vec.booleanArray(false, numAtoms);
            if (currentAtom > 0) { subjMask[currentAtom-1] = true; subjSize = 1; }
            else if (currentBond > 0) { subjMask[mol.bondFrom(currentBond)-1] = true; subjMask[mol.bondTo(currentBond)-1] = true; subjSize = 2; }
            else subjSize = 0;
        }
        if (subjSize > 0) {
            subjAtoms = new int[subjSize];
            // subjSize is reused as the fill index and ends at the same count, e.g. mask
            // [false,true,true] gives atoms [2,3].
            subjSize = 0;
            for (int n = 0; n < numAtoms; n++) if (subjMask[n]) subjAtoms[subjSize++] = n + 1;
        }
        else subjAtoms = new int[0];
    }
}
