/*
 * Builds and runs the pop-up context menus of the molecule sketcher. Each instance fills its
 * inherited button bank for one subtype (main, atom, bond, select, move, rings or an element list)
 * and keeps a parallel table of responses keyed by command ID. Most buttons are offered only after
 * a dry run of the matching MoleculePrimitive against the draw view's current edit state succeeds,
 * so the menu reflects what can be done right now. When a button is hit, its response does one of
 * three things: it performs that primitive for real and installs the resulting state, it runs a
 * special command such as undo or zoom, or it builds a further DrawContext and shows it as a
 * submenu at the same finger position. Ring templates are composed once into a shared static list
 * and reused by every rings bank.
 */
package com.weldazo.android.mmdslib.ui.sk;

import android.graphics.Bitmap;
import android.util.FloatMath;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.gfx.ImageUtil;
import com.weldazo.android.mmdslib.gfx.RenderEffects;
import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.mol.MoleculePrimitive;
import com.weldazo.android.mmdslib.mol.SketchUtil;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;

import java.util.ArrayList;

/** A special tray of actions relevant to a particular context.
 */
public class DrawContext extends ButtonBank
{
/**
 * Bank subtypes chosen by the second constructor; SUBTYPE_MAIN is built by the one-argument
 * constructor instead, and a subtype with no branch there gives an empty bank.
 */
public static final int SUBTYPE_MAIN=0, SUBTYPE_ATOM=1, SUBTYPE_BOND=2,
    SUBTYPE_SELECT=3, SUBTYPE_MOVE=4, SUBTYPE_RINGS=5, SUBTYPE_ATOM_SBLOCK=6,
    SUBTYPE_ATOM_PBLOCK=7, SUBTYPE_ATOM_DBLOCK=8,  SUBTYPE_ATOM_FBLOCK=9,
    SUBTYPE_ATOM_NOBLE=10, SUBTYPE_ATOM_ABBREV=11;
/** Special command codes for a context bank. */
public static final int
    SPECIAL_EDIT=-1, SPECIAL_UNDO=-2, SPECIAL_REDO=-3, SPECIAL_ZOOMFIT=-4,
    SPECIAL_ZOOMOUT=-5, SPECIAL_ZOOMIN=-6, SPECIAL_SUB_ATOM=-7,
    SPECIAL_SUB_BOND=-8, SPECIAL_SUB_SELECT=-9,
    SPECIAL_SUB_MOVE=-10, SPECIAL_SUB_RINGS=-11;
/**
 * Codes for opening the element-list submenus; like every special code they are negative, which
 * dealWithResponse relies on, since it treats a code as a primitive only when it is greater than
 * zero.
 */
public static final int SPECIAL_ATOM_SBLOCK=-101, SPECIAL_ATOM_PBLOCK=-102,
    SPECIAL_ATOM_DBLOCK=-103, SPECIAL_ATOM_FBLOCK=-104, SPECIAL_ATOM_NOBLE=-105,
    SPECIAL_ATOM_ABBREV=-106;
/**
 * Special code whose response param holds an Integer index into smallRings.
 */
public static final int SPECIAL_RING_PLACE=-201;
/**
 * Ring sizes of the templates, paired index by index with SMALL_RING_CONJ; the same index becomes
 * the template's position in smallRings and its button order in the rings bank.
 */
public static final int[] SMALL_RING_SIZE={ 6, 6, 5, 5, 7, 8, 3, 4 };
/**
 * True where the ring at the same index of SMALL_RING_SIZE gets alternating single and double
 * bonds, so the first two entries give a saturated and an unsaturated six-ring.
 */
public static boolean[] SMALL_RING_CONJ
    ={ false, true, false, true, false, false, false, false };

/**
 * Ring templates shared by all instances, filled lazily by populateRings so each is composed only
 * once; dealWithResponse looks templates up here by the index stored in a ring button's response.
 */
private static ArrayList<Molecule> smallRings=new ArrayList<Molecule>();

/**
 * Activity providing the draw view, the interactive view and the edit-atoms action that every
 * button goes through.
 */
protected DrawActivity owner;
/**
 * One entry per button added, keyed by the button's command ID; hitButton scans it to turn a
 * button press into an action.
 */
ArrayList<ButtonResponse> responses=new ArrayList<ButtonResponse>();
private int subType;

/**
 * Builds the main menu from the edit state as it is at construction; the buttons are not
 * recomputed if the molecule changes later.
 */
public DrawContext(DrawActivity owner)
    { super(owner,owner.getInteractive());
    this.owner=owner;
    subType=SUBTYPE_MAIN;
    populateMain();
    }

/**
 * Builds one submenu; the element-block subtypes all share populateElementList, each with a
 * different AtomBank list.
 */
public DrawContext(DrawActivity owner,int subtype)
    { super(owner,owner.getInteractive());
    this.owner=owner;
    if( subtype==SUBTYPE_ATOM )      populateAtom();
    else if( subtype==SUBTYPE_BOND ) populateBond();
    else if( subtype==SUBTYPE_SELECT ) populateSelect();
    else if( subtype==SUBTYPE_MOVE ) populateMove();
    else if( subtype==SUBTYPE_RINGS ) populateRings();
    else if( subtype==SUBTYPE_ATOM_SBLOCK )
        populateElementList(AtomBank.ELEMENTS_S_BLOCK);
    else if( subtype==SUBTYPE_ATOM_PBLOCK )
        populateElementList(AtomBank.ELEMENTS_P_BLOCK);
    else if( subtype==SUBTYPE_ATOM_DBLOCK )
        populateElementList(AtomBank.ELEMENTS_D_BLOCK);
    else if( subtype==SUBTYPE_ATOM_FBLOCK )
        populateElementList(AtomBank.ELEMENTS_F_BLOCK);
    else if( subtype==SUBTYPE_ATOM_NOBLE )
        populateElementList(AtomBank.ELEMENTS_NOBLE);
    else if( subtype==SUBTYPE_ATOM_ABBREV )
        populateElementList(AtomBank.ELEMENTS_ABBREV);
    }

/** Handle hitting a button in this context window. This searches for the
 *  button index in the table of responses, makes sure to close the bank
 *  (unless the response "keepOpen" attribute is set), and then does the
 *  assigned action.
 */
@Override public void hitButton(int cmdID)
    { for( int n=0; n<responses.size(); n++ )
        { ButtonResponse resp=responses.get(n);
        // Command IDs are assigned as numButtons()+1 when each button is added, so the first
        // matching response is the one for the pressed button.
        if( resp.cmdID!=cmdID ) continue;
        // The bank is hidden before the action runs, so a submenu that the action opens is shown
        // after the old bank has been closed; buttons with keepOpen stay up for repeated presses
        // such as nudges and zooms.
        if( !resp.keepOpen ) owner.getInteractive().hideContextBank();
        dealWithResponse(resp);
        break;
        }
    }

/**
 * Performs one response: a positive prim is run for real as a MoleculePrimitive on the current
 * edit state, while negative codes run special commands or choose a submenu to show; a prim of
 * zero matches no branch and does nothing.
 */
private void dealWithResponse(ButtonResponse resp)
    { // Response prim < 0 indicates a special action.
    DrawView dv=owner.getDrawView();
    InteractiveView iv=owner.getInteractive();
    // Set only by the submenu branches; shown at the end if it came out non-empty.
    DrawContext showbank=null;
    if( resp.prim>0 )
        { // Not a special action, so assume mutation.
        iv.clearMessage();
        MolEditState instate=dv.getEditState();
        MoleculePrimitive molprim
            =new MoleculePrimitive(owner,resp.prim,instate,resp.param);
        // Gives the primitive the point where the bank was opened, converted by the draw view from
        // screen pixels into molecule coordinates.
        molprim.setFingerCoordinates(dv.xToAng(getFingerX()),
            dv.yToAng(getFingerY()) );
        // perform(true) applies the change; on failure its message, if any, is flashed with the
        // flag set to true and the edit state is left alone.
        if( !molprim.perform(true) )
            { if( Util.notBlank(molprim.getMessage()) )
                iv.flashMessage(molprim.getMessage(),true);
            return;
            }
        MolEditState outstate=molprim.getResult();
        // A paste result is not installed directly but handed to FusionBank to be fused into the
        // structure, with this bank passed along; an abbreviation-group result is not installed
        // here at all; any other result replaces the draw view's edit state.
        if( outstate!=null )
            if( resp.prim==MoleculePrimitive.PRIM_PASTE )
                FusionBank.fuseMolecule(owner,this,outstate.mol,null);
            else if( resp.prim!=MoleculePrimitive.PRIM_ABBREV_GROUP )
                dv.setEditState(outstate);
        // A message from a successful primitive is flashed with the flag set to false.
        if( Util.notBlank(molprim.getMessage()) )
            iv.flashMessage(molprim.getMessage(),false);
        }
    else if( resp.prim==SPECIAL_EDIT )
        owner.openEditAtoms();
    else if( resp.prim==SPECIAL_UNDO )
        { if( dv.canUndo() ) dv.performUndo(); }
    else if( resp.prim==SPECIAL_REDO )
        { if( dv.canRedo() ) dv.performRedo(); }
    else if( resp.prim==SPECIAL_ZOOMFIT )
        dv.scaleToFit();
    else if( resp.prim==SPECIAL_ZOOMOUT )
        dv.zoomOut();
    else if( resp.prim==SPECIAL_ZOOMIN )
        dv.zoomIn();
    else if( resp.prim==SPECIAL_RING_PLACE )
        { int ridx=(Integer)resp.param;
        Molecule templ=smallRings.get(ridx);
        FusionBank.fuseMolecule(owner,null,templ,null);
        }
    else if( resp.prim==SPECIAL_SUB_ATOM )
        showbank=new DrawContext(owner,SUBTYPE_ATOM);
    else if( resp.prim==SPECIAL_SUB_BOND )
        showbank=new DrawContext(owner,SUBTYPE_BOND);
    else if( resp.prim==SPECIAL_SUB_SELECT )
        showbank=new DrawContext(owner,SUBTYPE_SELECT);
    else if( resp.prim==SPECIAL_SUB_MOVE )
        showbank=new DrawContext(owner,SUBTYPE_MOVE);
    else if( resp.prim==SPECIAL_SUB_RINGS )
        showbank=new DrawContext(owner,SUBTYPE_RINGS);
    else if( resp.prim==SPECIAL_ATOM_SBLOCK )
        showbank=new DrawContext(owner,SUBTYPE_ATOM_SBLOCK);
    else if( resp.prim==SPECIAL_ATOM_PBLOCK )
        showbank=new DrawContext(owner,SUBTYPE_ATOM_PBLOCK);
    else if( resp.prim==SPECIAL_ATOM_DBLOCK )
        showbank=new DrawContext(owner,SUBTYPE_ATOM_DBLOCK);
    else if( resp.prim==SPECIAL_ATOM_FBLOCK )
        showbank=new DrawContext(owner,SUBTYPE_ATOM_FBLOCK);
    else if( resp.prim==SPECIAL_ATOM_NOBLE )
        showbank=new DrawContext(owner,SUBTYPE_ATOM_NOBLE);
    else if( resp.prim==SPECIAL_ATOM_ABBREV )
        showbank=new DrawContext(owner,SUBTYPE_ATOM_ABBREV);
    // A submenu is shown only if it has at least one button, so an element list in which no
    // element can be applied right now is silently skipped; it takes this bank's finger position
    // so its actions act at the same spot.
    if( showbank!=null && showbank.numButtons()>0 )
        { showbank.setFingerPos(this.getFingerX(),this.getFingerY() );
        iv.showContextBank(showbank);
        }
    }

/** Add buttons to the "main menu" bank. */
private void populateMain()
    { DrawView dv=owner.getDrawView();
    // Every visibility test below reads this one snapshot of the molecule and its subject.
    MolEditState instate=dv.getEditState();
    // With an empty molecule the atom choices are added straight into the main bank rather than
    // behind a submenu button.
    if( instate.mol.numAtoms()>0 )
        addSpecial(R.drawable.actions_main_atom,
            "Open the Atom submenu.",SPECIAL_SUB_ATOM,true,false);
    else // If none available, just go directly to atom submenu.
        populateAtom();
    if( instate.subjectLength()>0 )
        addSpecial(R.drawable.actions_main_bond,
            "Open the Bond submenu.",SPECIAL_SUB_BOND,true,false);
    if( instate.mol.numAtoms()>0 )
        addSpecial(R.drawable.actions_main_select,
            "Open the Select submenu.",SPECIAL_SUB_SELECT,true,false);
    // && binds tighter than ||, so Move is offered for two or more atoms, or for one atom when the
    // subject is non-empty; for example, a single atom with no subject gets no Move button.
    if( instate.mol.numAtoms()>=2 || instate.mol.numAtoms()>0 &&
        instate.subjectLength()>0 )
        addSpecial(R.drawable.actions_main_move,
            "Open the Move submenu.",SPECIAL_SUB_MOVE,true,false);
    // Rings are offered when the subject has at most two items, including when it has none.
    if( instate.subjectLength()<=2 )
        addSpecial(R.drawable.actions_context_small_rings,
            "Open Small Rings submenu.",SPECIAL_SUB_RINGS,true,false);
    // Edit is offered when currentAtom is above 0 or the subject has exactly one item.
    if( instate.currentAtom>0 || instate.subjectLength()==1 )
        addSpecial(R.drawable.actions_main_edit,
            "Edit the current atom.",SPECIAL_EDIT,false,false);
    // Both stay 0 when the button is not added; maybeAddIcon likewise returns 0 for a skipped
    // button, so registerBuddy may receive 0 for either partner.
    int cmdUndo=0, cmdRedo=0;
    if( dv.canUndo() )
        cmdUndo=addSpecial(R.drawable.actions_main_undo,
            "Undo last change.",SPECIAL_UNDO,false,false);
    if( dv.canRedo() )
        cmdRedo=addSpecial(R.drawable.actions_main_redo,
            "Cancel last undo.",SPECIAL_REDO,false,false);

    // Each maybeAddIcon call below dry-runs its primitive, so delete, clipboard, charge and bond
    // buttons appear only when they apply to the current subject.
    maybeAddIcon(R.drawable.actions_main_delete,
        "Delete selected atoms and bonds.",MoleculePrimitive.PRIM_DELETE);
    int cmdCut=maybeAddIcon(R.drawable.actions_main_cut,
        "Copy selection to clipboard, and remove.",MoleculePrimitive.PRIM_CUT);
    int cmdCopy=maybeAddIcon(R.drawable.actions_main_copy,
        "Copy selection to clipboard.",MoleculePrimitive.PRIM_COPY);
    maybeAddIcon(R.drawable.actions_main_paste,
        "Paste clipboard contents.",MoleculePrimitive.PRIM_PASTE);
    // Plus and minus use the same primitive code; only the Integer param, +1 or -1, differs.
    int cmdPlus=maybeAddIcon(R.drawable.actions_atom_plus,
        "Increase the atom charge.",MoleculePrimitive.PRIM_CHARGE,Integer.valueOf(1));
    int cmdMinus=maybeAddIcon(R.drawable.actions_atom_minus,
        "Decrease the atom charge.",MoleculePrimitive.PRIM_CHARGE,Integer.valueOf(-1));
    // The bond order buttons pass the order 0 to 4 as param; the stereo buttons below use
    // PRIM_BONDTYPE with 1, 2 or 3 for inclined, declined and unknown, as their help text gives.
    maybeAddIcon(R.drawable.actions_bond_zero,
        "Create or set bonds to zero-order.",
        MoleculePrimitive.PRIM_BONDORDER,Integer.valueOf(0));
    maybeAddIcon(R.drawable.actions_bond_one,
        "Create or set bonds to single.",
        MoleculePrimitive.PRIM_BONDORDER,Integer.valueOf(1));
    maybeAddIcon(R.drawable.actions_bond_two,
        "Create or set bonds to double.",
        MoleculePrimitive.PRIM_BONDORDER,Integer.valueOf(2));
    maybeAddIcon(R.drawable.actions_bond_three,
        "Create or set bonds to triple.",
        MoleculePrimitive.PRIM_BONDORDER,Integer.valueOf(3));
    maybeAddIcon(R.drawable.actions_bond_four,
        "Create or set bonds to quadruple.",
        MoleculePrimitive.PRIM_BONDORDER,Integer.valueOf(4));
    maybeAddIcon(R.drawable.actions_bond_up,
        "Create or set bonds to inclined.",
        MoleculePrimitive.PRIM_BONDTYPE,Integer.valueOf(1));
    maybeAddIcon(R.drawable.actions_bond_down,
        "Create or set bonds to declined.",
        MoleculePrimitive.PRIM_BONDTYPE,Integer.valueOf(2));
    maybeAddIcon(R.drawable.actions_bond_squig,
        "Create or set bonds to unknown stereochemistry.",
        MoleculePrimitive.PRIM_BONDTYPE,Integer.valueOf(3));
    maybeAddIcon(R.drawable.actions_bond_switch,
        "Cycle through likely bond geometries.",
        MoleculePrimitive.PRIM_BONDSWITCH);
    maybeAddIcon(R.drawable.actions_bond_add_two,
        "Add two new bonds to the subject atom.",
        MoleculePrimitive.PRIM_BONDADDTWO);
    maybeAddIcon(R.drawable.actions_bond_insert,
        "Insert a methylene into the subject bond.",
        MoleculePrimitive.PRIM_BONDINSERT);
    maybeAddIcon(R.drawable.actions_move_join,
        "Overlapping atoms will be joined as one.",
        MoleculePrimitive.PRIM_JOIN);
    
    // Buddy pairs link the command IDs of opposite actions; with undo available but not redo the
    // pair is (ID, 0).
    registerBuddy(cmdUndo,cmdRedo);
    registerBuddy(cmdCut,cmdCopy);
    registerBuddy(cmdPlus,cmdMinus);
    }

/** Add buttons to the "atom" subcontext menu. */
private void populateAtom()
    { maybeAddText("C",
        "Change subject atoms to C",
        MoleculePrimitive.PRIM_ELEMENT,"C",false);
    // This and every other common element button, like the C one above it, is kept only if
    // changing the subject to that element passes the dry run; keepOpen is false so the bank
    // closes after one choice.
    maybeAddText("N",
        "Change subject atoms to N.",
        MoleculePrimitive.PRIM_ELEMENT,"N",false);
    maybeAddText("O",
        "Change subject atoms to O.",
        MoleculePrimitive.PRIM_ELEMENT,"O",false);
    maybeAddText("P",
        "Change subject atoms to P.",
        MoleculePrimitive.PRIM_ELEMENT,"P",false);
    maybeAddText("S",
        "Change subject atoms to S.",
        MoleculePrimitive.PRIM_ELEMENT,"S",false);
    maybeAddText("H",
        "Change subject atoms to H.",
        MoleculePrimitive.PRIM_ELEMENT,"H",false);
    maybeAddText("F",
        "Change subject atoms to F.",
        MoleculePrimitive.PRIM_ELEMENT,"F",false);
    maybeAddText("Cl",
        "Change subject atoms to Cl.",
        MoleculePrimitive.PRIM_ELEMENT,"Cl",false);
    maybeAddText("Br",
        "Change subject atoms to Br.",
        MoleculePrimitive.PRIM_ELEMENT,"Br",false);
    maybeAddText("I",
        "Change subject atoms to I.",
        MoleculePrimitive.PRIM_ELEMENT,"I",false);
    // The list-submenu buttons are always added, without a dry run; a list that comes out empty
    // when opened is never shown.
    addSpecial(R.drawable.actions_atom_abbrev,
        "Open list of common labels.",SPECIAL_ATOM_ABBREV,true,false);
    addSpecial(R.drawable.actions_atom_sblock,
        "Open list of s-block elements.",SPECIAL_ATOM_SBLOCK,true,false);
    addSpecial(R.drawable.actions_atom_pblock,
        "Open list of p-block elements.",SPECIAL_ATOM_PBLOCK,true,false);
    addSpecial(R.drawable.actions_atom_dblock,
        "Open list of d-block elements.",SPECIAL_ATOM_DBLOCK,true,false);
    addSpecial(R.drawable.actions_atom_fblock,
        "Open list of f-block elements.",SPECIAL_ATOM_FBLOCK,true,false);
    addSpecial(R.drawable.actions_atom_noble,
        "Open list of noble elements.",SPECIAL_ATOM_NOBLE,true,false);
    }

/** Add buttons to the "bond" subcontext menu. */
private void populateBond()
    { maybeAddIcon(R.drawable.actions_bond_connect,
        "Connect selected atoms, by proximity.",MoleculePrimitive.PRIM_CONNECT);
    // Connect, disconnect and each geometry below are shown only when the dry run with that param
    // succeeds.
    maybeAddIcon(R.drawable.actions_bond_disconnect,
        "Disconnect selected atoms.",MoleculePrimitive.PRIM_DISCONNECT);
    // Geometry buttons pass a SketchUtil geometry code, boxed as an Integer, as the param to
    // PRIM_BONDGEOM.
    maybeAddIcon(R.drawable.actions_bond_linear,
        "Apply linear geometry.",
        MoleculePrimitive.PRIM_BONDGEOM,Integer.valueOf(SketchUtil.GEOM_LINEAR));
    maybeAddIcon(R.drawable.actions_bond_trigonal,
        "Apply trigonal geometry.",
        MoleculePrimitive.PRIM_BONDGEOM,Integer.valueOf(SketchUtil.GEOM_TRIGONAL));
    maybeAddIcon(R.drawable.actions_bond_tetra1,
        "Apply tetrahedral geometry #1.",
        MoleculePrimitive.PRIM_BONDGEOM,Integer.valueOf(SketchUtil.GEOM_TETRA1));
    maybeAddIcon(R.drawable.actions_bond_tetra2,
        "Apply tetrahedral geometry #2.",
        MoleculePrimitive.PRIM_BONDGEOM,Integer.valueOf(SketchUtil.GEOM_TETRA2));
    maybeAddIcon(R.drawable.actions_bond_sq_plan,
        "Apply square planar geometry.",
        MoleculePrimitive.PRIM_BONDGEOM,Integer.valueOf(SketchUtil.GEOM_SQPLAN));
    maybeAddIcon(R.drawable.actions_bond_octa1,
        "Apply octahedral geometry #1.",
        MoleculePrimitive.PRIM_BONDGEOM,Integer.valueOf(SketchUtil.GEOM_OCTA1));
    maybeAddIcon(R.drawable.actions_bond_octa2,
        "Apply octahedral geometry #2.",
        MoleculePrimitive.PRIM_BONDGEOM,Integer.valueOf(SketchUtil.GEOM_OCTA2));
    }

/** Add buttons to the "select" subcontext menu.
 */
private void populateSelect()
    { maybeAddIcon(R.drawable.actions_selection_toggle,
        "Toggle selection of current.",
        MoleculePrimitive.PRIM_SELECT,Integer.valueOf(MoleculePrimitive.SELECTION_TOGGLE),true);
    // Most selection buttons set keepOpen to true so several selection steps can be made without
    // reopening the bank; uncurrent, select-all and select-none close it.
    maybeAddIcon(R.drawable.actions_selection_uncurrent,
        "Undefine current object.",
        MoleculePrimitive.PRIM_UNCURRENT);
    maybeAddIcon(R.drawable.actions_main_sel_all,
        "Select all atoms.",
        MoleculePrimitive.PRIM_SELALL);
    maybeAddIcon(R.drawable.actions_main_sel_none,
        "Clear selection.",
        MoleculePrimitive.PRIM_SELNONE);
    // Previous and next component differ only by the param, -1 or +1.
    int cmdPrev=maybeAddIcon(R.drawable.actions_main_sel_prev,
        "Select previous connected component.",
        MoleculePrimitive.PRIM_SELCOMP,Integer.valueOf(-1),true);
    int cmdNext=maybeAddIcon(R.drawable.actions_main_sel_next,
        "Select next connected component.",
        MoleculePrimitive.PRIM_SELCOMP,Integer.valueOf(1),true);
    // A null param is passed explicitly to reach the overload that takes keepOpen.
    maybeAddIcon(R.drawable.actions_main_sel_side,
        "Select alternate side of current atom or bond.",
        MoleculePrimitive.PRIM_SELSIDE,null,true);
    maybeAddIcon(R.drawable.actions_selection_cur_element,
        "Select all atoms of current element type.",
        MoleculePrimitive.PRIM_SELECT,Integer.valueOf(MoleculePrimitive.SELECTION_CURELEMENT),true);
    int cmdGrow=maybeAddIcon(R.drawable.actions_selection_grow,
        "Add adjacent atoms to selection.",
        MoleculePrimitive.PRIM_SELECT,Integer.valueOf(MoleculePrimitive.SELECTION_GROW),true);
    int cmdShrink=maybeAddIcon(R.drawable.actions_selection_shrink,
        "Unselect exterior atoms.",
        MoleculePrimitive.PRIM_SELECT,Integer.valueOf(MoleculePrimitive.SELECTION_SHRINK),true);
    maybeAddIcon(R.drawable.actions_selection_chain,
        "Extend selection to non-ring atoms.",
        MoleculePrimitive.PRIM_SELECT,Integer.valueOf(MoleculePrimitive.SELECTION_CHAIN),true);
    maybeAddIcon(R.drawable.actions_selection_sm_ring,
        "Extend selection to small rings.",
        MoleculePrimitive.PRIM_SELECT,Integer.valueOf(MoleculePrimitive.SELECTION_SMRING),true);
    maybeAddIcon(R.drawable.actions_selection_ring_blk,
        "Extend selection to ring blocks.",
        MoleculePrimitive.PRIM_SELECT,Integer.valueOf(MoleculePrimitive.SELECTION_RINGBLK),true);
    // The zoom buttons are specials, so they are always present, and they stay open so zoom can be
    // stepped.
    addSpecial(R.drawable.actions_main_zoom_fit,
        "Show whole diagram onscreen.",SPECIAL_ZOOMFIT,false,true);
    int cmdZoomOut=addSpecial(R.drawable.actions_main_zoom_out,
        "Zoom out.",SPECIAL_ZOOMOUT,false,true);
    int cmdZoomIn=addSpecial(R.drawable.actions_main_zoom_in,
        "Zoom in.",SPECIAL_ZOOMIN,false,true);
    // After a successful PRIM_ABBREV_GROUP, dealWithResponse does not install the result state.
    maybeAddIcon(R.drawable.actions_atom_inline,
        "Convert selected atom group to an inline abbreviation.",
        MoleculePrimitive.PRIM_ABBREV_GROUP);
    maybeAddIcon(R.drawable.actions_atom_formula,
        "Convert selected atom group to an inline formula.",
        MoleculePrimitive.PRIM_ABBREV_FORMULA);

    registerBuddy(cmdPrev,cmdNext);
    registerBuddy(cmdGrow,cmdShrink);
    registerBuddy(cmdZoomOut,cmdZoomIn);
    }

/** Add buttons to the "move" subcontext menu.
 */
private void populateMove()
    { int cmd1a=maybeAddIcon(R.drawable.actions_move_up,
        "Move subject atoms up slightly.",
        MoleculePrimitive.PRIM_NUDGE,Integer.valueOf(MoleculePrimitive.DIRECTION_UP),true);
    // All move buttons keep the bank open so a nudge, rotation or flip can be repeated; the three
    // nudge primitives differ in distance, and the param gives the direction.
    int cmd1b=maybeAddIcon(R.drawable.actions_move_down,
        "Move subject atoms down slightly.",
        MoleculePrimitive.PRIM_NUDGE,Integer.valueOf(MoleculePrimitive.DIRECTION_DOWN),true);
    int cmd2a=maybeAddIcon(R.drawable.actions_move_left,
        "Move subject atoms slightly to the left.",
        MoleculePrimitive.PRIM_NUDGE,Integer.valueOf(MoleculePrimitive.DIRECTION_LEFT),true);
    int cmd2b=maybeAddIcon(R.drawable.actions_move_right,
        "Move subject atoms slightly to the right.",
        MoleculePrimitive.PRIM_NUDGE,Integer.valueOf(MoleculePrimitive.DIRECTION_RIGHT),true);
        
    int cmd3a=maybeAddIcon(R.drawable.actions_move_up_lots, 
        "Move subject atoms up somewhat.",
        MoleculePrimitive.PRIM_NUDGELOTS,Integer.valueOf(MoleculePrimitive.DIRECTION_UP),true);
    int cmd3b=maybeAddIcon(R.drawable.actions_move_down_lots,
        "Move subject atoms down somewhat.",
        MoleculePrimitive.PRIM_NUDGELOTS,Integer.valueOf(MoleculePrimitive.DIRECTION_DOWN),true);
    int cmd4a=maybeAddIcon(R.drawable.actions_move_left_lots,
        "Move subject atoms somewhat to the left.",
        MoleculePrimitive.PRIM_NUDGELOTS,Integer.valueOf(MoleculePrimitive.DIRECTION_LEFT),true);
    int cmd4b=maybeAddIcon(R.drawable.actions_move_right_lots,
        "Move subject atoms somewhat to the right.",
        MoleculePrimitive.PRIM_NUDGELOTS,Integer.valueOf(MoleculePrimitive.DIRECTION_RIGHT),true);

    int cmd5a=maybeAddIcon(R.drawable.actions_move_up_far,
        "Move subject atoms far up.",
        MoleculePrimitive.PRIM_NUDGEFAR,Integer.valueOf(MoleculePrimitive.DIRECTION_UP),true);
    int cmd5b=maybeAddIcon(R.drawable.actions_move_down_far,
        "Move subject atoms far down.",
        MoleculePrimitive.PRIM_NUDGEFAR,Integer.valueOf(MoleculePrimitive.DIRECTION_DOWN),true);
    int cmd6a=maybeAddIcon(R.drawable.actions_move_left_far,
        "Move subject atoms far to the left.",
        MoleculePrimitive.PRIM_NUDGEFAR,Integer.valueOf(MoleculePrimitive.DIRECTION_LEFT),true);
    int cmd6b=maybeAddIcon(R.drawable.actions_move_right_far,
        "Move subject atoms far to the right.",
        MoleculePrimitive.PRIM_NUDGEFAR,Integer.valueOf(MoleculePrimitive.DIRECTION_RIGHT),true);

    // Rotation angles are Float params in degrees, positive for counter-clockwise as the help text
    // gives.
    int cmd7a=maybeAddIcon(R.drawable.actions_move_rot_p01,
        "Rotate 1\u00b0 counter-clockwise.",
        MoleculePrimitive.PRIM_ROTATE,Float.valueOf(1.0f),true);
    int cmd7b=maybeAddIcon(R.drawable.actions_move_rot_m01,
        "Rotate 1\u00b0 clockwise.",
        MoleculePrimitive.PRIM_ROTATE,Float.valueOf(-1.0f),true);
    int cmd8a=maybeAddIcon(R.drawable.actions_move_rot_p05,
        "Rotate 5\u00b0 counter-clockwise.",
        MoleculePrimitive.PRIM_ROTATE,Float.valueOf(5.0f),true);
    int cmd8b=maybeAddIcon(R.drawable.actions_move_rot_m05,
        "Rotate 5\u00b0 clockwise.",
        MoleculePrimitive.PRIM_ROTATE,Float.valueOf(-5.0f),true);
    int cmd9a=maybeAddIcon(R.drawable.actions_move_rot_p15,
        "Rotate 15\u00b0 counter-clockwise.",
        MoleculePrimitive.PRIM_ROTATE,Float.valueOf(15.0f),true);
    int cmd9b=maybeAddIcon(R.drawable.actions_move_rot_m15,
        "Rotate 15\u00b0 clockwise.",
        MoleculePrimitive.PRIM_ROTATE,Float.valueOf(-15.0f),true);
    int cmd10a=maybeAddIcon(R.drawable.actions_move_rot_p30,
        "Rotate 30\u00b0 counter-clockwise.",
        MoleculePrimitive.PRIM_ROTATE,Float.valueOf(30.0f),true);
    int cmd10b=maybeAddIcon(R.drawable.actions_move_rot_m30,
        "Rotate 30\u00b0 clockwise.",
        MoleculePrimitive.PRIM_ROTATE,Float.valueOf(-30.0f),true);

    // A Boolean param of false flips horizontally and true flips vertically.
    int cmd11a=maybeAddIcon(R.drawable.actions_move_hflip,
        "Flip subject atoms horizontally.",
        MoleculePrimitive.PRIM_FLIP,Boolean.FALSE,true);
    int cmd11b=maybeAddIcon(R.drawable.actions_move_vflip,
        "Flip subject atoms vertically.",
        MoleculePrimitive.PRIM_FLIP,Boolean.TRUE,true);

    // The float factor param lengthens subject bonds when >1.0, and
    // shrinks them when <1.0.
    int cmd12a=maybeAddIcon(R.drawable.actions_move_shrink,
        "Decrease subject bond distances.",
        MoleculePrimitive.PRIM_SCALE,Float.valueOf(0.9090909f),true);
    // 1.1 pairs with 0.9090909, about 1/1.1, so shrinking after growing nearly restores lengths:
    // 1.5 × 1.1 = 1.65, and 1.65 × 0.9090909 ≈ 1.5.
    int cmd12b=maybeAddIcon(R.drawable.actions_move_grow,
        "Increase subject bond distances.",
        MoleculePrimitive.PRIM_SCALE,Float.valueOf(1.1f),true);

    // Each pair links a direction or sense with its opposite.
    registerBuddy(cmd1a,cmd1b);
    registerBuddy(cmd2a,cmd2b);
    registerBuddy(cmd3a,cmd3b);
    registerBuddy(cmd4a,cmd4b);
    registerBuddy(cmd5a,cmd5b);
    registerBuddy(cmd6a,cmd6b);
    registerBuddy(cmd7a,cmd7b);
    registerBuddy(cmd8a,cmd8b);
    registerBuddy(cmd9a,cmd9b);
    registerBuddy(cmd10a,cmd10b);
    registerBuddy(cmd11a,cmd11b);
    registerBuddy(cmd12a,cmd12b);
    }

/** Add a bunch of common small ring images to the context menu. */
private void populateRings()
    { // Make sure the small ring list is up-to-date.
    // Starting at the current list size means only templates not yet built are composed, so after
    // the first rings bank the loop does nothing; templates are built unrotated.
    for( int n=smallRings.size(); n<SMALL_RING_SIZE.length; n++ )
        smallRings.add(composeSmallRing(
            SMALL_RING_SIZE[n],SMALL_RING_CONJ[n],0.0f));
    // Rendering settings for the ring icons; pointScale is multiplied by pixel density so the
    // drawing scales with the screen.
    RenderPolicy policy=RenderPolicy.defaultBlackOnWhite();
    policy.pointScale=12.0f*GfxUtil.PIXEL_DENSITY;
    RenderEffects effects=new RenderEffects();
    effects.indicateAbbrevs=true;
    int cmdID;
    for( int n=0; n<smallRings.size(); n++ )
        { Molecule mol=smallRings.get(n);
        // Each template is drawn into a square bitmap of the bank's icon size, which becomes the
        // button image.
        Bitmap img=ImageUtil.createMoleculeImage(mol,policy,effects,
            iconSize,iconSize);
        // IDs run from 1 to 8 for the eight templates and the param stores n, so an ID minus one
        // is the template index; the buddy loop below then pairs (1,2), (3,4), (5,6) and (7,8).
        cmdID=this.numButtons()+1;
        this.addButton(cmdID,img,"Attach ring to structure.",false);
        ButtonResponse resp=new ButtonResponse();
        resp.cmdID=cmdID;
        resp.prim=SPECIAL_RING_PLACE;
        resp.param=Integer.valueOf(n);
        resp.keepOpen=false;
        responses.add(resp);
        }
    // Ring buttons are the only ones in this bank, so their IDs run from 1.
    for( int n=0; n<smallRings.size()-1; n+=2 )
        registerBuddy(n+1,n+2);
    }

/** Add a bunch of element names from an element classification list. */
private void populateElementList(String[] elements)
    { for( int n=0; n<elements.length; n++ )
        { String helpText="Change subject atoms to "+elements[n];
        // Each element is kept only if changing the subject to it passes the dry run, so a list
        // can come out empty.
        this.maybeAddText(elements[n],helpText,
            MoleculePrimitive.PRIM_ELEMENT,elements[n],false);
        }   
    }

/** Each call to populate the buttons checks to make sure we can actually
 *  perform this kind of action at the moment, based on the current selection.
 */
private int maybeAddIcon(int iconResID,String helpText,int prim)
    { return maybeAddIcon(iconResID,helpText,prim,null,false);
    }

/** Each call to populate the buttons checks to make sure we can actually
 *  perform this kind of action at the moment, based on the current selection.
 */
private int maybeAddIcon(int iconResID,String helpText,int prim,Object param)
    { return maybeAddIcon(iconResID,helpText,prim,param,false);
    }

/** Each call to populate the buttons checks to make sure we can actually
 *  perform this kind of action at the moment, based on the current selection.
 */
private int maybeAddIcon(int iconResID,String helpText,
    int prim,Object param,boolean keepOpen)
    { int cmdID=0;
    // Reads the current edit state at the time of adding, so availability is fixed when the bank
    // is built.
    MolEditState instate=owner.getDrawView().getEditState();
    MoleculePrimitive molprim=new MoleculePrimitive(owner,prim,instate,param);
    // perform(false) serves as the availability test; if it fails, no button or response is added
    // and 0 is returned.
    if( molprim.perform(false) )
        { cmdID=this.numButtons()+1;
        // The response keeps the same prim and param, so a later press runs the tested action
        // again through perform(true).
        addButton(cmdID,iconResID,helpText);
        ButtonResponse resp=new ButtonResponse();
        resp.cmdID=cmdID;
        resp.prim=prim;
        resp.param=param;
        resp.keepOpen=keepOpen;
        responses.add(resp);
        }
    return cmdID;
    }

/** Each call to populate the buttons checks to make sure we can actually
 *  perform this kind of action at the moment, based on the current selection.
 */
private int maybeAddText(String text,String helpText,
    int prim,Object param,boolean keepOpen)
    { int cmdID=0;
    // Same test and bookkeeping as maybeAddIcon, but the button is labelled with text rather than
    // an icon.
    MolEditState instate=owner.getDrawView().getEditState();
    MoleculePrimitive molprim=new MoleculePrimitive(owner,prim,instate,param);
    if( molprim.perform(false) )
        { cmdID=this.numButtons()+1;
        addButton(cmdID,text,helpText);
        ButtonResponse resp=new ButtonResponse();
        resp.cmdID=cmdID;
        resp.prim=prim;
        resp.param=param;
        resp.keepOpen=keepOpen;
        responses.add(resp);
        }
    return cmdID;
    }

/** Makes an entry in the response table for a "special" function. Each
 *  special action is represented by a really negative number, that makes
 *  it obvious which functions are not connected with molecule primitives.
 */
private int addSpecial(int iconResID,String helpText,
    int code,boolean isSubMenu,boolean keepOpen)
    { int cmdID=this.numButtons()+1;
    addButton(cmdID,iconResID,helpText,isSubMenu);
    ButtonResponse resp=new ButtonResponse();
    resp.cmdID=cmdID;
    resp.prim=code;
    // Specials carry no param.
    resp.param=null;
    resp.keepOpen=keepOpen;
    responses.add(resp);
    return cmdID;
    }

/** Make a simple, regular ring of a given size. The ring will be centered
 *  at (0,0), and have a bond length of 1.5 units. Atoms will be all Carbon.
 *  The "conj" parameter will switch up from all-single to alternating
 *  single and double bonds. The "rotate" parameter will nudge the ring
 *  off of the default orientation.
 */
public static Molecule composeSmallRing(int size,boolean conj,float rotate)
    { Molecule mol=new Molecule();
    // isz is 1/size, so each atom lies 2π·isz radians round from the last; for a six-ring that is
    // 60°.
    float isz=1.0f/size;
    // Four- and eight-rings start at π/4 and π/8 so their sides lie horizontal and vertical, and
    // other sizes start with an atom straight up at π/2; rotate is added on top, in radians.
    float baseTh=rotate+((size==4)?((float)Math.PI*0.25f):
        (size==8)?((float)Math.PI*0.125f):((float)Math.PI*0.5f));
    float ext,th;
    // ext is the circumradius that gives a side of 1.5, namely 1.5/(2·sin(π/size)); a six-ring
    // gets 1.5/(2×0.5) = 1.5, and a four-ring about 1.06.
    ext=1.5f/(2.0f*FloatMath.sin((float)Math.PI*isz));
    // Atoms will be numbered from 1 to N.
    for( int n=0; n<size; n++ )
        { th=baseTh+n*2*(float)Math.PI*isz;
        // Atoms are placed round a circle centred on the origin.
        mol.addAtom("C",ext*FloatMath.cos(th),ext*FloatMath.sin(th) );
        }
    for( int n=0; n<size; n++ )
        { // Bond orders are simple: if the "conj" parameter says to treat
        // this as an unsaturated ring, then make bonds alternate single
        // and double.
        int order=(conj && (n&1)==1)?2:1;
        // Bond n joins atom n+1 to atom n+2, with the last bond closing back to atom 1. With conj,
        // odd n get order 2: a six-ring gives 1,2,1,2,1,2, while a five-ring gives 1,2,1,2,1, so
        // its closing bond and its first bond are both single.
        mol.addBond(n+1,(n<size-1) ? n+2 : 1,order);
        }
    return mol;
    }

// =============================================================== NESTED ====

private final static class ButtonResponse
    { int cmdID;
    /**
     * Positive for a MoleculePrimitive code, negative for a SPECIAL code.
     */
    int prim;
    /**
     * Passed unchanged to the primitive; for SPECIAL_RING_PLACE it is an Integer template index,
     * and for other specials it is null.
     */
    Object param;
    /**
     * When true, hitButton leaves the bank showing after the action.
     */
    boolean keepOpen;
    }

}
