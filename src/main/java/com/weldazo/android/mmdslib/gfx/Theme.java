package com.weldazo.android.mmdslib.gfx;

/**
 * The colour palette shared by the library's views: TRGB ints (0xTTRRGGBB, TT = transparency).
 * The defaults are a neutral light-on-dark scheme; a pick method swaps in another palette.
 */
public final class Theme {

	/** Frame and border colour of dialog blocks and popups. */
	public static int background = 0x808080;
	/** Text colour on dialogs and the sketcher. */
	public static int foreground = 0xFFFFFF;
	/** Current atom/bond marker (keep TT below 0x80: faded copies add 0x80000000), heading underline. */
	public static int current = 0x3060A0;
	public static int currentBorder = 0x80C0FF;
	/** Marker under selected atoms and bonds. */
	public static int selected = 0x008000;
	/** Hints and flashed messages; errors. */
	public static int highlight = 0x80C0FF;
	public static int error = 0xFF6060;
	/** Subdued marks, such as the bookmark corner of catalog tiles. */
	public static int lowlight = 0x808080;
	/** Panel fill behind button banks; dialog window background (mostly opaque). */
	public static int translucent = 0x80404040;
	/**
	 * With TT as transparency, 0x40 is less see-through than the 0x80 of translucent.
	 */
	public static int heavyTranslucent = 0x40000000;
	/** Gradient of dialog blocks and popups. */
	public static int dialogActiveArea1 = 0x404040;
	public static int dialogActiveArea2 = 0x202020;
	/** Gradient of a pressed catalog tile or glyph. */
	public static int buttonHighlighted1 = 0x80C0FF;
	public static int buttonHighlighted2 = 0x3060A0;
	/** Button gradients, pressed/selected (highlight) and normal (lowlight). */
	public static int highlightEdge1 = 0x80C0FF;
	public static int highlightEdge2 = 0x3060A0;
	public static int lowlightEdge1 = 0x808080;
	public static int lowlightEdge2 = 0x404040;
	/** True when the palette is light-on-dark. */
	public static boolean whiteOnBlack = true;

	/** Switches every field to a dark turquoise palette. */
	public static void pickDarkTurquoise(){
		// The fields are static, so the new palette applies to every view that reads them after
		// this call.
		background = 0x00CED1;
		foreground = 0xFFFFFF;
		current = 0x008B8B;
		currentBorder = 0x40E0D0;
		selected = 0x007050;
		highlight = 0x7FFFD4;
		error = 0xFF6347;
		lowlight = 0x5F9EA0;
		translucent = 0x80003838;
		heavyTranslucent = 0x40002020;
		dialogActiveArea1 = 0x006060;
		dialogActiveArea2 = 0x002828;
		buttonHighlighted1 = 0x40E0D0;
		buttonHighlighted2 = 0x008B8B;
		highlightEdge1 = 0x40E0D0;
		highlightEdge2 = 0x008080;
		lowlightEdge1 = 0x2F4F4F;
		lowlightEdge2 = 0x102828;
		// Stays true because the foreground is still white over the darker fills.
		whiteOnBlack = true;
	}
}
