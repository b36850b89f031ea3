/*
 * Geometry of the heavy bulldozer's two work lamps, shared by the model, which places the lamp
 * parts from LEFT and RIGHT, and by the entity, which turns the same offsets into world points
 * with getBodyPoint and lights the blocks ahead of them from lightPositions.
 */
package com.brileria.groundworksbulldozer.vehicle;

import com.brileria.groundworksbulldozer.blade.BladeTransform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Work lamp offsets and the blocks they light. */
public final class WorkLights {

    /**
     * Lamp offsets in main-body model space (pixels, 16 per block): +x is the machine's left, y
     * points down with the ground at 24, +z is forward. Both sit on the front corners of the cab
     * roof.
     */
    public static final float[] LEFT = {12.5F, -40.5F, 4.8F};
    public static final float[] RIGHT = {-12.5F, -40.5F, 4.8F};

    /** Distances ahead of each lamp, in blocks, of the lit blocks. */
    private static final double[] REACH = {3.0, 6.0, 9.0};

    private WorkLights() {}

    /** World point of a body-space (model pixel) offset, following yaw, pitch and roll. */
    public static Vec3 getBodyPoint(Vec3 position, float yaw, float pitch, float roll, float x, float y, float z) {
        return BladeTransform.bodyToWorld(position, yaw, pitch, roll, -x / 16.0, (24.0 - y) / 16.0, z / 16.0);
    }

    /**
     * Blocks lit ahead of the two lamps: 3, 6 and 9 blocks along forward from each lamp, at the
     * machine's ground level (the block its position stands in). No duplicates, left lamp first.
     */
    public static List<BlockPos> lightPositions(Vec3 left, Vec3 right, Vec3 position, Vec3 forward) {
        List<BlockPos> out = new ArrayList<>();
        for (Vec3 lamp : new Vec3[] {left, right}) {
            for (double d : REACH) {
                BlockPos p = BlockPos.containing(lamp.x + forward.x * d, position.y + 0.5, lamp.z + forward.z * d);
                if (!out.contains(p)) out.add(p);
            }
        }
        return out;
    }
}
