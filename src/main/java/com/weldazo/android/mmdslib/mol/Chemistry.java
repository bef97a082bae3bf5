package com.weldazo.android.mmdslib.mol;

/** Periodic table facts, indexed by atomic number (index 0 = not an element, through 118). */
public final class Chemistry {

	/**
	 * Block of each element: 1 = s, 2 = p, 3 = d, 4 = f (0 for none). He counts as s; La-Lu and
	 * Ac-Lr as f, so the d-block of periods 6 and 7 starts at Hf and Rf.
	 */
	public static final int[] ELEMENT_BLOCKS = {
		0,
		1,1,	// 1-2
		1,1,2,2,2,2,2,2,	// 3-10
		1,1,2,2,2,2,2,2,	// 11-18
		1,1,3,3,3,3,3,3,3,3,3,3,2,2,2,2,2,2,	// 19-36
		1,1,3,3,3,3,3,3,3,3,3,3,2,2,2,2,2,2,	// 37-54
		1,1,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,3,3,3,3,3,3,3,3,3,2,2,2,2,2,2,	// 55-86
		1,1,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,3,3,3,3,3,3,3,3,3,2,2,2,2,2,2	// 87-118
	};

	/** Row (period) of each element, 1 to 7 (0 for none). */
	public static final int[] ELEMENT_ROWS = {
		0,
		1,1,	// 1-2
		2,2,2,2,2,2,2,2,	// 3-10
		3,3,3,3,3,3,3,3,	// 11-18
		4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,	// 19-36
		5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,	// 37-54
		6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,	// 55-86
		7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7	// 87-118
	};
}
