/*
 * Bulldozer render state extended with a ripper lift value.
 */
package com.brileria.groundworksbulldozer.client.render;

public class HeavyBulldozerRenderState extends BulldozerRenderState {
    public float ripperLift;
}
