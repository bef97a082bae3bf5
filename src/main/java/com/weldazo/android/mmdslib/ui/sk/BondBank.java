/*
 * Bond editing commands as a bank of twenty buttons. hitButton maps each command to a molecule
 * primitive and an optional integer parameter: bond order, stereo style, or a SketchUtil geometry
 * code. Connect, disconnect, switch, add-two and insert pass a null parameter. The primitive runs
 * on the draw view's current edit state, any result replaces that state, and its message is
 * flashed with false on success or true on failure.
 */
package com.weldazo.android.mmdslib.ui.sk;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.MoleculePrimitive;
import com.weldazo.android.mmdslib.mol.SketchUtil;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;

public class BondBank extends ButtonBank {

	protected DrawActivity owner;

	public BondBank(DrawActivity owner) {
		super(owner, owner.getInteractive());
		this.owner = owner;

		// Twenty buttons follow, in display order. CMD_ONE comes first even though CMD_ZERO has
		// the lowest ID.
		this.setMaxColumns(5);
		this.addButton(CMD_ONE, R.drawable.actions_bond_one, "Create or set bonds to single.");
		this.addButton(CMD_TWO, R.drawable.actions_bond_two, "Create or set bonds to double.");
		this.addButton(CMD_THREE, R.drawable.actions_bond_three, "Create or set bonds to triple.");
		this.addButton(CMD_FOUR, R.drawable.actions_bond_four, "Create or set bonds to quadruple.");
		this.addButton(CMD_ZERO, R.drawable.actions_bond_zero, "Create or set bonds to zero-order.");
		this.addButton(CMD_INCLINED, R.drawable.actions_bond_up, "Create or set bonds to inclined.");
		this.addButton(CMD_DECLINED, R.drawable.actions_bond_down, "Create or set bonds to declined.");
		this.addButton(CMD_UNKNOWN, R.drawable.actions_bond_squig, "Create or set bonds to unknown stereochemistry.");
		this.addButton(CMD_ADDTWO, R.drawable.actions_bond_add_two, "Add two new bonds to the subject atom.");
		this.addButton(CMD_INSERT, R.drawable.actions_bond_insert, "Insert a methylene into the subject bond.");
		this.addButton(CMD_LINEAR, R.drawable.actions_bond_linear, "Apply linear geometry.");
		this.addButton(CMD_TRIGONAL, R.drawable.actions_bond_trigonal, "Apply trigonal geometry.");
		this.addButton(CMD_TETRA1, R.drawable.actions_bond_tetra1, "Apply tetrahedral geometry #1.");
		this.addButton(CMD_TETRA2, R.drawable.actions_bond_tetra2, "Apply tetrahedral geometry #2.");
		this.addButton(CMD_SWITCH, R.drawable.actions_bond_switch, "Cycle through likely bond geometries.");
		this.addButton(CMD_SQPLAN, R.drawable.actions_bond_sq_plan, "Apply square planar geometry.");
		this.addButton(CMD_OCTA1, R.drawable.actions_bond_octa1, "Apply octahedral geometry #1.");
		this.addButton(CMD_OCTA2, R.drawable.actions_bond_octa2, "Apply octahedral geometry #2.");
		this.addButton(CMD_CONNECT, R.drawable.actions_bond_connect, "Connect selected atoms, by proximity.");
		this.addButton(CMD_DISCONN, R.drawable.actions_bond_disconnect, "Disconnect selected atoms.");
	}

	public void hitButton(int cmdID) {
		int prim = 0;
		// An Integer, so commands without a parameter can pass null to the primitive.
		Integer param = null;
		DrawView dv = owner.getDrawView();
		InteractiveView iv = owner.getInteractive();

		// The bond order primitive sets bond order to the integer given, 0 through 4.
		if (cmdID == CMD_ZERO) {
			prim = MoleculePrimitive.PRIM_BONDORDER;
			param = 0;
		}
		else if (cmdID == CMD_ONE) {
			prim = MoleculePrimitive.PRIM_BONDORDER;
			param = 1;
		}
		else if (cmdID == CMD_TWO) {
			prim = MoleculePrimitive.PRIM_BONDORDER;
			param = 2;
		}
		else if (cmdID == CMD_THREE) {
			prim = MoleculePrimitive.PRIM_BONDORDER;
			param = 3;
		}
		else if (cmdID == CMD_FOUR) {
			prim = MoleculePrimitive.PRIM_BONDORDER;
			param = 4;
		}
		else if (cmdID == CMD_INCLINED) {
			// The bond type primitive sets the stereo style: 1 inclined, 2 declined, 3 unknown.
			prim = MoleculePrimitive.PRIM_BONDTYPE;
			param = 1;
		}
		else if (cmdID == CMD_DECLINED) {
			prim = MoleculePrimitive.PRIM_BONDTYPE;
			param = 2;
		}
		else if (cmdID == CMD_UNKNOWN) {
			prim = MoleculePrimitive.PRIM_BONDTYPE;
			param = 3;
		}
		else if (cmdID == CMD_LINEAR) {
			// Geometry commands pass SketchUtil codes unchanged, so the primitive must accept the
			// same constants.
			prim = MoleculePrimitive.PRIM_BONDGEOM;
			param = SketchUtil.GEOM_LINEAR;
		}
		else if (cmdID == CMD_TRIGONAL) {
			prim = MoleculePrimitive.PRIM_BONDGEOM;
			param = SketchUtil.GEOM_TRIGONAL;
		}
		else if (cmdID == CMD_TETRA1) {
			prim = MoleculePrimitive.PRIM_BONDGEOM;
			param = SketchUtil.GEOM_TETRA1;
		}
		else if (cmdID == CMD_TETRA2) {
			prim = MoleculePrimitive.PRIM_BONDGEOM;
			param = SketchUtil.GEOM_TETRA2;
		}
		else if (cmdID == CMD_SQPLAN) {
			prim = MoleculePrimitive.PRIM_BONDGEOM;
			param = SketchUtil.GEOM_SQPLAN;
		}
		else if (cmdID == CMD_OCTA1) {
			prim = MoleculePrimitive.PRIM_BONDGEOM;
			param = SketchUtil.GEOM_OCTA1;
		}
		else if (cmdID == CMD_OCTA2) {
			prim = MoleculePrimitive.PRIM_BONDGEOM;
			param = SketchUtil.GEOM_OCTA2;
		}
		else if (cmdID == CMD_CONNECT) {
			prim = MoleculePrimitive.PRIM_CONNECT;
		}
		else if (cmdID == CMD_DISCONN) {
			prim = MoleculePrimitive.PRIM_DISCONNECT;
		}
		else if (cmdID == CMD_SWITCH) {
			prim = MoleculePrimitive.PRIM_BONDSWITCH;
		}
		else if (cmdID == CMD_ADDTWO) {
			prim = MoleculePrimitive.PRIM_BONDADDTWO;
		}
		else if (cmdID == CMD_INSERT) {
			prim = MoleculePrimitive.PRIM_BONDINSERT;
		}

		// prim stays 0 only for an ID that matches none of the cases, and then the molecule is
		// left alone.
		if (prim != 0) {
			iv.clearMessage();
			MolEditState instate = dv.getEditState();
			MoleculePrimitive molprim = new MoleculePrimitive(owner, prim, instate, param);
			if (!molprim.perform(true)) {
				String msg = molprim.getMessage();
				if (msg != null) iv.flashMessage(msg, true);
			}
			else {
				MolEditState outstate = molprim.getResult();
				if (outstate != null) dv.setEditState(outstate);
				String msg = molprim.getMessage();
				if (msg != null) iv.flashMessage(msg, false);
			}
		}
	}

	/**
	 * Command IDs, distinct from 1 to 20. The order IDs do not equal the bond order: CMD_ZERO is 1
	 * and maps to order 0, and CMD_FOUR is 5 and maps to order 4.
	 */
	public static final int CMD_ZERO   = 1;
	public static final int CMD_ONE    = 2;
	public static final int CMD_TWO    = 3;
	public static final int CMD_THREE  = 4;
	public static final int CMD_FOUR   = 5;
	public static final int CMD_INCLINED  = 6;
	public static final int CMD_DECLINED  = 7;
	public static final int CMD_UNKNOWN   = 8;
	public static final int CMD_LINEAR = 9;
	public static final int CMD_TRIGONAL = 10;
	public static final int CMD_TETRA1 = 11;
	public static final int CMD_TETRA2 = 12;
	public static final int CMD_SQPLAN = 13;
	public static final int CMD_OCTA1  = 14;
	public static final int CMD_OCTA2  = 15;
	public static final int CMD_CONNECT = 16;
	public static final int CMD_DISCONN = 17;
	public static final int CMD_SWITCH = 18;
	public static final int CMD_ADDTWO = 19;
	public static final int CMD_INSERT = 20;

} // BondBank
