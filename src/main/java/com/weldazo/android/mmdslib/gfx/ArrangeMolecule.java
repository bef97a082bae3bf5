package com.weldazo.android.mmdslib.gfx;

import android.graphics.RectF;
import android.os.SystemClock;
import android.util.FloatMath;

import com.weldazo.android.mmdslib.mol.CoordUtil;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.util.GeomUtil;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;

/**
 *  The basic class for converting a Molecule object into a set of graphics
 *  primitives (points and lines), laying out atomic labels and bond lines.
 *
 *<p>
 *
 *  <b>Optional Debugging: </b>when the <code>DEBUG</code> field is set,
 *  {@link #arrange()} performs sanity checks on the output coordinates and
 *  records its running time.
 *
 *@see RenderPolicy
 */
public class ArrangeMolecule {

    //  Bond types
    /** Line code: normal bond line **/
    public final static int BLINE_NORMAL = 1;
    /** Line code: inclined bond line **/
    public final static int BLINE_INCLINED = 2;
    /** Line code: declined bond line **/
    public final static int BLINE_DECLINED = 3;
    /** Line code: unknown bond line **/
    public final static int BLINE_UNKNOWN = 4;
    /** Line code: inclined double line **/
    public final static int BLINE_INCDOUBLE = 7;
    /** Line code: inclined triple line **/
    public final static int BLINE_INCTRIPLE = 8;
    /** Line code: inclined quadruple line **/
    public final static int BLINE_INCQUADRUPLE = 9;
    /** Line code: dotted line **/
    public final static int BLINE_DOTTED = 5;
    /** Line code: dotted inclined line **/
    public final static int BLINE_DOTDIR = 6;

    /** OPTIONAL debugging: activate certain slow sanity checks **/
    public boolean DEBUG = false;

    /** OPTIONAL debugging: number of seconds that the arrange() method took to run **/
    public float arrangeTime = 0;


    /** The graphics point class **/
    public final static class APoint {
        /**
         * Atom number, or 0 for labels not owned by an atom.
         */
        public int anum;
        public String text;
        public float fsz;
        public boolean bold;
        public int col;
        /**
         * Centre and half-width, half-height of the label box, in device pixels.
         */
        public float cx,cy,rw,rh;
    }

    /** The graphics line class **/
    public final static class BLine {
        BLine()  {}
        BLine(int _bnum,int _bfr,int _bto,int _type,
              float _x1,float _y1,float _x2,float _y2,float _size,float _head,int _col) {
            bnum = _bnum;
            bfr = _bfr;
            bto = _bto;
            type = _type;
            x1 = _x1;
            y1 = _y1;
            x2 = _x2;
            y2 = _y2;
            size = _size;
            head = _head;
            col = _col;
        }

        /**
         * Bond number and its end atoms; several lines can share one bond number.
         */
        public int bnum, bfr, bto;
        public int type;
        public float x1,y1,x2,y2;
        /**
         * Line thickness; head is the half-width of a wedge or band, 0 when there is none.
         */
        public float size,head;
        public int col;
    }

    /** The graphics "space filling hull" class **/
    public final static class SpaceFiller {
        /**
         * Owner: atom number for label boxes, bond number for bond lines, 0 otherwise.
         */
        public int anum,bnum;
        public float bx,by,bw,bh;
        /**
         * Outline polygon; null for zero-sized labels.
         */
        public float px[],py[];
    }


    // scales font size to estimate local "em" width
    private final static float FONT_CORRECT = 1.5f;

    /**
     * Minimum bond lengths before multiplying by scale.
     */
    private final float MINBOND_LINE = 0.25f;
    private final float MINBOND_EXOTIC = 0.5f;

    // scale-only fields
    private float bondSepPix,lineSizePix,fontSizePix,ymul;

    // input fields
    private Molecule mol;
    private ArrangeMeasurement measure;
    private RenderPolicy policy;
    private RenderEffects effects;

    // product fields

    private ArrayList<APoint> points = new ArrayList<APoint>();
    private ArrayList<BLine> lines = new ArrayList<BLine>();
    private ArrayList<SpaceFiller> space = new ArrayList<SpaceFiller>();

    // advanced scaling parameters
    private float externScale = 1f;
    private float scale = 0;


    //================  SOME OPTIONAL RELATED PUBLIC STATIC METHODS  ================


    /** Guesstimates the size of a molecule.  This defers to the more detailed
        parameter call, with max dimensions set to zeros (unlimited). **/
    public static float[] guestimateSize(Molecule In,RenderPolicy Pol) {
        return guestimateSize(In,Pol,0,0);
    }


    /**
     *  Returns the guesstimated width and height of a molecule's rendering,
     *  in device pixels.  This might not be perfectly accurate, as it multiplies
     *  the extent of the arranged molecule by an assumed size ratio.  Ignores
     *  most anomalous line effects and such.  Can optionally scale and
     *  compensate for maximum dimensions (so as to better fit {@link
     *  #squeezeInto}).
     *
     *@param In Molecule to compute
     *@param Pol Rendering policy, most importantly to compute element symbol dimensions.
     *@param MaxWidth maximum desired output width, or zero for no limit
     *@param MaxHeight maximum desired output height, or zero for no limit
     *
     *@return array of { width, height } in pixels
     */
    public static float[] guestimateSize(Molecule In,RenderPolicy Pol,float MaxWidth,float MaxHeight) {
        float minx = In.minX(), maxx = In.maxX();
        float miny = In.minY(), maxy = In.maxY();
        float fsz = Pol.fontSize * FONT_CORRECT;
        for (int n = 1; n <= In.numAtoms(); n++) if (In.atomExplicit(n)) {
            int fct = (In.atomHydrogens(n) > 0) ? 1 : 0;
            // Each explicit label adds 0.35*fsz per character (one more for an H) on each side,
            // and half a line per row above and below; e.g. "Cl" with hydrogens at fsz 0.6 gives
            // 0.63 and 0.6.
            float hw = 0.35f * fsz * (In.atomElement(n).length() + fct);
            float hh = 0.5f * fsz * (fct + 1);
            float xx = In.atomX(n),  yy = In.atomY(n);
            minx = Math.min(minx,xx - hw);
            maxx = Math.max(maxx,xx + hw);
            miny = Math.min(miny,yy - hh);
            maxy = Math.max(maxy,yy + hh);
        }
        // Extents are at least 1 before scaling, so a single atom still has a size.
        float wid = Math.max(1,maxx - minx) * Pol.pointScale;
        float hyt = Math.max(1,maxy - miny) * Pol.pointScale;
        // Width is capped first, then height, keeping the aspect ratio; both limits hold
        // afterwards.
        if (MaxWidth > 0) if (wid > MaxWidth) {
            hyt *= MaxWidth / wid;
            wid = MaxWidth;
        }
        if (MaxHeight > 0) if (hyt > MaxHeight) {
            wid *= MaxHeight / hyt;
            hyt = MaxHeight;
        }
        return new float[] { wid,hyt };
    }


    //================  BASIC FUNCTIONAL CODE  ================


    /**
     *  Class constructor.
     *
     *@param In The molecule to layout
     *@param Mes Object to do angstrom-to-pixel conversions
     *@param Pol Rendering policy
     *@param Fx Additional flags controlling the layout process
     */
    public ArrangeMolecule(Molecule In,ArrangeMeasurement Mes,RenderPolicy Pol,RenderEffects Fx) {
        mol = In;
        measure = Mes;
        policy = Pol;
        effects = Fx;
        scale = measure.scale() * externScale;
    }


    /** Accessor: returns molecule **/
    public Molecule getMolecule()   { return mol; }

    /** Accessor: returns conversion class **/
    public ArrangeMeasurement getMeasure()  { return measure; }

    /** Accessor: returns rendering policy **/
    public RenderPolicy getPolicy() { return policy; }

    /** Accessor: returns rendering effects **/
    public RenderEffects getEffects() { return effects; }

    /** Accessor: returns scaling factor **/
    public float getExternScale()   { return externScale; }


    /**
     *  Performs the layout calculations.  The input coordinates are passed through
     *  a coordinate system transformation that puts them in the device coordinate
     *  space (i.e. using the pixel scale and Y axis of the output device).  All
     *  lines, labels, arrow-heads, etc. are generated.  If {@link #DEBUG} is set, then
     *  a fair number of sanity checks are performed as well.
     *
     *<p>
     *
     *  Good results are quite dependent on specifying a "rational" input layout.  If
     *  the bond lengths were squeezed or stretched (e.g. by using non-isotropic X and
     *  Y axis scalars) then bad results will most likely occur.
     */
    public void arrange() {
        long timeStart = 0;
        if (DEBUG) {
            Util.writeln("-- ArrangeMolecule (atoms=" + mol.numAtoms() + ",bonds=" + mol.numBonds() + ") begins");
            timeStart = SystemClock.uptimeMillis();
        }
        bondSepPix = policy.bondSep * scale;
        lineSizePix = policy.lineSize * scale;
        fontSizePix = policy.fontSize * scale * FONT_CORRECT;
        // ymul is -1 when device Y grows upward; offsets meant to go up on screen are multiplied
        // by -ymul.
        ymul = (measure.yIsUp()) ? (-1) : 1;


        //  =====  PART ONE: ATOM POINTS  =====

        for (int n = 1; n <= mol.numAtoms(); n++) {
            // Labels longer than two characters with no hydrogens are deferred to processLabel,
            // which overwrites the null placeholders once every other atom has its point.
            if (mol.atomElement(n).length() > 2 && mol.atomHydrogens(n) == 0) {
                points.add(null);
                space.add(null);
                continue;
            }

            APoint a = new APoint();
            a.anum = n;
            a.fsz = fontSizePix;
            a.bold = (mol.atomMapNum(n) > 0);
            // atomCols is indexed by atomic number and must cover every element present.
            a.col = policy.atomCols[mol.atomicNumber(n)];
            if (policy.mappedColour >= 0) if (mol.atomMapNum(n) > 0) a.col = policy.mappedColour;
            a.cx = measure.angToX(mol.atomX(n));
            a.cy = measure.angToY(mol.atomY(n));
            a.rh = a.rw = 0;
            // A label is shown when showCarbon is on, the atom is flagged explicit, or it sits
            // straight between two bonds.
            a.text = (effects.showCarbon || mol.atomExplicit(n) || atomIsWeirdLinear(n)) ? mol.atomElement(n) : null;
            // Numbering modes replace the label of every atom, including hidden ones; the
            // attachment box applies only without numbering.
            if (effects.showNumbering == 1) a.text = String.valueOf(n);
            else if (effects.showNumbering == 2) a.text = String.valueOf(mol.atomRingBlock(n));
            else if (effects.showNumbering == 3) a.text = String.valueOf(mol.atomMapNum(n));
            else if (effects.indicateAttach && mol.atomElement(n).equals("*")) a.rw = a.rh = 0.2f * scale;
            if (a.text != null) {
                float wad[] = measure.measureText(a.text,a.fsz);
                // Half-sizes, with a 10% margin.
                a.rw = 0.5f * wad[0] * 1.1f;
                a.rh = 0.5f * wad[1] * 1.1f;
            }
            // Part one adds exactly one point and one filler per atom, in atom order, with null
            // placeholders for deferred labels. This keeps getPoint(n - 1) and getSpace(n - 1)
            // tied to atom n, which every later stage and processLabel rely on. Every other label
            // is appended after these.
            points.add(a);
            space.add(computeSpace(a));
        }

        // lay out the long labels that were skipped above
        for (int n = 1; n <= mol.numAtoms(); n++) if (getPoint(n - 1) == null) {
            processLabel(n);
        }


        //  =====  PART TWO: BOND LINES  =====

        boolean bdbl[] = new boolean[mol.numBonds()];
        for (int n = 1; n <= mol.numBonds(); n++) {
            int bfr = mol.bondFrom(n), bto = mol.bondTo(n);
            int bt = mol.bondType(n), bo = mol.bondOrder(n);
            int col = policy.foreground;
            if (policy.mappedColour >= 0) if (mol.atomMapNum(bfr) > 0 && mol.atomMapNum(bto) > 0) col = policy.mappedColour;
            // Plain or unknown-type double bonds are only flagged here and get no line in this
            // pass. Part three draws their two lines once the side for the second line is chosen.
            bdbl[n - 1] = ((bo == 2) && (bt == 0 || bt == 3));
            APoint a1 = getPoint(bfr - 1), a2 = getPoint(bto - 1);
            float x1 = a1.cx, y1 = a1.cy, x2 = a2.cx, y2 = a2.cy;
            // Ends within one pixel of each other give no line at all, and the bond is also
            // removed from the double bond flags.
            if (Math.abs(x2 - x1) <= 1 && Math.abs(y2 - y1) <= 1) bdbl[n - 1] = false;
            else if (bdbl[n - 1] == false) {
                // Plain single bonds may be shortened to 0.25*scale by label back-off, other bonds
                // only to 0.5*scale.
                float minbond = ((bo == 1) && (bt == 0)) ? MINBOND_LINE : MINBOND_EXOTIC;
                minbond *= scale;
                // Each end is pulled back from its own atom's label, then the pair is checked
                // against the minimum length.
                float p1[] = backOffAtom(mol.bondFrom(n),x1,y1,x2,y2,minbond);
                float p2[] = backOffAtom(mol.bondTo(n),x2,y2,x1,y1,minbond);
                ensureMinimumBondLength(p1,p2,x1,y1,x2,y2,minbond);

                // head is the arrowhead half-width in pixels, 0 for plain lines.
                float sz = lineSizePix, head = 0;
                int lt = BLINE_NORMAL;
                if (bo == 1 && bt == 1) {
                    lt = BLINE_INCLINED;
                    head = 0.15f * scale;
                }
                else if (bo == 1 && bt == 2) {
                    lt = BLINE_DECLINED;
                    head = 0.15f * scale;
                }
                else if (bt == 3) {
                    lt = BLINE_UNKNOWN;
                    head = 0.2f * scale;
                }
                else if (bo == 0) {
                    lt = ((bt == 1) || (bt == 2)) ? BLINE_DOTDIR : BLINE_DOTTED;
                }
                else if ((bo == 2 || bo == 3 || bo == 4) && (bt == 1 || bt == 2)) {
                    lt = (bo == 2) ? BLINE_INCDOUBLE : ((bo == 3) ? BLINE_INCTRIPLE : BLINE_INCQUADRUPLE);
                    head = ((bo == 2) ? 0.2f : 0.25f) * scale;
                }


                // Dotted ends are pulled in by half a bond separation at atoms that have other
                // neighbours, so the dots stop short of the other lines.
                if (bo == 0) {
                    float dx = p2[0] - p1[0], dy = p2[1] - p1[1];
                    float dnorm = Util.norm(dx,dy), dlen = 1f / dnorm;
                    float dparx = 0.5f * dx * dlen * bondSepPix, dpary = 0.5f * dy * dlen * bondSepPix;
                    if (mol.atomAdjCount(mol.bondFrom(n)) > 1) {
                        p1[0] += dparx;
                        p1[1] += dpary;
                    }
                    if (mol.atomAdjCount(mol.bondTo(n)) > 1) {
                        p2[0] -= dparx;
                        p2[1] -= dpary;
                    }
                }

                // For declined bonds of order other than one, the ends swap so the inclined or
                // dotted-directional type points the other way. Declined single bonds have their
                // own line type.
                if (bo != 1 && bt == 2) {
                    float tmp[] = p1;
                    p1 = p2;
                    p2 = tmp;
                }

                if (bo > 1 && (bt == 0 || bt == 3)) {
                    float dpar[] = orthogonalDelta(p1[0],p1[1],p2[0],p2[1],bondSepPix);
                    // The lines are spread symmetrically about the axis: a triple bond gets
                    // offsets of -1, 0 and 1 separations, a quadruple -1.5, -0.5, 0.5 and 1.5.
                    // Plain and unknown double bonds never get here, since they are flagged for
                    // part three.
                    float vtmp = -0.5f * (bo - 1);
                    for (int vn = 0; vn < bo; vn++) {
                        float q1x = p1[0] + dpar[0] * vtmp, q1y = p1[1] + dpar[1] * vtmp;
                        float q2x = p2[0] + dpar[0] * vtmp, q2y = p2[1] + dpar[1] * vtmp;
                        BLine b = new BLine(n,bfr,bto,lt,q1x,q1y,q2x,q2y,sz,0,col);
                        lines.add(b);
                        space.add(computeSpace(b));
                        vtmp += 1;
                    }
                }
                else {
                    BLine b = new BLine(n,bfr,bto,lt,p1[0],p1[1],p2[0],p2[1],sz,head,col);
                    lines.add(b);
                    space.add(computeSpace(b));
                }
            }
        }


        //  =====  PART THREE: DOUBLE BOND LINE OFFSETS  =====

        // first handle double bonds that are part of rings
        int rlist[][] = orderedRingList();
        for (int ringnum = 0; ringnum < rlist.length; ringnum++) for (int n = 0; n < rlist[ringnum].length; n++) {
            int kn = (n < rlist[ringnum].length - 1) ? (n + 1) : 0;
            int k = mol.findBond(rlist[ringnum][n],rlist[ringnum][kn]);
            if (bdbl[k - 1]) {
                // The whole ring is passed as the priority list, so the second line of a ring
                // double bond leans towards the ring's own atoms. Because rings come in
                // orderedRingList order, a double bond shared by fused rings is placed by the
                // first ring that reaches it.
                processDoubleBond(k,rlist[ringnum]);
                bdbl[k - 1] = false;  //  prevents double processing!
            }
        }

        // next look at anything else
        for (int n = 1; n <= mol.numBonds(); n++) if (bdbl[n - 1]) {
            // Double bonds outside the listed rings use the substituents picked by
            // priorityDoubleSubstit; a null list leaves both lines centred on the bond.
            processDoubleBond(n,priorityDoubleSubstit(n));
        }


        //  =====  PART FOUR: EXPLICIT HYDROGEN  =====

        int hcount[] = new int[mol.numAtoms()];
        for (int n = 1; n <= mol.numAtoms(); n++) {
            // only atoms whose label is shown get explicit hydrogens
            hcount[n - 1] = (effects.showHydrogen && getPoint(n - 1).text != null) ? mol.atomHydrogens(n) : 0;
        }
        // two pass algorithm: first attempt fancy fussy placements
        for (int n = 0; n < mol.numAtoms(); n++) if (hcount[n] > 0) {
            // The fussy pass runs for every atom before any loose placement, so loose placements
            // see the hydrogens that found a clean spot. All hydrogens come after every bond line
            // exists, so their boxes can avoid the lines.
            if (placeHydrogen(n,hcount[n],true)) hcount[n] = 0;
        }
        // finally do default bullrush if necessary (generally more loose)
        for (int n = 0; n < mol.numAtoms(); n++) if (hcount[n] > 0) {
            placeHydrogen(n,hcount[n],false);
        }


        //  =====  PART FIVE: ISOTOPES  =====

        for (int n = 1; n <= mol.numAtoms(); n++) if (mol.atomIsotope(n) != 0) {
            String isostr = String.valueOf(mol.atomIsotope(n));
            int col = policy.atomCols[mol.atomicNumber(n)];
            // Isotopes are placed before charges, so the charge search sees the isotope's filler.
            // An angle of 5*PI/6 starts the search at 150 degrees, up and to the left on screen;
            // charges start at PI/6, up and to the right.
            placeAdjunct(n,isostr,0.6f * fontSizePix,col,((float) Math.PI) * 5 / 6);
        }


        //  =====  PART SIX: CHARGES AND ODD ELECTRONS  =====

        for (int n = 1; n <= mol.numAtoms(); n++) {
            String q = "";
            int charge = mol.atomCharge(n);
            // Examples: -1 gives "-", 2 gives "2+", -3 gives "3-". Each unpaired electron appends
            // a dot, so +1 with one unpaired electron gives "+.".
            if (charge == -1) q = "-";
            else if (charge == 1) q = "+";
            else if (charge < -1) q = Math.abs(charge) + "-";
            else if (charge > 1) q = charge + "+";
            for (int unpr = mol.atomUnpaired(n); unpr > 0; unpr--) q += ".";

            if (q.length() == 0) continue;
            int col = policy.atomCols[mol.atomicNumber(n)];
            // Single-character strings use 0.8 of the label font size, longer ones 0.6.
            placeAdjunct(n,q,(q.length() == 1) ? (0.8f * fontSizePix) : (0.6f * fontSizePix),col,((float) Math.PI) / 6);
        }


        //  =====  PART SEVEN: POST PROCESSING  =====

        if (DEBUG) {
            for (int n = 0; n < numPoints(); n++) {
                APoint a = getPoint(n);
                if (Float.isNaN(a.cx) || Float.isNaN(a.cy) || Float.isNaN(a.rw) || Float.isNaN(a.rh) || Float.isNaN(a.fsz)) {
                    throw new IllegalStateException("NaN in point " + n + ": " + a.cx + "," + a.cy + ";" + a.rw + "," + a.rh + ";" + a.fsz);
                }
            }

            for (int n = 0; n < numLines(); n++) {
                BLine b = getLine(n);
                if (Float.isNaN(b.x1) || Float.isNaN(b.y1) || Float.isNaN(b.x2) || Float.isNaN(b.y2) || Float.isNaN(b.size)) {
                    throw new IllegalStateException("NaN in line " + n + ": f=" + b.bfr + ",t=" + b.bto + " pos:" + b.x1 + "," + b.y1 + ";" + b.x2 + "," + b.y2 + ";" + b.size);
                }
            }
        }

        if (DEBUG) {
            long timeStop = SystemClock.uptimeMillis();
            // uptimeMillis counts milliseconds; arrangeTime is in seconds.
            arrangeTime = (timeStop - timeStart) * 0.001f;
            Util.writeln("-- ArrangeMolecule ends: " + arrangeTime + " sec");
        }
    }

    /** Accessor: total number of points (labels) **/
    public int numPoints() { return points.size(); }

    /** Accessor: access a point **/
    public APoint getPoint(int N) { return points.get(N); }

    /** Accessor: total number of lines **/
    public int numLines() { return lines.size(); }

    /** Accessor: access a line **/
    public BLine getLine(int N) { return lines.get(N); }

    /** Accessor: total number of "space filling hull" polygons **/
    public int numSpace() { return space.size(); }

    /** Accessor: access a "space filling hull" polygon **/
    public SpaceFiller getSpace(int N) { return space.get(N); }


    //================  OPTIONAL HELPER METHODS  ================



    /**
     *  Offsets everything by adding a constant offset: used for consolidating the
     *  position of a molecule within other graphic elements.
     *
     *@param DX delta X offset, in device pixels
     *@param DY delta Y offset, in device pixels
     *
     *@see #squeezeInto
     */
    public void offsetEverything(float DX,float DY) {
        // gosh, all the fields have to be tracked to do this!
        for (int n = numPoints() - 1; n >= 0; n--) {
            APoint a = getPoint(n);
            a.cx += DX;
            a.cy += DY;
        }
        for (int n = numLines() - 1; n >= 0; n--) {
            BLine b = getLine(n);
            b.x1 += DX;
            b.y1 += DY;
            b.x2 += DX;
            b.y2 += DY;
        }
        for (int n = numSpace() - 1; n >= 0; n--) {
            SpaceFiller spc = getSpace(n);
            spc.bx += DX;
            spc.by += DY;
            Vec.addTo(spc.px,DX);
            Vec.addTo(spc.py,DY);
        }
        measure.deltaOffset(DX,DY);
    }


    /**
     *  Scales the entire molecule by a constant: used for controlled expansion
     *  or compression of the structure.  In effect, this multiplies every field
     *  (coordinates, label sizes, line sizes) by a common scalar, around the
     *  <code>(0,0)</code> origin.
     *
     *@param factor total scaling factor
     *
     *@see #squeezeInto
     */
    public void scaleEverything(float factor) {
        // gosh, all the fields have to be tracked to do this!
        for (int n = numPoints() - 1; n >= 0; n--) {
            APoint a = getPoint(n);
            a.cx *= factor;
            a.cy *= factor;
            a.rw *= factor;
            a.rh *= factor;
            a.fsz *= factor;
        }
        for (int n = numLines() - 1; n >= 0; n--) {
            BLine b = getLine(n);
            b.x1 *= factor;
            b.y1 *= factor;
            b.x2 *= factor;
            b.y2 *= factor;
            b.size *= factor;
            b.head *= factor;
        }
        for (int n = numSpace() - 1; n >= 0; n--) {
            SpaceFiller spc = getSpace(n);
            spc.bx *= factor;
            spc.by *= factor;
            spc.bw *= factor;
            spc.bh *= factor;
            Vec.mulBy(spc.px,factor);
            Vec.mulBy(spc.py,factor);
        }
        measure.deltaScale(factor);
    }


    /**
     *  Determines the device pixel extent of the entire molecule's graphical
     *  representation, by a pass through each of the cached {@link #getSpace}
     *  polygons.
     *
     *@param Margin used to size the result when there is nothing to bound
     *
     *@return 4-element array of form { minx, miny, maxx, maxy }
     */
    public float[] determineBoundary(float Margin) {
        float bv[];

        // Nothing to bound: a square of side 2*Margin at the origin.
        if (numSpace() == 0) bv = new float[] { 0,0,2 * Margin,2 * Margin };
        else {
            bv = new float[4];
            SpaceFiller spc = getSpace(0);
            bv[0] = spc.bx;
            bv[1] = spc.by;
            bv[2] = spc.bx + spc.bw;
            bv[3] = spc.by + spc.bh;
            for (int n = numSpace() - 1; n > 0; n--) {
                spc = getSpace(n);
                bv[0] = Math.min(bv[0],spc.bx);
                bv[1] = Math.min(bv[1],spc.by);
                bv[2] = Math.max(bv[2],spc.bx + spc.bw);
                bv[3] = Math.max(bv[3],spc.by + spc.bh);
            }
        }
        return bv;
    }


    /**
     *  Uses determineBoundary() to determine the actual drawing bounds of the
     *  entirety of the molecule.  If this size is larger than the argument, then
     *  it is squeezed proportionally so as to fully fit.  Then offsetEverything()
     *  is called in order to center the structure within the (X,Y,W,H) box.
     *
     *@param X left pixel coordinate of the user rectangle
     *@param Y upper pixel coordinate of the user rectangle
     *@param W pixel width of the user rectangle
     *@param H pixel height of the user rectangle
     *@param Margin passed on to determineBoundary()
     */
    public void squeezeInto(float X,float Y,float W,float H,float Margin) {
        float bv[] = determineBoundary(Margin);
        float w = bv[2] - bv[0];
        float h = bv[3] - bv[1];

        // we might need to squeeze the molecule into place?
        if (w > W || h > H) {
            // The factor never exceeds 1, so a structure smaller than the box is centred but not
            // enlarged.
            float factor = 1;
            if (w > W) factor = W / w;
            if (h > H) factor = Math.min(factor,H / h);
            scaleEverything(factor);
            // Scaling about the origin scales the bounds too, so they need not be recomputed.
            Vec.mulBy(bv,factor);
        }

        // Centres the bounds in the box; e.g. bounds 10..110 by 20..70 in a 200 by 100 box at 0,0
        // shift by 40 and 5.
        offsetEverything(X - bv[0] + 0.5f * (W - bv[2] + bv[0]),Y - bv[1] + 0.5f * (H - bv[3] + bv[1]));
    }


    //================  ADVANCED PRIVATE METHODS  ================


    // places a small label (isotope, charge) near an atom, in the least crowded spot found
    private void placeAdjunct(int Atom,String Label,float SubSize,int TxtCol,float Angle) {
        float wh[] = measure.measureText(Label,SubSize);
        APoint a = getPoint(Atom - 1);
        float ax = a.cx, ay = a.cy;
        float rw = 0.55f * wh[0], rh = 0.55f * wh[1];

        // find an empty spot to place text ...
        float chosenx = 0, choseny = 0, bline = 0;
        float py[] = new float[] { 0,0,0,0 }, px[] = new float[] { 0,0,0,0 };
        // Accepted angular deviation, in degrees: it starts at 10 (plus one) and widens by 5 for
        // each larger radius.
        int angDist = 10;
        search:
        for (float eps = 0.5f * (a.rw + a.rh); eps < 1.5f * scale; eps += 0.1f * scale) {
            // Deviations step by 0.087266463 rad (5 degrees) up to about PI, on both sides of
            // Angle. The positive side is shifted a further 5 degrees, so the two sides never test
            // the same direction.
            for (float dphi = 0; dphi < 3.1414928f; dphi += 0.087266463f) {
                for (int dir = -1; dir <= 1; dir += 2) {
                    float phi = dir * dphi + ((dir > 0) ? ((float) Math.PI / 36) : 0);
                    float dx = eps * FloatMath.cos(Angle + phi);
                    // The -ymul factor makes a positive Angle point up on screen whichever way the
                    // device Y axis runs.
                    float dy = eps * FloatMath.sin(Angle + phi) * (-ymul);
                    float bx1 = ax + dx - rw, bx2 = ax + dx + rw, by1 = ay + dy - rh, by2 = ay + dy + rh;

                    px[0] = bx1;
                    py[0] = by1;
                    px[1] = bx2;
                    py[1] = by1;
                    px[2] = bx2;
                    py[2] = by2;
                    px[3] = bx1;
                    py[3] = by2;

                    int nc = countPolyViolations(px,py,false);
                    // Score: each collision costs 10, plus the deviation in radians, plus 10 per
                    // pixel of radius, so one extra pixel of radius weighs as much as one
                    // collision.
                    float statistic = (10 * nc) + Math.abs(phi) + 10 * eps;
                    // A collision-free spot within the current angular allowance ends the whole
                    // search at once, even if a lower score was seen.
                    boolean unbroke = (nc == 0) && (Math.abs(phi) < ((angDist + 1) * ((float) Math.PI) / 180));
                    // bline is 0 only before the first candidate, so the first spot tried is
                    // always recorded. If the start radius already reaches 1.5*scale, nothing is
                    // tried and the label sits on the atom centre.
                    if (bline == 0 || unbroke || statistic < bline) {
                        bline = statistic;
                        chosenx = dx;
                        choseny = dy;
                    }
                    if (unbroke) break search;
                }
            }
            angDist += 5;
        }

        APoint a1 = new APoint();
        // anum 0 marks a label not owned by an atom, which backOffAtom and bumpAtomPosition
        // ignore.
        a1.anum = 0;
        a1.text = Label;
        a1.fsz = SubSize;
        a1.bold = false;
        a1.col = TxtCol;
        a1.cx = ax + chosenx;
        a1.cy = ay + choseny;
        a1.rw = rw;
        a1.rh = rh;
        points.add(a1);

        // must also adjusted the "space filler"!
        SpaceFiller spc = new SpaceFiller();
        spc.anum = 0;
        spc.bnum = 0;
        spc.bx = a1.cx - a1.rw;
        spc.by = a1.cy - a1.rh;
        spc.bw = 2 * a1.rw;
        spc.bh = 2 * a1.rh;
        spc.px = new float[] { a1.cx - a1.rw,a1.cx + a1.rw,a1.cx + a1.rw,a1.cx - a1.rw };
        spc.py = new float[] { a1.cy - a1.rh,a1.cy - a1.rh,a1.cy + a1.rh,a1.cy + a1.rh };
        space.add(spc);
    }


    // lays out a long atom label as a series of chunks, anchored on the side away from its bonds
    private void processLabel(int anum) {
        // count the neighbouring bonds on each side of the atom
        float ax = mol.atomX(anum), ay = mol.atomY(anum);
        int left = 0, right = 0;
        int adjIdx[] = mol.atomAdjList(anum);
        for (int n = 0; n < adjIdx.length; n++) {
            float dx = mol.atomX(adjIdx[n]) - ax, dy = mol.atomY(adjIdx[n]) - ay;
            float theta = (float) Math.atan2(dy,dx) * (180 / ((float) Math.PI));
            // Bonds within 15 degrees of horizontal weigh 3, others within 85 degrees weigh 1, and
            // those within 5 degrees of vertical are ignored; e.g. neighbours at 0 and 60 degrees
            // give right = 4.
            if (theta >= -15 && theta <= 15) right += 3;
            else if (theta >= -85 && theta <= 85) right++;
            else if (theta > 85 && theta < 95) { }      //  ignore almost-vertical bonds
            else if (theta < -85 && theta > -95) { }    //  ignore almost-vertical bonds
            else if (theta > 165 || theta < -165) left += 3;
            else left++;
        }

        String lab = mol.atomElement(anum);
        int ibar = lab.indexOf('|'), ibrace = lab.indexOf('{');
        int amatch = 0;
        // amatch -1 puts the label's last character on the atom with the rest extending left, away
        // from bonds on the right; 1 puts the first character on it, extending right; 0 centres
        // the text. With no side bonds and no markup it stays 0. On a tie, extending left is
        // chosen only when the congestion there is under half that on the right.
        if (left != 0 || right != 0 || ibar >= 0 || ibrace >= 0) {
            if (left < right) amatch = -1;
            else if (right < left) amatch = 1;
            else {
                // a choice: look to the left or to the right?  Actually look at spatial usage around the label.
                float usageLeft = CoordUtil.congestionPoint(mol,ax - 1,ay);
                float usageRight = CoordUtil.congestionPoint(mol,ax + 1,ay);

                // if things are bad on the left, *then* allow the alternate position.
                if (usageLeft < 0.5f * usageRight) amatch = -1;
                else amatch = 1;
            }
        }


        // parse the label into chunklets
        String chunk[];
        boolean bsub[] = null, bpri[] = null;
        int refchunk = 0;
        if (ibar >= 0 || ibrace >= 0) {
            ArrayList<String> bits = new ArrayList<String>();
            ArrayList<Boolean> bsub_a = new ArrayList<Boolean>(), bpri_a = new ArrayList<Boolean>();
            // Markup: '|' separates blocks, '{' starts a subscript run and '}' ends it; e.g.
            // "CO{2}|Et" gives "CO", subscript "2", then "Et". The markup characters are never
            // drawn.
            String blocks[] = Util.split(lab,'|');

            // block order depends on the add'l orientation
            if (amatch < 0) {
                // When the label extends left the blocks are reversed, so the block written first
                // still ends up next to the atom; characters inside a block keep their order.
                String oldb[] = blocks;
                blocks = new String[oldb.length];
                for (int n = 0, k = oldb.length - 1; n < oldb.length; n++, k--) blocks[n] = oldb[k];
            }

            StringBuffer buf = new StringBuffer();
            for (int m = 0; m < blocks.length; m++) {
                // Chunks from the block next to the atom are tagged with the atom number, so bonds
                // also back off from them.
                boolean badmatch = ((amatch >= 0) && (m == 0)) || ((amatch < 0) && (m == blocks.length - 1));
                // refchunk is the chunk centred on the atom: the first chunk of the last block
                // when extending left, otherwise chunk 0.
                if (amatch < 0 && refchunk == 0 && m == blocks.length - 1) refchunk = bits.size();
                boolean ss = false;
                buf.delete(0,buf.length());

                for (int k = 0; k < blocks[m].length(); k++) {
                    char ch = blocks[m].charAt(k);
                    if (ch == '{' || ch == '}') {
                        if (buf.length() > 0) {
                            bits.add(buf.toString());
                            bsub_a.add(ss);
                            bpri_a.add(badmatch);
                        }
                        buf.delete(0,buf.length());
                        ss = (ch == '{');
                    }
                    else buf.append(ch);
                }
                if (buf.length() > 0) {
                    bits.add(buf.toString());
                    bsub_a.add(ss);
                    bpri_a.add(badmatch);
                }
            }
            chunk = Vec.primString(bits);
            bsub = Vec.primBoolean(bsub_a);
            bpri = Vec.primBoolean(bpri_a);
        }
        else if (amatch == 0) {
            chunk = new String[] { lab };
        }
        else if (amatch < 0) {
            // Without markup a single character sits on the atom: the last one when extending
            // left, the first one when extending right.
            chunk = new String[] { lab.substring(0,lab.length() - 1),lab.substring(lab.length() - 1) };
            refchunk = 1;
        }
        else {
            chunk = new String[] { lab.substring(0,1),lab.substring(1) };
        }

        float chunklen[] = new float[chunk.length];
        for (int n = 0; n < chunk.length; n++) {
            chunklen[n] = measure.measureText(chunk[n],fontSizePix)[0];
            // Subscripts take 0.6 of the width, matching the 0.6 font size applied below.
            if (bsub != null) if (bsub[n]) chunklen[n] *= 0.6f;
        }

        float tx = measure.angToX(ax), y = measure.angToY(ay);
        // Puts the reference chunk's centre on the atom; the widths of earlier chunks are
        // subtracted so they lie to its left.
        if (amatch == 0) tx -= 0.5f * chunklen[0];
        else if (amatch < 0) {
            for (int n = 0; n < refchunk; n++) tx -= chunklen[n];
            tx -= 0.5f * chunklen[refchunk];
        }
        else tx -= 0.5f * chunklen[0];

        for (int n = 0; n < chunk.length; n++) {
            APoint a = new APoint();
            a.anum = ((n == refchunk) || (bpri != null && bpri[n])) ? anum : 0;
            a.text = chunk[n];
            a.fsz = fontSizePix;
            a.bold = false;
            a.col = policy.atomCols[mol.atomicNumber(anum)];
            a.cx = tx + 0.5f * chunklen[n];
            a.cy = y;
            a.rw = 0.5f * chunklen[n] * 1.1f;
            a.rh = 0.5f * fontSizePix * 1.1f;

            if (bsub != null) if (bsub[n]) {
                a.fsz *= 0.6f;
                // Subscripts shift by 0.7 of their own font size, downwards on screen whichever
                // way Y runs; their box half-sizes keep the full-size values.
                a.cy += ((measure.yIsUp()) ? -1 : 1) * 0.70f * a.fsz;
                // rw and rh are left as they are for subscripts
            }

            if (n == refchunk) {
                // The reference chunk replaces the placeholder, keeping point and filler indices
                // aligned with atoms; the other chunks are appended.
                points.set(anum - 1,a);
                space.set(anum - 1,computeSpace(a));
            }
            else {
                points.add(a);
                space.add(computeSpace(a));
            }

            tx += chunklen[n];
        }
    }


    // true for an atom with exactly two bonds, none triple, pointing in nearly opposite directions
    private boolean atomIsWeirdLinear(int anum) {
        int adj_bond[] = mol.atomAdjBonds(anum);
        if (adj_bond.length != 2) return false;
        // A straight line through the atom is expected at a triple bond, so those atoms keep their
        // default labelling.
        for (int n = 0; n < adj_bond.length; n++) if (mol.bondOrder(adj_bond[n]) == 3) return false;

        int atm[] = mol.atomAdjList(anum);
        float theta1 = (float) Math.atan2(mol.atomY(atm[0]) - mol.atomY(anum),mol.atomX(atm[0]) - mol.atomX(anum));
        float theta2 = (float) Math.atan2(mol.atomY(atm[1]) - mol.atomY(anum),mol.atomX(atm[1]) - mol.atomX(anum));
        // 3.054326 rad is 175 degrees; without a label such an atom would merge into one unbroken
        // straight line.
        return (Math.abs(Util.angleDiff(theta1,theta2)) >= 3.054326f);
    }


    // adjusts the endpoint of a bond so it doesn't hit a label
    private float[] backOffAtom(int F,float X1,float Y1,float X2,float Y2,float MinBond) {
        // Coincident ends give no direction to back off along.
        if (X1 == X2 && Y1 == Y2) return new float[] { X1,Y1 };

        // direction and length of the bond, and the shortest distance to a label crossing
        float dx = 0, dy = 0, dist = 0, bestlen = 0;
        boolean done = false;

        // find where the bond crosses the outline of the atom's label
        for (int n = 0; n < numSpace(); n++) {
            SpaceFiller spc = getSpace(n);
            // Only fillers owned by atom F count: its label box and any long-label chunks tagged
            // with it.
            if (spc.anum != F) continue;
            int fsz = Vec.length(spc.px);
            if (fsz == 0) continue;

            for (int k = 0; k < fsz; k++) {
                int s = (k < fsz - 1) ? (k + 1) : 0;
                float xx = spc.px[k], yy = spc.py[k];
                float xxs = spc.px[s], yys = spc.py[s];
                if (GeomUtil.doLineSegsIntersect(X1,Y1,X2,Y2,xx,yy,xxs,yys)) {
                    float p[] = GeomUtil.lineIntersect(X1,Y1,X2,Y2,xx,yy,xxs,yys);
                    if (!done) {
                        dx = X1 - X2;
                        dy = Y1 - Y2;
                        dist = Util.norm(dx,dy);
                        bestlen = dist;
                        done = true;
                    }
                    // The smallest distance from the far end picks the crossing nearest that end,
                    // where the bond first meets the outline.
                    bestlen = Math.min(bestlen,Util.norm(p[0] - X2,p[1] - Y2));
                }
            }
        }

        if (done) {
            // Keeps a further 0.1*scale gap from the label, but never less than MinBond from the
            // far end; e.g. a 100 pixel bond crossing the outline 80 pixels from the far end, with
            // scale 30, ends at 77.
            bestlen = Math.max(MinBond,bestlen - 0.1f * scale);
            float sc = 1f / dist;
            return new float[] { bestlen * sc * dx + X2,bestlen * sc * dy + Y2 };
        }
        // No crossing: the end stays on the atom.
        return new float[] { X1,Y1 };
    }


    // forcably increase the bond length if it is too short
    private void ensureMinimumBondLength(float P1[],float P2[],float X1,float Y1,float X2,float Y2,float MinBond) {
        float dx = P2[0] - P1[0], dy = P2[1] - P1[1];
        float d2 = Util.norm2(dx,dy);
        // Segments of practically zero length are left alone, as they give no direction.
        if (d2 < 0.001f) return;

        // MinBond is capped at the distance between the atom centres, so no bond is asked to be
        // longer than its atoms are apart.
        MinBond = Math.min(MinBond,Util.norm(X2 - X1,Y2 - Y1));
        if (d2 >= Util.sqr(MinBond - 0.0001f)) return;

        float d = FloatMath.sqrt(d2);
        // Again, what direction to move?  Try the one that treats the bond ends equally.
        float len1 = Util.norm(P1[0] - X1,P1[1] - Y1);
        float len2 = Util.norm(X2 - P2[0],Y2 - P2[1]);
        // The change is shared between the two ends in proportion to how far each was backed off
        // from its atom.
        float intrude = 1f - MinBond / d;
        float invlen = 1f / (len1 + len2);
        len1 *= intrude * invlen;
        len2 *= intrude * invlen;
        P1[0] -= dx * len1;
        P1[1] -= dy * len1;
        P2[0] += dx * len2;
        P2[1] += dy * len2;
    }


    /** Lists the rings, those with the most double bonds first, then by how shared their atoms are **/
    private int[][] orderedRingList() {
        ArrayList<int[]> lis = new ArrayList<int[]>();
        // Only rings of 3 to 7 atoms are considered; six-membered rings are collected first.
        int sizeList[] = new int[] { 6,5,7,4,3 };
        for (int k = 0; k < sizeList.length; k++) {
            int ring[][] = mol.findRingsOfSize(sizeList[k]);
            for (int n = 0; n < ring.length; n++) lis.add(ring[n]);
        }

        // calibrate "busy degree" of each ring
        int numring = lis.size();
        // busy counts how many listed rings each atom belongs to. A ring's score is the sum over
        // its atoms; e.g. a six-membered ring sharing two atoms with one other ring scores 8.
        int busy[] = Vec.intArray(0,mol.numAtoms());
        for (int n = 0; n < numring; n++) {
            int ring[] = lis.get(n);
            for (int k = 0; k < ring.length; k++) busy[ring[k] - 1]++;
        }
        int order[] = Vec.intArray(0,numring);
        for (int n = 0; n < numring; n++) {
            int ring[] = lis.get(n);
            for (int k = 0; k < ring.length; k++) order[n] += busy[ring[k] - 1];
        }

        // reorder the list for drawing
        int orig[] = Vec.idxSort(order);
        order = Vec.intArray(0,numring);
        int most = 0;
        for (int n = 0; n < numring; n++) {
            int ring[] = lis.get(orig[n]);
            for (int k = 0; k < ring.length; k++) {
                int k2 = mol.findBond(ring[k],ring[(k + 1 < ring.length) ? (k + 1) : 0]);
                if (mol.bondOrder(k2) == 2) order[n]++;
            }
            most = Math.max(most,order[n]);
        }

        // go
        int pos = 0;
        int ret[][] = new int[numring][];
        // Rings are emitted grouped by their number of double bonds, most first, so those rings
        // claim shared double bonds in part three. Every ring appears exactly once.
        for (int num = most; num >= 0; num--) for (int n = 0; n < numring; n++) if (order[n] == num) {
            ret[pos++] = lis.get(orig[n]);
        }

        return ret;
    }



    // returns orthogonal vector to the indicated bond
    private float[] orthogonalDelta(float X1,float Y1,float X2,float Y2,float D) {
        // (Y1 - Y2, X2 - X1) is the bond direction turned 90 degrees, scaled to length D; e.g.
        // (0,0) to (10,0) with D = 4 gives (0,4).
        float dx = Y1 - Y2, dy = X2 - X1;
        float d2 = Util.norm2(dx,dy);
        // A zero-length bond gives a zero vector instead of a division by zero.
        float mul = (d2 > 0) ? (D / FloatMath.sqrt(d2)) : 1;
        return new float[] { dx * mul,dy * mul };
    }


    // figures out which side the double bond should go on ...
    // second arg lists the neighbouring atoms that take priority in that decision
    private void processDoubleBond(int N,int Priority[]) {
        int bfr = mol.bondFrom(N), bto = mol.bondTo(N);
        int nfr[] = mol.atomAdjList(bfr), nto[] = mol.atomAdjList(bto);
        APoint a1 = getPoint(bfr - 1), a2 = getPoint(bto - 1);
        float x1 = a1.cx, y1 = a1.cy, x2 = a2.cx, y2 = a2.cy;

        // backoff atom positions so that they "make sense"
        float minbond = 0.5f * scale;
        float p1[] = backOffAtom(bfr,x1,y1,x2,y2,minbond);
        float p2[] = backOffAtom(bto,x2,y2,x1,y1,minbond);
        ensureMinimumBondLength(p1,p2,x1,y1,x2,y2,minbond);

        x1 = p1[0];
        y1 = p1[1];
        x2 = p2[0];
        y2 = p2[1];
        float dx = x2 - x1, dy = y2 - y1;
        float btheta = (float) Math.atan2(dy,dx);

        // search for overlapping / significantly angled bonds ...
        boolean noshift = false;
        int countFLeft = 0, countFRight = 0, countTLeft = 0, countTRight = 0;
        int idxFLeft = 0, idxFRight = 0, idxTLeft = 0, idxTRight = 0;
        // Neighbours are sorted by the sign of their angle to the bond. Only priority neighbours
        // are counted, but the last neighbour on each side is remembered for the clean-up below.
        for (int n = 0; n < nfr.length; n++) if (nfr[n] != bto) {
            int k = mol.bondOrder(mol.findBond(bfr,nfr[n]));
            if (k == 0) continue;
            else if (k > 1) {
                // A neighbour joined by a multiple bond forces centred lines; zero-order neighbour
                // bonds are ignored.
                noshift = true;
                break;
            }

            boolean ispri = false;
            for (int xx = 0; xx < (Priority == null ? 0 : Priority.length); xx++) if (Priority[xx] == nfr[n]) ispri = true;
            float theta = Util.angleDiff((float) Math.atan2(getPoint(nfr[n] - 1).cy - y1,getPoint(nfr[n] - 1).cx - x1),btheta);
            // A neighbour within 5 degrees of pointing opposite to the bfr-to-bto direction also
            // forces centred lines.
            if (Math.abs(theta) * (180 / ((float) Math.PI)) > 175) {
                noshift = true;
                break;
            }

            if (theta > 0) {
                if (ispri) countFLeft++;
                idxFLeft = nfr[n];
            }
            else {
                if (ispri) countFRight++;
                idxFRight = nfr[n];
            }
        }

        for (int n = 0; n < nto.length; n++) if (nto[n] != bfr) {
            int k = mol.bondOrder(mol.findBond(bto,nto[n]));
            if (k == 0) continue;
            else if (k > 1) {
                noshift = true;
                break;
            }

            boolean ispri = false;
            for (int xx = 0; xx < (Priority == null ? 0 : Priority.length); xx++) if (Priority[xx] == nto[n]) ispri = true;
            float theta = Util.angleDiff((float) Math.atan2(getPoint(nto[n] - 1).cy - y2,getPoint(nto[n] - 1).cx - x2),btheta);
            if (Math.abs(theta) * (180 / ((float) Math.PI)) > 175) {
                noshift = true;
                break;
            }

            if (theta > 0) {
                if (ispri) countTLeft++;
                idxTLeft = nto[n];
            }
            else {
                if (ispri) countTRight++;
                idxTRight = nto[n];
            }
        }


        // is there an obvious preferred side of the bond?
        int amatch = 0;
        // A side is chosen only when every count is at most one and neither end has priority
        // neighbours on both sides. Priority on the positive side at one end and the negative side
        // at the other gives the positive side.
        if (!noshift) if (countFLeft <= 1 && countFRight <= 1 && countTLeft <= 1 && countTRight <= 1) {
            if ((countFLeft <= 0 || countFRight <= 0) && (countTLeft <= 0 || countTRight <= 0)) {
                if (countFLeft > 0 || countTLeft > 0) amatch = 1;
                else if (countFRight > 0 || countTRight > 0) amatch = -1;
            }
        }

        // various lines
        float bx1 = 0, by1 = 0, bx2 = 0, by2 = 0, ax1 = x1, ay1 = y1, ax2 = x2, ay2 = y2;
        float thick = lineSizePix;
        float dpar[] = orthogonalDelta(x1,y1,x2,y2,bondSepPix);
        // Centred: the two lines sit half a separation either side of the axis.
        if (amatch == 0) {
            ax1 = x1 + 0.5f * dpar[0];
            ay1 = y1 + 0.5f * dpar[1];
            ax2 = x2 + 0.5f * dpar[0];
            ay2 = y2 + 0.5f * dpar[1];

            bx1 = x1 - 0.5f * dpar[0];
            by1 = y1 - 0.5f * dpar[1];
            bx2 = x2 - 0.5f * dpar[0];
            by2 = y2 - 0.5f * dpar[1];
        }
        else if (amatch > 0) {
            // One-sided: the first line stays on the axis and the second lies a full separation
            // towards the chosen side.
            bx1 = x1 + dpar[0];
            by1 = y1 + dpar[1];
            bx2 = x2 + dpar[0];
            by2 = y2 + dpar[1];

            // At an unlabelled end with other neighbours, the offset line is pulled in along the
            // bond by one separation, so it stops short of the neighbouring bonds.
            if (nfr.length > 1) if (getPoint(bfr - 1).text == null) {
                bx1 += dpar[1];
                by1 -= dpar[0];
            }
            if (nto.length > 1) if (getPoint(bto - 1).text == null) {
                bx2 -= dpar[1];
                by2 += dpar[0];
            }
        }
        else if (amatch < 0) {
            bx1 = x1 - dpar[0];
            by1 = y1 - dpar[1];
            bx2 = x2 - dpar[0];
            by2 = y2 - dpar[1];

            if (nfr.length > 1) if (getPoint(bfr - 1).text == null) {
                bx1 += dpar[1];
                by1 -= dpar[0];
            }
            if (nto.length > 1) if (getPoint(bto - 1).text == null) {
                bx2 -= dpar[1];
                by2 += dpar[0];
            }
        }

        // adjusts the position of the atoms as appropriate
        float adjd = 0.5f;
        if (amatch != 0) {
            if (mol.atomElement(bfr).length() <= 2) if (mol.atomAdjCount(bfr) == 1) if (getPoint(bfr - 1).text != null) {
                // A terminal atom with a short visible label moves half a separation towards the
                // second line, so the label sits over the middle of the pair; lines already
                // computed stay put.
                bumpAtomPosition(bfr,adjd * dpar[0] * amatch,adjd * dpar[1] * amatch);
            }
            if (mol.atomElement(bto).length() <= 2) if (mol.atomAdjCount(bto) == 1) if (getPoint(bto - 1).text != null) {
                bumpAtomPosition(bto,adjd * dpar[0] * amatch,adjd * dpar[1] * amatch);
            }
        }


        // adjusts bonds to clean up double lines
        if (amatch == 0) if (!noshift) {

            // where the end has no label, meet the neighbouring single bonds at their intersection
            float p[];
            // For centred lines at an unlabelled, non-ring end, each line is joined at their
            // intersection to the single bond of one remembered neighbour.
            if (getPoint(bfr - 1).text == null) if (mol.bondInRing(N) == false) {
                p = adjustBondPosition(idxFLeft,bfr,ax1,ay1,ax2,ay2);
                if (p != null) {
                    ax1 = p[0];
                    ay1 = p[1];
                }
                p = adjustBondPosition(idxFRight,bfr,bx1,by1,bx2,by2);
                if (p != null) {
                    bx1 = p[0];
                    by1 = p[1];
                }
            }
            if (getPoint(bto - 1).text == null) if (mol.bondInRing(N) == false) {
                p = adjustBondPosition(idxTLeft,bto,ax2,ay2,ax1,ay1);
                if (p != null) {
                    ax2 = p[0];
                    ay2 = p[1];
                }
                p = adjustBondPosition(idxTRight,bto,bx2,by2,bx1,by1);
                if (p != null) {
                    bx2 = p[0];
                    by2 = p[1];
                }
            }
        }

        // create final geometry
        int xtype = (mol.bondType(N) == 3) ? BLINE_UNKNOWN : BLINE_NORMAL;
        int col = policy.foreground;
        if (policy.mappedColour >= 0) if (mol.atomMapNum(bfr) > 0 && mol.atomMapNum(bto) > 0) col = policy.mappedColour;

        // Both lines are drawn without heads; a double bond of type 3 uses BLINE_UNKNOWN for both.
        BLine b1 = new BLine(N,bfr,bto,xtype,ax1,ay1,ax2,ay2,thick,0,col);
        BLine b2 = new BLine(N,bfr,bto,xtype,bx1,by1,bx2,by2,thick,0,col);
        lines.add(b1);
        lines.add(b2);
        space.add(computeSpace(b1));
        space.add(computeSpace(b2));
    }


    // places the "H" label (with count subscript) for an atom; the fussy pass may give up and return false
    private boolean placeHydrogen(int AtomIdx,int HCount,boolean Fussy) {
        APoint a = getPoint(AtomIdx);
        String sub = (HCount >= 2) ? String.valueOf(HCount) : "";
        float emw, emscale, firstEMW;

        // Glyph advances from VectorGfxFont are multiplied by fsz/2048 to give pixels; e.g. an
        // advance of 1024 at fsz 20 is 10 pixels.
        emscale = a.fsz * (1.0f / 2048f);
        // VectorGfxFont tables are indexed by character code minus 32.
        firstEMW = VectorGfxFont.HORIZ_ADV_X['H' - 32];
        emw = firstEMW;
        for (int n = 0; n < sub.length(); n++) {
            int g = sub.charAt(n) - 32;
            // Subscript digits count at 0.6 of their advance, matching the subscript font size.
            emw += VectorGfxFont.HORIZ_ADV_X[g] * 0.6f;
        }

        // Un-adjusted "H" sits on top of the center by default
        float wad[] = measure.measureText("H",a.fsz);
        float subw = measure.measureText(sub,0.6f * a.fsz)[0];
        // Starting box: the "H" and its subscript, beginning half an "H" width left of the atom
        // centre.
        float hx1 = a.cx - 0.5f * wad[0];
        float hx2 = a.cx + 0.5f * wad[0] + subw;
        float hy1 = a.cy - 0.5f * wad[1];
        float hy2 = a.cy + 0.5f * wad[1];
        float px[] = new float[4], py[] = new float[4];

        px[0] = hx1;
        px[1] = hx1;
        px[2] = hx2;
        px[3] = hx2;
        py[0] = hy1;
        py[1] = hy2;
        py[2] = hy2;
        py[3] = hy1;

        float dx = 0, dy = 0;
        wad = measure.measureText(a.text,a.fsz);


        //---- OPTION ONE: fussy method -----

        if (Fussy) {
            // try to place hydrogen by "veering" left/right from default spot:
            //      RIGHTLEFT, LEFTRIGHT, DOWNUP, UPDOWN
            final int RIGHTLEFT[] = new int[] { 0,1,2,3 };
            final int LEFTRIGHT[] = { 1,0,2,3 };
            final int UPDOWN[] = { 2,3,0,1 };
            final int DOWNUP[] = { 3,2,0,1 };
            // Directions: 0 right, 1 left, 2 and 3 vertical in opposite senses; each array gives
            // the order they are tried.
            int best[] = RIGHTLEFT;

            int adjIdx[] = mol.atomAdjList(a.anum);
            if (adjIdx.length != 0) {
                boolean allLeft = true, allRight = true, allUp = true, allDown = true;
                float ax = mol.atomX(a.anum), ay = mol.atomY(a.anum);
                for (int n = 0; n < adjIdx.length; n++) {
                    float bx = mol.atomX(adjIdx[n]), by = mol.atomY(adjIdx[n]);
                    // The 0.01 tolerance in molecule coordinates keeps nearly vertical or
                    // horizontal bonds from counting against a side.
                    if (bx > ax + 0.01f) allLeft = false;
                    if (bx < ax - 0.01f) allRight = false;
                    if (by < ay - 0.01f) allUp = false;
                    if (by > ay + 0.01f) allDown = false;
                }

                // Once any neighbour lies to the right, the order changes only when all lie to the
                // right, or all on one vertical side; otherwise right comes first.
                if (!allLeft) {
                    if (allRight) best = LEFTRIGHT;
                    else if (allUp) best = DOWNUP;
                    else if (allDown) best = UPDOWN;
                }
            }
            else {
                // So ... "OH" vs. "HO"?
                String LEFTIES[] = new String[] { "O",
                                                  "S",
                                                  "F",
                                                  "Cl",
                                                  "Br",
                                                  "I" };
                // For an atom with no neighbours, no charge and no unpaired electrons, these
                // elements try the hydrogen on the left first.
                if (mol.atomCharge(a.anum) == 0 && mol.atomUnpaired(a.anum) == 0) {
                    if (Vec.indexOf(mol.atomElement(a.anum),LEFTIES) >= 0) best = LEFTRIGHT;
                }
            }

            int conf = 0;
            for (int n = 0; n < 4; n++) {
                float thisdx = 0, thisdy = 0;
                if (best[n] == 0) {
                    // to the right of the label
                    thisdx = 0.5f * wad[0] + 0.5f * firstEMW * emscale;
                }
                else if (best[n] == 1) {
                    // to the left of the label
                    thisdx = -0.5f * wad[0] - (emw - 0.5f * firstEMW) * emscale;
                }
                else if (best[n] == 2) {
                    thisdy = (1.1f * wad[1] + 0.5f * wad[2]) * (-ymul);
                }
                else if (best[n] == 3) {
                    thisdy = (1.1f * wad[1] + 0.5f * wad[2]) * (ymul);
                }

                thisdx *= 1.1;
                thisdy *= 1.1;
                Vec.addTo(px,thisdx);
                Vec.addTo(py,thisdy);
                // The box is tested at the shifted place and the shift undone, so px and py always
                // hold the unshifted box. Only a spot with no collision is taken.
                conf = countPolyViolations(px,py,true);
                Vec.addTo(px,-thisdx);
                Vec.addTo(py,-thisdy);

                if (conf == 0) {
                    dx = thisdx;
                    dy = thisdy;
                    break;
                }
            }
            // No clean spot: report failure, so the loose pass places it after every fussy
            // placement.
            if (dx == 0 && dy == 0) return false;
        }


        //---- OPTION TWO: larger area scan method ----

        else {
            float minx = Vec.min(px), maxx = Vec.max(px);
            float miny = Vec.min(py), maxy = Vec.max(py);

            float cx = 0.5f * (minx + maxx), cy = 0.5f * (miny + maxy);
            // Each half-extent of the search box gains a tenth of the label font size as
            // clearance; e.g. half-extent 10 with a 20 pixel font gives mag 1.2.
            float mag = 1 + scale * policy.fontSize * FONT_CORRECT * 0.1f / Math.max(maxx - cx,maxy - cy);
            float px2[] = new float[px.length];
            float py2[] = new float[py.length];
            for (int n = 0; n < px2.length; n++) {
                px2[n] = (px[n] - cx) * mag + cx;
                py2[n] = (py[n] - cy) * mag + cy;
            }

            //   search for an empty radial spot for the hydrogen to go to
            float bestval = 0;
            // Radii start from the label's average half-size and grow by 0.1*scale up to
            // 1.5*scale. If the start is already past that, the hydrogen stays on the atom centre.
            float ext = 0.5f * (a.rw + a.rh);
            while (ext < 1.5f * scale) {
                boolean atleastone = false;
                // 72 directions at 5 degree steps per radius.
                for (float ang = 0; ang < 2 * ((float) Math.PI); ang += (float) (Math.PI / 36)) {
                    float thisdx = ext * FloatMath.cos(ang);
                    float thisdy = ext * FloatMath.sin(ang);
                    Vec.addTo(px2,thisdx);
                    Vec.addTo(py2,thisdy);
                    int conf = countPolyViolations(px2,py2,false);
                    Vec.addTo(px2,-thisdx);
                    Vec.addTo(py2,-thisdy);

                    if (conf == 0) atleastone = true;
                    // Score: 10 per collision, plus the congestion around the candidate, plus
                    // twice the radius. Softening of 0.5 keeps the congestion finite on top of a
                    // label.
                    float statistic = (10 * conf) + spatialCongestion(a.cx + thisdx,a.cy + thisdy,0.5f) + (2 * ext);
                    if (bestval == 0 || statistic < bestval) {
                        bestval = statistic;
                        dx = thisdx;
                        dy = thisdy;
                    }
                }
                // Stops after the first radius with any clean direction; the lowest score seen so
                // far is used, even if that spot is not a clean one.
                if (atleastone) break;
                ext += 0.1f * scale;
            }
        }

        wad = measure.measureText("H",a.fsz);
        APoint ah = new APoint();
        ah.anum = 0;
        ah.text = "H";
        ah.fsz = a.fsz;
        ah.bold = a.bold;
        ah.col = a.col;
        ah.cx = a.cx + dx;
        ah.cy = a.cy + dy;
        ah.rw = 0.5f * wad[0] * 1.1f;
        ah.rh = 0.5f * wad[1] * 1.1f;
        points.add(ah);

        if (sub.length() > 0) {
            float subsize = 0.6f * a.fsz;
            wad = measure.measureText(sub,subsize);
            APoint an = new APoint();
            an.anum = 0;
            an.text = sub;
            an.fsz = subsize;
            an.bold = a.bold;
            an.col = a.col;
            // The subscript starts half an "H" advance right of the H centre and is offset by 0.4
            // of the font size in Y.
            an.cx = ah.cx + 0.5f * firstEMW * a.fsz * (1 / 2048f) + 0.5f * wad[0];
            an.cy = ah.cy + 0.39999998f * a.fsz;
            an.rw = 0.5f * wad[0] * 1.1f;
            an.rh = 0.5f * wad[1] * 1.1f;
            points.add(an);
        }

        // The filler uses the unmagnified box moved by the chosen offset, covering the H and its
        // subscript.
        Vec.addTo(px,dx);
        Vec.addTo(py,dy);
        SpaceFiller spc = new SpaceFiller();
        spc.anum = 0;
        spc.bnum = 0;
        spc.bx = Vec.min(px);
        spc.by = Vec.min(py);
        spc.bw = Vec.max(px) - spc.bx;
        spc.bh = Vec.max(py) - spc.by;
        spc.px = px;
        spc.py = py;
        space.add(spc);

        return true;
    }


    private SpaceFiller computeSpace(APoint a) {
        SpaceFiller s = new SpaceFiller();
        s.anum = a.anum;
        s.bnum = 0;
        s.bx = a.cx - a.rw;
        s.by = a.cy - a.rh;
        s.bw = 2 * a.rw;
        s.bh = 2 * a.rh;

        // Only a label with positive width and height gets an outline polygon; otherwise px and py
        // stay null.
        if (s.bw > 0 && s.bh > 0) {
            s.px = new float[] { s.bx,s.bx + s.bw,s.bx + s.bw,s.bx };
            s.py = new float[] { s.by,s.by,s.by + s.bh,s.by + s.bh };
        }
        return s;
    }


    /**
     * Bond line fillers carry bnum and anum 0, so backOffAtom never treats them as labels.
     */
    private SpaceFiller computeSpace(BLine b) {
        SpaceFiller s = new SpaceFiller();
        s.anum = 0;
        s.bnum = b.bnum;

        // these types have no arrowhead, so the line itself is enough
        if (b.type == BLINE_NORMAL || b.type == BLINE_DOTTED || b.type == BLINE_DOTDIR) {
            s.px = new float[] { b.x1,b.x2 };
            s.py = new float[] { b.y1,b.y2 };
        }

        // generate corners for the arrowhead situations
        else {
            float dx = b.x2 - b.x1, dy = b.y2 - b.y1;
            // (spx, spy) is the perpendicular of length head. BLINE_UNKNOWN gets a band of
            // half-width head along the whole line, the other types a triangle from a point at
            // (x1, y1) to a base of half-width head at (x2, y2).
            float len = b.head / FloatMath.sqrt(dx * dx + dy * dy);
            float spx = len * dy, spy = -len * dx;

            if (b.type == BLINE_UNKNOWN) {
                s.px = new float[] { b.x1 + spx,b.x1 - spx,b.x2 - spx,b.x2 + spx };
                s.py = new float[] { b.y1 + spy,b.y1 - spy,b.y2 - spy,b.y2 + spy };
            }
            else {
                s.px = new float[] { b.x1,b.x2 - spx,b.x2 + spx };
                s.py = new float[] { b.y1,b.y2 - spy,b.y2 + spy };
            }
        }


        // The bounding box is padded by the line thickness on every side.
        s.bx = Vec.min(s.px) - b.size;
        s.by = Vec.min(s.py) - b.size;
        s.bw = Vec.max(s.px) - s.bx + b.size;
        s.bh = Vec.max(s.py) - s.by + b.size;
        return s;
    }


    // adjust both label field and "space" field
    private void bumpAtomPosition(int Atom,float AdjX,float AdjY) {
        // Moves the label and every filler owned by the atom, so later collision tests see the new
        // place.
        APoint p = getPoint(Atom - 1);
        p.cx += AdjX;
        p.cy += AdjY;
        for (int n = numSpace() - 1; n >= 0; n--) {
            SpaceFiller s = getSpace(n);
            if (s.anum != Atom) continue;
            s.bx += AdjX;
            s.by += AdjY;
            Vec.addTo(s.px,AdjX);
            Vec.addTo(s.py,AdjY);
        }
    }


    // counts the space fillers that the polygon collides with; with ShortCirc, stops at the first
    private int countPolyViolations(float PX[],float PY[],boolean ShortCirc) {
        // The result is a collision score, not a count of distinct fillers: a filler can add one
        // for each polygon edge it crosses plus one for each containment test.
        int ack = 0, psz = PX.length, nspc = numSpace();
        RectF pr = new RectF(), sr = new RectF(), lr = new RectF();
        pr.left = Vec.min(PX);
        pr.top = Vec.min(PY);
        pr.right = Vec.max(PX);
        pr.bottom = Vec.max(PY);

        boolean smask[] = new boolean[nspc];
        for (int n = 0; n < nspc; n++) {
            SpaceFiller spc = getSpace(n);
            sr.left = spc.bx;
            sr.top = spc.by;
            sr.right = sr.left + spc.bw;
            sr.bottom = sr.top + spc.bh;
            smask[n] = RectF.intersects(pr,sr);
        }

        // line segment collision counting
        // intersection of line segments of Poly and Spaces
        for (int n = 0; n < psz; n++) {
            int s = (n < psz - 1) ? (n + 1) : 0;
            lr.left = Math.min(PX[n],PX[s]) - 1f;
            lr.top = Math.min(PY[n],PY[s]) - 1f;
            lr.right = Math.max(PX[n],PX[s]) + 1f;
            lr.bottom = Math.max(PY[n],PY[s]) + 1f;
            for (int k = 0; k < nspc; k++) if (smask[k]) {
                SpaceFiller spc = getSpace(k);
                if (spc.px == null) continue;

                // to make this go faster, see if lr intersects the bounding box ...
                sr.left = spc.bx - 1f;
                sr.top = spc.by - 1f;
                sr.right = sr.left + spc.bw + 2f;
                sr.bottom = sr.top + spc.bh + 2f;
                if (!RectF.intersects(lr,sr)) continue;

                int ssz = spc.px.length;
                for (int kk = 0; kk < ssz; kk++) {
                    int ss = (kk < ssz - 1) ? (kk + 1) : 0;

                    // same checks on the inner loop
                    sr.left = Math.min(spc.px[kk],spc.px[ss]) - 1f;
                    sr.top = Math.min(spc.py[kk],spc.py[ss]) - 1f;
                    sr.right = Math.max(spc.px[kk],spc.px[ss]) + 1f;
                    sr.bottom = Math.max(spc.py[kk],spc.py[ss]) + 1f;
                    if (!RectF.intersects(lr,sr)) continue;

                    if (GeomUtil.doLineSegsIntersect(PX[n],PY[n],PX[s],PY[s],spc.px[kk],spc.py[kk],spc.px[ss],spc.py[ss])) {
                        // Short-circuit mode returns 1 at the first hit; callers only test for
                        // zero.
                        if (ShortCirc) return 1;
                        ack++;
                        break;
                    }
                    if (ssz == 1) break;
                }
            }
        }

        // inside poly count
        for (int n = nspc - 1; n >= 0; n--) if (smask[n]) {
            // Containment both ways catches one polygon lying wholly inside the other, where no
            // edges cross.
            SpaceFiller spc = getSpace(n);

            int bsz = Vec.length(spc.px);
            for (int k = bsz - 1; k >= 0; k--) {
                if (!GeomUtil.pointInPolygon(spc.px[k],spc.py[k],PX,PY)) continue;
                if (ShortCirc) return 1;
                ack++;
                break;
            }
            for (int k = 0; k < psz; k++) {
                if (!GeomUtil.pointInPolygon(PX[k],PY[k],spc.px,spc.py)) continue;
                if (ShortCirc) return 1;
                ack++;
                break;
            }
        }

        return ack;
    }


    // finds the single bond line between the two atoms and, unless in a ring block, moves its end to where
    // it meets the given line; returns that meeting point, or null if none
    private float[] adjustBondPosition(int ofrom,int oto,float x,float y,float fx,float fy) {
        // An index of 0 means no neighbour was recorded on that side.
        if (ofrom == 0 || oto == 0) return null;

        for (int n = 0; n < numLines(); n++) {
            BLine b = getLine(n);
            if (mol.bondOrder(b.bnum) != 1 || mol.bondType(b.bnum) != 0) continue;

            // do a FORWARD or BACKWARD comparison
            boolean alt = false;
            if (!(mol.bondFrom(b.bnum) == ofrom && mol.bondTo(b.bnum) == oto)) {
                if (!(mol.bondFrom(b.bnum) == oto && mol.bondTo(b.bnum) == ofrom)) continue;
                alt = true;
            }
            // Parallel lines have no intersection, so the search goes on.
            if (GeomUtil.areLinesParallel(b.x1,b.y1,b.x2,b.y2,x,y,fx,fy)) continue;

            float p[] = GeomUtil.lineIntersect(b.x1,b.y1,b.x2,b.y2,x,y,fx,fy);
            // The bond end at oto moves to the intersection only when oto is outside every ring
            // block. The point is returned either way, so the caller still moves its own line.
            if (mol.atomRingBlock(oto) == 0) {
                if (alt) {
                    b.x1 = p[0];
                    b.y1 = p[1];
                }
                else {
                    b.x2 = p[0];
                    b.y2 = p[1];
                }
            }
            return p;
        }

        return null;
    }



    // list the priority substituent atoms for a double bond that is not in a ring, or null if unclear
    private int[] priorityDoubleSubstit(int N) {
        int bf = mol.bondFrom(N), bt = mol.bondTo(N);
        int nf[] = mol.atomAdjList(bf), nt[] = mol.atomAdjList(bt);
        APoint a1 = getPoint(bf - 1), a2 = getPoint(bt - 1);
        float x1 = a1.cx, y1 = a1.cy, x2 = a2.cx, y2 = a2.cy;

        float dx = x2 - x1, dy = y2 - y1;
        float btheta = (float) Math.atan2(dy,dx);

        // right at the ends
        int idxFLeft = 0, idxFRight = 0, idxTLeft = 0, idxTRight = 0;
        // Neighbours are sorted by side of the bond; a second neighbour on the same side of the
        // same end returns null.
        for (int n = 0; n < nf.length; n++) if (nf[n] != bt) {
            float theta = Util.angleDiff((float) Math.atan2(getPoint(nf[n] - 1).cy - y1,getPoint(nf[n] - 1).cx - x1),btheta);
            if (theta > 0) {
                if (idxFLeft != 0) return null;
                idxFLeft = nf[n];
            }
            else {
                if (idxFRight != 0) return null;
                idxFRight = nf[n];
            }
        }

        for (int n = 0; n < nt.length; n++) if (nt[n] != bf) {
            float theta = Util.angleDiff((float) Math.atan2(getPoint(nt[n] - 1).cy - y2,getPoint(nt[n] - 1).cx - x2),btheta);
            if (theta > 0) {
                if (idxTLeft != 0) return null;
                idxTLeft = nt[n];
            }
            else {
                if (idxTRight != 0) return null;
                idxTRight = nt[n];
            }
        }

        // These count each end's substituents (0 to 2). Any case not handled below, such as none
        // at all or two at each end, gives null.
        int sumFrom = ((idxFLeft > 0) ? 1 : 0) + ((idxFRight > 0) ? 1 : 0);
        int sumTo = ((idxTLeft > 0) ? 1 : 0) + ((idxTRight > 0) ? 1 : 0);
        if (sumFrom == 1 && sumTo == 0) return new int[] { (idxFLeft > 0) ? idxFLeft : idxFRight };
        else if (sumFrom == 0 && sumTo == 1) return new int[] { (idxTLeft > 0) ? idxTLeft : idxTRight };
        else if (sumFrom == 1 && sumTo == 1) {
            // One at each end on the same side: both take priority.
            if (idxFLeft > 0 && idxTLeft > 0) return new int[] { idxFLeft,idxTLeft };
            else if (idxFRight > 0 && idxTRight > 0) return new int[] { idxFRight,idxTRight };

            // substituents on opposite sides: prefer the less congested side
            float dpar[] = orthogonalDelta(x1,y1,x2,y2,bondSepPix);
            // On opposite sides, the side whose point one separation off the bond midpoint is less
            // congested wins.
            float ccw = spatialCongestion(0.5f * (x1 + x2) + dpar[0],0.5f * (y1 + y2) + dpar[1]);
            float cw = spatialCongestion(0.5f * (x1 + x2) - dpar[0],0.5f * (y1 + y2) - dpar[1]);
            if (ccw < cw) return new int[] { (idxFLeft > 0) ? idxFLeft : idxTLeft };
            else return new int[] { (idxFRight > 0) ? idxFRight : idxTRight };
        }
        else if (sumFrom == 2 && sumTo == 1) {
            // Two at one end and one at the other: the pair on the lone substituent's side.
            if (idxTLeft == 0) return new int[] { idxFRight,idxTRight };
            else return new int[] { idxFLeft,idxTLeft };
        }
        else if (sumFrom == 1 && sumTo == 2) {
            if (idxFLeft == 0) return new int[] { idxFRight,idxTRight };
            else return new int[] { idxFLeft,idxTLeft };
        }
        else return null;
    }



    /**
     * The default softening of 0.001 keeps the sum finite at a label centre.
     */
    private float spatialCongestion(float X,float Y) {
        return spatialCongestion(X,Y,0.001f);
    }


    private float spatialCongestion(float X,float Y,float Soften) {
        float dx,dy;
        float congest = 0;

        for (int n = 0; n < numPoints(); n++) {
            APoint a = getPoint(n);
            if (a == null) continue;
            dx = a.cx - X;
            dy = a.cy - Y;
            // Inverse-square sum; e.g. points 2 and 4 pixels away give 1/4 + 1/16 = 0.3125, before
            // softening.
            congest += 1 / (dx * dx + dy * dy + Soften);
        }

        return congest;
    }

    // not currently used
    private boolean boxOverlaps(float BX,float BY,float BW,float BH) {
        return boxOverlaps(BX,BY,BW,BH,null,null);
    }

    private boolean boxOverlaps(float BX,float BY,float BW,float BH,boolean PMask[],boolean BMask[]) {
        float vx1 = BX, vy1 = BY, vx2 = BX + BW, vy2 = BY + BH;
        for (int n = 0; n < numPoints(); n++) {
            if (PMask != null) if (!PMask[n]) continue;
            APoint a = getPoint(n);
            float wx1 = a.cx - a.rw, wy1 = a.cy - a.rh, wx2 = a.cx + a.rw, wy2 = a.cy + a.rh;
            if (vx2 < wx1 || vx1 > wx2 || vy2 < wy1 || vy1 > wy2) continue;
            return true;
        }
        for (int n = 0; n < numLines(); n++) {
            if (BMask != null) if (!BMask[n]) continue;
            BLine b = getLine(n);
            float wx1 = b.x1, wy1 = b.y1, wx2 = b.x2, wy2 = b.y2;

            // cheap bbox method
            if (vx2 < Math.min(wx1,wx2) || vx1 > Math.max(wx1,wx2) || vy2 < Math.min(wy1,wy2) || vy1 > Math.max(wy1,wy2)) continue;
            if (wx1 >= vx1 && wx1 <= vx2 && wy1 >= vy1 && wy1 <= vy2) return true;
            if (wx2 >= vx1 && wx2 <= vx2 && wy2 >= vy1 && wy2 <= vy2) return true;
            if (GeomUtil.doLineSegsIntersect(wx1,wy1,wx2,wy2,vx1,vy1,vx2,vy1)) return true;
            if (GeomUtil.doLineSegsIntersect(wx1,wy1,wx2,wy2,vx1,vy2,vx2,vy2)) return true;
            if (GeomUtil.doLineSegsIntersect(wx1,wy1,wx2,wy2,vx1,vy1,vx1,vy2)) return true;
            if (GeomUtil.doLineSegsIntersect(wx1,wy1,wx2,wy2,vx2,vy1,vx2,vy2)) return true;
        }
        return false;
    }


    // breaks the lines of the lower bond where they cross lines of the higher bond (not sharing an atom),
    // looping until nothing more changes
    private void resolveLineCrossings(int BondHigher,int BondLower) {
        boolean anything;
        do {
            anything = false;
            for (int n1 = 0; n1 < numLines(); n1++) {
                BLine b1 = getLine(n1);
                if (b1.bnum != BondHigher) continue;
                if (!(b1.type == BLINE_NORMAL || b1.type == BLINE_DOTTED || b1.type == BLINE_DOTDIR)) continue;

                for (int n2 = 0; n2 < numLines(); n2++) {
                    BLine b2 = getLine(n2);
                    if (b2.bnum != BondLower) continue;

                    // dotted directional lines are treated as plain dotted lines here
                    if (b2.type == BLINE_DOTDIR) b2.type = BLINE_DOTTED;
                    if (!(b2.type == BLINE_NORMAL || b2.type == BLINE_DOTTED)) continue;

                    if (b1.bfr == b2.bfr || b1.bfr == b2.bto || b1.bto == b2.bfr || b1.bto == b2.bto) continue;

                    if (!GeomUtil.doLineSegsIntersect(b1.x1,b1.y1,b1.x2,b1.y2,b2.x1,b2.y1,b2.x2,b2.y2)) continue;
                    float p[] = GeomUtil.lineIntersect(b1.x1,b1.y1,b1.x2,b1.y2,b2.x1,b2.y1,b2.x2,b2.y2);
                    float dx = b2.x2 - b2.x1, dy = b2.y2 - b2.y1;
                    float dist = (Math.abs(dx) > Math.abs(dy)) ? ((p[0] - b2.x1) / dx) : ((p[1] - b2.y1) / dy);
                    float len = Util.norm(dx,dy), adj = b2.size / len * ((b2.type == BLINE_NORMAL) ? 2 : 4);
                    if (dist > adj && dist < 1 - adj) {
                        BLine b3 = new BLine(b2.bnum,b2.bfr,b2.bto,b2.type,b2.x1,b2.y1,b2.x2,b2.y2,b2.size,b2.head,b2.col);
                        lines.add(b3);
                        b2.x2 = b2.x1 + (dist - adj) * dx;
                        b2.y2 = b2.y1 + (dist - adj) * dy;
                        b3.x1 += (dist + adj) * dx;
                        b3.y1 += (dist + adj) * dy;
                        anything = true;
                    }
                    else if (dist > adj) {
                        b2.x2 = b2.x1 + (dist - adj) * dx;
                        b2.y2 = b2.y1 + (dist - adj) * dy;
                        anything = true;
                    }
                    else if (dist < 1 - adj) {
                        b2.x1 += (dist + adj) * dx;
                        b2.y1 += (dist + adj) * dy;
                        anything = true;
                    }
                }
            }
        } while (anything);
    }


}
