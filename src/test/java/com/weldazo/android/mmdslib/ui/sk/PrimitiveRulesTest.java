package com.weldazo.android.mmdslib.ui.sk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldazo.android.mmdslib.mol.MolEditState;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.mol.MoleculePrimitive;
import com.weldazo.android.mmdslib.mol.SketchUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The geometry rules the bond buttons rest on, as primitive results on a crowded carbon. */
@RunWith(RobolectricTestRunner.class)
public class PrimitiveRulesTest {

	/** Carbon 1 with terminal carbons 1.5 Å away at the given angles (degrees), bonded in that order. */
	private static Molecule star(float... degrees) {
		Molecule mol = new Molecule();
		mol.addAtom("C", 0, 0);
		for (float d : degrees) {
			double th = Math.toRadians(d);
			// addAtom returns the new index, which is bonded to carbon 1 with order 1, so
			// terminals are numbered 2, 3, … in the given order.
			mol.addBond(1, mol.addAtom("C", 1.5f * (float)Math.cos(th), 1.5f * (float)Math.sin(th)), 1);
		}
		return mol;
	}

	private static MoleculePrimitive prim(int prim, Molecule mol, Object param) {
		// The state is built around atom 1, with no selection mask.
		return new MoleculePrimitive(RuntimeEnvironment.getApplication(), prim, new MolEditState(mol, 1, 0, null), param);
	}

	private static float angle(Molecule mol, int atom) {
		return (float)Math.toDegrees(Math.atan2(mol.atomY(atom) - mol.atomY(1), mol.atomX(atom) - mol.atomX(1)));
	}

	@Test
	public void bondGeometryOnACrowdedCarbon() {
		// 90°, 150° and 240° are three slots of tetrahedral #1 (not its first one): a new bond takes the fourth, 0°
		MoleculePrimitive p = prim(MoleculePrimitive.PRIM_BONDORDER, star(90, 150, 240), 1);
		// Passing true builds a result; passing false only checks that the primitive applies.
		assertTrue(p.perform(true));
		Molecule mol = p.getResult().mol;
		assertEquals(5, mol.numAtoms());
		assertEquals(0, angle(mol, 5), 0.1f);
		// The new bond keeps the 1.5 length: at 0° that puts x at 1.5.
		assertEquals(1.5f, mol.atomX(5), 1e-3f);

		// refitted to tetrahedral #1 about one substituent kept in place (134°), the others turned onto its slots
		p = prim(MoleculePrimitive.PRIM_BONDGEOM, star(-74, 97, 134, -164), SketchUtil.GEOM_TETRA1);
		assertTrue(p.perform(true));
		mol = p.getResult().mol;
		// Relative to the kept 134°, the slots lie at −150, −60, 0 and +90 degrees.
		float[] want = { -16, 74, 134, -136 };
		for (int n = 0; n < 4; n++) assertEquals(want[n], angle(mol, n + 2), 0.1f);

		// 0°, 92.5° and 147.5° fit tetrahedral #1 only loosely: without the 0° atom the other two fit no slot
		// pair, so that atom cannot move; another one does, keeping its distance
		p = prim(MoleculePrimitive.PRIM_BONDSWITCH, star(0, 92.5f, 147.5f), null);
		assertTrue(p.perform(false));
		assertTrue(p.perform(true));
		mol = p.getResult().mol;
		Molecule before = star(0, 92.5f, 147.5f);
		int moved = 0;
		for (int n = 2; n <= 4; n++) {
			// Records the index of each atom that turned by more than 1°, one digit per atom.
			if (Math.abs(angle(mol, n) - angle(before, n)) > 1) moved = moved * 10 + n;
			assertEquals(1.5f, Math.hypot(mol.atomX(n), mol.atomY(n)), 1e-3f);
		}
		assertTrue("moved " + moved, moved == 3 || moved == 4);

		// the check-only pass of a geometry that needs one more neighbour builds no result
		p = prim(MoleculePrimitive.PRIM_BONDGEOM, star(0), SketchUtil.GEOM_TETRA1);
		assertTrue(p.perform(false));
		// The check succeeds, yet no result exists until a building pass runs.
		assertNull(p.getResult());
	}

	@Test
	public void selectionAndCut() {
		// components {1,2}, {3} and {4}, the last one selected: right wraps round to the first, left goes back one
		Molecule mol = star(0);
		mol.addAtom("O", 5, 0);
		mol.addAtom("N", 10, 0);
		boolean[] last = { false, false, false, true };
		for (int dir : new int[]{ MoleculePrimitive.DIRECTION_RIGHT, MoleculePrimitive.DIRECTION_LEFT }) {
			MoleculePrimitive p = new MoleculePrimitive(RuntimeEnvironment.getApplication(), MoleculePrimitive.PRIM_SELCOMP,
				new MolEditState(mol, 0, 0, last.clone()), dir);
			assertTrue(p.perform(true));
			boolean right = dir == MoleculePrimitive.DIRECTION_RIGHT;
			// Right wraps from {4} to {1,2}; left steps back to {3}.
			assertArrayEquals(new boolean[]{ right, right, !right, false }, p.getResult().selmask);
		}

		// unselecting every atom leaves no subject atoms behind
		MolEditState state = new MolEditState(mol, 0, 0, null);
		state.setSelected(3, true);
		assertArrayEquals(new int[]{ 3 }, state.subjectAtoms());
		state.setSelected(3, false);
		assertEquals(0, state.subjectLength());
		assertArrayEquals(new int[0], state.subjectAtoms());

		// cutting with every atom selected removes them all
		MoleculePrimitive p = new MoleculePrimitive(RuntimeEnvironment.getApplication(), MoleculePrimitive.PRIM_CUT,
			new MolEditState(mol, 0, 0, new boolean[]{ true, true, true, true }), null);
		assertTrue(p.perform(true));
		assertEquals(0, p.getResult().mol.numAtoms());
	}

}
