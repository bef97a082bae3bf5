/*
 * Builds template menus at two levels. Built from the activity alone, it lists each template and
 * user-template group in the main directory with a 2x2 preview icon, keyed by directory index, and
 * a tap pushes a second bank for that group. Built with a sheet, it shows one button per non-empty
 * template row, keyed by row index, and a tap fuses a clone of that molecule into the drawing
 * along with its abbreviation. The templates field tells hitButton() which level it is on.
 */
package com.weldazo.android.mmdslib.ui.sk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.gfx.ImageUtil;
import com.weldazo.android.mmdslib.gfx.RenderEffects;
import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;

public class TemplateBank extends ButtonBank {

	/**
	 * Null marks the group-level menu; only the second constructor sets it.
	 */
	private DataSheet templates = null;
	protected DrawActivity owner;
	
	public TemplateBank(DrawActivity owner) {
		super(owner,owner.getInteractive());
		this.owner = owner;
		
		// these are all the directory entries intended for the
		// general template menu (template and user template entries)
		
		for( int n = 0; n < Directory.main.numEntries(); n++ ) {
			int t = Directory.main.getType(n);
			if( t == Directory.TYPE_TEMPLATE || t == Directory.TYPE_USERTEMPLATE ) {
				// The directory index is the button ID, so hitButton() can fetch the same sheet.
				addButton(n,
					drawTemplateGroup(Directory.main.getDataSheet(n),iconSize),
					Directory.main.getTitle(n));
			}
		}
	}
	
	// a menu with one button for each template molecule in the given sheet

	public TemplateBank(DrawActivity owner,DataSheet templates) {
		super(owner,owner.getInteractive());
		this.owner = owner;
		this.templates = templates;

		// Missing Name or Abbrev columns come back negative and are skipped below.
		int molcol = templates.firstColOfType(1);
		int namecol = templates.findColByName("Name");
		int abbvcol = templates.findColByName("Abbrev");
		
		RenderPolicy policy = RenderPolicy.defaultBlackOnWhite();
		policy.pointScale = 12.0f * GfxUtil.PIXEL_DENSITY;
		RenderEffects effects = new RenderEffects();
		
		for( int n = 0; n < templates.numRows(); n++ ) {
			Molecule mol = templates.getMolecule(n,molcol);
			// Empty rows get no button, so IDs can skip numbers but each still equals its row
			// index.
			if( mol == null || mol.numAtoms() == 0 ) continue;
			String helpText,abbrev;
			abbrev = (abbvcol < 0) ? null : templates.getString(n,abbvcol);
			helpText = "Template";
			if( namecol >= 0 && templates.notNull(n,namecol) )
				helpText += ": " + templates.getString(n,namecol);
			if( Util.notBlank(abbrev) )
				helpText += " (" + pareDownAbbrev(abbrev) + ")";
			addButton(n,
				ImageUtil.createMoleculeImage(
					mol,policy,effects,iconSize,iconSize),
				helpText);
		}

	}
	
	public void hitButton(int cmdID) {
		if( templates == null ) {
			DataSheet dds = Directory.main.getDataSheet(cmdID);
			owner.getInteractive().pushCommandBank(
				new TemplateBank(owner,dds));
		} else {
			Molecule templ = templates.getMolecule(
				cmdID,templates.firstColOfType(1));
			int abbvcol = templates.findColByName("Abbrev");
			String abbrv = abbvcol < 0 ? null 
				: templates.getString(cmdID,abbvcol);
			FusionBank.fuseMolecule(owner,this,templ.clone(),abbrv);
		}
	}
	
	public static Bitmap drawTemplateGroup(DataSheet ds,int iconSize) {
		// Half the icon size per quadrant; an odd size loses a pixel, so 33 gives 16 and a
		// 32-pixel icon.
		int msz = iconSize >> 1;
		Bitmap icon = Bitmap.createBitmap(msz*2,msz*2,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		int molcol = ds.firstColOfType(1);
		
		RenderPolicy policy = RenderPolicy.defaultBlackOnWhite();
		policy.pointScale = 10.0f * GfxUtil.PIXEL_DENSITY;
		RenderEffects effects = new RenderEffects();
		
		for( int n = 0; n < 4 && n < ds.numRows(); n++ ) {
			Molecule mol = ds.getMolecule(n,molcol);
			if( mol == null || mol.numAtoms() == 0 ) continue;
			// Rows 0 to 3 fill the cells left to right, then top to bottom: 0 at (0,0), 1 at
			// (1,0), 2 at (0,1), 3 at (1,1); the +x and +y offsets shift later cells one pixel, so
			// with msz 16 the second column starts at 17.
			int x = n % 2, y = n >> 1;
			ImageUtil.drawMolecule(mol,policy,effects,canvas,
				GfxUtil.makeRectF(x*msz+x,y*msz+y,msz-1,msz-1));
		}
						
		return icon;
	}

	// Removes markup characters that don't need to be displayed as part
	// of the button's tooltip text.
	
	private String pareDownAbbrev(String abbrev) {
		StringBuffer chopped = new StringBuffer();
		for( int n = 0; n < abbrev.length(); n++ ) {
			char ch = abbrev.charAt(n);
			// A backslash keeps the next character, even a markup one, and drops itself, so
			// CH\|{3} becomes CH|3; a trailing backslash has no next character and is kept.
			if( ch == '\\' && n < abbrev.length() - 1 ) {
				n++; ch = abbrev.charAt(n);				
			} else if( ch == '|' || ch == '{' || ch == '}' )
				 continue;
			chopped.append(ch);
		}
		return chopped.toString();
	}
	
}
