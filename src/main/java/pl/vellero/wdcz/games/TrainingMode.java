/*
 * Runs the training station as one Bukkit listener. Each player on the station gets a deck on a
 * numbered plot of the training world, and crew guests share their host's deck. Deck builds, ship
 * writes and plot clean-ups queue as jobs that the per-tick loop advances within a fixed time
 * budget. The same loop tracks zones, falls, bridge runs, idle time, target and decoration motion,
 * and once a second refreshes the crew snapshot that async chat reads. Panel calls run on async
 * tasks and hand their results back to the main thread, where each is checked against the deck
 * that is current by then. start() must run before begin() can place anyone, and stop() sets the
 * world back to null so later begin() calls do nothing.
 */
package pl.vellero.wdcz.games;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmSwingEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Stacja treningowa: pokłady graczy i ich strefy, strzelnica, sparing, tor mostu i zbrojownia,
 * załogi, czat załogi oraz heartbeat serwera treningowego. Tworzy i spina części stacji.
 */
public final class TrainingMode implements Listener {

    /** Budżet budowy i zapisów pokładów na tick. */
    private static final long BUILD_NS = 4_000_000L;
    /** Co ile ticków heartbeat do panelu (poza {@link #nudge}). */
    private static final long BEAT_TICKS = 100L;
    /** Bezczynność, po której gracz wylatuje; ostrzeżenie minutę wcześniej. */
    private static final int AFK_MINUTES = 15;
    /** Stan działki w świecie: stoi na niej statek, więc trzeba wyczyścić cały obszar statku. */
    private static final int SHIPPED = -1;
    /**
     * Plugin messaging channel that proxies listen on; start() registers it for outgoing use once,
     * and moveTo() sends the connect() payload on it.
     */
    private static final String PROXY_CHANNEL = "BungeeCord";

    private final WdczPlugin plugin;
    private final GameManager games;
    /**
     * Shared by the other station parts; it is built first because some of their constructors
     * already read it through crew().
     */
    private final StationCrew crew;
    private final ShipYard ships;
    private final WarpMarket market;
    private final PlayQueue play;
    private final StationGuests guests;
    private final FirstSteps steps;
    private final FactionWindows faction;
    private final StationBoards boards;
    private final ProfileWindows profiles;
    private final PrivateMatches privates;

    /** Gracze na stacji; czytane także poza głównym wątkiem. */
    private final Map<UUID, Trainee> trainees = new ConcurrentHashMap<>();
    /** Pokłady według właściciela. */
    private final Map<UUID, Instance> decks = new HashMap<>();
    /** Zajęte działki, także te sprzątane po statku. */
    private final Set<Integer> slots = new HashSet<>();
    /** Budowy pokładów, zapisy statków i sprzątanie działek, po kawałku na tick. */
    private final List<DeckBuild> jobs = new ArrayList<>();
    /** Wyzwania na sparing według wyzwanego. */
    private final Map<UUID, SparringDuel.Challenge> challenges = new HashMap<>();
    /** Załogi graczy na stacji, migawka dla wątku czatu. */
    private volatile Map<UUID, List<UUID>> chat = Map.of();
    /**
     * Set on the main thread before a heartbeat request goes out and cleared in the async task's
     * finally block, so beat() never starts a second request while one is still in flight;
     * volatile because the write happens off the main thread.
     */
    private volatile boolean beating;
    /**
     * Null before start() and after stop(); begin() and onDamage() check it, and every deck
     * instance is created against it.
     */
    private World world;
    /**
     * Main loop timer, cancelled first in stop() so tick() cannot run against half-cleared state.
     */
    private BukkitTask task;
    /**
     * Heartbeat timer, cancelled alongside the main loop in stop().
     */
    private BukkitTask beat;
    /**
     * Main loop ticks since start(); every 20th is a "second" in tick(), its parity paces the
     * bridge bar, and it drives shield phases, target motion and decoration time.
     */
    private long ticks;

    /** Jeden gracz na stacji: sesja, ustawienia stanowisk, strefa i aktywność. */
    private static final class Trainee {
        /**
         * The session start time is taken when the trainee is created; post() sends it as the
         * session's start.
         */
        final TrainingStats stats = new TrainingStats(System.currentTimeMillis());
        /**
         * settings() swaps in whole new objects when the panel answers; allocate() and settings()
         * give the ring and the bridge the same objects, so menu edits change the trainee's
         * settings too.
         */
        RangeSettings range = new RangeSettings();
        SparringSettings sparring = new SparringSettings();
        BridgeSettings bridge = new BridgeSettings();
        /** Null until the player stands on a ready deck. */
        TrainingDeck.Zone zone;
        /**
         * Location from the last once-a-second idle check that saw movement; null until the first
         * check.
         */
        Location seen;
        /**
         * Millisecond time of the last movement or head turn seen by idle().
         */
        long active = System.currentTimeMillis();
        /**
         * Set once the one-minute warning has been sent and cleared on the next movement, so the
         * warning is shown only once per idle stretch.
         */
        boolean warned;
    }

    /**
     * Pokład jednego gracza na własnej działce świata treningowego. Współrzędne statku (x, y, z)
     * leżą w świecie w (x, 100 + y, oz + z).
     */
    static final class Instance {
        final UUID owner;
        final World world;
        /**
         * Plot index; allocate() picks the lowest free one and release() frees it.
         */
        final int slot;
        /**
         * World z of the plot's origin; plots differ only along z, so x is the same in ship and
         * world coordinates.
         */
        final int oz;
        /**
         * Starts as the template and is replaced by useLayout(); every object placement and zone
         * lookup goes through its frames.
         */
        StationLayout layout = StationLayout.TEMPLATE;
        /**
         * Non-null only while a sparring duel between crew members runs; the duel hooks clear it
         * when that duel finishes.
         */
        SparringDuel duel;
        /** Operacje statku są już na pokładzie. */
        boolean ship;
        /** Strefa, w której stoi właściciel. */
        TrainingDeck.Zone zone = TrainingDeck.Zone.HUB;
        /**
         * Set in ready() and cleared by release(); the tick loop, consoles and deck lookups ignore
         * a deck until it is set.
         */
        boolean ready;
        /**
         * Build job still running for this deck, or null once built(); write() chains ship writes
         * after it while it exists.
         */
        DeckBuild build;
        DeckChunks chunks;
        /**
         * Decoration motion; created by restyle() and removed whenever the deck is restyled,
         * released or the station stops.
         */
        StationMotion motion;
        SparringRing ring;
        BridgeTrack bridge;
        /**
         * Range mannequins; cleared and respawned whenever the range settings change.
         */
        final List<Mannequin> targets = new ArrayList<>();
        /** Tarcze strzelnicy z blokami pod nimi. */
        final List<Block> blocks = new ArrayList<>();
        /**
         * Text displays spawned for the layout's labels, removed by despawn().
         */
        final List<TextDisplay> labels = new ArrayList<>();

        Instance(UUID owner, World world, int slot) {
            this.owner = owner;
            this.world = world;
            this.slot = slot;
            // Each plot sits at its own z offset, so decks never overlap.
            this.oz = TrainingDeck.originZ(slot);
        }

        /**
         * Ship x equals world x; only y and z are shifted.
         */
        double lx(Location l) {
            return l.getX();
        }

        /**
         * Ship y is measured from the deck's base height TrainingDeck.Y.
         */
        double ly(Location l) {
            return l.getY() - TrainingDeck.Y;
        }

        double lz(Location l) {
            return l.getZ() - oz;
        }

        /**
         * Inverse of lx, ly and lz; the pitch is always level.
         */
        Location at(double x, double y, double z, float yaw) {
            return new Location(world, x, TrainingDeck.Y + y, oz + z, yaw, 0);
        }

        /** Punkt szablonu przesuwanego obiektu, tam gdzie obiekt stoi w statku. */
        Location at(String object, double x, double y, double z, float yaw) {
            // The frame moves a template point to where the object stands in this ship's layout
            // and turns the yaw with it.
            StationLayout.Frame f = layout.frame(object);
            double[] s = f.toShip(x, y, z);
            return at(s[0], s[1], s[2], f.yaw(yaw));
        }

        /**
         * Integer cell version of at(), for blocks that belong to a moved object.
         */
        Block block(String object, int x, int y, int z) {
            int[] c = layout.frame(object).cellToShip(x, y, z);
            return world.getBlockAt(c[0], TrainingDeck.Y + c[1], oz + c[2]);
        }

        /** Położenie w układzie szablonu obiektu. */
        double[] local(String object, Location l) {
            // Inverse of at(String, ...): a world location back into the object's template
            // coordinates.
            return layout.frame(object).fromShip(lx(l), ly(l), lz(l));
        }

        /**
         * Only the horizontal part of a direction is turned by the frame; the vertical part passes
         * through as given.
         */
        Vector dir(String object, double vx, double vy, double vz) {
            double[] r = layout.frame(object).dir(vx, vz);
            return new Vector(r[0], vy, r[1]);
        }

        double[] dirBack(String object, double vx, double vz) {
            return layout.frame(object).dirBack(vx, vz);
        }

        /**
         * Zones come from the layout, so a new layout can move zone borders without touching this
         * class.
         */
        TrainingDeck.Zone zoneAt(Location l) {
            return layout.zoneAt(lx(l), ly(l), lz(l));
        }
    }

    public TrainingMode(WdczPlugin plugin, GameManager games) {
        this.plugin = plugin;
        this.games = games;
        // PrivateMatches reads crew() in its constructor; boards and profiles hook into faction.
        this.crew = new StationCrew();
        this.ships = new ShipYard(plugin, this);
        this.market = new WarpMarket(plugin, this);
        this.play = new PlayQueue(plugin, this);
        this.guests = new StationGuests(plugin, this);
        this.steps = new FirstSteps(plugin, this);
        this.faction = new FactionWindows(plugin, this);
        this.boards = new StationBoards(plugin, faction);
        this.profiles = new ProfileWindows(plugin, this, faction);
        this.privates = new PrivateMatches(plugin, this);
        // Crew size limits come from the ship yard, which must already exist at this point.
        crew.limits(ships::crewLimit);
    }

    public PlayQueue play() {
        return play;
    }

    public WarpMarket market() {
        return market;
    }

    public PrivateMatches privates() {
        return privates;
    }

    public ShipYard ships() {
        return ships;
    }

    public FirstSteps steps() {
        return steps;
    }

    public FactionWindows faction() {
        return faction;
    }

    public StationBoards boards() {
        return boards;
    }

    public ProfileWindows profiles() {
        return profiles;
    }

    public StationGuests guests() {
        return guests;
    }

    StationCrew crew() {
        return crew;
    }

    public void start() {
        // Every deck and the station's world checks depend on this world.
        world = GamesWorld.training(plugin);
        // Registration happens only once, so a repeated start does not register the channel twice.
        if (!plugin.getServer().getMessenger().isOutgoingChannelRegistered(plugin, PROXY_CHANNEL)) {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, PROXY_CHANNEL);
        }
        play.start();
        steps.start();
        privates.start();
        // The deck plan is worked out off the main thread; builds wait for it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, TrainingDeck::parts);
        // The main loop runs every tick from the next one on.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        // Heartbeat every 100 ticks, which is five seconds at 20 ticks per second; nudge() can
        // send one sooner.
        beat = Bukkit.getScheduler().runTaskTimer(plugin, this::beat, BEAT_TICKS, BEAT_TICKS);
    }

    /** Koniec pracy stacji; wtyczka się wyłącza, więc nic nie trafia już do planisty. */
    public void stop() {
        // Timers stop first, so no tick or heartbeat runs against the state being torn down below.
        if (task != null) task.cancel();
        if (beat != null) beat.cancel();
        play.stop();
        steps.stop();
        privates.stop();
        // Keys are copied because entries are removed during the loop; the session is sent
        // synchronously (later = false) since no async task can be scheduled now.
        for (UUID id : List.copyOf(trainees.keySet())) {
            Trainee t = trainees.remove(id);
            post(id, t, false);
            Player p = Bukkit.getPlayer(id);
            try {
                if (p != null) ships.leaving(p);
            } catch (RuntimeException e) {
                // The ship save schedules an async send, which a disabling plugin may not do.
                plugin.getLogger().warning("Statek " + p.getName() + " przy wyłączaniu: " + e);
            }
        }
        // Only ready decks have spawned objects to remove; motion and chunk holds exist
        // independently and go in any case.
        for (Instance d : List.copyOf(decks.values())) {
            if (d.ready) despawn(d);
            if (d.motion != null) d.motion.remove();
            if (d.chunks != null) d.chunks.release();
        }
        decks.clear();
        // Unfinished builds, writes and clean-ups are cancelled rather than run.
        jobs.forEach(DeckBuild::cancel);
        jobs.clear();
        // Games aborted after this (GameManager.shutdown) send their players back here; begin() ignores them.
        world = null;
    }

    // --- stan graczy ------------------------------------------------------------------------

    public boolean here(UUID id) {
        return trainees.containsKey(id);
    }

    /** Gracz stoi na gotowym pokładzie: własnym albo gospodarza. */
    public boolean hasDeck(UUID id) {
        // Covers guests too, since deckOf() falls back to the host's deck.
        Instance d = deckOf(id);
        return d != null && d.ready;
    }

    Instance ownDeck(UUID owner) {
        return decks.get(owner);
    }

    /** Pokład, na którym jest gracz: własny albo gospodarza jego załogi. */
    Instance deckOf(UUID id) {
        // A player's own deck wins; only without one does the host's deck count.
        Instance own = decks.get(id);
        if (own != null) return own;
        UUID host = crew.hostOf(id);
        return host == null ? null : decks.get(host);
    }

    /** Gracz jest zajęty minigrą stacji: runda z botem, pojedynek albo przejazd mostu. */
    boolean focused(UUID id) {
        // A duel can involve a guest, while ring rounds and bridge runs are tracked for the owner
        // only; a non-negative runStart is read as a bridge run in progress.
        Instance d = deckOf(id);
        if (d == null) return false;
        if (d.duel != null && d.duel.involves(id)) return true;
        return d.owner.equals(id) && (d.ring.active() || d.bridge.runStart >= 0);
    }

    int traineeCount() {
        return trainees.size();
    }

    /** Wejście na stację: sesja, ustawienia, statek i własny pokład (albo pokład gospodarza). */
    public void begin(Player p) {
        // Ignored between stop() and the next start(), including players sent back by aborted
        // games.
        if (world == null) return;
        UUID id = p.getUniqueId();
        // putIfAbsent makes re-entry keep the existing session; settings and ship are loaded only
        // on the first entry.
        if (trainees.putIfAbsent(id, new Trainee()) == null) {
            settings(p);
            ships.load(p);
        }
        // A guest goes to the host's deck only if it is ready; otherwise the crew link is dropped
        // and the player goes to their own deck.
        UUID host = crew.hostOf(id);
        Instance d = host == null ? null : decks.get(host);
        if (d != null && d.ready) {
            arrive(p, d);
            return;
        }
        if (host != null) crew.leave(id);
        home(p);
    }

    /** Zejście ze stacji; stay = gracz zostaje na serwerze (mecz, obserwacja), false przy wyjściu. */
    public void leave(Player p, boolean stay) {
        UUID id = p.getUniqueId();
        // Looked up before the trainee entry is removed, while the player still maps to a deck.
        Instance d = deckOf(id);
        Trainee t = trainees.remove(id);
        // A second leave for the same player finds no trainee and does nothing.
        if (t == null) return;
        if (d != null && d.duel != null && d.duel.involves(id)) d.duel.forfeit(id);
        // Drops both the challenge waiting for this player and any challenge this player sent.
        challenges.remove(id);
        challenges.values().removeIf(c -> c.host().equals(id));
        ships.leaving(p);
        // Market and faction state are restored only for players staying on the server; a player
        // quitting needs neither.
        if (stay) {
            market.restore(p);
            faction.restore(p);
        }
        steps.leave(p);
        UUID host = crew.hostOf(id);
        // A guest just detaches and the host is told; a host disbands the crew, sends every
        // remaining guest to their own deck and releases the deck.
        if (host != null) {
            detach(id, false);
            guests.guestGone(host, p.getName());
        } else {
            for (UUID g : crew.disband(id)) {
                Player gp = Bukkit.getPlayer(g);
                if (gp == null || !here(g)) continue;
                StationGuests.bar(gp, "st_host_left", p.getName());
                home(gp);
            }
            Instance own = decks.get(id);
            if (own != null) release(own);
        }
        // Sent last, in the background with retries, after all station state is gone.
        post(id, t, true);
    }

    /** Gość przechodzi na pokład gospodarza; null, gdy zaproszenia albo gospodarza już nie ma. */
    Player joinCrew(Player guest) {
        UUID id = guest.getUniqueId();
        // Returns the host whose invitation was accepted, or null when there is none.
        UUID host = crew.accept(id, System.currentTimeMillis());
        if (host == null) return null;
        Player h = Bukkit.getPlayer(host);
        Instance d = decks.get(host);
        // Accepting is undone when the host or their ready deck is gone, so the guest is not left
        // linked to an unusable crew.
        if (h == null || d == null || !d.ready || !here(host)) {
            crew.leave(id);
            return null;
        }
        // The guest's ship is saved and their own deck released before they are placed on the
        // host's deck.
        ships.leaving(guest);
        challenges.remove(id);
        Instance own = decks.get(id);
        if (own != null) release(own);
        place(guest, d);
        return h;
    }

    /** Gość opuszcza załogę; home = wraca na własny pokład. */
    void detach(UUID guest, boolean home) {
        // leave() returns the former host, or null if the player was in no crew.
        UUID host = crew.leave(guest);
        Instance d = host == null ? null : decks.get(host);
        if (d != null) {
            d.bridge.guestLeave(guest);
            if (d.duel != null && d.duel.involves(guest)) d.duel.forfeit(guest);
        }
        challenges.remove(guest);
        Player p = Bukkit.getPlayer(guest);
        // Only a player still on the station goes home; one leaving the server needs no deck.
        if (home && p != null && here(guest)) home(p);
    }

    /** Przenosi gracza przez proxy na inny serwer; resztę sprząta jego wyjście z serwera. */
    void moveTo(Player p, String server) {
        // Any open window is closed before the proxy switches the server.
        p.closeInventory();
        p.sendPluginMessage(plugin, PROXY_CHANNEL, connect(server));
    }

    /** Heartbeat od razu, np. gdy gracz dostał mecz. */
    void nudge() {
        // Runs the heartbeat now; beat() itself skips when a request is already out.
        beat();
    }

    /** Przycisk „ćwicz” po meczu: stanowisko z ustawieniami ze wskazówki i jego menu. */
    void practise(Player p, ApiClient.PlayTip tip) {
        // Only works on the player's own ready deck; a guest is refused.
        Instance d = decks.get(p.getUniqueId());
        Trainee t = trainees.get(p.getUniqueId());
        if (d == null || !d.ready || t == null) {
            StationGuests.refuse(p, "tip_own_station");
            return;
        }
        if ("range".equals(tip.station())) {
            // A distance outside the allowed list is ignored and the current one kept; targets are
            // still rebuilt and the settings saved.
            if (RangeSettings.DISTANCES.contains(tip.distance())) t.range.distance = tip.distance();
            rangeChanged(d);
            p.teleport(d.at(StationLayout.RANGE, 0.5, 1, TrainingDeck.LINE_Z + 1.5, 180f));
            rangeMenu(p, d);
            return;
        }
        // Any other station means sparring: "dummies" maps to combo mode, everything else to a bot
        // round, and a level is taken only from the allowed list.
        SparringSettings s = d.ring.settings;
        s.mode = "dummies".equals(tip.station()) ? "combo" : "bot";
        if (tip.bot() != null && SparringSettings.LEVELS.contains(tip.bot())) s.level = tip.bot();
        sparringChanged(p, d);
        p.teleport(d.at(StationLayout.RING, 0.5, 1, 18.5, 0f));
        sparringMenu(p, d);
    }

    /** Wyzwanie na sparing czeka na gracza: otwiera jego okno. True także w trakcie minigry. */
    boolean openChallenge(Player p) {
        UUID id = p.getUniqueId();
        SparringDuel.Challenge c = challenges.get(id);
        Player host = c == null ? null : Bukkit.getPlayer(c.host());
        // An expired challenge, or one whose host is offline, is not shown; the answer is then
        // whether the player is busy in a minigame, so a caller still treats a busy player's click
        // as handled.
        if (host == null || c.until() < System.currentTimeMillis()) return focused(id);
        p.openInventory(new ChallengeMenu(plugin, p, host, m(p, "sp_rounds_" + c.settings().rounds),
                pack(id), this::acceptChallenge, this::declineChallenge).getInventory());
        return true;
    }

    /** UUID z postaci API (32 cyfry szesnastkowe) albo z myślnikami; zły napis daje IllegalArgumentException. */
    static UUID uuid(String s) {
        // Dashes are stripped first, so the 36-character dashed form also becomes 32 hex digits;
        // null becomes the empty string and fails the length check.
        String hex = s == null ? "" : s.replace("-", "");
        if (hex.length() != 32) throw new IllegalArgumentException("UUID: " + s);
        // Each half is 16 hex digits read as an unsigned 64-bit value, so halves above
        // Long.MAX_VALUE still parse; a non-hex character raises NumberFormatException, which is
        // an IllegalArgumentException.
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16),
                Long.parseUnsignedLong(hex.substring(16), 16));
    }

    /** Polecenie „Connect” dla proxy (BungeeCord/Velocity). */
    static byte[] connect(String server) {
        // Each writeUTF writes a two-byte length and then the text, which is the layout of the
        // proxy's "Connect" command followed by the server name.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            data.writeUTF("Connect");
            data.writeUTF(server);
        } catch (IOException e) {
            // A byte-array stream does not fail, but the checked exception still has to be
            // handled.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // --- pokłady ----------------------------------------------------------------------------

    /** Własny pokład gracza: gotowy od razu albo budowany od zera. */
    private void home(Player p) {
        // Reuses the deck the player already has, even one still being built; allocate() runs only
        // when there is none.
        Instance d = decks.get(p.getUniqueId());
        if (d == null) d = allocate(p.getUniqueId());
        if (d.ready) {
            arrive(p, d);
            return;
        }
        // The title stays up to 30 seconds while the deck builds; ready() calls arrive(), whose
        // own title replaces it.
        p.showTitle(Title.title(Component.text(m(p, "tr_preparing"), ConsoleUi.CYAN),
                Component.text(m(p, "tr_preparing_sub"), NamedTextColor.GRAY),
                Title.Times.times(Duration.ZERO, Duration.ofSeconds(30), Duration.ofMillis(300))));
    }

    /** Wolna działka i budowa nowego pokładu. */
    private Instance allocate(UUID owner) {
        // Takes the lowest free plot: with slots {0, 1, 3} taken, the new deck gets slot 2.
        int slot = 0;
        while (slots.contains(slot)) slot++;
        slots.add(slot);
        Instance d = new Instance(owner, world, slot);
        // The ring gets this class's mannequin factory, the remover and a result callback tied to
        // this deck.
        d.ring = new SparringRing(d, this::dummy, Mannequin::remove, r -> ringResult(d, r));
        // These lambdas read d.motion when they fire, not now, so they use whatever motion the
        // deck has at that time.
        d.ring.onGo = () -> d.motion.boostWarp();
        d.bridge = new BridgeTrack(d, plugin, r -> bridgeResult(d, owner, r));
        d.bridge.onGuestResult = (id, r) -> bridgeResult(d, id, r);
        d.bridge.onRecord = () -> d.motion.flashCrown();
        // The trainee's settings objects are shared, not copied, so menu changes reach both.
        Trainee t = trainees.get(owner);
        if (t != null) {
            d.ring.settings = t.sparring;
            d.bridge.settings = t.bridge;
        }
        decks.put(owner, d);
        // The plot's saved state chooses the plan: nothing saved is an empty plot, SHIPPED needs
        // the whole ship area cleared, and any other value not equal to the current VERSION marks
        // an older deck to rebuild.
        Integer was = plot(slot);
        boolean shipped = was != null && was == SHIPPED;
        boolean old = was != null && !shipped && was != TrainingDeck.VERSION;
        // The plan is handed over as a supplier, not computed here, and the job writes to this
        // plot's world origin.
        d.build = new DeckBuild(slot, true, () -> TrainingDeck.plan(true, old, shipped),
                DeckBuild.world(world, d.oz));
        // built() runs after the job finishes.
        d.build.then(() -> built(d));
        jobs.add(d.build);
        return d;
    }

    /** Pokład stoi: trzymamy okolicę jego obiektów i czekamy na jej wczytanie. */
    private void built(Instance d) {
        // Clearing build lets write() queue ship writes directly from now on.
        d.build = null;
        // The plot records whether a ship stands on it, so a later allocation knows what to clear.
        plot(d.slot, d.ship ? SHIPPED : TrainingDeck.VERSION);
        d.chunks = new DeckChunks();
        // The deck turns ready only after the chunks around its fixtures are loaded.
        d.chunks.loadFixtures(plugin, world, d.oz, d.layout.fixtures(), () -> ready(d));
    }

    /** Pokład gotowy: obiekty, tablice, rekordy i przylot właściciela. */
    private void ready(Instance d) {
        // Nothing happens if the deck was released or replaced meanwhile, is already ready, or its
        // owner is offline.
        Player host = Bukkit.getPlayer(d.owner);
        if (decks.get(d.owner) != d || d.ready || host == null) return;
        d.ready = true;
        // restyle() may already have created motion through useLayout(); otherwise it is created
        // now, before anything uses it.
        if (d.motion == null) restyle(d);
        spawn(d, host);
        boards.spawn(d, host);
        records(d);
        arrive(host, d);
    }

    /** Zwolnienie pokładu; działka ze statkiem jest w tle sprzątana do pustki. */
    private void release(Instance d) {
        // The two-argument remove drops the mapping only if it still points at this instance.
        decks.remove(d.owner, d);
        // Every pending job on this plot is cancelled: the build and any ship writes.
        jobs.removeIf(b -> {
            if (b.slot != d.slot) return false;
            b.cancel();
            return true;
        });
        d.build = null;
        if (d.ready) despawn(d);
        d.ready = false;
        if (d.motion != null) d.motion.remove();
        if (d.chunks != null) d.chunks.release();
        ships.released(d);
        boards.remove(d.owner);
        // A deck without a ship keeps its blocks and its plot state, so the next owner of the slot
        // reuses them; the slot is freed at once.
        if (!d.ship) {
            slots.remove(d.slot);
            return;
        }
        // Ship blocks may lie anywhere in the ship area, so the whole area goes.
        DeckBuild clean = new DeckBuild(d.slot, false, () -> TrainingDeck.plan(false, false, true),
                DeckBuild.world(world, d.oz));
        // The slot stays taken until the clean-up has finished, so allocate() cannot hand it out
        // half cleared.
        clean.then(() -> {
            plot(d.slot, null);
            slots.remove(d.slot);
        });
        jobs.add(clean);
    }

    /** Stan działki zapisany w świecie: brak = pusto, VERSION = pokład, SHIPPED = pokład ze statkiem. */
    private Integer plot(int slot) {
        // Read from the world's persistent data, so the state survives restarts.
        return world.getPersistentDataContainer().get(plotKey(slot), PersistentDataType.INTEGER);
    }

    /**
     * Null removes the key, which reads back as an empty plot.
     */
    private void plot(int slot, Integer state) {
        if (state == null) world.getPersistentDataContainer().remove(plotKey(slot));
        else world.getPersistentDataContainer().set(plotKey(slot), PersistentDataType.INTEGER, state);
    }

    private static NamespacedKey plotKey(int slot) {
        // One key per plot, in the plugin's "wdcz" namespace.
        return new NamespacedKey("wdcz", "deck_" + slot);
    }

    /** Kroki budów w budżecie ticka; czekają, aż plan pokładu będzie policzony. */
    private void build() {
        // Nothing runs until the deck plan, computed on an async task from start(), is ready.
        if (jobs.isEmpty() || !TrainingDeck.planned()) return;
        // All jobs together get about 4 ms of each tick.
        long deadline = System.nanoTime() + BUILD_NS;
        // Iterates a copy because finished jobs are removed and their callbacks may queue new
        // jobs.
        for (DeckBuild b : List.copyOf(jobs)) {
            // Each job starts loading its chunks once and waits until they are ready.
            if (!b.loading()) b.loadChunks(plugin, world, TrainingDeck.originZ(b.slot));
            if (!b.ready()) continue;
            // false means time ran out mid-job; the job stays queued and resumes next tick.
            if (!b.step(deadline)) return;
            jobs.remove(b);
            plugin.getLogger().fine("Pokład " + b.slot + ": " + b.summary());
            // finish() runs the job's follow-ups, such as built() or a chained write.
            b.finish();
            // After a finished job, the loop stops if the budget is already spent.
            if (System.nanoTime() > deadline) return;
        }
    }

    /** Zapis operacji na pokładzie w krokach; w trakcie budowy dopiero po niej. */
    private void write(Instance d, List<TrainingDeck.Op> ops, Runnable done) {
        // A plan with no deck parts, only the given block operations, on this deck's plot.
        DeckBuild w = new DeckBuild(d.slot, true, () -> new TrainingDeck.Plan(List.of(), ops),
                DeckBuild.world(world, d.oz));
        w.then(done);
        // While the deck is still building, the write is queued only after the build, so ship
        // blocks do not land under or before the deck.
        if (d.build != null) d.build.then(() -> jobs.add(w));
        else jobs.add(w);
    }

    void applyShip(Instance inst, List<TrainingDeck.Op> ops, Runnable done) {
        // Marked at once, so an arrival while the ops are still landing does not queue them again.
        inst.ship = true;
        plot(inst.slot, SHIPPED);
        write(inst, ops, done);
    }

    void revertShip(Instance inst, List<TrainingDeck.Op> ops) {
        // The ship flag and plot state go back only after the revert operations have landed.
        write(inst, ops, () -> {
            inst.ship = false;
            plot(inst.slot, TrainingDeck.VERSION);
            afterShip(inst);
        });
    }

    /** Edycja statku: działka wymaga sprzątania przy następnym użyciu. */
    void shipChanged(Instance inst) {
        plot(inst.slot, SHIPPED);
    }

    /** Po operacjach statku: obiekty stacji na nowo i przedmioty graczy na pokładzie. */
    void afterShip(Instance inst) {
        // Only a ready deck has objects to respawn; crew members standing on it get fresh hotbars.
        if (!inst.ready) return;
        despawn(inst);
        spawn(inst, Bukkit.getPlayer(inst.owner));
        for (UUID id : crew.members(inst.owner)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && deckOf(id) == inst) hotbar(p);
        }
    }

    /** Nowy układ stacji; z edycjami przepisuje komórki, które się różnią. */
    void useLayout(Instance inst, StationLayout next, StationEdits edits) {
        // Objects are removed while the old layout still describes where they stand.
        if (inst.ready) despawn(inst);
        if (edits != null) {
            // Each difference is a packed key that StationEdits decodes into x, y and z; the block
            // is set to the edit's expected data without physics updates.
            for (long k : inst.layout.differences(next)) {
                int x = StationEdits.x(k);
                int y = StationEdits.y(k);
                int z = StationEdits.z(k);
                inst.world.getBlockAt(x, TrainingDeck.Y + y, inst.oz + z)
                        .setBlockData(ships.data(edits.expected(x, y, z)), false);
            }
        }
        inst.layout = next;
        // Motion is rebuilt because it takes the layout when created.
        restyle(inst);
        if (!inst.ready) return;
        // A deck that is not ready spawns its objects later in ready(); a ready one now holds
        // chunks for the new fixtures and respawns them.
        inst.chunks.hold(plugin, world, inst.oz, next.fixtures());
        spawn(inst, Bukkit.getPlayer(inst.owner));
    }

    void restyle(Instance inst) {
        // The old motion is removed first so the deck never runs two.
        if (inst.motion != null) inst.motion.remove();
        inst.motion = new StationMotion(world, inst.oz, () -> pack(inst.owner), ships.styleOf(inst.owner),
                ships.rankOf(inst.owner), inst.layout);
    }

    /** Budowniczy wrócił z trybu budowy: przedmioty i tryb gry strefy. */
    void afterBuild(Player p) {
        hotbar(p);
    }

    /** Obiekty pokładu według układu: napisy, ring, tor mostu i cele strzelnicy. */
    private void spawn(Instance d, Player host) {
        // Objects need the host for their language, so without an online host nothing is spawned.
        if (host == null) return;
        GameMessages m = GameMessages.of(host);
        for (StationLayout.Placed l : d.layout.labels()) {
            // Labels are non-persistent, so they are not saved with the chunks, and they are
            // scaled through the display's transformation.
            d.labels.add(world.spawn(d.at(l.x(), l.y(), l.z(), 0f), TextDisplay.class, t -> {
                t.setPersistent(false);
                t.setBillboard(Display.Billboard.CENTER);
                t.setShadowed(true);
                t.setDefaultBackground(false);
                t.text(Component.text(m.get(l.key()), ConsoleUi.CYAN));
                t.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                        new Vector3f(l.scale()), new Quaternionf()));
            }));
        }
        d.ring.setup(host);
        d.bridge.setup(host);
        spawnTargets(d);
    }

    /** Zdejmuje obiekty pokładu; pojedynek i runda kończą się bez wyniku. */
    private void despawn(Instance d) {
        // Stopping the duel and aborting the round with false ends both without a result, before
        // their objects are removed.
        if (d.duel != null) d.duel.stop();
        d.ring.abort(Bukkit.getPlayer(d.owner), false);
        d.ring.clear();
        d.bridge.clear();
        clearTargets(d);
        d.labels.forEach(Entity::remove);
        d.labels.clear();
    }

    /** Manekin do sparingu i na strzelnicę, w pancerzu z ustawień. */
    private Mannequin dummy(Location at, String armor) {
        // Non-persistent, immovable and without gravity, so it stays where it is placed and is not
        // saved with the world.
        return world.spawn(at, Mannequin.class, m -> {
            m.setPersistent(false);
            m.setImmovable(true);
            m.setGravity(false);
            m.setSilent(true);
            m.setDescription(Component.empty());
            SparringRing.armor(m.getEquipment(), armor);
        });
    }

    // --- przylot, strefy, przedmioty --------------------------------------------------------

    /** Przylot na pokład: miejsce, przedmioty, statek, pierwsze kroki, panel po meczu i tytuł. */
    private void arrive(Player p, Instance d) {
        // Ship and first-steps hooks run only for the deck's owner; the play hook and the title
        // reach guests too.
        place(p, d);
        if (d.owner.equals(p.getUniqueId())) {
            ships.arrived(p, d);
            steps.arrive(p);
        }
        play.arrived(p);
        p.showTitle(Title.title(Component.text(m(p, "tr_title"), ConsoleUi.CYAN),
                Component.text(m(p, "tr_sub"), NamedTextColor.GRAY)));
    }

    private void place(Player p, Instance d) {
        Trainee t = trainees.get(p.getUniqueId());
        // A player building their ship is not moved.
        if (t == null || ships.building(p)) return;
        Location to = spawn(d);
        p.teleport(to);
        p.setFallDistance(0);
        p.setGameMode(GameMode.ADVENTURE);
        // The zone comes from the spawn point, and the owner's zone is mirrored on the deck for
        // its decorations.
        t.zone = d.zoneAt(to);
        if (d.owner.equals(p.getUniqueId())) d.zone = t.zone;
        hotbar(p);
    }

    /** Miejsce startowe: własny spawn statku albo środek atrium. */
    private Location spawn(Instance d) {
        // The ship's own spawn point wins; otherwise the centre of the atrium, facing 180 degrees.
        Location s = ships.spawnAt(d);
        return s != null ? s : d.at(0.5, 1, 0.5, 180f);
    }

    /** Wejście do strefy: koniec przejazdu lub rundy, nazwa strefy i jej przedmioty. */
    private void zone(Player p, Instance d, Trainee t, TrainingDeck.Zone z) {
        UUID id = p.getUniqueId();
        boolean owner = d.owner.equals(id);
        // The old zone is kept so leaving the bridge or the ring can end what ran there.
        TrainingDeck.Zone was = t.zone;
        t.zone = z;
        if (owner) d.zone = z;
        if (was == TrainingDeck.Zone.BRIDGE) {
            if (owner) d.bridge.leave();
            else d.bridge.guestLeave(id);
        }
        // Leaving the ring aborts only the owner's round, with true.
        if (was == TrainingDeck.Zone.SPARRING && owner) d.ring.abort(p, true);
        GameMessages m = GameMessages.of(p);
        String name = m.get("tr_zone_" + z.name().toLowerCase(Locale.ROOT));
        // Guests see the zone name in the host-station wording.
        p.sendActionBar(Component.text(owner ? name : m.get("st_host_station", name), ConsoleUi.CYAN));
        hotbar(p);
    }

    /** Pasek stacji: gwiazda gry i przedmioty strefy; na torze mostu tryb przetrwania do stawiania. */
    private void hotbar(Player p) {
        UUID id = p.getUniqueId();
        Trainee t = trainees.get(id);
        Instance d = deckOf(id);
        // The inventory is left alone while building a ship, while hidden by the faction windows,
        // during a duel and with the kit editor open, since clear() below would wipe those items.
        if (t == null || d == null || t.zone == null || ships.building(p) || faction.hiding(id)
                || d.duel != null && d.duel.involves(id)
                || p.getOpenInventory().getTopInventory().getHolder(false) instanceof TrainingKitEditor) return;
        PlayerInventory inv = p.getInventory();
        inv.clear();
        PlayQueue.giveItem(p);
        switch (t.zone) {
            case RANGE -> {
                // An infinity bow needs just one arrow; slot 9 is the first slot above the hotbar.
                ItemStack bow = Kits.unbreakable(Material.BOW);
                bow.addEnchantment(Enchantment.INFINITY, 1);
                inv.setItem(0, bow);
                inv.setItem(9, new ItemStack(Material.ARROW));
            }
            case SPARRING -> d.ring.equip(p);
            case BRIDGE -> TrainingItems.topUpBlocks(inv, block(d, id));
            default -> { }
        }
        // Only the bridge lets players place and break blocks, so only there are they in survival.
        p.setGameMode(t.zone == TrainingDeck.Zone.BRIDGE ? GameMode.SURVIVAL : GameMode.ADVENTURE);
        if (plugin.skins() != null) plugin.skins().dress(p);
    }

    /** Blok mostu: gospodarz w swoim kolorze, goście w kolejnych pozostałych. */
    private Material block(Instance d, UUID id) {
        // A guest's block colour depends on their position in the host's crew list.
        return d.owner.equals(id) ? d.bridge.settings.blockMaterial()
                : d.bridge.guestBlock(crew.members(d.owner).indexOf(id));
    }

    // --- tick ----------------------------------------------------------------------------------

    private void tick() {
        // Builds go first, so the rest of the tick uses any deck that just finished.
        ticks++;
        long now = System.currentTimeMillis();
        build();
        // Every 20th tick counts as one second.
        boolean second = ticks % 20 == 0;
        // Keys are copied because walk() can lead to a kick, and quitting removes the entry.
        for (UUID id : List.copyOf(trainees.keySet())) {
            Player p = Bukkit.getPlayer(id);
            Trainee t = trainees.get(id);
            Instance d = deckOf(id);
            // Players not yet on a ready deck, with no zone, or in another world are skipped.
            if (p == null || t == null || d == null || !d.ready || t.zone == null || p.getWorld() != world) {
                continue;
            }
            walk(p, d, t, now);
            // Zone, falls and bridge runs are checked every tick; block top-ups and idle checks
            // once a second.
            if (!second) continue;
            if (t.zone == TrainingDeck.Zone.BRIDGE && !ships.building(p)) {
                TrainingItems.topUpBlocks(p.getInventory(), block(d, id));
            }
            idle(p, t, now);
        }
        for (Instance d : List.copyOf(decks.values())) {
            if (d.ready) run(d, now);
        }
        if (second) {
            // Expired challenges are dropped once a second.
            expire(now);
            // The chat snapshot is built in a fresh map and published by one volatile write, so
            // the async chat thread always sees a whole map.
            Map<UUID, List<UUID>> crews = new HashMap<>();
            for (UUID id : trainees.keySet()) crews.put(id, crew.members(id));
            chat = crews;
        }
    }

    /** Strefa, upadek i przejazd toru jednego gracza. */
    private void walk(Player p, Instance d, Trainee t, long now) {
        Location l = p.getLocation();
        // A zone change is handled first, so later steps see the new zone.
        TrainingDeck.Zone z = d.zoneAt(l);
        if (z != t.zone) zone(p, d, t, z);
        // Builders skip the void check and bridge logic.
        if (ships.building(p)) return;
        // Falling below the layout's void height puts the player back at the spawn point with no
        // fall damage.
        if (d.ly(l) < d.layout.voidY()) {
            p.teleport(spawn(d));
            p.setFallDistance(0);
            return;
        }
        if (z != TrainingDeck.Zone.BRIDGE) return;
        boolean owner = d.owner.equals(p.getUniqueId());
        // The bridge bar updates every other tick.
        boolean bar = ticks % 2 == 0;
        // Bridge checks use the track's own template coordinates, wherever the layout has moved
        // it.
        double[] q = d.local(StationLayout.BRIDGE, l);
        // Below FALL_Y counts as a fall; otherwise a finish is checked first and the run ticks
        // only if not finished.
        if (q[1] < TrainingDeck.FALL_Y) {
            if (owner) d.bridge.onFall(p);
            else d.bridge.guestFall(p);
        } else if (owner) {
            if (!d.bridge.checkFinish(p, q[0], q[1], q[2], now)) d.bridge.tick(p, now, bar);
        } else if (!d.bridge.guestFinish(p, q[0], q[1], q[2], now)) {
            d.bridge.guestTick(p, now, bar);
        }
    }

    /** Ring albo pojedynek, cele strzelnicy i ruch dekoracji jednego pokładu. */
    private void run(Instance d, long now) {
        Player host = Bukkit.getPlayer(d.owner);
        boolean on = host != null && host.getWorld() == world;
        // A duel replaces the ring's tick; the ring ticks only with its host in this world.
        if (d.duel != null) d.duel.tick(now);
        else if (on) d.ring.tick(host, now);
        // Targets move even with the host away.
        moveTargets(d);
        if (!on || d.motion == null) return;
        // The zone set starts with the owner's zone, and each crew member on this deck adds theirs
        // and their position in deck coordinates.
        Set<TrainingDeck.Zone> zones = EnumSet.of(d.zone);
        List<double[]> others = new ArrayList<>();
        for (UUID id : crew.members(d.owner)) {
            Player p = Bukkit.getPlayer(id);
            Trainee t = trainees.get(id);
            if (id.equals(d.owner) || p == null || t == null || t.zone == null || deckOf(id) != d) continue;
            zones.add(t.zone);
            Location o = p.getLocation();
            others.add(new double[] {d.lx(o), d.ly(o), d.lz(o)});
        }
        Location l = host.getLocation();
        // Time is passed to the motion in seconds: 20 ticks give 1.0.
        d.motion.tick(ticks, new StationMotion.Ctx(ticks / 20.0, d.zone, d.lx(l), d.ly(l), d.lz(l), zones, others));
    }

    /** Bezczynność: ruch albo obrót głowy zeruje licznik; minutę przed wyrzuceniem ostrzeżenie. */
    private void idle(Player p, Trainee t, long now) {
        Location l = p.getLocation();
        // Any change of yaw or pitch, or a move of more than 0.1 block (distance squared above
        // 0.01), counts as activity.
        if (t.seen == null || l.getYaw() != t.seen.getYaw() || l.getPitch() != t.seen.getPitch()
                || l.distanceSquared(t.seen) > 0.01) {
            t.seen = l;
            t.active = now;
            t.warned = false;
            return;
        }
        long idle = now - t.active;
        // With 15 minutes the kick comes after 900,000 ms idle and the warning after 840,000 ms.
        if (idle >= AFK_MINUTES * 60_000L) {
            p.kick(Component.text(m(p, "tr_afk_kick", AFK_MINUTES)));
        } else if (!t.warned && idle >= (AFK_MINUTES - 1) * 60_000L) {
            t.warned = true;
            StationGuests.refuse(p, "tr_afk_warn");
        }
    }

    // --- strzelnica --------------------------------------------------------------------------

    /** Ustawienia strzelnicy gospodarza pokładu. */
    private RangeSettings range(Instance d) {
        Trainee t = trainees.get(d.owner);
        // Defaults stand in when the host is no longer a trainee.
        return t == null ? new RangeSettings() : t.range;
    }

    /** Cele według ustawień: manekiny na linii albo tarcze na słupkach. */
    private void spawnTargets(Instance d) {
        RangeSettings s = range(d);
        // Targets stand distance blocks in front of the shooting line, spread sideways by baseX.
        int z = TrainingDeck.LINE_Z - s.distance;
        for (int i = 0; i < s.count; i++) {
            double x = 0.5 + RangeSettings.baseX(i, s.count);
            // Block targets are a wall post at height 1 with a target block at height 2; both are
            // recorded so clearTargets() can remove them.
            if (s.target.equals("block")) {
                Block post = d.block(StationLayout.RANGE, (int) Math.floor(x), 1, z);
                Block target = d.block(StationLayout.RANGE, (int) Math.floor(x), 2, z);
                post.setType(Material.POLISHED_BLACKSTONE_WALL, false);
                target.setType(Material.TARGET, false);
                d.blocks.add(post);
                d.blocks.add(target);
                continue;
            }
            // Shield targets wear no armour and hold a shield in the off hand; other targets wear
            // the armour named by the setting.
            boolean shield = s.target.equals("shield");
            Mannequin m = dummy(d.at(StationLayout.RANGE, x, 1, z + 0.5, 0f), shield ? "none" : s.target);
            if (shield) m.getEquipment().setItemInOffHand(new ItemStack(Material.SHIELD));
            m.setGlowing(s.outline);
            d.targets.add(m);
        }
    }

    private void clearTargets(Instance d) {
        d.targets.forEach(Entity::remove);
        d.targets.clear();
        // Post and target blocks become air again, without physics updates.
        for (Block b : d.blocks) b.setType(Material.AIR, false);
        d.blocks.clear();
    }

    /** Ruch celów; cele z tarczą co chwilę ją podnoszą. */
    private void moveTargets(Instance d) {
        if (d.targets.isEmpty()) return;
        RangeSettings s = range(d);
        int n = d.targets.size();
        for (int i = 0; i < n; i++) {
            Mannequin m = d.targets.get(i);
            if (s.target.equals("shield")) {
                // Up for 2.25 s, down for 1.25 s, each target out of step with the others.
                long phase = Math.floorMod(ticks + i * 17L, 70L);
                if (phase == 0) m.startUsingItem(EquipmentSlot.OFF_HAND);
                else if (phase == 45) m.clearActiveItem();
            }
            String kind = s.moveOf(i);
            // Standing targets stay where spawnTargets() put them.
            if (kind.equals("stand")) continue;
            double[] mv = RangeSettings.motion(kind, ticks / 20.0, i);
            // The z is held between TARGET_MIN_Z and three blocks in front of the line: at
            // distance 10 with a z offset of +8 it would come to LINE_Z - 1.5, and becomes LINE_Z
            // - 3.
            double z = Math.max(TrainingDeck.TARGET_MIN_Z,
                    Math.min(TrainingDeck.LINE_Z - 3, TrainingDeck.LINE_Z - s.distance + 0.5 + mv[1]));
            // The motion also gives a sideways and vertical offset and a yaw in radians, converted
            // to degrees; the body yaw is set to match.
            Location to = d.at(StationLayout.RANGE, 0.5 + RangeSettings.baseX(i, n) + mv[0], 1 + mv[2], z,
                    (float) Math.toDegrees(mv[3]));
            m.teleport(to);
            m.setBodyYaw(to.getYaw());
        }
    }

    /** Trafiony cel: statystyka, pierwsze kroki i celność z tej odległości na pasku. */
    private void rangeHit(Player p, Instance d, Trainee t) {
        int dist = range(d).distance;
        // Hits are counted per distance, so accuracy is kept apart for each range setting.
        t.stats.arrowHit(dist);
        steps.rangeHit(p);
        int[] r = t.stats.at(dist);
        // With no count at this distance yet, no accuracy is shown.
        if (r[0] == 0) return;
        p.sendActionBar(Component.text(m(p, "tr_range_shot", t.stats.accuracyAt(dist), r[1], r[0], dist),
                NamedTextColor.GREEN));
    }

    private void rangeMenu(Player p, Instance d) {
        // Closing the menu with changes calls rangeChanged() for the host's deck.
        p.openInventory(new RangeMenu(games, p, range(d), pack(p.getUniqueId()), () -> rangeChanged(d))
                .getInventory());
    }

    private void rangeChanged(Instance d) {
        // Targets are rebuilt in full from the new settings, then the settings are saved to the
        // panel.
        clearTargets(d);
        spawnTargets(d);
        save(d.owner, plugin.service()::putTrainingSettings, range(d).toApi());
    }

    // --- sparing i pojedynki ----------------------------------------------------------------

    private void sparringMenu(Player p, Instance d) {
        // Rivals are the crew members other than the host who are online and on this deck when the
        // menu opens.
        List<UUID> rivals = new ArrayList<>();
        for (UUID id : crew.members(d.owner)) {
            if (!id.equals(d.owner) && Bukkit.getPlayer(id) != null && deckOf(id) == d) rivals.add(id);
        }
        p.openInventory(new SparringMenu(games, p, d.ring.settings, pack(p.getUniqueId()),
                () -> sparringChanged(p, d), () -> fight(p, d, rivals), rivals,
                () -> guests.openCrew(p)).getInventory());
    }

    private void sparringChanged(Player p, Instance d) {
        Trainee t = trainees.get(p.getUniqueId());
        // The ring applies the settings live only if the player is in the sparring zone.
        d.ring.settingsChanged(p, t != null && t.zone == TrainingDeck.Zone.SPARRING);
        save(d.owner, plugin.service()::putSparringSettings, d.ring.settings.toApi());
    }

    /** Start z menu sparingu: runda z botem albo wyzwanie gościa. */
    private void fight(Player p, Instance d, List<UUID> rivals) {
        // Only one duel per deck at a time.
        if (d.duel != null) {
            StationGuests.refuse(p, "sp_duel_busy");
            return;
        }
        if (d.ring.settings.friend()) {
            challenge(p, d, rivals);
            return;
        }
        Trainee t = trainees.get(p.getUniqueId());
        // The ring kit goes on before start() hands out the round's apples.
        if (t != null && t.zone != TrainingDeck.Zone.SPARRING) zone(p, d, t, TrainingDeck.Zone.SPARRING);
        d.ring.start(p);
    }

    private void challenge(Player host, Instance d, List<UUID> rivals) {
        // The rival is chosen from the settings among the eligible crew members.
        UUID id = SparringMenu.rival(d.ring.settings, rivals);
        Player rival = id == null ? null : Bukkit.getPlayer(id);
        if (rival == null || deckOf(id) != d) {
            StationGuests.refuse(host, "sp_no_rival");
            return;
        }
        // The settings are copied so later menu changes do not alter a pending challenge; a new
        // challenge to the same rival replaces the old one.
        challenges.put(id, new SparringDuel.Challenge(host.getUniqueId(), id,
                System.currentTimeMillis() + SparringDuel.CHALLENGE_MS, d.ring.settings.copy()));
        StationGuests.bar(host, "sp_challenge_sent", rival.getName());
        // If quiet notices hide station alerts, the challenge still stands but the rival gets no
        // sound, bar or window.
        if (plugin.quiet() != null && !plugin.quiet().show(rival, QuietNotices.Kind.STATION)) return;
        rival.playSound(rival.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.2f);
        StationGuests.bar(rival, "sp_challenge_from", host.getName());
        // The window opens only when the rival has no other window open and is not busy in a
        // minigame.
        if (rival.getOpenInventory().getType() == InventoryType.CRAFTING && !focused(id)) openChallenge(rival);
    }

    private void acceptChallenge(Player p) {
        // Removed first, so a challenge can be accepted only once.
        SparringDuel.Challenge c = challenges.remove(p.getUniqueId());
        Player host = c == null ? null : Bukkit.getPlayer(c.host());
        Instance d = host == null ? null : decks.get(c.host());
        p.closeInventory();
        // The host's deck must still be ready, the challenge unexpired and the rival still on that
        // deck.
        if (d == null || !d.ready || c.until() < System.currentTimeMillis() || deckOf(p.getUniqueId()) != d) {
            StationGuests.refuse(p, "sp_challenge_gone");
            return;
        }
        if (d.duel != null || d.ring.active()) {
            StationGuests.refuse(p, "sp_duel_busy");
            return;
        }
        // The ring's dummies are hidden during the duel; the duel hooks show them again when it
        // ends.
        d.ring.hide();
        d.duel = new SparringDuel(plugin, d, host, p, c.settings(), hooks(d));
        d.duel.onGo = () -> d.motion.boostWarp();
        d.duel.start();
    }

    private void declineChallenge(Player p) {
        // The host is told only if still online.
        SparringDuel.Challenge c = challenges.remove(p.getUniqueId());
        p.closeInventory();
        Player host = c == null ? null : Bukkit.getPlayer(c.host());
        if (host != null) StationGuests.bar(host, "sp_challenge_declined", p.getName());
    }

    private void expire(long now) {
        // A challenge expires once its deadline is reached; the host hears of it, with "?" when
        // the rival is offline.
        challenges.values().removeIf(c -> {
            if (c.until() > now) return false;
            Player host = Bukkit.getPlayer(c.host());
            Player rival = Bukkit.getPlayer(c.rival());
            if (host != null) StationGuests.bar(host, "sp_challenge_expired", rival == null ? "?" : rival.getName());
            return true;
        });
    }

    /** Haki pojedynku jednego pokładu: widzami jest załoga gospodarza. */
    private SparringDuel.Hooks hooks(Instance d) {
        return new SparringDuel.Hooks() {
            @Override
            public List<UUID> watchers() {
                // Watchers are the host's whole crew.
                return crew.members(d.owner);
            }

            @Override
            public boolean atRing(UUID id) {
                // Counts a player as at the ring if their trainee zone is SPARRING.
                Trainee t = trainees.get(id);
                return t != null && t.zone == TrainingDeck.Zone.SPARRING;
            }

            @Override
            public void restore(Player p) {
                hotbar(p);
            }

            @Override
            public void done(SparringDuel duel) {
                // Clears the deck's duel only if it is still this duel.
                if (d.duel == duel) d.duel = null;
                d.ring.show();
            }
        };
    }

    /** Wynik rundy sparingu: pierwsze kroki, zapis w panelu i nowe rekordy na tablicy. */
    private void ringResult(Instance d, Map<String, Object> round) {
        Player p = Bukkit.getPlayer(d.owner);
        // Only bot rounds complete the sparring first step.
        if (p != null && "bot".equals(round.get("mode"))) steps.done(p, "sparring");
        if (!plugin.keyConfigured()) return;
        String uuid = ProfileWindows.bare(d.owner);
        // The panel call runs in the background; the returned records reach the ring only if the
        // owner is online and the deck is still the same.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                ApiClient.SparringRecords r = plugin.service().sparringRound(uuid, round);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player now = Bukkit.getPlayer(d.owner);
                    if (now != null && decks.get(d.owner) == d) d.ring.records(r.plus(), r.records(), now);
                });
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Sparing – wynik: " + e.getMessage());
            }
        });
    }

    // --- tor mostu ---------------------------------------------------------------------------

    private void bridgeMenu(Player p, Instance d) {
        p.openInventory(new BridgeMenu(games, p, d.bridge.settings, pack(p.getUniqueId()), () -> {
            d.bridge.settingsChanged(p);
            save(d.owner, plugin.service()::putBridgeSettings, d.bridge.settings.toApi());
            hotbar(p);
        }, () -> {
            d.bridge.clearPlaced();
            StationGuests.bar(p, "br_cleared");
        }).getInventory());
    }

    /** Wynik przejazdu (gospodarza albo gościa): sesja, pierwsze kroki i zapis w panelu. */
    private void bridgeResult(Instance d, UUID id, Map<String, Object> result) {
        Trainee t = trainees.get(id);
        Player p = Bukkit.getPlayer(id);
        // A Long "timeMs" marks a finished run; only such a run updates the session and first
        // steps.
        if (result.get("timeMs") instanceof Long ms) {
            if (t != null) t.stats.bridgeRun(ms);
            if (p != null) steps.done(p, "bridge");
        }
        if (!plugin.keyConfigured()) return;
        String uuid = ProfileWindows.bare(id);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                ApiClient.BridgeData b = plugin.service().bridgeResult(uuid, result);
                // Guests' results are saved, but only the owner's records update the track.
                if (!id.equals(d.owner)) return;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player now = Bukkit.getPlayer(d.owner);
                    if (now != null && decks.get(d.owner) == d) {
                        d.bridge.records(b.plus(), b.records(), b.ghosts(), now);
                    }
                });
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Most – wynik: " + e.getMessage());
            }
        });
    }

    // --- panel: sesje, ustawienia, rekordy, heartbeat ---------------------------------------

    /** Ustawienia stanowisk gracza z panelu; gotowy pokład od razu je przyjmuje. */
    private void settings(Player p) {
        if (!plugin.keyConfigured()) return;
        UUID id = p.getUniqueId();
        String uuid = ProfileWindows.bare(id);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.TrainingSettingsPayload s;
            try {
                // All three settings come in one call; a failure is logged and the defaults stay.
                s = plugin.service().trainingSettingsAll(uuid);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Trening – ustawienia: " + e.getMessage());
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                Trainee t = trainees.get(id);
                // The player may have left while the request was out.
                if (t == null) return;
                t.range = RangeSettings.from(s.range());
                t.sparring = SparringSettings.from(s.sparring());
                t.bridge = BridgeSettings.from(s.bridge());
                Instance d = decks.get(id);
                if (d == null) return;
                // The new objects are wired into the deck so ring and bridge use them, and a ready
                // deck applies them at once.
                d.ring.settings = t.sparring;
                d.bridge.settings = t.bridge;
                if (!d.ready) return;
                d.ring.settingsChanged(p, t.zone == TrainingDeck.Zone.SPARRING);
                d.bridge.settingsChanged(p);
                clearTargets(d);
                spawnTargets(d);
            });
        });
    }

    /** Zapis ustawień w panelu; błąd trafia tylko do logu. */
    private void save(UUID id, Put put, Map<String, Object> settings) {
        // Nothing is sent without a configured panel key.
        if (!plugin.keyConfigured()) return;
        String uuid = ProfileWindows.bare(id);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                put.put(uuid, settings);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Trening – zapis ustawień: " + e.getMessage());
            }
        });
    }

    private interface Put {
        /**
         * Allows method references to panel calls that throw the checked ApiException.
         */
        void put(String uuid, Map<String, Object> settings) throws ApiException;
    }

    /** Rekordy sparingu i mostu właściciela dla tablic pokładu. */
    private void records(Instance d) {
        if (!plugin.keyConfigured()) return;
        String uuid = ProfileWindows.bare(d.owner);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.SparringRecords ring;
            ApiClient.BridgeData bridge;
            try {
                // Both requests must succeed; if either fails nothing is applied.
                ring = plugin.service().sparringRecords(uuid);
                bridge = plugin.service().bridgeData(uuid);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Trening – rekordy: " + e.getMessage());
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player p = Bukkit.getPlayer(d.owner);
                // Applied only if the owner is online and the deck was not replaced meanwhile.
                if (p == null || decks.get(d.owner) != d) return;
                d.ring.records(ring.plus(), ring.records(), p);
                d.bridge.records(bridge.plus(), bridge.records(), bridge.ghosts(), p);
            });
        });
    }

    /** Sesja treningu do panelu; later = w tle z ponawianiem, inaczej od razu (wyłączanie). */
    private void post(UUID id, Trainee t, boolean later) {
        // Sessions with no activity are not sent.
        if (t == null || !t.stats.active() || !plugin.keyConfigured()) return;
        String uuid = ProfileWindows.bare(id);
        // The end time and stats are taken now on the calling thread, so the send uses the session
        // as it was when the player left.
        long end = System.currentTimeMillis();
        Map<String, Object> stats = t.stats.toApi();
        Map<String, int[]> range = t.stats.rangeApi();
        Runnable send = () -> {
            try {
                plugin.service().trainingSession(uuid, t.stats.startedAt, end, stats, range, later);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Trening – sesja: " + e.getMessage());
            }
        };
        if (later) Bukkit.getScheduler().runTaskAsynchronously(plugin, send);
        else send.run();
    }

    /** Heartbeat serwera treningowego: sloty, gracze i stacje; odpowiedź wraca na główny wątek. */
    private void beat() {
        if (!plugin.keyConfigured() || beating) return;
        // Slots are the configured value (40 by default) held between 1 and the server's player
        // limit: 40 with a limit of 20 gives 20, and 0 gives 1.
        int slots = Math.max(1, Math.min(plugin.getConfig().getInt("training.slots", 40), Bukkit.getMaxPlayers()));
        List<String> players = trainees.keySet().stream().map(ProfileWindows::bare).toList();
        List<Map<String, Object>> stations = new ArrayList<>();
        // One entry per deck host with their guests, crew limit and open flag.
        for (UUID host : decks.keySet()) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("host", ProfileWindows.bare(host));
            s.put("guests", crew.guests(host).stream().map(ProfileWindows::bare).toList());
            s.put("limit", crew.limit(host));
            s.put("open", crew.open(host));
            stations.add(s);
        }
        // Set just before the task is scheduled; the finally block resets it even after a failure.
        beating = true;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                ApiClient.TrainingBeat b = plugin.service().trainingHeartbeat(slots, players, stations);
                // The answer is handled on the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> answer(b));
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Trening – heartbeat: " + e.getMessage());
            } finally {
                beating = false;
            }
        });
    }

    /** Odpowiedź heartbeatu: mecze, zaproszenia, relokacje, prośby o znajomość i wiadomości. */
    private void answer(ApiClient.TrainingBeat b) {
        // Match moves go only to players still on the station.
        for (ApiClient.TrainingMove mv : b.moves()) {
            Player p = trainee(mv.uuid());
            if (p == null) continue;
            p.sendActionBar(Component.text(m(p, "tr_match_found"), NamedTextColor.GREEN));
            moveTo(p, mv.server());
        }
        for (ApiClient.StationInvite i : b.invites()) {
            Player guest = trainee(i.guest());
            Player host = trainee(i.host());
            // An invite needs the guest on the station; a host here is handled locally, and
            // otherwise the invite comes from another server.
            if (guest == null) continue;
            if (host != null) {
                if (i.join()) guests.joinFromSite(host, guest);
                else guests.siteInvite(host, guest);
                continue;
            }
            try {
                guests.remoteInvite(guest, uuid(i.host()), i.hostName(), i.server(), i.relocate());
            } catch (IllegalArgumentException ignored) {
                // A host id the panel cannot have meant.
            }
        }
        // Relocations show a title, then move the player.
        for (ApiClient.TrainingMove mv : b.relocations()) {
            Player p = trainee(mv.uuid());
            if (p == null) continue;
            p.showTitle(Title.title(Component.text(m(p, "st_relocate_title"), ConsoleUi.CYAN),
                    Component.text(m(p, "st_relocate"), NamedTextColor.GRAY)));
            moveTo(p, mv.server());
        }
        if (plugin.friends() != null) {
            // Friend request notes go to any online player, not only trainees.
            for (ApiClient.FriendRequestNote n : b.friendRequests()) {
                Player p = online(n.to());
                if (p != null) plugin.friends().notifyRequest(p, n.fromId(), n.fromName());
            }
        }
        if (plugin.privateMessages() != null && !b.messages().isEmpty()) {
            plugin.privateMessages().deliver(b.messages());
        }
    }

    /** Gracz na stacji o identyfikatorze z panelu albo null. */
    private Player trainee(String id) {
        // Null when the id is malformed, the player is offline or not on the station.
        Player p = online(id);
        return p != null && here(p.getUniqueId()) ? p : null;
    }

    private static Player online(String id) {
        try {
            // A malformed id gives null instead of an exception.
            return Bukkit.getPlayer(uuid(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // --- zdarzenia ---------------------------------------------------------------------------

    /** Gracz spoza meczu, obserwacji i podglądu sztabu trafia po wejściu na stację. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Players in a game, observing or in staff watch are not placed on the station.
        if (games.inGame(id) || plugin.observers() != null && plugin.observers().is(id)
                || plugin.staffWatch() != null && plugin.staffWatch().is(id)) return;
        begin(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        // leave() runs with stay = false before each part forgets the player.
        leave(p, false);
        ships.forget(id);
        guests.forget(id);
        crew.forget(id);
        privates.forget(id);
        TrainingKitEditor.forget(id);
    }

    /** Konsole stanowisk; gość obsługuje tylko grę i zbrojownię. */
    @EventHandler(priority = EventPriority.LOW)
    public void onConsole(PlayerInteractEvent e) {
        // Only right clicks on blocks in the training world count.
        Block b = e.getClickedBlock();
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || b == null || b.getWorld() != world) return;
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        Instance d = deckOf(id);
        if (d == null || !d.ready || ships.building(p)) return;
        // The clicked block is turned into deck coordinates before the console lookup.
        String console = d.layout.consoleAt(b.getX(), b.getY() - TrainingDeck.Y, b.getZ() - d.oz);
        if (console == null) return;
        // Denied, so the play item in hand does not fire on the same click.
        e.setCancelled(true);
        // Both hands' events are cancelled, but only the main hand acts, so one click opens one
        // window.
        if (e.getHand() != EquipmentSlot.HAND) return;
        switch (console) {
            case StationLayout.PLAY -> play.use(p);
            case StationLayout.ARMORY -> new TrainingKitEditor(games, p, pack(id)).open(p);
            default -> {
                // Guests can use only the play and armory consoles; any other console is the
                // host's.
                if (!d.owner.equals(id)) StationGuests.refuse(p, "st_console_host");
                else if (console.equals(StationLayout.RANGE_CONSOLE)) rangeMenu(p, d);
                else if (console.equals(StationLayout.SPARRING_CONSOLE)) sparringMenu(p, d);
                else bridgeMenu(p, d);
            }
        }
    }

    /** Na stacji obrażeń nie ma poza ciosami pojedynku; manekiny liczą trafienia. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Runs at HIGH priority and skips cancelled events; only the training world is affected.
        if (world == null || e.getEntity().getWorld() != world) return;
        if (e.getEntity() instanceof Player victim) {
            Instance d = deckOf(victim.getUniqueId());
            // A player takes damage only from another player in a running duel, and only when the
            // duel allows that hit.
            boolean duel = d != null && d.duel != null && e instanceof EntityDamageByEntityEvent by
                    && by.getDamager() instanceof Player attacker && d.duel.allowHit(victim, attacker, e);
            if (!duel) e.setCancelled(true);
        } else if (e.getEntity() instanceof Mannequin target && !hit(target, e)) {
            e.setCancelled(true);
        }
    }

    /** Cios w manekina ringu albo strzała w cel strzelnicy; false = nie liczy się. */
    private boolean hit(Mannequin target, EntityDamageEvent e) {
        if (!(e instanceof EntityDamageByEntityEvent by)) return false;
        Entity damager = by.getDamager();
        // The attacker is the player who struck or the player who shot the projectile.
        Player p = damager instanceof Player pl ? pl
                : damager instanceof Projectile pr && pr.getShooter() instanceof Player s ? s : null;
        Trainee t = p == null ? null : trainees.get(p.getUniqueId());
        Instance d = p == null ? null : deckOf(p.getUniqueId());
        if (t == null || d == null) return false;
        long now = System.currentTimeMillis();
        // Ring dummies count only melee hits; during a round only the owner's hits count, and the
        // ring may reject a hit.
        if (d.ring.owns(target) && damager == p) {
            boolean round = d.ring.active();
            if (round && !d.owner.equals(p.getUniqueId()) || !d.ring.onHit(p, by, now)) return false;
            int combo = t.stats.hit(now, by.isCritical());
            // The combo line is shown only outside a round.
            if (!round) {
                p.sendActionBar(Component.text(m(p, "tr_combo", combo, t.stats.maxCombo(), t.stats.crits(),
                        t.stats.hits()), NamedTextColor.YELLOW));
            }
        } else if (d.targets.contains(target) && damager instanceof AbstractArrow && e.getFinalDamage() > 0) {
            rangeHit(p, d, t);
        } else {
            return false;
        }
        // The hit counts, but the dummy keeps its health.
        e.setDamage(0);
        return true;
    }

    @EventHandler(ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Trainee t = trainees.get(p.getUniqueId());
        Instance d = deckOf(p.getUniqueId());
        // Shots are counted at the current distance only in the range zone.
        if (t != null && d != null && t.zone == TrainingDeck.Zone.RANGE) t.stats.shot(range(d).distance);
    }

    /** Strzała w tarczę na słupku liczy się jak trafienie; wbite strzały znikają. */
    @EventHandler
    public void onArrow(ProjectileHitEvent e) {
        Block b = e.getHitBlock();
        // Only arrows shot by a player that hit a block are handled here.
        if (b == null || !(e.getEntity() instanceof AbstractArrow a) || !(a.getShooter() instanceof Player p)) return;
        Trainee t = trainees.get(p.getUniqueId());
        Instance d = deckOf(p.getUniqueId());
        if (t == null || d == null) return;
        // A target block counts only if it belongs to this deck's range.
        if (b.getType() == Material.TARGET && d.blocks.contains(b)) rangeHit(p, d, t);
        // Every such arrow is removed, hit or not.
        a.remove();
    }

    /** Stawianie: budowniczy do stoczni, na torze mostu według trasy, gdzie indziej nic. */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        Trainee t = trainees.get(id);
        if (t == null || e.getBlock().getWorld() != world) return;
        // Builders place blocks through the ship yard on the deck they build.
        if (ships.building(p)) {
            ships.onPlace(e, ships.buildDeck(p));
            return;
        }
        Instance d = deckOf(id);
        // Outside the bridge zone no block can be placed.
        if (d == null || t.zone != TrainingDeck.Zone.BRIDGE) {
            e.setCancelled(true);
            return;
        }
        // The block centre is taken before flooring, so the result is the block's cell in track
        // coordinates.
        double[] q = d.local(StationLayout.BRIDGE, e.getBlock().getLocation().add(0.5, 0.5, 0.5));
        int x = (int) Math.floor(q[0]);
        int y = (int) Math.floor(q[1]);
        int z = (int) Math.floor(q[2]);
        long now = System.currentTimeMillis();
        // Owner and guests each have their own placement rules and records.
        if (d.owner.equals(id) ? !d.bridge.canPlace(x, y, z) : !d.bridge.guestCanPlace(id, x, y, z)) {
            e.setCancelled(true);
        } else if (d.owner.equals(id)) {
            d.bridge.onPlace(p, e.getBlock(), now);
        } else {
            d.bridge.guestPlace(p, e.getBlock(), now);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        // Builders break blocks through the ship yard; others may break only blocks placed on the
        // bridge, and those drop nothing.
        if (!here(id) || e.getBlock().getWorld() != world) return;
        if (ships.building(p)) {
            ships.onBreak(e, ships.buildDeck(p));
            return;
        }
        Instance d = deckOf(id);
        if (d == null || !d.bridge.breakPlaced(id, d.owner.equals(id), e.getBlock())) e.setCancelled(true);
        else e.setDropItems(false);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwing(PlayerArmSwingEvent e) {
        // Only main-hand swings reach the ring, and only on the player's own ready deck.
        if (e.getHand() != EquipmentSlot.HAND) return;
        Instance d = decks.get(e.getPlayer().getUniqueId());
        if (d != null && d.ready) d.ring.onSwing(e.getPlayer(), System.currentTimeMillis());
    }

    /** Złote jabłko w rundzie z botem leczy według zasad ringu. */
    @EventHandler(ignoreCancelled = true)
    public void onEat(PlayerItemConsumeEvent e) {
        Instance d = decks.get(e.getPlayer().getUniqueId());
        // Only during a bot round on the owner's deck; the ring applies its own healing instead.
        if (d == null || !d.ring.botRound() || e.getItem().getType() != Material.GOLDEN_APPLE) return;
        e.setCancelled(true);
        d.ring.eatApple(e.getPlayer(), e.getHand());
    }

    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        // Hunger never changes on the station.
        if (e.getEntity() instanceof Player p && here(p.getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        // Nothing can be dropped on the station.
        if (here(e.getPlayer().getUniqueId())) e.setCancelled(true);
    }

    /** Okna stacji, których kliknięć nie obsługuje nikt inny. */
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Dispatches by the type of the top window's holder, so each station window handles its
        // own clicks.
        InventoryHolder h = e.getView().getTopInventory().getHolder(false);
        if (h instanceof RangeMenu m) m.click(e, p);
        else if (h instanceof BridgeMenu m) m.click(e, p);
        else if (h instanceof SparringMenu m) m.click(e, p);
        else if (h instanceof ChallengeMenu m) m.click(e, p);
        else if (h instanceof TrainingKitEditor m) m.click(e, p);
        else if (h instanceof PrivateMenu m) m.click(e, p);
        else if (h instanceof CrewMenu m) m.click(e, p);
        else if (h instanceof InviteMenu m) m.click(e, p);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        InventoryHolder h = e.getView().getTopInventory().getHolder(false);
        // The kit editor handles drags itself; other station windows refuse them.
        if (h instanceof TrainingKitEditor k && e.getWhoClicked() instanceof Player p) {
            k.drag(e, p);
        } else if (h instanceof RangeMenu || h instanceof BridgeMenu || h instanceof SparringMenu
                || h instanceof ChallengeMenu || h instanceof PrivateMenu || h instanceof CrewMenu
                || h instanceof InviteMenu) {
            e.setCancelled(true);
        }
    }

    /** Zbrojownia zamknięta (a nie przełączona na inny zestaw): wraca pasek stacji. */
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getView().getTopInventory().getHolder(false) instanceof TrainingKitEditor)
                || !(e.getPlayer() instanceof Player p)) return;
        // Checked a tick later, so switching to another kit, which opens a new editor, does not
        // bring back the station hotbar.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline() && !(p.getOpenInventory().getTopInventory().getHolder(false)
                    instanceof TrainingKitEditor)) hotbar(p);
        });
    }

    /** Na stacji czat słyszy tylko załoga; bez załogi czat jest wyłączony. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        // Read once, so both checks below use the same snapshot.
        Map<UUID, List<UUID>> crews = chat;
        List<UUID> mine = crews.get(e.getPlayer().getUniqueId());
        // A sender not on the station keeps their chat away from every station player.
        if (mine == null) {
            e.viewers().removeIf(a -> a instanceof Player v && crews.containsKey(v.getUniqueId()));
            return;
        }
        // With fewer than two crew members, chat is cancelled and the sender told it is off.
        if (mine.size() < 2) {
            e.setCancelled(true);
            e.getPlayer().sendActionBar(Component.text(m(e.getPlayer(), "tr_chat_off"), NamedTextColor.RED));
            return;
        }
        e.viewers().removeIf(a -> a instanceof Player v && !mine.contains(v.getUniqueId()));
        // Each viewer sees the crew tag and name in their own language, or the default messages
        // for a non-player viewer.
        e.renderer((source, name, message, viewer) -> {
            GameMessages m = viewer instanceof Player v ? GameMessages.of(v) : games.messages();
            return Component.text("[" + m.get("st_chat_tag") + "] ", ConsoleUi.CYAN).append(Component.translatable(
                    "chat.type.text", ProfileWindows.chatName(name, source.getName(), m), message));
        });
    }

    // --- pomocnicze --------------------------------------------------------------------------

    private boolean pack(UUID id) {
        // False when the resource pack part is absent.
        return plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(id);
    }

    /**
     * Looks up a message in the player's language.
     */
    private static String m(Player p, String key, Object... args) {
        return GameMessages.of(p).get(key, args);
    }
}
