// Stand-in for Minecraft's Component (chat text): literal text only.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** literal */
    static Component m_237113_(final String text) {
        return () -> text;
    }
}
