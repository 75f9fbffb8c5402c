// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.event.player.AsyncPlayerSpawnLocationEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.command.UnknownCommandEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.CachedServerIcon;
import org.yaml.snakeyaml.Yaml;

// The one server: plug-ins, worlds, players, commands and the tick. Tests drive it in-process.
public class HostServer implements Server {
    private final File dir;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger = Logger.getLogger("Server");
    private final HostConsole console = new HostConsole(this);
    private final HostPluginManager pluginManager = new HostPluginManager(this);
    private final HostScheduler scheduler = new HostScheduler(this);
    private final HostServices services = new HostServices();
    private final HostMessenger messenger = new HostMessenger();
    private final HostScoreboards scoreboards = new HostScoreboards();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<HostPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> sidebars = new HashMap<>();
    private final Map<Integer, HostMap> maps = new ConcurrentHashMap<>();
    private final AtomicInteger mapIds = new AtomicInteger();
    private volatile boolean printing;
    private volatile double tickMillis = 1;
    private int currentTick;

    public HostServer(File dir) {
        this.dir = dir;
        Bukkit.setServer(this);
        // Only "world" is made, while Paper also creates a nether and an end world by default.
        createWorld(new WorldCreator("world"));
    }

    public File dir() {
        return dir;
    }

    // Prints a line on standard output when the console start runs (tests read HostPlayer.received()).
    public void out(String line) {
        if (printing) System.out.println(line);
    }

    public void printing(boolean on) {
        printing = on;
    }

    // ---- plug-ins

    // Loads a plug-in jar as Paper does: plugin.yml, own class loader, init, commands, permissions, onLoad.
    public JavaPlugin load(File jar) throws Exception {
        Map<String, Object> yml;
        try (JarFile jf = new JarFile(jar)) {
            if (jf.getJarEntry("plugin.yml") == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
            try (Reader r = new InputStreamReader(jf.getInputStream(jf.getJarEntry("plugin.yml")), StandardCharsets.UTF_8)) {
                yml = new Yaml().load(r);
            }
        }
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, HostServer.class.getClassLoader());
        Class<? extends JavaPlugin> main = Class.forName(yml.get("main").toString(), true, loader).asSubclass(JavaPlugin.class);
        return setUp(main.getDeclaredConstructor().newInstance(), new File(jar.getParentFile(), yml.get("name").toString()), jar, yml);
    }

    // Loads a plug-in class already on the class path; plugin.yml and resources come from its class loader.
    public JavaPlugin load(Class<? extends JavaPlugin> main, File dataFolder) throws Exception {
        Map<String, Object> yml = null;
        try (InputStream in = main.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in != null) yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return setUp(main.getDeclaredConstructor().newInstance(), dataFolder, null, yml);
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin setUp(JavaPlugin plugin, File dataFolder, File jar, Map<String, Object> yml) {
        plugin.init(this, dataFolder, jar, yml);
        if (yml != null && yml.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                String name = e.getKey().toString().toLowerCase(Locale.ROOT);
                PluginCommand c = new PluginCommand(name, plugin);
                Map<String, Object> m = e.getValue() instanceof Map<?, ?> mm ? (Map<String, Object>) mm : Map.of();
                // A command's permission and permission-message keys are never read, so no
                // permission check is set up from plugin.yml.
                if (m.get("description") != null) c.setDescription(m.get("description").toString());
                if (m.get("usage") != null) c.setUsage(m.get("usage").toString());
                Object a = m.get("aliases");
                List<String> aliases = a instanceof List<?> l ? l.stream().map(Object::toString).toList()
                        : a != null ? List.of(a.toString()) : List.of();
                c.setAliases(aliases);
                String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
                commands.putIfAbsent(name, c);
                commands.put(prefix + name, c);
                for (String alias : aliases) {
                    commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), c);
                    commands.put(prefix + alias.toLowerCase(Locale.ROOT), c);
                }
            }
        }
        if (yml != null && yml.get("permissions") instanceof Map<?, ?> perms) pluginManager.addPermissions(perms);
        // depend, softdepend and loadbefore are not read, so plug-ins load and enable in the order
        // load() was called.
        plugins.add(plugin);
        plugin.onLoad();
        return plugin;
    }

    // onEnable of every loaded plug-in; a plug-in that throws is logged and disabled, as Paper does.
    public boolean enable() {
        boolean ok = true;
        for (JavaPlugin p : plugins) {
            if (p.isEnabled()) continue;
            logger.info("Enabling " + p.getName());
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + p.getName(), t);
                disable(p);
                ok = false;
            }
        }
        return ok;
    }

    public void disable() {
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
    }

    private void disable(JavaPlugin p) {
        if (p.isEnabled()) logger.info("Disabling " + p.getName());
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        scheduler.cancelTasks(p);
        HandlerList.unregisterAll(p);
        // Plugin messaging channels stay registered. Bukkit also unregisters a plug-in's incoming
        // and outgoing channels when it is disabled.
        services.unregisterAll(p);
    }

    // Disables the plug-ins, then drops the players and stops the async threads.
    public void shutdown() {
        disable();
        online.clear();
        scheduler.shutdown();
    }

    // ---- ticking

    public void tick() {
        long start = System.nanoTime();
        currentTick++;
        // No ServerTickStartEvent is fired, while Paper fires it at the start of each tick.
        scheduler.heartbeat(currentTick);
        for (World w : getWorlds()) ((HostWorld) w).tick();
        sidebars();
        double ms = (System.nanoTime() - start) / 1e6;
        tickMillis = tickMillis * 0.95 + ms * 0.05;
        callEvent(new ServerTickEndEvent(currentTick, ms));
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    public int currentTick() {
        return currentTick;
    }

    // Waits (up to timeoutMillis) until no async task runs, e.g. a call to the results service.
    public boolean awaitAsync(long timeoutMillis) {
        return scheduler.awaitIdle(timeoutMillis);
    }

    // A player's sidebar is printed when its text changes.
    private void sidebars() {
        for (HostPlayer p : online) {
            Scoreboard sb = p.getScoreboard();
            String s = sb instanceof HostScoreboard h ? h.sidebar() : null;
            String last = sidebars.get(p.getUniqueId());
            if (s == null ? last == null : s.equals(last)) continue;
            sidebars.put(p.getUniqueId(), s);
            p.receive("sidebar", s == null ? "(none)" : s);
        }
    }

    // ---- events

    public <T extends Event> T callEvent(T event) {
        return pluginManager.callEvent(event);
    }

    private <T> T offMain(Supplier<T> s) {
        return CompletableFuture.supplyAsync(s, scheduler.pool()).join();
    }

    // ---- players

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // Connects a player as Paper does: pre-login (async), login, spawn location (async), join. Null when refused.
    public HostPlayer join(String name) {
        // A second login with the same name throws here, where Minecraft disconnects the player
        // already online.
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = offlineId(name);
        AsyncPlayerPreLoginEvent pre = offMain(() -> callEvent(
                new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), id)));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            out(name + " kick: " + HostText.plain(pre.kickMessage()));
            return null;
        }
        names.put(id, name);
        HostWorld world = (HostWorld) getWorld("world");
        // Every player starts at 0.5, 100, 0.5 in "world" before the spawn event. Paper starts
        // from the player's saved position or the world spawn.
        HostPlayer p = new HostPlayer(this, world, new Location(world, 0.5, 100, 0.5), name, id);
        PlayerLoginEvent login = new PlayerLoginEvent(p);
        // Only the player count is checked. There are no whitelist or ban checks, which Paper
        // applies before PlayerLoginEvent.
        if (online.size() >= getMaxPlayers()) login.disallow(PlayerLoginEvent.Result.KICK_FULL, Component.text("The server is full!"));
        callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            out(name + " kick: " + HostText.plain(login.kickMessage()));
            return null;
        }
        Location spawn = offMain(() -> callEvent(new AsyncPlayerSpawnLocationEvent(new Location(world, 0.5, 100, 0.5))))
                .getSpawnLocation();
        p.spawnAt(spawn);
        online.add(p);
        out(name + " logged in at " + spawn.getWorld().getName() + " " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ());
        callEvent(new PlayerCommandSendEvent(p, new ArrayList<>(commands.keySet())));
        PlayerJoinEvent join = callEvent(new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW)));
        if (join.joinMessage() != null) broadcast(join.joinMessage());
        return p;
    }

    // Disconnects a player: quit event (still online during it), inventory closed, removed.
    public void quit(HostPlayer p) {
        if (!online.contains(p)) return;
        PlayerQuitEvent e = callEvent(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW)));
        p.closeInventory();
        online.remove(p);
        p.despawn();
        sidebars.remove(p.getUniqueId());
        out(p.getName() + " left");
        if (e.quitMessage() != null) broadcast(e.quitMessage());
    }

    private void broadcast(Component message) {
        for (HostPlayer p : online) p.sendMessage(message);
        console.sendMessage(message);
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }

    public void setOp(UUID id, boolean op) {
        // Ops live only in memory, while Paper saves them to ops.json.
        if (op) ops.add(id);
        else ops.remove(id);
    }

    public HostPlayer player(String name) {
        return (HostPlayer) getPlayerExact(name);
    }

    public HostPluginManager pluginManager() {
        return pluginManager;
    }

    // ---- commands

    // Runs a command line (with or without '/'); a player's line goes through PlayerCommandPreprocessEvent first.
    public boolean dispatch(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        if (sender instanceof Player p) {
            PlayerCommandPreprocessEvent e = callEvent(new PlayerCommandPreprocessEvent(p, "/" + l));
            if (e.isCancelled()) return true;
            l = e.getMessage().startsWith("/") ? e.getMessage().substring(1) : e.getMessage();
        }
        String[] parts = l.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        Command c = commands.get(label);
        if (c == null) {
            if (builtin(sender, label, args)) return true;
            UnknownCommandEvent e = callEvent(new UnknownCommandEvent(sender, l,
                    Component.text("Unknown or incomplete command, see below for error", NamedTextColor.RED)));
            if (e.message() != null) sender.sendMessage(e.message());
            return false;
        }
        try {
            if (!c.execute(sender, label, args) && !c.getUsage().isEmpty())
                for (String u : c.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(u);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + l + "'", t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
        return true;
    }

    // Paper's own /op and /deop, for the console.
    private boolean builtin(CommandSender sender, String label, String[] args) {
        // Only the console, with exactly one name, gets these. A player typing /op falls through
        // to UnknownCommandEvent, whereas in Minecraft an op of high enough level may run them.
        if (!(sender instanceof ConsoleCommandSender) || args.length != 1 || !(label.equals("op") || label.equals("deop"))) return false;
        boolean op = label.equals("op");
        setOp(offlineId(args[0]), op);
        sender.sendMessage("Made " + args[0] + (op ? " a server operator" : " no longer a server operator"));
        return true;
    }

    // Tab completion of a command line (the last word is being typed).
    public List<String> complete(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = l.split(" ", -1);
        if (parts.length == 1) return commands.keySet().stream().filter(k -> k.startsWith(parts[0].toLowerCase(Locale.ROOT))).toList();
        Command c = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return c == null ? List.of() : c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- Server

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot copy, so later joins and quits don't show in it. Paper returns a live
        // unmodifiable view.
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (HostPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (HostPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(id);
    }

    private final class Offline implements OfflinePlayer {
        private final UUID id;

        Offline(UUID id) {
            this.id = id;
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return names.get(id); }
        @Override public boolean isOnline() { return getPlayer(id) != null; }
        @Override public boolean isOp() { return HostServer.this.isOp(id); }
        @Override public void setOp(boolean value) { HostServer.this.setOp(id, value); }
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 100, while Paper reads max-players from server.properties, 20 by default.
        return 100;
    }

    @Override
    public boolean getOnlineMode() {
        // Always false, while Paper reads online-mode from server.properties, true by default.
        return false;
    }

    @Override
    public double[] getTPS() {
        // Fixed values, while Paper reports measured averages over 1, 5 and 15 minutes.
        return new double[]{20, 20, 20};
    }

    @Override
    public double getAverageTickTime() {
        return tickMillis;
    }

    @Override
    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public synchronized World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public World createWorld(WorldCreator creator) {
        World w;
        synchronized (this) {
            w = worlds.get(creator.name());
            if (w != null) return w;
            w = new HostWorld(this, creator);
            worlds.put(creator.name(), w);
        }
        // WorldInitEvent is not fired before WorldLoadEvent, as it is in Paper.
        callEvent(new WorldLoadEvent(w));
        return w;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public HostConsole console() {
        return console;
    }

    @Override
    public HostPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public HostScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public HostServices getServicesManager() {
        return services;
    }

    @Override
    public HostMessenger getMessenger() {
        return messenger;
    }

    @Override
    public HostScoreboards getScoreboardManager() {
        return scoreboards;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new HostInventory(owner, size, title);
    }

    // "minecraft:oak_stairs[facing=east]" or "oak_stairs"; unknown text throws IllegalArgumentException.
    @Override
    public BlockData createBlockData(String data) {
        int b = data.indexOf('[');
        Material m = Material.matchMaterial(b < 0 ? data : data.substring(0, b));
        if (m == null) throw new IllegalArgumentException("Unknown block data: " + data);
        return m.createBlockData(b < 0 ? null : data.substring(b));
    }

    @Override
    public PlayerProfile createProfile(UUID uuid) {
        return new HostProfile(uuid, uuid == null ? null : names.get(uuid));
    }

    @Override
    public PlayerProfile createProfile(UUID uuid, String name) {
        return new HostProfile(uuid, name);
    }

    String knownName(UUID id) {
        return names.get(id);
    }

    @Override
    public MapView getMap(int id) {
        return maps.get(id);
    }

    @Override
    public MapView createMap(World world) {
        // The world argument is not passed on to the map, while Paper's createMap ties the new map
        // to that world.
        HostMap m = new HostMap(mapIds.getAndIncrement());
        maps.put(m.getId(), m);
        return m;
    }

    @Override
    public CachedServerIcon loadServerIcon(BufferedImage image) {
        // The image is ignored and never checked. Paper requires 64 by 64 pixels and throws
        // otherwise.
        return new CachedServerIcon() {
        };
    }
}
