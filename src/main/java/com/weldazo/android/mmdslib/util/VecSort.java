/*
 * Computes the permutation of indices that orders an int, float, double or String array ascending,
 * without moving the input. Each overload builds a max-heap over an index array, where a larger
 * value ranks higher, or on equal values a larger index does. It then repeatedly moves the heap
 * top to the end. A final pass puts equal values in ascending index order, so ties keep their
 * input order.
 */
package com.weldazo.android.mmdslib.util;

public class VecSort{

	// Heap sort

	public static int[] heapSort(int[] arr){
		// For {3,1,3} the result is {1,0,2}: the 1 first, then the two 3s in their input order.
		int sz = arr.length;
		int[] idx = Vec.identity0(sz);
		// Sifts down every parent node, from the last one at (sz>>1)-1 back to the root.
		for(int n=(sz>>1)-1 ; n>=0 ; --n)
			heapSortSubset(idx,arr,n,sz);
		// Each round swaps the largest remaining entry into slot end and restores the heap over
		// the first end slots.
		for(int end=sz ; end>1 ; ){
			--end;
			Vec.swap(idx,0,end);
			heapSortSubset(idx,arr,0,end);
		}

		// Sort identical values by index value
		for(int p=0 ; p<sz-1 ; ){
			// The child pick in heapSortSubset ignores indices, so equal values can end up out of
			// index order. This pass swaps such adjacent pairs and steps back one until each run
			// of equal values is ascending by index.
			if(arr[idx[p]] == arr[idx[p+1]] && idx[p] > idx[p+1]){
				Vec.swap(idx,p,p+1);
				if(p > 0)
					--p;
			}else
				++p;
		}

		return idx;
	}

	/**
	 * Moves idx[root] down while a child outranks it, taking the child with the larger value at
	 * each level.
	 */
	private static void heapSortSubset(int[] idx, int[] arr, int root, int end){
        for(int child=root*2+1 ; child<end ; child=root*2+1){
			if(child + 1 < end &&  arr[idx[child+1]] > arr[idx[child]])
                ++child;
			if(arr[idx[root]] > arr[idx[child]] ||
					(arr[idx[root]] == arr[idx[child]] && idx[root] > idx[child]))
				break;
			int swap = idx[root];
			idx[root] = idx[child];
			idx[child] = swap;
            root = child;
		}
	}

	public static int[] heapSort(float[] arr){
		int sz = arr.length;
		int[] idx = Vec.identity0(sz);
		for(int n=(sz>>1)-1 ; n>=0 ; --n)
			heapSortSubset(idx,arr,n,sz);
		for(int end=sz ; end>1 ; ){
			--end;
			Vec.swap(idx,0,end);
			heapSortSubset(idx,arr,0,end);
		}

		// Sort identical values by index value
		for(int p=0 ; p<sz-1 ; ){
			if(arr[idx[p]] == arr[idx[p+1]] && idx[p] > idx[p+1]){
				Vec.swap(idx,p,p+1);
				if(p > 0)
					--p;
			}else
				++p;
		}

		return idx;
	}

	private static void heapSortSubset(int[] idx, float[] arr, int root, int end){
		for(int child=root*2+1 ; child<end ; child=root*2+1){
			if(child + 1 < end &&  arr[idx[child+1]] > arr[idx[child]])
				++child;
			if(arr[idx[root]] > arr[idx[child]] ||
					(arr[idx[root]] == arr[idx[child]] && idx[root] > idx[child]))
				break;
			int swap = idx[root];
			idx[root] = idx[child];
			idx[child] = swap;
			root = child;
		}
	}

	public static int[] heapSort(double[] arr){
		int sz = arr.length;
		int[] idx = Vec.identity0(sz);
		for(int n=(sz>>1)-1 ; n>=0 ; --n)
			heapSortSubset(idx,arr,n,sz);
		for(int end=sz ; end>1 ; ){
			--end;
			Vec.swap(idx,0,end);
			heapSortSubset(idx,arr,0,end);
		}

		// Sort identical values by index value
		for(int p=0 ; p<sz-1 ; ){
			if(arr[idx[p]] == arr[idx[p+1]] && idx[p] > idx[p+1]){
				Vec.swap(idx,p,p+1);
				if(p > 0)
					--p;
			}else
				++p;
		}

		return idx;
	}

	private static void heapSortSubset(int[] idx, double[] arr, int root, int end){
		for(int child=root*2+1 ; child<end ; child=root*2+1){
			if(child + 1 < end &&  arr[idx[child+1]] > arr[idx[child]])
				++child;
			if(arr[idx[root]] > arr[idx[child]] ||
					(arr[idx[root]] == arr[idx[child]] && idx[root] > idx[child]))
				break;
			int swap = idx[root];
			idx[root] = idx[child];
			idx[child] = swap;
			root = child;
		}
	}
	
	public static int[] heapSort(String[] arr){
		int sz = arr.length;
		int[] idx = Vec.identity0(sz);
		for(int n=(sz>>1)-1 ; n>=0 ; --n)
			heapSortSubset(idx,arr,n,sz);
		for(int end=sz ; end>1 ; ){
			--end;
			Vec.swap(idx,0,end);
			heapSortSubset(idx,arr,0,end);
		}

		// Sort identical values by index value
		for(int p=0 ; p<sz-1 ; ){
			// A null element makes equals or compareTo throw NullPointerException.
			if(arr[idx[p]].equals(arr[idx[p+1]]) && idx[p] > idx[p+1]){
				Vec.swap(idx,p,p+1);
				if(p > 0)
					--p;
			}else
				++p;
		}

		return idx;
	}

	private static void heapSortSubset(int[] idx, String[] arr, int root, int end){
		for(int child=root*2+1 ; child<end ; child=root*2+1){
			if(child + 1 < end &&  arr[idx[child+1]].compareTo(arr[idx[child]]) > 0)
				++child;
			int cmp = arr[idx[root]].compareTo(arr[idx[child]]);
			if(cmp > 0 || (cmp == 0 && idx[root] > idx[child]))
				break;
			int swap = idx[root];
			idx[root] = idx[child];
			idx[child] = swap;
			root = child;
		}
	}

}
