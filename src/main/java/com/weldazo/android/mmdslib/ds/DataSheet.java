package com.weldazo.android.mmdslib.ds;

import com.weldazo.android.mmdslib.mol.Molecule;

/** A table of typed columns and rows, with a title, a description and named extensions.
 * Rows and columns are numbered from 0. Column types: 1=molecule, 2=string, 3=integer, 4=real,
 * 5=boolean, 6=extended. A cell holds a value of its column's type, or null.
 */
public abstract class DataSheet {

	/** Type names as the XML format writes them, indexed by type; 0 is no type. */
	private static final String[] TYPE_NAMES = { null, "molecule", "string", "integer", "real", "boolean", "extended" };

	/** Type for a name as written by typeName, or 0 when the name is unknown or null.
	 */
	public static int typeFromString(String name)
	{
		// Starts at 1 because entry 0 is null and cannot take equals. A null name matches nothing
		// and falls through to 0.
		for (int n=1; n<TYPE_NAMES.length; n++)
			if (TYPE_NAMES[n].equals(name))
				return n;
		return 0;
	}

	/** Name for a column type (1..6), as used in the XML type attribute.
	 */
	public static String typeName(int type)
	{
		// Takes 0 to 6. Type 0 gives null; any other value throws ArrayIndexOutOfBoundsException.
		return TYPE_NAMES[type];
	}

	public abstract String getTitle();
	public abstract String getDescription();

	public abstract int numExtensions();
	public abstract String getExtName(int N);
	public abstract String getExtType(int N);
	public abstract String getExtData(int N);

	public abstract int numRows();
	public abstract int numCols();
	public abstract String colName(int col);
	public abstract String colDescr(int col);
	public abstract int colType(int col);

	public abstract boolean isNull(int row, int col);
	/** Molecule in a cell, null for a null cell. */
	public abstract Molecule getMolecule(int row, int col);
	/** String in a cell, null for a null cell. */
	public abstract String getString(int row, int col);
	/** Integer in a cell, null for a null cell. */
	public abstract Integer getInteger(int row, int col);
	/** Real in a cell, null for a null cell. */
	public abstract Double getReal(int row, int col);
	/** Boolean in a cell, false for a null cell. */
	public abstract boolean getBoolean(int row, int col);
	/** Extended data text in a cell, null for a null cell. */
	public abstract String getExtend(int row, int col);

	/** Sets a molecule cell; null makes it a null cell. */
	public abstract void setMolecule(int row, int col, Molecule mol);
	/** Inserts a row of null cells before row N. */
	public abstract void insertRow(int N);
	/** Changes a column's type, converting each value through its text form; values that do not
	 * convert become null. When clear is true, every value is dropped instead.
	 */
	public abstract void changeColumnType(int col, int newType, boolean clear);

	public boolean notNull(int row, int col)
	{
		return !isNull(row, col);
	}

	/** Index of the first column with this exact name, or -1.
	 */
	public int findColByName(String name)
	{
		// Matching is case-sensitive, and the first match wins when names repeat.
		for (int n=0; n<numCols(); n++)
			if (colName(n).equals(name))
				return n;
		return -1;
	}

	/** Index of the first column of this type, or -1.
	 */
	public int firstColOfType(int type)
	{
		for (int n=0; n<numCols(); n++)
			if (colType(n) == type)
				return n;
		return -1;
	}

	/** Integer in a cell, or dflt for a null cell or a column index of -1.
	 */
	public int getInteger(int row, int col, int dflt)
	{
		// The index check lets a -1 from findColByName or firstColOfType be passed straight in.
		Integer v = col < 0 ? null : getInteger(row, col);
		return v == null ? dflt : v;
	}

	/** Real in a cell, or dflt for a null cell or a column index of -1.
	 */
	public double getReal(int row, int col, double dflt)
	{
		Double v = col < 0 ? null : getReal(row, col);
		return v == null ? dflt : v;
	}

	/** Text form of any cell (molecules in the native format), "" for a null cell.
	 */
	public String toString(int row, int col)
	{
		// Checked first, so the molecule and number branches never see a null cell.
		if (isNull(row, col))
			return "";
		switch (colType(col)) {
			case 1: return getMolecule(row, col).toString();
			case 2: return getString(row, col);
			// These text forms are what changeColumnType parses back, e.g. 2 becomes "2".
			case 3: return String.valueOf(getInteger(row, col));
			// Double text always keeps a decimal point or exponent: 2.0 gives "2.0" and 0.00001
			// gives "1.0E-5".
			case 4: return String.valueOf(getReal(row, col));
			case 5: return getBoolean(row, col) ? "true" : "false";
			// Covers type 6 and any other type value.
			default: return getExtend(row, col);
		}
	}
}
