// Stand-in for the game (Minecraft): a named tag and the values it holds.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location, Set<T> values) {
    public boolean contains(T value) {
        return values.contains(value);
    }
}
