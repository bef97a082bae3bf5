/*
 * Keeps a growable list of ints in a backing array whose length (the capacity) can exceed size,
 * the count of used slots. Appends grow the array through Vec.resize, and removals shift later
 * elements down. getDirect and sort trim the array to exactly size slots.
 */
package com.weldazo.android.mmdslib.util;

public final class IntVector{
	
	private int size;
	private int[] data;

	public IntVector(){
		size = 0;
		data = new int[10];
	}

	public IntVector(int cap){
		size = 0;
		data = new int[cap];
	}

	public IntVector(int[] src){
		data = Vec.duplicate(src);
		size = data.length;
	}

	public IntVector(IntVector src){
		data = src.getData();
		size = data.length;
	}

	public int size(){
		return size;
	}

	public int getCapacity(){
		return data.length;
	}
	
	/**
	 * Refuses to shrink below size so no stored element is lost; asking for the current capacity
	 * does nothing.
	 */
	public void setCapacity(int cap){
		if(data.length != cap){
			if(cap < size)
				throw new ArrayIndexOutOfBoundsException("Setting capacity to "+cap+" when size is "+size);
			data = Vec.resize(data,cap);
		}
	}
	
	public int[] getData(){
		return Vec.resize(data,size);
	}

	/**
	 * Trims data to size before returning it, so the next add has to grow the array again.
	 */
	public int[] getDirect(){
		if(data.length != size)
			data = Vec.resize(data,size);
		return data;
	}

	public IntVector clone(){
		return new IntVector(this);
	}

	/**
	 * Only the upper bound is tested here; a negative index fails in the array access itself.
	 */
	public int get(int index){
		if(index >= size)
			throw new ArrayIndexOutOfBoundsException("Access index "+index+" of array with size "+size);
		return data[index];
	}
	
	public void set(int index, int value){
		if(index >= size)
			throw new ArrayIndexOutOfBoundsException("Setting index "+index+" of array with size "+size);
		data[index] = value;
	}

	public int pull(int index){
		int value = get(index);
		remove(index);
		return value;
	}

	public void add(int value){
		if(size >= data.length){
			// Grows by half the current size, held between 10 and 1000: size 4 adds 10, size 40
			// adds 20, size 5000 adds 1000.
			int incr = Math.min(1000, Math.max(10, size >> 1));
			setCapacity(size + incr);
		}
		data[size++] = value;
	}

	public void add(int[] values){
		if(values != null){
			if(size + values.length >= data.length)
				setCapacity(size + values.length);
			for(int n=0 ; n<values.length ; n++)
				data[size++] = values[n];
		}
	}

	public void add(IntVector other){
		add(other.getDirect());
	}
	
	public void insert(int index, int value){
		if(index > size)
			throw new ArrayIndexOutOfBoundsException("Inserting index "+index+" of array with size "+size);
		// Appending first makes room for one more slot, and the loop then shifts elements right.
		// Inserting 9 at index 1 into [1,2,3] gives [1,2,3,9], then [1,2,2,3], then [1,9,2,3].
		add(value);
		if(index == size)
			return;
		for(int n=size-1 ; n>index ; --n)
			data[n] = data[n-1];
		data[index] = value;
	}
	
	/**
	 * Keeps the capacity and old contents; only the count is reset.
	 */
	public void clear(){
		size = 0;
	}
	
	public void remove(int index){
		if(index >= size)
			throw new ArrayIndexOutOfBoundsException("Deleting index "+index+" of array with size "+size);
		for(int n=index ; n<size-1 ; ++n)
			data[n] = data[n+1];
		--size;
	}

	public void offset(int index, int delta){
		if(index >= size)
			throw new ArrayIndexOutOfBoundsException("Adding to index "+index+" of array with size "+size);
		data[index] += delta;
	}

	/**
	 * Indices here are bounded only by the array length, not by size.
	 */
	public void swap(int index1, int index2){
		int v = data[index1];
		data[index1] = data[index2];
		data[index2] = v;
	}

	public int indexOf(int value){
		for(int n=0 ; n<size ; ++n)
			if(data[n] == value)
				return n;
		return -1;
	}
	
	public void sort(){
		data = Vec.sort(getDirect());
	}
	
	public int[] idxSort(){
		return Vec.idxSort(getDirect());
	}

	public void addUnique(int value){
		if(indexOf(value) < 0)
			add(value);
	}
	
	public String toString(){
		return Util.arrayStr(getDirect());
	}
	
}
