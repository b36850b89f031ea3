/*
 * The blade's world pose for one tick, built from the machine's position, yaw, pitch and roll.
 * compute places the blade armLength ahead of the machine, its cutting edge bladeHeightOffset above
 * the ground line, samples points along the edge across the blade width, and boxes the blade face.
 * bodyToWorld is the body-to-world rotation shared with the work lights; it rotates in the order
 * the renderer does (roll, then pitch, then yaw).
 */
package com.brileria.groundworksbulldozer.blade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Blade centre, cutting edge (centre and samples), forward direction and bounding box in world space. */
public record BladeTransform(Vec3 center, Vec3 cuttingEdgeCenter, List<Vec3> cuttingEdgePoints,
                             Vec3 forward, AABB boundingBox) {

    /** Blade plate thickness, behind the face, used for the bounding box. */
    private static final double BLADE_THICKNESS = 0.3;

    public static BladeTransform compute(Vec3 position, float yaw, float pitch, float roll,
                                         double armLength, double bladeWidth, double bladeHeight,
                                         float bladeHeightOffset, int numEdgeSamples) {
        double half = bladeWidth * 0.5;
        Vec3 edge = bodyToWorld(position, yaw, pitch, roll, 0.0, bladeHeightOffset, armLength);
        Vec3 center = bodyToWorld(position, yaw, pitch, roll, 0.0, bladeHeightOffset + bladeHeight * 0.5, armLength);
        List<Vec3> points = new ArrayList<>();
        // One sample sits at the edge centre; more are spread evenly from the left to the right end.
        for (int i = 0; i < Math.max(1, numEdgeSamples); i++) {
            double s = numEdgeSamples <= 1 ? 0.0 : -half + bladeWidth * i / (numEdgeSamples - 1);
            points.add(bodyToWorld(position, yaw, pitch, roll, s, bladeHeightOffset, armLength));
        }
        Vec3 forward = bodyToWorld(position, yaw, pitch, roll, 0.0, 0.0, 1.0).subtract(bodyToWorld(position, yaw, pitch, roll, 0.0, 0.0, 0.0));
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int c = 0; c < 8; c++) {
            Vec3 p = bodyToWorld(position, yaw, pitch, roll, (c & 1) == 0 ? -half : half,
                    bladeHeightOffset + ((c & 2) == 0 ? 0.0 : bladeHeight), armLength - ((c & 4) == 0 ? 0.0 : BLADE_THICKNESS));
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
        }
        return new BladeTransform(center, edge, List.copyOf(points), forward, new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * World point of a body offset (right, up, forward in blocks). At yaw 0 forward is +Z and right
     * is +X; rotations follow the renderer: roll about the body Z axis, pitch about X (positive
     * tips the nose down), then yaw (forward (-sin yaw, 0, cos yaw), right (cos yaw, 0, sin yaw)).
     */
    public static Vec3 bodyToWorld(Vec3 position, float yaw, float pitch, float roll,
                                   double right, double up, double forward) {
        double r = Math.toRadians(roll), p = Math.toRadians(pitch), y = Math.toRadians(yaw);
        double x1 = right * Math.cos(r) - up * Math.sin(r);
        double y1 = right * Math.sin(r) + up * Math.cos(r);
        double y2 = y1 * Math.cos(p) - forward * Math.sin(p);
        double z2 = y1 * Math.sin(p) + forward * Math.cos(p);
        return position.add(x1 * Math.cos(y) - z2 * Math.sin(y), y2, x1 * Math.sin(y) + z2 * Math.cos(y));
    }
}
