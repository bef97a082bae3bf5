package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldazo.android.mmdslib.gfx.ArrangeMolecule;
import com.weldazo.android.mmdslib.gfx.ImageUtil;
import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.mol.MolUtil;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;

/**
 * UI element for helping to layout details for a member of a data sheet.
 * 
 *
 */
public final class DetailBlock extends ViewGroup {
	private int backgroundCol1 = Theme.dialogActiveArea1;
	private int backgroundCol2 = Theme.dialogActiveArea2;
	private int borderCol = Theme.background;
	private int underlineCol = Theme.current;
	private int titleCol = Theme.foreground;
	private int textCol = Theme.foreground;
	private int edgeInset = GfxUtil.scaleInt(5);
	private int titleGap = GfxUtil.scaleInt(6);
	private Paint textFont = GfxUtil.makeFont(GfxUtil.scaleInt(18), 0);
	private Paint titleFont = GfxUtil.makeFont(GfxUtil.scaleInt(18), 0, Typeface.BOLD);
	private Paint headingFont = GfxUtil.makeFont(GfxUtil.scaleInt(24), 0);
	/**
	 * Allows the ascent plus three descents, leaving extra room below the baseline so consecutive
	 * lines do not touch.
	 */
	private int lineHeight = Util.iceil(-textFont.ascent() + 3*textFont.descent());
	private int topMargin = 0;
	private final static int LINEUP_TITLE = 0;
	private final static int LINEUP_SQUISH = 1;
	private final static int LINEUP_LEFT = 2;
	private final static int LINEUP_RIGHT = 3;
	private final static int LINEUP_CENTRE = 4;
	private static final class Line {
		int h, w;
		int x, y;
		int lineup = LINEUP_TITLE;
		int minHeight = 0;
		String title = null;
		Bitmap bullet = null;
		int titleAlign = -1;
		int titleTopPadding = 0;
		String text = null;
		String formula = null;
		Molecule mol = null;
		RenderPolicy policy = null;
		View widget = null;
		int widgetAlign = 0;
		String heading = null;
	}
	private ArrayList<Line> lines = new ArrayList<Line>();
	public DetailBlock(Context cx) {
		super(cx);
		// ViewGroup skips onDraw by default, so drawing has to be switched on or the background,
		// titles and text never appear.
		setWillNotDraw(false);
	}
	/**
	 * Copies only the colours from the other block; fonts, insets, top margin and lines start from
	 * their defaults.
	 */
	public DetailBlock(Context cx, DetailBlock cloneParams) {
		super(cx);
		setWillNotDraw(false);
		backgroundCol1 = cloneParams.getBackground1();
		backgroundCol2 = cloneParams.getBackground2();
		borderCol = cloneParams.getBorderCol();
		underlineCol = cloneParams.getUnderlineCol();
		titleCol = cloneParams.getTitleCol();
		textCol = cloneParams.getTextCol();
	}
	
	public int getBackground1() { return backgroundCol1; }
	public int getBackground2() { return backgroundCol2; }
	public int getBorderCol() { return borderCol; }
	public int getUnderlineCol() { return underlineCol; }
	public int getTitleCol() { return titleCol; }
	public int getTextCol() { return textCol; }

	public void setBackground(int col1, int col2) {
		backgroundCol1 = col1;
		backgroundCol2 = col2;
	}
	public void setBorderCol(int col) { borderCol = col; }
	public void setUnderlineCol(int col) { underlineCol = col; }
	public void setTitleCol(int col) { titleCol = col; }
	public void setTextCol(int col) { textCol = col; }

	public int getTopMargin() { return topMargin; }
	public void setTopMargin(int mgn) { topMargin = mgn; }
	

	/**
	 * Append new heading line.
	 * @param heading text for heading.
	 * @return index of new line.
	 */
	public int appendHeading(String heading) {
		Line l = new Line();
		l.heading = heading;
		lines.add(l);
		return lines.size() - 1;
	}
	/**
	 * Append whitespace.
	 * @param space size of vertical gap in pixels.
	 * @return index of new line.
	 */
	public int appendSpace(int space) {
		Line l = new Line();
		l.minHeight = space;
		lines.add(l);
		return lines.size() - 1;
	}
	/**
	 * Append new line with optional title-text or just text.
	 * @param title optional title for line.
	 * @param text contents for line.
	 * @return index of new line.
	 */
	public int appendText(String title, String text) {
		Line l = new Line();
		l.title = title;
		l.text = text;
		lines.add(l);
		return lines.size() - 1;
	}
	/**
	 * Append new line with bullet point and text.
	 * @param bullet bullet point image.
	 * @param text text for line.
	 * @return index of new line.
	 */
	public int appendBullet(Bitmap bullet, String text) {
		Line l = new Line();
		l.bullet = bullet;
		l.text = text;
		lines.add(l);
		return lines.size() - 1;
	}
	/**
	 * Append new link to web page.
	 * @param title title for new line.
	 * @param linkText text of link on line.
	 * @param linkURL full or partial URL.
	 * @return index of new line.
	 */
	public int appendLink(String title, String linkText, String linkURL) {
		Line l = new Line();
		l.title = title;
		l.titleTopPadding = GfxUtil.scaleInt(3);
		// Link shown as an HTML anchor. LinkMovementMethod makes it respond to taps, and
		// widgetAlign -1 stretches it across the line.
		TextView btnLink = new TextView(getContext());
		btnLink.setText(Html.fromHtml("<a href=\"" + linkURL + "\">" + linkText + "</a>"));
		btnLink.setTextSize(18.0f);
		btnLink.setPadding(0, 0, 0, 0);
		btnLink.setMovementMethod(LinkMovementMethod.getInstance());
		addView(btnLink);
		l.widget = btnLink;
		l.widgetAlign = -1;
		lines.add(l);
		return lines.size() - 1;
	}
	/**
	 * Append line with image of chemical formula.
	 * @param title title for new line.
	 * @param formula formula text.
	 * @return index of new line.
	 */
	public int appendFormula(String title, String formula) {
		Line l = new Line();
		l.title = title;
		l.formula = formula;
		lines.add(l);
		return lines.size() - 1;
	}
	/**
	 * Append line with image of molecule.
	 * @param mol molecule to display.
	 * @return index of new line.
	 */
	public int appendMolecule(Molecule mol) {
		return appendMolecule(mol, RenderPolicy.defaultWhiteOnBlack());
	}
	/**
	 * Append line with image of molecule.
	 * @param mol molecule to display.
	 * @param policy meta diagram rendering.
	 * @return index of new line.
	 */
	public int appendMolecule(Molecule mol, RenderPolicy policy) {
		Line l = new Line();
		l.mol = mol;
		l.policy = policy;
		lines.add(l);
		return lines.size() - 1;
	}
	/**
	 * Append a widget to a new line.
	 * @param title title for new line.
	 * @param widget widget to place on line
	 * @return index of new line.
	 */
	public int appendWidget(String title, View widget) {
		return appendWidget(title, widget, 0, -1);
	}
	/**
	 * Append a widget to a new line.
	 * @param title title for new line.
	 * @param widget widget to place on line
	 * @param align = left/centre/right alignment.
	 * @return index of new line.
	 */
	public int appendWidget(String title, View widget, int align) {
		return appendWidget(title, widget, align, -1);
	}
	/**
	 * Append a widget to a new line.
	 * @param title title for new line.
	 * @param widget widget to place on line
	 * @param align = left/centre/right alignment.
	 * @param titleAlign = alignment for title text.
	 * @return index of new line.
	 */
	public int appendWidget(String title, View widget, int align, int titleAlign) {
		// The widget becomes a child here, so onLayout can position it and it can receive touches.
		addView(widget);
		Line l = new Line();
		l.title = title;
		l.titleAlign = titleAlign;
		l.widget = widget;
		l.widgetAlign = align;
		lines.add(l);
		return lines.size() - 1;
	}
	/**
	 * Append new line using horizontal sequence of widgets.	 
	 * @param title title for new line
	 * @param widgets sequence of widgets
	 * @return index of new line.
	 */
	public int appendWidgets(String title, View[] widgets) {
		return appendWidgets(title, widgets, 0);
	}
	/**
	 * Append new line using horizontal sequence of widgets.	 
	 * @param title title for new line
	 * @param widgets sequence of widgets
	 * @param align = left/centre/right alignment.
	 * @return index of new line.
	 */
	public int appendWidgets(String title, View[] widgets, int align) {
		LinearLayout strip = new LinearLayout(getContext());
		strip.setOrientation(LinearLayout.HORIZONTAL);
		for (int n = 0 ; n < Vec.length(widgets) ; ++n) strip.addView(widgets[n]);
		return appendWidget(title, strip, align);
	}

	public int numLines() {
		return lines.size();
	}
	/**
	 * Set alignment mode for a single line.
	 * @param N index of line
	 * @param lineup alignment.
	 */
	public void setLineup(int N, int lineup) {
		// N must be an index returned by one of the append methods, otherwise the list throws.
		lines.get(N).lineup = lineup;
	}

	// sizing stuff
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mw = MeasureSpec.getSize(widthMeasureSpec);
		int mh = MeasureSpec.getSize(heightMeasureSpec);
		// With AT_MOST or UNSPECIFIED width, the content width is used. Only AT_MOST clamps it to
		// the offered size.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			mw = calculateRequiredWidth();
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
				mw = Math.min(mw, MeasureSpec.getSize(widthMeasureSpec));
			}
		}
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// Height is derived from the width chosen above because text wrapping and molecule
			// size depend on it.
			mh = calculateRequiredHeight(mw);
		}
		setMeasuredDimension(mw, mh);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		final int spanW = (w - 2*edgeInset);
		final int titleW = calculateTitleWidth();
		int y = topMargin + edgeInset;
		for (int n = 0 ; n < lines.size() ; ++n) {
			Line l = lines.get(n);
			l.x = edgeInset;
			l.y = y;
			l.w = w - 2*edgeInset;
			// Uses the same width rule as calculateRequiredHeight, so the laid-out heights sum to
			// the measured height.
			l.h = calculateLineHeight(l, spanW - (l.title == null ? 0 : titleW));
			if (l.widget != null) {
				int tw = (l.title == null ? 0 : titleW);
				// Negative alignment stretches the widget over the rest of the line. Otherwise it
				// keeps its measured width within the space after the title: 0 centres it, positive
				// pushes it right. For example, with l.w 300, no title and width 100, dx is 200, or
				// 100 when centred.
				if (l.widgetAlign < 0) {
					l.widget.layout(l.x + tw, l.y, l.x + l.w, l.y + l.h);
				} else {
					l.widget.measure(
							MeasureSpec.makeMeasureSpec(l.w - tw, MeasureSpec.AT_MOST),
							MeasureSpec.makeMeasureSpec(l.h, MeasureSpec.EXACTLY));
					int ww = l.widget.getMeasuredWidth();
					int dx = Math.max(0, l.w - tw - ww);
					if (l.widgetAlign == 0) dx /= 2;
					l.widget.layout(l.x + tw + dx, l.y, l.x + tw + dx + ww, l.y + l.h);
				}
			}
			y += l.h;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		final int w = getWidth();
		int h = getHeight();
		Path path = GfxUtil.makeRoundedRect(0.5f, topMargin+0.5f, w-0.5f, h-0.5f, GfxUtil.scaleInt(10));
		canvas.drawPath(path,
				GfxUtil.makeFillLinear(
						0, 0, backgroundCol1,
						w, h, backgroundCol2));
		canvas.drawPath(path, GfxUtil.makeStroke(borderCol, 1.0f));
		
		final int spanW = (w - 2*edgeInset);
		final int titleW = calculateTitleWidth();
		
		for (int n = 0 ; n < lines.size() ; ++n) {
			Line l = lines.get(n);
			int tw = (l.title == null ? 0 : titleW);
			if (Util.notBlank(l.title)) {
				titleFont.setColor(GfxUtil.trgb(titleCol));
				// titleAlign below zero puts the baseline at the top, above zero at the bottom,
				// and zero centres it vertically.
				int y =  l.titleAlign < 0 ? (l.y - (int)textFont.ascent()) :
						 l.titleAlign > 0 ? (l.y + l.h - (int)textFont.descent()) :
						 (l.y + (l.h - (int)textFont.ascent())/2);
				y += l.titleTopPadding;
				canvas.drawText(l.title, l.x, y, titleFont);
			} else if (l.bullet != null) {
				canvas.drawBitmap(l.bullet, l.x, l.y, null);
				// A bullet is drawn only when there is no title, and the text then starts after
				// the bullet width plus gap.
				tw += l.bullet.getWidth() + titleGap;
			}
			if (Util.notBlank(l.text)) {
				textFont.setColor(GfxUtil.trgb(textCol));
				// Single-line fast path: the text fits and has no newline. Otherwise StaticLayout
				// finds the break points and each piece is drawn with textFont so the colour
				// applies.
				if (textFont.measureText(l.text) < l.w - tw && l.text.indexOf('\n') < 0) {
					canvas.drawText(l.text, l.x + tw, l.y - textFont.ascent(), textFont);
				} else {
					Layout lay = new StaticLayout(l.text, new TextPaint(textFont), l.w - tw, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					int nlines = lay.getLineCount();
					for (int i = 0 ; i < nlines ; ++i) {
						String ltxt = l.text.substring(lay.getLineStart(i), lay.getLineEnd(i));
						canvas.drawText(ltxt, l.x + tw, l.y + lay.getLineBaseline(i), textFont);
					}
					if (nlines > 0) h = Math.max(h, lay.getLineBottom(nlines - 1));
				}
			}
			if (Util.notBlank(l.formula)) {
				textFont.setColor(GfxUtil.trgb(textCol));
				ImageUtil.drawFormula(l.formula, textFont, canvas, l.x + tw, l.y - textFont.ascent());
			}
			if (Util.notBlank(l.heading)) {
				headingFont.setColor(GfxUtil.trgb(textCol));
				int hw = Util.iround(headingFont.measureText(l.heading));
				// The heading is centred in the span left after the title column, then underlined
				// from one descent below its baseline.
				int hx = l.x + (spanW - tw - hw)/2;
				int hy = Util.iround(l.y - headingFont.ascent());
				canvas.drawText(l.heading, hx, hy, headingFont);
				int ly = Util.iround(hy + headingFont.descent());
				canvas.drawLine(hx, ly, hx+hw, ly, GfxUtil.makeStroke(underlineCol, 1.0f));
			}
			if (MolUtil.notBlank(l.mol)) {
				ImageUtil.drawMolecule(l.mol, l.policy, null, canvas, GfxUtil.makeRectF(l.x + tw, l.y, l.w - tw, l.h));
			}
		}
	}

	private int calculateRequiredWidth() {
		final int tw = calculateTitleWidth();
		int w = 0;
		for (int n = 0 ; n < lines.size() ; ++n) {
			Line l = lines.get(n);
			// The title column is counted for any title, text or formula line, so untitled text
			// still lines up with titled text; a bullet, drawn when there is no title, adds its
			// width plus gap.
			int lw = ((l.title != null || l.text != null || l.formula != null) ? tw : 0)
					+ (l.bullet != null && !Util.notBlank(l.title) ? l.bullet.getWidth() + titleGap : 0);
			if (Util.notBlank(l.text)) lw += Util.iceil(textFont.measureText(l.text));
			if (Util.notBlank(l.formula)) lw += (int)ImageUtil.measureAbbrev(l.formula, textFont, true).width();
			if (Util.notBlank(l.heading)) lw += (int)headingFont.measureText(l.heading);
			if (MolUtil.notBlank(l.mol)) lw += ArrangeMolecule.guestimateSize(l.mol, l.policy)[0];
			if (l.widget != null) {
				// UNSPECIFIED in both directions gives the widget its natural width.
				l.widget.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				lw += l.widget.getMeasuredWidth();
			}
			w = Math.max(w, lw);
		}
		return 2*edgeInset + w;
	}

	private int calculateRequiredHeight(final int width) {
		final int spanW = (width - 2*edgeInset);
		final int titleW = calculateTitleWidth();
		int h = topMargin;
		for (int n = 0 ; n < lines.size() ; ++n) {
			Line l = lines.get(n);
			h += calculateLineHeight(l, spanW - (l.title == null ? 0 : titleW));
		}
		return 2*edgeInset + h;
	}

	/**
	 * Width of the title column: the widest non-blank title plus titleGap. It is 0 when no line
	 * has a title, so nothing is indented.
	 */
	private int calculateTitleWidth() {
		int w = 0;
		for (int n = 0 ; n < lines.size() ; ++n) {
			Line l = lines.get(n);
			if (Util.notBlank(l.title)) w = Math.max(w, Util.iceil(titleFont.measureText(l.title)));
		}
		if (w > 0) w += titleGap;
		return w;
	}
	
	/**
	 * Height of one line given the width w left after any title column. Blank spacer lines get
	 * only minHeight.
	 */
	private int calculateLineHeight(Line l, int w) {
		int h = l.minHeight;
		if (l.title != null || l.text != null || l.formula != null) h = Math.max(h, lineHeight);
		// Wrap width drops the bullet width plus gap, matching the indent that onDraw adds for
		// bullets. Wrapping is only used when the text is wider than that or has an explicit
		// newline. Otherwise the single-line height applies.
		int bulletW = (l.bullet == null ? 0 : l.bullet.getWidth() + titleGap);
		if (l.text != null && (textFont.measureText(l.text) > w - bulletW || l.text.indexOf('\n') >= 0)) {
			Layout lay = new StaticLayout(l.text, new TextPaint(textFont), w - bulletW, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			int nlines = lay.getLineCount();
			// Two descents of padding go under the last wrapped line.
			if (nlines > 0) h = Math.max(h, Util.iceil(lay.getLineBottom(nlines - 1) + 2*textFont.descent()));
		}
		if (l.heading != null) h = Math.max(h, Util.iceil(-headingFont.ascent() + 4*headingFont.descent()));
		// Molecule lines replace the height found so far rather than taking the maximum. The 10000
		// height bound leaves the width as the constraint.
		if (l.mol != null) h = Util.iceil(ArrangeMolecule.guestimateSize(l.mol, l.policy, w, 10000)[1]);
		if (l.widget != null) {
			// An UNSPECIFIED height makes the widget report its natural height for the exact width
			// it is given.
			l.widget.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			h = Math.max(h, l.widget.getMeasuredHeight());
		}
		if (l.bullet != null) h = Math.max(h, l.bullet.getHeight());
		return h;
	}
}
