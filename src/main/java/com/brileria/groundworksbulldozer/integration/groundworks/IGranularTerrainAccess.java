/*
 * The narrow view of granular terrain that spoil placement works through: find the cell a column's
 * spoil lands in, fill one cell, and queue a cell to settle. GroundworksBulldozerAdapter implements
 * it on top of the Groundworks API.
 */
package com.brileria.groundworksbulldozer.integration.groundworks;

import com.brileria.groundworks.api.material.GranularMaterial;

import net.minecraft.core.BlockPos;

/** Granular terrain access used by the blade's spoil placement. */
public interface IGranularTerrainAccess {

    /** The lowest cell of the column at pos that is not full and rests on ground (or holds units). */
    BlockPos findGroundedPos(BlockPos pos);

    /** Fills this one cell with up to {@code units}; returns the units placed (no overflow). */
    int depositInCell(BlockPos pos, GranularMaterial material, int units);

    /** Queues the cell for settling on the next tick. */
    void markSimulate(BlockPos pos);
}
