/*
 * Deposits granular spoil into terrain cells but refuses columns that stand well above most of
 * their neighbors. depositCapped finds the grounded cell, rejects it through isSpire, fills it and
 * pushes any overflow one cell up, marking each filled cell for simulation via note. spread walks
 * a fixed grid of points behind an origin, feeding each to depositCapped until the units run out
 * or the grid ends.
 */
package com.brileria.groundworksbulldozer.blade;

import com.brileria.groundworks.api.material.GranularMaterial;
import com.brileria.groundworksbulldozer.integration.groundworks.IGranularTerrainAccess;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Spoil placement with pile discipline.
 *
 * <p>Spoil is never deposited onto a spire: a column more than
 * {@link #MAX_ABOVE_NEIGHBOR} cells higher than at least three of its
 * four-neighborhood columns.</p>
 *
 * <p>Every cell that receives material is marked for simulation.</p>
 */
public final class SpoilPad {

	/** Height (cells) a column may rise above a neighbor before that neighbor counts as lower. */
	public static final int MAX_ABOVE_NEIGHBOR = 2;

	private SpoilPad() {
	}

	/**
	 * Is this column a spire (≥3 of its four-neighborhood columns more than
	 * {@code MAX_ABOVE_NEIGHBOR} below)?
	 */
	public static boolean isSpire(IGranularTerrainAccess terrain, BlockPos pos) {
		// The test starts from the grounded cell, so any position in the column may be passed; a
		// column with only two lower sides, such as on a ridge, is not a spire.
		BlockPos p = terrain.findGroundedPos(pos);
		int below = 0;
		below += lowerNeighbor(terrain, p, p.north());
		below += lowerNeighbor(terrain, p, p.south());
		below += lowerNeighbor(terrain, p, p.east());
		below += lowerNeighbor(terrain, p, p.west());
		return below >= 3;
	}

	private static int lowerNeighbor(IGranularTerrainAccess terrain, BlockPos here, BlockPos neighborCol) {
		// The neighbor's grounded height is looked up from eight cells above this column's level.
		// With this column at y 70, a neighbor at 67 counts (70 > 69) but one at 68 does not.
		int ny = terrain.findGroundedPos(neighborCol.above(8)).getY();
		return (here.getY() > ny + MAX_ABOVE_NEIGHBOR) ? 1 : 0;
	}

	/**
	 * Deposit {@code units} of {@code material} into the grounded cell at {@code pos},
	 * with any overflow going one level up unless that level is a spire. Nothing is
	 * placed if the grounded cell itself is a spire. Returns units actually placed;
	 * the remainder is the caller's.
	 *
	 * @param affected receives the cells that got material (if non-null).
	 */
	public static int depositCapped(IGranularTerrainAccess terrain, BlockPos pos,
	                                GranularMaterial material, int units, Set<BlockPos> affected) {
		// Zero or negative amounts, a null material and a material with id 0 all place nothing.
		if (units <= 0 || material == null || material.id() == 0) {
			return 0;
		}
		BlockPos ground = terrain.findGroundedPos(pos);
		if (isSpire(terrain, ground)) {
			return 0;
		}
		int placed = terrain.depositInCell(ground, material, units);
		int remaining = units - placed;
		BlockPos above = ground.above();
		// Overflow is tried only in the single cell above; whatever is left after that is returned
		// as unplaced.
		if (remaining > 0 && !isSpire(terrain, above)) {
			int up = terrain.depositInCell(above, material, remaining);
			if (up > 0) {
				placed += up;
				note(terrain, affected, above);
			}
		}
		if (placed > 0) {
			note(terrain, affected, ground);
		}
		return placed;
	}

	/**
	 * Spreads spoil over a grid of 4 rows along {@code backward} (starting 0.4 from
	 * {@code origin}, stepping ~1 column) by 7 columns (±3) along {@code right}, with
	 * at most 1024 units per cell, until the units run out. Returns units placed;
	 * the remainder is the caller's.
	 */
	public static int spread(IGranularTerrainAccess terrain, Vec3 origin, Vec3 right, Vec3 backward,
	                         GranularMaterial material, int units) {
		int remaining = units;
		int placed = 0;
		for (int forward = 0; forward < 4 && remaining > 0; forward++) {
			for (int lateral = -3; lateral <= 3 && remaining > 0; lateral++) {
				// Lateral offsets run from -3.15 to 3.15 and rows sit at 0.4, 1.45, 2.5 and 3.55,
				// giving 28 target points.
				Vec3 p = origin.add(right.scale(lateral * 1.05)).add(backward.scale(0.4 + forward * 1.05));
				BlockPos cell = BlockPos.containing(p.x, p.y, p.z);
				// A spire cell returns 0 and is skipped; with no affected set, filled cells are
				// only marked for simulation.
				int got = depositCapped(terrain, cell, material, Math.min(remaining, 1024), null);
				placed += got;
				remaining -= got;
			}
		}
		return placed;
	}

	private static void note(IGranularTerrainAccess terrain, Set<BlockPos> affected, BlockPos pos) {
		terrain.markSimulate(pos);
		if (affected != null) {
			// An immutable copy keeps a mutable position from changing the set's contents later.
			affected.add(pos.immutable());
		}
	}
}
