// Stand-in for Minecraft's MinecraftServer: its players and its directory.
package net.minecraft.server;

import java.io.File;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final File serverDirectory;

    public MinecraftServer(final File serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getServerDirectory */
    public File m_6237_() {
        return serverDirectory;
    }
}
