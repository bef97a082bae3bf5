package com.weldazo.android.mmdslib.ds;

import android.content.Context;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.io.DataSheetReader;
import com.weldazo.android.mmdslib.io.DataSheetWriter;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/** Handles in-memory and disk management of a directory of DataSheets.
 */
public abstract class Directory {
	
	// Static singleton ref to the Directory class
	public static Directory main = null;


	
	// Class constants
	
	public static final int TYPE_SCRATCH = 1;
	public static final int TYPE_USERDATA = 2;
	public static final int TYPE_TEMPLATE = 3;
	public static final int TYPE_USERTEMPLATE = 4;
	public static final int TYPE_WEBRESULTS = 5;
	
	/**
	 * One directory row. fullPath is always dataDir plus "/" plus fn.
	 */
	public final class Entry {
		public int type;
		public String fn;
		public String fullPath;
		public DataSheet ds;
		public String title;
		
		/**
		 * Shallow copy: the clone shares the same DataSheet object as the list entry.
		 */
		@Override
		public Entry clone()
		{
			Entry e = new Entry();
			e.type = type;
			e.fn = fn;
			e.fullPath = fullPath;
			e.ds = ds;
			e.title = title;
			return e;
		}
	}
	
	
	
	/**
	 * Incremented on every saveDataSheet call, even when the write failed.
	 */
	private int watermark = 0;
	protected Context context;
	protected String homeDir;
	protected String dataDir;
	
	/**
	 * Indexed by the TYPE_ constants, so their values must stay 1..5 and in this order. "?" at
	 * index 0 is never a valid stored type.
	 */
	private final String[] TYPE_NAMES = { "?", "scratch", "userdata", "template", "usertemplate", "webresults" };
	
	protected ArrayList<Entry> dirlist = new ArrayList<Entry>();
	private String mutex = "!";
	
	
	
	/** ctor sets up in-memory directory, possibly loads from disk.
	 * @param ctx		Application context handle
	 */
	public Directory(Context ctx)
	{
		context = ctx;
		homeDir = ctx.getFilesDir().getAbsolutePath();
		dataDir = homeDir+"/data";
		if (!new File(dataDir).exists())
			new File(dataDir).mkdir();
		// Order matters: an empty or missing dir.list means first run, so setupFirstTime fills the
		// list before it is saved. Templates are added afterwards.
		loadDirList();
		if (dirlist.size() == 0) {
			setupFirstTime();
			saveDirList();
		}
		maybeAppendTemplates();
	}
	
	
	/** Place object-specific stuff here.
	 */
	protected abstract void setupFirstTime();

	
	/** Return the program's home dir.
	 */
	public String getHomeDir()
	{
		return homeDir;
	}

	/** Return the program's data dir.
	 */
	public String getDataDir()
	{
		return dataDir;
	}

	
	/** Return current # of entries.
	 */
	public int numEntries()
	{
		synchronized (mutex) {
			return dirlist.size();
		}
	}
	
	
	/** Retrieve an entry from the directory.
	 * @param N			Entry ID
	 */
	public Entry getEntry(int N)
	{
		synchronized (mutex) {
			// A copy is returned so callers cannot rebind fields of the stored entry. The
			// DataSheet itself is still shared.
			return dirlist.get(N).clone();
		}
	}
	
	
	/** Get an entry's path.
	 */
	public String getFullPath(int N)
	{
		synchronized (mutex) {
			return dirlist.get(N).fullPath;
		}
	}
	
	
	/** Get an entry's type.
	 */
	public int getType(int N)
	{
		synchronized (mutex) {
			return dirlist.get(N).type;
		}
	}
	
	
	/** Retrieve a DataSheet, loading from File if necessary.
	 * @param N			Entry ID
	 * @return			The DataSheet
	 */
	public DataSheet getDataSheet(int N)
	{
		synchronized (mutex) {
			Entry e = dirlist.get(N);
			try {
				// Loaded lazily. If the read fails, ds stays null, null is returned and the next
				// call retries.
				if (e.ds == null)
					e.ds = DataSheetReader.readXML(new File(e.fullPath));
			} catch (IOException zE) {
				Util.errmsg("Reading datasheet failed",zE);
			}
			if (e.ds != null) {
				e.title = e.ds.getTitle();
			}
			return e.ds;
		}
	}
	
	
	/** Get title from in-memory list, or a fresh file if necessary.
	 */
	public String getTitle(int N)
	{
		synchronized (mutex) {
			Entry e = dirlist.get(N);
			// Calling getDataSheet while holding the lock is fine because Java monitors are
			// reentrant.
			if (e.title == null)
				getDataSheet(N);
			return e.title;
		}
	}
	
	
	/** Return index of the scratch sheet, -1 if none.
	 */
	public int indexOfScratchSheet()
	{
		synchronized (mutex) {
			for (int n=0; n<dirlist.size(); n++)
				if (dirlist.get(n).type == TYPE_SCRATCH)
					return n;
			return -1;
		}
	}
	
	/** Get the current scratch sheet.
	 */
	public DataSheet getScratchSheet()
	{
		// A scratch entry must exist; otherwise index -1 makes dirlist.get throw
		// IndexOutOfBoundsException.
		return getDataSheet(indexOfScratchSheet());
	}
	
	/** Replace the current scratch sheet.
	 * @param ds		New entry
	 */
	public void setScratchSheet(DataSheet ds)
	{
		setDataSheet(indexOfScratchSheet(),ds);
	}
	
	
	/** Replace an existing DataSheet, update directory and file.
	 * @param N			Entry ID
	 * @param ds		New entry (caller should make sure the data is new)
	 */
	public void setDataSheet(int N, DataSheet ds)
	{
		synchronized (mutex) {
			Entry e = dirlist.get(N);
			e.ds = ds;
			e.title = ds.getTitle();
			saveDataSheet(N);
		}
	}
	
	
	/** Placeholder for inserting a new DataSheet; currently does nothing.
	 * @param N			Entry ID
	 * @param ds		New entry
	 * @param fn		Filename for this entry
	 * @param type		Entry type i.e. scratch, user, template
	 */
	public void insertDataSheet(int N, DataSheet ds, String fn, int type)
	{
		synchronized (mutex) {
		}
	}

	
	
	/** Drop all cached DataSheets, so they are reloaded from disk when next requested.
	 */
	public void clearCache()
	{
		synchronized (mutex) {
			// Only sheets are dropped; cached titles stay.
			for (int n=0; n<dirlist.size(); n++)
				dirlist.get(n).ds = null;
		}
	}
	
	
	/** Return a "watermark" counter. This increases whenever a file is re-saved. It 
	 * can be used for caching directory data.
	 */
	public int getWatermark()
	{
		return watermark;
	}
	
	
	/** Check if TYPE_TEMPLATE or TYPE_USERTEMPLATE exists in directory. If not, extract some template DataSheets into it.
	 */
	private void maybeAppendTemplates()
	{
		// Templates are unpacked only when the list holds no template or user template at all.
		// This prevents duplicates on later starts.
		for (int n=0; n<dirlist.size(); n++)
			if (dirlist.get(n).type == TYPE_TEMPLATE || dirlist.get(n).type == TYPE_USERTEMPLATE)
				return;
		
		unpackTemplate("rings.ds",context.getResources().openRawResource(R.raw.templ_rings));
		unpackTemplate("termgrp.ds",context.getResources().openRawResource(R.raw.templ_termgrp));
		unpackTemplate("funcgrp.ds",context.getResources().openRawResource(R.raw.templ_funcgrp));
		unpackTemplate("nonplrings.ds",context.getResources().openRawResource(R.raw.templ_nonplrings));
		unpackTemplate("largerings.ds",context.getResources().openRawResource(R.raw.templ_largerings));
		unpackTemplate("crownethers.ds",context.getResources().openRawResource(R.raw.templ_crownethers));
		unpackTemplate("ligmonodent.ds",context.getResources().openRawResource(R.raw.templ_ligmonodent));
		unpackTemplate("ligbident.ds",context.getResources().openRawResource(R.raw.templ_ligbident));
		unpackTemplate("ligtrident.ds",context.getResources().openRawResource(R.raw.templ_ligtrident));
		unpackTemplate("ligmultident.ds",context.getResources().openRawResource(R.raw.templ_ligmultident));
		unpackTemplate("cagecmplx.ds",context.getResources().openRawResource(R.raw.templ_cagecmplx));
		unpackTemplate("aminoacids.ds",context.getResources().openRawResource(R.raw.templ_aminoacids));
		unpackTemplate("biomolecules.ds",context.getResources().openRawResource(R.raw.templ_biomolecules));
		unpackTemplate("saccharides.ds",context.getResources().openRawResource(R.raw.templ_saccharides));
	}


	/**
	 * Copies the resource into dataDir, overwriting any file of that name. The entry is added only
	 * if the copy succeeded.
	 */
	private void unpackTemplate(String fn, InputStream istr)
	{
		FileOutputStream ostr = null;
		try {
			String ofn = dataDir+"/"+fn;
			ostr = new FileOutputStream(ofn);
			for (;;) {
				int b = istr.read();
				if (b < 0)
					break;
				ostr.write(b);
			}
			ostr.close();
			Entry e = new Entry();
			e.type = TYPE_TEMPLATE;
			e.fn = fn;
			e.fullPath = ofn;
			dirlist.add(e);
			// The list is saved after each template, so dir.list stays consistent if a later
			// unpack fails.
			saveDirList();
		} catch (IOException zE) {
			Util.errmsg("Unpack fail",zE);
		} finally {
			try {istr.close();} catch (IOException zE) {}
			try {if (ostr != null) ostr.close();} catch (IOException zE) {}
		}
	}
	
	
	
	protected void loadDirList()
	{
		dirlist.clear();
		BufferedReader rdr = null;
		try {
			rdr = new BufferedReader(new FileReader(dataDir+"/dir.list"));
		} catch (IOException zE) {
			// A missing dir.list leaves the list empty, which the constructor treats as first run.
			return;
		}
		try {
			for (;;) {
				String line = rdr.readLine();
				// Reading ends at the first line Util.notBlank rejects, so entries after a blank
				// line are lost.
				if (!Util.notBlank(line))
					break;
				// Format is "filename,typename". Extra fields are ignored, and a comma inside a
				// filename would split it.
				String[] bits = line.split(",");
				if (bits.length >= 2) {
					Entry e = new Entry();
					e.type = Vec.indexOf(bits[1],TYPE_NAMES);
					e.fn = bits[0];
					e.fullPath = dataDir+"/"+e.fn;
					e.ds = null;
					e.title = null;
					// Rejects names without ".ds" and type names not in TYPE_NAMES, whose index
					// would not be above 0.
					if (e.fn.endsWith(".ds") && e.type > 0)
						dirlist.add(e);
				}
			}
		} catch (IOException zE) {
			Util.errmsg("Reading dirlist failed",zE);
		} finally {
			try {rdr.close();} catch (IOException zE) {}
		}
	}

	
	private void saveDirList()
	{
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(dataDir+"/dir.list"));
			for (int n=0; n<dirlist.size(); n++) {
				Entry e = dirlist.get(n);
				// Same format that loadDirList reads. e.type must index TYPE_NAMES.
				pw.println(e.fn+","+TYPE_NAMES[e.type]);
			}
			pw.close();
		} catch (IOException zE) {
			Util.errmsg("Saving dirlist failed",zE);
		}
	}
	
	
	private void saveDataSheet(int N)
	{
		Entry e = dirlist.get(N);
		String ofn = e.fullPath;
		try {
			FileOutputStream ostr = new FileOutputStream(ofn);
			try {
				DataSheetWriter.writeXML(ostr,e.ds);
			} finally {
				ostr.close();
			}
		} catch (IOException zE) {
			Util.errmsg("Saving file failed",zE);
		}
		watermark++;
	}
	
	
}
