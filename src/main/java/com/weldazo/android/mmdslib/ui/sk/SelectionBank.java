/*
 * Offers buttons for selecting atoms, stepping between connected components, clearing or joining
 * the diagram and turning selected atoms into an inline abbreviation or formula. hitButton() maps
 * each ID to a molecule primitive code and an optional Integer parameter, then runs the primitive
 * against the draw view's edit state. On success it installs the result, and it flashes any
 * message, in the same way as the move bank.
 */
package com.weldazo.android.mmdslib.ui.sk;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.MoleculePrimitive;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;

public class SelectionBank extends ButtonBank {

	/**
	 * Public, so other classes can refer to these commands; they must stay distinct and nonzero
	 * because a primitive code of 0 means no command.
	 */
	public static final int CMD_SELALL 				= 1;
	public static final int CMD_SELNONE 			= 2;
	public static final int CMD_SELPREV 			= 3;
	public static final int CMD_SELNEXT 			= 4;
	public static final int CMD_CURELEMENT 		= 5;
	public static final int CMD_GROW 					= 6;
	public static final int CMD_SHRINK 				= 7;
	public static final int CMD_CHAIN 				= 8;
	public static final int CMD_SMRING 				= 9;
	public static final int CMD_RINGBLK 			= 10;
	public static final int CMD_TOGGLE 				= 11;
	public static final int CMD_UNCURRENT 			= 12;
	public static final int CMD_NEW 					= 13;
	public static final int CMD_JOIN 					= 14;
	public static final int CMD_ABBREVIATE 		= 15;
	public static final int CMD_FORMULA 			= 16;
	
	protected DrawActivity owner;
	
	public SelectionBank(DrawActivity owner) {
		super(owner,owner.getInteractive());
		this.owner = owner;
		// Four columns for the 16 buttons added below.
		setMaxColumns(4);	
	
		addButton(CMD_SELALL,R.drawable.actions_main_sel_all,
			"Select all atoms.");
		addButton(CMD_SELNONE,R.drawable.actions_main_sel_none,
			"Clear selection.");
		addButton(CMD_GROW,R.drawable.actions_selection_grow,
			"Add adjacent atoms to selection.");
		addButton(CMD_SHRINK,R.drawable.actions_selection_shrink,
			"Unselect exterior atoms.");
		addButton(CMD_CHAIN,R.drawable.actions_selection_chain,
			"Extend selection to non-ring atoms.");
		addButton(CMD_SMRING,R.drawable.actions_selection_sm_ring,
			"Extend selection to small rings.");
		addButton(CMD_RINGBLK,R.drawable.actions_selection_ring_blk,
			"Extend selection to ring blocks.");
		addButton(CMD_CURELEMENT,R.drawable.actions_selection_cur_element,
			"Select all atoms of current element type.");
			
		addButton(CMD_SELPREV,R.drawable.actions_main_sel_prev,
			"Select previous connected component.");
		addButton(CMD_SELNEXT,R.drawable.actions_main_sel_next,
			"Select next connected component.");
		addButton(CMD_TOGGLE,R.drawable.actions_selection_toggle,
			"Toggle selection of current.");
		addButton(CMD_UNCURRENT,R.drawable.actions_selection_uncurrent,
			"Undefine current object.");

		addButton(CMD_NEW,R.drawable.actions_main_new,
			"Clear the diagram.");
		addButton(CMD_JOIN,R.drawable.actions_move_join,
			"Overlapping atoms will be joined as one.");

		addButton(CMD_ABBREVIATE,R.drawable.actions_atom_inline,
			"Make selected atoms into an inline abbreviation.");
		addButton(CMD_FORMULA,R.drawable.actions_atom_formula,
			"Make selected atoms into an inline formula.");
						
	}

	// maps each button to a molecule primitive code and its parameter
	public void hitButton(int cmdID) {
		int prim 			= 0;
		// Stays null for primitives that take no parameter, such as select all, clear, join or the
		// abbreviation commands.
		Integer param = null;

		DrawView dv = owner.getDrawView();
		InteractiveView iv = owner.getInteractive();
		
		if( cmdID == CMD_SELALL ) {
			prim = MoleculePrimitive.PRIM_SELALL;	
		} else if( cmdID == CMD_SELNONE ) {
			prim = MoleculePrimitive.PRIM_SELNONE;	
		} else if( cmdID == CMD_SELPREV ) {
			prim = MoleculePrimitive.PRIM_SELCOMP;	
			// -1 steps to the previous connected component and 1 to the next.
			param = -1;
		} else if( cmdID == CMD_SELNEXT ) {
			prim = MoleculePrimitive.PRIM_SELCOMP;	
			param = 1;
		} else if( cmdID == CMD_CURELEMENT ) {
			// One selection primitive takes a parameter that picks the operation, toggle included.
			prim = MoleculePrimitive.PRIM_SELECT;	
			param = MoleculePrimitive.SELECTION_CURELEMENT;
		} else if( cmdID == CMD_GROW ) {
			prim = MoleculePrimitive.PRIM_SELECT;	
			param = MoleculePrimitive.SELECTION_GROW;
		} else if( cmdID == CMD_SHRINK ) {
			prim = MoleculePrimitive.PRIM_SELECT;	
			param = MoleculePrimitive.SELECTION_SHRINK;
		} else if( cmdID == CMD_CHAIN ) {
			prim = MoleculePrimitive.PRIM_SELECT;	
			param = MoleculePrimitive.SELECTION_CHAIN;
		} else if( cmdID == CMD_SMRING ) {
			prim = MoleculePrimitive.PRIM_SELECT;	
			param = MoleculePrimitive.SELECTION_SMRING;
		} else if( cmdID == CMD_RINGBLK ) {
			prim = MoleculePrimitive.PRIM_SELECT;	
			param = MoleculePrimitive.SELECTION_RINGBLK;
		} else if( cmdID == CMD_TOGGLE ) {
			prim = MoleculePrimitive.PRIM_SELECT;	
			param = MoleculePrimitive.SELECTION_TOGGLE;
		} else if( cmdID == CMD_UNCURRENT ) {
			prim = MoleculePrimitive.PRIM_UNCURRENT;	
		} else if( cmdID == CMD_NEW ) {
			prim = MoleculePrimitive.PRIM_CLEAR;	
		} else if( cmdID == CMD_JOIN ) {
			prim = MoleculePrimitive.PRIM_JOIN;	
		} else if( cmdID == CMD_ABBREVIATE ) {
			prim = MoleculePrimitive.PRIM_ABBREV_GROUP;	
		} else if( cmdID == CMD_FORMULA ) {
			prim = MoleculePrimitive.PRIM_ABBREV_FORMULA;	
		}
		
		// An unknown ID leaves prim at 0 and the method does nothing.
		if( prim != 0 ) {
			iv.clearMessage();
			
			MolEditState instate = dv.getEditState();
			MoleculePrimitive molprim = new MoleculePrimitive(owner,prim,instate,param);
			// Only a true return leads to getResult(); on failure the edit state is left as it
			// was.
			boolean okflag = molprim.perform(true);
			
			if( !okflag ) {
				String msg = molprim.getMessage();
				if( msg != null ) {
					// Failure messages pass true here and success messages pass false.
					iv.flashMessage(msg,true);
				}
			}  else {
				MolEditState outstate = molprim.getResult();
				// A null result keeps the current edit state while any message is still shown.
				if( outstate != null ) { 
					dv.setEditState(outstate);
				}
				String msg = molprim.getMessage();
				if( msg != null ) {
					iv.flashMessage(msg,false);
				}
			}
						
		}
	}
}
