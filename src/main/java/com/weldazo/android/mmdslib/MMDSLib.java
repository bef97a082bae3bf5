package com.weldazo.android.mmdslib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.weldazo.android.mmdslib.util.GfxUtil;

/**
 * Static holder for app-wide state; init must run before any of these fields are read.
 */
public class MMDSLib
{
    public static final String SETTING_FINISHED_TUTORIAL = "finishedTutorial";

    /** Are we in debug mode. */
    public static final boolean DEBUG = false;

    /** Has the library been initialised. */
    public static boolean beenInitialised = false;
    /** The context of the Directory to interface with the specific Android device. */
    public static Context context;

    public static Activity primaryActivity;

    /** User preferences. */
    public static SharedPreferences settings;


    /** Initialise the MMDSLib */
    public static void init(Activity activity)
    {
        // Flag is set before the fields are filled, so it is true even if a later step throws.
        beenInitialised = true;
        primaryActivity = activity;
        context = activity;
        // Preferences are private to this activity, not shared across activities.
        settings = activity.getPreferences(Activity.MODE_PRIVATE);

        // setting parameters for GfxUtil
        DisplayMetrics metrics = new DisplayMetrics();
        // Cast is valid because context was just set to the activity.
        Display displ = ((Activity) context).getWindowManager().getDefaultDisplay();
        displ.getMetrics(metrics);

        GfxUtil.PIXEL_DENSITY = metrics.density;
        // Major and minor are the larger and smaller screen edges, so they stay the same under
        // rotation.
        GfxUtil.SCREEN_MAJOR = Math.max(displ.getWidth(), displ.getHeight());
        GfxUtil.SCREEN_MINOR = Math.min(displ.getWidth(), displ.getHeight());
    }


    /** Returns the current app version, derived from the Android Manifest. */
    public static String currentVersion()
    {
        // Returns null when the package lookup fails, so callers must handle a null version.
        String appVersion = null;
        try
        {
            PackageInfo pi = primaryActivity.getPackageManager().getPackageInfo(primaryActivity.getPackageName(), 0);
            appVersion = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return appVersion;
    }
}
