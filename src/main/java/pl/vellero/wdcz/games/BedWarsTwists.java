/*
 * Runs three optional Bed Wars match twists on top of a host game: a central core that teams
 * capture for a resource multiplier, a timed capsule dropped on a random diamond island, and a
 * finale that maxes generators, applies map-specific effects and ends the match by core hold or by
 * survivor count. The host calls second once per game second, which runs drops, finale and core in
 * that order. A separate half-second ticker started by reset draws sparkles for the landed capsule
 * and for active shields. State lives in this object and is wiped by reset and end through clear,
 * which also cancels the delayed tasks kept in tasks; game queries and outcomes go through Host,
 * and effect calls are mostly wrapped in guard.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

/**
 * Wyróżniki Bed Warsa.
 *
 * 1. Rdzeń. Drużyna, która sama stoi w rdzeniu w centrum przez `capture`
 *    sekund, przejmuje go i dostaje mnożnik `boost`.
 * 2. Kapsuła. Po zapowiedzi ląduje na losowej wyspie diamentowej; kto do niej
 *    podejdzie, dostaje ładunek, tarczę i perłę.
 * 3. Finał. Forge na maksa, Haste dla grających i efekt zależny od mapy.
 *    W fazie krytycznej samotne trzymanie rdzenia przez `hold` sekund wygrywa,
 *    a na koniec czasu wygrywa drużyna z największą liczbą żywych.
 */
final class BedWarsTwists {

    /** Przesunięcie od przodu bazy, do którego prowadzą mosty Orbity. */
    private static final int FRONT_IN = -8;

    /** Ustawienia z konfiguracji. */
    record Settings(
        boolean core,
        int coreFrom,
        int capture,
        double boost,
        boolean drops,
        int dropFirst,
        int dropEvery,
        int dropWarning,
        boolean finale,
        int finaleAt,
        int criticalAt,
        int hold,
        int endAt,
        int flareEvery,
        int flareGlow
    ) {

        /**
         * Defaults used when the config section is missing or a key is absent: the core opens at
         * second 300 and needs 10 seconds of capture for a 1.5 multiplier, the first capsule lands
         * at 240 and then every 240 seconds after a 10-second warning, the finale starts at 1500,
         * the critical phase at 1800 with a 60-second hold, time runs out at 2100, and the Korona
         * flare fires every 30 seconds with 6 seconds of glow.
         */
        static final Settings DEFAULT =
            new Settings(true, 300, 10, 1.5, true, 240, 240, 10, true, 1500, 1800, 60, 2100, 30, 6);

        /**
         * Reads each key with the default as fallback and clamps it: coreFrom and dropWarning may
         * be 0, boost is at least 1 so holding the core never lowers income, and every other count
         * is at least 1, so the modulo steps in drops and finale never divide by zero. No order
         * between finaleAt, criticalAt and endAt is enforced here.
         */
        static Settings from(ConfigurationSection c) {
            // A null section means the config has no twist block at all, so the shared defaults
            // are returned as they are.
            if (c == null) {
                return DEFAULT;
            }
            Settings d = DEFAULT;
            return new Settings(
                c.getBoolean("core", d.core),
                Math.max(0, c.getInt("core-from", d.coreFrom)),
                Math.max(1, c.getInt("capture", d.capture)),
                Math.max(1D, c.getDouble("boost", d.boost)),
                c.getBoolean("drops", d.drops),
                Math.max(1, c.getInt("drop-first", d.dropFirst)),
                Math.max(1, c.getInt("drop-every", d.dropEvery)),
                Math.max(0, c.getInt("drop-warning", d.dropWarning)),
                c.getBoolean("finale", d.finale),
                Math.max(1, c.getInt("finale-at", d.finaleAt)),
                Math.max(1, c.getInt("critical-at", d.criticalAt)),
                Math.max(1, c.getInt("hold", d.hold)),
                Math.max(1, c.getInt("end-at", d.endAt)),
                Math.max(1, c.getInt("flare-every", d.flareEvery)),
                Math.max(1, c.getInt("flare-glow", d.flareGlow))
            );
        }
    }

    /** Połączenie z grą gospodarza. */
    interface Host {
        List<Player> players();

        boolean playing(Player player);

        int sideOf(UUID id);

        /**
         * Sides are numbered from 1 to teams(); the loops in this class and the per-side arrays
         * rely on that, leaving index 0 for no side.
         */
        int teams();

        boolean eliminated(int side);

        long alive(int side);

        int kills(int side);

        String sideName(int side, GameMessages messages);

        /** Podkręca generatory do maksimum. */
        void maxForge();

        /** Koniec meczu na korzyść strony. */
        void win(int side);

        /** Blok stanął w świecie – gospodarz zapisuje go do rozliczenia. */
        void placed(Block block);

        /** Czy wolno tu postawić blok (współrzędne względem środka areny). */
        boolean buildable(int x, int y, int z);
    }

    /** Stan dla sidebara. */
    record Hud(
        boolean core,
        int coreIn,
        int owner,
        int capturing,
        int progress,
        int need,
        int finaleIn,
        int criticalIn,
        int endIn,
        int held,
        int hold
    ) {}

    /** Czas działania tarczy w milisekundach. */
    static final long SHIELD_MS = 30_000L;

    /** Miejsce lądowania kapsuły w układzie wyspy diamentowej. */
    static final int DROP_U = +3;
    /**
     * Together with DROP_U this is passed through the chosen diamond island's frame in islandSpot,
     * so the capsule lands at the same relative spot on whichever island is picked.
     */
    static final int DROP_V = 0;

    // ======================================================================
    // Rdzeń – czysta matematyka przejęcia
    // ======================================================================

    /**
     * Stan jednego rdzenia. Wydzielony, żeby przejmowanie dało się liczyć
     * bez świata i graczy.
     */
    static final class Core {

        /** Kogo rdzeń słucha. 0 = niczyj. */
        int owner;

        /** Kto aktualnie przejmuje. */
        int capturing;

        /** Sekundy przejęcia; gdy rdzeń jest pusty, maleją. */
        int progress;

        /** Sekundy trzymania rdzenia w fazie krytycznej, według drużyny. */
        final int[] held = new int[5];

        /**
         * Jedna sekunda rdzenia. Zwraca drużynę, która właśnie go przejęła,
         * albo 0.
         */
        int second(Set<Integer> present, int need) {
            // Exactly one team in the zone either keeps its own core, advances its capture or
            // completes it. With two or more teams inside, progress stays where it is, because
            // neither this branch nor the empty-zone decay below runs.
            if (present.size() == 1) {
                int s = present.iterator().next();
                // The owner standing alone cancels any capture in progress, so a rival's partial
                // progress is wiped as soon as the owner is back alone.
                if (s == owner) {
                    capturing = 0;
                    progress = 0;
                    return 0;
                }
                // A different team starting to capture restarts from zero instead of inheriting
                // the previous team's progress.
                if (capturing != s) {
                    capturing = s;
                    progress = 0;
                }
                // The pre-increment counts this second. Example with need 10: a team alone from
                // its first second gets a non-zero return on the tenth call, when progress reaches
                // 10.
                if (++progress < need) {
                    return 0;
                }
                // Ownership passes and capture state clears, so the caller sees a non-zero return
                // only on the exact second of capture.
                owner = s;
                capturing = 0;
                progress = 0;
                return s;
            }
            // An empty zone decays progress by one per second, and the capturing team is forgotten
            // only when it reaches 0, so a team that steps back in earlier continues from what is
            // left. Example: progress 4 and three empty seconds leave 1 with the same capturing
            // side.
            if (present.isEmpty() && progress > 0 && --progress == 0) {
                capturing = 0;
            }
            return 0;
        }

        /** Czy w rdzeniu stoi wyłącznie jego właściciel. */
        boolean holding(Set<Integer> present) {
            // Used for the critical phase; a contested or empty zone does not count as holding.
            return owner != 0 && present.size() == 1 && present.contains(owner);
        }

        /** Odbiera drużynie rdzeń i rozpoczęte przejmowanie. */
        void drop(int side) {
            // Called for each eliminated team every core second; after the first call for a side,
            // repeated calls change nothing.
            if (owner == side) {
                owner = 0;
            }
            if (capturing == side) {
                capturing = 0;
                progress = 0;
            }
        }
    }

    /**
     * Zwycięzca po czasie: drużyna z największą liczbą żywych, przy remisie
     * ta z większą liczbą zabójstw.
     *
     * @param alive żywi według drużyny; indeks 0 nieużywany
     * @param kills zabójstwa według drużyny
     * @return zwycięska drużyna albo 0, gdy nikt nie żyje
     */
    static int byAlive(long[] alive, int[] kills) {
        // best 0 means no candidate yet, and sides with no living players are skipped so they can
        // never win. Example: alive {_,3,3,0,1} and kills {_,2,5,9,0} give side 2, because sides 1
        // and 2 tie on 3 alive and side 2 has more kills, while side 3 is skipped despite its
        // kills. A full tie keeps the lower-numbered side, since only a strictly better side
        // replaces best.
        int best = 0;
        for (int s = 1; s < alive.length; s++) {
            if (alive[s] <= 0) {
                continue;
            }
            if (best == 0 || alive[s] > alive[best]
                || (alive[s] == alive[best] && kills[s] > kills[best])) {
                best = s;
            }
        }
        return best;
    }

    // ======================================================================
    // Mosty świetlne Orbity
    // ======================================================================

    /**
     * Komórki mostów: od środka do przodu każdej bazy i do każdej wyspy
     * diamentowej. Każda komórka to {x, y, z, 1 dla osi pasa / 0 dla boku}.
     */
    static List<int[]> lightBridges() {
        // Cells are computed for the Orbita layout with offsets relative to the arena origin;
        // buildBridges adds ox, oy and oz when placing them.
        BedWarsLayout l = BedWarsLayout.ORBITA;
        List<int[]> out = new ArrayList<>();
        // Shared by all eight lanes, so cells where lanes cross near the centre are emitted only
        // once.
        Set<Long> seen = new HashSet<>();
        for (int k = 0; k < 4; k++) {
            // środek → przód bazy
            BedWarsLayout.Frame b = l.base(k + 1);
            // Base lanes end FRONT_IN along the base frame, at height 0 relative to the arena
            // origin.
            lane(l, out, seen, 0, 0, b.x(FRONT_IN, 0), b.z(FRONT_IN, 0), 0);
            // środek → wyspa diamentowa
            BedWarsLayout.Frame d = l.diamond(k);
            // Diamond lanes run at the diamond islands' height, so each bridge stays flat at its
            // target's level.
            lane(l, out, seen, 0, 0, d.cx(), d.cz(), l.diamondY);
        }
        // od środka na zewnątrz, żeby mosty rosły stopniowo
        out.sort(java.util.Comparator
            .comparingDouble((int[] c) -> Math.hypot(c[0], c[2])));
        return out;
    }

    /** Pas szerokości 3 od (x0,z0) do (x1,z1), z pominięciem wysp. */
    private static void lane(
        BedWarsLayout l,
        List<int[]> out,
        Set<Long> seen,
        double x0,
        double z0,
        double x1,
        double z1,
        int y
    ) {
        // (ux, uz) is the unit direction along the lane; the perpendicular (-uz, ux) scaled by w
        // gives the three parallel rows.
        double len = Math.hypot(x1 - x0, z1 - z0);
        double ux = (x1 - x0) / len;
        double uz = (z1 - z0) / len;
        // krok 0,4 bloku, żeby ukośny pas nie miał dziur
        for (double t = 0; t <= len; t += 0.4) {
            // w = 0 is the lane's axis, marked 1 in the fourth slot so it becomes a sea lantern; w
            // = -1 and +1 are the glass edges.
            for (int w = -1; w <= 1; w++) {
                // Adding 0.5 before floor rounds to the nearest block. Example: a sample at x 2.6
                // becomes floor(3.1) = 3, one at 2.4 becomes floor(2.9) = 2.
                int x = (int) Math.floor(x0 + ux * t - uz * w + 0.5);
                int z = (int) Math.floor(z0 + uz * t + ux * w + 0.5);
                // Cells on an island are dropped, so the bridge fills only the gaps between
                // islands.
                if (island(l, x, y, z)) {
                    continue;
                }
                // Packs x into the high bits, z into the low 32 bits and y shifted by 52 into one
                // long key; add returns false for a cell already emitted, which keeps each cell
                // once.
                if (seen.add(((long) x << 32) ^ (z & 0xffffffffL) ^ ((long) y << 52))) {
                    out.add(new int[] { x, y, z, w == 0 ? 1 : 0 });
                }
            }
        }
    }

    /** Czy punkt należy do którejś z wysp. */
    private static boolean island(BedWarsLayout l, int x, int y, int z) {
        // Horizontal distance from the arena centre, used for the round core island and the column
        // under it.
        double r = Math.hypot(x, z);
        if (y == l.coreY && r <= 6) {
            return true; // poziom rdzenia
        }
        if (y < l.coreY && r <= 5) {
            return true; // pod rdzeniem
        }
        if (y == l.centerY && l.inCenter(x, z)) {
            return true;
        }
        // Each of the four bases and four diamond islands is tested in its own frame through along
        // and across coordinates, so rotated islands need no special case.
        for (int k = 0; k < 4; k++) {
            BedWarsLayout.Frame b = l.base(k + 1);
            if (l.inBase(b.along(x, z), b.across(x, z))) {
                return true;
            }
            BedWarsLayout.Frame d = l.diamond(k);
            if (l.inDiamond(d.along(x, z), d.across(x, z))) {
                return true;
            }
        }
        return false;
    }

    // ======================================================================
    // Stan
    // ======================================================================

    private final org.bukkit.plugin.Plugin plugin;
    private final World world;
    /**
     * Arena origin in world blocks; layout coordinates in this class are relative to it, and 0.5
     * is added where a block centre is needed.
     */
    private final int ox;
    private final int oy;
    private final int oz;
    private final BedWarsMap map;
    private final MatchFx fx;
    private final Host host;

    /** Ustawienia; `only` może wyłączyć część wyróżników. */
    Settings settings;

    /**
     * Picks the capsule's island and jitters the core ring glints.
     */
    private final Random random = new Random();

    // --- rdzeń ---------------------------------------------------------

    private Core core = new Core();

    /** Wiązka nad rdzeniem w kolorze właściciela. */
    private BlockDisplay beam;

    /**
     * Thin white inner column drawn inside beam; both are created and removed together.
     */
    private BlockDisplay beamCore;

    /** Dla kogo wiązka jest narysowana – żeby nie przerysowywać co sekundę. */
    private int beamSide;

    // --- finał ---------------------------------------------------------

    private boolean finaleOn;

    /**
     * Set at criticalAt by finale; while true, core seconds count toward held and can end the
     * match.
     */
    private boolean criticalOn;

    // --- spadający moduł -----------------------------------------------

    /** Wyspa zapowiedzianego zrzutu (−1 = brak). */
    private int dropIsland = -1;

    /** Sekunda lądowania zapowiedzianego zrzutu (−1 = brak). */
    private long dropLandAt = -1;

    /**
     * Non-null only while a landed capsule has not been collected; together with dropLandAt < 0 it
     * gates collection and the capsule's sparkles.
     */
    private Location capsuleAt;

    private final List<BlockDisplay> capsule = new ArrayList<>();

    /**
     * Shield expiry per player in epoch milliseconds; tick purges expired entries and absorb
     * removes an entry after one hit.
     */
    private final Map<UUID, Long> shields = new HashMap<>();

    /**
     * Delayed tasks scheduled here (bridge batches, landing flashes) and the list handed to
     * TwistItems.dash; clear cancels and empties it.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    /**
     * Repeating half-second effects task; at most one exists, because reset creates it only when
     * null and end cancels it and sets it back to null.
     */
    private BukkitTask ticker;

    /**
     * settings is read once here from minigames.bedwars-twists and afterwards changed only through
     * only.
     */
    BedWarsTwists(
        org.bukkit.plugin.Plugin plugin,
        World world,
        int ox,
        int oy,
        int oz,
        BedWarsMap map,
        MatchFx fx,
        Host host
    ) {
        this.plugin = plugin;
        this.world = world;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.map = map;
        this.fx = fx;
        this.host = host;
        this.settings =
            Settings.from(
                plugin
                    .getConfig()
                    .getConfigurationSection("minigames.bedwars-twists")
            );
    }

    /** Zostawia włączone tylko wybrane wyróżniki; reszta ustawień bez zmian. */
    void only(boolean core, boolean drops, boolean finale) {
        // Records cannot be changed, so a new one is built: only the three flags change, while
        // every timing and amount is copied from the current settings.
        Settings d = settings;
        settings = new Settings(core, d.coreFrom(), d.capture(), d.boost(),
            drops, d.dropFirst(), d.dropEvery(), d.dropWarning(),
            finale, d.finaleAt(), d.criticalAt(), d.hold(), d.endAt(),
            d.flareEvery(), d.flareGlow());
    }

    /** Procent przewagi rdzenia do podpisów – z tej samej liczby co mnożnik. */
    private int boostPercent() {
        // Example: boost 1.5 gives round(0.5 × 100) = 50, shown as 50 percent in captions; boost 1
        // gives 0.
        return (int) Math.round((settings.boost - 1) * 100);
    }

    // ======================================================================
    // Życie meczu
    // ======================================================================

    /** Mnożnik dla drużyny trzymającej rdzeń, dla reszty 1. */
    double boost(int side) {
        // Returns 1 when the core twist is off or the side does not own the core; an unowned core
        // has owner 0, which matches no real side.
        return settings.core && side == core.owner ? settings.boost : 1;
    }

    /** Właściciel rdzenia. */
    int owner() {
        return core.owner;
    }

    /** Mecz ruszył – zeruje stan i zapala ticker efektów. */
    void reset() {
        // clear runs first so leftovers of a previous match (beam, capsule, shields, scheduled
        // tasks, finale effects on listed players) are gone before the fresh Core.
        clear();
        this.core = new Core();
        finaleOn = false;
        criticalOn = false;
        if (ticker == null) {
            // First run after 10 ticks and then every 10 ticks, that is every half second at 20
            // ticks per second; a second reset keeps the existing ticker.
            ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 10L);
        }
    }

    /** Mecz skończony – sprząta i zatrzymuje ticker. */
    void end() {
        clear();
        if (ticker != null) {
            ticker.cancel();
        }
        // Nulling the reference lets a later reset schedule a new ticker.
        ticker = null;
    }

    private void clear() {
        // Cancelling pending tasks stops bridge batches and landing flashes from firing after the
        // match is cleared.
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        removeBeam();
        removeCapsule();
        dropIsland = -1;
        dropLandAt = -1;
        shields.clear();
        // Finale effects are removed from every player the host currently lists.
        for (Player p : host.players()) {
            calm(p);
        }
    }

    /** Zdejmuje z gracza efekty finału: modyfikator grawitacji i Haste. */
    static void calm(Player p) {
        // Looking up the gravity attribute can fail where the server lacks it, so such errors are
        // caught and Haste is still removed below.
        try {
            org.bukkit.attribute.AttributeInstance g =
                p.getAttribute(org.bukkit.attribute.Attribute.GRAVITY);
            if (g != null) {
                // Removes by the same GRAVITY key that lowGravity adds with, so only this class's
                // modifier is touched.
                g.removeModifier(GRAVITY);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // atrybut grawitacji może być niedostępny na tym serwerze
        }
        p.removePotionEffect(PotionEffectType.HASTE);
    }

    /** Logika co sekundę: zrzuty, finał i rdzeń. */
    void second(long sec) {
        // Order matters: finale runs before core, so on the second criticalOn becomes true the
        // same core call already counts toward the hold.
        if (settings.drops) {
            drops(sec);
        }
        if (settings.finale) {
            finale(sec);
        }
        // The core does nothing before coreFrom or when the host has no teams; coreFrom itself is
        // the first second let through, which is when core announces the opening.
        if (settings.core && sec >= settings.coreFrom && host.teams() > 0) {
            core(sec);
        }
    }

    /** Efekty co pół sekundy, poza rytmem logiki. */
    private void tick() {
        // These effects follow the ticker rather than logic seconds, and guard keeps one failing
        // call from stopping later repeats.
        guard(() -> {
            // iskry nad kapsułą i nad graczami z tarczą
            if (capsuleAt != null && dropLandAt < 0) {
                // Sparkles only for a landed capsule; once a new drop is announced dropLandAt is 0
                // or more and the old capsule goes dark.
                Location at = capsuleAt.clone().add(0, 1.2, 0);
                if (motes()) {
                    Motes.fly(fx, at.clone().add(Motes.spread(0.3), Motes.spread(0.4),
                        Motes.spread(0.3)),
                        at.clone().add(0, 0.8, 0), "glint", Motes.pick(Motes.CYAN, Color.WHITE),
                        0.3F, 0, 30, 0F);
                } else {
                    world.spawnParticle(Particle.END_ROD, at, 1, 0.3, 0.4, 0.3, 0.01);
                }
            }
            long now = System.currentTimeMillis();
            // Expired shields are purged here as well as rejected by absorb, so the glint stops
            // when a shield runs out even if it never absorbed a hit.
            shields.entrySet().removeIf(e -> e.getValue() < now);
            for (UUID id : shields.keySet()) {
                Player p = Bukkit.getPlayer(id);
                // Offline players keep their entry until it expires and is purged.
                if (p == null) {
                    continue;
                }
                Location at = p.getLocation().add(
                    Motes.spread(0.5), 1 + Motes.spread(0.6), Motes.spread(0.5));
                if (motes()) {
                    Motes.fly(fx, at, at.clone().add(0, 0.4, 0), "glint",
                        Motes.CYAN, 0.26F, 0, 16, 0F);
                } else {
                    world.spawnParticle(Particle.ENCHANTED_HIT,
                        p.getLocation().add(0, 1, 0), 4, 0.4, 0.6, 0.4, 0.05);
                }
            }
        });
    }

    private void core(long sec) {
        // Announced once, on the exact second the core opens; the subtitle shows the capture time
        // in seconds.
        if (sec == settings.coreFrom) {
            announce(
                m -> m.get("mg_bw_core_open"),
                m -> m.get("mg_bw_core_open_sub", settings.capture),
                NamedTextColor.GREEN,
                Sound.BLOCK_BEACON_ACTIVATE
            );
        }
        // wyeliminowane drużyny tracą rdzeń
        for (int s = 1; s <= host.teams(); s++) {
            // An eliminated team loses ownership and any capture it had started before presence is
            // counted.
            if (host.eliminated(s)) {
                core.drop(s);
            }
        }
        Set<Integer> present = new HashSet<>();
        List<Player> inside = new ArrayList<>();
        for (Player p : host.players()) {
            if (!host.playing(p)) {
                continue;
            }
            Location at = p.getLocation();
            // The zone test takes coordinates relative to the centre of the origin block, hence
            // the 0.5 on x and z but not on y.
            if (
                world.equals(at.getWorld()) &&
                map.layout.inCore(at.getX() - (ox + 0.5), at.getY() - oy, at.getZ() - (oz + 0.5))
            ) {
                // present holds sides, so several players of one team count as one team for
                // capture and contest.
                present.add(host.sideOf(p.getUniqueId()));
                inside.add(p);
            }
        }

        // A non-zero result means the capture finished this second.
        int taken = core.second(present, settings.capture);
        if (taken != 0) {
            captured(taken);
        } else if (beamSide != core.owner) {
            // właściciel zmienił się bez przejęcia: przerysuj wiązkę
            showBeam(core.owner);
        }

        // faza krytyczna: sekundy samotnego trzymania prowadzą do zwycięstwa
        if (criticalOn && core.holding(present)) {
            // Each second of sole holding adds one to the owner's counter, which is not reset by
            // leaving or losing ownership, only by reset creating a new Core. With hold 60 the
            // owner wins on its sixtieth counted second, whether or not those seconds were
            // consecutive.
            if (++core.held[core.owner] >= settings.hold) {
                host.win(core.owner);
                // Returning here skips the action bars and ring for the winning second.
                return;
            }
        }

        // pasek akcji dla graczy w rdzeniu
        for (Player p : inside) {
            GameMessages m = GameMessages.of(p);
            int side = host.sideOf(p.getUniqueId());
            net.kyori.adventure.text.Component bar;
            // A contested zone shows the same text to everyone inside, matching the frozen capture
            // in Core.second.
            if (present.size() > 1) {
                bar = net.kyori.adventure.text.Component.text(
                    m.get("mg_bw_core_contested"),
                    NamedTextColor.RED
                );
            } else if (side == core.owner) {
                // The owner sees the hold count during the critical phase and the bonus percentage
                // otherwise.
                bar = criticalOn
                    ? net.kyori.adventure.text.Component.text(
                        m.get("mg_bw_critical") + " " + core.held[side] + "/" +
                        settings.hold,
                        NamedTextColor.GOLD)
                    : net.kyori.adventure.text.Component.text(
                        m.get("mg_bw_core_yours", boostPercent()),
                        color(side)
                    );
            } else {
                // A non-owner alone in the zone sees progress against the capture time; after
                // Core.second that progress is their own team's.
                bar = net.kyori.adventure.text.Component.text(
                    m.get(
                        "mg_bw_core_capture",
                        core.progress,
                        settings.capture
                    ),
                    color(side)
                );
            }
            p.sendActionBar(bar);
        }

        if (core.capturing != 0 || core.owner != 0) {
            // The ring takes the capturing team's colour while a capture runs, otherwise the
            // owner's.
            int shown = core.capturing != 0 ? core.capturing : core.owner;
            guard(() -> ringParticles(MatchFx.teamColor(shown)));
        }
    }

    private void captured(int side) {
        // Drawing the beam sets beamSide to the new owner, so the next core second does not redraw
        // it.
        showBeam(side);
        announce(
            m -> m.get("mg_bw_core_taken", host.sideName(side, m)),
            m -> m.get("mg_bw_core_taken_sub", boostPercent()),
            color(side),
            Sound.BLOCK_BEACON_POWER_SELECT
        );
        guard(() ->
            fx.ring(
                    new Location(world, ox + 0.5, oy + map.layout.coreY + 1.05, oz + 0.5),
                    ArenaBuilder.bwColor(side, "STAINED_GLASS"),
                    1.0,
                    6.5,
                    10,
                    0,
                    0.12f
                )
        );
    }

    private void showBeam(int side) {
        // removeBeam resets beamSide to 0, so the side is assigned after the removal.
        removeBeam();
        beamSide = side;
        // A neutral core keeps beamSide at 0, which matches owner 0 and stops core from calling
        // this every second.
        if (side == 0) {
            return; // rdzeń niczyj: bez wiązki
        }
        guard(() -> {
            Location at = new Location(world, ox + 0.5, oy + map.layout.coreY + 1, oz + 0.5);
            // kolorowa wiązka z cienkim białym środkiem
            beam = ShowKit.block(
                world,
                at,
                ArenaBuilder.bwColor(side, "STAINED_GLASS"),
                ShowKit.standing(new Vector3f(0.7F, 48, 0.7F)),
                15
            );
            // Both displays stand 48 blocks tall, and each gets a view range of 6.
            beam.setViewRange(6F);
            beamCore = ShowKit.block(
                world,
                at,
                Material.WHITE_CONCRETE,
                ShowKit.standing(new Vector3f(0.2F, 48, 0.2F)),
                15
            );
            beamCore.setViewRange(6F);
        });
    }

    private void removeBeam() {
        // Either display may be null because it was never drawn, or already gone from the world,
        // so both are checked before removal.
        for (BlockDisplay d : new BlockDisplay[] { beam, beamCore }) {
            if (d != null && d.isValid()) {
                d.remove();
            }
        }
        beam = null;
        beamCore = null;
        beamSide = 0;
    }

    private void ringParticles(org.bukkit.Color color) {
        // The ring is drawn at radius 5.5 around the core centre, 1.2 blocks above the core level.
        double r = 5.5;
        if (motes()) {
            // punkty po obwodzie z losowym przesunięciem kąta
            for (int i = 0; i < 8; i++) {
                // Eight angles 45 degrees apart, each shifted by up to 0.4 radians so the glints
                // do not sit on fixed spots.
                double a = i * Math.PI / 4 + random.nextDouble() * 0.4;
                Location at = new Location(world,
                    ox + 0.5 + Math.cos(a) * r, oy + map.layout.coreY + 1.2,
                    oz + 0.5 + Math.sin(a) * r);
                Motes.fly(fx, at, at.clone().add(0, 0.5, 0), "glint",
                    color, 0.32F, random.nextInt(6), 24, 0F);
            }
            return;
        }
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.6F);
        for (int i = 0; i < 24; i++) {
            // Without Motes, 24 dust points at 15-degree steps (π/12) draw a full circle every
            // core second.
            double a = i * Math.PI / 12;
            world.spawnParticle(Particle.DUST,
                ox + 0.5 + Math.cos(a) * r, oy + map.layout.coreY + 1.2,
                oz + 0.5 + Math.sin(a) * r, 1, 0, 0, 0, 0, dust);
        }
    }

    /** Czy rysować efekty przez Motes zamiast zwykłych cząsteczek. */
    private boolean motes() {
        // Motes needs the fx helper, so a null fx always falls back to plain particles.
        return fx != null && Motes.on(plugin);
    }

    // ======================================================================
    // Spadający moduł
    // ======================================================================

    private void drops(long sec) {
        // Each warning comes dropWarning seconds before its landing. Example with defaults:
        // warnFirst is 240 − 10 = 230, so warnings come at 230, 470, 710 and landings at 240, 480,
        // 720.
        long warnFirst = settings.dropFirst - settings.dropWarning;
        if (
            sec >= warnFirst &&
            (sec - warnFirst) % settings.dropEvery == 0L
        ) {
            // Each warning picks a fresh island from 0 to 3 and replaces any announced drop; an
            // uncollected older capsule stays until land removes it.
            dropIsland = random.nextInt(4);
            // The landing second is fixed here and land runs when second reaches it.
            dropLandAt = sec + settings.dropWarning;
            Location at = islandSpot(dropIsland);
            // The marker beam lasts dropWarning seconds in ticks, at least one tick when the
            // warning is 0.
            guard(() ->
                fx.beam(
                    at.clone(),
                    Material.LIGHT_BLUE_STAINED_GLASS,
                    0.5F,
                    44F,
                    8,
                    Math.max(1, settings.dropWarning * 20),
                    10,
                    false,
                    0
                )
            );
            // An empty main text makes announce show only the subtitle.
            announce(
                m -> "",
                m -> m.get("mg_bw_drop_soon", settings.dropWarning),
                NamedTextColor.AQUA,
                Sound.BLOCK_NOTE_BLOCK_CHIME
            );
        }

        // With dropWarning 0 the warning and landing fall on the same second, and this check still
        // sees the dropLandAt just set above.
        if (dropLandAt == sec && dropIsland >= 0) {
            land();
        }

        // kapsułę zbiera się, podchodząc do niej
        if (capsuleAt != null && dropLandAt < 0) {
            // Checked once per second in addition to outside move calls, so a player standing
            // still beside the capsule still collects it.
            for (Player p : host.players()) {
                if (host.playing(p)) {
                    move(p, p.getLocation());
                }
            }
        }
    }

    private Location islandSpot(int k) {
        // DROP_U and DROP_V are mapped through the island's frame; 0.5 centres the spot on the
        // block and 1 puts it one block above the island level.
        BedWarsLayout.Frame d = map.layout.diamond(k);
        return new Location(
            world,
            ox + d.x(DROP_U, DROP_V) + 0.5,
            oy + map.layout.diamondY + 1,
            oz + d.z(DROP_U, DROP_V) + 0.5
        );
    }

    private void land() {
        // An uncollected capsule from the previous drop is removed before the new one lands.
        removeCapsule();
        capsuleAt = islandSpot(dropIsland);
        // Setting dropLandAt back to -1 is what enables collection and sparkles for the new
        // capsule.
        dropIsland = -1;
        dropLandAt = -1;
        Location at = capsuleAt;
        guard(() -> {
            // Both parts start 30 blocks above the spot through their translation and morph down
            // to it over 18 ticks, which gives the fall; the flash 20 ticks later marks the
            // touchdown.
            BlockDisplay body = ShowKit.block(
                world,
                at,
                Material.POLISHED_DEEPSLATE,
                drop(
                    new Vector3f(0.8f, 0.9f, 0.8f),
                    0,
                    30f
                ),
                15
            );
            BlockDisplay band = ShowKit.block(
                world,
                at,
                Material.LIGHT_BLUE_STAINED_GLASS,
                drop(
                    new Vector3f(0.88f, 0.22f, 0.88f),
                    0.4f,
                    30f
                ),
                15
            );
            // kapsuła świeci, żeby było ją widać z daleka
            for (BlockDisplay d : List.of(body, band)) {
                // Glowing with a cyan outline keeps the capsule visible from afar; the parts are
                // tracked in capsule so removeCapsule can delete them.
                d.setGlowing(true);
                d.setGlowColorOverride(Color.fromRGB(0x22D3EE));
                capsule.add(d);
            }
            ShowKit.morph(
                plugin,
                body,
                drop(
                    new Vector3f(0.8f, 0.9f, 0.8f),
                    0,
                    0f
                ),
                18
            );
            ShowKit.morph(
                plugin,
                band,
                drop(
                    new Vector3f(0.88f, 0.22f, 0.88f),
                    0.4f,
                    0f
                ),
                18
            );
            // rozbłysk lądowania
            tasks.add(
                Bukkit.getScheduler()
                    .runTaskLater(
                        plugin,
                        () ->
                            guard(() -> {
                                // This runs from a task kept in tasks, so clear cancels it if the
                                // match is cleared within that second.
                                fx.flash(
                                    at.clone().add(0, 0.4, 0),
                                    Material.LIGHT_BLUE_STAINED_GLASS,
                                    2.2F,
                                    3,
                                    6
                                );
                                fx.ring(
                                    at.clone().add(0, 0.05, 0),
                                    Material.LIGHT_BLUE_STAINED_GLASS,
                                    0.4,
                                    3.5,
                                    8,
                                    0,
                                    0.1f
                                );
                                world.playSound(at, Sound.ENTITY_GENERIC_EXPLODE, 0.5F, 1.6F);
                            }),
                        20L
                    )
            );
        });
    }

    /**
     * Builds a display transformation that centres the block horizontally on the spawn point
     * (offset −size/2 on x and z) and lifts it by lift + up; up 30 is the start pose and 0 the
     * resting one, while lift 0.4 places the band above the body's base.
     */
    private static Transformation drop(
        org.joml.Vector3f size,
        float lift,
        float up
    ) {
        return new Transformation(
            new Vector3f(
                -size.x / 2,
                lift + up,
                -size.z / 2
            ),
            new org.joml.Quaternionf(),
            size,
            new org.joml.Quaternionf()
        );
    }

    private void removeCapsule() {
        for (BlockDisplay d : capsule) {
            // Displays may already be gone, so only valid ones are removed before the list is
            // emptied.
            if (d.isValid()) {
                d.remove();
            }
        }
        capsule.clear();
        capsuleAt = null;
    }

    /** Gracz przy wylądowanej kapsule zbiera ją. */
    void move(Player p, Location to) {
        // No capsule, a capsule not yet landed, or another world means nothing to collect.
        if (
            capsuleAt == null ||
            dropLandAt >= 0 ||
            !world.equals(to.getWorld())
        ) {
            return;
        }
        // Collecting needs a horizontal distance of at most 1.6 blocks and a vertical one of at
        // most 2 from the capsule spot.
        if (
            Math.hypot(
                to.getX() - capsuleAt.getX(),
                to.getZ() - capsuleAt.getZ()
            ) >
            1.6
        ) {
            return;
        }
        if (Math.abs(to.getY() - capsuleAt.getY()) > 2) {
            return;
        }
        // The spot is saved before removeCapsule nulls capsuleAt so the effects below keep a
        // location; removing first also makes any repeated call find no capsule.
        Location at = capsuleAt;
        removeCapsule();
        GameMessages m = GameMessages.of(p);
        // zawartość kapsuły: ładunek, tarcza i perła; co się nie zmieści, spada
        for (ItemStack it : List.of(
            TwistItems.charge(m),
            TwistItems.shield(m),
            new ItemStack(Material.ENDER_PEARL)
        )) {
            // addItem returns what did not fit, and those stacks are dropped at the player's feet.
            p
                .getInventory()
                .addItem(it)
                .values()
                .forEach(rest -> p.getWorld().dropItem(p.getLocation(), rest));
        }
        p.sendActionBar(
            net.kyori.adventure.text.Component.text(
                m.get("mg_bw_drop_got"),
                NamedTextColor.AQUA
            )
        );
        guard(() -> {
            fx.flash(
                at.clone().add(0, 0.4, 0),
                Material.LIGHT_BLUE_STAINED_GLASS,
                1.8F,
                3,
                6
            );
            world.playSound(at, Sound.BLOCK_BEACON_POWER_SELECT, 1.0F, 1.4F);
        });
    }

    // ======================================================================
    // Przedmioty
    // ======================================================================

    /**
     * Użycie ładunku albo tarczy. Zwraca true, gdy przedmiot jest jednym
     * z nich; poza grą nie zużywa go i nic nie robi.
     */
    boolean use(Player p, ItemStack item, EquipmentSlot hand, boolean playing) {
        // Any other item returns false so the caller handles it normally.
        String kind = TwistItems.kindOf(item);
        if (!"charge".equals(kind) && !"shield".equals(kind)) {
            return false;
        }
        // poza grą przedmiot zostaje w ręce, bez efektu
        if (!playing) {
            // true still reports the item as a charge or shield, but nothing is consumed.
            return true;
        }
        // Consumes one unit: a stack shrinks, and a last item is cleared from the hand that used
        // it, with the main hand when no hand is given.
        if (item.getAmount() > 1) {
            item.setAmount(item.getAmount() - 1);
        } else {
            p.getInventory().setItem(hand == null ? EquipmentSlot.HAND : hand, null);
        }
        if ("charge".equals(kind)) {
            TwistItems.dash(plugin, p, fx, tasks);
        } else {
            // Stored as an absolute expiry 30 seconds ahead; using another shield restarts the 30
            // seconds instead of adding to them.
            shields.put(p.getUniqueId(), System.currentTimeMillis() + SHIELD_MS);
            p.sendActionBar(net.kyori.adventure.text.Component.text(
                GameMessages.of(p).get("mg_bw_shield_on"), NamedTextColor.AQUA));
            guard(() -> world.playSound(
                p.getLocation(), Sound.ITEM_ARMOR_EQUIP_DIAMOND, 1.0F, 1.2F));
        }
        return true;
    }

    /**
     * Czy aktywna tarcza pochłania trafienie od atakującego. Tarcza znika
     * po pierwszym pochłoniętym trafieniu.
     */
    boolean absorb(Player victim, java.util.UUID attacker) {
        // Only hits with a known attacker are absorbed; the shield stays for a later hit.
        if (attacker == null) {
            return false; // obrażenia bez atakującego tarcza przepuszcza
        }
        Long until = shields.get(victim.getUniqueId());
        // An expired entry that tick has not purged yet is rejected here.
        if (until == null || until < System.currentTimeMillis()) {
            return false;
        }
        // Removed on the first absorbed hit, so one shield stops exactly one attack.
        shields.remove(victim.getUniqueId());
        victim.sendActionBar(net.kyori.adventure.text.Component.text(
            GameMessages.of(victim).get("mg_bw_shield_hit"), NamedTextColor.AQUA));
        guard(() -> {
            world.playSound(victim.getLocation(), Sound.ITEM_SHIELD_BREAK, 1.0F, 1.0F);
            if (motes()) {
                Motes.burst(fx, victim.getLocation().add(0, 1, 0), 6, 1.2, 0.2,
                    "glint", 0.32F, 22, Motes.CYAN, Color.WHITE);
            } else {
                world.spawnParticle(Particle.ENCHANTED_HIT,
                    victim.getLocation().add(0, 1, 0), 20, 0.5, 0.6, 0.5, 0.2);
            }
        });
        return true;
    }

    // ======================================================================
    // Finał
    // ======================================================================

    private void finale(long sec) {
        // One-minute warning, skipped when the finale starts within the first minute. Example with
        // defaults: announced at 1440.
        if (settings.finaleAt > 60 && sec == settings.finaleAt - 60) {
            announce(
                m -> "",
                m -> m.get("mg_bw_finale_soon"),
                NamedTextColor.YELLOW,
                Sound.BLOCK_NOTE_BLOCK_BELL
            );
        }
        // Triggered only on this exact second; reset clears finaleOn for the next match.
        if (sec == settings.finaleAt) {
            startFinale();
        }
        // Everything below, the critical phase and the end of time included, runs only once the
        // finale has started, so a criticalAt or endAt earlier than finaleAt never fires.
        if (!finaleOn) {
            return;
        }

        for (Player p : host.players()) {
            if (!host.playing(p)) {
                continue;
            }
            // Duration -1 is infinite, amplifier 0, no ambient or particles, icon shown; it is
            // added again each second only when missing, so a removed Haste returns within a
            // second.
            if (!p.hasPotionEffect(PotionEffectType.HASTE)) {
                p.addPotionEffect(
                    new PotionEffect(
                        PotionEffectType.HASTE,
                        -1,
                        0,
                        false,
                        false,
                        true
                    )
                );
            }
            // lowGravity itself skips players who already carry the modifier.
            if (map == BedWarsMap.ODLAMKI) {
                lowGravity(p);
            }
        }

        // Korona: okresowy rozbłysk
        if (
            map == BedWarsMap.KORONA &&
            (sec - settings.finaleAt) % settings.flareEvery == 0L
        ) {
            // Fires at finaleAt and every flareEvery seconds after it; with defaults at 1500,
            // 1530, 1560 and so on.
            flare();
        }

        if (sec == settings.criticalAt) {
            // From here core counts sole holding toward held and can call host.win.
            criticalOn = true;
            announce(
                m -> m.get("mg_bw_critical"),
                m -> m.get("mg_bw_critical_sub", settings.hold),
                NamedTextColor.GOLD,
                Sound.ENTITY_WITHER_SPAWN
            );
        }

        // koniec czasu: wygrywa drużyna z największą liczbą żywych
        if (sec == settings.endAt) {
            // Arrays sized teams + 1 so the index equals the side number and index 0 stays empty,
            // as byAlive expects.
            long[] alive = new long[host.teams() + 1];
            int[] kills = new int[host.teams() + 1];
            for (int s = 1; s <= host.teams(); s++) {
                // Eliminated teams count as 0 alive whatever alive reports, so byAlive skips them.
                alive[s] = host.eliminated(s) ? 0 : host.alive(s);
                kills[s] = host.kills(s);
            }
            int winner = byAlive(alive, kills);
            // If no team has anyone alive, no winner is declared here and the match is left to the
            // host.
            if (winner != 0) {
                host.win(winner);
            }
        }
    }

    private void startFinale() {
        // Set before the rest so the same second's finale call already applies Haste and map
        // effects.
        finaleOn = true;
        host.maxForge();
        // The subtitle key is built from the map id, so each map has its own finale subtitle
        // message.
        announce(
            m -> m.get("mg_bw_finale"),
            m -> m.get("mg_bw_finale_sub_" + map.id),
            NamedTextColor.GOLD,
            Sound.ENTITY_ENDER_DRAGON_GROWL
        );

        // Only Orbita gets light bridges; the other maps' effects run each second from finale.
        if (map == BedWarsMap.ORBITA) {
            buildBridges();
        }
    }

    /** Orbita: świetlne mosty stawiane partiami, jedna partia na tick. */
    private void buildBridges() {
        // Cells arrive sorted outward from the centre.
        List<int[]> cells = lightBridges();
        // Example: 600 cells give per 10, so 60 batches on ticks 1 to 60, about 3 seconds; fewer
        // than 120 cells give per 1 and one cell per tick.
        int per = Math.max(1, cells.size() / 60); // około 60 partii, ~3 s
        int i = 0;
        int tick = 1;
        while (i < cells.size()) {
            // subList is a view of cells; the list is not changed afterwards, so each batch still
            // sees its slice when it runs.
            List<int[]> batch = cells.subList(
                i,
                Math.min(cells.size(), i + per)
            );
            tasks.add(
                Bukkit.getScheduler()
                    .runTaskLater(
                        plugin,
                        () ->
                            guard(() -> {
                                for (int[] c : batch) {
                                    Block b = world.getBlockAt(
                                        ox + c[0],
                                        oy + c[1],
                                        oz + c[2]
                                    );
                                    // Only air is replaced, so existing blocks stay, and
                                    // host.buildable can reject a cell; each placed block is
                                    // reported to the host so it can record it.
                                    if (
                                        b.getType().isAir() &&
                                        host.buildable(c[0], c[1], c[2])
                                    ) {
                                        // Axis cells (flag 1) become sea lanterns and edges light
                                        // blue glass; false skips physics updates.
                                        b.setType(
                                            c[3] == 1
                                                ? Material.SEA_LANTERN
                                                : Material.LIGHT_BLUE_STAINED_GLASS,
                                            false
                                        );
                                        host.placed(b);
                                    }
                                }
                            }),
                        tick
                    )
            );
            i += per;
            tick++;
        }
        // The sound plays once while scheduling, not when the last batch lands.
        guard(() ->
            world.playSound(
                new Location(world, ox, oy, oz),
                Sound.BLOCK_BEACON_ACTIVATE,
                2F,
                0.7F
            )
        );
    }

    /** Korona: na kilka sekund podświetla wszystkich grających. */
    private void flare() {
        for (Player p : host.players()) {
            if (host.playing(p)) {
                // flareGlow seconds converted to ticks; with defaults 6 × 20 = 120 ticks, with
                // particles and icon hidden.
                p.addPotionEffect(
                    new PotionEffect(
                        PotionEffectType.GLOWING,
                        settings.flareGlow * 20,
                        0,
                        false,
                        false,
                        false
                    )
                );
                p.sendActionBar(
                    net.kyori.adventure.text.Component.text(
                        GameMessages.of(p).get("mg_bw_flare"),
                        NamedTextColor.GOLD
                    )
                );
            }
        }
        guard(() -> {
            Location at = new Location(world, ox + 0.5, oy + 1, oz + 0.5);
            // The ring is centred on the arena origin block, one block up.
            fx.ring(at, Material.ORANGE_STAINED_GLASS, 2.0, 90, 14, 0, 0.35f);
            world.playSound(new Location(world, ox, oy, oz), Sound.ITEM_FIRECHARGE_USE, 2F, 0.6F);
        });
    }

    /** Odłamki: obniżona grawitacja w finale. */
    private void lowGravity(Player p) {
        guard(() -> {
            // The modifier is added only when absent, keyed by GRAVITY, so calls every second add
            // nothing more; calm removes it by the same key.
            AttributeInstance g = p.getAttribute(Attribute.GRAVITY);
            if (g != null && g.getModifier(GRAVITY) == null) {
                // ADD_NUMBER adds LOW_GRAVITY (−0.04) to the attribute's value, lowering gravity.
                g.addModifier(
                    new AttributeModifier(
                        GRAVITY,
                        LOW_GRAVITY,
                        AttributeModifier.Operation.ADD_NUMBER,
                        EquipmentSlotGroup.ANY
                    )
                );
            }
        });
    }

    /** Stan dla sidebara. Czasy finału `-1` = finał wyłączony. */
    Hud hud(long sec) {
        // Seconds until the core opens, 0 once open; finale countdowns are -1 only when the finale
        // twist is off and 0 once their moment has passed.
        int in = (int) Math.max(0, settings.coreFrom - sec);
        int finaleIn = !settings.finale
            ? -1
            : (int) Math.max(0, settings.finaleAt - sec);
        int criticalIn = !settings.finale
            ? -1
            : (int) Math.max(0, settings.criticalAt - sec);
        int endIn = !settings.finale
            ? -1
            : (int) Math.max(0, settings.endAt - sec);
        // held is read for the current owner only; with no owner 0 is shown instead of held[0].
        return new Hud(
            settings.core,
            in,
            core.owner,
            core.capturing,
            core.progress,
            settings.capture,
            finaleIn,
            criticalIn,
            endIn,
            core.owner == 0 ? 0 : core.held[core.owner],
            settings.hold
        );
    }

    // ======================================================================
    // Komunikaty
    // ======================================================================

    private static TextColor color(int side) {
        // Converts the team's Bukkit colour to an Adventure text colour through its RGB value.
        return TextColor.color(MatchFx.teamColor(side).asRGB());
    }

    /**
     * Texts are built per player from GameMessages.of, so each receiver gets their own message
     * set; both functions run once per player.
     */
    private void announce(
        Function<GameMessages, String> main,
        Function<GameMessages, String> sub,
        TextColor color,
        Sound sound
    ) {
        for (Player p : host.players()) {
            GameMessages m = GameMessages.of(p);
            String big = main.apply(m);
            // Fade in 200 ms, stay 3 s, fade out 400 ms.
            Title.Times times = Title.Times.times(
                Duration.ofMillis(200),
                Duration.ofSeconds(3),
                Duration.ofMillis(400)
            );
            // An empty main text shows the coloured subtitle alone; otherwise the main line
            // carries the colour and the subtitle stays uncoloured.
            p.showTitle(
                big.isEmpty()
                    ? Title.title(
                        net.kyori.adventure.text.Component.empty(),
                        net.kyori.adventure.text.Component.text(
                            sub.apply(m),
                            color
                        ),
                        times
                    )
                    : Title.title(
                        net.kyori.adventure.text.Component.text(big, color),
                        net.kyori.adventure.text.Component.text(sub.apply(m)),
                        times
                    )
            );
            // The sound is sent to each player at their own position.
            guard(() -> p.playSound(p.getLocation(), sound, 0.6F, 1.0F));
        }
    }

    /**
     * Catches runtime failures and linkage errors from effect and world calls and logs them at
     * fine level, so one failure does not stop a logic second or the ticker.
     */
    private void guard(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().fine("Bed Wars – wyróżniki: " + e);
        }
    }

    /**
     * Shared key for the finale gravity modifier: lowGravity adds with it and calm removes with
     * it.
     */
    private static final NamespacedKey GRAVITY = new NamespacedKey("wdcz", "finale_gravity");

    /**
     * Amount added to gravity on Odłamki during the finale; being negative, it lowers gravity.
     */
    private static final double LOW_GRAVITY = -0.04;
}
