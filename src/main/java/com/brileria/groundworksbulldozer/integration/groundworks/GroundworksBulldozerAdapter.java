/*
 * Binds the bulldozer to one server level's Groundworks terrain. Every call goes straight through
 * to the Groundworks API: reading a cell's material, excavating micro-voxels above a height,
 * depositing into one cell, and marking cells for simulation.
 */
package com.brileria.groundworksbulldozer.integration.groundworks;

import com.brileria.groundworks.api.GroundworksApi;
import com.brileria.groundworks.api.excavation.ExcavationResult;
import com.brileria.groundworks.api.material.GranularMaterial;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Groundworks terrain of one server level, as the bulldozer sees it. */
public final class GroundworksBulldozerAdapter implements IGranularTerrainAccess {

    private final ServerLevel level;

    private GroundworksBulldozerAdapter(ServerLevel level) {
        this.level = level;
    }

    public static GroundworksBulldozerAdapter of(ServerLevel level) {
        return new GroundworksBulldozerAdapter(level);
    }

    /** True when the cell holds granular material the blade can cut. */
    public boolean isDiggable(BlockPos pos) {
        return GroundworksApi.getMaterial(level, pos) != GranularMaterial.EMPTY;
    }

    /** The cell's granular material, or {@link GranularMaterial#EMPTY}. */
    public GranularMaterial getMaterial(BlockPos pos) {
        return GroundworksApi.getMaterial(level, pos);
    }

    /**
     * Removes at most {@code maxUnits} of {@code material} lying above world height {@code height}
     * in this cell; the result tells what and how much was removed.
     */
    public ExcavationResult excavateMicrovoxelsAbove(BlockPos pos, double height, int maxUnits, GranularMaterial material) {
        return GroundworksApi.excavateAbove(level, pos, height, maxUnits, material);
    }

    @Override
    public BlockPos findGroundedPos(BlockPos pos) {
        return GroundworksApi.findGroundedPos(level, pos);
    }

    @Override
    public int depositInCell(BlockPos pos, GranularMaterial material, int units) {
        return GroundworksApi.depositInCell(level, pos, material, units);
    }

    @Override
    public void markSimulate(BlockPos pos) {
        GroundworksApi.markForSimulation(level, pos);
    }
}
