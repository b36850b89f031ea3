// Stand-in for the game (Minecraft): the client, with its player, level and per-tick listeners.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Player player;
    public Level level;
    private final List<Runnable> tickListeners = new ArrayList<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void addTickListener(Runnable listener) {
        tickListeners.add(listener);
    }

    /** One client tick: runs the listeners (input polling). */
    public void tick() {
        tickListeners.forEach(Runnable::run);
    }
}
