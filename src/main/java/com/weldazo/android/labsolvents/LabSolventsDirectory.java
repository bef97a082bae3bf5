package com.weldazo.android.labsolvents;

import android.content.Context;

import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LabSolventsDirectory extends Directory
{
	public static LabSolventsDirectory main = null;
	
	
	///
	///    CONSRTUCTOR
	///--------------------------------------------------------------------------------------------------
	///
	
	public LabSolventsDirectory(Context context)
	{
		super(context);
	}
	
	
	///
	///    DATA
	///--------------------------------------------------------------------------------------------------
	///

	/**
	 * File list loading routine. 
	 */
	@Override
	protected void loadDirList()
	{
		// Just call the base class
		super.loadDirList();
	}

	
	/** 
	 * The setup sequence - called on first run ever. Creates directory file list.
	 */
	@Override
    protected void setupFirstTime()
	{
		//open the resource file from package
		try
		{
			// Read the seed file from the raw resource
			InputStream istr = context.getResources().openRawResource(R.raw.solvents);
	
	        // Copy the DB from the package resources into user storage
			String fn = "solvents.ds";
			// Copies the packaged solvents database into the data directory on first run so it can
			// be read from user storage.
			String ofn = dataDir + "/" + fn;
			FileOutputStream ostr = new FileOutputStream(ofn);
			// Bytes are copied one at a time until read() returns -1 at end of stream.
			while (true)
			{
				int ch = istr.read();
				if (ch < 0)
					break;
				ostr.write(ch);
			}
			ostr.close();
			istr.close();
			
			// Add entry to directory
			Directory.Entry e = new Entry();
			e.type = TYPE_SCRATCH;
			e.fn = fn;
			e.fullPath = ofn;
			dirlist.add(e);
		}
		catch (IOException ex)
		{
			// On an IO failure the error is reported and no directory entry is added, so the list
			// stays without the solvents file.
			Util.errmsg("Data setup failed", ex);
		}
	}
}
