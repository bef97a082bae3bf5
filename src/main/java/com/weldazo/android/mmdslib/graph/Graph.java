package com.weldazo.android.mmdslib.graph;

import com.weldazo.android.mmdslib.mol.Molecule;

/** The bond graph of a molecule, nodes numbered from 0 (atom n is node n-1). */
public class Graph {
	private int[][] adj;

	public Graph(Molecule mol) {
		adj = new int[mol.numAtoms()][];
		for (int n = 1; n <= mol.numAtoms(); n++) {
			int[] a = mol.atomAdjList(n);
			adj[n - 1] = new int[a.length];
			// Atoms count from 1 and nodes from 0, so every neighbour shifts down by one.
			for (int i = 0; i < a.length; i++) adj[n - 1][i] = a[i] - 1;
		}
	}

	/** Breadth-first distances from the start node; unreachable nodes get the node count. */
	public int[] calculateBFS(int start) {
		int sz = adj.length;
		int[] dist = new int[sz], queue = new int[sz];
		// The node count doubles as the unvisited mark. A start outside the range leaves every
		// distance at that value.
		java.util.Arrays.fill(dist, sz);
		if (start < 0 || start >= sz) return dist;
		int head = 0, tail = 0;
		dist[start] = 0;
		queue[tail++] = start;
		while (head < tail) {
			int n = queue[head++];
			for (int o : adj[n]) if (dist[o] == sz) {
				dist[o] = dist[n] + 1;
				queue[tail++] = o;
			}
		}
		return dist;
	}
}
