/*
 * Turns a heavy bulldozer entity into draw calls in two phases: extractRenderState copies pose,
 * blade, track, spoil and light values into a HeavyBulldozerRenderState, and submit draws from
 * that state alone. Track scroll is not read from the entity; the renderer adds it up from track
 * speed and elapsed render time, in a weak map keyed by entity. submit rotates by yaw, pitch and
 * roll, flips the model, and submits the body, then the emissive lights and glows, then the spoil
 * heaps, all inside one pushed pose. Lights are drawn only while the engine runs, and the beacon
 * only on its flash phase.
 */
package com.brileria.groundworksbulldozer.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.client.GroundworksBulldozerClient;
import com.brileria.groundworksbulldozer.client.model.HeavyBulldozerModel;
import com.brileria.groundworksbulldozer.client.model.SpoilHeapModel;
import com.brileria.groundworksbulldozer.entity.HeavyBulldozerEntity;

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
 * Renders the {@link HeavyBulldozerEntity}: the machine model with animated tracks, its lights
 * while the engine runs, and the spoil carried on the blade.
 */
public class HeavyBulldozerRenderer extends EntityRenderer<HeavyBulldozerEntity, HeavyBulldozerRenderState> {

    /**
     * Used both for the translucent body pass and for the emissive eyes passes of the lights.
     */
    public static final Identifier TEXTURE =
            GroundworksBulldozerMod.id("textures/entity/heavy_bulldozer.png");

    private final HeavyBulldozerModel model;
    /**
     * One heap model per spoil material, built with indices 1 to 4, and all passed together to
     * SpoilBands.submit.
     */
    private final SpoilHeapModel spoilDirt, spoilSand, spoilGravel, spoilCobblestone;
    /**
     * Holds track scroll per entity across frames; weak keys let an entry go away once nothing
     * else refers to its entity.
     */
    private final Map<HeavyBulldozerEntity, TrackAnimationState> trackAnimations = new WeakHashMap<>();

    /**
     * NaN in lastRenderTick means no frame has been seen yet, so the first frame only records the
     * time and adds no travel.
     */
    private static final class TrackAnimationState {
        float lastRenderTick = Float.NaN;
        float leftTravel;
        float rightTravel;
    }

    public HeavyBulldozerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new HeavyBulldozerModel(context.bakeLayer(GroundworksBulldozerClient.HEAVY_BULLDOZER_LAYER));
        this.spoilDirt = SpoilHeapModel.heavy(1);
        this.spoilSand = SpoilHeapModel.heavy(2);
        this.spoilGravel = SpoilHeapModel.heavy(3);
        this.spoilCobblestone = SpoilHeapModel.heavy(4);
        this.shadowRadius = 3.6f;
    }

    @Override
    public HeavyBulldozerRenderState createRenderState() {
        return new HeavyBulldozerRenderState();
    }

    @Override
    public void extractRenderState(HeavyBulldozerEntity entity, HeavyBulldozerRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.baseYaw = entity.getYRot(partialTick);
        state.basePitch = entity.getVehiclePitch();
        state.baseRoll = entity.getVehicleRoll();
        state.bladeHeight = entity.getVisualBladeHeight();
        state.bladeAngle = entity.getBladeAngle();
        state.bladeYaw = entity.getBladeYaw();
        state.leftTrackSpeed = entity.getTrackLeftSpeed();
        state.rightTrackSpeed = entity.getTrackRightSpeed();

        TrackAnimationState trackAnimation = trackAnimations.computeIfAbsent(entity, ignored -> new TrackAnimationState());
        // Fractional time in ticks, so travel advances smoothly between game ticks.
        float renderTick = entity.tickCount + partialTick;
        if (Float.isNaN(trackAnimation.lastRenderTick)) {
            trackAnimation.lastRenderTick = renderTick;
        } else {
            // The gap is clamped to 0 to 5 ticks: a backward jump adds nothing, and a long pause
            // adds at most 5 ticks of travel. Example: speed 0.5 over 2 ticks adds 0.5 × 16 × 2 =
            // 16.
            float deltaTicks = Math.max(0.0f, Math.min(5.0f, renderTick - trackAnimation.lastRenderTick));
            trackAnimation.leftTravel += state.leftTrackSpeed * 16.0f * deltaTicks;
            trackAnimation.rightTravel += state.rightTrackSpeed * 16.0f * deltaTicks;
            // Wrapping keeps the totals small so float precision holds over long sessions.
            trackAnimation.leftTravel = wrapTrackTravel(trackAnimation.leftTravel);
            trackAnimation.rightTravel = wrapTrackTravel(trackAnimation.rightTravel);
            trackAnimation.lastRenderTick = renderTick;
        }
        state.leftTrackTravel = trackAnimation.leftTravel;
        state.rightTrackTravel = trackAnimation.rightTravel;

        SpoilBands.copyLoad(entity, state);
        state.isPushing = entity.isPushing();
        state.isEngineRunning = entity.isEngineRunning();
        // Grows by 0.75 per tick without bound.
        state.beaconSpin = (entity.tickCount + partialTick) * 0.75f;
        // Integer division makes the light flash on for four ticks and off for four while the
        // engine runs.
        state.beaconFlash = state.isEngineRunning && (entity.tickCount / 4) % 2 == 0;
        state.ripperLift = entity.getRipperLift();
    }

    /**
     * Values within ±190.75 pass through unchanged; beyond that the Java remainder keeps the sign,
     * so 200 becomes 9.25 and -200 becomes -9.25.
     */
    private static float wrapTrackTravel(float travel) {
        float loop = HeavyBulldozerModel.TRACK_LOOP_LENGTH;
        if (travel > loop || travel < -loop) {
            travel %= loop;
        }
        return travel;
    }

    @Override
    public void submit(HeavyBulldozerRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraState) {
        poseStack.pushPose();
        poseStack.rotateDegrees(Axis.YP, -state.baseYaw);
        // Pitch and roll under 0.01 degrees are skipped, so level ground adds no rotations.
        if (Math.abs(state.basePitch) > 0.01f) poseStack.rotateDegrees(Axis.XP, state.basePitch);
        if (Math.abs(state.baseRoll) > 0.01f) poseStack.rotateDegrees(Axis.ZP, state.baseRoll);
        // The scale flips the model into the entity model space. In that flipped space, -1.5 on Y
        // lifts it 1.5 blocks in the world.
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        poseStack.translate(0.0f, -1.5f, 0.0f);

        // setupAnim must come first because the model poses its parts from this state before it is
        // submitted.
        model.setupAnim(state);
        submitNodeCollector.submitModel(model, state, poseStack, RenderTypes.entityTranslucent(TEXTURE),
                state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);

        submitLights(state, poseStack, submitNodeCollector);
        SpoilBands.submit(spoilDirt, spoilSand, spoilGravel, spoilCobblestone, state, poseStack,
                submitNodeCollector);

        poseStack.popPose();
    }

    /**
     * Returns at once when the engine is off. Otherwise it draws headlights and taillights at full
     * brightness, each with a glow at mirrored X offsets, and draws the beacon only on a flash
     * phase.
     */
    private void submitLights(HeavyBulldozerRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        if (!state.isEngineRunning) return;

        poseStack.pushPose();
        submitNodeCollector.submitModelPart(model.headlights(), poseStack, RenderTypes.eyes(TEXTURE),
                BulldozerLightGlow.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                BulldozerLightGlow.IDENTITY_UV);
        BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector, -0.6875f, -2.54375f, 0.321875f,
                0.18f, 0.13f, 0x38D8F0FF);
        BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector, 0.6875f, -2.54375f, 0.321875f,
                0.18f, 0.13f, 0x38D8F0FF);

        submitNodeCollector.submitModelPart(model.taillights(), poseStack, RenderTypes.eyes(TEXTURE),
                BulldozerLightGlow.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                BulldozerLightGlow.IDENTITY_UV);
        BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector, -0.625f, -0.515625f, -1.484375f, 0.22f, 0.15f, 0x40FF2222);
        BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector, 0.625f, -0.515625f, -1.484375f, 0.22f, 0.15f, 0x40FF2222);

        if (state.beaconFlash) {
            // This moves the shared pose to the beacon base; the push and pop around this method
            // stop that transform from reaching the spoil heaps.
            model.beaconBase().translateAndRotate(poseStack);
            submitNodeCollector.submitModelPart(model.beaconReflector(), poseStack, RenderTypes.eyes(TEXTURE),
                    BulldozerLightGlow.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    BulldozerLightGlow.IDENTITY_UV);
            BulldozerLightGlow.emitZGlow(poseStack, submitNodeCollector, 0.0f, -2.78125f, -0.271875f, 0.20f, 0.20f, 0x45FFAA18);
        }
        poseStack.popPose();
    }
}
