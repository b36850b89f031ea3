// Stand-in for the game (Minecraft): names one model layer, e.g. "pw_groundworks_bulldozer:bulldozer#main".
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
