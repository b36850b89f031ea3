/*
 * Each server tick, clears leaves and drives tree, log and stump interactions for whatever a
 * bulldozer blade touches. tick builds one box swept between the previous and current blade
 * transforms, destroys nearby leaves in it, then finds the single closest log and sends it to
 * felling, fallen-log pushing or stump pushing. Those three paths add up a push strain stored on
 * the bulldozer entity, together with the pushed tree base, a pushing flag and the tick of the
 * last push. Strain resets when the target tree changes, when an action completes, or after more
 * than 10 ticks with no log in contact. Heavy bulldozers scale effort, leverage and rates, and
 * some thresholds.
 */
package com.brileria.groundworksbulldozer.tree;

import com.brileria.groundworks.api.tree.GroundworksTreeApi;
import com.brileria.groundworksbulldozer.blade.BladeTransform;
import com.brileria.groundworksbulldozer.entity.GroundworksBulldozerEntity;
import com.brileria.groundworksbulldozer.entity.HeavyBulldozerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only helper with a private constructor; all state it reads or changes lives on the
 * bulldozer entity.
 */
public final class BulldozerTreeController {

    /**
     * Cap on leaves destroyed per call; blocks past the cap in x, y, z scan order stay until a
     * later tick.
     */
    public static final int MAX_LEAVES_PER_TICK = 32;
    /**
     * Shared by leaf and log contact tests; it is slightly over one block, so a block centre
     * beside a blade point still counts.
     */
    public static final double CONTACT_PROXIMITY_RADIUS = 1.05D;

    private BulldozerTreeController() {
    }

    /**
     * Leaves are handled before logs, so leaves destroyed this tick are already gone when the log
     * search reads the world.
     */
    public static void tick(
            ServerLevel level,
            GroundworksBulldozerEntity bulldozer,
            BladeTransform prevTransform,
            BladeTransform currTransform,
            @Nullable Entity driver
    ) {
        // With a missing transform nothing happens at all, including the idle strain reset.
        if (prevTransform == null || currTransform == null) {
            return;
        }

        AABB bladeBox = computeSweptBladeBox(prevTransform, currTransform);

        smashLeaves(level, bulldozer, bladeBox, currTransform, driver);
        processTreeAndLogInteractions(level, bulldozer, bladeBox, prevTransform, currTransform, driver);
    }

    private static void smashLeaves(
            ServerLevel level,
            GroundworksBulldozerEntity bulldozer,
            AABB bladeBox,
            BladeTransform currTransform,
            @Nullable Entity driver
    ) {
        // Floor of the minimum and ceil of the maximum, with inclusive loops, can take in one
        // extra block row per axis; the proximity test filters those out.
        int minX = (int) Math.floor(bladeBox.minX);
        int minY = (int) Math.floor(bladeBox.minY);
        int minZ = (int) Math.floor(bladeBox.minZ);
        int maxX = (int) Math.ceil(bladeBox.maxX);
        int maxY = (int) Math.ceil(bladeBox.maxY);
        int maxZ = (int) Math.ceil(bladeBox.maxZ);

        // Drops and attribution go to the driver when present, otherwise to the bulldozer itself.
        Entity breaker = driver != null ? driver : bulldozer;
        int destroyed = 0;
        BlockPos lastLeaf = null;

        // The cap is checked in every loop so the scan stops as soon as it is reached, not just at
        // the end of a row.
        for (int x = minX; x <= maxX && destroyed < MAX_LEAVES_PER_TICK; x++) {
            for (int y = minY; y <= maxY && destroyed < MAX_LEAVES_PER_TICK; y++) {
                for (int z = minZ; z <= maxZ && destroyed < MAX_LEAVES_PER_TICK; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);

                    if (!state.is(BlockTags.LEAVES)) {
                        continue;
                    }

                    // Being inside the swept box is not enough; the leaf centre must also be near
                    // a point of the current blade.
                    if (isPointNearBlade(Vec3.atCenterOf(pos), currTransform, CONTACT_PROXIMITY_RADIUS)) {
                        level.destroyBlock(pos, true, breaker);
                        destroyed++;
                        lastLeaf = pos;
                    }
                }
            }
        }

        // One sound for the whole batch, played at the last leaf broken, with pitch randomised
        // between 0.9 and 1.1.
        if (destroyed > 0 && lastLeaf != null) {
            level.playSound(
                    null,
                    lastLeaf,
                    SoundEvents.AZALEA_LEAVES_BREAK,
                    SoundSource.BLOCKS,
                    1.2F,
                    0.9F + (float) (Math.random() * 0.2F)
            );
        }
    }

    private static void processTreeAndLogInteractions(
            ServerLevel level,
            GroundworksBulldozerEntity bulldozer,
            AABB bladeBox,
            BladeTransform prevTransform,
            BladeTransform currTransform,
            @Nullable Entity driver
    ) {
        BlockPos contactLogPos = findContactLog(level, bladeBox, currTransform);
        // The last push tick is set only when a push clears its effort threshold, so the 10-tick
        // grace counts from the last effective push, not the last contact.
        if (contactLogPos == null) {
            // Reset the push state once the blade has been away from any log for a while
            if (bulldozer.tickCount - bulldozer.getLastTreePushTick() > 10) {
                bulldozer.setTreePushStrain(0.0F);
                bulldozer.setPushedTreeBase(null);
                bulldozer.setPushingTree(false);
            }
            return;
        }

        // Order matters: a standing tree takes priority, then a fallen log, and any other log is
        // treated as a stump.
        GroundworksTreeApi.GroundworksTreeInfo standingTree = GroundworksTreeApi.detectTree(level, contactLogPos);
        if (standingTree != null) {
            processStandingTreeFelling(level, bulldozer, contactLogPos, standingTree, prevTransform, currTransform, driver);
            return;
        }

        if (GroundworksTreeApi.isFallenLog(level, contactLogPos)) {
            processFallenLogPushing(level, bulldozer, contactLogPos, prevTransform, currTransform, driver);
            return;
        }

        processStumpPushing(level, bulldozer, contactLogPos, prevTransform, currTransform, driver);
    }

    private static void processStandingTreeFelling(
            ServerLevel level,
            GroundworksBulldozerEntity bulldozer,
            BlockPos contactLogPos,
            GroundworksTreeApi.GroundworksTreeInfo tree,
            BladeTransform prevTransform,
            BladeTransform currTransform,
            @Nullable Entity driver
    ) {
        BlockPos treeBase = tree.base();
        // Touching a different tree discards strain built on the previous one; the fallen-log and
        // stump paths never compare positions.
        if (bulldozer.getPushedTreeBase() == null || !bulldozer.getPushedTreeBase().equals(treeBase)) {
            bulldozer.setPushedTreeBase(treeBase);
            bulldozer.setTreePushStrain(0.0F);
        }

        float effort = calculatePushEffort(bulldozer, prevTransform, currTransform);
        // Weak pushes keep the existing strain but do not refresh the last push tick, so the idle
        // reset can still clear it.
        if (effort < 0.04F) {
            return;
        }

        // Contact higher up the trunk gives more leverage
        double contactY = contactLogPos.getY() + 0.5D;
        double treeBaseY = treeBase.getY();
        // Height is measured from the base to the contact block centre, floored at 0.5; contact
        // three blocks up gives 3.5 / 1.5 ≈ 2.33, while contact at the base gives 0.33, raised to
        // the 0.4 minimum.
        double height = Math.max(0.5D, contactY - treeBaseY);
        float leverage = Math.max(0.4F, (float) (height / 1.5D));

        if (bulldozer instanceof HeavyBulldozerEntity) {
            leverage *= 1.5F;
        }

        // For example, a normal bulldozer at its effort cap of 4 with leverage 2.33 adds about 9.3
        // strain per tick.
        float deltaStrain = effort * leverage;
        float currentStrain = bulldozer.getTreePushStrain() + deltaStrain;
        bulldozer.setTreePushStrain(currentStrain);
        bulldozer.setPushingTree(true);
        bulldozer.setLastTreePushTick(bulldozer.tickCount);

        // Sound and particles only every third tick, keeping feedback sparse while strain builds
        // every tick.
        if (bulldozer.tickCount % 3 == 0) {
            level.playSound(null, contactLogPos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 1.2F, 0.8F + (float) (Math.random() * 0.15F));
            spawnWoodParticles(level, contactLogPos);
        }

        // The break threshold comes from the tree API based on tree height, so taller trees need
        // more accumulated strain.
        float requiredThreshold = GroundworksTreeApi.calculateBreakThreshold(tree.height());
        if (currentStrain >= requiredThreshold) {
            // The tree falls along whichever compass axis the blade's forward vector is closest
            // to.
            Direction fallDirection = getNearestHorizontal(currTransform.forward().x, currTransform.forward().z);
            // Only a server player driver is passed on; a non-player driver or no driver gives
            // null.
            ServerPlayer player = driver instanceof ServerPlayer sp ? sp : null;
            
            GroundworksTreeApi.fellTree(level, player, tree, fallDirection);
            
            level.playSound(null, contactLogPos, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.8F, 0.85F);
            // After felling, all push state is cleared so the next contact starts fresh.
            bulldozer.setTreePushStrain(0.0F);
            bulldozer.setPushedTreeBase(null);
            bulldozer.setPushingTree(false);
        }
    }

    private static void processFallenLogPushing(
            ServerLevel level,
            GroundworksBulldozerEntity bulldozer,
            BlockPos contactLogPos,
            BladeTransform prevTransform,
            BladeTransform currTransform,
            @Nullable Entity driver
    ) {
        float effort = calculatePushEffort(bulldozer, prevTransform, currTransform);
        if (effort < 0.03F) {
            return;
        }

        // Example: a normal bulldozer with effort 0.5 adds 0.3, already past its 0.2 threshold, so
        // a moving blade pushes a log almost every tick.
        float rate = (bulldozer instanceof HeavyBulldozerEntity) ? 1.2F : 0.6F;
        float strain = bulldozer.getTreePushStrain() + effort * rate;
        bulldozer.setTreePushStrain(strain);
        bulldozer.setPushingTree(true);
        bulldozer.setLastTreePushTick(bulldozer.tickCount);

        if (bulldozer.tickCount % 4 == 0) {
            level.playSound(null, contactLogPos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.9F, 0.8F + (float) (Math.random() * 0.15F));
            spawnWoodParticles(level, contactLogPos);
        }

        float threshold = (bulldozer instanceof HeavyBulldozerEntity) ? 0.08F : 0.2F;
        if (strain >= threshold) {
            Direction pushDir = getNearestHorizontal(currTransform.forward().x, currTransform.forward().z);
            GroundworksTreeApi.pushFallenLog(level, contactLogPos, pushDir, bulldozer);
            // Only strain resets here; the pushing flag and tree base stay until the idle reset or
            // another path clears them.
            bulldozer.setTreePushStrain(0.0F);
        }
    }

    private static void processStumpPushing(
            ServerLevel level,
            GroundworksBulldozerEntity bulldozer,
            BlockPos stumpPos,
            BladeTransform prevTransform,
            BladeTransform currTransform,
            @Nullable Entity driver
    ) {
        float effort = calculatePushEffort(bulldozer, prevTransform, currTransform);
        if (effort < 0.05F) {
            return;
        }

        // At its effort cap of 4, a normal bulldozer adds 1.6 per tick and needs four ticks to
        // reach 6.0; a heavy one at its cap of 12 adds 12 and breaks a stump in one tick.
        float rate = (bulldozer instanceof HeavyBulldozerEntity) ? 1.0F : 0.4F;
        float strain = bulldozer.getTreePushStrain() + (effort * rate);
        bulldozer.setTreePushStrain(strain);
        bulldozer.setPushingTree(true);
        bulldozer.setLastTreePushTick(bulldozer.tickCount);

        float req = (bulldozer instanceof HeavyBulldozerEntity) ? 3.5F : 6.0F;
        if (strain >= req) {
            Entity breaker = driver != null ? driver : bulldozer;
            level.destroyBlock(stumpPos, true, breaker);
            bulldozer.setTreePushStrain(0.0F);
            bulldozer.setPushedTreeBase(null);
            bulldozer.setPushingTree(false);
        }
    }

    /**
     * Sums positive throttle times 1.2, average track speed times 5, and forward travel of the
     * cutting edge times 10 when above 0.01. Example: throttle 1, track speed 0.2 and forward
     * travel 0.15 give 1.2 + 1.0 + 1.5 = 3.7, or 11.1 for a heavy bulldozer. Negative throttle
     * contributes nothing, but track speed is added unclamped.
     */
    public static float calculatePushEffort(
            GroundworksBulldozerEntity bulldozer,
            BladeTransform prevTransform,
            BladeTransform currTransform
    ) {
        float effort = 0.0F;
        effort += Math.max(0.0F, bulldozer.getInputThrottle()) * 1.2F;
        effort += bulldozer.getAverageTrackSpeed() * 5.0F;

        Vec3 motion = currTransform.cuttingEdgeCenter().subtract(prevTransform.cuttingEdgeCenter());
        double forwardDist = motion.dot(currTransform.forward());
        if (forwardDist > 0.01D) {
            effort += (float) (forwardDist * 10.0D);
        }

        if (bulldozer instanceof HeavyBulldozerEntity) {
            effort *= 3.0F;
        }

        // Heavy bulldozers are tripled first and then capped at 12, normal ones at 4.
        return Math.min(effort, (bulldozer instanceof HeavyBulldozerEntity) ? 12.0F : 4.0F);
    }

    /**
     * Equal components resolve to east or west, and a zero vector gives EAST.
     */
    public static Direction getNearestHorizontal(double dx, double dz) {
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0.0D ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0.0D ? Direction.SOUTH : Direction.NORTH;
    }

    @Nullable
    private static BlockPos findContactLog(ServerLevel level, AABB bladeBox, BladeTransform currTransform) {
        int minX = (int) Math.floor(bladeBox.minX);
        int minY = (int) Math.floor(bladeBox.minY);
        int minZ = (int) Math.floor(bladeBox.minZ);
        int maxX = (int) Math.ceil(bladeBox.maxX);
        int maxY = (int) Math.ceil(bladeBox.maxY);
        int maxZ = (int) Math.ceil(bladeBox.maxZ);

        // Scans the whole swept box without a cap and keeps the log centre closest to the cutting
        // edge centre; the strict comparison keeps the first found on ties.
        BlockPos closest = null;
        double closestDistSq = Double.MAX_VALUE;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.is(BlockTags.LOGS)) {
                        Vec3 center = Vec3.atCenterOf(pos);
                        if (isPointNearBlade(center, currTransform, CONTACT_PROXIMITY_RADIUS)) {
                            double dSq = center.distanceToSqr(currTransform.cuttingEdgeCenter());
                            if (dSq < closestDistSq) {
                                closestDistSq = dSq;
                                closest = pos;
                            }
                        }
                    }
                }
            }
        }

        return closest;
    }

    /**
     * Cheaper point checks come first (cutting edge centre, blade centre, each edge point), before
     * the blade's bounding box grown by 0.4 × radius, which is 0.42 for the contact radius.
     */
    private static boolean isPointNearBlade(Vec3 point, BladeTransform transform, double radius) {
        double rSq = radius * radius;
        if (point.distanceToSqr(transform.cuttingEdgeCenter()) <= rSq) {
            return true;
        }
        if (point.distanceToSqr(transform.center()) <= rSq) {
            return true;
        }
        for (Vec3 edgePt : transform.cuttingEdgePoints()) {
            if (point.distanceToSqr(edgePt) <= rSq) {
                return true;
            }
        }
        return transform.boundingBox().inflate(radius * 0.4D).contains(point);
    }

    // Box covering the blade's previous and current positions plus a short reach ahead of the cutting edge
    private static AABB computeSweptBladeBox(BladeTransform prev, BladeTransform curr) {
        List<Vec3> points = new ArrayList<>();
        points.add(prev.center());
        points.add(prev.cuttingEdgeCenter());
        points.addAll(prev.cuttingEdgePoints());
        points.add(curr.center());
        points.add(curr.cuttingEdgeCenter());
        points.addAll(curr.cuttingEdgePoints());
        // This extra point reaches 0.8 along the current forward direction, so logs just ahead of
        // the edge fall inside the search.
        points.add(curr.cuttingEdgeCenter().add(curr.forward().scale(0.8D)));

        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        // Negative MAX_VALUE is used because Double.MIN_VALUE is the smallest positive value, not
        // the most negative.
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (Vec3 pt : points) {
            minX = Math.min(minX, pt.x);
            minY = Math.min(minY, pt.y);
            minZ = Math.min(minZ, pt.z);
            maxX = Math.max(maxX, pt.x);
            maxY = Math.max(maxY, pt.y);
            maxZ = Math.max(maxZ, pt.z);
        }

        // The extra 0.4 margin on every side lets the block scans reach blocks the blade points
        // only graze.
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.4D);
    }

    private static void spawnWoodParticles(ServerLevel level, BlockPos pos) {
        // The state is read at the position so the particles show that block's texture; 8
        // particles spread 0.2 around the block centre at speed 0.05.
        BlockState state = level.getBlockState(pos);
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5D,
                pos.getY() + 0.5D,
                pos.getZ() + 0.5D,
                8,
                0.2D,
                0.2D,
                0.2D,
                0.05D
        );
    }
}
