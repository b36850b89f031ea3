/*
 * Decides whether a step in front of the tracks is low enough to drive up. riseToClear gives the
 * lift needed, and isDriveableCut tests a pair of surface heights.
 */
package com.brileria.groundworksbulldozer.vehicle;

/** Pure cut-changeover geometry for track step-ups. */
public final class TrackLipClearance {
	public static final double RISE_STEP = 0.125D;
	/** A drop deeper than one block is not treated as a track step-up. */
	public static final double MAX_DRIVEABLE_CUT = 1.0D;
	/** Extra lift added on top of the measured rise. */
	public static final double CLEARANCE = 0.05D;

	private TrackLipClearance() {}

	/** Returns a driveable lip rise, or 0 for non-finite input, negligible rises and rises beyond the driveable cut. */
	public static double riseToClear(double trackFeetY, double lowestBlockingTop) {
		if (!Double.isFinite(trackFeetY) || !Double.isFinite(lowestBlockingTop)) {
			return 0.0D;
		}
		double rise = lowestBlockingTop - trackFeetY;
		// A rise of exactly 1.0 still passes. Feet at 64 with a top at 64.5 give 0.55, while a
		// rise of 0.98 becomes 1.03 and is capped to 1.0.
		if (rise <= 0.02D || rise > MAX_DRIVEABLE_CUT) {
			return 0.0D;
		}
		return Math.min(MAX_DRIVEABLE_CUT, rise + CLEARANCE);
	}

	/** True when the height difference is above a small threshold and at most the driveable cut, with a tiny tolerance. */
	public static boolean isDriveableCut(double lowTop, double highTop) {
		if (!Double.isFinite(lowTop) || !Double.isFinite(highTop)) {
			return false;
		}
		double difference = highTop - lowTop;
		// The tolerance lets a full one-block difference pass despite rounding. Swapped arguments
		// give a negative difference and return false.
		return difference > 0.02D && difference < 1.000001D;
	}
}
