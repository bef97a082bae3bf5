/*
 * Puts a `ProgressTimer` in a frame and samples its drawing. It checks that the dark spoke begins
 * at the top and, within five seconds of real time, moves somewhere else. It then removes the
 * view, takes a reading, waits 1.2 s, and checks that the spoke has not moved. Each reading comes
 * from `darkSpoke`, which redraws the spinner into a fresh bitmap.
 */
package com.weldazo.android.mmdslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.weldazo.android.mmdslib.MMDSLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** ProgressTimer moves its dark spoke on round the ring while it is shown, and stops once it is taken away. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressTimerTest {

	@Test
	public void advancesWhileShown() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		MMDSLib.init(act);
		FrameLayout frame = new FrameLayout(act);
		ProgressTimer spinner = new ProgressTimer(act);
		frame.addView(spinner);
		act.setContentView(frame);
		ShadowLooper.idleMainLooper();

		// Right after layout, the top spoke is the dark one.
		assertEquals(0, darkSpoke(spinner));
		int spoke = 0;
		// Polls every 50 ms in real time for up to 5 s, idling the looper each time so posted
		// redraws run, and stops as soon as the dark spoke leaves the top.
		for (long end = System.currentTimeMillis() + 5000; spoke == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			spoke = darkSpoke(spinner);
		}
		assertNotEquals("the spinner advances", 0, spoke);

		frame.removeView(spinner);
		// A short pause lets any step already in progress finish before the reference reading.
		Thread.sleep(100);
		int stopped = darkSpoke(spinner);
		Thread.sleep(1200);
		ShadowLooper.idleMainLooper();
		// 1.2 s later, the spoke must be where it was when the view was removed.
		assertEquals("and stops when no longer shown", stopped, darkSpoke(spinner));
	}

	/** Draws the spinner and returns the index of its dark spoke (0 = top, clockwise), or -1. */
	private static int darkSpoke(ProgressTimer spinner) {
		// Samples 12 points 50 px from the centre, 30° apart. Angle -π/2 points up because y grows
		// downward; n = 3 gives angle 0, to the right of centre. A point on white with red below
		// 0x80 counts as dark, and the assertion fails if more than one spoke is dark.
		int w = spinner.getWidth(), h = spinner.getHeight();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		spinner.draw(new Canvas(bmp));
		int found = -1;
		for (int n = 0; n < 12; n++) {
			double a = -Math.PI / 2 + n * Math.PI / 6;
			int px = bmp.getPixel((int) Math.round(w / 2 + 50 * Math.cos(a)), (int) Math.round(h / 2 + 50 * Math.sin(a)));
			if (Color.red(px) < 0x80) {
				assertEquals("one dark spoke", -1, found);
				found = n;
			}
		}
		return found;
	}
}
