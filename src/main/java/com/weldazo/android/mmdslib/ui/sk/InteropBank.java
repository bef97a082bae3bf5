/*
 * Button bank of molecule exchange commands, offering copying the structure to the clipboard as
 * MDL MOL and showing its molecular formula and weight. Each press arrives in hitButton with the
 * command ID given to addButton, and the commands act on the owning activity's current drawing.
 */
package com.weldazo.android.mmdslib.ui.sk;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.MolUtil;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.mol.MoleculePrimitive;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;
import com.weldazo.android.mmdslib.ui.WidgetUtil;

public class InteropBank extends ButtonBank
{
    private static final int CMD_EXPORT   = 1;
    private static final int CMD_EMAIL    = 2;
    private static final int CMD_SHAREWEB = 3;
    private static final int CMD_TWEET    = 4;
    private static final int CMD_COPYMDLMOL = 5;
    private static final int CMD_COPYSMILES = 6;
    private static final int CMD_COPYIMAGE  = 7;
    private static final int CMD_MFMW       = 8;

    protected DrawActivity         owner;

    public InteropBank (DrawActivity da)
    {
        super(da, da.getInteractive());
        owner = da;
        addButton(CMD_COPYMDLMOL, R.drawable.actions_interop_copy_mol,
                  "Copy to clipboard using MDL MOL format.");
        addButton(CMD_MFMW,       R.drawable.actions_interop_mfmw,
                  "Display molecule formula and weight.");
    }

    public void hitButton (int cmdID)
    {
        DrawView dv = owner.getDrawView();
        InteractiveView iv = owner.getInteractive();
        if (cmdID == CMD_EXPORT || cmdID == CMD_EMAIL ||
           cmdID == CMD_SHAREWEB || cmdID == CMD_TWEET) {
        } else if (cmdID == CMD_COPYMDLMOL ||
                   cmdID == CMD_COPYSMILES) {
            // Copy commands run as a molecule primitive on the current edit state. Any message it
            // returns is flashed, marked as an error when perform fails.
            MolEditState instate = dv.getEditState();
            int prim;
            if (cmdID == CMD_COPYMDLMOL) {
                prim = MoleculePrimitive.PRIM_COPY_MDLMOL;
            } else {
                prim = MoleculePrimitive.PRIM_COPY_SMILES;
            }
            MoleculePrimitive molprim = new MoleculePrimitive(owner,
                                                              prim,
                                                              instate);
            boolean success = molprim.perform(true);
            String msg = molprim.getMessage();
            if (msg != null) {
                iv.flashMessage(msg, !success);
            }
        } else if (cmdID == CMD_COPYIMAGE) {
        } else if (cmdID == CMD_MFMW) {
            Molecule mol = dv.getMolecule();
            String mf = MolUtil.molecularFormula(mol, false);
            double mw = MolUtil.molecularWeight(mol);
            // The weight is cast to float so the message shows fewer digits than the double would.
            String msg = "Formula: " + mf + "\nWeight: " + (float)mw;
            WidgetUtil.informMessage(owner, msg);
        }
    }
}
