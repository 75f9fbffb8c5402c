package pl.vellero.wdcz.anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Podejrzenia gracza: punkty z wazonych flag GrimAC-a, malejace z czasem,
 * lista ostatnich flag i sygnaly pewnego oszustwa.
 */
public final class Suspicion {

    /** Punkty ubywajace na sekunde. */
    public static final double DECAY_PER_SECOND = 0.25;
    /** Ile ostatnich flag pamietamy. */
    static final int MAX_FLAGS = 300;
    // Sygnaly pewnosci liczone tylko przy pingu ponizej tej wartosci.
    static final int CERTAIN_MAX_PING = 250;
    /** Limit punktow na minute dla jednego checka o wadze do 2. */
    static final double WEAK_CAP_PER_MINUTE = 30;

    /** Jedna flaga GrimAC-a z naliczonymi punktami. */
    public record Flag(long atMs, String check, double points, String verbose) {
    }

    private double points;
    private double max;
    /**
     * -1 means no timestamp yet, so the first call does not decay.
     */
    private long lastMs = -1;

    private final Map<String, Integer> counts = new TreeMap<>();
    private final ArrayDeque<Flag> flags = new ArrayDeque<>();
    /** Dalekie Reach (od 3.5). */
    private final ArrayDeque<Long> reachFar = new ArrayDeque<>();
    /** Simulation: duze offsety (od 0.5) / wszystkie. */
    private final ArrayDeque<Long> simBig = new ArrayDeque<>();
    private final ArrayDeque<Long> simAny = new ArrayDeque<>();
    /** Flagi Timer. */
    private final ArrayDeque<Long> timer = new ArrayDeque<>();
    /** Bed/core-through-wall. */
    private final ArrayDeque<Long> own = new ArrayDeque<>();

    /** Suma i liczba pingow z flag - do sredniej. */
    private int pingSum;
    private int pingN;

    /** Budzet punktow slabych checkow na biezaca minute: {poczatek okna, zuzyte}. */
    private final Map<String, double[]> weak = new HashMap<>();

    /**
     * Waga checka. 0 = flaga liczy sie w raporcie, ale nie daje punktow.
     */
    static double weight(String check) {
        // Spaces are removed so that "Bed Through Wall" matches too. The first matching rule wins.
        // Place/Break uses contains, so e.g. a "Post..." name containing Place gets 6, not 3.
        String c = check.replace(" ", "");
        if (c.startsWith("Reach")) {
            return 15;
        }
        if (c.startsWith("Hitboxes")) {
            return 12;
        }
        if (c.startsWith("Knockback")) {
            return 8;
        }
        if (c.startsWith("BedThroughWall") || c.startsWith("CoreThroughWall")) {
            return 25;
        }
        if (c.startsWith("BuildHidden")) {
            return 8;
        }
        if (c.startsWith("Phase")) {
            return 6;
        }
        if (c.contains("Place") || c.contains("Break")) {
            return 6;
        }
        if (c.startsWith("Timer")) {
            return 5;
        }
        if (c.startsWith("Simulation") || c.startsWith("GroundSpoof") || c.startsWith("NoFall")) {
            return 4;
        }
        if (c.startsWith("NoSlow") || c.startsWith("Explosion") || c.startsWith("MultiInteract")) {
            return 4;
        }
        if (c.startsWith("ClickRhythm")) {
            return 0;
        }
        if (c.startsWith("Post") || c.startsWith("Interact") || c.startsWith("Elytra")) {
            return 3;
        }
        if (c.startsWith("Sprint") || c.startsWith("MultiActions") || c.startsWith("BadPackets")
                || c.startsWith("Vehicle") || c.startsWith("Exploit") || c.startsWith("NegativeTimer")) {
            return 2;
        }
        if (c.startsWith("Aim") || c.startsWith("TickTimer")
                || c.startsWith("PacketOrder") || c.startsWith("TransactionOrder")) {
            return 1;
        }
        if (c.startsWith("Crash")) {
            return 10;
        }
        if (c.startsWith("Baritone") || c.startsWith("Chat") || c.startsWith("ClientBrand")) {
            return 0;
        }
        // Unknown checks weigh 2 and so fall under the per-minute cap.
        return 2;
    }

    /** Mnoznik wagi zaleznie od pingu danej flagi. */
    static double lag(int ping) {
        // An unknown ping (-1) counts as low, with multiplier 1.0.
        if (ping >= 400) {
            return 0.1;
        }
        if (ping >= 250) {
            return 0.3;
        }
        if (ping >= 150) {
            return 0.7;
        }
        return 1.0;
    }

    /** Liczba dziesietna z kropka albo przecinkiem. */
    private static final Pattern NUMBER =
            Pattern.compile("(\\d+)[.,](\\d+)");

    /** @return pierwsza liczba z verbose-a albo -1, gdy jej nie ma */
    public static double number(String verbose) {
        Matcher m = NUMBER.matcher(verbose == null ? "" : verbose);
        if (!m.find()) {
            return -1;
        }
        try {
            // The comma becomes a dot, e.g. "3,72" gives 3.72. A plain integer such as "4" does
            // not match and gives -1.
            return Double.parseDouble(m.group(1) + "." + m.group(2));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void decay(long nowMs) {
        if (lastMs >= 0 && nowMs > lastMs) {
            // For example, 20 s without calls removes 5 points. Points never go below 0.
            points = Math.max(0, points - (nowMs - lastMs) / 1000.0 * DECAY_PER_SECOND);
        }
        // An earlier timestamp neither decays nor moves lastMs back.
        lastMs = Math.max(lastMs, nowMs);
    }

    /** Dolicza flage i zwraca biezace punkty. */
    public double add(String check, int ping, String verbose, long nowMs) {
        decay(nowMs);
        double w = weight(check) * lag(ping);
        // Checki o wadze do 2 daja najwyzej WEAK_CAP_PER_MINUTE punktow na minute.
        if (weight(check) <= 2) {
            // The budget is kept per exact check string, spaces included. The window starts at the
            // first flag and resets 60 s later; it does not slide. With weight 2 at low ping, 15
            // flags use up the 30 points.
            double[] win = weak.computeIfAbsent(check, k -> new double[]{nowMs, 0});
            if (nowMs - win[0] >= 60_000) {
                win[0] = nowMs;
                win[1] = 0;
            }
            // Once the budget is spent, further flags still count and are listed, but add 0.
            w = Math.max(0, Math.min(w, WEAK_CAP_PER_MINUTE - win[1]));
            win[1] += w;
        }
        points += w;
        max = Math.max(max, points);
        counts.merge(check, 1, Integer::sum);
        if (ping >= 0) {
            pingSum += ping;
            pingN++;
        }
        // The points shown are rounded to one decimal, e.g. 4 × 0.3 = 1.2.
        flags.addLast(new Flag(nowMs, check, Math.round(w * 10) / 10.0, verbose == null ? "" : verbose));
        while (flags.size() > MAX_FLAGS) {
            flags.removeFirst();
        }
        // Sygnaly pewnosci tylko przy znanym i niskim pingu.
        if (ping >= 0 && ping < CERTAIN_MAX_PING) {
            // Unknown ping (-1) and lag of 250 ms or more never feed certainty.
            String c = check.replace(" ", "");
            double n = number(verbose);
            if (c.startsWith("Reach") && n >= 3.5) {
                reachFar.addLast(nowMs);
            }
            if (c.startsWith("Simulation")) {
                simAny.addLast(nowMs);
                // With no number in verbose, n is -1, so the flag counts only toward simAny.
                if (n >= 0.5) {
                    simBig.addLast(nowMs);
                }
            }
            // Only the exact name "Timer" or the "TimerA" prefix counts.
            if (c.equals("Timer") || c.startsWith("TimerA")) {
                timer.addLast(nowMs);
            }
            if (c.startsWith("BedThroughWall") || c.startsWith("CoreThroughWall")) {
                own.addLast(nowMs);
            }
        }
        return points;
    }

    public double score(long nowMs) {
        decay(nowMs);
        return points;
    }

    public double max() {
        return max;
    }

    /** Ile zdarzen w oknie {@code windowMs} (zarazem przycina glowe kolejki). */
    private static int within(ArrayDeque<Long> q, long nowMs, long windowMs) {
        // Entries before nowMs - windowMs are removed. The queues shrink only when certain is
        // called.
        while (!q.isEmpty() && q.peekFirst() < nowMs - windowMs) {
            q.removeFirst();
        }
        return q.size();
    }

    /**
     * Nazwa pewnego przypadku albo {@code null}:
     *
     * <ul>
     *   <li>{@code Reach} - co najmniej trzy dalekie Reach w minute;</li>
     *   <li>{@code Simulation} - co najmniej 10 duzych albo 60 dowolnych
     *       flag Simulation w 10 s;</li>
     *   <li>{@code Timer} - co najmniej 20 flag Timer w 10 s;</li>
     *   <li>{@code ThroughWall} - co najmniej dwie flagi bed/core-through-wall.</li>
     * </ul>
     */
    public String certain(long nowMs) {
        if (within(reachFar, nowMs, 60_000) >= 3) {
            return "Reach";
        }
        if (within(simBig, nowMs, 10_000) >= 10 || within(simAny, nowMs, 10_000) >= 60) {
            return "Simulation";
        }
        if (within(timer, nowMs, 10_000) >= 20) {
            return "Timer";
        }
        // This queue has no time window, so two such flags at any point are enough.
        if (own.size() >= 2) {
            return "ThroughWall";
        }
        return null;
    }

    /** Liczba flag per check. */
    public Map<String, Integer> counts() {
        return Map.copyOf(counts);
    }

    /** Kopia ostatnich flag. */
    public List<Flag> flags() {
        return new ArrayList<>(flags);
    }

    /** Sredni ping z flag, -1 gdy zaden nie przyszedl. */
    public int ping() {
        // For example, a sum of 301 over 2 flags gives 150.5, which rounds to 151.
        return pingN == 0 ? -1 : Math.round((float) pingSum / pingN);
    }
}
