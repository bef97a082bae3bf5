/*
 * Element and charge editing commands for the sketcher, grouped as a bank of buttons. The main
 * bank has ten fixed element buttons, two charge buttons, and six buttons that each push a new
 * AtomBank built from one of the static symbol lists. hitButton turns a command into a molecule
 * primitive plus a value. It runs the primitive on the draw view's current edit state, installs
 * any resulting state and flashes the primitive's message. Buttons that open a list set no
 * primitive, so only the push happens.
 */
package com.weldazo.android.mmdslib.ui.sk;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.MoleculePrimitive;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;

public class AtomBank extends ButtonBank {

	/**
	 * Activity that supplies the draw view and interactive view on every button hit.
	 */
	protected DrawActivity owner;

	public AtomBank(DrawActivity owner) {
		super(owner, owner.getInteractive());
		this.owner = owner;

		// Eighteen buttons are added below; their order here is the display order, not the order
		// of the command IDs.
		setMaxColumns(6);
		this.addButton(CMD_ELEMENT_C, "C", "Change subject atoms to C.");
		this.addButton(CMD_ELEMENT_N, "N", "Change subject atoms to N.");
		this.addButton(CMD_ELEMENT_O, "O", "Change subject atoms to O.");
		this.addButton(CMD_ELEMENT_P, "P", "Change subject atoms to P.");
		this.addButton(CMD_ELEMENT_S, "S", "Change subject atoms to S.");
		this.addButton(CMD_ELEMENT_H, "H", "Change subject atoms to H.");
		this.addButton(CMD_ELEMENT_F, "F", "Change subject atoms to F.");
		this.addButton(CMD_ELEMENT_CL, "Cl", "Change subject atoms to Cl.");
		this.addButton(CMD_ELEMENT_BR, "Br", "Change subject atoms to Br.");
		this.addButton(CMD_ELEMENT_I, "I", "Change subject atoms to I.");
		this.addButton(CMD_PLUS, R.drawable.actions_atom_plus, "Increase the atom charge.");
		this.addButton(CMD_MINUS, R.drawable.actions_atom_minus, "Decrease the atom charge.");
		this.addButton(CMD_ABBREV, R.drawable.actions_atom_abbrev, "Open list of common labels.", true);
		this.addButton(CMD_SBLOCK, R.drawable.actions_atom_sblock, "Open list of s-block elements.", true);
		this.addButton(CMD_PBLOCK, R.drawable.actions_atom_pblock, "Open list of p-block elements.", true);
		this.addButton(CMD_DBLOCK, R.drawable.actions_atom_dblock, "Open list of d-block elements.", true);
		this.addButton(CMD_FBLOCK, R.drawable.actions_atom_fblock, "Open list of f-block elements.", true);
		this.addButton(CMD_NOBLE, R.drawable.actions_atom_noble, "Open list of noble elements.", true);
	}

	/**
	 * Builds a list bank: the button for elements[i] gets command ID i+1, so IDs run 1 to
	 * elements.length with no gaps.
	 */
	public AtomBank(DrawActivity owner, String[] elements) {
		super(owner, owner.getInteractive());
		this.owner = owner;
		this.elements = elements;

		for (int i = 0; i < elements.length; i++)
			this.addButton(i + 1, elements[i], "Change subject atoms to " + elements[i] + ".");
	}

	public void hitButton(int cmdID) {
		int prim = 0;
		Object value = null;
		DrawView dv = owner.getDrawView();
		InteractiveView iv = owner.getInteractive();

		// This test must come before the CMD_ checks, because list IDs reuse 1, 2, 3 and so on. In
		// the noble bank, ID 1 means "He", not CMD_PLUS.
		if (elements != null) {
			// The element primitive sets the element label, taking the symbol string as its value.
			prim = MoleculePrimitive.PRIM_ELEMENT;
			// IDs start at 1, so subtract one. For example, ID 3 in ELEMENTS_NOBLE gives
			// elements[2], "Ar".
			value = elements[cmdID - 1];
		}
		else if (cmdID == CMD_PLUS) {
			// The charge primitive changes charge by the signed step in value: +1 here, -1 for CMD_MINUS.
			prim = MoleculePrimitive.PRIM_CHARGE;
			value = 1;
		}
		else if (cmdID == CMD_MINUS) {
			prim = MoleculePrimitive.PRIM_CHARGE;
			value = -1;
		}
		else if (cmdID == CMD_ELEMENT_C) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "C";
		}
		else if (cmdID == CMD_ELEMENT_N) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "N";
		}
		else if (cmdID == CMD_ELEMENT_O) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "O";
		}
		else if (cmdID == CMD_ELEMENT_P) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "P";
		}
		else if (cmdID == CMD_ELEMENT_S) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "S";
		}
		else if (cmdID == CMD_ELEMENT_F) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "F";
		}
		else if (cmdID == CMD_ELEMENT_CL) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "Cl";
		}
		else if (cmdID == CMD_ELEMENT_BR) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "Br";
		}
		else if (cmdID == CMD_ELEMENT_I) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "I";
		}
		else if (cmdID == CMD_ELEMENT_H) {
			prim = MoleculePrimitive.PRIM_ELEMENT;
			value = "H";
		}
		else if (cmdID == CMD_ABBREV) {
			iv.pushCommandBank(new AtomBank(owner, ELEMENTS_ABBREV));
		}
		else if (cmdID == CMD_SBLOCK) {
			iv.pushCommandBank(new AtomBank(owner, ELEMENTS_S_BLOCK));
		}
		else if (cmdID == CMD_PBLOCK) {
			iv.pushCommandBank(new AtomBank(owner, ELEMENTS_P_BLOCK));
		}
		else if (cmdID == CMD_DBLOCK) {
			iv.pushCommandBank(new AtomBank(owner, ELEMENTS_D_BLOCK));
		}
		else if (cmdID == CMD_FBLOCK) {
			iv.pushCommandBank(new AtomBank(owner, ELEMENTS_F_BLOCK));
		}
		else if (cmdID == CMD_NOBLE) {
			iv.pushCommandBank(new AtomBank(owner, ELEMENTS_NOBLE));
		}

		// prim stays 0 for the list-opening commands and for any unmatched ID, so nothing is run
		// on the molecule.
		if (prim != 0) {
			iv.clearMessage();
			MolEditState instate = dv.getEditState();
			MoleculePrimitive molprim = new MoleculePrimitive(owner, prim, instate, value);
			// On failure the message, if any, is flashed with true. On success it is flashed with
			// false after the new state is installed.
			if (!molprim.perform(true)) {
				String msg = molprim.getMessage();
				if (msg != null) iv.flashMessage(msg, true);
			}
			else {
				MolEditState outstate = molprim.getResult();
				// A null result leaves the draw view's state as it was.
				if (outstate != null) dv.setEditState(outstate);
				String msg = molprim.getMessage();
				if (msg != null) iv.flashMessage(msg, false);
			}
		}
	}// hitButton()

	/**
	 * Command IDs for the main bank only; hitButton compares cmdID against each one. They must
	 * stay distinct.
	 */
	public static final int CMD_PLUS   = 1;
	public static final int CMD_MINUS  = 2;
	public static final int CMD_ELEMENT_C  = 3;
	public static final int CMD_ELEMENT_N  = 4;
	public static final int CMD_ELEMENT_O  = 5;
	public static final int CMD_ELEMENT_P  = 6;
	public static final int CMD_ELEMENT_S  = 7;
	public static final int CMD_ELEMENT_F  = 8;
	public static final int CMD_ELEMENT_CL  = 9;
	public static final int CMD_ELEMENT_BR  = 10;
	public static final int CMD_ELEMENT_I  = 11;
	public static final int CMD_ELEMENT_H  = 12;
	public static final int CMD_ABBREV  = 13;
	public static final int CMD_SBLOCK  = 14;
	public static final int CMD_PBLOCK  = 15;
	public static final int CMD_DBLOCK  = 16;
	public static final int CMD_FBLOCK  = 17;
	public static final int CMD_NOBLE   = 18;

	/**
	 * Symbol lists for the sub-banks. Each entry is sent as the PRIM_ELEMENT value, and a symbol's
	 * position plus one is its command ID.
	 */
	public static final String[] ELEMENTS_NOBLE  = {"He", "Ne", "Ar", "Kr", "Xe", "Rn"};
	public static final String[] ELEMENTS_S_BLOCK = {"Li", "Na", "K", "Rb", "Cs", "Fr", "Be", "Mg", "Ca", "Sr", "Ba", "Ra"};
	public static final String[] ELEMENTS_P_BLOCK = {"B", "Al", "Si", "Ga", "Ge", "As", "Se", "In", "Sn", "Sb", "Te", "Tl", "Pb", "Bi", "Po", "At"};
	public static final String[] ELEMENTS_D_BLOCK = {"Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg"};
	public static final String[] ELEMENTS_F_BLOCK = {"La", "Ce", "Pr", "Nd", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Ac", "Th", "Pa", "U"};
	/**
	 * Labels rather than element symbols, but they go through the same PRIM_ELEMENT path as the
	 * other lists.
	 */
	public static final String[] ELEMENTS_ABBREV = {"X", "Y", "Z", "Q", "M", "L", "E", "A", "R", "R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8"};

	/**
	 * Null in the main bank and set only by the list constructor; hitButton uses it to tell the
	 * two kinds of bank apart.
	 */
	private String[] elements = null;

} // AtomBank
