/*
 * Turns bulldozer entity data into a render state each frame, then submits the body, the emissive
 * lights and the spoil bands from that state. extractRenderState copies pose, blade, engine and
 * load values. It also advances track-belt travel that persists per entity in a weak map, so the
 * belts keep moving smoothly between frames. submit applies yaw, pitch and roll, flips into model
 * space and poses the model from the state. It then submits the body, the lights and the spoil
 * bands, all under one pushed pose.
 */
package com.brileria.groundworksbulldozer.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.client.GroundworksBulldozerClient;
import com.brileria.groundworksbulldozer.client.model.BulldozerModel;
import com.brileria.groundworksbulldozer.client.model.SpoilHeapModel;
import com.brileria.groundworksbulldozer.entity.GroundworksBulldozerEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Renders the bulldozer: vehicle pose (yaw+pitch+roll), track belts animated
 * from per-entity travel, spoil bands driven by load state, and headlight/
 * taillight and flashing-beacon emissive parts driven by engine state.
 */
public class BulldozerRenderer extends EntityRenderer<GroundworksBulldozerEntity, BulldozerRenderState> {

    public static final Identifier TEXTURE =
            GroundworksBulldozerMod.id("textures/entity/bulldozer.png");

    private final BulldozerModel model;
    private final SpoilHeapModel spoilDirt;
    private final SpoilHeapModel spoilSand;
    private final SpoilHeapModel spoilGravel;
    private final SpoilHeapModel spoilCobblestone;
    /**
     * WeakHashMap keys are held weakly, so an entity's entry can be dropped once nothing else
     * references that entity.
     */
    private final Map<GroundworksBulldozerEntity, TrackAnimationState> trackAnimations = new WeakHashMap<>();

    public BulldozerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new BulldozerModel(context.bakeLayer(GroundworksBulldozerClient.BULLDOZER_LAYER));
        // One heap model is built for each spoil material, and all four are handed to
        // SpoilBands.submit in this order.
        this.spoilDirt = SpoilHeapModel.standard(1);
        this.spoilSand = SpoilHeapModel.standard(2);
        this.spoilGravel = SpoilHeapModel.standard(3);
        this.spoilCobblestone = SpoilHeapModel.standard(4);
        this.shadowRadius = 1.8f;
    }

    @Override
    public BulldozerRenderState createRenderState() {
        return new BulldozerRenderState();
    }

    @Override
    public void extractRenderState(GroundworksBulldozerEntity entity, BulldozerRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.baseYaw = entity.getYRot(partialTick);
        state.basePitch = entity.getVehiclePitch();
        state.baseRoll = entity.getVehicleRoll();

        state.bladeHeight = entity.getVisualBladeHeight();
        state.bladeAngle = entity.getBladeAngle();
        state.bladeYaw = entity.getBladeYaw();

        state.leftTrackSpeed = entity.getTrackLeftSpeed();
        state.rightTrackSpeed = entity.getTrackRightSpeed();
        // The first extraction for an entity creates its track state with lastRenderTick still
        // NaN.
        TrackAnimationState trackAnimation = trackAnimations.computeIfAbsent(entity, ignored -> new TrackAnimationState());
        float renderTick = entity.tickCount + partialTick;
        // On the first frame the time is only recorded, so no travel is added against an unknown
        // earlier tick.
        if (Float.isNaN(trackAnimation.lastRenderTick)) {
            trackAnimation.lastRenderTick = renderTick;
        } else {
            // The frame delta is clamped to the range 0 to 5 ticks. A backwards step adds nothing,
            // and a long pause adds at most 5 ticks' worth of travel. Example: last 10.2, now 10.7
            // gives a delta of 0.5, and a speed of 0.25 then adds 0.25 × 16 × 0.5 = 2 to travel.
            float deltaTicks = Math.max(0.0f, Math.min(5.0f, renderTick - trackAnimation.lastRenderTick));
            trackAnimation.leftTravel += state.leftTrackSpeed * 16.0f * deltaTicks;
            trackAnimation.rightTravel += state.rightTrackSpeed * 16.0f * deltaTicks;
            // Wrapping stops travel from growing without bound across long sessions.
            trackAnimation.leftTravel = wrapTrackTravel(trackAnimation.leftTravel);
            trackAnimation.rightTravel = wrapTrackTravel(trackAnimation.rightTravel);
            trackAnimation.lastRenderTick = renderTick;
        }
        state.leftTrackTravel = trackAnimation.leftTravel;
        state.rightTrackTravel = trackAnimation.rightTravel;

        SpoilBands.copyLoad(entity, state);

        state.isPushing = entity.isPushing();
        state.isEngineRunning = entity.isEngineRunning();
        // The spin value grows by 0.75 per tick and is smoothed by partialTick.
        state.beaconSpin = (entity.tickCount + partialTick) * 0.75f;
        // Integer division makes a 10-tick cycle. The flash is on for ticks 0–4, off for 5–9, and
        // so on, changing only on whole ticks and only while the engine runs.
        state.beaconFlash = state.isEngineRunning && (entity.tickCount / 5) % 2 == 0;
    }

    /**
     * Travel is reduced only once its magnitude exceeds the loop length. Java's % keeps the sign,
     * so 130 becomes about 6.416 and -130 becomes about -6.416.
     */
    private static float wrapTrackTravel(float travel) {
        final float loop = 123.58407f;
        if (travel > loop || travel < -loop) {
            return travel % loop;
        }
        return travel;
    }

    @Override
    public void submit(BulldozerRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        poseStack.pushPose();
        // Yaw is applied first, so the pitch and roll that follow act in the vehicle's own turned
        // frame. Pitch and roll are skipped when they are within 0.01 of zero.
        poseStack.rotateDegrees(Axis.YP, -state.baseYaw);
        if (Math.abs(state.basePitch) > 0.01f) poseStack.rotateDegrees(Axis.XP, state.basePitch);
        if (Math.abs(state.baseRoll) > 0.01f) poseStack.rotateDegrees(Axis.ZP, -state.baseRoll);
        // Flip into model space and offset by 1.5 blocks.
        poseStack.scale(-1f, -1f, 1f);
        // This comes after the flip, so a model point at height y lands at 1.5 - y in world space.
        // A point at y = 1.5 therefore sits at the entity origin.
        poseStack.translate(0f, -1.5f, 0f);

        // The model must be posed before anything reads its parts, including the light parts and
        // the beacon base used in submitLights.
        model.setupAnim(state);
        submitNodeCollector.submitModel(model, state, poseStack,
                RenderTypes.entityTranslucent(TEXTURE),
                state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);

        // The lights and spoil bands reuse this transformed stack, so they follow the vehicle's
        // pose.
        submitLights(state, poseStack, submitNodeCollector);
        SpoilBands.submit(spoilDirt, spoilSand, spoilGravel, spoilCobblestone,
                state, poseStack, submitNodeCollector);

        poseStack.popPose();
    }

    /**
     * Engine-driven emissive extras: headlight/taillight faces and beacon
     * reflector, each with glow quads. Drawn with {@code RenderTypes.eyes}
     * so they read fullbright at night.
     */
    private void submitLights(BulldozerRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        // With the engine off, nothing emissive is drawn, including the beacon.
        if (!state.isEngineRunning) return;
        // The push keeps the beacon-base transform below from leaking into the spoil bands, which
        // are submitted afterwards.
        poseStack.pushPose();
        // Forward headlights, drawn from the diffuse texture.
        submitNodeCollector.submitModelPart(model.headlights(), poseStack,
                RenderTypes.eyes(TEXTURE), BulldozerLightGlow.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, BulldozerLightGlow.IDENTITY_UV);
        // Soft glow in front of each headlight.
        BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector,
                -0.53125f, -1.26875f, 0.271875f, 0.16f, 0.12f, 0x38D8F0FF);
        // This is the mirror of the previous glow at +x, for the other headlight.
        BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector,
                0.53125f, -1.26875f, 0.271875f, 0.16f, 0.12f, 0x38D8F0FF);
        // Taillights.
        submitNodeCollector.submitModelPart(model.taillights(), poseStack,
                RenderTypes.eyes(TEXTURE), BulldozerLightGlow.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, BulldozerLightGlow.IDENTITY_UV);
        BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector,
                -0.46875f, 0.40625f, -1.415625f, 0.18f, 0.14f, 0x40FF2222);
        BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector,
                0.46875f, 0.40625f, -1.415625f, 0.18f, 0.14f, 0x40FF2222);
        // Beacon reflector and glow flash while the engine runs.
        if (state.beaconFlash) {
            // This moves the stack into the beacon base's frame, so the reflector and its glow are
            // placed relative to it. It comes after the head- and taillights, so they are
            // unaffected.
            model.beaconBase().translateAndRotate(poseStack);
            submitNodeCollector.submitModelPart(model.beaconReflector(), poseStack,
                    RenderTypes.eyes(TEXTURE), BulldozerLightGlow.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, BulldozerLightGlow.IDENTITY_UV);
            BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector,
                    0f, -1.3125f, -0.084375f, 0.18f, 0.18f, 0x45FFAA18);
        }
        // Popping here undoes the beacon-base transform before control returns to submit.
        poseStack.popPose();
    }

    /** Per-entity track belt travel accumulated across rendered frames. */
    private static final class TrackAnimationState {
        /**
         * NaN marks an entity that has not been rendered yet. It must be tested with isNaN,
         * because every comparison with NaN is false.
         */
        float lastRenderTick = Float.NaN;
        /**
         * Travel gains speed × 16 per tick and is kept within ±123.58407 by wrapTrackTravel.
         */
        float leftTravel;
        float rightTravel;
    }
}
