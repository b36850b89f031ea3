/*
 * Heavy variant of the base bulldozer entity: it supplies its own blade size, capacity, track
 * controller settings, blade height limits, sounds and drop item. Its movement override tries, in
 * order, a free step, lifting or dropping the hull up to one block, and cutting away a low lip
 * ahead, before handing over to the parent movement. Cuttings go first to the tracks, then onto a
 * spoil pad behind the machine, and any rest goes back into the cell it came from. A rear ripper,
 * run with the track state, breaks stone into gravel and ice, snow or mud into dirt. Seat,
 * dismount, exhaust and claw positions all come from the yaw, with forward taken as (-sin, 0,
 * cos).
 */
package com.brileria.groundworksbulldozer.entity;

import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.vehicle.BulldozerTrackController;
import com.brileria.groundworksbulldozer.vehicle.TrackLipClearance;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * D10-class heavy tracked bulldozer: a 6×1.8-block blade holding up to 24576 units of spoil,
 * tracks that shave off small lips as they roll, and a rear ripper.
 */
public class HeavyBulldozerEntity extends GroundworksBulldozerEntity {

    /**
     * Measured in the same spoil units as the microvoxel cuts and deposits in this class, such as
     * the 512-unit cuts.
     */
    public static final int HEAVY_BLADE_CAPACITY = 24576;
    public static final double HEAVY_BLADE_WIDTH = 6.0;
    public static final double HEAVY_BLADE_HEIGHT_DIM = 1.8;
    public static final double HEAVY_ARM_LENGTH = 4.2;
    public static final int HEAVY_NUM_EDGE_SAMPLES = 17;

    public HeavyBulldozerEntity(EntityType<? extends HeavyBulldozerEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected BulldozerTrackController createTrackController() {
        // The first argument reuses HEAVY_ARM_LENGTH, so the controller and getArmLength stay in
        // step; the other tuning values are passed as they stand.
        return new BulldozerTrackController(HEAVY_ARM_LENGTH, 6.2, 0.20, 0.08, 0.1, 0.75f, 0.9);
    }

    @Override public int getMaxBladeCapacity() { return HEAVY_BLADE_CAPACITY; }
    @Override public double getBladeWidth() { return HEAVY_BLADE_WIDTH; }
    @Override public double getBladeHeightDimension() { return HEAVY_BLADE_HEIGHT_DIM; }
    @Override public double getArmLength() { return HEAVY_ARM_LENGTH; }
    @Override public int getNumEdgeSamples() { return HEAVY_NUM_EDGE_SAMPLES; }

    @Override
    public float getMinBladeHeight() {
        // Takes the lower of the two limits, so the blade reaches at least 0.8 below: a parent
        // value of -0.5 gives -0.8, while -1.0 stays -1.0.
        return Math.min(-0.8f, super.getMinBladeHeight());
    }

    @Override
    public float getMaxBladeHeight() {
        return 1.2f;
    }

    @Override
    public float maxUpStep() {
        // A raised blade lets the machine step higher.
        return getBladeHeight() > 0.4f ? 2.5f : 1.25f;
    }

    @Override
    protected boolean usesGentleRamp() {
        return true;
    }

    @Override
    protected void moveVehicle(ServerLevel level, net.minecraft.world.phys.Vec3 motion) {
        net.minecraft.world.phys.Vec3 horizontal = new net.minecraft.world.phys.Vec3(motion.x, 0.0, motion.z);
        // A squared length under 1e-8 means less than 1e-4 blocks of sideways travel, which is
        // left to the parent.
        if (horizontal.lengthSqr() < 1.0e-8) {
            super.moveVehicle(level, motion);
            return;
        }

        // When the horizontal step is blocked, try lifting or lowering the hull by up to one block,
        // then try shaving a driveable lip, before falling back to normal movement.
        net.minecraft.world.phys.AABB box = getBoundingBox();
        // A free step needs none of the special handling below.
        if (level.noCollision(this, box.move(horizontal))) {
            super.moveVehicle(level, motion);
            return;
        }

        // Lifting is tried before dropping, so when both fit the hull climbs.
        double upLift = clearAxis(level, box, horizontal, true);
        if (upLift > 0.0) {
            // The vertical move comes first so the horizontal move starts from the cleared height;
            // the stored motion then keeps only the horizontal part.
            move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(0.0, upLift, 0.0));
            move(net.minecraft.world.entity.MoverType.SELF, horizontal);
            setDeltaMovement(horizontal);
            return;
        }

        double downDrop = clearAxis(level, box, horizontal, false);
        if (downDrop > 0.0) {
            move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(0.0, -downDrop, 0.0));
            move(net.minecraft.world.entity.MoverType.SELF, horizontal);
            setDeltaMovement(horizontal);
            return;
        }

        // Both branches end in the parent move; cutting only clears blocks before that move is
        // tried.
        if (shaveSubBlockLip(level, horizontal)) {
            super.moveVehicle(level, motion);
            return;
        }

        super.moveVehicle(level, motion);
    }

    /** Finds the shortest vertical offset between 0.125 and one block that clears this footprint. */
    private double clearAxis(ServerLevel level, net.minecraft.world.phys.AABB box,
            net.minecraft.world.phys.Vec3 horizontal, boolean up) {
        double direction = up ? 1.0 : -1.0;
        for (double height = 0.125; height <= 1.000001; height += 0.125) {
            double dy = direction * height;
            if (level.noCollision(this, box.move(0.0, dy, 0.0))
                    && level.noCollision(this, box.move(horizontal.x, dy, horizontal.z))) {
                return height;
            }
        }
        return 0.0;
    }

    /** Shaves a driveable sub-block lip ahead of the tracks; returns whether anything was cut. */
    private boolean shaveSubBlockLip(ServerLevel level, net.minecraft.world.phys.Vec3 horizontal) {
        // Checks the footprint where the step would put the machine, not where it is now.
        net.minecraft.world.phys.AABB forward = getBoundingBox().move(horizontal);
        int minX = net.minecraft.util.Mth.floor(forward.minX);
        int maxX = net.minecraft.util.Mth.floor(forward.maxX);
        int minZ = net.minecraft.util.Mth.floor(forward.minZ);
        int maxZ = net.minecraft.util.Mth.floor(forward.maxZ);
        // The infinities make the first sample set both bounds.
        double lowestSurface = Double.POSITIVE_INFINITY;
        double highestSurface = Double.NEGATIVE_INFINITY;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Each block column under the moved box is sampled at its centre, with getY() +
                // 2.5 passed as the last argument.
                double surface = com.brileria.groundworksbulldozer.vehicle.BulldozerTrackController.sampleGroundHeight(
                        level, new net.minecraft.world.phys.Vec3(x + 0.5, getY(), z + 0.5),
                        getY() + 2.5);
                lowestSurface = Math.min(lowestSurface, surface);
                highestSurface = Math.max(highestSurface, surface);
            }
        }
        // Whether the gap between the lowest and highest surface may be cut is left to
        // TrackLipClearance; when it says no, nothing is touched.
        if (!TrackLipClearance.isDriveableCut(lowestSurface, highestSurface)) return false;

        com.brileria.groundworksbulldozer.integration.groundworks.GroundworksBulldozerAdapter adapter =
                com.brileria.groundworksbulldozer.integration.groundworks.GroundworksBulldozerAdapter.of(level);
        // Cut down to just above the lowest surface under the footprint.
        double targetHeight = lowestSurface + 0.02;
        boolean removed = false;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Only block layers from the lowest to the highest surface are visited. Example:
                // surfaces at 64.3 and 65.6 visit y 64 and 65 and cut down to 64.32.
                for (int y = net.minecraft.util.Mth.floor(lowestSurface); y <= net.minecraft.util.Mth.floor(highestSurface); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Cells that cannot be dug, or that hold null or EMPTY material, are passed
                    // over.
                    if (!adapter.isDiggable(pos)) continue;
                    com.brileria.groundworks.api.material.GranularMaterial sourceMaterial = adapter.getMaterial(pos);
                    if (sourceMaterial == null
                            || sourceMaterial == com.brileria.groundworks.api.material.GranularMaterial.EMPTY) {
                        continue;
                    }
                    com.brileria.groundworks.api.excavation.ExcavationResult cut =
                            adapter.excavateMicrovoxelsAbove(pos, targetHeight, 512, sourceMaterial);
                    // A failed cut does not count as removal, so it alone cannot make this method
                    // return true.
                    if (!cut.success()) continue;
                    removed = true;
                    // Whatever the tracks do not take comes back as the remainder.
                    int remainder = absorbTrackCuttings(cut.material(), cut.unitsRemoved());
                    if (remainder > 0) {
                        // Cuttings the tracks can't take are spread behind the machine; any rest stays in the cell.
                        int spread = spreadBehind(adapter, cut.material(), remainder);
                        // Only what spreadBehind could not place goes back into the source cell,
                        // so no cut units are dropped.
                        if (remainder - spread > 0) {
                            adapter.depositInCell(pos, cut.material(), remainder - spread);
                        }
                    }
                }
            }
        }
        return removed;
    }

    /** World point 2.5 blocks behind the machine's centre. */
    private net.minecraft.world.phys.Vec3 backOfMachine() {
        double yawRad = Math.toRadians(getYRot());
        net.minecraft.world.phys.Vec3 forward = new net.minecraft.world.phys.Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        return position().add(forward.scale(-2.5));
    }

    /** Spreads cuttings on a spoil pad behind the machine; returns the units placed. */
    private int spreadBehind(com.brileria.groundworksbulldozer.integration.groundworks.GroundworksBulldozerAdapter adapter,
                             com.brileria.groundworks.api.material.GranularMaterial material, int remainingUnits) {
        double yawRad = Math.toRadians(getYRot());
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
        net.minecraft.world.phys.Vec3 backward = new net.minecraft.world.phys.Vec3(Math.sin(yawRad), 0.0, -Math.cos(yawRad));
        return com.brileria.groundworksbulldozer.blade.SpoilPad.spread(
                adapter, backOfMachine(), right, backward, material, remainingUnits);
    }

    @Override
    protected net.minecraft.world.phys.Vec3 getPassengerAttachmentPoint(net.minecraft.world.entity.Entity passenger,
                                                                        net.minecraft.world.entity.EntityDimensions dimensions, float scale) {
        double yawRad = Math.toRadians(getYRot());
        net.minecraft.world.phys.Vec3 forward = new net.minecraft.world.phys.Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0);
        return forward.scale(-0.5).add(up.scale(2.35));
    }

    @Override
    public net.minecraft.world.phys.Vec3 getDismountLocationForPassenger(net.minecraft.world.entity.LivingEntity passenger) {
        double yawRad = Math.toRadians(getYRot());
        net.minecraft.world.phys.Vec3 left = new net.minecraft.world.phys.Vec3(-Math.cos(yawRad), 0.0, -Math.sin(yawRad));
        return position().add(left.scale(3.4)).add(0.0, 0.3, 0.0);
    }

    @Override
    protected net.minecraft.world.item.Item getDropItem() {
        return GroundworksBulldozerMod.HEAVY_BULLDOZER_ITEM;
    }

    @Override public String getVehicleName() { return "PETERWOLF'S HEAVY BULLDOZER (D10)"; }
    @Override public net.minecraft.network.chat.Component getVehicleTitle() { return net.minecraft.network.chat.Component.translatable("hud.pw_groundworks_bulldozer.title_heavy"); }

    @Override
    public net.minecraft.sounds.SoundEvent getEngineLoopSound() {
        return GroundworksBulldozerMod.HEAVY_ENGINE_LOOP;
    }

    @Override
    public net.minecraft.sounds.SoundEvent getEngineLoadSound() {
        return GroundworksBulldozerMod.HEAVY_ENGINE_LOAD;
    }

    @Override
    protected java.util.List<net.minecraft.world.phys.Vec3> getExhaustWorldPositions() {
        double yawRad = Math.toRadians(getYRot());
        net.minecraft.world.phys.Vec3 forward = new net.minecraft.world.phys.Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0);
        net.minecraft.world.phys.Vec3 center = position().add(forward.scale(1.11)).add(up.scale(4.12));
        return java.util.List.of(
                center.subtract(right.scale(0.39)), // left pipe
                center.add(right.scale(0.39))       // right pipe
        );
    }

    @Override
    public float getEnginePitchMultiplier() {
        return 0.85f; // deep bass engine growl
    }

    @Override
    protected void tickRipper(ServerLevel serverLevel, boolean hasDriver, BulldozerTrackController.TrackState trackState) {
        float lift = getRipperLift();
        if (lift < 0.35f) return; // ripper not deployed enough to reach ground

        double speed = trackState.forwardDelta().length();
        if (speed < 0.005) return; // must be moving to rip

        double yawRad = Math.toRadians(getYRot());
        net.minecraft.world.phys.Vec3 forward = new net.minecraft.world.phys.Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0);

        // Ripper claw world position: behind the machine, lower the further the ripper is deployed.
        double ripElevation = 0.25 - (lift * 0.95);
        // The claw sits 3.8 blocks behind the centre along the negated forward vector.
        net.minecraft.world.phys.Vec3 clawPos = position().subtract(forward.scale(3.8)).add(up.scale(ripElevation));

        // Ripper excavates blocks at the claw tip, 2 deep (current + below)
        net.minecraft.core.BlockPos target = net.minecraft.core.BlockPos.containing(clawPos.x, clawPos.y, clawPos.z);
        net.minecraft.core.BlockPos below = target.below();

        // The claw cell is tried before the one below; air and blocks outside both groups fall
        // through to the next cell, and each break stops the loop.
        for (net.minecraft.core.BlockPos pos : java.util.List.of(target, below)) {
            net.minecraft.world.level.block.state.BlockState state = serverLevel.getBlockState(pos);
            if (state.isAir()) continue;

            // The base stone tag is checked along with a list of single blocks; a match here is
            // handled before the ice group.
            boolean isStone = state.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD) ||
                    state.is(net.minecraft.world.level.block.Blocks.STONE) ||
                    state.is(net.minecraft.world.level.block.Blocks.DEEPSLATE) ||
                    state.is(net.minecraft.world.level.block.Blocks.ANDESITE) ||
                    state.is(net.minecraft.world.level.block.Blocks.DIORITE) ||
                    state.is(net.minecraft.world.level.block.Blocks.GRANITE) ||
                    state.is(net.minecraft.world.level.block.Blocks.TUFF) ||
                    state.is(net.minecraft.world.level.block.Blocks.COBBLESTONE) ||
                    state.is(net.minecraft.world.level.block.Blocks.SANDSTONE) ||
                    state.is(net.minecraft.world.level.block.Blocks.RED_SANDSTONE) ||
                    state.is(net.minecraft.world.level.block.Blocks.TERRACOTTA) ||
                    state.is(net.minecraft.world.level.block.Blocks.BLACKSTONE) ||
                    state.is(net.minecraft.world.level.block.Blocks.BASALT);

            boolean isPermafrost = state.is(net.minecraft.tags.BlockTags.ICE) ||
                    state.is(net.minecraft.world.level.block.Blocks.PACKED_ICE) ||
                    state.is(net.minecraft.world.level.block.Blocks.BLUE_ICE) ||
                    state.is(net.minecraft.world.level.block.Blocks.ICE) ||
                    state.is(net.minecraft.world.level.block.Blocks.FROSTED_ICE) ||
                    state.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK) ||
                    state.is(net.minecraft.world.level.block.Blocks.POWDER_SNOW) ||
                    state.is(net.minecraft.world.level.block.Blocks.PACKED_MUD) ||
                    state.is(net.minecraft.world.level.block.Blocks.MUD);

            // The block becomes air first, then 512 units of gravel are deposited there with
            // overflow, and the cell is marked so the granular simulation picks it up.
            if (isStone) {
                // Hard rock breaks into gravel
                serverLevel.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                com.brileria.groundworks.api.GroundworksApi.depositWithOverflow(serverLevel, pos, com.brileria.groundworks.api.material.GranularMaterialRegistry.GRAVEL, 512);
                com.brileria.groundworks.api.GroundworksApi.markForSimulation(serverLevel, pos);

                // Rock-break particles
                serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                        clawPos.x, clawPos.y + 0.1, clawPos.z,
                        4, 0.2, 0.15, 0.2, 0.15);
                serverLevel.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK, state),
                        clawPos.x, clawPos.y + 0.1, clawPos.z,
                        5, 0.25, 0.2, 0.25, 0.1);
                
                // Sound plays on every third tick only, while particles come on every break.
                if (tickCount % 3 == 0) {
                    serverLevel.playSound(null, clawPos.x, clawPos.y, clawPos.z,
                            net.minecraft.sounds.SoundEvents.DEEPSLATE_BREAK,
                            net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.75f);
                }
                break;
            }

            // Same order as for stone, but this group yields dirt and a glass-break sound.
            if (isPermafrost) {
                // Ice, snow and mud break into dirt
                serverLevel.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                com.brileria.groundworks.api.GroundworksApi.depositWithOverflow(serverLevel, pos, com.brileria.groundworks.api.material.GranularMaterialRegistry.DIRT, 512);
                com.brileria.groundworks.api.GroundworksApi.markForSimulation(serverLevel, pos);

                serverLevel.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK, state),
                        clawPos.x, clawPos.y + 0.1, clawPos.z,
                        6, 0.3, 0.2, 0.3, 0.1);
                
                if (tickCount % 3 == 0) {
                    serverLevel.playSound(null, clawPos.x, clawPos.y, clawPos.z,
                            net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                            net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 0.8f);
                }
                break;
            }
        }
    }
}
