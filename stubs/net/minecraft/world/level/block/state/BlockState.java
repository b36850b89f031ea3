// Stand-in for the game (Minecraft): the state of a placed block.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockState {
    private final Block block;
    private final boolean blocksMotion;

    public BlockState(Block block, boolean blocksMotion) {
        this.block = block;
        this.blocksMotion = blocksMotion;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(block);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** False for air and light, true for every solid block (logs and leaves included). */
    public boolean blocksMotion() {
        return blocksMotion;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
