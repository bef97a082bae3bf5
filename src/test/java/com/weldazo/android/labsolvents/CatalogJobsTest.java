/*
 * Drives LabSolventsActivity under Robolectric the way a user would, and checks what the solvent
 * catalog shows after each action: text search, class and hazard filter popups, the detail dialog,
 * the action menu, the structure sketcher round trip, key handling and layout. Each test starts
 * from a freshly built activity whose static main references are cleared first, and the unfiltered
 * name list taken at setup is the yardstick for most filter results. Helpers read the catalog's
 * data source by reflection, walk view trees to find tiles and dialog buttons, and draw views into
 * bitmaps or recorded canvases so colours, text and rectangles can be checked.
 */
package com.weldazo.android.labsolvents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldazo.android.mmdslib.MMDSLib;
import com.weldazo.android.mmdslib.ds.DataSheetHolder;
import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.ui.AboutDialog;
import com.weldazo.android.mmdslib.ui.CatalogControl;
import com.weldazo.android.mmdslib.ui.CatalogDataSource.CatalogItem;
import com.weldazo.android.mmdslib.ui.DetailBlock;
import com.weldazo.android.mmdslib.ui.HomeCatalog;
import com.weldazo.android.mmdslib.ui.PopupMenu;
import com.weldazo.android.mmdslib.ui.sk.DrawActivity;
import com.weldazo.android.mmdslib.ui.sk.TutorialSketcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The catalog jobs as a user reaches them in LabSolventsActivity: search, filters, detail, menus, sketcher, keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogJobsTest {

	/**
	 * Entry i must equal the solventClass of every item that glyph i's Include choice leaves, so
	 * this order has to follow filter indices 0 to 10.
	 */
	private static final String[] CLASSES = { "Aromatic", "Hydrocarbon", "Alcohol", "Ether", "Ester", "Ketone",
		"Dipolar aprotic", "Halogenated", "Acid", "Base", "NMR" };

	private ActivityController<LabSolventsActivity> controller;
	private LabSolventsActivity activity;
	private SolventsCatalog catalog;
	private CatalogControl control;
	/**
	 * Names in natural order with no filter set; later checks against it rely on clearing a filter
	 * restoring both the set and the order.
	 */
	private List<String> all;

	@Before
	public void start() {
		// These statics outlive a single test in the same JVM, so clearing them keeps an earlier
		// test's directory or activity from leaking into this one.
		LabSolventsDirectory.main = null;
		Directory.main = null;
		LabSolventsActivity.main = null;
		// Discards any structure an earlier test left for the sketcher to hand back, so it cannot
		// reach this catalog when setup resumes it.
		DrawActivity.pullResidualMolecule();
		// setup() runs create, start and resume, so the catalog is laid out and filled before any
		// test touches it.
		controller = Robolectric.buildActivity(LabSolventsActivity.class).setup();
		activity = controller.get();
		catalog = (SolventsCatalog)activity.findViewById(R.id.labSolventsCatalog);
		control = catalog.getControl();
		all = names(shown(catalog));
	}

	// ---- what the catalog shows ----

	/** The items behind the tiles, in tile order; checks that there is one tile for each. */
	static List<SolventsData.SolventItem> shown(SolventsCatalog catalog) {
		// Idling lets posted work finish first, so the data source and the tiles are read in the
		// same settled state.
		shadowOf(Looper.getMainLooper()).idle();
		SolventsData data;
		try {
			// The source field is not public, so reflection is the only way in; the cast needs the
			// catalog to be fed by SolventsData.
			Field f = HomeCatalog.class.getDeclaredField("source");
			f.setAccessible(true);
			data = (SolventsData)f.get(catalog);
		} catch (ReflectiveOperationException ex) { throw new AssertionError(ex); }
		List<SolventsData.SolventItem> list = new ArrayList<SolventsData.SolventItem>();
		for (int n = 0; n < data.numItems(); n++) list.add(data.getSolvent(n));
		// One Button per item; a count mismatch fails here, inside whichever test called this.
		assertEquals("tiles", list.size(), tiles(catalog).size());
		return list;
	}

	static List<Button> tiles(View root) {
		return views(root, Button.class);
	}

	static List<String> names(List<SolventsData.SolventItem> items) {
		List<String> names = new ArrayList<String>();
		for (SolventsData.SolventItem item : items) names.add(item.name);
		return names;
	}

	/**
	 * Depth-first, root before children and children in index order, so results come in layout
	 * order; this is what lets tile n match item n.
	 */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int n = 0; n < ((ViewGroup)root).getChildCount(); n++) found.addAll(views(((ViewGroup)root).getChildAt(n), type));
		return found;
	}

	private Dialog latestDialog() {
		// Idled first so a dialog shown from posted work is registered; if nothing new appeared,
		// the previously shown dialog comes back.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static Button button(Dialog dlg, String label) {
		// Exact label match over the dialog's whole decor view; null when absent, and the first in
		// tree order when labels repeat.
		for (Button b : views(dlg.getWindow().getDecorView(), Button.class))
			if (b.getText().toString().equals(label)) return b;
		return null;
	}

	private static List<String> buttonLabels(Dialog dlg) {
		List<String> labels = new ArrayList<String>();
		// Labels in tree order, so list comparisons also check the order of the buttons.
		for (Button b : views(dlg.getWindow().getDecorView(), Button.class)) labels.add(b.getText().toString());
		return labels;
	}

	/** Taps a filter glyph and picks a choice from its popup. */
	private void pick(int filter, String label) {
		control.getFilterWidget(filter).performClick();
		Dialog popup = latestDialog();
		assertTrue(popup instanceof PopupMenu);
		assertNotNull(label, button(popup, label));
		button(popup, label).performClick();
		// A choice must also close its popup.
		assertFalse(popup.isShowing());
	}

	/** Colour of a glyph as drawn, near its corner, where the include/exclude highlight shows (0xRRGGBB). */
	private static int corner(View glyph) {
		// The bitmap takes the glyph's laid-out size, so the glyph must already be laid out:
		// createBitmap rejects a zero width or height.
		Bitmap bmp = Bitmap.createBitmap(glyph.getWidth(), glyph.getHeight(), Bitmap.Config.ARGB_8888);
		glyph.draw(new Canvas(bmp));
		// Masking drops the alpha byte, so a fully green pixel reads 0x00FF00 whatever its
		// opacity.
		return bmp.getPixel(2, 2) & 0xFFFFFF;
	}

	/** Text drawn by a view (legacy graphics records it). */
	private static String drawnText(View view) {
		// Math.max(1, ...) lets an unmeasured view be drawn without createBitmap rejecting a zero
		// size.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas sc = shadowOf(canvas);
		StringBuilder sb = new StringBuilder();
		// Each string is followed by '|', so tests can look for "Label:|value|" and know label and
		// value were separate draw calls.
		for (int n = 0; n < sc.getTextHistoryCount(); n++) sb.append(sc.getDrawnTextEvent(n).text).append('|');
		return sb.toString();
	}

	private void search(String text) {
		// The first EditText under the control is the search box; the search editor action is what
		// the test relies on to run the query.
		EditText edit = views(control, EditText.class).get(0);
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The sketcher closing with a structure: its residual molecule, pulled when the catalog resumes. */
	private void sketcherReturns(Molecule mol) throws Exception {
		// Sets the sketcher's private static result directly, as a finished sketch would leave it.
		Field f = DrawActivity.class.getDeclaredField("residualMolecule");
		f.setAccessible(true);
		f.set(null, mol);
		// The pause makes the following resume a valid lifecycle step for the controller.
		controller.pause().resume();
	}

	/** Gives a solvent ratings in the catalog's sheet (test input: the packaged sheet has no ACS scores), then rebuilds the list. */
	private void rate(String name, Object... ratings) {
		// Directory.main exists only once setup has built the activity; the scratch sheet is cast
		// so its cells can be written.
		DataSheetHolder ds = (DataSheetHolder)Directory.main.getScratchSheet();
		int r = 0;
		while (!ds.getString(r, ds.findColByName("Name")).equals(name)) r++;
		// Arguments alternate column name and Integer value: ("ACS_Safety", 5, "ACS_Health", 3)
		// writes two cells of the row.
		for (int n = 0; n < ratings.length; n += 2) ds.setInteger(r, ds.findColByName((String)ratings[n]), (Integer)ratings[n + 1]);
		// Rebuilt so the items read the new cell values.
		catalog.rebuildList();
	}

	private Molecule moleculeOf(String name) {
		// Only the items shown right now are searched, so the name must not be filtered out at the
		// time of the call.
		for (SolventsData.SolventItem item : shown(catalog)) if (item.name.equals(name)) return item.mol;
		throw new AssertionError(name);
	}

	// ---- the jobs ----

	@Test
	public void textSearchMatchesNamePartOrWholeCasOrChemSpiderId() {
		search("ETH");
		List<String> got = names(shown(catalog));
		List<String> expect = new ArrayList<String>();
		// Lower-casing makes the expected match case-insensitive, and building it from all also
		// checks that search keeps natural order.
		for (String name : all) if (name.toLowerCase().contains("eth")) expect.add(name);
		// Guards against a trivial pass where the search matches almost nothing.
		assertTrue(expect.size() > 3);
		assertEquals(expect, got);

		search("64-17-5");
		assertEquals(Arrays.asList("Ethanol"), names(shown(catalog)));
		// A digit string that no solvent name contains, so only the database ID can make Ethanol
		// match.
		search("682");
		assertEquals(Arrays.asList("Ethanol"), names(shown(catalog)));
		// Empty text restores the whole list in its natural order.
		search("");
		assertEquals(all, names(shown(catalog)));
	}

	@Test
	public void classGlyphsIncludeExcludeOrClearTheirClass() {
		// Each glyph goes through all three states and back to unfiltered, so the next class
		// starts from the full list.
		for (int i = 0; i < CLASSES.length; i++) {
			View glyph = control.getFilterWidget(i);
			// Corner colour before any filter, compared again once the filter is cleared.
			int plain = corner(glyph);

			pick(i, "Include");
			List<SolventsData.SolventItem> in = shown(catalog);
			assertFalse(CLASSES[i], in.isEmpty());
			for (SolventsData.SolventItem item : in) assertEquals(CLASSES[i], item.solventClass);
			assertEquals(CLASSES[i] + " green", 0x00FF00, corner(glyph));

			pick(i, "Exclude");
			List<SolventsData.SolventItem> out = shown(catalog);
			for (SolventsData.SolventItem item : out) assertNotEquals(CLASSES[i], item.solventClass);
			// Together with the two per-item checks, this proves Include and Exclude split the
			// list with no item in both or neither.
			assertEquals(all.size(), in.size() + out.size());
			assertEquals(CLASSES[i] + " red", 0xFF0000, corner(glyph));

			pick(i, "No filter");
			assertEquals(all, names(shown(catalog)));
			assertEquals(plain, corner(glyph));
		}
	}

	@Test
	public void hazardGlyphsSplitTheListByTheirFlag() {
		// In each pair the first choice keeps unflagged solvents and the second keeps flagged
		// ones.
		String[][] choices = { { "Safe", "Dangerous" }, { "Harmless", "Hazardous" }, { "Benign", "Malignant" } };
		// flagged by the shipped GSK scores
		List<List<String>> flagged = Arrays.asList(
			Arrays.asList("Benzene", "Pentane", "Hexane", "Heptane", "Cyclohexane", "Diethyl ether", "tert-Butyl methyl ether", "Nitromethane"),
			Arrays.asList("Benzene", "1,4-Dioxane", "N,N-Dimethylformamide", "N-Methyl-2-pyrrolidone", "Chloroform", "Carbon tetrachloride", "Triethylamine"),
			Arrays.asList("p-Xylene", "Diethyl ether", "Tetrahydrofuran", "1,4-Dioxane", "Acetone", "Acetonitrile", "Dichloromethane",
				"Carbon tetrachloride", "Triethylamine", "Nitromethane"));
		// The three hazard filters sit at consecutive indices from FILTER_DANGER; k picks both the
		// label pair and, through flag(), the field tested.
		for (int k = 0; k < 3; k++) {
			int filter = SolventsCatalog.FILTER_DANGER + k;
			pick(filter, choices[k][0]);
			List<SolventsData.SolventItem> yes = shown(catalog);
			for (SolventsData.SolventItem item : yes) assertFalse(choices[k][0] + " " + item.name, flag(item, k));
			pick(filter, choices[k][1]);
			List<SolventsData.SolventItem> no = shown(catalog);
			for (SolventsData.SolventItem item : no) assertTrue(choices[k][1] + " " + item.name, flag(item, k));
			assertTrue(names(yes).contains("Water"));
			// Compared as sets, since the expected lists are not written in catalog order.
			assertEquals(new HashSet<String>(flagged.get(k)), new HashSet<String>(names(no)));
			assertEquals(all.size(), yes.size() + no.size());
			pick(filter, "No filter");
			assertEquals(all, names(shown(catalog)));
		}
	}

	private static boolean flag(SolventsData.SolventItem item, int k) {
		// k of 0, 1 and 2 map to the same order as choices: danger, health, environment.
		return k == 0 ? item.greenDangerous : k == 1 ? item.greenHealth : item.greenEnviron;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void tappingATileShowsTheSolventsDetails() {
		// Rated before the item is read, so the shown item carries the new values.
		rate("Ethanol", "ACS_Safety", 5, "ACS_Health", 3); // the shipped sheet has no ACS scores
		// With no filter set, natural order is tile order, so this index picks Ethanol's tile.
		int index = all.indexOf("Ethanol");
		SolventsData.SolventItem item = shown(catalog).get(index);
		tiles(catalog).get(index).performClick();
		Dialog dlg = latestDialog();
		assertTrue(dlg instanceof DetailSolvent);
		assertEquals("Ethanol", shadowOf(dlg).getTitle().toString());

		List<DetailBlock> blocks = views(dlg.getWindow().getDecorView(), DetailBlock.class);
		String main = drawnText(blocks.get(0));
		// "Formula:|" and "ChemSpider:|" check only the label, and "Weight:|46.0" only a prefix,
		// leaving the rest of those values free.
		for (String part : new String[]{ "Class:|Alcohol|", "Melting:|-114 \u00B0C|", "Boiling:|78 \u00B0C|",
				"Density:|0.789 g/mL|", "Formula:|", "Weight:|46.0", "CASRN:|64-17-5|", "ChemSpider:|" })
			assertTrue(part + " in " + main, main.contains(part));
		Canvas canvas = new Canvas(Bitmap.createBitmap(blocks.get(0).getWidth(), blocks.get(0).getHeight(), Bitmap.Config.ARGB_8888));
		blocks.get(0).draw(canvas);
		// At least one line drawn per bond shows the structure is drawn inside the main block.
		assertTrue("bonds drawn", shadowOf(canvas).getLinePaintHistoryCount() >= item.mol.numBonds());

		// the ChemSpider link opens the browser on the solvent's page
		TextView link = null;
		// The link is found by its exact text; if none matches it stays null and the next line
		// fails.
		for (TextView tv : views(blocks.get(0), TextView.class)) if (tv.getText().toString().equals("ID# 682")) link = tv;
		URLSpan[] spans = ((Spanned)link.getText()).getSpans(0, link.length(), URLSpan.class);
		spans[0].onClick(link);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.chemspider.com/Chemical-Structure.682.html", browse.getDataString());

		// rating bars: one a rating the solvent has, in a block of its own; GSK's shipped scores, inverted
		assertEquals(3, blocks.size());
		assertTrue(drawnText(blocks.get(1)).startsWith("ACS Green Chemistry Institute|Safety:|Health:|"));
		assertEquals(2, blocks.get(1).getChildCount());
		// The first light of the rated block shows bar 5, matching the value 5 written for safety.
		assertEquals(5, tallestBar(blocks.get(1).getChildAt(0)));
		assertTrue(drawnText(blocks.get(2)).startsWith("GSK Solvent Selection Guide|Waste:|Environment:|Health:|"));
		int[] gsk = { 4, 7, 9, 6, 10, 9 };
		assertEquals(gsk.length, blocks.get(2).getChildCount());
		// Bars show 11 minus the shipped score: 4 lights bar 7 and 10 lights bar 1.
		for (int n = 0; n < gsk.length; n++) assertEquals(11 - gsk[n], tallestBar(blocks.get(2).getChildAt(n)));

		// an NMR solvent has no scores: no rating blocks
		dlg.dismiss();
		// Index taken from all, since no filter is set and natural order is tile order.
		tiles(catalog).get(all.indexOf("Chloroform-d")).performClick();
		assertEquals(1, views(latestDialog().getWindow().getDecorView(), DetailBlock.class).size());
	}

	/** 1-based position of the full-height bar of a traffic light. */
	private static int tallestBar(View lights) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(lights.getWidth(), lights.getHeight(), Bitmap.Config.ARGB_8888));
		lights.draw(canvas);
		ShadowCanvas sc = shadowOf(canvas);
		// Each traffic light draws exactly ten rectangles.
		assertEquals(10, sc.getRectPaintHistoryCount());
		int best = 0;
		// The full bar reaches highest, which is the smallest top since y grows downward; strict <
		// keeps the first on ties, e.g. tops {9,9,0,...} give best 2 and return 3.
		for (int n = 1; n < 10; n++) if (sc.getDrawnRect(n).top < sc.getDrawnRect(best).top) best = n;
		return best + 1;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void actionMenuOffersAboutAndOnceFilteredClearFilters() throws Exception {
		control.getActionWidget().performClick();
		Dialog menu = latestDialog();
		assertTrue(menu instanceof PopupMenu);
		// With no filter set the menu holds About alone.
		assertEquals(Arrays.asList("About"), buttonLabels(menu));

		// About: heading, version, sponsor and its links
		button(menu, "About").performClick();
		assertFalse(menu.isShowing());
		Dialog about = latestDialog();
		assertTrue(about instanceof AboutDialog);
		String text = drawnText(views(about.getWindow().getDecorView(), DetailBlock.class).get(0));
		for (String part : new String[]{ "Lab Solvents|", "Version:|1.0|", "Sponsor|" }) assertTrue(part + " in " + text, text.contains(part));
		assertEquals(Arrays.asList("http://vendor.example", "Sketcher Tutorial", "http://www.rsc.org", "MolPrime product page",
			"ChemSpider Mobile product page", "TB Mobile product page"), buttonLabels(about));
		button(about, "http://www.rsc.org").performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.rsc.org", web.getDataString());
		// Set to true first so the next check shows the tutorial button writes it back to false.
		MMDSLib.settings.edit().putBoolean("finishedTutorial", true).commit();
		button(about, "Sketcher Tutorial").performClick();
		Intent tutorial = shadowOf(activity).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), tutorial.getComponent().getClassName());
		assertEquals(TutorialSketcher.class.getName(), tutorial.getStringExtra("sketcher"));
		// The default true means a false read can only come from a stored false, not a missing
		// key.
		assertFalse(MMDSLib.settings.getBoolean("finishedTutorial", true));
		about.dismiss();

		// filtered by class, text and structure: Clear Filters brings back the whole list
		pick(SolventsCatalog.FILTER_DANGER, "Safe");
		pick(SolventsCatalog.FILTER_ALCOHOL, "Include");
		search("o");
		// Four kinds of filter are now active at once: hazard, class, text and structure.
		sketcherReturns(moleculeOf("Ethanol"));
		assertNotEquals(all, names(shown(catalog)));
		control.getActionWidget().performClick();
		menu = latestDialog();
		assertEquals(Arrays.asList("About", "Clear Filters"), buttonLabels(menu));
		button(menu, "Clear Filters").performClick();
		assertEquals(all, names(shown(catalog)));
		assertEquals("", control.getSearchText());
		// Clear Filters also empties the search text and drops the structure.
		assertNull(control.getSearchMolecule());
	}

	@Test
	public void structureBoxSketchesAndOrdersBySimilarity() throws Exception {
		ImageButton box = (ImageButton)control.getSearchWidget();
		// The placeholder bitmap is kept to show later that the box image changed.
		Bitmap placeholder = ((BitmapDrawable)box.getDrawable()).getBitmap();

		// first tap: the tutorial question; Skip Tutorial goes to the sketcher and is remembered
		box.performClick();
		// Read without idling, as the question is expected straight after the tap.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tutorial", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", ask.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Skip Tutorial", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sketch = shadowOf(activity).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), sketch.getComponent().getClassName());
		// The sketch starts with diridx -1 and an empty structure.
		assertEquals(-1, sketch.getIntExtra("diridx", 0));
		assertEquals(0, Molecule.fromString(sketch.getStringExtra("molecule")).numAtoms());

		// the sketcher closes with toluene: the box shows it and the nearest structures come first
		Molecule toluene = moleculeOf("Toluene");
		sketcherReturns(toluene);
		assertEquals(toluene, control.getSearchMolecule());
		assertFalse(placeholder.sameAs(((BitmapDrawable)box.getDrawable()).getBitmap()));
		List<String> order = names(shown(catalog));
		assertEquals(all.size(), order.size());
		// The query structure ranks first, then the nearest matches.
		assertEquals(Arrays.asList("Toluene", "Benzene", "p-Xylene"), order.subList(0, 3));

		// a second tap edits the current structure, without the question
		int dialogs = ShadowDialog.getShownDialogs().size();
		box.performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		sketch = shadowOf(activity).getNextStartedActivity();
		assertEquals(toluene.numAtoms(), Molecule.fromString(sketch.getStringExtra("molecule")).numAtoms());

		// the sketcher returns an empty structure: the full list in natural order again
		sketcherReturns(new Molecule());
		assertNull(control.getSearchMolecule());
		assertEquals(all, names(shown(catalog)));
	}

	@Test
	public void backClosesTheAppMenuOpensTheActionMenuOtherKeysGoToTheSystem() {
		// The menu key, sent through dispatchKeyEvent, opens the same action menu as the action
		// widget.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Dialog menu = latestDialog();
		assertTrue(menu instanceof PopupMenu);
		assertNotNull(button(menu, "About"));
		menu.dismiss();
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// false from onKeyDown means the key is left to the system, and the activity stays open.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oneTilePerRowCatalogUnderAToolbar() {
		SolventsCatalog wide = new SolventsCatalog(activity, null) {
			{ maxCount = 1; }
			@Override protected void measureCatalogItem(CatalogItem item, int[] wh) {
				// Every item asks for 5000 pixels of width, more than the view has.
				wh[0] = 5000; wh[1] = 100; // wider than the view
			}
		};
		LinearLayout page = new LinearLayout(activity);
		page.setOrientation(LinearLayout.VERTICAL);
		// A 50-pixel bar on top; the catalog's zero height with weight 1 gives it all the
		// remaining space.
		page.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
		page.addView(wide, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		activity.setContentView(page);
		assertEquals(all.size(), shown(wide).size());
		assertEquals(50, wide.getTop());
		// The first two children are expected at the catalog's origin and at its full width,
		// despite the oversized measure.
		for (int n = 0; n < 2; n++) {
			View child = wide.getChildAt(n);
			assertEquals(0, child.getLeft());
			assertEquals(0, child.getTop());
			assertEquals(wide.getWidth(), child.getWidth());
		}
		// The first child fills the catalog's full height.
		assertEquals(wide.getHeight(), wide.getChildAt(0).getHeight());
	}

	@Test
	public void detailBlockLinesStayInsideTheBlock() {
		// a titled widget pushed right ends at the block's inner edge
		DetailBlock blk = new DetailBlock(activity);
		blk.appendText("Boiling:", "78 \u00B0C");
		TextView widget = new TextView(activity);
		widget.setText("OK");
		// A trailing 1 places the widget against the right, so its edge should sit just inside the
		// 400-pixel block.
		blk.appendWidget("Rating:", widget, 1);
		blk.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		blk.layout(0, 0, 400, blk.getMeasuredHeight());
		assertTrue(widget.getRight() + " in 400", widget.getRight() < 400 && widget.getRight() > 380);

		// bullet text: one line at the block's own width, wrapped and taller where the bullet leaves too little room
		blk = new DetailBlock(activity);
		Bitmap bullet = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
		blk.appendBullet(bullet, "Volatile and flammable");
		int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// 2000 pixels is wide enough for one line, giving the reference height.
		blk.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), any);
		int oneLine = blk.getMeasuredHeight();
		// Unspecified width reports the natural width, and an equal height shows the text still
		// fits on one line there.
		blk.measure(any, any);
		int w = blk.getMeasuredWidth();
		assertEquals(oneLine, blk.getMeasuredHeight());
		// 40 pixels under the natural width forces a wrap, so the block must grow taller.
		blk.measure(View.MeasureSpec.makeMeasureSpec(w - 40, View.MeasureSpec.EXACTLY), any);
		assertTrue(blk.getMeasuredHeight() + " vs " + oneLine, blk.getMeasuredHeight() > oneLine);
	}
}
