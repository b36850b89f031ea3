// Stand-in for the game (Minecraft): what caused damage, by name (e.g. "player", "generic").
package net.minecraft.world.damagesource;

public class DamageSource {
    private final String msgId;

    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

}
