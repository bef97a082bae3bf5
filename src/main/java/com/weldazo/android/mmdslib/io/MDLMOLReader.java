/*
 * Parses one MDL molfile connection table from a BufferedReader into a Molecule. Options are set
 * on the instance before parse(). parse() can read the three header lines, keeping the first as
 * the name, then reads the counts line, the atom block, the bond block and the property lines up
 * to "M  END". Last, it can normalise bond distances. The results are read afterwards through
 * getMolecule() and getMoleculeName(), which return null before parse() runs. Every parse failure
 * surfaces as MoleculeIOException.
 */
package com.weldazo.android.mmdslib.io;

import com.weldazo.android.mmdslib.mol.CoordUtil;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.util.Util;

import java.io.BufferedReader;

/** MDL Molfile reading functions.
 */
public class MDLMOLReader {
    private boolean parseHeader = true;
    private boolean parseExtended = true;
    private boolean considerRescale = true;

    private Molecule mol = null;
    private String molName = null;
    private boolean relaxed = false;
    private BufferedReader in;
    
    // Creates a new instance.
    public MDLMOLReader(BufferedReader in) {
        this.in = in;
    }
    
    public boolean getParseHeader() {return parseHeader;}
    /** If true, reads molecule name and comment. */
    public void setParseHeader(boolean value) {parseHeader = value;}
    
    public boolean getParseExtended() {return parseExtended;}
    /** If true, also reads 'advanced' molfile flags. */
    public void setParseExtended(boolean value) {parseExtended = value;}

    public boolean getConsiderRescale() {return considerRescale;}
    
    /** If true, normalises bond distances after parsing. */
    public void setConsiderRescale(boolean value) {considerRescale = value;}

    /** If relaxed is set, V2000 tag is not required.
     * Default value is false.
     */
    public boolean getRelaxed() {return relaxed;}
    /** If relaxed is set, V2000 tag is not required. */
    public void setRelaxed(boolean value) {relaxed = value;}

    
    /** Parses molecule from in BufferedReader (i.e. MDL Molfile data).
     */
    public void parse() throws MoleculeIOException {
        try {
            // With header parsing off, the reader must already be positioned at the counts line.
            if (parseHeader) {
                // Read header
                molName = in.readLine();
                in.readLine();
                in.readLine();
            }

            parseCTAB();
        } catch (MoleculeIOException ex) {
            throw ex;
        } catch (Exception ex) {
            // Other errors, such as NumberFormatException on a bad number,
            // StringIndexOutOfBoundsException on a short line, or NullPointerException when input
            // ends early, are wrapped as an invalid molfile.
            throw new MoleculeIOException("Invalid MDL MOL", ex);
        }
    }
    
    /** Returns molecule. */
    public Molecule getMolecule() {
        return mol;
    }
    /** Returns optional molecule name. */
    public String getMoleculeName() {
        return molName;
    }

    /** Parses the molecular connection table.
     * @throws Exception if table is invalid.
     */
    private void parseCTAB() throws Exception {
        String line;
        int n, atomIdx, numAtoms, numBonds, chg, rad, mapnum, anum, stereo;
        String el;
        float x, y, z;
        int from, to, type, order, style;
        int field, len, pos, val;
        
        mol = new Molecule();
        line = in.readLine();
        if (!relaxed) {
            if ((line.length() < 39) || (!line.substring(34, 39).equals("V2000"))) {
                throw new MoleculeIOException("Invalid MDL MOL: no V2000 tag.");
            }
        }

        // The atom count sits in columns 0-3 and the bond count in 3-6, so "  5  4" gives 5 atoms
        // and 4 bonds.
        numAtoms = Integer.parseInt(line.substring(0, 3).trim());
        numBonds = Integer.parseInt(line.substring(3, 6).trim());

        // Parse atoms: xpos, ypos, zpos, element, charge, mapnum
        for (n = 0; n < numAtoms; n++) {
            line = in.readLine();
            if (line.length() < 39) throw new MoleculeIOException("Invalid MDL MOL: atom line" + String.valueOf(n + 1));
            // Atom lines are fixed width: x, y and z in 10-character fields, the symbol in columns
            // 31-34, the charge code in 36-39 and, on lines of at least 63 characters, the map
            // number in 60-63.
            x = Float.parseFloat(line.substring(0, 10).trim());
            y = Float.parseFloat(line.substring(10, 20).trim());
            z = Float.parseFloat(line.substring(20, 30).trim());
            el = line.substring(31, 34).trim();
            chg = Integer.parseInt(line.substring(36, 39).trim());
            rad = 0;
            
            // Parse mapnum
            if (line.length() < 63) {
                mapnum = 0;
            } else {
                mapnum = Integer.parseInt(line.substring(60, 63).trim());
            }

            // Convert charges
            if ((chg >= 1) && (chg <= 3)) {
                // Codes 1-3 and 5-7 become 4 - code, so code 1 gives +3 and code 5 gives -1. Code
                // 4 means a radical with no charge, and any other code means neutral.
                chg = 4 - chg; 
            } else if (chg == 4) {
                chg = 0;
                rad = 1;
            } else if ((chg >= 5) && (chg <= 7)) {
                chg = 4 - chg;
            } else {
                chg = 0;
            }

            // Create and add atom
            atomIdx = mol.addAtom(el, x, y, chg, rad);
            mol.setAtomMapNum(atomIdx, mapnum);
            // Only x and y go to addAtom; a nonzero z marks the molecule as 3D and is stored
            // separately, so a file whose z values are all 0 stays 2D.
            if (z != 0.0F) {
                mol.setIs3D(true);
                mol.setAtomZ(atomIdx, z);
            }
        }
        
        // Parse bonds: from to, order, stereo
        for (n = 0; n < numBonds; n++) {
            line = in.readLine();
            if (line.length() < 12) throw new MoleculeIOException("Invalid MDL MOL: bond line" + String.valueOf(n + 1));    
            from = Integer.parseInt(line.substring(0, 3).trim()); //from
            to = Integer.parseInt(line.substring(3, 6).trim()); //to
            type = Integer.parseInt(line.substring(6, 9).trim()); //type
            stereo = Integer.parseInt(line.substring(9, 12).trim()); //stereo
            // Bond atom numbers are 1-based and passed on unchanged; self bonds and numbers
            // outside 1..numAtoms reject the file.
            if ((from == to) || (from < 1) || (from > numAtoms) || (to < 1) || (to > numAtoms)) {
            	 throw new MoleculeIOException("Invalid MDL MOL: bond line" + String.valueOf(n + 1));
            }
            // Other type values, such as 4 for aromatic, fall back to a single bond.
            if ((type < 1) || (type > 3)) {
            	order = 1;
            } else {
            	order = type;
            }
            // Determine bond style from stereo flag
			style = 0;
            // Stereo 1 becomes style 1 and stereo 6 becomes style 2; any other value gives a plain
            // bond.
            if (stereo == 1) {
            	style = 1;
            } else if (stereo == 6) {
            	style = 2;
            }
            
            // Add bond
            mol.addBond(from, to, order, style);
        }

        // Parse properties block
		while (true) {
			// If input ends before "M  END", the null line throws here and parse() wraps the
			// error.
			line = in.readLine();
			if (line.startsWith("M  END")) break;
			field = 0;
			if (line.startsWith("M  CHG")) { field = 1;
            } else if (line.startsWith("M  RAD")) { field = 2;
            } else if (line.startsWith("M  ISO")) { field = 3;
            } else if (line.startsWith("M  RGP")) { field = 4;
            } else if (parseExtended && line.startsWith("M  HYD")) { field = 5;
            } else if (parseExtended && line.startsWith("M  ZCH")) { field = 6;
            } else if (parseExtended && line.startsWith("M  ZBO")) { field = 7;
            } else if (line.startsWith("A  ") && (line.length() >= 6)) { 
                // Atom alias: the next line holds the element label
                anum = Util.safeInt(line.substring(3, 6).trim(), 0);
                // For a valid 1-based atom number, the following line becomes that atom's element.
                // An out-of-range number leaves field at 0, so the line is ignored and the label
                // line is then read as an ordinary property line.
                if ((anum >= 1) && (anum <= mol.numAtoms())) {
                     line = in.readLine();
                     if (line != null) {
                         mol.setAtomElement(anum, line);
                     } else break;
                     continue;
                }
            }
            if (field > 0) {
                try {
                    // The entry count sits in columns 6-9, and each entry takes 8 columns: the
                    // number in 9+8n..13+8n and the value in 13+8n..17+8n. "M  CHG  2   1   1   3
                    // -1" sets atom 1 to +1 and atom 3 to -1; a line shorter than its count claims
                    // fails.
                    len = Integer.parseInt(line.substring(6, 9).trim());
                    for (n = 0; n < len; n++) {
                        pos = Integer.parseInt(line.substring(n * 8 + 9, n * 8 + 13).trim());
                        val = Integer.parseInt(line.substring(n * 8 + 13, n * 8 + 17).trim());
                        if (pos < 1) throw new MoleculeIOException("Invalid MDL MOL: M-block");
                        // RAD value 2 becomes 1, 0 stays 0, and any other value becomes 2. An RGP
                        // value of 2 names the atom "R2". ZBO numbers refer to bonds rather than
                        // atoms.
                        if (field == 1) { mol.setAtomCharge(pos, val);
                        } else if (field == 2) { mol.setAtomUnpaired(pos, val == 2 ? 1 : val == 0 ? 0 : 2); // doublet 1, singlet/triplet 2
                        } else if (field == 3) { mol.setAtomIsotope(pos, val);
                        } else if (field == 4) { mol.setAtomElement(pos, "R" + String.valueOf(val));
                        } else if (field == 5) { mol.setAtomHExplicit(pos, val);
                        } else if (field == 6) { mol.setAtomCharge(pos, val);
                        } else if (field == 7) { mol.setBondOrder(pos, val);
                        }
                    }
                } catch (IndexOutOfBoundsException ex) {
                    throw new MoleculeIOException("Invalid MDL MOL: M-block");
                }
            }
        }

        // Rescale if necessary
        if (considerRescale) {
            // Runs after the property block, alias labels included; setConsiderRescale(false)
            // skips this step.
            CoordUtil.normaliseBondDistances(mol);
        }
    }

}
