package pl.vellero.wdcz.games;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Kaseta powtórki — pamięta ostatnie klatki położeń graczy, z których składa się
 * powtórka ciosu.
 */
final class ReplayTape {
    /** Domyślna liczba klatek trzymanych na gracza. */
    static final int LENGTH = 48;

    /**
     * @param sneaking czy gracz się skrada
     * @param swing czy zamachnął się od poprzedniej klatki
     * @param hurt czy oberwał od poprzedniej klatki
     * @param hand przedmiot w głównej ręce
     */
    record Frame(double x, double y, double z, float yaw, float pitch,
                 boolean sneaking, boolean swing, boolean hurt, org.bukkit.inventory.ItemStack hand) {
        Location at(org.bukkit.World w) { return new Location(w, x, y, z, yaw, pitch); }
    }

    /** Wycinek: klatki wszystkich graczy naraz. @param victim kto oberwał cios,
     *  @param projectile czy cios padł od pocisku. */
    record Blow(java.util.Map<UUID, List<Frame>> frames, UUID victim, UUID attacker, boolean projectile) { }

    /**
     * One deque per player, oldest frame first.
     */
    private final java.util.Map<UUID, java.util.ArrayDeque<Frame>> tape = new java.util.HashMap<>();
    /**
     * At 0 or below, every record empties the deques, so snapshot and blow always return null.
     */
    private final int length;
    /** Gracze, którzy od ostatniej klatki się zamachnęli lub oberwali. */
    private final java.util.Set<UUID> swung = new java.util.HashSet<>();
    private final java.util.Set<UUID> hurt = new java.util.HashSet<>();

    ReplayTape() { this(LENGTH); }

    /** Ile klatek trzymać na gracza. */
    ReplayTape(int length) { this.length = length; }

    /** Zaznacza zamach gracza do następnej klatki. */
    void swing(UUID id) { swung.add(id); }

    /** Zaznacza trafienie gracza do następnej klatki. */
    void hurt(UUID id) { hurt.add(id); }

    /** Dopisuje klatkę każdemu graczowi online i przycina taśmę do zadanej długości. */
    void record(Collection<Player> players) {
        for (Player p : players) {
            if (!p.isOnline()) continue;
            UUID id = p.getUniqueId();
            ArrayDeque<Frame> q = tape.computeIfAbsent(id, k -> new ArrayDeque<>());
            Location l = p.getLocation();
            org.bukkit.inventory.ItemStack inHand =
                    p.getInventory().getItemInMainHand();
            /* Ten sam przedmiot co w poprzedniej klatce dzieli jej kopię zamiast klonować go od nowa. */
            Frame last = q.peekLast();
            // isSimilar ignores stack size, so a change in amount alone keeps the older copy.
            // Frames can share one ItemStack and must not alter it. The clone keeps later
            // inventory changes out of stored frames.
            org.bukkit.inventory.ItemStack hand =
                    last != null && last.hand() != null && last.hand().isSimilar(inHand)
                            ? last.hand() : inHand.clone();
            // remove both reads and clears the mark, so a swing or hit shows in exactly one frame.
            // Marks for players not passed in stay until they are recorded or cleared.
            q.addLast(new Frame(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(),
                    p.isSneaking(), swung.remove(id), hurt.remove(id), hand));
            while (q.size() > length) q.removeFirst();  // tylko N klatek wstecz
        }
    }

    void clear() { tape.clear(); swung.clear(); hurt.clear(); }

    /** Wycinek ostatnich klatek bez ciosu; {@code null}, gdy {@code focus} ma mniej niż cztery klatki. */
    Blow snapshot(UUID focus, UUID other, Collection<Player> players) {
        record(players);
        // The copy only serves the four-frame check.
        List<Frame> v = tape.get(focus) == null ? List.of() : List.copyOf(tape.get(focus));
        if (v.size() < 4) return null;
        java.util.Map<UUID, List<Frame>> copy = new java.util.HashMap<>();
        // Shallow copies of every player on the tape, including ones not passed in. Later
        // recording leaves the Blow's lists alone, but the frames themselves are shared.
        for (java.util.Map.Entry<UUID, ArrayDeque<Frame>> e : tape.entrySet())
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        return new Blow(copy, focus, other, false);
    }

    /** Ile klatek od końca leży ostatnia klatka, w której {@code id} oberwał, albo {@code -1}. */
    static int lastHurtFromEnd(Blow blow, UUID id) {
        List<Frame> f = blow.frames().get(id);
        if (f == null) return -1;
        for (int i = f.size() - 1; i >= 0; i--)
            if (f.get(i).hurt()) return f.size() - 1 - i;
        return -1;
    }

    /** Oznacza ofiarę jako trafioną, dopisuje klatkę i zwraca wycinek;
     *  {@code null}, gdy ofiara ma mniej niż cztery klatki. */
    Blow blow(Player victim, UUID attacker, boolean projectile, Collection<Player> players) {
        // Marked before recording, so the victim's newest frame carries the hit, if the victim is
        // online and among players.
        hurt.add(victim.getUniqueId());
        record(players);
        List<Frame> v = tape.get(victim.getUniqueId())==null?List.of():List.copyOf(tape.get(victim.getUniqueId()));
        if (v.size() < 4) return null;
        java.util.Map<UUID, List<Frame>> copy = new java.util.HashMap<>();
        for (java.util.Map.Entry<UUID, ArrayDeque<Frame>> e : tape.entrySet())
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        return new Blow(copy, victim.getUniqueId(), attacker, projectile);
    }
}
