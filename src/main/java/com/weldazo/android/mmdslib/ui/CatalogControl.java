/*
 * A header bar for a molecule catalog that holds an action button, a painted title, a text search
 * field, a structure-search button showing a molecule drawing, and one or two rows of filter
 * buttons. arrangeObjects(width) fills the box fields and returns the height the bar needs.
 * onLayout calls it, places each child in its box and rebuilds the button bitmaps to fit. Taps and
 * search edits are forwarded to the FilterResponder, which must be set before the user can touch
 * any button or submit a search. setFilterHighlight reads the filter boxes, so it needs a prior
 * layout pass.
 */
package com.weldazo.android.mmdslib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldazo.android.mmdslib.MMDSLib;
import com.weldazo.android.mmdslib.gfx.ImageUtil;
import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.mol.MolUtil;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.ui.sk.DrawActivity;
import com.weldazo.android.mmdslib.ui.sk.TutorialSketcher;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

public final class CatalogControl extends ViewGroup
{
	public CatalogControl(Context context)
	{
		super(context);

		// ViewGroups skip onDraw unless this flag is cleared, and onDraw paints the gradient
		// background and the title.
		setWillNotDraw(false);

		setFocusableInTouchMode(true);

		btnAction = new ImageButton(context);
		addView(btnAction);
		btnAction.setBackgroundColor(0x00000000);
		btnAction.setPadding(0, 0, 0, 0);
		// The action button has no behaviour of its own and only asks the responder to show its
		// menu.
		btnAction.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				filterResponder.respondActionMenu();
			}
		});

		editText = new EditText(context);
		addView(editText);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setHint("enter text search");
		// Returning true consumes every editor action. The responder is told only when the text
		// differs from the last reported or set text, so pressing enter again on the same text
		// does not re-run the search.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				String txt = editText.getText().toString();
				if (!txt.equals(lastSearchText))
				{
					filterResponder.respondTextChanged();
					lastSearchText = txt;
				}
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden whether or not the text changed.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				return true;
			}
		});

		btnStruct = new ImageButton(context);
		addView(btnStruct);
		// This default handler can be replaced through setStructureListener.
		btnStruct.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				pressedStructure();
			}
		});

 	}

	// ------------------------------------------------------------------

	public void setBackgroundHue(int hue1, int hue2)
	{
		// These are the two end colours of the diagonal gradient painted across the whole control
		// in onDraw.
		backgroundHue1 = hue1;
		backgroundHue2 = hue2;
	}

	public void setHighlightHue(int hue1, int hue2)
	{
		// These colours are used as the pressed-state backdrop in drawGlyph.
		highlightHue1 = hue1;
		highlightHue2 = hue2;
	}

	public void setActionGlyph(Bitmap glyph)
	{
		actionGlyph = glyph;
	}

	public void setTitle(String title)
	{
		displayTitle = title;
	}

	public void setFilterGlyphs(Bitmap[] glyphs)
	{
		filterGlyphs = glyphs;

		// Old filter buttons are removed before new ones are built, so repeated calls do not stack
		// duplicate buttons.
		for (int n = 0; n < Vec.length(btnFilters); n++)
			removeView(btnFilters[n]);
		btnFilters = new ImageButton[Vec.length(filterGlyphs)];
		for (int n = 0; n < Vec.length(filterGlyphs); n++)
		{
			// The listener captures a final copy of the index, so each button reports its own
			// position to respondActivatedFilter.
			final int idx = n;
			addView(btnFilters[n] = new ImageButton(getContext()));
			btnFilters[n].setBackgroundColor(0x00000000);
			btnFilters[n].setPadding(0, 0, 0, 0);
			btnFilters[n].setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					filterResponder.respondActivatedFilter(idx);
				}
			});
		}

		// The new buttons have no boxes or bitmaps until the next layout pass sizes them.
		requestLayout();
	}

	public void setFilterDivide(int div)
	{
		filterDivide = div;
	}

	public void setFilterResponder(FilterResponder resp)
	{
		filterResponder = resp;
	}

	public void setFilterHighlight(int index, int trgb)
	{
		// The array is rebuilt full of -1 (no highlight) whenever its length differs from the
		// glyph count, so a change in filter count drops every earlier highlight.
		if (Vec.length(filterHighlight) != Vec.length(filterGlyphs))
			filterHighlight = Vec.intArray(-1, Vec.length(filterGlyphs));
		// Setting the same colour again does nothing, which avoids rebuilding two bitmaps.
		if (filterHighlight[index] != trgb)
		{
			filterHighlight[index] = trgb;

			// Needs filterBoxes sized by a prior layout pass; the drawable is rebuilt at once so
			// the new highlight shows without waiting for the next layout.
			int bw = filterBoxes[index].width(), bh = filterBoxes[index].height();
			StateListDrawable imglist = new StateListDrawable();
			imglist.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
					new BitmapDrawable(drawGlyph(filterGlyphs[index], bw, bh, BACKDROP_HIGHLIGHT, trgb)));
			imglist.addState(new int[]{}, new BitmapDrawable(
					drawGlyph(filterGlyphs[index], bw, bh, BACKDROP_FILTER, trgb)));
			btnFilters[index].setBackgroundDrawable(imglist);
		}
	}

	// ---------------------------------------------------------------------------------

	public View getActionWidget()
	{
		return btnAction;
	}

	public View getSearchWidget()
	{
		return btnStruct;
	}

	public View getFilterWidget(int index)
	{
		return btnFilters[index];
	}

	public String getSearchText()
	{
		return editText.getText().toString();
	}

	public void setSearchText(String txt)
	{
		// Recording the text first means a later editor action on this same text will not fire
		// respondTextChanged.
		lastSearchText = txt;
		editText.setText(txt);
	}

	public Molecule getSearchMolecule()
	{
		return searchMol;
	}

	/**
	 * A call is ignored when both molecules are null or when compareTo finds them equal. Otherwise
	 * a blank molecule is stored as null, the button image is redrawn, and the responder is
	 * notified. For example, passing a blank molecule while a structure is set clears it and fires
	 * respondStructureChanged.
	 */
	public void setSearchMolecule(Molecule mol)
	{
		if (searchMol == null && mol == null)
			return;
		if (searchMol != null && searchMol.compareTo(mol) == 0)
			return;
		searchMol = MolUtil.isBlank(mol) ? null : mol;
		updateStructure();
		filterResponder.respondStructureChanged();
	}

	// ------------------------------------------------------------------

	public void setStructureListener(OnClickListener listener)
	{
		btnStruct.setOnClickListener(listener);
	}

	/**
	 * Every size comes from the edit text's measured height (iconDim) and the given width. For
	 * example, with no scaling, width 600, iconDim 48 and an action glyph no wider than 48, the
	 * layout is narrow. The title box is then 432×48 beside the action button, the text box is
	 * 480×48 below it, and the structure box is 120 wide and 96 tall.
	 */
	public int arrangeObjects(int width)
	{
		int inset = GfxUtil.scaleInt(2);

		// The layout manages the object sizes as a function of the available width.

		editText.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

		int iconDim = editText.getMeasuredHeight();

		// Define basic control elements

		int actionW = Math.max(iconDim, actionGlyph == null ? 0 : actionGlyph.getWidth());
		int actionH = iconDim;

		int structureW = GfxUtil.scaleInt(120);


		// The wide layout puts title and search text side by side on one row, with the title taking at
		// least 35% of the width.  The narrow layout stacks the search text below the title.

		int titleW = 0;
		int titleH = 0;

		int textW = 0;
		int textH = 0;

		int structureH = 0, contentH = 0;

		// Above 700 scaled pixels the title and the search field share one row.
		boolean wide = (width > GfxUtil.scaleInt(700));

		if (!wide)
		{
			titleW = width - actionW - structureW;
			titleH = Math.max(GfxUtil.scaleInt(30), actionH);

			textW = width - structureW;
			textH = iconDim;

			structureH = titleH + textH;
		}
		else
		{
			// The title gets the larger of 35% of the width and its own text width plus 10.
			titleW = Math.max((int)(0.35f * width),
					displayTitle == null ? 0 : 10 + (int)titleFont.measureText(displayTitle));

			textW = width - actionW - titleW - structureW;
			textH = iconDim;

			titleH = Math.max(Math.max(GfxUtil.scaleInt(40), iconDim), actionH);
			structureH = titleH;
		}
		// Whichever layout applies, the structure area is at least 40 scaled pixels tall.
		structureH = Math.max(structureH, GfxUtil.scaleInt(40));


		// Now, determine how the filter glyphs will pack.  We may need to wrap onto a second line, which
		// adds further to the height request.

		int numFilters = Vec.length(filterGlyphs);
		// cutoffFilter is the index of the first filter placed on the second row. It equals
		// numFilters when everything fits on one row.
		int filterH = 0, numFilterRows = 1, cutoffFilter = numFilters;
		int newHeight;
		{
			int runningFilterW = 0;
			for (int n = 0; n < numFilters; n++)
			{
				runningFilterW += filterGlyphs[n].getWidth();
				// Only the first overflow triggers a wrap. A non-negative filterDivide can move
				// the split earlier but never later. For example, with 480 pixels free and glyphs
				// 100 wide, the overflow happens at n=4, giving cutoff 4, or 2 if filterDivide is
				// 2.
				if (runningFilterW > width - structureW && numFilterRows == 1)
				{
					numFilterRows = 2;
					cutoffFilter = filterDivide < 0 ? n : Math.min(n, filterDivide);
				}
				// The row height is the tallest glyph plus an inset above and below.
				filterH = Math.max(filterH, filterGlyphs[n].getHeight() + 2 * inset);
			}

			// The narrow layout stacks title and text, while the wide layout needs only one text
			// row. Either way the content is at least as tall as the structure area.
			contentH = Math.max(structureH, (wide ? 0 : titleH) + textH);
			newHeight = contentH;
			actionBox = GfxUtil.makeRect(actionBox, 0, 0, actionW, actionH);
			if (!wide)
			{
				titleBox = GfxUtil.makeRect(titleBox, actionW, 0, titleW, titleH);

				textBox = GfxUtil.makeRect(textBox, 0, titleH, textW, textH);
			}
			else
			{
				titleBox = GfxUtil.makeRect(titleBox, actionW, 0, titleW, titleH);

				textBox = GfxUtil.makeRect(textBox, actionW + titleW, 0, textW, textH);
			}

			if (numFilters > 0)
			{
				newHeight += filterH;
				contentH += filterH;

				if (Vec.length(filterBoxes) != numFilters)
					filterBoxes = new Rect[numFilters];

				{
					int slack = width - structureW;
					for (int n = 0; n < cutoffFilter; n++)
						slack -= filterGlyphs[n].getWidth();
					// Leftover width on the first row is split into cutoffFilter+1 gaps and
					// clamped between 0 and 5 scaled pixels. For example, 480 free with four
					// 100-wide glyphs gives 80/5 = 16, which is capped to 5.
					slack = Math.min(GfxUtil.scaleInt(5), Math.max(0, slack / (cutoffFilter + 1)));

					// Filters start directly below the text row, whose bottom sits at titleH+textH
					// when narrow and at textH when wide.
					int px = slack, py = !wide ? titleH + textH : textH;
					for (int n = 0; n < cutoffFilter; n++)
					{
						filterBoxes[n] = GfxUtil.makeRect(filterBoxes[n],
								px, py + inset, filterGlyphs[n].getWidth(), filterH - 2 * inset);
						px += filterBoxes[n].width() + slack;
					}

					if (numFilterRows > 1)
					{
						py += filterH;
						px = slack;
						for (int n = cutoffFilter; n < numFilters; n++)
						{
							filterBoxes[n] = GfxUtil.makeRect(filterBoxes[n],
									px, py, filterGlyphs[n].getWidth(), filterH);
							px += filterBoxes[n].width() + slack;
						}
						// The second row always adds to the requested height. contentH, which caps
						// the structure box, grows only when that row ends left of the structure
						// column.
						newHeight += filterH;
						if (px < width - structureW)
							contentH += filterH;
					}
				}
			}
		}

		// Determine if the structure window is allowed to extend down

		int mw = structureW, mh = Math.min(contentH, (int)(1.3f * structureW));
		structureBox = GfxUtil.makeRect(structureBox, width - mw, 0, mw, mh);

		return newHeight;
	}

	// ------------------------------------------------------------------

	public void actionEdit()
	{
		// The sketcher opens with row, column and directory indices of -1 and the current search
		// molecule serialised as text, or an empty molecule when none is set.
		Intent intent = new Intent(getContext(), DrawActivity.class);
		intent.putExtra(DrawActivity.PARAM_DIRIDX,-1);
		intent.putExtra(DrawActivity.PARAM_ROWIDX,-1);
		intent.putExtra(DrawActivity.PARAM_COLIDX,-1);
		Molecule mm = searchMol != null ? searchMol : new Molecule();
		intent.putExtra(DrawActivity.PARAM_MOLECULE, mm.toString());
		getContext().startActivity(intent);
	}

	// ------------------------------------------------------------------

	// Enforce the widget layout determined by arrangeObjects().  The button images are regenerated so that
	// they fit the sizes set by this layout.

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Boxes are recomputed from the actual width on every layout, so the bitmaps below always
		// match the current button sizes.
		arrangeObjects(r - l);

		int inset = GfxUtil.scaleInt(3);

		int edgeLess = 0;

		btnAction.layout(edgeLess + actionBox.left, actionBox.top, edgeLess + actionBox.right, actionBox.bottom);

		// When pressed, the action button shows the highlight backdrop. Otherwise it shows the
		// bare glyph, and neither state gets a radial highlight.
		StateListDrawable imglist = new StateListDrawable();
		imglist.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
				new BitmapDrawable(drawGlyph(actionGlyph,
						actionBox.width(), actionBox.height(), BACKDROP_HIGHLIGHT, -1)));
		imglist.addState(new int[]{}, new BitmapDrawable(drawGlyph(actionGlyph,
				actionBox.width(), actionBox.height(), BACKDROP_NONE, -1)));
		btnAction.setBackgroundDrawable(imglist);

		// The edit text is shifted down by three scaled pixels within its box.
		editText.layout(edgeLess + textBox.left, inset + textBox.top, edgeLess + textBox.right, inset + textBox.bottom);

		btnStruct.layout(edgeLess + structureBox.left, structureBox.top,
				edgeLess + structureBox.right, structureBox.bottom);
		// This must follow btnStruct.layout because updateStructure sizes its bitmap from the
		// button's width and height.
		updateStructure();

		for (int n = 0; n < Vec.length(btnFilters); n++)
		{
			btnFilters[n].layout(edgeLess + filterBoxes[n].left, filterBoxes[n].top,
					edgeLess + filterBoxes[n].right, filterBoxes[n].bottom);

			int bw = filterBoxes[n].width(), bh = filterBoxes[n].height();
			// A filter without an entry in the highlight array is drawn without a highlight.
			int trgb = n < Vec.length(filterHighlight) ? filterHighlight[n] : -1;
			StateListDrawable flist = new StateListDrawable();
			flist.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
					new BitmapDrawable(drawGlyph(filterGlyphs[n], bw, bh, BACKDROP_HIGHLIGHT, trgb)));
			flist.addState(new int[]{}, new BitmapDrawable(drawGlyph(filterGlyphs[n], bw, bh, BACKDROP_FILTER, trgb)));
			btnFilters[n].setBackgroundDrawable(flist);
		}
	}

	@Override
 	public void onDraw(Canvas canvas)
	{
		int w = getWidth(), h = getHeight();

		// The gradient runs from the top-left to the bottom-right corner.
		Paint gradient = GfxUtil.makeFillLinear(0,0,
				backgroundHue1, w, h, backgroundHue2);
		canvas.drawRect(0, 0, w, h, gradient);

		if (Util.notBlank(displayTitle))
		{
			// The title is indented 10 scaled pixels, or less when the text nearly fills the box.
			// For example, a 200-wide box holding 195-wide text gives an indent of 5.
			int px = titleBox.left + Math.min(
					titleBox.width() - (int)titleFont.measureText(displayTitle), GfxUtil.scaleInt(10));
			// Adding the text size and halving places the baseline so the text sits roughly
			// centred in the box.
			int py = (titleBox.top + titleBox.bottom + (int)titleFont.getTextSize()) / 2;

			canvas.drawText(displayTitle, px, py, titleFont);
		}
	}

	// ------------------------------------------------------------------

	public boolean onTouchEvent(MotionEvent event)
	{
		// this method is here only to eat up unwanted clicks, changing focus
		return true;
	}

	// ------------------------------------------------------------------

	private void pressedStructure()
	{
		// Unless the tutorial has been finished, offer it when the user starts
		// sketching without already having a molecule set.

		if (!MolUtil.notBlank(searchMol) && !MMDSLib.settings.getBoolean(MMDSLib.SETTING_FINISHED_TUTORIAL, false))
		{
			String msg = "Before sketching a new molecule, you might want to consider following the tutorial, "
					+ "which will guide you through the user interface. "
					+ "After you have completed the tutorial, this message will not be shown again, "
					+ "but you can access it from the 'about' menu.";

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(msg);

			builder.setCancelable(true);
			// This button opens the tutorial sketcher only and leaves the finished flag unset, so
			// the dialog can appear again next time.
			builder.setPositiveButton("Tutorial",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							Intent intent = new Intent(getContext(), DrawActivity.class);
							intent.putExtra(DrawActivity.PARAM_SKETCHER, TutorialSketcher.class.getName());
							getContext().startActivity(intent);
						}
					});
			// Later opens the normal sketcher, and the question will be asked again on the next
			// press.
			builder.setNeutralButton("Later",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							actionEdit();
						}
					});
			// Skip stores the finished flag synchronously with commit, so this dialog is not shown
			// again, then opens the normal sketcher.
			builder.setNegativeButton("Skip Tutorial",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							SharedPreferences.Editor editor = MMDSLib.settings.edit();
							editor.putBoolean(MMDSLib.SETTING_FINISHED_TUTORIAL, true);
							editor.commit();
							actionEdit();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
		else
			actionEdit();
	}

	// ------------------------------------------------------------------

	// Renders the glyph centred onto a new bitmap of the given size, with an optional backdrop and
	// highlight behind it.

	private static final int BACKDROP_NONE = 0, BACKDROP_HIGHLIGHT = 1, BACKDROP_FILTER = 2,
		BACKDROP_POSITIVE = 3, BACKDROP_NEGATIVE = 4;

	/**
	 * The filter backdrop keeps the default translucent dark gradient, while the highlight
	 * backdrop uses the highlight hues. A glyph that fits is drawn at natural size and centred.
	 * Otherwise it is scaled down, keeping its aspect ratio. For example, a 100×50 glyph in an
	 * 80×80 bitmap gets s = min(0.8, 1.6) = 0.8 and is drawn 80×40 at (0,20).
	 */
	private Bitmap drawGlyph(Bitmap glyph, int w, int h, int backdrop, int highlight)
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);

		if (backdrop != BACKDROP_NONE)
		{
			int trgb1 = 0x80000000, trgb2 = 0xC0000000;
			if (backdrop == BACKDROP_HIGHLIGHT)
			{
				trgb1 = highlightHue1;
				trgb2 = highlightHue2;
			}
			else if (backdrop == BACKDROP_POSITIVE)
			{
				trgb1 = 0x4040FF;
				trgb2 = 0xC0C0FF;
			}
			else if (backdrop == BACKDROP_NEGATIVE)
			{
				trgb1 = 0xFF4040;
				trgb2 = 0xFFC0C0;
			}

			// Corners are rounded by 5 pixels per unit of pixel density.
			Path roundRect = GfxUtil.makeRoundedRect(GfxUtil.makeRect(0, 0, w, h), 5f * GfxUtil.PIXEL_DENSITY);
			Paint linearGrad = GfxUtil.makeFillLinear(0, 0, trgb1, w, h, trgb2);
			canvas.drawPath(roundRect, linearGrad);
		}

		// ORing 0xFF000000 makes the centre stop of the fade invisible.
		if (highlight != -1)
		{
			float cx = 0.5f * w, cy = 0.5f * h;
			float r = Math.min(cx, cy);
			canvas.drawRect(0, 0, w, h, GfxUtil.makeFillRadial(cx, cy, 0.0f,
					highlight | 0xFF000000, r, highlight));
		}

		int copyW = glyph.getWidth(), copyH = glyph.getHeight();
		if (copyW <= w && copyH <= h)
			canvas.drawBitmap(glyph, (w - copyW) / 2, (h - copyH) / 2, null);
		else
		{
			float s = Math.min((float)w / copyW, (float)h / copyH);
			copyW = Util.iround(s * copyW);
			copyH = Util.iround(s * copyH);
			canvas.drawBitmap(glyph,
					null, GfxUtil.makeRect((w - copyW) / 2, (h - copyH)/ 2, copyW, copyH), null);
		}
		return bmp;
	}

	private void updateStructure()
	{
		int inset = GfxUtil.scaleInt(12);

		// The bitmap is 12 scaled pixels smaller than the button. Until the button is laid out there
		// is no room to draw in, so nothing is drawn; onLayout draws the structure then.
		int w = btnStruct.getWidth() - inset, h = btnStruct.getHeight() - inset;
		if (w <= 0 || h <= 0)
			return;

		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		// If the structure is blank, a faded benzene ring with a caption is shown instead, reminding the user
		// that clicking the box starts the sketcher.

		Molecule mm = MolUtil.notBlank(searchMol) ? searchMol : Molecule.fromString(BENZENE_DATA);
		// Molecules are drawn in default colours on white at a point scale of 25 scaled pixels.
		// The placeholder ring is greyed out.
		RenderPolicy policy = RenderPolicy.defaultColourOnWhite();
		policy.pointScale = GfxUtil.scaleInt(25);
		if (MolUtil.isBlank(searchMol))
			policy.foreground = 0xB0B0B0;
		ImageUtil.drawMolecule(mm, policy, null, canvas, GfxUtil.makeRectF(0,0,w,h));

		if (MolUtil.isBlank(searchMol))
		{
			Paint font = GfxUtil.makeFont(GfxUtil.scaleInt(15), 0x404040);

			// The two caption words straddle the vertical centre. Subtracting the descent keeps
			// "similar" above the middle, and subtracting the negative ascent puts "structure"
			// below it.
			float px = 0.5f * (w - font.measureText("similar"));
			float py = 0.5f * h - font.descent();
			canvas.drawText("similar", px, py, font);

			px = 0.5f * (w - font.measureText("structure"));
			py = 0.5f * h - font.ascent();
			canvas.drawText("structure", px, py, font);
		}

		btnStruct.setImageBitmap(bmp);
	}

	// ------------------------------------------------------------------

	public interface FilterResponder
	{
		/**
		 * Each of the four callbacks matches one user action: the action button, a changed search
		 * text, a changed search molecule, and a tap on the filter button at the given index.
		 */
		public void respondActionMenu();
		public void respondTextChanged();
		public void respondStructureChanged();
		public void respondActivatedFilter(int index);
	}

	// ------------------------------------------------------------------

	private int backgroundHue1 = 0x40000000;
	/**
	 * These are the default end colours for the background gradient, replaceable with
	 * setBackgroundHue.
	 */
	private int backgroundHue2 = 0x20404040;

	private int highlightHue1 = Theme.buttonHighlighted1;
	private int highlightHue2 = Theme.buttonHighlighted2;

	/**
	 * The boxes stay null until arrangeObjects first runs.
	 */
	private Rect actionBox;
	private Rect titleBox;
	private Rect textBox;
	private Rect structureBox;

	/**
	 * This array holds one box per filter glyph and is reallocated only when the filter count
	 * changes.
	 */
	private Rect[] filterBoxes;

	private Bitmap actionGlyph = null;
	private String displayTitle = null;
	private Bitmap filterGlyphs[] = null;
	/**
	 * A value of -1 lets the second filter row start wherever the width runs out.
	 */
	private int filterDivide = -1;

	private Molecule searchMol = null;
	/**
	 * This holds the last search text reported to the responder or set in code, and is used to
	 * suppress repeated notifications.
	 */
	private String lastSearchText = "";
	private FilterResponder filterResponder = null;
	/**
	 * Each entry is a highlight colour, or -1 for none. The array is indexed like filterGlyphs.
	 */
	private int[] filterHighlight = null;

	/**
	 * The colour is TRGB, so the zero top byte makes the title opaque white.
	 */
	private final Paint titleFont = GfxUtil.makeFont(GfxUtil.scaleInt(20), 0x00FFFFFF);

	// ---------------------------------------------------------------------------------

	private EditText editText;
	private ImageButton btnAction;
	/**
	 * This button shows the search molecule, or a placeholder ring, as its image.
	 */
	private ImageButton btnStruct;
	private ImageButton[] btnFilters;

	// The default structure displays a benzene ring

	private final String BENZENE_DATA =
			"SketchEl!(6,6)\n" +
			"C=-2.5510,4.3000;0,0,i1\n" +
			"C=-3.8500,3.5500;0,0,i1\n" +
			"C=-1.2519,3.5500;0,0,i1\n" +
			"C=-3.8500,2.0500;0,0,i1\n" +
			"C=-2.5510,1.3000;0,0,i1\n" +
			"C=-1.2519,2.0500;0,0,i1\n" +
			"1-2=1,0\n" +
			"1-3=2,0\n" +
			"2-4=2,0\n" +
			"4-5=1,0\n" +
			"5-6=2,0\n" +
			"6-3=1,0\n" +
			"!End";
}
