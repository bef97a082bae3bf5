/*
 * Runs a touch-driven bar of icon buttons: it lays them out in a grid, draws them on a translucent
 * panel, and passes each completed tap to the subclass through hitButton. onMeasure picks the
 * layout. The command layout fills rows left to right and is used until setFingerPos is called.
 * The context layout aims for a near-square grid and scores candidate grids with calcButtonMatrix
 * so that registered buddy pairs sit side by side. Both layouts set each button's area, which
 * onDraw and pickButton read, so a measure pass must come before drawing or touch handling. A
 * timer pulses one chosen button's outline, and help text is sent to the owner's flashMessage.
 */
package com.weldazo.android.mmdslib.ui;

import static com.weldazo.android.mmdslib.util.GfxUtil.PIXEL_DENSITY;
import static com.weldazo.android.mmdslib.util.GfxUtil.SCREEN_MINOR;
import static com.weldazo.android.mmdslib.util.GfxUtil.argb;
import static com.weldazo.android.mmdslib.util.GfxUtil.fontAscent;
import static com.weldazo.android.mmdslib.util.GfxUtil.makeFill;
import static com.weldazo.android.mmdslib.util.GfxUtil.makeFillLinear;
import static com.weldazo.android.mmdslib.util.GfxUtil.makeFont;
import static com.weldazo.android.mmdslib.util.GfxUtil.makeRect;
import static com.weldazo.android.mmdslib.util.GfxUtil.makeRectF;
import static com.weldazo.android.mmdslib.util.GfxUtil.makeStroke;
import static com.weldazo.android.mmdslib.util.GfxUtil.scaleInt;
import static com.weldazo.android.mmdslib.util.Util.iceil;
import static com.weldazo.android.mmdslib.util.Util.ifloor;
import static com.weldazo.android.mmdslib.util.Util.iround;
import static com.weldazo.android.mmdslib.util.Util.writeln;
import static com.weldazo.android.mmdslib.util.Vec.booleanArray;
import static com.weldazo.android.mmdslib.util.Vec.intArray;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.util.IntVector;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//----------------------------------------------------------------------------
public abstract class ButtonBank extends View
{
	//----------------------------------------------------------------------------
    public ButtonBank(Context context, ButtonResponder owner)
	{
        super(context);

		this.owner = owner;

		// Base sizes are 42 and 52 density-scaled units, rounded up to whole pixels.
		iconSize = iceil(PIXEL_DENSITY * 42.0f);
		buttonSize = iceil(PIXEL_DENSITY * 52.0f);
		edgePadding = scaleInt(3);

		// Spare width beyond a six-button row is shared out as extra size. For example, with
		// buttonSize 104, edgePadding 6 and SCREEN_MINOR 720, rowWidth is 666 and (720-666)/6 = 9.
		// That is clamped to 5, so the icon and button each grow by 5 pixels. A screen narrower
		// than the row gives growth 0.
		int rowWidth = buttonSize * 6 + edgePadding * 7;
		int growth = Math.min(5, Math.max(0, (SCREEN_MINOR - rowWidth) / 6));
		iconSize += growth;
		buttonSize += growth;
	}
	
	//----------------------------------------------------------------------------
	public int getIconSize()
	{
		return iconSize;
	}

	//----------------------------------------------------------------------------
	public int getButtonSize()
	{
		return buttonSize;
	}

	//----------------------------------------------------------------------------
	public int getMinimumSize()
	{
		// This is the smallest extent that holds one button with padding on both sides.
		return buttonSize + edgePadding * 2;
	}

	//----------------------------------------------------------------------------
	public int getMaxColumns()
	{
		return maxCols;
	}

	//----------------------------------------------------------------------------
	public void setMaxColumns(int mc)
	{
		// Only arrangeCommand reads this; arrangeContext uses its own local limit. The new value
		// takes effect at the next measure pass.
		maxCols = mc;
	}

	//----------------------------------------------------------------------------
	public boolean getEnabled()
	{
		return enabled;
	}
	
	//----------------------------------------------------------------------------
	@Override
	public void setEnabled(boolean v)
	{
		// Does not call the View superclass; this flag alone makes onTouchEvent ignore touches.
		enabled = v;
	}

	//----------------------------------------------------------------------------
	public boolean getKickStart()
	{
		return kickStart;
	}
	
	//----------------------------------------------------------------------------
	public void setKickStart(boolean v)
	{
		// When set, an ACTION_MOVE can select a button even if the touch began outside every
		// button. ACTION_UP and ACTION_CANCEL clear it.
		kickStart = v;
	}

	//----------------------------------------------------------------------------
	public int getPeacockButton()
	{
		return peacockButton;
	}

	//----------------------------------------------------------------------------
	public void startPeacock(int cmdID)
	{
		// Cancels any running timer first, so at most one pulse timer exists.
		stopPeacock();
		peacockButton = cmdID;
		peacockCount = 0;
		
		peacockTimer = new Timer();
		TimerTask task = new TimerTask()
				{
					@Override
					public void run()
					{
						// Runs on the Timer's own thread, so the redraw is posted to the UI thread
						// rather than invalidating directly.
						peacockCount++;
						
						post(new Runnable() {
							@Override public void run() { invalidate(); }
						});
					}
				};

		// Ticks start at once and repeat every 50 ms. onDraw uses sin(count·π·0.05), so one pulse
		// cycle is 40 ticks, which is 2 seconds.
		peacockTimer.scheduleAtFixedRate(task, 0, 50);
	}
	
	//----------------------------------------------------------------------------
	public void stopPeacock()
	{
		if (peacockTimer != null)
		{
			peacockTimer.cancel();
			peacockTimer = null;
			// Clearing the button id here means notifyRaised will not restart the pulse;
			// notifyLowered keeps the id instead.
			peacockButton = 0;
			invalidate();
		}
	}

	//----------------------------------------------------------------------------
	public void setFingerPos(float fx, float fy)
	{
		// Nothing in this class resets hasFinger, so every later measure uses the context layout.
		hasFinger = true;
		fingerX = fx;
		fingerY = fy;
	}

	//----------------------------------------------------------------------------
	public boolean hasFinger()
	{
		return hasFinger;
	}
	
	//----------------------------------------------------------------------------
	public float getFingerX()
	{
		return fingerX;
	}
	
	//----------------------------------------------------------------------------
	public float getFingerY()
	{
		return fingerY;
	}

	//----------------------------------------------------------------------------
	public float getMeasureScore()
	{
		// Holds the chosen matrix score after a context layout, and 0 after a command layout.
		return measureScore; 
	}
	
	//----------------------------------------------------------------------------
	public void addButton(int cmdID, int iconID, String helpText)
	{
		addButton(cmdID, iconID, helpText, false);
	}

	//----------------------------------------------------------------------------
	public void addButton(int cmdID, int iconID, String helpText, boolean isMenu)
	{

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		
		Bitmap icon = BitmapFactory.decodeResource(getResources(), iconID);
		// The button is still added with a null icon; onDraw then draws only its frame.
		if (icon == null)
			writeln("Failed to decode bitmap resource for button id " + cmdID
					+ " with help text: " + helpText);

		addButton(cmdID, icon, helpText, isMenu);
	}

	//----------------------------------------------------------------------------
	public void addButton(int cmdID, String label, String helpText)
	{
		// The label is rendered into an iconSize square bitmap that stands in for an icon.
		Bitmap icon = drawButtonText(label);
		addButton(cmdID, icon, helpText, false);
	}

	//----------------------------------------------------------------------------
	public void addButton(int cmdID, Bitmap icon, String helpText)
	{
		addButton(cmdID, icon, helpText, false);
	}

	//----------------------------------------------------------------------------
	public void addButton(int cmdID, Bitmap icon,
			String helpText, boolean isMenu)
	{
		ActionButton ab = new ActionButton();
		ab.cmdID = cmdID;
		ab.helpText = helpText;
		ab.isSubMenu = isMenu;
		ab.icon = icon;
		// List order is the index used by layout, pickButton and focusButton. A button's area
		// stays unset until the next measure.
		buttons.add(ab);
	}

	//----------------------------------------------------------------------------
	public int numButtons()
	{
		return buttons.size();
	}

	//----------------------------------------------------------------------------
	public ActionButton getButton(int index)
	{
		return buttons.get(index);
	}

	//----------------------------------------------------------------------------
	public void registerBuddy(int id1, int id2)
	{
		// Zero counts as "no command", and calcButtonMatrix only looks up a buddy whose id is
		// above 0.
		if (id1 == 0 || id2 == 0)
			return;
		
		// The two vectors are parallel: entry k of buddy1 is paired with entry k of buddy2.
		buddy1.add(id1);
		buddy2.add(id2);
	}
	
	//----------------------------------------------------------------------------
	public abstract void hitButton(int cmdID);
	/**
	 * Restarts the pulse on the same button with its counter reset to 0.
	 */
	public void notifyRaised()
	{
		if (peacockButton > 0)
			startPeacock(peacockButton);
	}
	
	//----------------------------------------------------------------------------
	public void notifyLowered()
	{
		// Stops the timer but keeps peacockButton, so a later notifyRaised can resume the same
		// pulse.
		if (peacockTimer != null)
		{
			peacockTimer.cancel();
			peacockTimer = null;
			invalidate();
		}
	}
	
	//----------------------------------------------------------------------------
	public void notifyClosed()
	{
	}

	//----------------------------------------------------------------------------
	@Override
	protected void onDetachedFromWindow()
	{
		// Cancels the timer so it stops posting redraws once the view has left its window.
		stopPeacock();
	}
	
	//----------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		// Only the sizes are used and the spec modes are ignored; both dimensions are treated as
		// limits.
		int w = MeasureSpec.getSize(widthSpec);

		int h = MeasureSpec.getSize(heightSpec); 

		if (hasFinger == false)
			arrangeCommand(w, h);
		else
			arrangeContext(w, h);
	}
	
	//----------------------------------------------------------------------------
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
	}
	
	//----------------------------------------------------------------------------
	@Override
	public void onDraw(Canvas gc)
	{
		int w = getWidth();
		int h = getHeight();

		// Half-pixel insets put the panel edge on pixel centres.
		float x1 = 0.5f;
		float x2 = w - 0.5f;
		float y1 = 0.5f;
		float y2 = h - 0.5f;

		float rad =  scaleInt(10);

		Path path = new Path();
		
		// background panel

		if (hasFinger == false)
		{
			// The command panel rounds only its top corners; its bottom edge runs straight across
			// the full width.
			path.moveTo(x1, y2);
			path.lineTo(x1, y1 + rad);
			path.quadTo(x1, y1, x1 + rad, y1);
			path.lineTo(x2 - rad, y1);
			path.quadTo(x2, y1, x2, y1 + rad);
			path.lineTo(x2, y2);
			path.close();

			gc.drawPath(path, makeFill(Theme.translucent));
		}
		else
		{
			gc.drawRoundRect(makeRectF(0, 0, w, h), rad, rad, makeFill(Theme.translucent));
		}

		// button highlights

		Rect dirty = gc.getClipBounds();

		for (int i = 0;  i < buttons.size();  i++)
		{
			ActionButton ab = buttons.get(i);
			
			// Skips buttons outside the clip, so a partial invalidate from highlightButton
			// repaints only the affected button.
			if (ab.area.intersects(dirty.left, dirty.top, dirty.right, dirty.bottom) == false)
				continue;

			// Insetting by one pixel leaves a gap between the frames of adjacent buttons.
			x1 = ab.area.left + 1;
			x2 = ab.area.right - 1;
			y1 = ab.area.top + 1;
			y2 = ab.area.bottom - 1;

			rad = 5;

			path.reset();
			path.moveTo(x2 - rad, y2);
			path.lineTo(x1 + rad, y2);
			path.quadTo(x1, y2, x1, y2 - rad);
			path.lineTo(x1, y1 + rad);
			path.quadTo(x1, y1, x1 + rad, y1);
			path.lineTo(x2 - rad, y1);
			path.quadTo(x2, y1, x2, y1 + rad);
			
			// Submenu buttons keep a square bottom-right corner, where the triangle marker is
			// drawn later.
			if (ab.isSubMenu == false)
			{
				path.lineTo(x2, y2 - rad);
				path.quadTo(x2, y2, x2 - rad, y2);
			}
			else
			{
				path.lineTo(x2, y2);
			}

			path.close();

			int color1 = ab.selected || ab.highlighted
					? Theme.highlightEdge1
							: Theme.lowlightEdge1;

			int color2 = ab.selected || ab.highlighted
					? Theme.highlightEdge2
							: Theme.lowlightEdge2;

			float lw = ab.selected || ab.highlighted ? 1.5f : 0.5f;
			
			if (peacockButton > 0 && peacockButton == ab.cmdID)
			{
				if (!ab.selected && !ab.highlighted)
				{
					// v swings between 0.2 and 1.0. At peacockCount 10 the sine is 1, giving v =
					// 1.0 (full highlight colour). At 30 the sine is -1, giving v = 0.2 (mostly
					// lowlight).
					float v = 0.2f + 0.4f * (1.0f + FloatMath.sin(peacockCount * (float)Math.PI * 0.05f));

					float va = v * 0.00392156862f; //(1.0f/255.0f);
					float vb = (1 - v) * 0.00392156862f; //(1.0f/255.0f);

					// The highlight and lowlight colours are split into their 0–255 channels so
					// each channel can be blended separately.
					int A1 = (Theme.highlightEdge1 >> 24) & 0xff;
					int A2 = (Theme.highlightEdge2 >> 24) & 0xff;
					int R1 = (Theme.highlightEdge1 >> 16) & 0xff;
					int R2 = (Theme.highlightEdge2 >> 16) & 0xff;
					int G1 = (Theme.highlightEdge1 >> 8) & 0xff;
					int G2 = (Theme.highlightEdge2 >> 8) & 0xff;
					int B1 = Theme.highlightEdge1 & 0xff;
					int B2 = Theme.highlightEdge2 & 0xff;

					int a1 = (Theme.lowlightEdge1 >> 24) & 0xff;
					int a2 = (Theme.lowlightEdge2 >> 24) & 0xff;
					int r1 = (Theme.lowlightEdge1 >> 16) & 0xff;
					int r2 = (Theme.lowlightEdge2 >> 16) & 0xff;
					int g1 = (Theme.lowlightEdge1 >> 8) & 0xff;
					int g2 = (Theme.lowlightEdge2 >> 8) & 0xff;
					int b1 = Theme.lowlightEdge1 & 0xff;
					int b2 = Theme.lowlightEdge2 & 0xff;

					// Each channel becomes v·highlight + (1−v)·lowlight as a 0–1 fraction. Note
					// that argb is called in red, green, blue, alpha order.
					color1 = argb(R1 * va + r1 * vb, G1 * va + g1 * vb, B1 * va + b1 * vb, A1 * va + a1 * vb);
					color2 = argb(R2 * va + r2 * vb, G2 * va + g2 * vb, B2 * va + b2 * vb, A2 * va + a2 * vb);
				}

				// The pulsing button gets a 3-pixel outline even when it is highlighted, which
				// keeps it marked.
				lw = 3;
			}

			Paint linear = makeFillLinear(x1, y1, color1, x2, y2, color2);
			gc.drawPath(path, linear);

			Paint stroke = makeStroke(0, lw);
			gc.drawPath(path, stroke);

			if (ab.icon != null)
			{
				int iconW = ab.icon.getWidth();
				int iconH = ab.icon.getHeight();

				// Icons up to iconSize+1 are drawn at their own size, centred. Anything larger is
				// scaled with filtering into an iconSize square.
				if (iconW <= iconSize + 1 && iconH <= iconSize + 1)
				{
					int ll = (int)(ab.area.centerX() - 0.5f * iconW);
					int tt = (int)(ab.area.centerY() - 0.5f * iconH);

					gc.drawBitmap(ab.icon, ll, tt, null);
				}
				else
				{
					Rect r = makeRect(
								(int)(ab.area.centerX() - 0.5f * iconSize),
								(int)(ab.area.centerY() - 0.5f * iconSize),
								iconSize, iconSize);

					gc.drawBitmap(ab.icon, null, r, new Paint(Paint.FILTER_BITMAP_FLAG));
				}
			}

			// The marker is a small triangle filled with colour 0, drawn into the square corner
			// left by the path above.
			if (ab.isSubMenu)
			{
				path.reset();
				path.moveTo(x2 - 1, y2 - 1);
				path.lineTo(x2 - 9, y2 - 1);
				path.lineTo(x2 - 1, y2 - 9);
				path.close();

				gc.drawPath(path, makeFill(0));
			}
		}
	}
	
	//----------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		return false;
	}

	//----------------------------------------------------------------------------
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		return false;
	}

	//----------------------------------------------------------------------------
	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		//not currently implemented
		
		return false;
	}

	//----------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false leaves a disabled bank's touches unconsumed.
		if (enabled == false)
			return false;
		
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN)
		{
			focusButton = pickButton(event.getX(), event.getY());
			highlightButton(focusButton, true);

			if (focusButton >= 0)
			{
				// Every ACTION_UP, ACTION_CANCEL and each move onto a different button resets this
				// stamp. The delayed check below then only flashes help if none of those happened
				// within 490 ms. For example, a lift at 300 ms leaves a gap of 200 ms at the 500
				// ms check, so no message appears.
				waitLongHold = SystemClock.uptimeMillis();
				
				// show the help text if the button is still held after a moment
				Runnable waiter = new Runnable()
				{
					@Override
					public void run()
					{
						long now = SystemClock.uptimeMillis();
						
						if (now - waitLongHold > 490)
						{
							if (focusButton >= 0)
							{
								owner.flashMessage(
										buttons.get(focusButton).helpText);
							}
						}
					}
				};

				// The runnable runs on the UI thread, so it reads focusButton and buttons without
				// racing touch handling.
				this.postDelayed(waiter, 500);
			}

			return true;
		}
		
		if (action == MotionEvent.ACTION_UP)
		{
			this.kickStart = false;
			
			waitLongHold = SystemClock.uptimeMillis();
			
			int i = pickButton(event.getX(), event.getY());
			
			// A command fires only if the finger lifts over the button that currently has focus,
			// whether it was pressed there or slid onto it.
			if (i == focusButton && focusButton >= 0)
				hitButton(buttons.get(focusButton).cmdID);

			highlightButton(focusButton, false);
			focusButton = -1;
			
			return true;
		}
		
		if (action == MotionEvent.ACTION_MOVE)
		{
			// Without focus or kickStart, moves are still consumed but change nothing.
			if (focusButton >= 0 || kickStart)
			{
				int i = pickButton(event.getX(), event.getY());

				if (i != focusButton)
				{
					waitLongHold = SystemClock.uptimeMillis();
					focusButton = i;
					// highlightButton clears every other button, and an index of -1 clears all of
					// them.
					highlightButton(focusButton, true);
					
					if (focusButton >= 0)
						owner.flashMessage(buttons.get(focusButton).helpText);
				}
				
				return true;
			}
			
			return true;
		}
		
		if (action == MotionEvent.ACTION_CANCEL)
		{
			this.kickStart = false;
			waitLongHold = SystemClock.uptimeMillis();

			// Removes the highlight; focusButton itself is left as it is here.
			highlightButton(focusButton, false);

			return true;
		}			
		
		return false;
	}		

	//----------------------------------------------------------------------------
	private void arrangeCommand(int maxWidth, int maxHeight)
	{
		int numButtons = buttons.size();
		// This is the number of columns that fit the width. For example, width 700, padding 6 and
		// button 104 give 688/104 = 6.6, so 6 columns.
		int numCols = Math.max(1, ifloor((float)(maxWidth - edgePadding * 2) / buttonSize));
		// Never more columns than buttons, and at least 1 even when there are no buttons.
		numCols = Math.max(1, Math.min(numButtons, numCols));
		numCols = Math.min(numCols, maxCols);
		// For example, 8 buttons in 6 columns give 2 rows.
		int numRows = Math.max(1, iceil((float)numButtons / numCols));
		
		// Rows are balanced only when no column limit has been set.
		if (maxCols == MAX_COLS_INF)
		{
			int remainder = numButtons % numCols;
			int gaps = (remainder > 0) ? (numCols - remainder) : 0;

			// Drops columns while that lowers the number of empty slots in the last row without
			// adding a row, never going below 3 columns. For 8 buttons at 6 columns there are 4
			// gaps. At 5 columns there are 2, and at 4 columns there are 0, so the result is 4×2.
			while (gaps > 0 && numCols > 3)
			{
				int altCols = numCols - 1;
				int altRows = iceil((float)numButtons / altCols);

				if (altRows > numRows)
					break;

				int altRem = numButtons % altCols;
				int altGaps = (altRem > 0) ? (altCols - altRem) : 0;

				if (altGaps < gaps)
				{
					numCols = altCols;
					numRows = altRows;
					gaps = altGaps;
				}
				else break;
			}
		}
		
		for (int i = 0;  i < buttons.size();  i++)
		{
			ActionButton ab = buttons.get(i);
			
			// Buttons fill the grid row by row in list order.
			ab.slotX = i % numCols;
			ab.slotY = i / numCols;
			ab.area = makeRectF(edgePadding + ab.slotX * buttonSize,
					edgePadding + ab.slotY * buttonSize,
					buttonSize, buttonSize);
		}

		measureScore = 0;

		// The bank measures to the exact grid plus padding, not to the space offered.
		setMeasuredDimension(edgePadding * 2 + buttonSize * numCols,
				edgePadding * 2 + buttonSize * numRows);
	}
	
	//----------------------------------------------------------------------------
	private void arrangeContext(int maxWidth, int maxHeight)
	{
		// Clamped to at least 1 so the square root and the divisions below never see zero.
		int numButtons = Math.max(1, buttons.size());

		// At least 1 column, even when the width holds less than one button.
		int maxCols = Math.max(1, ifloor((float)(maxWidth - edgePadding * 2) / buttonSize));
		// This can be zero or negative when the height is too small. The loop below then keeps
		// trading rows for columns until it reaches 1 row or the columns no longer fit.
		int maxRows = ifloor((float)(maxHeight - edgePadding * 2) / buttonSize);

		// The target is a near-square grid. For example, 7 buttons give sqrt ≈ 2.65, so 3 columns
		// and then iceil(7/3) = 3 rows.
		int numCols = Math.min(maxCols, Math.min(numButtons, iround(FloatMath.sqrt(numButtons))));
		int numRows = iceil((float)numButtons / numCols);
		
		// If 3 rows exceed a maxRows of 2, altCols is iceil(7/2) = 4. If 4 columns fit, the grid
		// becomes 4×2.
		while (numRows > 1 && numRows > maxRows)
		{
			int altCols = iceil((float)numButtons / (numRows - 1));

			if (altCols == 0 || altCols > maxCols)
				break;

			numCols = altCols;
			numRows--;
		}
		
		// With no buddies registered, each button lands in its own index slot, so this is a plain
		// row-by-row fill.
		ButtonMatrix mtx = calcButtonMatrix(numCols);

		// with buddies, also try one column fewer and one more
		if (buddy1.size() > 0)
		{
			// Tries one column fewer (only above 2) and one more (only within maxCols). A missing
			// alternative scores -1000 so it never wins, and a tie keeps the original.
			ButtonMatrix alt1 = numCols <= 2 ? null : calcButtonMatrix(numCols - 1);
			ButtonMatrix alt2 = numCols >= maxCols ? null : calcButtonMatrix(numCols + 1);
			
			float s1 = alt1 == null ? -1000 : alt1.score;
			float s2 = mtx.score;
			float s3 = alt2 == null ? -1000 : alt2.score;
			
			if (s1 > s2 && s1 > s3)
				mtx = alt1;
			else if (s3 > s2 && s3 > s1)
				mtx = alt2;
		}
		
		for (int i = 0; i < buttons.size(); i++)
		{
			ActionButton ab = buttons.get(i);
			
			ab.slotX = mtx.xpos[i];
			ab.slotY = mtx.ypos[i];
			ab.area = makeRectF(edgePadding + ab.slotX * buttonSize,
					edgePadding + ab.slotY * buttonSize,
						buttonSize, buttonSize);
		}
		
		// Exposed through getMeasureScore.
		measureScore = mtx.score;

		// The height comes from the matrix rows and can exceed the height offered when the loop
		// above could not fit it.
		setMeasuredDimension(edgePadding * 2 + mtx.ncols * buttonSize,
				edgePadding * 2 + mtx.nrows * buttonSize);
	}

	//----------------------------------------------------------------------------
	private int pickButton(float x, float y)
	{
		// Returns the first button in list order whose area contains the point, or -1 if none
		// does. Each area must already be set by a measure pass.
		for (int i = 0;  i < buttons.size();  i++)
		{
			ActionButton ab = buttons.get(i);
			
			if (ab.area.contains(x, y))
				return i;
		}

		return -1;
	}

	//----------------------------------------------------------------------------
	private void highlightButton(int index, boolean sel)
	{
		for (int i = 0;  i < buttons.size();  i++)
		{
			ActionButton ab = buttons.get(i);
			// Exactly one index can end up highlighted; every other button is switched off.
			boolean b = (i == index) ? sel : false; 
			
			if (ab.highlighted != b)
			{
				ab.highlighted = b;

				// Invalidates only this button's rectangle; onDraw's clip test then skips the
				// untouched buttons.
				invalidate((int)ab.area.left, (int)ab.area.top,
							(int)ab.area.right, (int)ab.area.bottom);
			}
		}
	}

	//----------------------------------------------------------------------------
	private Bitmap drawButtonText(String text)
	{
		Bitmap icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas gc = new Canvas(icon);
		
		int fontSize = iround(26 * PIXEL_DENSITY);
		Paint font = makeFont(fontSize, 0);

		float tw = font.measureText(text);
		
		// Shrinks one size step at a time until the width fits iconSize; the height is not
		// checked.
		while (tw > iconSize)
		{
			fontSize--;
			
			font.setTextSize(fontSize);
            tw = font.measureText(text);
		}

		float x = Math.round(0.5f * (iconSize - tw));
		// Centres the text baseline vertically using the font's ascent.
		float y = Math.round(0.5f * (iconSize + fontAscent(font)));

		// Four copies offset by one pixel, in the paint's starting colour, form an outline behind
		// the white text drawn last.
		gc.drawText(text, x-1, y, font);
		gc.drawText(text, x+1, y, font);
		gc.drawText(text, x, y-1, font);
		gc.drawText(text, x, y+1, font);

		font.setColor(Color.WHITE);
		gc.drawText(text, x, y, font);

		// done

		return icon;
	}
	
	//----------------------------------------------------------------------------
	private final int MAX_COLS_INF = 1000;

	//----------------------------------------------------------------------------
	private ButtonResponder owner;
	protected int iconSize;
	protected int buttonSize;
	protected int edgePadding;

	/**
	 * This marker value means "no limit", which is what enables row balancing in arrangeCommand.
	 */
	private int maxCols = MAX_COLS_INF;
	/**
	 * Index into buttons of the pressed button, or -1 when no button is pressed.
	 */
	private int focusButton = -1;
	private boolean enabled = true;
	private boolean kickStart = false;

	private boolean hasFinger = false;
	private float fingerX = 0.0f, fingerY = 0.0f;
	private float measureScore = 0.0f;
	/**
	 * Uptime of the last touch event that should suppress a pending help message.
	 */
	private long waitLongHold;

	/**
	 * 0 means no button pulses, so only positive command ids can pulse.
	 */
	private int peacockButton = 0;
	private int peacockCount = 0;
	private Timer peacockTimer = null;
	
	protected ArrayList<ActionButton> buttons = new ArrayList<ActionButton>();

	/**
	 * Parallel vectors of paired command ids, filled only through registerBuddy.
	 */
	protected IntVector buddy1 = new IntVector();
	protected IntVector buddy2 = new IntVector();
	
	//----------------------------------------------------------------------------
	//help class
	
	private class ActionButton
	{
		int cmdID;
		String helpText;
		String mnemonic;
		boolean isSubMenu;
		Bitmap icon;
		/**
		 * Set by each layout pass; null until the first one.
		 */
		RectF area;
		int slotX, slotY;
		/**
		 * True while the finger rests on this button; it drives the highlight colours and thicker
		 * outline.
		 */
		boolean highlighted;
		boolean selected;
	}
	
	//----------------------------------------------------------------------------
	//help class
	
	private class ButtonMatrix
	{
		float score;
		int ncols, nrows;
		/**
		 * Indexed by button list index, giving column and row.
		 */
		int[] xpos;
		int[] ypos;
	}

	//----------------------------------------------------------------------------
	// lays the buttons out in the given number of columns, placing buddy
	// pairs side by side, and scores how tidy the result is
	
	private ButtonMatrix calcButtonMatrix(int ncols)
	{
		ButtonMatrix mtx = new ButtonMatrix();
		
		mtx.ncols = ncols;
		mtx.score = 0;

		int numButtons = buttons.size();

		// Twice as many slots as buttons leaves room for gaps when pairs are pushed past occupied
		// slots or row ends.
		int numSlots = numButtons * 2;
		// Tracks how many slots the layout spans; a pair placed beyond the buttons' own count
		// extends it.
		int assignCount = numButtons;
		int[] assign = intArray(-1, numSlots);
		boolean[] taken = booleanArray(false, numButtons);
		
		// Buttons are handled in list order. taken marks both the current button and any buddy
		// already placed as part of a pair.
		for (int i = 0;  i < numButtons;  i++)
		{
			if (taken[i])
				continue;

			int buddyID = 0;
			ActionButton ab = buttons.get(i);
			
			// A button is looked up in buddy1 first and then buddy2; the first matching
			// registration decides its partner.
			int j = buddy1.indexOf(ab.cmdID);
			
			if (j >= 0)
				buddyID = buddy2.get(j);
			else
			{
				j = buddy2.indexOf(ab.cmdID);
				
				if (j >= 0)
					buddyID = buddy1.get(j);
			}
			
			int buddyIndex = -1;
			
			// A buddy id with no matching button in this bank leaves buddyIndex at -1, and the
			// button is placed alone.
			if (buddyID > 0)
			{
				for (j = 0;  j < numButtons;  j++)
				{
					ActionButton ab2 = buttons.get(j);
					
					if (ab2.cmdID == buddyID)
					{
						buddyIndex = j;
						break;
					}
				}
			}

			taken[i] = true;

			if (buddyIndex < 0)
			{
				// If a pair already filled this button's own slot, it goes into the first free
				// slot instead, and the displacement costs 1 point.
				if (assign[i] >= 0)
				{
					for (j = 0;  j < numSlots;  j++)
					{
						if (assign[j] < 0)
						{
							assign[j] = i;
							break;
						}
					}

					mtx.score -= 1;
				}
				else
				{
					assign[i] = i;
				}
			}
			else
			{
				j = i;

				// Scans forward for two adjacent free slots that do not start in the last column.
				// For example, with 3 columns slot 2 is skipped, so a pair never wraps across
				// rows.
				while (j + 2 < numSlots
						&& (assign[j] >= 0
						|| assign[j + 1] >= 0
						|| (j % ncols) == (ncols - 1)))
					j++;

				assign[j] = i;
				assign[j + 1] = buddyIndex;
				
				assignCount = Math.max(assignCount, j + 2);

				taken[buddyIndex] = true;
			}
		}
		
		// This is the index of the row holding the last used slot. For example, with 3 columns,
		// assignCount 7 gives 7/3 = 2 with remainder 1, so row 2, while assignCount 6 gives row 1.
		int finalRow = assignCount / ncols - (assignCount % ncols == 0 ? 1 : 0);

		// Each empty slot in rows before the final row costs 10.
		for (int i = 0;  i < (finalRow * ncols);  i++)
			if (assign[i] < 0)
				mtx.score -= 10;

		// A 20-point bonus is taken back below if any slot up to the end of the final row is
		// empty, so only a full rectangle keeps it.
		mtx.score += 20;

		for (int i = (finalRow + 1) * ncols - 1;  i >= 0;  i--)
		{
			if (assign[i] < 0)
			{
				mtx.score -= 20;
				break;
			}
		}

		int maxAssignRow = finalRow;

		for (int i = numSlots-1;  i >= 0;  i--)
		{
			// Skips empty slots, and stops at the first filled slot in or above finalRow.
			if (assign[i] < 0)
				continue;

			int row = i / ncols;

			if (row <= finalRow)
				break;

			maxAssignRow = Math.max(maxAssignRow, row);
		}

		// Buttons that spill into rows past the final row cost 20.
		if (maxAssignRow > finalRow)
			mtx.score -= 20;

		mtx.nrows = maxAssignRow + 1;
		
		// A grid with more rows than columns costs 15.
		if (maxAssignRow + 1 > ncols)
			mtx.score -= 15;
		
		mtx.xpos = intArray(0, numButtons);
		mtx.ypos = intArray(0, numButtons);
		
		// Converts each used slot to a column and row. For example, with 3 columns slot 7 becomes
		// column 1, row 2.
		for (int i = 0;  i < numSlots;  i++)
		{
			if (assign[i] >= 0)
			{
				mtx.xpos[assign[i]] = i % ncols;
				mtx.ypos[assign[i]] = i / ncols;
			}
		}

		return mtx;
	}
}
