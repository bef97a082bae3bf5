package com.weldazo.android.mmdslib.ui.sk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.weldazo.android.labsolvents.LabSolventsDirectory;
import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.ds.DirectoryCache;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A DrawActivity started as the catalog's structure box starts it, driven by bank buttons, touches and keys. */
class Sketch {

	final DrawActivity act;
	final DrawView dv;
	final InteractiveView iv;
	private long downTime;

	/** The catalog's intent: no datasheet cell (indices -1) and the structure as native text. */
	static Intent catalogIntent(Molecule mol) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class);
		intent.putExtra("diridx", -1);
		intent.putExtra("rowidx", -1);
		intent.putExtra("colidx", -1);
		intent.putExtra("molecule", mol.toString());
		return intent;
	}

	/** Opens the sketcher on mol, after clearing the static state earlier tests left behind. */
	static Sketch open(Molecule mol) {
		Application app = RuntimeEnvironment.getApplication();
		// Called only for its effect: a molecule left by an earlier test is taken and dropped.
		DrawActivity.pullResidualMolecule();
		DirectoryCache.clearLast();
		// Directory.main is static, so each open resets it to a fresh directory.
		Directory.main = new LabSolventsDirectory(app);
		return new Sketch(catalogIntent(mol));
	}

	Sketch(Intent intent) {
		// setup runs the activity through create, start and resume.
		act = Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
		dv = act.getDrawView();
		iv = act.getInteractive();
		// Lets 100 ms of posted UI work run before the first draw.
		later(100);
		// Positions used for picking exist only after a draw.
		redraw();
	}

	/** A small molecule: atoms as element,x,y triples, then bonds as from,to pairs (order 1). */
	static Molecule mol(Object[] atoms, int... bonds) {
		Molecule mol = new Molecule();
		// Atoms are read as triples; Number accepts both int and float literals. A length that is
		// not a multiple of 3 throws.
		for (int n = 0; n < atoms.length; n += 3)
			mol.addAtom((String)atoms[n], ((Number)atoms[n + 1]).floatValue(), ((Number)atoms[n + 2]).floatValue());
		// An odd number of bond entries throws.
		for (int n = 0; n < bonds.length; n += 2) mol.addBond(bonds[n], bonds[n + 1], 1);
		return mol;
	}

	Molecule mol() { return dv.getMolecule(); }

	void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Lets ms pass on the UI clock, running what falls due. */
	void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/** Draws the view as the screen would, which lays out the structure that touches are picked against. */
	void redraw() {
		dv.draw(new Canvas(Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Screen position of a point in molecule units. */
	float[] screen(float ax, float ay) { return new float[] { dv.angToX(ax), dv.angToY(ay) }; }

	/**
	 * Atoms are numbered from 1.
	 */
	float[] atom(int n) { return screen(mol().atomX(n), mol().atomY(n)); }

	float[] bond(int b) {
		float[] p1 = atom(mol().bondFrom(b)), p2 = atom(mol().bondTo(b));
		return new float[] { 0.5f * (p1[0] + p2[0]), 0.5f * (p1[1] + p2[1]) };
	}

	/** Presses a button of the bank on top of the stack. */
	void press(int cmd) { ((ButtonBank)iv.getCommandBank()).hitButton(cmd); }

	/**
	 * Returns whether the activity handled the key.
	 */
	boolean key(int code) { return act.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

	void touch(int action, float[] p) {
		// MOVE and UP events reuse the DOWN's time, so the view sees a single gesture.
		if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
		dv.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A quick tap, well apart in time from the touch before it. */
	void tap(float[] p) {
		// A 500 ms gap keeps this tap from pairing with the touch before it as a double tap.
		later(500);
		redraw();
		touch(MotionEvent.ACTION_DOWN, p);
		later(50);
		touch(MotionEvent.ACTION_UP, p);
	}

	void doubleTap(float[] p) {
		tap(p);
		// The second touch comes 100 ms after the first one lifts.
		later(100);
		touch(MotionEvent.ACTION_DOWN, p);
		touch(MotionEvent.ACTION_UP, p);
	}

	/** Holds the finger still until the long-press timer (a real one) has fired, then lifts it. */
	void longPress(float[] p) throws InterruptedException {
		later(500);
		redraw();
		touch(MotionEvent.ACTION_DOWN, p);
		// The long-press timer runs on real time, so only a real sleep of 1300 ms lets it fire;
		// idle then runs what it posted.
		Thread.sleep(1300);
		idle();
		touch(MotionEvent.ACTION_UP, p);
	}

	/** Drags from p towards the point (ax,ay) in molecule units, pausing as a finger does, and lifts there. */
	void drag(float[] p, float ax, float ay) {
		later(500);
		redraw();
		touch(MotionEvent.ACTION_DOWN, p);
		float[] q = screen(ax, ay);
		float d = (float)Math.hypot(q[0] - p[0], q[1] - p[1]);
		// The first move is an 8-pixel step along the unit vector towards the target; p must
		// differ from the target on screen, or the step is NaN.
		touch(MotionEvent.ACTION_MOVE, new float[] { p[0] + 8 * (q[0] - p[0]) / d, p[1] + 8 * (q[1] - p[1]) / d });
		for (int n = 0; n < 2; n++) {
			// Two 150 ms pauses at the target before lifting.
			later(150);
			touch(MotionEvent.ACTION_MOVE, screen(ax, ay)); // the view may have scrolled to show the new bond
		}
		touch(MotionEvent.ACTION_UP, screen(ax, ay));
	}

	/** A finger stroke through the given screen points. */
	void stroke(float[]... points) {
		later(500);
		redraw();
		touch(MotionEvent.ACTION_DOWN, points[0]);
		for (int n = 1; n < points.length; n++) {
			// 20 ms between points of the stroke.
			later(20);
			touch(MotionEvent.ACTION_MOVE, points[n]);
		}
		touch(MotionEvent.ACTION_UP, points[points.length - 1]);
	}

	/** Two fingers put down at a1 and b1, moved together to a2 and b2, and lifted. */
	void twoFingers(float[] a1, float[] b1, float[] a2, float[] b2) {
		later(500);
		touch(MotionEvent.ACTION_DOWN, a1);
		// The second finger is pointer index 1, shifted into the action.
		touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a1, b1);
		// A move at the starting points comes before any motion.
		touch2(MotionEvent.ACTION_MOVE, a1, b1);
		for (int n = 1; n <= 2; n++) {
			// f is 0.5 and then 1: halfway, then the end points.
			float f = n / 2f;
			later(20);
			touch2(MotionEvent.ACTION_MOVE, new float[] { a1[0] + f * (a2[0] - a1[0]), a1[1] + f * (a2[1] - a1[1]) },
				new float[] { b1[0] + f * (b2[0] - b1[0]), b1[1] + f * (b2[1] - b1[1]) });
		}
		// The second finger lifts first, then the last finger with ACTION_UP.
		touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a2, b2);
		touch(MotionEvent.ACTION_UP, a2);
	}

	private void touch2(int action, float[] a, float[] b) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int n = 0; n < 2; n++) {
			props[n] = new MotionEvent.PointerProperties();
			// Pointer ids 0 and 1 match the pointer indices used in the actions.
			props[n].id = n;
			props[n].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[n] = new MotionEvent.PointerCoords();
			coords[n].x = n == 0 ? a[0] : b[0];
			coords[n].y = n == 0 ? a[1] : b[1];
			coords[n].pressure = 1;
			coords[n].size = 1;
		}
		// Two pointers from the touchscreen source, sharing the gesture's downTime.
		MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0,
			InputDevice.SOURCE_TOUCHSCREEN, 0);
		dv.dispatchTouchEvent(ev);
		ev.recycle();
	}

}
