/*
 * Builds an ethanol molecule and a one-row, two-column sheet, hands them to `EmailPackager` as
 * five attachments, and calls `handoff`. The test then takes the chooser intent the activity
 * started, unwraps the send intent inside it, and checks the subject, the text and the attachment
 * URIs. Each file is then read back: it must decode as a PNG, re-parse as native text or MDL MOL,
 * or load as DataSheet XML or SDF. The checks go by list position, so the stream list must keep
 * the order in which the attachments were added.
 */
package com.weldazo.android.mmdslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.weldazo.android.mmdslib.MMDSLib;
import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.ds.DataSheetHolder;
import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.io.DataSheetReader;
import com.weldazo.android.mmdslib.io.MoleculeReader;
import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** EmailPackager writes each attachment to a file and hands subject, text and files to a mail app chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailPackagerTest {

	private static final String ETHANOL = "SketchEl!(3,2)\nC=0.0000,0.0000;0,0,i3\nC=1.2990,0.7500;0,0,i2\nO=2.5981,0.0000;0,0,i1\n"
			+ "1-2=1,0\n2-3=1,0\n!End";

	@Test
	public void handsOffSubjectTextAndAttachments() throws Exception {
		// `MMDSLib.init` is run on a set-up activity before any packager or rendering call.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		MMDSLib.init(act);
		Molecule mol = Molecule.fromString(ETHANOL);
		DataSheetHolder ds = new DataSheetHolder();
		ds.setTitle("Solvents");
		ds.setDescription("");
		ds.appendColumn("Molecule", 1, "structure");
		ds.appendColumn("Name", 2, "common name");
		ds.appendRow();
		ds.setMolecule(0, 0, mol);
		ds.setString(0, 1, "Ethanol");

		EmailPackager mail = new EmailPackager(act);
		mail.setSubject("Ethanol");
		mail.setText("Structure and data attached.");
		// Attachment order is image, native, MOL, XML, SDF; the file checks below index the list
		// in that same order.
		mail.attachMolImage("ethanol.png", mol, RenderPolicy.defaultBlackOnWhite());
		mail.attachMolNative("ethanol.el", mol);
		// The third argument is the name that the MOL file must start with.
		mail.attachMolMDL("ethanol.mol", mol, "Ethanol");
		mail.attachDSXML("solvents.ds", ds);
		mail.attachDSMDL("solvents.sdf", ds);
		mail.handoff();

		// Robolectric records the started intent instead of launching it, so the chooser can be
		// inspected here.
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the actual send intent in `EXTRA_INTENT`.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		assertEquals("text/plain", email.getType());
		assertEquals("Ethanol", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Structure and data attached.", email.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(5, files.size());

		// The image is only checked to decode and to be larger than 10 px on each side.
		byte[] bytes = Files.readAllBytes(new File(files.get(0).getPath()).toPath());
		Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertNotNull(png);
		assertTrue(png.getWidth() > 10 && png.getHeight() > 10);
		assertEquals(mol.toString(), Molecule.fromString(read(files.get(1))).toString());
		String mdl = read(files.get(2));
		// Trimming lets a trailing newline after "M  END" pass.
		assertTrue(mdl, mdl.startsWith("Ethanol\n") && mdl.trim().endsWith("M  END"));
		assertEquals(3, MoleculeReader.readMDLMOL(new BufferedReader(new StringReader(mdl))).numAtoms());
		DataSheet xml = DataSheetReader.readXML(new File(files.get(3).getPath()));
		assertEquals("Ethanol", xml.getString(0, 1));
		assertEquals(mol.toString(), xml.getMolecule(0, 0).toString());
		DataSheet sdf = DataSheetReader.readMDLSDF(new File(files.get(4).getPath()));
		assertEquals(1, sdf.numRows());
		assertEquals("Ethanol", sdf.getString(0, sdf.findColByName("Name")));
		// An SDF record must end with the "$$$$" separator.
		assertTrue(read(files.get(4)).trim().endsWith("$$$$"));
	}

	/**
	 * Requires a file: URI so that `getPath` is a local file path; the contents are decoded as
	 * UTF-8.
	 */
	private static String read(Uri uri) throws Exception {
		assertEquals("file", uri.getScheme());
		return new String(Files.readAllBytes(new File(uri.getPath()).toPath()), "UTF-8");
	}
}
