/*
 * Plain data one frame of a bulldozer is drawn from: hull yaw, pitch and roll, blade pose, track
 * speeds and travel, the carried load and its material parts, and the engine, pushing and beacon
 * flags. Filled by the renderers' extractRenderState and SpoilBands.copyLoad.
 */
package com.brileria.groundworksbulldozer.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Render state for bulldozers. */
public class BulldozerRenderState extends EntityRenderState {
    public float baseYaw;
    public float basePitch;
    public float baseRoll;
    public float bladeHeight;
    public float bladeAngle;
    public float bladeYaw;
    public float leftTrackSpeed;
    public float rightTrackSpeed;
    public float leftTrackTravel;
    public float rightTrackTravel;
    public int carriedMaterialId;
    public int carriedUnits;
    public int carriedDirt;
    public int carriedSand;
    public int carriedGravel;
    public int carriedCobblestone;
    public float fillRatio;
    public boolean isPushing;
    public boolean isEngineRunning;
    public float beaconSpin;
    public boolean beaconFlash;
}
