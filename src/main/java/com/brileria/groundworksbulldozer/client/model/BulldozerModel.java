/*
 * Model of the standard bulldozer: a hull with cab and exhaust, two track frames, push arms holding
 * the blade and its moldboard, head and tail lamps and a roof beacon. setupAnim tilts the push arms
 * with the blade height and poses the blade through BladePose, as the heavy model does.
 */
package com.brileria.groundworksbulldozer.client.model;

import com.brileria.groundworksbulldozer.client.render.BulldozerRenderState;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Built from the layer that createBodyLayer defines. setupAnim is the only per-frame change the
 * model makes; the renderer reaches the lights and beacon parts through the accessors.
 */
public class BulldozerModel extends EntityModel<BulldozerRenderState> {
    /** Half the 3.2-block blade, in model pixels. */
    private static final float BLADE_HALF_SPAN = 25.6F;

    /**
     * Parent of the blade, so rotating the arms also carries the blade and moldboard.
     */
    private final ModelPart pushArms;
    private final ModelPart blade;
    private final ModelPart moldboard;
    private final ModelPart headlights;
    private final ModelPart taillights;
    private final ModelPart beaconBase;
    private final ModelPart beaconReflector;

    /**
     * Each child name looked up here must match a name given in createBodyLayer, and each part
     * must sit under the same parent as there.
     */
    public BulldozerModel(ModelPart root) {
        super(root);
        ModelPart body = root.getChild("main_body");
        this.pushArms = body.getChild("push_arms");
        this.blade = this.pushArms.getChild("blade");
        this.moldboard = this.blade.getChild("moldboard");
        this.headlights = body.getChild("headlights");
        this.taillights = body.getChild("taillights");
        this.beaconBase = body.getChild("beacon_base");
        this.beaconReflector = this.beaconBase.getChild("beacon_reflector");
    }

    /**
     * Sizes are in model pixels, 16 to a block: the 48-long tracks are 3 blocks, and the 51.2-wide
     * moldboard is 3.2 blocks, twice BLADE_HALF_SPAN. The texture sheet is 256 by 256.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Tracks are children of the root, not of main_body. Offset ±18 with 8-wide boxes, they
        // cover x 14 to 22 on each side.
        root.addOrReplaceChild("left_track", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, 14.0F, -24.0F, 8.0F, 10.0F, 48.0F), PartPose.offset(-18.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("right_track", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, 14.0F, -24.0F, 8.0F, 10.0F, 48.0F), PartPose.offset(18.0F, 0.0F, 0.0F));
        // Three boxes: the hull, the cab on top, and the exhaust stack.
        PartDefinition body = root.addOrReplaceChild("main_body", CubeListBuilder.create()
                .texOffs(0, 64).addBox(-14.0F, 2.0F, -22.0F, 28.0F, 14.0F, 40.0F)
                .texOffs(0, 128).addBox(-10.0F, -16.0F, -20.0F, 20.0F, 18.0F, 18.0F)
                .texOffs(128, 0).addBox(8.0F, -10.0F, 8.0F, 3.0F, 12.0F, 3.0F), PartPose.ZERO);
        // The pivot at y 16, z 12 is the arms' rear end; the arms reach 20 pixels forward.
        PartDefinition arms = body.addOrReplaceChild("push_arms", CubeListBuilder.create()
                .texOffs(128, 64).addBox(-16.0F, -1.5F, 0.0F, 3.0F, 3.0F, 20.0F)
                .texOffs(128, 64).addBox(13.0F, -1.5F, 0.0F, 3.0F, 3.0F, 20.0F), PartPose.offset(0.0F, 16.0F, 12.0F));
        // An empty part placed at the arms' front end, 20 pixels out, serving as the pivot the
        // moldboard turns about.
        PartDefinition blade = arms.addOrReplaceChild("blade", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 20.0F));
        blade.addOrReplaceChild("moldboard", CubeListBuilder.create()
                .texOffs(128, 128).addBox(-25.6F, -10.0F, 0.0F, 51.2F, 18.0F, 3.0F), PartPose.ZERO);
        // Lights are separate parts so the renderer can draw them on their own through the
        // accessors.
        body.addOrReplaceChild("headlights", CubeListBuilder.create()
                .texOffs(200, 0).addBox(-9.0F, -4.0F, -2.2F, 3.0F, 2.0F, 1.0F)
                .texOffs(200, 0).addBox(6.0F, -4.0F, -2.2F, 3.0F, 2.0F, 1.0F), PartPose.ZERO);
        body.addOrReplaceChild("taillights", CubeListBuilder.create()
                .texOffs(200, 8).addBox(-12.0F, 6.0F, -22.6F, 3.0F, 2.0F, 1.0F)
                .texOffs(200, 8).addBox(9.0F, 6.0F, -22.6F, 3.0F, 2.0F, 1.0F), PartPose.ZERO);
        // The reflector is a child of the base, so it moves with any pose set on the base.
        PartDefinition beacon = body.addOrReplaceChild("beacon_base", CubeListBuilder.create()
                .texOffs(220, 0).addBox(-2.0F, -19.0F, -12.0F, 4.0F, 3.0F, 4.0F), PartPose.ZERO);
        beacon.addOrReplaceChild("beacon_reflector", CubeListBuilder.create()
                .texOffs(220, 8).addBox(-1.5F, -21.5F, -11.5F, 3.0F, 2.5F, 3.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 256, 256);
    }

    @Override
    public void setupAnim(BulldozerRenderState state) {
        super.setupAnim(state);
        // xRot is in radians: a blade height of 1.0 gives 0.38 rad, about 21.8 degrees of arm
        // tilt.
        float armAngle = state.bladeHeight * 0.38F;
        this.pushArms.xRot = armAngle;
        // The same arm angle is passed on with the blade's angle, yaw and half span.
        BladePose.apply(this.blade, this.moldboard, armAngle, state.bladeAngle, state.bladeYaw, BLADE_HALF_SPAN);
    }

    public ModelPart headlights() {
        return this.headlights;
    }

    public ModelPart taillights() {
        return this.taillights;
    }

    public ModelPart beaconBase() {
        return this.beaconBase;
    }

    public ModelPart beaconReflector() {
        return this.beaconReflector;
    }
}
