/*
 * Shows a set of widgets as a floating bubble beside a screen rectangle it tries not to cover,
 * with a pointed pole aiming back at that rectangle. The caller supplies views through setWidgets,
 * which stacks them in a vertical strip, and may set width and colours before showing. onCreate
 * then installs a full-window PopupContent that holds the strip. Its onLayout scores the four
 * sides of the avoided rectangle and places the bubble and pole, and onDraw and onTouchEvent reuse
 * those stored coordinates.
 */
package com.weldazo.android.mmdslib.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Vec;

public final class PopupMenu extends Dialog
{
	// customized to wrap widgets; visually allows widgets to "differentiate"
	// (such as by being colored differently)
	private int underCol = Color.WHITE, background1, background2, borderCol;

	private View[] widgets = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param preferNotToCover
	 *            preferably anywhere but this rectangle (in exception, will be
	 *            positioned over it)
	 */
	public PopupMenu(Context context, Rect preferNotToCover)
	{
		// The translucent, untitled theme lets the content view span the window while everything
		// outside the drawn bubble stays see-through.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		background1 = Theme.dialogActiveArea1;
		background2 = Theme.dialogActiveArea2;
		borderCol = Theme.background;

		// Read on every layout pass, in the coordinates of the full-window content view.
		avoidArea = preferNotToCover;
		// Lets the inner PopupContent dismiss this dialog from its touch handler.
		refThis = this;
	}

	/**
	 * Set embedded widgets (replacement for setContentView)
	 * 
	 * @param widgets_
	 */
	public void setWidgets(View[] widgets_)
	{
		widgets = widgets_;
		// The strip is rebuilt on each call and must exist before the dialog is created, because
		// onCreate and onLayout use it directly.
		strip = new LinearLayout(getContext());
		strip.setOrientation(LinearLayout.VERTICAL);
		for (int n = 0; n < widgets_.length; n++)
			strip.addView(widgets_[n]);
	}
	/**
	 * Zero or less means the strip is limited only by the view width minus padding.
	 */
	private int maxWidth = 0;

	public void setMaxWidth(int x)
	{
		maxWidth = x;
	}

	public int getUnderCol()
	{
		return underCol;
	}

	public int getBackground1()
	{
		return background1;
	}

	public int getBackground2()
	{
		return background2;
	}

	public int getBorderCol()
	{
		return borderCol;
	}

	public void setUnderCol(int v)
	{
		underCol = v;
	}

	public void setBackground(int v1, int v2)
	{
		background1 = v1;
		background2 = v2;
	}

	public void setBorderCol(int v)
	{
		borderCol = v;
	}

	private LinearLayout strip = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final PopupContent view = new PopupContent(getContext());
		setContentView(view);
		// Filling the window makes PopupContent receive taps anywhere, which is how outside taps
		// reach the dismiss check.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.addView(strip);
	}
	private Rect avoidArea;
	private PopupMenu refThis;

	private class PopupContent extends ViewGroup
	{
		int ox, oy;
		int ow, oh;
		int poleX, poleY;
		final int NORTH = 0, SOUTH = 1, WEST = 2, EAST = 3;
		int poleSize = GfxUtil.scaleInt(15);
		int pole = NORTH;

		PopupContent(Context ctx)
		{
			super(ctx);
			setWillNotDraw(false);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int w = r - l;
			int h = b - t;
			final int padding = GfxUtil.scaleInt(8);
			int lw = w - padding * 2;
			int lh = h - padding * 2;
			if (maxWidth > 0)
				lw = Math.min(lw, maxWidth);

			// AT_MOST lets the strip wrap its contents, so the bubble grows only as large as the
			// widgets need.
			strip.measure(MeasureSpec.makeMeasureSpec(lw, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(lh, MeasureSpec.AT_MOST));
			int sw = strip.getMeasuredWidth();
			int sh = strip.getMeasuredHeight();
			ow = padding * 2 + sw;
			oh = padding * 2 + sh;
			// find optimal position: candidate positions, considering pole size,
			// must not overlap
			// & want to choose position adjacent to widget but munged as far as
			// possible in field

			int[] preferences = new int[4];
			// Each side scores the free area beyond that edge, minus 25000000 when the bubble plus
			// pole cannot fit there. Example: w=1000, h=1600, top=400, bottom=500, oh=300, pole
			// 15: NORTH scores 400000 (315 fits in 400) and SOUTH scores 1100000.
			preferences[NORTH] = w * avoidArea.top
					+ (oh + poleSize > avoidArea.top ? -25000000 : 0);
			preferences[SOUTH] = w * (h - avoidArea.bottom)
					+ (oh + poleSize > h - avoidArea.bottom ? -25000000 : 0);
			preferences[WEST] = h * avoidArea.left
					+ (ow + poleSize > avoidArea.left ? -25000000 : 0);
			preferences[EAST] = h * (w - avoidArea.right)
					+ (ow + poleSize > w - avoidArea.right ? -25000000 : 0);
			// Even when every side is penalised a side is still chosen, so the bubble may end up
			// over the rectangle.
			pole = Vec.idxMax(preferences);
			if (pole == NORTH)
			{
				ox = avoidArea.centerX() - ow / 2;
				oy = avoidArea.top - oh - poleSize;
			}
			else if (pole == SOUTH)
			{
				ox = avoidArea.centerX() - ow / 2;
				oy = avoidArea.bottom + poleSize;
			}
			else if (pole == WEST)
			{
				ox = avoidArea.left - ow - poleSize;
				oy = avoidArea.centerY() - oh / 2;
			}
			else
			// pole == EAST
			{
				ox = avoidArea.right + poleSize;
				oy = avoidArea.centerY() - oh / 2;
			}
			// Clamping keeps the bubble inside the view; once it shifts, the bubble centre no
			// longer lines up with the rectangle, so the pole keeps its own anchor.
			ox = Math.min(w - ow, Math.max(0, ox));
			oy = Math.min(h - oh, Math.max(0, oy));

			// The pole anchor is clamped to the view, and onDraw further limits it to the bubble
			// edges.
			poleX = Math.min(w, Math.max(0, avoidArea.centerX()));
			poleY = Math.min(h, Math.max(0, avoidArea.centerY()));

			int cx = ox + padding;
			int cy = oy + padding;

			strip.layout(cx, cy, cx + sw, cy + sh);
		}

		@Override
		public void onDraw(Canvas cv)
		{

			int pw = getWidth();
			int ph = getHeight();
			// White means no backdrop; any other colour covers the whole window beneath the
			// bubble.
			if (underCol != Color.WHITE)
				cv.drawRect(0, 0, pw, ph, GfxUtil.makeFill(underCol));

			int x1 = ox, y1 = oy;
			int x2 = ox + ow, y2 = oy + oh;

			// draw shape, with the pole pointing back towards the avoided area
			Path pth = new Path();
			// The outline runs clockwise from the top-left corner and inserts a three-point notch
			// on the edge facing the avoided rectangle; SOUTH puts it on the top edge, pointing
			// up.
			pth.moveTo(x1, y1);
			if (pole == SOUTH)
			{
				pth.lineTo(Math.max(x1, poleX - poleSize), y1);
				// The notch tip is held between the bubble's left and right edges, so it stays
				// attached even after clamping moved the bubble.
				pth.lineTo(Math.min(x2, Math.max(x1, poleX)), y1 - poleSize);
				pth.lineTo(Math.min(x2, poleX + poleSize), y1);
			}
			pth.lineTo(x2, y1);
			if (pole == WEST)
			{
				pth.lineTo(x2, Math.max(y1, poleY - poleSize));
				pth.lineTo(x2 + poleSize, Math.min(y2, Math.max(y1, poleY)));
				pth.lineTo(x2, Math.min(y2, poleY + poleSize));
			}
			pth.lineTo(x2, y2);
			if (pole == NORTH)
			{
				pth.lineTo(Math.min(x2, poleX + poleSize), y2);
				pth.lineTo(Math.min(x2, Math.max(x1, poleX)), y2 + poleSize);
				pth.lineTo(Math.max(x1, poleX - poleSize), y2);
			}
			pth.lineTo(x1, y2);
			if (pole == EAST)
			{
				pth.lineTo(x1, Math.min(y2, poleY + poleSize));
				pth.lineTo(x1 - poleSize, Math.min(y2, Math.max(y1, poleY)));
				pth.lineTo(x1, Math.max(y1, poleY - poleSize));
			}
			pth.close();
			cv.drawPath(pth, GfxUtil.makeFillLinear(x1, y1, background1, x2,
					y2, background2));
			cv.drawPath(pth, GfxUtil.makeStroke(borderCol, 1));
		}

		public boolean onTouchEvent(MotionEvent ev)
		{
			float x = ev.getX();
			float y = ev.getY();
			// dismiss if touch outside of popup body
			boolean dismiss = (x < ox || x >= ox + ow || y < oy || y >= oy + oh);
			// Taps outside the rectangular body, including on the pole, dismiss; returning false
			// for inside taps leaves them unconsumed.
			if (dismiss)
				refThis.dismiss();
			return dismiss;
		}
	}
}
