// Stand-in for the Groundworks terrain API: granular cells in units (512 = one block), deposit with overflow, settling on the level's tick.
package com.brileria.groundworks.api;

import com.brileria.groundworks.api.excavation.ExcavationResult;
import com.brileria.groundworks.api.material.GranularMaterial;
import com.brileria.groundworks.api.material.GranularMaterialRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class GroundworksApi {
    /** Units in one full cell. */
    public static final int FULL = 512;
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    private record Cell(GranularMaterial material, int units) {}

    /** Partial cells and cells waiting to settle, per level. */
    private static final class Terrain {
        final Map<BlockPos, Cell> partial = new HashMap<>();
        final Set<BlockPos> pending = new LinkedHashSet<>();
    }

    private static final Map<Level, Terrain> TERRAIN = new WeakHashMap<>();

    private GroundworksApi() {}

    private static Terrain terrain(Level level) {
        return TERRAIN.computeIfAbsent(level, l -> {
            Terrain t = new Terrain();
            l.addTickListener(() -> settle(l, t));
            return t;
        });
    }

    private static GranularMaterial soil(BlockState s) {
        if (s.is(Blocks.DIRT) || s.is(Blocks.GRASS_BLOCK)) return GranularMaterialRegistry.DIRT;
        if (s.is(Blocks.SAND)) return GranularMaterialRegistry.SAND;
        if (s.is(Blocks.GRAVEL)) return GranularMaterialRegistry.GRAVEL;
        if (s.is(Blocks.COBBLESTONE)) return GranularMaterialRegistry.COBBLESTONE;
        return null;
    }

    private static Block block(GranularMaterial m) {
        return switch (m.id()) {
            case 2 -> Blocks.SAND;
            case 3 -> Blocks.GRAVEL;
            case 4 -> Blocks.COBBLESTONE;
            default -> Blocks.DIRT;
        };
    }

    /** Soil blocks are full cells; other solid blocks hold no granular material; else the stored partial cell. */
    private static Cell cell(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        GranularMaterial m = soil(s);
        if (m != null) return new Cell(m, FULL);
        return s.blocksMotion() ? null : terrain(level).partial.get(pos);
    }

    private static int units(Level level, BlockPos pos) {
        Cell c = cell(level, pos);
        return c == null ? 0 : c.units;
    }

    private static boolean solid(Level level, BlockPos pos) {
        return level.getBlockState(pos).blocksMotion();
    }

    private static void setCell(Level level, BlockPos pos, GranularMaterial m, int units) {
        Map<BlockPos, Cell> partial = terrain(level).partial;
        partial.remove(pos);
        if (units >= FULL) {
            level.setBlockAndUpdate(pos, block(m).defaultBlockState());
            return;
        }
        if (soil(level.getBlockState(pos)) != null) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        if (units > 0) partial.put(pos.immutable(), new Cell(m, units));
    }

    /** Material of the cell, or EMPTY when it holds none. */
    public static GranularMaterial getMaterial(Level level, BlockPos pos) {
        Cell c = cell(level, pos);
        return c == null ? GranularMaterial.EMPTY : c.material;
    }

    /**
     * The cell spoil lands in for this column: up past full cells, then down through empty
     * cells until one holds units or stands on a full one.
     */
    public static BlockPos findGroundedPos(Level level, BlockPos pos) {
        BlockPos p = pos.immutable();
        for (int i = 0; i < 32 && solid(level, p); i++) p = p.above();
        for (int i = 0; i < 64 && units(level, p) == 0 && !solid(level, p.below()); i++) p = p.below();
        return p;
    }

    /** Fills one cell up to 512 units; the larger share decides its material. Returns units placed. */
    public static int depositInCell(Level level, BlockPos pos, GranularMaterial material, int units) {
        if (units <= 0 || material == null || material.id() == 0 || solid(level, pos)) return 0;
        Cell c = terrain(level).partial.get(pos);
        int have = c == null ? 0 : c.units;
        int put = Math.min(units, FULL - have);
        setCell(level, pos, c == null || put > have ? material : c.material, have + put);
        return put;
    }

    /** Deposits into the cell and passes what does not fit up the column, past full soil cells. Returns units placed. */
    public static int depositWithOverflow(Level level, BlockPos pos, GranularMaterial material, int units) {
        int placed = 0;
        BlockPos p = pos.immutable();
        for (int i = 0; i < 64 && placed < units; i++, p = p.above()) {
            if (solid(level, p) && soil(level.getBlockState(p)) == null) break;
            placed += depositInCell(level, p, material, units - placed);
        }
        return placed;
    }

    /** Removes up to maxUnits of the cell's units lying above the given height (the material must match unless EMPTY/null); the cell above is queued to settle. */
    public static ExcavationResult excavateAbove(Level level, BlockPos pos, double height, int maxUnits, GranularMaterial material) {
        Cell c = cell(level, pos);
        if (c == null || maxUnits <= 0
                || (material != null && material.id() != 0 && material.id() != c.material.id())) {
            return new ExcavationResult(false, GranularMaterial.EMPTY, 0);
        }
        int keep = (int) Math.ceil(Math.clamp((height - pos.getY()) * FULL, 0.0, c.units));
        int take = Math.min(c.units - keep, maxUnits);
        if (take <= 0) return new ExcavationResult(false, GranularMaterial.EMPTY, 0);
        setCell(level, pos, c.material, c.units - take);
        markForSimulation(level, pos.above());
        return new ExcavationResult(true, c.material, take);
    }

    /** Queues the cell to settle on the level's next tick. */
    public static void markForSimulation(Level level, BlockPos pos) {
        terrain(level).pending.add(pos.immutable());
    }

    private static void settle(Level level, Terrain t) {
        for (BlockPos pos : new ArrayList<>(t.pending)) {
            t.pending.remove(pos);
            settleCell(level, pos);
        }
    }

    /** Unsupported spoil falls; spoil standing more than half a block above a neighbour slides half the step to it. */
    private static void settleCell(Level level, BlockPos pos) {
        Cell c = cell(level, pos);
        if (c == null) return;
        GranularMaterial m = c.material;
        int units = c.units;
        if (!solid(level, pos.below())) {
            BlockPos target = findGroundedPos(level, pos.below());
            setCell(level, pos, m, 0);
            int placed = depositWithOverflow(level, target, m, units);
            if (placed < units) depositInCell(level, pos, m, units - placed);
            markForSimulation(level, target);
            markForSimulation(level, pos.above());
            return;
        }
        for (Direction d : SIDES) {
            BlockPos n = pos.relative(d);
            if (solid(level, n)) continue;
            BlockPos g = findGroundedPos(level, n);
            int gu = units(level, g);
            if (gu == 0 && !solid(level, g.below())) continue;
            int step = (pos.getY() - g.getY()) * FULL + units - gu;
            if (step <= FULL / 2) continue;
            int move = Math.min(units, step / 2);
            setCell(level, pos, m, units - move);
            int placed = depositWithOverflow(level, g, m, move);
            units -= move;
            if (placed < move) {
                depositInCell(level, pos, m, move - placed);
                units += move - placed;
            }
            markForSimulation(level, g);
            markForSimulation(level, pos);
            markForSimulation(level, pos.above());
            if (units == 0) return;
        }
    }
}
