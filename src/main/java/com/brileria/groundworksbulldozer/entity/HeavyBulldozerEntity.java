/*
 * Heavy bulldozer variant that overrides the inherited machine's blade, track and cab geometry and
 * adds three behaviours: climbing or dropping past obstacles while driving, shaving shallow
 * terrain lips, and a rear ripper that turns stone and frozen or muddy ground into Groundworks
 * gravel or dirt. When a horizontal move collides, moveVehicle tries clearAxis upward, then
 * downward, and then shaveSubBlockLip, which feeds cuttings to absorbTrackCuttings, spreads the
 * remainder on a spoil pad behind backOfMachine and puts any rest back into its cell. Work lights
 * are placed only while the engine runs and are cleared otherwise. tickRipper works on the claw and
 * the block beneath it, converting at most one block per call.
 */
package com.brileria.groundworksbulldozer.entity;

import com.brileria.groundworks.api.GroundworksApi;
import com.brileria.groundworks.api.excavation.ExcavationResult;
import com.brileria.groundworks.api.material.GranularMaterial;
import com.brileria.groundworks.api.material.GranularMaterialRegistry;
import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.blade.SpoilPad;
import com.brileria.groundworksbulldozer.integration.groundworks.GroundworksBulldozerAdapter;
import com.brileria.groundworksbulldozer.vehicle.BulldozerTrackController;
import com.brileria.groundworksbulldozer.vehicle.TrackLipClearance;
import com.brileria.groundworksbulldozer.vehicle.WorkLights;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The D10-style heavy bulldozer: bigger tracks, a 6-block-wide blade with
 * 24576 units of capacity, a deeper ripper that also breaks frozen ground,
 * and its own step/lip handling while driving. Everything else is inherited
 * from {@link GroundworksBulldozerEntity}.
 */
public class HeavyBulldozerEntity extends GroundworksBulldozerEntity {

    /**
     * Returned unchanged by getMaxBladeCapacity, so the inherited blade logic sees this as its
     * cargo limit.
     */
    public static final int HEAVY_BLADE_CAPACITY = 24_576;

    public static final double HEAVY_BLADE_WIDTH = 6.0;
    public static final double HEAVY_BLADE_HEIGHT_DIM = 1.8;
    public static final double HEAVY_ARM_LENGTH = 4.2;
    /**
     * Returned by getNumEdgeSamples for the inherited blade-edge sampling across the 6.0-wide
     * blade.
     */
    public static final int HEAVY_NUM_EDGE_SAMPLES = 17;

    public HeavyBulldozerEntity(EntityType<? extends HeavyBulldozerEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected BulldozerTrackController createTrackController() {
        // Arguments are positional and keep the order the BulldozerTrackController constructor
        // defines, so reordering them silently changes track behaviour.
        return new BulldozerTrackController(
                HEAVY_ARM_LENGTH,
                6.2,
                0.2,
                0.08,
                0.10,
                0.75f,
                0.9);
    }

    @Override
    public int getMaxBladeCapacity() {
        return HEAVY_BLADE_CAPACITY;
    }

    @Override
    public double getBladeWidth() {
        return HEAVY_BLADE_WIDTH;
    }

    @Override
    public double getBladeHeightDimension() {
        return HEAVY_BLADE_HEIGHT_DIM;
    }

    @Override
    public double getArmLength() {
        return HEAVY_ARM_LENGTH;
    }

    @Override
    public int getNumEdgeSamples() {
        return HEAVY_NUM_EDGE_SAMPLES;
    }

    @Override
    public float getMinBladeHeight() {
        // Together with getMaxBladeHeight this gives a blade travel of 2.0, from 0.8 below to 1.2
        // above the reference height; maxUpStep tests against 0.4 inside this range.
        return -0.8f;
    }

    @Override
    public float getMaxBladeHeight() {
        return 1.2f;
    }

    @Override
    public float maxUpStep() {
        // Steps up higher ledges while the blade is raised.
        return getBladeHeight() > 0.4f ? 2.5f : 1.25f;
    }

    @Override
    protected boolean usesGentleRamp() {
        return true;
    }

    /**
     * When the horizontal move is blocked, first tries to lift the machine
     * (then to lower it) by up to one block in 1/8 steps so that the move
     * fits; failing that, shaves a drivable sub-block lip off the front
     * edge. Every other case falls through to the inherited movement.
     */
    @Override
    protected void moveVehicle(ServerLevel level, Vec3 motion) {
        // Only the horizontal part is tested for blockage; vertical motion is left to the
        // inherited movement in every fall-through path.
        Vec3 horizontalDelta = new Vec3(motion.x, 0.0, motion.z);
        // A squared length under 1e-8 means a horizontal speed under 1e-4 blocks per call, which
        // is treated as no horizontal move.
        if (horizontalDelta.lengthSqr() < 1.0e-8) {
            super.moveVehicle(level, motion);
            return;
        }

        AABB currentBox = this.getBoundingBox();
        // An unobstructed move needs no step handling, so the inherited movement runs unchanged.
        if (level.noCollision(this, currentBox.move(horizontalDelta))) {
            super.moveVehicle(level, motion);
            return;
        }

        // Rising is tried before dropping, so a ledge the box can climb wins over a gap it could
        // sink into.
        double rise = clearAxis(level, currentBox, horizontalDelta, true);
        if (rise > 0.0) {
            // Moving vertically first puts the box at the cleared height before the horizontal
            // slide; the motion is then reset to the horizontal delta, so any vertical part of the
            // incoming motion is dropped for this call.
            this.move(MoverType.SELF, new Vec3(0.0, rise, 0.0));
            this.move(MoverType.SELF, horizontalDelta);
            this.setDeltaMovement(horizontalDelta);
            return;
        }

        // Reached only when no upward offset of up to one block fits, for example under an
        // overhang where the box fits only lower down.
        double drop = clearAxis(level, currentBox, horizontalDelta, false);
        if (drop > 0.0) {
            this.move(MoverType.SELF, new Vec3(0.0, -drop, 0.0));
            this.move(MoverType.SELF, horizontalDelta);
            this.setDeltaMovement(horizontalDelta);
            return;
        }

        // Both outcomes end in the inherited movement; shaving only changes the terrain that
        // movement then runs against.
        if (shaveSubBlockLip(level, horizontalDelta)) {
            super.moveVehicle(level, motion);
            return;
        }

        super.moveVehicle(level, motion);
    }

    /**
     * Smallest vertical offset (1/8-block steps, at most one block, upwards
     * or downwards) at which the box is free both in place and after the
     * horizontal move; 0 if there is none.
     */
    private double clearAxis(ServerLevel level, AABB box, Vec3 horizontalDelta, boolean up) {
        double sign = up ? 1.0 : -1.0;
        // Tries eight offsets from 0.125 to 1.0; the bound of 1.000001 keeps 1.0 inside the loop.
        // For a 0.3-high lip with headroom, 0.125 and 0.25 fail and 0.375 is returned.
        for (double step = TrackLipClearance.RISE_STEP; step <= 1.000001; step += TrackLipClearance.RISE_STEP) {
            double dy = sign * step;
            // The in-place test stops the vertical shift itself from pushing into a ceiling or
            // floor; the second test checks the shifted box after the horizontal move.
            if (level.noCollision(this, box.move(0.0, dy, 0.0))
                    && level.noCollision(this, box.move(horizontalDelta.x, dy, horizontalDelta.z))) {
                // Returns the magnitude only; the caller applies the sign through the direction it
                // moves.
                return step;
            }
        }
        return 0.0;
    }

    /**
     * Samples the ground height under every block column of the footprint
     * at its next position; if the spread between lowest and highest is a
     * drivable cut ({@link TrackLipClearance#isDriveableCut}), the
     * Groundworks micro-voxels above the lowest surface are excavated.
     * Cuttings go to the machine as cargo; whatever does not fit is spilled
     * behind it.
     */
    private boolean shaveSubBlockLip(ServerLevel level, Vec3 horizontalDelta) {
        // Uses the footprint at the next position and covers every block column it touches, from
        // the floor of the minimum to the floor of the maximum on each axis.
        AABB front = this.getBoundingBox().move(horizontalDelta);
        int minBX = Mth.floor(front.minX);
        int maxBX = Mth.floor(front.maxX);
        int minBZ = Mth.floor(front.minZ);
        int maxBZ = Mth.floor(front.maxZ);
        double minWall = Double.POSITIVE_INFINITY;
        double maxWall = Double.NEGATIVE_INFINITY;
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int bz = minBZ; bz <= maxBZ; bz++) {
                // Samples each column centre at the machine's current height, passing getY() plus
                // 2.5 as the second bound, and tracks the lowest and highest results.
                double wall = BulldozerTrackController.sampleGroundHeight(level,
                        new Vec3(bx + 0.5, this.getY(), bz + 0.5), this.getY() + 2.5);
                minWall = Math.min(minWall, wall);
                maxWall = Math.max(maxWall, wall);
            }
        }
        if (!TrackLipClearance.isDriveableCut(minWall, maxWall)) {
            return false;
        }
        GroundworksBulldozerAdapter adapter = GroundworksBulldozerAdapter.of(level);
        // Material is cut down to just above the lowest sampled column, which levels the footprint
        // to that height. With samples of 64.0 and 64.4, voxels above 64.02 are removed.
        double treadSurface = minWall + 0.02;
        boolean shaved = false;
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int bz = minBZ; bz <= maxBZ; bz++) {
                // Visits every block row between the two heights. With a lowest sample of 63.9 and
                // a highest of 64.3, rows 63 and 64 are checked in each column.
                for (int by = Mth.floor(minWall); by <= Mth.floor(maxWall); by++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    if (!adapter.isDiggable(pos)) continue;
                    GranularMaterial mat = adapter.getMaterial(pos);
                    if (mat == null || mat == GranularMaterial.EMPTY) continue;
                    // Each position gives up at most 512 units in one call, of its own material,
                    // above the tread surface.
                    ExcavationResult cut = adapter.excavateMicrovoxelsAbove(pos, treadSurface, 512, mat);
                    if (!cut.success()) continue;
                    shaved = true;
                    // The returned value is the part of the cut the machine could not take as
                    // cargo.
                    int overflow = absorbTrackCuttings(cut.material(), cut.unitsRemoved());
                    if (overflow > 0) {
                        // Cuttings the tracks can't take are spread behind the machine; any rest stays in the cell.
                        int spread = spreadBehind(adapter, cut.material(), overflow);
                        // Only what spreadBehind could not place goes back into the source cell,
                        // so no cut units are dropped.
                        if (overflow - spread > 0) {
                            adapter.depositInCell(pos, cut.material(), overflow - spread);
                        }
                    }
                }
            }
        }
        return shaved;
    }

    /** Horizontal position behind the machine (spill fallback). */
    private Vec3 backOfMachine() {
        double yaw = Math.toRadians(this.getYRot());
        // At yaw 0 this gives (0, 0, 1), so the spill point lies 2.5 blocks along negative Z from
        // the machine's position.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        return this.position().add(forward.scale(-2.5));
    }

    /** Spreads cuttings on a spoil pad behind the machine; returns the units placed. */
    private int spreadBehind(GroundworksBulldozerAdapter adapter, GranularMaterial material, int remainingUnits) {
        double yawRad = Math.toRadians(getYRot());
        Vec3 right = new Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
        Vec3 backward = new Vec3(Math.sin(yawRad), 0.0, -Math.cos(yawRad));
        return SpoilPad.spread(adapter, backOfMachine(), right, backward, material, remainingUnits);
    }

    // ----------------------------------------------------------------------
    // Cab attachment
    // ----------------------------------------------------------------------

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        double yaw = Math.toRadians(this.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // Unlike the dismount location, this is an offset relative to the vehicle, not a world
        // position.
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Slightly behind centre, high up on the hull.
        return forward.scale(-0.5)
                .add(up.scale(2.35));
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Heavy machine is wider — step off further out and a touch higher.
        double yaw = Math.toRadians(this.getYRot());
        // Perpendicular to forward; at yaw 0 it is (-1, 0, 0), the negation of the right vector
        // used for the exhausts.
        Vec3 left = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));

        // The rider is placed 3.4 blocks out along that vector and 0.3 above the machine's
        // position.
        return this.position()
                .add(left.scale(3.4))
                .add(0.0, 0.3, 0.0);
    }

    @Override
    protected Item getDropItem() {
        return GroundworksBulldozerMod.HEAVY_BULLDOZER_ITEM;
    }

    @Override
    public String getVehicleName() {
        return "ACME HEAVY BULLDOZER (D10)";
    }

    @Override
    public Component getVehicleTitle() {
        // Resolved on the client from the translation key, whereas getVehicleName returns a fixed
        // literal.
        return Component.translatable("hud.pw_groundworks_bulldozer.title_heavy");
    }

    @Override
    public SoundEvent getEngineLoopSound() {
        return GroundworksBulldozerMod.HEAVY_ENGINE_LOOP;
    }

    @Override
    public SoundEvent getEngineLoadSound() {
        return GroundworksBulldozerMod.HEAVY_ENGINE_LOAD;
    }

    /**
     * World-space positions of the two exhaust outlets on top of the hood.
     */
    @Override
    protected List<Vec3> getExhaustWorldPositions() {
        double yaw = Math.toRadians(this.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Hood top centre at forward 1.11 / up 4.12; outlets at
        // lateral ±0.39.
        Vec3 hoodTop = this.position().add(forward.scale(1.11)).add(up.scale(4.12));
        // The two outlets are symmetric about the hood top and 0.78 apart; only yaw is used, so
        // hull pitch and roll do not move them.
        return List.of(
                hoodTop.subtract(right.scale(0.39)),
                hoodTop.add(right.scale(0.39))
        );
    }

    @Override
    public float getEnginePitchMultiplier() {
        // Heavier machine — lower engine pitch.
        return 0.85f;
    }

    // ----------------------------------------------------------------------
    // Work lights — placed through the shared WorkLights geometry.
    // ----------------------------------------------------------------------

    @Override
    public boolean hasWorkLights() {
        return true;
    }

    @Override
    protected void updateWorkLights() {
        // With the engine off, placed lights are removed and nothing new is placed this call.
        if (!isEngineRunning()) {
            clearWorkLights();
            return;
        }
        double yawRad = Math.toRadians(getYRot());
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        // Lamp points go through WorkLights.getBodyPoint with pitch and roll, so they follow a
        // tilted hull, while forward uses yaw only.
        Vec3 left = WorkLights.getBodyPoint(position(), getYRot(),
                getVehiclePitch(), getVehicleRoll(), WorkLights.LEFT[0], WorkLights.LEFT[1], WorkLights.LEFT[2]);
        Vec3 right = WorkLights.getBodyPoint(position(), getYRot(),
                getVehiclePitch(), getVehicleRoll(), WorkLights.RIGHT[0], WorkLights.RIGHT[1], WorkLights.RIGHT[2]);
        // The inherited workLights collection is synced against the newly computed positions at
        // light level 15.
        syncLightBlocks(workLights,
                WorkLights.lightPositions(left, right, position(), forward), 15);
    }

    // ----------------------------------------------------------------------
    // Ripper (D10 variant — splits frozen ground as well as stone)
    // ----------------------------------------------------------------------

    @Override
    protected void tickRipper(ServerLevel serverLevel, boolean hasDriver,
                              BulldozerTrackController.TrackState trackState) {
        float ripperLift = getRipperLift();

        // The ripper only works once lowered far enough.
        if (ripperLift < 0.35f) {
            return;
        }

        double forwardSpeed = trackState.forwardDelta().length();
        // A stationary or barely moving machine does not rip, even with the claw fully lowered.
        if (forwardSpeed < 0.005) return;

        double yaw = Math.toRadians(getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 up = new Vec3(0.0, 1.0, 0.0);

        // The rear claw, 3.8 blocks behind the machine, descends from 0.25
        // (raised) to -0.7 (fully lowered).
        double depth = 0.25 - ripperLift * 0.95;
        Vec3 claw = position().subtract(forward.scale(3.8))
                .add(up.scale(depth));

        // The claw point is floored to a block, and that block and the one beneath it are checked
        // in that order.
        BlockPos clawPos = BlockPos.containing(claw.x, claw.y, claw.z);
        BlockPos below = clawPos.below();

        // Stone is turned into gravel, ice / snow / mud into dirt.
        for (BlockPos pos : List.of(clawPos, below)) {
            BlockState state = serverLevel.getBlockState(pos);
            if (state.isAir()) continue;

            boolean isStone = state.is(BlockTags.BASE_STONE_OVERWORLD)
                    || state.is(Blocks.STONE)
                    || state.is(Blocks.DEEPSLATE)
                    || state.is(Blocks.ANDESITE)
                    || state.is(Blocks.DIORITE)
                    || state.is(Blocks.GRANITE)
                    || state.is(Blocks.TUFF)
                    || state.is(Blocks.COBBLESTONE)
                    || state.is(Blocks.SANDSTONE)
                    || state.is(Blocks.RED_SANDSTONE)
                    || state.is(Blocks.TERRACOTTA)
                    || state.is(Blocks.BLACKSTONE)
                    || state.is(Blocks.BASALT);
            boolean isPermafrost = state.is(BlockTags.ICE)
                    || state.is(Blocks.PACKED_ICE)
                    || state.is(Blocks.BLUE_ICE)
                    || state.is(Blocks.ICE)
                    || state.is(Blocks.FROSTED_ICE)
                    || state.is(Blocks.SNOW_BLOCK)
                    || state.is(Blocks.POWDER_SNOW)
                    || state.is(Blocks.PACKED_MUD)
                    || state.is(Blocks.MUD);

            if (isStone) {
                // The block is cleared before the deposit so gravel can settle into the freed
                // space; 512 units go in, with overflow handled by depositWithOverflow, and the
                // position is then queued for simulation.
                serverLevel.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                GroundworksApi.depositWithOverflow(serverLevel, pos,
                        GranularMaterialRegistry.GRAVEL, 512);
                GroundworksApi.markForSimulation(serverLevel, pos);

                serverLevel.sendParticles(ParticleTypes.CRIT,
                        claw.x, claw.y + 0.1, claw.z, 4, 0.2, 0.15, 0.2, 0.15);
                serverLevel.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, state),
                        claw.x, claw.y + 0.1, claw.z, 5, 0.25, 0.2, 0.25, 0.1);
                // The sound plays only on ticks divisible by 3, so continuous ripping makes it
                // every third tick instead of every tick.
                if (tickCount % 3 == 0) {
                    serverLevel.playSound(null, claw.x, claw.y, claw.z,
                            SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 1.0f, 0.75f);
                }
                break;
            }

            if (isPermafrost) {
                // Handled the same way as stone, but the deposit is dirt and only block particles
                // are sent, with a higher-pitched break sound.
                serverLevel.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                GroundworksApi.depositWithOverflow(serverLevel, pos,
                        GranularMaterialRegistry.DIRT, 512);
                GroundworksApi.markForSimulation(serverLevel, pos);

                serverLevel.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, state),
                        claw.x, claw.y + 0.1, claw.z, 6, 0.3, 0.2, 0.3, 0.1);
                if (tickCount % 3 == 0) {
                    serverLevel.playSound(null, claw.x, claw.y, claw.z,
                            SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 0.9f, 0.8f);
                }
                break; // Only break one block per tick.
            }
        }
    }
}
