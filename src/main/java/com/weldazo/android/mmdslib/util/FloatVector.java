package com.weldazo.android.mmdslib.util;

/** A resizable array of primitive float values. */
public final class FloatVector {

	private int size;
	private float[] data;
	
	public FloatVector(){  size = 0;  data = new float[10]; }
	public FloatVector(int cap){  size = 0;  data = new float[cap]; }
	public FloatVector(float[] src){  data = Vec.duplicate(src);  size = data.length;  }
	/**
	 * Copies only src's used elements, so the new vector's capacity equals src's size.
	 */
	public FloatVector(FloatVector src){  data = src.getData();  size = data.length;  }
	
	public int size(){  return size;  }
	public int getCapacity(){  return data.length;  }
	/** The maximum size of the array can be set without changing the displayed
		size attribute of the FloatVector.
		@throws ArrayIndexOutOfBoundsException if cap is less than the current size */
	public void setCapacity(int cap){
		// The size check only runs when the capacity actually changes.
		if(data.length!=cap){
			if(cap<size) throw new ArrayIndexOutOfBoundsException("Setting capacity to "+cap+" when size is "+size);
			data = Vec.resize(data,cap);
			}
		}
	
	/** Returns the data as an array with size equal to the size of the FloatVector. */
	public float[] getData(){  return Vec.resize(data,size);  }
	/**
	 * The caller shares the backing array, so writes through it change this vector until the next
	 * reallocation.
	 */
	public float[] getDirect(){
		// trims the backing array to the current size and returns it without copying
		if(data.length!=size) data = Vec.resize(data,size);
		return data;
		}
	
	public FloatVector clone(){  return new FloatVector(this);  }
	
	public float get(int N){
		if(N>=size) throw new ArrayIndexOutOfBoundsException("Access index "+N+" of array with size "+size);
		return data[N];
		}
	
	public void set(int N,float v){
		if(N>=size) throw new ArrayIndexOutOfBoundsException("Setting index "+N+" of array with size "+size);
		data[N] = v;
		}
	
	public void add(float v){
		if(size>=data.length){ // need to increase capacity
			// Growth is half the current size, at least 10 and at most 1000; for size 40 the
			// capacity goes to 60.
			int incr = Math.min(1000,Math.max(10,size>>1));
			setCapacity(size+incr);
			}
		data[size++] = v;
		}
	
	/** Appends all elements of the array; a null array is ignored. */
	public void add(float[] v){
		if(v!=null){
			// This grows to exactly the needed size, so the following single add has to grow
			// again.
			if(size+v.length>=data.length) setCapacity(size+v.length);
			for(int n=0; n<v.length; n++) data[size++] = v[n];
			}
		}

	public void add(FloatVector v){  add(v.getDirect());  }
	
	public void insert(int N,float v){
		// N equal to size is allowed and appends; add runs first so the array has room before
		// elements shift right.
		if(N>size) throw new ArrayIndexOutOfBoundsException("Inserting index "+N+" of array with size "+size);
		add(v);
		if(N==size-1) return;
		for(int n=size-1; n>N; n--) data[n] = data[n-1];
		data[N] = v; 
		}
	
	public void clear(){  size = 0;  }
	
	public void remove(int N){
		if(N>=size) throw new ArrayIndexOutOfBoundsException("Deleting index "+N+" of array with size "+size);
		// Shifts the tail left one place; the capacity stays the same.
		for(int n=N; n<size-1; n++) data[n] = data[n+1];
		--size;
		}
	
	public void offset(int N,float v){
		if(N>=size) throw new ArrayIndexOutOfBoundsException("Adding to index "+N+" of array with size "+size);
		data[N] += v;
		}
		
	/**
	 * Only bounded by capacity, not by size.
	 */
	public void swap(int N1,int N2){
		float v = data[N1];  data[N1] = data[N2];  data[N2] = v; }
	
	public int indexOf(float v){
		int n=0;
		// Uses fltEqual rather than ==, so values within that tolerance count as found; returns -1
		// when nothing matches.
		for(; n<size; n++) if(Util.fltEqual(data[n],v)) return n;
		return -1;
		}
	
	/**
	 * getDirect trims the array first so sorting never touches unused slots.
	 */
	public void sort(){  data = Vec.sort(getDirect());  }
	public int[] idxSort(){  return Vec.idxSort(getDirect());  }
	
	public String toString(){  return Util.arrayStr(getDirect());  }
	
} // class
