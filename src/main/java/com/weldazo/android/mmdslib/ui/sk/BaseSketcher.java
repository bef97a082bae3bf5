/*
 * Base class for touch-handling strategies that a DrawActivity creates by class name and then
 * calls setup on. The activity also asks it whether to close and whether to keep a residual
 * molecule.
 */
package com.weldazo.android.mmdslib.ui.sk;

import android.view.MotionEvent;

public abstract class BaseSketcher {

	protected DrawActivity owner;

	public BaseSketcher(DrawActivity owner) {
		this.owner = owner;
	}

	public abstract void setup();
	public abstract void onLayout();
	public abstract void touchesBegan(MotionEvent event);
	public abstract void touchesMoved(MotionEvent event);
	public abstract void touchesEnded(MotionEvent event);
	public abstract void touchesCancelled(MotionEvent event);

	/**
	 * True lets the back key pop banks or close the activity. False makes the activity swallow the
	 * key.
	 */
	public boolean requestClose() { return true; }
	/**
	 * When false, saveMolecule drops an unplaced molecule instead of leaving it in
	 * residualMolecule.
	 */
	public boolean keepResidual() { return true; }

}
