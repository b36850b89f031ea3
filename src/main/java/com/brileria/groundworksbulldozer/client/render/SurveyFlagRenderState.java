/*
 * Plain data passed on for drawing a survey flag: a green switch, a yaw and an age.
 */
package com.brileria.groundworksbulldozer.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Render state for survey flags. */
public class SurveyFlagRenderState extends EntityRenderState {
    public boolean green;
    public float yaw;
    public float age;
}
