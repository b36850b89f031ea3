/*
 * Pure static math, with no shared state, for how far a downhill bulldozer's chassis sinks under a
 * lowered blade. poseDepth scales the arm's vertical reach, armLength times the sine of the pitch,
 * by how far the blade is lowered. extraDepth applies that only when seated places the support
 * near the chassis. edgeDrop computes a separate drop toward a grade cut. isBladeSlot and
 * heldChassis keep the chassis from sinking into a slot below the slope hold height.
 */
package com.brileria.groundworksbulldozer.vehicle;

import net.minecraft.util.Mth;

/**
 * Slope helpers for the bulldozer: how far the chassis may bite into the ground
 * while pitched downhill with a lowered blade, and whether a proposed chassis Y
 * should be held at the slope height.
 */
public final class DownhillBite {

    /** Below this pitch in degrees there is no bite. */
    public static final float PITCH_START_DEG = 3.5F;

    /** How far below the slope hold height a support must be to count as a blade slot. */
    public static final double SLOT_GAP = 0.18D;

    /** Max bite in blocks. */
    public static final double MAX_UNDER_BODY = 0.90D;

    public static final double SEATED_TOLERANCE = 1.50D;

    private DownhillBite() {}

    /** True when the ground support lies within a band around the vehicle's Y. */
    public static boolean seated(double vehicleY, double groundSupportY) {
        // The band is asymmetric and exclusive: for vehicleY 64 the support must lie strictly
        // between 62.5 and 66.5; NaN or infinite inputs never count as seated.
        return Double.isFinite(vehicleY)
                && Double.isFinite(groundSupportY)
                && groundSupportY > vehicleY - SEATED_TOLERANCE
                && groundSupportY < vehicleY + 2.50D;
    }

    /**
     * Pose bite, but only while the vehicle is seated on its ground support;
     * otherwise zero.
     */
    public static double extraDepth(float pitchDeg,
                                    double armLength,
                                    float bladeHeight,
                                    float minBladeHeight,
                                    double vehicleY,
                                    double groundSupportY) {
        if (!seated(vehicleY, groundSupportY)) return 0D;
        return poseDepth(pitchDeg, armLength, bladeHeight, minBladeHeight);
    }

    /**
     * Bite from pitch and blade pose alone: zero unless pitched past
     * {@link #PITCH_START_DEG} with both blade heights below -0.02 and a positive
     * arm length. Pitch is capped at 35 degrees and the result at
     * {@link #MAX_UNDER_BODY}.
     */
    public static double poseDepth(float pitchDeg,
                                   double armLength,
                                   float bladeHeight,
                                   float minBladeHeight) {
        // Both blade heights must be below -0.02, so the ratio below is positive and never divides
        // by zero.
        if (pitchDeg <= PITCH_START_DEG || bladeHeight >= -0.02F
                || armLength <= 0D || minBladeHeight >= -0.02F) return 0D;
        // Lift is the fraction of the lowest blade setting reached: -0.3 against -0.6 gives 0.5,
        // and going past the minimum clamps to 1.
        double lift = Mth.clamp(bladeHeight / minBladeHeight, 0D, 1D);
        if (lift <= 0D) return 0D;

        double grade = Math.toRadians(Math.min(pitchDeg, 35.0F));
        double deep = armLength * Math.sin(grade);
        // With pitch 20, arm 2.0 and lift 0.5, the bite is 2.0 × sin 20° ≈ 0.684, times 0.5 ≈
        // 0.342. At pitch 40 with full lift, the 35 degree cap gives about 1.147, which is held to
        // 0.90.
        return Math.min(MAX_UNDER_BODY, deep * lift);
    }

    /**
     * How far the chassis should drop toward a grade cut at a descending edge.
     * The target is the blade face height, but never more than
     * {@link #MAX_UNDER_BODY} below the chassis; the drop is scaled by how far the
     * blade is lowered (full at 0.6 down) and capped at {@link #MAX_UNDER_BODY}.
     */
    public static double edgeDrop(double gradeCutY, double chassisY, float pitchDeg,
                                  double armLength, float bladeHeight) {
        if (pitchDeg <= PITCH_START_DEG || bladeHeight >= -0.02F || armLength <= 0D
                || !Double.isFinite(gradeCutY)) return 0D;
        double lift = Mth.clamp(-bladeHeight / 0.60D, 0D, 1D);
        double grade = Math.toRadians(Math.min(pitchDeg, 28.0F));
        // The pitch cap here is 28 degrees, lower than in poseDepth.
        double supportEdge = chassisY - armLength * Math.sin(grade);
        double desiredChassis = Math.max(supportEdge + bladeHeight, chassisY - MAX_UNDER_BODY);
        // Example: chassisY 64, pitch 20, arm 2.0 and blade -0.6 give supportEdge ≈ 63.316 and a
        // target of max(62.716, 63.1) = 63.1. A cut at 63.5 then yields a 0.4 drop, while a cut
        // below 63.1 goes negative and clamps to 0.
        return Math.max(0D, Math.min(MAX_UNDER_BODY, (gradeCutY - desiredChassis) * lift));
    }

    /** True when the support lies more than {@link #SLOT_GAP} below the slope hold height. */
    public static boolean isBladeSlot(double supportY, double slopeHoldY) {
        // The test is strictly below: with hold 64 the threshold is 63.82, so 63.8 is a slot and
        // 63.82 is not.
        return Double.isFinite(supportY)
                && Double.isFinite(slopeHoldY)
                && supportY < slopeHoldY - SLOT_GAP;
    }

    /**
     * Keeps the chassis at the slope hold height when the proposed Y would fall
     * into a blade slot; otherwise the proposed Y is used.
     */
    public static double heldChassis(double slopeHoldY, double proposedChassisY) {
        // A non-finite hold or proposed Y fails the slot test, so the proposed Y passes through
        // unchanged.
        if (Double.isFinite(slopeHoldY) && isBladeSlot(proposedChassisY, slopeHoldY)) {
            return slopeHoldY;
        }
        return proposedChassisY;
    }
}
