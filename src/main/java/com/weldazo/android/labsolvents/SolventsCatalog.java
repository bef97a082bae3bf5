/*
 * Shows the solvent list as a scrolling catalog, where each item is drawn as its structure with a
 * column of class and rating glyphs on the right and its name underneath. Each of the fourteen
 * filter buttons has a state of -1 (off), 1 (include) or 0 (exclude). The popup opened by a filter
 * button sets that state through changeFilter, and changeFilter calls rebuildList. rebuildList
 * resets the shared SolventsData, applies every active filter, the name search and the sort order,
 * and then refreshes the inherited list. A separate action menu opens the about dialog and can
 * clear every filter.
 */
package com.weldazo.android.labsolvents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldazo.android.mmdslib.gfx.ArrangeMolecule;
import com.weldazo.android.mmdslib.gfx.ImageUtil;
import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.mol.MolUtil;
import com.weldazo.android.mmdslib.ui.AboutDialog;
import com.weldazo.android.mmdslib.ui.CatalogControl;
import com.weldazo.android.mmdslib.ui.CatalogDataSource;
import com.weldazo.android.mmdslib.ui.HomeCatalog;
import com.weldazo.android.mmdslib.ui.PopupMenu;
import com.weldazo.android.mmdslib.ui.WidgetUtil;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;

public class SolventsCatalog extends HomeCatalog implements CatalogControl.FilterResponder
{

/**
 * Passed to the about dialog as the app's description text.
 */
private final String APP_DESCR = "The Lab Solvents app provides a reference collection of common" +
	" solvents, represented by name and chemical structure. The solvents have associated physical properties and" +
	" safety, health and environmental ratings. They can be filtered by properties, searched by name, and" +
	" sorted by structural similarity.\n\nSafety, health and environmental ratings have been made available by the American Chemical Society Green" +
	" Chemistry Institute and the GlaxoSmithKline Solvent Selection Guide.\n\nThese properties are provided" +
	" for convenience. Remember that all solvents are dangerous if mishandled, and a mobile app is no substitute" +
	" for good judgment. For important decisions, be sure to consult a definitive source of safety information.";

private final String APP_SPONSOR = "Lab Solvents is brought to you by the Royal Society of Chemistry: Advancing the Chemical Sciences.";

/**
 * Indexes 0 to 10 match positions in CLASSCODES, and indexes 11 to 13 are the three rating
 * filters. All fourteen also index filterBitmaps, DESCRIPTION and filterState, so the order must
 * stay the same in all four.
 */
public static final int FILTER_AROMATIC = 0;
public static final int FILTER_HYDROCARBON = 1;
public static final int FILTER_ALCOHOL = 2;
public static final int FILTER_ETHER = 3;
public static final int FILTER_ESTER = 4;
public static final int FILTER_KETONE = 5;
public static final int FILTER_DIPOLAR = 6;
public static final int FILTER_HALOGEN = 7;
public static final int FILTER_ACID = 8;
public static final int FILTER_BASE = 9;
public static final int FILTER_NMR = 10;

public static final int FILTER_DANGER = 11;
public static final int FILTER_HEALTH = 12;
public static final int FILTER_ENVIRONMENT = 13;

public static final int COUNT_FILTERS = 14;

/**
 * Each entry is passed to the data source as a class name, and its position is also the index of
 * its filter and glyph.
 */
private static final String[] CLASSCODES = {"Aromatic", "Hydrocarbon",
						"Alcohol", "Ether", "Ester",
						"Ketone", "Dipolar aprotic",
						"Halogenated", "Acid", "Base", "NMR"
						};

private static final String[] DESCRIPTION = {
	"Filter for aromatic solvents", "Filter for hydrocarbons",
	"Filter for alcohols", "Filter for ethers", "Filter for esters",
	"Filter for ketones", "Filter for dipolar aprotic solvents",
	"Filter for halogens", "Filter for acidic solvents",
	"Filter for basic solvents", "Filter for isotope enriched NMR solvents",
	"Filter based on relative danger in laboratory use",
	"Filter based on relative impact on human health",
	"Filter based on detrimental environmental impact"
	};

private final int ITEMGLYPH_SZ = GfxUtil.scaleInt(24);
/**
 * Each glyph cell plus a half-cell gap from the structure, so a size of 24 reserves 36 pixels of
 * width.
 */
private final int ITEMGLYPH_WIDTH = ITEMGLYPH_SZ * 3/2;

private Bitmap[] filterBitmaps;
private SolventsData solvents;
private RenderPolicy policy;
private Paint nameFont;
/**
 * One state per filter index: -1 means no filter, 1 means include and 0 means exclude.
 */
private int[] filterState;

/**
 * The decoded bench image, loaded on the first draw, and a copy of it scaled to the current view
 * size, remade only when that size changes.
 */
private Bitmap background = null;
private Bitmap bgcache = null;

/*******************************************************************************/
public SolventsCatalog( Context context, AttributeSet attrs )
{
	super( context, attrs );			// call superclass to finish creating the view

	setBackgroundColor(0xffffffff);

	filterBitmaps = new Bitmap[]{
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_aromatic),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_hydrocarbon),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_alcohol),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_ether),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_ester),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_ketone),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_dipolar),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_halogen),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_acid),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_base),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_nmr),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_danger),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_health),
		BitmapFactory.decodeResource(getResources(), R.drawable.glyph_environ)
		};

	// Every filter starts at -1, so the first list shows all solvents.
	filterState = Vec.intArray(-1, COUNT_FILTERS);

	control.setBackgroundHue(0x40000000, 0x20404040);
	control.setActionGlyph(BitmapFactory.decodeResource(getResources(), R.drawable.glyph_action));
	control.setTitle("Lab Solvents");
	control.setFilterGlyphs(filterBitmaps);
	control.setFilterDivide(7);
	control.setFilterResponder(this);

	solvents = new SolventsData();
	// The same object goes into the inherited source field, so the filter calls made by
	// rebuildList change the data the base catalog lists.
	source = solvents;

	policy = RenderPolicy.defaultColourOnWhite();
	policy.pointScale = GfxUtil.scaleInt(25);
	nameFont = GfxUtil.makeFont(GfxUtil.scaleInt(16), 0x404040);
}

/*******************************************************************************/
public void changeFilter( int filterIdx, int state )
{
	// Setting the state a filter already has does nothing and skips the rebuild. Any filterIdx
	// outside 0 to 13 throws on this array access.
	if ( filterState[filterIdx] != state ) {
		// State 1 highlights the button with 0xff00, state 0 with 0xff0000, and -1 restores
		// 0xffffffff.
		int c = (state == 1) ? 0xff00 : ( state == 0 ) ? 0xff0000 : 0xffffffff;
		control.setFilterHighlight(filterIdx, c);
		filterState[filterIdx] = state;
		rebuildList();
	}
}

/*******************************************************************************/
public void rebuildList()
{
	// Clears the filters applied by the previous rebuild, so every filter is applied fresh from
	// filterState each time.
	solvents.reset();
	String[] classList = null;

	// Set class inclusion/exclusion
	for ( int n = 0 ; n < CLASSCODES.length ; ++n ) {
		// Exclusions are applied one class at a time, while included classes are gathered into one
		// list for a single call. For example, Alcohol=1, Ether=1 and Halogenated=0 give
		// excludeByClass("Halogenated") and then limitToClasses({"Alcohol","Ether"}).
		if ( filterState[n] == 0 )
			solvents.excludeByClass(CLASSCODES[n]);
		if ( filterState[n] > 0 )
			classList = Vec.append(classList, CLASSCODES[n]);
		}
	if ( Vec.length(classList) > 0 )
		solvents.limitToClasses(classList);

	// Set green inclusion/exclusion
	if ( filterState[FILTER_DANGER] >= 0 )
		solvents.filterByDanger( filterState[FILTER_DANGER] == 0 );
	// For each rating filter, state 1 passes false and state 0 passes true, so the choices "Safe"
	// and "Dangerous" map to opposite arguments.
	if ( filterState[FILTER_HEALTH] >= 0 )
		solvents.filterByHealth( filterState[FILTER_HEALTH] == 0 );
	if ( filterState[FILTER_ENVIRONMENT] >= 0 )
		solvents.filterByEnvironment( filterState[FILTER_ENVIRONMENT] == 0 );

	if ( Util.notBlank(control.getSearchText()) )
		solvents.filterByName(control.getSearchText());
	// A drawn search structure orders results by similarity to it. Without one, the natural order
	// is used.
	if ( MolUtil.notBlank(control.getSearchMolecule()) )
		solvents.sortBySimilarity(control.getSearchMolecule());
	else
		solvents.sortNatural();

	rebuildListSource();
}

/*******************************************************************************/
@Override
protected void measureCatalogItem( CatalogDataSource.CatalogItem citem, int[] wh )
{
	SolventsData.SolventItem item = (SolventsData.SolventItem) citem;

	// The estimated size is capped at 48% of the view width and at a scaled height of 180. For
	// example, a 600×150 structure in a 1000-pixel-wide view, with 180 as the cap, gets the scale
	// min(480/600, 180/150) = 0.8 and becomes 480×120.
	float[] molsz = ArrangeMolecule.guestimateSize(item.showMol, policy);
	float w = molsz[0], h = molsz[1];

	// force item size to be within limits
	float MAXW = getWidth() * 0.48f;
	float MAXH = GfxUtil.scaleInt(180);
	if ( w > MAXW || h > MAXH ) {
		float scale = Math.min(MAXW / w, MAXH / h);
		w *= scale;
		h *= scale;
	}

	// factor in size of items glyphs
	int nglyph = Vec.length(enumerateItemGlyphs(item));
	// With two glyphs and 24-pixel cells, 480×120 becomes 516 wide and max(120, 48) = 120 high.
	if ( nglyph > 0 )
		w += ITEMGLYPH_WIDTH;
	h = Math.max(h, ITEMGLYPH_SZ * nglyph);

	if ( Util.notBlank(item.name) ) {
		w = Math.max(w, nameFont.measureText(item.name));
		// ascent is negative, so subtracting it adds the text height below the structure. The name
		// can also widen the item.
		h += -nameFont.ascent();
	}

	wh[0] = Util.iceil(w);
	wh[1] = Util.iceil(h);
}

/*******************************************************************************/
@Override
protected void renderCatalogItem( Canvas canvas, CatalogDataSource.CatalogItem citem, Rect box )
{
	SolventsData.SolventItem item = (SolventsData.SolventItem) citem;
	float x1 = box.left, y1 = box.top, x2 = box.right, y2 = box.bottom;

	if ( Util.notBlank(item.name) ) {
		float tw = nameFont.measureText(item.name);
		// The name's baseline sits on the bottom of the box, centred but never starting left of
		// the box. Moving y2 up by the ascent keeps the structure above the text.
		canvas.drawText(item.name,
							Math.max(x1, Util.iround( 0.5f *(x1 + x2 - tw))), Util.iround(y2), nameFont );
		y2 += nameFont.ascent();
	}

	int[] glyphs = enumerateItemGlyphs(item);
	if ( Vec.length(glyphs) > 0 ) {
		// Glyphs stack downward from the top-right corner, each over a grey square, in the order
		// returned by enumerateItemGlyphs.
		int gx = Util.ifloor(x2 - ITEMGLYPH_SZ), gy = Util.ifloor(y1);
		Paint bgr = GfxUtil.makeFill(0x606060);
		for ( int n = 0 ; n < glyphs.length ; ++n ) {
			canvas.drawRect(gx, gy, gx + ITEMGLYPH_SZ, gy + ITEMGLYPH_SZ - 1, bgr);
			Bitmap bmp = filterBitmaps[glyphs[n]];
			canvas.drawBitmap(bmp, null, GfxUtil.makeRect(gx, gy, ITEMGLYPH_SZ, ITEMGLYPH_SZ), null);
			gy += ITEMGLYPH_SZ;
			}
		// Takes the glyph column and its gap out of the structure's drawing area.
		x2 -= ITEMGLYPH_WIDTH;
		}

	// The structure fills whatever remains of the box once the name and glyph column have been
	// removed.
	if ( item.mol != null )
		ImageUtil.drawMolecule(item.showMol, policy, null, canvas, new RectF(x1, y1, x2, y2) );
}

/*******************************************************************************/
private int[] enumerateItemGlyphs( SolventsData.SolventItem item )
{
	// Starts as null and grows through Vec.append, so an item with no class and no ratings returns
	// null. Callers check Vec.length before using the array.
	int[] glyphs = null;
	// The class position doubles as the glyph index, because class filters and their bitmaps share
	// indexes 0 to 10.
	int i = Vec.indexOf(item.solventClass, CLASSCODES);
	if ( i >= 0 )
		glyphs = Vec.append(glyphs, i);
	if ( item.greenDangerous )
		glyphs = Vec.append(glyphs, FILTER_DANGER);
	if ( item.greenHealth )
		glyphs = Vec.append(glyphs, FILTER_HEALTH);
	if ( item.greenEnviron )
		glyphs = Vec.append(glyphs, FILTER_ENVIRONMENT);
	return glyphs;
}

/*******************************************************************************/
@Override
protected void respondClickedItem( CatalogDataSource.CatalogItem citem )
{
	SolventsData.SolventItem item = (SolventsData.SolventItem) citem;
	// Clicking an item opens its detail dialog.
	new DetailSolvent(getContext(), item).show();
}

/*******************************************************************************/
private boolean hasAnyFilters()
{
	CatalogControl control = getControl();

	// True if any filter state is not -1, or if there is search text or a search structure.
	for ( int n = 0 ; n < SolventsCatalog.COUNT_FILTERS ; ++n )
		if ( filterState[n] != -1 )
			return true;
	if ( MolUtil.notBlank(control.getSearchMolecule()) || Util.notBlank(control.getSearchText()) )
		return true;
	return false;
}

/*******************************************************************************/
private void clearAllFilters()
{
	// Each changeFilter call that changes a state also rebuilds the list. The last rebuild still
	// runs after the search is cleared, even when no filter state changed.
	if ( hasAnyFilters() ) {
		for ( int n = 0 ; n < SolventsCatalog.COUNT_FILTERS ; ++n )
			changeFilter(n, -1);
		getControl().setSearchMolecule(null);
		getControl().setSearchText("");
		rebuildList();
		}
}

/*******************************************************************************/
@Override
public void respondActionMenu()
{
	// The popup is placed so that it avoids the action widget, whose position is measured relative
	// to this view.
	Rect avoid = WidgetUtil.relativePosition(getControl().getActionWidget(), this);
	final PopupMenu menu = new PopupMenu(getContext(), avoid);
	ArrayList<View> widgets = new ArrayList<View>();

	TextView txtTitle = new TextView(getContext());
	txtTitle.setText("Lab Solvents");
	txtTitle.setTextColor(0xff000000);
	txtTitle.setPadding(0, 0, 0, GfxUtil.scaleInt(10));
	widgets.add(txtTitle);

	Button btnAbout = new Button(getContext());
	btnAbout.setText("About");
	btnAbout.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick( View v ) {
			AboutDialog dlg = new AboutDialog(SolventsCatalog.this.getContext(), AboutDialog.APP_LABSOLVENTS, APP_DESCR);
			dlg.setSponsorship(null, "www.rsc.org", "http://www.rsc.org", R.drawable.rsc_logo);
			dlg.show();
			menu.dismiss();
			}
		});
	widgets.add(btnAbout);

	// Clear Filters appears only if a filter or search is active when the menu opens, not when
	// something is added later.
	if ( hasAnyFilters() ) {
		Button btnClear = new Button(getContext());
		btnClear.setText("Clear Filters");
		btnClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				clearAllFilters();
				menu.dismiss();
				}
			});
		widgets.add(btnClear);
		}

	menu.setWidgets(widgets.toArray(new View[widgets.size()]));
	menu.setMaxWidth(GfxUtil.scaleInt(150));
	menu.setUnderCol(0xffffffff);
	menu.setBackground(0xe0e0e0, 0xb0b0b0);
	menu.setBorderCol(0x404040);
	menu.show();
}

/*******************************************************************************/
// Implementation of CatalogControl.FilterResponder interface
@Override
public void respondActivatedFilter( final int filterIdx )
{
	// The rating filters get wording that fits their meaning, while class filters use Include and
	// Exclude. Every choice still maps to 1, 0 or -1.
	final String msgYes, msgNo, msgMaybe = "No filter";

	if ( filterIdx == FILTER_DANGER ) {
		msgYes = "Safe"; msgNo = "Dangerous";
		}
	else if ( filterIdx == FILTER_HEALTH ) {
		msgYes = "Harmless"; msgNo = "Hazardous";
		}
	else if ( filterIdx == FILTER_ENVIRONMENT ) {
		msgYes = "Benign"; msgNo = "Malignant";
		}		
	else {
		msgYes = "Include"; msgNo = "Exclude";
		}

	// Anchors the popup next to the filter button that was tapped.
	Rect avoid = WidgetUtil.relativePosition( getControl().getFilterWidget(filterIdx), this );
	final PopupMenu menu = new PopupMenu( getContext(), avoid );
	
	TextView txtTitle = new TextView(getContext());
	txtTitle.setText(DESCRIPTION[filterIdx]);
	txtTitle.setTextColor(0xff000000);
	txtTitle.setPadding(0, 0, 0, GfxUtil.scaleInt(10));
	
	Button btnYes = new Button(getContext()), btnNo = new Button(getContext());
	Button btnMaybe = new Button(getContext());
	
	btnYes.setText(msgYes);
	btnYes.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			// Each button sets its state and closes the popup. If the chosen state is already set,
			// changeFilter does nothing.
			changeFilter(filterIdx, 1);
			menu.dismiss();
			}
		});
	btnNo.setText(msgNo);
	btnNo.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			changeFilter(filterIdx, 0);
			menu.dismiss();
			}
		});
	btnMaybe.setText(msgMaybe);
	btnMaybe.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			changeFilter(filterIdx, -1);
			menu.dismiss();
			}
		});

	menu.setWidgets(new View[]{txtTitle, btnYes, btnNo, btnMaybe});
	menu.setMaxWidth(GfxUtil.scaleInt(150));
	menu.setUnderCol(0xffffffff);
	menu.setBackground(0xe0e0e0, 0xb0b0b0);
	menu.setBorderCol(0x404040);
	menu.show();
}

/*******************************************************************************/
@Override
public void respondTextChanged()
	{ rebuildList(); }

/*******************************************************************************/
@Override
public void respondStructureChanged()
	{ rebuildList(); }

/*******************************************************************************/
@Override
public void onDraw( Canvas canvas )
{
	super.onDraw(canvas);
	int w = getWidth(), h = getHeight();
	
	// The bench image is decoded once and kept for later draws.
	if ( background == null )
		background = BitmapFactory.decodeResource( getResources(), R.drawable.lab_bench );
	if ( bgcache == null || bgcache.getWidth() != w || bgcache.getHeight() != h ) {
		bgcache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas bgcanvas = new Canvas(bgcache);
		
		// scale the background to cover the whole view, centred
		int bw = background.getWidth(), bh = background.getHeight();
		float s1 = (float) w / bw, s2 = (float) h / bh;
		// Uses the larger factor so the image covers the whole view, cropping it evenly on both
		// sides. For example, a 1080×1920 view with a 1000×1000 image gives factors 1.08 and 1.92,
		// so the image is drawn at 1920×1920 with its left edge at x = -420.
		float scale = Math.max(s1, s2);
		bw = Util.iround(bw * scale);
		bh = Util.iround(bh * scale);
		
		bgcanvas.drawBitmap(background, null, GfxUtil.makeRect( (w-bw)/2, (h-bh)/2, bw, bh ), null);
		}
	canvas.drawBitmap(bgcache, 0, 0, null );
}

}
