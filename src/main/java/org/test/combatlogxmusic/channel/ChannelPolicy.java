package org.test.combatlogxmusic.channel;

import java.util.Map;
import java.util.UUID;

/**
 * Decides which channel survives when two channels merge.
 */
public final class ChannelPolicy {
    private ChannelPolicy() {
    }

    /**
     * The smallest combat entry tick among the channel's participants, or Long.MAX_VALUE when no
     * participant has one.
     */
    public static long getOldestCombatTick(final CombatChannel channel, final Map<UUID, Long> enterTicks) {
        long oldest = Long.MAX_VALUE;
        for (UUID participantId : channel.participants()) {
            final Long enterTick = enterTicks.get(participantId);
            if (enterTick != null && enterTick < oldest) {
                oldest = enterTick;
            }
        }
        return oldest;
    }

    /**
     * The channel whose combat started first. On a tie, a wins.
     */
    public static CombatChannel chooseTargetByLongestCombat(
        final CombatChannel a,
        final CombatChannel b,
        final Map<UUID, Long> enterTicks
    ) {
        return getOldestCombatTick(b, enterTicks) < getOldestCombatTick(a, enterTicks) ? b : a;
    }
}
