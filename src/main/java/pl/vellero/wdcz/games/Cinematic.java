package pl.vellero.wdcz.games;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Przerywnik filmowy: gracze w trybie spektatora siedzą na niewidzialnej kamerze
 * (ItemDisplay), która sunie po kolejnych ujęciach.
 */
final class Cinematic {

    record Shot(Vector from, Vector to, Vector lookFrom, Vector lookTo, int ticks,
                List<Vector> subjects, Arc arc) {

        Shot {
            // A null subject list becomes empty. The copy also keeps later changes to the caller's
            // list out of the shot.
            subjects = subjects == null ? List.of() : List.copyOf(subjects);
        }

        Shot(Vector from, Vector to, Vector lookFrom, Vector lookTo, int ticks) {
            this(from, to, lookFrom, lookTo, ticks, List.of(), null);
        }

        static Shot still(Vector at, Vector look, int ticks) {
            return new Shot(at, at, look, look, ticks);
        }

        static Shot move(Vector from, Vector to, Vector look, int ticks) {
            return new Shot(from, to, look, look, ticks);
        }

        static Shot arc(Arc arc, int ticks) {
            Vector[] a = arc.at(0);
            Vector[] b = arc.at(1);
            // The arc's end poses are stored as from/to so cuts() can compare shots. Movement
            // itself still comes from the arc.
            return new Shot(a[0], b[0], a[1], b[1], ticks, List.of(), arc);
        }

        /** To samo ujęcie z pozycjami postaci, które ma pokazać. */
        Shot showing(List<Vector> feet) {
            return new Shot(from, to, lookFrom, lookTo, ticks, feet, arc);
        }

        /**
         * Pozycja i wzrok w ułamku [0,1] ujęcia, z gładkim wygaszeniem na końcach:
         * kamera startuje i staje bez szarpnięcia.
         */
        Vector[] at(double f) {
            double k = Math.max(0, Math.min(1, f));
            // Smoothstep easing, 3k²−2k³, which has zero slope at both ends. For example f = 0.25
            // gives 0.15625 and f = 0.5 gives 0.5. The input is clamped to [0,1] first, so frames
            // past the end hold the final pose.
            double e = k * k * (3 - 2 * k);
            if (arc != null) return arc.at(e);
            Vector eye = from.clone().add(to.clone().subtract(from).multiply(e));
            Vector look = lookFrom.clone().add(lookTo.clone().subtract(lookFrom).multiply(e));
            return new Vector[]{eye, look};
        }
    }

    /** Gracze, którzy właśnie oglądają jakiś przerywnik. */
    private static final java.util.Set<java.util.UUID> WATCHING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Czy ten gracz leci przez scene. */
    static boolean watching(java.util.UUID player) {
        return WATCHING.contains(player);
    }

    /** Łuk kamery wokół stałego środka, na który kamera cały czas patrzy. */
    record Arc(Vector center, double radius, double height, double a0, double a1,
               Vector x, Vector z) {

        Vector[] at(double e) {
            // Angles are in radians. At angle 0 the eye sits at center + z·radius, raised by
            // height.
            double a = a0 + (a1 - a0) * e;
            Vector eye = center.clone()
                    .add(x.clone().multiply(Math.sin(a) * radius))
                    .add(z.clone().multiply(Math.cos(a) * radius))
                    .add(new Vector(0, height, 0));
            return new Vector[]{eye, center.clone()};
        }

        /** Obraz w lustrze: te same postaci, drugi bok kadru. */
        Arc mirrored() {
            // Negating z reverses the orbit, so the subjects appear on the other side of the
            // frame.
            return new Arc(center, radius, height, a0, a1, x, z.clone().multiply(-1));
        }

        /** Ten sam kadr, obrócony o podany kąt, podniesiony i przybliżony albo oddalony. */
        Arc moved(double degrees, double raise, double pull) {
            double d = Math.toRadians(degrees);
            // pull scales the radius, so 0.5 halves the distance to the centre.
            return new Arc(center, radius * pull, height + raise, a0 + d, a1 + d, x, z);
        }
    }

    private final Plugin plugin;
    private final World world;
    private final List<Shot> shots = new ArrayList<>();
    private final TreeMap<Integer, List<Runnable>> cues = new TreeMap<>();
    /** Mannequiny udające graczy, po jednym na gracza. */
    private final Map<UUID, Mannequin> standIns = new HashMap<>();
    private final Map<UUID, Location> returnTo = new HashMap<>();
    private final Map<UUID, GameMode> modes = new HashMap<>();

    private List<Player> viewers = List.of();
    private ItemDisplay camera;
    private static final int SEGMENT = 20;
    /** Krótszy segment ruchu kamery na łuku. */
    private static final int ARC_SEGMENT = 5;
    private BukkitTask task;
    private int tick;
    private Runnable done;
    private Function<Player, Location> back;
    /**
     * By default every viewer gets a stand‑in.
     */
    private Predicate<UUID> standInFor = id -> true;
    private Predicate<UUID> cinema;
    private String tone = "black";
    private CinemaScreen screen;
    private final List<Integer> dips = new ArrayList<>();
    private final List<Integer> flashes = new ArrayList<>();
    private final List<int[]> shakes = new ArrayList<>();
    private final List<int[]> tags = new ArrayList<>();
    private boolean resync;
    private final Random random = new Random();

    /** Obszar (minX, minZ, maxX, maxZ) do wczytania przed startem; bez niego przerywnik rusza od razu. */
    private int[] preload;
    private int preloadMax;
    /** Ile ticków czekać jeszcze po wysłaniu mapy. */
    static final int PRELOAD_SETTLE = 10;

    /** Licznik oczekiwania na mapę; ujemny = nie czeka. */
    private int held = -1;
    /** Moment, w którym mapa rzeczywiście wyjechała na klienty. */
    private int sentAt = -1;

    private final java.util.Set<UUID> blinded = new java.util.HashSet<>();

    Cinematic(Plugin plugin, World world) {
        this.plugin = plugin;
        this.world = world;
    }

    Cinematic shot(Shot shot) {
        shots.add(shot);
        return this;
    }

    /** Akcja w podanej klatce przerywnika. */
    Cinematic at(int tick, Runnable cue) {
        cues.computeIfAbsent(tick, k -> new ArrayList<>()).add(cue);
        return this;
    }

    /** U których graczy mannequin ma udawać obsadę. */
    Cinematic standInsFor(Predicate<UUID> who) {
        standInFor = who;
        return this;
    }

    /** Dokąd gracz wraca po przerywniku; bez tego na miejsce, z którego zaczął. */
    Cinematic returnTo(Function<Player, Location> where) {
        back = where;
        return this;
    }

    /** Którzy gracze dostają ekran kinowy i w jakim odcieniu. */
    Cinematic screen(Predicate<UUID> who, String tone) {
        cinema = who;
        this.tone = tone == null ? "black" : tone;
        return this;
    }

    /** Przed startem czeka, aż gracze dostaną chunki z podanego obszaru, najdłużej maxTicks. */
    Cinematic preload(int minX, int minZ, int maxX, int maxZ, int maxTicks) {
        preload = new int[]{minX, minZ, maxX, maxZ};
        preloadMax = maxTicks;
        return this;
    }

    /** Zaciemnienie ekranu w podanej klatce. */
    Cinematic dipAt(int tick) {
        dips.add(tick);
        return this;
    }

    /** Biały błysk w podanej klatce. */
    Cinematic flashAt(int tick) {
        flashes.add(tick);
        return this;
    }

    /** Oznacza zakres klatek dla pasów ekranu. */
    Cinematic tag(int from, int to) {
        tags.add(new int[]{from, to});
        return this;
    }

    List<int[]> tags() {
        return tags;
    }

    /** Drgania kamery od podanej klatki przez podaną liczbę klatek, gasnące od podanej siły. */
    Cinematic shake(int tick, int ticks, double strength) {
        // Strength is stored in thousandths so it fits the int array. For example 0.35 is stored
        // as 350, and precision below 0.001 is lost.
        shakes.add(new int[]{tick, ticks, (int) Math.round(strength * 1000)});
        return this;
    }

    /**
     * Dokleja wstęp jako osobną scenę przed tą i przesuwa całą czasową zawartość.
     *
     * Zaciemnienia, błyski, napisy i drgania mają własne listy indeksowane czasem,
     * więc przesuwamy je razem z akcjami.
     */
    Cinematic prepend(Cinematic head) {
        int shift = head.length();
        TreeMap<Integer, List<Runnable>> moved = new TreeMap<>();
        for (Map.Entry<Integer, List<Runnable>> e : cues.entrySet())
            moved.put(e.getKey() + shift, new ArrayList<>(e.getValue()));
        for (Map.Entry<Integer, List<Runnable>> e : head.cues.entrySet())
            moved.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(0, e.getValue());
        cues.clear();
        cues.putAll(moved);
        shots.addAll(0, head.shots);
        dips.replaceAll(t -> t + shift);
        flashes.replaceAll(t -> t + shift);
        // The shake and tag arrays are shifted in place. Head entries are added afterwards without
        // a shift because the head plays first.
        for (int[] s : shakes) s[0] += shift;
        for (int[] t : tags) { t[0] += shift; t[1] += shift; }
        dips.addAll(head.dips);
        flashes.addAll(head.flashes);
        shakes.addAll(head.shakes);
        tags.addAll(head.tags);
        return this;
    }

    List<Shot> shots() { return shots; }

    int length() {
        return shots.stream().mapToInt(Shot::ticks).sum();
    }

    /** Klatki, w których kamera przeskakuje do nowego ujęcia. */
    List<Integer> cuts() {
        List<Integer> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < shots.size(); i++) {
            if (i > 0 && !shots.get(i).from().equals(shots.get(i - 1).to())) out.add(start);
            start += shots.get(i).ticks();
        }
        return out;
    }

    /** Klatki zaciemnień: cięcia i zaciemnienia podane jawnie. */
    List<Integer> dips() {
        List<Integer> out = new ArrayList<>(cuts());
        out.addAll(dips);
        return out;
    }

    List<Integer> flashes() { return flashes; }

    /** Mannequin gracza w czasie filmu, `null` gdy gracz bez standina. */
    Mannequin standIn(UUID player) {
        return standIns.get(player);
    }

    void play(List<Player> players, Runnable done) {
        // Copied so that changes to the caller's list do not alter who is restored.
        this.viewers = List.copyOf(players);
        this.done = done;
        if (shots.isEmpty() || viewers.isEmpty()) {
            finish();
            return;
        }
        Location start = place(0);
        // Na mapę czekamy tylko, gdy serwer umie powiedzieć, które chunki wysłał;
        // kamera stoi wtedy w środku obszaru.
        boolean wait = preload != null && knowsSent(viewers);
        // Parks the camera over the centre of the preload area while chunks load, using the height
        // and angles of the first frame. For a box from 0 to 31, x is 16.0.
        if (wait) start = new Location(world,
                (preload[0] + preload[2]) / 2.0 + 0.5, start.getY(),
                (preload[1] + preload[3]) / 2.0 + 0.5,
                start.getYaw(), start.getPitch());
        camera = spawnCamera(start);
        // The screen exists only when cinema is set, so later cinema.test calls behind screen !=
        // null have a predicate.
        if (cinema != null) screen = CinemaScreen.create(tone);
        for (Player p : viewers) {
            Location home = back == null ? null : back.apply(p);
            // The return location is taken before the teleport onto the camera.
            returnTo.put(p.getUniqueId(), home != null ? home : p.getLocation());
            modes.put(p.getUniqueId(), p.getGameMode());
            Mannequin m = standInFor.test(p.getUniqueId()) ? standIn(p) : null;
            if (m != null) standIns.put(p.getUniqueId(), m);
            WATCHING.add(p.getUniqueId());
            p.setGameMode(GameMode.SPECTATOR);
            p.teleport(start);
        }
        if (wait) {
            held = 0;
            // Adds a dip at frame 0 so the picture opens out of black when the wait ends.
            dips.add(0);
            // Gracze z ekranem kinowym mają czarny kadr, reszta dostaje ślepotę.
            for (Player p : viewers) {
                // Players with the cinema screen already see a black frame, so only the others are
                // blinded.
                if (screen != null && cinema.test(p.getUniqueId())) continue;
                blind(p);
            }
        }
        tick = 0;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::step, 1L, 1L);
    }

    private void step() {
        // While waiting, no cues run and tick stays at 0. Frame 0 starts only after the wait ends.
        if (held >= 0 && waiting()) return;
        for (Runnable cue : cues.getOrDefault(tick, List.of())) {
            try {
                cue.run();
            } catch (RuntimeException e) {
                // Jedna padnięta akcja nie może zatrzymać przerywnika, bo wtedy gracze
                // zostają w spektatorze.
                plugin.getLogger().warning("Przerywnik: " + e);
            }
        }
        // Cues at tick == length() still run before the scene finishes. Cues scheduled later never
        // run.
        if (tick >= length()) {
            finish();
            return;
        }
        moveCamera();
        keepOnCamera();
        showScreen();
        tick++;
    }

    /** Co tick przywraca na kamerę graczy, którzy ją zgubili. */
    private void keepOnCamera() {
        for (Player p : viewers) {
            if (!p.isOnline()) continue;
            org.bukkit.entity.Entity target = p.getSpectatorTarget();
            if (target != null && target.getUniqueId().equals(camera.getUniqueId())) continue;
            // Restores spectator mode for a player who left it, since only spectators can be put
            // on the camera.
            if (p.getGameMode() != GameMode.SPECTATOR) p.setGameMode(GameMode.SPECTATOR);
            p.setSpectatorTarget(camera);
        }
    }

    /** Klatka oczekiwania na mapę: czarny kadr, zero akcji; true, dopóki trzeba czekać. */
    private boolean waiting() {
        keepOnCamera();
        if (screen != null) {
            for (Player p : viewers) {
                if (p.isOnline() && cinema.test(p.getUniqueId())) screen.show(p, 0, CinemaScreen.DIP, 0);
            }
        }
        // Only the first tick on which everything is sent is recorded. The area is not checked
        // again once sentAt is set.
        if (sentAt < 0 && loaded()) sentAt = held;
        held++;
        // Waiting continues until preloadMax ticks have passed, or until PRELOAD_SETTLE ticks
        // after the map was first seen as sent. With preloadMax 200 and chunks sent at held 30,
        // the scene starts at held 40.
        if (held < preloadMax && (sentAt < 0 || held - sentAt < PRELOAD_SETTLE)) return true;
        plugin.getLogger().info(String.format(Locale.ROOT,
                "Przerywnik: mapa u graczy po %.1f s%s", held / 20.0,
                sentAt < 0 ? " – ruszył bez pełnej mapy" : ""));
        held = -1;
        unblind();
        // Kamera dopiero teraz przeskakuje na pierwsze ujęcie.
        cut(place(0));
        return false;
    }

    /** Czy serwer ma API do sprawdzania wysłanych chunków i zasięgu widzenia. */
    private static boolean knowsSent(List<Player> players) {
        try {
            for (Player p : players) {
                // These are probe calls only. If either fails, the server cannot report sent
                // chunks and the scene starts without waiting.
                p.isChunkSent(0L);
                p.getViewDistance();
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Czy każdy gracz dostał chunki obszaru leżące w jego zasięgu widzenia. */
    private boolean loaded() {
        for (Player p : viewers) {
            if (!p.isOnline()) continue;
            try {
                Location at = p.getLocation();
                if (!sent(at.getBlockX() >> 4, at.getBlockZ() >> 4,
                        p.getViewDistance(), preload, p::isChunkSent)) return false;
            } catch (RuntimeException | LinkageError e) {
                // Bez działającego API nie czekamy.
                return true;
            }
        }
        return true;
    }

    /** Czy wysłano wszystkie chunki obszaru leżące w zasięgu view-1 od chunka gracza. */
    static boolean sent(int pcx, int pcz, int view, int[] box,
                        java.util.function.LongPredicate isSent) {
        int reach = Math.max(1, view - 1);
        // Shifting by 4 turns block coordinates into chunk coordinates. It rounds toward negative
        // infinity, so block −1 falls in chunk −1.
        for (int cx = box[0] >> 4; cx <= box[2] >> 4; cx++) {
            for (int cz = box[1] >> 4; cz <= box[3] >> 4; cz++) {
                // Uses the square (Chebyshev) chunk distance. Chunks outside reach are skipped
                // because they would not be sent to this player anyway. With view 10, reach is 9.
                if (Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz)) > reach) continue;
                if (!isSent.test(Chunk.getChunkKey(cx, cz))) return false;
            }
        }
        return true;
    }

    private void blind(Player p) {
        try {
            // Duration −1 lasts until unblind() removes it. Effect particles and icon are hidden.
            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, -1, 0, false, false, false));
            blinded.add(p.getUniqueId());
        } catch (RuntimeException | LinkageError e) {
            // Brak efektu nie przerywa oczekiwania.
        }
    }

    private void unblind() {
        for (UUID id : blinded) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.removePotionEffect(PotionEffectType.BLINDNESS);
        }
        blinded.clear();
    }

    private void showScreen() {
        if (screen == null) return;
        int bars = CinemaScreen.barsFrame(tick, length(), tags);
        int dip = CinemaScreen.dipFrame(tick, dips());
        int flash = CinemaScreen.flashFrame(tick, flashes);
        for (Player p : viewers)
            if (p.isOnline() && cinema.test(p.getUniqueId())) screen.show(p, bars, dip, flash);
    }

    private ItemDisplay spawnCamera(Location at) {
        // Not persistent, so a camera left behind is not saved with the chunk.
        return world.spawn(at, ItemDisplay.class, d -> d.setPersistent(false));
    }

    private void moveCamera() {
        // Kamera sunie segmentami: klient sam interpoluje teleport przez czas
        // ustawiony w setTeleportDuration.
        int start = 0;
        for (int i = 0; i < shots.size(); i++) {
            Shot s = shots.get(i);
            int end = start + s.ticks();
            // A shot that does not start where the previous one ended becomes a hard cut to a
            // fresh camera entity, not a glide.
            if (tick == start && i > 0 && !s.from().equals(shots.get(i - 1).to())) {
                cut(placeIn(s, 0));
            }
            if (tick >= start && tick < end) {
                int rel = tick - start;
                // Przy drganiach kamera skacze co tick, a po nich wraca na gładką drogę.
                double shake = shakeAt(tick);
                if (shake > 0) {
                    Location at = placeIn(s, rel)
                            .add((random.nextDouble() * 2 - 1) * shake,
                                    (random.nextDouble() * 2 - 1) * shake,
                                    (random.nextDouble() * 2 - 1) * shake);
                    camera.setTeleportDuration(1);
                    camera.teleport(at);
                    resync = true;
                    return;
                }
                // Nowy segment na początku ujęcia, co seg ticków i po drganiach.
                int seg = s.arc() != null ? ARC_SEGMENT : SEGMENT;
                int segEnd = -1;
                // The first segment is sent at rel 1 and aims at start+seg. After that, whenever
                // rel+1 is a multiple of seg, the next segment aims one segment ahead. With
                // SEGMENT 20 and a 100‑tick shot, rel 19 targets tick 40 over 21 ticks. After a
                // shake, the target is the next multiple of seg, so rel 27 targets tick 40 over 13
                // ticks.
                if (rel == 1)
                    segEnd = Math.min(end, start + seg);
                else if (rel > 1 && (rel + 1) % seg == 0)
                    segEnd = Math.min(end, start + rel + 1 + seg);
                else if (resync)
                    segEnd = Math.min(end, start + (rel / seg + 1) * seg);
                if (segEnd > tick) {
                    resync = false;
                    // The display teleport duration accepts only 0–59 ticks, so longer segments
                    // are cut short here.
                    camera.setTeleportDuration(Math.min(59, segEnd - tick));
                    camera.teleport(placeIn(s, segEnd - start));
                }
                return;
            }
            start = end;
        }
    }

    /** Drżenie kamery w danej klatce, gasnące do zera na końcu. */
    double shakeAt(int t) {
        double out = 0;
        for (int[] s : shakes) {
            int d = t - s[0];
            // Decays linearly. Strength 0.4 over 10 ticks gives 0.2 at d = 5. When shakes overlap,
            // the strongest one wins.
            if (d >= 0 && d < s[1]) out = Math.max(out, s[2] / 1000.0 * (1 - (double) d / s[1]));
        }
        return out;
    }

    /** Cięcie: nowa encja, spektatorzy przyssani zanim stara zniknie. */
    private void cut(Location at) {
        ItemDisplay old = camera;
        camera = spawnCamera(at);
        for (Player p : viewers) if (p.isOnline()) p.setSpectatorTarget(camera);
        // The old camera is removed two ticks later, after clients have switched to the new
        // target, so the view never drops.
        if (old != null) Bukkit.getScheduler().runTaskLater(plugin, old::remove, 2L);
    }

    /** Tam, gdzie stała kamera w danej klatce całej animacji. */
    private Location place(int t) {
        int left = t;
        for (Shot s : shots) {
            // Any tick past the end falls into the last shot. at() clamps it there to the final
            // pose.
            if (left < s.ticks() || s == shots.get(shots.size() - 1)) return placeIn(s, left);
            left -= s.ticks();
        }
        return placeIn(shots.get(0), 0);
    }

    private Location placeIn(Shot s, int rel) {
        // A zero‑tick shot maps to its end pose instead of dividing by zero.
        Vector[] at = s.at(s.ticks() == 0 ? 1 : (double) rel / s.ticks());
        return look(at[0], at[1]);
    }

    private Location look(Vector eye, Vector target) {
        Location at = eye.toLocation(world);
        at.setDirection(target.clone().subtract(eye));
        return at;
    }

    /** Mannequin w skórze i ekwipunku gracza; null, gdy nie da się go postawić. */
    private Mannequin standIn(Player p) {
        Location at = p.getLocation();
        try {
            return spawnStandIn(p, at);
        } catch (RuntimeException | LinkageError e) {
            // Przerywnik bez statysty jest gorszy, ale nie może przez to paść.
            return null;
        }
    }

    private Mannequin spawnStandIn(Player p, Location at) {
        return world.spawn(at, Mannequin.class, m -> {
            m.setPersistent(false);
            m.setImmovable(true);
            m.setInvulnerable(true);
            m.setSilent(true);
            m.setDescription(Component.empty());
            m.setProfile(ResolvableProfile.resolvableProfile(p.getPlayerProfile()));
            m.setRotation(at.getYaw(), 0);
            // Ten sam ekwipunek co u gracza.
            org.bukkit.inventory.EntityEquipment eq = m.getEquipment();
            org.bukkit.inventory.PlayerInventory inv = p.getInventory();
            eq.setHelmet(inv.getHelmet());
            eq.setChestplate(inv.getChestplate());
            eq.setLeggings(inv.getLeggings());
            eq.setBoots(inv.getBoots());
            eq.setItemInMainHand(inv.getItemInMainHand());
            eq.setItemInOffHand(inv.getItemInOffHand());
        });
    }

    /** Przerywa przerywnik natychmiast, bez wołania zakończenia. */
    void stop() {
        // Clearing done first makes finish() skip the completion callback.
        done = null;
        finish();
    }

    private void finish() {
        if (task != null) task.cancel();
        task = null;
        held = -1;
        unblind();
        for (Player p : viewers) {
            // Removed even for offline players, so watching() never sticks.
            WATCHING.remove(p.getUniqueId());
            if (!p.isOnline()) continue;
            if (screen != null) screen.restore(p);
            // The spectator target is released while still in spectator mode, before the saved
            // game mode returns.
            if (p.getGameMode() == GameMode.SPECTATOR) p.setSpectatorTarget(null);
            GameMode mode = modes.get(p.getUniqueId());
            if (mode != null) p.setGameMode(mode);
            Location back = returnTo.get(p.getUniqueId());
            if (back != null) p.teleport(back);
        }
        for (Entity e : standIns.values()) e.remove();
        standIns.clear();
        if (camera != null) camera.remove();
        camera = null;
        // done is cleared before it runs, so a nested finish() or stop() cannot run it twice.
        Runnable then = done;
        done = null;
        if (then != null) then.run();
    }
}
