/*
 * Builds a scrollable, title-less about dialog for one of four apps, showing its name, version,
 * description, link buttons, a button that restarts the sketcher tutorial, an optional sponsor
 * section and then the other three apps. The constructor picks the app and sets up the window and
 * an empty vertical list. The content is built only in onStart, so setSponsorship must be called
 * before the dialog is shown to take effect.
 */
package com.weldazo.android.mmdslib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.weldazo.android.mmdslib.MMDSLib;
import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.ui.sk.DrawActivity;
import com.weldazo.android.mmdslib.ui.sk.TutorialSketcher;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;

public class AboutDialog extends Dialog {
	/**
	 * Each constant is an index into the four parallel arrays below, so whichApp must be 0 to 3 or
	 * the lookups throw ArrayIndexOutOfBoundsException.
	 */
	public static final int APP_MOLPRIME = 0;
	public static final int APP_LABSOLVENTS = 1;
	public static final int APP_CHEMSPIDER = 2;
	public static final int APP_TBMOBILE = 3;

	/**
	 * The four arrays share one index per app and must stay the same length and order.
	 */
	private final String[] LIST_TITLES = new String[]{"MolPrime", "Lab Solvents", "ChemSpider Mobile", "TB Mobile"};
	private final int[] LIST_ICONS = new int[]{R.drawable.appicon_molprime, R.drawable.appicon_labsolvents, R.drawable.appicon_chemspider, R.drawable.appicon_tbmobile};
	private final String[] LIST_URLS = new String[]{"http://vendor.example/products.html#molprime", "http://vendor.example/products.html#labsolvents", "http://vendor.example/products.html#chemspider", "http://vendor.example/products.html#tbmobile"};
	private final String[] LIST_DESCR = new String[]{"A simple interface for drawing and sharing chemical structures.", "A directory of common solvents, with physical properties and health, safety and environmental ratings.", "Search the ChemSpider database by text or structure. Free access to more than 28 million compounds, provided by the Royal Society of Chemistry.", "Peruse a collection of structures known to have activity against tuberculosis."};

	private int whichApp;
	private String descr;
	/**
	 * These stay null or 0 until setSponsorship is called; buildDetails treats that as no sponsor.
	 */
	private String sponsorText = null;
	private String sponsorLink = null;
	private String sponsorURL = null;
	private int sponsorResIcon = 0;
	/**
	 * The vertical container inside the scroll view that holds every row the dialog shows.
	 */
	private LinearLayout mainList;

	/**
	 * Display a dialog with the app's icon, version, credit and sponsor information.
	 *
	 * @param context
	 * @param whichApp either APP_MOLPRIME, APP_LABSOLVENTS, APP_CHEMSPIDER, or APP_TBMOBILE
	 * @param descr short description of the app, or null to use default
	 */
	public AboutDialog(Context context,int whichApp, String descr){
		super(context);
		this.whichApp = whichApp;
		// A null description falls back to the default text at the same index.
		this.descr = descr==null?LIST_DESCR[whichApp]:descr;

		// no titlebar, transparency is super-heavy :)
		getWindow().setBackgroundDrawable(new ColorDrawable( GfxUtil.argb(Theme.heavyTranslucent) ) );
		// Android requires window features to be requested before setContentView, so this call has
		// to stay ahead of the next lines.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ScrollView scroll = new ScrollView(context);
		setContentView(scroll);

		mainList = new LinearLayout(context);
		mainList.setOrientation(LinearLayout.VERTICAL);
		// Side and bottom padding are raw pixels, while the spacers in buildDetails go through
		// GfxUtil.scaleInt.
		mainList.setPadding(20, 0, 20, 20);
		scroll.addView(mainList);
	}

	/**
	 * Display a sponsor name, URL and/or logo.  Wide logos are scaled down to fit.
	 *
	 * @param text name/description of sponsor (or null if missing)
	 * @param link sponsor link text (currently not displayed)
	 * @param url url of sponsor
	 * @param resIcon logo of sponsor (or 0 for none)
	 */
	public void setSponsorship(String text,String link,String url,int resIcon){
		sponsorText = text;
		sponsorLink = link;
		sponsorURL = url;
		sponsorResIcon = resIcon;
	}

	@Override
	protected void onStart() {
		// Runs each time the dialog is started, so mainList is emptied before it is built again.
		mainList.removeAllViews();
		buildDetails(mainList);
	}

	protected void onLayout(boolean changed,int left,int top,int right,int bottom){}

	/**
	 * Fills the list with two DetailBlocks: the first for the current app and its sponsor, the
	 * second for every other app.
	 */
	private void buildDetails(LinearLayout list){
		DetailBlock blk = new DetailBlock(getContext());
		
		// main product
		blk.appendHeading(LIST_TITLES[whichApp]);
		blk.appendText("Version:", MMDSLib.currentVersion());
		blk.appendText("Copyright:", "2012-2013 Example Labs Ltd.\nAll rights reserved.");
		blk.appendSpace(GfxUtil.scaleInt(10));
		blk.appendBullet(BitmapFactory.decodeResource(getContext().getResources(), LIST_ICONS[whichApp]), descr);
		blk.appendSpace(GfxUtil.scaleInt(10));
		// A null display label makes the button show the URL itself.
		Button btnMMI = createURL("http://vendor.example", null);
		
		// button to restart tutorial
		Button btnTutorial = new Button(getContext());
		btnTutorial.setText("Sketcher Tutorial");
		btnTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tutorial-finished flag is cleared and committed synchronously before
				// DrawActivity starts, so the saved setting already reads false when the activity
				// launches.
				SharedPreferences.Editor editor = MMDSLib.settings.edit();
				editor.putBoolean(MMDSLib.SETTING_FINISHED_TUTORIAL, false);
				editor.commit();

				Intent launch = new Intent(getContext(), DrawActivity.class);
				// The sketcher is named by its class name string, not passed as an object.
				launch.putExtra(DrawActivity.PARAM_SKETCHER, TutorialSketcher.class.getName());
				getContext().startActivity(launch);
			}
		});
		
		blk.appendWidgets(null, new View[]{btnMMI,btnTutorial}, 0);
		
		// sponsor
		if (Util.notBlank(sponsorText) || Util.notBlank(sponsorURL) || sponsorResIcon != 0 ){
			blk.appendHeading("Sponsor");
			
			// scale down, if necessary
			Bitmap bmp = sponsorResIcon==0?null:BitmapFactory.decodeResource(getContext().getResources(), sponsorResIcon);
			// Logos wider than bw are scaled to that width with the aspect ratio kept: with bw =
			// 350, a 700x200 logo gives bh = 200*350/700 = 100. Multiplying before dividing avoids
			// losing precision to integer division.
			int bw = GfxUtil.scaleInt(350), bh;
			if (bmp != null && bmp.getWidth() > bw){
				bh = bmp.getHeight()*bw/bmp.getWidth();
				bmp = Bitmap.createScaledBitmap(bmp, bw, bh, true);
			}
			
			// Text with a logo becomes a bullet, text alone a plain line, and a logo alone an
			// ImageView.
			if (Util.notBlank(sponsorText) && bmp!=null)
				blk.appendBullet(bmp, sponsorText);
			else if (Util.notBlank(sponsorText))
					blk.appendText(sponsorText, null);
			else if (bmp!=null){
				ImageView imgv = new ImageView(getContext());
				imgv.setImageBitmap(bmp);

				blk.appendWidget(null, imgv, 0);
			}
			
			// The sponsor URL button is added whether or not text or a logo was shown.
			if (Util.notBlank(sponsorURL)){
				blk.appendSpace(GfxUtil.scaleInt(10));
				Button btnRSC = createURL(sponsorURL, null);
				blk.appendWidget(null, btnRSC, 0);
			}
		}
		list.addView(blk);
		
		// extra products
		blk = new DetailBlock(getContext(),blk);
		// Lists every app except the current one, with a titled product-page button for each.
		for (int n=0; n<LIST_ICONS.length; n++)
			if (n != whichApp){
				blk.appendHeading(LIST_TITLES[n]);
				blk.appendBullet(BitmapFactory.decodeResource(getContext().getResources(), LIST_ICONS[n]), LIST_DESCR[n]);
				blk.appendWidget(null, createURL(LIST_URLS[n],LIST_TITLES[n]+" product page"), 1);
			}
		
		list.addView(blk);
	}
	
	/**
	 * Returns a button that opens url with an ACTION_VIEW intent. startActivity throws
	 * ActivityNotFoundException if no app can handle the URI.
	 */
	private Button createURL(String url,String display){
		Button btnLink = new Button(getContext());
		btnLink.setText(display==null?url:display);
		btnLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse(url);
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		return btnLink;
	}

}
