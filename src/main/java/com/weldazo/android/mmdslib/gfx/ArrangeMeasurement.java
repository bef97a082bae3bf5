package com.weldazo.android.mmdslib.gfx;

/** Driver interface for measurement while arranging graphics.
 */
public interface ArrangeMeasurement {


	/** Measure dimensions of a string.
	 * @param text			String to measure
	 * @param fontSize		Font size to use
	 * @return				Dimensions of the text
	 */
	public float[] measureText(String text, float fontSize);
	
	/** Convert X to angstroms. */
	public float xToAng(float rx);
	
	/** Convert Y to angstroms. */
	public float yToAng(float ry);
	
	/** Convert angstroms to an X-coord. */
	public float angToX(float r);
	
	/** Convert angstroms to Y-coord. */
	public float angToY(float r);
	
	/** Perform a relative pan/offset. */
	public void deltaOffset(float dx, float dy);
	
	/** Perform a relative scale change. */
	public void deltaScale(float n);
	
	/** Return current scale. */
	public float scale();
	
	/** Does the display Y axis increase upwards? */
	public boolean yIsUp();
	
}
