package com.weldazo.android.mmdslib.util;

import java.util.ArrayList;
import java.util.Arrays;

/** Static helpers for primitive and object arrays; a null array counts as empty where noted. */
public final class Vec {

	/** Length, with null as 0. */
	public static int length(boolean[] arr){  return arr == null ? 0 : arr.length;  }
	public static int length(int[] arr){  return arr == null ? 0 : arr.length;  }
	public static int length(float[] arr){  return arr == null ? 0 : arr.length;  }
	public static int length(Object[] arr){  return arr == null ? 0 : arr.length;  }

	/** New arrays of n copies of the value. */
	public static boolean[] booleanArray(boolean val, int n){
		boolean[] ret = new boolean[n];
		// New arrays already hold false or 0, so the fill matters only for other values.
		Arrays.fill(ret, val);
		return ret;
	}
	public static int[] intArray(int val, int n){
		int[] ret = new int[n];
		Arrays.fill(ret, val);
		return ret;
	}
	public static float[] floatArray(float val, int n){
		float[] ret = new float[n];
		Arrays.fill(ret, val);
		return ret;
	}

	/** {0, 1, ..., n-1} */
	public static int[] identity0(int n){
		int[] ret = new int[n];
		for(int i = 0; i < n; i++) ret[i] = i;
		return ret;
	}

	/** Copies; null gives null. */
	public static boolean[] duplicate(boolean[] arr){  return arr == null ? null : arr.clone();  }
	public static int[] duplicate(int[] arr){  return arr == null ? null : arr.clone();  }
	/**
	 * The arrays hold primitives, so the clone shares nothing with the original.
	 */
	public static float[] duplicate(float[] arr){  return arr == null ? null : arr.clone();  }

	/** New array of size n, copied and padded (false/0); null counts as empty. */
	public static boolean[] resize(boolean[] arr, int n){  return arr == null ? new boolean[n] : Arrays.copyOf(arr, n);  }
	public static int[] resize(int[] arr, int n){  return arr == null ? new int[n] : Arrays.copyOf(arr, n);  }
	/**
	 * Arrays.copyOf truncates when n is below the length; n must not be negative.
	 */
	public static float[] resize(float[] arr, int n){  return arr == null ? new float[n] : Arrays.copyOf(arr, n);  }

	/** New array with the value added at the end; null counts as empty. */
	public static int[] append(int[] arr, int val){
		// Every call copies the whole array, so appending k values one at a time costs on the
		// order of k squared copies.
		int[] ret = resize(arr, length(arr) + 1);
		ret[ret.length - 1] = val;
		return ret;
	}
	public static float[] append(float[] arr, float val){
		float[] ret = resize(arr, length(arr) + 1);
		ret[ret.length - 1] = val;
		return ret;
	}
	public static String[] append(String[] arr, String val){
		// The new last slot is null until val is written.
		String[] ret = arr == null ? new String[1] : Arrays.copyOf(arr, arr.length + 1);
		ret[ret.length - 1] = val;
		return ret;
	}

	/** First index of the value, or -1; a null array counts as empty, a null value matches a null entry. */
	public static int indexOf(int val, int[] arr){
		// length(arr) makes a null array count as empty here.
		for(int n = 0; n < length(arr); n++) if(arr[n] == val) return n;
		return -1;
	}
	public static int indexOf(String val, String[] arr){
		for(int n = 0; n < length(arr); n++) if(val == null ? arr[n] == null : val.equals(arr[n])) return n;
		return -1;
	}

	/** New array without element idx; the argument is left alone. */
	public static int[] remove(int[] arr, int idx){
		// idx must lie in 0..length-1, and an empty or null array cannot shrink. Example: length
		// 5, idx 2 copies arr[0..1] to ret[0..1], then arr[3..4] to ret[2..3].
		int[] ret = new int[arr.length - 1];
		System.arraycopy(arr, 0, ret, 0, idx);
		System.arraycopy(arr, idx + 1, ret, idx, ret.length - idx);
		return ret;
	}
	public static float[] remove(float[] arr, int idx){
		float[] ret = new float[arr.length - 1];
		System.arraycopy(arr, 0, ret, 0, idx);
		System.arraycopy(arr, idx + 1, ret, idx, ret.length - idx);
		return ret;
	}
	public static String[] remove(String[] arr, int idx){
		String[] ret = new String[arr.length - 1];
		System.arraycopy(arr, 0, ret, 0, idx);
		System.arraycopy(arr, idx + 1, ret, idx, ret.length - idx);
		return ret;
	}

	/** Swaps two elements in place. */
	public static void swap(int[] arr, int i, int j){
		// i equal to j leaves the array unchanged.
		int v = arr[i];
		arr[i] = arr[j];
		arr[j] = v;
	}

	/** a followed by b, as a new array. */
	public static float[] concat(float[] a, float[] b){
		// Neither array may be null; the zero padding from copyOf is overwritten by b.
		float[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/** Same elements in the same order; null counts as empty. */
	public static boolean equals(int[] a, int[] b){
		if(length(a) != length(b)) return false;
		for(int n = 0; n < length(a); n++) if(a[n] != b[n]) return false;
		return true;
	}

	/** Sorts ascending in place, and returns the same array. */
	public static int[] sort(int[] arr){
		// The caller's array is reordered; the return is that same object, not a copy.
		Arrays.sort(arr);
		return arr;
	}
	public static float[] sort(float[] arr){
		// Arrays.sort on floats puts -0.0 before 0.0 and NaN last.
		Arrays.sort(arr);
		return arr;
	}

	/** Permutation that orders the array ascending, ties in index order; the array is left alone. */
	public static int[] idxSort(int[] arr){  return VecSort.heapSort(arr);  }
	public static int[] idxSort(float[] arr){  return VecSort.heapSort(arr);  }

	/** Index of the first maximum, or -1 when empty. */
	public static int idxMax(int[] arr){
		int best = -1;
		// The strict > keeps the earliest of equal maxima; a NaN after the first element never
		// wins.
		for(int n = 0; n < arr.length; n++) if(best < 0 || arr[n] > arr[best]) best = n;
		return best;
	}
	public static int idxMax(float[] arr){
		int best = -1;
		for(int n = 0; n < arr.length; n++) if(best < 0 || arr[n] > arr[best]) best = n;
		return best;
	}

	/** The elements arr[idx[0]], arr[idx[1]], ... */
	public static int[] idxGet(int[] arr, int[] idx){
		int[] ret = new int[idx.length];
		// Indexes may repeat or come in any order; each must be valid for arr.
		for(int n = 0; n < idx.length; n++) ret[n] = arr[idx[n]];
		return ret;
	}

	/** The elements whose mask entry is true, in order. */
	public static int[] maskGet(int[] arr, boolean[] mask){
		// Sized for the case where all are kept, then trimmed to the count; mask must be at least
		// as long as arr.
		int[] ret = new int[arr.length];
		int sz = 0;
		for(int n = 0; n < arr.length; n++) if(mask[n]) ret[sz++] = arr[n];
		return Arrays.copyOf(ret, sz);
	}

	/** Adds to / multiplies every element in place; null is ignored. */
	public static void addTo(float[] arr, float val){  for(int n = 0; n < length(arr); n++) arr[n] += val;  }
	public static void mulBy(float[] arr, float val){  for(int n = 0; n < length(arr); n++) arr[n] *= val;  }

	/** Smallest / largest element of a non-empty array. */
	public static float min(float[] arr){
		// An empty array throws; the first element is compared with itself, which changes nothing.
		// A NaN anywhere makes the result NaN.
		float v = arr[0];
		for(float x : arr) v = Math.min(v, x);
		return v;
	}
	public static float max(float[] arr){
		float v = arr[0];
		for(float x : arr) v = Math.max(v, x);
		return v;
	}

	/** Unboxed copies of the lists. */
	public static String[] primString(ArrayList<String> list){  return list.toArray(new String[list.size()]);  }
	/**
	 * A null entry in the list throws when unboxed.
	 */
	public static boolean[] primBoolean(ArrayList<Boolean> list){
		boolean[] ret = new boolean[list.size()];
		for(int n = 0; n < ret.length; n++) ret[n] = list.get(n);
		return ret;
	}
}
