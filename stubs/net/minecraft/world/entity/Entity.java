// Stand-in for the game (Minecraft): an entity with position, rotation, motion, block collision, riding, synced data and saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    protected final SynchedEntityData entityData;
    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public float yRotO;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private boolean onGround, removed, noGravity, shiftKeyDown, customNameVisible;
    private UUID uuid = UUID.randomUUID();
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public void tick() {
        // Only counts ticks and keeps the previous yaw; the game's tick also runs baseTick, which
        // handles fire, portals, fluids and more.
        tickCount++;
        yRotO = yRot;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public Level level() { return level; }
    public EntityType<?> getType() { return type; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public float getYRot() { return yRot; }
    public float getYRot(float partialTick) { return yRotO + (yRot - yRotO) * partialTick; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public boolean onGround() { return onGround; }
    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }
    public void discard() { removed = true; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public void setCustomName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public float maxUpStep() { return 0.0F; }
    public EntityDimensions getDimensions() { return type.getDimensions(); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.yRotO = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public AABB getBoundingBox() {
        double half = getDimensions().width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getDimensions().height(), z + half);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getDimensions().height() * 0.85, z);
    }

    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Moves by the motion, stopped by solid blocks, stepping up to {@link #maxUpStep()} when blocked sideways. */
    public void move(MoverType type, Vec3 motion) {
        // Collides only with whole cubes of solid blocks and ignores the mover type; the game uses
        // each block's collision shape and also collides with entities and the world border.
        if (noPhysics) {
            setPos(x + motion.x, y + motion.y, z + motion.z);
            return;
        }
        AABB box = getBoundingBox();
        Vec3 moved = collide(box, motion);
        boolean blocked = moved.x != motion.x || moved.z != motion.z;
        if (blocked && maxUpStep() > 0.0F && (onGround || motion.y < 0)) {
            Vec3 up = collide(box, new Vec3(0, maxUpStep(), 0));
            Vec3 side = collide(box.move(up), new Vec3(motion.x, 0, motion.z));
            Vec3 down = collide(box.move(up).move(side), new Vec3(0, -up.y + Math.min(0, motion.y), 0));
            if (side.x * side.x + side.z * side.z > moved.x * moved.x + moved.z * moved.z) {
                moved = up.add(side).add(down);
            }
        }
        horizontalCollision = moved.x != motion.x || moved.z != motion.z;
        onGround = motion.y < 0 && moved.y != motion.y;
        setPos(x + moved.x, y + moved.y, z + moved.z);
    }

    private Vec3 collide(AABB box, Vec3 motion) {
        List<AABB> blocks = level.blockBoxes(box.expandTowards(motion));
        double dy = motion.y;
        for (AABB b : blocks) dy = clip(dy, b.minY, b.maxY, box.minY, box.maxY, overlaps(b.minX, b.maxX, box.minX, box.maxX) && overlaps(b.minZ, b.maxZ, box.minZ, box.maxZ));
        box = box.move(0, dy, 0);
        double dx = motion.x;
        for (AABB b : blocks) dx = clip(dx, b.minX, b.maxX, box.minX, box.maxX, overlaps(b.minY, b.maxY, box.minY, box.maxY) && overlaps(b.minZ, b.maxZ, box.minZ, box.maxZ));
        box = box.move(dx, 0, 0);
        double dz = motion.z;
        for (AABB b : blocks) dz = clip(dz, b.minZ, b.maxZ, box.minZ, box.maxZ, overlaps(b.minX, b.maxX, box.minX, box.maxX) && overlaps(b.minY, b.maxY, box.minY, box.maxY));
        return new Vec3(dx, dy, dz);
    }

    private static boolean overlaps(double min1, double max1, double min2, double max2) {
        return min1 < max2 - 1.0E-7 && max1 > min2 + 1.0E-7;
    }

    private static double clip(double d, double bMin, double bMax, double min, double max, boolean across) {
        if (!across) return d;
        if (d > 0 && bMin >= max - 1.0E-7) return Math.min(d, bMin - max);
        if (d < 0 && bMax <= min + 1.0E-7) return Math.max(d, bMax - min);
        return d;
    }

    // Riding

    public boolean startRiding(Entity vehicle) {
        // Always succeeds here; the game's startRiding returns false when the rider cannot ride,
        // the vehicle refuses the passenger, or riding would form a loop.
        if (this.vehicle != null) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        Entity old = vehicle;
        if (old == null) return;
        old.passengers.remove(this);
        vehicle = null;
        Vec3 out = this instanceof LivingEntity living ? old.getDismountLocationForPassenger(living) : old.position();
        setPos(out.x, out.y, out.z);
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    /** Puts the passenger at this entity's position plus its attachment point. */
    public void positionRider(Entity passenger) {
        Vec3 seat = position().add(getPassengerAttachmentPoint(passenger, getDimensions(), 1.0F));
        passenger.setPos(seat.x, seat.y, seat.z);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0, dimensions.height(), 0);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, getBoundingBox().maxY, z);
    }

    /** Drops the stack at this entity's position into the level. */
    public void spawnAtLocation(ServerLevel level, ItemStack stack) {
        // Only records a text line through Level.dropItem; the game spawns an item entity and
        // returns it.
        level.dropItem(position(), stack);
    }

    // Saving

    public void saveWithoutId(ValueOutput output) {
        // Keys and layout are the stub's own, and pitch is neither saved nor restored; the game
        // saves position as a Pos list, rotation as a Rotation list and the UUID as an int array,
        // along with motion and other state.
        output.putString("UUID", uuid.toString());
        output.putDouble("X", x);
        output.putDouble("Y", y);
        output.putDouble("Z", z);
        output.putFloat("Yaw", yRot);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.getString("UUID").ifPresent(id -> uuid = UUID.fromString(id));
        snapTo(input.getDoubleOr("X", 0), input.getDoubleOr("Y", 0), input.getDoubleOr("Z", 0), input.getFloatOr("Yaw", 0), 0);
        readAdditionalSaveData(input);
    }
}
