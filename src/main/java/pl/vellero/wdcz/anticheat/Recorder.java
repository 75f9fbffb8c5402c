package pl.vellero.wdcz.anticheat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

/**
 * Nagranie graczy: pozycje, katy kamery i bity stanu w buforze kolowym.
 * Jedna ramka = jeden tick i jedno {@link #capture} kazdego gracza, do tego
 * lista zdarzen (trafienia, bloki, flagi). Eksport to gzipowany JSON.
 */
public final class Recorder {

    /** 60 s przy 20 tickach na sekunde. */
    public static final int FRAMES = 1200;
    /**
     * Past this many, the oldest events are dropped even if their frames are still in the buffer.
     */
    static final int MAX_EVENTS = 3000;

    // Bity stanu w ramce.
    public static final int SNEAK = 1;
    public static final int SPRINT = 2;
    public static final int GROUND = 4;
    public static final int SWING = 8;
    public static final int HURT = 16;
    /**
     * All bits fit in 7, and capture masks with 0x7F, so an exported "st" value is always 0..127.
     */
    public static final int ABSENT = 32;

    public static final double DEFAULT_REACH = 3.0;

    private final List<UUID> ids;
    private final List<String> names;
    private final List<Integer> teams;
    /**
     * Rounded, e.g. 12.345 is stored as 1235.
     */
    private final int[][] x; // setne czesci bloku
    private final int[][] y;
    private final int[][] z;
    /**
     * A short in tenths holds up to about ±3276.7 degrees, enough for wrapped yaw (±180) and
     * pitch.
     */
    private final short[][] yaw; // dziesiate czesci stopnia
    private final short[][] pitch;
    private final byte[][] st;
    /** Stan, ktory zdazyl zajsc miedzy ramkami - wplywa na <i>nastepna</i>. */
    private final int[] pending;
    /** Numer nastepnej ramki (= liczba tyknietych ramek). */
    private long frame;

    /** {@code player} i {@code other} to indeksy graczy; {@code dist} i
     * {@code reach} w setnych metra. */
    record Event(long frame, String kind, int player, int other, int dist, int angle, int x, int y, int z,
                 String check, int reach) {
    }

    private final ArrayDeque<Event> events = new ArrayDeque<>();

    /**
     * The three lists must have the same length and order. Index i is the same player in every
     * list and track. The player set is fixed here.
     */
    public Recorder(List<UUID> ids, List<String> names, List<Integer> teams) {
        this.ids = List.copyOf(ids);
        this.names = List.copyOf(names);
        this.teams = List.copyOf(teams);
        int n = ids.size();
        this.x = new int[n][FRAMES];
        this.y = new int[n][FRAMES];
        this.z = new int[n][FRAMES];
        this.yaw = new short[n][FRAMES];
        this.pitch = new short[n][FRAMES];
        this.st = new byte[n][FRAMES];
        this.pending = new int[n];
    }

    /** Indeks gracza w nagraniu albo -1, gdy go w nim nie ma. */
    public int indexOf(UUID id) {
        return ids.indexOf(id);
    }

    /** Numer biezacej ramki. */
    public long frame() {
        return frame;
    }

    /**
     * Zapisuje ramke gracza {@code i}: polozenie, kamere i bity stanu razem
     * z zaznaczonymi wczesniej przez {@link #mark}.
     */
    public void capture(int i, double px, double py, double pz, float yawDeg, float pitchDeg, int bits) {
        if (i < 0 || i >= ids.size()) {
            return;
        }
        // Each slot is reused every FRAMES ticks, e.g. frame 1200 overwrites slot 0.
        final int at = (int) (frame % FRAMES);
        x[i][at] = (int) Math.round(px * 100);
        y[i][at] = (int) Math.round(py * 100);
        z[i][at] = (int) Math.round(pz * 100);
        // yaw zawijany do -180..180
        float w = yawDeg % 360f;
        // Java's % keeps the sign of the dividend. For example, 540 gives 180 and -200 gives 160.
        if (w > 180f) {
            w -= 360f;
        } else if (w < -180f) {
            w += 360f;
        }
        yaw[i][at] = (short) Math.round(w * 10f);
        pitch[i][at] = (short) Math.round(pitchDeg * 10f);
        st[i][at] = (byte) ((bits | pending[i]) & 0x7F);
        // Cleared so that a mark reaches exactly one captured frame.
        pending[i] = 0;
    }

    /**
     * Domyka tick: gracze, ktorych nie zapisano, dostaja {@link #ABSENT},
     * a licznik ramek rosnie o jeden.
     */
    public void endFrame(boolean[] captured) {
        // Call once per tick after all capture calls for that tick. capture writes to the current
        // frame's slot, and this advances it.
        int at = (int) (frame % FRAMES);
        for (int i = 0; i < ids.size(); i++) {
            // A null array marks everyone absent. An absent frame keeps whatever position and
            // camera values its slot held FRAMES ticks earlier, so only st tells it apart. Its
            // pending marks stay for the next capture.
            if (captured == null || !captured[i]) {
                st[i][at] = (byte) ABSENT;
            }
        }
        frame++;
    }

    /** Zaznacza stan do nastepnego {@link #capture}. */
    public void mark(int i, int bit) {
        if (i >= 0 && i < ids.size()) {
            pending[i] |= bit;
        }
    }

    private void add(Event e) {
        events.addLast(e);
        while (events.size() > MAX_EVENTS) {
            events.removeFirst();
        }
    }

    /** Trafienie z domyslnym zasiegiem. */
    public void hit(int attacker, int victim, double dist, double angle) {
        hit(attacker, victim, dist, angle, DEFAULT_REACH);
    }

    public void hit(int attacker, int victim, double dist, double angle, double reach) {
        // Distance and reach are stored in hundredths, e.g. 3.456 becomes 346. The angle is
        // rounded to whole units.
        add(new Event(frame, "hit", attacker, victim,
                (int) Math.round(dist * 100), (int) Math.round(angle),
                0, 0, 0, null, (int) Math.round(reach * 100)));
    }

    public void block(String kind, int player, int bx, int by, int bz) {
        add(new Event(frame, kind, player, -1, 0, 0, bx, by, bz, null, 0));
    }

    public void flag(int player, String check, double value) {
        // A negative value means "no value". It is stored as -1, and the export then leaves out
        // "d".
        add(new Event(frame, "flag", player, -1,
                value < 0 ? -1 : (int) Math.round(value * 100), 0, 0, 0, 0, check, 0));
    }

    /** Najstarsza klatka, o jaka da sie poprosic. */
    public long firstFrame() {
        // For example, at frame 1500 this gives 300. Before the buffer first fills, it gives 0.
        return Math.max(0, frame - FRAMES);
    }

    /** Gzipowany JSON nagrania. */
    public byte[] export(UUID suspect) {
        return snapshot(suspect).get();
    }

    /**
     * Kopiuje bufor od razu; budowa JSON-a i kompresja dzieja sie dopiero
     * przy wywolaniu zwroconego suppliera.
     */
    public Supplier<byte[]> snapshot(UUID suspect) {
        final long first = firstFrame();
        // n is at most FRAMES. It is 0 before the first endFrame, which gives empty tracks.
        final int n = (int) (frame - first);
        final int players = ids.size();
        // Copied now, so captures made after this call do not change the supplier's output. The
        // supplier reads only these copies and the lists copied in the constructor.
        final int[][] cx = new int[players][n];
        final int[][] cy = new int[players][n];
        final int[][] cz = new int[players][n];
        final short[][] cyaw = new short[players][n];
        final short[][] cpitch = new short[players][n];
        final byte[][] cst = new byte[players][n];
        for (int i = 0; i < players; i++) {
            for (int k = 0; k < n; k++) {
                int at = (int) ((first + k) % FRAMES);
                cx[i][k] = x[i][at];
                cy[i][k] = y[i][at];
                cz[i][k] = z[i][at];
                cyaw[i][k] = yaw[i][at];
                cpitch[i][k] = pitch[i][at];
                cst[i][k] = st[i][at];
            }
        }
        final List<Event> ev = new ArrayList<>();
        for (Event e : events) {
            // Events older than the first exported frame are dropped, so every "t" is at least 0.
            // Events of the still open frame are put on the last closed one, so every "t" is below
            // n; with no closed frame there is nothing to put them on.
            if (e.frame() >= first && n > 0) {
                ev.add(e);
            }
        }
        return () -> {
            JsonObject root = new JsonObject();
            root.addProperty("v", 1);
            root.addProperty("tickMs", 50);
            root.addProperty("frames", n);
            JsonArray pl = new JsonArray();
            JsonArray tr = new JsonArray();
            for (int i = 0; i < players; i++) {
                JsonObject o = new JsonObject();
                o.addProperty("uuid", ids.get(i).toString());
                o.addProperty("name", names.get(i));
                o.addProperty("team", teams.get(i));
                o.addProperty("suspect", ids.get(i).equals(suspect));
                pl.add(o);
                JsonObject t = new JsonObject();
                t.add("x", ints(cx[i]));
                t.add("y", ints(cy[i]));
                t.add("z", ints(cz[i]));
                t.add("yaw", shorts(cyaw[i]));
                t.add("pitch", shorts(cpitch[i]));
                JsonArray s = new JsonArray();
                for (byte b : cst[i]) {
                    s.add((int) b);
                }
                t.add("st", s);
                tr.add(t);
            }
            root.add("players", pl);
            root.add("tracks", tr);
            JsonArray je = new JsonArray();
            for (Event e : ev) {
                JsonObject o = new JsonObject();
                // "t" is an index into this export's track arrays, not the absolute frame number.
                o.addProperty("t", Math.min(e.frame() - first, n - 1));
                o.addProperty("k", e.kind());
                o.addProperty("p", e.player());
                if (e.kind().equals("hit")) {
                    o.addProperty("o", e.other());
                    o.addProperty("d", e.dist());
                    o.addProperty("a", e.angle());
                    // Domyslnego reach (3.00) nie zapisujemy.
                    if (e.reach() > 0 && e.reach() != Math.round(DEFAULT_REACH * 100)) {
                        // A reader must take a missing "r" as 3.00 m. A reach of 0 is left out as
                        // well.
                        o.addProperty("r", e.reach());
                    }
                } else if (e.kind().equals("flag")) {
                    o.addProperty("c", e.check());
                    if (e.dist() >= 0) {
                        o.addProperty("d", e.dist());
                    }
                } else {
                    o.addProperty("x", e.x());
                    o.addProperty("y", e.y());
                    o.addProperty("z", e.z());
                }
                je.add(o);
            }
            root.add("events", je);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Writing to an in-memory stream does not fail on I/O in practice. Any exception
                // is still rethrown unchecked, because a Supplier cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        };
    }

    private static JsonArray ints(int[] a) {
        JsonArray out = new JsonArray(a.length);
        for (int v : a) {
            out.add(v);
        }
        return out;
    }

    private static JsonArray shorts(short[] a) {
        JsonArray out = new JsonArray(a.length);
        for (short v : a) {
            out.add(v);
        }
        return out;
    }
}
