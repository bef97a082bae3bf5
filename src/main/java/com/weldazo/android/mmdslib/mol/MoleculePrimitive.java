package com.weldazo.android.mmdslib.mol;

import android.content.Context;
import android.text.ClipboardManager;

import com.weldazo.android.mmdslib.io.MoleculeReader;
import com.weldazo.android.mmdslib.io.MoleculeWriter;
import com.weldazo.android.mmdslib.util.IntVector;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * The following constants name the editing primitive actions:
 * <ul>
 * <li>{@link #PRIM_DELETE}
 * <li>{@link #PRIM_CLEAR}
 * <li>{@link #PRIM_CUT}
 * <li>{@link #PRIM_COPY}
 * <li>{@link #PRIM_COPY_MDLMOL}
 * <li>{@link #PRIM_COPY_SMILES}
 * <li>{@link #PRIM_PASTE}
 * <li>{@link #PRIM_SELALL}
 * <li>{@link #PRIM_SELNONE}
 * <li>{@link #PRIM_SELSIDE}
 * <li>{@link #PRIM_UNCURRENT}
 * <li>{@link #PRIM_ELEMENT}
 * <li>{@link #PRIM_CHARGE}
 * <li>{@link #PRIM_CONNECT}
 * <li>{@link #PRIM_DISCONNECT}
 * <li>{@link #PRIM_BONDORDER}
 * <li>{@link #PRIM_BONDTYPE}
 * <li>{@link #PRIM_BONDGEOM}
 * <li>{@link #PRIM_BONDSWITCH}
 * <li>{@link #PRIM_BONDADDTWO}
 * <li>{@link #PRIM_BONDINSERT}
 * <li>{@link #PRIM_JOIN}
 * <li>{@link #PRIM_NUDGE}
 * <li>{@link #PRIM_NUDGELOTS}
 * <li>{@link #PRIM_NUDGEFAR}
 * <li>{@link #PRIM_FLIP}
 * <li>{@link #PRIM_SCALE}
 * <li>{@link #PRIM_ROTATE}
 * <li>{@link #PRIM_BONDDIST}
 * <li>{@link #PRIM_SELECT}
 * <li>{@link #PRIM_CYCLEBOND}
 * <li>{@link #PRIM_ABBREV_TEMPL}
 * <li>{@link #PRIM_ABBREV_GROUP}
 * <li>{@link #PRIM_ABBREV_FORMULA}
 * </ul>
 */
public class MoleculePrimitive {

	/** The delete primitive defines editing operation to delete the subject atoms.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_DELETE = 1;

	/** The clear primitive defines editing operation to delete the contents of the
	 * molecule attached to the editor.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_CLEAR = 2;

	/** The cut primitive defines editing operation to copy the contents of the molecule
	 * attached to the editor to the clipboard and then delete the molecule from the
	 * editor.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_CUT = 3;

	/** The copy primitive defines editing operation to copy the subject molecule to
	 * the clipboard.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_COPY = 4;
	
	/** The copy as MDL MOL primitive defines editing operation to copy the subject
	 * molecule to the clipboard in MDL MOL format.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_COPY_MDLMOL = 5;

	/** The copy as SMILES primitive defines editing operation to copy the subject
	 * molecule to the clipboard in SMILES format.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote>
	 * DUMMY IMPLEMENTATION ONLY */
	public static final int PRIM_COPY_SMILES = 6;

	/** The paste primitive defines editing operation to replace the molecule being
	 * edited with the clipboard contents.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_PASTE = 7;

	/** The select all primitive defines editing operation to select all atoms in
	 * the molecule.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_SELALL = 8;

	/** The select none primitive defines editing operation to de-select all
	 * selected atoms.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_SELNONE = 9;
	
	/** The select component primitive defines editing operation to select atoms
	 * belonging to one connected component of the molecule.  This primitive takes
	 * a single input parameter which is an Integer containing either
	 * {@link #DIRECTION_RIGHT DIRECTION_RIGHT} or {@link #DIRECTION_LEFT
	 * DIRECTION_LEFT}.  If that is right, the next component is selected.  If
	 * that is left, the previous component is selected.  If the molecule is
	 * currently not all selected, then the first component is selected (to start).
	 * <blockquote>
	 * (input param type is Integer)
	 * </blockquote> */
	public static final int PRIM_SELCOMP = 10;
	
	/** The select side primitive defines editing operation to select atoms on one
	 * side of the current atom.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_SELSIDE = 11;

	/** The uncurrent primitive defines editing operation to remove the current atom
	 * or bond status (note that selected atoms aren't uncurrented).
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_UNCURRENT = 12;

	/** The element primitive defines editing operation to change the element of
	 * the subject atoms.  This primitive takes a single input parameter which
	 * is a String containing periodic table symbol for the new atom type.
	 * <blockquote>
	 * (input param type is String)
	 * </blockquote> */
	public static final int PRIM_ELEMENT = 13;

	/** The charge primitive defines editing operation to change the charge on
	 * the subject atoms.  This primitive takes a single input parameter which is
	 * an Integer containing the delta to apply to the current charge.
	 * <blockquote>
	 * (input param type is Integer)
	 * </blockquote> */
	public static final int PRIM_CHARGE = 14;

	/** The connect primitive defines editing operation to form single bonds between
	 * subject atoms.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_CONNECT = 15;

	/** The disconnect primitive defines editing operation to remove any existing bonds
	 * between subject atoms.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_DISCONNECT = 16;

	/** The bond order primitive defines editing operation to change the order of
	 * bonds between subject atoms.  The input param is given as an Integer -- the order
	 * of the bonds to set.
	 * <blockquote>
	 * (input param type is Integer)
	 * </blockquote> */
	public static final int PRIM_BONDORDER = 17;

	/** The bond type primitive defines editing operation to change the bond type and order of
	 * bonds between subject atoms.  The input param is given as an Integer -- the bond type
	 * to set.
	 * <blockquote>
	 * (input param type is Integer)
	 * </blockquote> */
	public static final int PRIM_BONDTYPE = 18;

	/** The primitive gives the geometry to use when reformatting the bonds around an
	 * atom.  If one atom is selected, the bond geometry of the bonds around that atom
	 * are re-drawn.  If one bond is selected, the bond geometry of the bonds around the
	 * atom that is in fact terminal is changed.
	 * <blockquote>
	 * (input param type is Integer)
	 * </blockquote> */
	public static final int PRIM_BONDGEOM = 19;

	/** The bond switch primitive defines editing operation to alter the geometry around
	 * the subject atoms by swapping the locations of terminal atoms so as to minimize the
	 * overall angular deviation.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_BONDSWITCH = 20;

	/** The bond add two primitive defines editing operation to add two bonds to a
	 * single subject atom.  New atoms are added in locations chosen to both preserve
	 * existing bond angles and to minimise molecule crowding.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_BONDADDTWO = 21;

	/** The bond insert primitive defines editing operation to add a midpoint atom to
	 * the subject molecule.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote>
	 * OBSOLETE -- DUMMY IMPLEMENTATION ONLY */
	public static final int PRIM_BONDINSERT = 22;

	/** The join primitive defines editing operation to merge atoms that are on top of
	 * one another.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_JOIN = 23;

	/** The nudge primitive defines editing operation to planarly displace the set of
	 * subject atoms by 1/10th of a bond length in a specific direction.  The input param
	 * is given as an Integer indicating the direction to move, and should be one of the
	 * 4 DIRECTION_xxx constants.
	 * <blockquote>
	 * (input param type is Integer)
	 * </blockquote> */
	public static final int PRIM_NUDGE = 24;

	/** The nudge lots primitive defines editing operation to planarly displace the set of
	 * subject atoms by 1 bond length in a specific direction.  The input param is given as
	 * an Integer indicating the direction to move, and should be one of the 4
	 * DIRECTION_xxx constants.
	 * <blockquote>
	 * (input param type is Integer)
	 * </blockquote> */
	public static final int PRIM_NUDGELOTS = 25;

	/** The nudge far primitive defines editing operation to planarly displace the set
	 * of subject atoms away from the other (non-subject) atoms, so that the two
	 * molecular portions are about 1 bond length apart.  The input param is given as
	 * an Integer indicating the direction to move, and should be one of the 4
	 * DIRECTION_xxx constants.
	 * <blockquote>
	 * (input param type is Integer)
	 * </blockquote> */
	public static final int PRIM_NUDGEFAR = 26;

	/** The flip primitive defines editing operation to mirror-reflect the coordinates
	 * of the subject atoms (or of the whole molecule if there is no subject, or of the
	 * connected component holding the current atom or bond if nothing is selected).
	 * The flip is centred on the current atom, the middle of the current bond, or the
	 * centre of the affected atoms.  If the input parameter is True, the Y coordinates
	 * are mirrored (around a horizontal line).  If the input parameter is False, the X
	 * coordinates are mirrored (around a vertical line).
	 * <blockquote>
	 * (input param type is Boolean)
	 * </blockquote> */
	public static final int PRIM_FLIP = 27;

	/** The scale primitive defines editing operation to change the size of the molecule
	 * relative to the size of individual bonds.  The input param is given as an Float --
	 * the scaling factor.
	 * <blockquote>
	 * (input param type is Float)
	 * </blockquote> */
	public static final int PRIM_SCALE = 28;

	/** The rotate primitive defines editing operation to rotate a molecule by a given angle.
	 * The input param is given as a Float -- the angle to rotate in degrees.
	 * <blockquote>
	 * (input param type is Float)
	 * </blockquote> */
	public static final int PRIM_ROTATE = 29;

	/** The bond distance primitive defines editing operation to alter the bond distances
	 * for one or more subject bonds.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote>
	 * OBSOLETE -- DUMMY IMPLEMENTATION ONLY */
	public static final int PRIM_BONDDIST = 30;

	/** The select primitive defines editing operation to add or remove atoms from
	 * the selection.  The input param defines whether to toggle selection on a single
	 * atom, to grow the selection by one bond, or to shrink the selection.  The available
	 * SELECTION_xxx constants are:
	 * <ul>
	 * <li>{@link #SELECTION_TOGGLE}
	 * <li>{@link #SELECTION_GROW}
	 * <li>{@link #SELECTION_SHRINK}
	 * </ul>
	 * <blockquote>
	 * (input param type is Integer)
	 * </blockquote> */
	public static final int PRIM_SELECT = 31;
	
	/** The cycle bond primitive defines editing operation to cycle the order of the
	 * current bond, or to flip the direction of a wedge bond.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote> */
	public static final int PRIM_CYCLEBOND = 32;
	
	/** The abbreviation group primitive defines editing operation to abbreviate a
	 * selected group of atoms.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote>
	 * OBSOLETE -- DUMMY IMPLEMENTATION ONLY */
	public static final int PRIM_ABBREV_GROUP = 34;

	/** The abbreviation formula primitive defines editing operation to abbreviate an
	 * atom such that it maintains a constant position but all of the atom's fragments
	 * become hidden, and a formula text is displayed instead.
	 * <blockquote>
	 * (input param type is none)
	 * </blockquote>
	 * OBSOLETE -- DUMMY IMPLEMENTATION ONLY */
	public static final int PRIM_ABBREV_FORMULA = 35;

	
	/** The abbreviation selection primitive defines editing operation to cause the
	 * subject atoms to be represented internally in terms of an abbreviation that
	 * occupies the space that the subject atoms used to occupy.
	 * <blockquote>
	 * (input param type is String)
	 * </blockquote>
	 * OBSOLETE -- NOT HANDLED BY perform() */
	public static final int PRIM_ABBREV_TEMPL = 33;

	
	/** The current element value for the selection primitive indicates that all
	 * atoms with the same element as the current atom (or as either end of the
	 * current bond) should be added to the selection.
	 * <blockquote>
	 * (for use in an Integer constant)
	 * </blockquote> */
	public static final int SELECTION_CURELEMENT = 2;

	/** The toggle value for the selection primitive indicates that the
	 * selection state should be toggled on the current atom.  If a bond is
	 * current, both end atoms are de-selected if both are already selected,
	 * otherwise both are selected.
	 * <blockquote>
	 * (for use in an Integer constant)
	 * </blockquote> */
	public static final int SELECTION_TOGGLE = 1;

	/** The grow value for the selection primitive indicates that the
	 * selection set should expand by one bond from the currently selected
	 * atoms.  If no atoms are selected, then the current atom becomes
	 * selected, or if there is a current bond, both of its end atoms are
	 * selected.
	 * <blockquote>
	 * (for use in an Integer constant)
	 * </blockquote> */
	public static final int SELECTION_GROW = 3;

	/** The shrink value for the selection primitive indicates that the
	 * selection set should shrink by one bond from the currently selected
	 * atoms -- a boundary of one bond is created inside which at least one
	 * non-selected atom lies.
	 * <blockquote>
	 * (for use in an Integer constant)
	 * </blockquote> */
	public static final int SELECTION_SHRINK = 4;

	/** The chain value for the selection primitive indicates that the
	 * selection set should grow to extend through a sequence of chain atoms
	 * (i.e., contiguous atoms with few or no hydrogens attached) to other parts
	 * of the molecule, or until the molecule runs out.
	 * <blockquote>
	 * (for use in an Integer constant)
	 * </blockquote> */
	public static final int SELECTION_CHAIN = 5;

	/** The smallest ring value for the selection primitive indicates that the
	 * set of currently selected atoms should expand to include a complete set
	 * of atoms belonging to the smallest ring fused to any part of the
	 * selection.
	 * <blockquote>
	 * (for use in an Integer constant)
	 * </blockquote>
	 * @see #SELECTION_RINGBLK */
	public static final int SELECTION_SMRING = 6;

	/** The ring block value for the selection primitive indicates that the
	 * subject atoms define a subgraph connected component.  An attempt is
	 * made to find a ring assembly (connected component of the ring-bond
	 * graph) within the connected component represented by the subject.  If
	 * one is found, the selection expands to encompass all of the atoms in
	 * that ring assembly, otherwise the selection set remains unchanged.<P>
	 * As a special case, the method also handles the situation where the
	 * subject atoms along with all atoms that are not in rings constitute
	 * no more than one connected component.  In this situation the all-atoms-
	 * no-rings subgraph is also searched for a ring assembly.  If it is
	 * found, the entire molecule will be selected, in anticipation of
	 * cyclisation rotations taking place.<P>
	 * The idea of the selection of this method is to ensure that whole fused
	 * ring block has been selected.
	 * <blockquote>
	 * (for use in an Integer constant)
	 * </blockquote> */
	public static final int SELECTION_RINGBLK = 7;

	/**
	 * Direction codes for the nudge primitives. In performNudge and performNudgeFar, UP adds to Y
	 * and DOWN subtracts from it, so model space has Y increasing upwards. Any other value moves
	 * nothing, but the call still succeeds.
	 */
	public static final int DIRECTION_UP = 1;
	public static final int DIRECTION_DOWN = 2;
	public static final int DIRECTION_LEFT = 3;
	public static final int DIRECTION_RIGHT = 4;

	/**
	 * The context is used only to reach the system clipboard service, by the cut, copy and paste
	 * primitives.
	 */
	private Context context;
	private int prim;
	private MolEditState instate;
	private Object param;

	private float fingerX;
	private float fingerY;
	private boolean hasFinger;

	private boolean doCommit;
	/**
	 * Stays null until a committing path builds it. After a failed call, a check-only call, or a
	 * no-op such as the SMILES copy, getResult() returns null or the state from an earlier call.
	 */
	private MolEditState outstate = null;
	/**
	 * Holds the failure text, and also the success text of the copy primitives. It is never
	 * cleared between calls, so a later call can leave an older message in place.
	 */
	private String msg;

	/**
	 * Create a MoleculePrimitive object to carry out a primitive editing operation that does not take an
	 * input parameter.
	 * @param context is a Context object that can access the necessary resources for this clipboard operation.
	 * @param prim is an integer indicating which of the primitive operations to apply.
	 * @param instate is a MolEditState defining the input state to which to apply the primitive operation.
	 */
	public MoleculePrimitive(Context context, int prim, MolEditState instate){
		this.context = context;
		this.prim = prim;
		this.instate = instate;
	}

	/**
	 * Create a MoleculePrimitive object to carry out a primitive editing operation that does take an
	 * input parameter.
	 * @param context is a Context object that can access the necessary resources for this clipboard operation.
	 * @param prim is an integer indicating which of the primitive operations to apply.
	 * @param instate is a MolEditState defining the input state to which to apply the primitive operation.
	 * @param param is an input argument for the operation.  Different primitives take different numbers
	 * and types of parameter.
	 */
	public MoleculePrimitive(Context context, int prim, MolEditState instate, Object param){
		this.context = context;
		this.prim = prim;
		this.instate = instate;
		this.param = param;
	}

	/**
	 * Since the finger may not be exactly over the current atom or bond (which would be null if no atom
	 * or bond was under the finger at the time of the finger-down event), it may be necessary to provide
	 * the current position of the finger.  This information is necessary if, for example, the user
	 * wants to change the element of the atom currently under the finger, and there is no current atom
	 * because the finger-down location wasn't over any atom or bond.
	 * @param xpos is the co-ordinate of the finger in model space on the X axis.
	 * @param ypos is the co-ordinate of the finger in model space on the Y axis.
	 */
	public void setFingerCoordinates(float xpos, float ypos){
		// Once set, the finger position is never cleared. It is read only by performElement, and
		// only when the subject is empty.
		hasFinger = true;
		this.fingerX = xpos;
		this.fingerY = ypos;
	}

	/**
	 * Apply the operation to current contents of the input state.
	 * @param doCommit is Boolean value that indicates whether any operations that modify the system
	 * have been requested.  If False is given (i.e., no modifications are to be made) then this
	 * operation should do any checking required to ensure that the action won't fail later.  If
	 * True is given, then the modifications must be made.
	 * @return True if the operation came off okay, False if something went wrong.  If False was
	 * returned, then getMessage() can display an appropriate message.
	 * @see #getMessage()
	 */
	public boolean perform(boolean doCommit){
		// Each primitive's param is cast and unboxed without checks. A missing parameter throws
		// NullPointerException, and one of the wrong type throws ClassCastException. Nothing is
		// reported through msg in either case.
		boolean goodcall;
		this.doCommit = doCommit;
		if(prim == PRIM_DELETE)
			goodcall = performDelete();
		else if(prim == PRIM_CLEAR)
			goodcall = performClear();
		else if(prim == PRIM_CUT)
			goodcall = performCut();
		else if(prim == PRIM_COPY)
			goodcall = performCopy();
		else if(prim == PRIM_COPY_MDLMOL)
			goodcall = performCopyMDLMOL();
		else if(prim == PRIM_COPY_SMILES)
			goodcall = performCopySMILES();
		else if(prim == PRIM_PASTE)
			goodcall = performPaste();
		else if(prim == PRIM_SELALL)
			goodcall = performSelectAll();
		else if(prim == PRIM_SELNONE)
			goodcall = performSelectNone();
		else if(prim == PRIM_SELCOMP)
			goodcall = performSelectComponent(((Integer)param).intValue());
		else if(prim == PRIM_SELSIDE)
			goodcall = performSelectSide();
		else if(prim == PRIM_UNCURRENT)
			goodcall = performUncurrent();
		else if(prim == PRIM_ELEMENT)
			goodcall = performElement(((String)param));
		else if(prim == PRIM_CHARGE)
			goodcall = performCharge(((Integer)param).intValue());
		else if(prim == PRIM_CONNECT)
			goodcall = performConnect(1, 0);
		else if(prim == PRIM_DISCONNECT)
			goodcall = performDisconnect();
		else if(prim == PRIM_BONDORDER)
			goodcall = performBond(((Integer)param).intValue(), 0);
		else if(prim == PRIM_BONDTYPE)
			goodcall = performBond(1, ((Integer)param).intValue());
		else if(prim == PRIM_BONDGEOM)
			goodcall = performBondGeom(((Integer)param).intValue());
		else if(prim == PRIM_BONDSWITCH)
			goodcall = performBondSwitch();
		else if(prim == PRIM_BONDADDTWO)
			goodcall = performBondAddTwo();
		else if(prim == PRIM_BONDINSERT)
			goodcall = performBondInsert();
		else if(prim == PRIM_JOIN)
			goodcall = performJoin();
		else if(prim == PRIM_NUDGE)
			goodcall = performNudge(0.1f, ((Integer)param).intValue());
		else if(prim == PRIM_NUDGELOTS)
			goodcall = performNudge(1.0f, ((Integer)param).intValue());
		else if(prim == PRIM_NUDGEFAR)
			goodcall = performNudgeFar(((Integer)param).intValue());
		else if(prim == PRIM_FLIP)
			goodcall = performFlip(((Boolean)param).booleanValue());
		else if(prim == PRIM_SCALE)
			goodcall = performScale(((Float)param).floatValue());
		else if(prim == PRIM_ROTATE)
			goodcall = performRotate(((Float)param).floatValue() * 0.017453292f);	// degrees to radians
		else if(prim == PRIM_BONDDIST)
			goodcall = performBondDistance();
		else if(prim == PRIM_SELECT)
			goodcall = performSelect(((Integer)param).intValue());
		else if(prim == PRIM_CYCLEBOND)
			goodcall = performCycleBond();
		else if(prim == PRIM_ABBREV_GROUP)
			goodcall = performAbbrevGroup();
		else if(prim == PRIM_ABBREV_FORMULA)
			goodcall = performAbbrevFormula();
		else{
			// PRIM_ABBREV_TEMPL has no branch, so it ends up here together with any value outside
			// the constant list.
			msg = "Unknown primitive: " + prim;
			goodcall = false;
		}
		return(goodcall);
	}

	/**
	 * Retrieve the output state of the primitive operation.
	 * @return a MolEditState object that reflects the state of the editor after the primitive has
	 * completed.
	 */
	public MolEditState getResult(){
		// Null until perform(true) has succeeded on a primitive that builds a result. The caller
		// must not assume a non-null state after perform(false).
		return(outstate);
	}

	/**
	 * Retrieve any message associated with the primitive execution.  This is usually set when the
	 * primitive failed, and may be null otherwise.
	 * @return A String containing a message explaining why the primitive did not execute.
	 */
	public String getMessage(){
		return(msg);
	}

	/**
	 * Implements the delete primitive
	 */
	private boolean performDelete(){
		if(requireSubject() == false)
			return(false);
		if(doCommit == false)
			return(true);

		// A current bond without any selection means that just that bond is deleted
		if(instate.currentBond > 0 && instate.hasSelection() == false){
			// With a current bond and no selection, only that bond is removed. The atoms stay, and
			// neither the current bond nor the selection is carried over.
			setupResult(true, false, false);
			outstate.mol.deleteBond(instate.currentBond);
			outstate.currentBond = 0;
			return(true);
		}

		// If we get here, atoms are actually going to be deleted

		setupResultUnselected();

		// If the current atom is the only subject and has a single neighbour, that neighbour
		// becomes the new current atom.
		int len = instate.subjectLength();
		// Deleting an atom renumbers every atom after it. The subject list is therefore deleted
		// from its last entry backwards, which keeps the earlier entries valid as long as the list
		// is in ascending order.
		int[] subj = instate.subjectAtoms();
		if(len == 1 && subj[0] == instate.currentAtom){
			int[] adj = instate.mol.atomAdjList(instate.currentAtom);
			if(adj.length == 1){
				int neighbour = adj[0];
				// The neighbour is renumbered ahead of the deletion. For example, deleting atom 3
				// whose only neighbour is atom 5 makes the new current atom 4.
				if(neighbour > subj[0])
					neighbour--;	// adjust the atom cross-reference for deletion of an earlier atom
				outstate.currentAtom = neighbour;
			}
		}

		// Delete the set of subject atoms
		for(int i = len - 1; i >= 0; i--)
			outstate.mol.deleteAtomAndBonds(subj[i]);
		return(true);
	}

	/**
	 * Implements the clear primitive
	 */
	private boolean performClear(){
		// Clearing fails on an empty molecule even when doCommit is false, so the check-only pass
		// and the commit pass agree.
		if(instate.mol.numAtoms() == 0){
			msg = "The molecule is already blank.";
			return(false);
		}
		else if(doCommit == false)
			return(true);
		else{
			setupResultBlank();
			outstate.mol = new Molecule();
			outstate.currentAtom = 0;
			outstate.currentBond = 0;
			outstate.selmask = new boolean[0];
		}
		return(true);
	}

	/**
	 * Implements the cut primitive.
	 */
	private boolean performCut(){
		if(requireAtoms() == false)
			return(false);
		if(doCommit == false)
			return(true);

		Molecule mol = instate.mol;
		// Only a proper subset of the atoms is extracted, together with its attachments. With no
		// subject, or every atom as subject, the whole molecule goes to the clipboard.
		if(instate.subjectLength() > 0 && instate.subjectLength() < mol.numAtoms())
			mol = MolUtil.subgraphWithAttachments(mol, instate.subjectMask());

		ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(mol.toString());
		msg = "Molecule with " + mol.numAtoms() + " atom" + ((mol.numAtoms() == 1)? "":"s") + " copied to clipboard.";

		// We've copied to clipboard, so now need to do a delete operation
		setupResultBlank();
		// The local mol may now be the extracted subgraph, so the result starts again from a clone
		// of the full input molecule before any atoms are removed.
		outstate.mol = instate.mol.clone();

		if(instate.subjectLength() > 0 && instate.subjectLength() < instate.mol.numAtoms()){
			int[] subj = instate.subjectAtoms();
			for(int i = subj.length - 1; i >= 0; i--)
				outstate.mol.deleteAtomAndBonds(subj[i]);
		}
		else
			outstate.mol = new Molecule();	// the whole molecule went to the clipboard, so all of it is cut

		// After a cut, the current atom, current bond and selection are all cleared.
		outstate.currentAtom = 0;
		outstate.currentBond = 0;
		outstate.selmask = new boolean[0];

		return(true);
	}

	/**
	 * Implements the copy primitive
	 */
	private boolean performCopy(){
		if(requireAtoms() == false)
			return(false);
		if(doCommit == false)
			return(true);

		Molecule mol = instate.mol;
		if(instate.subjectLength() > 0 && instate.subjectLength() < mol.numAtoms())
			mol = MolUtil.subgraphWithAttachments(mol, instate.subjectMask());

		ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(mol.toString());
		msg = "Molecule with " + mol.numAtoms() + " atom" + ((mol.numAtoms() == 1)? "":"s") + " copied to clipboard.";
		return(true);
	}
	
	/**
	 * Implements the copy in MDL format primitive
	 */
	private boolean performCopyMDLMOL(){
		if(requireAtoms() == false)
			return(false);
		if(doCommit == false)
			return(true);

		Molecule mol = instate.mol;
		if(instate.subjectLength() > 0 && instate.subjectLength() < mol.numAtoms())
			mol = MolUtil.subgraphWithAttachments(mol, instate.subjectMask());

		ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		StringWriter content = new StringWriter();
		try{
			MoleculeWriter.writeMDLMOL(content, mol);
		}catch(IOException e){
			;
		}
		clip.setText(content.toString());
		msg = "Molecule with " + mol.numAtoms() + " atom" + ((mol.numAtoms() == 1)? "":"s") + " copied to clipboard using MDL MOL format.";
		return(true);
	}
	
	/**
	 * Placeholder for the copy in SMILES format primitive; does nothing
	 */
	private boolean performCopySMILES(){
		return(true);
	}
	
	/**
	 * Implements the paste primitive
	 */
	private boolean performPaste(){
		// getText() can return null. That case is turned into a null String so that the blank test
		// below covers both null and empty text.
		ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence cscontent = clip.getText();
		String content = (cscontent == null)? null: cscontent.toString();
		if(Util.isBlank(content)){
			msg = "Clipboard is empty";
			return(false);
		}
		
		Molecule frag = null;
		try{
			// Any text that fails to parse, whether by IOException, a null result or an empty
			// fragment, is reported as "not a molecule fragment".
			frag = MoleculeReader.readUnknown(new BufferedReader(new StringReader(content)));
		}catch(IOException e){
			;
		}
		if(frag == null || frag.numAtoms() == 0){
			msg = "Clipboard does not contain a molecule fragment.";
			return(false);
		}
		
		// The clipboard is read and parsed in the check-only pass as well, so that pass fails
		// exactly when the commit would.
		if(doCommit == false)
			return(true);
		
		// The pasted fragment becomes the new molecule
		outstate = new MolEditState(frag, 0, 0, null);
		
		return(true);
	}

	/**
	 * Implements the selectall primitive
	 */
	private boolean performSelectAll(){
		if(requireAtoms() == false)
			return(false);
		if(instate.mol.numAtoms() == 0){
			msg = "There are no atoms.";
			return(false);
		}
		else if(instate.hasSelection() && instate.subjectLength() == instate.mol.numAtoms()){
			msg = "Already selected all atoms.";
			return(false);
		}
		else if(doCommit == false)
			return(true);
		else{
			setupResultBlank();
			// Selection masks are indexed by atom number minus one and sized to the atom count.
			// For example, atom 1 is selmask[0].
			outstate.selmask = Vec.booleanArray(true, instate.mol.numAtoms());
		}
		return(true);
	}

	/**
	 * Implements the select none primitive
	 */
	private boolean performSelectNone(){
		if(requireAtoms() == false)
			return(false);
		if(instate.mol.numAtoms() == 0){
			msg = "There are no atoms.";
			return(false);
		}
		else if(instate.hasSelection() == false){
			msg = "There are no selected atoms.";
			return(false);
		}
		else if(doCommit == false)
			return(true);
		else{
			setupResultBlank();
			// An explicit all-false mask of full length is stored rather than null. Other code
			// distinguishes these forms, since performSelect only trusts a mask whose length
			// matches the atom count.
			outstate.selmask = Vec.booleanArray(false, instate.mol.numAtoms());
		}
		return(true);
	}

	/**
	 * Implements the select component primitive
	 */
	private boolean performSelectComponent(int dir){
		if(requireAtoms() == false)
			return(false);
		
		// We can only sensibly select a whole connected component.  No selection of fractions is sensible
		int[][] cclist = MolUtil.componentList(instate.mol);
		// The refusal only applies when the molecule is a single component that is already wholly
		// selected. With several components, selecting again steps on to another component.
		if(cclist.length == 1 && instate.hasSelection() && instate.subjectLength() == instate.mol.numAtoms()){
			msg = "All atoms already selected.";
			return(false);
		}
		if(doCommit == false)
			return(true);
		
		// Try and select the next component. DIRECTION_LEFT and DIRECTION_RIGHT step back and on by
		// one; any other value is taken as the step itself.
		int sel = pickSelectedGroup(cclist, (dir == DIRECTION_LEFT)? -1 : (dir == DIRECTION_RIGHT)? 1 : dir);
		setupResultBlank();
		outstate.selmask = Vec.booleanArray(false, instate.mol.numAtoms());
		for(int n = 0; n < cclist[sel].length; n++)
			outstate.selmask[cclist[sel][n] - 1] = true;

		return(true);
	}

	/**
	 * Implements the select side primitive
	 */
	private boolean performSelectSide(){
		int catom = instate.currentAtom;
		int cbond = instate.currentBond;

		if(catom == 0 && cbond == 0){
			msg = "There must be a current atom or bond.";
			return(false);
		}
		else if(catom > 0 && instate.mol.atomAdjCount(catom) == 0){
			msg = "Current atom has no neighbours.";
			return(false);
		}
		else if(cbond > 0 && instate.mol.atomAdjCount(instate.mol.bondFrom(cbond)) == 1 && instate.mol.atomAdjCount(instate.mol.bondTo(cbond)) == 1){
			msg = "Current bond has no neighbours.";
			return(false);
		}
		else if(doCommit == false)
			return(true);
		else{
			int[][] sides;
			if(catom > 0)
				sides = MolUtil.getAtomSides(instate.mol, catom);
			else
				sides = MolUtil.getBondSides(instate.mol, cbond);

			// A step of 1 means repeated calls cycle through the sides. If no side is wholly
			// selected yet, the first side is chosen.
			int sel = pickSelectedGroup(sides, 1);
			setupResultBlank();
			outstate.selmask = Vec.booleanArray(false, instate.mol.numAtoms());
			for(int n = 0; n < sides[sel].length; n++)
				outstate.selmask[sides[sel][n] - 1] = true;
		}
		return(true);
	}

	/**
	 * Implements the uncurrent primitive
	 */
	private boolean performUncurrent(){
		if(instate.currentAtom == 0 && instate.currentBond == 0){
			msg = "There is no current atom or bond at the moment.";
			return(false);
		}
		else if(doCommit == false)
			return(true);
		else{
			setupResultBlank();
			outstate.currentAtom = 0;
			outstate.currentBond = 0;
		}
		return(true);
	}

	/**
	 * Implements the element primitive
	 */
	private boolean performElement(String el){
		// See if any atom will actually be affected
		// If not, then no commit is required and nothing will happen
		int[] subj = instate.subjectAtoms();
		// The "no change" test runs only when a subject exists. With no subject the primitive
		// always adds a new atom, so it can never be a no-op.
		if(Vec.length(subj) > 0){
			boolean anyChange = false;
			for(int n = 0; n < subj.length; n++)
				if(el.equals(instate.mol.atomElement(subj[n])) == false){
					anyChange = true;
					break;
				}
			if(anyChange == false){
				msg = "Elements not changed.";
				return(false);
			}
		}

		if(doCommit == false)
			return(true);
		
		// The current atom and bond are passed as -1 here. The new atom's number is written into
		// currentAtom below only in the no-subject case.
		setupResultJustMolecule();

		// Without a subject, a new atom is created and made current. It is placed under the finger
		// when setFingerCoordinates was called, and otherwise wherever SketchUtil chooses.
		if(Vec.length(subj) == 0){
			if(hasFinger == false)
				outstate.currentAtom = SketchUtil.placeNewAtom(outstate.mol, el);
			else
				outstate.currentAtom = outstate.mol.addAtom(el, fingerX, fingerY);
		}else{	
			// We have a selection.  Deal with that by changing the elements of all the selected ones
			for(int n = 0; n < subj.length; n++)
				MolUtil.setAtomElement(outstate.mol, subj[n], el);
		}
		return(true);
	}

	/**
	 * Implements the charge primitive
	 */
	private boolean performCharge(int dcharge){
		if(requireSubject() == false)
			return(false);
		
		// If attempting to change the charge of inline abbreviation placeholder atoms, disallow
		int[] subj = instate.subjectAtoms();
		// A single abbreviation placeholder in the subject blocks the whole change, so the charges
		// are either all changed or none are.
		for(int n = 0; n < subj.length; n++)
			if(MolUtil.hasAbbrev(instate.mol, subj[n])){
				msg = "Cannot modify the charge for inline abbreviation placeholders.";
				return(false);
			}
		if(doCommit == false)
			return(true);
		
		setupResultJustMolecule();
		for(int n = 0; n < subj.length; n++){
			int chg = outstate.mol.atomCharge(subj[n]) + dcharge;
			// The charge is clamped to the range -20 to +20 rather than rejected. For example, 19
			// plus a delta of 3 stores 20, and repeating that at 20 still succeeds while changing
			// nothing.
			chg = Math.max(-20, Math.min(20, chg));
			outstate.mol.setAtomCharge(subj[n], chg);
		}
		return(true);
	}

	/**
	 * Implements the connect primitive
	 */
	private boolean performConnect(int order, int type){
		if(requireSubject() == false)
			return(false);
		int[] subj = instate.subjectAtoms();
		// The returned array is a flat list of atom pairs, and each pair at even index n and n+1
		// becomes one bond. A null result means there was nothing to connect.
		int[] conn = SketchUtil.pickAtomsToConnect(instate.mol, subj);
		if(conn == null){
			msg = "Subject atoms contain no bonds suitable for connection.";
			return(false);
		}
		if(doCommit == false)
			return(true);
		
		setupResultJustMolecule();
		for(int n = 0; n < conn.length; n += 2)
			MolUtil.addBond(outstate.mol, conn[n], conn[n + 1], order, type);
		return(true);
	}

	/**
	 * Implements the disconnect primitive
	 */
	private boolean performDisconnect(){
		IntVector zap = new IntVector();

		// Work out which bonds need to be deleted
		// If atoms are selected, zap all bonds between those atoms
		// Otherwise, if current atom is set, zap all bonds attached to that atom
		// Otherwise, if current bond is set, zap that bond
		if(instate.hasSelection()){
			boolean[] mask = instate.subjectMask();
			for(int n = 1; n <= instate.mol.numBonds(); n++)
				if(mask[instate.mol.bondFrom(n) - 1] && mask[instate.mol.bondTo(n) - 1])
					zap.add(n);
		}else if(instate.currentAtom > 0){
			zap.add(instate.mol.atomAdjBonds(instate.currentAtom));
		}else if(instate.currentBond > 0){
			zap.add(instate.currentBond);
		}

		if(zap.size() == 0){
			msg = "Subject atoms contain no bonds suitable for disconnection.";
			return(false);
		}
		
		if(doCommit == false)
			return(true);
		
		// Create a bonds marking array
		// True means the bond has to be deleted
		int nbonds = instate.mol.numBonds();
		// Bonds are first marked by number and then deleted from the highest number down. Each
		// deletion renumbers only later bonds, so the marks for lower bonds stay valid.
		boolean[] killmask = Vec.booleanArray(false, nbonds);
		for(int n = 0; n < zap.size(); n++)
			killmask[zap.get(n) - 1] = true;

		setupResultJustMolecule();
		// Whatever happens, the current bond is dropped, because its number may no longer exist
		// after the deletions.
		outstate.currentBond = 0;

		for(int n = nbonds; n >= 1; n--){
			if(killmask[n - 1])
				outstate.mol.deleteBond(n);
		}

		return(true);
	}

	/**
	 * Implements the bondtype primitive
	 */
	private boolean performBond(int order, int type){
		if(requireSubject() == false)
			return(false);

		int[] subj = instate.subjectAtoms();
		// A single selected atom plus a different current atom counts as a two-atom subject. The
		// current atom is added to the selection of instate itself, and this happens even when
		// doCommit is false.
		if(instate.subjectLength() == 1 && instate.currentAtom > 0 && instate.currentAtom != subj[0]){
			instate.setSelected(instate.currentAtom, true);
			subj = instate.subjectAtoms();
		}

		// Select which action we're going to take.
		// If we've got a single atom subject then we need
		// to create a new neighbouring atom (using appropriate
		// geometry).
		// Otherwise, with 2 or more atoms, a temporary subgraph
		// made up of all subject atoms and the bonds in between
		// is created: if it is a single connected component, the
		// bonds within it are changed, otherwise bonds are created
		// between the subject atoms.
		if(instate.subjectLength() == 1)
			return(performBondType_New(subj[0], order, type));
		Molecule ccmol = MolUtil.subgraph(instate.mol, instate.subjectMask());
		boolean oneComp = true;
		// Connected components are numbered from 1, so any atom outside component 1 means the
		// subject atoms do not form one connected piece.
		for(int n = ccmol.numAtoms(); n >= 1; n--)
			if(ccmol.atomConnComp(n) != 1){
				oneComp = false;
				break;
			}
		if(oneComp)
			return(performBondType_ChangeOrder(order, type));
		else
			return(performConnect(order, type));
	}

	/**
	 * For bondtype ...
	 * from bond tool, if single neighbouring atom, start new bond
	 * return true if successfully computed a new geometry
	 */
	private boolean performBondType_New(int atom, int order, int type){
		float[] ang = SketchUtil.calculateNewBondAngles(instate.mol, atom, order);
		if(Vec.length(ang) == 0){
			msg = "Could not find a suitable geometry for a new substituent.";
			return(false);
		}
		if(doCommit == false)
			return(true);

		// Pick the angle that prevents overlap with any other atoms as far as possible.
		float x = 0.0f;
		float y = 0.0f;
		{
			float best = 0.0f;

			for(int n = 0; n < Vec.length(ang); n++){
				// The value 1.5 is the bond length used for every new substituent in this class.
				// Each candidate angle is probed at that distance from the atom.
				float testx = instate.mol.atomX(atom) + 1.5f * (float)Math.cos(ang[n]);
				float testy = instate.mol.atomY(atom) + 1.5f * (float)Math.sin(ang[n]);
				float score = CoordUtil.congestionPoint(instate.mol, testx, testy);
				// The first candidate seeds the best score. After that, only a strictly lower
				// congestion wins, so ties keep the earlier angle.
				if(n == 0 || score < best){
					best = score;
					x = testx;
					y = testy;
				}
			}
		}

		setupResultJustMolecule();

		// If the point we want to use is already occupied, then connect to that other
		// atom.  Otherwise, create a new carbon in an empty space.
		int anum = CoordUtil.atomAtPoint(outstate.mol, x, y);
		if(anum == 0)
			anum = outstate.mol.addAtom("C", x, y);
		MolUtil.addBond(outstate.mol, atom, anum, order, type);
		return(true);
	}

	/**
	 * For bondtype ...
	 * from bond tool, if single enclosed bond, change its order
	 *  - the new bond type must be different to the old bond type
	 */
	private boolean performBondType_ChangeOrder(int order, int type){
		boolean[] mask = instate.subjectMask();
		IntVector bonds = new IntVector();
		for(int n = 1; n <= instate.mol.numBonds(); n++)
			if(mask[instate.mol.bondFrom(n) - 1] && mask[instate.mol.bondTo(n) - 1])
				bonds.add(n);

		// See what kind of change is requested: types 1 and 2 are wedges, type 3 is also stereo
		boolean switchType = (type == 2 || type == 1);
		boolean stereoType = (switchType || type == 3);

		// See if any bonds will be changed
		boolean anyChange = switchType;
		for(int n = 0; n < bonds.size() && anyChange == false; n++){
			int b = bonds.get(n);
			// When type is 0, a change means a different order or a non-zero existing type. For
			// any other type, only a differing type counts.
			if((instate.mol.bondOrder(b) != order && type == 0)
			|| (type != instate.mol.bondType(b)))
				anyChange = true;
		}
		if(anyChange == false){
			msg = "No bond changes made.";
			return(false);
		}
		if(doCommit == false)
			return(true);

		// Do the change by looping through all bonds and assess what needs to be done for each
		setupResultJustMolecule();
		for(int n = 0; n < bonds.size(); n++){
			int b = bonds.get(n);
			// A bond that already has the requested wedge type has its end atoms swapped, which
			// flips the wedge.
			if(switchType && outstate.mol.bondType(b) == type){
				int bfr = outstate.mol.bondFrom(b);
				int bto = outstate.mol.bondTo(b);
				outstate.mol.setBondFromTo(b, bto, bfr);
			}else if(outstate.mol.bondOrder(b) == order && outstate.mol.bondType(b) == type){
				// Bond already matches; only wedges get their direction flipped
				if(switchType){
					int bfr = outstate.mol.bondFrom(b);
					int bto = outstate.mol.bondTo(b);
					outstate.mol.setBondFromTo(b, bto, bfr);
				}
			}else{
				// Stereo types keep the existing order. Any other type also sets the requested
				// order.
				if(stereoType == false)
					outstate.mol.setBondOrder(b, order);
				outstate.mol.setBondType(b, type);
			}
		}
		return(true);
	}
  
	/**
	 * Implements the bondgeom primitive.  Starts the logic that detects whether to
	 * apply geometry changes to a bond or an atom.
	 */
	private boolean performBondGeom(int geom){
		int[] subj = instate.subjectAtoms();
		// The subject must be exactly one atom, or two atoms joined by a bond. The two-atom case
		// is handled as a bond.
		if(Vec.length(subj) == 0 || subj.length > 2 || (subj.length == 2 && instate.mol.findBond(subj[0], subj[1]) == 0)){
			msg = "The subject must be a single atom or bond.";
			return(false);
		}
		if(subj.length == 1)
			return(performBondGeom_Atom(geom, subj[0]));
		return(performBondGeom_Bond(geom, instate.mol.findBond(subj[0], subj[1])));
	}

	/**
	 * Implements the bondgeom primitive, but where the subject is a single atom.
	 */
	private boolean performBondGeom_Atom(int geom, int atom){
		int[] adj = instate.mol.atomAdjList(atom);
		int asz = adj.length;
		// GEOM_ANGLES[geom] lists the positions of that geometry, so its length is the number of
		// bonds the geometry holds. geom must be a valid index into that table.
		if(asz > SketchUtil.GEOM_ANGLES[geom].length){
			msg = "The current atom has more bonds than does the selected geometry.";
			return(false);
		}

		// If no bonds, assume new geometry so same as create a new atom with a single bond
		// For that, pretend we're using a single bond tool
		if(asz == 0)
			return(performBondType_New(atom, 1, 0));

		// If correct number of bonds are attached to the current atom, no molecule topological
		// changes are needed
		if(asz == SketchUtil.GEOM_ANGLES[geom].length){
			// When the bond count equals the geometry size, the existing neighbours are only
			// rearranged and no atom is added. The refitted molecule replaces the result directly.
			Molecule newmol = SketchUtil.refitAtomGeometry(instate.mol, atom, geom);
			if(newmol == null){
				msg = "Could not re-fit the atom geometry.";
				return(false);
			}
			if(doCommit == false)
				return(true);
			setupResultBlank();
			outstate.mol = newmol;
			return(true);
		}

		// If we get here we're going to have to add one new atom to create the new
		// geometry.  Pick bond angles
		float[] bndang = new float[asz];
		float cx = instate.mol.atomX(atom);
		float cy = instate.mol.atomY(atom);
		for(int n = 0; n < asz; n++)
			bndang[n] = Util.atan2(instate.mol.atomY(adj[n]) - cy, instate.mol.atomX(adj[n]) - cx);

		// Fit those bond angles to the new geometry
		float[] newang = SketchUtil.mapAngleSubstituent(geom, bndang); 

		// If the fit failed, we can at least re-fit the geometry without following up with a
		// search for a new place to put the new atom that we'd have to add.
		if(Vec.length(newang) == 0){
			Molecule newmol = SketchUtil.refitAtomGeometry(instate.mol, atom, geom);
			if(newmol == null){
				msg = "Could not re-fit the atom geometry.";
				return(false);
			}
			if(doCommit == false)
				return(true);
			setupResultBlank();
			outstate.mol = newmol;
			return(true);
		}

		// We've got a new geometry that is feasible and we're going to have to add one new
		// atom to show all of it.  Pick a direction for it and put the point there.
		if(doCommit == false)
			return(true);
		setupResultJustMolecule();
		float theta = SketchUtil.pickNewAtomDirection(outstate.mol, atom, newang);
		// The new neighbour uses the standard 1.5 length. An atom already at that point is bonded
		// to instead of duplicated.
		float x = cx + 1.5f * (float)Math.cos(theta);
		float y = cy + 1.5f * (float)Math.sin(theta);

		int num = CoordUtil.atomAtPoint(outstate.mol, x, y);
		if(num == 0)
			num = outstate.mol.addAtom("C", x, y);
		MolUtil.addBond(outstate.mol, atom, num, 1);

		return(true);
	}

	/**
	 * Implements the bondgeom primitive, but where the subject is a set of bonds.  At
	 * the moment it is only useful to assume that a single bond is subject, and that one
	 * end of the bond is terminal.  In this case, the other end of the bond can have its
	 * geometry fixed.<p>
	 * It is possible that a re-fit will be required in this case, but for the time being
	 * this won't be implemented.
	 */
	private boolean performBondGeom_Bond(int geom, int bond){
		int bfr = instate.mol.bondFrom(bond);
		int bto = instate.mol.bondTo(bond);
		int ac1 = instate.mol.atomAdjCount(bfr);
		int ac2 = instate.mol.atomAdjCount(bto);
		// The ends are swapped where needed so that bfr is the branched atom and bto the terminal
		// one. A bond that is terminal at both ends or at neither is refused.
		if(ac1 > 1 && ac2 == 1){
			// bto is already the terminal atom
		}else if(ac1 == 1 && ac2 > 1){
			int sw = bfr;
			bfr = bto;
			bto = sw;
		}else{
			msg = "One end of the bond must be terminal.";
			return(false);
		}

		// Get bond angles to the other atoms bonded to the atom described by bfr
		// Only consider the set of other atoms (i.e., ignore bond to atom bto).
		int[] adj = instate.mol.atomAdjList(bfr);
		int asz = adj.length;

		float x1 = instate.mol.atomX(bfr);
		float x2 = instate.mol.atomX(bto);
		float y1 = instate.mol.atomY(bfr);
		float y2 = instate.mol.atomY(bto);

		// The terminal atom is left out of the angle list. The branched end has at least two
		// neighbours, so the list holds at least one angle.
		float[] bndang = new float[asz - 1];
		for(int n = 0, p = 0; n < asz; n++){
			if(adj[n] == bto)
				continue;
			bndang[p++] = Util.atan2(instate.mol.atomY(adj[n]) - y1, instate.mol.atomX(adj[n]) - x1);
		}

		// Fit those bond angles to the new geometry
		float[] newang = SketchUtil.mapAngleSubstituent(geom, bndang); 
		if(Vec.length(newang) == 0){
			msg = "No alternative geometries identified.";
			return(false);
		}

		// Pick the unoccupied position that is the smallest rotation away from the current one
		float bestAng = 4.0f * (float)Math.PI;
		float bestX = 0.0f;
		float bestY = 0.0f;

		float curth = Util.atan2(y2 - y1, x2 - x1);
		// The terminal atom keeps its current distance from the hub. Only its angle is changed.
		float r = Util.norm(x2 - x1, y2 - y1);

		for(int n = 0; n < newang.length; n++){
			float th = Util.angleDiff(newang[n], curth);
			// A negative difference is shifted up by 2π, so every candidate is measured as a
			// rotation in one direction. For example, -π/2 becomes 3π/2.
			if(th < 0.0f)
				th += 2.0f * (float)Math.PI;
			if(n > 0 && th > bestAng)
				continue;
			float x = x1 + r * (float)Math.cos(th + curth);
			float y = y1 + r * (float)Math.sin(th + curth);
			// A position already taken by another atom is skipped, even if it is the smallest
			// rotation.
			if(CoordUtil.atomAtPoint(instate.mol, x, y) > 0)
				continue;

			// If we get here, we've found a better point that isn't taken
			bestAng = th;
			bestX = x;
			bestY = y;
		}

		// If no angle was found, give up
		if(bestAng > 2.0f * (float)Math.PI){
			msg = "No alternative geometries identified.";
			return(false);
		}

		if(doCommit == false)
			return(true);

		setupResultJustMolecule();
		outstate.mol.setAtomPos(bto, bestX, bestY);

		return(true);
	}

	/**
	 * Implements the bond switch primitive
	 */
	private boolean performBondSwitch(){
		if(requireSubject() == false)
			return(false);

		// Check whether the subject satisfies the criteria for a single atom attached
		// to one or more terminal atoms, or for a single bond with one terminal end.
		// The terminal atoms are the ones that may be moved around the central atom.
		int src = 0;
		IntVector dst = new IntVector();
		int[] subj = instate.subjectAtoms();

		// For a single subject atom, every terminal neighbour is a candidate to move. For a bond,
		// only its terminal end may move.
		if(subj.length == 1){
			src = subj[0];
			int[] adj = instate.mol.atomAdjList(src);
			for(int n = 0; n < adj.length; n++)
				if(instate.mol.atomAdjCount(adj[n]) == 1)
					dst.add(adj[n]);
		}else if(subj.length == 2 && instate.mol.findBond(subj[0], subj[1]) > 0){
			int ac1 = instate.mol.atomAdjCount(subj[0]);
			int ac2 = instate.mol.atomAdjCount(subj[1]);
			if(ac1 > 1 && ac2 == 1){
				src = subj[0];
				dst.add(subj[1]);
			}else if(ac1 == 1 && ac2 > 1){
				src = subj[1];
				dst.add(subj[0]);
			}
		}

		if(src == 0 || dst.size() == 0){
			msg = "Subject must include a terminal bond.";
			return(false);
		}

		// If we get to here we have a central atom and one or more terminal atoms.
		// For this geometry not to need changing we should be able to map it
		// exactly to a known geometry.
		int[] geom = SketchUtil.guessAtomGeometry(instate.mol, src, 1);
		if(Vec.length(geom) == 0){
			msg = "No alternative geometries identified.";
			return(false);
		}

		// For this geometry, at least one of the terminal atoms should be re-locatable
		// to a different place in the current geometry, such that angular deviations
		// are minimized
		// Start by finding a set of relative angles around the fixed central atom
		int bestAtom = 0;
		float bestAng = 0.0f;
		float bestX = 0.0f;
		float bestY = 0.0f;

		int[] adj = instate.mol.atomAdjList(src);
		int asz = adj.length;
		float[] bndang = new float[asz];
		float cx = instate.mol.atomX(src);
		float cy = instate.mol.atomY(src);
		for(int n = 0; n < asz; n++)
			bndang[n] = Util.atan2(instate.mol.atomY(adj[n]) - cy, instate.mol.atomX(adj[n]) - cx);

		// For each possible terminal atom, see if it can be switched around the central
		// atom and exactly fit the set of allowable angles
		for(int i = 0; i < dst.size(); i++){
			// idx locates the candidate within adj, so its own angle can be left out of the fixed
			// set.
			int idx = Vec.indexOf(dst.get(i), adj);

			// Get the angle of the current location
			float curth = bndang[idx];

			// Get the other angles around the central atom
			float[] theta = new float[asz - 1];
			for(int n = 0, p = 0; n < asz; n++)
				if(n != idx)
					theta[p++] = bndang[n];

			// Map those angles to the first allowable geometry with room for another
			// substituent, and see which of the mapped angles the atom can be moved to
			float r = Util.norm(instate.mol.atomX(dst.get(i)) - cx, instate.mol.atomY(dst.get(i)) - cy);
			for(int j = 0; j < geom.length; j++){
				// Only geometries with a free slot beyond the current neighbours can take the
				// moved atom.
				if(asz >= SketchUtil.GEOM_ANGLES[geom[j]].length)
					continue;
				float[] newang = SketchUtil.mapAngleSubstituent(geom[j], theta);
				for(int n = 0; n < Vec.length(newang); n++){
					float dth = Util.angleDiff(newang[n], curth);
					// Slots within π/60 (3 degrees) of the atom's present direction are ignored,
					// so the atom is never "moved" to where it already is.
					if(Math.abs(dth) < (Math.PI / 60.0f))
						continue;
					if(dth < 0.0f)
						dth += 2.0f * (float)Math.PI;
					boolean ok;
					if(bestAtom == 0)
						ok = true;
					else if(dth < bestAng - (Math.PI / 90.0f))
						ok = true;
					else if(dth >= bestAng + (Math.PI / 90.0f))
						ok = false;
					else
						ok = (dst.get(i) < bestAtom);

					if(ok == false)
						continue;
					float x = cx + r * (float)Math.cos(newang[n]);
					float y = cy + r * (float)Math.sin(newang[n]);
					if(CoordUtil.atomAtPoint(instate.mol, x, y) > 0)
						continue;

					// If we get here, we've found a better position
					bestAtom = dst.get(i);
					bestAng = dth;
					bestX = x;
					bestY = y;
				}
				// Only the first geometry that has a free slot is examined for each candidate
				// atom. Any later geometries are never tried.
				break;
			}
		}

		// If no atoms could be shifted, report failure
		if(bestAtom == 0){
			msg = "No alternative geometries identified.";
			return(false);
		}
		if(doCommit == false)
			return(true);

		// Ok, if we get here then we have the new location of the atom 
		setupResultJustMolecule();
		outstate.mol.setAtomPos(bestAtom, bestX, bestY);
		return(true);
	}

	/**
	 * Implements the bond add two primitive
	 */
	private boolean performBondAddTwo(){
		if(instate.subjectLength() != 1){
			msg = "Subject must be a single atom.";
			return(false);
		}

		// Make sure that the single subject atom is attached to at least 2 other atoms
		int atom = instate.subjectAtoms()[0];
		if(instate.mol.atomAdjCount(atom) < 2){
			msg = "Subject atom must already have at least 2 bonds.";
			return(false);
		}

		// The two new bonds are placed either side of the least congested direction that
		// a single new bond could take
		float[] ang = SketchUtil.calculateNewBondAngles(instate.mol, atom, 1);
		if(Vec.length(ang) == 0){
			msg = "Could not find a suitable geometry for new substituents.";
			return(false);
		}
		if(doCommit == false)
			return(true);

		// Pick the angle that prevents overlap with any other atoms as far as possible.
		float baseAng = ang[0];
		float cx = instate.mol.atomX(atom);
		float cy = instate.mol.atomY(atom);
		if(ang.length > 1){
			float best = 0.0f;

			for(int n = 0; n < ang.length; n++){
				float testx = cx + 1.5f * (float)Math.cos(ang[n]);
				float testy = cy + 1.5f * (float)Math.sin(ang[n]);
				float score = CoordUtil.congestionPoint(instate.mol, testx, testy);
				if(n == 0 || score < best){
					best = score;
					baseAng = ang[n];
				}
			}
		}

		// Construct offsets from the baseline angle
		float ang1 = baseAng - (float)(Math.PI * 30.0 / 180.0);
		float ang2 = baseAng + (float)(Math.PI * 30.0 / 180.0);

		setupResult(true, true, true);	// Current atom or bond unaffected, but the molecule will be changed

		int a1 = outstate.mol.addAtom("C", cx + 1.5f * (float)Math.cos(ang1), cy + 1.5f * (float)Math.sin(ang1));
		int a2 = outstate.mol.addAtom("C", cx + 1.5f * (float)Math.cos(ang2), cy + 1.5f * (float)Math.sin(ang2));
		outstate.mol.addBond(atom, a1, 1);
		outstate.mol.addBond(atom, a2, 1);
		return(true);
	}

	/**
	 * Implements the bond insert primitive
	 */
	private boolean performBondInsert(){
		return(false);
	}

	/**
	 * Implements the join primitive
	 */
	private boolean performJoin(){
		if(requireSubject() == false)
			return(false);
		int n;

		int na = instate.mol.numAtoms();
		// Only subject atoms flagged as overlapping start a merge. Their partners may be any
		// overlapping atom, whether selected or not.
		boolean[] omask = CoordUtil.overlappingAtomMask(instate.mol);
		boolean[] subjmask = instate.subjectMask();
		boolean any = false;
		for(n = 0; n < na; n++){
			if(omask[n] && subjmask[n]){
				any = true;
				break;
			}
		}
		if(any == false){
			msg = "Subject contains no overlapping atoms.";
			return(false);
		}

		// Look for an atom that is near to one or more other atoms.  Make a list
		// of those near atoms, and sum their positions to find their centre.
		IntVector join = new IntVector();
		float cx = 0.0f;
		float cy = 0.0f;

		for(int i = 0; i < na; i++){
			if(omask[i] == false || subjmask[i] == false)
				continue;
			join.add(i + 1);
			float x = instate.mol.atomX(i + 1);
			float y = instate.mol.atomY(i + 1);
			// The first atom's own position seeds the sum, and each partner's position is added to
			// it. Dividing by the join count later gives the mean of the whole cluster.
			cx = x; cy = y;

			// Test all other atoms to see if they are close enough (within 0.2 units)
			for(int j = 0; j < na; j++){
				if(omask[j] == false || j == i)
					continue;
				float jx = instate.mol.atomX(j + 1);
				float jy = instate.mol.atomY(j + 1);
				// Squared distances are compared to avoid a square root, so 0.04 corresponds to a
				// radius of 0.2.
				if(Util.norm2(jx - x, jy - y) > 0.2f * 0.2f)
					continue;

				cx += jx; cy += jy;
				join.add(j + 1);
			}

			// If we get here, we've found an atom i that sits on top of one more other
			// atoms.  Atom i &c. are going to be coalesced into a single atom.  If
			// one of the atoms in the set is non-carbon, favour that.
			break;
		}

		if(doCommit == false)
			return(true);

		// Overlapping atoms will be collapsed down.
		setupResultUnselected();
		int keepAtom = 0;
		for(n = 0; n < join.size(); n++){
			// The first non-carbon atom in the cluster is kept, which preserves its element. If
			// every atom is carbon, the first atom found is kept.
			if(instate.mol.atomElement(join.get(n)).equals("C") == false){
				keepAtom = join.get(n);
				break;
			}
		}
		if(keepAtom == 0)
			keepAtom = join.get(0);
		cx /= join.size();
		cy /= join.size();
		outstate.mol.setAtomPos(keepAtom, cx, cy);

		// Redirect bonds to attach to the keepAtom, then delete all the other atoms
		for(n = 0; n < join.size(); n++){
			int atom = join.get(n);
			if(atom == keepAtom)
				continue;
			// Every bond end pointing at a merged-away atom is redirected to the kept atom before
			// any deletion. This way no bond is lost when deleteAtomAndBonds runs.
			for(int i = 1; i <= outstate.mol.numBonds(); i++){
				if(outstate.mol.bondFrom(i) == atom)
					outstate.mol.setBondFrom(i, keepAtom);
				if(outstate.mol.bondTo(i) == atom)
					outstate.mol.setBondTo(i, keepAtom);
			}
		}
		// The list is sorted, then deleted from the highest number down, so the lower atom numbers
		// still to be removed are not shifted.
		join.sort();
		for(n = join.size() - 1; n >= 0; n--){
			int atom = join.get(n);
			if(atom == keepAtom)
				continue;
			outstate.mol.deleteAtomAndBonds(atom);
		}
		// Bonds within the cluster became self-bonds, and bonds from several members to one
		// neighbour became duplicates.
		MolUtil.removeDuplicateBonds(outstate.mol);
		return(true);
	}

	/**
	 * Implements the nudge primitive
	 */
	private boolean performNudge(float extent, int dir){
		if(requireSubject() == false)
			return(false);

		if(doCommit == false)
			return(true);

		float dx = 0.0f;
		float dy = 0.0f;
		if(dir == DIRECTION_LEFT)
			dx = -extent;
		else if(dir == DIRECTION_RIGHT)
			dx = extent;
		else if(dir == DIRECTION_UP)
			dy = extent;
		else if(dir == DIRECTION_DOWN)
			dy = -extent;

		setupResultJustMolecule();
		int[] subj = instate.subjectAtoms();
		// Subject atoms keep their indices because only positions change. The offset is extent
		// times one bond length, so 0.1 or 1.0 units.
		for(int n = 0; n < instate.subjectLength(); n++){
			float x = outstate.mol.atomX(subj[n]);
			float y = outstate.mol.atomY(subj[n]);
			outstate.mol.setAtomPos(subj[n], x + dx, y + dy);
		}
		return(true);
	}

	/**
	 * Implements the nudge far primitive.  If the subject already lies at least 0.9 bond-lengths
	 * beyond the other atoms in the nudge direction, a standard nudge of 1 bond-length is performed.
	 * Otherwise, the subject is moved so that it lies 1 bond-length beyond the far side of the other
	 * atoms in the nudge direction.
	 */
	private boolean performNudgeFar(int dir){
		if(requireSubject() == false)
			return(false);
		
		// Can't apply to whole molecule
		if(instate.subjectLength() == instate.mol.numAtoms()){
			msg = "Cannot apply to entire molecule.";
			return(false);
		}

		if(doCommit == false)
			return(true);

		float dx = 0.0f;
		float dy = 0.0f;
		if(dir == DIRECTION_LEFT)
			dx = -1.0f;
		else if(dir == DIRECTION_RIGHT)
			dx = 1.0f;
		else if(dir == DIRECTION_UP)
			dy = 1.0f;
		else if(dir == DIRECTION_DOWN)
			dy = -1.0f;

		// Find the subject and non-subject region extents
		float sx1 = 0.0f, sx2 = 0.0f;
		float sy1 = 0.0f, sy2 = 0.0f;
		float nx1 = 0.0f, nx2 = 0.0f;
		float ny1 = 0.0f, ny2 = 0.0f;

		boolean[] mask = instate.subjectMask();
		boolean gotS = false;
		boolean gotN = false;
		// Axis-aligned bounding boxes of the subject and the other atoms, taken from their atom
		// coordinates.
		for(int n = 1; n <= instate.mol.numAtoms(); n++){
			float x = instate.mol.atomX(n);
			float y = instate.mol.atomY(n);
			if(mask[n - 1] == true){
				if(gotS == false || x < sx1) sx1 = x;
				if(gotS == false || y < sy1) sy1 = y;
				if(gotS == false || x > sx2) sx2 = x;
				if(gotS == false || y > sy2) sy2 = y;
				gotS = true;
			}else{
				if(gotN == false || x < nx1) nx1 = x;
				if(gotN == false || y < ny1) ny1 = y;
				if(gotN == false || x > nx2) nx2 = x;
				if(gotN == false || y > ny2) ny2 = y;
				gotN = true;
			}
		}

		// Check whether the subject is already at least 0.9 bond-lengths beyond the
		// other portion on the axis of the movement.  If it is, then do a standard nudge.
		if(dx < 0.0f && dy == 0.0f && sx2 <= nx1 - 0.9f
		|| dx > 0.0f && dy == 0.0f && sx1 >= nx2 + 0.9f
		|| dx == 0.0f && dy < 0.0f && sy2 <= ny1 - 0.9f
		|| dx == 0.0f && dy > 0.0f && sy1 >= ny2 + 0.9f)
			return(performNudge(1.0f, dir));

		// Otherwise the subject is placed one unit beyond the far edge of the other atoms.
		setupResultJustMolecule();

		// Compute the required displacement of the portions
		float ox = 0.0f, oy = 0.0f;
		// For example, nudging right with the other atoms spanning x = 0 to 5 and the subject
		// starting at x = 2 gives ox = 5 - 2 + 1 = 4. The subject's left edge then lands at 6.
		if(dx < 0.0f)
			ox = nx1 - sx2 - 1.0f;
		if(dx > 0.0f)
			ox = nx2 - sx1 + 1.0f;
		if(dy < 0.0f)
			oy = ny1 - sy2 - 1.0f;
		if(dy > 0.0f)
			oy = ny2 - sy1 + 1.0f;

		int[] subj = instate.subjectAtoms();
		for(int n = 0; n < subj.length; n++){
			float x = outstate.mol.atomX(subj[n]);
			float y = outstate.mol.atomY(subj[n]);
			outstate.mol.setAtomPos(subj[n], x + ox, y + oy);
		}
		return(true);
	}

	/**
	 * Implements the flip primitive
	 */
	private boolean performFlip(boolean isVertical){
		if(instate.mol.numAtoms() < 2){
			msg = "At least 2 atoms are required.";
			return(false);
		}

		// Work out the set of subject atoms
		int natoms = instate.mol.numAtoms();
		// The subject mask is widened below to cover the atoms to flip. The centre is always taken
		// from the current atom or bond when one exists, even when the whole molecule flips.
		boolean[] mask = instate.subjectMask();
		boolean haveCentre = false;
		float cx = 0.0f, cy = 0.0f;
		if(instate.currentAtom > 0){
			haveCentre = true;
			cx = instate.mol.atomX(instate.currentAtom);
			cy = instate.mol.atomY(instate.currentAtom);
		}else if(instate.currentBond > 0){
			haveCentre = true;
			int bfr = instate.mol.bondFrom(instate.currentBond);
			int bto = instate.mol.bondTo(instate.currentBond);
			cx = 0.5f * (instate.mol.atomX(bfr) + instate.mol.atomX(bto));
			cy = 0.5f * (instate.mol.atomY(bfr) + instate.mol.atomY(bto));
		}
		// An empty subject flips the whole molecule. A subject without a selection comes from the
		// current atom or bond, and then its whole connected component is flipped.
		if(instate.subjectLength() == 0){
			for(int n = 0; n < mask.length; n++)
				mask[n] = true;
		}else if(instate.hasSelection() == false){
			// If any atom or bond is current, flip that one connected component
			int cc;
			if(instate.currentAtom > 0)
				cc = instate.mol.atomConnComp(instate.currentAtom);
			else
				cc = instate.mol.atomConnComp(instate.mol.bondFrom(instate.currentBond));
			for(int n = 1; n <= natoms; n++)
				if(instate.mol.atomConnComp(n) == cc)
					mask[n - 1] = true;
		}
		int selsz = 0;
		for(int n = 0; n < natoms; n++)
			if(mask[n])
				selsz++;
		// This second check covers a current atom or bond whose component has only one atom.
		if(selsz < 2){
			msg = "At least 2 atoms are required.";
			return(false);
		}

		if(doCommit == false)
			return(true);

		// Work out the centre point for the flip.  This is either the
		// current atom itself, or the centre-point of the current bond, or
		// the centre of gravity of the coordinates of all selected atoms.
		if(haveCentre == false){
			for(int n = 1; n <= natoms; n++)
				if(mask[n - 1]){
					cx += instate.mol.atomX(n);
					cy += instate.mol.atomY(n);
				}
			float invSz = 1.0f / selsz;
			cx *= invSz;
			cy *= invSz;
		}
		
		setupResultJustMolecule();

		// Work out the mirror point for each atom, then adjust the x or
		// y coordinate by the appropriate amount
		for(int n = 1; n <= natoms; n++){
			if(mask[n - 1] == false)
				continue;
			if(isVertical == false)
				outstate.mol.setAtomX(n, 2.0f * cx - outstate.mol.atomX(n));
			else
				outstate.mol.setAtomY(n, 2.0f * cy - outstate.mol.atomY(n));
		}
		return(true);
	}

	/**
	 * Implements the scale primitive.
	 */
	private boolean performScale(float scale){
		// If the subject is two atoms joined by a non-ring bond, the two sides of that
		// bond are moved apart (or together); otherwise the subject atoms are scaled
		// about a centre point.
		if(instate.subjectLength() < 2){
			msg = "At least 2 atoms are required.";
			return(false);
		}

		// The check-only pass verifies only that there are at least two subject atoms, so it
		// always succeeds past that point.
		if(doCommit){
			setupResultJustMolecule();

			int[] subj = instate.subjectAtoms();
			if(subj.length == 2){
				int b = outstate.mol.findBond(subj[0], subj[1]);
				if(b > 0 && outstate.mol.bondInRing(b) == false){
					// Make a copy, and delete the given bond
					Molecule ccmol = outstate.mol.clone();
					// The bond is not in a ring, so removing it in the copy splits off exactly two
					// sides. Atoms in other components belong to neither side and do not move.
					ccmol.deleteBond(b);
					IntVector idx1 = new IntVector();
					IntVector idx2 = new IntVector();
					int n;
					for(n = 1; n <= ccmol.numAtoms(); n++){
						if(ccmol.atomConnComp(n) == ccmol.atomConnComp(subj[0])){
							idx1.add(n);
						}else if(ccmol.atomConnComp(n) == ccmol.atomConnComp(subj[1])){
							idx2.add(n);
						}
					}
					// So, now we've got the lists of atoms on each side of the bond.  The
					// smaller side is moved (or both sides by half if they are equal).
					float dx = (outstate.mol.atomX(subj[1]) - outstate.mol.atomX(subj[0])) * (scale - 1.0f);
					float dy = (outstate.mol.atomY(subj[1]) - outstate.mol.atomY(subj[0])) * (scale - 1.0f);
					if(idx1.size() == idx2.size()){
						dx *= 0.5f;
						dy *= 0.5f;
					}
					if(idx1.size() <= idx2.size())
						for(n = 0; n < idx1.size(); n++){
							int atom = idx1.get(n);
							outstate.mol.setAtomPos(atom, outstate.mol.atomX(atom) - dx, outstate.mol.atomY(atom) - dy);
						}
					if(idx2.size() <= idx1.size())
						for(n = 0; n < idx2.size(); n++){
							int atom = idx2.get(n);
							outstate.mol.setAtomPos(atom, outstate.mol.atomX(atom) + dx, outstate.mol.atomY(atom) + dy);
						}
					return(true);
				}
			}

			// If we get here, the subject is not 2 atoms connected by a non-ring
			// bond.  First, decide where the scaling will be relative to.
			float cx = 0.0f;
			float cy = 0.0f;
			int n;
			// The scaling centre is the current atom, else the midpoint of the current bond, else
			// the mean of the subject atoms.
			if(instate.currentAtom > 0){
				cx = instate.mol.atomX(instate.currentAtom);
				cy = instate.mol.atomY(instate.currentAtom);
			}else if(instate.currentBond <= 0){
				for(n = 0; n < instate.subjectLength(); n++){
					cx += outstate.mol.atomX(subj[n]);
					cy += outstate.mol.atomY(subj[n]);
				}
				float invSz = 1.0f / instate.subjectLength();
				cx *= invSz;
				cy *= invSz;
			}else{
				int bfr = instate.mol.bondFrom(instate.currentBond);
				int bto = instate.mol.bondTo(instate.currentBond);
				cx = 0.5f * (instate.mol.atomX(bfr) + instate.mol.atomX(bto));
				cy = 0.5f * (instate.mol.atomY(bfr) + instate.mol.atomY(bto));
			}

			// So, now we've got centre point cx, cy.  We can now apply the scaling.
			for(n = 0; n < instate.subjectLength(); n++){
				float x = outstate.mol.atomX(subj[n]);
				float y = outstate.mol.atomY(subj[n]);
				outstate.mol.setAtomPos(subj[n], cx + scale * (x - cx), cy + scale * (y - cy));
			}
		}
		return(true);
	}

	/**
	 * Implements the rotate primitive
	 */
	private boolean performRotate(float theta){
		if(instate.mol.numAtoms() == 0){
			msg = "There are no atoms.";
			return(false);
		}

		// If current atom is set and no selection exists, rotate the single component
		// that contains the current atom, about that atom.
		// If current bond is set and no selection exists, and one end of the bond is
		// terminal, rotate just that bond about its other end; otherwise rotate the
		// component containing the bond about the bond's centre.
		// If neither an ordinary selection nor a current atom or bond exists, rotate the
		// whole molecule about its centre.
		boolean[] mask = instate.subjectMask();
		int ca = instate.currentAtom;
		int cb = instate.currentBond;
		int n;

		// If no selection exists, set one up
		if(instate.subjectLength() == 0){
			for(n = 0; n < mask.length; n++)
				mask[n] = true;
		}else if(instate.hasSelection() == false){
			int cc = 0;
			if(ca != 0){
				cc = instate.mol.atomConnComp(ca);
			}else{
				int bfr = instate.mol.bondFrom(cb);
				int bto = instate.mol.bondTo(cb);
				// For a current bond with one terminal end, only the two bond atoms are masked and
				// the pivot becomes the branched end. In effect, only the terminal atom swings.
				if(instate.mol.atomAdjCount(bfr) == 1 && instate.mol.atomAdjCount(bto) > 1){
					mask[bfr - 1] = true;
					mask[bto - 1] = true;
					cb = 0;
					ca = bto;
				}else if(instate.mol.atomAdjCount(bfr) > 1 && instate.mol.atomAdjCount(bto) == 1){
					mask[bfr - 1] = true;
					mask[bto - 1] = true;
					cb = 0;
					ca = bfr;
				}else
					cc = instate.mol.atomConnComp(bfr);
			}
			if(cc > 0)
				for(int n1 = 1; n1 <= instate.mol.numAtoms(); n1++)
					if(instate.mol.atomConnComp(n1) == cc)
						mask[n1 - 1] = true;
		}

		// Determine the centre point of the rotation
		float cx = 0f, cy = 0f;
		if(ca > 0){
			cx = instate.mol.atomX(ca);
			cy = instate.mol.atomY(ca);
		}else if(cb <= 0){
			int sz = 0;
			for(n = 1; n <= instate.mol.numAtoms(); n++)
				if(mask[n - 1]){
					cx += instate.mol.atomX(n);
					cy += instate.mol.atomY(n);
					sz++;
				}
			// sz is at least 1 here, because the molecule has atoms and an empty subject masks all
			// of them.
			float invSz = 1f / sz;
			cx *= invSz;
			cy *= invSz;
		}else{
			int bfr = instate.mol.bondFrom(cb);
			int bto = instate.mol.bondTo(cb);
			cx = 0.5f * (instate.mol.atomX(bfr) + instate.mol.atomX(bto));
			cy = 0.5f * (instate.mol.atomY(bfr) + instate.mol.atomY(bto));
		}

		setupResultJustMolecule();
		
		float cosTheta = (float)Math.cos(theta);
		float sinTheta = (float)Math.sin(theta);
		for(n = 1; n <= instate.mol.numAtoms(); n++)
			if(mask[n - 1]){
				float x = outstate.mol.atomX(n) - cx;
				float y = outstate.mol.atomY(n) - cy;
				// This is a standard rotation about the centre. In the Y-up model space a positive
				// angle turns counterclockwise, so 90 degrees sends an offset of (1,0) to (0,1).
				outstate.mol.setAtomPos(n, x * cosTheta + cx - y * sinTheta,
										   x * sinTheta + cy + y * cosTheta);
			}
		return(true);
	}

	/**
	 * Implements the bond distance primitive
	 */
	private boolean performBondDistance(){
		return(false);
	}

	/**
	 * Implements the select primitive
	 */
	private boolean performSelect(int type){
		if(requireSubject() == false)
			return(false);
		int natoms = instate.mol.numAtoms();
		int ca = instate.currentAtom;
		int cb = instate.currentBond;
		boolean[] mask = instate.subjectMask();

		boolean[] outmask = null;
		boolean[] selmask = instate.selmask;

		// A stored mask is reused only when its length matches the atom count. A null mask, or one
		// left from a different atom count, counts as no selection.
		if(type == SELECTION_TOGGLE){
			// A very special, simple case.  The required state is the opposite of
			// the current state of the current atom in the selection set, treating
			// all atoms as unselected if there is no selection.
			if(Vec.length(selmask) == natoms)
				outmask = Vec.duplicate(selmask);
			else
				outmask = Vec.booleanArray(false, natoms);

			if(ca > 0){
				outmask[ca - 1] = !outmask[ca - 1];
			}else if(cb > 0){
				int bfr = instate.mol.bondFrom(cb);
				int bto = instate.mol.bondTo(cb);
				// For a current bond, both ends are cleared only if both were selected. Otherwise
				// both are set, so a half-selected bond becomes fully selected.
				boolean sel = (outmask[bfr - 1] == true && outmask[bto - 1] == true)? false: true;
				outmask[bfr - 1] = sel;
				outmask[bto - 1] = sel;
			}
		}else if(type == SELECTION_CURELEMENT){
			// Select all atoms of the same element type as the current
			// atom or bond.
			if(Vec.length(selmask) == natoms)
				outmask = Vec.duplicate(selmask);
			else
				outmask = Vec.booleanArray(false, natoms);

			String el1 = null;
			String el2 = null;
			
			if(ca > 0)
				el1 = instate.mol.atomElement(ca);
			else if(cb > 0){
				el1 = instate.mol.atomElement(instate.mol.bondFrom(cb));
				el2 = instate.mol.atomElement(instate.mol.bondTo(cb));
			}
			
			for(int n = 1; n <= natoms; n++){
				String el = instate.mol.atomElement(n);
				// el2 stays null for a current atom, and equals(null) is false, so only el1
				// matches. With neither a current atom nor a bond, nothing is added.
				if(el.equals(el1) || el.equals(el2))
					outmask[n - 1] = true;
			}
		}else if(type == SELECTION_GROW){
			// If there is no selection, select either the current atom, or
			// both atoms of the current bond.
			if(instate.hasSelection() == false){
				outmask = Vec.booleanArray(false, natoms);
				if(ca > 0)
					outmask[ca - 1] = true;
				else if(cb > 0){
					outmask[instate.mol.bondFrom(cb) - 1] = true;
					outmask[instate.mol.bondTo(cb) - 1] = true;
				}
			}else
				outmask = MolUtil.selectionGrow(instate.mol, mask);
		}else if(type == SELECTION_SHRINK)
			outmask = MolUtil.selectionShrink(instate.mol, mask);
		else if(type == SELECTION_CHAIN)
			outmask = MolUtil.selectionExtendChain(instate.mol, mask);
		else if(type == SELECTION_SMRING)
			outmask = MolUtil.selectionExtendSmRing(instate.mol, mask);
		else if(type == SELECTION_RINGBLK)
			outmask = MolUtil.selectionExtendRingBlk(instate.mol, mask);

		// Decide on whether using the selection result requires an actual
		// change (i.e., it isn't a silly no-op like trying to extend the
		// the selection when every atom in the molecule is already selected)
		boolean anyChange = false;
		// A change means either some atom is selected where no mask existed before, or some
		// position differs within the old mask's length. An empty or null result is always "not
		// modified".
		if(Vec.length(outmask) > 0)
			for(int n = 0; n < outmask.length; n++){
				boolean sel = outmask[n];
				if((sel && Vec.length(selmask) == 0)
				|| (n < Vec.length(selmask) && sel != selmask[n])){
					anyChange = true;
					break;
				}
			}
		if(anyChange == false){
			msg = "Selection not modified.";
			return(false);
		}

		if(doCommit == false)
			return(true);

		setupResult(false, false, false);	// only the selection flags are going to be changed
		outstate.selmask = outmask;

		return(true);
	}

	/**
	 * Implements the cycle bond primitive
	 */
	private boolean performCycleBond(){
		int bnum = instate.currentBond;
		// Without a current bond this fails without setting msg, so getMessage() may return null
		// or an older message.
		if(bnum == 0)
			return(false);
		
		if(doCommit == false)
			return(true);
		
		// A triple bond is only allowed between C or N atoms, each of which has at most
		// one other single bond.
		boolean allowThree = true;
		int bfr = instate.mol.bondFrom(bnum);
		int bto = instate.mol.bondTo(bnum);
		String el1 = instate.mol.atomElement(bfr);
		String el2 = instate.mol.atomElement(bto);
		// A triple bond is offered only when both ends are C or N.
		if(el1.equals("C") == false && el1.equals("N") == false)
			allowThree = false;
		if(el2.equals("C") == false && el2.equals("N") == false)
			allowThree = false;
		
		// Sum the orders of the other bonds attached to the end atoms of the current bond
		int val1 = 0;
		int val2 = 0;
		// The other bonds on each end are summed by order. Any order outside 1 to 3 forbids the
		// triple bond, and the loop stops once it is ruled out.
		for(int n = 1; allowThree && n <= instate.mol.numBonds(); n++){
			if(n == bnum)
				continue;
			int a1 = instate.mol.bondFrom(n);
			int a2 = instate.mol.bondTo(n);
			int bo = instate.mol.bondOrder(n);
			if(a1 == bfr || a2 == bfr){
				if(bo >= 1 && bo <= 3)
					val1 += bo;
				else
					allowThree = false;
			}
			if(a1 == bto || a2 == bto){
				if(bo >= 1 && bo <= 3)
					val2 += bo;
				else
					allowThree = false;
			}
		}

		// Each end may carry at most one other single bond. For example, a carbon with one other
		// single bond (sum 1) allows a triple bond, while one with two other single bonds, or any
		// double bond (sum 2), does not.
		if(val1 > 1 || val2 > 1)
			allowThree = false;

		// If we get here, we've got all the information we need to decide what to do to the current bond.
		setupResult(true, true, true);	// Current atom or bond unaffected, but the molecule will be changed
		
		int bo = outstate.mol.bondOrder(bnum);
		int bt = outstate.mol.bondType(bnum);
		// Wedge types 1 and 2 are flipped by swapping the end atoms, and their order is left as it
		// is. Other bonds cycle through the orders 1, 2, 3 (when allowed), then back to 1.
		if(bt == 1 || bt == 2){
			// Flip wedge direction
			outstate.mol.setBondFromTo(bnum, bto, bfr);
		}else{
			// Cycle bond order with ...
			// bo=1 to be replaced by 2
			// bo=2 to be replaced by 3 if allowed, else 1
			// anything else to be replaced by 1
			if(bo == 1)
				bo = 2;
			else if(bo == 2)
				bo = allowThree? 3: 1;
			else
				bo = 1;
			outstate.mol.setBondOrder(bnum, bo);
		}
		return(true);
	}
	/**
	 * Implements the abbreviation group primitive
	 */
	private boolean performAbbrevGroup(){
		return(true);
	}

	/**
	 * Implements the abbreviation formula primitive
	 */
	private boolean performAbbrevFormula(){
		return(true);
	}

	/**
	 * Initialise the outstate ready for setting some of the fields.  This takes the fields in
	 * outstate back to their default values, assuming that the mol field will be set to some
	 * entirely new molecule.
	 */
	public void setupResultBlank(){
		// Only the atom count is copied here. Callers must set the mol field themselves.
		outstate = new MolEditState(instate.mol.numAtoms());
	}

	/**
	 * Initialise the outstate ready for setting some of the fields.  This copies the mol field
	 * from instate into outstate, but leaves the remaining fields defaulted.
	 */
	public void setupResultJustMolecule(){
		// The current atom and bond are passed as -1 and the selection as null. Callers that want
		// a current atom set it afterwards.
		outstate = new MolEditState(instate.mol, -1, -1, null);
	}

	/**
	 * Initialise the outstate ready for setting some of the fields.  This copies the mol field
	 * from instate into outstate, but leaves the current atom and bond unset, and the selection
	 * list as an empty (length==0, not null) array.
	 */
	public void setupResultUnselected(){
		outstate = new MolEditState(instate.mol, 0, 0, new boolean[0]);
	}

	/**
	 * Initialise the outstate ready for setting some of the fields.  Depending on the state of the
	 * boolean arguments, the molecule, selection flags, and current atom and bond can be set from
	 * the instate object, which means that changes to all four items would have to be checked then
	 * overrided later on.
	 */
	private void setupResult(boolean inclMol, boolean inclCurrent, boolean inclSelection){
		// The constructor sizes the other fields from the atom count. Each flag then copies one
		// part of instate, cloning the molecule and duplicating the selection mask, so later edits
		// to outstate never reach instate through these fields.
		outstate = new MolEditState(instate.mol.numAtoms());	// numAtoms used just to initialise all the other fields

		if(inclMol)
			outstate.mol = instate.mol.clone();
		if(inclCurrent){
			outstate.currentAtom = instate.currentAtom;
			outstate.currentBond = instate.currentBond;
		}
		if(inclSelection)
			outstate.selmask = (instate.selmask == null)? null: Vec.duplicate(instate.selmask);
	}

	/**
	 * Several primitives require at least one atom to modify.
	 * If there aren't any atoms, then explain that to the user
	 */
	private boolean requireAtoms(){
		if(instate.mol.numAtoms() == 0){
			msg = "There are no atoms.";
			return(false);
		}
		return(true);
	}

	/**
	 * Several primitives require at least one atom to modify.
	 * If there isn't one, then explain that to the user
	 */
	private boolean requireSubject(){
		if(requireAtoms() == false)
			return(false);

		// Now check whether there are any (apparently) subject atoms
		boolean ok;
		// A subject may come from a selection or from the current atom or bond, as the message
		// says. Any one of these is enough.
		if(instate.subjectLength() == 0){
			ok = false;
			msg = "There must be a current atom or bond, or selected atoms.";
		}else
			ok = true;
		return(ok);
	}

	/*
	 * Several primitives deal with selecting some connected components.
	 * If there are two or more components, they will be selected one
	 * by one.  To work out this selection logic, the caller can call
	 * this routine, passing the set of output groups from a subgraph
	 * connected component identification routine.  The first group whose
	 * atoms are all in the input subject is found, and the group that is
	 * dir steps on from it (wrapping around) is used.  If there is no
	 * subject or no such group, the first group is used.
	 * @param groups is an integer matrix, as output from the
	 *   MolUtil.componentList() routine.  In particular, a set of
	 *   atom ordinals that can be used to index atoms in the input
	 *   instate molecule.
	 * @param dir is the number of groups to step on by
	 * @return an integer indicating which row of the 'groups' array should
	 *   be marked as current.
	 */
	private int pickSelectedGroup(int[][] groups, int dir){
		// With no subject the first group is returned, so a fresh selection always starts at group
		// 0.
		if(instate.subjectLength() == 0)
			return(0);
		boolean[] mask = instate.subjectMask();

		for(int i = 0; i < groups.length; i++){
			boolean all = true;
			for(int j = 0; j < groups[i].length; j++)
				if(mask[groups[i][j] - 1] == false){
					all = false;
					break;
				}
			if(all == false)
				continue;

			// If the i'th group is entirely matched by the selections, then choose the
			// next group, where the groups are considered in a circular manner.  We have
			// to worry that -1 mod groups.length isn't defined in all languages, so we
			// check explicitly.
			int i1 = i + dir;
			// The wrap is applied once and explicitly, instead of using %, because Java's % keeps
			// the sign of a negative left operand. For example, with 3 groups, stepping -1 from
			// group 0 gives 2 and stepping 1 from group 2 gives 0.
			if(i1 < 0){
				i1 += groups.length;
				return(i1);
			}
			if(i1 >= groups.length)
				i1 -= groups.length;
			return(i1);
		}
		return(0);
	}
}
