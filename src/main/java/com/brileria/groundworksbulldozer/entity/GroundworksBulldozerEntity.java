/*
 * The standard crawler bulldozer and the base of HeavyBulldozerEntity. Each server tick it takes
 * its input from, in order, the fleet master's frame (slave), the auto-grade driver, or the rider's
 * keys and gamepad; a master records its frame for its slaves. The track controller turns the input
 * into travel and turn, moveVehicle applies it (climbing lips through TrackLipClearance), and the
 * hull pitches and rolls to the ground. A lowered blade cuts granular terrain along its cutting
 * edge, held to the grade datum and ramped in by GradePass and DownhillBite, and carries the cut
 * in a MaterialComposition up to capacity; a raised blade, or backing away, leaves the load as spoil in front of it.
 * Trees, the ripper and the work lights are handed the tick as well. The blade, track, tilt, load
 * and engine values are kept in synced data for the renderers and saved with the world.
 */
package com.brileria.groundworksbulldozer.entity;

import com.brileria.groundworks.api.excavation.ExcavationResult;
import com.brileria.groundworks.api.material.GranularMaterial;
import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.automation.AutoDrive;
import com.brileria.groundworksbulldozer.automation.AutoGradePlan;
import com.brileria.groundworksbulldozer.blade.BladeTransform;
import com.brileria.groundworksbulldozer.blade.MaterialComposition;
import com.brileria.groundworksbulldozer.blade.SpoilPad;
import com.brileria.groundworksbulldozer.fleet.BulldozerControlFrame;
import com.brileria.groundworksbulldozer.fleet.BulldozerFleetManager;
import com.brileria.groundworksbulldozer.fleet.FleetMode;
import com.brileria.groundworksbulldozer.fleet.FleetRole;
import com.brileria.groundworksbulldozer.integration.groundworks.GroundworksBulldozerAdapter;
import com.brileria.groundworksbulldozer.tree.BulldozerTreeController;
import com.brileria.groundworksbulldozer.vehicle.BulldozerTrackController;
import com.brileria.groundworksbulldozer.vehicle.DownhillBite;
import com.brileria.groundworksbulldozer.vehicle.GradeDatum;
import com.brileria.groundworksbulldozer.vehicle.GradePass;
import com.brileria.groundworksbulldozer.vehicle.TrackLipClearance;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Runs one machine per server tick in a fixed order: choose the input source, apply blade lift and
 * tilt, publish the frame when this machine leads a fleet, advance the tracks, move, level the
 * hull, then pass the new blade pose to the tree controller, the blade cutter, the ripper, the
 * lights and the engine effects. Each stage reads what the stage before it wrote, so workBlade
 * sees the post-move position and tilt, and engineEffects sees the inputThrottle stored before the
 * move. A cutting pass is held in gradeDatum, dropOriginY and travelSinceDrop, which carry across
 * ticks while the blade stays low and are reset to NaN when it is lifted, full or reversing.
 * serverTick is private, so subclasses change size, sound, lights and ripper only through the
 * overridable hooks.
 */
public class GroundworksBulldozerEntity extends Entity {

    /**
     * Upper bound for the summed load, returned by getMaxBladeCapacity; single cuts and spreads
     * move at most 512 units, so a full blade holds sixteen such cells.
     */
    public static final int BLADE_CAPACITY = 8192;
    public static final double BLADE_WIDTH = 3.2;
    public static final double BLADE_HEIGHT_DIM = 1.1;
    public static final double ARM_LENGTH = 2.6;
    public static final int NUM_EDGE_SAMPLES = 9;
    /** Blade height above which the load is spread as spoil. */
    public static final float SPREAD_HEIGHT = 0.3F;

    /**
     * Every accessor gets a zero or false default in defineSynchedData; the server sets the values
     * and clients only read them. FLEET_ROLE and FLEET_MODE hold enum ordinals that byId decodes.
     */
    private static final EntityDataAccessor<Float> BLADE_HEIGHT = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BLADE_ANGLE = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BLADE_YAW = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TRACK_LEFT = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TRACK_RIGHT = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PITCH = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RIPPER_LIFT = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> CARRIED_DIRT = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARRIED_SAND = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARRIED_GRAVEL = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARRIED_COBBLESTONE = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ENGINE_RUNNING = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> PUSHING = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> FLEET_ROLE = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FLEET_MODE = SynchedEntityData.defineId(GroundworksBulldozerEntity.class, EntityDataSerializers.INT);

    /** Light blocks currently placed by the work lights. */
    protected final Set<BlockPos> workLights = new HashSet<>();
    /**
     * Built in the constructor through the overridable createTrackController, so one instance
     * lasts for the whole life of the entity.
     */
    private final BulldozerTrackController trackController;
    /**
     * The fleet fields are only stored here through their accessors; of them, only fleetDelayTicks
     * and a non-null masterUuid are saved, so the buffering, slave count and link tick start at
     * their defaults again after a reload.
     */
    private UUID masterUuid;
    private int fleetDelayTicks;
    private int fleetBufferingTicks;
    private int fleetSlaveCount;
    private long slaveLinkMasterTick = -1;
    /**
     * The tree fields are read and written only through accessors; setPushingTree also copies
     * pushingTree into the synced PUSHING flag that engineEffects and the master frame read.
     */
    private float treePushStrain;
    private BlockPos pushedTreeBase;
    private boolean pushingTree;
    private int lastTreePushTick;
    /**
     * Per-tick counters, zeroed at the start of workBlade; anything added later in the same tick,
     * such as through absorbTrackCuttings, counts toward that tick's figure.
     */
    private int lastExcavatedUnits;
    private int lastDepositedUnits;
    /**
     * Throttle chosen this tick; a negative value makes workBlade spread rather than cut, and any
     * magnitude above 0.1 makes engineEffects use the load sound and thicker smoke.
     */
    private float inputThrottle;
    /**
     * These keep their last values until setGamepadInput is called again, and are read only when a
     * rider drives without a fleet frame or auto-grade.
     */
    private float gamepadThrottle, gamepadSteer, gamepadBladeLift, gamepadBladeTilt;
    /**
     * Non-null means auto-grade is active; it then supplies the input and also keeps the engine
     * running with nobody aboard.
     */
    private AutoDrive autoDrive;
    /**
     * Blade pose from the previous tick, handed with the new pose to the tree controller; it is
     * null on the first tick after creation or loading.
     */
    private BladeTransform previousBlade;
    /** Grade datum held while the blade cuts; NaN when none. */
    private double gradeDatum = Double.NaN;
    /**
     * Distance moved since the current cut pass began, used only for the gentle-ramp progress.
     */
    private double travelSinceDrop;
    /**
     * Hull Y at the first cutting tick of a pass; NaN means no pass is under way.
     */
    private double dropOriginY = Double.NaN;

    /**
     * createTrackController is called from this constructor, so an override runs before the
     * subclass's own field initialisers and can only depend on constants and its arguments.
     */
    public GroundworksBulldozerEntity(EntityType<? extends GroundworksBulldozerEntity> type, Level level) {
        super(type, level);
        this.trackController = createTrackController();
    }

    /**
     * Fleet role and mode default to ordinal 0, which byId turns into the enum's first value.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLADE_HEIGHT, 0.0F).define(BLADE_ANGLE, 0.0F).define(BLADE_YAW, 0.0F)
                .define(TRACK_LEFT, 0.0F).define(TRACK_RIGHT, 0.0F).define(PITCH, 0.0F).define(ROLL, 0.0F)
                .define(RIPPER_LIFT, 0.0F).define(CARRIED_DIRT, 0).define(CARRIED_SAND, 0).define(CARRIED_GRAVEL, 0)
                .define(CARRIED_COBBLESTONE, 0).define(ENGINE_RUNNING, false).define(PUSHING, false)
                .define(FLEET_ROLE, 0).define(FLEET_MODE, 0);
    }

    // ----------------------------------------------------------------------
    // Hooks the heavy bulldozer overrides
    // ----------------------------------------------------------------------

    protected BulldozerTrackController createTrackController() {
        // Passes ARM_LENGTH as the first argument, the same arm length the blade geometry uses;
        // the heavy variant overrides this to supply its own tuning.
        return new BulldozerTrackController(ARM_LENGTH, 4.0, 0.25, 0.1, 0.12, 0.8f, 0.9);
    }

    public int getMaxBladeCapacity() { return BLADE_CAPACITY; }
    public double getBladeWidth() { return BLADE_WIDTH; }
    public double getBladeHeightDimension() { return BLADE_HEIGHT_DIM; }
    public double getArmLength() { return ARM_LENGTH; }
    public int getNumEdgeSamples() { return NUM_EDGE_SAMPLES; }
    /**
     * These bound setBladeHeight; the minimum also decides when the ripper lowers and feeds
     * DownhillBite.
     */
    public float getMinBladeHeight() { return -0.6F; }
    public float getMaxBladeHeight() { return 1.2F; }

    @Override
    public float maxUpStep() {
        // move() may step the hull up to one block on a horizontal collision; moveVehicle tries
        // its own lip lift before that.
        return 1.0F;
    }

    protected boolean usesGentleRamp() {
        // When true, workBlade keeps the cutting edge no lower than the GradePass ramp, so a fresh
        // cut eases in instead of dropping straight to depth.
        return false;
    }

    protected Item getDropItem() {
        // Given back as a single item when the machine is hit.
        return GroundworksBulldozerMod.BULLDOZER_ITEM;
    }

    public String getVehicleName() {
        return "Bulldozer";
    }

    public Component getVehicleTitle() {
        return Component.translatable("hud.pw_groundworks_bulldozer.title");
    }

    public SoundEvent getEngineLoopSound() {
        // engineEffects plays the load sound instead of this loop when the throttle is above 0.1
        // or a tree is being pushed.
        return GroundworksBulldozerMod.HEAVY_ENGINE_LOOP;
    }

    public SoundEvent getEngineLoadSound() {
        return GroundworksBulldozerMod.HEAVY_ENGINE_LOAD;
    }

    public float getEnginePitchMultiplier() {
        // Passed straight as the pitch argument to playSound.
        return 1.0F;
    }

    protected List<Vec3> getExhaustWorldPositions() {
        // One exhaust point 0.8 ahead along the same forward vector followGround uses, 2.6 up; at
        // yaw 0 that is the offset (0, 2.6, 0.8).
        double yaw = Math.toRadians(getYRot());
        return List.of(position().add(-Math.sin(yaw) * 0.8, 2.6, Math.cos(yaw) * 0.8));
    }

    public boolean hasWorkLights() {
        // When false, serverTick never calls updateWorkLights.
        return false;
    }

    protected void updateWorkLights() {
    }

    /**
     * Called every server tick after workBlade, with whether a rider is aboard and the track state
     * from that tick.
     */
    protected void tickRipper(ServerLevel serverLevel, boolean hasDriver, BulldozerTrackController.TrackState trackState) {
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        double yaw = Math.toRadians(getYRot());
        // Seats the rider 0.4 behind the centre, against the forward vector, and 1.6 up; at yaw 0
        // the offset is (0, 1.6, -0.4).
        return new Vec3(Math.sin(yaw) * 0.4, 1.6, -Math.cos(yaw) * 0.4);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        double yaw = Math.toRadians(getYRot());
        double side = getBbWidthHalf() + 0.6;
        // Puts the rider beside the hull, 0.6 beyond half the box width, on the side given by (cos
        // yaw, sin yaw); at yaw 0 that is straight along +X.
        return position().add(Math.cos(yaw) * side, 0.0, Math.sin(yaw) * side);
    }

    private double getBbWidthHalf() {
        return getDimensions().width() / 2.0;
    }

    // ----------------------------------------------------------------------
    // Riding and removal
    // ----------------------------------------------------------------------

    @Override
    public LivingEntity getControllingPassenger() {
        // Only a living first passenger counts, so any other rider gives no input and does not
        // start the engine.
        return getFirstPassenger() instanceof LivingEntity living ? living : null;
    }

    @Override
    public boolean isPickable() {
        // Lets players target the machine, which reaches interact and hurtServer.
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // A machine that already has a rider is left alone, so a second player cannot board.
        if (isVehicle()) return InteractionResult.PASS;
        player.startRiding(this);
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float amount) {
        // Any hit of any amount removes the machine. The light blocks are cleared first, while the
        // entity is still in the level, so none are left in the world; the passengers are then
        // ejected before the item drops and the entity is discarded.
        clearWorkLights();
        ejectPassengers();
        spawnAtLocation(level, new ItemStack(getDropItem()));
        discard();
        return true;
    }

    /** Stick input from the client's gamepad; any non-zero value takes over from the keys. */
    public void setGamepadInput(float throttle, float steer, float bladeLift, float bladeTilt) {
        // The four values are kept as given, without clamping.
        this.gamepadThrottle = throttle;
        this.gamepadSteer = steer;
        this.gamepadBladeLift = bladeLift;
        this.gamepadBladeTilt = bladeTilt;
    }

    // ----------------------------------------------------------------------
    // Tick
    // ----------------------------------------------------------------------

    @Override
    public void tick() {
        // Only the server runs the machine logic; clients see its results through the synced data.
        super.tick();
        if (level() instanceof ServerLevel serverLevel) {
            serverTick(serverLevel);
        }
    }

    private void serverTick(ServerLevel level) {
        // Read once and used throughout the tick for input, the tree controller and the ripper.
        LivingEntity driver = getControllingPassenger();
        // Input stays zero when nothing drives the machine, and also for a slave whose frame is
        // not available.
        float throttle = 0.0F, steer = 0.0F, bladeLift = 0.0F, bladeTilt = 0.0F;
        // A rider or an active auto-grade runs the engine; a slave with a frame replaces this with
        // the master's engine state.
        boolean engine = driver != null || autoDrive != null;
        // Input sources are mutually exclusive in this order: slave frame, then auto-grade, then
        // rider, so a slave ignores both its own rider and any auto-grade.
        if (getFleetRole() == FleetRole.SLAVE) {
            BulldozerControlFrame frame = BulldozerFleetManager.getFrameForSlave(this);
            if (frame != null) {
                throttle = frame.throttle();
                steer = frame.steer();
                bladeTilt = frame.bladeTilt();
                // A slave copies the master's blade height and yaw instead of taking a lift rate;
                // the height still passes through this machine's own clamp.
                setBladeHeight(frame.bladeHeight());
                setBladeYaw(frame.bladeYaw());
                engine = frame.engineRunning();
            }
        } else if (autoDrive != null) {
            // The driver sees position, heading, blade height and load against capacity, and
            // returns throttle, steer and lift.
            AutoDrive.Output out = autoDrive.tick(getX(), getZ(), getYRot(), getBladeHeight(), getCarriedUnits(), getMaxBladeCapacity());
            throttle = out.throttle();
            steer = out.steer();
            bladeLift = out.bladeLift();
            if (out.finished()) {
                // The output of the finishing tick is still applied; from the next tick input
                // falls back to the rider, and the engine stops when nobody is aboard.
                stopAutoGrade();
            }
        } else if (driver != null) {
            // If any stick value is non-zero the pad drives throttle and steering and the keys are
            // ignored; blade lift and tilt come only from the pad either way.
            boolean pad = gamepadThrottle != 0 || gamepadSteer != 0 || gamepadBladeLift != 0 || gamepadBladeTilt != 0;
            throttle = pad ? gamepadThrottle : driver.zza;
            // Strafe left is positive, while a positive steer turns right.
            steer = pad ? gamepadSteer : -driver.xxa;
            bladeLift = gamepadBladeLift;
            bladeTilt = gamepadBladeTilt;
        }
        setEngineRunning(engine);
        // Full lift of 1.0 raises the blade 0.05 per tick, so it climbs from 0.0 to the base
        // maximum of 1.2 in 24 ticks.
        if (bladeLift != 0.0F) setBladeHeight(getBladeHeight() + bladeLift * 0.05F);
        // Tilt input is added straight to the angle each tick and held within ±15; an input of 1.0
        // reaches the limit from level in 15 ticks.
        if (bladeTilt != 0.0F) entityData.set(BLADE_ANGLE, Mth.clamp(getBladeAngle() + bladeTilt, -15.0F, 15.0F));
        inputThrottle = throttle;
        if (getFleetRole() == FleetRole.MASTER) {
            // Recorded after lift and tilt are applied, so slaves get the clamped height and
            // current yaw; isPushing still holds its value from before this tick's tree step.
            BulldozerFleetManager.recordMasterFrame(this, throttle, steer, bladeLift, bladeTilt,
                    getBladeHeight(), getBladeYaw(), engine, isPushing());
        }

        BulldozerTrackController.TrackState tracks = trackController.update(throttle, steer, getYRot(), engine);
        entityData.set(TRACK_LEFT, tracks.leftSpeed());
        entityData.set(TRACK_RIGHT, tracks.rightSpeed());
        // The yaw change is applied here, while the forward step was computed from the heading
        // passed in before it.
        setYRot(getYRot() + tracks.yawDelta());
        // On the ground a steady -0.08 keeps the hull pressed down. In the air the last motion's y
        // falls by 0.08 more, capped at -1.0: leaving the ground at -0.08 gives -0.16, then -0.24,
        // and so on.
        double fall = onGround() ? -0.08 : Math.max(-1.0, getDeltaMovement().y - 0.08);
        moveVehicle(level, tracks.forwardDelta().add(0.0, fall, 0.0));
        // Runs after the move, so pitch and roll match the new position.
        followGround(level);

        // Computed after followGround, so the blade uses this tick's pitch and roll.
        BladeTransform blade = currentBlade();
        BulldozerTreeController.tick(level, this, previousBlade, blade, driver);
        previousBlade = blade;
        workBlade(level, blade, tracks);
        // The ripper goes down only with the blade within 0.05 of its lowest height, and moves at
        // most 0.1 per tick, so a full travel takes ten ticks.
        float ripperTarget = getBladeHeight() <= getMinBladeHeight() + 0.05F ? 1.0F : 0.0F;
        entityData.set(RIPPER_LIFT, getRipperLift() + Mth.clamp(ripperTarget - getRipperLift(), -0.1F, 0.1F));
        tickRipper(level, driver != null, tracks);
        if (hasWorkLights()) updateWorkLights();
        engineEffects(level, tracks);
    }

    /** Moves the machine; when a low lip blocks the way the hull rises just enough to clear it. */
    protected void moveVehicle(ServerLevel level, Vec3 motion) {
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        // The lip check runs only when a noticeable horizontal step would collide.
        if (horizontal.lengthSqr() > 1.0e-8 && !level.noCollision(this, getBoundingBox().move(horizontal))) {
            Vec3 dir = horizontal.scale(1.0 / horizontal.length());
            // Probes half the box width plus 0.3 ahead in the direction of travel.
            Vec3 ahead = position().add(dir.scale(getBbWidthHalf() + 0.3));
            // The lip may stand under either track, so the highest of the centre and both sides counts.
            double top = Double.NEGATIVE_INFINITY;
            for (int side = -1; side <= 1; side++) {
                // Samples the centre and both sides, 0.1 inside the box edge, along the
                // perpendicular to travel.
                Vec3 point = ahead.add(new Vec3(-dir.z, 0.0, dir.x).scale(side * (getBbWidthHalf() - 0.1)));
                top = Math.max(top, BulldozerTrackController.sampleGroundHeight(level, point, getY() + 1.5));
            }
            double rise = TrackLipClearance.riseToClear(getY(), top);
            // The hull rises only if the lifted box is free; otherwise the ordinary move below
            // handles the step.
            if (rise > 0.0 && level.noCollision(this, getBoundingBox().move(0.0, rise, 0.0))) {
                move(MoverType.SELF, new Vec3(0.0, rise, 0.0));
            }
        }
        // The full motion follows the lift, so the fall term can settle the hull back down; the
        // requested motion, not the travelled one, is stored for next tick's fall.
        move(MoverType.SELF, motion);
        setDeltaMovement(motion);
    }

    /** Pitch and roll from the ground under the hull's front, back and sides. */
    private void followGround(ServerLevel level) {
        double yaw = Math.toRadians(getYRot());
        // Minecraft's yaw convention: at yaw 0 forward is +Z and right is +X.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        // Front and back are sampled half the track length out, the sides half the box width out.
        double half = trackController.getVehicleLength() / 2.0;
        double front = ground(level, position().add(forward.scale(half)));
        double back = ground(level, position().subtract(forward.scale(half)));
        double left = ground(level, position().subtract(right.scale(getBbWidthHalf())));
        double rightY = ground(level, position().add(right.scale(getBbWidthHalf())));
        // Pitch is positive when the back stands higher than the front; a rear one block higher
        // over a length of 4 gives atan2(1, 4), about 14 degrees. Roll is positive when the left
        // stands higher than the right.
        entityData.set(PITCH, (float) Math.toDegrees(Math.atan2(back - front, half * 2.0)));
        entityData.set(ROLL, (float) Math.toDegrees(Math.atan2(left - rightY, getBbWidthHalf() * 2.0)));
    }

    private double ground(ServerLevel level, Vec3 point) {
        // Probes down from one block above the hull; with no finite result it uses the hull's own
        // Y, so that point reads as level.
        double y = BulldozerTrackController.sampleGroundHeight(level, point, getY() + 1.0);
        return Double.isFinite(y) ? y : getY();
    }

    protected BladeTransform currentBlade() {
        return BladeTransform.compute(position(), getYRot(), getVehiclePitch(), getVehicleRoll(), getArmLength(),
                getBladeWidth(), getBladeHeightDimension(), getBladeHeight(), getNumEdgeSamples());
    }

    // ----------------------------------------------------------------------
    // Blade work
    // ----------------------------------------------------------------------

    private void workBlade(ServerLevel level, BladeTransform blade, BulldozerTrackController.TrackState tracks) {
        GroundworksBulldozerAdapter adapter = GroundworksBulldozerAdapter.of(level);
        float bladeHeight = getBladeHeight();
        double moved = tracks.forwardDelta().length();
        lastExcavatedUnits = 0;
        lastDepositedUnits = 0;
        // Lifted above spread height, full or reversing, the blade does not cut: the pass ends,
        // and a load is spread only when the machine actually moves more than 0.01 this tick.
        if (bladeHeight > SPREAD_HEIGHT || getCarriedUnits() >= getMaxBladeCapacity() || inputThrottle < 0.0F) {
            gradeDatum = Double.NaN;
            dropOriginY = Double.NaN;
            if (getCarriedUnits() > 0 && moved > 0.01) spread(adapter, blade);
            return;
        }
        // Between 0.02 and the spread height the blade just holds its load and keeps the datum; at
        // 0.1, for example, nothing is cut or dropped. A stationary machine also does nothing.
        if (bladeHeight > 0.02F || moved < 0.01) {
            return;
        }
        // The first cutting tick of a pass records where it started.
        if (Double.isNaN(dropOriginY)) {
            dropOriginY = getY();
            travelSinceDrop = 0.0;
        }
        travelSinceDrop += moved;
        double support = ground(level, position());
        // On the first tick the datum starts from the hull Y; afterwards GradeDatum.hold gets the
        // previous datum with the current height and the supporting ground.
        gradeDatum = GradeDatum.hold(Double.isNaN(gradeDatum) ? getY() : gradeDatum, getY(), support, bladeHeight);
        double edgeY = GradeDatum.edgeY(gradeDatum, getY(), bladeHeight);
        if (usesGentleRamp()) {
            double progress = GradePass.bladeProgress(travelSinceDrop, getArmLength(), trackController.getVehicleLength());
            // Taking the higher of the two keeps the edge on the ramp until the pass has
            // progressed far enough.
            edgeY = Math.max(edgeY, GradePass.elevation(dropOriginY, bladeHeight, progress));
        }
        // DownhillBite lowers the edge further by a depth it derives from pitch, arm length, blade
        // height and the support under the hull.
        edgeY -= DownhillBite.extraDepth(getVehiclePitch(), getArmLength(), bladeHeight, getMinBladeHeight(), getY(), support);
        for (Vec3 point : blade.cuttingEdgePoints()) {
            // Room is recomputed for each edge point from the load, which grows as cells are cut.
            int room = getMaxBladeCapacity() - getCarriedUnits();
            if (room <= 0) break;
            // The cell one above the edge is cut before the edge cell itself.
            for (int dy = 1; dy >= 0; dy--) {
                BlockPos pos = BlockPos.containing(point.x, edgeY + dy, point.z);
                if (!adapter.isDiggable(pos)) continue;
                GranularMaterial material = adapter.getMaterial(pos);
                if (material == null || material == GranularMaterial.EMPTY) continue;
                // Each cell gives at most 512 units or the remaining room; with 700 room, a full
                // first cut leaves 188 for the next.
                ExcavationResult cut = adapter.excavateMicrovoxelsAbove(pos, edgeY, Math.min(512, room), material);
                if (!cut.success()) continue;
                // Only units actually removed are added to the load and the counter.
                setCarried(getCarriedComposition().plus(cut.material(), cut.unitsRemoved()));
                lastExcavatedUnits += cut.unitsRemoved();
                room -= cut.unitsRemoved();
            }
        }
    }

    /** Spreads up to one cell of the load on a spoil pad in front of the blade. */
    private void spread(GroundworksBulldozerAdapter adapter, BladeTransform blade) {
        MaterialComposition load = getCarriedComposition();
        // One material per tick: the dominant one, up to 512 units of it.
        GranularMaterial material = load.dominant();
        int units = Math.min(512, load.unitsOf(material));
        Vec3 forward = blade.forward();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        // The pad starts 0.6 ahead of the cutting-edge centre, at hull height.
        Vec3 origin = new Vec3(blade.cuttingEdgeCenter().x, getY(), blade.cuttingEdgeCenter().z).add(forward.scale(0.6));
        int placed = SpoilPad.spread(adapter, origin, right, forward, material, units);
        // Only what the pad placed leaves the load; with 300 dirt and 100 sand, placing 250 dirt
        // leaves 50 dirt and 100 sand.
        setCarried(load.minus(MaterialComposition.of(material, placed)));
        lastDepositedUnits = placed;
    }

    /** Takes cuttings scraped by the tracks into the load; returns what did not fit. */
    protected int absorbTrackCuttings(GranularMaterial material, int units) {
        // Taken amount is clamped to the free room and never below 0; capacity 8192 with 8000
        // carried and 300 offered takes 192 and returns 108.
        int taken = Math.max(0, Math.min(units, getMaxBladeCapacity() - getCarriedUnits()));
        if (taken > 0) {
            setCarried(getCarriedComposition().plus(material, taken));
            lastExcavatedUnits += taken;
        }
        return units - taken;
    }

    private void engineEffects(ServerLevel level, BulldozerTrackController.TrackState tracks) {
        if (!isEngineRunning()) return;
        // Pushing a tree counts as load even when standing still.
        boolean loaded = Math.abs(inputThrottle) > 0.1F || isPushing();
        // The sound plays once per 20 ticks and smoke once per 4, with three particles under load
        // and one at idle.
        if (tickCount % 20 == 0) {
            level.playSound(null, getX(), getY(), getZ(), loaded ? getEngineLoadSound() : getEngineLoopSound(),
                    SoundSource.BLOCKS, 1.0F, getEnginePitchMultiplier());
        }
        if (tickCount % 4 == 0) {
            for (Vec3 pipe : getExhaustWorldPositions()) {
                level.sendParticles(ParticleTypes.SMOKE, pipe.x, pipe.y, pipe.z, loaded ? 3 : 1, 0.05, 0.1, 0.05, 0.02);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Work lights
    // ----------------------------------------------------------------------

    protected void clearWorkLights() {
        // An empty wanted set with level 0 removes every placed light and empties the set.
        syncLightBlocks(workLights, List.of(), 0);
    }

    /** Removes placed lights that are no longer wanted and places light blocks in the wanted air spots. */
    protected void syncLightBlocks(Set<BlockPos> placed, Collection<BlockPos> wanted, int lightLevel) {
        // Iterates over a copy so entries can be removed from placed during the loop.
        for (BlockPos pos : Set.copyOf(placed)) {
            if (!wanted.contains(pos)) {
                // A block is only cleared if it is still a light block, but the position is
                // forgotten either way.
                if (level().getBlockState(pos).is(Blocks.LIGHT)) level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                placed.remove(pos);
            }
        }
        // A level of zero or less only removes lights and places none.
        if (lightLevel <= 0) return;
        for (BlockPos pos : wanted) {
            // New light blocks go only into air, so no existing block is replaced.
            if (!placed.contains(pos) && level().getBlockState(pos).isAir()) {
                level().setBlockAndUpdate(pos, Blocks.LIGHT.defaultBlockState());
                placed.add(pos);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Auto-grade
    // ----------------------------------------------------------------------

    public void startAutoGrade(AutoGradePlan plan, int layers) {
        // Replaces any auto-grade already running; the drive is first aimed at its start point
        // from the current pose.
        autoDrive = new AutoDrive(plan);
        autoDrive.seekStart(getX(), getZ(), getYRot());
    }

    public void stopAutoGrade() {
        // Manual control resumes on the next tick.
        autoDrive = null;
    }

    public boolean isAutoWorking() {
        return autoDrive != null;
    }

    // ----------------------------------------------------------------------
    // State
    // ----------------------------------------------------------------------

    public float getBladeHeight() { return entityData.get(BLADE_HEIGHT); }
    /**
     * Same as the blade height here; kept separate for renderers.
     */
    public float getVisualBladeHeight() { return getBladeHeight(); }

    public void setBladeHeight(float height) {
        // Values outside the hook range are clamped; on the base machine 2.0 becomes 1.2 and -1.0
        // becomes -0.6.
        entityData.set(BLADE_HEIGHT, Mth.clamp(height, getMinBladeHeight(), getMaxBladeHeight()));
    }

    public float getBladeAngle() { return entityData.get(BLADE_ANGLE); }
    public float getBladeYaw() { return entityData.get(BLADE_YAW); }
    public void setBladeYaw(float yaw) { entityData.set(BLADE_YAW, yaw); }
    public float getTrackLeftSpeed() { return entityData.get(TRACK_LEFT); }
    public float getTrackRightSpeed() { return entityData.get(TRACK_RIGHT); }
    /**
     * Uses magnitudes, so an on-the-spot turn with speeds 0.2 and -0.2 averages 0.2.
     */
    public float getAverageTrackSpeed() { return (Math.abs(getTrackLeftSpeed()) + Math.abs(getTrackRightSpeed())) / 2.0F; }
    public float getInputThrottle() { return inputThrottle; }
    public float getVehiclePitch() { return entityData.get(PITCH); }
    public float getVehicleRoll() { return entityData.get(ROLL); }
    public float getRipperLift() { return entityData.get(RIPPER_LIFT); }
    public boolean isEngineRunning() { return entityData.get(ENGINE_RUNNING); }
    public void setEngineRunning(boolean running) { entityData.set(ENGINE_RUNNING, running); }
    public boolean isPushing() { return entityData.get(PUSHING); }
    public int getLastExcavatedUnits() { return lastExcavatedUnits; }
    public int getLastDepositedUnits() { return lastDepositedUnits; }

    public int getCarriedDirt() { return entityData.get(CARRIED_DIRT); }
    public int getCarriedSand() { return entityData.get(CARRIED_SAND); }
    public int getCarriedGravel() { return entityData.get(CARRIED_GRAVEL); }
    public int getCarriedCobblestone() { return entityData.get(CARRIED_COBBLESTONE); }

    public MaterialComposition getCarriedComposition() {
        // Builds a fresh composition from the four synced counts on each call; changing it does
        // not alter the load until setCarried is called.
        return new MaterialComposition(getCarriedDirt(), getCarriedSand(), getCarriedGravel(), getCarriedCobblestone());
    }

    /**
     * All four counts are written together, so the synced parts always come from one composition.
     */
    private void setCarried(MaterialComposition load) {
        entityData.set(CARRIED_DIRT, load.dirt());
        entityData.set(CARRIED_SAND, load.sand());
        entityData.set(CARRIED_GRAVEL, load.gravel());
        entityData.set(CARRIED_COBBLESTONE, load.cobblestone());
    }

    public int getCarriedUnits() { return getCarriedComposition().total(); }

    /** Sets the load size; the parts are scaled down to it, and 0 empties the blade. */
    public void setCarriedUnits(int units) {
        // Negative values are treated as 0.
        setCarried(getCarriedComposition().take(Math.max(0, units)));
    }

    /** The main material of the load, or null when the blade is empty. */
    public GranularMaterial getCarriedMaterial() {
        return getCarriedUnits() > 0 ? getCarriedComposition().dominant() : null;
    }

    public int getCarriedMaterialId() {
        GranularMaterial material = getCarriedMaterial();
        // Returns 0 when the blade is empty.
        return material != null ? material.id() : 0;
    }

    // Fleet

    public FleetRole getFleetRole() { return FleetRole.byId(entityData.get(FLEET_ROLE)); }
    /**
     * Stores the ordinal, which getFleetRole decodes again with byId.
     */
    public void setFleetRole(FleetRole role) { entityData.set(FLEET_ROLE, role.ordinal()); }
    public FleetMode getFleetMode() { return FleetMode.byId(entityData.get(FLEET_MODE)); }
    public void setFleetMode(FleetMode mode) { entityData.set(FLEET_MODE, mode.ordinal()); }
    public int getFleetDelayTicks() { return fleetDelayTicks; }
    public void setFleetDelayTicks(int ticks) { this.fleetDelayTicks = ticks; }
    public int getFleetBufferingTicks() { return fleetBufferingTicks; }
    public void setFleetBufferingTicks(int ticks) { this.fleetBufferingTicks = ticks; }
    public int getSlaveCount() { return fleetSlaveCount; }
    public void setFleetSlaveCount(int count) { this.fleetSlaveCount = count; }
    public UUID getMasterUuid() { return masterUuid; }
    public void setMasterUuid(UUID uuid) { this.masterUuid = uuid; }
    public long getSlaveLinkMasterTick() { return slaveLinkMasterTick; }
    public void setSlaveLinkMasterTick(long tick) { this.slaveLinkMasterTick = tick; }

    // Trees

    public float getTreePushStrain() { return treePushStrain; }
    public void setTreePushStrain(float strain) { this.treePushStrain = strain; }
    public BlockPos getPushedTreeBase() { return pushedTreeBase; }
    public void setPushedTreeBase(BlockPos base) { this.pushedTreeBase = base; }
    public boolean isPushingTree() { return pushingTree; }

    public void setPushingTree(boolean pushing) {
        this.pushingTree = pushing;
        entityData.set(PUSHING, pushing);
    }

    public int getLastTreePushTick() { return lastTreePushTick; }
    public void setLastTreePushTick(int tick) { this.lastTreePushTick = tick; }

    // ----------------------------------------------------------------------
    // Saving
    // ----------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Pitch, roll, track speeds, ripper lift and engine state are not saved, because each
        // server tick sets them again.
        output.putFloat("BladeHeight", getBladeHeight());
        output.putFloat("BladeAngle", getBladeAngle());
        output.putFloat("BladeYaw", getBladeYaw());
        output.putInt("CarriedDirt", getCarriedDirt());
        output.putInt("CarriedSand", getCarriedSand());
        output.putInt("CarriedGravel", getCarriedGravel());
        output.putInt("CarriedCobblestone", getCarriedCobblestone());
        output.putInt("FleetRole", getFleetRole().ordinal());
        output.putInt("FleetMode", getFleetMode().ordinal());
        output.putInt("FleetDelay", fleetDelayTicks);
        // Written only when a master is linked; a missing key loads back as null.
        if (masterUuid != null) output.putString("MasterUuid", masterUuid.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // The saved height goes through the same clamp as live changes.
        setBladeHeight(input.getFloatOr("BladeHeight", 0.0F));
        entityData.set(BLADE_ANGLE, input.getFloatOr("BladeAngle", 0.0F));
        setBladeYaw(input.getFloatOr("BladeYaw", 0.0F));
        setCarried(new MaterialComposition(input.getIntOr("CarriedDirt", 0), input.getIntOr("CarriedSand", 0),
                input.getIntOr("CarriedGravel", 0), input.getIntOr("CarriedCobblestone", 0)));
        setFleetRole(FleetRole.byId(input.getIntOr("FleetRole", 0)));
        setFleetMode(FleetMode.byId(input.getIntOr("FleetMode", 0)));
        fleetDelayTicks = input.getIntOr("FleetDelay", 0);
        // With no stored string the master link is null again.
        masterUuid = input.getString("MasterUuid").map(UUID::fromString).orElse(null);
    }
}
