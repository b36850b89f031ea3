/*
 * Computes the geometry of a grading pass from the distance travelled since the blade dropped.
 * bladeProgress feeds remainingHeight and elevation, easing the blade from its start height back
 * to the origin height. chassisProgress fades the starting pitch, and gentleRampLength sizes the
 * transition.
 */
package com.brileria.groundworksbulldozer.vehicle;

import net.minecraft.util.Mth;

/** Pure grading geometry, kept independent of Minecraft entities. */
public final class GradePass {
	public static final double MAX_INITIAL_BITE = 0.35D;
	public static final double GENTLE_SLOPE = 0.10D;

	private GradePass() {}

	/** Fraction of the vehicle length travelled since the blade was dropped, clamped to [0, 1]. */
	public static double chassisProgress(double traveledSinceDropped, double vehicleLength) {
		// The max guards against division by zero or a negative length. For example, travelling 2
		// with length 4 gives 0.5.
		return Mth.clamp(traveledSinceDropped / Math.max(vehicleLength, 0.0001D), 0.0D, 1.0D);
	}

	/** Like the chassis progress, but offset by the arm length so it tracks the cutting edge ahead of the chassis. */
	public static double bladeProgress(double traveledSinceDropped, double armLength, double vehicleLength) {
		// With arm 1, travelled 1 and length 4 the result is 0.5, while the chassis is only at
		// 0.25.
		return Mth.clamp((traveledSinceDropped + Math.max(0.0D, armLength)) / Math.max(vehicleLength, 0.0001D), 0.0D, 1.0D);
	}

	public static double elevation(double originBladeY, float remainingBladeHeight, double bladeProgress) {
		// Origin 64, remaining -0.25 and progress 0.5 give 63.875.
		return originBladeY + remainingBladeHeight * bladeProgress;
	}

	public static float remainingHeight(float startBladeHeight, double bladeProgress) {
		// A start of -0.5 at progress 0.5 leaves -0.25, reaching 0 at progress 1.
		return (float) (startBladeHeight * (1.0D - bladeProgress));
	}

	/** Body pitch for the starting transition, keeping its sign and fading out as the chassis progresses. */
	public static float biteDegrees(float startBladeHeight, double vehicleLength, double chassisProgress) {
		// atan2 keeps the sign of the blade height. For example, -0.5 over length 4 is about -7.1
		// degrees, halved at chassis progress 0.5.
		float baseline = (float) Math.toDegrees(Math.atan2(startBladeHeight, Math.max(vehicleLength, 0.0001D)));
		return baseline * (float) (1.0D - chassisProgress);
	}

	/**
	 * The largest of three lengths is used: no rise steeper than 10%, no auto-bite more than 0.35 blocks deep, and at least one
	 * vehicle length.
	 */
	public static double gentleRampLength(double vehicleLength, double armLength, float heightDelta) {
		// Example: drop 0.5, arm 1.4 and length 3 give a slope length of 5, a bite length of 2 and
		// a chassis length of 3, so the result is 5.
		double drop = Math.abs(heightDelta);
		double chassis = Math.max(1.0D, vehicleLength);
		if (drop < 0.001D) {
			return chassis;
		}
		double slopeLength = drop / GENTLE_SLOPE;
		double biteLength = Math.max(0.0D, armLength) * drop / MAX_INITIAL_BITE;
		return Math.max(chassis, Math.max(slopeLength, biteLength));
	}
}
