package com.weldazo.android.mmdslib.mol;

import android.util.FloatMath;

import com.weldazo.android.mmdslib.util.FloatVector;
import com.weldazo.android.mmdslib.util.GeomUtil;
import com.weldazo.android.mmdslib.util.IntVector;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;
import java.util.Arrays;

/* This class collects static methods that help
/* with structure editing.
/**/

public class SketchUtil {


	/**
	 * One degree in radians. Tolerances below are written as multiples of it.
	 */
	private final static float DR=0.017453292f;

	/** ideal geometry constants;
	/**/

	public final static int GEOM_LINEAR=0;
	public final static int GEOM_BENT=1;
	public final static int GEOM_TRIGONAL=2;
	public final static int GEOM_TETRA1=3;
	public final static int GEOM_TETRA2=4;
	public final static int GEOM_SQPLAN=5;
	public final static int GEOM_BASEPYRAM=6;
	public final static int GEOM_TRIGBIP=7;
	public final static int GEOM_OCTA1=8;
	public final static int GEOM_OCTA2=9;

	/** ideal angle sets for the various bond geometries;
	/**/

	public static final float[][] GEOM_ANGLES=
	{
	    {0.0f,3.1415927f},	// linear
	    {0.0f,2.0943952f},	// bent
	    {0.0f,2.0943952f,4.1887903f},	// trigonal planar
	    {0.0f,1.5707964f,2.6179938f,4.1887903f},	// tetrahedral
	    {0.0f,2.0943952f,3.1415927f,4.1887903f},	// tetrahedral (alt)
	    {0.0f,1.5707964f,3.1415927f,4.712389f},	// square planar
	    {0.0f,1.5707964f,2.6179938f,3.6651914f,4.712389f},	// base pyramidal
	    {0.0f,1.0471976f,1.5707964f,3.1415927f,3.6651914f},	// trigonal bipyramidal
	    {0.0f,1.0471976f,2.0943952f,3.1415927f,4.1887903f,5.2359877f},	// octahedral
	    {0.0f,0.7853982f,1.5707964f,3.1415927f,3.9269907f,4.712389f},	// octahedral (alt)
	};




	/**
	/* Place a new atom in free space near an existing molecule
	/* and return the index of the new atom. The new atom does
	/* not bond to any existing atoms.
	/**/

	public static int placeNewAtom(Molecule mol, String el)
	{
		// The new atom goes 1.5 to the right of the rightmost atom, at the height of the topmost
		// one.
		float x=mol.maxX()+1.5f;
		float y=mol.maxY();
		return mol.addAtom(el,x,y);
	}



	/**
	/* Place a new, disconnected fragment into a free space near
	/* an existing molecule.
	/**/

	public static void placeNewFragment(Molecule mol, Molecule frag)
	{
		// An empty fragment has no bounding box to place, so nothing is appended.
		if (frag.numAtoms()==0) return;

		// search for an optimum position;

		float dirx[]=new float[]{1,0,-1,1,-1,1,0,-1};
		float diry[]=new float[]{1,1,1,0,0,-1,-1,-1};
		float dx[]=new float[8];
		float dy[]=new float[8];
		float score[]=new float[8];

		for (int n=0;n<8;n++)
		{
			float vx=dirx[n];
			float vy=diry[n];

			// position the fragment next to the molecule's bounding box;

			if ((n==0) || (n==3) || (n==5)) dx[n]=mol.minX()-frag.maxX();
			else if ((n==2) || (n==4) || (n==7)) dx[n]=mol.maxX()-frag.minX();
			else dx[n]=0.5f*(mol.minX()+mol.maxX()-frag.minX()-frag.maxX());

			if ((n==5) || (n==6) || (n==7)) dy[n]=mol.minY()-frag.maxY();
			else if ((n==0) || (n==1) || (n==2)) dy[n]=mol.maxY()-frag.minY();
			else dy[n]=0.5f*(mol.minY()+mol.maxY()-frag.minY()-frag.maxY());

			// go along the direction until score is optimal;

			dx[n]-=vx;
			dy[n]-=vy;
			score[n]=fragPosScore(mol,frag,dx[n],dy[n]);
			vx*=0.25f;
			vy*=0.25f;

			for (int iter=100;iter>0;iter--)
			{
				float iscore=fragPosScore(mol,frag,dx[n]+vx,dy[n]+vy);
				if (iscore<=score[n]) break;
				score[n]=iscore;
				dx[n]+=vx;
				dy[n]+=vy;
			}

			// apply small corrections in all directions;

			for (int iter=100;iter>0;iter--)
			{
				// Local refinement probes all 8 neighbours at step 0.1 and keeps every improving
				// move. It stops when a full sweep moves nothing, or after 100 sweeps.
				boolean moved=false;
				for (int d=0;d<8;d++)
				{
				    vx=dirx[d]*0.1f;
				    vy=diry[d]*0.1f;
					float iscore=fragPosScore(mol,frag,dx[n]+vx,dy[n]+vy);
					if (iscore<=score[n]) continue;
					score[n]=iscore;
					dx[n]+=vx;
					dy[n]+=vy;
					moved=true;
				}
				if (!moved) break;
			}
		}

		// find the direction with maximum score;

		int rn=0;
		// On equal scores the lowest direction index wins.
		for (int n=1;n<8;n++) if (score[n]>score[rn]) rn=n;

		// shift the fragment to the final position and append;

		Molecule tmol=frag.clone();
		// Atoms are numbered from 1. The shift is applied to a clone, so the passed fragment keeps
		// its coordinates.
		for (int n=1;n<=tmol.numAtoms();n++) tmol.setAtomPos(n,tmol.atomX(n)+dx[rn],tmol.atomY(n)+dy[rn]);
		mol.append(tmol);
	}



	/**
	/* Return score of the fragment position w.r.t. another
	/* molecule. Higher score is better.
	/**/

	private static float fragPosScore(Molecule mol, Molecule frag, float dx, float dy)
	{
		float score=0.0f;

		for (int n1=1;n1<=mol.numAtoms();n1++)
			for (int n2=1;n2<=frag.numAtoms();n2++)
			{
				double ox=frag.atomX(n2)+dx-mol.atomX(n1);
				double oy=frag.atomY(n2)+dy-mol.atomY(n1);
				double dsq=ox*ox+oy*oy;

				// Any atom pair closer than 1.0 makes the whole position score 0. The search loops
				// only accept a strictly higher score, so they never move into such a position.
				if (dsq<1.0) return 0.0f;
				// Each pair adds its inverse squared distance. For example, a pair 2.0 apart adds
				// 0.25, so nearer (but not overlapping) placements score higher.
				score+=1.0/dsq;
			}

		// contribution from molecule range;

		float xmin=Math.min(frag.minX()+dx,mol.minX());
		float xmax=Math.max(frag.maxX()+dx,mol.maxX());
		float ymin=Math.min(frag.minY()+dy,mol.minY());
		float ymax=Math.max(frag.maxY()+dy,mol.maxY());
		// The floor of 1 also keeps rat finite when the combined span is zero on one axis.
		float dxr=Math.max(1,xmax-xmin);
		float dyr=Math.max(1,ymax-ymin);
		// rat is at least 1 and grows with the elongation of the combined bounding box. For
		// example, a 10 by 2 box divides the score by 5. dxr and dyr are floored at 1 so a flat or
		// single-point box does not divide by zero.
		float rat=Math.max(dxr/dyr,dyr/dxr);
		score/=rat;


		return score;
	};



	/**
	/* Merge all overlapping atoms into one atom, move bonds.
	/**/

	public static int[] mergeOverlappingAtoms(Molecule mol)
	{
		return mergeFragments(mol,0);
	}



	/**
	/* Merge the fragment (the atoms with numbers >N) with the
	/* main part of the molecule (the atoms with numbers <=N).
	/* If N=0, then just merge all overlapping atoms. Returns
	/* the mapping from the old atom numbers to the new ones.
	/**/

	public static int[] mergeFragments(Molecule mol, int N)
	{
		int na=mol.numAtoms();
		boolean omask[]=CoordUtil.overlappingAtomMask(mol);
	    boolean chopmask[]=Vec.booleanArray(false,na);
		float mx[]=MolUtil.arrayAtomX(mol);
		float my[]=MolUtil.arrayAtomY(mol);
	    int maxn1=(N==0 ? na : N);
	    int minn2=N+1;
	    int remap[]=new int[na];
	    for (int n=0;n<na;n++) remap[n]=n+1;

		for (int n1=1;n1<=maxn1;n1++)
		{
			if (!omask[n1-1]) continue;
			if (chopmask[n1-1]) continue;
			if (N==0) minn2=n1+1;
			for (int n2=minn2;n2<=na;n2++) {
				if (!omask[n2-1]) continue;
				if (chopmask[n2-1]) continue;
				final float distsq=Util.norm2(mx[n1-1]-mx[n2-1],my[n1-1]-my[n2-1]);
				// Atoms more than 0.2 apart are not merged. Exactly 0.2 still merges here.
				if (distsq>0.2f*0.2f) continue;

				// here, merge the atom #n2 into #n1;
				// but first, implement some priority criteria
				// incl. abbreviations, exotic atoms, C;

				int oldn=n2;
				int newn=n1;
				int pri[]=new int[2];
				for (int k=0;k<2;k++)
				{
					final int n=(k==0)?n1:n2;

					// Priority: carbon 0, other elements 1, "X" minus 100. Charge, unpaired
					// electrons, isotope and explicit H count each add 1, and an abbreviation adds
					// 1000. On a tie n1 is kept. For example, a charged C (1) against a plain N
					// (1) keeps n1.
					pri[k]=(mol.atomElement(n).equals("C"))?0:1;
					if (mol.atomElement(n).equals("X")) pri[k]-=100;
					if (mol.atomCharge(n)!=0) pri[k]++;
					if (mol.atomUnpaired(n)!=0) pri[k]++;
					if (mol.atomIsotope(n)!=0) pri[k]++;
					if (mol.atomHExplicit(n)!=-1) pri[k]++;
					if (MolUtil.hasAbbrev(mol,n)) pri[k]+=1000;
				}

		            if (pri[1]>pri[0]) {
						newn=n2;
						oldn=n1;
					};

					// move all bonds from oldn to newn;

					for (int n=1;n<=mol.numBonds();n++)
					{
						if (mol.bondFrom(n)==oldn) mol.setBondFrom(n,newn);
						if (mol.bondTo(n)==oldn) mol.setBondTo(n,newn);
					}

				// Chopped atoms are skipped on both sides, so each atom is absorbed at most once.
				// remap records the survivor in the numbering from before the deletions.
				chopmask[oldn-1]=true;
				remap[oldn-1]=newn;
			};
		};

		// chop off the merged atoms;

		for (int n=na;n>=1;n--)
		{
			// Deleting from the highest number down keeps the numbers of atoms not yet visited
			// valid.
			if (!chopmask[n-1]) continue;
			// N is decremented so that it still marks the end of the main part after the
			// renumbering.
			if (n<=N) N--;
			mol.deleteAtomAndBonds(n);
			// Every remap entry above the deleted atom shifts down by one to follow the
			// renumbering.
			for (int k=0;k<na;k++) if (remap[k]>n) remap[k]--;
		};


		// finally, delete the "X" atoms beyond the main part
	    // and all duplicate bonds;

		for (int n=mol.numAtoms();n>N;n--) if (mol.atomElement(n).equals("X"))
		{
			// "X" atoms left in the fragment part are removed with their bonds, and remap is
			// shifted the same way as above.
			mol.deleteAtomAndBonds(n);
			for (int k=0;k<na;k++) if (remap[k]>n) remap[k]--;
		};

		// Moving bond ends onto a survivor can leave two bonds between the same atoms.
		MolUtil.removeDuplicateBonds(mol);

		return remap;
	};



	/**
	/* Merge the atoms marked in a given mask array with the
	/* overlapping unmarked atoms. This is like mergeOverlappingAtoms,
	/* but only for the atoms that are marked in a given mask
	/* array (usually, from a subgraph).
	/**/

	public static void mergeFragments(Molecule mol, boolean mask[]){
	    // mask is indexed by atom number minus one and must cover every atom.
	    boolean chopmask[]=Vec.booleanArray(false,mol.numAtoms());
		int na=mol.numAtoms();
		float mx[]=MolUtil.arrayAtomX(mol);
		float my[]=MolUtil.arrayAtomY(mol);

	    for (int n1=1;n1<=na;n1++){
			if (!mask[n1-1]) continue;

	        for (int n2=1;n2<=na;n2++){
				if (mask[n2-1]) continue;
				if (chopmask[n2-1]) continue;
				final float distsq=Util.norm2(mx[n1-1]-mx[n2-1],my[n1-1]-my[n2-1]);
				// Only strictly closer than 0.2 merges. The negated test also skips the pair if
				// the distance is NaN.
				if (!(distsq<0.2f*0.2f)) continue;

				// here, merge the atom #n2 into #n1;

	            int oldn=n2;
	            int newn=n1;

	            // prioritize the non-C atoms;

				if (mol.atomElement(n1).equals("C")&&
					!mol.atomElement(n2).equals("C")&&
					!mol.atomElement(n2).equals("X")){
					newn=n2;
					oldn=n1;
				};

				// move all bonds from oldn to newn;

				for (int n=1;n<=mol.numBonds();n++){
					if (mol.bondFrom(n)==oldn) mol.setBondFrom(n,newn);
					if (mol.bondTo(n)==oldn) mol.setBondTo(n,newn);
				}

				chopmask[oldn-1]=true;
			};
		};

		// chop off the merged atoms;

		for (int n=chopmask.length;n>=1;n--){
			if (!chopmask[n-1]) continue;
			mol.deleteAtomAndBonds(n);
		};

		MolUtil.removeDuplicateBonds(mol);
	}



	/**
	/* Return TRUE if the angle geometry matches the values in
	/* the GEOM_ANGLES array.
	/**/

	public static boolean matchAngleGeometry(final int geom, final float theta[])
	{
		// Zero or one angle fits any geometry.
		if (theta.length<=1) return true;
		float match[]=GEOM_ANGLES[geom];
		float mtheta[]=new float[theta.length];
		boolean hit[]=new boolean[match.length];

		for (int k=0;k<theta.length;k++)
		{
			for (int s=1;s>=-1;s-=2)
			{
				// Each given angle is tried as the origin, in both senses (s mirrors). The
				// remaining angles are then greedily assigned one-to-one to free ideal angles
				// within 3 degrees. Ideal slots left over are allowed.
				for (int i=0;i<theta.length;i++) mtheta[i]=s*(theta[i]-theta[k]);
				Arrays.fill(hit,false);
				boolean gotall=true;

				for (int i=0;i<mtheta.length;i++)
		  		{
					boolean got=false;
					for (int j=0;j<match.length;j++)
					{
						if (hit[j]) continue;
						if (Math.abs(Util.angleDiff(mtheta[i],match[j]))<3*DR)
						{
							hit[j]=true;
							got=true;
							break;
						}
					}
					if (!got)
					{
						gotall=false;
						break;
					}
				}
				if (gotall) return true;
			}
		};

		return false;
	}



	/**
	/* Calculate principal directions in the neighborhood
	/* of this atom: the new bond directions for the guessed
	/* geometry together with the exit vectors, with nearly
	/* identical angles removed.
	/**/

	public static float[] primeDirections(Molecule mol, final int atom)
	{
		float ang1[]=calculateNewBondAngles(mol,atom,1);
		float ang2[]=exitVectors(mol,atom);
		float ang0[]=Vec.concat(ang1,ang2);

		// Directions within 2 degrees of each other are collapsed into one.
		return GeomUtil.uniqueAngles(ang0,2*DR);
	}



	/**
	/* Find preferred angle directions for the "exit vectors"
	/* from this atom. "Exit vectors" are the vectors that are
	/* in the plane of the underlying structure, but point away.
	/* Normally, these are middles of sectors between the existing
	/* bonds of this atom.
	/**/

	public static float[] exitVectors(Molecule mol, final int atom)
	{
		float ret[]=null;
		final int adj[]=mol.atomAdjList(atom);
		final int sz=adj.length;

		// special cases first: four axis directions for an isolated
		// atom, none for an atom with one neighbor;

		if (sz==0)
		{
			ret=new float[]{0.0f,1.5707964f,3.1415927f,-1.5707964f};
		}
		else if (sz==1)
		{
			ret=new float[]{};
		}
		else
		{
			// if number of neighbors >=2, take the middle of
			// each sector between neighboring bond directions;

			ret=new float[sz];
			final float ang[]=GeomUtil.sortAngles(CoordUtil.atomBondAngles(mol,atom,adj));

			for (int n=0;n<sz;n++)
			{
				// The last sector wraps around to the first bond.
				int n2=(n<sz-1)?n+1:0;
				float dif=Util.angleDiff(ang[n2],ang[n]);
				// The sector is measured counterclockwise in [0, 2*pi). For example, bonds at 0
				// and pi/2 give exit vectors pi/4 and 5*pi/4.
				if (dif<0.0f) dif+=6.2831855f;
				ret[n]=Util.angleNorm(ang[n]+0.5f*dif);
			}
		}

		return ret;
	}


	/**
	/* Return the direction angles for the current bonds.
	/* The direction angle order is the same as for atomAdjList().
	/**/

	public static float[] calculateCurrentBondAngles(Molecule mol, final int atom)
	{
		final int adj[]=mol.atomAdjList(atom);
		float ret[]=new float[adj.length];
		for (int n=0;n<adj.length;n++)
		{
			float dx=mol.atomX(adj[n])-mol.atomX(atom);
			float dy=mol.atomY(adj[n])-mol.atomY(atom);
			ret[n]=Util.atan2(dy,dx);
		}
		return ret;
	}



	/**
	/* Find the new bond directions from the given atom;
	/* the bond order is used to guess the geometry.
	/**/

	public static float[] calculateNewBondAngles(Molecule mol, final int atom, final int bondorder)
	{
		final int adj[]=mol.atomAdjList(atom);
		final int sz=adj.length;
		float ret[]=null;

		// special cases for sz==0;

		if (sz==0)
		{
			final int atno=mol.atomicNumber(atom);
			final int atblk=Chemistry.ELEMENT_BLOCKS[atno];
			// Blocks up to 2 get the four axis directions. Other blocks get eight directions.
			if (atblk<=2) ret=new float[]{0.0f,1.5707964f,3.1415927f,-1.5707964f};
			           else ret=new float[]{1.5707964f,-1.5707964f,0.5235988f,2.6179938f,3.6651914f,-0.5235988f,3.1415927f,0.0f};
		}

		// normal cases: sz>=1;

		else
		{
			final int gv[]=guessAtomGeometry(mol,atom,bondorder);
			final float ang[]=CoordUtil.atomBondAngles(mol,atom,adj);

			// The first geometry that fits wins, so the order returned by guessAtomGeometry is the
			// order of preference.
			for (int n=0;n<gv.length;n++)
			{
				ret=mapAngleSubstituent(gv[n],ang);
				if (ret!=null) break;
			}

			// When no geometry fits, an empty array is returned rather than null.
			if (ret==null) ret=new float[0];
		}

		return ret;
	}



	/**
	/* Guess the geometry of this atom, based on the number
	/* and type of attached atoms and possibly the bond order
	/* of the additional bonds.
	/* The function returns a list of all possible
	/* geometry types, based on the connectivity.
	/**/

	public static int[] guessAtomGeometry(Molecule mol, final int atom, final int bondorder)
	{
		// The list is copied because the sort below reorders it.
		final int adj[]=Vec.duplicate(mol.atomAdjList(atom));
		final int sz=adj.length;
		final int atno=mol.atomicNumber(atom);
		final int atblk=Chemistry.ELEMENT_BLOCKS[atno];
		final int elrow=Chemistry.ELEMENT_ROWS[atno];
		final String el=mol.atomElement(atom);

		final int adjBO[]=new int[sz];
		final int adjAN[]=new int[sz];
		final int pri[]=new int[sz];
		boolean allSingle=true;

		for (int n=0;n<sz;n++)
		{
			adjBO[n]=mol.bondOrder(mol.findBond(atom,adj[n]));
			adjAN[n]=mol.atomicNumber(adj[n]);
			// Bond order outweighs atomic number. For example, a double bond to C gives 406, and a
			// single bond to O gives 208.
			pri[n]=adjBO[n]*200+adjAN[n];	// sort order for the neighbors
			if (adjBO[n]!=1) allSingle=false;
		}

		// prioritize the neighboring atoms;

		for (int p=0;p<sz-1;){
			if (pri[p]>pri[p+1]){
				Vec.swap(adj,p,p+1);
				Vec.swap(adjBO,p,p+1);
				Vec.swap(adjAN,p,p+1);
				Vec.swap(pri,p,p+1);
				if (p>0) p--;
			}else{
				p++;
			}
		}

		// get the neighbor angles;

		final float ang[]=CoordUtil.atomBondAngles(mol,atom,adj);

		// guess the geometry;

		int ret[]=null;

		// for sz==1 : linear for nitriles and acetylenes,
		// trigonal (possibly also linear) for others, octahedral
		// for blocks>2;

		if (sz==1)
		{
    		// nitriles, acetylenes;

			if (el.equals("C")||el.equals("N"))
			{
				// For C or N, an existing and a new bond whose orders add up to 4 (2+2, or 3+1
				// either way) force a linear geometry.
				if ((adjBO[0]==2)&&(bondorder==2)) return new int[]{GEOM_LINEAR};
				if (((adjBO[0]==3)&&(bondorder==1))||((adjBO[0]==1)&&(bondorder==3))) return new int[]{GEOM_LINEAR};
			};

			if (atblk>2) ret=new int[]{GEOM_OCTA1,GEOM_OCTA2};
			else if ((bondorder!=0)&&(el.equals("C")||el.equals("N")||el.equals("O"))) ret=new int[]{GEOM_TRIGONAL};
			else ret=new int[]{GEOM_TRIGONAL,GEOM_LINEAR};
		}

		// for sz==2, distinguish between bent/linear situations;

		else if ((sz==2)&&(Math.abs(Util.angleDiff(ang[0],ang[1]))>=175*DR))
		{
			// Two neighbours at least 175 degrees apart are treated as straight through.
			if (atblk<=2) ret=new int[]{GEOM_SQPLAN};
			else ret=new int[]{GEOM_OCTA1,GEOM_OCTA2};
		}

		else
		{
			IntVector vret=new IntVector();

			// block 0: trigonal and square planar;

			if (atblk==0)
			{
    			vret.add(GEOM_TRIGONAL);
    			vret.add(GEOM_SQPLAN);
			}

			// block 1: octahedral added;

			else if (atblk==1)
			{
				vret.add(GEOM_TRIGONAL);
				vret.add(GEOM_SQPLAN);
				vret.add(GEOM_OCTA1);
				vret.add(GEOM_OCTA2);
			}

			// block 2: trigonal, tetrahedral and square planar,
			// octahedral added for the heavier rows;

			else if (atblk==2)
			{
        		vret.add(GEOM_TRIGONAL);
				if (el.equals("C")&&allSingle)
				{
					vret.add(GEOM_TETRA1);
					vret.add(GEOM_TETRA2);
					vret.add(GEOM_SQPLAN);
				}
				else if (elrow<=3)
				{
					vret.add(GEOM_TETRA1);
					vret.add(GEOM_TETRA2);
					vret.add(GEOM_SQPLAN);
				}
				else
				{
					vret.add(GEOM_TETRA1);
					vret.add(GEOM_TETRA2);
					vret.add(GEOM_SQPLAN);
					vret.add(GEOM_OCTA1);
					vret.add(GEOM_OCTA2);
				}
			}

			else {
				vret.add(GEOM_OCTA1);
				vret.add(GEOM_OCTA2);
        	};

			// Removal runs backwards so that no index is skipped. The result may be empty.
			for (int n=vret.size()-1;n>=0;n--) if (!matchAngleGeometry(vret.get(n),ang)) vret.remove(n);

			ret=vret.getDirect();
		};

		return ret;
	}


	/**
	/* Try to map the angles derived from the atom geometry
	/* by rotating and mirroring the standard angles and
	/* fitting them all together. If succesfull, returns a
	/* sorted array of directions for the new bonds coinciding
	/* with the vacant ideal angles, close ones being merged.
	/* If unsuccesfull, returns null.
	/**/

	public static float[] mapAngleSubstituent(final int vc, final float angles[])
	{
		float ret[]=null;

		final float[] gtheta=GEOM_ANGLES[vc];
		final int asz=angles.length;
		final int gsz=gtheta.length;

		// special cases first: asz>=gsz, asz==0;

		if (asz>=gsz) ret=null;
		else if (asz==0) ret=Vec.duplicate(gtheta);
		else
		{
			// collect the vacant directions here;

			FloatVector vac=new FloatVector();

			// s=+-1: direct and mirrored orientations;

			for (int n=0;n<asz;n++) for (int k=0;k<gsz;k++) for (int s=1;s>=-1;s-=2)
			{
				// align the k-th ideal angle with the n-th existing angle;

				float gang[]=new float[gsz];
				// The ideal set is rotated so that ideal angle k lands on existing angle n, and
				// mirrored when s is -1.
				for (int i=0;i<gsz;i++) gang[i]=Util.angleNorm(angles[n]+s*(gtheta[i]-gtheta[k]));

				// mark each gang entry that matches an existing angle;

				boolean mask[]=Vec.booleanArray(false,gsz);
				int mcount=0;
				for (int i=0;i<gsz;i++)
				{
					if (mask[i]) continue;
					for (int j=0;j<asz;j++)
					{
						if (Math.abs(Util.angleDiff(gang[i],angles[j]))<3*DR)
						{
							mask[i]=true;
							mcount++;
							break;
						}
					}
				}

				// if all match, accept this set of angles
				// and add the vacant positions to the output;

				if (mcount!=asz) continue;
				// Vacancies from every alignment that fits are collected. Duplicates are merged
				// after sorting.
				for (int i=0;i<gsz;i++) if (!mask[i]) vac.add(gang[i]);
			}

			if (vac.size()==0) ret=null;
			else
			{
				// sort the angles and merge the angles that
				// are close to each other;

				FloatVector vac1=new FloatVector(GeomUtil.sortAngles(vac.getDirect()));

				for (int n=0;n<vac1.size()-1;n++)
				{
					float th1=vac1.get(n);
					float th2=vac1.get(n+1);
					float dth=Util.angleDiff(th2,th1);

					// Neighbours within 5 degrees are replaced by their midpoint. n is stepped
					// back so the merged value is compared with the next one.
					if (Math.abs(dth)<5*DR)
					{
						vac1.set(n,th1+0.5f*dth);
						vac1.remove(n+1);
						n--;
					};
				}

				ret=vac1.getDirect();
			}
		}

		return ret;
	}




	/**
	/* Try to refit the existing substituent positions into the new
	/* angle geometry. Return a new structure where any substituent
	/* position has to be rotated around the central atom to fit this
	/* new geometry. If no rotation possible, return null.
	/**/

	public static Molecule refitAtomGeometry(Molecule mol, final int atom, final int geom)
	{
		float[] gtheta=GEOM_ANGLES[geom];
		final int gsz=gtheta.length;
		int adj[]=mol.atomAdjList(atom);
		final int asz=adj.length;

		// A single substituent, or more substituents than the geometry has slots, cannot be
		// refitted.
		if ((asz<=1)||(asz>gsz)) return null;	// no chance

		// calculate current substituent angles;

		final float ang[]=CoordUtil.atomBondAngles(mol,atom,adj);
		final boolean inRing[]=new boolean[asz];
		boolean allInRing=true;

		for (int n=0;n<asz;n++)
		{
			inRing[n]=mol.bondInRing(mol.findBond(atom,adj[n]));
			if (!inRing[n]) allInRing=false;
		}

		// allInRing means that no rotations possible;

		if (allInRing) return null;

		// loop over all alternative refittings, and find the one
		// with the lowest angle-discrepancy measure;

		float bestAng[]=null;
		float bestScore=0.0f;

		float[] ww=MolUtil.calculateWalkWeight(mol,atom);	// apply weighting to direction discrepancy

		for (int i0=0;i0<gsz;i0++)
		{
			for (int j0=0;j0<asz;j0++)
			{
			    for (int s=1;s>=-1;s-=2)
				{
					float newAng[]=new float[asz];
					boolean mask[]=Vec.booleanArray(false,gsz);

					for (int n=0;n<asz;n++)
					{
						int bestj=-1;
						float bestdif=0.0f;
						for (int j=0;j<gsz;j++)
						{
							if (mask[j]) continue;
							// The ideal set is rotated so that slot i0 lies on substituent j0 and
							// mirrored by s. Each substituent then takes the nearest free slot, in
							// adjacency order.
							float th=Util.angleNorm(s*(gtheta[j]-gtheta[i0])+ang[j0]);
							float dif=Math.abs(Util.angleDiff(th,ang[n]));
							if ((bestj<0)||(dif<bestdif))
							{
								bestj=j;
								bestdif=dif;
								newAng[n]=th;
							}
						}
						// Since asz<=gsz, a free slot always remains, so bestj is never -1 here.
						mask[bestj]=true;	// successful allocation of n-th angle to bestj
					}

					// discard the new angles locally shifting the ring bonds;

					boolean clash=false;
					for (int n=0;n<asz;n++) if (inRing[n])
					{
						if (Math.abs(Util.angleDiff(newAng[n],ang[n]))>2*DR)
						{
							clash=true;
							break;
						}
					}
					if (clash) continue;

					// calculate the score for this allocation;

					float score=0.0f;
					// Each deviation is weighted by ww, which is indexed by atom number minus one.
					for (int n=0;n<asz;n++) score+=ww[adj[n]-1]*Math.abs(Util.angleDiff(newAng[n],ang[n]));

					if ((bestAng==null)||(score<bestScore))
					{
						bestAng=newAng;
						bestScore=score;
					}
				}
			}
		}

		// no best angles found;

		if (bestAng==null) return null;

		// check possibility that the angles have changed not at all;

		boolean same=true;

		for (int n=0;n<asz;n++)
		{
			if (Math.abs(Util.angleDiff(bestAng[n],ang[n]))>2*DR)
			{
				same=false;
				break;
			}
		}

		// If every substituent stays within 2 degrees, there is no change to report.
		if (same) return null;

		// rotate the sub-fragments;

		Molecule mol1=mol.clone();

		for (int n=0;n<asz;n++) if (!inRing[n])
		{
			// The raw difference is passed on, and rotateBond normalizes it.
			float dth=bestAng[n]-ang[n];
			rotateBond(mol1,atom,adj[n],dth);
		}

		return mol1;
	}


	/**
	/* Try to move one of the given substituents of the atom into a
	/* vacant position of one of the given geometries. Return a new
	/* structure with the moved substituent atom. If no such
	/* reassignment is possible, return null.
	/**/

	public static Molecule switchAtomGeometry(Molecule mol, final int atom, final int mark[], final int geom[])
	{
		// find the best solution over all marked substituents;

		int bestn=0;
		float bestdth=0.0f;
		float newx=0.0f;
		float newy=0.0f;
		int[] adj=mol.atomAdjList(atom);
		float[] ang=CoordUtil.atomBondAngles(mol,atom,adj);
		// theta holds all bond angles except that of the substituent being moved.
		float[] theta=new float[ang.length-1];
		final float cx=mol.atomX(atom);
		final float cy=mol.atomY(atom);

		for (int n=0;n<mark.length;n++)
		{
			int a=Vec.indexOf(mark[n],adj);
			float curth=ang[a];
			for (int k=0,p=0;k<adj.length;k++) if (k!=a) theta[p++]=ang[k];
			float r=Util.norm(mol.atomX(mark[n])-cx,mol.atomY(mark[n])-cy);

			// only the first geometry with room for the substituents is tried;

			for (int k=0;k<geom.length;k++)
			{
				// A geometry needs at least one slot beyond the current neighbours.
				if (adj.length>=GEOM_ANGLES[geom[k]].length) continue;
				float[] newAng=mapAngleSubstituent(geom[k],theta);
				if (newAng==null) break;

				for (int k1=0;k1<newAng.length;k1++)
				{
					float dth=Util.angleDiff(newAng[k1],curth);
					if (Math.abs(dth)<3*DR) continue;	// skip angle substitutions too small
					// dth is the counterclockwise rotation in [0, 2*pi).
					if (dth<0.0f) dth+=6.2831855f;
					// A rotation more than 2 degrees smaller wins. Within 2 degrees, the lower
					// atom number wins.
					if ((bestn==0)||(dth<bestdth-2*DR)||((dth<bestdth+2*DR)&&(mark[n]<bestn)))
					{
						// check for any atoms occupying the vacant position;

						float x=cx+FloatMath.cos(newAng[k1])*r;
						float y=cy+FloatMath.sin(newAng[k1])*r;
						// A target point already occupied by an atom is rejected.
						if (CoordUtil.atomAtPoint(mol,x,y)!=0) continue;

						bestn=mark[n];
						bestdth=dth;
						newx=x;
						newy=y;
					}
				}
				break;
			}
		}

		if (bestn==0) return null;

		Molecule mol1=mol.clone();
		mol1.setAtomPos(bestn,newx,newy);

		return mol1;
	}


	/**
	/* For a given atom-central molecule, rotate the substituent
	/* bond (with everything attached beyond it) around the central
	/* atom by the given angle.
	/**/

	public static void rotateBond(Molecule mol, final int catom, final int xatom, final float angle)
	{
		float th=Util.angleNorm(angle);
		// Rotations below 0.1 degree are ignored.
		if (Math.abs(th)<0.1f*DR) return;

		// find the connected component of xatom after deleting the
		// bonds of the central atom;

		final Molecule ccmol=mol.clone();
		final int adj[]=ccmol.atomAdjList(catom);
		for (int n=0;n<adj.length;n++)
		{
			final int n2=adj[n];
			ccmol.deleteBond(ccmol.findBond(catom,n2));
		}

		final float cx=mol.atomX(catom);
		final float cy=mol.atomY(catom);
		final float cosf=FloatMath.cos(th);
		final float sinf=FloatMath.sin(th);

		// rotate all the atoms there;

		for (int n=1;n<=mol.numAtoms();n++) if (ccmol.atomConnComp(n)==ccmol.atomConnComp(xatom))
		{
			float ox=mol.atomX(n)-cx;
			float oy=mol.atomY(n)-cy;

			// Standard rotation about (cx,cy) by th.
			mol.setAtomPos(n,ox*cosf+cx-oy*sinf,ox*sinf+cy+oy*cosf);
		}
	}



	/**
	/* Pick any number of previously selected atoms that have possibly
	/* to be bonded. Return an array of atom number pairs for new
	/* bond creation, or null.
	/**/

	public static int[] pickAtomsToConnect(Molecule mol, final int aidx[])
	{
		int ret[]=null;

		if (aidx.length<2) ret=null;
		else
		{
			if (aidx.length==2)
			{
				int bidx=mol.findBond(aidx[0],aidx[1]);
				// A pair is returned as given unless the two atoms are already bonded.
				ret=(bidx>0)?null:aidx;
			}
			else
			{
				// All unbonded pairs closer than 1.6 are connected. Only when there are none is
				// the single closest unbonded pair used. The result is a flat array of atom pairs.
				final float AUTO_DSQ=Util.sqr(1.6f);
				float bestDSQ=Float.MAX_VALUE;
				int bestn1=0;
				int bestn2=0;
				IntVector conn=new IntVector();
				for (int n=0;n<aidx.length-1;n++) for (int k=n+1;k<aidx.length;k++)
				{
					if (mol.findBond(aidx[n],aidx[k])>0) continue;
					final float dsq=Util.norm2(mol.atomX(aidx[n])-mol.atomX(aidx[k]),mol.atomY(aidx[n])-mol.atomY(aidx[k]));
					if (dsq<AUTO_DSQ)
					{
						conn.add(aidx[n]);
						conn.add(aidx[k]);
					}
					else if (dsq<bestDSQ)
					{
						bestDSQ=dsq;
						bestn1=aidx[n];
						bestn2=aidx[k];
					}
				}
				if ((conn.size()==0)&&(bestn1!=0))
				{
					conn.add(bestn1);
					conn.add(bestn2);
				}
				ret=conn.size()==0?null:conn.getData();
			}
		}

		return ret;
	}



	/**
	/* Pick the new atom direction from the list of possible ones.
	/**/

	public static float pickNewAtomDirection(Molecule mol, final int atom, final float theta[])
	{
		float ret=theta[0];
		float minScore=Float.MAX_VALUE;

		for (int n=0;n<theta.length;n++)
		{
			final float px=mol.atomX(atom)+FloatMath.cos(theta[n])*1.5f;
			final float py=mol.atomY(atom)+FloatMath.sin(theta[n])*1.5f;
			float score=CoordUtil.congestionPoint(mol,px,py);

			if (score>minScore) continue;
			if (CoordUtil.overlapsAtom(mol,px,py,0.2f)) score+=100000.0f;

			if (score<minScore)
			{
				ret=theta[n];
				minScore=score;
			}
		}

		return ret;
	}



	/**
	/* Join all overlapping atoms in the molecule into one atom.
	/* Return the new molecule, or null if no joining performed.
	/**/

	public static Molecule joinOverlappingAtoms(Molecule mol, final boolean mask[])
	{
		final boolean maskCopy[]=Vec.duplicate(mask);
		final int na=mol.numAtoms();
		final float mx[]=MolUtil.arrayAtomX(mol);
		final float my[]=MolUtil.arrayAtomY(mol);
		ArrayList<IntVector> groups=new ArrayList<IntVector>();
		FloatVector groupX=new FloatVector();
		FloatVector groupY=new FloatVector();
		Molecule mol1=mol.clone();

		for (int n=0;n<na-1;n++)
		{
			if (!maskCopy[n]) continue;
			IntVector g=new IntVector();
			g.add(n+1);
			float x=mx[n];
			float y=my[n];
			for (int k=n+1;k<na;k++)
			{
				if (!maskCopy[k]) continue;
				final float distsq=Util.norm2(mx[n]-mx[k],my[n]-my[k]);
				// Unlike mergeFragments, exactly 0.2 apart joins here, and a NaN distance joins as
				// well.
				if (!(distsq>0.2f*0.2f))
				{
					g.add(k+1);
					x+=mx[k];
					y+=my[k];

					// connect all bonds of k to n;

					int[] adjb=mol1.atomAdjBonds(k+1);
					for (int i=0;i<adjb.length;i++)
					{
						if (mol1.bondFrom(adjb[i])==k+1)
						{
							mol1.setBondFrom(adjb[i],n+1);
						}
						else if (mol1.bondTo(adjb[i])==k+1)
						{
							mol1.setBondTo(adjb[i],n+1);
						}
					}
				}
			}
			if (g.size()==1) continue;	// no overlaps
			// The group is placed at its centroid. For example, atoms at (0,0) and (0.1,0) end at
			// (0.05,0).
			final float inv=1.0f/g.size();
			groups.add(g);
			groupX.add(x*inv);
			groupY.add(y*inv);
		}

		// if no group created (i.e. no overlaps), return null;
		// otherwise, create a proper molecule;

		if (groups.size()==0) return null;

		final boolean keepmask[]=Vec.booleanArray(true,na);

		for (int n=0;n<groups.size();n++)
		{
			final IntVector g=groups.get(n);
			// The first atom of each group is kept and the others are dropped through keepmask.
			mol1.setAtomPos(g.get(0),groupX.get(n),groupY.get(n));
			for (int i=1;i<g.size();i++) keepmask[g.get(i)-1]=false;
		}

		Molecule mol2=MolUtil.subgraph(mol1,keepmask);
		MolUtil.removeDuplicateBonds(mol2);

		return mol2;
	}



	/**
	/* Attempt to move the marked block in a given direction <dx,dy>
	/* till it just freely touches any unmarked part of the molecule.
	/* Bond lengths can deviate from the ideal after this.
	/* If the block is already beyond the unmarked part, return null.
	/**/

	public static Molecule moveToEdge(Molecule mol, final boolean mask[], final int dx, final int dy)
	{
		// Without any marked (or unmarked) atoms, the matching bounds stay at 0.
		boolean gotS=false;
		boolean gotN=false;
		float sx1=0.0f;
		float sy1=0.0f;
		float sx2=0.0f;
		float sy2=0.0f;
		float nx1=0.0f;
		float ny1=0.0f;
		float nx2=0.0f;
		float ny2=0.0f;

		// find the marked and unmarked block borders;

		for (int n=1;n<=mol.numAtoms();n++)
		{
			final float x=mol.atomX(n);
			final float y=mol.atomY(n);

			if (mask[n-1])
			{
				if ((!gotS)||(x<sx1)) sx1=x;
				if ((!gotS)||(y<sy1)) sy1=y;
				if ((!gotS)||(x>sx2)) sx2=x;
				if ((!gotS)||(y>sy2)) sy2=y;
				gotS=true;
			}
			else
			{
				if ((!gotN)||(x<nx1)) nx1=x;
				if ((!gotN)||(y<ny1)) ny1=y;
				if ((!gotN)||(x>nx2)) nx2=x;
				if ((!gotN)||(y>ny2)) ny2=y;
				gotN=true;
			}
		}

		// abort if the block is already at the edge in that direction;

		boolean bad=((dx<0)&&(dy==0)&&(sx2<=nx1-0.9f))||((dx>0)&&(dy==0)&&(sx1>=nx2+0.9f))||
			((dx==0)&&(dy<0)&&(sy2<=ny1-0.9f))||((dx==0)&&(dy>0)&&(sy1>=ny2+0.9f));
		float ox=0.0f;
		float oy=0.0f;
		// null is returned only for a purely horizontal or vertical move whose block already lies
		// at least 0.9 beyond the unmarked part. A diagonal move is never refused.
		if (bad) return null;

		// apply an offset and move the [sx1,sy1,sx2,sy2] block
		// to touch the unmarked block;

		Molecule mol1=mol.clone();
		// The block is shifted so that a gap of 1.0 separates the facing edges. For example, with
		// dx<0, nx1=0 and sx2=5 give ox=-6, which puts the block's right edge at -1.
		if (dx<0) ox=nx1-sx2-1.0f;
		if (dx>0) ox=nx2-sx1+1.0f;
		if (dy<0) oy=ny1-sy2-1.0f;
		if (dy>0) oy=ny2-sy1+1.0f;
		for (int n=1;n<=mol1.numAtoms();n++) if (mask[n-1]) mol1.setAtomPos(n,mol1.atomX(n)+ox,mol1.atomY(n)+oy);

		return mol1;
	}

}
