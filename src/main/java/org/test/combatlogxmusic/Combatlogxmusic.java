package org.test.combatlogxmusic;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.test.combatlogxmusic.network.CombatMusicNetwork;

/**
 * The class Forge constructs when it loads the mod. The event subscribers are registered by Forge
 * itself through their annotations, so only the network channel is set up here.
 */
@Mod("combatlogxmusic")
public final class Combatlogxmusic {
    public static final Logger LOGGER = LoggerFactory.getLogger("combatlogxmusic");

    public Combatlogxmusic() {
        CombatMusicNetwork.register();
    }
}
