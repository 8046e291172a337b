/*
 * Runs server-side combat music. It watches player-versus-player damage and decides who is in
 * combat from timed hit links, an external combat-state adapter and a short fallback timer.
 * Fighting players are grouped into shared channels that each play one track. Damage events create
 * or merge channels at once, while a reconcile pass every few server ticks rebuilds combat state,
 * gives lone fighters solo channels and removes players who left combat. Tracks come from
 * technique and per-player pools through the catalog and selector, go to clients as start packets
 * with a fresh playback id, and advance when a participant reports that exact id finished; all
 * state is static and wiped by clearState on server start and stop.
 */
package org.test.combatlogxmusic;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.test.combatlogxmusic.catalog.TrackCatalogService;
import org.test.combatlogxmusic.channel.ChannelPolicy;
import org.test.combatlogxmusic.channel.CombatChannel;
import org.test.combatlogxmusic.integration.CombatStateAdapter;
import org.test.combatlogxmusic.integration.ReflectionCombatStateAdapter;
import org.test.combatlogxmusic.integration.ReflectionTechniqueAdapter;
import org.test.combatlogxmusic.integration.TechniqueAdapter;
import org.test.combatlogxmusic.model.MusicPool;
import org.test.combatlogxmusic.model.MusicTrack;
import org.test.combatlogxmusic.model.WeightedTrack;
import org.test.combatlogxmusic.network.CombatMusicNetwork;
import org.test.combatlogxmusic.network.packet.MusicTrackStartS2CPacket;
import org.test.combatlogxmusic.network.packet.StopMusicS2CPacket;
import org.test.combatlogxmusic.selection.TrackSelector;

@Mod.EventBusSubscriber(modid = "combatlogxmusic")
public final class CombatMusicManager {
    /**
     * Reconcile runs only when tickCounter is a multiple of this, so on every fifth end-of-tick;
     * at the 20 ticks per second the debug output assumes, that is four passes a second.
     */
    private static final int TICK_INTERVAL = 5;
    /**
     * Passed to every new CombatChannel as its recent-track history size; the channel's
     * excludedTracks set is what the selectors are asked to avoid.
     */
    private static final int RECENT_TRACK_HISTORY = 4;
    /**
     * Lifetime in ticks of every timed mark: fallback combat, PvP links and directed hits all
     * expire this many ticks after the latest hit. At 20 ticks a second, 240 ticks is 12 seconds.
     */
    private static final int FALLBACK_COMBAT_TICKS = 240;
    /**
     * Built-in sound used both in the selector's built-in list and as the per-player replacement
     * when a client reports that it cannot play a track.
     */
    private static final String MISSING_TRACK_FALLBACK_SOUND_ID = "combatlogxmusic:sakamoto";
    private static final List<String> BUILTIN_FALLBACK_TRACKS = List.of(MISSING_TRACK_FALLBACK_SOUND_ID);
    /**
     * Shared track object sent for unavailable-track replacements; its second field is fixed to
     * builtin.
     */
    private static final MusicTrack MISSING_TRACK_FALLBACK_TRACK = new MusicTrack(MISSING_TRACK_FALLBACK_SOUND_ID, "builtin");

    /**
     * Active channels by channel id. A channel leaves this map when its participant set becomes
     * empty or when it is merged into another channel.
     */
    private static final Map<UUID, CombatChannel> CHANNELS = new HashMap<>();
    /**
     * Reverse index from player id to channel id, so a player maps to one channel at a time;
     * writes to a channel's participants are paired with writes here. Entries pointing at a
     * channel no longer in CHANNELS are repaired by mergeForPvp, reconcileChannels and
     * removePlayerFromChannel.
     */
    private static final Map<UUID, UUID> PLAYER_CHANNELS = new HashMap<>();
    /**
     * First reconcile tick at which each online player was seen in combat; putIfAbsent keeps the
     * earliest value, and ChannelPolicy reads it to age channels for merging and for the debug
     * output.
     */
    private static final Map<UUID, Long> COMBAT_ENTER_TICKS = new HashMap<>();
    /**
     * Tick until which a player counts as in combat because of a recent hit, independent of PvP
     * links or the adapter; expired entries are removed lazily by isInFallbackCombat.
     */
    private static final Map<UUID, Long> FALLBACK_COMBAT_UNTIL_TICK = new HashMap<>();
    /**
     * Symmetric PvP links: for each player, opponents mapped to the tick the link expires.
     * markPvpRelation always writes both directions with the same expiry.
     */
    private static final Map<UUID, Map<UUID, Long>> PVP_RELATION_UNTIL_TICK = new HashMap<>();
    /**
     * Directed hits from attacker to victim with an expiry tick, written one way only, so
     * handleMbAll can tell whether an opponent hit the sender back.
     */
    private static final Map<UUID, Map<UUID, Long>> DIRECT_HITS_UNTIL_TICK = new HashMap<>();
    private static final CombatStateAdapter COMBAT_STATE_ADAPTER = new ReflectionCombatStateAdapter();
    private static final TechniqueAdapter TECHNIQUE_ADAPTER = new ReflectionTechniqueAdapter();
    private static final TrackCatalogService TRACK_CATALOG = new TrackCatalogService("combatlogxmusic");
    /**
     * The selector receives the built-in list, which handleForceCommand also searches through
     * findBuiltInTrackByQuery when the catalog has no match.
     */
    private static final TrackSelector TRACK_SELECTOR = new TrackSelector(BUILTIN_FALLBACK_TRACKS);
    /**
     * Server ticks counted at the END phase since the last clearState; every expiry, entry and
     * start tick in this class is measured on this counter.
     */
    private static long tickCounter;

    private CombatMusicManager() {
    }

    @SubscribeEvent
    public static void onServerStarting(final ServerStartingEvent event) {
        // State is wiped before the catalog is initialized, so static channels or links from an
        // earlier server run in the same process do not carry over.
        clearState();
        TRACK_CATALOG.initialize(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // Wipes everything again on stop, including both adapters and the track catalog.
        clearState();
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        // Registers /clxm with reload, debug and force subcommands behind the requires predicate;
        // force takes a player argument and then a greedy string, so the song query may contain
        // spaces. Each handler returns 1 on success and 0 on failure as the command result.
        event.getDispatcher().register(
            Commands.m_82127_("clxm")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("reload")
                    .executes(context -> handleReloadCommand(context.getSource())))
                .then(Commands.m_82127_("debug")
                    .executes(context -> handleDebugCommand(context.getSource())))
                .then(Commands.m_82127_("force")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("song", StringArgumentType.greedyString())
                            .executes(context -> handleForceCommand(
                                context.getSource(),
                                EntityArgument.m_91474_(context, "player"),
                                StringArgumentType.getString(context, "song")
                            )))))
        );
    }

    /**
     * Called when a client reports that its track ended. The channel only advances when the sender
     * is a participant and the reported id equals the channel's current playback id. If several
     * participants report the same ending, the first one starts a new track under a fresh playback
     * id, and the later reports carry the old id and stop at the id check, so the channel advances
     * once.
     */
    public static void onTrackFinished(final ServerPlayer sender, final UUID channelId, final UUID trackId) {
        final MinecraftServer server = sender.m_20194_();
        if (server == null) {
            return;
        }

        final CombatChannel channel = CHANNELS.get(channelId);
        if (channel == null) {
            return;
        }

        if (!channel.participants().contains(sender.m_20148_())) {
            return;
        }

        final UUID playbackTrackId = channel.currentTrackPlaybackId();
        if (playbackTrackId == null || !playbackTrackId.equals(trackId)) {
            return;
        }

        // With no online participant or no choosable track, the channel keeps its old track and
        // playback id.
        final MusicTrack nextTrack = chooseNextTrackForChannel(server, channel);
        if (nextTrack == null) {
            return;
        }

        channel.setCurrentTrack(nextTrack);
        // startTrackForChannel replaces the playback id when the send reaches someone, which is
        // what makes later duplicate finish reports no longer match.
        startTrackForChannel(server, channel, nextTrack, channel.participants(), true);
    }

    /**
     * Handles a client saying it cannot play the channel's current track, after the same
     * membership and playback-id checks as onTrackFinished.
     */
    public static void onTrackUnavailable(
        final ServerPlayer sender,
        final UUID channelId,
        final UUID trackId,
        final String soundId
    ) {
        final MinecraftServer server = sender.m_20194_();
        if (server == null) {
            return;
        }

        final CombatChannel channel = CHANNELS.get(channelId);
        if (channel == null) {
            return;
        }

        if (!channel.participants().contains(sender.m_20148_())) {
            return;
        }

        final UUID playbackTrackId = channel.currentTrackPlaybackId();
        if (playbackTrackId == null || !playbackTrackId.equals(trackId)) {
            return;
        }

        // When the missing sound is the replacement itself, there is nothing left to send, so the
        // report is only logged.
        if (MISSING_TRACK_FALLBACK_SOUND_ID.equals(soundId)) {
            Combatlogxmusic.LOGGER.warn(
                "Client {} does not have fallback track {}, ignoring unavailable report",
                sender.m_6302_(),
                MISSING_TRACK_FALLBACK_SOUND_ID
            );
            return;
        }

        Combatlogxmusic.LOGGER.warn(
            "Client {} reported unavailable track {} in channel {}, sending per-player fallback {}",
            sender.m_6302_(),
            soundId,
            channelId,
            MISSING_TRACK_FALLBACK_SOUND_ID
        );
        // Only the reporting player gets the replacement, under a new random playback id; the
        // channel's current track and playback id stay as they were for the other participants.
        sendTrackToPlayers(server, channel.id(), MISSING_TRACK_FALLBACK_TRACK, List.of(sender.m_20148_()), 0L);
    }

    private static int handleReloadCommand(final CommandSourceStack source) {
        final MinecraftServer server = source.m_81377_();
        if (server == null) {
            return 0;
        }

        // Reloads the song folders and cached catalog; the feedback message is sent only after the
        // reload call returns.
        TRACK_CATALOG.reload(server);
        source.m_288197_(() -> Component.m_237113_("[CLXM] Reloaded song folders and cached track catalog."), true);
        return 1;
    }

    private static int handleForceCommand(
        final CommandSourceStack source,
        final ServerPlayer targetPlayer,
        final String songQuery
    ) {
        final MinecraftServer server = source.m_81377_();
        if (server == null) {
            return 0;
        }

        // Initialized before the lookups below so a force issued before any hit or reconcile pass
        // still runs against a loaded catalog.
        TRACK_CATALOG.initialize(server);

        // A target without a channel must already count as in combat; createSoloChannel then
        // builds one, which may itself start a track that the forced track replaces right after.
        UUID channelId = PLAYER_CHANNELS.get(targetPlayer.m_20148_());
        if (channelId == null) {
            if (!isInCombat(targetPlayer)) {
                source.m_81352_(Component.m_237113_("[CLXM] Player is not in combat and has no active channel."));
                return 0;
            }

            createSoloChannel(server, targetPlayer);
            channelId = PLAYER_CHANNELS.get(targetPlayer.m_20148_());
            // Re-read because createSoloChannel registers the mapping itself and returns nothing.
            if (channelId == null) {
                source.m_81352_(Component.m_237113_("[CLXM] Could not create channel for player."));
                return 0;
            }
        }

        final CombatChannel channel = CHANNELS.get(channelId);
        if (channel == null) {
            source.m_81352_(Component.m_237113_("[CLXM] Channel not found for player."));
            return 0;
        }

        // Catalog tracks take priority; the built-in list is searched only when the catalog
        // matches nothing.
        MusicTrack forcedTrack = TRACK_CATALOG.findTrackByQuery(songQuery);
        if (forcedTrack == null) {
            forcedTrack = TRACK_SELECTOR.findBuiltInTrackByQuery(songQuery);
        }
        if (forcedTrack == null) {
            source.m_81352_(Component.m_237113_("[CLXM] No song matched: " + songQuery));
            return 0;
        }

        // The forced track restarts from the beginning for every participant under a new playback
        // id and, if the send reaches anyone, is added to the channel's history like any started
        // track.
        channel.setCurrentTrack(forcedTrack);
        startTrackForChannel(server, channel, forcedTrack, channel.participants(), true);
        // Copied to a final local because the message lambda needs an effectively final value.
        final MusicTrack selectedTrack = forcedTrack;
        source.m_288197_(() -> Component.m_237113_("[CLXM] Forced " + selectedTrack.soundId() + " for channel " + channel.id()), true);
        return 1;
    }

    /**
     * Prints a channel summary and then lines for each online player. Reading combat state here
     * runs the same checks as isInCombat, which also remove expired links and fallback timers as a
     * side effect.
     */
    private static int handleDebugCommand(final CommandSourceStack source) {
        final MinecraftServer server = source.m_81377_();
        if (server == null) {
            return 0;
        }

        source.m_288197_(
            () -> Component.m_237113_("[CLXM] Channels: " + CHANNELS.size() + ", players in channels: " + PLAYER_CHANNELS.size()),
            false
        );

        if (CHANNELS.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("[CLXM] No active combat channels."), false);
        } else {
            for (CombatChannel channel : CHANNELS.values()) {
                // A result of Long.MAX_VALUE is shown as n/a instead of an age.
                final long oldestTick = ChannelPolicy.getOldestCombatTick(channel, COMBAT_ENTER_TICKS);
                final String oldestAgeText;
                if (oldestTick == Long.MAX_VALUE) {
                    oldestAgeText = "n/a";
                } else {
                    // Age in whole seconds at 20 ticks each: tickCounter 1210 and oldest tick 600
                    // give 610 / 20 = 30s, with the remainder dropped.
                    oldestAgeText = ((tickCounter - oldestTick) / 20L) + "s";
                }

                final String currentTrack = channel.currentTrack() == null ? "none" : channel.currentTrack().soundId();
                final List<String> participantNames = new ArrayList<>();
                for (UUID participantId : channel.participants()) {
                    // Participants that resolve to no player are listed by their raw id.
                    ServerPlayer participant = server.m_6846_().m_11259_(participantId);
                    participantNames.add(participant == null ? participantId.toString() : participant.m_6302_());
                }

                source.m_288197_(
                    () -> Component.m_237113_(
                        "[CLXM] Channel "
                            + channel.id()
                            + " | participants="
                            + channel.participants().size()
                            + " | oldestCombat="
                            + oldestAgeText
                            + " | track="
                            + currentTrack
                            + " | recent="
                            + channel.recentTrackNames()
                    ),
                    false
                );

                source.m_288197_(
                    () -> Component.m_237113_("[CLXM]   players=" + String.join(", ", participantNames)),
                    false
                );
            }
        }

        // Each combat source is shown separately; inCombat is their OR, matching isInCombat.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            boolean pvpRelationCombat = hasActivePvpRelations(player.m_20148_());
            boolean adapterCombat = COMBAT_STATE_ADAPTER.isPlayerInCombat(player);
            boolean fallbackCombat = isInFallbackCombat(player.m_20148_());
            boolean inCombat = pvpRelationCombat || adapterCombat || fallbackCombat;
            UUID playerChannelId = PLAYER_CHANNELS.get(player.m_20148_());
            String technique = resolveTechnique(player);
            MusicPool techniquePool = TRACK_CATALOG.resolveTechniquePool(technique);
            MusicPool playerPool = TRACK_CATALOG.resolvePerPlayerPool(player.m_20148_().toString());

            source.m_288197_(
                () -> Component.m_237113_(
                    "[CLXM] Player "
                        + player.m_6302_()
                        + " | inCombat="
                        + inCombat
                        + " | pvpLinks="
                        + pvpRelationCombat
                        + " | adapterCombat="
                        + adapterCombat
                        + " | fallbackCombat="
                        + fallbackCombat
                        + " | channel="
                        + (playerChannelId == null ? "none" : playerChannelId)
                        + " | technique="
                        + technique
                        + " | techniqueTracks="
                        + techniquePool.tracks().size()
                        + " | playerTracks="
                        + playerPool.tracks().size()
                ),
                false
            );

            if (!techniquePool.tracks().isEmpty()) {
                // Shows at most the first three sound ids of the pool in its iteration order,
                // joined with commas.
                String sample = techniquePool.tracks().stream().limit(3).map(WeightedTrack::soundId).reduce((a, b) -> a + ", " + b).orElse("none");
                source.m_288197_(() -> Component.m_237113_("[CLXM]   technique sample: " + sample), false);
            }
            if (!playerPool.tracks().isEmpty()) {
                String sample = playerPool.tracks().stream().limit(3).map(WeightedTrack::soundId).reduce((a, b) -> a + ", " + b).orElse("none");
                source.m_288197_(() -> Component.m_237113_("[CLXM]   player sample: " + sample), false);
            }
        }

        return 1;
    }

    @SubscribeEvent
    public static void onServerChat(final ServerChatEvent event) {
        final String rawText = event.getRawText();
        if (rawText == null) {
            return;
        }

        // Collapses whitespace runs, trims and lowercases, so "  MB   All " becomes "mb all"; any
        // other text returns early and the event is not cancelled here.
        final String normalized = rawText.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        if (!"mb all".equals(normalized)) {
            return;
        }

        handleMbAll(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        final MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        // Links in both directions are dropped first so no one stays in combat through this
        // player; notifyPlayer is false, so the departing player gets no stop packet.
        removePlayerFromCombatRelations(player.m_20148_());
        removePlayerFromChannel(server, player.m_20148_(), false);
    }

    @SubscribeEvent
    public static void onLivingDamage(final LivingDamageEvent event) {
        // Only damage to a player by a different player counts, whether dealt directly, through a
        // player-owned projectile or through a player-owned ownable entity.
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }

        final ServerPlayer attacker = resolvePlayerAttacker(event);
        if (attacker == null || attacker == victim) {
            return;
        }

        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Initialized here because mergeForPvp may pick tracks before the first reconcile pass has
        // run.
        TRACK_CATALOG.initialize(server);

        // Marks run before the combat check; the fresh symmetric link alone makes both players
        // count as in combat, and both get a fallback timer of FALLBACK_COMBAT_TICKS from now.
        markPvpRelation(attacker.m_20148_(), victim.m_20148_());
        markDirectedHit(attacker.m_20148_(), victim.m_20148_());
        markFallbackCombat(attacker.m_20148_());
        markFallbackCombat(victim.m_20148_());

        if (!isInCombat(attacker) && !isInCombat(victim)) {
            return;
        }

        // Channels are joined on the hit itself instead of waiting for the next reconcile pass.
        mergeForPvp(server, attacker, victim);
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Counting only the END phase makes tickCounter advance once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        final MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        tickCounter++;
        // Example: ticks 5, 10 and 15 run the pass, while ticks 1 to 4 return here.
        if (tickCounter % TICK_INTERVAL != 0L) {
            return;
        }

        reconcileChannels(server);
    }

    /**
     * Brings channels in line with combat state in four steps: snapshot each online player's
     * combat flag, prune links and maps of offline players, give in-combat players a channel and
     * remove the rest, then sweep every channel for members that are offline or out of combat.
     * combatStates is taken once so both loops see the same answer, even though isInCombat can
     * expire timers as it runs.
     */
    private static void reconcileChannels(final MinecraftServer server) {
        TRACK_CATALOG.initialize(server);

        final Map<UUID, Boolean> combatStates = new HashMap<>();
        final Set<UUID> onlinePlayers = new HashSet<>();
        final Set<UUID> activeCombatPlayers = new HashSet<>();

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();
            onlinePlayers.add(playerId);

            boolean inCombat = isInCombat(player);
            combatStates.put(playerId, inCombat);

            if (inCombat) {
                activeCombatPlayers.add(playerId);
                // putIfAbsent keeps the tick of the first pass that saw the player fighting;
                // leaving combat removes it, so the next fight starts a new age.
                COMBAT_ENTER_TICKS.putIfAbsent(playerId, tickCounter);
            } else {
                COMBAT_ENTER_TICKS.remove(playerId);
            }

            // Called for every online player's technique, whether the player is in combat or not.
            TRACK_CATALOG.ensureTechniqueFolder(resolveTechnique(player));
        }

        pruneCombatRelations(onlinePlayers);

        // Offline players lose their entry tick and fallback timer here, since the loop above only
        // touched online players.
        COMBAT_ENTER_TICKS.keySet().retainAll(onlinePlayers);
        FALLBACK_COMBAT_UNTIL_TICK.keySet().retainAll(onlinePlayers);

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();
            boolean inCombat = combatStates.getOrDefault(playerId, false);

            // Players out of combat leave their channel with a stop packet;
            // removePlayerFromChannel returns at once if they have no channel.
            if (!inCombat) {
                removePlayerFromChannel(server, playerId, true);
                continue;
            }

            UUID channelId = PLAYER_CHANNELS.get(playerId);
            // A mapping to a channel missing from CHANNELS is treated like no channel;
            // createSoloChannel clears that mapping before making the new one.
            if (channelId == null || !CHANNELS.containsKey(channelId)) {
                createSoloChannel(server, player);
            }
        }

        List<UUID> emptyChannelIds = new ArrayList<>();
        for (CombatChannel channel : CHANNELS.values()) {
            // Removals are collected first because the participant set is being iterated;
            // activeCombatPlayers holds only online fighters, so offline members are caught by the
            // first test.
            List<UUID> toRemove = new ArrayList<>();
            for (UUID participantId : channel.participants()) {
                if (!activeCombatPlayers.contains(participantId)) {
                    toRemove.add(participantId);
                    continue;
                }

                ServerPlayer participant = server.m_6846_().m_11259_(participantId);
                if (participant == null || !combatStates.getOrDefault(participantId, false)) {
                    toRemove.add(participantId);
                }
            }

            for (UUID participantId : toRemove) {
                channel.participants().remove(participantId);
                PLAYER_CHANNELS.remove(participantId);
                ServerPlayer participant = server.m_6846_().m_11259_(participantId);
                if (participant != null) {
                    // Only members that still resolve to a player get a stop packet for this
                    // channel.
                    CombatMusicNetwork.sendToPlayer(participant, new StopMusicS2CPacket(channel.id()));
                }
            }

            if (channel.participants().isEmpty()) {
                emptyChannelIds.add(channel.id());
            }
        }

        // Empty channels are removed after the loop, since removing from a HashMap while iterating
        // its values would break that iteration.
        for (UUID channelId : emptyChannelIds) {
            CHANNELS.remove(channelId);
        }
    }

    /**
     * Starts a one-player channel. Any earlier membership is ended first, with a stop packet, so
     * the player maps only to the new channel. If the player's pools give no track, the channel
     * stays without a current track until mergeForPvp or addPlayerToChannel picks one.
     */
    private static void createSoloChannel(final MinecraftServer server, final ServerPlayer player) {
        UUID playerId = player.m_20148_();
        removePlayerFromChannel(server, playerId, true);

        CombatChannel channel = new CombatChannel(UUID.randomUUID(), RECENT_TRACK_HISTORY);
        channel.participants().add(playerId);
        CHANNELS.put(channel.id(), channel);
        PLAYER_CHANNELS.put(playerId, channel.id());

        MusicTrack track = chooseTrackForPlayer(player, channel.excludedTracks());
        if (track == null) {
            return;
        }

        channel.setCurrentTrack(track);
        startTrackForChannel(server, channel, track, List.of(playerId), true);
    }

    /**
     * Puts attacker and victim into one channel by case: neither has one, so a new duel channel is
     * made; only one has one, so the other joins it; both share one, so a missing track or
     * playback is restarted; or they differ, so the channels merge. A mapping to a channel missing
     * from CHANNELS is deleted and the method retries; each retry removes at least one such
     * mapping, so it ends in another case.
     */
    private static void mergeForPvp(final MinecraftServer server, final ServerPlayer attacker, final ServerPlayer victim) {
        UUID attackerId = attacker.m_20148_();
        UUID victimId = victim.m_20148_();

        UUID attackerChannelId = PLAYER_CHANNELS.get(attackerId);
        UUID victimChannelId = PLAYER_CHANNELS.get(victimId);

        if (attackerChannelId == null && victimChannelId == null) {
            CombatChannel channel = new CombatChannel(UUID.randomUUID(), RECENT_TRACK_HISTORY);
            channel.participants().add(attackerId);
            channel.participants().add(victimId);

            CHANNELS.put(channel.id(), channel);
            PLAYER_CHANNELS.put(attackerId, channel.id());
            PLAYER_CHANNELS.put(victimId, channel.id());

            // The duel track is drawn from both players' technique and per-player pools, avoiding
            // the new channel's excluded tracks.
            MusicTrack track = chooseTrackForDuel(attacker, victim, channel.excludedTracks());
            channel.setCurrentTrack(track);

            if (track != null) {
                startTrackForChannel(server, channel, track, channel.participants(), true);
            }
            return;
        }

        if (attackerChannelId != null && victimChannelId == null) {
            CombatChannel attackerChannel = CHANNELS.get(attackerChannelId);
            if (attackerChannel == null) {
                PLAYER_CHANNELS.remove(attackerId);
                mergeForPvp(server, attacker, victim);
                return;
            }

            addPlayerToChannel(server, attackerChannel, victim);
            return;
        }

        // victimChannelId is non-null here, since the first two cases handled every other
        // combination.
        if (attackerChannelId == null) {
            CombatChannel victimChannel = CHANNELS.get(victimChannelId);
            if (victimChannel == null) {
                PLAYER_CHANNELS.remove(victimId);
                mergeForPvp(server, attacker, victim);
                return;
            }

            addPlayerToChannel(server, victimChannel, attacker);
            return;
        }

        if (attackerChannelId.equals(victimChannelId)) {
            CombatChannel sharedChannel = CHANNELS.get(attackerChannelId);
            if (sharedChannel == null) {
                PLAYER_CHANNELS.remove(attackerId);
                PLAYER_CHANNELS.remove(victimId);
                mergeForPvp(server, attacker, victim);
                return;
            }

            // A shared channel with no track gets a duel pick; one with a track but no playback
            // id, for example after a send that reached no online player, is sent again from the
            // start.
            if (sharedChannel.currentTrack() == null) {
                sharedChannel.setCurrentTrack(chooseTrackForDuel(attacker, victim, sharedChannel.excludedTracks()));
                if (sharedChannel.currentTrack() != null) {
                    startTrackForChannel(server, sharedChannel, sharedChannel.currentTrack(), sharedChannel.participants(), true);
                }
            } else if (sharedChannel.currentTrackPlaybackId() == null) {
                startTrackForChannel(server, sharedChannel, sharedChannel.currentTrack(), sharedChannel.participants(), true);
            }
            return;
        }

        CombatChannel attackerChannel = CHANNELS.get(attackerChannelId);
        CombatChannel victimChannel = CHANNELS.get(victimChannelId);

        if (attackerChannel == null || victimChannel == null) {
            if (attackerChannel == null) {
                PLAYER_CHANNELS.remove(attackerId);
            }
            if (victimChannel == null) {
                PLAYER_CHANNELS.remove(victimId);
            }

            mergeForPvp(server, attacker, victim);
            return;
        }

        // ChannelPolicy picks the surviving channel from participants' entry ticks; the other
        // channel's members all move over and it is dropped from CHANNELS without stop packets.
        CombatChannel target = ChannelPolicy.chooseTargetByLongestCombat(attackerChannel, victimChannel, COMBAT_ENTER_TICKS);
        CombatChannel source = (target == attackerChannel) ? victimChannel : attackerChannel;

        List<UUID> newlyAdded = new ArrayList<>();
        for (UUID participantId : source.participants()) {
            // add returns false for players already in the target, so only real newcomers are
            // synced, while every moved player's mapping is still pointed at the target.
            if (target.participants().add(participantId)) {
                newlyAdded.add(participantId);
            }
            PLAYER_CHANNELS.put(participantId, target.id());
        }

        CHANNELS.remove(source.id());

        // If the target has no track, a duel pick starts for everyone; otherwise newcomers join
        // its running track at the elapsed offset.
        if (target.currentTrack() == null) {
            target.setCurrentTrack(chooseTrackForDuel(attacker, victim, target.excludedTracks()));
            if (target.currentTrack() != null) {
                startTrackForChannel(server, target, target.currentTrack(), target.participants(), true);
            }
        } else if (!newlyAdded.isEmpty()) {
            syncCurrentTrackToRecipients(server, target, newlyAdded);
        }
    }

    /**
     * Joins one player to an existing channel; a player already present makes this a no-op. A late
     * joiner is synced into the running track at its current offset, and if the channel has no
     * track yet, one is picked from the joiner's pools and started for all members.
     */
    private static void addPlayerToChannel(final MinecraftServer server, final CombatChannel channel, final ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!channel.participants().add(playerId)) {
            return;
        }

        PLAYER_CHANNELS.put(playerId, channel.id());

        if (channel.currentTrack() != null) {
            syncCurrentTrackToRecipients(server, channel, List.of(playerId));
            return;
        }

        channel.setCurrentTrack(chooseTrackForPlayer(player, channel.excludedTracks()));
        if (channel.currentTrack() != null) {
            startTrackForChannel(server, channel, channel.currentTrack(), channel.participants(), true);
        }
    }

    /**
     * Ends a player's membership. The mapping is removed first, so a mapping to a deleted channel
     * is cleared too. notifyPlayer decides whether the player gets a stop packet for this channel,
     * and a channel left empty is deleted.
     */
    private static void removePlayerFromChannel(final MinecraftServer server, final UUID playerId, final boolean notifyPlayer) {
        UUID channelId = PLAYER_CHANNELS.remove(playerId);
        if (channelId == null) {
            return;
        }

        CombatChannel channel = CHANNELS.get(channelId);
        if (channel == null) {
            return;
        }

        channel.participants().remove(playerId);

        if (notifyPlayer) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                CombatMusicNetwork.sendToPlayer(player, new StopMusicS2CPacket(channel.id()));
            }
        }

        if (channel.participants().isEmpty()) {
            CHANNELS.remove(channel.id());
        }
    }

    /**
     * Sends the track from its start under a fresh playback id. Only when updatePlaybackId is set
     * and at least one recipient got the packet are the playback id, start tick and history
     * updated; otherwise the channel keeps its old playback state and the track is not remembered.
     */
    private static void startTrackForChannel(
        final MinecraftServer server,
        final CombatChannel channel,
        final MusicTrack track,
        final Collection<UUID> recipients,
        final boolean updatePlaybackId
    ) {
        final UUID playbackId = sendTrackToPlayers(server, channel.id(), track, recipients, 0L);
        if (!updatePlaybackId || playbackId == null) {
            return;
        }

        channel.setCurrentTrackPlaybackId(playbackId);
        channel.setCurrentTrackStartTick(tickCounter);
        channel.rememberTrack(track.soundId());
    }

    /**
     * Brings extra recipients into the channel's running track. It reuses the existing playback
     * id, so a late joiner's finish report matches the same id as everyone else's. Without a
     * playback id the track is restarted for all participants instead.
     */
    private static void syncCurrentTrackToRecipients(
        final MinecraftServer server,
        final CombatChannel channel,
        final Collection<UUID> recipients
    ) {
        final MusicTrack currentTrack = channel.currentTrack();
        if (currentTrack == null) {
            return;
        }

        final UUID playbackId = channel.currentTrackPlaybackId();
        if (playbackId == null) {
            startTrackForChannel(server, channel, currentTrack, channel.participants(), true);
            return;
        }

        // The offset is ticks since the track started: a start at tick 1000 with tickCounter at
        // 1150 gives 150 ticks, 7.5 seconds in. A negative start tick leaves it at 0, and Math.max
        // keeps it from going below 0.
        long startOffsetTicks = 0L;
        final long trackStartTick = channel.currentTrackStartTick();
        if (trackStartTick >= 0) {
            startOffsetTicks = Math.max(0L, tickCounter - trackStartTick);
        }

        sendTrackToPlayers(server, channel.id(), playbackId, currentTrack, recipients, startOffsetTicks);
    }

    /**
     * Looks up both players' technique and per-player pools and lets the selector choose one track
     * for the pair.
     */
    private static MusicTrack chooseTrackForDuel(final ServerPlayer first, final ServerPlayer second, final Set<String> excluded) {
        final String firstTechnique = resolveTechnique(first);
        final String secondTechnique = resolveTechnique(second);

        final MusicPool firstTechniquePool = TRACK_CATALOG.resolveTechniquePool(firstTechnique);
        final MusicPool secondTechniquePool = TRACK_CATALOG.resolveTechniquePool(secondTechnique);
        final MusicPool firstPerPlayerPool = TRACK_CATALOG.resolvePerPlayerPool(first.m_20148_().toString());
        final MusicPool secondPerPlayerPool = TRACK_CATALOG.resolvePerPlayerPool(second.m_20148_().toString());

        return TRACK_SELECTOR.chooseTrackForDuel(
            firstTechniquePool,
            secondTechniquePool,
            firstPerPlayerPool,
            secondPerPlayerPool,
            excluded
        );
    }

    /**
     * Chooses the next track after one ends. Online members in combat are preferred, otherwise all
     * online members; the list is shuffled so a random member's pools are tried first, then each
     * other member's, all with the channel's exclusions. Last, the first member's pools are tried
     * with no exclusions, so a recent track may repeat. Returns null when no member is online.
     */
    private static MusicTrack chooseNextTrackForChannel(final MinecraftServer server, final CombatChannel channel) {
        if (channel.participants().isEmpty()) {
            return null;
        }

        final List<ServerPlayer> onlineParticipants = new ArrayList<>();
        final List<ServerPlayer> inCombatParticipants = new ArrayList<>();
        for (UUID participantId : channel.participants()) {
            final ServerPlayer player = server.m_6846_().m_11259_(participantId);
            if (player == null) {
                continue;
            }

            onlineParticipants.add(player);
            if (isInCombat(player)) {
                inCombatParticipants.add(player);
            }
        }

        if (onlineParticipants.isEmpty()) {
            return null;
        }

        final List<ServerPlayer> trackCandidates = inCombatParticipants.isEmpty() ? onlineParticipants : inCombatParticipants;
        Collections.shuffle(trackCandidates);

        final Set<String> excluded = channel.excludedTracks();
        final ServerPlayer randomPrimary = trackCandidates.get(0);
        final MusicTrack fromPrimary = chooseTrackForPlayer(randomPrimary, excluded);
        if (fromPrimary != null) {
            return fromPrimary;
        }

        for (int i = 1; i < trackCandidates.size(); i++) {
            final MusicTrack candidate = chooseTrackForPlayer(trackCandidates.get(i), excluded);
            if (candidate != null) {
                return candidate;
            }
        }

        final MusicTrack fallback = chooseTrackForPlayer(randomPrimary, Collections.emptySet());
        return fallback != null ? fallback : fromPrimary;
    }

    /**
     * Combines the player's technique pool and per-player pool, the latter keyed by the player id
     * as a string, into one selector call.
     */
    private static MusicTrack chooseTrackForPlayer(final ServerPlayer player, final Set<String> excluded) {
        final String technique = resolveTechnique(player);
        final MusicPool techniquePool = TRACK_CATALOG.resolveTechniquePool(technique);
        final MusicPool perPlayerPool = TRACK_CATALOG.resolvePerPlayerPool(player.m_20148_().toString());
        return TRACK_SELECTOR.chooseTrackForPlayer(techniquePool, perPlayerPool, excluded);
    }

    private static String resolveTechnique(final ServerPlayer player) {
        return TECHNIQUE_ADAPTER.resolveTechnique(player);
    }

    /**
     * True if any of three sources says so: an unexpired PvP link, the combat-state adapter, or
     * the fallback timer. The checks short-circuit in that order, and the first and last remove
     * expired entries as they run.
     */
    private static boolean isInCombat(final ServerPlayer player) {
        final UUID playerId = player.m_20148_();
        return hasActivePvpRelations(playerId) || COMBAT_STATE_ADAPTER.isPlayerInCombat(player) || isInFallbackCombat(playerId);
    }

    private static boolean isInFallbackCombat(final UUID playerId) {
        final Long untilTick = FALLBACK_COMBAT_UNTIL_TICK.get(playerId);
        if (untilTick == null) {
            return false;
        }

        // The limit is inclusive: a timer set to 340 still counts at tick 340 and expires at 341,
        // when the entry is also removed.
        if (tickCounter <= untilTick) {
            return true;
        }

        FALLBACK_COMBAT_UNTIL_TICK.remove(playerId);
        return false;
    }

    /**
     * Only extends a timer: a hit at tick 100 sets 340, a later hit at tick 200 moves it to 440,
     * and a smaller value is never written over a larger one.
     */
    private static void markFallbackCombat(final UUID playerId) {
        final long untilTick = tickCounter + FALLBACK_COMBAT_TICKS;
        final Long existing = FALLBACK_COMBAT_UNTIL_TICK.get(playerId);
        if (existing == null || untilTick > existing) {
            FALLBACK_COMBAT_UNTIL_TICK.put(playerId, untilTick);
        }
    }

    private static void clearFallbackCombat(final UUID playerId) {
        FALLBACK_COMBAT_UNTIL_TICK.remove(playerId);
    }

    /**
     * Handles the "mb all" chat command, in which the sender drops all active PvP links. With no
     * links, the sender just leaves the channel and combat. Otherwise links and hit records with
     * each opponent are removed and the sender leaves the channel; each opponent loses its
     * fallback timer and, with no other link left, its adapter combat state. The sender's own
     * state is cleared only if no opponent hit the sender within the link window.
     */
    private static void handleMbAll(final ServerPlayer sender) {
        final MinecraftServer server = sender.m_20194_();
        if (server == null) {
            return;
        }

        final UUID senderId = sender.m_20148_();

        final Set<UUID> opponents = getActiveOpponents(senderId);
        if (opponents.isEmpty()) {
            clearFallbackCombat(senderId);
            removePlayerFromChannel(server, senderId, true);
            boolean clearedSender = tryClearCombatState(server, senderId);
            sender.m_213846_(
                Component.m_237113_("[CLXM] mb all found no tracked PvP links. Self clear=" + clearedSender + ".")
            );
            return;
        }

        // Checked before removePvpRelation, which deletes the directed-hit records this test
        // reads.
        boolean wasHitBack = false;
        for (UUID opponentId : opponents) {
            if (hasRecentDirectedHit(opponentId, senderId)) {
                wasHitBack = true;
                break;
            }
        }

        // opponents is a separate set from the relation maps, so removing links while looping over
        // it does not disturb the loop.
        for (UUID opponentId : opponents) {
            removePvpRelation(senderId, opponentId);
        }

        removePlayerFromChannel(server, senderId, true);

        int clearedOpponents = 0;
        for (UUID opponentId : opponents) {
            clearFallbackCombat(opponentId);
            if (tryClearCombatState(server, opponentId)) {
                clearedOpponents++;
            }
        }

        boolean clearedSender = false;
        if (!wasHitBack) {
            clearFallbackCombat(senderId);
            clearedSender = tryClearCombatState(server, senderId);
        }

        // The reported count adds cleared opponents and the sender; a player who still has other
        // links, or who is offline, is not counted.
        final int clearedCount = clearedOpponents + (clearedSender ? 1 : 0);

        sender.m_213846_(
            Component.m_237113_(
                "[CLXM] mb all unlinked " + opponents.size() + " combat relation(s), cleared " + clearedCount + " tag(s)."
            )
        );
    }

    /**
     * Clears the adapter's combat state only for an online player with no remaining active links
     * and returns the adapter's answer; otherwise returns false.
     */
    private static boolean tryClearCombatState(final MinecraftServer server, final UUID playerId) {
        if (hasActivePvpRelations(playerId)) {
            return false;
        }

        final ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null) {
            return false;
        }

        return COMBAT_STATE_ADAPTER.clearCombatState(player);
    }

    /**
     * Writes the link both ways with the same expiry, so either player's opponent set shows the
     * other.
     */
    private static void markPvpRelation(final UUID first, final UUID second) {
        if (first.equals(second)) {
            return;
        }

        final long untilTick = tickCounter + FALLBACK_COMBAT_TICKS;
        putTimedRelation(PVP_RELATION_UNTIL_TICK, first, second, untilTick);
        putTimedRelation(PVP_RELATION_UNTIL_TICK, second, first, untilTick);
    }

    /**
     * Written one way only, unlike markPvpRelation, so the record says who hit whom.
     */
    private static void markDirectedHit(final UUID attacker, final UUID victim) {
        if (attacker.equals(victim)) {
            return;
        }

        final long untilTick = tickCounter + FALLBACK_COMBAT_TICKS;
        putTimedRelation(DIRECT_HITS_UNTIL_TICK, attacker, victim, untilTick);
    }

    /**
     * Directional test: an expired record is removed, together with the attacker's inner map once
     * it is empty, and gives false.
     */
    private static boolean hasRecentDirectedHit(final UUID attacker, final UUID victim) {
        final Map<UUID, Long> outgoing = DIRECT_HITS_UNTIL_TICK.get(attacker);
        if (outgoing == null) {
            return false;
        }

        final Long untilTick = outgoing.get(victim);
        if (untilTick == null) {
            return false;
        }

        if (tickCounter <= untilTick) {
            return true;
        }

        outgoing.remove(victim);
        if (outgoing.isEmpty()) {
            DIRECT_HITS_UNTIL_TICK.remove(attacker);
        }
        return false;
    }

    private static boolean hasActivePvpRelations(final UUID playerId) {
        return !getActiveOpponents(playerId).isEmpty();
    }

    /**
     * Returns a new set of opponents whose expiry is at or after tickCounter and deletes expired
     * ones from the stored map, dropping the player's entry once empty. With no links it returns
     * an immutable empty set, so callers only read the result.
     */
    private static Set<UUID> getActiveOpponents(final UUID playerId) {
        final Map<UUID, Long> relations = PVP_RELATION_UNTIL_TICK.get(playerId);
        if (relations == null || relations.isEmpty()) {
            return Collections.emptySet();
        }

        final Set<UUID> activeOpponents = new HashSet<>();
        final List<UUID> staleOpponents = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : relations.entrySet()) {
            final Long untilTick = entry.getValue();
            if (untilTick != null && tickCounter <= untilTick) {
                activeOpponents.add(entry.getKey());
            } else {
                staleOpponents.add(entry.getKey());
            }
        }

        if (!staleOpponents.isEmpty()) {
            for (UUID staleOpponentId : staleOpponents) {
                relations.remove(staleOpponentId);
            }

            if (relations.isEmpty()) {
                PVP_RELATION_UNTIL_TICK.remove(playerId);
            }
        }

        return activeOpponents;
    }

    /**
     * Creates the source's inner map on demand and keeps the later expiry, so re-marking can only
     * extend a link.
     */
    private static void putTimedRelation(
        final Map<UUID, Map<UUID, Long>> relationMap,
        final UUID source,
        final UUID target,
        final long untilTick
    ) {
        final Map<UUID, Long> outgoing = relationMap.computeIfAbsent(source, ignored -> new HashMap<>());
        final Long existing = outgoing.get(target);
        if (existing == null || untilTick > existing) {
            outgoing.put(target, untilTick);
        }
    }

    /**
     * Removes both directions of the PvP link between the two players.
     */
    private static void removePvpRelation(final UUID first, final UUID second) {
        removeTimedRelation(PVP_RELATION_UNTIL_TICK, first, second);
        removeTimedRelation(PVP_RELATION_UNTIL_TICK, second, first);

        // Clear hit-intent links too when manually unlinking players.
        removeTimedRelation(DIRECT_HITS_UNTIL_TICK, first, second);
        removeTimedRelation(DIRECT_HITS_UNTIL_TICK, second, first);
    }

    /**
     * Removes one directed entry and drops the source's inner map if that leaves it empty, so
     * empty inner maps do not linger.
     */
    private static void removeTimedRelation(
        final Map<UUID, Map<UUID, Long>> relationMap,
        final UUID source,
        final UUID target
    ) {
        final Map<UUID, Long> outgoing = relationMap.get(source);
        if (outgoing == null) {
            return;
        }

        outgoing.remove(target);
        if (outgoing.isEmpty()) {
            relationMap.remove(source);
        }
    }

    private static void pruneCombatRelations(final Set<UUID> onlinePlayers) {
        pruneTimedRelationMap(PVP_RELATION_UNTIL_TICK, onlinePlayers);
        pruneTimedRelationMap(DIRECT_HITS_UNTIL_TICK, onlinePlayers);
    }

    /**
     * Drops every offline source and, from online sources, every target that is offline or
     * expired; sources left with no targets go too. Removals are gathered in lists and applied
     * after each loop so no map is changed while it is being iterated.
     */
    private static void pruneTimedRelationMap(
        final Map<UUID, Map<UUID, Long>> relationMap,
        final Set<UUID> onlinePlayers
    ) {
        final List<UUID> removeSources = new ArrayList<>();

        for (Map.Entry<UUID, Map<UUID, Long>> sourceEntry : relationMap.entrySet()) {
            final UUID sourceId = sourceEntry.getKey();
            if (!onlinePlayers.contains(sourceId)) {
                removeSources.add(sourceId);
                continue;
            }

            final Map<UUID, Long> outgoing = sourceEntry.getValue();
            final List<UUID> removeTargets = new ArrayList<>();
            for (Map.Entry<UUID, Long> targetEntry : outgoing.entrySet()) {
                final UUID targetId = targetEntry.getKey();
                final Long untilTick = targetEntry.getValue();
                if (!onlinePlayers.contains(targetId) || untilTick == null || tickCounter > untilTick) {
                    removeTargets.add(targetId);
                }
            }

            if (!removeTargets.isEmpty()) {
                for (UUID targetId : removeTargets) {
                    outgoing.remove(targetId);
                }
            }

            if (outgoing.isEmpty()) {
                removeSources.add(sourceId);
            }
        }

        for (UUID sourceId : removeSources) {
            relationMap.remove(sourceId);
        }
    }

    /**
     * Removes the player as a source and as a target in both relation maps, then drops any source
     * whose map became empty as a result.
     */
    private static void removePlayerFromCombatRelations(final UUID playerId) {
        PVP_RELATION_UNTIL_TICK.remove(playerId);
        DIRECT_HITS_UNTIL_TICK.remove(playerId);

        for (Map<UUID, Long> outgoing : PVP_RELATION_UNTIL_TICK.values()) {
            outgoing.remove(playerId);
        }

        for (Map<UUID, Long> outgoing : DIRECT_HITS_UNTIL_TICK.values()) {
            outgoing.remove(playerId);
        }

        PVP_RELATION_UNTIL_TICK.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        DIRECT_HITS_UNTIL_TICK.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Picks a new random playback id and returns it only if the packet reached at least one
     * player; null tells callers that nothing was sent.
     */
    private static UUID sendTrackToPlayers(
        final MinecraftServer server,
        final UUID channelId,
        final MusicTrack track,
        final Collection<UUID> playerIds,
        final long startOffsetTicks
    ) {
        final UUID trackId = UUID.randomUUID();
        final boolean sent = sendTrackToPlayers(server, channelId, trackId, track, playerIds, startOffsetTicks);
        return sent ? trackId : null;
    }

    /**
     * Validates the sound id before building one packet shared by all recipients: a null track, a
     * null or blank id, or an id for which ResourceLocation.m_135820_ returns null is skipped, the
     * last with a warning. Ids that resolve to no player are dropped, and with no recipient left
     * nothing is sent and false is returned.
     */
    private static boolean sendTrackToPlayers(
        final MinecraftServer server,
        final UUID channelId,
        final UUID trackId,
        final MusicTrack track,
        final Collection<UUID> playerIds,
        final long startOffsetTicks
    ) {
        if (track == null || track.soundId() == null || track.soundId().isBlank()) {
            return false;
        }

        if (ResourceLocation.m_135820_(track.soundId()) == null) {
            Combatlogxmusic.LOGGER.warn("Skipping invalid sound id {}", track.soundId());
            return false;
        }

        // Negative offsets are clamped to 0 before they go into the packet.
        MusicTrackStartS2CPacket startPacket = new MusicTrackStartS2CPacket(
            channelId,
            trackId,
            track.soundId(),
            Math.max(0L, startOffsetTicks)
        );

        List<ServerPlayer> targets = new ArrayList<>();
        for (UUID playerId : playerIds) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                targets.add(player);
            }
        }

        if (targets.isEmpty()) {
            return false;
        }

        for (ServerPlayer player : targets) {
            CombatMusicNetwork.sendToPlayer(player, startPacket);
        }
        return true;
    }

    /**
     * Tries the damage source's first entity, then its second, returning the first one that
     * resolves to a player.
     */
    private static ServerPlayer resolvePlayerAttacker(final LivingDamageEvent event) {
        ServerPlayer fromEntity = resolveServerPlayer(event.getSource().m_7639_());
        if (fromEntity != null) {
            return fromEntity;
        }

        return resolveServerPlayer(event.getSource().m_7640_());
    }

    /**
     * Accepts a player directly, the player owner of a projectile, or the player owner of an
     * ownable entity; anything else, including null, gives null.
     */
    private static ServerPlayer resolveServerPlayer(final Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return player;
        }

        if (entity instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer projectileOwner) {
            return projectileOwner;
        }

        if (entity instanceof OwnableEntity ownable && ownable.m_269323_() instanceof ServerPlayer ownablePlayer) {
            return ownablePlayer;
        }

        return null;
    }

    /**
     * Resets every map, the tick counter, both adapters and the catalog; called on both server
     * start and server stop.
     */
    private static void clearState() {
        CHANNELS.clear();
        PLAYER_CHANNELS.clear();
        COMBAT_ENTER_TICKS.clear();
        FALLBACK_COMBAT_UNTIL_TICK.clear();
        PVP_RELATION_UNTIL_TICK.clear();
        DIRECT_HITS_UNTIL_TICK.clear();
        tickCounter = 0L;
        COMBAT_STATE_ADAPTER.reset();
        TECHNIQUE_ADAPTER.reset();
        TRACK_CATALOG.clear();
    }
}
