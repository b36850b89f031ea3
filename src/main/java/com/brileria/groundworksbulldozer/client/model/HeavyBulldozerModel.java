/*
 * Builds and animates the entity model of a tracked bulldozer. createBodyLayer describes the part
 * tree on a 512 by 512 texture: an undercarriage with two crawler tracks, and a main body carrying
 * the ripper, beacon, work lamps, hydraulic cylinders and the push arms that hold the blade. The
 * constructor looks up the same parts by the names given there and keeps them in fields, so the
 * names and counts in both places must agree. On each setupAnim call, a HeavyBulldozerRenderState
 * drives the pose: wheels roll and 44 links per track move around a closed loop by each side's
 * travel, the arms and ripper tilt, the cylinders aim at the arms, and the beacon spins.
 */
package com.brileria.groundworksbulldozer.client.model;

import java.util.List;
import java.util.Map;

import com.brileria.groundworksbulldozer.client.render.HeavyBulldozerRenderState;
import com.brileria.groundworksbulldozer.vehicle.WorkLights;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds references to every part that setupAnim moves; parts without a field, such as the track
 * frames, the wings and the body boxes, keep the poses set in createBodyLayer.
 */
public class HeavyBulldozerModel extends EntityModel<HeavyBulldozerRenderState> {
    private final ModelPart undercarriage;
    private final ModelPart leftDriveSprocket;
    private final ModelPart rightDriveSprocket;
    private final ModelPart leftFrontIdler;
    private final ModelPart rightFrontIdler;
    private final ModelPart leftRearIdler;
    private final ModelPart rightRearIdler;
    private final ModelPart leftCarrierRoller;
    private final ModelPart rightCarrierRoller;
    /**
     * One entry per road wheel: index i is road_wheel_i, whose z offset came from roadZ[i].
     */
    private final ModelPart[] leftRoadWheels;
    private final ModelPart[] rightRoadWheels;
    /**
     * One entry per link, from track_link_0 to track_link_43; link i sits i link spacings ahead of
     * the track travel on the loop.
     */
    private final ModelPart[] leftTrackLinks;
    private final ModelPart[] rightTrackLinks;
    private final ModelPart mainBody;
    private final ModelPart pushArms;
    private final ModelPart blade;
    private final ModelPart moldboard;
    private final ModelPart carriedMaterial;
    private final ModelPart leftCylinder;
    private final ModelPart rightCylinder;
    private final ModelPart leftCylinderRod;
    private final ModelPart rightCylinderRod;
    private final ModelPart beaconReflector;
    private final ModelPart ripper;
    private final ModelPart workLampLeft;
    private final ModelPart workLampRight;

    /**
     * Push arm pivot in main-body space; the cylinder aiming math relies on these matching the
     * push_arms offset in createBodyLayer.
     */
    private static final float PUSH_ARM_PIVOT_Y = 10.0F;
    private static final float PUSH_ARM_PIVOT_Z = -6.0F;
    /**
     * Fixed barrel pivot of both cylinders, equal to their part offsets.
     */
    private static final float CYLINDER_BASE_Y = -16.0F;
    private static final float CYLINDER_BASE_Z = 38.0F;
    /**
     * Distance along the arm from its pivot to the point the cylinders aim at.
     */
    private static final float CYLINDER_ATTACH_ARM_DIST = 52.0F;
    /**
     * The rod pivot sits 12 along the barrel and its box is 18 long, so the rod tip ends 12 plus
     * the scaled rod length from the barrel pivot.
     */
    private static final float CYLINDER_ROD_START_Z = 12.0F;
    private static final float CYLINDER_ROD_MODEL_LENGTH = 18.0F;
    /**
     * Rolling radii, each half the edge of that wheel's main box (16, 14, 14, 8, 7); rotation is
     * travel divided by radius, so rim speed matches link speed.
     */
    private static final float SPROCKET_RADIUS = 8.0F;
    private static final float FRONT_IDLER_RADIUS = 7.0F;
    private static final float REAR_IDLER_RADIUS = 7.0F;
    private static final float ROAD_WHEEL_RADIUS = 4.0F;
    private static final float CARRIER_ROLLER_RADIUS = 3.5F;
    private static final int TRACK_LINK_COUNT = 44;

    /**
     * Segment lengths of the link loop. Arcs are radius times swept angle: rear idler 7 × 130.897°
     * ≈ 15.99, sprocket 8 × 69.84° ≈ 9.75, front idler 7 × 159.263° ≈ 19.46, and the three angles
     * add up to 360°. Straights are chord lengths, e.g. incline sqrt(15.244² + 20.655²) ≈ 25.67.
     */
    private static final float ARC_REAR_LEN = 15.99F;
    private static final float LEN_INCLINE = 25.67F;
    private static final float ARC_SPROCKET_LEN = 9.75F;
    private static final float LEN_SLOPE = 53.88F;
    private static final float ARC_FRONT_LEN = 19.46F;
    private static final float LEN_BOTTOM = 66.0F;

    /**
     * Equals the segment sum 66 + 15.99 + 25.67 + 9.75 + 53.88 + 19.46 = 190.75; if the two drift
     * apart, links jump where wrapLoopDistance wraps.
     */
    public static final float TRACK_LOOP_LENGTH = 190.75F;

    /**
     * Both tracks use the same child names, so each side's parts are looked up under its own track
     * part. The counts 8 and TRACK_LINK_COUNT must match the loops that created the children.
     */
    public HeavyBulldozerModel(ModelPart root) {
        super(root);
        this.undercarriage = root.getChild("undercarriage");
        ModelPart leftTrack = this.undercarriage.getChild("left_track");
        ModelPart rightTrack = this.undercarriage.getChild("right_track");
        this.leftDriveSprocket = leftTrack.getChild("drive_sprocket");
        this.rightDriveSprocket = rightTrack.getChild("drive_sprocket");
        this.leftFrontIdler = leftTrack.getChild("front_idler");
        this.rightFrontIdler = rightTrack.getChild("front_idler");
        this.leftRearIdler = leftTrack.getChild("rear_idler");
        this.rightRearIdler = rightTrack.getChild("rear_idler");
        this.leftCarrierRoller = leftTrack.getChild("carrier_roller");
        this.rightCarrierRoller = rightTrack.getChild("carrier_roller");
        this.leftRoadWheels = children(leftTrack, "road_wheel_", 8);
        this.rightRoadWheels = children(rightTrack, "road_wheel_", 8);
        this.leftTrackLinks = children(leftTrack, "track_link_", TRACK_LINK_COUNT);
        this.rightTrackLinks = children(rightTrack, "track_link_", TRACK_LINK_COUNT);

        this.mainBody = root.getChild("main_body");
        this.pushArms = this.mainBody.getChild("push_arms");
        this.blade = this.pushArms.getChild("blade");
        this.moldboard = this.blade.getChild("moldboard");
        this.carriedMaterial = this.moldboard.getChild("carried_material");
        this.leftCylinder = this.mainBody.getChild("left_cylinder");
        this.rightCylinder = this.mainBody.getChild("right_cylinder");
        this.leftCylinderRod = this.leftCylinder.getChild("rod");
        this.rightCylinderRod = this.rightCylinder.getChild("rod");
        // The reflector is nested under beacon_base, so it is reached through that part.
        this.beaconReflector = this.mainBody.getChild("beacon_base").getChild("beacon_reflector");
        this.ripper = this.mainBody.getChild("ripper");
        this.workLampLeft = this.mainBody.getChild("work_lamp_left");
        this.workLampRight = this.mainBody.getChild("work_lamp_right");
    }

    /**
     * Collects prefix0 through prefix(count-1) in index order, e.g. road_wheel_0 to road_wheel_7;
     * a count of 0 gives an empty array.
     */
    private static ModelPart[] children(ModelPart parent, String prefix, int count) {
        ModelPart[] parts = new ModelPart[count];
        for (int i = 0; i < count; i++) {
            parts[i] = parent.getChild(prefix + i);
        }
        return parts;
    }

    /**
     * Side frame used by both tracks; each call returns a new builder, and setupAnim never moves
     * these boxes.
     */
    private static CubeListBuilder crawlerStaticTriangularFrame() {
        return CubeListBuilder.create()
                .texOffs(164, 0).addBox(-2.5F, 11.0F, -32.0F, 5.0F, 6.0F, 70.0F)
                .texOffs(164, 0).addBox(-3.0F, -6.0F, -24.0F, 6.0F, 18.0F, 18.0F)
                .texOffs(164, 0).addBox(-4.0F, 10.0F, 18.0F, 8.0F, 6.0F, 16.0F)
                .texOffs(164, 0).addBox(-4.5F, 9.5F, 22.0F, 9.0F, 7.0F, 2.0F)
                .texOffs(164, 0).addBox(-4.5F, 9.5F, 27.0F, 9.0F, 7.0F, 2.0F);
    }

    /**
     * Adds the parts that setupAnim turns or moves to one track. The wheel pivots are the circle
     * centres that the link loop follows: sprocket (y -5, z -14, radius 8), front idler (y 15, z
     * 36, radius 7) and rear idler (y 15, z -30, radius 7). Moving one means recomputing the loop
     * constants. Each wheel's boxes are centred on its pivot, so xRot spins it in place.
     */
    private static void addCrawlerMovingParts(PartDefinition track, boolean isLeft) {
        // The hub box is 11.2 wide either way; isLeft makes it span -7.2 to 4.0 on the left track
        // and -4.0 to 7.2 on the right, so it sticks out on the side away from the body.
        track.addOrReplaceChild("drive_sprocket", CubeListBuilder.create()
                        .texOffs(164, 0).addBox(-6.0F, -8.0F, -8.0F, 12.0F, 16.0F, 16.0F)
                        .texOffs(0, 0).addBox(-6.4F, -2.5F, -9.0F, 12.8F, 5.0F, 18.0F)
                        .texOffs(0, 0).addBox(-6.4F, -9.0F, -2.5F, 12.8F, 18.0F, 5.0F)
                        .texOffs(404, 90).addBox(isLeft ? -7.2F : -4.0F, -4.0F, -4.0F, 11.2F, 8.0F, 8.0F),
                PartPose.offset(0.0F, -5.0F, -14.0F));
        track.addOrReplaceChild("front_idler", CubeListBuilder.create()
                        .texOffs(164, 0).addBox(-5.5F, -7.0F, -7.0F, 11.0F, 14.0F, 14.0F)
                    .texOffs(0, 0).addBox(-5.8F, -2.0F, -7.8F, 11.6F, 4.0F, 15.6F)
                    .texOffs(0, 0).addBox(-5.8F, -7.8F, -2.0F, 11.6F, 15.6F, 4.0F)
                        .texOffs(404, 90).addBox(-6.2F, -3.0F, -3.0F, 12.4F, 6.0F, 6.0F),
                PartPose.offset(0.0F, 15.0F, 36.0F));
        track.addOrReplaceChild("rear_idler", CubeListBuilder.create()
                        .texOffs(164, 0).addBox(-5.5F, -7.0F, -7.0F, 11.0F, 14.0F, 14.0F)
                    .texOffs(0, 0).addBox(-5.8F, -2.0F, -7.8F, 11.6F, 4.0F, 15.6F)
                    .texOffs(0, 0).addBox(-5.8F, -7.8F, -2.0F, 11.6F, 15.6F, 4.0F)
                        .texOffs(404, 90).addBox(-6.2F, -3.0F, -3.0F, 12.4F, 6.0F, 6.0F),
                PartPose.offset(0.0F, 15.0F, -30.0F));
        track.addOrReplaceChild("carrier_roller", CubeListBuilder.create()
                        .texOffs(164, 0).addBox(-5.0F, -3.5F, -3.5F, 10.0F, 7.0F, 7.0F)
                        .texOffs(404, 90).addBox(-5.4F, -1.5F, -1.5F, 10.8F, 3.0F, 3.0F),
                PartPose.offset(0.0F, -2.5F, 11.0F));

        // Eight road wheels 7 apart; at y 18 with radius 4, their rims reach y 22, the height of
        // the loop's bottom run.
        float[] roadZ = {-22.0F, -15.0F, -8.0F, -1.0F, 6.0F, 13.0F, 20.0F, 27.0F};
        for (int i = 0; i < roadZ.length; i++) {
            track.addOrReplaceChild("road_wheel_" + i, CubeListBuilder.create()
                            .texOffs(164, 0).addBox(-5.0F, -4.0F, -4.0F, 10.0F, 8.0F, 8.0F)
                            .texOffs(404, 90).addBox(-5.5F, -1.8F, -1.8F, 11.0F, 3.6F, 3.6F),
                    PartPose.offset(0.0F, 18.0F, roadZ[i]));
        }

        // Links start at the bottom run's start (y 22, z 36); setupAnim overwrites their offsets
        // and xRot on every call.
        for (int i = 0; i < TRACK_LINK_COUNT; i++) {
            track.addOrReplaceChild("track_link_" + i, CubeListBuilder.create()
                            .texOffs(0, 0).addBox(-6.5F, -0.7F, -2.0F, 13.0F, 1.4F, 4.0F)
                            .texOffs(0, 0).addBox(-6.8F, -1.9F, -0.6F, 13.6F, 1.2F, 1.2F),
                    PartPose.offset(0.0F, 22.0F, 36.0F));
        }
    }

    /**
     * Both boxes are built around the part origin, so x, y and z give the lamp's place in
     * main-body space.
     */
    private static void addWorkLamp(PartDefinition mainBody, String name, float x, float y, float z) {
        // Lamp housing with the lens face in front of it.
        mainBody.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(482, 0).addBox(-1.8F, -1.5F, -0.7F, 3.6F, 2.6F, 1.1F)
                        .texOffs(485, 3).addBox(-1.5F, -1.2F, 0.35F, 3.0F, 2.0F, 0.45F),
                PartPose.offset(x, y, z));
    }

    /**
     * Part names given here are the keys the constructor looks up. Tracks sit at x ±27, cylinders
     * at x ±15 and the arms pivot at y 10, z -6.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition undercarriage = root.addOrReplaceChild("undercarriage", CubeListBuilder.create()
                        .texOffs(164, 0).addBox(-18.0F, 8.0F, -32.0F, 36.0F, 12.0F, 72.0F)
                        .texOffs(164, 0).addBox(-12.0F, 9.0F, 40.0F, 24.0F, 8.0F, 6.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));
        // Both tracks get the same frame and moving parts; only the x offset and isLeft differ.
        PartDefinition leftTrack = undercarriage.addOrReplaceChild("left_track",
                crawlerStaticTriangularFrame(), PartPose.offset(-27.0F, 0.0F, 0.0F));
        addCrawlerMovingParts(leftTrack, true);
        PartDefinition rightTrack = undercarriage.addOrReplaceChild("right_track",
                crawlerStaticTriangularFrame(), PartPose.offset(27.0F, 0.0F, 0.0F));
        addCrawlerMovingParts(rightTrack, false);

        PartDefinition mainBody = root.addOrReplaceChild("main_body", CubeListBuilder.create()
                        .texOffs(0, 76).addBox(-17.0F, -18.0F, 0.0F, 34.0F, 26.0F, 46.0F)
                        .texOffs(105, 85).addBox(-16.0F, -17.0F, 46.0F, 32.0F, 24.0F, 4.0F)
                        .texOffs(164, 0).addBox(-18.0F, -6.0F, -26.0F, 36.0F, 14.0F, 28.0F)
                        .texOffs(0, 76).addBox(-18.0F, -12.0F, -32.0F, 36.0F, 18.0F, 8.0F)
                        .texOffs(424, 184).addBox(-8.0F, -40.0F, 16.0F, 3.5F, 23.0F, 3.5F)
                        .texOffs(424, 184).addBox(4.5F, -40.0F, 16.0F, 3.5F, 23.0F, 3.5F)
                        .texOffs(424, 184).addBox(-8.5F, -42.0F, 15.5F, 4.5F, 2.0F, 4.5F)
                        .texOffs(424, 184).addBox(4.0F, -42.0F, 15.5F, 4.5F, 2.0F, 4.5F)
                        .texOffs(424, 184).addBox(-15.0F, -26.0F, 24.0F, 5.0F, 9.0F, 5.0F)
                        .texOffs(424, 184).addBox(10.0F, -26.0F, 24.0F, 5.0F, 9.0F, 5.0F)
                        .texOffs(424, 184).addBox(-16.0F, -28.5F, 23.0F, 7.0F, 2.5F, 7.0F)
                        .texOffs(424, 184).addBox(9.0F, -28.5F, 23.0F, 7.0F, 2.5F, 7.0F)
                        .texOffs(424, 264).addBox(-22.0F, -6.0F, -26.0F, 4.0F, 2.0F, 32.0F)
                        .texOffs(424, 264).addBox(18.0F, -6.0F, -26.0F, 4.0F, 2.0F, 32.0F)
                        .texOffs(184, 76).addBox(-22.5F, -22.0F, -26.0F, 1.0F, 16.0F, 1.0F)
                        .texOffs(184, 76).addBox(-22.5F, -22.0F, 4.0F, 1.0F, 16.0F, 1.0F)
                        .texOffs(184, 76).addBox(-22.5F, -22.0F, -26.0F, 1.0F, 1.5F, 30.0F)
                        .texOffs(184, 76).addBox(21.5F, -22.0F, -26.0F, 1.0F, 16.0F, 1.0F)
                        .texOffs(184, 76).addBox(21.5F, -22.0F, 4.0F, 1.0F, 16.0F, 1.0F)
                        .texOffs(184, 76).addBox(21.5F, -22.0F, -26.0F, 1.0F, 1.5F, 30.0F)
                        .texOffs(184, 76).addBox(-16.0F, -42.0F, -24.0F, 32.0F, 4.0F, 28.0F)
                        .texOffs(184, 76).addBox(-15.0F, -38.0F, 1.0F, 3.0F, 32.0F, 3.0F)
                        .texOffs(184, 76).addBox(12.0F, -38.0F, 1.0F, 3.0F, 32.0F, 3.0F)
                        .texOffs(184, 76).addBox(-15.0F, -38.0F, -23.0F, 3.0F, 32.0F, 3.0F)
                        .texOffs(184, 76).addBox(12.0F, -38.0F, -23.0F, 3.0F, 32.0F, 3.0F)
                        .texOffs(184, 76).addBox(-13.0F, -22.0F, -23.0F, 26.0F, 16.0F, 2.0F)
                        .texOffs(344, 0).addBox(-12.0F, -37.0F, 2.0F, 24.0F, 20.0F, 1.0F)
                        .texOffs(344, 0).addBox(-15.5F, -37.0F, -20.0F, 1.0F, 18.0F, 20.0F)
                        .texOffs(344, 0).addBox(14.5F, -37.0F, -20.0F, 1.0F, 18.0F, 20.0F)
                        .texOffs(344, 0).addBox(-12.0F, -37.0F, -22.5F, 24.0F, 15.0F, 1.0F)
                        .texOffs(0, 324).addBox(-5.0F, -12.0F, -14.0F, 10.0F, 6.0F, 10.0F)
                        .texOffs(0, 324).addBox(-5.0F, -26.0F, -14.0F, 10.0F, 14.0F, 3.0F)
                        .texOffs(70, 324).addBox(-10.0F, -16.0F, -12.0F, 3.5F, 8.0F, 12.0F)
                        .texOffs(70, 324).addBox(6.5F, -16.0F, -12.0F, 3.5F, 8.0F, 12.0F)
                        .texOffs(70, 324).addBox(-8.0F, -14.0F, -1.0F, 16.0F, 6.0F, 4.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // The ripper pivots at its offset (y 4, z -32), the body's -z end, so setupAnim's xRot
        // swings it about that point.
        mainBody.addOrReplaceChild("ripper", CubeListBuilder.create()
                        .texOffs(264, 254).addBox(-16.0F, -4.0F, -6.0F, 32.0F, 14.0F, 6.0F)
                        .texOffs(264, 254).addBox(-14.0F, -2.0F, -14.0F, 5.0F, 4.0F, 10.0F)
                        .texOffs(264, 254).addBox(9.0F, -2.0F, -14.0F, 5.0F, 4.0F, 10.0F)
                        .texOffs(264, 254).addBox(-14.0F, 6.0F, -14.0F, 5.0F, 4.0F, 10.0F)
                        .texOffs(264, 254).addBox(9.0F, 6.0F, -14.0F, 5.0F, 4.0F, 10.0F)
                        .texOffs(424, 264).addBox(-18.0F, -3.0F, -16.0F, 36.0F, 12.0F, 5.0F)
                        .texOffs(354, 254).addBox(-3.0F, -8.0F, -20.0F, 6.0F, 26.0F, 7.0F)
                        .texOffs(354, 254).addBox(-3.0F, 14.0F, -24.0F, 6.0F, 6.0F, 8.0F)
                        .texOffs(0, 284).addBox(-3.5F, 16.0F, -28.0F, 7.0F, 4.5F, 6.0F),
                PartPose.offset(0.0F, 4.0F, -32.0F));

        PartDefinition beaconBase = mainBody.addOrReplaceChild("beacon_base",
                CubeListBuilder.create().texOffs(444, 0).addBox(-3.0F, -47.0F, -10.0F, 6.0F, 5.0F, 6.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));
        beaconBase.addOrReplaceChild("beacon_reflector",
                CubeListBuilder.create().texOffs(444, 0).addBox(-2.0F, -2.0F, -2.5F, 4.0F, 4.0F, 5.0F),
                PartPose.offset(0.0F, -44.5F, -7.0F));

        // Work lamps are attached to the main body, not to the blade
        addWorkLamp(mainBody, "work_lamp_left", WorkLights.LEFT[0], WorkLights.LEFT[1], WorkLights.LEFT[2]);
        // The RIGHT entries, like LEFT, are read as x, y and z in index order 0 to 2.
        addWorkLamp(mainBody, "work_lamp_right", WorkLights.RIGHT[0], WorkLights.RIGHT[1], WorkLights.RIGHT[2]);

        // The barrel boxes extend along local +z from the pivot, so the xRot set in setupAnim
        // points that axis at the arm.
        PartDefinition leftCylinder = mainBody.addOrReplaceChild("left_cylinder",
                CubeListBuilder.create()
                        .texOffs(264, 174).addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F)
                        .texOffs(404, 90).addBox(-2.5F, -2.5F, 0.0F, 5.0F, 5.0F, 16.0F)
                        .texOffs(404, 90).addBox(-3.0F, -3.0F, 14.0F, 6.0F, 6.0F, 3.0F),
                PartPose.offset(-15.0F, CYLINDER_BASE_Y, CYLINDER_BASE_Z));
        // The rod's 18-long box starts at its pivot, z 12 along the barrel, so zScale stretches it
        // outward from there.
        leftCylinder.addOrReplaceChild("rod",
                CubeListBuilder.create().texOffs(440, 90).addBox(-1.5F, -1.5F, 0.0F, 3.0F, 3.0F, 18.0F),
                PartPose.offset(0.0F, 0.0F, CYLINDER_ROD_START_Z));

        PartDefinition rightCylinder = mainBody.addOrReplaceChild("right_cylinder",
                CubeListBuilder.create()
                        .texOffs(264, 174).addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F)
                        .texOffs(404, 90).addBox(-2.5F, -2.5F, 0.0F, 5.0F, 5.0F, 16.0F)
                        .texOffs(404, 90).addBox(-3.0F, -3.0F, 14.0F, 6.0F, 6.0F, 3.0F),
                PartPose.offset(15.0F, CYLINDER_BASE_Y, CYLINDER_BASE_Z));
        rightCylinder.addOrReplaceChild("rod",
                CubeListBuilder.create().texOffs(440, 90).addBox(-1.5F, -1.5F, 0.0F, 3.0F, 3.0F, 18.0F),
                PartPose.offset(0.0F, 0.0F, CYLINDER_ROD_START_Z));

        // Arms pivot at y 10, z -6 relative to the body, values mirrored by PUSH_ARM_PIVOT_Y and
        // PUSH_ARM_PIVOT_Z; the side beams run 58 along +z.
        PartDefinition pushArms = mainBody.addOrReplaceChild("push_arms", CubeListBuilder.create()
                        .texOffs(264, 174).addBox(-38.0F, -5.0F, -6.0F, 6.0F, 10.0F, 10.0F)
                        .texOffs(264, 174).addBox(32.0F, -5.0F, -6.0F, 6.0F, 10.0F, 10.0F)
                        .texOffs(264, 174).addBox(-37.0F, -3.0F, -2.0F, 5.0F, 6.0F, 58.0F)
                        .texOffs(264, 174).addBox(32.0F, -3.0F, -2.0F, 5.0F, 6.0F, 58.0F)
                        .texOffs(264, 174).addBox(-34.0F, -2.0F, 32.0F, 16.0F, 4.0F, 5.0F)
                        .texOffs(264, 174).addBox(18.0F, -2.0F, 32.0F, 16.0F, 4.0F, 5.0F)
                .texOffs(404, 90).addBox(-36.0F, -7.0F, 42.0F, 4.0F, 6.0F, 8.0F)
                .texOffs(404, 90).addBox(32.0F, -7.0F, 42.0F, 4.0F, 6.0F, 8.0F)
                .texOffs(264, 174).addBox(-33.0F, -2.0F, 48.0F, 66.0F, 5.0F, 6.0F),
                PartPose.offset(0.0F, PUSH_ARM_PIVOT_Y, PUSH_ARM_PIVOT_Z));

        // An empty part 56 along the arms that serves as the blade's pivot; the constructor stores
        // it as blade, and BladePose.apply receives it together with the moldboard.
        PartDefinition bladePivot = pushArms.addOrReplaceChild("blade",
                CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 56.0F));

        // The wings and carried_material hang from the moldboard and follow its pose.
        PartDefinition moldboard = bladePivot.addOrReplaceChild("moldboard", CubeListBuilder.create()
                        .texOffs(0, 174).addBox(-30.0F, -12.0F, 0.0F, 60.0F, 28.0F, 6.0F)
                        .texOffs(0, 284).addBox(-30.0F, 14.0F, -1.0F, 60.0F, 4.0F, 8.0F)
                        .texOffs(0, 174).addBox(-30.0F, -18.0F, 1.0F, 60.0F, 6.0F, 3.0F)
                        .texOffs(0, 174).addBox(-20.0F, -10.0F, -6.0F, 4.0F, 24.0F, 6.0F)
                        .texOffs(0, 174).addBox(-2.0F, -10.0F, -6.0F, 4.0F, 24.0F, 6.0F)
                        .texOffs(0, 174).addBox(16.0F, -10.0F, -6.0F, 4.0F, 24.0F, 6.0F)
                        .texOffs(264, 174).addBox(-38.0F, -6.0F, -8.0F, 76.0F, 14.0F, 8.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Wing yaw in radians, mirrored: the left wing turns by +0.451 and the right by -0.451,
        // about hinges at the moldboard edges x ±30 where their boxes begin.
        float wingOpen = 0.451F;
        moldboard.addOrReplaceChild("left_wing", CubeListBuilder.create()
                        .texOffs(0, 174).addBox(-20.0F, -12.0F, 0.0F, 20.0F, 28.0F, 6.0F)
                        .texOffs(0, 284).addBox(-20.0F, 14.0F, -1.0F, 20.0F, 4.0F, 8.0F)
                        .texOffs(0, 174).addBox(-20.0F, -18.0F, 1.0F, 20.0F, 6.0F, 3.0F),
                PartPose.offsetAndRotation(-30.0F, 0.0F, 0.0F, 0.0F, wingOpen, 0.0F));
        moldboard.addOrReplaceChild("right_wing", CubeListBuilder.create()
                        .texOffs(0, 174).addBox(0.0F, -12.0F, 0.0F, 20.0F, 28.0F, 6.0F)
                        .texOffs(0, 284).addBox(0.0F, 14.0F, -1.0F, 20.0F, 4.0F, 8.0F)
                        .texOffs(0, 174).addBox(0.0F, -18.0F, 1.0F, 20.0F, 6.0F, 3.0F),
                PartPose.offsetAndRotation(30.0F, 0.0F, 0.0F, 0.0F, -wingOpen, 0.0F));
        // Placed under the moldboard, which is where the constructor looks for it.
        moldboard.addOrReplaceChild("carried_material", CubeListBuilder.create()
                .texOffs(144, 324).addBox(-44.0F, 2.0F, 2.0F, 88.0F, 14.0F, 9.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // The texOffs values above are laid out on this 512 by 512 texture.
        return LayerDefinition.create(mesh, 512, 512);
    }

    /**
     * Returns the left lamp part, placed from WorkLights.LEFT; setupAnim never changes its pose.
     */
    public ModelPart workLampLeft() {
        return this.workLampLeft;
    }

    /**
     * Returns the right lamp part, placed from WorkLights.RIGHT.
     */
    public ModelPart workLampRight() {
        return this.workLampRight;
    }

    /** The two work lamps, drawn together as the front lights. */
    public ModelPart headlights() {
        return new ModelPart(List.of(), Map.of("left", this.workLampLeft, "right", this.workLampRight));
    }

    /** The heavy model builds no rear lamp parts; its tail lights are the renderer's glow quads alone. */
    public ModelPart taillights() {
        return new ModelPart(List.of(), Map.of());
    }

    public ModelPart beaconBase() {
        return this.mainBody.getChild("beacon_base");
    }

    public ModelPart beaconReflector() {
        return this.beaconReflector;
    }

    /**
     * Each assignment is absolute, so no pose depends on the previous call. The arm angle is
     * computed once and reused for the arms, the blade pose and the cylinders, which keeps them in
     * agreement.
     */
    @Override
    public void setupAnim(HeavyBulldozerRenderState state) {
        // Each side gets its own travel, so the two tracks can move by different amounts.
        animateCrawler(state.leftTrackTravel, this.leftDriveSprocket, this.leftFrontIdler, this.leftRearIdler,
                this.leftCarrierRoller, this.leftRoadWheels, this.leftTrackLinks);
        animateCrawler(state.rightTrackTravel, this.rightDriveSprocket, this.rightFrontIdler, this.rightRearIdler,
                this.rightCarrierRoller, this.rightRoadWheels, this.rightTrackLinks);

        // bladeHeight times 0.38 gives the arm tilt in radians; for example, bladeHeight 1 gives
        // 0.38 rad.
        float armAngle = state.bladeHeight * 0.38F;
        this.pushArms.xRot = armAngle;
        BladePose.apply(this.blade, this.moldboard, armAngle, state.bladeAngle, state.bladeYaw, 48.0F);
        // The angle is built in degrees, then converted: ripperLift 0 gives -18°, 0.5 gives 2° and
        // 1 gives 22°.
        this.ripper.xRot = (float) Math.toRadians(-18.0F + state.ripperLift * 40.0F);

        // Aim the hydraulic cylinders at their attachment point on the push arms
        float targetY = PUSH_ARM_PIVOT_Y - CYLINDER_ATTACH_ARM_DIST * (float) Math.sin(armAngle);
        // The target is the point 52 along the arm from its pivot, turned by armAngle with y =
        // pivot - d·sin and z = pivot + d·cos; at armAngle 0 it is y 10, z 46.
        float targetZ = PUSH_ARM_PIVOT_Z + CYLINDER_ATTACH_ARM_DIST * (float) Math.cos(armAngle);
        float dy = targetY - CYLINDER_BASE_Y;
        float dz = targetZ - CYLINDER_BASE_Z;
        // At armAngle 0: dy = 10 - (-16) = 26 and dz = 46 - 38 = 8, so cylLength = sqrt(740) ≈
        // 27.2.
        float cylLength = (float) Math.sqrt(dy * dy + dz * dz);
        // Inverts the same relation as the target formula (dy = -L·sin a, dz = L·cos a), so the
        // barrel's local +z points at the target; at armAngle 0 this is atan2(-26, 8) ≈ -1.27 rad.
        float cylAngle = (float) Math.atan2(-dy, dz);
        this.leftCylinder.xRot = cylAngle;
        this.rightCylinder.xRot = cylAngle;
        // The rod fills what remains past its start at 12, clamped to 3..18. At armAngle 0 that is
        // 27.2 - 12 = 15.2, so rodScale ≈ 0.84. Past a cylinder length of 30 the rod stays at full
        // length, and below 15 it stays at 3.
        float rodLength = Math.max(3.0F, Math.min(CYLINDER_ROD_MODEL_LENGTH, cylLength - CYLINDER_ROD_START_Z));
        float rodScale = rodLength / CYLINDER_ROD_MODEL_LENGTH;
        this.leftCylinderRod.zScale = rodScale;
        this.rightCylinderRod.zScale = rodScale;

        this.carriedMaterial.visible = false;

        // beaconSpin goes straight into yRot, and beaconFlash shows or hides the reflector.
        this.beaconReflector.yRot = state.beaconSpin;
        this.beaconReflector.visible = state.beaconFlash;
    }

    /**
     * Turns each wheel by travel / radius radians, the angle whose rim arc equals travel: travel 8
     * turns the sprocket -1 rad and each road wheel -2 rad. All wheels share the negative sign, so
     * they turn the same way.
     */
    private static void animateCrawler(
            float travel,
            ModelPart driveSprocket,
            ModelPart frontIdler,
            ModelPart rearIdler,
            ModelPart carrierRoller,
            ModelPart[] roadWheels,
            ModelPart[] links
    ) {
        driveSprocket.xRot = -travel / SPROCKET_RADIUS;
        frontIdler.xRot = -travel / FRONT_IDLER_RADIUS;
        rearIdler.xRot = -travel / REAR_IDLER_RADIUS;
        carrierRoller.xRot = -travel / CARRIER_ROLLER_RADIUS;
        for (ModelPart roadWheel : roadWheels) {
            roadWheel.xRot = -travel / ROAD_WHEEL_RADIUS;
        }

        // 190.75 / 44 ≈ 4.335 between links, so the 44 links cover the loop evenly, and after
        // wrapping link 43 sits one spacing behind link 0.
        float linkSpacing = TRACK_LOOP_LENGTH / TRACK_LINK_COUNT;
        for (int i = 0; i < links.length; i++) {
            // All links shift by the same travel, so the chain moves as one; wrapping keeps the
            // placement input within [0, 190.75).
            placeTrackLinkOnTriangularLoop(links[i], wrapLoopDistance(travel + i * linkSpacing));
        }
    }

    /**
     * Java's % keeps the dividend's sign, so negative travel leaves a negative remainder that the
     * add moves into range: -10 becomes 180.75, and 200 becomes 9.25.
     */
    private static float wrapLoopDistance(float distance) {
        distance %= TRACK_LOOP_LENGTH;
        if (distance < 0.0F) {
            distance += TRACK_LOOP_LENGTH;
        }
        return distance;
    }

    // Loop segments in order: bottom run, rear idler arc, incline, sprocket arc, slope, front idler arc.
    private static void placeTrackLinkOnTriangularLoop(ModelPart link, float distance) {
        // Bottom run at y 22, from z 36 back to z -30, where both idler circles reach centre y 15
        // plus radius 7; xRot π turns the link over. For example, distance 10 puts a link at z 26.
        if (distance < LEN_BOTTOM) {
            link.z = 36.0F - distance;
            link.y = 22.0F;
            link.xRot = (float) Math.PI;
            return;
        }
        // Each branch subtracts its own length, so the next branch measures distance from the
        // start of its segment.
        distance -= LEN_BOTTOM;

        if (distance < ARC_REAR_LEN) {
            float t = distance / ARC_REAR_LEN;
            // phi sweeps from 90° to 220.897° around the rear idler centre (z -30, y 15); at 90°
            // it gives z -30, y 22, where the bottom run ends. xRot = phi + 90° keeps the link
            // tangent and equals π at the start, matching the bottom run.
            float phi = (float) Math.toRadians(90.0 + t * 130.897);
            link.z = -30.0F + 7.0F * (float) Math.cos(phi);
            link.y = 15.0F + 7.0F * (float) Math.sin(phi);
            link.xRot = phi + (float) (Math.PI / 2.0);
            return;
        }
        distance -= ARC_REAR_LEN;

        if (distance < LEN_INCLINE) {
            float t = distance / LEN_INCLINE;
            // Straight from the rear idler exit (z -35.291, y 10.417) to the sprocket entry (z
            // -20.047, y -10.238), both points on the neighbouring circles at 220.897°; xRot
            // 310.897° is that angle plus 90°.
            link.z = -35.291F + t * (35.291F - 20.047F);
            link.y = 10.417F + t * (-10.238F - 10.417F);
            link.xRot = (float) Math.toRadians(310.897);
            return;
        }
        distance -= LEN_INCLINE;

        if (distance < ARC_SPROCKET_LEN) {
            float t = distance / ARC_SPROCKET_LEN;
            // phi sweeps from 220.897° to 290.737° around the sprocket centre (z -14, y -5); at
            // the start it reproduces the incline's end point.
            float phi = (float) Math.toRadians(220.897 + t * (290.737 - 220.897));
            link.z = -14.0F + 8.0F * (float) Math.cos(phi);
            link.y = -5.0F + 8.0F * (float) Math.sin(phi);
            link.xRot = phi + (float) (Math.PI / 2.0);
            return;
        }
        distance -= ARC_SPROCKET_LEN;

        if (distance < LEN_SLOPE) {
            float t = distance / LEN_SLOPE;
            // Straight from the sprocket exit (z -11.167, y -12.482) to the front idler entry (z
            // 38.479, y 8.454); xRot 380.737° is 290.737° plus 90°.
            link.z = -11.167F + t * 49.646F;
            link.y = -12.482F + t * 20.936F;
            link.xRot = (float) Math.toRadians(380.737);
            return;
        }

        // This last segment has no upper bound check; wrapping keeps distance below 190.75, so t
        // here stays within 0..1.
        distance -= LEN_SLOPE;
        float t = distance / ARC_FRONT_LEN;
        // phi sweeps from 290.737° to 450° around the front idler (z 36, y 15) and ends at z 36, y
        // 22, the bottom run's start, which closes the loop; there xRot is 540°, the same turn as
        // π.
        float phi = (float) Math.toRadians(290.737 + t * (450.0 - 290.737));
        link.z = 36.0F + 7.0F * (float) Math.cos(phi);
        link.y = 15.0F + 7.0F * (float) Math.sin(phi);
        link.xRot = phi + (float) (Math.PI / 2.0);
    }
}
