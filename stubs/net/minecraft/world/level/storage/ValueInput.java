// Stand-in for the game (Minecraft): reads an entity's saved fields from a map, with defaults for missing keys.
package net.minecraft.world.level.storage;

import java.util.Map;
import java.util.Optional;

public class ValueInput {
    private final Map<String, Object> map;

    public ValueInput(Map<String, Object> map) {
        this.map = map;
    }

    public int getIntOr(String key, int fallback) {
        return map.get(key) instanceof Integer v ? v : fallback;
    }

    public float getFloatOr(String key, float fallback) {
        return map.get(key) instanceof Float v ? v : fallback;
    }

    public double getDoubleOr(String key, double fallback) {
        return map.get(key) instanceof Double v ? v : fallback;
    }

    public Optional<String> getString(String key) {
        return map.get(key) instanceof String v ? Optional.of(v) : Optional.empty();
    }
}
