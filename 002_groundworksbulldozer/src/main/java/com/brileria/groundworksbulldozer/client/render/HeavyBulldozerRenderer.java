/*
 * Draws the heavy bulldozer entity in two phases: extractRenderState copies the entity's pose,
 * blade, track, load and beacon values into a HeavyBulldozerRenderState each frame, and submit
 * later draws from that state alone. Track scroll offsets must build up across frames, so they
 * live in a per-entity TrackAnimationState held by this renderer rather than in the render state.
 * The carried spoil heap is copied by SpoilBands.copyLoad during extraction and drawn by
 * SpoilBands.submit inside the same transformed pose as the body model.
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

public class HeavyBulldozerRenderer extends EntityRenderer<HeavyBulldozerEntity, HeavyBulldozerRenderState> {

    public static final Identifier TEXTURE = GroundworksBulldozerMod.id("textures/entity/heavy_bulldozer.png");

    /**
     * Texture units of scroll per tick for each unit of track speed; a speed of 0.5 over one tick
     * adds 0.5 * 16 * 1 = 8 to the travel.
     */
    private static final float TRACK_SPEED_TO_TEXTURE = 16.0F;
    /**
     * Magnitude beyond which the accumulated travel is reduced by the modulo, so the float does
     * not grow without limit.
     */
    private static final float TRACK_TRAVEL_WRAP = 190.75F;
    /**
     * Cap on the ticks counted between two frames, so the tracks do not jump after a long gap
     * between renders.
     */
    private static final float MAX_TRACK_ANIM_DELTA_TICKS = 5.0F;

    private final HeavyBulldozerModel model;
    private final SpoilHeapModel spoilDirt;
    private final SpoilHeapModel spoilSand;
    private final SpoilHeapModel spoilGravel;
    private final SpoilHeapModel spoilCobblestone;
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced elsewhere, so
     * removed bulldozers do not keep their animation state.
     */
    private final Map<HeavyBulldozerEntity, TrackAnimationState> trackAnimations = new WeakHashMap<>();

    private static final class TrackAnimationState {
        /**
         * NaN marks a fresh entry that has not yet recorded a frame time.
         */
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
        // Travel is summed from frame-to-frame deltas here rather than read from the entity, so
        // each bulldozer's entry keeps that running total between frames.
        TrackAnimationState trackAnimation = this.trackAnimations.computeIfAbsent(entity, ignored -> new TrackAnimationState());
        float renderTick = entity.tickCount + partialTick;
        // The first frame only sets the baseline time, so the tracks do not jump by the entity's
        // whole age.
        if (Float.isNaN(trackAnimation.lastRenderTick)) {
            trackAnimation.lastRenderTick = renderTick;
        } else {
            // The delta is clamped to 0..5 ticks: a drop in renderTick adds nothing, and a gap of
            // 40 ticks counts as 5.
            float deltaTicks = Math.max(0.0f, Math.min(MAX_TRACK_ANIM_DELTA_TICKS, renderTick - trackAnimation.lastRenderTick));
            trackAnimation.leftTravel += state.leftTrackSpeed * TRACK_SPEED_TO_TEXTURE * deltaTicks;
            trackAnimation.rightTravel += state.rightTrackSpeed * TRACK_SPEED_TO_TEXTURE * deltaTicks;
            trackAnimation.leftTravel = wrapTrackTravel(trackAnimation.leftTravel);
            trackAnimation.rightTravel = wrapTrackTravel(trackAnimation.rightTravel);
            trackAnimation.lastRenderTick = renderTick;
        }
        state.leftTrackTravel = trackAnimation.leftTravel;
        state.rightTrackTravel = trackAnimation.rightTravel;
        SpoilBands.copyLoad(entity, state);
        state.isPushing = entity.isPushing();
        state.isEngineRunning = entity.isEngineRunning();
        state.beaconSpin = (entity.tickCount + partialTick) * 0.75f;
        // Integer division makes the light flash on for four ticks and off for four while the
        // engine runs.
        state.beaconFlash = state.isEngineRunning && (entity.tickCount / 4) % 2 == 0;
        state.ripperLift = entity.getRipperLift();
    }

    /**
     * Values inside ±190.75 pass unchanged; beyond that Java's % keeps the sign, so 200 becomes
     * 9.25 and -200 becomes -9.25.
     */
    private static float wrapTrackTravel(float travel) {
        if (travel > TRACK_TRAVEL_WRAP || travel < -TRACK_TRAVEL_WRAP) {
            return travel % TRACK_TRAVEL_WRAP;
        }
        return travel;
    }

    @Override
    public void submit(HeavyBulldozerRenderState state, PoseStack stack, SubmitNodeCollector collector, CameraRenderState camera) {
        stack.pushPose();
        stack.rotateDegrees(Axis.YP, -state.baseYaw);
        // Tilts below 0.01 degrees are skipped, so a level bulldozer gets only the yaw rotation.
        if (Math.abs(state.basePitch) > 0.01f) {
            stack.rotateDegrees(Axis.XP, state.basePitch);
        }
        if (Math.abs(state.baseRoll) > 0.01f) {
            stack.rotateDegrees(Axis.ZP, state.baseRoll);
        }
        // Flips X and Y into model space; the following translate is applied inside that flip, so
        // in world terms it raises the model 1.5 blocks.
        stack.scale(-1.0f, -1.0f, 1.0f);
        stack.translate(0.0f, -1.5f, 0.0f);

        // The model's animation must be set from this state before the submission so its parts
        // take the current blade, track and ripper pose.
        this.model.setupAnim(state);
        collector.submitModel(
            this.model,
            state,
            stack,
            RenderTypes.entityTranslucent(TEXTURE),
            state.lightCoords,
            OverlayTexture.NO_OVERLAY,
            state.outlineColor
        );
        // Submitted before popPose so the heap inherits the body's yaw, pitch, roll and flip.
        SpoilBands.submit(this.spoilDirt, this.spoilSand, this.spoilGravel, this.spoilCobblestone, state, stack, collector);
        stack.popPose();
    }
}
