/*
 * An axis-aligned work area on the ground, spanned by survey flag centres. fromFlagCenters takes
 * the flags' x and z coordinates as parallel arrays and keeps their extremes; the plan reads the
 * bounds directly and asks for the centre and the span on each axis.
 */
package com.brileria.groundworksbulldozer.automation;

/** Rectangle in X/Z bounding a set of flag centres. */
public final class WorkRectangle {
    public final double minX;
    public final double maxX;
    public final double minZ;
    public final double maxZ;

    private WorkRectangle(double minX, double maxX, double minZ, double maxZ) {
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /** The smallest rectangle holding every flag centre (xs[i], zs[i]). */
    public static WorkRectangle fromFlagCenters(double[] xs, double[] zs) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < xs.length; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxZ = Math.max(maxZ, zs[i]);
        }
        return new WorkRectangle(minX, maxX, minZ, maxZ);
    }

    public double centerX() {
        return (minX + maxX) * 0.5;
    }

    public double centerZ() {
        return (minZ + maxZ) * 0.5;
    }

    public double spanX() {
        return maxX - minX;
    }

    public double spanZ() {
        return maxZ - minZ;
    }
}
