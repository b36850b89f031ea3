// Stand-in for the game (Minecraft): the game's blocks that the mod and its example use.
package net.minecraft.world.level.block;

public final class Blocks {
    /**
     * Blocks here are plain objects holding only a name and a motion flag and are never
     * registered, unlike the game, which registers each block in its block registry.
     */
    public static final Block AIR = new Block("air", false);
    public static final Block LIGHT = new Block("light", false);
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block DIRT = solid("dirt");
    public static final Block SAND = solid("sand");
    public static final Block GRAVEL = solid("gravel");
    public static final Block COBBLESTONE = solid("cobblestone");
    public static final Block STONE = solid("stone");
    public static final Block OAK_LOG = solid("oak_log");
    public static final Block OAK_LEAVES = solid("oak_leaves");
    public static final Block DEEPSLATE = solid("deepslate");
    public static final Block ANDESITE = solid("andesite");
    public static final Block DIORITE = solid("diorite");
    public static final Block GRANITE = solid("granite");
    public static final Block TUFF = solid("tuff");
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block RED_SANDSTONE = solid("red_sandstone");
    public static final Block TERRACOTTA = solid("terracotta");
    public static final Block BLACKSTONE = solid("blackstone");
    public static final Block BASALT = solid("basalt");
    public static final Block ICE = solid("ice");
    public static final Block PACKED_ICE = solid("packed_ice");
    public static final Block BLUE_ICE = solid("blue_ice");
    public static final Block FROSTED_ICE = solid("frosted_ice");
    public static final Block SNOW_BLOCK = solid("snow_block");
    public static final Block POWDER_SNOW = solid("powder_snow");
    public static final Block MUD = solid("mud");
    public static final Block PACKED_MUD = solid("packed_mud");

    private Blocks() {
    }

    private static Block solid(String name) {
        return new Block(name, true);
    }
}
