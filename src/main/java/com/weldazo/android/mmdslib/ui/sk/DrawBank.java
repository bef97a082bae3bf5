/*
 * Root button bank for the drawing activity. The constructor registers eighteen command buttons in
 * a six-column bank; the six that open submenus pass an extra true flag. hitButton dispatches each
 * button id in one of three ways. Some ids act directly on the activity or its DrawView. Some push
 * a new sub-bank onto the interactive view. The rest select a MoleculePrimitive code, which runs
 * against the view's current edit state. A successful paste result goes to FusionBank instead of
 * replacing the edit state.
 */
package com.weldazo.android.mmdslib.ui.sk;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.MoleculePrimitive;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;

/*****************************************************************************************/
/** 'Root' command bank for draw view. These commands are always available 'atop' the
  * stack of menus for the view.
  */
public class DrawBank extends ButtonBank {

    /** IDs for buttons, also describing behaviour. */
    public final static int CMD_ACCEPT = 1, CMD_REJECT = 2, CMD_SELALL = 3, CMD_DELETE = 4,
                            CMD_UNDO = 5, CMD_REDO = 6, CMD_ZOOMFIT = 7, CMD_CUT = 8,
                            CMD_COPY = 9, CMD_PASTE = 10, CMD_EDIT = 11, CMD_SELSIDE = 12,
                            CMD_ATOM = 13, CMD_BOND = 14, CMD_SELECT = 15, CMD_MOVE = 16,
                            CMD_TEMPLATE = 17, CMD_INTEROP = 18;

    /** Drawing activity to which we belong. */
    protected DrawActivity owner;

    /** Constructor. */
    public DrawBank (DrawActivity indrawact)
    {
        // The superclass gets both the activity and its interactive view; the same view is fetched
        // again in hitButton for messages and bank pushes.
        super(indrawact,indrawact.getInteractive());

        // Every sub-bank built in hitButton receives this owner.
        owner = indrawact;

        // Caps the bank at six columns for the eighteen buttons added below.
        setMaxColumns(6);

        // define command buttons
        addButton(CMD_ACCEPT,R.drawable.actions_generic_accept,"Save the diagram.");
        addButton(CMD_REJECT,R.drawable.actions_generic_reject,"Close without saving.");

        addButton(CMD_UNDO,R.drawable.actions_main_undo,"Undo last change.");
        addButton(CMD_REDO,R.drawable.actions_main_redo,"Cancel last undo.");
        addButton(CMD_ZOOMFIT,R.drawable.actions_main_zoom_fit,"Show whole diagram onscreen.");

        addButton(CMD_EDIT,R.drawable.actions_main_edit,"Edit the current atom.");
        addButton(CMD_SELSIDE,R.drawable.actions_main_sel_side,"Select alternate side of current atom or bond.");

        addButton(CMD_SELALL,R.drawable.actions_main_sel_all,"Select all atoms.");
        addButton(CMD_DELETE,R.drawable.actions_main_delete,"Delete selected atoms and bonds.");

        addButton(CMD_CUT,R.drawable.actions_main_cut,"Copy selection to clipboard, and remove.");
        addButton(CMD_COPY,R.drawable.actions_main_copy,"Copy selection to clipboard.");
        addButton(CMD_PASTE,R.drawable.actions_main_paste,"Paste clipboard contents.");

        // The trailing true appears only on the six buttons whose hitButton branch pushes a
        // sub-bank.
        addButton(CMD_ATOM,R.drawable.actions_main_atom,"Open the Atom submenu.",true);
        addButton(CMD_BOND,R.drawable.actions_main_bond,"Open the Bond submenu.",true);
        addButton(CMD_SELECT,R.drawable.actions_main_select,"Open the Selection submenu.",true);

        addButton(CMD_MOVE,R.drawable.actions_main_move,"Open the Move submenu.",true);
        addButton(CMD_TEMPLATE,R.drawable.actions_main_template,"Open the Template submenu.",true);
        addButton(CMD_INTEROP,R.drawable.actions_main_interop,"Open the Interoperability submenu.",true);
    }

    /** Button hit. */
    @Override
    public void hitButton (int butid)
    {
        // Zero means no primitive. Branches that act directly leave it at zero, so the primitive
        // block at the end is skipped for them.
        int prim = 0;
        // Nothing in this method assigns param, so null is always handed to the MoleculePrimitive
        // constructor.
        Object param = null;

        // convenience references to things we need
        DrawView dv = owner.getDrawView();
        InteractiveView iv = owner.getInteractive();

        // Each id matches at most one branch, and an unknown id does nothing. Undo and redo check
        // canUndo/canRedo first and otherwise flash a message with the same true flag used for
        // primitive failures.
        if (butid == CMD_ACCEPT) owner.closeActivity(true);
        // basic drawing actions
        else if (butid == CMD_REJECT) owner.closeActivity(false);
        else if (butid == CMD_SELALL) prim = MoleculePrimitive.PRIM_SELALL;
        else if (butid == CMD_DELETE) prim = MoleculePrimitive.PRIM_DELETE;
        else if (butid == CMD_UNDO) { if (dv.canUndo()) dv.performUndo(); else
             iv.flashMessage("There are no actions to undo.",true); }
        else if (butid == CMD_REDO) { if (dv.canRedo()) dv.performRedo(); else
             iv.flashMessage("There are no actions to redo.",true); }
        else if (butid == CMD_ZOOMFIT) dv.scaleToFit();
        // additional editing functions
        else if (butid == CMD_CUT) prim = MoleculePrimitive.PRIM_CUT;
        else if (butid == CMD_COPY) prim = MoleculePrimitive.PRIM_COPY;
        else if (butid == CMD_PASTE) prim = MoleculePrimitive.PRIM_PASTE;
        else if (butid == CMD_EDIT) owner.openEditAtoms();
        else if (butid == CMD_SELSIDE) prim = MoleculePrimitive.PRIM_SELSIDE;
        // menus
        else if (butid == CMD_ATOM) iv.pushCommandBank(new AtomBank(owner));
        else if (butid == CMD_BOND) iv.pushCommandBank(new BondBank(owner));
        else if (butid == CMD_SELECT) iv.pushCommandBank(new SelectionBank(owner));
        else if (butid == CMD_MOVE) iv.pushCommandBank(new MoveBank(owner));
        else if (butid == CMD_TEMPLATE) iv.pushCommandBank(new TemplateBank(owner));
        else if (butid == CMD_INTEROP) iv.pushCommandBank(new InteropBank(owner));

        // if a primitive was generated, do it now
        if (prim != 0)
        {
            // Clears any earlier message, so only this primitive's outcome is shown.
            iv.clearMessage();
            // The primitive works from the view's current edit state. The view is changed only
            // when perform succeeds and returns a non-null result.
            MolEditState instate = dv.getEditState();
            MoleculePrimitive molprim = new MoleculePrimitive(owner,prim,instate,param);
            // On failure a non-null message is flashed with the true flag; a null message means
            // the failure is silent.
            if (!molprim.perform(true))
            {
                String msg = molprim.getMessage();
                if (msg != null) iv.flashMessage(msg,true);
            }
            else
            {
                // A successful primitive may still return a null result, for example when copy
                // produces no new state. In that case nothing is applied, but its message is still
                // shown.
                MolEditState outstate = molprim.getResult();
                if (outstate != null)
                {
                    // pasted content is handed to the fusion bank rather than applied directly
                    if (prim == MoleculePrimitive.PRIM_PASTE) FusionBank.fuseMolecule(owner,this,outstate.mol,null);
                    else dv.setEditState(outstate);
                }
                // A success message is flashed with the false flag, in contrast to the failure
                // case above.
                String msg = molprim.getMessage();
                if (msg != null) iv.flashMessage(msg,false);
            }
        }
    }
}
