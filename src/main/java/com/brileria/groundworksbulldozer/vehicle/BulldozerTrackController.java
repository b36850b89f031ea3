/*
 * Turns throttle and steer into left and right track speeds, and the speeds into one tick's
 * forward travel and turn. Each track eases toward its target by the acceleration; with the engine
 * off or no input it brakes. sampleGroundHeight finds the top of the solid ground under a point.
 */
package com.brileria.groundworksbulldozer.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BulldozerTrackController {

    /** One tick of track motion: the world-space travel, the turn in degrees and both track speeds. */
    public record TrackState(Vec3 forwardDelta, float yawDelta, float leftSpeed, float rightSpeed) {
    }

    private final double armLength;
    private final double vehicleLength;
    private final double maxSpeed;
    private final double acceleration;
    private final double braking;
    private final float turnFactor;
    private final double traction;
    private float leftSpeed;
    private float rightSpeed;

    public BulldozerTrackController(double armLength, double vehicleLength, double maxSpeed, double acceleration,
                                    double braking, float turnFactor, double traction) {
        this.armLength = armLength;
        this.vehicleLength = vehicleLength;
        this.maxSpeed = maxSpeed;
        this.acceleration = acceleration;
        this.braking = braking;
        this.turnFactor = turnFactor;
        this.traction = traction;
    }

    public double getArmLength() {
        return armLength;
    }

    public double getVehicleLength() {
        return vehicleLength;
    }

    /** Advances the tracks one tick; steer above zero turns right (yaw grows). */
    public TrackState update(float throttle, float steer, float yawDeg, boolean engineRunning) {
        float t = engineRunning ? Mth.clamp(throttle, -1.0F, 1.0F) : 0.0F;
        float s = engineRunning ? Mth.clamp(steer, -1.0F, 1.0F) * turnFactor : 0.0F;
        leftSpeed = approach(leftSpeed, (float) (Mth.clamp(t + s, -1.0F, 1.0F) * maxSpeed));
        rightSpeed = approach(rightSpeed, (float) (Mth.clamp(t - s, -1.0F, 1.0F) * maxSpeed));
        double forward = (leftSpeed + rightSpeed) * 0.5 * traction;
        // The track difference over the track gauge (a third of the length) gives the turn.
        float yawDelta = (float) Math.toDegrees((leftSpeed - rightSpeed) / (vehicleLength / 3.0));
        double yaw = Math.toRadians(yawDeg + yawDelta);
        return new TrackState(new Vec3(-Math.sin(yaw) * forward, 0.0, Math.cos(yaw) * forward), yawDelta, leftSpeed, rightSpeed);
    }

    private float approach(float current, float target) {
        double step = Math.abs(target) > Math.abs(current) && Math.signum(target) != -Math.signum(current) ? acceleration : braking;
        step *= maxSpeed;
        return (float) (current < target ? Math.min(target, current + step) : Math.max(target, current - step));
    }

    /** Top of the highest solid block under the point, searching down from maxY; -infinity when there is none. */
    public static double sampleGroundHeight(Level level, Vec3 point, double maxY) {
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        for (int y = Mth.floor(maxY); y >= Mth.floor(point.y) - 8; y--) {
            if (level.getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
                return y + 1.0;
            }
        }
        return Double.NEGATIVE_INFINITY;
    }
}
