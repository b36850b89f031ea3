/*
 * Keeps a grading pass at a fixed height. hold decides whether a carried datum still applies, and
 * edgeY turns either the datum or the vehicle height into a blade edge height. Both fall back to
 * the vehicle height when the datum is NaN or the blade sits above 0.02.
 */
package com.brileria.groundworksbulldozer.vehicle;

/** Stable target depth for an active grading pass. */
public final class GradeDatum {
	/** Largest gap between the vehicle and the carried datum for the datum to still apply. */
	public static final double STALE_GAP = 1.05;
	/** How far the vehicle may sit below the target grade before the datum is dropped. */
	public static final double SLOT_MARGIN = 0.25;

	private GradeDatum() {}

	/**
	 * Returns the grade height used while the blade is down. The carried datum is kept unless it is missing, the blade is raised, the
	 * vehicle has risen too far above it, or either the vehicle or the supporting terrain has moved below the target grade slot.
	 */
	public static double hold(double datum, double vehicleY, double groundSupportY, float bladeHeight) {
		// The negated test also rejects a NaN blade height. Example: with datum 64 and the vehicle
		// at 65.1, 65.1 > 65.05, so 65.1 is returned.
		if (Double.isNaN(datum) || !(bladeHeight <= 0.02f) || vehicleY > datum + STALE_GAP) {
			return vehicleY;
		}
		// The blade height here is at most 0.02 and usually negative. With datum 64 and blade -0.5
		// the target is 63.5, so the datum is dropped if the vehicle falls below 63.25 or the
		// ground below 62.75.
		double targetGradeY = datum + bladeHeight;
		boolean vehicleMovedBelowSlot = vehicleY < targetGradeY - SLOT_MARGIN;
		boolean terrainChangedBelowSlot = groundSupportY < targetGradeY - 0.75;
		return vehicleMovedBelowSlot || terrainChangedBelowSlot ? vehicleY : datum;
	}

	/** Returns the blade edge height, measured from the datum while it is valid and close to the vehicle, otherwise from the vehicle. */
	public static double edgeY(double datum, double vehicleY, float bladeHeight) {
		// Unlike hold, the absolute gap is used, so a vehicle far below the datum also discards
		// it.
		if (bladeHeight > 0.02f || Double.isNaN(datum) || Math.abs(datum - vehicleY) > STALE_GAP) {
			return vehicleY + bladeHeight;
		}
		return datum + bladeHeight;
	}
}
