package com.weldazo.android.mmdslib.util;

/** Static helpers for strings, numbers, angles and debug output. */
public final class Util {

	/**
	 * Wrapping runs in double before narrowing to float. Example: angleNorm(3pi/2) = 3pi/2 - 2pi *
	 * floor(1.25) = -pi/2; pi itself maps to -pi, so the range holds -pi but not pi.
	 */
	private static final double TWO_PI = 2 * Math.PI;

	/** Reports an error (with its exception) on the error stream, which Android sends to the log. */
	public static void errmsg(String msg, Exception ex){  System.err.println("** " + msg + ": " + ex);  }

	/** Prints a debug line. */
	public static void writeln(String str){  System.out.println(str);  }

	/** Parses an integer: 0 when the string is null or not a number. */
	public static int safeInt(String str){  return safeInt(str, 0);  }

	/** Parses an integer: dflt when the string is null or not a number. */
	public static int safeInt(String str, int dflt){
		// Integer.parseInt throws NumberFormatException for null, surrounding spaces and
		// out-of-range values as well, so all of them give dflt.
		try{  return Integer.parseInt(str);  }
		catch(NumberFormatException ex){  return dflt;  }
	}

	/** True for null, empty or whitespace-only strings. */
	public static boolean isBlank(String str){  return str == null || str.trim().length() == 0;  }
	public static boolean notBlank(String str){  return !isBlank(str);  }

	/** Splits at every sep, keeping empty pieces; "a||b" gives {"a","","b"}. */
	public static String[] split(String str, char sep){
		String[] ret = new String[0];
		int p = 0;
		// Each piece starts just past the previous separator, so "a|" gives {"a",""} and an empty
		// string gives {""}; str must not be null.
		for(int n; (n = str.indexOf(sep, p)) >= 0; p = n + 1) ret = Vec.append(ret, str.substring(p, n));
		return Vec.append(ret, str.substring(p));
	}

	/** The character repeated n times (empty when n <= 0). */
	public static String rep(char ch, int n){
		StringBuilder buf = new StringBuilder();
		for(; n > 0; n--) buf.append(ch);
		return buf.toString();
	}

	/** The integer right-justified with spaces to the given width; never truncated. */
	public static String intrpad(int val, int width){
		String str = String.valueOf(val);
		// A negative pad count adds no spaces, so a wider number comes back whole: intrpad(12345,
		// 3) is "12345".
		return rep(' ', width - str.length()) + str;
	}

	/** Array contents as "{a,b,c}". */
	public static String arrayStr(int[] arr){
		StringBuilder buf = new StringBuilder("{");
		for(int n = 0; n < arr.length; n++) buf.append(n > 0 ? "," : "").append(arr[n]);
		return buf.append("}").toString();
	}
	public static String arrayStr(float[] arr){
		StringBuilder buf = new StringBuilder("{");
		for(int n = 0; n < arr.length; n++) buf.append(n > 0 ? "," : "").append(arr[n]);
		return buf.append("}").toString();
	}

	/** Equal within a relative tolerance of 1E-5 (absolute for magnitudes below 1). */
	public static boolean fltEqual(float a, float b){
		// Example: for 1000 and 1000.005 the tolerance is 0.01, so they are equal; for 0.1 and
		// 0.10002 it stays 1E-5, so they are not.
		return Math.abs(a - b) <= 1E-5f * Math.max(1, Math.max(Math.abs(a), Math.abs(b)));
	}

	/** Angle wrapped into the range -pi..pi (radians). */
	public static float angleNorm(float th){  return (float)(th - TWO_PI * Math.floor((th + Math.PI) / TWO_PI));  }

	/** a-b, wrapped into -pi..pi. */
	public static float angleDiff(float a, float b){  return angleNorm(a - b);  }

	/**
	 * Same argument order as Math.atan2: y first.
	 */
	public static float atan2(float y, float x){  return (float)Math.atan2(y, x);  }
	public static float norm(float dx, float dy){  return (float)Math.sqrt(dx * dx + dy * dy);  }
	/**
	 * Squared length, for comparing distances without a square root.
	 */
	public static float norm2(float dx, float dy){  return dx * dx + dy * dy;  }
	public static float sqr(float v){  return v * v;  }

	/**
	 * Math.round rounds halves up: -2.5 gives -2 and 2.5 gives 3.
	 */
	public static int iround(float v){  return Math.round(v);  }
	/**
	 * Rounds toward negative infinity, unlike a plain int cast: -1.5 gives -2.
	 */
	public static int ifloor(float v){  return (int)Math.floor(v);  }
	public static int iceil(float v){  return (int)Math.ceil(v);  }
}
