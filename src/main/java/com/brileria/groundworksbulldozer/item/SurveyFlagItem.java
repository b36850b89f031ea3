/*
 * Plants a colored survey flag entity from the item, doing the work only on the server. useOn
 * picks the block space beside the clicked face and refuses if a flag already stands there.
 * Otherwise it creates the entity, gives it this item's color and the player's yaw, adds it to the
 * level and takes one item from the held stack.
 */
package com.brileria.groundworksbulldozer.item;

import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.automation.SurveyFlagColor;
import com.brileria.groundworksbulldozer.entity.SurveyFlagEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Right-clicking a block face plants a {@link SurveyFlagEntity} of this item's
 * color in front of that face, using up one flag item unless the player is in
 * creative mode.
 */
public class SurveyFlagItem extends Item {

    /**
     * Fixed at construction and copied onto every flag this item plants.
     */
    private final SurveyFlagColor color;

    public SurveyFlagItem(Properties properties, SurveyFlagColor color) {
        super(properties);
        this.color = color;
    }

    public SurveyFlagColor color() {
        return color;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client reports success without spawning anything; the server does the actual
        // placement.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Plant in the block space adjacent to the clicked face.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        // Centers the flag on the block horizontally and stands it on the block's floor: clicking
        // the top face of the block at (4, 63, -2) gives pos (4, 64, -2) and a spot of (4.5, 64,
        // -1.5).
        double x = pos.getX() + 0.5D;
        double y = pos.getY();
        double z = pos.getZ() + 0.5D;

        // A single survey mark per spot: refuse if a flag already stands there.
        AABB occupied = new AABB(x - 0.3D, y, z - 0.3D, x + 0.3D, y + 1.6D, z + 0.3D);
        // The check box is 0.6 wide and 1.6 tall around that spot; failing here leaves the stack
        // untouched.
        if (!level.getEntitiesOfClass(SurveyFlagEntity.class, occupied).isEmpty()) {
            return InteractionResult.FAIL;
        }

        SurveyFlagEntity flag = GroundworksBulldozerMod.SURVEY_FLAG.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        // If no entity was created, no item is spent.
        if (flag == null) {
            return InteractionResult.FAIL;
        }

        flag.setFlagColor(color);
        // Face the way the planter is looking.
        float yaw = context.getPlayer() != null ? context.getPlayer().getYRot() : 0.0F;
        // Without a player the flag faces yaw 0; pitch is always level.
        flag.snapTo(x, y, z, yaw, 0.0F);
        level.addFreshEntity(flag);

        // With a null player or creative instabuild the stack stays whole.
        if (context.getPlayer() != null && !context.getPlayer().getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
