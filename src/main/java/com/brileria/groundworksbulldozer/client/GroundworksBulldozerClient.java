/*
 * Client start class: registers the bulldozer model layers and the renderers of both bulldozers and
 * the survey flag, starts SDL's gamepad subsystem, and on each client tick polls the gamepad and
 * hands its sticks and triggers to the bulldozer the local player rides, rumbling while it pushes.
 */
package com.brileria.groundworksbulldozer.client;

import static org.lwjgl.sdl.SDLGamepad.SDL_GAMEPAD_AXIS_LEFTX;
import static org.lwjgl.sdl.SDLGamepad.SDL_GAMEPAD_AXIS_LEFTY;
import static org.lwjgl.sdl.SDLGamepad.SDL_GAMEPAD_AXIS_LEFT_TRIGGER;
import static org.lwjgl.sdl.SDLGamepad.SDL_GAMEPAD_AXIS_RIGHTX;
import static org.lwjgl.sdl.SDLGamepad.SDL_GAMEPAD_AXIS_RIGHT_TRIGGER;

import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.client.input.GamepadController;
import com.brileria.groundworksbulldozer.client.model.BulldozerModel;
import com.brileria.groundworksbulldozer.client.model.HeavyBulldozerModel;
import com.brileria.groundworksbulldozer.client.render.BulldozerRenderer;
import com.brileria.groundworksbulldozer.client.render.HeavyBulldozerRenderer;
import com.brileria.groundworksbulldozer.client.render.SurveyFlagRenderer;
import com.brileria.groundworksbulldozer.entity.GroundworksBulldozerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRenderers;
import org.lwjgl.sdl.SDLInit;

public final class GroundworksBulldozerClient {
    public static final ModelLayerLocation BULLDOZER_LAYER =
            new ModelLayerLocation(GroundworksBulldozerMod.id("bulldozer"), "main");
    public static final ModelLayerLocation HEAVY_BULLDOZER_LAYER =
            new ModelLayerLocation(GroundworksBulldozerMod.id("heavy_bulldozer"), "main");

    private GroundworksBulldozerClient() {
    }

    /** Called by the game when the client starts. */
    public static void init() {
        LayerDefinitions.register(BULLDOZER_LAYER, BulldozerModel::createBodyLayer);
        LayerDefinitions.register(HEAVY_BULLDOZER_LAYER, HeavyBulldozerModel::createBodyLayer);
        EntityRenderers.register(GroundworksBulldozerMod.BULLDOZER, BulldozerRenderer::new);
        EntityRenderers.register(GroundworksBulldozerMod.HEAVY_BULLDOZER, HeavyBulldozerRenderer::new);
        EntityRenderers.register(GroundworksBulldozerMod.SURVEY_FLAG, SurveyFlagRenderer::new);
        if (SDLInit.SDL_InitSubSystem(SDLInit.SDL_INIT_GAMEPAD)) {
            Minecraft.getInstance().addTickListener(GroundworksBulldozerClient::tickGamepad);
        }
    }

    /** Stick forward drives, stick sideways steers, the triggers raise and lower the blade, the right stick tilts it. */
    private static void tickGamepad() {
        Minecraft client = Minecraft.getInstance();
        // Polled even when unplugged: the axes then read zero, so the bulldozer stops and the keys take over.
        GamepadController.poll();
        if (client.player == null
                || !(client.player.getVehicle() instanceof GroundworksBulldozerEntity dozer)) {
            return;
        }
        dozer.setGamepadInput(-GamepadController.getAxis(SDL_GAMEPAD_AXIS_LEFTY),
                GamepadController.getAxis(SDL_GAMEPAD_AXIS_LEFTX),
                GamepadController.getTrigger(SDL_GAMEPAD_AXIS_RIGHT_TRIGGER) - GamepadController.getTrigger(SDL_GAMEPAD_AXIS_LEFT_TRIGGER),
                GamepadController.getAxis(SDL_GAMEPAD_AXIS_RIGHTX));
        if (dozer.isPushing()) {
            GamepadController.rumble(0.6F, 0.3F, 100);
        }
    }
}
