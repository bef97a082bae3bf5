package com.weldazo.android.labsolvents;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.weldazo.android.mmdslib.MMDSLib;
import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.ui.sk.DrawActivity;

public class LabSolventsActivity extends Activity
{
    ///
    ///    STANDARD LIFECYCLE
    ///-----------------------------------------------------------------------------------------------------------------
    ///
    
    /**
     * Current activity
     */
    public static LabSolventsActivity main = null;
    
    
    private int watermark = 0;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //general library initialisation
        main = this;
        MMDSLib.init(this);
        
        //set color scheme
        Theme.pickDarkTurquoise();
        
        //set up the data directory before populating the user interface
        if (LabSolventsDirectory.main == null)
        {
        	// The directory is created only once per process; it is stored in both static
        	// references so the library and this app see the same instance.
        	LabSolventsDirectory dir = new LabSolventsDirectory(this);
        	LabSolventsDirectory.main = dir;
        	Directory.main = dir;
        }
        
        //setup the user interface
        setContentView(R.layout.main);
    }
    
    /**
     * The application is back in the foreground - be sure to do anything appropriate to resume, as needed.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        //check for a molecule residual from drawing - set that in active control
        Molecule res = DrawActivity.pullResidualMolecule();
        // A molecule left over from the drawing screen becomes the catalog's search molecule; with
        // no residual, the current search is left untouched.
        if (res != null)
        {
            final SolventsCatalog home = (SolventsCatalog)findViewById(R.id.labSolventsCatalog);
            home.getControl().setSearchMolecule(res);
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    ///
    ///    KEY EVENT HANDLING
    ///-----------------------------------------------------------------------------------------------------------------
    ///
    
    /**
     * Handle a keypress as needed.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //back key should exit
        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.finish();
        
        //menu key: the catalog's action menu
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            final SolventsCatalog catalog = (SolventsCatalog)findViewById(R.id.labSolventsCatalog);
            catalog.respondActionMenu();
        }
        
        //any other key is left to the system (volume and the like)
        else return super.onKeyDown(keyCode, event);
        
        //event handled
        return true;
    }

}
