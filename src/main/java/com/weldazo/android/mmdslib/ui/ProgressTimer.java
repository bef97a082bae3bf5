/*
 * Draws a ring of twelve spokes with one darker spoke that advances every half second, and
 * swallows touches beneath it. A java.util.Timer runs while the window is visible: it increments
 * tick on its own thread and requests a redraw, and onDraw derives the highlighted spoke from
 * tick.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.weldazo.android.mmdslib.util.GfxUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Progress Timer: custom wait-spinner drawn as a ring of spokes, one of which
 * is highlighted and advances periodically
 */

public class ProgressTimer extends View
{
	private int tick = 0;

	public ProgressTimer(Context cxt)
	{
		super(cxt);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		invalidate();
	}

	@Override
	public void onDraw(Canvas cv)
	{
		super.onDraw(cv);
		final int pw = getWidth(), ph = getHeight();
		int x0 = pw / 2, y0 = ph / 2;
		final int nr1 = GfxUtil.scaleInt(30);
		final int nr2 = GfxUtil.scaleInt(70);
		// tick % 12 picks the highlighted spoke, so the highlight completes a lap every 12 ticks,
		// or six seconds.
		final int COUNT = 12, HL = tick % COUNT;
		final Paint pnt = GfxUtil.makeStroke(0x808080, GfxUtil.scaleInt(12));
		final Paint ipt = GfxUtil.makeStroke(0, GfxUtil.scaleInt(9));
		for (int n = 0; n < COUNT; n++)
		{
			// n=0 gives -π/2, the top spoke, and each step adds 30° clockwise, since screen y
			// grows downward.
			float angle = -(float) Math.PI * 0.5f + n * (1f / COUNT) * (float) Math.PI * 2;
			float vx = FloatMath.cos(angle), vy = FloatMath.sin(angle);
			float ax = x0 + nr1 * vx, ay = y0 + nr1 * vy;
			float bx = x0 + nr2 * vx, by = y0 + nr2 * vy;
			cv.drawLine(ax, ay, bx, by, pnt);
			ipt.setColor(GfxUtil.argb(n == HL ? 0x404040 : 0xC0C0C0));
			cv.drawLine(ax, ay, bx, by, ipt);
		}

	}

	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	} // intercept

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		if (visibility == View.VISIBLE)
		{
			// The null check keeps repeated visibility changes from starting a second timer.
			if (timer == null)
			{
				final TimerTask tmr = new TimerTask()
				{
					public void run()
					{
						tick++;
						// postInvalidate is used because this runs on the timer thread, not the UI
						// thread.
						ProgressTimer.this.postInvalidate();
					}
				};
				timer = new Timer();
				timer.scheduleAtFixedRate(tmr, 500, 500);
			}
		}
		else
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}
	}

	private Timer timer = null;
}
