// Stand-in for the game (Minecraft): the game's own sounds that the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent AZALEA_LEAVES_BREAK = of("block.azalea_leaves.break");
    public static final SoundEvent DEEPSLATE_BREAK = of("block.deepslate.break");
    public static final SoundEvent GLASS_BREAK = of("block.glass.break");
    public static final SoundEvent WOOD_BREAK = of("block.wood.break");
    public static final SoundEvent WOOD_HIT = of("block.wood.hit");

    private SoundEvents() {
    }

    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
