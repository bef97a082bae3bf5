/*
 * Static fields remember the last edited molecule's directory entry, row, column and edit state;
 * setMolState records all four together, and clearLast resets them.
 */
package com.weldazo.android.mmdslib.ds;

import com.weldazo.android.mmdslib.mol.MolEditState;

/** Store cacheable info on Directory state.
 */
public abstract class DirectoryCache {
	
	/**
	 * A value of -1 means no position is recorded.
	 */
	public static int lastDirIdx = -1;
	public static int lastRowIdx = -1;
	public static int lastColIdx = -1;
	public static MolEditState lastMol = null;
	
	public static void clearLast()
	{
		lastDirIdx = -1;
		lastRowIdx = -1;
		lastColIdx = -1;
		lastMol = null;
	}
	
	public static void setMolState(int diridx, int rowidx, int colidx, MolEditState molState)
	{
		lastDirIdx = diridx;
		lastRowIdx = rowidx;
		lastColIdx = colidx;
		lastMol = molState;
	}
	
}
