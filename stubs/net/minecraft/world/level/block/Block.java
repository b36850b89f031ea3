// Stand-in for the game (Minecraft): a kind of block; each has one state in this stand-in.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState;

    public Block(String name, boolean blocksMotion) {
        this.name = name;
        this.defaultState = new BlockState(this, blocksMotion);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + name + "}";
    }
}
