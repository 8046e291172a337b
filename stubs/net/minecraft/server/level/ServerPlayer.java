// Stand-in for Minecraft's ServerPlayer; CombatLog's mixin makes it an IEntityDataSaver in the game.
package net.minecraft.server.level;

import java.util.UUID;
import java.util.function.Consumer;

import me.toastymop.combatlog.util.IEntityDataSaver;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements IEntityDataSaver {
    private final CompoundTag persistentData = new CompoundTag();
    private final Consumer<String> chat;

    /** chat receives each system message the player is sent. */
    public ServerPlayer(final MinecraftServer server, final String name, final UUID uuid, final Consumer<String> chat) {
        super(server, name, uuid);
        this.chat = chat;
    }

    /** getScoreboardName */
    public String m_6302_() {
        return m_7755_().getString();
    }

    /** sendSystemMessage */
    public void m_213846_(final Component message) {
        chat.accept(message.getString());
    }

    @Override
    public CompoundTag getPersistentData() {
        return persistentData;
    }
}
