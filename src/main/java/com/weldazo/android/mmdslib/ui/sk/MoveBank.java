/*
 * Offers a grid of buttons that move, flip, rescale or rotate the subject atoms of the drawing.
 * hitButton() maps each button ID to a molecule primitive code and a parameter, builds the
 * primitive from the draw view's current edit state and runs it. On success its result replaces
 * that state, and any message it returns is flashed on the interactive view.
 */
package com.weldazo.android.mmdslib.ui.sk;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.MoleculePrimitive;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;

public class MoveBank extends ButtonBank {

	/**
	 * IDs must stay distinct and nonzero, since hitButton() treats a primitive code of 0 as no
	 * matching command.
	 */
	private static final int CMD_UP 					= 1;
	private static final int CMD_DOWN 				= 2;
	private static final int CMD_LEFT 				= 3;
	private static final int CMD_RIGHT 				= 4;
	private static final int CMD_UPLOTS 			= 5;
	private static final int CMD_DOWNLOTS 		= 6;
	private static final int CMD_LEFTLOTS 		= 7;
	private static final int CMD_RIGHTLOTS 		= 8;
	private static final int CMD_UPFAR 				= 9;
	private static final int CMD_DOWNFAR 			= 10;
	private static final int CMD_LEFTFAR 			= 11;
	private static final int CMD_RIGHTFAR 		= 12;
	private static final int CMD_VFLIP 				= 13;
	private static final int CMD_HFLIP 				= 14;
	private static final int CMD_GROW 				= 15;
	private static final int CMD_SHRINK 			= 16;
	private static final int CMD_ROTP1 				= 17;
	private static final int CMD_ROTM1 				= 18;
	private static final int CMD_ROTP5 				= 19;
	private static final int CMD_ROTM5 				= 20;
	private static final int CMD_ROTP15 			= 21;
	private static final int CMD_ROTM15 			= 22;
	private static final int CMD_ROTP30 			= 23;
	private static final int CMD_ROTM30 			= 24;
	
	/**
	 * Gives access to the draw view that holds the edit state and to the interactive view used for
	 * messages.
	 */
	protected DrawActivity owner;
	
	public MoveBank(DrawActivity owner) {
		super(owner,owner.getInteractive());
		this.owner = owner;		
		setMaxColumns(6);	
		
		// Each call links an ID to an icon and help text; hitButton() picks the action from the ID
		// alone, so reordering these calls does not change what any button does.
		addButton(CMD_UP,R.drawable.actions_move_up,
			"Move subject atoms up slightly.");
		addButton(CMD_DOWN,R.drawable.actions_move_down,
			"Move subject atoms down slightly.");
		addButton(CMD_UPLOTS,R.drawable.actions_move_up_lots,
			"Move subject atoms up somewhat.");
		addButton(CMD_DOWNLOTS,R.drawable.actions_move_down_lots,
			"Move subject atoms down somewhat.");
		addButton(CMD_UPFAR,R.drawable.actions_move_up_far,
			"Move subject atoms far up.");
		addButton(CMD_DOWNFAR,R.drawable.actions_move_down_far,
			"Move subject atoms far down.");
		addButton(CMD_LEFT,R.drawable.actions_move_left,
			"Move subject atoms slightly to the left.");
		addButton(CMD_RIGHT,R.drawable.actions_move_right,
			"Move subject atoms slightly to the right.");
		addButton(CMD_LEFTLOTS,R.drawable.actions_move_left_lots,
			"Move subject atoms somewhat to the left.");
		addButton(CMD_RIGHTLOTS,R.drawable.actions_move_right_lots,
			"Move subject atoms somewhat to the right.");
		addButton(CMD_LEFTFAR,R.drawable.actions_move_left_far,
			"Move subject atoms far to the left.");
		addButton(CMD_RIGHTFAR,R.drawable.actions_move_right_far,
			"Move subject atoms far to the right.");
			
		addButton(CMD_ROTP1,R.drawable.actions_move_rot_p01,
			"Rotate 1\u00B0 counter-clockwise.");
		addButton(CMD_ROTM1,R.drawable.actions_move_rot_m01,
			"Rotate 1\u00B0 clockwise.");

		addButton(CMD_ROTP5,R.drawable.actions_move_rot_p05,
			"Rotate 5\u00B0 counter-clockwise.");
		addButton(CMD_ROTM5,R.drawable.actions_move_rot_m05,
			"Rotate 5\u00B0 clockwise.");

		addButton(CMD_HFLIP,R.drawable.actions_move_hflip,
			"Flip subject atoms horizontally.");
		addButton(CMD_SHRINK,R.drawable.actions_move_shrink,
			"Decrease subject bond distances.");

		addButton(CMD_ROTP15,R.drawable.actions_move_rot_p15,
			"Rotate 15\u00B0 counter-clockwise.");
		addButton(CMD_ROTM15,R.drawable.actions_move_rot_m15,
			"Rotate 15\u00B0 clockwise.");

		addButton(CMD_ROTP30,R.drawable.actions_move_rot_p30,
			"Rotate 30\u00B0 counter-clockwise.");
		addButton(CMD_ROTM30,R.drawable.actions_move_rot_m30,
			"Rotate 30\u00B0 clockwise.");

		addButton(CMD_VFLIP,R.drawable.actions_move_vflip,
			"Flip subject atoms vertically.");
		addButton(CMD_GROW,R.drawable.actions_move_grow,
			"Increase subject bond distances.");
		
	}

	// primitives: 24/25/26 = move by small/medium/large step, 27 = flip,
	// 28 = rescale, 29 = rotate
	public void hitButton(int cmdID) {
		// Stays 0 when the ID matches no branch, in which case nothing runs and no message is
		// cleared.
		int prim = 0;
		// Boxed on assignment: a direction constant for nudges, a Boolean for flips, or a Float
		// for scale factors and rotation degrees.
		Object param = null;

		DrawView dv = owner.getDrawView();
		InteractiveView iv = owner.getInteractive();
		
		if( cmdID == CMD_UP ) {
			// The three nudge primitives take the same direction codes and differ only in step size.
			prim = MoleculePrimitive.PRIM_NUDGE;	
			param = MoleculePrimitive.DIRECTION_UP;
		} else if( cmdID == CMD_DOWN ) {
			prim = MoleculePrimitive.PRIM_NUDGE;	
			param = MoleculePrimitive.DIRECTION_DOWN;
		} else if( cmdID == CMD_LEFT ) {
			prim = MoleculePrimitive.PRIM_NUDGE;	
			param = MoleculePrimitive.DIRECTION_LEFT;
		} else if( cmdID == CMD_RIGHT ) {
			prim = MoleculePrimitive.PRIM_NUDGE;	
			param = MoleculePrimitive.DIRECTION_RIGHT;
		} else if( cmdID == CMD_UPLOTS ) {
			prim = MoleculePrimitive.PRIM_NUDGELOTS;	
			param = MoleculePrimitive.DIRECTION_UP;
		} else if( cmdID == CMD_DOWNLOTS ) {
			prim = MoleculePrimitive.PRIM_NUDGELOTS;	
			param = MoleculePrimitive.DIRECTION_DOWN;
		} else if( cmdID == CMD_LEFTLOTS ) {
			prim = MoleculePrimitive.PRIM_NUDGELOTS;	
			param = MoleculePrimitive.DIRECTION_LEFT;
		} else if( cmdID == CMD_RIGHTLOTS ) {
			prim = MoleculePrimitive.PRIM_NUDGELOTS;	
			param = MoleculePrimitive.DIRECTION_RIGHT;
		} else if( cmdID == CMD_UPFAR ) {
			prim = MoleculePrimitive.PRIM_NUDGEFAR;	
			param = MoleculePrimitive.DIRECTION_UP;
		} else if( cmdID == CMD_DOWNFAR ) {
			prim = MoleculePrimitive.PRIM_NUDGEFAR;	
			param = MoleculePrimitive.DIRECTION_DOWN;
		} else if( cmdID == CMD_LEFTFAR ) {
			prim = MoleculePrimitive.PRIM_NUDGEFAR;	
			param = MoleculePrimitive.DIRECTION_LEFT;
		} else if( cmdID == CMD_RIGHTFAR ) {
			prim = MoleculePrimitive.PRIM_NUDGEFAR;	
			param = MoleculePrimitive.DIRECTION_RIGHT;

		} else if( cmdID == CMD_VFLIP ) {
			prim = MoleculePrimitive.PRIM_FLIP;	
			// true selects the vertical flip and false the horizontal one.
			param = true;
		} else if( cmdID == CMD_HFLIP ) {
			prim = MoleculePrimitive.PRIM_FLIP;	
			param = false;
			
		} else if( cmdID == CMD_GROW ) {
			prim = MoleculePrimitive.PRIM_SCALE;	
			// Grow and shrink use reciprocal factors, so one of each cancels out: 1.1 × (1/1.1) =
			// 1, give or take float rounding, while two grows give 1.21.
			param = 1.1f;
		} else if( cmdID == CMD_SHRINK ) {
			prim = MoleculePrimitive.PRIM_SCALE;	
			param = 1.0f / 1.1f;			

		} else if( cmdID == CMD_ROTP1 ) {
			prim = MoleculePrimitive.PRIM_ROTATE;	
			// Positive degrees pair with the counter-clockwise help text and negative degrees with
			// clockwise.
			param = 1.0f;
		} else if( cmdID == CMD_ROTM1 ) {
			prim = MoleculePrimitive.PRIM_ROTATE;	
			param = -1.0f;			
		} else if( cmdID == CMD_ROTP5 ) {
			prim = MoleculePrimitive.PRIM_ROTATE;	
			param = 5.0f;
		} else if( cmdID == CMD_ROTM5 ) {
			prim = MoleculePrimitive.PRIM_ROTATE;	
			param = -5.0f;			
		} else if( cmdID == CMD_ROTP15 ) {
			prim = MoleculePrimitive.PRIM_ROTATE;	
			param = 15.0f;
		} else if( cmdID == CMD_ROTM15 ) {
			prim = MoleculePrimitive.PRIM_ROTATE;	
			param = -15.0f;			
		} else if( cmdID == CMD_ROTP30 ) {
			prim = MoleculePrimitive.PRIM_ROTATE;	
			param = 30.0f;
		} else if( cmdID == CMD_ROTM30 ) {
			prim = MoleculePrimitive.PRIM_ROTATE;	
			param = -30.0f;			

		}
		
		if( prim != 0 ) {
			// Cleared before the primitive runs so an old message does not stay up beside the new
			// outcome.
			iv.clearMessage();
			
			MolEditState instate = dv.getEditState();
			MoleculePrimitive molprim = new MoleculePrimitive(owner,prim,instate,param);
			// Only a true return leads to getResult(); on failure the edit state is left as it
			// was.
			boolean okflag = molprim.perform(true);
			
			if( !okflag ) {
				String msg = molprim.getMessage();
				if( msg != null ) {
					// The failure path passes true here and the success path passes false.
					iv.flashMessage(msg,true);
				}
			}  else {
				MolEditState outstate = molprim.getResult();
				// A null result keeps the current edit state, but any success message is still
				// shown.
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
