package com.weldazo.android.mmdslib.util;

import java.util.Arrays;

/** Static plane geometry: lines, segments, polygons and angle lists. */
public final class GeomUtil {

	/** True when line (x1,y1)-(x2,y2) runs parallel to line (x3,y3)-(x4,y4), to a small tolerance. */
	public static boolean areLinesParallel(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4){
		// Cross product of the two direction vectors; it is zero exactly when they are parallel.
		float cross = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
		// Scaling by both lengths compares the sine of the angle with 1E-5, whatever the lengths;
		// a zero-length line counts as parallel to anything.
		return Math.abs(cross) <= 1E-5f * Util.norm(x2 - x1, y2 - y1) * Util.norm(x4 - x3, y4 - y3);
	}

	/** True when the segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) cross or touch; parallel segments never do. */
	public static boolean doLineSegsIntersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4){
		float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
		// Only an exact zero is rejected, which parallel or zero-length segments give.
		if(d == 0) return false;
		// ua and ub are the fractions along each segment where the lines meet; both within 0..1,
		// ends included, puts the meeting point on both.
		float ua = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
		float ub = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
		return ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1;
	}

	/** {x,y} where the infinite lines through the two pairs of points meet; the lines must not be parallel. */
	public static float[] lineIntersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4){
		float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
		// Example: (0,0)-(2,0) against (1,-1)-(1,1) gives d = 4, ua = 0.5 and the point {1,0}.
		float ua = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
		return new float[]{x1 + ua * (x2 - x1), y1 + ua * (y2 - y1)};
	}

	/** True when (x,y) lies inside the polygon with vertices (px[i],py[i]) (even-odd ray test); a null polygon holds none. */
	public static boolean pointInPolygon(float x, float y, float[] px, float[] py){
		if(px == null) return false;
		boolean in = false;
		// j trails i, starting at the last vertex, so the closing edge back to the first vertex is
		// tested too.
		for(int i = 0, j = px.length - 1; i < px.length; j = i++){
			// The strict > counts a vertex lying on the ray's line for one edge only, and the
			// division is reached only when py[i] and py[j] differ.
			if((py[i] > y) != (py[j] > y) && x < px[j] + (px[i] - px[j]) * (y - py[j]) / (py[i] - py[j])) in = !in;
		}
		return in;
	}

	/** New array of the angles wrapped into -pi..pi and sorted ascending, i.e. in circular order. */
	public static float[] sortAngles(float[] ang){
		float[] ret = new float[ang.length];
		for(int n = 0; n < ang.length; n++) ret[n] = Util.angleNorm(ang[n]);
		Arrays.sort(ret);
		return ret;
	}

	/** New array of the angles in order, leaving out each one within threshold (radians) of an earlier one kept. */
	public static float[] uniqueAngles(float[] ang, float threshold){
		float[] ret = new float[0];
		for(float th : ang){
			boolean dup = false;
			// The wrapped difference makes angles just either side of pi count as close; which of
			// two close angles is kept depends on input order.
			for(float k : ret) if(Math.abs(Util.angleDiff(th, k)) <= threshold){  dup = true;  break;  }
			if(!dup) ret = Vec.append(ret, th);
		}
		return ret;
	}
}
