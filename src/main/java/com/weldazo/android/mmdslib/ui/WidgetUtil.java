package com.weldazo.android.mmdslib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;

/**
 * Small static helpers for dialogs and view geometry.
 */
public class WidgetUtil
{
	/**
	 * Inform with OK button
	 * 
	 * @param ctx
	 * @param message
	 */
	public static void informMessage(Context ctx, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Get widget position relative to parent
	 * 
	 * @param widget
	 *            widget to be measured
	 * @param parent
	 *            parent
	 * @return rectangular bounds
	 */
	public static Rect relativePosition(View widget, View parent)
	{
		// Screen coordinates of both views are used, so the result holds for any nesting depth,
		// not only direct children.
		Rect r = new Rect(0, 0, widget.getWidth(), widget.getHeight());
		int[] xy =
		{ 0, 0 };
		widget.getLocationOnScreen(xy);
		r.offset(xy[0], xy[1]);
		parent.getLocationOnScreen(xy);
		// Subtracting the parent's screen origin turns the widget's screen bounds into
		// parent-relative bounds.
		r.offset(-xy[0], -xy[1]);
		return r;
	}

	/** View subclass, used to reach the protected state set constants of View */
	private final static class GrabStuff extends View
	{
		protected GrabStuff()
		{
			super(null);
		}

		public static int[] constEnabled()
		{
			return android.view.View.PRESSED_ENABLED_STATE_SET;
		}

		public static int[] constEmpty()
		{
			return android.view.View.EMPTY_STATE_SET;
		}
	}
	/** Look of list item when it is currently pressed */
	public static int[] PRESSED_ENABLED_STATE_SET = null;
	public static int[] EMPTY_STATE_SET = null;
	/**
	 * Filled once at class load, so the public arrays are non-null before any caller reads them.
	 */
	static
	{
		// we can't access #PRESSED_ENABLED_STATE_SET from View, but we can from
		// inherited View...
		PRESSED_ENABLED_STATE_SET = GrabStuff.constEnabled();
		EMPTY_STATE_SET = GrabStuff.constEmpty();
	}
}
