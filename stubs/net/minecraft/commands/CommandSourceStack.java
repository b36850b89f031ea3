// Stand-in for the game (Minecraft): who runs a command (a player), where, and the feedback lines it got.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Feedback is kept as resolved text in messages(); failures are prefixed "FAIL: ". */
public class CommandSourceStack {
    private final ServerPlayer player;
    private final List<String> messages = new ArrayList<>();

    private CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player);
    }

    public ServerLevel getLevel() {
        return (ServerLevel) player.level();
    }

    public Entity getEntity() {
        return player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * The text is stored rather than sent to the player, and broadcastToAdmins is ignored, unlike
     * the game.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        messages.add(message.get().getString());
    }

    public void sendFailure(Component message) {
        messages.add("FAIL: " + message.getString());
    }

    public List<String> messages() {
        return messages;
    }
}
