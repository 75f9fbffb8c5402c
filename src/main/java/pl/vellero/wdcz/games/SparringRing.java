/*
 * Runs a sparring ring where a player fights a mannequin bot, chains hits in a timed combo round,
 * or scores charged swings in a rhythm round. Static formulas (hit geometry, armor reduction,
 * rhythm points, ring clamping, movement prediction) are pure and feed the stateful instance.
 * start snapshots settings into round, resets the counters, spawns a fresh mannequin and, for bot
 * rounds, raises the gate. tick then advances the countdown and the bot's physics, while onHit and
 * onSwing feed player actions in. finish or abort return the state to IDLE, lower the gate,
 * restore the player's health and respawn the idle mannequin; finish also sends a result map to
 * onResult and redraws the balcony board from profile records merged with session bests.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Display;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Ring sparringowy: walka z botem, tryb kombo i tryb rytmu, a do tego tablica
 * wyników na balkonie i brama zamykana na czas walki z botem.
 */
final class SparringRing {

    // === formuły czyste (bez stanu) ======================================

    /** Okno kombo — dłuższa przerwa między ciosami zaczyna kombo od 1. */
    static final long COMBO_WINDOW_MS = 1200;
    /** Czas rundy kombo. */
    static final long COMBO_ROUND_MS = 30_000;
    /** Limit rundy z botem — po nim runda kończy się porażką. */
    static final long BOT_ROUND_MS = 180_000;
    /** Liczba zamachów w rundzie rytmu. */
    static final int RHYTHM_HITS = 20;
    /** 3 s odliczania. */
    static final long COUNTDOWN_TICKS = 60;

    /**
     * IDLE means the mannequin waits, drifts to the centre and faces the player; COUNTDOWN shows
     * titles and holds the bot still; ACTIVE runs the mode chosen in round.
     */
    enum State { IDLE, COUNTDOWN, ACTIVE }

    /** Parametry poziomu bota. */
    record Level(double speed, long attackMs, double reach, long reactionMs,
                 double lead, double aimSlack, boolean strafe, double critChance,
                 double shieldChance, boolean wtap, boolean sprintHits,
                 boolean comboBreak, int apples) {}

    /**
     * Any key not listed, including other levels, gets the default row. As an example, "kadet"
     * reacts 320 ms late with lead 0, so it swings at where the player stood a third of a second
     * ago; "warp" sees 70 ms late and fully extrapolates. The apples value is used twice: start
     * gives the player that many golden apples, and the bot may eat the same number.
     */
    static Level level(String key) {
        return switch (key) {
            case "kadet" -> new Level(3.6, 950, 2.8, 320, 0.0, 0.25, false, 0, 0, false, false, false, 0);
            case "warp" -> new Level(5.6, 610, 3.0, 70, 1.0, 0.12, true, 0.5, 0.35, true, true, true, 2);
            case "supernova" -> new Level(5.6, 640, 3.0, 120, 0.85, 0.15, true, 0.4, 0.25, true, true, true, 1);
            // pozostałe poziomy
            default -> new Level(4.6, 720, 2.95, 190, 0.5, 0.2, true, 0.25, 0.15, false, false, false, 0);
        };
    }

    /** Komórki bramy ringu (x, z względem ściany) według {@link TrainingDeck#ringGate}. */
    static List<int[]> gateCells() {
        // Scans x from -2 to 2 and z from -11 to -1 and keeps the cells ringGate accepts;
        // List.copyOf makes the result unmodifiable.
        List<int[]> out = new ArrayList<>();
        for (int x = -2; x <= 2; x++)
            for (int z = -11; z < 0; z++)
                if (TrainingDeck.ringGate(x, z)) out.add(new int[]{x, z});
        return List.copyOf(out);
    }

    /**
     * Computed once at class load. gate places these cells at heights 1..WALL_TOP and shifts z by
     * 27, so they sit between ring z 16 and 26.
     */
    static final List<int[]> GATE = gateCells();
    static final int WALL_TOP = 3;
    static final Material GATE_BLOCK = Material.CYAN_STAINED_GLASS;

    /** Gracz dalej od środka ringu przy zamkniętej bramie wraca do środka. */
    static final double INSIDE = 9.7;

    /** Zdrowie z jednego złotego jabłka. */
    static final double APPLE_HP = 8;

    /**
     * Trafienie: czy cios z (ax,az) wymierzony w (aimX,aimZ) trafi gracza
     * (px,pz). Trzy warunki: w zasięgu, przed botem, w pasie szerokości gracza
     * poszerzonym o {@code slack}.
     */
    static boolean aimHits(double ax, double az, double aimX, double aimZ,
                           double px, double pz, double reach, double slack) {
        // The distance test allows reach plus 0.3, the player's half-width.
        double dx = px - ax, dz = pz - az;
        if (Math.hypot(dx, dz) > reach + 0.3) return false;
        double adx = aimX - ax, adz = aimZ - az;
        double alen = Math.hypot(adx, adz);
        // Without a usable direction the swing cannot be judged sideways, so being in range is
        // enough.
        if (alen < 1.0E-6) return true; // cel w miejscu bota — brak kierunku
        adx /= alen; adz /= alen;
        // along is the player's offset projected on the unit aim direction, and lat is the cross
        // product, i.e. the sideways distance from the aim line. Example: bot at (0,0), aim at
        // (0,5), player at (0.4,2), reach 3, slack 0.12: distance 2.04 ≤ 3.3, along 2 > 0, lat 0.4
        // ≤ 0.42, so it hits.
        double along = dx * adx + dz * adz;
        if (along <= 0) return false; // gracz za plecami kierunku ciosu
        double lat = Math.abs(dx * adz - dz * adx);
        // Pas o szerokości gracza (0,3) + luz poziomu.
        return lat <= 0.3 + slack;
    }

    /** Redukcja obrażeń przez pancerz (punkty pancerza i wytrzymałość). */
    static double armorReduce(double damage, String armor) {
        // Unknown armor strings give 0 points and 0 toughness, so the damage passes through
        // unchanged.
        double points = switch (armor) { case "diamond", "netherite" -> 20; case "iron" -> 15; default -> 0; };
        double toughness = switch (armor) { case "diamond" -> 8; case "netherite" -> 12; default -> 0; };
        // Example: diamond against a sword crit of 10.5 gives 20 - 42/16 = 17.375 effective
        // points, so 10.5 × (1 - 17.375/25) ≈ 3.2 damage; iron against 9 gives max(3, 15 - 36/8) =
        // 10.5, so 9 × 0.58 = 5.22.
        double eff = Math.min(20, Math.max(points / 5, points - 4 * damage / (toughness + 8)));
        return damage * (1 - eff / 25);
    }

    /** Obrażenia broni bota; krytyk = 1,5×. */
    static double weaponDamage(String weapon, boolean crit) {
        // Any string other than "axe" gets the sword base; hitPlayer passes only "axe" or "sword",
        // so mix rounds deal sword damage.
        double base = weapon.equals("axe") ? 9 : 7;
        return crit ? base * 1.5 : base;
    }

    /** Rytm: od 95% → 4 pkt, z krytykiem → 5, od 80% → 2, niżej nic. */
    static int rhythmPoints(float charge, boolean crit) {
        // Twenty swings at most 5 points each make 100, the ceiling shown on the board. Example:
        // charge 0.97 without crit gives 4, 0.85 gives 2, 0.7 gives 0.
        if (charge >= 0.95f) return crit ? 5 : 4;
        if (charge >= 0.8f) return 2;
        return 0;
    }

    /** Kombo trwa, gdy cios nastąpił w oknie kombo. */
    static boolean comboContinues(long lastHitMs, long nowMs) {
        // lastHitMs 0 marks "no hit yet". The window is inclusive: a last hit at 1000 and a new
        // one at 2200 continues the combo, at 2201 it restarts at 1.
        return lastHitMs > 0 && nowMs - lastHitMs <= COMBO_WINDOW_MS;
    }

    /** Bot nie wychodzi za ring: dalej niż 8,3 m od środka wraca na ten promień. */
    static final double RING_RADIUS = 8.3;
    /**
     * Ring centre in the coordinates passed to inst.at; the bot's x and z and the player's local
     * position are compared against it.
     */
    static final double CENTER_X = 0.5, CENTER_Z = 27.5;

    /**
     * Points outside the radius are pulled back along the line from the centre. Example: (10.5,
     * 27.5) is 10 away, so it becomes (8.8, 27.5).
     */
    static double[] clampToRing(double x, double z) {
        double dx = x - CENTER_X, dz = z - CENTER_Z;
        double d = Math.hypot(dx, dz);
        if (d <= RING_RADIUS) return new double[]{x, z};
        return new double[]{CENTER_X + dx / d * RING_RADIUS, CENTER_Z + dz / d * RING_RADIUS};
    }

    /**
     * Read once from a JVM system property; Boolean.getBoolean is true only for the text "true",
     * ignoring case.
     */
    static final boolean DEBUG = Boolean.getBoolean("wdcz.sparringDebug");
    static final double HITBOX = 0.3;

    /**
     * Ekstrapolacja ruchu gracza: {@code seen} przesunięte o prędkość
     * z przedziału (before→seen) razy {@code projectMs}.
     */
    static double[] predict(double[] seen, double[] before, double dt, double projectMs) {
        // Velocity is in units per millisecond over dt. Example: seen (2,0), before (1,0), dt 100
        // gives 0.01 per ms, and projectMs 70 moves the aim to (2.7, 0).
        double vx = (seen[0] - before[0]) / dt, vz = (seen[1] - before[1]) / dt;
        return new double[]{seen[0] + vx * projectMs, seen[1] + vz * projectMs};
    }

    /** Następny poziom, null gdy {@code level} był ostatni. */
    static String nextLevel(String level) {
        // An unknown level gives index -1 and so null, just like the last level.
        int i = SparringSettings.LEVELS.indexOf(level);
        return i >= 0 && i + 1 < SparringSettings.LEVELS.size() ? SparringSettings.LEVELS.get(i + 1) : null;
    }

    static String clock(long ms) {
        // Negative times show as 0:00; 125000 ms becomes "2:05".
        long s = Math.max(0, ms) / 1000;
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /**
     * Supplies world access, coordinate conversion and block lookup for the "ring" module.
     */
    private final TrainingMode.Instance inst;
    /**
     * Creates a mannequin at a location wearing the given armor key; despawn is its counterpart,
     * used by removeEntity.
     */
    private final BiFunction<Location, String, Mannequin> spawn;
    private final Consumer<Mannequin> despawn;
    /**
     * Receives the result map built in finish, once per completed round.
     */
    private final Consumer<Map<String, Object>> onResult;

    /** Czym zagramy NASTĘPNĄ rundę — plan gracza, nie to co akurat trwa. */
    SparringSettings settings = new SparringSettings();
    /**
     * Read by tick, onHit and onSwing to decide what a player action means.
     */
    State state = State.IDLE;
    /** Ring schowany — bot nie jest wystawiany. */
    private boolean hidden;
    /** Ustawienia TEJ rundy z migawki przy starcie. */
    private SparringSettings round = settings;

    /**
     * The single mannequin this ring controls; owns compares against it, and it is replaced on
     * every spawnIdle and start.
     */
    private Mannequin entity;
    /**
     * hearts floats above the bot only in bot rounds; board is the balcony scoreboard created in
     * setup.
     */
    private TextDisplay hearts, board;

    /**
     * Runs once per round, when the countdown reaches zero; replaceable by the owner, a no-op by
     * default.
     */
    Runnable onGo = () -> {};

    // -- runda --
    private int hitsDealt, hitsTaken, crits, combo, bestCombo, fullHits, score, swings;
    /**
     * countdown is counted in tick calls; startMs is set at GO; lastHitMs is the player's last
     * counted hit on the mannequin; nextHop is the earliest next chase jump.
     */
    private long countdown, startMs, lastHitMs, nextHop;
    /**
     * Bot position, with y the height above the floor (place puts it at 1 + y), and per-tick
     * velocity, which knockback adds to and integrate decays.
     */
    private double x, z, y, vx, vz, vy;
    private float yaw;
    /**
     * Health is tracked here, not on the entities; the player's real health only mirrors playerHp
     * through setHealth.
     */
    private double botHp, botMax, playerHp, playerMax;
    /**
     * Strafing side, +1 or -1, along the perpendicular to the bot–aim line.
     */
    private int strafeDir = 1;
    /**
     * Millisecond deadlines compared with now; 0 means not set.
     */
    private long strafeSwitchAt, breakUntil, breakReadyAt, wtapUntil, lastAttackMs,
            nextBlockDecision, blockUntil, shieldDisabledUntil, axeUntil;
    /**
     * Set when the bot jumps for a crit, so a later swing during the fall is marked critical.
     */
    private boolean jumping;
    /** Historia pozycji gracza (x, z, ms) — z niej bot „widzi” gracza z opóźnieniem. */
    private final ArrayDeque<double[]> trail = new ArrayDeque<>();
    /** Bot goni gracza — cios w biegu odrzuca mocniej. */
    private boolean chasing;
    /**
     * eatUntil 0 means not eating; eatFrom ends the 500 ms lead-in; eatRetryAt delays a new
     * attempt after an interrupted meal; eatSoundAt limits chewing sounds to one per 200 ms.
     */
    private long eatFrom, eatUntil, eatRetryAt, eatSoundAt;
    private int applesUsed;

    // -- rekordy (z profilu + z przebiegów tej sesji, żeby nowy rekord był widać od razu) --
    private Map<String, Object> records;
    /**
     * Chooses the board title and hides the extra line drawn when it is false.
     */
    private boolean plus;
    /**
     * Session bests and win counts per level, merged with profile records by bestBot and botWins.
     */
    private final Map<String, Long> sessionBotBest = new HashMap<>();
    private final Map<String, Integer> sessionBotWins = new HashMap<>();
    private int sessionCombo, sessionRhythm;

    /**
     * Only stores the callbacks; nothing is spawned until setup.
     */
    SparringRing(TrainingMode.Instance inst,
                 BiFunction<Location, String, Mannequin> spawn,
                 Consumer<Mannequin> despawn,
                 Consumer<Map<String, Object>> onResult) {
        this.inst = inst;
        this.spawn = spawn;
        this.despawn = despawn;
        this.onResult = onResult;
    }

    /**
     * Null-safe, so a stray mannequin is never claimed once the ring has removed its own.
     */
    boolean owns(Mannequin m) { return entity != null && entity.equals(m); }

    boolean active() { return state != State.IDLE; }
    /**
     * Reads the round snapshot, so changing settings during a fight does not change the answer.
     */
    boolean botRound() { return state != State.IDLE && round.mode.equals("bot"); }

    /**
     * Looks up the text for a message key for this player and fills in the arguments.
     */
    private static String m(org.bukkit.entity.Player p, String key, Object... args) {
        return GameMessages.of(p).get(key, args);
    }

    /**
     * at and local convert between the ring frame used by every position field here and the world;
     * local returns x, y, z in that order.
     */
    private Location at(double x, double y, double z, float yaw) { return inst.at("ring", x, y, z, yaw); }
    private double[] local(Location l) { return inst.local("ring", l); }

    // =========================================================================
    // Świat modułu
    // =========================================================================

    void setup(org.bukkit.entity.Player p) {
        // Opens the gate without sound and puts the idle mannequin in place before the board is
        // spawned.
        gate(false, false);
        spawnIdle();
        // Tablica wyników na balkonie.
        board = inst.world.spawn(at(0.5, 4.4, 36.2, 0), TextDisplay.class, d -> {
            // Not persistent, so the display is not saved with the world and only this instance
            // keeps a reference to it.
            d.setPersistent(false);
            d.setBillboard(Display.Billboard.VERTICAL);
            d.setShadowed(false);
            d.setDefaultBackground(false);
            d.setBackgroundColor(Color.fromARGB(210, 4, 8, 18));
            d.setBrightness(new Display.Brightness(15, 15));
            d.setLineWidth(260);
            d.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                    new Vector3f(1.25f), new Quaternionf()));
        });
        renderBoard(p);
    }

    /**
     * Tears down everything setup created; the gate is opened silently.
     */
    void clear() {
        gate(false, false);
        removeEntity();
        if (board != null) board.remove();
        board = null;
    }

    /** Mannequin czekający między rundami, w pancerzu z {@link #settings}. */
    private void spawnIdle() {
        // Setting placedX to NaN makes the next place call teleport, because NaN equals nothing.
        // The idle spot is two blocks past the centre, facing yaw 180.
        removeEntity();
        placedX = Double.NaN;
        x = CENTER_X; z = 29.5; vx = vy = vz = y = 0; yaw = 180;
        entity = spawn.apply(at(x, 1, z, yaw), settings.armor);
    }

    /**
     * Also drops the hearts display, so it cannot outlive its bot.
     */
    private void removeEntity() {
        if (entity != null) despawn.accept(entity);
        entity = null;
        if (hearts != null) hearts.remove();
        hearts = null;
    }

    /**
     * Hidden rings keep no mannequin, and tick returns early without one.
     */
    void hide() { hidden = true; removeEntity(); }

    void show() { hidden = false; if (state == State.IDLE && entity == null) spawnIdle(); }

    /** Odtwórz Mannequina z aktualnym planem (gracz zmienił ustawienia). */
    void settingsChanged(org.bukkit.entity.Player p, boolean here) {
        // Ignored during a round and while hidden, so the fighting mannequin keeps its round
        // armor; here also re-equips the player.
        if (state != State.IDLE || hidden) return;
        spawnIdle();
        if (here) equip(p);
    }

    /**
     * Stores profile records and the plus flag; the board redraws only when a player is given.
     */
    void records(boolean plus, Map<String, Object> records, org.bukkit.entity.Player p) {
        this.plus = plus;
        this.records = records;
        if (p != null) renderBoard(p);
    }

    /** Topór + tarcza do ręki gracza i pancerz z planu. */
    void equip(org.bukkit.entity.Player p) {
        // The player always gets an axe and a shield, whatever bot weapon is planned; armor comes
        // from the plan, not from the running round.
        PlayerInventory inv = p.getInventory();
        TrainingItems.ensure(inv, Kits.unbreakable(Material.DIAMOND_AXE), 1);
        TrainingItems.ensureOffhand(inv, Kits.unbreakable(Material.SHIELD));
        armor(p.getEquipment(), settings.armor);
    }

    /**
     * Static so it can dress any equipment holder.
     */
    static void armor(EntityEquipment eq, String armor) {
        Material[] set = switch (armor) {
            case "iron" -> new Material[]{Material.IRON_HELMET, Material.IRON_CHESTPLATE,
                    Material.IRON_LEGGINGS, Material.IRON_BOOTS};
            case "diamond" -> new Material[]{Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE,
                    Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS};
            case "netherite" -> new Material[]{Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE,
                    Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS};
            // Any other key, such as none, empties all four armor slots.
            default -> new Material[]{null, null, null, null};
        };
        // Pancerz niezniszczalny jak topór.
        eq.setHelmet(set[0] == null ? null : Kits.unbreakable(set[0]));
        eq.setChestplate(set[1] == null ? null : Kits.unbreakable(set[1]));
        eq.setLeggings(set[2] == null ? null : Kits.unbreakable(set[2]));
        eq.setBoots(set[3] == null ? null : Kits.unbreakable(set[3]));
    }

    // =========================================================================
    // Start / odliczanie / koniec rundy
    // =========================================================================

    void start(org.bukkit.entity.Player p) {
        // Refuses while a round runs, while the ring is hidden, or when settings.friend() is true.
        // The copy freezes this round's settings so later edits affect only the next round.
        if (state != State.IDLE || hidden || settings.friend()) return;
        round = settings.copy();
        removeEntity();
        swings = hitsDealt = hitsTaken = crits = combo = bestCombo = fullHits = score = 0;
        lastHitMs = nextHop = lastAttackMs = wtapUntil = blockUntil = nextBlockDecision =
                shieldDisabledUntil = axeUntil = 0;
        jumping = chasing = false;
        trail.clear();
        eatFrom = eatUntil = eatRetryAt = eatSoundAt = breakUntil = breakReadyAt = 0;
        applesUsed = 0;
        x = CENTER_X;
        // In bot rounds the bot starts four blocks past the centre and the player is teleported to
        // z 22.5, nine blocks apart; other modes put the target at the centre.
        z = round.mode.equals("bot") ? 31.5 : CENTER_Z;
        vx = vy = vz = y = 0;
        yaw = 180;
        placedX = Double.NaN; // nowy byt
        // A new entity is spawned with the round's armor, so the teleport guard must be reset
        // first.
        entity = spawn.apply(at(x, 1, z, yaw), round.armor);

        if (round.mode.equals("bot")) {
            EntityEquipment eq = entity.getEquipment();
            eq.setItemInMainHand(new ItemStack(round.weapon.equals("axe")
                    ? Material.DIAMOND_AXE : Material.DIAMOND_SWORD));
            // Tarcza tylko dla poziomów, które blokują.
            if (level(round.level).shieldChance() > 0) eq.setItemInOffHand(new ItemStack(Material.SHIELD));
            // Hearts are counted in halves: 10 hearts give 20 HP for both bot and player.
            botMax = botHp = round.hearts * 2.0;
            hearts = inst.world.spawn(at(x, 3.25, z, 0), TextDisplay.class, d -> {
                d.setPersistent(false);
                d.setBillboard(Display.Billboard.CENTER);
                d.setShadowed(true);
                d.setDefaultBackground(false);
                d.setBackgroundColor(Color.fromARGB(120, 0, 0, 0));
                d.setBrightness(new Display.Brightness(15, 15));
                // A one-tick teleport interpolation lets the label glide after the bot instead of
                // jumping.
                d.setTeleportDuration(1);
            });
            renderHearts(p);
        }

        // Gracz: serca z planu (bot) albo zwykłe 20.
        playerMax = playerHp = round.mode.equals("bot") ? round.hearts * 2.0 : 20;
        var attr = p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        if (attr != null) attr.setBaseValue(playerMax);
        p.setHealth(playerMax);
        p.teleport(at(0.5, 1, 22.5, 0));
        p.setFallDistance(0);

        if (round.mode.equals("bot")) {
            int apples = level(round.level).apples();
            // Hotbar slot 2 receives as many apples as the bot may eat; restore removes them all.
            if (apples > 0) p.getInventory().setItem(2, new ItemStack(Material.GOLDEN_APPLE, apples));
            gate(true, true); // ściana w górę
        }

        state = State.COUNTDOWN;
        // 60 calls of tick, three seconds at 20 ticks per second.
        countdown = COUNTDOWN_TICKS;
    }

    /**
     * Brama: przy zamykaniu gracze stojący w jej polu odsyłani są na zewnątrz,
     * potem bloki pojawiają się albo znikają, z dźwiękiem przy zmianie stanu.
     */
    private void gate(boolean shut, boolean fx) {
        // Before the blocks appear, players standing in a gate cell are moved out so they are not
        // caught inside the glass. The test treats the player as 0.6 wide and only counts heights
        // 0 to 4.
        if (shut) {
            for (org.bukkit.entity.Player pl : inst.world.getPlayers()) {
                Location l = pl.getLocation();
                double[] q = local(l);
                // Shifting z by 27 puts the player in the same frame as the GATE cells.
                double x = q[0], y = q[1], z = q[2] - 27;
                if (y < 0 || y > 4 || !GATE.stream().anyMatch(c -> x + 0.3 > c[0] && x - 0.3 < c[0] + 1
                        && z + 0.3 > c[1] && z - 0.3 < c[1] + 1)) continue;
                // na zewnątrz bramy, z zachowanym kierunkiem patrzenia
                Location r = at(x, 1, 15.5, 0);
                r.setYaw(l.getYaw());
                pl.teleport(r);
            }
        }
        // Blocks are set without physics updates; opening writes air to the same cells.
        for (int[] c : GATE) for (int y = 1; y <= WALL_TOP; y++)
            inst.block("ring", c[0], y, 27 + c[1]).setType(shut ? GATE_BLOCK : Material.AIR, false);
        // The sound only plays when the gate actually changes state and effects are requested, so
        // setup and clear stay silent.
        if (fx && gateShut != shut)
            inst.world.playSound(at(0.5, 2, 18, 0),
                    shut ? Sound.BLOCK_BEACON_ACTIVATE : Sound.BLOCK_BEACON_DEACTIVATE, 0.8f, 1.3f);
        gateShut = shut;
    }

    private boolean gateShut;

    /** Złote jabłko gracza w walce z botem: +8 HP. */
    void eatApple(org.bukkit.entity.Player p, EquipmentSlot hand) {
        // Only the live bot round handles apples; other modes leave the eat event alone.
        if (state != State.ACTIVE || !round.mode.equals("bot")) return;
        ItemStack it = p.getInventory().getItem(hand);
        if (it.getType() != Material.GOLDEN_APPLE) return;
        // Takes one apple from the used hand and clears the slot when it was the last.
        p.getInventory().setItem(hand, it.getAmount() > 1 ? it.asQuantity(it.getAmount() - 1) : null);
        // Healing is capped at playerMax: with 15 of 20 HP the player goes to 20, not 23.
        playerHp = Math.min(playerMax, playerHp + APPLE_HP);
        // The floor of 0.5 keeps the game from killing the player; defeat is decided only by
        // playerHp in hitPlayer.
        p.setHealth(Math.max(0.5, Math.min(playerMax, playerHp)));
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.8f, 1);
    }

    /** Przerwij rundę bez wyniku. */
    void abort(org.bukkit.entity.Player p, boolean sound) {
        // No result is sent, so onResult and the records do not see aborted rounds.
        if (state == State.IDLE) return;
        state = State.IDLE;
        gate(false, true);
        restore(p);
        if (p != null && sound) p.sendActionBar(Component.text(m(p, "sp_abort"), NamedTextColor.GRAY));
        spawnIdle();
    }

    /** Sprzątnij po rundzie: jabłka i zdrowie gracza wracają do normy. */
    private void restore(org.bukkit.entity.Player p) {
        // Accepts null so abort can run after the player has left; it removes every golden apple,
        // not only the ones handed out.
        if (p == null) return;
        p.getInventory().remove(Material.GOLDEN_APPLE);
        var attr = p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        if (attr != null) attr.setBaseValue(20);
        p.setHealth(20);
    }

    // =========================================================================
    // Tick
    // =========================================================================

    void tick(org.bukkit.entity.Player p, long now) {
        // Nothing moves while the ring is hidden or its mannequin has vanished.
        if (entity == null || !entity.isValid()) return;

        // Przy zamkniętej bramie gracz nie opuści ringu.
        if (gateShut) {
            double[] q = local(p.getLocation());
            // Compared with INSIDE (9.7), so anyone leaving the closed ring is sent back to the
            // player's start spot.
            if (Math.hypot(q[0] - CENTER_X, q[2] - CENTER_Z) > INSIDE) {
                p.teleport(at(0.5, 1, 22.5, 0));
                p.setFallDistance(0);
            }
        }

        if (state == State.COUNTDOWN) {
            // The title appears at countdown 60, 40 and 20, showing 3, 2 and 1; the check runs
            // before the decrement.
            if (countdown % 20 == 0 && countdown > 0) {
                int n = (int) (countdown / 20);
                p.showTitle(Title.title(Component.text(String.valueOf(n), NamedTextColor.AQUA),
                        Component.text(round.mode.equals("bot")
                                ? m(p, "sp_count_bot", m(p, "sp_level_" + round.level))
                                : m(p, "sp_count_" + round.mode), NamedTextColor.GRAY),
                        Title.Times.times(Duration.ZERO, Duration.ofMillis(900), Duration.ofMillis(100))));
            }
            // The call that sees countdown 1 decrements to 0 and switches to ACTIVE with startMs
            // set, so the round timer starts here, not in start.
            if (--countdown <= 0) {
                state = State.ACTIVE;
                startMs = now;
                p.showTitle(Title.title(Component.text(
                        m(p, round.mode.equals("bot") ? "sp_go" : "sp_go_other"), NamedTextColor.GOLD),
                        Component.empty(), Title.Times.times(Duration.ZERO, Duration.ofMillis(700), Duration.ofMillis(300))));
                p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 0.6f, 1.4f);
                onGo.run();
            }
            // During the countdown the bot only turns to face the player and stays in place.
            face(p);
            place();
            return;
        }
        if (state == State.IDLE) {
            // Between rounds the mannequin still slides from knockback and drifts back to the
            // centre.
            drift(now);
            face(p);
            place();
            return;
        }

        long elapsed = now - startMs;
        switch (round.mode) {
            case "bot" -> {
                botStep(p, now);
                if (elapsed >= BOT_ROUND_MS) { finish(p, now, false); break; }
                // Updates roughly once per second: only calls that land in the first 50 ms of each
                // second redraw the bar.
                if (now % 1000 < 50) p.sendActionBar(Component.text(
                        m(p, "sp_bar_bot", clock(elapsed), combo, crits), NamedTextColor.YELLOW));
            }
            case "combo" -> {
                drift(now);
                face(p);
                // Combo rounds end only by time; won is passed as false because finish ignores it
                // for this mode.
                if (elapsed >= COMBO_ROUND_MS) { finish(p, now, false); break; }
            }
            // Rhythm has no time limit; onSwing ends it after RHYTHM_HITS swings.
            default -> face(p);
        }
        place();
    }

    // -- fizyka bota ---------

    private void drift(long now) {
        integrate();
        // Po 1,5 s bez ciosu bot powoli wraca na środek ringu.
        if (now - lastHitMs > 1500 && Math.hypot(x - CENTER_X, z - CENTER_Z) > 0.3) {
            x += (CENTER_X - x) * 0.04;
            z += (CENTER_Z - z) * 0.04;
        }
    }

    private void integrate() {
        // Friction after the move means a knockback of 0.4 on the ground covers 0.4 + 0.22 + 0.12
        // … blocks, decaying by 0.55 each call.
        x += vx; z += vz;
        // W powietrzu tarcie mniejsze niż na ziemi — odrzut niesie dalej.
        double air = y > 0 ? 0.91 : 0.55;
        vx *= air; vz *= air;
        // Example jump: vy 0.42 raises y to 0.42, then vy becomes (0.42 - 0.08) × 0.98 = 0.333;
        // landing snaps y and vy to 0.
        if (y > 0 || vy > 0) { // grawitacja tylko w skoku
            y += vy; vy = (vy - 0.08) * 0.98;
            if (y <= 0) { y = 0; vy = 0; }
        }
        // Clamping last keeps both steering and knockback inside the ring.
        double[] c = clampToRing(x, z);
        x = c[0]; z = c[1];
    }

    private void face(org.bukkit.entity.Player p) {
        double[] q = local(p.getLocation());
        yaw = yawToward(x, z, q[0], q[2], yaw);
    }

    /** Azymut, w którym bot patrzy na {@code (tx,tz)}; bardzo blisko celu zostaje {@code keep}. */
    static float yawToward(double x, double z, double tx, double tz, float keep) {
        // Within half a block the angle would swing wildly, so the previous yaw is kept.
        // atan2(-dx, dz) gives the game's yaw: a target straight along +z gives 0, one along +x
        // gives -90.
        double dx = tx - x, dz = tz - z;
        if (dx * dx + dz * dz < 0.25) return keep;
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Ostatnio ustawiona pozycja bota — teleport tylko przy zmianie. */
    private double placedX = Double.NaN, placedY, placedZ;

    private float placedYaw;

    private void place() {
        // Skips the teleport when nothing moved and the yaw differs by under half a degree; a NaN
        // placedX forces the first call through.
        if (x == placedX && y == placedY && z == placedZ && Math.abs(yaw - placedYaw) < 0.5f) return;
        placedX = x; placedY = y; placedZ = z; placedYaw = yaw;
        Location l = at(x, 1 + y, z, yaw);
        entity.teleport(l);
        entity.setRotation(l.getYaw(), 0);
        entity.setBodyYaw(l.getYaw());
        // The label stays 2.25 above the bot's feet, the same height as its spawn at 3.25 on the
        // floor.
        if (hearts != null) hearts.teleport(l.clone().add(0, 2.25, 0));
    }

    private void weaponInHand() {
        // A "mix" round holds the sword except during the axe window after breaking a shield.
        entity.getEquipment().setItemInMainHand(new ItemStack(round.weapon.equals("axe")
                ? Material.DIAMOND_AXE : Material.DIAMOND_SWORD));
    }

    /** Pozycja gracza sprzed {@code ago} ms — interpolacja po historii. */
    private double[] seenAt(long now, long ago) {
        // The trail is ordered oldest first. The first sample at or after the target time is
        // blended linearly with the one before it; a target older than the history returns the
        // oldest sample, and one newer than all returns the newest. Example: samples (0,0,1000)
        // and (1,0,1050), now 1050, ago 20 → time 1030 → x 0.6.
        double at = now - ago;
        double[] prev = null;
        for (double[] t : trail) {
            // Math.max(1, …) avoids dividing by zero when two samples share a timestamp.
            if (t[2] >= at) return prev == null ? t
                    : new double[]{
                            prev[0] + (t[0] - prev[0]) * (at - prev[2]) / Math.max(1, t[2] - prev[2]),
                            prev[1] + (t[1] - prev[1]) * (at - prev[2]) / Math.max(1, t[2] - prev[2]),
                            at};
            prev = t;
        }
        // Only reached when no sample is new enough; botStep adds a sample before asking, so the
        // trail is not empty there.
        return prev != null ? prev : trail.peekFirst();
    }

    // -- AI bota (widzi gracza z opóźnionej historii) --

    private void botStep(org.bukkit.entity.Player p, long now) {
        // The level is looked up on every call, so all tuning comes from the round's level key.
        Level lv = level(round.level);
        double[] q = local(p.getLocation());
        double px = q[0], pz = q[2];
        // Forty samples bound how far back the bot can look; a longer delay falls back to the
        // oldest sample.
        trail.addLast(new double[]{px, pz, now});
        while (trail.size() > 40) trail.removeFirst();

        // Cel: pozycja widziana z opóźnieniem reakcji, przesunięta o przewidywany ruch.
        double[] seen = seenAt(now, lv.reactionMs());
        // Two views 100 ms apart give the player's velocity, projected forward by reactionMs ×
        // lead. For warp (70 ms, lead 1.0) the projection covers the delay for straight-line
        // motion; for kadet (lead 0) the bot aims at a 320 ms old position.
        double[] prev = seenAt(now, lv.reactionMs() + 100);
        double[] aim = predict(seen, prev, 100.0, lv.reactionMs() * lv.lead());
        double ax = aim[0], az = aim[1];

        double dx = ax - x, dz = az - z;
        // The floor of 0.01 keeps the unit vector finite when the aim point sits on the bot.
        double dist = Math.max(0.01, Math.hypot(dx, dz));
        double ux = dx / dist, uz = dz / dist; // kierunek na punkt celu
        // Example: speed 5.6 moves 0.28 blocks per call before modifiers.
        double sp = lv.speed() / 20.0; // bloki/tick

        boolean blocking = now < blockUntil;
        boolean eating = eatUntil > 0;
        double mx = 0, mz = 0;
        chasing = false;

        // Movement follows a fixed priority: eating, then combo break, then W-tap, then chase,
        // then backing off when closer than 2.3; otherwise the bot holds its distance.
        if (eating) {
            // Przy jedzeniu cofa się: szybciej przed pierwszym kęsem, potem wolniej.
            double k = now < eatFrom ? 0.8 : 0.25;
            mx = -ux * sp * k; mz = -uz * sp * k;
        } else if (now < breakUntil) {
            // combo break: cofnięcie + strafe.
            mx = -uz * sp * strafeDir - ux * sp * 0.3;
            mz = ux * sp * strafeDir - uz * sp * 0.3;
        } else if (now < wtapUntil) {
            // W-tap: cofnięcie po ciosie.
            mx = -ux * sp * 0.8; mz = -uz * sp * 0.8;
        } else if (dist > lv.reach() - 0.1) {
            mx = ux * sp; mz = uz * sp; // pogoń
            chasing = true;
            // Skoki w pogoni, najwyżej co 0,9 s.
            if (lv.sprintHits() && dist > 4.5 && y == 0 && now >= nextHop) {
                vy = 0.42;
                nextHop = now + 900;
            }
            // W powietrzu nieco szybciej.
            if (y > 0 && lv.sprintHits()) { mx *= 1.1; mz *= 1.1; }
        } else if (dist < 2.3) {
            mx = -ux * sp * 0.6; mz = -uz * sp * 0.6;
        }

        // Z tarczą w górze porusza się wolniej.
        if (blocking) { mx *= 0.3; mz *= 0.3; }

        // Strafe w bok od osi bot–gracz; przy comboBreak w stronę przeciwną
        // do bocznego ruchu gracza.
        if (lv.strafe() && dist < 4.5 && !eating && now >= breakUntil) {
            // side is the player's sideways movement over the last 250 ms along the same
            // perpendicular; the bot takes the opposite side, leaving it unchanged between ±0.15.
            if (lv.comboBreak() && trail.size() > 5) {
                double[] prev5 = seenAt(now, 250);
                double side = (px - prev5[0]) * -uz + (pz - prev5[1]) * ux;
                if (side > 0.15) strafeDir = -1;
                else if (side < -0.15) strafeDir = 1;
            }
            // Switch times: comboBreak levels wait 400–1199 ms and keep the observed side, others
            // wait 600–1499 ms and pick a random side.
            if (now >= strafeSwitchAt) {
                // Bez comboBreak strona losowana przy każdej zmianie.
                if (!lv.comboBreak()) strafeDir = ThreadLocalRandom.current().nextBoolean() ? 1 : -1;
                strafeSwitchAt = now + (lv.comboBreak() ? 400 : 600)
                        + ThreadLocalRandom.current().nextLong(lv.comboBreak() ? 800 : 900);
            }
            mx += -uz * sp * 0.55 * strafeDir;
            mz += ux * sp * 0.55 * strafeDir;
        }

        // Steering moves the bot directly; integrate then adds any knockback velocity and clamps
        // to the ring.
        x += mx; z += mz;
        integrate();
        // Facing the predicted point, not the true position, makes a wrong guess visible in where
        // the bot looks.
        yaw = yawToward(x, z, ax, az, yaw); // patrzy na punkt celu

        // While eating the bot neither blocks nor attacks.
        if (eating) {
            eat(p, now, lv);
            return;
        }

        // Przy niskim zdrowiu bot zjada jabłko, jeśli jeszcze ma.
        if (applesUsed < lv.apples() && botHp < botMax * 0.35 && now >= eatRetryAt) {
            eatFrom = now + 500; // chwila na wyjęcie jabłka
            eatUntil = eatFrom + 1600;
            return;
        }
        if (blocking) return;

        // Koniec bloku tarczą.
        if (blockUntil > 0) { blockUntil = 0; entity.clearActiveItem(); }
        // A decision is made at most every 500 ms, within 4 blocks, and not while the shield is
        // disabled by an axe hit.
        if (lv.shieldChance() > 0 && now >= nextBlockDecision && now >= shieldDisabledUntil && dist < 4.0) {
            nextBlockDecision = now + 500;
            // Blok tylko na naładowany cios gracza.
            float needCharge = lv.comboBreak() ? 0.9f : 0.8f;
            if (p.getAttackCooldown() > needCharge
                    && ThreadLocalRandom.current().nextDouble() < lv.shieldChance()) {
                // nextLong(300) gives 0–299, so a block lasts 500–799 ms.
                blockUntil = now + 500 + ThreadLocalRandom.current().nextLong(300); // 0,5–0,8 s
                entity.startUsingItem(EquipmentSlot.OFF_HAND);
                return;
            }
        }

        // Tryb mix: po rozbiciu tarczy gracza bot przez chwilę trzyma topór.
        if (now < axeUntil && round.weapon.equals("mix")) return;
        if (axeUntil > 0 && now >= axeUntil) { axeUntil = 0; weaponInHand(); }

        // Atak tylko w zasięgu i po odnowieniu.
        double real = Math.hypot(px - x, pz - z);
        if (real > lv.reach() + 0.3 || now - lastAttackMs < lv.attackMs()) return;
        // A crit roll spends this attack chance on a jump; the swing comes on a later call once vy
        // is no longer positive. If the bot lands first, crit is false.
        if (!jumping && y == 0 && ThreadLocalRandom.current().nextDouble() < lv.critChance()) {
            jumping = true; // skok, krytyk w opadaniu
            vy = 0.42;
            return;
        }
        if (jumping && vy > 0) return; // czeka na opadanie
        boolean crit = jumping && y > 0;
        jumping = false;
        lastAttackMs = now;
        // The swing animation plays on misses too.
        entity.swingMainHand();

        if (DEBUG) {
            // Debug only: logs the player's true sideways distance from the aim line against the
            // allowed band.
            double perp = Math.abs((px - x) * (az - z) / Math.max(1e-6, Math.hypot(ax - x, az - z))
                    - (pz - z) * (ax - x) / Math.max(1e-6, Math.hypot(ax - x, az - z)));
            Bukkit.getLogger().info(String.format(java.util.Locale.ROOT,
                    "sparing %s: odl. %.2f, w bok %.2f (luz %.2f), widziany %.2f bl. temu → %s",
                    round.level, real, perp, 0.3 + lv.aimSlack(),
                    Math.hypot(px - ax, pz - az),
                    aimHits(x, z, ax, az, px, pz, lv.reach(), lv.aimSlack()) ? "trafienie" : "pudło"));
        }
        // Pudło: tylko dźwięk.
        if (!aimHits(x, z, ax, az, px, pz, lv.reach(), lv.aimSlack())) {
            p.playSound(entity.getLocation(), Sound.ENTITY_PLAYER_ATTACK_WEAK, 0.8f, 1);
            return;
        }
        // Knockback points from the bot to the player's true position.
        double kx = (px - x) / Math.max(0.01, real), kz = (pz - z) / Math.max(0.01, real);
        hitPlayer(p, kx, kz, crit, chasing && lv.sprintHits(), now);
        // After a landed hit (not a blocked one) W-tap levels back off for 250 ms.
        if (lv.wtap()) wtapUntil = now + 250;
    }

    /**
     * The first 500 ms are a lead-in with nothing shown; a hit during it does not cancel the meal
     * (onHit checks now >= eatFrom).
     */
    private void eat(org.bukkit.entity.Player p, long now, Level lv) {
        if (now < eatFrom) return;
        if (entity.getEquipment().getItemInMainHand().getType() != Material.GOLDEN_APPLE)
            entity.getEquipment().setItemInMainHand(new ItemStack(Material.GOLDEN_APPLE));
        if (now >= eatSoundAt) {
            eatSoundAt = now + 200;
            p.playSound(entity.getLocation(), Sound.ENTITY_GENERIC_EAT, 0.7f, 1);
        }
        if (now < eatUntil) return;
        // Clearing eatUntil ends the eating branch in botStep. Example: 5 HP of 20 becomes 13.
        eatUntil = 0;
        applesUsed++;
        botHp = Math.min(botMax, botHp + APPLE_HP);
        weaponInHand();
        p.playSound(entity.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.8f, 1);
        renderHearts(p);
    }

    /** Bot uderzył gracza: blok tarczą, rozbicie tarczy toporem albo obrażenia i odrzut. */
    private void hitPlayer(org.bukkit.entity.Player p, double ux, double uz,
                           boolean crit, boolean sprint, long now) {
        // "mix" is treated as sword for damage but as axe for shield breaking.
        boolean topor = round.weapon.equals("axe");
        // A raised shield blocks only when the player faces the bot.
        if (p.isBlocking() && facing(p)) {
            if (topor || round.weapon.equals("mix")) {
                // Topór rozbija tarczę; w trybie mix bot na 700 ms bierze topór.
                if (round.weapon.equals("mix")) {
                    entity.getEquipment().setItemInMainHand(new ItemStack(Material.DIAMOND_AXE));
                    axeUntil = now + 700;
                }
                // Shield cooldown is set in ticks: 100 ticks, five seconds.
                p.setCooldown(Material.SHIELD, 100);
                p.clearActiveItem();
                p.playSound(p.getLocation(), Sound.ITEM_SHIELD_BREAK, 1, 1);
                p.sendActionBar(Component.text(m(p, "sp_shield_broken"), NamedTextColor.RED));
            } else {
                p.playSound(p.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1, 1);
            }
            return;
        }
        // The player's armor is taken from the round snapshot. Example: an axe crit of 13.5
        // against iron gives 15 - 54/8 = 8.25 effective points, so about 9.05 damage.
        double dmg = armorReduce(weaponDamage(topor ? "axe" : "sword", crit), round.armor);
        playerHp -= dmg;
        hitsTaken++;
        // The player's combo resets, so the next hit starts at 1 regardless of the combo window.
        combo = 0; // trafienie przerywa kombo gracza
        p.playHurtAnimation(0);
        p.playSound(p.getLocation(), crit ? Sound.ENTITY_PLAYER_ATTACK_CRIT : Sound.ENTITY_PLAYER_HURT, 1, 1);
        if (crit) p.getWorld().spawnParticle(Particle.CRIT, p.getLocation().add(0, 1.2, 0), 12, 0.3, 0.4, 0.3, 0.1);
        double kb = sprint ? 0.62 : 0.42;
        // Horizontal 0.42, or 0.62 when the bot hit while chasing, plus 0.36 upward; inst.dir
        // turns the ring-frame vector into world space.
        p.setVelocity(inst.dir("ring", ux * kb, 0.36, uz * kb));
        // Defeat is checked before setHealth, so the real player is not killed; finish restores
        // health to 20.
        if (playerHp <= 0) { finish(p, now, false); return; }
        p.setHealth(Math.max(0.5, Math.min(playerMax, playerHp)));
    }

    /** Czy gracz jest zwrócony przodem do bota — blok skuteczny tylko wtedy. */
    private boolean facing(org.bukkit.entity.Player p) {
        Location pl = p.getLocation();
        Vector look = pl.getDirection();
        double[] l = inst.dirBack("ring", look.getX(), look.getZ());
        double[] q = local(pl);
        Vector toBot = new Vector(x - q[0], 0, z - q[2]);
        Vector horiz = new Vector(l[0], 0, l[1]);
        // Looking straight up or down, or standing on the bot, counts as facing.
        if (horiz.lengthSquared() < 1e-6 || toBot.lengthSquared() < 1e-6) return true;
        // A dot product above 0.2 accepts directions within about 78 degrees of the bot.
        return horiz.normalize().dot(toBot.normalize()) > 0.2;
    }

    // =========================================================================
    // Trafienia gracza po mannequinie
    // =========================================================================

    /** @return false, gdy cios się nie liczy (odliczanie albo blok tarczą bota). */
    boolean onHit(org.bukkit.entity.Player p, EntityDamageByEntityEvent e, long now) {
        // Countdown hits are rejected; all later checks assume the round is live or idle.
        if (state == State.COUNTDOWN) return false;
        boolean crit = e.isCritical();

        // Kierunek odrzutu: od gracza do bota.
        double[] q = local(p.getLocation());
        // Unit vector from the player to the bot, used for the bot's knockback.
        double ux = x - q[0], uz = z - q[2];
        double d = Math.max(0.01, Math.hypot(ux, uz));
        ux /= d; uz /= d;

        // Bot blokuje: topór wyłącza jego tarczę na 5 s.
        if (state == State.ACTIVE && round.mode.equals("bot") && now < blockUntil) {
            // Any main-hand item whose material name ends in _AXE breaks the block.
            if (p.getInventory().getItemInMainHand().getType().name().endsWith("_AXE")) {
                shieldDisabledUntil = now + 5000;
                blockUntil = 0;
                entity.clearActiveItem();
                p.playSound(entity.getLocation(), Sound.ITEM_SHIELD_BREAK, 1, 1);
            } else {
                p.playSound(entity.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1, 1);
                p.sendActionBar(Component.text(m(p, "sp_blocked"), NamedTextColor.GRAY));
            }
            return false;
        }

        // W rytmie liczą się zamachy (onSwing), nie trafienia.
        if (state == State.ACTIVE && round.mode.equals("rhythm")) return true;

        // Odrzut bota, mocniejszy przy sprincie.
        double kb = p.isSprinting() ? 0.62 : 0.40;
        // The push goes into velocity, so integrate or drift carries and decays it over later
        // calls.
        vx += ux * kb; vz += uz * kb;
        if (y == 0) vy = Math.max(vy, 0.34);

        // Combo and knockback also run between rounds, so the idle mannequin can be practised on;
        // start resets these counters.
        combo = comboContinues(lastHitMs, now) ? combo + 1 : 1;
        bestCombo = Math.max(bestCombo, combo);
        lastHitMs = now;
        // Idle hits stop here and touch neither statistics nor health.
        if (state != State.ACTIVE) return true;

        if (round.mode.equals("bot")) {
            Level lv = level(round.level);
            // Trafienie przerywa jedzenie; ponowna próba najwcześniej za 3 s.
            if (eatUntil > 0 && now >= eatFrom) {
                eatUntil = 0;
                eatRetryAt = now + 3000;
                weaponInHand();
            }
            // Przerwanie kombo: odskok w drugą stronę i podskok.
            if (lv.comboBreak() && combo >= 2 && now >= breakReadyAt) {
                breakUntil = now + 450;
                breakReadyAt = now + 2500;
                strafeDir = -strafeDir;
                if (y == 0) vy = Math.max(vy, 0.42);
            }
        }

        hitsDealt++;
        if (crit) crits++;
        // Combo rounds do not lower the bot's health; the bar shows the remaining time of the 30 s
        // round.
        if (round.mode.equals("combo")) {
            p.sendActionBar(Component.text(m(p, "sp_bar_combo", combo, bestCombo,
                    clock(COMBO_ROUND_MS - (now - startMs))), combo >= 5 ? NamedTextColor.GOLD : NamedTextColor.YELLOW));
            return true;
        }
        // Uses the event's final damage after the game's own reductions.
        botHp -= e.getFinalDamage();
        renderHearts(p);
        if (botHp <= 0) finish(p, now, true);
        return true;
    }

    /** Runda rytmu: każdy zamach punktowany według naładowania ataku. */
    void onSwing(org.bukkit.entity.Player p, long now) {
        // Only a live rhythm round counts swings; hits on the mannequin have no effect in that
        // mode.
        if (state != State.ACTIVE || !round.mode.equals("rhythm")) return;
        float charge = p.getAttackCooldown();
        // Counts as a crit when charged above 90%, falling, airborne and not sprinting.
        boolean crit = charge > 0.9f && p.getFallDistance() > 0f && !p.isOnGround() && !p.isSprinting();
        // Example: charge 0.96 with crit gives 5 points and counts as a full hit; 0.85 gives 2.
        int pts = rhythmPoints(charge, crit);
        swings++;
        hitsDealt++;
        if (crit) crits++;
        if (pts >= 4) fullHits++;
        score += pts;
        p.playSound(entity.getLocation(), pts >= 4 ? Sound.BLOCK_NOTE_BLOCK_BELL
                : pts > 0 ? Sound.BLOCK_NOTE_BLOCK_HAT : Sound.BLOCK_NOTE_BLOCK_BASS,
                0.8f, pts >= 4 ? 1.6f : 1f);
        p.sendActionBar(Component.text(m(p, "sp_bar_rhythm", swings, Math.round(charge * 100),
                        crit ? m(p, "sp_crit_tag") : "", pts, score),
                pts >= 4 ? NamedTextColor.GOLD : pts > 0 ? NamedTextColor.YELLOW : NamedTextColor.RED));
        // The round ends on the 20th swing, at most 100 points.
        if (swings >= RHYTHM_HITS) finish(p, now, false);
    }

    // =========================================================================
    // Koniec rundy → wynik, rekordy, tablica
    // =========================================================================

    private void finish(org.bukkit.entity.Player p, long now, boolean won) {
        // At least 1 ms, so a duration of 0 cannot show up in results or records.
        long dur = Math.max(1, now - startMs);
        // The state becomes IDLE first, so the rest of this call cannot start a second finish.
        state = State.IDLE;
        gate(false, true);
        restore(p);

        // LinkedHashMap keeps the keys in insertion order for onResult.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("mode", round.mode);
        result.put("durationMs", dur);
        result.put("hitsDealt", hitsDealt);
        result.put("hitsTaken", hitsTaken);
        result.put("crits", crits);
        result.put("bestCombo", bestCombo);

        String title; String sub; boolean record;
        switch (round.mode) {
            case "bot" -> {
                result.put("level", round.level);
                result.put("won", won);
                title = m(p, won ? "sp_won" : "sp_lost");
                sub = m(p, "sp_bot_sub", clock(dur), hitsDealt, hitsTaken);
                Long prev = bestBot(round.level);
                // A record needs a win faster than the best from the profile or this session,
                // looked up before the session best is updated.
                record = won && (prev == null || dur < prev);
                if (won) {
                    sessionBotBest.merge(round.level, dur, Math::min);
                    sessionBotWins.merge(round.level, 1, Integer::sum);
                    String next = nextLevel(round.level);
                    if (next != null) p.sendActionBar(Component.text(
                            m(p, "sp_next_level", m(p, "sp_level_" + next)), NamedTextColor.AQUA));
                }
            }
            case "combo" -> {
                title = m(p, "sp_combo_end");
                sub = m(p, "sp_combo_sub", bestCombo, hitsDealt);
                // prev is read before sessionCombo is raised, so beating the old best counts as a
                // record; 0 does not.
                Integer prev = best("combo", sessionCombo);
                record = bestCombo > 0 && (prev == null || bestCombo > prev);
                sessionCombo = Math.max(sessionCombo, bestCombo);
            }
            default -> {
                result.put("score", score);
                title = m(p, "sp_rhythm_end", score);
                sub = m(p, "sp_rhythm_sub", fullHits, crits);
                // Same ordering as combo; only a positive score can be a record.
                Integer prev = best("rhythm", sessionRhythm);
                record = score > 0 && (prev == null || score > prev);
                sessionRhythm = Math.max(sessionRhythm, score);
            }
        }
        // ustawienia, z jakimi grano rundę
        result.put("settings", Map.of("armor", round.armor, "weapon", round.weapon,
                "hearts", round.hearts));
        // Only a lost bot round is shown in red; combo and rhythm endings use gold.
        NamedTextColor color = round.mode.equals("bot") && !won
                ? NamedTextColor.RED : NamedTextColor.GOLD;
        p.showTitle(Title.title(Component.text(title, color),
                Component.text(record ? sub + " · " + m(p, "sp_record") : sub, NamedTextColor.WHITE)));
        p.playSound(p.getLocation(), record ? Sound.UI_TOAST_CHALLENGE_COMPLETE
                : won ? Sound.ENTITY_PLAYER_LEVELUP : Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1);

        // The caller gets the result before the board redraw and respawn.
        onResult.accept(result);
        renderBoard(p);
        // Replaces the fighting mannequin with a fresh idle one in plan armor.
        spawnIdle(); // ring znów czeka na następną rundę
    }

    private Long bestBot(String level) {
        // Expects records.bot.<level>.bestMs; when present it is combined with the session best by
        // minimum, otherwise the session best alone or null.
        if (records != null && records.get("bot") instanceof Map<?, ?> m
                && m.get(level) instanceof Map<?, ?> l && l.get("bestMs") instanceof Number n)
            return Math.min(n.longValue(), sessionBotBest.getOrDefault(level, Long.MAX_VALUE));
        return sessionBotBest.get(level);
    }

    private int botWins(String level) {
        // A profile count is shown as stored; session wins are used only when the profile has none
        // for that level.
        if (records != null && records.get("bot") instanceof Map<?, ?> m
                && m.get(level) instanceof Map<?, ?> l && l.get("wins") instanceof Number n)
            return n.intValue();
        return sessionBotWins.getOrDefault(level, 0);
    }

    private Integer best(String key, int session) {
        // Top-level numbers such as records.combo merge with the session value by maximum; a
        // session value of 0 counts as no result.
        if (records != null && records.get(key) instanceof Number n) return Math.max(n.intValue(), session);
        return session > 0 ? session : null;
    }

    /** Tablica wyników na balkonie; bez gracza nic nie rysuje. */
    void renderBoard(org.bukkit.entity.Player p) {
        // Without a valid board or a player there is nothing to draw or translate.
        if (board == null || !board.isValid() || p == null) return;
        TextColor dim = TextColor.color(0x8B98B3);
        var b = Component.text().append(Component.text(m(p, plus ? "sp_board_title" : "sp_board_session"),
                TextColor.color(0x22D3EE)).decoration(TextDecoration.BOLD, true));
        // One line per level in the order of SparringSettings.LEVELS, with a dash until a best
        // time exists.
        for (String level : SparringSettings.LEVELS) {
            Long best = bestBot(level);
            String v = best == null ? "—" : m(p, "sp_board_wins", clock(best), botWins(level));
            b.append(Component.newline())
                    .append(Component.text(m(p, "sp_bot_name", m(p, "sp_level_" + level)) + "  ", dim))
                    .append(Component.text(v, NamedTextColor.WHITE));
        }
        Integer cmb = best("combo", sessionCombo), rhy = best("rhythm", sessionRhythm);
        b.append(Component.newline()).append(Component.text(m(p, "sp_mode_combo") + "  ", dim))
                .append(Component.text(cmb == null ? "—" : String.valueOf(cmb), NamedTextColor.WHITE));
        // Rhythm is shown out of 100, the maximum from 20 swings at 5 points.
        b.append(Component.newline()).append(Component.text(m(p, "sp_board_rhythm") + "  ", dim))
                .append(Component.text(rhy == null ? "—" : rhy + "/100", NamedTextColor.WHITE));
        if (!plus) b.append(Component.newline())
                .append(Component.text(m(p, "sp_board_plus"), TextColor.color(0xA78BFA)));
        board.text(b.build());
    }

    /** Serca nad botem: 10 ikon, by ubytek czytało się od razu. */
    private void renderHearts(org.bukkit.entity.Player p) {
        if (hearts == null || !hearts.isValid()) return;
        // Negative health is read as 0, and the ten icons scale to botMax whatever the heart
        // count.
        double frac = Math.max(0, botHp) / botMax;
        // Half-hearts rounded up. Example: 7 of 20 HP gives 7 halves: three full icons, one half
        // and six empty, and the number after them reads 4.
        int full = (int) Math.ceil(frac * 20); // połówki serca
        var line = Component.text();
        for (int i = 0; i < 10; i++) {
            int v = full - i * 2;
            TextColor c = v >= 2 ? TextColor.color(0xFF3355)
                    : v == 1 ? TextColor.color(0xB3203D) : TextColor.color(0x3A2A33);
            line.append(Component.text("❤", c));
        }
        line.append(Component.text(" " + (int) Math.ceil(Math.max(0, botHp) / 2), TextColor.color(0xFCA5A5)));
        hearts.text(Component.text()
                .append(Component.text(m(p, "sp_bot_name", m(p, "sp_level_" + round.level)), NamedTextColor.WHITE))
                .append(Component.newline()).append(line.build()).build());
    }
}
