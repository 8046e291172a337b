// Stand-in for Minecraft's ChannelAccess: a handle on a playing OpenAL channel.
package net.minecraft.client.sounds;

import java.util.function.Consumer;

import com.mojang.blaze3d.audio.Channel;

public class ChannelAccess {
    public static class ChannelHandle {
        private final Channel channel;

        public ChannelHandle(final Channel channel) {
            this.channel = channel;
        }

        /** isStopped */
        public boolean m_120151_() {
            return channel == null;
        }

        /** execute */
        public void m_120154_(final Consumer<Channel> task) {
            if (channel != null) {
                task.accept(channel);
            }
        }
    }
}
