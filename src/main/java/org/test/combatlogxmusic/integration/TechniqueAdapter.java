package org.test.combatlogxmusic.integration;

import net.minecraft.server.level.ServerPlayer;

public interface TechniqueAdapter {
    /**
     * Names the player's technique; the name is also a song folder, so it is never null.
     */
    String resolveTechnique(ServerPlayer player);

    /**
     * Forgets cached setup so the next query resolves it again.
     */
    void reset();
}
