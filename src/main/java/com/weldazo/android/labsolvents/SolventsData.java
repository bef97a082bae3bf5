/*
 * Presents the rows of the shared scratch data sheet as a filterable, sortable solvent catalog.
 * The constructor resolves column indices by name and builds rowidx, which maps each visible
 * position to a sheet row. Filters replace rowidx with a masked subset, sorts permute it, and
 * reset rebuilds it, so filters compose until reset is called. getSolvent builds a fresh
 * SolventItem from the sheet on every call, including hazard flags derived from the ACS and GSK
 * scores. Fingerprints are computed lazily and cached by sheet row, so they survive filtering and
 * sorting.
 */
package com.weldazo.android.labsolvents;

import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.mol.Micrograph;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.ui.CatalogDataSource;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;

public class SolventsData extends CatalogDataSource
{
    /**
     * A snapshot assembled by getSolventDirect; changing its fields never writes back to the data
     * sheet.
     */
    public static final class SolventItem extends CatalogDataSource.CatalogItem
    {
        /**
         * The data sheet row, not the visible position, so it stays valid after filtering or
         * sorting.
         */
        public int sourceIndex;

        public String solventClass;
        public String CASRN;
        public String CSID;

        /**
         * When a value is absent, melting and boiling default to Integer.MAX_VALUE and density
         * defaults to NaN.
         */
        public int melting;
        public int boiling;
        public double density;

        /**
         * ACS scores default to 0 when absent; a score of 8 or more sets the matching green flag.
         */
        public int acsSafety;
        public int acsHealth;
        public int acsEnvAir;
        public int acsEnvWater;
        public int acsEnvWaste;

        /**
         * GSK scores default to 0, which is ignored; a value from 1 to 3 sets the matching green
         * flag.
         */
        public int gskWaste;
        public int gskEnviron;
        public int gskHealth;
        public int gskFlamm;
        public int gskReactive;
        public int gskLifecycle;

        public Molecule showMol; // deuterium isotopes relabelled as element "D"

        /**
         * Each flag is true if the ACS score is 8 or more or the GSK score is 1 to 3, as computed
         * at the end of getSolventDirect.
         */
        public boolean greenDangerous; // derived
        public boolean greenHealth;
        public boolean greenEnviron;
    }

    private static class CacheFP
    {
        /**
         * The two arrays are paired by index, so fpfreq[i] is the count for key fplist[i].
         */
        public String[] fplist;
        public int[] fpfreq;
    }

    private DataSheet ds;
    /**
     * Indexed by sheet row; a slot stays null until ensureFingerprintCache fills it.
     */
    private ArrayList<CacheFP> cacheFP = new ArrayList<CacheFP>();
    private int[] rowidx; // maps visible row to data sheet row index

    /**
     * Column indices are resolved once in the constructor and reused for every row read.
     */
    private int colMol;
    private int colName;
    private int colClass;
    private int colCASRN;
    private int colCSID;
    private int colMP;
    private int colBP;
    private int colDensity;
    private int colACSSafety;
    private int colACSHealth;
    private int colACSEnvAir;
    private int colACSEnvWater;
    private int colACSEnvWaste;
    private int colGSKWaste;
    private int colGSKEnviron;
    private int colGSKHealth;
    private int colGSKFlamm;
    private int colGSKReactive;
    private int colGSKLifecycle;

    /**
     * The array order sets the primary sort key in sortNatural; any class not listed sorts after
     * all of these.
     */
    public static final String[] CLASSES = { "Water", "Aromatic", "Hydrocarbon", "Alcohol", "Ether", "Ester", "Ketone", "Dipolar aprotic", "Halogenated", "Acid", "Base", "Other", "NMR" };


    public SolventsData()
    {
        ds = LabSolventsDirectory.main.getScratchSheet();

        colMol = ds.firstColOfType(1); // molecule column
        colName = ds.findColByName("Name");
        colClass = ds.findColByName("Class");
        colCASRN = ds.findColByName("CASRN");
        colCSID = ds.findColByName("CSID");
        colMP = ds.findColByName("MP");
        colBP = ds.findColByName("BP");
        colDensity = ds.findColByName("Density");
        colACSSafety = ds.findColByName("ACS_Safety");
        colACSHealth = ds.findColByName("ACS_Health");
        colACSEnvAir = ds.findColByName("ACS_EnvAir");
        colACSEnvWater = ds.findColByName("ACS_EnvWater");
        colACSEnvWaste = ds.findColByName("ACS_EnvWaste");
        colGSKWaste = ds.findColByName("GSK_Waste");
        colGSKEnviron = ds.findColByName("GSK_Environ");
        colGSKHealth = ds.findColByName("GSK_Health");
        colGSKFlamm = ds.findColByName("GSK_Flamm");
        colGSKReactive = ds.findColByName("GSK_Reactive");
        colGSKLifecycle = ds.findColByName("GSK_Lifecycle");

        // Starts from Vec.identity0 over the sheet's row count and is then ordered by class and
        // size.
        rowidx = Vec.identity0(ds.numRows());

        sortNatural();
    }


    public void reset()
    {
        rowidx = Vec.identity0(ds.numRows());
    }


    public void excludeByClass(String solventClass)
    {
        // The flag array is indexed by visible position, and rows flagged true are kept, so here
        // every row of a different class survives.
        boolean[] flag = new boolean[rowidx.length];
        for (int n = 0; n < rowidx.length; n++)
        {
            flag[n] = !getSolvent(n).solventClass.equals(solventClass);
        }
        rowidx = Vec.maskGet(rowidx, flag);
    }


    public void limitToClasses(String[] classList)
    {
        // An empty class list leaves the view unchanged rather than hiding every row.
        if (Vec.length(classList) == 0) return;
        boolean[] flag = new boolean[rowidx.length];
        for (int n = 0; n < rowidx.length; n++)
        {
            flag[n] = ( Vec.indexOf(getSolvent(n).solventClass, classList) >= 0 );
        }
        rowidx = Vec.maskGet(rowidx, flag);
    }


    public void filterByDanger(boolean dangerous)
    {
        boolean[] flag = new boolean[rowidx.length];
        for (int n = 0; n < rowidx.length; n++)
        {
            // Passing true keeps only hazardous rows; passing false keeps only non-hazardous ones.
            flag[n] = (getSolvent(n).greenDangerous == dangerous);
        }
        rowidx = Vec.maskGet(rowidx, flag);
    }


    public void filterByHealth(boolean dangerous)
    {
        boolean[] flag = new boolean[rowidx.length];
        for (int n = 0; n < rowidx.length; n++)
        {
            flag[n] = (getSolvent(n).greenHealth == dangerous);
        }
        rowidx = Vec.maskGet(rowidx, flag);
    }


    public void filterByEnvironment(boolean dangerous)
    {
        boolean[] flag = new boolean[rowidx.length];
        for (int n = 0; n < rowidx.length; n++)
        {
            flag[n] = (getSolvent(n).greenEnviron == dangerous);
        }
        rowidx = Vec.maskGet(rowidx, flag);
    }


    public void filterByName(String name)
    {
        // Names match case-insensitively on a substring, so "ACET" keeps "Acetone". CASRN and CSID
        // must equal the lowercased query exactly.
        String query = name.toLowerCase();
        boolean[] flag = new boolean[rowidx.length];

        for (int n = 0; n < rowidx.length; n++)
        {
            SolventItem solv = getSolvent(n);
            String s = solv.name.toLowerCase();
            flag[n] = s.indexOf(query) >= 0;
            if (solv.CASRN != null) flag[n] = flag[n] || solv.CASRN.equals(query);
            if (solv.CSID != null) flag[n] = flag[n] || solv.CSID.equals(query);
        }
        rowidx = Vec.maskGet(rowidx, flag);
    }


    public void sortNatural()
    {
        int[] pri = new int[rowidx.length];
        for (int n = 0; n < rowidx.length; n++)
        {
            // The key is the class position times 100 plus the atom count, so Alcohol (index 3)
            // with 9 atoms gives 309. An unlisted class gives 1300 plus its atom count. A molecule
            // of 100 or more atoms overlaps the next class's range.
            pri[n] = Vec.indexOf(ds.getString(rowidx[n], colClass), CLASSES);
            if (pri[n] < 0) pri[n] = CLASSES.length;
            pri[n] = pri[n] * 100 + ds.getMolecule(rowidx[n], colMol).numAtoms();
        }
        // Orders rows by the pri key, with rowidx reordered through the index permutation.
        rowidx = Vec.idxGet(rowidx, Vec.idxSort(pri));
    }


    public void sortBySimilarity(Molecule withMol)
    {
        // The reference fingerprint is computed once; each visible row's fingerprint comes from
        // the cache.
        Micrograph mg = new Micrograph(withMol);
        mg.calculate();
        String[] fplist = mg.getFPListString();
        int[] fpfreq = mg.getFPFreq();

        int[] dist = new int[rowidx.length];

        for (int n = 0; n < rowidx.length; n++)
        {
            dist[n] = fingerprintDistance(fplist, fpfreq, getFingerprintList(n), getFingerprintFreq(n));
        }
        // Rows are ordered by their fingerprint distance, the same way sortNatural orders by pri.
        rowidx = Vec.idxGet(rowidx, Vec.idxSort(dist));
    }


    @Override
    public int numItems()
    {
        return rowidx.length;
    }



    @Override
    public CatalogDataSource.CatalogItem getItem(int N)
    {
        return getSolvent(N);
    }


    public SolventItem getSolvent(int N)
    {
        // N is a visible position and is translated to a sheet row before the item is built.
        return getSolventDirect(rowidx[N]);
    }


    /**
     * Reads the row afresh on every call with no caching, so each filter pass rebuilds one item
     * per visible row.
     */
    public SolventItem getSolventDirect(int r)
    {
        SolventItem item = new SolventItem();

        item.mol = ds.getMolecule(r, colMol);
        item.name = ds.getString(r, colName);
        item.sourceIndex = r;
        item.solventClass = ds.getString(r, colClass);
        item.CASRN = ds.getString(r, colCASRN);
        item.CSID = ds.getString(r, colCSID);
        item.melting = ds.getInteger(r, colMP, Integer.MAX_VALUE);
        item.boiling = ds.getInteger(r, colBP, Integer.MAX_VALUE);
        item.density = ds.getReal(r, colDensity, Double.NaN);
        item.acsSafety = ds.getInteger(r, colACSSafety, 0);
        item.acsHealth = ds.getInteger(r, colACSHealth, 0);
        item.acsEnvAir = ds.getInteger(r, colACSEnvAir, 0);
        item.acsEnvWater = ds.getInteger(r, colACSEnvWater, 0);
        item.acsEnvWaste = ds.getInteger(r, colACSEnvWaste, 0);
        item.gskWaste = ds.getInteger(r, colGSKWaste, 0);
        item.gskEnviron = ds.getInteger(r, colGSKEnviron, 0);
        item.gskHealth = ds.getInteger(r, colGSKHealth, 0);
        item.gskFlamm = ds.getInteger(r, colGSKFlamm, 0);
        item.gskReactive = ds.getInteger(r, colGSKReactive, 0);
        item.gskLifecycle = ds.getInteger(r, colGSKLifecycle, 0);

        // Atoms are numbered 1 to numAtoms. The molecule is cloned on the first isotope-2 atom, so
        // the sheet's molecule is not altered. Without deuterium, showMol is the same object as
        // mol.
        for (int n = item.mol.numAtoms(); n >= 1; n--)
        {
            if (item.mol.atomIsotope(n) == 2)
            {
                if (item.showMol == null) item.showMol = item.mol.clone();
                item.showMol.setAtomElement(n, "D");
                item.showMol.setAtomIsotope(n, 0);
            }
        }
        if (item.showMol == null) item.showMol = item.mol;

        item.greenDangerous = (item.acsSafety >= 8);
        item.greenHealth = (item.acsHealth >= 8);
        item.greenEnviron = (item.acsEnvAir >= 8 || item.acsEnvWater >= 8 || item.acsEnvWaste >= 8);

        // The GSK scores can only raise the ACS-derived flags. For example, acsSafety 5 with
        // gskFlamm 2 still gives greenDangerous true.
        if (item.gskFlamm > 0 && item.gskFlamm <= 3) item.greenDangerous = true;
        if (item.gskReactive > 0 && item.gskReactive <= 3) item.greenDangerous = true;
        if (item.gskHealth > 0 && item.gskHealth <= 3) item.greenHealth = true;
        if (item.gskWaste > 0 && item.gskWaste <= 3) item.greenEnviron = true;
        if (item.gskEnviron > 0 && item.gskEnviron <= 3) item.greenEnviron = true;

        return item;
    }


    @Override
    public String[] getFingerprintList(int N)
    {
        // Keying by sheet row lets a fingerprint computed before a sort or filter be reused
        // afterwards.
        ensureFingerprintCache(rowidx[N]);
        return cacheFP.get(rowidx[N]).fplist;
    }


    @Override
    public int[] getFingerprintFreq(int N)
    {
        ensureFingerprintCache(rowidx[N]);
        return cacheFP.get(rowidx[N]).fpfreq;
    }


    /**
     * Pads the list with nulls up to numRows plus one slots, then computes the fingerprint for row
     * N only if its slot is still empty.
     */
    private void ensureFingerprintCache(int N)
    {
        while (cacheFP.size() <= ds.numRows()) cacheFP.add(null);
        CacheFP fp = cacheFP.get(N);
        if (fp == null)
        {
            Micrograph mg = new Micrograph(getSolventDirect(N).mol);
            mg.calculate();
            fp = new CacheFP();
            fp.fplist = mg.getFPListString();
            fp.fpfreq = mg.getFPFreq();
            cacheFP.set(N, fp);
        }
    }


    /**
     * Shared keys add the frequency difference, unshared keys add
     * their whole frequency. E.g. {a:2,b:1} vs {a:3,c:2} gives |2-3|+1+2 = 4; identical lists give
     * 0.
     */
    private int fingerprintDistance(String[] fplist1, int[] fpfreq1, String[] fplist2, int[] fpfreq2)
    {
        // Keys are found by linear Vec.indexOf, so the cost grows with sz1 times sz2.
        int dist = 0;
        int sz1 = Vec.length(fplist1);
        int sz2 = Vec.length(fplist2);
        int j;

        for (int i = 0; i < sz1; i++)
        {
            j = Vec.indexOf(fplist1[i], fplist2);
            if (j < 0) dist += fpfreq1[i];
            else dist += Math.abs(fpfreq1[i] - fpfreq2[j]);
        }
        // This second pass adds the keys found only in the second list, which makes the distance
        // symmetric in its two arguments.
        for (j = 0; j < sz2; j++)
        {
            if (Vec.indexOf(fplist2[j], fplist1) < 0) dist += fpfreq2[j];
        }
        return dist;
    }
}
