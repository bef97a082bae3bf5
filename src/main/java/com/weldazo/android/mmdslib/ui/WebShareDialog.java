/*
 * Offers to upload one molecule or data sheet to the MolSyncComm host and then open the resulting
 * public share page. init builds a scrolling form with molecule details when present, the host, an
 * explanation, and Upload and View buttons. Upload sends the content through MolSyncComm with this
 * dialog as responder. molsyncResponse turns the returned identifier into a share link and enables
 * View, while molsyncFailed or a missing identifier re-enables Upload. View opens the link with an
 * ACTION_VIEW intent.
 */
package com.weldazo.android.mmdslib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.io.DataSheetWriter;
import com.weldazo.android.mmdslib.io.MolSyncComm;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class WebShareDialog extends Dialog implements MolSyncComm.Responder
{
	/**
	 * Constructor: uploading data sheet
	 * 
	 * @param cxt
	 * @param ds
	 */
	public WebShareDialog(Context cxt, DataSheet ds)
	{
		super(cxt);
		// Each constructor sets exactly one of ds or mol before init, which reads mol to decide
		// whether to show molecule details.
		this.ds = ds;
		init();
	}

	/**
	 * Constructor: uploading molecule
	 * 
	 * @param cxt
	 * @param mol
	 */
	public WebShareDialog(Context cxt, Molecule mol)
	{
		super(cxt);
		this.mol = mol;
		init();
	}
	private final String EXPLANATION = "Uploading your content will generate a publicly accessible URL which can be browsed, shared, tweeted, downloaded in multiple formats, or converted into graphics.";
	private MolSyncComm comm;
	private DataSheet ds;
	private Molecule mol;
	private Button btnUpload, btnView;

	private void init()
	{
		comm = new MolSyncComm();
		setTitle("Share on Web");
		getWindow().setBackgroundDrawable(
				new ColorDrawable(GfxUtil.argb(Theme.heavyTranslucent)));

		final ScrollView scroll = new ScrollView(getContext());
		setContentView(scroll);

		final LinearLayout list = new LinearLayout(getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(20, 0, 20, 20);
		scroll.addView(list);

		DetailBlock db = new DetailBlock(getContext());
		if (mol != null)
			db.appendMolecule(mol);
		list.addView(db);

		DetailBlock dbBtns = new DetailBlock(getContext(), db);

		dbBtns.appendText("Host:", comm.getHost());
		dbBtns.appendText(null, EXPLANATION);
		btnUpload = new Button(getContext());
		btnUpload.setText("Upload");
		btnUpload.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				actionUpload();
			}
		});
		btnView = new Button(getContext());
		btnView.setText("View");
		// View starts disabled and is enabled only once molsyncResponse has built linkURL.
		btnView.setEnabled(false);
		btnView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				actionView();
			}
		});
		dbBtns.appendWidgets(null, new View[] { btnUpload, btnView });

		list.addView(dbBtns);
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
	}
	private String linkURL = null;

	@Override
	public void molsyncResponse(MolSyncComm src, JSONObject json)
	{
		URL url_ = null;
		try
		{
			url_ = new URL(comm.getHost());
		}
		catch (MalformedURLException e)
		{
			/* not happening */
		}
		// Port -1 (none given) and port 80 are omitted; any other port is appended, so port 8080
		// adds ":8080" before "/share?".
		String port = (url_.getPort() < 0 || url_.getPort() == 80 ? ""
				: ":" + url_.getPort());
		linkURL = "http://" + url_.getHost() + port + "/share?";
		String moleculeID = json.optString("moleculeID", null);
		String datasheetID = json.optString("datasheetID", null);
		// A molecule identifier wins when both are present, and each adds a single query parameter
		// such as "mol=" followed by the identifier.
		if (moleculeID != null)
			linkURL += "mol=" + moleculeID;
		else if (datasheetID != null)
			linkURL += "ds=" + datasheetID;
		else
		{
			WidgetUtil.informMessage(getContext(),
					"Service did not return an identifier.");
			btnUpload.setEnabled(true);
			btnView.setEnabled(false);
			return;
		}
		// After success Upload stays off and View becomes the next step.
		btnUpload.setEnabled(false);
		btnView.setEnabled(true);
	}

	@Override
	public void molsyncFailed(MolSyncComm src, Exception e)
	{
		btnUpload.setEnabled(true);
		btnView.setEnabled(false);
		Util.errmsg("Connection error", e);
		WidgetUtil
				.informMessage(getContext(), "Connection error: " + e.getMessage());
	}

	private void actionUpload()
	{
		// Disabling first blocks repeated taps while a request is outstanding; molsyncFailed and
		// an empty response re-enable it.
		btnUpload.setEnabled(false);
		try
		{
			JSONObject arg = new JSONObject();
			if (mol != null)
			{
				arg.put("molNative", mol.toString());
				comm.execute("pile.uploadMolecule", arg, this);
			}
			if (ds != null)
			{
				// A fresh JSONObject, so the data sheet request carries only dataXML.
				arg = new JSONObject();
				arg.put("dataXML", DataSheetWriter.writeXMLString(ds));
				comm.execute("pile.uploadDataSheet", arg, this);
			}
		}
		catch (Exception ex)
		{
			// Serialisation or request-setup errors are only printed, and the buttons stay as they
			// are.
			ex.printStackTrace();
		}
	}

	private void actionView()
	{
		if (linkURL != null)
		{
			Uri uri = Uri.parse(linkURL);
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
}
