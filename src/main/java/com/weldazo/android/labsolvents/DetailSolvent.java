package com.weldazo.android.labsolvents;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.mol.MolUtil;
import com.weldazo.android.mmdslib.ui.DetailBlock;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;

/**
 * Detailed info about a solvent
 */
public class DetailSolvent extends Dialog
{
    ///
    ///    TRAFFIC LIGHT GRAPHICS DISPLAY
    ///-----------------------------------------------------------------------------------------------------------------
    ///

    /**
     * Shows a red/yellow/green setting in traffic light colours
     */
    private class TrafficLights extends View
    {
        int rating;
        public TrafficLights(Context context, int ratingPar)
        {
            super(context);
            rating = ratingPar;
        }
        
        /**
         * Work out the size of this gadget, needed by the UI framework
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int modeW = MeasureSpec.getMode(widthMeasureSpec);
            int modeH = MeasureSpec.getMode(heightMeasureSpec);
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            
            //if size was not specified, we make our own thing up
            if (modeW==MeasureSpec.UNSPECIFIED)
                w = GfxUtil.scaleInt(250);
            else if (modeW==MeasureSpec.AT_MOST)
                w = Math.min(w, GfxUtil.scaleInt(250));
            // Height defaults to 50 scaled units when unconstrained, and never exceeds that when
            // only an upper bound is given; EXACTLY keeps the parent's size as-is.
            if (modeH==MeasureSpec.UNSPECIFIED)
                h = GfxUtil.scaleInt(50);
            else if (modeH==MeasureSpec.AT_MOST)
                h = Math.min(h, GfxUtil.scaleInt(50));
            
            //set the measured size
            setMeasuredDimension(w, h);
        }
        
        /**
         * Paint bar graph segments in green/yellow/red
         */
        @Override
        public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            
            //get segment rectangle and height
            final int top = 0, bottom = h - GfxUtil.scaleInt(10);
            // Each of the ten segments gets an equal share of the width; any remainder (w % 10) is
            // left blank at the right edge, e.g. w=255 gives 25px segments and 5px unused.
            final int segWidth = w / 10;

            //paint each segment as a rectangular bar
            for (int i = 1; i <= 10; i++)
            {
                //left/right coordinates (allow for a small gap)
                int x1 = (i - 1) * segWidth;
                // Subtracting 2 leaves a small gap between adjacent bars; with segWidth under 2
                // the rectangle would have no width.
                int x2 = i * segWidth - 2;
                
                //figure out the height for this segment
                int diff = Math.abs(i - rating);
                // The rating is expected in 1..10; segment i is tallest where i equals the rating
                // and shrinks with distance, so a rating of 0 or above 10 leaves no full-height
                // bar.
                int barheight;
                if (diff == 0)   //full size at rating value
                    barheight = bottom - top;
                else if (diff > 3)   //too far off - minimal bar
                    barheight = 2;
                else   //diff 1, 2, 3 - these are progressively shorter
                    barheight = ((bottom - top) * (4 - diff)) / 10;
                
                //draw bar top-down
                canvas.drawRect(x1, bottom - barheight, x2, bottom,
                        GfxUtil.makeFill(i<=3 ? 0xE000 : (i>=8 ? 0xFF0000 : 0xC0C000)));
            }
        }
    } //TrafficLights class
    
    ///
    ///    INCTANCE VARIABLES
    ///-----------------------------------------------------------------------------------------------------------------
    ///
    
    private SolventsData.SolventItem item;
    
    ///
    ///    CONSTRUCTOR
    ///-----------------------------------------------------------------------------------------------------------------
    ///
    
    public DetailSolvent(Context context, SolventsData.SolventItem item)
    {
        super(context);
        this.item = item;
        
        //dialog window setup
        setTitle(item.name);
        getWindow().setBackgroundDrawable(new ColorDrawable(GfxUtil.argb(Theme.heavyTranslucent)));
        
        //create scrollabe container
        final ScrollView scroll = new ScrollView(context);
        // The scroll view is the dialog content so long detail lists can scroll; the vertical list
        // inside holds the blocks.
        setContentView(scroll);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(20, 0, 20, 20);
        scroll.addView(list);
        
        //add content into the dialog
        populateContent(list);
    }
    
    ///
    ///    CONTENT BUILDER
    ///-----------------------------------------------------------------------------------------------------------------
    ///
    
    private void populateContent(ViewGroup list)
    {
        //main data - molecule/ID
        DetailBlock blk = new DetailBlock(getContext());
        blk.setBackground(0xF0F0F0, 0xD0D0D0);
        blk.setBorderCol(0);
        blk.setUnderlineCol(0x8030);
        blk.setTitleCol(0x606060);
        blk.setTextCol(0);
        RenderPolicy rp = RenderPolicy.defaultColourOnWhite();
        rp.pointScale = GfxUtil.scaleInt(30);
        blk.appendMolecule(item.mol, rp);
        blk.appendSpace(GfxUtil.scaleInt(6));
        blk.appendText("Class:", item.solventClass);
        // Integer.MAX_VALUE marks an unknown melting point and suppresses the row; the same
        // sentinel applies to boiling below.
        if (item.melting != Integer.MAX_VALUE)
            blk.appendText("Melting:", item.melting + " \u00B0C");
        if (item.boiling != Integer.MAX_VALUE)
            blk.appendText("Boiling:", item.boiling + " \u00B0C");
        // NaN marks an unknown density, so the row is omitted rather than printing "NaN".
        if (!Double.isNaN(item.density))
            blk.appendText("Density:", (float)item.density + " g/mL");
        blk.appendFormula("Formula:", MolUtil.molecularFormula(item.mol, true));
        blk.appendText("Weight:", String.valueOf((float)MolUtil.molecularWeight(item.mol)));
        if (Util.notBlank(item.CASRN))
            blk.appendText("CASRN:", item.CASRN);
        if (Util.notBlank(item.CSID))
        {
            final String url = "http://www.chemspider.com/Chemical-Structure."+item.CSID+".html";
            blk.appendLink("ChemSpider:", "ID# "+item.CSID, url);
        }
        list.addView(blk);
        
        //add ACS section, if data is available
        if (item.acsSafety != 0 || item.acsHealth != 0 || item.acsEnvAir != 0 ||
                item.acsEnvWater != 0 || item.acsEnvWaste != 0)
        {
            // The new block takes its colour settings from the previous one, so this must follow
            // the main block's setup.
            blk = new DetailBlock(getContext(), blk);
            blk.setTopMargin(GfxUtil.scaleInt(10));
            blk.appendHeading("ACS Green Chemistry Institute");
            
            //traffic light indicators
            if (item.acsSafety != 0)
                blk.appendWidget("Safety:", new TrafficLights(getContext(), item.acsSafety), -1, 0);
            if (item.acsHealth != 0)
                blk.appendWidget("Health:", new TrafficLights(getContext(), item.acsHealth), -1, 0);
            if (item.acsEnvAir != 0)
                blk.appendWidget("Air:", new TrafficLights(getContext(), item.acsEnvAir), -1, 0);
            if (item.acsEnvWater != 0)
                blk.appendWidget("Water:", new TrafficLights(getContext(), item.acsEnvWater), -1, 0);
            if (item.acsEnvWaste != 0)
                blk.appendWidget("Waste:", new TrafficLights(getContext(), item.acsEnvWaste), -1, 0);
            
            //done with the ACS section
            list.addView(blk);
        }
        
        //add GSK section, if data is available (ratings are inverted)
        if (item.gskWaste != 0 || item.gskEnviron != 0 || item.gskHealth != 0 ||
                item.gskFlamm != 0 || item.gskReactive != 0 || item.gskLifecycle != 0)
        {
            blk = new DetailBlock(getContext(), blk);
            blk.setTopMargin(GfxUtil.scaleInt(10));
            blk.appendHeading("GSK Solvent Selection Guide");
            
            //traffic light indicators
            if (item.gskWaste != 0)
                blk.appendWidget("Waste:", new TrafficLights(getContext(), 11 - item.gskWaste), -1, 0);
            if (item.gskEnviron != 0)
                blk.appendWidget("Environment:", new TrafficLights(getContext(), 11 - item.gskEnviron), -1, 0);
            if (item.gskHealth != 0)
                blk.appendWidget("Health:", new TrafficLights(getContext(), 11 - item.gskHealth), -1, 0);
            if (item.gskFlamm != 0)
                blk.appendWidget("Flammability:", new TrafficLights(getContext(), 11 - item.gskFlamm), -1, 0);
            if (item.gskReactive != 0)
                blk.appendWidget("Reactive:", new TrafficLights(getContext(), 11 - item.gskReactive), -1, 0);
            if (item.gskLifecycle != 0)
                blk.appendWidget("Lifecycle:", new TrafficLights(getContext(), 11 - item.gskLifecycle), -1, 0);
            
            //done with the GSK section
            list.addView(blk);
        }
    }
    
}
