// Stand-in for the Groundworks terrain API: the built-in granular materials (ids 1 to 4).
package com.brileria.groundworks.api.material;

public final class GranularMaterialRegistry {
    public static final GranularMaterial DIRT = new GranularMaterial(1, "dirt");
    public static final GranularMaterial SAND = new GranularMaterial(2, "sand");
    public static final GranularMaterial GRAVEL = new GranularMaterial(3, "gravel");
    public static final GranularMaterial COBBLESTONE = new GranularMaterial(4, "cobblestone");

    private GranularMaterialRegistry() {}
}
