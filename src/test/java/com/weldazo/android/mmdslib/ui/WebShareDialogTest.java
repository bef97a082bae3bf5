/*
 * Starts a local MolSync stub server before each test and points `MolSyncComm.DEFAULT_HOST` at it,
 * then restores the host and stops the server afterwards. The test shares a molecule and then a
 * one-row sheet through `WebShareDialog`. Each time it presses Upload, waits until View is
 * enabled, presses View, and fetches the URL that View opened. The fetched text must re-parse to
 * the same molecule, or to the same sheet contents.
 */
package com.weldazo.android.mmdslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.weldazo.android.mmdslib.MMDSLib;
import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.ds.DataSheetHolder;
import com.weldazo.android.mmdslib.io.DataSheetReader;
import com.weldazo.android.mmdslib.io.MolSyncComm;
import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.MolSyncServer;

/** WebShareDialog uploads a molecule or a data sheet to a local MolSync test server, and View opens the stored item. */
@RunWith(RobolectricTestRunner.class)
public class WebShareDialogTest {

	private static final String ETHANOL = "SketchEl!(3,2)\nC=0.0000,0.0000;0,0,i3\nC=1.2990,0.7500;0,0,i2\nO=2.5981,0.0000;0,0,i1\n"
			+ "1-2=1,0\n2-3=1,0\n!End";

	private HttpServer server;
	/**
	 * Holds the previous host so it can be put back after the test.
	 */
	private String defaultHost;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from the server
		// address.
		server = MolSyncServer.start(0);
		defaultHost = MolSyncComm.DEFAULT_HOST;
		// `DEFAULT_HOST` is static, so this redirect affects every caller until `stopServer`
		// restores it.
		MolSyncComm.DEFAULT_HOST = "http://127.0.0.1:" + server.getAddress().getPort() + "/SyncService";
	}

	@After
	public void stopServer() {
		MolSyncComm.DEFAULT_HOST = defaultHost;
		server.stop(0);
	}

	@Test
	public void uploadsThenViewsMoleculeAndDataSheet() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		MMDSLib.init(act);
		Molecule mol = Molecule.fromString(ETHANOL);
		DataSheetHolder ds = new DataSheetHolder();
		ds.setTitle("Solvents");
		ds.setDescription("two columns");
		ds.appendColumn("Molecule", 1, "structure");
		ds.appendColumn("Name", 2, "common name");
		ds.appendRow();
		ds.setMolecule(0, 0, mol);
		ds.setString(0, 1, "Ethanol");

		// The View link is expected to point at the local server's /share page, with `mol=` or
		// `ds=` naming the kind of item.
		String share = "http://127.0.0.1:" + server.getAddress().getPort() + "/share?";
		String molURL = shareAndView(act, new WebShareDialog(act, mol));
		assertTrue(molURL, molURL.startsWith(share + "mol="));
		assertEquals(mol.toString(), fetch(molURL));

		String dsURL = shareAndView(act, new WebShareDialog(act, ds));
		assertTrue(dsURL, dsURL.startsWith(share + "ds="));
		DataSheet back = DataSheetReader.readXML(fetch(dsURL));
		assertEquals("Solvents", back.getTitle());
		assertEquals(1, back.numRows());
		assertEquals("Ethanol", back.getString(0, 1));
		assertEquals(mol.toString(), back.getMolecule(0, 0).toString());
	}

	/** Shows the dialog, taps Upload, waits for the answer, taps View and returns the URL it opens. */
	private static String shareAndView(Activity act, WebShareDialog dlg) throws Exception {
		dlg.show();
		ShadowLooper.idleMainLooper();
		Button upload = findButton(dlg.getWindow().getDecorView(), "Upload"), view = findButton(dlg.getWindow().getDecorView(), "View");
		// View stays disabled until an upload has returned an id.
		assertFalse(view.isEnabled());
		upload.performClick();
		// Upload disables itself while the request is running.
		assertFalse(upload.isEnabled());
		// the upload runs on an AsyncTask thread; its result comes back through the main looper
		for (long end = System.currentTimeMillis() + 20000; !view.isEnabled() && !upload.isEnabled() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("View is enabled once an id comes back", view.isEnabled());
		view.performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		dlg.dismiss();
		// The URL is the data string of the `ACTION_VIEW` intent that View started.
		return intent.getDataString();
	}

	/**
	 * Depth-first search by label text; `contentEquals` compares against the `CharSequence` from
	 * `getText`. Returns null if no button matches.
	 */
	private static Button findButton(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
		if (v instanceof ViewGroup)
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
				Button b = findButton(((ViewGroup) v).getChildAt(n), text);
				if (b != null) return b;
			}
		return null;
	}

	private static String fetch(String url) throws Exception {
		// try-with-resources closes the connection's stream; the body is decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
