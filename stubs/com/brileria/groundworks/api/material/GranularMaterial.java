// Stand-in for the Groundworks terrain API: a granular material, known by its numeric id.
package com.brileria.groundworks.api.material;

public record GranularMaterial(int id, String name) {
    /** No material; id 0. */
    public static final GranularMaterial EMPTY = new GranularMaterial(0, "empty");
}
