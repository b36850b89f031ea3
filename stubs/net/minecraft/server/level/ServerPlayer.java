// Stand-in for the game (Minecraft): the player on the server side.
package net.minecraft.server.level;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /**
     * The game's player type is EntityType.PLAYER; this stub makes its own.
     */
    public static final EntityType<ServerPlayer> TYPE = EntityType.Builder
            .<ServerPlayer>of((type, level) -> new ServerPlayer((ServerLevel) level), MobCategory.MISC)
            .sized(0.6F, 1.8F).build(Identifier.withDefaultNamespace("player"));

    public ServerPlayer(ServerLevel level) {
        super(TYPE, level);
    }
}
