package com.weldazo.android.mmdslib.ui.sk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.weldazo.android.mmdslib.gfx.ArrangeMolecule;
import com.weldazo.android.mmdslib.gfx.DrawMolecule;
import com.weldazo.android.mmdslib.gfx.RenderEffects;
import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.gfx.ScreenMeasure;
import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;

/**
 * Editing surface for a chemical structure.
 */

public class DrawView extends ViewGroup {

// The currently-displayed molecule.
	
	private Molecule mol = new Molecule();
	
	private final int UNDO_SIZE = 20;
	private ArrayList<MolEditState> undoStack = new ArrayList<>();
	private ArrayList<MolEditState> redoStack = new ArrayList<>();
	
// Positioning of the molecule on-screen.
// These map from angstroms to screen-pixels.
	
	private float scale = 0.f;// pixels == (angstroms * this.scale)
	private float offsetX = 0.f;// pixels == this.offsetX + (angstroms * scale)
	private float offsetY = 0.f;// pixels == this.offsetY - (angstroms * scale)
	
// Current editing selection.

	private int currentAtom = 0;
	private int currentBond = 0;
	
	private boolean[] selmask = null;
	
// Does the current molecule have unsaved changes?
	private boolean isDirty = false;
	
// Current rendering:

	private ArrangeMolecule layout = null;
	
	private Molecule templateMol = null;
	private ArrangeMolecule templateLayout = null;
	private int[] templMIdx = null;
	private int[] templTIdx = null;
	
	private Molecule abbrevMol = null;
	private ArrangeMolecule abbrevLayout = null;
	
// Message display on top of (not replacing) molecule.
	
	private String topMessage = null;
	
	private int[] hintAtoms = null;
	private int[] hintBonds = null;
	
// Area selection, if active.
	
	private MagicCrayon crayon = null;

// Current traverse extensions, if active.

	private float[] extendX = null;
	private float[] extendY = null;
	private int extendOrder = 0;
	private int extendType = 0;
	private int extendFocus = -1;

// Containing activity for a back-reference.
	
	private DrawActivity owner = null;
	
	
/**
 * Constructor.
 */

public DrawView(DrawActivity owner)
{
	super(owner);
	this.owner = owner;
	setWillNotDraw(false);
}


/**
 * Returns the molecule currently on display.
 * DO NOT MUTATE THE RESULT VALUE.
 */

public Molecule getMolecule()
{
	return mol;
}


/**
 * Sets the molecule to be displayed.
 * Retains only positioning information.
 * Pushes the previous molecule onto the undo stack.
 */

public void setMolecule(Molecule mol)
{
	// Null is rejected here only. The two-argument overload performs no null check.
	if (mol == null)
		throw new IndexOutOfBoundsException("Trying to set mol to null.");
	
	setMolecule(mol,true);
}


public void setMolecule(Molecule mol,boolean doStashUndo)
{
	if (doStashUndo == true)
		stashUndo();
	
	this.mol = mol;
	currentAtom = 0;
	currentBond = 0;
	selmask = null;
	isDirty = true;
	
	uncacheLayout();
	invalidate();
	owner.updateLastCache();
}


/**
 * Returns all of the state of molecule editing
 */

public MolEditState getEditState()
{
	MolEditState res = null;
	
	if (mol != null)
	{
		res = new MolEditState(mol.numAtoms());
		res.mol = mol.clone();
		res.currentAtom = currentAtom;
		res.currentBond = currentBond;
		res.selmask = (selmask != null ? Vec.duplicate(selmask) : null);
		res.isDirty = isDirty;
	}
	
	return res;
}


/**
 * Sets all state, as from getEditState.
 */

public void setEditState(MolEditState state)
{
	setEditState(state,true);
}


public void setEditState(MolEditState state,boolean doStashUndo)
{
	if (doStashUndo == true)
		stashUndo();
	
	if (state.mol != null)
		mol = state.mol.clone();
	if (state.currentAtom >= 0)
		currentAtom = state.currentAtom;
	if (state.currentBond >= 0)
		currentBond = state.currentBond;
	// An empty mask in the state means "no selection". A null mask leaves the current selection as
	// it is.
	if (state.selmask != null)
		selmask = (state.selmask.length == 0 ? null : Vec.duplicate(state.selmask));
	// The mask must match the atom count. It is resized here because the restored molecule may
	// have a different number of atoms.
	if (selmask != null && selmask.length != mol.numAtoms())
		selmask = Vec.resize(selmask,mol.numAtoms());
	isDirty = state.isDirty;
	
	// Indices are 1-based and 0 means none, so a value equal to numAtoms is still valid; only
	// values past the end are reset.
	if (currentAtom > mol.numAtoms())
		currentAtom = 0;
	if (currentBond > mol.numBonds())
		currentBond = 0;
	
	uncacheLayout();
	invalidate();
	owner.updateLastCache();
}


/**
 * Push a representation of the current state onto the undo stack.
 */

public void stashUndo()
{
	// An empty molecule is never pushed as the first undo entry. Undoing back to an empty canvas
	// is therefore only possible if an earlier non-empty state precedes it.
	if (undoStack.size() == 0 && (mol == null || mol.numAtoms() == 0))
		return;// don't stash initial empty state
	
	undoStack.add(getEditState());
	
	// Keeps at most UNDO_SIZE entries by dropping the oldest ones first.
	while (undoStack.size() > UNDO_SIZE)
		undoStack.remove(0);
	
	redoStack.clear();// can't be redoing after a stash
}


public boolean canUndo()
{
	return undoStack.size() > 0;
}


public boolean canRedo()
{
	return redoStack.size() > 0;
}


public void performUndo()
{
	if (undoStack.size() == 0)
		return;// nothing to undo
	
	// The current state goes to the redo stack before being overwritten. The restore passes false,
	// so it does not stash again and clear the redo stack.
	redoStack.add(getEditState());// stash current mol
	
	setEditState(undoStack.get(undoStack.size()-1),false);// recover orig mol
	// The entry is removed only after it has been applied. setEditState clones state.mol, so the
	// stored entry is not shared with the live molecule.
	undoStack.remove(undoStack.size()-1);// don't push now-current onto undostack
}


public void performRedo()
{
	if (redoStack.size() == 0)
		return;// nothing to redo
	
	undoStack.add(getEditState());// stash current mol
	
	setEditState(redoStack.get(redoStack.size()-1),false);// recover orig mol
	redoStack.remove(redoStack.size()-1);// don't push old-now-current onto undostack
}


/**
 * Does the current molecule have unsaved changes?
 */

public boolean getIsDirty()
{
	return isDirty;
}


public void setIsDirty(boolean isDirty)
{
	this.isDirty = isDirty;
	
	// After a save, every stored state is marked dirty. Undoing or redoing away from the saved
	// state then counts as an unsaved change.
	if (isDirty == false)
	{
		for (int n = 0; n < undoStack.size(); n++)
			undoStack.get(n).isDirty = true;
		for (int n = 0; n < redoStack.size(); n++)
			redoStack.get(n).isDirty = true;
	}
}


/**
 * Alters scale and position so the displayed structure fills the available
 * viewport.
 * Takes into consideration any templateMol (which has absolute positioning).
 */

public void scaleToFit()
{
	int w = getWidth();
	// The command bank height is removed from the usable height, so the fitted structure is not
	// hidden under the command bank.
	int h = getHeight()-owner.getInteractive().commandBankHeight();
	
	if (w <= 0 || h <= 0)
		return;// nothing to be done at this time
	
	float loX = 0.f;
	float loY = 0.f;
	float hiX = 0.f;
	float hiY = 0.f;
	
	// With an empty mol and no template, all four bounds stay 0. The fit then covers a 4-angstrom
	// margin box centred on the origin.
	if (mol.numAtoms() > 0 && templateMol == null)
	{
	// Only current-molecule-appraisal required:
		
		loX = mol.minX();
		loY = mol.minY();
		hiX = mol.maxX();
		hiY = mol.maxY();
	}
	else if (mol.numAtoms() == 0 && templateMol != null)
	{
	// Only template-appraisal required:
		
		loX = templateMol.minX();
		loY = templateMol.minY();
		hiX = templateMol.maxX();
		hiY = templateMol.maxY();
	}
	else if (mol.numAtoms() > 0 && templateMol != null)
	{
	// Current-molecule and template-appraisal required:
		
		loX = Math.min(mol.minX(),templateMol.minX());
		loY = Math.min(mol.minY(),templateMol.minY());
		hiX = Math.max(mol.maxX(),templateMol.maxX());
		hiY = Math.max(mol.maxY(),templateMol.maxY());
	}

// Also appraise any abbreviation if required.
	
	if (abbrevMol != null)
	{
		loX = Math.min(loX,abbrevMol.minX());
		loY = Math.min(loY,abbrevMol.minY());
		hiX = Math.max(hiX,abbrevMol.maxX());
		hiY = Math.max(hiY,abbrevMol.maxY());
	}
	
	// Worked example: a view 400 pixels wide and a structure 6 angstroms wide give 400/(2+6+2) =
	// 40 pixels per angstrom. The scale is then capped at 35 times the pixel density, so small
	// molecules are not blown up.
	float sw = w/(2.f+(hiX-loX)+2.f);// margin on both sides
	float sh = h/(2.f+(hiY-loY)+2.f);// margin on both sides
	scale = Math.min(35.f*GfxUtil.PIXEL_DENSITY,Math.min(sw,sh));
	
	// Centres the bounding box. With w=400, scale=40 and an X range from 1 to 5, offsetX =
	// (400-40*6)/2 = 80, which puts angstrom 3 at pixel 200.
	offsetX = (w-scale*(loX+hiX))*0.5f;
	// The Y axis is flipped (pixels grow downward while angstroms grow upward), so the term is
	// added here; it is subtracted in offsetX.
	offsetY = (h+scale*(loY+hiY))*0.5f;
	
	uncacheLayout();
	invalidate();
}


/**
 * Reduces scale.
 */

public void zoomOut()
{
	scale *= 0.6666667f;
	
	uncacheLayout();
	invalidate();
}


/**
 * Increases scale.
 */

public void zoomIn()
{
	scale *= 1.5;
	
	uncacheLayout();
	invalidate();
}


/**
 * Offset the deployment so that an area not currently visible is within the
 * viewport, if possible.
 * Positions and radii are given in angstroms; they are converted to pixels
 * using the current scale and offset.
 */

public void fitOnScreen(float[] x,float[] y,float[] rad)
{
	float w = getWidth();
	float h = getHeight();
	
	float offX = 0.f;
	float offY = 0.f;
	
	float mx;// screen position of the point
	float my;
	float extra;// radius in pixels
	float v;
	
	for (int n = 0; n < x.length; n++)
	{
		mx = angToX(x[n]);
		my = angToY(y[n]);
		extra = scale*rad[n];
		
		v = mx-extra;// leftmost
		// The largest correction seen so far wins on each axis. Points off both opposite edges
		// cannot all be fitted, so the biggest single overshoot decides the shift.
		if (v < 0.f && -v > Math.abs(offX))
			offX = -v;
		v = mx-w+extra;// rightmost
		if (v > 0.f && v > Math.abs(offX))
			offX = -v;
		v = my-extra;// topmost
		if (v < 0.f && -v > Math.abs(offY))
			offY = -v;
		v = my-h+extra;// bottommost
		if (v > 0.f && v > Math.abs(offY))
			offY = -v;
	}
	
	// Cached layouts are shifted in place rather than rebuilt, because moving the view does not
	// change the scale.
	if (offX != 0.f || offY != 0.f)
	{
		offsetX += offX;
		offsetY += offY;
		
		if (layout != null)
			layout.offsetEverything(offX,offY);
		if (templateLayout != null)
			templateLayout.offsetEverything(offX,offY);
		if (abbrevLayout != null)
			abbrevLayout.offsetEverything(offX,offY);
		
		invalidate();
	}
}


/**
 * Offsets the display, e.g. for panning.
 * Works in pixels.
 * Doesn't bound results.
 */

public void offsetBy(float dx,float dy)
{
	if (dx != 0.f || dy != 0.f)
	{
		offsetX += dx;
		offsetY += dy;
		
		if (layout != null)
			layout.offsetEverything(dx,dy);
		if (templateLayout != null)
			templateLayout.offsetEverything(dx,dy);
		if (abbrevLayout != null)
			abbrevLayout.offsetEverything(dx,dy);
		
		invalidate();
	}
}


/**
 * Increases or decreases scale about a center, perhaps to limit.
 */

public void expandAbout(float cx,float cy,float mod)
{
	float newScale = scale*mod;
		
	// Limit by preset values:
	
	float NORMAL_MIN = 20.f*GfxUtil.PIXEL_DENSITY*0.5f;
	float NORMAL_MAX = 20.f*GfxUtil.PIXEL_DENSITY*3.f;
	
	if (newScale > scale)// expanding
	{
		if (scale >= NORMAL_MAX)
			return;// can't change
		if (newScale > NORMAL_MAX)
			newScale = NORMAL_MAX;
	}
	else// shrinking
	{
		// Below the normal minimum, zooming out is still allowed down to the scale at which the
		// whole molecule fits, using a 0.1-angstrom margin on each side.
		if (newScale < NORMAL_MIN)
		{
		// Calculate appropriate whole-fit scale:
			
			float x1 = mol.minX()-0.1f;
			float y1 = mol.minY()-0.1f;
			float x2 = mol.maxX()+0.1f;
			float y2 = mol.maxY()+0.1f;
			
			int w = getWidth();
			int h = getHeight();

			if (w == 0 || h == 0)
				return;// no size yet
			
			float sw = w/(x2-x1);
			float sh = h/(y2-y1);
			float minScale = Math.min(sw,sh);
			
			NORMAL_MIN = Math.min(minScale,NORMAL_MIN);
		}
		
		// If the scale is already at the limit, nothing is changed. This avoids a needless
		// relayout.
		if (scale <= NORMAL_MIN)
			return;// can't change
		if (newScale < NORMAL_MIN)
			newScale = NORMAL_MIN;
	}
	
	// The point under (cx,cy) is converted to angstroms before the scale changes. The offsets are
	// then solved so that this same point stays under the centre after zooming.
	float ax = xToAng(cx);
	float ay = yToAng(cy);
	
	scale = newScale;
	
	offsetX = cx-scale*ax;
	offsetY = cy+scale*ay;
	
	uncacheLayout();
	invalidate();
}


/**
 * Displayed atom numbers in-range 1-mUnits (can be zero for no selection).
 */

public int getCurrentAtom()
{
	return currentAtom;
}


/**
 * Displayed atom numbers in-range 1-mUnits (can be zero for no selection).
 */

public void setCurrentAtom(int atom)
{
	if (currentAtom != atom || currentBond != 0)
		invalidate();// redraw for cursor sketch
	
	currentAtom = atom;
	currentBond = 0;
}


/**
 * Displayed bond numbers in-range 1-bUnits (can be zero for no selection).
 */

public int getCurrentBond()
{
	return currentBond;
}


/**
 * Displayed bond numbers in-range 1-bUnits (can be zero for no selection).
 */

public void setCurrentBond(int bond)
{
	if (currentBond != bond || currentAtom != 0)
		invalidate();// redraw for cursor sketch
	
	currentBond = bond;
	currentAtom = 0;
}

/**
 * Returns the current selection mask; positions are atom numbers-1.
 * Can return null.
 */

public boolean[] getSelectionMask()
{
	return Vec.duplicate(selmask);
}


public void setSelectionMask(boolean[] selmask)
{
	this.selmask = Vec.duplicate(selmask);
	invalidate();
}


/**
 * Returns the number of selected atoms.
 */

public int countSelected()
{
	if (selmask == null)
		return 0;
	
	int count = 0;
	for (int n = 0; n < selmask.length; n++)
	{
		if (selmask[n] == true)
			count++;
	}
	
	return count;
}


/**
 * Clears all selections.
 * If selections exist, causes a redraw.
 */

public void clearSelected()
{
	if (countSelected() != 0)
	{
		selmask = null;
		invalidate();
	}
}


/**
 * Numbered 1 onwards, as on the molecule.
 */

public boolean getAtomSelected(int N)
{
	// N is 1-based. A null mask reports false, because its length counts as 0 here.
	return (N > Vec.length(selmask) ? false : selmask[N-1]);
}


/**
 * Causes a redraw if anything changes in selection. 
 */

public void setAtomSelected(int N,boolean sel)
{
	if (getAtomSelected(N) != sel)
	{
		// The mask is created or resized lazily. A mask left at a stale length after edits is
		// brought up to the current atom count before writing.
		if (selmask == null)
			selmask = Vec.booleanArray(false,mol.numAtoms());
		if (selmask.length != mol.numAtoms())
			selmask = Vec.resize(selmask,mol.numAtoms());
		selmask[N-1] = sel;
		invalidate();
	}
}


/**
 * Displays a message at top.
 * Can be null.
 */

public void setTopMessage(String msg)
{
	topMessage = msg;
	invalidate();
}


/**
 * Sets items to be circled in the highlight colour.
 * Numbered 1...atomsUsed and 1...bondsUsed.
 */

public void setHintAtoms(int[] hintAtoms)
{
	this.hintAtoms = hintAtoms;
	invalidate();
}

public void setHintBonds(int[] hintBonds)
{
	this.hintBonds = hintBonds;
	invalidate();
}


/**
 * Updates any current fused/linked fragment.
 * If mol is entirely empty, the view is rescaled to fit instead of being offset.
 */

public void setFusedTemplate(Molecule templateMol,int[] templMIdx,int[] templTIdx)
{
	// The template and its index arrays are copied, so later changes by the caller do not affect
	// the display.
	this.templateMol = templateMol.clone();// protect from mutation
	this.templMIdx = Vec.duplicate(templMIdx);
	this.templTIdx = Vec.duplicate(templTIdx);
	
	// A non-empty molecule keeps its framing and is only shifted to bring the template into view.
	// An empty molecule is rescaled around the template instead.
	if (mol.numAtoms() != 0)
	{
		int sz = templateMol.numAtoms();
		
		float[] x = new float[sz];
		float[] y = new float[sz];
		float[] r = new float[sz];
		for (int n = 0; n < sz; n++)
		{
			x[n] = templateMol.atomX(n+1);
			y[n] = templateMol.atomY(n+1);
			r[n] = 0.1f;
		}
		
		fitOnScreen(x,y,r);
	}
	else
		scaleToFit();
	
	uncacheLayout();
	invalidate();
}


/**
 * Clears the current fused fragment.
 */

public void clearFusedTemplate()
{
	templateMol = null;
	templMIdx = null;
	templTIdx = null;
	
	uncacheLayout();
	invalidate();
}


public void clearTraverseExtensions()
{
	if (extendX != null)
	{
		extendX = null;
		extendY = null;
		extendOrder = 0;
		extendType = 0;
		extendFocus = -1;
		invalidate();
	}
}


public void setTraverseExtensions(float[] x,float[] y,int order,int type)
{
	this.extendX = x;
	this.extendY = y;
	this.extendOrder = order;
	this.extendType = type;
	this.extendFocus = -1;
	invalidate();
}


public void setTraverseExtendFocus(int focus)
{
	if (extendFocus != focus)
	{
		extendFocus = focus;// focus on an extension
		invalidate();
	}
}


public float[] getExtendX()
{
	return extendX;
}


public float[] getExtendY()
{
	return extendY;
}


public int getExtendOrder()
{
	return extendOrder;
}


public int getExtendType()
{
	return extendType;
}


public int getExtendFocus()
{
	return extendFocus;
}


/**
 * Converts from angstroms to pixels.
 * Results are rounded.
 */

public float angToX(float ax)
{
	// The result is rounded to whole pixels, although the return type stays float.
	return Util.iround(offsetX+scale*ax);
}


public float angToY(float ay)
{
	return Util.iround(offsetY-scale*ay);
}


public float xToAng(float px)
{
	return (px-offsetX)/scale;
}


public float yToAng(float py)
{
	return (offsetY-py)/scale;
}


/**
 * Allows others to convert given lengths.
 */

public float getScale()
{
	return scale;
}


/**
 * Locates the atom and/or bond, if any, beneath a point.
 * Returns a negative number for a bond; positive for an atom.
 */

public int pickItem(float x,float y)
{
	if (layout == null)
		return 0;
		
	int bestItem = 0;
	float bestDSQ = 0.f;
	float dsq;
	// The pick radius is 25 density-scaled pixels, compared as a squared distance to avoid a
	// square root.
	float LIMIT_DSQ = Util.sqr(25.f*GfxUtil.PIXEL_DENSITY);
	
	for (int n = 0; n < layout.numPoints(); n++)
	{
		ArrangeMolecule.APoint a = layout.getPoint(n);
		// Layout points with anum 0 have no atom number and cannot be picked.
		if (a.anum == 0)
			continue;
		
		dsq = Util.norm2(x-a.cx,y-a.cy);
		if (dsq > LIMIT_DSQ)
			continue;
		
		if (bestItem == 0 || dsq < bestDSQ)
		{
			bestItem = a.anum;
			bestDSQ = dsq;
		}
	}
	
	for (int n = 0; n < layout.numLines(); n++)
	{
		ArrangeMolecule.BLine b = layout.getLine(n);
		if (b.bnum == 0)
			continue;
			
		// A bond is measured from its midpoint only. A touch near one end of a long bond may
		// therefore fall outside the limit.
		dsq = Util.norm2((b.x1+b.x2)*0.5f-x,(b.y1+b.y2)*0.5f-y);
		if (dsq > LIMIT_DSQ)
			continue;
		
		if (bestItem == 0 || dsq < bestDSQ)
		{
			// Bonds are returned negated, so the sign separates them from atoms. Bonds are checked
			// second and replace an atom only if strictly closer.
			bestItem = -b.bnum;
			bestDSQ = dsq;
		}
	}
	
	return bestItem;
}


/**
 * Same, but only reports atoms.
 */

public int pickAtom(float x,float y)
{
	// This default tolerance is 25 raw pixels squared. Unlike pickItem, it is not scaled by the
	// pixel density.
	return pickAtom(x,y,25.f*25.f);
}


/**
 * Same, with a squared-limit.
 */

public int pickAtom(float x,float y,float toleranceSQ)
{
	if (layout == null)
		return 0;
		
	int atom = 0;
	float bestDSQ = 0.f;
	float dsq;
	
	for (int n = 0; n < layout.numPoints(); n++)
	{
		ArrangeMolecule.APoint a = layout.getPoint(n);
		if (a.anum == 0)
			continue;
		
		dsq = Util.norm2(x-a.cx,y-a.cy);
		if (dsq > toleranceSQ)
			continue;
		
		if (atom == 0 || dsq < bestDSQ)
		{
			atom = a.anum;
			bestDSQ = dsq;
		}
	}
	
	return atom;
}


/**
 * Returns the magic-crayon, or null.
 */

public MagicCrayon getMagicCrayon()
{
	return crayon;
}


public void activateCrayon()
{
	if (crayon != null)
		removeView(crayon);
	crayon = new MagicCrayon(getContext());
	addView(crayon);
	// The crayon is sized to cover the whole view. onLayout resizes it again when the view
	// changes.
	crayon.layout(0,0,getWidth(),getHeight());
}


public void removeCrayon()
{
	if (crayon != null)
	{
		removeView(crayon);
		crayon = null;
	}
}


/**
 * Takes crayon's highlight & adds to appropriate atoms.
 */

public void applyCrayon()
{
	int px,py;
	
	for (int n = 1; n <= mol.numAtoms(); n++)
	{
		if (getAtomSelected(n) == true)
			continue;// already selected
		
		px = Util.iround(angToX(mol.atomX(n)));
		py = Util.iround(angToY(mol.atomY(n)));
		
		if (crayon.isPointCovered(px,py) == true)
			setAtomSelected(n,true);
	}
}


// ------------------------------------------------------------------------
// Drawing:


@Override
protected void onLayout(boolean changed,int left,int top,int right,int bottom)
{
	if (crayon != null)
		crayon.layout(0,0,right-left,bottom-top);
	
	if (changed == true)
		owner.getSketcher().onLayout();
}


@Override
public void onDraw(Canvas canvas)
{
	if (mol != null)
	{
		// A scale of 0 means the view has never been fitted. The first draw that has a size
		// computes the scale.
		if (scale == 0.f)
			scaleToFit();
		
		drawMolecule(canvas);
	}
	
	if (topMessage != null)
		drawTopMessage(canvas);
}


// ------------------------------------------------------------------------
// Touch-event handlers:


@Override
public boolean onTouchEvent(MotionEvent event)
{
	boolean handled = true;
	
	int action = event.getAction();
	
	if (action == MotionEvent.ACTION_DOWN)
		owner.getSketcher().touchesBegan(event);
	else if (action == MotionEvent.ACTION_MOVE)
		owner.getSketcher().touchesMoved(event);
	else if (action == MotionEvent.ACTION_UP)
		owner.getSketcher().touchesEnded(event);
	else if (action == MotionEvent.ACTION_CANCEL)
		owner.getSketcher().touchesCancelled(event);
	else
		handled = false;
	
	return handled;
}


// ------------------------------------------------------------------------
// Abstract support:


private void uncacheLayout()
{
	layout = null;
	templateLayout = null;
	abbrevLayout = null;
}


private void drawMolecule(Canvas canvas)
{
	int width = getWidth();
	int height = getHeight();
	
	RenderPolicy policy = RenderPolicy.defaultWhiteOnBlack();
	policy.pointScale = scale;
	
	RenderEffects effects = new RenderEffects();
	effects.currentAtom = currentAtom;
	effects.currentBond = currentBond;
	effects.selected = selmask;
	
	effects.showOverlap = true;
	
	if (currentAtom != 0 && Vec.length(extendX) > 0)
	{
		effects.extendBondFrom = currentAtom;
		effects.extendBondToX = extendX;
		effects.extendBondToY = extendY;
		effects.extendFocus = this.extendFocus;
	}
	
	effects.indicateAbbrevs = true;
	effects.indicateQuery = true;
	
	effects.circleColour = Theme.highlight;
	effects.circleAtoms = hintAtoms;
	effects.circleBonds = hintBonds;
	
	// The layout is rebuilt only after uncacheLayout. Panning reuses it via offsetEverything, so
	// scale or offset changes must clear it.
	if (layout == null)
	{
		ScreenMeasure measure = new ScreenMeasure(scale);
		measure.setOffset(offsetX,offsetY);
		
		layout = new ArrangeMolecule(mol,measure,policy,effects);
		layout.arrange();
	}
	
	DrawMolecule draw = new DrawMolecule(layout,canvas);
	draw.setRenderEffects(effects);
	draw.render();

	if (templateMol != null)
	{
		RenderPolicy tpolicy = new RenderPolicy(0x9468,0);// fusion
		RenderEffects teffects = new RenderEffects();
		
		if (templateLayout == null)
		{
			ScreenMeasure measure = new ScreenMeasure(scale);
			measure.setOffset(offsetX,offsetY);
			
			templateLayout = new ArrangeMolecule(templateMol,measure,tpolicy,teffects);
			templateLayout.arrange();
		}
		
		DrawMolecule tdraw = new DrawMolecule(templateLayout,canvas);
		tdraw.setRenderEffects(teffects);
		tdraw.render();
	}
}


private void drawTopMessage(Canvas canvas)
{
	Paint font = GfxUtil.makeFont(14.f*GfxUtil.PIXEL_DENSITY,Theme.foreground);
	Layout lay = new StaticLayout(topMessage,new TextPaint(font),getWidth()-10,Layout.Alignment.ALIGN_NORMAL,1.f,0.f,false);
	
	int h = lay.getHeight()+10;
	
	canvas.drawRect(0,
		0,
		getWidth(),
		h,
		GfxUtil.makeFill(0xC0808080));// translucent grey
	
	canvas.save();
	canvas.translate(5.f,5.f);
	lay.draw(canvas);
	canvas.restore();
}
}
