package pl.vellero.wdcz.games;

import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;

/**
 * Zmiany na statku wzgledem szablonu ({@link TrainingDeck}): to, co gracze
 * postawili (stan bloku) lub usuneli ({@link #AIR}).
 *
 * Zapis: gzipowany JSON {"v":1,"palette":[...],"cells":[x,y,z,idx,...]} w base64.
 * Wspolrzedne pakowane do jednego long ({@link #key}).
 *
 * Pkt = czwierc-punkty / 4, zaokraglone w gore: postawiony blok liczy sie za
 * PLACED_QUARTERS, usuniety (powietrze) za REMOVED_QUARTERS. Liczniki sa
 * aktualizowane przy kazdej zmianie ({@link #put}/{@link #remove}), wiec
 * {@link #points()} jest O(1).
 */
final class StationEdits {

    /** Stan oznaczajacy usuniety blok. */
    static final String AIR = "minecraft:air";

    /** Wersja formatu zapisu; pole "v" jest zapisywane i wymagane przy dekodowaniu. */
    static final int VERSION = 1;

    /** Limit liczby zmienionych komorek. */
    static final int MAX_CELLS = 500_000;

    /** Prog ostrzezenia o liczbie zmienionych komorek. */
    static final int WARN_CELLS = 450_000;

    /** Czwierc-punkty za postawiony blok. */
    static final int PLACED_QUARTERS = 4;

    /** Czwierc-punkty za usuniety blok (powietrze). */
    static final int REMOVED_QUARTERS = 1;

    /** Uklad, wzgledem ktorego liczone sa {@link #expected} i {@link #base}. */
    private StationLayout layout = StationLayout.TEMPLATE;

    /**
     * Null falls back to the template layout, so layout is never null.
     */
    void layout(StationLayout l) { layout = l == null ? StationLayout.TEMPLATE : l; }

    StationLayout layout() { return layout; }

    /** Pakuje wspolrzedne do jednego long (kazda os przesunieta o 512, y i z po 20 bitow). */
    static long key(int x, int y, int z) {
        // Each field must stay in its bits: every coordinate at least -512, and y and z below 2^20
        // - 512, or it spills into the next field. Example: key(0, 64, -3) = 512<<40 | 576<<20 |
        // 509.
        return ((long) (x + 512) << 40) | ((long) (y + 512) << 20) | (z + 512);
    }

    static int x(long k) {
        return (int) (k >> 40) - 512;
    }

    static int y(long k) {
        return (int) ((k >> 20) & 0xFFFFF) - 512;
    }

    static int z(long k) {
        return (int) (k & 0xFFFFF) - 512;
    }

    int size() {
        return cells.size();
    }

    /** Zmienione komorki: klucz {@link #key} -&gt; stan bloku. */
    private final Map<Long, String> cells = new LinkedHashMap<>();

    /** Liczniki postawionych i usunietych blokow wsrod zmian. */
    private int placed, removed;

    /** Rozmiar po zastosowaniu listy zmian (null = cofniecie komorki), bez zmiany mapy. */
    int sizeAfter(Map<Long, String> changes) {
        int n = cells.size();
        for (var e : changes.entrySet()) {
            boolean had = cells.containsKey(e.getKey());
            // Replacing an existing state or reverting an absent cell does not change the size.
            if (e.getValue() != null && !had) n++; else if (e.getValue() == null && had) n--;
        }
        return n;
    }

    /** Suma czwierc-punktow / 4, zaokraglona w gore. */
    static int points(long quarters) {
        // Ceiling division: 1 placed + 1 removed = 5 quarters gives 2 points, and 0 quarters gives
        // 0.
        return (int) ((quarters + 3) / 4);
    }

    /** Aktualna wartosc. */
    int points() {
        return points(quarters());
    }

    long quarters() {
        // Multiplied as long so large counters cannot overflow int.
        return placed * (long) PLACED_QUARTERS + removed * (long) REMOVED_QUARTERS;
    }

    int placed() {
        return placed;
    }

    int removed() {
        return removed;
    }

    String get(int x, int y, int z) {
        return cells.get(key(x, y, z));
    }

    /** Punkty po zastosowaniu listy zmian, bez ich zatwierdzania. */
    int pointsAfter(Map<Long, String> changes) {
        long q = quarters();
        for (var e : changes.entrySet())
            q += quarters(e.getValue()) - quarters(cells.get(e.getKey()));
        return points(q);
    }

    /** Czwierc-punkty stanu komorki: brak stanu = 0, powietrze = REMOVED_QUARTERS,
     *  reszta = PLACED_QUARTERS. */
    static int quarters(String state) {
        if (state == null)
            return 0;
        return AIR.equals(state) ? REMOVED_QUARTERS : PLACED_QUARTERS;
    }

    /** Dolicza (sign = 1) lub odejmuje (sign = -1) stan od licznikow. */
    private void count(String state, int sign) {
        if (state == null)
            return;
        if (AIR.equals(state))
            removed += sign;
        else
            placed += sign;
    }

    boolean isEmpty() {
        return cells.isEmpty();
    }

    boolean has(int x, int y, int z) {
        return cells.containsKey(key(x, y, z));
    }

    /** Stan, jaki powinien byc w komorce: najpierw przeniesiony przez uklad,
     *  potem wlasna zmiana, na koncu {@link #base}. */
    String expected(int x, int y, int z) {
        long k = key(x, y, z);
        if (!layout.isTemplate()) {
            // A state moved by the layout takes precedence over this cell's own edit.
            String obj = layout.movedState(k);
            if (obj != null) return obj;
        }
        String own = cells.get(k);
        return own != null ? own : base(x, y, z);
    }

    /** Stan komorki bez zmian: pole zwolnione przez uklad albo szablon. */
    String base(int x, int y, int z) {
        if (!layout.isTemplate()) {
            // A vacated state replaces the template in cells the layout has cleared.
            String bg = layout.vacatedState(key(x, y, z));
            if (bg != null) return bg;
        }
        return template(x, y, z);
    }

    /** Stan szablonu; brak bloku lub powietrze = {@link #AIR}. */
    static String template(int x, int y, int z) {
        TrainingDeck.Op op = TrainingDeck.templateAt(x, y, z);
        if (op == null || DeckBuild.air(op.m()))
            return AIR;
        return op.m().getKey().toString() + (op.state() == null ? "" : op.state());
    }

    /** Wspolne instancje napisow stanow, by powtarzajace sie stany nie zajmowaly pamieci wielokrotnie. */
    private final Map<String, String> states = new HashMap<>();

    void put(int x, int y, int z, String data) {
        // An equal string already seen is reused, so repeated states share one instance. This map
        // is emptied only by clear.
        String state = states.computeIfAbsent(data, s -> s);
        // The old state returned by put is subtracted before the new one is added, so overwriting
        // a cell with the same state leaves the counters unchanged.
        count(cells.put(key(x, y, z), state), -1);
        count(state, 1);
    }

    void remove(int x, int y, int z) {
        count(cells.remove(key(x, y, z)), -1);
    }

    void clear() {
        cells.clear();
        states.clear();
        placed = 0;
        removed = 0;
    }

    /** Operacje stawiajace zmiany; nierozpoznane stany sa pomijane. */
    List<TrainingDeck.Op> applyOps() {
        List<TrainingDeck.Op> out = new ArrayList<>(cells.size());
        for (var e : cells.entrySet()) {
            TrainingDeck.Op op = op(x(e.getKey()), y(e.getKey()), z(e.getKey()), e.getValue());
            if (op != null) out.add(op);
        }
        return out;
    }

    /** Operacje przywracajace szablon (albo powietrze) w zmienionych komorkach. */
    List<TrainingDeck.Op> revertOps() {
        List<TrainingDeck.Op> out = new ArrayList<>(cells.size());
        for (Long l : cells.keySet()) {
            long k = l;
            int x = x(k), y = y(k), z = z(k);
            TrainingDeck.Op t = TrainingDeck.templateAt(x, y, z);
            // A cell with no template block is reverted to air.
            out.add(t != null ? t : new TrainingDeck.Op(x, y, z, Material.AIR, null));
        }
        return out;
    }

    /** Rozbity stan: material i czesc w nawiasach kwadratowych. */
    private record Parsed(Material m, String state) {
    }

    private static final Parsed UNKNOWN = new Parsed(null, null);

    private static final Map<String, Parsed> PARSED = new ConcurrentHashMap<>();

    /** Rozmiar cache'u rozbitych stanow; powyzej niego nowe nie sa zapamietywane. */
    private static final int PARSED_MAX = 16_384;

    /** Limit liczb w tablicy "cells" przy odczycie. */
    private static final int READ_MAX_NUMBERS = 4_000_000;

    /** Zamienia stan na operacje; nie-blok lub nieznany material = null. */
    static TrainingDeck.Op op(int x, int y, int z, String data) {
        Parsed p = PARSED.get(data);
        if (p == null) {
            int at = data.indexOf('[');
            String name = at < 0 ? data : data.substring(0, at);
            Material m = Material.matchMaterial(name);
            // Only block materials count; a non-block material gives the same result as an unknown
            // name.
            p = m != null && m.isBlock()
                    ? new Parsed(m, at < 0 ? null : data.substring(at)) : UNKNOWN;
            // Unknown names are cached as UNKNOWN too, so they are not matched again. Above the
            // limit, new entries are still parsed but not stored.
            if (PARSED.size() < PARSED_MAX) PARSED.put(data, p);
        }
        return p.m() == null ? null : new TrainingDeck.Op(x, y, z, p.m(), p.state());
    }

    /** Kopia zmian do zakodowania poza instancja ({@link #encode(Snapshot)}). */
    record Snapshot(long[] keys, String[] states) {
        int size() { return keys.length; }
    }

    Snapshot snapshot() {
        long[] keys = new long[cells.size()];
        String[] states = new String[cells.size()];
        int i = 0;
        for (var e : cells.entrySet()) {
            // Iteration follows insertion order, so the payload keeps cells in edit order. The
            // arrays are copies, and changes made later do not reach the snapshot.
            keys[i] = e.getKey();
            states[i++] = e.getValue();
        }
        return new Snapshot(keys, states);
    }

    String encode() {
        return encode(snapshot());
    }

    /** Payload z migawki. Statyczne: nie dotyka instancji. */
    static String encode(Snapshot snap) {
        Map<String, Integer> index = new HashMap<>();
        List<String> palette = new ArrayList<>();
        int[] p = new int[snap.size()];
        for (int i = 0; i < p.length; i++) {
            Integer at = index.get(snap.states()[i]);
            if (at == null) {
                at = palette.size();
                index.put(snap.states()[i], at);
                palette.add(snap.states()[i]);
            }
            p[i] = at;
        }
        // Strumieniowo do gzip, w kawalkach po ok. 60k znakow.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(1024, snap.size() * 3));
        // Gzip and base64 write to memory, so this exception is only wrapped as unchecked.
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(bytes, 65536), StandardCharsets.UTF_8)) {
            StringBuilder b = new StringBuilder(65536);
            b.append("{\"v\":").append(VERSION).append(",\"palette\":[");
            for (int i = 0; i < palette.size(); i++) {
                if (i > 0) b.append(',');
                // JsonPrimitive prints as a quoted, escaped JSON string, so quotes or backslashes
                // in a state cannot break the payload.
                b.append(new JsonPrimitive(palette.get(i)));
            }
            b.append("],\"cells\":[");
            for (int i = 0; i < p.length; i++) {
                long k = snap.keys()[i];
                if (i > 0) b.append(',');
                b.append(x(k)).append(',').append(y(k)).append(',').append(z(k)).append(',').append(p[i]);
                // Flushing the builder into the gzip stream keeps its memory bounded no matter how
                // many cells there are.
                if (b.length() > 60_000) {
                    out.append(b);
                    b.setLength(0);
                }
            }
            b.append("]}");
            out.append(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Read only after the try block has closed the writer, which writes the gzip trailer;
        // earlier bytes would be a truncated stream.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Odczytuje zapis z {@link #encode}; komorki spoza stref lub z blednym indeksem
     *  palety sa pomijane. */
    static StationEdits decode(String data) throws IOException {
        StationEdits out = new StationEdits();
        // A null or blank payload decodes to empty edits, not an error.
        if (data == null || data.isBlank()) return out;
        byte[] gz;
        try {
            gz = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IOException("z\u0142y base64", e);
        }
        // Strumieniowo, bez budowania drzewa JSON.
        List<String> palette = List.of();
        int[] nums = new int[0];
        int count = 0;
        int version = -1;
        try (JsonReader r = new JsonReader(new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(gz)), StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "v" -> version = r.nextInt();
                    case "palette" -> {
                        List<String> list = new ArrayList<>();
                        r.beginArray();
                        while (r.hasNext()) list.add(r.nextString());
                        r.endArray();
                        palette = list;
                    }
                    case "cells" -> {
                        nums = new int[4096];
                        r.beginArray();
                        while (r.hasNext()) {
                            if (count == nums.length) {
                                if (count >= READ_MAX_NUMBERS)
                                    throw new IOException("za du\u017co zmian w zapisie statku");
                                // Capacity doubles from 4096 but never passes the cap. Example:
                                // after 2,097,152 it grows to 4,000,000, which is 1,000,000 cells.
                                nums = Arrays.copyOf(nums, (int) Math.min(
                                        (long) READ_MAX_NUMBERS, (long) count * 2));
                            }
                            nums[count++] = r.nextInt();
                        }
                        r.endArray();
                    }
                    default -> r.skipValue();
                }
            }
            r.endObject();
        } catch (RuntimeException e) {
            // Gson reports bad tokens or types as runtime exceptions, and these are rethrown as
            // IOException so callers handle a single failure type.
            throw new IOException("uszkodzony zapis statku: " + e.getMessage(), e);
        }
        // A payload without "v" leaves version at -1 and is rejected here.
        if (version != VERSION)
            throw new IOException("nieznana wersja zapisu statku");
        // Cells are resolved only after the whole object is read, so "palette" may come after
        // "cells". A trailing group of fewer than 4 numbers is ignored.
        for (int i = 0; i + 3 < count; i += 4) {
            int x = nums[i], y = nums[i + 1], z = nums[i + 2], p = nums[i + 3];
            if (p < 0 || p >= palette.size() || !StationZones.inBounds(x, y, z))
                continue;
            // Going through put keeps the counters and shared state strings consistent. A repeated
            // coordinate overwrites the earlier one.
            out.put(x, y, z, palette.get(p));
        }
        return out;
    }
}
