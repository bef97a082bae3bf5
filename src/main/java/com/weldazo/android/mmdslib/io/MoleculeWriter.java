package com.weldazo.android.mmdslib.io;

import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.IOException;
import java.io.Writer;

/** Writes molecules as native "SketchEl" text or MDL MOL; each call flushes and leaves the writer open. */
public class MoleculeWriter {

	public static void writeNative(Writer out, Molecule mol) throws IOException {
		// The native text is the molecule's toString form.
		out.write(mol.toString());
		out.flush();
	}

	/** MDL MOL file with its three header lines. */
	public static void writeMDLMOL(Writer out, Molecule mol) throws IOException {
		new MDLMOLWriter(out, mol).write();
	}

	/** MDL connection table alone, without header lines. */
	public static void writeMDLCTAB(Writer out, Molecule mol) throws IOException {
		MDLMOLWriter wtr = new MDLMOLWriter(out, mol);
		// Without the header, the output begins directly with the connection table's counts line.
		wtr.setIncludeHeader(false);
		wtr.write();
	}
}
