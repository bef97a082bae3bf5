/*
 * Fuses a template fragment onto an existing molecule by generating candidate placements
 * (permutations), scoring them, and keeping an ordered list the caller can step through. The
 * constructor pulls any bonded X guide atoms out of the template into a separate guide template. A
 * caller then runs one of the permute methods; each builds raw candidates with the compose
 * helpers, and each helper appends a transformed template clone to a clone of the molecule and
 * merges the overlapping atoms. affixRawPermutations removes duplicates, scores and orders the
 * candidates, and appends them to the shared list; setPerm, shiftPerm and currentPerm move a
 * cursor over that list.
 */
package com.weldazo.android.mmdslib.mol;

import android.os.SystemClock;
import android.util.FloatMath;

import com.weldazo.android.mmdslib.graph.Graph;
import com.weldazo.android.mmdslib.util.FloatVector;
import com.weldazo.android.mmdslib.util.IntVector;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;

public class TemplateFusion {

	/**
	 * Temporary element label given to the second X guide in composeGuidedOne so that atom can be
	 * found and deleted after merging; removeExtraGuides treats it like X.
	 */
	public static final String RESERVED_GUIDESYMBOL = "XXX";


	/**
	 * In seconds; the loops compare it, times 1000, with elapsed uptime milliseconds, and stop
	 * starting new candidates once it is exceeded, while candidates already built are still
	 * affixed.
	 */
	private final float TIME_LIMIT = 5.0f;
	private final boolean DEBUG = false;

	/**
	 * Target molecule; scorePermutation also reads its coordinates as the reference positions for
	 * overlap and angle checks.
	 */
	private Molecule  mol;
	/**
	 * Template; huntForGuides deletes the bonded X atoms directly from the object passed to the
	 * constructor, so afterwards it holds the template without guides.
	 */
	private Molecule  templ;
	private String    abbrev;

	/**
	 * Copy of the template taken before the X atoms were deleted; null when no X atom has a
	 * neighbour. Whenever it is non-null, guideidx and guideadj each hold at least one entry.
	 */
	private Molecule       guidetempl   = null;
	/**
	 * 1-based indices of the bonded X atoms within guidetempl.
	 */
	private int[]          guideidx     = null;
	/**
	 * Distinct neighbours of those X atoms, each listed once.
	 */
	private int[]          guideadj     = null;
	/**
	 * Number of molecule atoms given to the last permute call; permuteNone leaves it unchanged.
	 */
	private int            numAttach    = 0;
	/**
	 * When true, the permute methods skip the unguided (direct and bridged) compositions.
	 */
	private boolean        withGuideOnly = false;

	// active permutation list
	private ArrayList <Permutation> perms = new ArrayList <Permutation> ();
	/**
	 * Cursor into perms. The list is never cleared here, so repeated permute calls keep adding to
	 * it.
	 */
	private int permidx = 0;

	// Permutation container
	public static final class Permutation {
		public Molecule       mol;          // permuted molecule
		public Molecule       display;      // display fragment (superimposed on mol)
		/**
		 * Original atoms map to their own 1-based index and template atoms to 0; entries are
		 * removed whenever atoms are deleted, so the array stays aligned with mol.
		 */
		public int[]          srcidx;       // index:  mol->input
		/**
		 * Parallel to temidx: the k-th molecule atom is paired with the k-th atom of display.
		 */
		public int[]          molidx;       // attached atoms, original molecule
		public int[]          temidx;       // attached atoms, template
		/**
		 * Taken from a breadth-first search of the template graph started at node 0; weighted by
		 * 0.2 in scoring and used in the duplicate tie-break.
		 */
		public int            attdist = 0;  // graph distance of the template attachment atom
		public boolean        guided = false;    // true = guided attachment
		public boolean        bridged = false;   // true = bridged attachment
		/**
		 * Added straight to the score: -51 for occupied-to-open single attachments, 1 for the
		 * like-element penalty.
		 */
		public float          scoreModifier = 0; // modifies permutation alignment score
		/**
		 * Index in mol of the atom that was bonded to the deleted placeholder, or 0 when there was
		 * none.
		 */
		public int            chainSelect = 0;   // chosen atom in alkyl chain
	}

	/**
	 * Stores the references, then splits off the guide atoms, which modifies templ.
	 */
	public TemplateFusion (Molecule mol, Molecule templ, String abbrev) {
		this.mol = mol;
		this.templ = templ;
		this.abbrev = abbrev;

		huntForGuides();
	}

	public Molecule getMolecule () {
		return mol;
	}

	public Molecule getTemplate () {
		return templ;
	}

	public String getAbbrev () {
		return abbrev;
	}

	public Molecule getGuideTemplate () {
		return guidetempl;
	}

	public int getNumAttach () {
		return numAttach;
	}

	public int  numPerms () {
		return perms.size();
	}

	public void  setPerm (int N) {
		permidx = N;
	}

	/**
	 * Returns null when the list is empty or the cursor is negative, for example after
	 * setPerm(-1).
	 */
	public Permutation currentPerm () {
		if(perms.size() == 0 || permidx < 0)
			return null;
		return perms.get(permidx);
	}

	/**
	 * Wraps the cursor once in either direction: with 5 entries, index 4 plus 1 becomes 0, and
	 * index 0 minus 1 becomes 4. Steps larger than the list size are wrapped only once.
	 */
	public void shiftPerm (int dir) {
		permidx += dir;
		if(permidx < 0)
			permidx += perms.size();
		if(permidx >= perms.size())
			permidx -= perms.size();
	}


	//
	//	Attach template to molecule at alternative sites.  Transfers constructed
	//	molecule and permutations to the active permutation list.
	//

	public void permuteNone () {	// no attachment (ex. simple translate-rotate)

		// The template is placed one unit to the right of the molecule and centred vertically: for
		// a molecule spanning X 0..4 and a template with minX -1, dx = 5 - (-1) = 6.
		Molecule oldmol = mol.clone();
		Molecule newmol = templ.clone();

		if(oldmol.numAtoms() > 0) {
			float dx = (oldmol.maxX()+1) - newmol.minX();
			float dy = 0.5f*(oldmol.minY()+oldmol.maxY()) - 0.5f*(newmol.minY()+newmol.maxY());
			CoordUtil.translateMolecule(newmol, dx, dy);
		}

		float cx = 0.5f*(newmol.minX()+newmol.maxX());
		float cy = 0.5f*(newmol.minY()+newmol.maxY());

		// Sixteen trial angles in degrees; multiplying by 0.017453292 (pi/180) converts them to
		// radians, and each is negated before rotation.
		final float[] ROTN = {0, 30, 45, 60, 90, 120, 135, 150, 180, 210, 225, 240, 270, 300, 315, 330};

		for(int n=0;n<ROTN.length;n++) {
			Molecule rotmol = newmol.clone();
			CoordUtil.rotateMolecule(rotmol, cx, cy, -ROTN[n]*0.017453292f);

			// unique orientation?
			int i;
			// A rotation whose fragment is sketch-equivalent to any display already in perms,
			// including those from earlier calls, is skipped.
			for(i=0;i<perms.size();i++) {
				if(CoordUtil.sketchEquivalent(rotmol, perms.get(i).display))
					break;
			}
			if(i < perms.size())
				continue;

			// These entries go straight into perms without scoring or sorting, and molidx and
			// temidx stay null.
			Permutation p = new Permutation();
			p.mol = oldmol.clone();
			p.mol.append(rotmol);
			p.display = rotmol;
			p.srcidx = sourceIndex(p.mol, oldmol);
			p.attdist = 0;
			p.guided = false;

			perms.add(p);
		}
	}


	/**
	 * Guided candidates come first, using each guide atom on both the guide template and its
	 * mirror image. Then every template atom is tried by direct alignment and by bridging, each on
	 * both mirror images. The time check sits only at the top of each loop, so the call that
	 * crosses the limit still finishes.
	 */
	public void permuteAtom (int atom) {	// single atom attachment

		numAttach = 1;
		long timeStart = SystemClock.uptimeMillis();
		Molecule oldmol = mol.clone();
		Molecule newmol = templ.clone();

		ArrayList <Permutation> newperms = new ArrayList <Permutation> ();

		if(guidetempl !=null) {
			Molecule fliptempl = guidetempl.clone();
			CoordUtil.invertMolecule(fliptempl);

			for(int n=0;n<Vec.length(guideidx);n++) {
				if(SystemClock.uptimeMillis()-timeStart > TIME_LIMIT*1000)
					break;

				composeGuidedOne(newperms, oldmol, guidetempl, atom, guideidx[n]);
				composeGuidedOne(newperms, oldmol, fliptempl, atom, guideidx[n]);
			}
		}

		if(!withGuideOnly) {
			Molecule flipmol = newmol.clone();
			CoordUtil.invertMolecule(flipmol);

			for(int n=1;n<=newmol.numAtoms();n++) {
				if(SystemClock.uptimeMillis()-timeStart > TIME_LIMIT*1000)
					break;

				composeDirectOne(newperms, oldmol, newmol, atom, n);
				composeDirectOne(newperms, oldmol, flipmol, atom, n);

				composeBridge(newperms, oldmol, newmol, atom, n);
				composeBridge(newperms, oldmol, flipmol, atom, n);
			}
		}
		affixRawPermutations(newperms);
	}


	public void permuteBond (int a1, int a2) {

 		numAttach = 2;
		long timeStart = SystemClock.uptimeMillis();
		Molecule oldmol = mol.clone();
		Molecule newmol = templ.clone();

		ArrayList <Permutation> newperms = new ArrayList <Permutation> ();

		if(guidetempl != null) {
			Molecule fliptempl = guidetempl.clone();
			CoordUtil.invertMolecule(fliptempl);

			for(int i=0;i<Vec.length(guideidx);i++) {
				if(SystemClock.uptimeMillis()-timeStart > TIME_LIMIT*1000)
					break;

				// For each guide atom and each of its neighbours, eight variants are built: both
				// orders of the molecule atoms, normal and mirrored templates, and both snap
				// modes.
				int g1 = guideidx[i];
				int[] adj = guidetempl.atomAdjList(g1);
				for(int j=0;j<adj.length;j++) {
					int g2 = adj[j];

					composeGuidedTwo(newperms, oldmol, guidetempl, a1, a2, g1, g2, true);
					composeGuidedTwo(newperms, oldmol, guidetempl, a2, a1, g1, g2, true);

					composeGuidedTwo(newperms, oldmol, fliptempl, a1, a2, g1, g2, true);
					composeGuidedTwo(newperms, oldmol, fliptempl, a2, a1, g1, g2, true);

					composeGuidedTwo(newperms, oldmol, guidetempl, a1, a2, g1, g2, false);
					composeGuidedTwo(newperms, oldmol, guidetempl, a2, a1, g1, g2, false);

					composeGuidedTwo(newperms, oldmol, fliptempl, a1, a2, g1, g2, false);
					composeGuidedTwo(newperms, oldmol, fliptempl, a2, a1, g1, g2, false);
				}
			}
		}

		if(!withGuideOnly) {
			Molecule flipmol = newmol.clone();
			CoordUtil.invertMolecule(flipmol);

			// Every template bond is tried in both directions and on both mirror images, giving
			// four direct candidates per bond.
			for(int n=1;n<=newmol.numBonds();n++) {
				if(SystemClock.uptimeMillis()-timeStart > TIME_LIMIT*1000)
					break;

				int nfr = newmol.bondFrom(n);
				int nto = newmol.bondTo(n);
				composeDirectTwo(newperms, oldmol, newmol, a1, a2, nfr, nto);
				composeDirectTwo(newperms, oldmol, flipmol, a1, a2, nfr, nto);
				composeDirectTwo(newperms, oldmol, newmol, a1, a2, nto, nfr);
				composeDirectTwo(newperms, oldmol, flipmol, a1, a2, nto, nfr);
			}
		}

		affixRawPermutations(newperms);
	}


	/**
	 * Guided fusion runs only when the number of given atoms equals the number of guide atoms
	 * (nudgenew true) or the number of their distinct neighbours (nudgenew false). The direct pass
	 * reads atoms[1], so it needs at least two atoms.
	 */
	public void permuteMulti (int[] atoms) {

		numAttach = atoms.length;
		long timeStart = SystemClock.uptimeMillis();
		Molecule oldmol = mol.clone();
		Molecule newmol = templ.clone();

		ArrayList <Permutation> newperms = new ArrayList <Permutation> ();

		if(guidetempl != null) {
			Molecule fliptempl = guidetempl.clone();
			CoordUtil.invertMolecule(fliptempl);

			if(guideidx.length == atoms.length) {
				composeGuidedMulti(newperms, oldmol, guidetempl, atoms, guideidx, true);
				composeGuidedMulti(newperms, oldmol, fliptempl, atoms, guideidx, true);
			}

			if(guideadj.length == atoms.length) {
				composeGuidedMulti(newperms, oldmol, guidetempl, atoms, guideadj, false);
				composeGuidedMulti(newperms, oldmol, fliptempl, atoms, guideadj, false);
			}
		}

		if(!withGuideOnly) {
			Molecule flipmol = newmol.clone();
			CoordUtil.invertMolecule(flipmol);

			for(int n=1;n<=newmol.numAtoms();n++) {
				if(SystemClock.uptimeMillis()-timeStart > TIME_LIMIT*1000)
					break;

				composeDirectMulti(newperms, oldmol, newmol, atoms, n);
				composeDirectMulti(newperms, oldmol, flipmol, atoms, n);
			}
		}

		affixRawPermutations(newperms);
	}


	//
	//	Search for X placeholders which indicate alternative attachment points
	//	on the template.  If they exist, separate them from the main template
	//	structure, and construct an independent guide template molecule.
	//

	private void huntForGuides () {

		// Only X atoms with at least one bond count as guides; unbonded X atoms remain in templ.
		guideidx = null;
		guideadj = null;
		for(int n=1;n<=templ.numAtoms();n++) {
			if(templ.atomElement(n).equals("X")) {
				if(templ.atomAdjCount(n) > 0) {
					guideidx = Vec.append(guideidx, n);

					int[] adj = templ.atomAdjList(n);
					for(int i=0;i<adj.length;i++) {
						if(Vec.indexOf(adj[i], guideadj) < 0)
							guideadj = Vec.append(guideadj, adj[i]);
					}
				}
			}
		}

		// The clone is taken before deletion so guidetempl keeps the X atoms and guideidx stays
		// valid for it. Deleting from the highest index down keeps the lower ones valid: with
		// guides 3 and 7, deleting 7 first leaves 3 pointing at the same atom.
		if(Vec.length(guideidx) > 0) {
			guidetempl = templ.clone();

			for(int n=guideidx.length-1;n>=0;n--)
				templ.deleteAtomAndBonds(guideidx[n]);
		}
	}


	//
	//	Compose single-atom permutations by aligning the open and occupied
	//	bond directions of the molecule atom with those of the template atom.
	//

	private void composeDirectOne (ArrayList <Permutation> list, Molecule molecule,
							Molecule templ, int i1, int j1) {

		// open and occupied directions

		float[] ptheta = SketchUtil.primeDirections(molecule, i1);
		// Each direction array feeds the pairing loops below, and every pair yields one candidate.
		float[] stheta = SketchUtil.primeDirections(templ, j1);

		float[] pcurrent = SketchUtil.calculateCurrentBondAngles(molecule, i1);
		float[] scurrent = SketchUtil.calculateCurrentBondAngles(templ, j1);

		// try occupied against open and open against open; an occupied molecule
		// direction matched to the template gets a score bonus

		FloatVector theta1 = new FloatVector();
		FloatVector theta2 = new FloatVector();
		FloatVector scoreMod = new FloatVector();

		int i, j;

		// The number of candidates is the sum of the three products: a molecule atom with 2
		// current bonds against 3 template directions gives 6 pairs at -51, and the other two
		// loops add their own.
		for(i=0;i<pcurrent.length;i++) {
			for(j=0;j<stheta.length;j++) {
				theta1.add(pcurrent[i]);
				theta2.add(stheta [j]);
				scoreMod.add(-51f);
			}
		}
		for(i=0;i<ptheta.length;i++) {
			for(j=0;j<scurrent.length;j++) {
				theta1.add(ptheta[i]);
				theta2.add(scurrent[j]);
				scoreMod.add(0f);
			}
		}
		for(i=0;i<ptheta.length;i++) {
			for(j=0;j<stheta.length;j++) {
				theta1.add(ptheta[i]);
				theta2.add(stheta [j]);
				scoreMod.add(0f);
			}
		}

		// BFS distances are indexed by atom number minus 1.
		Graph sg = new Graph(templ);
		int[] dgraph = sg.calculateBFS(0);

		// work:  attach molecule onto template

		float x1 = molecule.atomX(i1);
		float y1 = molecule.atomY(i1);

		float x2 = templ.atomX(j1);
		float y2 = templ.atomY(j1);

		// For each pair, the template is shifted so j1 lands on i1 and then rotated about that
		// point by the angle between the two directions.
		for(int n=0;n<theta1.size();n++) {
			float dth = Util.angleDiff(theta1.get(n), theta2.get(n));

			Molecule sfrag = templ.clone();
			CoordUtil.translateMolecule(sfrag, x1-x2, y1-y2);
			CoordUtil.rotateMolecule(sfrag, x1, y1, dth);

			Molecule pmol = molecule.clone();
			int osz = pmol.numAtoms();
			pmol.append(sfrag);

			// The source index is taken before merging, while appended atoms still follow the
			// originals; the mask marks the original atoms.
			int[] srcidx = sourceIndex(pmol, molecule);
			boolean[] mask = asMask(srcidx);
			SketchUtil.mergeFragments(pmol, mask);

			// If merging leaves no atom beyond the original count, the template added nothing and
			// the candidate is dropped.
			if(pmol.numAtoms() == osz)
				continue;

			Permutation p = new Permutation();
			p.mol = pmol;
			p.display = sfrag;
			p.srcidx = srcidx;
			p.molidx = new int[] { i1 };
			p.temidx = new int[] { j1 };
			p.attdist = dgraph[j1-1];
			p.guided = false;
			p.scoreModifier = scoreMod.get(n);

			removeExtraGuides(p, molecule);
			list.add(p);
		}
	}


	//
	//	Compose a permutation of a two-atom attachment.  Both new atoms on the
	//	template are rotated into alignment with the atoms on the existing
	//	molecule.
	//

	private void composeDirectTwo (ArrayList <Permutation> list, Molecule molecule,
							Molecule templ, int i1, int i2, int j1, int j2) {
		// Directions of the molecule bond i1 to i2 and the template pair j1 to j2.
		float ptheta = Util.atan2(molecule.atomY(i2)-molecule.atomY(i1), molecule.atomX(i2)-molecule.atomX(i1));
		float stheta = Util.atan2(templ.atomY(j2)-templ.atomY(j1), templ.atomX(j2)-templ.atomX(j1));

		// The midpoints of the two pairs are laid on each other and the template is rotated about
		// that point. j1 and j2 are then set exactly on i1 and i2, so the pairs coincide even when
		// bond lengths differ.
		float cx = 0.5f*(molecule.atomX(i1)+molecule.atomX(i2));
		float cy = 0.5f*(molecule.atomY(i1)+molecule.atomY(i2));

		Molecule sfrag = templ.clone();
		CoordUtil.translateMolecule(sfrag, cx-0.5f*(templ.atomX(j1)+templ.atomX(j2)),
											cy-0.5f*(templ.atomY(j1)+templ.atomY(j2)));
		CoordUtil.rotateMolecule(sfrag, cx, cy, ptheta - stheta);

		sfrag.setAtomPos(j1, molecule.atomX(i1), molecule.atomY(i1));
		sfrag.setAtomPos(j2, molecule.atomX(i2), molecule.atomY(i2));

		Molecule pmol = molecule.clone();
		int osz = pmol.numAtoms();
		pmol.append(sfrag);

		int[] srcidx = sourceIndex(pmol, molecule);
		boolean[] mask = asMask(srcidx);
		SketchUtil.mergeFragments(pmol, mask);

		if(pmol.numAtoms() == osz)
			return;

		// The BFS runs only after the empty-merge check, so dropped candidates skip it.
		Graph sg = new Graph(templ);
		int[] dgraph = sg.calculateBFS(0);

		Permutation p = new Permutation();
		p.mol = pmol;
		p.display = sfrag;
		p.srcidx = srcidx;
		p.molidx = new int[] { i1, i2 };
		p.temidx = new int[] { j1, j2 };
		p.attdist = Math.min(dgraph[j1-1], dgraph[j2-1]);
		p.guided = false;

		removeExtraGuides(p, molecule);
		list.add(p);
	}


	//
	//	 Compose a N-atom, rigid permutation.  The first two attachment atoms
	//	 define the alignment; the remaining ones must coincide with template atoms.
	//

	private void composeDirectMulti (ArrayList <Permutation> list, Molecule molecule,
							Molecule templ, int[] idx, int n1) {

		// Template atom n1 is first moved onto molecule atom idx[0].
		Molecule sfrag = templ.clone();

		float x0 = molecule.atomX(idx[0]);
		float y0 = molecule.atomY(idx[0]);

		CoordUtil.translateMolecule(sfrag, x0-sfrag.atomX(n1), y0-sfrag.atomY(n1));

		// Vector from the first to the second attachment atom; its length picks the candidate
		// partners for n1.
		float ox = molecule.atomX(idx[1]) - x0;
		float oy = molecule.atomY(idx[1]) - y0;
		float otheta = Util.atan2(oy, ox);
		float orad = Util.norm(ox, oy);

		Graph sg = new Graph(templ);
		int[] dgraph = sg.calculateBFS(0);

		IntVector nidx = new IntVector();

		// Any other template atom whose distance from n1 matches that length within 0.1 can stand
		// for idx[1]. Each rotation acts on the same sfrag, but the angle is measured from its
		// current pose, so every turn is relative and n1 stays at (x0, y0).
		for(int n2=1;n2<=sfrag.numAtoms();n2++) {
			if(n1 == n2)
				continue;

			float nx = sfrag.atomX(n2) - sfrag.atomX(n1);
			float ny = sfrag.atomY(n2) - sfrag.atomY(n1);
			if(Math.abs(Util.norm(nx, ny) - orad) > 0.1f)
				continue;

			float ntheta = Util.atan2(ny, nx);

			CoordUtil.rotateMolecule(sfrag, x0, y0, otheta-ntheta);

			nidx.clear();
			nidx.add(n1);
			nidx.add(n2);

			// Each further attachment atom needs an unused template atom within 0.1 after
			// rotation; the first one without a match abandons this n2.
			for(int i=2;i<idx.length;i++) {
				int j;
				for(j=1;j<=sfrag.numAtoms();j++) {
					if(nidx.indexOf(j) < 0) {
						if(Util.norm2(molecule.atomX(idx[i])-sfrag.atomX(j), molecule.atomY(idx[i])-sfrag.atomY(j)) < 0.1f*0.1f) {
							nidx.add(j);
							break;
						}
					}
				}
				if(j > sfrag.numAtoms())
					break;
			}
			if(nidx.size() < idx.length)
				continue;

			int lowbfs = dgraph.length;
			int n;
			for(n=0;n<nidx.size();n++)
				lowbfs = Math.min(lowbfs, dgraph[nidx.get(n)-1]);

			// The mean offset of the matched pairs is applied as a final shift, spreading the
			// residual misfit evenly.
			float dx = 0;
			float dy = 0;
			for(n=0;n<idx.length;n++) {
				dx += molecule.atomX(idx[n]) - sfrag.atomX(nidx.get(n));
				dy += molecule.atomY(idx[n]) - sfrag.atomY(nidx.get(n));
			}

			float invsz = 1.0f / idx.length;
			dx *= invsz;
			dy *= invsz;
			CoordUtil.translateMolecule(sfrag, dx, dy);

			Molecule pmol = molecule.clone();
			int osz = pmol.numAtoms();
			pmol.append(sfrag);

			int[] srcidx = sourceIndex(pmol, molecule);
			// Matched appended atoms are set exactly on their molecule partners before merging.
			for(n=0;n<nidx.size();n++) {
				float x = pmol.atomX(idx[n]);
				float y = pmol.atomY(idx[n]);
				pmol.setAtomPos(nidx.get(n) + osz, x, y);
			}

			boolean[] mask = asMask(srcidx);
			SketchUtil.mergeFragments(pmol, mask);

			if(pmol.numAtoms() == osz)
				continue;

			Permutation p = new Permutation();
			p.mol = pmol;
			// Cloned because sfrag keeps being rotated for later n2 values.
			p.display = sfrag.clone();
			p.srcidx = srcidx;
			p.molidx = Vec.duplicate(idx);
			p.temidx = nidx.getData();
			p.attdist = lowbfs;
			p.guided = false;

			removeExtraGuides(p, molecule);
			list.add(p);
		}
	}

	//
	//	Bridged single atom attachment, between existing atom and template.
	//	The template is placed out along an open direction and joined to the
	//	existing atom by a new bond; only used when both atoms are ring or
	//	branch atoms.
	//

	private void composeBridge (ArrayList <Permutation> list, Molecule molecule,
							Molecule templ, int i1, int j1) {

		// Bridging is tried only when both atoms are ring atoms or have three or more neighbours.
		boolean busy1 = (molecule.atomRingBlock(i1) != 0) || (molecule.atomAdjCount(i1) >= 3);
		boolean busy2 = (templ.atomRingBlock(j1) != 0) || (templ.atomAdjCount(j1) >= 3);
		if(!busy1 || !busy2)
			return;

		// open directions

		float[] ptheta = SketchUtil.primeDirections(molecule, i1);
		float[] stheta = SketchUtil.primeDirections(templ, j1);

		Graph sg = new Graph(templ);
		int[] dgraph = sg.calculateBFS(0);

		for(int i=0;i<ptheta.length;i++) {
			for(int j=0;j<stheta.length;j++) {
				float x1 = molecule.atomX(i1);
				float y1 = molecule.atomY(i1);

				float x2 = templ.atomX(j1);
				float y2 = templ.atomY(j1);

				// The template is placed 1.5 units out along the molecule's open direction. Adding
				// pi turns the template's open direction to point back toward the molecule atom.
				float dx = 1.5f * FloatMath.cos(ptheta[i]);
				float dy = 1.5f * FloatMath.sin(ptheta[i]);

				float dth = Util.angleDiff(ptheta[i], stheta[j] + (float)Math.PI);

				Molecule sfrag = templ.clone();
				CoordUtil.translateMolecule(sfrag, x1-x2+dx, y1-y2+dy);
				CoordUtil.rotateMolecule(sfrag, x1+dx, y1+dy, dth);

				Molecule pmol = molecule.clone();
				// Appended atoms follow the originals, so template atom j1 becomes old count plus
				// j1.
				int att = pmol.numAtoms() + j1;
				int osz = pmol.numAtoms();
				pmol.append(sfrag);

				int[] srcidx = sourceIndex(pmol, molecule);
				// The bond is added after the source index so that array still matches the atom
				// count.
				pmol.addBond(i1, att, 1);

				// The display gains a carbon at the molecule atom's position, bonded to j1, and
				// temidx points at it. Scoring then sees the overlap with i1 as an attachment pair
				// and adds no 100 penalty.
				att = sfrag.addAtom("C", x1, y1);
				sfrag.addBond(j1, att, 1);

				boolean[] mask = asMask(srcidx);
				SketchUtil.mergeFragments(pmol, mask);

				if(pmol.numAtoms() == osz)
					continue;

				Permutation p = new Permutation();
				p.mol = pmol;
				p.display = sfrag;
				p.srcidx = srcidx;
				p.molidx = new int[] { i1 };
				p.temidx = new int[] { att };
				p.attdist = dgraph[j1-1];
				p.bridged = true;
				p.guided = false;

				removeExtraGuides(p, molecule);
				list.add(p);
			}
		}
	}


	//
	//	Compose a permutation of a single atom, as attached by a guide angle
	//	in the template.  May also try the mean direction of the existing
	//	neighbours of the molecule atom.
	//

	private void composeGuidedOne (ArrayList <Permutation> list, Molecule molecule,
							Molecule templ, int i1, int j1) {

		// A guide atom without neighbours gives no direction to align.
		if(templ.atomAdjCount(j1) == 0)
			return;

		float[] ptheta = SketchUtil.primeDirections(molecule, i1);

		// When the guide has several neighbours and the molecule atom has some, the direction of
		// the sum of its neighbour vectors is also tried, unless it lies within 3 degrees of an
		// open direction.
		if(templ.atomAdjCount(j1) > 1 && molecule.atomAdjCount(i1) > 0) {
			float ix = 0;
			float iy = 0;

			int[] adj = molecule.atomAdjList(i1);
			for(int n=0;n<adj.length;n++) {
				ix += molecule.atomX(adj[n]) - molecule.atomX(i1);
				iy += molecule.atomY(adj[n]) - molecule.atomY(i1);
			}

			float ang = Util.atan2(iy,ix);

			boolean unique = true;
			for(int n=0;n<ptheta.length;n++) {
				if(Math.abs(Util.angleDiff(ang, ptheta[n])) < 3*0.017453292f) {
					unique = false;
					break;
				}
			}
			if(unique)
				ptheta = Vec.append(ptheta, ang);
		}


		// stheta is the mean direction from the guide atom to its neighbours. Rotating by ptheta
		// minus stheta lays it along each candidate direction, then the guide atom is moved onto
		// i1.
		float x1 = templ.atomX(j1);
		float y1 = templ.atomY(j1);

		float dx = 0;
		float dy = 0;
		int[] adj = templ.atomAdjList(j1);
		for(int n=0;n<adj.length;n++) {
			dx += templ.atomX(adj[n]) - x1;
			dy += templ.atomY(adj[n]) - y1;
		}

		dx /= adj.length;
		dy /= adj.length;
		float stheta = Util.atan2(dy,dx);

		// penalize attaching a non-carbon atom onto the same element

		float homoPenalty = 0;

		// Only for single-neighbour guides: an O molecule atom against an O template neighbour
		// adds 1, while C against C adds nothing.
		if(adj.length == 1) {
			String oel = molecule.atomElement(i1);
			String nel = templ.atomElement(adj[0]);
			if(!oel.equals("C") && oel.equals(nel)) {
				homoPenalty = 1f;
			}
		}

		// main pass (loop attach site for stub)

		for(int n=0;n<ptheta.length;n++) {
			Molecule sfrag = templ.clone();

			// With exactly two guides, the first other X is relabelled so it can be found and
			// deleted after merging.
			if(guideidx.length == 2) {
				for(int i=1;i<=sfrag.numAtoms();i++) {
					if((i != j1) && sfrag.atomElement(i).equals("X")) {
						sfrag.setAtomElement(i, RESERVED_GUIDESYMBOL);
						break;
					}
				}
			}
			CoordUtil.rotateMolecule(sfrag, x1, y1, ptheta[n]-stheta);
			CoordUtil.translateMolecule(sfrag, molecule.atomX(i1)-x1, molecule.atomY(i1)-y1);

			Molecule pmol = molecule.clone();
			int osz = pmol.numAtoms();
			pmol.append(sfrag);

			int[] srcidx = sourceIndex(pmol, molecule);
			boolean[] mask = asMask(srcidx);
			SketchUtil.mergeFragments(pmol, mask);

			if(pmol.numAtoms() == osz)
				continue;

			// Only the first placeholder is deleted. Its single neighbour is recorded, shifted
			// down by one if it came after the deleted atom: placeholder 12 with neighbour 14
			// gives sel 13. The srcidx entry is removed to stay aligned.
			int sel = 0;		// atom next to the removed placeholder

			for (int i=1;i<=pmol.numAtoms();i++) {		// delete the reserved guide placeholder
				if(pmol.atomElement(i).equals(RESERVED_GUIDESYMBOL)) {

					int[] padj = pmol.atomAdjList(i);
					if (padj.length == 1) {
						sel = padj[0];
						if(sel > i)			// adjust for deletion
							sel--;
					}

					pmol.deleteAtomAndBonds(i);
					srcidx = Vec.remove(srcidx, i-1);
					break;
				}
			}

			Permutation p = new Permutation();
			p.mol = pmol;
			p.display = sfrag;
			p.srcidx = srcidx;
			p.molidx = new int[] { i1 };
			p.temidx = new int[] { j1 };
			p.attdist = 0;
			p.guided = true;
			p.scoreModifier = homoPenalty;
			p.chainSelect = sel;

			removeExtraGuides(p, molecule);
			list.add(p);
		}
	}


	//
	//	Compose a two-atom permutation onto a guide template.  The template is
	//	rotated to match the bond direction, then either the second molecule
	//	atom is snapped onto the template, or the template onto it.
	//

	private void composeGuidedTwo (ArrayList <Permutation> list, Molecule molecule,
							Molecule templ, int i1, int i2, int j1, int j2, boolean snapToGuide) {

		float ix = molecule.atomX(i1);
		float iy = molecule.atomY(i1);
		float jx = templ.atomX(j1);
		float jy = templ.atomY(j1);
		float nx = templ.atomX(j2);
		float ny = templ.atomY(j2);

		float itheta = Util.atan2(molecule.atomY(i2)-iy, molecule.atomX(i2)-ix);
		float jtheta = Util.atan2(ny-jy, nx-jx);

		// A terminal i1 gives attdist 1, which adds 0.2 to the score.
		boolean isGuideOnTerminal = molecule.atomAdjCount(i1) == 1;

		Molecule pmol = molecule.clone();

		Molecule sfrag = templ.clone();
		// Rotating about j1 makes the j1-to-j2 direction parallel to i1-to-i2.
		CoordUtil.rotateMolecule(sfrag, jx, jy, itheta - jtheta);

		// With snap true, j1 goes onto i1 and molecule atom i2 is moved onto the template's j2, in
		// the copy only. With snap false, j2 goes onto i2 and j1 is then forced onto i1.
		if(snapToGuide) {
			CoordUtil.translateMolecule(sfrag, ix-jx, iy-jy);
			pmol.setAtomPos(i2, sfrag.atomX(j2), sfrag.atomY(j2));

		} else {
			CoordUtil.translateMolecule(sfrag, molecule.atomX(i2)-sfrag.atomX(j2), molecule.atomY(i2)-sfrag.atomY(j2));
			sfrag.setAtomPos(j1, ix, iy);
		}

		int osz = pmol.numAtoms();
		pmol.append(sfrag);

		int[] srcidx = sourceIndex(pmol, molecule);
		boolean[] mask = asMask(srcidx);
		SketchUtil.mergeFragments(pmol, mask);

		if(pmol.numAtoms() == osz)
			return;

		Permutation p = new Permutation();
		p.mol = pmol;
		p.display = sfrag;
		p.srcidx = srcidx;
		p.molidx = new int[] { i1, i2 };
		p.temidx = new int[] { j1, j2 };
		p.attdist = isGuideOnTerminal  ? 1 : 0;
		p.guided = true;

		removeExtraGuides(p, molecule);
		list.add(p);
	}


	//
	//	Multi-atom guided permutation.  Each guide atom of the template is
	//	merged onto the closest unused attachment atom of the molecule.
	//

	private void composeGuidedMulti (ArrayList <Permutation> list, Molecule molecule,
							Molecule templ, int[] i1, int[] j1, boolean nudgenew) {

		// Centroids of the molecule atoms and of the template guide atoms.
		float cx1 = 0;
		float cy1 = 0;
		float cx2 = 0;
		float cy2 = 0;

		for(int n=0;n<i1.length;n++) {
			cx1 += molecule.atomX(i1[n]);
			cy1 += molecule.atomY(i1[n]);
		}
		for(int n=0;n<j1.length;n++) {
			cx2 += templ.atomX(j1[n]);
			cy2 += templ.atomY(j1[n]);
		}

		cx1 /= i1.length;
		cy1 /= i1.length;
		cx2 /= j1.length;
		cy2 /= j1.length;

		int osz = molecule.numAtoms();

		// There is one candidate per pair: the template turns about its centroid until guide j
		// points from that centroid the way molecule atom i does, and then the centroids are laid
		// together.
		for(int i=0;i<i1.length;i++) {
			for(int j=0;j<j1.length;j++) {

				Molecule pmol = molecule.clone();
				Molecule sfrag = templ.clone();

				float th1 = Util.atan2(pmol.atomY(i1[i])-cy1, pmol.atomX(i1[i])-cx1);
				float th2 = Util.atan2(sfrag.atomY(j1[j])-cy2, sfrag.atomX(j1[j])-cx2);

				CoordUtil.rotateMolecule(sfrag, cx2, cy2, th1-th2);
				CoordUtil.translateMolecule(sfrag, cx1-cx2, cy1-cy2);

				pmol.append(sfrag);

				int[] srcidx = sourceIndex(pmol, molecule);
				int[] midx = new int[j1.length];
				int[] tidx = Vec.duplicate(j1);
				// Sorted so guides are handled from the highest index down, which keeps lower stub
				// indices valid when each stub is deleted. A stub's index in pmol is its template
				// index plus osz.
				Vec.sort(tidx);

				boolean[] mask = Vec.booleanArray(false, osz);

				for(int g=tidx.length-1;g>=0;g--) {
					int nstub = tidx[g] + osz;

					// Greedy choice of the nearest molecule atom not yet matched; 0 means none,
					// since atoms are numbered from 1.
					int closest = 0;
					float closeDSQ = 0;

					for (int n = 0; n < i1.length; n++) {
						if(!mask[i1[n]-1]) {
							float dx = pmol.atomX(i1[n]) - pmol.atomX(nstub);
							float dy = pmol.atomY(i1[n]) - pmol.atomY(nstub);

							float dsq = Util.norm2(dx, dy);
							if (closest == 0 || dsq < closeDSQ) {
								closest = i1[n];
								closeDSQ = dsq;
							}
						}
					}

					// Rather than simply matching the guide, the molecule atom is moved onto it.
					// If the two were more than 0.1 apart, the display gains a carbon at the old
					// spot, joined to the guide by a zero-order bond.
					if(!nudgenew) {     // move the molecule atom onto the guide, linking with a new atom if apart
						if(Util.norm2(pmol.atomX(nstub)-pmol.atomX(closest), pmol.atomY(nstub)-pmol.atomY(closest)) > 0.1f*0.1f) {
							int num = sfrag.addAtom("C" ,pmol.atomX(closest), pmol.atomY(closest));
							sfrag.addBond(num, tidx[g], 0);		// zero-order bond
						}
						pmol.setAtomPos(closest, pmol.atomX(nstub), pmol.atomY(nstub));
					}

					// midx[g] pairs with the sorted tidx[g].
					midx[g] = closest;
					mask[closest-1] = true;

					// The stub's bonds are copied to the matched molecule atom with the same order
					// and type, then the stub is deleted and its srcidx entry removed.
					int[] adj = pmol.atomAdjList(nstub);
					for(int n=0;n<adj.length;n++) {
						int b = pmol.findBond(nstub, adj[n]);
						pmol.addBond(closest, adj[n], pmol.bondOrder(b), pmol.bondType(b));
					}

					pmol.deleteAtomAndBonds(nstub);
					srcidx = Vec.remove(srcidx, nstub-1);
					sfrag.setAtomPos(tidx[g], pmol.atomX(closest), pmol.atomY(closest));
				}

				// Leftover X atoms in the appended part are removed from the highest index down.
				for(int n=pmol.numAtoms();n>osz;n--) {
					if (pmol.atomElement(n).equals("X")) {
						pmol.deleteAtomAndBonds(n);
						srcidx = Vec.remove(srcidx, n - 1);

						for (int k = 0; k < tidx.length; k++) {
							if (n < tidx[k])
								tidx[k]--;
						}
					}
				}

				// X atoms left in the display are shown as carbon.
				for(int n=sfrag.numAtoms();n>=1;n--) {
					if(sfrag.atomElement(n).equals("X"))
						sfrag.setAtomElement(n, "C");
				}

				Permutation p = new Permutation();
				p.mol = pmol;
				p.display = sfrag;
				p.srcidx = srcidx;
				p.molidx = midx;
				p.temidx = tidx;
				p.attdist = 0;
				p.guided = true;

				removeExtraGuides(p, molecule);
				list.add(p);
			}
		}
	}


	//
	//	Add raw, auto-generated permutations to the main permutation list.
	//	Duplicates are removed, high-scoring violators are dropped if anything
	//	else remains, then guided permutations are appended before the rest,
	//	each in order of score.
	//

	private void affixRawPermutations (ArrayList <Permutation> list) {
		// An empty list adds nothing.
		int npsz = list.size();
		if(npsz == 0)
			return;

		// eliminate redundancies

		boolean[] umask = Vec.booleanArray(true, npsz);
		// Pairwise check on the merged molecules. Of each equivalent pair, the one with the lower
		// scoreModifier plus attdist is moved into slot i and kept: sum 2 against -51 keeps the
		// -51 entry. Later equivalents are masked.
		for(int i=0;i<npsz-1;i++) {
			if(umask[i]) {
				Permutation p1 = list.get(i);

				for (int j = i + 1; j < npsz; j++) {
					if (!umask[j])
						continue;

					Permutation p2 = list.get(j);
					if (!CoordUtil.sketchEquivalent(p1.mol, p2.mol))
						continue;

					if (p1.scoreModifier + p1.attdist > p2.scoreModifier + p2.attdist) {        // keep the one with lower modifier and distance
						list.set(i, p2);
						list.set(j, p1);
						p1 = p2;
					}
					umask[j] = false;
				}
			}
		}

		// score, and drop violators if any permutation survives

		float[] score = new float[npsz];

		// Scores of 1000 or more come only from overvalence. They are dropped when at least one
		// candidate scores lower; if all score that high, all are kept.
		int numKeep = 0;
		for(int n=0;n<npsz;n++) {
			if(umask[n]) {
				score[n] = scorePermutation(list.get(n));
				if(score[n] < 1000)
					numKeep++;
			}
			else
				score[n] = 0;
		}
		if(numKeep > 0) {
			for(int n=0;n<npsz;n++) {
				if(umask[n] && (score[n] >= 1000))
					umask[n] = false;
			}
		}

		// sort onto main permutation list; prefer guided, then low score

		FloatVector uscore = new FloatVector();
		IntVector uidx = new IntVector();
		for(int n=0;n<npsz;n++) {
			if(umask[n]) {
				uscore.add(score[n]);
				uidx.add(n);
			}
		}
		// Guided entries are appended first in score order, then unguided ones, after whatever
		// perms already holds.
		int[] sidx = Vec.idxSort(uscore.getData());

		for(int n=0;n<sidx.length;n++) {
			Permutation p = list.get(uidx.get(sidx[n]));
			if(p.guided)
				perms.add(p);
		}
		for(int n=0;n<sidx.length;n++) {
			Permutation p = list.get(uidx.get(sidx[n]));
			if(!p.guided)
				perms.add(p);
		}
	}


	private void removeExtraGuides (Permutation perm, Molecule molecule) {

		// Merging can produce repeated bonds between the same atoms.
		MolUtil.removeDuplicateBonds(perm.mol);

		// drop attachment pairs whose template atom is an 'X' guide or 'XXX' placeholder

		for(int n=perm.temidx.length-1;n>=0;n--) {
			String el = perm.display.atomElement(perm.temidx[n]);
			if(el.equals("X") || el.equals(RESERVED_GUIDESYMBOL)) {
				perm.molidx = Vec.remove(perm.molidx, n);
				perm.temidx = Vec.remove(perm.temidx, n);
			}
		}

		// guide atoms lying on existing atoms become carbon, the others are removed

		for(int n=perm.display.numAtoms();n>=1;n--) {
			String el = perm.display.atomElement(n);
			if(el.equals("X") || el.equals(RESERVED_GUIDESYMBOL)) {

				int a = CoordUtil.atomAtPoint(molecule, perm.display.atomX(n), perm.display.atomY(n));
				if(a > 0) {
					perm.display.setAtomElement(n, "C");
				} else {
					perm.display.deleteAtomAndBonds(n);

					for (int i = 0; i < perm.temidx.length; i++) {
						if (perm.temidx[i] > n)
							perm.temidx[i]--;
					}
				}
			}
		}
	}


	//
	//	Score a permutation; lower is better.  Congestion, attachment distance,
	//	overlapping atoms that are not attachment pairs, bad attachment angles,
	//	overvalent atoms and bond order mismatches all add to the score.
	//

	private float scorePermutation (Permutation perm) {
		Molecule tmol = perm.display;
		Molecule tunion = perm.mol;

		// Lower is better. For example, attdist 2 with modifier -51 starts at -50.6, then
		// congestion is added and the merged atom count subtracted.
		float score = 0.2f * perm.attdist + perm.scoreModifier;

		score += CoordUtil.congestionMolecule(tunion, 1e-3f);
		score -= tunion.numAtoms();

		// compare initial atom positions

		int sz1 = mol.numAtoms();
		int sz2 = tmol.numAtoms();
		float[] mx1 = new float[sz1];
		float[] my1 = new float[sz1];
		float[] mx2 = new float[sz2];
		float[] my2 = new float[sz2];

		int n;
		for(n=0;n<sz1;n++) {
			mx1[n] = mol.atomX(n+1);
			my1[n] = mol.atomY(n+1);
		}
		for(n=0;n<sz2;n++) {
			mx2[n] = tmol.atomX(n+1);
			my2[n] = tmol.atomY(n+1);
		}

		// Each original atom within 0.2 of a display atom adds 100 unless the two are a listed
		// attachment pair.
		for(int i=0;i<sz1;i++) {
			for(int j=0;j<sz2;j++) {
				if(Util.norm2(mx1[i]-mx2[j], my1[i]-my2[j]) > 0.2f*0.2f)		// only overlapping atoms
					continue;

				boolean contained = false;
				for(int k=0;k<perm.molidx.length;k++) {
					if(perm.molidx[k] == i+1 && perm.temidx[k] == j+1) {
						contained = true;
						break;
					}
				}
				if(!contained){
					score += 100f;
				}
			}
		}

		// direct attachment -- localized scan for direction matches

		if(!perm.guided) {
			// Only for direct candidates with uncommon-element attachment atoms and fewer than
			// four neighbours combined. Single+single or single+double bonds want 120 degrees,
			// double+double or single+triple want 180; more than 5 degrees off adds 50. 57.295776
			// converts radians to degrees.
			for(n=0;n<perm.molidx.length;n++) {

				// don't force match on common atoms

				String el = mol.atomElement(perm.molidx[n]);
				if(el.equals("C") || el.equals("O") || el.equals("S") || el.equals("N") || el.equals("P"))
					continue;

				int[] adj1 = mol.atomAdjList(perm.molidx[n]);
				int[] adj2 = tmol.atomAdjList(perm.temidx[n]);

				if(adj1.length+adj2.length >= 4)		// terminal-only scan
					continue;

				for(int i=0;i<adj1.length;i++) {
					for(int j=0;j<adj2.length;j++) {
						int ai = adj1[i];
						int aj = adj2[j];

						int bo1 = mol.bondOrder(mol.findBond(perm.molidx[n], ai));
						int bo2 = tmol.bondOrder(tmol.findBond(perm.temidx[n], aj));

						float wantTheta = 0;
						if((bo1 == 1 && bo2 == 1) || (bo1 == 1 && bo2 == 2) || (bo1 == 2 && bo2 == 1)) {
							wantTheta = 120f;
						} else if((bo1 == 2 && bo2 == 2) || (bo1 == 1 && bo2 == 3) || (bo1 == 3 && bo2 == 1)) {
							wantTheta = 180f;
						} else {
							continue;
						}

						float dx1 = mx1[ai-1] - mx1[perm.molidx[n]-1];
						float dy1 = my1[ai-1] - my1[perm.molidx[n]-1];

						float dx2 = mx2[aj-1] - mx2[perm.temidx[n]-1];
						float dy2 = my2[aj-1] - my2[perm.temidx[n]-1];

						float theta = Math.abs(Util.angleDiff(Util.atan2(dy1,dx1), Util.atan2(dy2,dx2))) * 57.295776f;
						if(Math.abs(theta - wantTheta) > 5f)
							score += 50f;
					}
				}
			}
		}

		// overvalent carbon or nitrogen

		for(n=1;n<=tunion.numAtoms();n++) {
			if(tunion.atomElement(n).equals("C") || tunion.atomElement(n).equals("N")) {
				int[] adj = tunion.atomAdjBonds(n);
				int totalBO = 0;
				for(int i=0;i<adj.length;i++) {
					int bo = tunion.bondOrder(adj[i]);
					totalBO += bo;
					if(bo == 0) {
						totalBO = 0;
						break;
					}
				}
				if(totalBO > 4)
					score += 1000;
			}
		}

		// bonds between attachment atoms should keep their bond order

		if(perm.molidx.length >= 2) {
			boolean[] mmask = Vec.booleanArray(false, sz1);
			for(n=0;n<perm.molidx.length;n++)
				mmask[perm.molidx[n]-1] = true;

			for(n=1;n<=mol.numBonds();n++) {
				int bfr = mol.bondFrom(n);
				int bto = mol.bondTo(n);
				if(mmask[bfr-1] && mmask[bto-1]) {
					int tfr = Vec.indexOf(bfr, perm.molidx);
					int tto = Vec.indexOf(bto, perm.molidx);
					int tn = tmol.findBond(perm.temidx[tfr], perm.temidx[tto]);

					if(tn != 0 && mol.bondOrder(n) != tmol.bondOrder(tn))
						score += 1;
				}
			}
		}

		return score;
	}


	//
	//	map of atoms in the combined molecule: original atoms map to their own
	//	index, appended atoms to 0
	//

	private int [] sourceIndex (Molecule xmol, Molecule wmol) {
		// For 5 original atoms and 6 appended ones this gives [1,2,3,4,5,0,0,0,0,0,0].
		int[] idx = Vec.intArray(0, xmol.numAtoms());
		for (int n = wmol.numAtoms(); n >= 1; n--)
			idx[n - 1] = n;
		return idx;
	}

	/**
	 * True for original atoms, false for appended template atoms.
	 */
	private boolean [] asMask (int[] imask) {
		boolean[] ret = new boolean[imask.length];

		for(int n=0;n<imask.length;n++)
			ret[n] = imask[n] != 0;
		return ret;
	}

}
