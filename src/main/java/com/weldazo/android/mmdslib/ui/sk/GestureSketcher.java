/*
 * Turns touch events on the molecule drawing into editing gestures. Taps select, double-taps open
 * editors or cycle a bond, a long press opens a context bank, dragging from the current atom or
 * bond traverses toward neighbours or proposed bond positions, dragging on empty space feeds the
 * magic crayon, and two fingers pan or zoom. touchesBegan picks the item under the finger and arms
 * a long-press timer. touchesMoved settles the gesture into one touchMode, and touchesEnded or
 * touchesCancelled finish it and reset the mode to TOUCH_NONE. The touch fields carry positions,
 * the picked item and a timestamp between these calls.
 */
package com.weldazo.android.mmdslib.ui.sk;

import android.os.SystemClock;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.weldazo.android.mmdslib.mol.CoordUtil;
import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.MolUtil;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.mol.MoleculePrimitive;
import com.weldazo.android.mmdslib.mol.SketchUtil;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;
import com.weldazo.android.mmdslib.util.FloatVector;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sketcher whose whole behaviour is driven by the touch callbacks below. It keeps one gesture in
 * progress at a time in touchMode.
 */
public class GestureSketcher extends BaseSketcher
{
    /**
     * Gesture states held in touchMode. TOUCH_UNKNOWN is the undecided state after a single finger
     * goes down, and the pan and zoom states are entered only with two or more pointers.
     */
    protected final int TOUCH_NONE          = 0;
    protected final int TOUCH_UNKNOWN       = 1;
    protected final int TOUCH_TRAVERSE      = 2;
    protected final int TOUCH_CONTEXT       = 3;
    protected final int TOUCH_CRAYON        = 4;
    protected final int TOUCH_PANZOOM       = 5;
    protected final int TOUCH_PANONLY       = 6;
    protected final int TOUCH_ZOOMONLY      = 7;

    /**
     * Screen-pixel positions of the first and second finger at gesture start and at the last
     * handled event. For a one-finger touch, both fingers are set to the same point.
     */
    protected float touchStartX1;
    protected float touchStartY1;
    protected float touchStartX2;
    protected float touchStartY2;
    protected float touchLastX1;
    protected float touchLastY1;
    protected float touchLastX2;
    protected float touchLastY2;
    /**
     * Uptime in milliseconds of the last touch-down. During a traverse it holds the time of the
     * last traverse update; it also serves as the reference for double-tap and quick-tap timing.
     */
    protected long  touchTime;
    protected int   touchItem; // positive for atoms, negative for bonds
    /**
     * Finger separation in pixels when the two-finger gesture started, used to tell a pinch from a
     * pan.
     */
    protected float touchPinchRad;

    /* mode of touch interpreter */
    protected int                touchMode;

    /* timer for detecting long-press */
    protected Timer              touchTimer = null;

    /* traverse data */
    protected int                extendFocus;
    protected FloatVector        extendX      = null;
    protected FloatVector        extendY      = null;
    protected int                extendOrder;
    protected int                extendType;

    /* double-tap timeout */
    protected int                DOUBLE_TIMEOUT = 300;

    public GestureSketcher (DrawActivity da)
    {
        super (da);
    }

    public void setup ()
    {
        // Installs the drawing command bank on the interactive view, so it must run after the
        // owner's interactive view exists.
        owner.getInteractive().pushCommandBank(new DrawBank(owner));
    }

    public void onLayout ()
    {
    }

    public void touchesBegan (MotionEvent e)
    {
        // A disabled owner ignores new touches; the move and end handlers do not check this.
        if (!owner.getEnabled()) return;

        DrawView dv = owner.getDrawView();
        InteractiveView iv = owner.getInteractive();

        /* detect if there is a context knob. */
        if (iv.hasContextBank()) {
            // A touch while a context bank is showing only dismisses it and starts no gesture, so
            // touchMode keeps its previous value.
            iv.hideContextBank();
            return;
        }

        /* potential pans/zooms */
        if (e.getPointerCount() > 1) {
            // A second finger cancels any pending long press so the context bank cannot pop up
            // mid-pinch.
            killTimer();
            touchMode = TOUCH_PANZOOM;
            touchStartX1 = touchLastX1 = e.getX(0);
            touchStartY1 = touchLastY1 = e.getY(0);
            touchStartX2 = touchLastX2 = e.getX(1);
            touchStartY2 = touchLastY2 = e.getY(1);
            touchPinchRad = Util.norm(touchStartX1 - touchStartX2,
                                      touchStartY1 - touchStartY2);
            return;
        }

        /* determine touch interpretation: alternative is to pick now */
        int pick = dv.pickItem(e.getX(), e.getY());

        /* detect if we have a double-tap. */
        long now = SystemClock.uptimeMillis();
        // A double-tap needs no gesture in progress, a touch-down within 300 ms of the previous
        // one, and a distance under 20 density-scaled pixels from the last recorded finger
        // position. The branch returns before touchTime is refreshed.
        if (touchMode == TOUCH_NONE &&
            now - touchTime < DOUBLE_TIMEOUT &&
            Util.norm2(touchLastX1 - e.getX(),
                   touchLastY1 - e.getY())
           < Util.sqr(20 * GfxUtil.PIXEL_DENSITY)) {
            if (pick > 0) {
                doubleTapAtom(pick);
            } else if (pick < 0) {
                doubleTapBond(-pick);
            } else {
                doubleTapSpace(e.getX(), e.getY());
            }
            return;
        }

        /* we don't know what it is yet: hang for a bit */
        touchMode = TOUCH_UNKNOWN;
        // Both finger slots get the single touch point, so later pinch arithmetic starts from zero
        // separation.
        touchLastX1 = touchStartX1 = e.getX();
        touchLastX2 = touchStartX2 = e.getX();
        touchLastY1 = touchStartY1 = e.getY();
        touchLastY2 = touchStartY2 = e.getY();
        touchItem = pick;
        touchTime = now;
        killTimer();
        // Long-press delay. Pressing the atom or bond that is already current waits 1000 ms
        // instead of 300 ms, which leaves time for a drag that starts a traverse.
        int delay = 300;
        if (pick != 0 && (pick == dv.getCurrentAtom() || pick == -dv.getCurrentBond())) {
            delay = 1000;
        }
        touchTimer = new Timer();
        TimerTask task = new TimerTask ()
        {
            @Override
            public void run ()
            {
                // The timer fires on a background thread, so the selection change and context bank
                // are posted to the view's UI thread.
                owner.getDrawView().post(new Runnable()
                {
                    public void run ()
                    {
                        if (pick > 0) {
                            dv.setCurrentAtom(pick);
                        } else if (pick < 0) {
                            dv.setCurrentBond(-pick);
                        }
                        openContextBank();
                        touchMode = TOUCH_CONTEXT;
                    }
                });
            }
        };
        // The scheduled task makes the picked item current, opens the context bank and switches to
        // TOUCH_CONTEXT, unless killTimer cancels it first.
        touchTimer.schedule(task, delay);
    }

    public void touchesMoved (MotionEvent e)
    {
        /* potential pans/zooms */
        if (e.getPointerCount() > 1) {
            // Any multi-finger move cancels the long-press timer before it can fire.
            killTimer();
            float x1 = e.getX(0);
            float y1 = e.getY(0);
            float x2 = e.getX(1);
            float y2 = e.getY(1);
            // A second finger that lands after a single-finger touch began converts the gesture to
            // pan/zoom, recording fresh start positions and pinch radius.
            if (touchMode == TOUCH_UNKNOWN) {
                touchMode = TOUCH_PANZOOM;
                touchLastX1 = touchStartX1 = x1;
                touchLastY1 = touchStartY1 = y1;
                touchLastX2 = touchStartX2 = x2;
                touchLastY2 = touchStartY2 = y2;
                touchPinchRad = Util.norm(touchStartX1 - touchStartX2,
                                          touchStartY1 - touchStartY2);
            }
            // Two-finger moves during traverse, context or crayon modes are ignored here and fall
            // through to the single-finger handling below.
            if (touchMode != TOUCH_PANZOOM &&
                touchMode != TOUCH_PANONLY &&
                touchMode != TOUCH_ZOOMONLY) {
                return;
            }
            if (touchMode == TOUCH_PANZOOM) {
                respondToPanZoom(touchLastX1, touchLastY1,
                                 touchLastX2, touchLastY2,
                                 x1, y1, x2, y2);
            } else if (touchMode == TOUCH_PANONLY) {
                respondToPan(touchLastX1, touchLastY1,
                             touchLastX2, touchLastY2,
                             x1, y1, x2, y2);
            } else if (touchMode == TOUCH_ZOOMONLY) {
                respondToZoom(touchLastX1, touchLastY1,
                              touchLastX2, touchLastY2,
                              x1, y1, x2, y2);
            }
        }

        /* proceed on the assumption of just one finger */
        touchLastX1 = e.getX();
        touchLastY1 = e.getY();
        DrawView dv = owner.getDrawView();
        Molecule mol = dv.getMolecule();

        /* respond to touch interpretation mode */
        if (touchMode == TOUCH_UNKNOWN) {
            /* if the user moves a long way during short-hold,
             * then detect if this is actually a traverse
             */
            float dsq = Util.norm2(touchLastX1 - touchStartX1,
                                   touchLastY1 - touchStartY1);
            // Squared pixel distances from the finger to the current atom, or to the current
            // bond's midpoint. They stay 0 when nothing of that kind is current.
            float dsqAtom = 0;
            float dsqBond = 0;
            int currentAtom = dv.getCurrentAtom();
            int currentBond = dv.getCurrentBond();
            if (currentAtom > 0) {
                float x = mol.atomX(currentAtom);
                float y = mol.atomY(currentAtom);
                dsqAtom = Util.norm2(touchLastX1 - dv.angToX(x),
                                     touchLastY1 - dv.angToY(y));
            }
            if (currentBond > 0) {
                int bfr = mol.bondFrom(currentBond);
                int bto = mol.bondTo(currentBond);
                float x = 0.5f * (mol.atomX(bfr) + mol.atomX(bto));
                float y = 0.5f * (mol.atomY(bfr) + mol.atomY(bto));
                dsqBond = Util.norm2(touchLastX1 - dv.angToX(x),
                                     touchLastY1 - dv.angToY(y));
            }

            /* check for traverse action */
            if (touchTimer != null &&
                dsq > 10*10) {
                killTimer();
            } else if (currentAtom > 0 && dsq > 5*5 &&
                       (touchItem == currentAtom || dsqAtom < 50*50)) {
                touchMode = TOUCH_TRAVERSE;
                killTimer();
                assignTraverseExtensions(1);
            } else if (currentBond > 0 && dsq > 5*5 &&
                       (-touchItem == currentBond || dsqBond < 50*50)) {
                touchMode = TOUCH_TRAVERSE;
                killTimer();
                assignTraverseExtensions(1);
            } else if (touchItem == 0 &&
                dsq > 10*10) {
                /* check for crayon action */
                touchMode = TOUCH_CRAYON;
                dv.activateCrayon();
                dv.getMagicCrayon().start(touchLastX1, touchLastY1);
                dv.applyCrayon();
            }
        } else if (touchMode == TOUCH_TRAVERSE) {
            /* try and detect if the user wants to add a new bond without letting go */
            long time = SystemClock.uptimeMillis();
            // Traverse hover updates are throttled to at most one every 100 ms, with touchTime
            // reused as the last-update stamp.
            if (time - touchTime > 100) {
                traverseCurrent(touchLastX1, touchLastY1);
                touchTime = time;
            }
        } else if (touchMode == TOUCH_CONTEXT) {
            ButtonBank bank = owner.getInteractive().getContextBank();
            if (bank != null) {
                // Events are forwarded to the context bank translated into its own coordinates.
                // The copy from obtain is recycled after use so the original event is left
                // untouched.
                MotionEvent extracted = MotionEvent.obtain(e);
                extracted.offsetLocation(-bank.getLeft(), -bank.getTop());
                bank.onTouchEvent(extracted);
                extracted.recycle();
            }
        } else if (touchMode == TOUCH_CRAYON) {
            /* send event as input to the crayon */
            MagicCrayon crayon = dv.getMagicCrayon();
            // Batched historical points are fed first so the crayon stroke keeps every sampled
            // position in order.
            int hsz = e.getHistorySize();
            for (int n = 0; n < hsz; n++) {
                crayon.extend(e.getHistoricalX(n), e.getHistoricalY(n));
            }
            crayon.extend(e.getX(), e.getY());
            dv.applyCrayon();
        }
    }

    public void touchesEnded (MotionEvent e)
    {
        killTimer();
        DrawView dv = owner.getDrawView();

        if (touchMode == TOUCH_UNKNOWN) {
            /* just a simple touch: select whatever we picked previously */
            int pick = owner.getDrawView().pickItem(e.getX(), e.getY());
            // Squared pixel distance between release point and touch-down point. The tolerance of
            // 20 px here is not density-scaled.
            float dsq = Util.norm2(e.getX() - touchStartX1,
                                   e.getY() - touchStartY1);
            if (touchItem > 0) {
                // A tap selects the touched atom or bond if it is not already current and the
                // finger either ended on that item or stayed within 20 px of where it started.
                if (dv.getCurrentAtom() != touchItem &&
                    (pick == touchItem || dsq < 20*20)) {
                    dv.setCurrentAtom(touchItem);
                }
            } else if (touchItem < 0) {
                if (dv.getCurrentBond() != -touchItem &&
                    (pick == touchItem || dsq < 20*20)) {
                    dv.setCurrentBond(-touchItem);
                }
            } else {
                // A quick tap on empty space (under 200 ms) clears one level of state: the
                // multi-selection first, otherwise the current atom, otherwise the current bond.
                if (SystemClock.uptimeMillis() - touchTime < 200) {
                    /* clear selection? */
                    if (dv.countSelected() > 0) {
                        dv.clearSelected();
                    } else if (dv.getCurrentAtom() > 0) {
                        dv.setCurrentAtom(0);
                    } else if (dv.getCurrentBond() > 0) {
                        dv.setCurrentBond(0);
                    }
                }
            }
        } else if (touchMode == TOUCH_TRAVERSE) {
            // A bond is created only if traverse extensions exist. assignTraverseExtensions leaves
            // none when there is no current atom or it is an abbreviation.
            if (Vec.length(dv.getExtendX()) > 0) {
                traverseCreateBond();
            }
            dv.clearTraverseExtensions();
        } else if (touchMode == TOUCH_CONTEXT) {
            ButtonBank bank = owner.getInteractive().getContextBank();
            if (bank != null) {
                MotionEvent extracted = MotionEvent.obtain(e);
                extracted.offsetLocation(-bank.getLeft(), -bank.getTop());
                bank.onTouchEvent(extracted);
                extracted.recycle();
            }
        } else if (touchMode == TOUCH_CRAYON) {
            dv.removeCrayon();
        }
        // Resetting to TOUCH_NONE is what allows the next touch-down to be recognised as a
        // double-tap.
        touchMode = TOUCH_NONE;
    }

    public void touchesCancelled (MotionEvent e)
    {
        killTimer();
        // A cancelled context gesture is still forwarded so the bank can reset its pressed state.
        // The other modes are dropped without committing anything.
        if (touchMode == TOUCH_CONTEXT) {
            ButtonBank bank = owner.getInteractive().getContextBank();
            if (bank != null) {
                MotionEvent extracted = MotionEvent.obtain(e);
                extracted.offsetLocation(-bank.getLeft(), -bank.getTop());
                bank.onTouchEvent(extracted);
                extracted.recycle();
            }
        }
        touchMode = TOUCH_NONE;
    }

    private void killTimer ()
    {
        // Timer.cancel discards the scheduled long-press task. Nulling the field also tells
        // touchesMoved that no long press is pending.
        if (touchTimer != null) {
            touchTimer.cancel();
            touchTimer = null;
        }
    }

    protected void openContextBank ()
    {
        DrawContext bank = new DrawContext(owner);
        // A context bank with no buttons is never shown, and touchMode still becomes TOUCH_CONTEXT
        // in the caller.
        if (bank.numButtons() == 0) {
            return;
        }
        // The bank is anchored at the original touch-down point, not the current finger position.
        bank.setKickStart(true);
        bank.setFingerPos(touchStartX1, touchStartY1);
        owner.getInteractive().showContextBank(bank);
    }

    private void respondToPanZoom (float sx1, float sy1, float sx2, float sy2,
                                   float tx1, float ty1, float tx2, float ty2)
    {
        // Both the pinch and pan decisions use a 10-pixel threshold scaled by screen density.
        final float TOLERANCE = 10 * GfxUtil.PIXEL_DENSITY;

        /* possible zoom at start: if not continue */
        float r = Util.norm(tx2-tx1, ty2-ty1);
        // Zoom is tested first. Once the finger separation differs from the starting radius by
        // more than the tolerance, the gesture locks into zoom-only for the rest of the touch.
        if (Math.abs(r - touchPinchRad) > TOLERANCE) {
            touchMode = TOUCH_ZOOMONLY;
            respondToZoom(sx1, sy1, sx2, sy2, tx1, ty1, tx2, ty2);
            return;
        }

        /* possible pan at start: if not continue */
        float cx1 = 0.5f * (sx1 + sx2);
        float cy1 = 0.5f * (sy1 + sy2);
        float cx2 = 0.5f * (tx1 + tx2);
        float cy2 = 0.5f * (ty1 + ty2);
        // If the fingers' midpoint has moved more than the tolerance, the gesture locks into
        // pan-only. While neither test passes, nothing moves.
        if (Util.norm2(cx2-cx1, cy2-cy1) > TOLERANCE*TOLERANCE) {
            touchMode = TOUCH_PANONLY;
            respondToPan(sx1, sy1, sx2, sy2, tx1, ty1, tx2, ty2);
            return;
        }
    }

    private void respondToPan (float sx1, float sy1, float sx2, float sy2,
                               float tx1, float ty1, float tx2, float ty2)
    {
        float cx1 = 0.5f * (sx1 + sx2);
        float cy1 = 0.5f * (sy1 + sy2);
        float cx2 = 0.5f * (tx1 + tx2);
        float cy2 = 0.5f * (ty1 + ty2);
        // Pans by the movement of the two-finger midpoint between the previous and current events.
        owner.getDrawView().offsetBy(cx2 - cx1, cy2 - cy1);
        touchLastX1 = tx1;
        touchLastY1 = ty1;
        touchLastX2 = tx2;
        touchLastY2 = ty2;
    }

    private void respondToZoom (float sx1, float sy1, float sx2, float sy2,
                                float tx1, float ty1, float tx2, float ty2)
    {
        float r1 = Util.norm(sx1-sx2, sy1-sy2);
        float r2 = Util.norm(tx1-tx2, ty1-ty2);
        // The scale factor is linear in the change of finger separation since the last event.
        // Spreading by 20 px gives 1.2, and closing by 10 px gives 0.9.
        float mod = 1 + 0.01f * (r2 - r1);
        // The zoom centre is the midpoint of the starting finger positions, so it stays fixed for
        // the whole pinch.
        float cx = 0.5f * (touchStartX1 + touchStartX2);
        float cy = 0.5f * (touchStartY1 + touchStartY2);
        owner.getDrawView().expandAbout(cx, cy, mod);
        touchLastX1 = tx1;
        touchLastY1 = ty1;
        touchLastX2 = tx2;
        touchLastY2 = ty2;
    }

    private void assignTraverseExtensions (int order)
    {
        assignTraverseExtensions(order, 0);
    }

    private void assignTraverseExtensions (int order, int type)
    {
        DrawView dv = owner.getDrawView();
        // Old extensions are cleared first, so every early return leaves the view with none.
        dv.clearTraverseExtensions();

        int currentAtom = dv.getCurrentAtom();
        if (currentAtom == 0) {
            return;
        }
        Molecule mol = dv.getMolecule();
        if (MolUtil.hasAbbrev(mol, currentAtom)) {
            return;
        }

        /* work out the candidate bond angles */
        float ang[];
        // An isolated atom gets 12 candidate directions, one every 30 degrees, expressed in
        // radians.
        if (mol.atomAdjCount(currentAtom) == 0) {
            /* no adjacencies: place 12 positions in a 30-degree line up.
             */
            ang = new float[12];
            for (int n = 0; n < 12; n++) {
                ang[n] = (n*30*0.017453292f);
            }
        } else {
            /* clear circle adjusted around known positions */
            ang = SketchUtil.calculateNewBondAngles(mol, currentAtom, order);
            // When no new bond angles are available, the atom's exit vectors are used as
            // candidates.
            if (Vec.length(ang) == 0) {
                ang = SketchUtil.exitVectors(mol, currentAtom);
            }
        }

        /* place these generic extensions */
        float dist[] = Vec.floatArray(1.5f, ang.length);
        float ax = mol.atomX(currentAtom);
        float ay = mol.atomY(currentAtom);

        /* check for atoms in range in close directions: if found,
         * move the traverse extension to that angle
         */
        final float RANGESQ = Util.sqr(1.5f);
        // Each atom that is not bonded to the current atom and lies within 1.5 units replaces any
        // candidate within 15 degrees of its direction. It is then added with its own angle and
        // distance, so dragging there connects to it. For example, an atom at 40 degrees and 1.2
        // units removes a 30-degree candidate, keeps a 60-degree one, and adds 40 degrees at 1.2.
        for (int n = 1; n <= mol.numAtoms(); n++) {
            if (n == currentAtom || mol.findBond(currentAtom, n) != 0) {
                continue;
            }
            float dx = mol.atomX(n) - ax;
            float dy = mol.atomY(n) - ay;
            float dsq = Util.norm2(dx, dy);
            if (dsq > RANGESQ) {
                continue;
            }
            float theta = Util.atan2(dy, dx);
            for (int i = ang.length - 1; i >= 0; i--) {
                if (Math.abs(Util.angleDiff(ang[i], theta)) < 0.2617994f) {
                    ang = Vec.remove(ang, i);
                    dist = Vec.remove(dist, i);
                }
            }
            ang = Vec.append(ang, theta);
            dist = Vec.append(dist, FloatMath.sqrt(dsq));
        }

        /* gather list of extension coordinates */
        int sz = ang.length;
        if (sz > 0) {
            float extendX[] = new float[sz];
            float extendY[] = new float[sz];
            float fr[] = new float[sz];
            for (int n = 0; n < sz; n++) {
                extendX[n] = dist[n] * FloatMath.cos(ang[n]) + ax;
                extendY[n] = dist[n] * FloatMath.sin(ang[n]) + ay;
                fr[n] = 0.1f;
            }
            // The view is adjusted to keep every extension point visible, with a 0.1 margin value
            // for each.
            dv.fitOnScreen(extendX, extendY, fr);
            dv.setTraverseExtensions(extendX, extendY, order, type);
        }
    }

    private void traverseCurrent (float x, float y)
    {
        DrawView dv = owner.getDrawView();
        int currentAtom = dv.getCurrentAtom();
        int currentBond = dv.getCurrentBond();
        Molecule mol = dv.getMolecule();
        float extendX[] = dv.getExtendX();
        float extendY[] = dv.getExtendY();
        float cx, cy;
        if (currentAtom > 0) {
            cx = dv.angToX(mol.atomX(currentAtom));
            cy = dv.angToY(mol.atomY(currentAtom));
        } else if (currentBond > 0) {
            int bfr = mol.bondFrom(currentBond);
            int bto = mol.bondTo(currentBond);
            cx = dv.angToX(0.5f * (mol.atomX(bfr) + mol.atomX(bto)));
            cy = dv.angToY(0.5f * (mol.atomY(bfr) + mol.atomY(bto)));
        } else {
            return;
        }

        /* check if we're pretty close: if so, not traversing anywhere */
        float dx = x - cx;
        float dy = y - cy;
        float dsq = Util.norm2(dx, dy);
        if (dsq < Util.sqr(0.45000002f * dv.getScale())) {
            dv.setTraverseExtendFocus(-1);
            return;
        }

        /* detect closest atom/extension to current hover position */
        float theta = Util.atan2(dy, dx);
        int closeAtom = 0;
        float closeTheta = 0;
        int atomList[] = null;
        if (currentAtom > 0) {
            atomList = mol.atomAdjList(currentAtom);
        }
        int exsz = 0;
        if (currentAtom != 0) {
            exsz = Vec.length(extendX);
        }
        // Negative indices stand for extensions, with n = -k meaning extension k-1. Non-negative
        // indices walk the current atom's neighbours, or for a current bond index 0 and 1 are its
        // two end atoms. Extensions are only considered when an atom is current.
        for (int n = -exsz; n < (atomList != null ? atomList.length : 2); n++) {
            int atom;
            if (n < 0) {
                atom = n;
            } else if (atomList != null) {
                atom = atomList[n];
            } else if (n == 0) {
                atom = mol.bondFrom(currentBond);
            } else {
                atom = mol.bondTo(currentBond);
            }
            float ax = dv.angToX(n < 0 ? extendX[Math.abs(n)-1] : mol.atomX(atom));
            float ay = dv.angToY(n < 0 ? extendY[Math.abs(n)-1] : mol.atomY(atom));
            float atheta = Util.angleDiff(Util.atan2(ay - cy, ax - cx), theta);

            /* don't even bother considering extensions that are more than
             * 30 degrees away from the angle
             */
            if (Math.abs(atheta) > 0.5235988f) {
                continue;
            }

            /* keep track of closest atom so far */
            if (closeAtom == 0 || Math.abs(atheta) < closeTheta) {
                closeAtom = atom;
                closeTheta = Math.abs(atheta);
            }
        }

        /* otherwise go to the appropriate traverse mode */
        if (closeAtom == 0) {
            dv.setTraverseExtendFocus(-1);
            return;
        } else if (currentAtom > 0) {
            // Hovering toward a bonded neighbour makes the connecting bond current and recomputes
            // the extensions.
            if (closeAtom > 0) {
                /* possible traverse to atom: check if already there */
                int adj[] = mol.atomAdjList(currentAtom);
                for (int n = 0; n < adj.length; n++) {
                    if (adj[n] == closeAtom) {
                        /* we're already hovering over this atom */
                        dv.setCurrentBond(mol.findBond(currentAtom, closeAtom));
                        assignTraverseExtensions(1);
                        return;
                    }
                }
                return;
            } else if (closeAtom < 0) {
                int pickExt = Math.abs(closeAtom) - 1;
                // The focus and the on-screen fit are updated only when the hovered extension
                // changes, keeping repeated hover events cheap.
                if (pickExt != dv.getExtendFocus()) {
                    dv.setTraverseExtendFocus(pickExt);
                    dv.fitOnScreen(new float[] { extendX[pickExt] },
                                   new float[] { extendY[pickExt] },
                                   new float[] { 0.5f });
                }
                return;
            }
        } else {
            /* currentBond > 0 */
            dv.setCurrentAtom(closeAtom);
            assignTraverseExtensions(1);
        }
    }

    protected void traverseCreateBond ()
    {
        DrawView dv = owner.getDrawView();
        int currentAtom = dv.getCurrentAtom();
        Molecule mol = dv.getMolecule();
        float extendX[] = dv.getExtendX();
        float extendY[] = dv.getExtendY();
        int extendFocus = dv.getExtendFocus();
        // Without a valid focused extension, nothing is created.
        if (extendFocus < 0 || extendFocus >= Vec.length(extendX)) {
            return;
        }

        /* edit current */
        Molecule newmol = mol.clone();
        float x = extendX[extendFocus];
        float y = extendY[extendFocus];
        // The bond connects to an existing atom at the extension point if there is one; otherwise
        // a new carbon atom is placed there.
        int anum = CoordUtil.atomAtPoint(newmol, x, y);
        if (anum == 0) {
            anum = newmol.addAtom("C", x, y);
        }
        int bnum = MolUtil.addBond(newmol, currentAtom, anum,
                                   dv.getExtendOrder(), dv.getExtendType());
        MolEditState state = new MolEditState(newmol, 0, bnum, null);
        dv.setEditState(state, true);
    }

    private void doubleTapAtom (int atom)
    {
        owner.openEditAtoms();
    }

    private void doubleTapBond (int bond)
    {
        MolEditState instate = owner.getDrawView().getEditState();
        // The view's edit state is modified in place to make this bond current before the cycle-bond
        // primitive runs. Its result is applied only when perform succeeds.
        instate.currentAtom = 0;
        instate.currentBond = bond;
        MoleculePrimitive molprim = new MoleculePrimitive(owner, MoleculePrimitive.PRIM_CYCLEBOND, instate, null);
        if (molprim.perform(true)) {
            owner.getDrawView().setEditState(molprim.getResult());
        }
    }

    private void doubleTapSpace (float x, float y)
    {
        // The tapped screen point is converted to molecule coordinates before the new-atom editor
        // opens.
        owner.openEditNewAtom(owner.getDrawView().xToAng(x),
                              owner.getDrawView().yToAng(y));
        return;
    }
}
