// Stand-in for the Groundworks terrain API: standing trees (log columns with leaves), felling, and fallen logs.
package com.brileria.groundworks.api.tree;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class GroundworksTreeApi {
    /** A standing tree: its lowest log and how many logs stand in its column. */
    public record GroundworksTreeInfo(BlockPos base, int height) {}

    private static final Map<Level, Set<BlockPos>> FALLEN = new WeakHashMap<>();

    private GroundworksTreeApi() {}

    private static Set<BlockPos> fallen(Level level) {
        return FALLEN.computeIfAbsent(level, l -> new HashSet<>());
    }

    private static boolean log(Level level, BlockPos pos) {
        return level.getBlockState(pos).is(BlockTags.LOGS);
    }

    /** The tree whose log column holds pos: logs on solid ground with leaves around the top; null otherwise. */
    public static GroundworksTreeInfo detectTree(Level level, BlockPos pos) {
        if (!log(level, pos) || isFallenLog(level, pos)) return null;
        BlockPos base = pos;
        for (int i = 0; i < 64 && log(level, base.below()); i++) base = base.below();
        BlockState ground = level.getBlockState(base.below());
        if (!ground.blocksMotion() || ground.is(BlockTags.LEAVES)) return null;
        int height = 1;
        while (height < 64 && log(level, base.above(height))) height++;
        BlockPos top = base.above(height - 1);
        for (int x = -2; x <= 2; x++)
            for (int y = -1; y <= 2; y++)
                for (int z = -2; z <= 2; z++)
                    if (level.getBlockState(top.offset(x, y, z)).is(BlockTags.LEAVES)) return new GroundworksTreeInfo(base, height);
        return null;
    }

    /** True for a log laid down by felling that is still in place. */
    public static boolean isFallenLog(Level level, BlockPos pos) {
        Set<BlockPos> set = fallen(level);
        if (set.contains(pos) && !log(level, pos)) set.remove(pos);
        return set.contains(pos);
    }

    /** Strain needed to fell a tree: taller trees need more. */
    public static float calculateBreakThreshold(int height) {
        return 10.0F + 5.0F * height;
    }

    /**
     * Removes the log column and the leaves around it, then lays the logs along the fall direction
     * at base height (one up where the ground rises), recorded as fallen logs.
     */
    public static void fellTree(Level level, ServerPlayer player, GroundworksTreeInfo tree, Direction direction) {
        BlockPos base = tree.base();
        BlockState logState = level.getBlockState(base);
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = 0; y <= tree.height() + 2; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    BlockPos p = base.offset(x, y, z);
                    BlockState s = level.getBlockState(p);
                    if (s.is(BlockTags.LEAVES) || (x == 0 && z == 0 && y < tree.height() && s.is(BlockTags.LOGS))) {
                        level.setBlockAndUpdate(p, air);
                    }
                }
            }
        }
        for (int i = 1; i <= tree.height(); i++) {
            BlockPos p = base.offset(direction.getStepX() * i, 0, direction.getStepZ() * i);
            if (level.getBlockState(p).blocksMotion()) p = p.above();
            if (level.getBlockState(p).blocksMotion()) continue;
            level.setBlockAndUpdate(p, logState);
            fallen(level).add(p);
        }
    }

    /** Moves a fallen log one block along the push direction when that spot is free; it then drops onto the ground. */
    public static void pushFallenLog(Level level, BlockPos pos, Direction direction, Entity pusher) {
        BlockPos target = pos.relative(direction);
        if (!isFallenLog(level, pos) || level.getBlockState(target).blocksMotion()) return;
        for (int i = 0; i < 16 && !level.getBlockState(target.below()).blocksMotion(); i++) target = target.below();
        BlockState state = level.getBlockState(pos);
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(target, state);
        fallen(level).remove(pos);
        fallen(level).add(target);
    }
}
