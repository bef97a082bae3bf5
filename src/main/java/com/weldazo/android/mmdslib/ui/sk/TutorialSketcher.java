/*
 * Runs a step-by-step structure drawing tutorial on top of the gesture sketcher, one row of a data
 * sheet per frame. setup reads the sheet and finds its columns, and startFrame loads a row's
 * molecule, action, required subject, hints, message and command bank. Touch and bank callbacks
 * call checkSubject, which compares the edit state with the frame's requirements, and only move to
 * the next row when they match. Template frames take two stages: respondTemplate shows a preview
 * and pushes a bank, then the fuse callback advances. A blank action cell marks the final row and
 * records a finished-tutorial preference.
 */
package com.weldazo.android.mmdslib.ui.sk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.weldazo.android.mmdslib.MMDSLib;
import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.io.DataSheetReader;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.mol.TemplateFusion;
import com.weldazo.android.mmdslib.ui.InteractiveView;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.io.IOException;
import java.io.InputStream;

/** This sketcher displays the tutorial for learning molecule drawing.
* The tutorial is stored as a DataSheet in res/raw/sketcher_tutorial.
* This sketcher advances through the tutorial frames based on tap
* and gesture touch events. */
public class TutorialSketcher extends GestureSketcher {

	public TutorialSketcher(DrawActivity owner){  super(owner);  }
	
	/**
	 * Tutorial frames, one row each; null until setup reads it, so setup must run before any
	 * method that reads rows.
	 */
	private DataSheet seq = null;
	private int frame = 0;
	
	/**
	 * Column indices found by name in setup, then read per row by startFrame and the template
	 * callbacks.
	 */
	private int colMol,colSubject,colAction,colInstr,colFuse1,colFuse2;
	/**
	 * One of the SEQ_ codes parsed from the current row's Action cell, or 0 when the cell is blank
	 * or unrecognised.
	 */
	private int action = 0;
	private int[] hintAtoms = null;
	private int[] hintBonds = null;
	
	/**
	 * Subject required by the current frame: 0 means no current atom or bond is required, and a
	 * null reqSelected means nothing may be selected; startFrame resets and refills all three.
	 */
	private int reqCurAtom=0,reqCurBond=0;
	private int[] reqSelected=null;
	
	@Override
	public void setup(){
		super.setup();
		
		try {
			// Column lookups and startFrame below depend on the sheet read here.
			InputStream istr = owner.getResources().openRawResource(R.raw.sketcher_tutorial);
			seq = DataSheetReader.readXML(istr);
		} catch(IOException ex){ Util.errmsg("Tutorial source not found.",ex); }
		
		colMol = seq.findColByName("Molecule");
		colSubject = seq.findColByName("Subject");
		colAction = seq.findColByName("Action");
		colInstr = seq.findColByName("Instructions");
		colFuse1 = seq.findColByName("Fuse1");
		colFuse2 = seq.findColByName("Fuse2");
		
		startFrame(0);
		}
	
	public boolean requestClose(){
		// On the last row the tutorial closes at once; with 10 rows, frame 9 closes directly and
		// earlier frames ask for confirmation first.
		if(frame>=seq.numRows()-1) owner.closeActivity(true);
		else {
			AlertDialog.Builder dlg = new AlertDialog.Builder(owner);
			dlg.setMessage("Exit structure drawing tutorial?");
			dlg.setCancelable(true);
			dlg.setPositiveButton("Quit",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int id){
					owner.closeActivity(true);
					dialog.dismiss();
				}
			});
			dlg.setNegativeButton("Resume",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int id){
					dialog.cancel();
				}
			});
			dlg.create().show();
		}
		return false;
	}
	
	public boolean keepResidual(){  return false;  }
	
	protected void openContextBank(){
		InteractiveView iv = owner.getInteractive();
		// Only the two context actions open a context bank, and only when the subject matches;
		// otherwise the message depends on whether the command bank is already visible.
		if(action==SEQ_CONTEXT_O || action==SEQ_CONTEXT_N){
			if(checkSubject()){
				TutorialContext bank = new TutorialContext(owner,action);
				bank.setKickStart(true);
				bank.setFingerPos(touchStartX1,touchStartY1);
				owner.getInteractive().showContextBank(bank);
				}
			}
		else if(!iv.isCommandVisible()){
			iv.flashMessage("Hit the menu button to raise the command bank.",true);
			}
		else {
			iv.flashMessage("Use the command bank buttons on the bottom of the screen.",true);
			}
		}
	
	protected void traverseCreateBond(){
		// A gesture-drawn bond advances only during a GestureBond frame, whereas atom and bond
		// responses advance on any matching subject.
		if(checkSubject() && action==SEQ_GESTURE_BOND) advanceFrame();
		}
	public void respondAtom(){
		if(checkSubject()) advanceFrame();
		}
	public void respondBond(){
		if(checkSubject()) advanceFrame();
		}
	public void respondTemplate(){
		if(checkSubject()){
			// The preview is the first permutation of a six-ring template fused onto an empty
			// molecule, and the bank pushed here receives the fusion.
			if(action==SEQ_TEMPLATE_C6){
				Molecule templ = DrawContext.composeSmallRing(6,false,0);
				TemplateFusion fusion = new TemplateFusion(new Molecule(),templ,null);
				fusion.permuteNone();
				owner.getInteractive().pushCommandBank(new TutorialBank(owner,action,fusion));
				TemplateFusion.Permutation perm = fusion.currentPerm();
				owner.getDrawView().setFusedTemplate(perm.display,perm.molidx,perm.temidx);
				}
			else if(action==SEQ_TEMPLATE_C5pi){
				Molecule templ = seq.getMolecule(frame,colFuse1);
				owner.getDrawView().setFusedTemplate(templ,null,null);
				owner.getInteractive().pushCommandBank(new TutorialBank(owner,action,3));
				}
			}
		}
	public void respondTemplateFuse(){
		if(checkSubject()){
			// Both template actions finish their frame at fuse time; other actions ignore this
			// callback.
			if(action==SEQ_TEMPLATE_C6) advanceFrame();
			else if(action==SEQ_TEMPLATE_C5pi) advanceFrame();
			}
		}
	public void respondTemplateCycle(){
		if(checkSubject()){
			if(action==SEQ_TEMPLATE_C5pi){
				Molecule templ = seq.getMolecule(frame,colFuse2);
				owner.getDrawView().setFusedTemplate(templ,null,null);
				owner.getInteractive().pushCommandBank(new TutorialBank(owner,action,4));
				}
			}
		}
	
	/**
	 * A new layout rebuilds the current frame from scratch, including its molecule, hints and
	 * banks.
	 */
	public void onLayout(){  startFrame(frame);  }
	
	private void startFrame(int frame){
		this.frame = frame;
		DrawView dv = owner.getDrawView();
		
		Molecule mol = seq.getMolecule(frame,colMol);
		// A row without a molecule starts from an empty one.
		if(mol==null) mol = new Molecule();
		dv.setMolecule(mol,false);
		dv.clearFusedTemplate();
		
		String str = seq.getString(frame,colAction);
		// Reaching a row with a blank action stores the finished flag, but the frame is still
		// drawn.
		if(Util.isBlank(str)) {action = 0; finishedTutorial();}
		else if(str.equals("TemplateC6")) action = SEQ_TEMPLATE_C6;
		else if(str.equals("TemplateC5pi")) action = SEQ_TEMPLATE_C5pi;
		else if(str.equals("BondSingle")) action = SEQ_BOND_SINGLE;
		else if(str.equals("BondDouble")) action = SEQ_BOND_DOUBLE;
		else if(str.equals("AtomN")) action = SEQ_ATOM_N;
		else if(str.equals("ContextO")) action = SEQ_CONTEXT_O;
		else if(str.equals("ContextN")) action = SEQ_CONTEXT_N;
		else if(str.equals("GestureBond")) action = SEQ_GESTURE_BOND;
		else {
			// Unknown names are logged and treated as no action, so no tutorial bank is pushed.
			action = 0;
			Util.writeln("** unknown action: "+str);
			}
		
		hintAtoms = null;
		hintBonds = null;
		reqCurBond = 0;
		reqCurAtom = 0;
		reqSelected = null;
		String req = seq.getString(frame,colSubject);
		// "A3" requires current atom 3 and "B2" current bond 2; any other text is a comma list
		// such as "1,4,5" of atoms that must be selected, which are also shown as atom hints.
		if(req.length()>0){
			if(req.startsWith("A")){
				reqCurAtom = Util.safeInt(req.substring(1));
				hintAtoms = new int[] {reqCurAtom};
				}
			else if(req.startsWith("B")){
				reqCurBond = Util.safeInt(req.substring(1));
				hintBonds = new int[] {reqCurBond};
				}
			else {
				String[] bits = req.split(",");
				reqSelected = new int[bits.length];
				for(int n=0; n<bits.length; n++)
				 reqSelected[n] = Util.safeInt(bits[n]);
				hintAtoms = reqSelected;
				}
			}
		dv.setHintAtoms(hintAtoms);
		dv.setHintBonds(hintBonds);
		
		String msg = seq.getString(frame,colInstr);
		// The step number is 1-based, so frame 0 shows "Tutorial (step 1): ...".
		if(msg!=null) msg = "Tutorial (step "+(frame+1)+"): "+msg;
		dv.setTopMessage(msg);
		
		InteractiveView iv = owner.getInteractive();
		while(iv.numCommandBanks()>0) iv.popCommandBank();
		iv.hideContextBank();
		
		// Only these five actions get a bank at frame start; context actions wait for a tap in
		// openContextBank, and GestureBond needs no bank.
		if(action==SEQ_TEMPLATE_C6 || action==SEQ_TEMPLATE_C5pi || action==SEQ_BOND_SINGLE || action==SEQ_BOND_DOUBLE || action==SEQ_ATOM_N){
			iv.pushCommandBank(new TutorialBank(owner,action));
			iv.showCommandBank();
			}
		else if(action==SEQ_CONTEXT_O){
			// context bank shows up after tap
			  }
		
		dv.scaleToFit();
		}
	
	/**
	 * Called only after checkSubject has passed.
	 */
	private void advanceFrame(){  startFrame(frame+1);  }
	
	/** Checks whether the current atom, current bond and selection match what the
		current frame requires; if not, flashes a hint and returns false. */
	private boolean checkSubject(){
		DrawView dv = owner.getDrawView();
		MolEditState state = dv.getEditState();
		
		int[] sel = null;
		// Without a selection, sel stays null, like reqSelected on frames that require no
		// selection.
		if(state.hasSelection()) sel = state.subjectAtoms();
		boolean okay = true;
		String msg = "!";
		// Hints are chosen in order of selection, then atom, then bond, and the first case that
		// applies wins; with atom 3 required, no current atom and no selection, the message is
		// "Tap on the indicated atom.", and if no case applies it stays "!".
		if(state.currentAtom!=reqCurAtom
		|| state.currentBond!=reqCurBond
		|| !Vec.equals(reqSelected,sel)){
			if(Vec.length(sel)>0 && Vec.length(reqSelected)==0)
			 msg = "Clear selection by tapping away from the molecule.";
			else if(Vec.length(sel)==0 && Vec.length(reqSelected)>0)
			 msg = "Select the indicated atoms first.";
			else if(Vec.length(sel)>0 && Vec.length(reqSelected)>0)
			 msg = "Wrong atoms selected: tap away from molecule, try again.";
			else if(state.currentAtom>0 && reqCurAtom==0)
			 msg = "Clear current atom by tapping away from the molecule.";
			else if(state.currentAtom==0 && reqCurAtom>0)
			 msg = "Tap on the indicated atom.";
			else if(state.currentAtom>0 && reqCurAtom>0)
			 msg = "Tap on the indicated atom to make it current.";
			else if(state.currentBond>0 && reqCurBond==0)
			 msg = "Clear current bond by tapping away from the molecule.";
			else if(state.currentBond==0 && reqCurBond>0)
			 msg = "Tap on the indicated bond.";
			else if(state.currentBond>0 && reqCurBond>0)
			 msg = "Tap on the indicated bond to make it current.";
			owner.getInteractive().flashMessage(msg,true);
			okay = false;
			}
		return okay;
		}
	
	private void finishedTutorial(){
		// The flag goes into the library's shared settings, and commit writes it synchronously.
		SharedPreferences.Editor editor = MMDSLib.settings.edit();
		editor.putBoolean(MMDSLib.SETTING_FINISHED_TUTORIAL,true);
		editor.commit();
		}
	
	/**
	 * Action codes parsed from the sheet; 0 stands for no action.
	 */
	public static final int SEQ_TEMPLATE_C6 = 1;
	public static final int SEQ_TEMPLATE_C5pi = 2;
	public static final int SEQ_BOND_SINGLE = 3;
	public static final int SEQ_BOND_DOUBLE = 4;
	public static final int SEQ_ATOM_N = 5;
	public static final int SEQ_CONTEXT_O = 6;
	public static final int SEQ_CONTEXT_N = 7;
	public static final int SEQ_GESTURE_BOND = 8;
	
	} // class
