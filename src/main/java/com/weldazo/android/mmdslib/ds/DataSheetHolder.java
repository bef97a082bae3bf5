/*
 * Keeps a data sheet in memory as a list of column descriptors and a list of row arrays, with one
 * slot per column, so each row must stay as wide as the column list. appendColumn widens the
 * existing rows, and appendRow and insertRow build rows at the current width, so columns may be
 * added before or after rows. Each cell holds a boxed value of its column's type. The setters do
 * not check the type, so a value of the wrong class makes the typed getter throw a
 * ClassCastException.
 */
package com.weldazo.android.mmdslib.ds;

import com.weldazo.android.mmdslib.mol.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/** In-memory DataSheet: starts empty, and is filled by appending columns, rows and values.
 */
public class DataSheetHolder extends DataSheet {

	private static final class Column {
		String name, descr;
		int type;
	}

	private String title = "", description = "";
	/** Each extension is {name, type, data}. */
	private ArrayList<String[]> exts = new ArrayList<String[]>();
	private ArrayList<Column> cols = new ArrayList<Column>();
	/** One array a row, one cell a column: Molecule, String, Integer, Double, Boolean, String (by type), or null. */
	private ArrayList<Object[]> rows = new ArrayList<Object[]>();

	@Override
	public String getTitle() {return title;}
	@Override
	public String getDescription() {return description;}
	public void setTitle(String title) {this.title = title;}
	public void setDescription(String description) {this.description = description;}

	@Override
	public int numExtensions() {return exts.size();}
	@Override
	public String getExtName(int N) {return exts.get(N)[0];}
	@Override
	public String getExtType(int N) {return exts.get(N)[1];}
	@Override
	public String getExtData(int N) {return exts.get(N)[2];}

	/** Adds an extension; returns its index.
	 */
	public int appendExtension(String name, String type, String data)
	{
		// The extension is stored as one array, and setExtData later replaces only its third slot.
		exts.add(new String[] { name, type, data });
		return exts.size() - 1;
	}

	/**
	 * Changes the data in the stored array in place, keeping the extension's name, type and index.
	 */
	public void setExtData(int N, String data) {exts.get(N)[2] = data;}

	@Override
	public int numRows() {return rows.size();}
	@Override
	public int numCols() {return cols.size();}
	@Override
	public String colName(int col) {return cols.get(col).name;}
	@Override
	public String colDescr(int col) {return cols.get(col).descr;}
	@Override
	public int colType(int col) {return cols.get(col).type;}

	/** Adds a column, null in every existing row; returns its index.
	 */
	public int appendColumn(String name, int type, String descr)
	{
		Column c = new Column();
		c.name = name;
		c.type = type;
		c.descr = descr;
		cols.add(c);
		for (int n=0; n<rows.size(); n++)
			rows.set(n, Arrays.copyOf(rows.get(n), cols.size()));
		return cols.size() - 1;
	}

	public void changeColumnName(int col, String name, String descr)
	{
		cols.get(col).name = name;
		cols.get(col).descr = descr;
	}

	@Override
	public void changeColumnType(int col, int newType, boolean clear)
	{
		for (int n=0; n<rows.size(); n++) {
			Object v = null;
			// toString still reads the old type, because the column's type is changed only after
			// the loop.
			if (!clear && notNull(n, col)) {
				String txt = toString(n, col);
				try {
					switch (newType) {
						case 1: v = Molecule.fromString(txt); break;
						// For example, "3.5" fails Integer.valueOf and the catch leaves v null,
						// while an integer 3 turns into the real 3.0 through the text "3".
						case 3: v = Integer.valueOf(txt); break;
						case 4: v = Double.valueOf(txt); break;
						// Any text other than "true", in any case, becomes false rather than null.
						case 5: v = txt.equalsIgnoreCase("true"); break;
						// Types 2 and 6 take the text as it is.
						default: v = txt;
					}
				} catch (NumberFormatException ex) {}
			}
			rows.get(n)[col] = v;
		}
		cols.get(col).type = newType;
	}

	/** Adds a row of null cells; returns its index.
	 */
	public int appendRow()
	{
		rows.add(new Object[cols.size()]);
		return rows.size() - 1;
	}

	@Override
	public void insertRow(int N)
	{
		// When N equals numRows the row is appended; ArrayList.add throws for N outside 0 to
		// numRows.
		rows.add(N, new Object[cols.size()]);
	}

	@Override
	public boolean isNull(int row, int col) {return rows.get(row)[col] == null;}
	@Override
	public Molecule getMolecule(int row, int col) {return (Molecule)rows.get(row)[col];}
	@Override
	public String getString(int row, int col) {return (String)rows.get(row)[col];}
	@Override
	public Integer getInteger(int row, int col) {return (Integer)rows.get(row)[col];}
	@Override
	public Double getReal(int row, int col) {return (Double)rows.get(row)[col];}
	/**
	 * Returns false for a null cell, with no unboxing of a missing value.
	 */
	@Override
	public boolean getBoolean(int row, int col) {return Boolean.TRUE.equals(rows.get(row)[col]);}
	@Override
	public String getExtend(int row, int col) {return (String)rows.get(row)[col];}

	public void setToNull(int row, int col) {rows.get(row)[col] = null;}
	@Override
	public void setMolecule(int row, int col, Molecule mol) {rows.get(row)[col] = mol;}
	public void setString(int row, int col, String str) {rows.get(row)[col] = str;}
	public void setInteger(int row, int col, Integer val) {rows.get(row)[col] = val;}
	public void setReal(int row, int col, Double val) {rows.get(row)[col] = val;}
	public void setBoolean(int row, int col, boolean val) {rows.get(row)[col] = val;}
	public void setExtend(int row, int col, String str) {rows.get(row)[col] = str;}
}
