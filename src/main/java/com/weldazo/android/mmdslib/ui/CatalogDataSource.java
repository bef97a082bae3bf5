/*
 * An abstract, index-based source of catalog items (each a name, an optional molecule and a
 * selection flag), plus fingerprint lists and frequencies per item.
 */
package com.weldazo.android.mmdslib.ui;

import com.weldazo.android.mmdslib.mol.Molecule;

public abstract class CatalogDataSource
{
	public static class CatalogItem
	{
		public String name;
		public Molecule mol = null;
		public boolean selected = false;
	}

	public abstract int numItems();

	public abstract CatalogItem getItem(int ndx);

	// Here are the fingerprints for each molecule.

	public abstract String[] getFingerprintList(int ndx);
	public abstract int[] getFingerprintFreq(int ndx);
}
