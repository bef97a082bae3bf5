package com.weldazo.android.mmdslib.ui.sk;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.MolUtil;
import com.weldazo.android.mmdslib.mol.Molecule;

/**
 * Dialog editing the symbol, charge, unpaired electrons, isotope and hydrogen count of the subject
 * atoms of an edit state; Apply hands the state to the draw view, which keeps an undo step.
 */
public class EditAtomDialog extends Dialog implements View.OnClickListener {

	private DrawActivity owner;
	private MolEditState state;
	private EditText textSymbol, textCharge, textUnpaired, textIsotope, textHydrogens;

	/**
	 * The state is the caller's own copy: nothing reaches the drawing until Apply.
	 */
	public EditAtomDialog(DrawActivity owner, MolEditState state) {
		super(owner);
		this.owner = owner;
		this.state = state;

		setTitle("Atom Properties");
		boolean landscape = owner.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setContentView(landscape ? R.layout.atomproperties_landscape : R.layout.atomproperties_portrait);
		textSymbol = (EditText)findViewById(R.id.text_symbol);
		textCharge = (EditText)findViewById(R.id.text_charge);
		textUnpaired = (EditText)findViewById(R.id.text_unpaired);
		textIsotope = (EditText)findViewById(R.id.text_isotope);
		textHydrogens = (EditText)findViewById(R.id.text_hydrogens);
		findViewById(R.id.button_apply).setOnClickListener(this);

		// The fields show the first subject atom; a blank hydrogen count means automatic (-1).
		Molecule mol = state.mol;
		// Needs at least one subject atom. With several, the fields show only the first one's
		// values.
		int atom = state.subjectAtoms()[0];
		textSymbol.setText(mol.atomElement(atom));
		textCharge.setText(String.valueOf(mol.atomCharge(atom)));
		textUnpaired.setText(String.valueOf(mol.atomUnpaired(atom)));
		textIsotope.setText(String.valueOf(mol.atomIsotope(atom)));
		int hyd = mol.atomHExplicit(atom);
		textHydrogens.setText(hyd < 0 ? "" : String.valueOf(hyd));
	}

	/** Apply: every field is checked first (bad ones are marked), so refused input changes nothing. */
	public void onClick(View view) {
		String sym = textSymbol.getText().toString().trim();
		if (sym.length() == 0) {
			textSymbol.setError("The symbol must not be blank.");
			return;
		}
		// All four fields are parsed before any check, so every bad field gets its error mark in
		// one click.
		Integer chg = parseField(textCharge, false), unp = parseField(textUnpaired, false);
		Integer iso = parseField(textIsotope, false), hyd = parseField(textHydrogens, true);
		if (chg == null || unp == null || iso == null || hyd == null) return;

		int[] subj = state.subjectAtoms();
		for (int n = 0; n < subj.length; n++) {
			// Every subject atom receives the same values, overwriting any that differed.
			MolUtil.setAtomElement(state.mol, subj[n], sym);
			state.mol.setAtomCharge(subj[n], chg);
			state.mol.setAtomUnpaired(subj[n], unp);
			state.mol.setAtomIsotope(subj[n], iso);
			// -1 from a blank field hands the count back to the valence rules.
			state.mol.setAtomHExplicit(subj[n], hyd);
		}
		state.isDirty = true;
		owner.getDrawView().setEditState(state);
		dismiss();
	}

	/** The field's integer, or null after marking the field; blankAuto reads a blank as -1. */
	private Integer parseField(EditText field, boolean blankAuto) {
		String txt = field.getText().toString().trim();
		// Only the hydrogen field accepts a blank. A blank elsewhere fails to parse and is marked.
		if (blankAuto && txt.length() == 0) return -1;
		try {
			return Integer.parseInt(txt);
		}
		catch (NumberFormatException ex) {
			field.setError("Not a whole number: \"" + txt + "\"");
			return null;
		}
	}

}
