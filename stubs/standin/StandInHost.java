// The stand-in host: plays the game's part, one integrated server with one client in one JVM, so the mod can be started and driven by typed lines.
package standin;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class StandInHost {
    private final PrintStream out;
    private final MinecraftServer server;
    private final Minecraft client;
    private final CommandDispatcher<CommandSourceStack> serverCommands = new CommandDispatcher<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** The player whose client this host runs: the first to join. */
    private ServerPlayer clientPlayer;
    private boolean stopped;

    /** Loads the mod found on the class path and starts the server; every line printed goes to out. */
    public StandInHost(final File serverDirectory, final PrintStream out) throws Exception {
        this.out = out;
        this.server = new MinecraftServer(serverDirectory);
        final List<Path> modRoots = modRoots();
        this.client = new Minecraft(new SoundManager(declaredSounds(modRoots, serverDirectory.toPath()),
                id -> out.println("[sound] play " + id)));

        // These three mod ids are marked loaded whatever is on the class path, unlike Forge, whose
        // ModList holds only the mods it actually found.
        for (String modId : List.of("combatlogxmusic", "combatlog", "jujutsucraft")) {
            ModList.get().markLoaded(modId);
        }
        for (Class<?> type : modClasses(modRoots)) {
            if (type.isAnnotationPresent(Mod.class)) {
                type.getConstructor().newInstance();
            }
            // Every subscriber class is registered on the Forge event bus here, whatever bus or
            // side its annotation names, unlike Forge, which sends MOD-bus subscribers to the
            // mod's own bus and skips those meant for the other side.
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }

        ServerLifecycleHooks.setCurrentServer(server);
        post(new RegisterCommandsEvent(serverCommands));
        post(new RegisterClientCommandsEvent(clientCommands));
        post(new ServerStartingEvent(server));
        out.println("[host] server started in " + serverDirectory.getAbsolutePath());
    }

    public static void main(final String[] args) throws Exception {
        final StandInHost host = new StandInHost(new File(args.length > 0 ? args[0] : "run"), System.out);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            host.run(line);
        }
        if (!host.stopped) {
            host.run("stop");
        }
    }

    /** Carries out one typed line, then delivers every packet it sent. */
    public void run(final String line) {
        final String text = line.trim();
        if (text.isEmpty() || stopped) {
            return;
        }
        final String[] words = text.split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "leave" -> leave(player(words[1]));
                case "hit" -> hit(player(words[1]), player(words[2]), words.length > 3 ? words[3] : "");
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "chat" -> post(new ServerChatEvent(player(words[1]), text.split("\\s+", 3)[2]));
                case "as" -> command(serverCommands, text.split("\\s+", 3)[2], 0);
                case "client" -> command(clientCommands, text.split("\\s+", 2)[1], -1);
                case "combat" -> player(words[1]).getPersistentData().m_128379_("inCombat", "on".equals(words[2]));
                case "technique" -> technique(player(words[1]), Double.parseDouble(words[2]));
                case "musicvolume" -> client.f_91066_.setSoundSourceVolume(SoundSource.MUSIC, Float.parseFloat(words[1]));
                case "songend" -> songEnd();
                case "sounds" -> sounds();
                case "stop" -> stop();
                default -> {
                    if (text.startsWith("/")) {
                        command(serverCommands, text, 4);
                    } else {
                        out.println("[host] unknown line: " + text);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            out.println("[host] incomplete or bad line: " + text);
        } catch (IllegalArgumentException e) {
            out.println("[host] " + e.getMessage());
        }
        // Packets are handed over synchronously here, right after each line, unlike the game,
        // where they cross a network connection and are handled later on the receiving side's
        // thread.
        deliverPackets();
    }

    private ServerPlayer player(final String name) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_6302_().equals(name)) {
                return player;
            }
        }
        throw new IllegalArgumentException(name + " is not online");
    }

    private void join(final String name) {
        final UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (server.m_6846_().m_11259_(uuid) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        final ServerPlayer player = new ServerPlayer(server, name, uuid, message -> out.println("[chat] " + name + ": " + message));
        // No PlayerLoggedInEvent is posted when a player joins here, unlike the game, where Forge
        // fires one for each player who logs in.
        server.m_6846_().m_11314_().add(player);
        if (clientPlayer == null) {
            clientPlayer = player;
            client.f_91074_ = new LocalPlayer(message -> out.println("[client] " + message));
        }
        out.println("[host] " + name + " joined with UUID " + uuid + (clientPlayer == player ? " (the client's player)" : ""));
    }

    private void leave(final ServerPlayer player) {
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        if (player == clientPlayer) {
            post(new ClientPlayerNetworkEvent.LoggingOut());
            client.f_91074_ = null;
            clientPlayer = null;
        }
        out.println("[host] " + player.m_6302_() + " left");
    }

    /** A direct hit, an arrow the attacker shot, or a bite from the attacker's tamed wolf. */
    private void hit(final ServerPlayer attacker, final ServerPlayer victim, final String weapon) {
        // Only LivingDamageEvent is posted here, with no damage amount, unlike the game, which
        // first fires LivingAttackEvent and LivingHurtEvent, either of which can cancel the hit
        // before it.
        final DamageSource source = switch (weapon) {
            case "" -> new DamageSource(attacker, attacker);
            case "arrow" -> new DamageSource(attacker, new Projectile(attacker));
            case "wolf" -> {
                final Entity wolf = new TamedWolf(attacker);
                yield new DamageSource(wolf, wolf);
            }
            default -> throw new IllegalArgumentException("unknown weapon " + weapon + " (arrow or wolf)");
        };
        post(new LivingDamageEvent(victim, source));
    }

    private void tick(final int times) {
        // Server and client tick in lockstep here, one after the other on one thread, unlike the
        // integrated server of the game, which ticks on a thread of its own apart from the client.
        for (int i = 0; i < times; i++) {
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            client.m_91106_().tick();
            deliverPackets();
        }
    }

    /** permission -1 runs a client command. */
    private void command(final CommandDispatcher<CommandSourceStack> dispatcher, final String command, final int permission) {
        if (!command.startsWith("/")) {
            throw new IllegalArgumentException("a command starts with /");
        }
        final CommandSourceStack source = new CommandSourceStack(Math.max(0, permission), permission < 0 ? null : server,
                message -> out.println("[cmd] " + message), message -> out.println("[cmd error] " + message));
        try {
            dispatcher.execute(command.substring(1), source);
        } catch (CommandSyntaxException e) {
            out.println("[cmd error] " + e.getMessage());
        }
    }

    private void technique(final ServerPlayer player, final double technique) {
        final JujutsucraftModVariables.PlayerVariables variables = new JujutsucraftModVariables.PlayerVariables();
        variables.PlayerCurseTechnique = technique;
        player.attachCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, variables);
    }

    /** The newest sound still playing reaches its end by itself. */
    private void songEnd() {
        final List<SoundInstance> playing = client.m_91106_().playing();
        if (playing.isEmpty()) {
            out.println("[host] no sound is playing");
            return;
        }
        out.println("[host] " + playing.remove(playing.size() - 1).m_7904_() + " reached its end");
    }

    private void sounds() {
        final List<SoundInstance> playing = client.m_91106_().playing();
        if (playing.isEmpty()) {
            out.println("[sound] none playing");
        }
        for (SoundInstance sound : playing) {
            out.println("[sound] playing " + sound.m_7904_() + " volume " + String.format("%.3f", sound.m_7769_()));
        }
    }

    private void stop() {
        if (clientPlayer != null) {
            post(new ClientPlayerNetworkEvent.LoggingOut());
            client.f_91074_ = null;
        }
        // Only ServerStoppedEvent is posted here, with no ServerStoppingEvent before it and no
        // PlayerLoggedOutEvent for players still online, unlike a real server shutdown, which
        // fires both.
        post(new ServerStoppedEvent());
        ServerLifecycleHooks.setCurrentServer(null);
        SimpleChannel.IN_FLIGHT.clear();
        stopped = true;
        out.println("[host] server stopped");
    }

    /** Hands each packet in flight to its receiver, including those sent while handling others. */
    private void deliverPackets() {
        SimpleChannel.InFlight packet;
        while ((packet = SimpleChannel.IN_FLIGHT.poll()) != null) {
            final Object message = packet.decode();
            if (packet.to() != null) {
                out.println("[net] server -> " + packet.to().m_6302_() + ": " + message);
                // Only the client's own player has a client here; the others' packets go nowhere.
                if (packet.to() == clientPlayer) {
                    packet.handle(message, null);
                }
            } else if (clientPlayer != null) {
                out.println("[net] " + clientPlayer.m_6302_() + " -> server: " + message);
                packet.handle(message, clientPlayer);
            }
        }
    }

    private static void post(final Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    /** The class path folders that hold a mod, found by their META-INF/mods.toml. */
    private static List<Path> modRoots() throws IOException, URISyntaxException {
        final List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(StandInHost.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            // Only folder roots count here, so mods packed as jars on the class path give jar URLs
            // and are skipped, unlike Forge, which loads mod jars.
            if ("file".equals(url.getProtocol())) {
                roots.add(Path.of(url.toURI()).getParent().getParent());
            }
        }
        return roots;
    }

    private static List<Class<?>> modClasses(final List<Path> roots) throws IOException {
        final List<Class<?>> classes = new ArrayList<>();
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                    final String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    try {
                        classes.add(Class.forName(name, false, StandInHost.class.getClassLoader()));
                    } catch (ClassNotFoundException | LinkageError e) {
                        // Not loadable here, so not a class Forge would construct or register either.
                    }
                }
            }
        }
        return classes;
    }

    /** The sound ids in each mod's and each resource pack's assets/<namespace>/sounds.json. */
    private static Set<ResourceLocation> declaredSounds(final List<Path> modRoots, final Path serverDirectory) throws IOException {
        final List<Path> packs = new ArrayList<>(modRoots);
        final Path resourcePacks = serverDirectory.resolve("resourcepacks");
        if (Files.isDirectory(resourcePacks)) {
            try (Stream<Path> children = Files.list(resourcePacks)) {
                // Every folder under resourcepacks is read and zipped packs are ignored here,
                // unlike the game, which reads only the packs selected in its options, zipped or
                // not.
                packs.addAll(children.filter(Files::isDirectory).toList());
            }
        }
        final Set<ResourceLocation> sounds = new HashSet<>();
        for (Path pack : packs) {
            final Path assets = pack.resolve("assets");
            if (!Files.isDirectory(assets)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : namespaces.toList()) {
                    final Path soundsJson = namespace.resolve("sounds.json");
                    if (Files.isRegularFile(soundsJson)) {
                        try (Reader reader = Files.newBufferedReader(soundsJson)) {
                            for (String key : JsonParser.parseReader(reader).getAsJsonObject().keySet()) {
                                sounds.add(new ResourceLocation(namespace.getFileName().toString(), key));
                            }
                        }
                    }
                }
            }
        }
        return sounds;
    }

    /** A tamed wolf that bites for its owner. */
    private static final class TamedWolf extends LivingEntity implements OwnableEntity {
        private final LivingEntity owner;

        private TamedWolf(final LivingEntity owner) {
            super(owner.m_20194_(), "Wolf", UUID.randomUUID());
            this.owner = owner;
        }

        @Override
        public LivingEntity m_269323_() {
            return owner;
        }
    }
}
