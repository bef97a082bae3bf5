/*
 * Activity that hosts the molecule editor: an InteractiveView wrapping a DrawView, driven by a
 * sketcher named in the intent extras or by GestureSketcher by default. onCreate loads the
 * molecule from DirectoryCache when its last indices match, otherwise from a datasheet cell, and
 * an explicit molecule string can replace either. saveMolecule writes to the datasheet cell chosen
 * by diridx, rowidx and colidx, or parks the molecule in the static residualMolecule for the
 * caller. The back key pops command banks until one is left, then goes through closeActivity,
 * which saves, discards or asks.
 */
package com.weldazo.android.mmdslib.ui.sk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.ds.DirectoryCache;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.ui.InteractiveView;
import com.weldazo.android.mmdslib.util.Util;

import java.lang.reflect.Constructor;

public class DrawActivity extends Activity {

	public static final String PARAM_COLIDX   = "colidx";/**< Int, specifies column index to edit */
	public static final String PARAM_DIRIDX   = "diridx";/**< Int, specifies which dir idx to edit */
	public static final String PARAM_MOLECULE = "molecule"; /**< String, specifies the molecule */
	public static final String PARAM_ROWIDX   = "rowidx";/**< Int, specifies row index to edit */
	public static final String PARAM_SKETCHER = "sketcher";/**< String, class name of the sketcher to be used */

	/** Molecule left over from saving when it was not placed into a datasheet
	 * cell, so that a client may accept it.
	 */
	private	static Molecule residualMolecule = null;
	public static Molecule getResidualMolecule() { return residualMolecule; }
	/**
	 * Returns the residual and clears it, so a caller receives it once. getResidualMolecule leaves
	 * it in place.
	 */
	public static Molecule pullResidualMolecule() {
		Molecule ret = residualMolecule;
		residualMolecule = null;
		return ret;
	}

	public InteractiveView getInteractive() { return interactive; }
	public DrawView getDrawView() { return drawView; }
	public BaseSketcher getSketcher() { return sketcher; }
	public Molecule getMolecule() { return drawView.getMolecule(); }
	public void setMolecule(Molecule mol) { drawView.setMolecule(mol); }

	public boolean getEnabled() { return enabled; }
	public void setEnabled(boolean v) { enabled = v; }

	/**
	 * With no subject atoms, an error is flashed instead of opening the dialog.
	 */
	public void openEditAtoms() {
		MolEditState instate = drawView.getEditState();
		if (instate.subjectLength() == 0)
			interactive.flashMessage("At least one atom selection is required.", true);
		else
			(new EditAtomDialog(this, drawView.getEditState())).show();
	}

	/**
	 * The carbon at (x, y) is added to the clone from getMolecule, and the new atom's index goes
	 * into the state handed to the dialog.
	 */
	public void openEditNewAtom(float x, float y) {
		Molecule mol = drawView.getMolecule().clone();
		int atom = mol.addAtom("C", x, y);
		MolEditState state = new MolEditState(mol, atom, 0, null);
		(new EditAtomDialog(this, state)).show();
	}

	/**
	 * Stores the current edit state under this activity's three indices. onCreate can use
	 * DirectoryCache.lastMol when those indices match its last ones.
	 */
	public void updateLastCache() {
		MolEditState state = drawView.getEditState();
		if (state != null)
			DirectoryCache.setMolState(diridx, rowidx, colidx, state);
	}

	/**
	 * Three paths: a clean molecule just closes, autoSave saves then closes, and otherwise a
	 * dialog asks. Each path that closes also calls DirectoryCache.clearLast.
	 */
	public void closeActivity(boolean autoSave) {
		if (drawView.getIsDirty() == false) {
			DirectoryCache.clearLast();
			finish();
		}
		else if (autoSave) {
			saveMolecule();
			finish();
			DirectoryCache.clearLast();
		}
		else {
			// The command bank is shown before the dialog opens.
			interactive.showCommandBank();
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setMessage("Save changes to molecule?");
			dlg.setCancelable(true);
			dlg.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The molecule is still dirty at this point, so this call takes the autoSave
					// branch and saves.
					closeActivity(true);
					dialog.dismiss();
				}
			});
			dlg.setNeutralButton("Discard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DirectoryCache.clearLast();
					finish();
					dialog.dismiss();
				}
			});
			dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel only dismisses the dialog; the activity stays open with its changes.
					dialog.cancel();
				}
			});
			AlertDialog alert = dlg.create();
			alert.show();
		}
	}

	public void saveMolecule() {
		Molecule mol = drawView.getMolecule();

		// diridx below 0 means no datasheet, so the molecule can only become residual, and only if
		// the sketcher allows it.
		if (diridx < 0) {
			if (sketcher.keepResidual())
				residualMolecule = mol;
		}
		else {
			Directory dir = Directory.main;
			DataSheet ds = dir.getDataSheet(diridx);
			// No row given but a column given: a new row is inserted at 0 and rowidx becomes 0.
			// For example, rowidx -1 and colidx 2 write to cell (0, 2), and a second save
			// overwrites that cell instead of inserting another row.
			if (rowidx < 0 && colidx >= 0) {
				rowidx = 0;
				ds.insertRow(rowidx);
			}

			if (rowidx >= 0 && colidx >= 0) { // dispose as column entry
				ds.setMolecule(rowidx, colidx, mol);
				// The molecule now sits in a cell, so nothing is left for a caller to pull.
				residualMolecule = null;
			}
			else
				residualMolecule = mol;

			dir.setDataSheet(diridx, ds);
			updateLastCache();
		}
	}

	// ======================================================
	// activity override

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared on each creation so a molecule from an earlier session is not handed out.
		residualMolecule = null;

		interactive = new InteractiveView(this);
		drawView = new DrawView(this);
		interactive.setMainView(drawView);
		setContentView(interactive);

		// Extras are required; every later read comes from this bundle.
		Bundle extras = getIntent().getExtras();
		String sketcherClass = extras.getString(PARAM_SKETCHER);
		if (Util.notBlank(sketcherClass)) {
			try {
				Class<?> cls = Class.forName(sketcherClass);
				Constructor<?>[] cons = cls.getDeclaredConstructors();
				// The first declared constructor that takes one parameter assignable from this
				// activity's class is used. Any reflection error is rethrown as a
				// ClassCastException naming the class.
				for (int i = 0; i < cons.length; i++) {
					Class[] parms = cons[i].getParameterTypes();
					if (	parms.length == 1 &&
							parms[0].isAssignableFrom(getClass())
							) {						
						sketcher = (BaseSketcher)cons[i].newInstance(this);
						break;
					}
				}
			}
			catch (Exception ex) {
				throw new ClassCastException("Invalid sketcher class: " + sketcherClass + ". " + ex.getMessage());
			}
		}
		else
			sketcher = new GestureSketcher(this);
		// Setup runs before the molecule is loaded.
		sketcher.setup();

		Molecule mol = null;
		boolean isDirty = false;

		// -1 means the index was not supplied.
		diridx = extras.getInt(PARAM_DIRIDX, -1);
		rowidx = extras.getInt(PARAM_ROWIDX, -1);
		colidx = extras.getInt(PARAM_COLIDX, -1);

		Directory dir = Directory.main;
		if (dir == null)
			throw new NullPointerException("Directory object not defined, from DrawActivity.");

		// The cache takes priority when all three indices match its last ones, and it also
		// restores the dirty flag.
		if (	diridx == DirectoryCache.lastDirIdx &&
				rowidx == DirectoryCache.lastRowIdx &&
				colidx == DirectoryCache.lastColIdx &&
				DirectoryCache.lastMol != null
				) 
		{
			mol = DirectoryCache.lastMol.mol;
			isDirty = DirectoryCache.lastMol.isDirty;
		}
		else if (diridx >= 0 && diridx < dir.numEntries() && rowidx >= 0 && colidx >= 0) {
			DataSheet ds = dir.getDataSheet(diridx);
			// A datasheet cell is used only when row and column are in range and colType for that
			// column is 1. Otherwise mol stays null.
			if (rowidx < ds.numRows() && colidx < ds.numCols() && ds.colType(colidx) == 1)
				mol = ds.getMolecule(rowidx, colidx);
		}

		String molstr = extras.getString(PARAM_MOLECULE);
		// An explicit molecule string overrides both cache and datasheet, except when the screen is
		// made again (e.g. turned) and the drawing so far was found; failing to parse it is fatal.
		if (Util.notBlank(molstr) && (savedInstanceState == null || mol == null)) {
			mol = Molecule.fromString(molstr);
			if (mol == null)
				throw new IllegalArgumentException("Invalid molecule string: " + molstr);
		}

		// If there is still no molecule, the editor starts from an empty one.
		if (mol == null)
			mol = new Molecule();
		drawView.setMolecule(mol, false);
		// The dirty flag is set after the molecule because it may come from the cache.
		drawView.setIsDirty(isDirty);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// When requestClose refuses, the key is still consumed but nothing happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (sketcher.requestClose()) {
				if (interactive.numCommandBanks() == 1)
					closeActivity(false);
				else
					interactive.popCommandBank();
			}
			ret = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			interactive.toggleCommandBank();
			ret = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			ret = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			ret = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			ret = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			ret = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			ret = true;
		}

		return ret;
	}

	// ======================================================
	// private decl

	private InteractiveView interactive = null;
	private DrawView drawView = null;
	private BaseSketcher sketcher = null;

	/**
	 * Together these select the datasheet cell. saveMolecule may change rowidx from -1 to 0.
	 */
	private int diridx = -1;
	private int rowidx = -1;
	private int colidx = -1;
	private boolean enabled = true;

} // DrawActivity
