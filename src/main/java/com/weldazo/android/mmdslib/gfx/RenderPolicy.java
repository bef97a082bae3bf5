package com.weldazo.android.mmdslib.gfx;

import java.util.Arrays;

/** How a molecule is drawn: scale, sizes in molecule units, and TRGB colours for bonds and element labels. */
public class RenderPolicy {

	/** Pixels per molecule unit (a standard bond is 1.5 units). */
	public float pointScale = 20;
	/** Label font size, line thickness and double bond line separation, in molecule units. */
	public float fontSize = 0.4f, lineSize = 0.075f, bondSep = 0.2f;
	/** Colour of bond lines. */
	public int foreground;
	/** Colour of atoms and bonds with a mapping number, or -1 for none. */
	public int mappedColour = -1;
	/** Label colour by atomic number, from 0 (non-elements) up to 118. */
	public int[] atomCols = new int[119];

	// atomic number and colour pairs of the element colours for a white background
	private static final int[] ELEMENT_COLOURS = {
		1, 0x707070, 5, 0xC06060, 7, 0x2030E0, 8, 0xE00000, 9, 0x00A000, 14, 0x808000, 15, 0xD06000,
		16, 0xA08000, 17, 0x00A000, 34, 0xA06000, 35, 0xA02020, 53, 0x900090,
	};

	/** A monochrome policy: bonds and labels in the foreground colour, meant for drawing on the background colour. */
	public RenderPolicy(int foreground, int background) {
		this.foreground = foreground;
		// Every index, including 0 for non-elements, starts in the foreground colour.
		Arrays.fill(atomCols, foreground);
	}

	public static RenderPolicy defaultBlackOnWhite() {
		return new RenderPolicy(0x000000, 0xFFFFFF);
	}

	/** Black bonds and carbon, other elements in their own colours, for a white background. */
	public static RenderPolicy defaultColourOnWhite() {
		RenderPolicy policy = defaultBlackOnWhite();
		// The table holds pairs, so the step is 2. Elements not listed, carbon among them, keep
		// the black foreground.
		for (int n = 0; n < ELEMENT_COLOURS.length; n += 2) policy.atomCols[ELEMENT_COLOURS[n]] = ELEMENT_COLOURS[n + 1];
		return policy;
	}

	public static RenderPolicy defaultWhiteOnBlack() {
		return new RenderPolicy(0xFFFFFF, 0x000000);
	}
}
