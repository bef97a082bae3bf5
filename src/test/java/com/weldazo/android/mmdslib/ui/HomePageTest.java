/*
 * Drives a `HomePage` subclass inside a Robolectric activity with real touch events and checks
 * layout and drawing. It covers grid placement, the title centred on the overhang, tap and
 * double-tap delivery, and how a `ButtonBank` sits over a veil and is dismissed. A second test
 * scrolls a longer page, and a third measures a bank on its own. Listener calls land in the shared
 * `events` list. Before reading positions, each test idles the main looper after setting content
 * so layout has run.
 */
package com.weldazo.android.mmdslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weldazo.android.mmdslib.MMDSLib;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** HomePage lays PageIcons out in a grid under its titled overhang, passes taps on, and shows a bank over a veil. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomePageTest {

	/**
	 * Filled only by `Home`'s overrides; JUnit makes a new test instance for each test method, so
	 * the list starts empty each time.
	 */
	private final List<String> events = new ArrayList<>();

	/** The page of a calling app: its title, and the listener calls it wants. */
	private class Home extends HomePage {
		Home(Activity act) {
			super(act, null);
			title = "Home";
		}
		/**
		 * Calls through to `HomePage` before recording, so the page's own selection handling still
		 * runs.
		 */
		@Override public void pageIconSelected(PageIcon src, boolean wasAlready) {
			super.pageIconSelected(src, wasAlready);
			events.add("selected " + src.title);
		}
		/**
		 * Records the double tap without calling the superclass.
		 */
		@Override public void pageIconDoubleTap(PageIcon src) {
			events.add("double " + src.title);
		}
	}

	/**
	 * The stub icon draws an empty bitmap half the size it is given, so no icon artwork is needed.
	 */
	private static PageIcon icon(Activity act, String name) {
		PageIcon icon = new PageIcon(act) {
			@Override protected Bitmap prepareIcon(int w, int h) {
				return Bitmap.createBitmap(w / 2, h / 2, Bitmap.Config.ARGB_8888);
			}
		};
		icon.title = name;
		return icon;
	}

	@Test
	public void gridTapsAndBank() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		MMDSLib.init(act);
		Home page = new Home(act);
		PageIcon[] icons = { icon(act, "Draw"), icon(act, "Open"), icon(act, "Share") };
		for (PageIcon i : icons) page.addPageIcon(i);
		act.setContentView(page);
		ShadowLooper.idleMainLooper();

		// grid: as many 130 px cells as fit across, the rest on the next row
		int w = page.getWidth(), cols = w / 130;
		// Pins the test to two columns: the width must lie between 260 and 389 px. At 320 px, for
		// example, `cols` is 2, icon 1 starts at x = 160, and icon 2 wraps to the next row.
		assertTrue(w + " px wide", cols >= 2 && cols < 3);
		assertEquals(1, icons[1].getGridX());
		assertEquals(w / cols, icons[1].getLeft());
		assertEquals(icons[0].getTop(), icons[1].getTop());
		assertEquals(0, icons[2].getGridX());
		// Rows are 160 px apart.
		assertEquals(icons[0].getTop() + 160, icons[2].getTop());

		// the overhang carries the title, in white, centred
		Bitmap over = ((BitmapDrawable) page.overhang.getDrawable()).getBitmap();
		assertEquals(w, over.getWidth());
		int[] titleSpan = whiteSpan(over);
		assertTrue("title drawn", titleSpan[1] > titleSpan[0]);
		// The left and right ends of the white span must add up to within 10 px of the width, so
		// their midpoint lies within 5 px of the centre.
		assertTrue("title centred", Math.abs(titleSpan[0] + titleSpan[1] - w) < 10);

		// taps reach the listener; a second quick tap is a double tap
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tap(page, icons[1]);
		assertEquals("[selected Open]", events.toString());
		assertTrue(icons[1].getSelected());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tap(page, icons[2]);
		// No clock advance between these two taps, so the second counts as a double tap; it is
		// still reported as a selection before the double.
		tap(page, icons[2]);
		assertEquals("[selected Open, selected Share, selected Share, double Share]", events.toString());
		// Selecting Share has cleared the selection on Open.
		assertFalse(icons[1].getSelected());

		// a bank shows over a veil, beside its icon, until a tap on the veil
		final List<Integer> hits = new ArrayList<>();
		ButtonBank bank = new ButtonBank(act, page) {
			@Override public void hitButton(int cmdID) { hits.add(cmdID); }
		};
		bank.addButton(1, "A", "first");
		bank.addButton(2, "B", "second");
		page.activateBank(bank, icons[0]);
		ShadowLooper.idleMainLooper();
		assertSame(page, bank.getParent());
		Rect bankRect = new Rect(bank.getLeft(), bank.getTop(), bank.getRight(), bank.getBottom());
		// The bank must have width, start below icon 0's bottom edge, and end inside the page.
		assertTrue(bankRect.toString(), bankRect.width() > 0 && bankRect.top >= icons[0].getBottom() && bankRect.bottom <= page.getHeight());
		Bitmap veil = Bitmap.createBitmap(w, page.getHeight(), Bitmap.Config.ARGB_8888);
		// The overlay is drawn into a bitmap of its own, so its pixels can be read apart from the
		// rest of the page.
		page.overlay.draw(new Canvas(veil));
		// A point 3 px from the bottom-right corner, confirmed to lie outside the bank.
		int x = w - 3, y = page.getHeight() - 3;
		assertFalse(bankRect.contains(x, y));
		int px = veil.getPixel(x, y);
		// The veil must be partly opaque there (alpha above 0x20) and tinted more green than red.
		assertTrue(Integer.toHexString(px), Color.alpha(px) > 0x20 && Color.green(px) > Color.red(px));
		// 20 px below icon 0's top, in the middle, the veil must be fully transparent, leaving the
		// icon visible.
		assertEquals("no veil over the icon", 0, Color.alpha(veil.getPixel((icons[0].getLeft() + icons[0].getRight()) / 2, icons[0].getTop() + 20)));

		// a tap on the bank's first button reaches it and leaves the bank up; a tap on the veil dismisses it
		int bx = bankRect.left + bankRect.width() / 4, by = bankRect.centerY();
		touch(page, MotionEvent.ACTION_DOWN, bx, by);
		touch(page, MotionEvent.ACTION_UP, bx, by);
		assertEquals("[1]", hits.toString());
		assertSame(page, bank.getParent());
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		touch(page, MotionEvent.ACTION_UP, x, y);
		assertNull(bank.getParent());
		// Dismissing the bank also clears the overlay field, and the tap on the veil triggers no
		// button.
		assertNull(page.overlay);
		assertEquals("[1]", hits.toString());

		// narrower than one grid cell: one column
		page.layout(0, 0, 100, 600);
		assertEquals(0, icons[1].getLeft());
		assertEquals(1, icons[1].getGridY());
	}

	@Test
	public void scrolledPage() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		MMDSLib.init(act);
		Home page = new Home(act);
		// Twelve icons give the page enough height to scroll.
		PageIcon[] icons = new PageIcon[12];
		for (int n = 0; n < icons.length; n++) page.addPageIcon(icons[n] = icon(act, "Icon" + n));
		act.setContentView(page);
		ShadowLooper.idleMainLooper();

		// a drag that the list takes over is no long touch
		int x = (icons[0].getLeft() + icons[0].getRight()) / 2, y = (icons[0].getTop() + icons[0].getBottom()) / 2;
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		touch(page, MotionEvent.ACTION_MOVE, x, y - 100);
		touch(page, MotionEvent.ACTION_UP, x, y - 100);
		// Real time passes before idling, so any delayed long-touch callback would be due by then
		// and would show up in `events`.
		Thread.sleep(700);
		ShadowLooper.idleMainLooper();
		assertEquals("[]", events.toString());

		// scrolled down, a bank shows at the icon where it is on screen
		page.scroller.scrollTo(0, 300);
		// Reads back the actual offset, which can be less than 300 if the content is shorter.
		int sy = page.scroller.getScrollY();
		assertTrue(sy > 0);
		ButtonBank bank = new ButtonBank(act, page) {
			@Override public void hitButton(int cmdID) {}
		};
		bank.addButton(1, "A", "first");
		PageIcon icon = icons[6];
		page.activateBank(bank, icon);
		Bitmap veil = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.overlay.draw(new Canvas(veil));
		// Subtracting the scroll offset turns the icon's layout position into its position on
		// screen, where the gap in the veil must be.
		assertEquals("no veil over the icon", 0, Color.alpha(veil.getPixel((icon.getLeft() + icon.getRight()) / 2, icon.getTop() - sy + 20)));
	}

	@Test
	public void contextBankNarrowerThanAButtonTakesOneColumn() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		MMDSLib.init(act);
		ButtonBank bank = new ButtonBank(act, new Home(act)) {
			@Override public void hitButton(int cmdID) {}
		};
		bank.addButton(1, "A", "first");
		bank.addButton(2, "B", "second");
		// A finger position at the origin, with no width limit from the unspecified measure spec.
		bank.setFingerPos(0, 0);
		int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		bank.measure(any, any);
		// A bank taller than it is wide means the two buttons are stacked in one column.
		assertTrue(bank.getMeasuredWidth() > 0 && bank.getMeasuredHeight() > bank.getMeasuredWidth());
	}

	private static void tap(View page, PageIcon icon) {
		// Aims at the centre of the icon's layout bounds.
		int x = (icon.getLeft() + icon.getRight()) / 2, y = (icon.getTop() + icon.getBottom()) / 2;
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		touch(page, MotionEvent.ACTION_UP, x, y);
		// Idling runs whatever the touch posted to the main looper before the caller checks
		// `events`.
		ShadowLooper.idleMainLooper();
	}

	private static void touch(View page, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state; the event goes back to the
		// pool once dispatched.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		page.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Leftmost and rightmost column holding a near-white pixel. */
	private static int[] whiteSpan(Bitmap bmp) {
		// Starts as {width, -1}, so a bitmap with no white pixel fails the caller's check that the
		// right end lies past the left.
		int[] span = { bmp.getWidth(), -1 };
		for (int i = 0; i < bmp.getWidth(); i++)
			for (int j = 0; j < bmp.getHeight(); j++) {
				int px = bmp.getPixel(i, j);
				// Near-white means alpha above 0xC0 and each colour channel above 0xE0.
				if (Color.alpha(px) > 0xC0 && Color.red(px) > 0xE0 && Color.green(px) > 0xE0 && Color.blue(px) > 0xE0) {
					span[0] = Math.min(span[0], i);
					span[1] = Math.max(span[1], i);
				}
			}
		return span;
	}
}
