package com.weldazo.android.mmdslib.ui.sk;

import android.os.AsyncTask;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.CoordUtil;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.mol.TemplateFusion;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.util.Vec;

/**
 * A submenu for cycling through different possible fusions of a template with
 * an existing molecule.
 * 
 */
public class FusionBank extends ButtonBank
{
	public static final int CMD_ACCEPT = 1;
	public static final int CMD_PREV = 2;
	public static final int CMD_NEXT = 3;
	public static final int CMD_ABBREV = 4;

	protected DrawActivity owner;
	private TemplateFusion fusion;

	/**
	 * Public constructor.
	 */
	public FusionBank(DrawActivity owner, TemplateFusion fusion)
	{
		super(owner, owner.getInteractive());
		this.owner = owner;
		this.fusion = fusion;

		// Add the correct buttons to the panel
		addButton(CMD_ACCEPT, R.drawable.actions_generic_accept,
				"Accept the template geometry.");
		// Previous and next buttons are offered only when there is more than one geometry to cycle
		// through.
		if (fusion.numPerms() > 1)
		{
			addButton(CMD_PREV, R.drawable.actions_template_prev,
					"Previous template geometry.");
			addButton(CMD_NEXT, R.drawable.actions_template_next,
					"Next template geometry.");
		}

		// Show a first preview of the current geometry
		TemplateFusion.Permutation perm = fusion.currentPerm();
		owner.getDrawView().setFusedTemplate(perm.display, perm.molidx,
				perm.temidx);
	}

	/**
	 * Fuse a template with the current molecule.
	 */
	public static void fuseMolecule(final DrawActivity owner,
			final ButtonBank bank, final Molecule templ,
			final String abbrev)
	{
		final MolEditState instate = owner.getDrawView().getEditState();
		// The fusion search runs off the UI thread. The editing state is read here first, so the
		// search works on the molecule as it was when the fusion was requested.
		new AsyncTask<Void, Void, TemplateFusion>()
		{
			@Override
			protected void onPreExecute()
			{
				// Owner and calling bank stay disabled until onPostExecute, so no further edits or
				// button presses can arrive while permutations are computed.
				owner.setEnabled(false);
				if (bank != null)
					bank.setEnabled(false);
			}

			@Override
			protected void onPostExecute(TemplateFusion fusion)
			{
				owner.setEnabled(true);
				if (bank != null)
					bank.setEnabled(true);
				// With zero permutations no bank is pushed, because there would be no geometry to
				// preview or accept.
				if (fusion.numPerms() == 0)
				{
					owner.getInteractive().flashMessage(
							"No viable fused structures available.", true);
				}
				else
				{
					owner.getInteractive().pushCommandBank(
							new FusionBank(owner, fusion));
				}
			}

			@Override
			protected TemplateFusion doInBackground(Void... args)
			{
				// Create the struct and set up permutations
				TemplateFusion fusion = new TemplateFusion(instate.mol,
						templ, abbrev);
				int[] subj = instate.subjectAtoms();
				if (Vec.length(subj) == 0)
				{
					fusion.permuteNone();
				}
				else if (subj.length == 1)
				{
					fusion.permuteAtom(subj[0]);
				}
				else if ((subj.length == 2)
						&& (instate.mol.findBond(subj[0], subj[1]) > 0))
				{
					fusion.permuteBond(subj[0], subj[1]);
				}
				else
				{
					fusion.permuteMulti(subj);
				}
				return fusion;
			}
		}.execute();
	}

	/**
	 * @copydoc ButtonBank::hitButton()
	 */
	@Override
	public void hitButton(int cmdID)
	{
		if (cmdID == CMD_ACCEPT)
		{
			lockTemplate();
		}
		else if (cmdID == CMD_PREV)
		{
			fusion.shiftPerm(-1);
			// The preview must be refreshed after every shift, or the view keeps showing the
			// previous geometry.
			TemplateFusion.Permutation perm = fusion.currentPerm();
			owner.getDrawView().setFusedTemplate(perm.display,
					perm.molidx, perm.temidx);
		}
		else if (cmdID == CMD_NEXT)
		{
			fusion.shiftPerm(1);
			TemplateFusion.Permutation perm = fusion.currentPerm();
			owner.getDrawView().setFusedTemplate(perm.display,
					perm.molidx, perm.temidx);
		}
		else if (cmdID == CMD_ABBREV)
		{
			createAbbrev();
		}
	}

	/**
	 * @copydoc ButtonBank::notifyClosed()
	 */
	@Override
	public void notifyClosed()
	{
		super.notifyClosed();
		// Removes the preview overlay so that it does not stay drawn after the bank closes.
		owner.getDrawView().clearFusedTemplate();
	}

	/**
	 * Apply the current template and geometry to the structure and close
	 * this action bank.
	 */
	private void lockTemplate()
	{
		Molecule mol = fusion.currentPerm().mol;
		MolEditState state = new MolEditState(mol.numAtoms());
		state.mol = mol;
		state.currentAtom = 0;
		state.currentBond = 0;
		state.selmask = Vec.booleanArray(false, mol.numAtoms());

		Molecule oldmol = owner.getMolecule();
		int chainSel = fusion.currentPerm().chainSelect;
		DrawView dv = owner.getDrawView();

		// Set the new template structure to the state (mapping existing atoms)
		int a = dv.getCurrentAtom();
		int b = dv.getCurrentBond();
		// A chain selection chosen by the permutation takes precedence over the atom that was
		// current.
		if (chainSel > 0)
			state.currentAtom = chainSel;
		else if (a > 0)
			state.currentAtom = CoordUtil.atomAtPoint(mol, oldmol.atomX(a),
					oldmol.atomY(a));
		if (b > 0)
		{
			int a1 = CoordUtil.atomAtPoint(mol,
					oldmol.atomX(oldmol.bondFrom(b)),
					oldmol.atomY(oldmol.bondFrom(b)));
			int a2 = CoordUtil.atomAtPoint(mol,
					oldmol.atomX(oldmol.bondTo(b)),
					oldmol.atomY(oldmol.bondTo(b)));
			// The current bond is carried over only when both of its end atoms are found in the
			// new structure.
			if ((a1 > 0) && (a2 > 0))
				state.currentBond = mol.findBond(a1, a2);
		}

		// Map the old molecule's selection onto atoms in the new structure
		for (int n = 1; n <= oldmol.numAtoms(); n++)
		{
			if (dv.getAtomSelected(n))
			{
				a = CoordUtil.atomAtPoint(mol, oldmol.atomX(n), oldmol.atomY(n));
				// Atom indices start at 1 and the mask starts at 0, so atom 3 sets selmask[2].
				if (a > 0)
					state.selmask[a - 1] = true;
			}
		}

		// Set up the new state
		dv.setEditState(state);
		owner.getInteractive().popCommandBank();
	}

	/**
	 * Abbreviations are not supported yet; does nothing.
	 */
	private void createAbbrev()
	{
	}
}
