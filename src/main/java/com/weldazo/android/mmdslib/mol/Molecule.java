package com.weldazo.android.mmdslib.mol;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/** A molecule: atoms and bonds numbered from 1, with derived topology cached until the next edit. */
public class Molecule implements Cloneable, Comparable<Molecule> {

	/** Element symbols by atomic number (index 0 is no element). */
	private static final String[] ELEMENTS = {null,
		"H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca",
		"Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr",
		"Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
		"Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg",
		"Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm",
		"Md", "No", "Lr"};
	/**
	 * Symbol to atomic number, built once from ELEMENTS; index 0 is skipped because it holds null.
	 */
	private static final HashMap<String, Integer> ELEMENT_NUM = new HashMap<String, Integer>();
	static {
		for (int n = 1; n < ELEMENTS.length; n++) ELEMENT_NUM.put(ELEMENTS[n], n);
	}
	/** Valence electrons of the elements whose implicit hydrogens are computed (others get none). */
	private static final String[] VALENCE_EL = {"H", "B", "C", "N", "O", "F", "Si", "P", "S", "Cl", "Ge", "As", "Se", "Br", "Te", "I"};
	/**
	 * Parallel to VALENCE_EL: the same order and length, looked up by the same index.
	 */
	private static final int[] VALENCE_E = {1, 3, 4, 5, 6, 7, 4, 5, 6, 7, 4, 5, 6, 7, 6, 7};

	private static final class Atom {
		String el;
		float x, y, z;
		/**
		 * hExplicit starts at -1, so hydrogens are left to the valence rules until a count is set.
		 */
		int charge, unpaired, hExplicit = -1, isotope, mapNum;
		String[] extra, trans;
	}

	private static final class Bond {
		int from, to, order, type;
		String[] extra, trans;
	}

	private ArrayList<Atom> atoms = new ArrayList<Atom>();
	private ArrayList<Bond> bonds = new ArrayList<Bond>();
	private boolean is3D = false;

	// derived topology, null until needed
	private int[][] adjList = null, adjBonds = null;
	/**
	 * Indexed by atom number minus one; connComp and ringBlock also hold their own values numbered
	 * from 1.
	 */
	private int[] connComp = null, ringBlock = null;
	private boolean[] bondRing = null;

	public Molecule() {}

	/** Deep copy. */
	@Override
	public Molecule clone() {
		Molecule m = new Molecule();
		m.append(this);
		m.is3D = is3D;
		return m;
	}

	/** Compares with another molecule (null counts as empty), through CompareMolecules. */
	@Override
	public int compareTo(Molecule other) {
		return new CompareMolecules(this, other).compare();
	}

	// ---- atoms ----

	public int numAtoms() { return atoms.size(); }
	public int numBonds() { return bonds.size(); }

	public int addAtom(String el, float x, float y) { return addAtom(el, x, y, 0, 0); }

	public int addAtom(String el, float x, float y, int charge, int unpaired) {
		Atom a = new Atom();
		a.el = el;
		a.x = x;
		a.y = y;
		a.charge = charge;
		a.unpaired = unpaired;
		atoms.add(a);
		changed();
		// The new atom's number, counted from 1.
		return atoms.size();
	}

	private Atom atom(int n) { return atoms.get(n - 1); }

	public String atomElement(int n) { return atom(n).el; }
	public float atomX(int n) { return atom(n).x; }
	public float atomY(int n) { return atom(n).y; }
	public float atomZ(int n) { return atom(n).z; }
	public int atomCharge(int n) { return atom(n).charge; }
	public int atomUnpaired(int n) { return atom(n).unpaired; }
	public int atomIsotope(int n) { return atom(n).isotope; }
	public int atomMapNum(int n) { return atom(n).mapNum; }
	/** Explicit hydrogen count, or -1 when it is left to the valence rules. */
	public int atomHExplicit(int n) { return atom(n).hExplicit; }
	public String[] atomExtra(int n) { return atom(n).extra; }
	public String[] atomTransient(int n) { return atom(n).trans; }

	/**
	 * Element, charge and the like don't feed the cached topology, so these setters leave it in
	 * place.
	 */
	public void setAtomElement(int n, String el) { atom(n).el = el; }
	public void setAtomPos(int n, float x, float y) { atom(n).x = x; atom(n).y = y; }
	public void setAtomX(int n, float x) { atom(n).x = x; }
	public void setAtomY(int n, float y) { atom(n).y = y; }
	public void setAtomZ(int n, float z) { atom(n).z = z; }
	public void setAtomCharge(int n, int v) { atom(n).charge = v; }
	public void setAtomUnpaired(int n, int v) { atom(n).unpaired = v; }
	public void setAtomIsotope(int n, int v) { atom(n).isotope = v; }
	public void setAtomMapNum(int n, int v) { atom(n).mapNum = v; }
	public void setAtomHExplicit(int n, int v) { atom(n).hExplicit = v; }
	void setAtomExtra(int n, String[] v) { atom(n).extra = v; }
	void setAtomTransient(int n, String[] v) { atom(n).trans = v; }

	public boolean is3D() { return is3D; }
	public void setIs3D(boolean v) { is3D = v; }

	/** Atomic number, 0 for a label that is not an element. */
	public int atomicNumber(int n) {
		Integer z = ELEMENT_NUM.get(atom(n).el);
		return z == null ? 0 : z;
	}

	/** Hydrogens on the atom: the explicit count when set, otherwise those the valence leaves free. */
	public int atomHydrogens(int n) {
		Atom a = atom(n);
		if (a.hExplicit >= 0) return a.hExplicit;
		int i = 0;
		while (i < VALENCE_EL.length && !VALENCE_EL[i].equals(a.el)) i++;
		if (i == VALENCE_EL.length) return 0;
		int used = a.unpaired;
		for (int b : atomAdjBonds(n)) used += bondOrder(b);
		// Neutral hydrogen takes one bond; charged hydrogen takes none. For example, H bonded once
		// gives 1 - 1 = 0.
		if (i == 0) return Math.max(0, (a.charge == 0 ? 1 : 0) - used);
		// valence electrons less the charge: e.g. N+ behaves as C (4 bonds), O- as F (1 bond)
		int e = VALENCE_E[i] - a.charge;
		// A charge that leaves fewer than 1 or more than 7 electrons (C with +4 or -4, say) gets
		// no hydrogens.
		if (e < 1 || e > 7) return 0;
		int val = e <= 4 ? e : 8 - e;
		// elements below the second row may expand their valence in steps of two (P 3/5, S 2/4/6)
		if (atomicNumber(n) > 10) while (val < used - a.unpaired && val + 2 <= e) val += 2;
		return Math.max(0, val - used);
	}

	/** True when the atom's label must be drawn: anything but a plain carbon with bonds. */
	public boolean atomExplicit(int n) {
		Atom a = atom(n);
		return !a.el.equals("C") || a.charge != 0 || a.unpaired != 0 || a.isotope != 0 || a.hExplicit >= 0 || atomAdjCount(n) == 0;
	}

	/**
	 * An empty molecule gives 0 rather than the sentinel extremes.
	 */
	public float minX() { float v = Float.MAX_VALUE; for (Atom a : atoms) v = Math.min(v, a.x); return atoms.size() == 0 ? 0 : v; }
	public float maxX() { float v = -Float.MAX_VALUE; for (Atom a : atoms) v = Math.max(v, a.x); return atoms.size() == 0 ? 0 : v; }
	public float minY() { float v = Float.MAX_VALUE; for (Atom a : atoms) v = Math.min(v, a.y); return atoms.size() == 0 ? 0 : v; }
	public float maxY() { float v = -Float.MAX_VALUE; for (Atom a : atoms) v = Math.max(v, a.y); return atoms.size() == 0 ? 0 : v; }

	// ---- bonds ----

	public int addBond(int from, int to, int order) { return addBond(from, to, order, 0); }

	/**
	 * The ends are not checked here, but the adjacency build indexes by them, so each must be an
	 * atom number from 1 to numAtoms.
	 */
	public int addBond(int from, int to, int order, int type) {
		Bond b = new Bond();
		b.from = from;
		b.to = to;
		b.order = order;
		b.type = type;
		bonds.add(b);
		changed();
		return bonds.size();
	}

	private Bond bond(int n) { return bonds.get(n - 1); }

	public int bondFrom(int n) { return bond(n).from; }
	public int bondTo(int n) { return bond(n).to; }
	public int bondOrder(int n) { return bond(n).order; }
	public int bondType(int n) { return bond(n).type; }
	public String[] bondExtra(int n) { return bond(n).extra; }
	public String[] bondTransient(int n) { return bond(n).trans; }

	public void setBondFrom(int n, int a) { bond(n).from = a; changed(); }
	public void setBondTo(int n, int a) { bond(n).to = a; changed(); }
	public void setBondFromTo(int n, int from, int to) { bond(n).from = from; bond(n).to = to; changed(); }
	/**
	 * Order and type don't change connectivity, so the cache is kept.
	 */
	public void setBondOrder(int n, int v) { bond(n).order = v; }
	public void setBondType(int n, int v) { bond(n).type = v; }
	void setBondExtra(int n, String[] v) { bond(n).extra = v; }
	void setBondTransient(int n, String[] v) { bond(n).trans = v; }

	/** The bond joining the two atoms, in either direction, or 0. */
	public int findBond(int a1, int a2) {
		for (int n = 1; n <= bonds.size(); n++) {
			Bond b = bond(n);
			if ((b.from == a1 && b.to == a2) || (b.from == a2 && b.to == a1)) return n;
		}
		return 0;
	}

	/** Deletes the atom and its bonds; later atoms and bonds move down by one. */
	public void deleteAtomAndBonds(int n) {
		// Walking backwards lets a removal happen without skipping the next bond. Surviving bonds
		// above n are renumbered to match the atom shift.
		for (int i = bonds.size() - 1; i >= 0; i--) {
			Bond b = bonds.get(i);
			if (b.from == n || b.to == n) bonds.remove(i);
			else {
				if (b.from > n) b.from--;
				if (b.to > n) b.to--;
			}
		}
		atoms.remove(n - 1);
		changed();
	}

	/** Deletes the bond; later bonds move down by one. */
	public void deleteBond(int n) {
		bonds.remove(n - 1);
		changed();
	}

	/** Appends copies of the fragment's atoms and bonds, after the existing ones. */
	public void append(Molecule frag) {
		// Fragment atom k becomes atom base + k, so its bonds are offset by base.
		int base = atoms.size();
		for (Atom a : frag.atoms) {
			Atom c = new Atom();
			c.el = a.el;
			c.x = a.x;
			c.y = a.y;
			c.z = a.z;
			c.charge = a.charge;
			c.unpaired = a.unpaired;
			c.hExplicit = a.hExplicit;
			c.isotope = a.isotope;
			c.mapNum = a.mapNum;
			c.extra = a.extra == null ? null : a.extra.clone();
			c.trans = a.trans == null ? null : a.trans.clone();
			atoms.add(c);
		}
		for (Bond b : frag.bonds) {
			Bond c = new Bond();
			c.from = b.from + base;
			c.to = b.to + base;
			c.order = b.order;
			c.type = b.type;
			c.extra = b.extra == null ? null : b.extra.clone();
			c.trans = b.trans == null ? null : b.trans.clone();
			bonds.add(c);
		}
		// is3D is only ever raised here, never cleared.
		if (frag.is3D) is3D = true;
		changed();
	}

	// ---- derived topology ----

	/** Drops the cached topology after an edit that adds, removes or reconnects atoms or bonds (the only
	 *  edits it depends on; hydrogens and the like are computed on each call). */
	private void changed() {
		adjList = adjBonds = null;
		connComp = ringBlock = null;
		bondRing = null;
	}

	/**
	 * Two passes: first count each atom's bonds to size the arrays exactly, then fill them.
	 */
	private void buildAdjacency() {
		if (adjList != null) return;
		int na = atoms.size();
		int[] count = new int[na];
		for (Bond b : bonds) {
			count[b.from - 1]++;
			count[b.to - 1]++;
		}
		int[][] al = new int[na][], ab = new int[na][];
		for (int n = 0; n < na; n++) {
			al[n] = new int[count[n]];
			ab[n] = new int[count[n]];
			// The count is reset so it can serve as the fill cursor in the second pass.
			count[n] = 0;
		}
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = bonds.get(i);
			int f = b.from - 1, t = b.to - 1;
			al[f][count[f]] = b.to;
			ab[f][count[f]++] = i + 1;
			al[t][count[t]] = b.from;
			ab[t][count[t]++] = i + 1;
		}
		adjList = al;
		adjBonds = ab;
	}

	/**
	 * The cached arrays themselves are returned. Writing into them alters later results until the
	 * next edit rebuilds them.
	 */
	public int[] atomAdjList(int n) { buildAdjacency(); return adjList[n - 1]; }
	public int[] atomAdjBonds(int n) { buildAdjacency(); return adjBonds[n - 1]; }
	public int atomAdjCount(int n) { buildAdjacency(); return adjList[n - 1].length; }

	/** Connected component of the atom, numbered from 1. */
	public int atomConnComp(int n) {
		if (connComp == null) connComp = components(null);
		return connComp[n - 1];
	}

	/** Ring block (fused ring system) of the atom, numbered from 1, or 0 when the atom is in no ring. */
	public int atomRingBlock(int n) {
		if (ringBlock == null) {
			findRingBonds();
			int[] cc = components(bondRing);
			boolean[] inRing = new boolean[atoms.size()];
			// An atom counts as in a ring when any of its bonds is a ring bond.
			for (int i = 0; i < bonds.size(); i++) if (bondRing[i]) inRing[bonds.get(i).from - 1] = inRing[bonds.get(i).to - 1] = true;
			// renumber the components holding ring atoms from 1
			int[] map = new int[atoms.size() + 1];
			int count = 0;
			for (int i = 0; i < cc.length; i++) if (inRing[i] && map[cc[i]] == 0) map[cc[i]] = ++count;
			// Components without ring atoms fold into 0, so block numbers stay dense: 1, 2, ….
			for (int i = 0; i < cc.length; i++) cc[i] = inRing[i] ? map[cc[i]] : 0;
			ringBlock = cc;
		}
		return ringBlock[n - 1];
	}

	/** True when the bond lies in a ring (it is not a bridge). */
	public boolean bondInRing(int n) {
		findRingBonds();
		return bondRing[n - 1];
	}

	/** Components numbered from 1, following only the bonds whose mask entry is true (all if mask is null). */
	private int[] components(boolean[] bondMask) {
		buildAdjacency();
		int na = atoms.size();
		int[] cc = new int[na];
		// Each atom is marked before it is pushed, so it is pushed at most once and na slots
		// suffice.
		int[] stack = new int[na];
		int count = 0;
		for (int s = 0; s < na; s++) if (cc[s] == 0) {
			cc[s] = ++count;
			int sp = 0;
			stack[sp++] = s;
			while (sp > 0) {
				int a = stack[--sp];
				for (int i = 0; i < adjList[a].length; i++) {
					int o = adjList[a][i] - 1;
					if (cc[o] != 0 || (bondMask != null && !bondMask[adjBonds[a][i] - 1])) continue;
					cc[o] = count;
					stack[sp++] = o;
				}
			}
		}
		return cc;
	}

	/** Marks each bond whose ends stay connected without it. */
	private void findRingBonds() {
		if (bondRing != null) return;
		int nb = bonds.size();
		boolean[] ring = new boolean[nb];
		boolean[] mask = new boolean[nb];
		Arrays.fill(mask, true);
		// One component search per bond, so the cost grows with bonds times the molecule size. The
		// result is cached.
		for (int i = 0; i < nb; i++) {
			Bond b = bonds.get(i);
			// A bond from an atom to itself is never marked as a ring bond.
			if (b.from == b.to) continue;
			mask[i] = false;
			int[] cc = components(mask);
			mask[i] = true;
			ring[i] = cc[b.from - 1] == cc[b.to - 1];
		}
		bondRing = ring;
	}

	/** All rings of exactly the given size, each listing its atoms in order around the ring. */
	public int[][] findRingsOfSize(int size) {
		ArrayList<int[]> rings = new ArrayList<int[]>();
		int[] path = new int[size];
		// atomRingBlock also fills bondRing, which ringWalk reads. Only ring atoms can start a
		// ring.
		for (int n = 1; n <= atoms.size(); n++) if (atomRingBlock(n) > 0) {
			path[0] = n;
			ringWalk(path, 1, rings);
		}
		return rings.toArray(new int[rings.size()][]);
	}

	/** Extends the path through ring bonds to atoms above the start atom; each ring is kept once. */
	private void ringWalk(int[] path, int len, ArrayList<int[]> rings) {
		int last = path[len - 1];
		int[] adj = atomAdjList(last), adjb = atomAdjBonds(last);
		for (int i = 0; i < adj.length; i++) {
			int a = adj[i];
			if (!bondRing[adjb[i] - 1]) continue;
			if (len == path.length) {
				// Each ring is reached in both directions from its lowest atom. Keeping only the
				// walk whose second atom is lower than its last stores it once.
				if (a == path[0] && path[1] < path[len - 1]) rings.add(path.clone());
				continue;
			}
			// The start is the ring's lowest-numbered atom, so the same ring is not found again
			// from another start.
			if (a <= path[0]) continue;
			boolean seen = false;
			for (int j = 1; j < len; j++) if (path[j] == a) seen = true;
			if (seen) continue;
			path[len] = a;
			ringWalk(path, len + 1, rings);
		}
	}

	// ---- native text ----

	/** Writes the native "SketchEl" text. */
	@Override
	public String toString() {
		// Locale.US keeps the decimal point a dot whatever the device locale is.
		DecimalFormat fmt = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));
		StringBuilder sb = new StringBuilder();
		sb.append("SketchEl!(").append(atoms.size()).append(',').append(bonds.size()).append(")\n");
		for (int n = 1; n <= atoms.size(); n++) {
			Atom a = atom(n);
			sb.append(escape(a.el)).append('=').append(fmt.format(a.x)).append(',').append(fmt.format(a.y));
			sb.append(';').append(a.charge).append(',').append(a.unpaired);
			if (a.hExplicit >= 0) sb.append(",h").append(a.hExplicit);
			else if (atomHydrogens(n) > 0) sb.append(",i").append(atomHydrogens(n));
			if (a.isotope != 0) sb.append(",m").append(a.isotope);
			if (a.mapNum != 0) sb.append(",n").append(a.mapNum);
			if (is3D) sb.append(",z").append(fmt.format(a.z));
			appendStrings(sb, 'e', a.extra);
			appendStrings(sb, 't', a.trans);
			sb.append('\n');
		}
		for (Bond b : bonds) {
			sb.append(b.from).append('-').append(b.to).append('=').append(b.order).append(',').append(b.type);
			appendStrings(sb, 'e', b.extra);
			appendStrings(sb, 't', b.trans);
			sb.append('\n');
		}
		sb.append("!End\n");
		return sb.toString();
	}

	/**
	 * Reads the native text, or returns null if it is not valid. Atom lines are
	 * El=x,y;charge,unpaired then tokens: h explicit hydrogens, i implicit hydrogens (informative only),
	 * m isotope, n map number, z z-coordinate, e extra, t transient; bond lines from-to=order,type then e/t.
	 */
	public static Molecule fromString(String text) {
		try {
			// Whitespace around line breaks, including a carriage return, is dropped.
			String[] lines = text.trim().split("\\s*\\n\\s*");
			if (!lines[0].startsWith("SketchEl!(") || !lines[0].endsWith(")")) return null;
			// 10 is the length of "SketchEl!(".
			String[] counts = lines[0].substring(10, lines[0].length() - 1).split(",");
			int na = Integer.parseInt(counts[0].trim()), nb = Integer.parseInt(counts[1].trim());
			// Header, na atom lines, nb bond lines and "!End", with nothing else.
			if (lines.length != na + nb + 2 || !lines[na + nb + 1].equals("!End")) return null;
			Molecule mol = new Molecule();
			for (int n = 1; n <= na; n++) {
				String line = lines[n];
				int eq = line.indexOf('='), semi = line.indexOf(';', eq);
				String[] xy = line.substring(eq + 1, semi).split(",");
				// The -1 limit keeps empty trailing fields. An empty token then fails on substring
				// and the text is refused.
				String[] bits = line.substring(semi + 1).split(",", -1);
				if (eq < 1 || xy.length != 2 || bits.length < 2) return null;
				mol.addAtom(unescape(line.substring(0, eq)), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]),
						Integer.parseInt(bits[0]), Integer.parseInt(bits[1]));
				for (int i = 2; i < bits.length; i++) {
					char c = bits[i].length() > 0 ? bits[i].charAt(0) : ' ';
					String v = bits[i].substring(1);
					if (c == 'h') mol.setAtomHExplicit(n, Integer.parseInt(v));
					else if (c == 'm') mol.setAtomIsotope(n, Integer.parseInt(v));
					else if (c == 'n') mol.setAtomMapNum(n, Integer.parseInt(v));
					else if (c == 'z') { mol.setAtomZ(n, Float.parseFloat(v)); mol.is3D = true; }
					else if (c == 'e') mol.setAtomExtra(n, addString(mol.atomExtra(n), unescape(v)));
					else if (c == 't') mol.setAtomTransient(n, addString(mol.atomTransient(n), unescape(v)));
					else if (c != 'i') return null;
				}
			}
			for (int n = 1; n <= nb; n++) {
				String line = lines[na + n];
				int dash = line.indexOf('-'), eq = line.indexOf('=');
				String[] bits = line.substring(eq + 1).split(",", -1);
				int from = Integer.parseInt(line.substring(0, dash)), to = Integer.parseInt(line.substring(dash + 1, eq));
				// Both ends must name atoms already read.
				if (from < 1 || from > na || to < 1 || to > na || bits.length < 2) return null;
				mol.addBond(from, to, Integer.parseInt(bits[0]), Integer.parseInt(bits[1]));
				for (int i = 2; i < bits.length; i++) {
					char c = bits[i].length() > 0 ? bits[i].charAt(0) : ' ';
					if (c == 'e') mol.setBondExtra(n, addString(mol.bondExtra(n), unescape(bits[i].substring(1))));
					else if (c == 't') mol.setBondTransient(n, addString(mol.bondTransient(n), unescape(bits[i].substring(1))));
					else return null;
				}
			}
			return mol;
		} catch (RuntimeException ex) {
			// bad numbers, missing separators and short text all mean the text is not a molecule
			return null;
		}
	}

	private static void appendStrings(StringBuilder sb, char prefix, String[] list) {
		if (list != null) for (String s : list) sb.append(',').append(prefix).append(escape(s));
	}

	/**
	 * Appends a copy one longer, keeping the order of earlier entries.
	 */
	private static String[] addString(String[] list, String s) {
		int len = list == null ? 0 : list.length;
		String[] r = new String[len + 1];
		if (len > 0) System.arraycopy(list, 0, r, 0, len);
		r[len] = s;
		return r;
	}

	/** Escapes separators, whitespace, XML-sensitive and non-ASCII characters as a backslash and 4 hex digits. */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// For example, ',' becomes \002C. A character beyond the 16-bit range is stored as two
			// surrogates, each escaped on its own.
			if (c <= ' ' || c > '~' || "\\,;=<>&]".indexOf(c) >= 0) sb.append(String.format("\\%04X", (int)c));
			else sb.append(c);
		}
		return sb.toString();
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				// A backslash must be followed by exactly 4 hex digits. Anything else throws, and
				// fromString returns null.
				sb.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else sb.append(c);
		}
		return sb.toString();
	}
}
