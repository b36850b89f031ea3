/*
 * Start class of the mod: registers the bulldozer and survey flag entity types, their items and
 * the heavy engine sounds into the game's registries, and the /bulldozer command into the game's
 * dispatcher. The game calls init() once at start.
 */
package com.brileria.groundworksbulldozer;

import com.brileria.groundworksbulldozer.automation.SurveyFlagColor;
import com.brileria.groundworksbulldozer.command.BulldozerCommand;
import com.brileria.groundworksbulldozer.entity.GroundworksBulldozerEntity;
import com.brileria.groundworksbulldozer.entity.HeavyBulldozerEntity;
import com.brileria.groundworksbulldozer.entity.SurveyFlagEntity;
import com.brileria.groundworksbulldozer.item.SurveyFlagItem;

import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;

/**
 * Every static field below is registered into its registry when this class initializes, in
 * declaration order: entity types, then items, then sounds.
 */
public final class GroundworksBulldozerMod {
    /**
     * Namespace of every id this mod registers, through id().
     */
    public static final String MOD_ID = "pw_groundworks_bulldozer";

    /**
     * The same id is both the registry key and the name passed to build. The box is 3.0 blocks
     * wide and 2.2 tall.
     */
    public static final EntityType<GroundworksBulldozerEntity> BULLDOZER = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            id("bulldozer"), EntityType.Builder.<GroundworksBulldozerEntity>of(GroundworksBulldozerEntity::new, MobCategory.MISC)
                    .sized(3.0F, 2.2F).build(id("bulldozer")));
    /**
     * Larger box than the standard bulldozer: 4.2 wide and 3.2 tall.
     */
    public static final EntityType<HeavyBulldozerEntity> HEAVY_BULLDOZER = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            id("heavy_bulldozer"), EntityType.Builder.<HeavyBulldozerEntity>of(HeavyBulldozerEntity::new, MobCategory.MISC)
                    .sized(4.2F, 3.2F).build(id("heavy_bulldozer")));
    /**
     * A thin 0.3 by 1.5 box around the flag pole.
     */
    public static final EntityType<SurveyFlagEntity> SURVEY_FLAG = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            id("survey_flag"), EntityType.Builder.<SurveyFlagEntity>of(SurveyFlagEntity::new, MobCategory.MISC)
                    .sized(0.3F, 1.5F).build(id("survey_flag")));

    /**
     * Plain items with no behaviour of their own in this class.
     */
    public static final Item BULLDOZER_ITEM = item("bulldozer", new Item(new Item.Properties()));
    public static final Item HEAVY_BULLDOZER_ITEM = item("heavy_bulldozer", new Item(new Item.Properties()));
    /**
     * Both flag items share the SurveyFlagItem class and differ only in the colour passed to it.
     */
    public static final Item SURVEY_FLAG_RED = item("survey_flag_red", new SurveyFlagItem(new Item.Properties(), SurveyFlagColor.RED));
    public static final Item SURVEY_FLAG_GREEN = item("survey_flag_green", new SurveyFlagItem(new Item.Properties(), SurveyFlagColor.GREEN));

    /**
     * Variable-range sounds whose location is the same id as their registry key.
     */
    public static final SoundEvent HEAVY_ENGINE_LOOP = sound("heavy_engine_loop");
    public static final SoundEvent HEAVY_ENGINE_LOAD = sound("heavy_engine_load");

    private GroundworksBulldozerMod() {
    }

    /** Called by the game at start; the static fields above are registered when this class loads. */
    public static void init() {
        // Only the command is registered here. Calling init also makes sure this class, and so
        // every registration above, has initialized.
        BulldozerCommand.register(Commands.dispatcher());
    }

    /**
     * For example, id("bulldozer") gives pw_groundworks_bulldozer:bulldozer.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    private static Item item(String path, Item item) {
        // Returns the registered item, so each field holds the same instance the registry does.
        return Registry.register(BuiltInRegistries.ITEM, id(path), item);
    }

    private static SoundEvent sound(String path) {
        // The path is used twice: as the registry key and as the sound event's own location.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id(path), SoundEvent.createVariableRangeEvent(id(path)));
    }
}
