/*
 * Drives a bulldozer through an ordered list of plan legs, turning each tick's position, heading,
 * blade height and load into throttle, steering and blade-lift commands. tick is the per-tick
 * entry point, and currentLeg resolves its target: a planned leg, or a substitute built from
 * mutable state (a reverse reload leg, a recovery leg with a held blade height, or a deepened
 * cut). advance and seekStart reset per-leg counters. noteLane resets per-lane state (extra bite,
 * recovery, reload count, cut entry) whenever the planned leg's lane or lift changes. Calling
 * seekStart before ticking picks the entry leg; without it, index starts at 0.
 */
package com.brileria.groundworksbulldozer.automation;

/**
 * Waypoint-follower for the plan. Computes steering toward the active leg, advances on arrival,
 * and deepens a planned cut mid-leg when the dozer is carrying less than {@link #LOW_LOAD}.
 */
public final class AutoDrive {

    /**
     * Horizontal distance below which the active target counts as reached.
     */
    public static final float ARRIVE = 1.15F;
    /**
     * Heading error, in degrees, above which the dozer turns in place with zero throttle, except
     * on reverse return legs.
     */
    public static final float PIVOT_DEG = 32.0F;
    /**
     * Ticks without progress tolerated before tick tries a deeper bite, a blade-raising recovery,
     * or a reset of the progress window.
     */
    public static final int STUCK_TICKS = 45;
    /**
     * A carried amount strictly between 0 and this value counts as under-loaded, which allows one
     * deeper bite and one reload pass per lane.
     */
    public static final int LOW_LOAD = 512;
    public static final float EXTRA_BITE = 0.1F;
    public static final double MIN_CUT_TRAVEL_BEFORE_DEEPEN = 3.0;
    /**
     * Distance behind the dozer, along its current heading, where a reload pass's reverse target
     * is placed.
     */
    public static final double RELOAD_REVERSE = 10.0;
    public static final float RELOAD_CLEARANCE = 0.10F;
    public static final float RECOVERY_LIFT_SPEED = 0.12F;
    public static final float RECOVERY_THROTTLE = 0.35F;
    public static final float DUMP_STALL_THROTTLE = 1.0F;

    /**
     * bladeLift is a command, not a height: bladeCommand yields -1, 0 or 1, and recovery uses the
     * slower RECOVERY_LIFT_SPEED.
     */
    public record Output(float throttle, float steer, float bladeLift,
                         AutoGradePlan.Phase phase, int lane, int lift, boolean finished) {
        /**
         * The finished output stops the dozer and keeps commanding the blade upward.
         */
        static Output done() { return new Output(0F, 0F, 1F, AutoGradePlan.Phase.RETURN, 0, 0, true); }
    }

    private final AutoGradePlan plan;
    /**
     * Index into plan.legs; while reloading it stays on the cut leg that will be driven again.
     */
    private int index;
    private int stuck;
    private int armWait;
    /**
     * Leg whose blade-lowering hold is over; -1 makes the next cut leg, including a replayed one,
     * lower its blade first.
     */
    private int armedLeg = -1;
    /**
     * Closest distance reached on the current target; MAX_VALUE makes the next non-pivoting tick
     * count as progress.
     */
    private double bestDistance = Double.MAX_VALUE;
    /**
     * shouldDeepen allows an increment only while this is zero, so it is at most 1 per lane.
     */
    private int extraBite;
    private boolean clearanceRecovery;
    private boolean recoveryMoving;
    private float recoveryBladeHeight;
    private boolean reloading;
    private double reloadX;
    private double reloadZ;
    private int reloads;
    private int trackedLane = -1;
    private int trackedLift = -1;
    private int cutEntryLeg = -1;
    private double cutEntryX;
    private double cutEntryZ;

    public AutoDrive(AutoGradePlan plan) { this.plan = plan; }

    public int legIndex() { return index; }

    /** Picks the lift-0 CUT or APPROACH leg that is closest and best aligned with the current heading. */
    public void seekStart(double x, double z, float yawDeg) {
        // If no leg is a lift-0 CUT or APPROACH leg, index falls back to 0.
        int best = 0;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < plan.legs.size(); i++) {
            AutoGradePlan.Leg leg = plan.legs.get(i);
            if (leg.lift() != 0 || (leg.phase() != AutoGradePlan.Phase.CUT && leg.phase() != AutoGradePlan.Phase.APPROACH)) {
                continue;
            }
            double dx = leg.x() - x;
            double dz = leg.z() - z;
            float err = Math.abs(wrap(yawToward(dx, dz) - yawDeg));
            // Example: a cut leg 20 away with 10 degrees of error scores 20 + 1.2 - 12 = 9.2,
            // losing to an approach leg 8 away dead ahead (8.0).
            double score = Math.hypot(dx, dz) + err * 0.12;
            if (leg.phase() == AutoGradePlan.Phase.CUT && err < 75F) {
                score -= 12.0; // prefer a cut leg the dozer is already roughly facing
            }
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        this.index = best;
        this.armedLeg = -1;
        this.bestDistance = Double.MAX_VALUE;
        this.stuck = 0;
    }

    public Output tick(double x, double z, float yawDeg, float bladeHeight, int carried, int capacity) {
        if (!reloading && index >= plan.legs.size()) return Output.done();
        // noteLane is skipped during a reload, so the reload count and extra bite survive the
        // reverse pass.
        if (!reloading && index < plan.legs.size()) noteLane(plan.legs.get(index));
        AutoGradePlan.Leg leg = currentLeg();

        // Before starting a cut leg, hold position facing it while the blade lowers to cut depth
        // (bounded by armWait).
        if (leg.phase() == AutoGradePlan.Phase.CUT && armedLeg != index
                && bladeHeight > leg.bladeHeight() + 0.04F && armWait < 80) {
            // Throttle 0 and lift -1 until the blade is within 0.04 of cut height or armWait
            // reaches 80; armWait is reset only by advance.
            armWait++;
            float face = yawToward(leg.x() - x, leg.z() - z);
            return steerToward(face, yawDeg, 0F, -1F, leg);
        }
        // Once armed, this leg never holds again, even if the blade later rises.
        armedLeg = index;

        // Record where the cut pass begins, once the blade has reached the planned depth.
        if (leg.phase() == AutoGradePlan.Phase.CUT && cutEntryLeg != index
                && bladeHeight <= leg.bladeHeight() + 0.04F) {
            // Only the first tick at depth is recorded; shouldDeepen measures its 3.0 travel from
            // this point.
            cutEntryLeg = index;
            cutEntryX = x;
            cutEntryZ = z;
        }

        // Take a deeper bite when the load is still low after some travel into the cut.
        if (shouldDeepen(leg, x, z, carried) && bladeHeight <= leg.bladeHeight() + 0.04F) {
            // extraBite becomes 1, so currentLeg now returns the cut 0.1 lower and bladeCommand
            // lowers the blade toward it.
            extraBite++;
            leg = currentLeg();
        }

        double dx = leg.x() - x;
        double dz = leg.z() - z;
        double dist = Math.hypot(dx, dz);

        if (dist < ARRIVE) {
            // Finishing an under-loaded cut backs off once for another pass; otherwise move on.
            if (shouldReload(leg, carried)) {
                // The reload target replaces the cut leg while index stays on it.
                beginReload(x, z, yawDeg);
            } else {
                // Arriving at a reload point only clears reloading, so the same cut leg is driven
                // again.
                advance();
            }
            if (!reloading && index >= plan.legs.size()) return Output.done();
            leg = currentLeg();
            dx = leg.x() - x;
            dz = leg.z() - z;
            dist = Math.hypot(dx, dz);
            // The next leg is a cut and the blade is still above it: stop and lower the blade.
            if (leg.phase() == AutoGradePlan.Phase.CUT && bladeHeight > leg.bladeHeight() + 0.04F) {
                float cutFace = yawToward(dx, dz);
                return steerToward(cutFace, yawDeg, 0F, -1F, leg);
            }
        }

        // Reverse legs face away from the target so the rear points at it: a target at dx 0, dz 5
        // gives a forward face of 0 and a reverse face of 180.
        float face = leg.travel() == AutoGradePlan.Travel.FORWARD
                ? yawToward(dx, dz)
                : yawToward(-dx, -dz);
        float err = wrap(face - yawDeg);
        boolean pivoting = Math.abs(err) > PIVOT_DEG;

        if (pivoting) {
            // Turning in place is neither progress nor being stuck.
            stuck = 0;
        } else if (dist + 0.08 < bestDistance) {
            // Progress needs an improvement of more than 0.08, so creeping or jitter still counts
            // toward stuck.
            bestDistance = dist;
            stuck = 0;
            // Progress resumed during recovery: keep going at the current blade height.
            if (clearanceRecovery && !recoveryMoving && leg.phase() != AutoGradePlan.Phase.HAUL) {
                // Outside hauling, the first progress in recovery freezes the target at the
                // current blade height through currentLeg.
                recoveryMoving = true;
                recoveryBladeHeight = bladeHeight;
                leg = currentLeg();
            }
        } else if (stuck++ > STUCK_TICKS) {
            // stuck++ compares the old count, so this branch runs on the 47th consecutive tick
            // without progress or pivoting.
            if (shouldDeepen(leg, x, z, carried) && bladeHeight <= leg.bladeHeight() + 0.04F) {
                extraBite++;
                stuck = 0;
                bestDistance = Double.MAX_VALUE;
                leg = currentLeg();
                dx = leg.x() - x;
                dz = leg.z() - z;
            } else if (!clearanceRecovery && leg.travel() == AutoGradePlan.Travel.FORWARD
                    && (leg.phase() == AutoGradePlan.Phase.CUT || leg.phase() == AutoGradePlan.Phase.HAUL)) {
                // Stalled going forward: raise the blade until the dozer moves again.
                clearanceRecovery = true;
                // Recovery applies only to forward CUT or HAUL legs, and only once until advance
                // or noteLane clears it.
                recoveryMoving = false;
                recoveryBladeHeight = bladeHeight;
                stuck = 0;
                // Measured from here, so only real movement ends the blade-raising phase.
                bestDistance = dist;
                leg = currentLeg();
                dx = leg.x() - x;
                dz = leg.z() - z;
            } else {
                // Nothing else to try: just restart the progress window.
                stuck = 0;
                bestDistance = Double.MAX_VALUE;
            }
            // The leg may have changed above, so heading and pivoting are recomputed from it.
            face = leg.travel() == AutoGradePlan.Travel.FORWARD
                    ? yawToward(dx, dz)
                    : yawToward(-dx, -dz);
            err = wrap(face - yawDeg);
            pivoting = Math.abs(err) > PIVOT_DEG;
        }

        float throttle = leg.travel() == AutoGradePlan.Travel.FORWARD ? 1F : -1F;
        float lift = bladeCommand(leg, bladeHeight);
        // Reload legs are also REVERSE RETURN legs but are excluded here, so they pivot and use
        // full reverse throttle.
        boolean dumpReverse = !reloading && leg.phase() == AutoGradePlan.Phase.RETURN
                && leg.travel() == AutoGradePlan.Travel.REVERSE;
        // Reverse return legs back off at a steady throttle, even while the heading is off.
        if (pivoting && !dumpReverse) {
            throttle = 0F;
        } else if (dumpReverse) {
            throttle = -0.85F;
        } else if (Math.abs(err) > 14F) {
            // Errors between 14 and 32 degrees drive at 35% throttle while steering corrects.
            throttle *= 0.35F;
        }
        // While hauling, recovery drives at full throttle and raises the blade fully until it
        // reaches 0.65, then holds it at the travel height, TRAVEL_BLADE.
        if (clearanceRecovery && !recoveryMoving && leg.phase() == AutoGradePlan.Phase.HAUL) {
            // Stalled while hauling: drive on while raising the blade, then continue at a fixed height.
            throttle = pivoting ? 0F : DUMP_STALL_THROTTLE;
            if (bladeHeight < 0.65F) {
                lift = 1F;
            } else {
                recoveryMoving = true;
                recoveryBladeHeight = AutoGradePlan.TRAVEL_BLADE;
                lift = 0F;
                leg = currentLeg();
            }
        } else if (clearanceRecovery && !recoveryMoving) {
            // Non-haul recovery creeps forward while raising the blade slowly, until the progress
            // branch freezes its height.
            throttle = pivoting ? 0F : RECOVERY_THROTTLE;
            lift = RECOVERY_LIFT_SPEED;
        } else if (reloading && bladeHeight < 0.08F) {
            // Reload targets a 0.10 blade height; below 0.08 the dozer stops until the blade
            // rises.
            throttle = 0F;
            lift = 1F;
        }
        Output steered = steerToward(face, yawDeg, throttle, lift, leg);
        if (!dumpReverse) return steered;
        // Limit steering while backing along a return leg.
        float reverseSteer = clamp(steered.steer(), -0.35F, 0.35F);
        // Rebuilt so only the steering changes; finished is always false here.
        return new Output(steered.throttle(), reverseSteer, steered.bladeLift(), steered.phase(),
                steered.lane(), steered.lift(), false);
    }

    private AutoGradePlan.Leg currentLeg() {
        // Priority order: reload leg, then recovery leg, then deepened cut, then the planned leg.
        if (reloading) {
            AutoGradePlan.Leg cut = plan.legs.get(index);
            return new AutoGradePlan.Leg(reloadX, reloadZ, AutoGradePlan.Travel.REVERSE,
                    RELOAD_CLEARANCE, AutoGradePlan.Phase.RETURN, cut.lane(), cut.lift());
        }
        AutoGradePlan.Leg planned = plan.legs.get(index);
        if (clearanceRecovery && planned.travel() == AutoGradePlan.Travel.FORWARD
                && (planned.phase() == AutoGradePlan.Phase.CUT
                || planned.phase() == AutoGradePlan.Phase.HAUL)) {
            return new AutoGradePlan.Leg(planned.x(), planned.z(), planned.travel(),
                    recoveryBladeHeight, planned.phase(), planned.lane(), planned.lift());
        }
        if (planned.phase() == AutoGradePlan.Phase.CUT && extraBite > 0) {
            return new AutoGradePlan.Leg(planned.x(), planned.z(), planned.travel(),
                    deepenedCut(planned), planned.phase(), planned.lane(), planned.lift());
        }
        return planned;
    }

    private float deepenedCut(AutoGradePlan.Leg cut) {
        // Example: if cutBlade gives -3.15, one extra bite gives -3.25, clamped to -3.2.
        float depth = AutoGradePlan.cutBlade(cut.lift()) - extraBite * EXTRA_BITE;
        // Never deeper than MAX_CUT.
        return Math.max(depth, AutoGradePlan.MAX_CUT);
    }

    private boolean canDeepen(AutoGradePlan.Leg cut) {
        // Called while extraBite is 0, so this checks the planned cut is not already at the -3.2
        // floor: -3.15 passes, -3.2 fails.
        return deepenedCut(cut) > AutoGradePlan.MAX_CUT + 0.001F;
    }

    /**
     * Example: target -1.0 with blade -0.98 gives 0; with blade -0.5 it gives -1.
     */
    private static float bladeCommand(AutoGradePlan.Leg leg, float bladeHeight) {
        // Move the blade toward the leg's target height, with a small dead band.
        return Math.abs(leg.bladeHeight() - bladeHeight) < 0.03F
                ? 0F : Math.copySign(1F, leg.bladeHeight() - bladeHeight);
    }

    private boolean shouldDeepen(AutoGradePlan.Leg leg, double x, double z, int carried) {
        // cutEntryLeg == index means no deepening before the blade first reaches depth on this
        // leg.
        return !reloading && !clearanceRecovery
                && leg.phase() == AutoGradePlan.Phase.CUT
                && leg.travel() == AutoGradePlan.Travel.FORWARD
                && carried > 0 && carried < LOW_LOAD && extraBite == 0
                && cutEntryLeg == index
                && Math.hypot(x - cutEntryX, z - cutEntryZ) >= MIN_CUT_TRAVEL_BEFORE_DEEPEN
                && canDeepen(leg);
    }

    private void noteLane(AutoGradePlan.Leg leg) {
        // Keyed on lane and lift together, so a new lift in the same lane also resets this state.
        if (leg.lane() == trackedLane && leg.lift() == trackedLift) return;
        trackedLane = leg.lane();
        trackedLift = leg.lift();
        extraBite = 0;
        clearanceRecovery = false;
        recoveryMoving = false;
        reloads = 0;
        cutEntryLeg = -1;
    }

    private boolean shouldReload(AutoGradePlan.Leg leg, int carried) {
        // reloads == 0 limits reload passes to one per lane.
        return !reloading && leg.phase() == AutoGradePlan.Phase.CUT
                && leg.travel() == AutoGradePlan.Travel.FORWARD
                && carried > 0 && carried < LOW_LOAD && reloads == 0;
    }

    private void beginReload(double x, double z, float yawDeg) {
        double radians = Math.toRadians(yawDeg);
        // Yaw 0 faces +z, so the reload point is (x, z - 10); yaw 90 faces -x, giving (x + 10, z).
        reloadX = x + Math.sin(radians) * RELOAD_REVERSE;
        reloadZ = z - Math.cos(radians) * RELOAD_REVERSE;
        reloading = true;
        reloads++;
        stuck = 0;
        bestDistance = Double.MAX_VALUE;
        armedLeg = -1;
        cutEntryLeg = -1;
    }

    private void advance() {
        if (reloading) {
            reloading = false;
        } else {
            // Leaving a leg drops recovery and the cut entry, but extraBite stays until the lane
            // changes.
            index++;
            clearanceRecovery = false;
            recoveryMoving = false;
            cutEntryLeg = -1;
        }
        // Per-target counters restart for both a new leg and a replayed cut.
        stuck = 0;
        armWait = 0;
        armedLeg = -1;
        bestDistance = Double.MAX_VALUE;
    }

    private static Output steerToward(float face, float yawDeg, float throttle, float lift,
                                      AutoGradePlan.Leg leg) {
        float err = wrap(face - yawDeg);
        // A 14-degree error gives steer 0.5; 28 degrees or more saturates at plus or minus 1.
        float steer = clamp(err / 28F, -1F, 1F);
        return new Output(throttle, steer, lift, leg.phase(), leg.lane(), leg.lift(), false);
    }

    // ----- math -----

    public static float yawToward(double dx, double dz) {
        // Yaw 0 points along +z and yaw 90 along -x, matching the offset used in beginReload.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    public static float wrap(float degrees) {
        // Java's % keeps the sign, so the two adjustments map into [-180, 180): 200 becomes -160,
        // -190 becomes 170, and 540 becomes 180, then -180.
        float result = degrees % 360F;
        if (result >= 180F) result -= 360F;
        if (result < -180F) result += 360F;
        return result;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

}
