/*
 * Immutable snapshot of one tick of bulldozer controls, stamped with the master tick it was
 * recorded on; the fleet manager stores these in history and hands them to slaves, either
 * unchanged or mirrored.
 */
package com.brileria.groundworksbulldozer.fleet;

public record BulldozerControlFrame(
    long masterTick,
    float throttle,
    float steer,
    float bladeLift,
    float bladeTilt,
    float bladeHeight,
    float bladeYaw,
    boolean engineRunning,
    boolean isPushing
) {
    /**
     * Zero throttle, steer, lift and tilt, with the caller's current blade height and yaw carried
     * through; pushing is always false.
     */
    public static BulldozerControlFrame idle(long tick, float currentBladeHeight, float currentBladeYaw, boolean engineRunning) {
        return new BulldozerControlFrame(tick, 0f, 0f, 0f, 0f, currentBladeHeight, currentBladeYaw, engineRunning, false);
    }

    /**
     * Returns a transformed copy of this frame according to the given mode.
     * In Mirror mode, steering, blade tilt and blade yaw are inverted.
     */
    public BulldozerControlFrame transformed(FleetMode mode) {
        if (mode == FleetMode.MIRROR) {
            return new BulldozerControlFrame(
                masterTick,
                throttle,
                -steer,
                bladeLift,
                -bladeTilt,
                bladeHeight,
                -bladeYaw,
                engineRunning,
                isPushing
            );
        }
        return this; // DIRECT mode is an exact frame-for-frame copy
    }
}
