package com.weldazo.android.mmdslib.gfx;

/** Optional effects for arranging and drawing a molecule: what to label, and what to highlight. */
public class RenderEffects {

	/** Label carbon atoms too; draw hydrogen counts next to shown labels. */
	public boolean showCarbon = false, showHydrogen = true;
	/** Label every atom with: 0 its element, 1 its index, 2 its ring block, 3 its mapping number. */
	public int showNumbering = 0;
	/** Give "*" attachment atoms a box. */
	public boolean indicateAttach = false;
	/** Flags set by the sketcher for overlapping atoms, abbreviations and query atoms. */
	public boolean showOverlap = false, indicateAbbrevs = false, indicateQuery = false;

	/** Current atom and bond (from 1, 0 for none), and the selected atoms (one per atom, or null). */
	public int currentAtom = 0, currentBond = 0;
	/**
	 * Null means no atom is selected.
	 */
	public boolean[] selected = null;

	/** Atom (from 1, 0 for none) from which new bonds may extend to the given molecule positions; extendFocus indexes the one in focus. */
	public int extendBondFrom = 0;
	/**
	 * Parallel arrays, each entry giving one target position; extendFocus is an index into both.
	 */
	public float[] extendBondToX = null, extendBondToY = null;
	public int extendFocus = 0;

	/** Dashed circles in circleColour around these atoms (0 marks the origin) and bonds. */
	public int circleColour = 0;
	public int[] circleAtoms = null, circleBonds = null;
}
