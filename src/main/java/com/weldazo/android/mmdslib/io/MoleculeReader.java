package com.weldazo.android.mmdslib.io;

import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/** Reads molecules from text: native "SketchEl" or MDL MOL. */
public class MoleculeReader {

	/** Reads an MDL MOL file (header and connection table). */
	public static Molecule readMDLMOL(BufferedReader in) throws IOException {
		MDLMOLReader rdr = new MDLMOLReader(in);
		rdr.parse();
		return rdr.getMolecule();
	}

	/** Reads native text or, failing that, an MDL MOL file; throws MoleculeIOException when it is neither. */
	public static Molecule readUnknown(BufferedReader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The whole input is held so it can be read a second time. readLine drops line
		// terminators, so every line ends in "\n" afterwards.
		for (String line = in.readLine(); line != null; line = in.readLine()) sb.append(line).append('\n');
		String text = sb.toString();
		// Blank space before the native marker is allowed.
		if (text.trim().startsWith("SketchEl!")) {
			Molecule mol = Molecule.fromString(text);
			if (mol == null) throw new MoleculeIOException("Invalid native molecule");
			return mol;
		}
		return readMDLMOL(new BufferedReader(new StringReader(text)));
	}
}
