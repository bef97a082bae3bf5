/*
 * Reads small molecules from native text and checks the plain formula, the markup formula (counts
 * in braces) and the molecular weight to within 0.01.
 */
package com.weldazo.android.mmdslib.mol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Formula (plain and markup) and weight of known molecules read from native text. */
public class MolUtilTest {

	/**
	 * Benzene with an `i1` field on each carbon.
	 */
	private static final String BENZENE = "SketchEl!(6,6)\n"
			+ "C=-2.5510,4.3000;0,0,i1\nC=-3.8500,3.5500;0,0,i1\nC=-1.2519,3.5500;0,0,i1\n"
			+ "C=-3.8500,2.0500;0,0,i1\nC=-2.5510,1.3000;0,0,i1\nC=-1.2519,2.0500;0,0,i1\n"
			+ "1-2=1,0\n1-3=2,0\n2-4=2,0\n4-5=1,0\n5-6=2,0\n6-3=1,0\n!End";
	/**
	 * DMSO atoms carry no hydrogen fields, yet the expected formula holds six H, so the hydrogens
	 * are worked out from valence.
	 */
	private static final String DMSO = "SketchEl!(4,3)\nC=0,0;0,0\nS=1.299,0.75;0,0\nO=1.299,2.25;0,0\nC=2.598,0;0,0\n"
			+ "1-2=1,0\n2-3=2,0\n2-4=1,0\n!End";
	/**
	 * The hydrogen carries `m2`, and the expected formula shows it as D right after C.
	 */
	private static final String CDCL3 = "SketchEl!(5,4)\nC=0,0;0,0\nCl=1.5,0;0,0\nCl=-1.5,0;0,0\nCl=0,-1.5;0,0\nH=0,1.5;0,0,m2\n"
			+ "1-2=1,0\n1-3=1,0\n1-4=1,0\n1-5=1,0\n!End";
	/**
	 * Nitromethane with N at +1 and one O at -1; the charges do not change the H3 count.
	 */
	private static final String NITROMETHANE = "SketchEl!(4,3)\nC=0,0;0,0\nN=1.5,0;1,0\nO=2.25,1.299;-1,0\nO=2.25,-1.299;0,0\n"
			+ "1-2=1,0\n2-3=1,0\n2-4=2,0\n!End";

	private static void check(String text, String plain, String markup, double weight) {
		Molecule mol = Molecule.fromString(text);
		assertEquals(plain, MolUtil.molecularFormula(mol, false));
		assertEquals(markup, MolUtil.molecularFormula(mol, true));
		assertEquals(weight, MolUtil.molecularWeight(mol), 0.01);
	}

	@Test
	public void formulaAndWeight() {
		check(BENZENE, "C6H6", "C{6}H{6}", 78.11);
		check(DMSO, "C2H6OS", "C{2}H{6}OS", 78.13);
		check(CDCL3, "CDCl3", "CDCl{3}", 120.38);
		check(NITROMETHANE, "CH3NO2", "CH{3}NO{2}", 61.04);
		// A lone oxygen with no fields is expected to get two hydrogens, giving H2O at 18.02.
		check("SketchEl!(1,0)\nO=0,0;0,0\n!End", "H2O", "H{2}O", 18.02);
	}
}
