package com.weldazo.android.mmdslib.ds;

/** Data utilities
 */
public class DataUtil {
	
	
	/** Change columns specified as strings into ints or reals when appropriate.
	 * @param ds			DataSheet to work on (will modify)
	 */
	public static void upcastStringColumns(DataSheet ds)
	{
		// Only columns of type 2 (string) are examined; all other column types are left unchanged.
		for (int ic=0; ic<ds.numCols(); ic++) {
			// column type 2: string
			if (ds.colType(ic) == 2) {
				boolean allnull = true, allreal = true, allint = true, allbool = true;
				// Scanning stops early once int, real and bool are all ruled out, because no
				// conversion is possible after that.
				for (int ir=0; ir<ds.numRows() && (allreal || allint || allbool); ir++) {
					if (!ds.isNull(ir,ic)) {
						allnull = false;
						String val = ds.getString(ir,ic);
						if (allbool) {
							String lc = val.toLowerCase();
							if (!lc.equals("true") && !lc.equals("false"))
								allbool = false;
						}
						// A value that parses to zero counts as int only when written exactly "0",
						// so "00" or "-0" rules the column out as int.
						try {
							if (allint &&
								!(val.equals("0") || 
									Integer.valueOf(val).intValue() != 0))
								allint = false;
						} catch (NumberFormatException zE) {
							allint = false;
						}
						if (allreal) {
							try {
								Double.parseDouble(val);
							} catch (NumberFormatException zE) {
								allreal = false;
							}
						}
					}
				}
				// column types: 3 = int, 4 = real, 5 = boolean
				if (!allnull) {
					// Int is checked before real because every int string also parses as a double.
					// A column with only nulls is never changed.
					if (allint)
						ds.changeColumnType(ic,3,false);
					else if (allreal)
						ds.changeColumnType(ic,4,false);
					else if (allbool)
						ds.changeColumnType(ic,5,false);
				}
			}
		}
	}

}
