/*
 * Builds one send-multiple intent for an email with attachments. The subject and body setters put
 * extras on the shared intent. Each attach method writes a molecule image, a molecule file or a
 * data sheet into a public external storage directory and, only if the write succeeds, records
 * that file's URI. handoff then adds the collected URIs and opens a chooser, so every attach call
 * must come before it.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.gfx.ImageUtil;
import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.io.DataSheetWriter;
import com.weldazo.android.mmdslib.io.MDLMOLWriter;
import com.weldazo.android.mmdslib.io.MoleculeWriter;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Component for sending emails with attachments such as molecule images or files.
 */
public class EmailPackager {
	private Context context;
	/**
	 * One intent collects extras across all calls until handoff launches it.
	 */
	private Intent email;
	/**
	 * Holds URIs only for files whose write finished without an IOException.
	 */
	private ArrayList<Uri> listURI = new ArrayList<Uri>();

	public EmailPackager(Context cx) {
		context = cx;
		email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		email.setType("text/plain");
	}

	public void setSubject(String subj) {
		email.putExtra(Intent.EXTRA_SUBJECT, subj);
	}

	public void setText(String text) {
		email.putExtra(Intent.EXTRA_TEXT, text);
	}

	public void attachMolImage(String filename, Molecule mol, RenderPolicy policy) {
		// The bitmap is sized by measuring the molecule under the same policy, so the image
		// matches the diagram's extent.
		int[] wh = ImageUtil.measureMolecule(mol, policy, null);
		Bitmap bmp = ImageUtil.createMoleculeImage(mol, policy, null, wh[0], wh[1]);
		// Images go to the public Pictures directory under the caller's filename, and any existing
		// file with that name is overwritten.
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + filename);
		try {
			FileOutputStream ostr = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, ostr);
			ostr.close();
		} catch(IOException ex) {
			// On failure the error is reported and no URI is recorded, so that attachment is
			// simply left out of the email.
			Util.errmsg("Attachment failed", ex);
			return;
		}
		listURI.add(Uri.fromFile(f));
	}

	public void attachMolNative(String filename, Molecule mol) {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename);
		try {
			FileWriter wtr = new FileWriter(f);
			MoleculeWriter.writeNative(wtr, mol);
			wtr.close();
		} catch(IOException ex) {
			Util.errmsg("Attachment failed", ex);
			return;
		}
		listURI.add(Uri.fromFile(f));
	}

	public void attachMolMDL(String filename, Molecule mol, String name) {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename);
		try {
			FileWriter wtr = new FileWriter(f);
			// The molecule name is set before write() so the writer has it when producing the
			// file.
			MDLMOLWriter out = new MDLMOLWriter(wtr, mol);
			out.setMoleculeName(name);
			out.write();
			wtr.close();
		} catch(IOException ex) {
			Util.errmsg("Attachment failed", ex);
			return;
		}
		listURI.add(Uri.fromFile(f));
	}

	public void attachDSXML(String filename, DataSheet ds) {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename);
		try {
			FileWriter wtr = new FileWriter(f);
			DataSheetWriter.writeXML(wtr, ds);
			wtr.close();
		} catch(IOException ex) {
			Util.errmsg("Attachment failed", ex);
			return;
		}
		listURI.add(Uri.fromFile(f));
	}

	public void attachDSMDL(String filename, DataSheet ds) {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename);
		try {
			FileWriter wtr = new FileWriter(f);
			DataSheetWriter.writeMDLSDF(wtr, ds, false);
			wtr.close();
		} catch(IOException ex) {
			Util.errmsg("Attachment failed", ex);
			return;
		}
		listURI.add(Uri.fromFile(f));
	}

	public void handoff() {
		// EXTRA_STREAM is added only when at least one attachment succeeded. Otherwise the intent
		// carries just the subject and text.
		if (listURI.size() > 0) {
		    email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listURI);
	    }
	    // The chooser lets the user pick the sending app. The intent keeps its text/plain type
	    // whatever files are attached.
	    context.startActivity(Intent.createChooser(email, "Send mail..."));
	}
}
