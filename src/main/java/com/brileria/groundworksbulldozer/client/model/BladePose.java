/*
 * Each frame, moves the blade pivot to the blade end it is yawed toward and shifts the moldboard
 * back by the same amount. It then converts the composed lift, yaw and bite rotation into the
 * part's euler angles.
 */
package com.brileria.groundworksbulldozer.client.model;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Poses the blade pivot and its moldboard: the arm lift, yaw and bite are composed into one rotation
 * and written onto the pivot as ZYX euler angles.
 */
final class BladePose {

    private BladePose() {}

    static void apply(ModelPart pivot, ModelPart moldboard, float bladeHeight, float bladeAngle,
                      float bladeYaw, float halfSpan) {
        // Pivot on the blade end the blade is yawed toward; the moldboard is shifted back to stay centred.
        float pivotX = bladeYaw == 0.0F ? 0.0F : Math.copySign(halfSpan, bladeYaw);
        pivot.x = pivotX;
        moldboard.x = -pivotX;

        // Order matters: undo the lift (already radians) about X, then yaw, then bite (both
        // degrees). With the parent arm raised by the same lift, this keeps the blade level.
        var euler = new Quaternionf()
                .rotationX(-bladeHeight)
                .rotateY((float) Math.toRadians(bladeYaw))
                .rotateX((float) Math.toRadians(bladeAngle))
                .getEulerAnglesZYX(new Vector3f());
        pivot.xRot = euler.x;
        pivot.yRot = euler.y;
        pivot.zRot = euler.z;
    }
}
