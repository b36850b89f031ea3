// Stand-in for the game (Minecraft): block tags with the blocks of this stand-in that belong to them.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    /**
     * Fixed sets of a few blocks; the game fills tags from data packs.
     */
    public static final TagKey<Block> LOGS = of("logs", Blocks.OAK_LOG);
    public static final TagKey<Block> LEAVES = of("leaves", Blocks.OAK_LEAVES);
    public static final TagKey<Block> BASE_STONE_OVERWORLD = of("base_stone_overworld",
            Blocks.STONE, Blocks.GRANITE, Blocks.DIORITE, Blocks.ANDESITE, Blocks.TUFF, Blocks.DEEPSLATE);
    public static final TagKey<Block> ICE = of("ice", Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE, Blocks.FROSTED_ICE);

    private BlockTags() {
    }

    private static TagKey<Block> of(String name, Block... blocks) {
        return new TagKey<>(Identifier.withDefaultNamespace(name), Set.of(blocks));
    }
}
