/*
 * Keeps a planted flag's color in one synced integer and turns the flag back into its item.
 * setFlagColor writes the color's ordinal and a visible translatable name. getFlagColor and
 * isGreen read the ordinal back through byId, so clients see the same color. Damage, or a
 * shift-interact handled on the server, spawns the item for the current color and discards the
 * entity. Saving writes the ordinal under "Color". Loading sends it back through setFlagColor, so
 * the name is rebuilt along with the color.
 */
package com.brileria.groundworksbulldozer.entity;

import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.automation.SurveyFlagColor;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A planted survey flag, either RED or GREEN. The color is synced to clients and
 * shown as a visible custom name.
 *
 * <p>It has no physics and no gravity, so it stays where it was planted.
 * Shift-interacting with it or damaging it drops the matching flag item and
 * removes the entity.
 */
public class SurveyFlagEntity extends Entity {

    /**
     * Holds the color as an enum ordinal, so synced and saved values depend on the order of the
     * SurveyFlagColor constants.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(SurveyFlagEntity.class, EntityDataSerializers.INT);

    public SurveyFlagEntity(EntityType<? extends SurveyFlagEntity> type, Level level) {
        super(type, level);
        // Planted, not falling: hover in place once spawned.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    // --------------------------------------------------------------
    // Entity plumbing
    // --------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A flag starts RED until setFlagColor is called, so a created but uncolored flag drops
        // the red item.
        builder.define(COLOR, SurveyFlagColor.RED.ordinal());
    }

    public SurveyFlagColor getFlagColor() {
        return SurveyFlagColor.byId(this.entityData.get(COLOR));
    }

    /** True for a GREEN flag, false for a RED flag. */
    public boolean isGreen() {
        return getFlagColor() == SurveyFlagColor.GREEN;
    }

    public void setFlagColor(SurveyFlagColor color) {
        this.entityData.set(COLOR, color.ordinal());
        // Show the flag's color as its name.
        this.setCustomName(Component.translatable(color == SurveyFlagColor.GREEN
                ? "entity.pw_groundworks_bulldozer.survey_flag_green"
                : "entity.pw_groundworks_bulldozer.survey_flag_red"));
        this.setCustomNameVisible(true);
    }

    /** Targetable by the crosshair so it can be collected. */
    @Override
    public boolean isPickable() {
        return true;
    }

    /** Flags never shove anyone around. */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float amount) {
        // Any damage pops the flag back into the item.
        dropAndDiscard(level);
        // Returns true for every damage source and amount, even zero, so a single hit removes the
        // flag.
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // A plain right-click passes, letting other handling run; only a shift-click collects the
        // flag.
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;
        // The drop happens on the server only; the client still returns SUCCESS, so the hand
        // swings without a second item being spawned.
        if (!level().isClientSide() && level() instanceof ServerLevel srv) {
            dropAndDiscard(srv);
        }
        return InteractionResult.SUCCESS;
    }

    private void dropAndDiscard(ServerLevel level) {
        // The item is chosen from the color at removal time, so a GREEN flag returns the green
        // item.
        spawnAtLocation(level, asItem());
        discard();
    }

    private ItemStack asItem() {
        return new ItemStack(isGreen() ? GroundworksBulldozerMod.SURVEY_FLAG_GREEN
                                       : GroundworksBulldozerMod.SURVEY_FLAG_RED);
    }

    // --------------------------------------------------------------
    // Save / load
    // --------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing "Color" key reads as 0; going through setFlagColor restores the custom name as
        // well as the synced value.
        setFlagColor(SurveyFlagColor.byId(input.getIntOr("Color", 0)));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Color", getFlagColor().ordinal());
    }
}
