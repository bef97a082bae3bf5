/*
 * Shows a scrolling catalog of items as rows of buttons, with a control strip laid over the top of
 * the scroll area. Each time the view is laid out, the control is arranged and rebuildListSource
 * runs. That method asks the subclass for each item's size, groups item indices into rows and
 * fills the scroll's list with one LinearBand per row. Each button's background is a
 * StateListDrawable that calls drawItem, which paints a rounded frame and hands the inner area to
 * renderCatalogItem. Clicks go to respondClickedItem. The layoutW, layoutH and rowidx arrays are
 * filled by rederiveLayout and then read by the rows, so a row must be built from the current
 * layout pass.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;

/** Scrollable catalog of items, laid out as rows of buttons underneath a control strip. Subclasses measure,
    render and respond to clicks on the individual items. */
public abstract class HomeCatalog extends ViewGroup
{
    // Colour.
    private int backgroundCol1 = 0xffffff, backgroundCol2 = 0xe0e0e0;
    private int highlightCol1 = Theme.buttonHighlighted1, highlightCol2 = Theme.buttonHighlighted2;
    private int bookmarkCol = Theme.lowlight;

    // Data source and rendering.
    protected CatalogDataSource source = null;
    /**
     * Caps the number of items per row, and also limits each item's content width to
     * width/maxCount minus the inset on both sides.
     */
    protected int maxCount = 3;
    protected ScrollView scroll;  // configured with list inside
    protected LinearLayout list;  // WARNING hack: Android ScrollView only supports one direct child
    protected CatalogControl control;
    /**
     * Each entry holds, in order, the source indices of the items in one row.
     */
    private ArrayList<int[]> rowidx = new ArrayList<int[]>();
    /**
     * Indexed by source item index; each size includes the inset on both sides, so it is the full
     * button size.
     */
    private int[] layoutW = null, layoutH = null;
    private int inset = GfxUtil.scaleInt(7);
    private int scrollTop = 0;


    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------


    public HomeCatalog(Context context, AttributeSet arg)
    {
        super(context, arg);

        // Install graphical elements.
        setWillNotDraw(false);
        // The scroll is added before the control, so the control draws on top of it; both are
        // placed at the top-left corner, and the list's first child pads the rows down below the
        // strip.
        addView(scroll = new ScrollView(context));
        // Stretches the list to at least the viewport's height when the rows are shorter than it.
        scroll.setFillViewport(true);
        addView(control = new CatalogControl(context));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, 0, 0, 0);
        // The scroll holds only this list, and all rows are added to the list instead.
        scroll.addView(list);
    }

    //-----------------------------------------------------------------------------------------------------------------

    public CatalogControl getControl()
        {return control;}

    public int getBackground1()
        {return backgroundCol1;}
    public int getBackground2()
        {return backgroundCol2;}
    public int getHighlight1()
        {return highlightCol1;}
    public int getHighlight2()
        {return highlightCol2;}
    public int getBookmarkCol()
        {return bookmarkCol;}

    public void setBackground(int col1, int col2)
        {backgroundCol1 = col1; backgroundCol2 = col2;}
    public void setHighlight(int col1, int col2)
        {highlightCol1 = col1; highlightCol2 = col2;}
    public void setBookmarkCol(int col)
        {bookmarkCol = col;}

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only the control is measured here; the list is measured and laid out by hand in
        // rebuildListSource, once the width is known.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        control.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean change, int l1, int t1, int r1, int b1)
    {
        int w = r1 - l1;
        int h = b1 - t1;

        // Place.
        scroll.layout(0, 0, w, h);
        // The height returned by arrangeObjects for this width becomes the strip's bottom edge,
        // and the list is then rebuilt, so every layout pass rebuilds all rows.
        control.layout(0, 0, w, control.arrangeObjects(w));

        // Organise.
        rebuildListSource();
    }

    /**
     * Nothing is painted on the view itself; items draw through their button backgrounds.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        // Nothing.
    }

    //-----------------------------------------------------------------------------------------------------------------

    private void rederiveLayout()
    {
        // Length changed?
        int w = getWidth();
        // Reads source directly, so an item source has to be assigned before the view is laid out
        // with a nonzero width.
        int sz = source.numItems();
        // The arrays are reallocated only when the item count changes; otherwise they are reused
        // and every entry is overwritten below.
        if (Vec.length(layoutW) != sz)
        {
            layoutW = new int[sz];
            layoutH = new int[sz];
        }

        // Work out how much space they'll need, scaling down any that are too wide.
        int[] wh = new int[2];
        // For example, with width 720, maxCount 3 and inset 7, maxW is 240 - 14 = 226; an item
        // measured at 452x200 scales by 0.5 to 226x100, so it is stored as 240x114.
        int maxW = w/maxCount - inset * 2;
        for (int n = 0; n < sz; n++)
        {
            measureCatalogItem(source.getItem(n), wh);
            if (wh[0] > maxW)
            {
                // A single factor is used for both sides, which keeps the item's aspect ratio.
                float scale = (float)maxW / wh[0];
                wh[0] = Util.ifloor(wh[0] * scale);
                wh[1] = Util.ifloor(wh[1] * scale);
            }
            layoutW[n] = wh[0] + inset * 2;
            layoutH[n] = wh[1] + inset * 2;
        }

        // Now we know how much room each needs, break them up into rows.
        rowidx.clear();
        int[] row = null;
        int curW = 0;
        // Rows are packed against this narrower width, not the full view width.
        int uw = w - GfxUtil.scaleInt(20);  // Leave a margin.
        // With uw 700 and items 240 wide each, items 0 and 1 fill 480, and item 2 would reach 720,
        // so it starts a second row.
        for (int n = 0; n < sz; n++)
        {
            // Starts a new row when the next item would overflow the usable width or the row
            // already holds maxCount items. The check runs before appending, and an empty row is
            // never closed, so the first item goes in even when it is wider than uw.
            if (row != null && (layoutW[n] + curW > uw || Vec.length(row) >= maxCount))
            {
                rowidx.add(row);
                row = null;
                curW = 0;
            }
            row = Vec.append(row, n);
            curW += layoutW[n];
        }

        // Rest of row?
        if (Vec.length(row) > 0)
            rowidx.add(row);
    }

    //-----------------------------------------------------------------------------------------------------------------

    protected void rebuildListSource()
    {
        // Before the first layout the width is zero, and no row could be sized, so the rebuild is
        // skipped.
        if (getWidth() == 0)
            return;

        // Compute layout plan.
        rederiveLayout();

        // Reset.
        list.removeAllViews();

        // Generate padding for the scroll.
        View pad = new View(getContext());
        // This spacer is as tall as the control strip, so the first row starts just below the
        // strip that overlays the top of the scroll.
        pad.setMinimumHeight(control.getHeight());
        list.addView(pad);

        // Generate container for each.
        for (int n = 0; n < rowidx.size(); n++)
        {
            // Each row gets the full view width and its own index array from rowidx.
            LinearBand line = new LinearBand(getContext(), getWidth(), rowidx.get(n));
            line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            list.addView(line);
        }

        // Actually place.
        list.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The list is measured with its width capped at the view width and an unspecified height,
        // so it takes the height of its rows, and it is then placed at its measured size.
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
    }

    /**
     * Rebuilds the button backgrounds in every row so they pick up current item data; the spacer
     * view is skipped because it is not a LinearBand.
     */
    protected void redrawItems()
    {
        for (int n = 0; n < list.getChildCount(); n++)
        {
            final View v = list.getChildAt(n);
            if (v instanceof LinearBand)
                ((LinearBand)v).redrawButtons();
        }
    }

    /**
     * The index is a source item index, not a button position; every row is checked because the
     * caller does not say which row holds it.
     */
    protected void redrawItem(int index)
    {
        for (int n = 0; n < list.getChildCount(); n++)
        {
            final View v = list.getChildAt(n);
            if (v instanceof LinearBand)
                ((LinearBand)v).redrawButton(index);
        }
    }

    // One row of catalog item buttons.
    private class LinearBand extends ViewGroup
    {
        private int lineW;
        private int[] idx;
        private Button[] buttons;

        public LinearBand(Context context, int width, int[] index)
        {
            super(context);

            // Assign.
            lineW = width;
            idx = index;

            // Populate.
            buttons = new Button[index.length];
            for (int n = 0; n < idx.length; n++)
            {
                // Configure.
                final CatalogDataSource.CatalogItem item = source.getItem(index[n]);
                // The size is captured here so the drawables and layout use the size from the
                // current layout pass.
                final int bw = layoutW[idx[n]], bh = layoutH[idx[n]];
                buttons[n] = new Button(getContext());

                // Draw.
                StateListDrawable draw = new StateListDrawable();
                // A StateListDrawable uses the first state that matches, so the pressed state must
                // come before the empty state set, which matches any state.
                draw.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled},
                    new ShapeDrawable(new RectShape())
                    {
                        @Override
                        public void draw(Canvas canvas)
                            {drawItem(canvas, item, bw, bh, true);}
                    });
                draw.addState(new int[] {},
                    new ShapeDrawable(new RectShape())
                    {
                        @Override
                        public void draw(Canvas canvas)
                            {drawItem(canvas, item, bw, bh, false);}
                    });
                buttons[n].setBackgroundDrawable(draw);
                buttons[n].setPadding(0, 0, 0, 0);
                // The click passes on the item fetched when the row was built.
                buttons[n].setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                        {respondClickedItem(item);}
                });
                addView(buttons[n]);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Dimensions.
            int mw = MeasureSpec.getSize(widthMeasureSpec);
            int mh = MeasureSpec.getSize(heightMeasureSpec);
            // When the width is not exact, the row uses the width it was built with.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
                mw = lineW;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
            {
                // Tallest item in the line plus padding.
                mh = 0;
                for (int n = 0; n < idx.length; n++)
                    mh = Math.max(mh, layoutH[idx[n]]);
                // Adds two scaled pixels of room above and below the tallest button.
                mh += GfxUtil.scaleInt(2) * 2;
            }
            setMeasuredDimension(mw, mh);
        }

        @Override
        protected void onLayout(boolean changed, int l1, int t1, int r1, int b1)
        {
            // Leftover width is split into equal gaps around the items; each item is centred vertically.
            int w = r1 - l1, h = b1 - t1;
            // For example, a 720-wide row with two 240-wide buttons leaves 240, which splits into
            // three gaps of 80, so the buttons start at x = 80 and x = 400.
            int gap = w;
            for (int n = 0; n < idx.length; n++)
                gap -= layoutW[idx[n]];
            gap /= idx.length + 1;

            // Place.
            int x = gap;
            for (int n = 0; n < idx.length; n++)
            {
                // Shorter buttons are centred vertically in the row's height.
                int y = (h - layoutH[idx[n]]) / 2;
                buttons[n].layout(x, y, x + layoutW[idx[n]], y + layoutH[idx[n]]);
                x += layoutW[idx[n]] + gap;
            }
        }

        //-------------------------------------------------------------------------------------------------------------

        public void redrawButtons()
        {
            for (int n = 0; n < buttons.length; n++)
                redrawButtonPos(n);
        }

        public void redrawButton(int index)
        {
            for (int n = 0; n < buttons.length; n++)
            {
                if (idx[n] == index)
                    redrawButtonPos(n);
            }
        }

        /**
         * Same drawable setup as the constructor, but the item is fetched again from source, so
         * changes to the item's data appear without rebuilding the rows.
         */
        public void redrawButtonPos(int n)
        {
            // Configure.
            final CatalogDataSource.CatalogItem item = source.getItem(idx[n]);
            final int bw = layoutW[idx[n]], bh = layoutH[idx[n]];

            // Draw.
            StateListDrawable draw = new StateListDrawable();
            draw.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled},
                new ShapeDrawable(new RectShape())
                {
                    @Override
                    public void draw(Canvas canvas)
                        {drawItem(canvas, item, bw, bh, true);}
                });
            draw.addState(new int[] {},
                new ShapeDrawable(new RectShape())
                {
                    @Override
                    public void draw(Canvas canvas)
                        {drawItem(canvas, item, bw, bh, false);}
                });
            buttons[n].setBackgroundDrawable(draw);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    private void drawItem(Canvas canvas, CatalogDataSource.CatalogItem item, int w, int h, boolean highlight)
    {
        // Colour.
        int trgb1 = highlight ? highlightCol1 : backgroundCol1;
        int trgb2 = highlight ? highlightCol2 : backgroundCol2;

        // Frame.
        float x2 = w - 0.5f, y2 = h - 0.5f;
        float rad = GfxUtil.scaleInt(10);
        Path path = new Path();
        path.moveTo(0.5f,     0.5f + rad);
        path.quadTo(0.5f,     0.5f, 0.5f + rad, 0.5f);  // Top-left corner
        path.lineTo(x2 - rad, 0.5f);
        // A selected item keeps a square top-right corner, which the bookmark triangle below then
        // covers.
        if (!item.selected)
            path.quadTo(x2, 0.5f, x2, 0.5f + rad);  // Top-right corner
        else
            path.lineTo(x2, 0.5f + rad);
        path.lineTo(x2,       y2 - rad);
        path.quadTo(x2,       y2, x2 - rad, y2);  // Bottom-right corner
        path.lineTo(0.5f + rad, y2);
        path.quadTo(0.5f,     y2, 0.5f,     y2 - rad);  // Bottom-left corner
        path.close();
        // The frame is filled with paint built from both colours across the item's width and
        // height, then stroked in black.
        canvas.drawPath(path, GfxUtil.makeFillLinear(0, 0, trgb1, w, h, trgb2));
        // The same stroke outlines the bookmark later. After the frame, the subclass renders
        // content inside the area shrunk by the inset on every side, which matches the inset added
        // in rederiveLayout.
        Paint stroke = GfxUtil.makeStroke(0x000000, 1);
        canvas.drawPath(path, stroke);

        // Middle content.
        renderCatalogItem(canvas, item, GfxUtil.makeRect(inset, inset, w - inset * 2, h - inset * 2));

        // Bookmark marker.
        if (item.selected)
        {
            // The frame path is reused for a triangle that fills the top-right corner square, one
            // radius on each side.
            path.reset();
            path.moveTo(x2 - rad,         0.5f);
            path.lineTo(x2,               0.5f + rad);
            path.lineTo(x2 - rad,         0.5f + rad);
            path.close();
            canvas.drawPath(path, GfxUtil.makeFill(bookmarkCol));
            canvas.drawPath(path, stroke);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    protected abstract void measureCatalogItem(CatalogDataSource.CatalogItem item, int[] wh);
    /**
     * The destination rect is the button area minus the inset on every side, at the scaled-down
     * size.
     */
    protected abstract void renderCatalogItem(Canvas canvas, CatalogDataSource.CatalogItem item, Rect dst);
    /**
     * Called on the UI thread when an item's button is clicked.
     */
    protected abstract void respondClickedItem(CatalogDataSource.CatalogItem item);
}
