package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;

import java.util.ArrayList;

//! An implementation of the basic page for an MDS application.
/*!
 *  It sports an overhang on the top, a scrolling area filled with PageIcons,
 *  and one or two "context sensitive" ImageButtons on the overhang to the left
 *  and right of the title lines.  It is designed to respond to a CommandBar
 *  by managing utility overlays (to allow for best-fit placement over the PageIcons).
 */
public class HomePage extends ViewGroup implements ButtonResponder, PageIcon.Listener {

    protected String title = "?"; //!< The default title for this page.
	protected int iconWidth = 100, iconHeight = 100; //!< Icon resolution, in pixels.
	protected int gridWidth = 130, gridHeight = 160;
	protected ArrayList<PageIcon> pageIcons = new ArrayList<PageIcon>(); //!< The PageIcons on our page.
	protected Bitmap backgroundImage = null; //!< The background tile image.
	protected MenuOverlay overlay = null; //!< CommandBank overlay frame.
	protected ScrollView scroller;
	protected RelativeLayout scrollContent;
	protected ImageView overhang;

	protected ImageButton leftButton = null, rightButton = null; //!< optional buttons on the overhang.

	//! Constructor, accepting the trailing AttributeSet parameter for XML creation.
	public HomePage(Context context, AttributeSet attrs) {
		super(context, attrs);
        // ViewGroups skip onDraw by default; this is needed for the tiled background to be drawn.
        this.setWillNotDraw(false);

        scroller = new ScrollView(context);
        addView(scroller);

        scrollContent = new RelativeLayout(context);
        scroller.addView(scrollContent);

        // Added after the scroller, so the overhang draws on top of the scrolled content.
        addView(overhang = new ImageView(context));
    }

	//! Remove all PageIcons from the area and the container.
	public void clearPageIcons() {
		// Removal goes from the back of the list; the list is cleared after all views are
		// detached.
		for(int n = pageIcons.size() - 1 ; n >= 0 ; n--) {
            scrollContent.removeView(pageIcons.get(n));
        }
		pageIcons.clear();
	}

	//! Add a PageIcon to the area.  The icon will be added to the container.
	public void addPageIcon(PageIcon icon) {
		pageIcons.add(icon);
		// Selection callbacks come back to pageIconSelected, which deselects every other icon, so
		// at most one icon stays selected.
		icon.setListener(this);
		scrollContent.addView(icon);
        requestLayout();
	}

	//! Display the given command bank in a best-fit over the given icon.
	/*! (removing any prior banks first).
	 */
	public void activateBank(ButtonBank bank, PageIcon page) {
 		// Only one overlay/bank pair is kept in 'overlay'. Dismissing first stops an older pair
 		// from staying attached with no reference left to remove it.
 		dismissBank();
		// Icons sit in the scrolled content, so the scroll offset takes them to this view's coordinates.
		RectF iconArea = new RectF(page.getLeft(), page.getTop() - scroller.getScrollY(), page.getRight(), page.getBottom() - scroller.getScrollY());
		overlay = new MenuOverlay(getContext(), bank, iconArea);
		this.addView(overlay);
		this.addView(bank);
        // The overlay is laid out by hand because it is added after this group's own layout pass.
        // Its onLayout places the bank, so the bank is positioned only after this call.
        overlay.layout(0, 0, getWidth(), getHeight());
	}

	//! If a bank is showing, dismiss it.
	public void dismissBank() {
		if(overlay != null) {
			this.removeView(overlay);
			// The bank is reached through the overlay, because 'overlay' is the only record of
			// which bank was added.
			this.removeView(overlay.bank);
			overlay = null;
		}
	}

	//! Add the left button
	public void setLeftButton(int normResID, int highResID) {
		leftButton = new ImageButton(getContext());
		// A transparent background leaves only the state-list image, so the button blends into the
		// overhang.
		leftButton.setBackgroundColor(0x00000000);
		StateListDrawable imglist = new StateListDrawable();
		// The pressed state is added before the empty set because a StateListDrawable picks the
		// first match, and the empty set matches any state.
		imglist.addState(ImageButton.PRESSED_ENABLED_STATE_SET, getResources().getDrawable(highResID));
		imglist.addState(ImageButton.EMPTY_STATE_SET, getResources().getDrawable(normResID));
		leftButton.setImageDrawable(imglist);
		leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { pressedLeftButton(); }
		});
		// Calling this again adds another button without removing the old one; only the newest is
		// kept in the field and laid out.
		addView(leftButton);
        requestLayout();
        invalidate();
	}

	//! Add the right button
	public void setRightButton(int normResID, int highResID) {
		rightButton = new ImageButton(getContext());
		rightButton.setBackgroundColor(0x00000000);
		StateListDrawable imglist = new StateListDrawable();
		imglist.addState(ImageButton.PRESSED_ENABLED_STATE_SET, getResources().getDrawable(highResID));
		imglist.addState(ImageButton.EMPTY_STATE_SET, getResources().getDrawable(normResID));
		rightButton.setImageDrawable(imglist);
		rightButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { pressedRightButton(); }
		});
		addView(rightButton);
        requestLayout();
        invalidate();
	}

	//! Template protected function: does nothing.  For subclass optional overloading.
	protected void pressedLeftButton() {}

	//! Template protected function: does nothing.  For subclass optional overloading.
	protected void pressedRightButton() {}

	//! Pin the scrolling area to the home screen dims.
	/*! Note that this routine is responsible for
	 *  positioning the PageIcons within the scrolling canvas.
	 */
	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;
		// ow and oh are the density-scaled size of the side buttons and the overhang height;
		// drawOverhangBitmap uses the same values so the bevel notches line up with the buttons.
		int ow = GfxUtil.scaleInt(60), oh = GfxUtil.scaleInt(40);
        // layout the overhang
		overhang.layout(0, 0, w, oh);
        // A new bitmap is drawn on every layout pass so the bevel matches the current width and
        // which buttons exist.
        overhang.setImageBitmap(drawOverhangBitmap(w, ow, oh));
        // layout the right and left buttons
        if(leftButton != null)
			leftButton.layout(0, 0, ow, oh);
        if(rightButton != null)
			rightButton.layout(w - ow, 0, w, oh);
        // layout the scroller, and then fill it with the icons
        scroller.layout(0, 0, w, h);
        // Uses getWidth()/getHeight(), so it runs after this view has its size.
        arrangePageIcons();
	}

	//! Draw the background (if there is one).
	@Override public void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// The tile is decoded once on first draw and then cached. If decoding fails, it is tried
		// again on every draw, and nothing is drawn until it succeeds.
		if(backgroundImage == null)
			backgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.mmi_backgr);
		if(backgroundImage == null)
			return;
		int bw = backgroundImage.getWidth();
		int bh = backgroundImage.getHeight();
		int lx = 0, ly = 0;
		for(int x = lx ; x < w ; x += bw)
			for(int y = ly ; y < h ; y += bh)
				canvas.drawBitmap(backgroundImage, x, y, null);
	}

	//! PageIcon.Listener interface: update the selection
	/*! Unselects all the icons other than the given one.
	 */
	public void pageIconSelected(PageIcon src, boolean wasAlready) {
		for(int n = 0 ; n < pageIcons.size() ; n++) {
			PageIcon p = pageIcons.get(n);
			if(p != src)
				p.setSelected(false);
		}
	}

	//! PageIcon.Listener interface (do nothing)
	public void pageIconLongTouch(PageIcon src) {}

	//! PageIcon.Listener interface (do nothing)
	public void pageIconDoubleTap(PageIcon src) {}

	//! PageIcon.Listener interface (do nothing)
	public void pageIconShiftFocus(PageIcon src, int dx, int dy) {}

	// ============ ButtonResponder interface (from here down) =============
	//! ButtonResponder interface (do nothing)
    public View getMainView() { return null; }

	//! ButtonResponder interface (do nothing)
    public void setMainView(View newView) {}

	//! ButtonResponder interface (do nothing)
    public ButtonBank getCommandBank() { return null; }

	//! ButtonResponder interface (do nothing)
    public int numCommandBanks() {
		return 0;
	}

	//! ButtonResponder interface (do nothing)
    public void pushCommandBank(ButtonBank newBank) {}

	//! ButtonResponder interface (do nothing)
    public void popCommandBank() {}

	//! ButtonResponder interface (do nothing)
    public void showCommandBank() {}

	//! ButtonResponder interface (do nothing)
    public void hideCommandBank() {}

	//! ButtonResponder interface (do nothing)
    public void toggleCommandBank() {}

	//! ButtonResponder interface (return 0)
    public int commandBankHeight() {
		return 0;
	}

	//! ButtonResponder interface (do nothing)
	public void showContextBank(ButtonBank newBank) {}

	//! ButtonResponder interface (do nothing)
	public void hideContextBank() {}

	//! ButtonResponder interface (does nothing, and returns false)
	public boolean hasContextBank() { return false; }

	//! ButtonResponder interface (does nothing and returns null)
	public ButtonBank getContextBank() { return null; }

    //! ButtonResponder interface (forwards as a non-error message)
    public void flashMessage(String msg) { flashMessage(msg, false); }

    //! ButtonResponder interface (do nothing)
    public void flashMessage(String msg, boolean isError) {}

    //! ButtonResponder interface (do nothing)
    public void clearMessage() {}

    // ============ Additional protected methods =================

	//! A local helper function called from onLayout().
	/*! Lays out the PageIcons in a grid (pixel version) */
	protected void arrangePageIcons() {
		// extra space at top
		int top = Util.iround(50 * GfxUtil.PIXEL_DENSITY);
		int w = getWidth(), h = getHeight();
		// Layout can run before the view has a size; skipping then avoids dividing by a zero
		// column count.
		if((w == 0) || (h == 0))
			return;
		int count = pageIcons.size();
		// Whole grid cells across the width (at least one); the leftover pixels are spread out
		// through colW.
		int numCols = Math.max(1, w / gridWidth);
		// E.g. 7 icons with 3 columns gives ceil(2.33) = 3 rows.
		int numRows = Util.iceil((float)count / numCols);
		int colW = w / numCols;
		// The content height is set from the row count so the ScrollView can scroll over every row
		// plus the top margin.
		scrollContent.layout(0, 0, w, top + numRows * gridHeight);
		// arrange the icons on the page by naive rows and columns
		for(int n = 0 ; n < count ; n++) {
			PageIcon p = pageIcons.get(n);
			int c = n % numCols;
			int r = n / numCols;
			int x = c * colW;
			int y = top + r * gridHeight;
			p.setGridPos(c, r);
			p.setIconSize(iconWidth, iconHeight);
			p.layout(x, y, x + colW, y + gridHeight);
		}
	}

    //! Create the pretty overhang across the top, and title text.
    private Bitmap drawOverhangBitmap(int w, int ow, int h)
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint font = GfxUtil.makeFont(Math.round(25 * GfxUtil.PIXEL_DENSITY), 0xFFFFFF);
		// find the spanning coordinates for the middle box
		float titleW = font.measureText(title);
		// The middle notch reaches 10 px past each side of the centered title text.
		float cx1 = 0.5F * (w - titleW) - 10;
		float cx2 = 0.5F * (w + titleW) + 10;
		float ridge = Math.round(5 * GfxUtil.PIXEL_DENSITY);
		float hm = h - 1;
		Path path = new Path();
		// note: just because the bevel starts at '0' doesn't mean the text will.
		if(leftButton != null) {
			path.moveTo(0, hm);
			path.lineTo(ow - ridge, hm);
			path.lineTo(ow, ridge);
		} else
			path.moveTo(0, ridge);
		path.lineTo(cx1 - ridge, ridge);
		path.lineTo(cx1, hm);
		path.lineTo(cx2, hm);
		path.lineTo(cx2 + ridge, ridge);
		if(rightButton != null) {
			path.lineTo(w - ow, ridge);
			path.lineTo(w - ow + ridge, hm);
			path.lineTo(w, hm);
		} else
			path.lineTo(w, ridge);
		// return to origin
		path.lineTo(w, 0);
		path.lineTo(0, 0);
		path.close();
		// fill with the background color
		Paint fill = new Paint();
		fill.setAntiAlias(true);
		int colors[] = new int[2];
		colors[0] = 0xFF404040;
		colors[1] = 0x40404040;
		fill.setShader(new LinearGradient(0, 0, 0, h, colors, null, Shader.TileMode.CLAMP));
		canvas.drawPath(path, fill);
		// draw the border outline
		Paint stroke = GfxUtil.makeStroke(0x808080, 0.5F);
		canvas.drawPath(path, stroke);
		// place the text
		Paint.FontMetrics fm = font.getFontMetrics();
		// Vertical center of the text: ascent is negative, so the baseline sits below h/2 by 0.4
		// times its size.
		float ty = Math.round(0.5 * (h - (fm.ascent * 0.8)));
		canvas.drawText(title, FloatMath.floor(0.5F * (w - titleW)), ty, font);
		return bmp;
	}

    //! An overlay View sub-class.
    /*! It draws a gray veil over everything except an inset bordered area
     *  surrounding a given ButtonBank and its source icon.
     */
    protected final class MenuOverlay extends View {

    	ButtonBank bank;
        Path outline;
        RectF iconArea; //!< where the source icon is.
        RectF textArea; //!< a good place to put some instruction text.
        
        //! Constructor
        MenuOverlay(Context context, ButtonBank bank, RectF iconArea) {
            super(context);
            this.bank = bank;
            this.iconArea = iconArea;
        }

        //! Place the bank: below if there is more room there, otherwise, above.
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        	int w = getWidth();
        	int h = getHeight();
            bank.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                         MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            int bw = bank.getMeasuredWidth();
            int bh = bank.getMeasuredHeight();
            // place the bank under the icon if possible
            int ix1 = Math.max(1, Util.ifloor(iconArea.left));
            // Lifts the top of the cut-out by 10 density-scaled pixels above the icon, then clamps
            // it to 1 so the outline stays on screen.
            int iy1 = Math.max(1, Util.ifloor(iconArea.top - 2 * GfxUtil.PIXEL_DENSITY * 5));
            int ix2 = Math.min(w - 1, Util.iceil(iconArea.right));
            int iy2 = Math.min(h - 1, Util.iceil(iconArea.bottom));
            // Compares room under the icon (h - iy2) with room above it (iy1); a tie goes above.
            // E.g. h=800, iy1=300, iy2=420: 380 > 300, so the bank goes below.
            boolean below = (h - iy2) > iy1;
            // 5 pixel margin around the bank on each side
            int bow = bw + 10;
            int boh = bh + 10;
            // Centers the framed bank on the icon, then clamps it into [1, w - bow - 1]. E.g.
            // ix1=100, ix2=200, bow=180: (300-180)>>1 = 60. A bank wider than w-2 is pinned to the
            // left edge by the max().
            int bx1 = Math.min(w - bow - 1, Math.max(1, (ix1 + ix2 - bow) >> 1));
            // Above the icon, the frame's bottom edge sits at iy1, so its top is iy1 - boh. This
            // can go negative when the bank is taller than the space above it.
            int by1 = below ? iy2 : iy1 - boh;
            int bx2 = bx1 + bow;
            int by2 = by1 + boh;
            // The bank is set 5 px inside its frame on every side, which is where the +10 in bow
            // and boh comes from.
            bank.layout(bx1 + 5, by1 + 5, bx1 + 5 + bw, by1 + 5 + bh);
        	// outline clipping area
            // note: the 0.5 adjustments compensate for Android's 
            // convention that the "logical 0" is really the 1st pixel center.
            outline = new Path();
            // Both branches trace the icon rectangle and the bank frame as one closed shape. In
            // onDraw the shape is the hole in the veil, so the two rectangles must stay joined
            // along the shared edge at iy2 (below) or iy1 (above).
            if(below) { // down the left side, then around the bank
	            outline.moveTo(ix1 - 0.5F, iy1 - 0.5F);
	            outline.lineTo(ix1 - 0.5F, iy2 + 0.5F);
	            outline.lineTo(bx1 - 0.5F, iy2 + 0.5F);
	            outline.lineTo(bx1 - 0.5F, by2 + 0.5F);
	            outline.lineTo(bx2 + 0.5F, by2 + 0.5F);
	            outline.lineTo(bx2 + 0.5F, iy2 + 0.5F);
	            outline.lineTo(ix2 + 0.5F, iy2 + 0.5F);
	            outline.lineTo(ix2 + 0.5F, iy1 - 0.5F);
            } else { // up the right hand side, then around the bank
	            outline.moveTo(ix2 + 0.5F, iy2 + 0.5F);
	            outline.lineTo(ix2 + 0.5F, iy1 - 0.5F);
	            outline.lineTo(bx2 + 0.5F, iy1 - 0.5F);
	            outline.lineTo(bx2 + 0.5F, by1 - 0.5F);
	            outline.lineTo(bx1 - 0.5F, by1 - 0.5F);
	            outline.lineTo(bx1 - 0.5F, iy1 - 0.5F);
	            outline.lineTo(ix1 - 0.5F, iy1 - 0.5F);
	            outline.lineTo(ix1 - 0.5F, iy2 + 0.5F);
            }
            outline.close();
            // instructions area: the larger of the spaces above and below the outline.
            float gy1 = Math.min(iy1, by1);
            float gy2 = Math.max(iy2, by2);
            if((h - gy2) > gy1)
            	textArea = GfxUtil.makeRectF(0, gy2, w, h - gy2);
            else
            	textArea = GfxUtil.makeRectF(0, 0, w, gy1);
            // The text area is recomputed here, so any previous message is cleared as the bank
            // moves.
            clearMessage();
        }

        //! Draw the gray veil over everything but the bevel-outlined bank area.
        @Override public void onDraw(Canvas canvas) {
        	int w = getWidth(), h = getHeight();
        	// put a veil over everything but the clipping area.
            Path antipath = new Path();
            antipath.moveTo(0, 0);
            antipath.lineTo(w, 0);
            antipath.lineTo(w, h);
            antipath.lineTo(0, h);
            antipath.close();
            // The outline is added as a second contour inside the full-screen rectangle. The hole
            // depends on the path's fill rule treating the enclosed area as outside, so changing
            // the fill type or contour direction can fill the hole too.
            antipath.addPath(outline);
            canvas.drawPath(antipath, GfxUtil.makeFill(0xC080A080));
            canvas.drawPath(outline, GfxUtil.makeStroke(0x80C0FFC0, 0.5F));
        }
        
        //! tapping on the overlay dismisses the menu
        @Override public boolean onTouchEvent(MotionEvent event) {
        	int action = event.getAction();
        	if(action == MotionEvent.ACTION_DOWN) {
        		HomePage.this.dismissBank();
        	}
        	// Returns false even after dismissing, so the touch-down is not consumed and further
        	// events of that gesture go elsewhere.
        	return false;
        }
    } // end class MenuOverlay
}
