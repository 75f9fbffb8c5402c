/*
 * Holds a training ship's customisation (theme, crew flag, modules, image frames, spawn point,
 * game terminals, moved catalogue objects and lifts) and converts it to and from JSON. parse
 * starts from a fresh default instance and discards each malformed field or entry on its own: it
 * clamps module sizes and speeds, and it keeps positions only when StationZones accepts them.
 * toJson writes back what the instance holds, rounding free positions to half a block. Each module
 * kind has at most one base, found through base and edit, while copies must carry a position.
 * Theme and colour names also map to block materials for building.
 */
package pl.vellero.wdcz.games;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

/** Ustawienia i moduły statku treningowego. Dekoder nigdy nie rzuca —
 *  uszkodzony/niepełny JSON daje domyślny statek. */
final class ShipSettings {

    /**
     * Only these values of "k" are accepted by parse; a module with any other kind is skipped.
     */
    static final List<String> KINDS  = List.of("holo", "lights", "radar", "reactor", "shuttle");
    static final List<String> KIND_ICONS = List.of("k_holo", "k_lights", "k_radar", "k_reactor", "k_shuttle");
    /**
     * parse keeps a theme only if it is listed here; otherwise the field stays "wd".
     */
    static final List<String> THEMES = List.of("wd", "aurora", "eclipse", "solaris");
    /**
     * Symbol logos accepted by parse, alongside "img:" references that match the id pattern.
     */
    static final List<String> LOGOS  = List.of("wd", "aurora", "eclipse", "solaris", "rank");
    /**
     * Index-aligned with COLOR_RGB: rgb() and colorName look up the value at the same position.
     */
    static final List<String> COLORS = List.of("cyan", "purple", "pink", "white");
    /** Referencyjny RGB każdej nazwy koloru — kolor spoza listy rozstrzyga się do NAJBLIŻSZEJ nazwy. */
    static final int[] COLOR_RGB = {0x22D3EE, 0xA78BFA, 0xF472B6, 0xE6EDF7};
    /**
     * parse does not snap to these steps; it only clamps size to 0.25–4 and speed to 0–4.
     */
    static final float[] SIZES  = {0.5f, 0.75f, 1.0f, 1.5f, 2.0f};
    static final float[] SPEEDS = {0.0f, 0.5f, 1.0f, 2.0f};
    /**
     * parse stops accepting frames at this count, so later entries in the array are skipped.
     */
    static final int MAX_FRAMES = 64;

    /** Moduł bazowy albo kopia; baza i kopia mają tę samą strukturę, kopia musi mieć miejsce. */
    static final class Module {
        String kind;
        boolean copy;          // kopia ≠ baza
        boolean on = true;
        /**
         * placed() tests only x; parse sets or clears all three together, so they stay in step.
         */
        double x = Double.NaN, y = Double.NaN, z = Double.NaN; // NaN = nieustawione
        float yaw;
        float size = 1.0f;
        String color;          // null = domyślny kolor
        float speed = 1.0f;
        /**
         * Either a name from LOGOS or "img:" followed by an image id; toJson writes it only for
         * the holo kind.
         */
        String logo = "wd";    // holo (symbol|img:id)
        Module(String kind) { this.kind = kind; }
        boolean placed() { return !Double.isNaN(x); }
        /**
         * Returns -1 when color is null or is not a COLORS name; for example "pink" gives index 2,
         * which gives 0xF472B6.
         */
        int rgb() { int i = color == null ? -1 : COLORS.indexOf(color); return i < 0 ? -1 : COLOR_RGB[i]; }
    }

    /**
     * Block coordinates of an image frame; face is one of the four values face() accepts.
     */
    record Frame(String img, int x, int y, int z, BlockFace face) {}
    record Spawn(double x, double y, double z, float yaw) {}
    /** Konsola gier. */
    record Terminal(double x, double y, double z) {}
    /** Winda: szyb w kolumnie x/z z przystankami posortowanymi bez powtórzeń. */
    record Lift(int x, int z, List<Integer> stops) {
        /**
         * Duplicates are removed and the rest sorted ascending, so [5, 2, 5] becomes [2, 5];
         * toList makes the stored list unmodifiable.
         */
        Lift { stops = stops.stream().distinct().sorted().toList(); }
    }

    String theme = "wd";
    boolean crew;
    Spawn spawn;
    final List<Terminal> terminals = new ArrayList<>();
    final List<Module> modules = new ArrayList<>();
    final List<Frame> frames = new ArrayList<>();
    /** Obiekty z katalogu (StationLayout.DEFS); trzymane wyłącznie ODMIANY (≠ domyślne origin). */
    final Map<String, StationLayout.Placement> objects = new LinkedHashMap<>();
    /** Windy statku (ShipLifts). */
    final List<Lift> lifts = new ArrayList<>();

    /**
     * Returns the first non-copy module of that kind, or null; parse admits only one base per
     * kind.
     */
    Module base(String kind) {
        for (Module m : modules) if (!m.copy && m.kind.equals(kind)) return m;
        return null;
    }
    /** Baza tworzona na żądanie. */
    Module edit(String kind) {
        // A new base is appended with Module defaults (on, size 1, speed 1, logo "wd", no
        // position).
        Module m = base(kind);
        if (m == null) { m = new Module(kind); modules.add(m); }
        return m;
    }
    /**
     * Returns a new unmodifiable list in modules order; changing it does not touch modules.
     */
    List<Module> copies() { return modules.stream().filter(m -> m.copy).toList(); }

    /**
     * True only when every field still matches a freshly constructed instance, which is also what
     * parse returns for empty input.
     */
    boolean isDefault() {
        return "wd".equals(theme) && !crew && modules.isEmpty() && frames.isEmpty()
                && spawn == null && terminals.isEmpty() && objects.isEmpty() && lifts.isEmpty();
    }
    /**
     * Frame ids come first, then logo ids from any module with the "img:" prefix stripped; each id
     * appears once, in first-seen order.
     */
    List<String> imagesInUse() {
        List<String> out = new ArrayList<>();
        for (Frame f : frames) if (!out.contains(f.img())) out.add(f.img());
        for (Module m : modules)
            if (m.logo != null && m.logo.startsWith("img:") && !out.contains(m.logo.substring(4)))
                out.add(m.logo.substring(4));
        return out;
    }
    /**
     * Removes every frame showing the image and resets any module logo that points to it back to
     * "wd".
     */
    void dropImage(String id) {
        frames.removeIf(f -> f.img().equals(id));
        for (Module m : modules) if (("img:" + id).equals(m.logo)) m.logo = "wd";
    }

    /** Mapowania skórka → Material. */
    static Material doorMaterial(String theme) {
        // A null or unknown theme falls to the default branch, as do the other theme and colour
        // switches below.
        return switch (theme == null ? "" : theme) {
            case "aurora" -> Material.PRISMARINE_BRICKS;
            case "eclipse" -> Material.PURPUR_BLOCK;
            case "solaris" -> Material.SMOOTH_SANDSTONE;
            default -> Material.LIGHT_GRAY_CONCRETE;
        };
    }
    static Material crownMaterial(String theme) {
        return switch (theme == null ? "" : theme) {
            case "aurora" -> Material.VERDANT_FROGLIGHT;
            case "eclipse" -> Material.PEARLESCENT_FROGLIGHT;
            case "solaris" -> Material.SHROOMLIGHT;
            default -> Material.SEA_LANTERN;
        };
    }

    /** Materiały warpu dla skórki. */
    static Material[] warpMaterials(String theme) {
        // A new array is built on each call, so callers can change it without affecting later
        // calls.
        return switch (theme == null ? "" : theme) {
            case "aurora" -> new Material[]{Material.DIAMOND_BLOCK, Material.SEA_LANTERN};
            case "eclipse" -> new Material[]{Material.AMETHYST_BLOCK, Material.CRYING_OBSIDIAN};
            case "solaris" -> new Material[]{Material.GOLD_BLOCK, Material.OCHRE_FROGLIGHT};
            default -> new Material[]{Material.GOLD_BLOCK, Material.SEA_LANTERN};
        };
    }
    /** Materiał świecący dla nazwy koloru albo fallback. */
    static Material glow(String color, Material fallback) {
        return switch (color == null ? "" : color) {
            case "cyan" -> Material.SEA_LANTERN;
            case "purple" -> Material.AMETHYST_BLOCK;
            case "pink" -> Material.PEARLESCENT_FROGLIGHT;
            case "white" -> Material.QUARTZ_BLOCK;
            default -> fallback;
        };
    }

    /** Defensywne parsowanie: cokolwiek niepoprawne przepada (pole/moduł), nigdy nie rzuca. */
    static ShipSettings parse(String json) {
        // Every early return hands back this default instance, so bad input yields a default ship
        // rather than null.
        ShipSettings s = new ShipSettings();
        if (json == null || json.isBlank()) return s;
        JsonObject o;
        // Malformed text raises a Gson syntax exception, and a non-object root such as an array
        // fails in getAsJsonObject; both are caught.
        try { o = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException e) { return s; }
        String th = str(o, "theme");
        if (th != null && THEMES.contains(th)) s.theme = th;
        // A boolean true or the string "true" gives true; numbers, other strings and absent keys
        // give false.
        s.crew = o.has("crew") && o.get("crew").isJsonPrimitive() && o.get("crew").getAsBoolean();
        if (o.has("modules") && o.get("modules").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("modules")) {
                if (!e.isJsonObject()) continue;
                JsonObject j = e.getAsJsonObject();
                String kind = str(j, "k");
                if (kind == null || !KINDS.contains(kind)) continue;
                Module m = new Module(kind);
                m.copy = bool(j, "copy", false);
                m.on = bool(j, "on", true);
                // All three keys must be present. A non-numeric one becomes NaN through num and
                // then fails the finite check, which clears all three.
                if (j.has("x") && j.has("y") && j.has("z")) {
                    m.x = num(j, "x", Double.NaN); m.y = num(j, "y", Double.NaN); m.z = num(j, "z", Double.NaN);
                    if (!Double.isFinite(m.x) || !Double.isFinite(m.y) || !Double.isFinite(m.z)) {
                        m.x = m.y = m.z = Double.NaN; // nieskończona współrzędna = nieustawiona
                    }
                }
                m.yaw = (float) num(j, "yaw", 0);
                // Out-of-range values are clamped: size 10 becomes 4 and size 0.1 becomes 0.25.
                m.size = (float) Math.max(0.25, Math.min(4.0, num(j, "size", 1.0)));
                m.speed = (float) Math.max(0.0, Math.min(4.0, num(j, "speed", 1.0)));
                String col = str(j, "color");
                // An unparseable colour gives null, which means the default colour.
                m.color = col == null ? null : colorName(col); // nazwa albo najbliższa #RRGGBB
                String logo = str(j, "logo");
                // The id after "img:" must be 32 to 36 hex digits or hyphens; otherwise the logo
                // stays "wd".
                if (logo != null && (LOGOS.contains(logo) || logo.matches("img:[0-9a-fA-F-]{32,36}")))
                    m.logo = logo;
                // A copy without a position is dropped first. Then, for bases, the first one of
                // each kind in the array wins.
                if (m.copy && !m.placed()) continue;       // kopia bez miejsca przepada
                if (!m.copy && s.base(kind) != null) continue; // drugi egzemplarz bazowy: dropnięty
                s.modules.add(m);
            }
        }
        if (o.has("frames") && o.get("frames").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("frames")) {
                // Coordinates below are truncated by the int cast, so 3.7 becomes 3 and -0.5
                // becomes 0.
                if (!e.isJsonObject() || s.frames.size() >= MAX_FRAMES) continue;
                JsonObject j = e.getAsJsonObject();
                String img = str(j, "img");
                BlockFace face = face(str(j, "face"));
                if (img == null || face == null || !j.has("x") || !j.has("y") || !j.has("z")) continue;
                s.frames.add(new Frame(img, (int) num(j, "x", 0), (int) num(j, "y", 0),
                        (int) num(j, "z", 0), face));
            }
        }
        if (o.has("spawn") && o.get("spawn").isJsonObject()) {
            JsonObject j = o.getAsJsonObject("spawn");
            // Missing coordinates default to NaN and fail the finite test; yaw defaults to 180.
            double x = num(j, "x", Double.NaN), y = num(j, "y", Double.NaN), z = num(j, "z", Double.NaN);
            // spawn poza strefą statku jest pomijany
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                    && StationZones.inBounds((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)))
                s.spawn = new Spawn(x, y, z, (float) num(j, "yaw", 180));
        }
        if (o.has("terminals") && o.get("terminals").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("terminals")) {
                // At most ShipTerminals.MAX entries are kept, and only those whose "k" is "play".
                if (!e.isJsonObject() || s.terminals.size() >= ShipTerminals.MAX) continue;
                JsonObject j = e.getAsJsonObject();
                double x = num(j, "x", Double.NaN), y = num(j, "y", Double.NaN), z = num(j, "z", Double.NaN);
                if (!"play".equals(str(j, "k")) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                        || !StationZones.inBounds((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z))) continue;
                s.terminals.add(new Terminal(x, y, z));
            }
        }
        if (o.has("objects") && o.get("objects").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("objects")) {
                if (!e.isJsonObject()) continue;
                JsonObject j = e.getAsJsonObject();
                String id = str(j, "id");
                double x = num(j, "x", Double.NaN), y = num(j, "y", Double.NaN), z = num(j, "z", Double.NaN),
                        rot = num(j, "rot", 0);
                // An entry is skipped for an unknown id, a repeated id (the first wins),
                // non-integral coordinates, or a rotation outside 0–3.
                if (id == null || !StationLayout.DEFS.containsKey(id)
                        || s.objects.containsKey(id) || !whole(x) || !whole(y) || !whole(z)
                        || !whole(rot) || rot < 0 || rot > 3
                        || !StationZones.inBounds((int) x, (int) y, (int) z)) continue;
                StationLayout.Placement p = new StationLayout.Placement((int) x, (int) y, (int) z, (int) rot);
                // A placement equal to the catalogue origin is not stored, so the map holds only
                // moved objects.
                if (p.equals(StationLayout.DEFS.get(id).origin())) continue; // domyślny egzemplarz
                s.objects.put(id, p);
            }
        }
        if (o.has("lifts") && o.get("lifts").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("lifts")) {
                if (!e.isJsonObject() || s.lifts.size() >= ShipLifts.MAX_SHAFTS) continue;
                JsonObject j = e.getAsJsonObject();
                double x = num(j, "x", Double.NaN), z = num(j, "z", Double.NaN);
                if (!whole(x) || !whole(z) || !j.has("stops") || !j.get("stops").isJsonArray())
                    continue; // ucięta współrzędna przesunęłaby szyb — wpis przepada
                // The first lift entry for a column wins; later ones in the same column are
                // skipped.
                if (ShipLifts.shaft(s.lifts, (int) x, (int) z) != null) continue; // kolumna zajęta przez inny szyb
                List<Integer> stops = new ArrayList<>();
                // A non-numeric stop becomes NaN and fails whole(). The MAX_STOPS cap counts
                // accepted values before duplicates are removed.
                for (JsonElement y : j.getAsJsonArray("stops")) {
                    double v = y.isJsonPrimitive() && y.getAsJsonPrimitive().isNumber()
                            ? y.getAsDouble() : Double.NaN;
                    if (whole(v) && StationZones.inBounds((int) x, (int) v, (int) z)
                            && stops.size() < ShipLifts.MAX_STOPS) stops.add((int) v);
                }
                List<Integer> kept = new ArrayList<>();
                // Walking the stops in ascending order, a stop is kept only if it lies at least
                // MIN_GAP above the last kept one; with a gap of 3, stops 1, 2, 5, 6 keep 1 and 5.
                for (int y : stops.stream().distinct().sorted().toList()) {
                    if (kept.isEmpty() || y - kept.get(kept.size() - 1) >= ShipLifts.MIN_GAP) kept.add(y);
                }
                // A lift left with no valid stop is not added.
                if (!kept.isEmpty()) s.lifts.add(new Lift((int) x, (int) z, kept));
            }
        }
        return s;
    }

    /**
     * False for NaN and infinities, so absent keys (NaN from num) also fail.
     */
    private static boolean whole(double v) { return Double.isFinite(v) && v == Math.rint(v); }

    /** Zapis: pozycje zaokrąglone do pół bloku, kolor jako #rrggbb. */
    String toJson() {
        JsonObject o = new JsonObject();
        // The "v" key is written but parse does not read it.
        o.addProperty("v", 1);
        o.addProperty("theme", theme);
        o.addProperty("crew", crew);
        JsonArray mods = new JsonArray();
        for (Module m : modules) {
            JsonObject j = new JsonObject();
            j.addProperty("k", m.kind);
            // Written only when true; parse defaults a missing flag to false.
            if (m.copy) j.addProperty("copy", true);
            j.addProperty("on", m.on);
            // An unplaced module is written without coordinates. On reload it stays unplaced, so a
            // copy in that state would be dropped.
            if (m.placed()) {
                j.addProperty("x", round(m.x)); j.addProperty("y", round(m.y)); j.addProperty("z", round(m.z));
            }
            // Yaw is stored rounded to whole degrees.
            j.addProperty("yaw", Math.round(m.yaw));
            j.addProperty("size", m.size);
            // The colour is written as hex from COLOR_RGB, so "purple" gives "#a78bfa". colorName
            // maps that back to the same name at distance 0.
            if (m.color != null) j.addProperty("color", String.format(Locale.ROOT, "#%06x", m.rgb()));
            j.addProperty("speed", m.speed);
            // logo zapisywane tylko dla holo
            if ("holo".equals(m.kind)) j.addProperty("logo", m.logo);
            mods.add(j);
        }
        o.add("modules", mods);
        JsonArray fr = new JsonArray();
        for (Frame f : frames) {
            JsonObject j = new JsonObject();
            j.addProperty("img", f.img()); j.addProperty("x", f.x());
            j.addProperty("y", f.y()); j.addProperty("z", f.z());
            j.addProperty("face", faceName(f.face())); fr.add(j);
        }
        o.add("frames", fr);
        // The spawn, terminals, objects and lifts sections are omitted when empty or null, and
        // parse then leaves those fields at their defaults.
        if (spawn != null) {
            JsonObject j = new JsonObject();
            j.addProperty("x", round(spawn.x())); j.addProperty("y", round(spawn.y()));
            j.addProperty("z", round(spawn.z())); j.addProperty("yaw", Math.round(spawn.yaw()));
            o.add("spawn", j);
        }
        if (!terminals.isEmpty()) {
            JsonArray ts = new JsonArray();
            for (Terminal t : terminals) {
                JsonObject j = new JsonObject();
                j.addProperty("k", "play");
                j.addProperty("x", round(t.x())); j.addProperty("y", round(t.y())); j.addProperty("z", round(t.z()));
                ts.add(j);
            }
            o.add("terminals", ts);
        }
        if (!objects.isEmpty()) {
            JsonArray os = new JsonArray();
            for (var e : objects.entrySet()) {
                JsonObject j = new JsonObject();
                j.addProperty("id", e.getKey());
                j.addProperty("x", e.getValue().x()); j.addProperty("y", e.getValue().y());
                j.addProperty("z", e.getValue().z()); j.addProperty("rot", e.getValue().rot());
                os.add(j);
            }
            o.add("objects", os);
        }
        if (!lifts.isEmpty()) {
            JsonArray ls = new JsonArray();
            for (Lift l : lifts) {
                JsonObject j = new JsonObject();
                j.addProperty("x", l.x()); j.addProperty("z", l.z());
                JsonArray ys = new JsonArray();
                for (int y : l.stops()) ys.add(y); // posortowane przy konstrukcji
                j.add("stops", ys);
                ls.add(j);
            }
            o.add("lifts", ls);
        }
        return o.toString();
    }

    /** Nazwa z COLORS bez zmian, #RRGGBB na NAJBLIŻSZĄ nazwę (odległość RGB); niepoprawny zapis = null. */
    static String colorName(String c) {
        if (COLORS.contains(c)) return c;
        int rgb;
        try { rgb = Integer.parseInt(c.replace("#", ""), 16); } catch (NumberFormatException e) { return null; }
        int best = 0; long bestD = Long.MAX_VALUE;
        for (int i = 0; i < COLOR_RGB.length; i++) {
            long dr = (rgb >> 16 & 0xff) - (COLOR_RGB[i] >> 16 & 0xff);
            long dg = (rgb >> 8 & 0xff) - (COLOR_RGB[i] >> 8 & 0xff);
            long db = (rgb & 0xff) - (COLOR_RGB[i] & 0xff);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) { bestD = d; best = i; }
        }
        return COLORS.get(best);
    }

    /**
     * Only the four single-letter horizontal faces are accepted; null makes parse skip the frame.
     */
    static BlockFace face(String f) {
        return switch (f == null ? "" : f) {
            case "n" -> BlockFace.NORTH; case "e" -> BlockFace.EAST;
            case "s" -> BlockFace.SOUTH; case "w" -> BlockFace.WEST;
            default -> null;
        };
    }
    static String faceName(BlockFace f) {
        // Every face other than NORTH, EAST or SOUTH maps to "w"; frames built by face() only ever
        // hold WEST otherwise.
        return switch (f) { case NORTH -> "n"; case EAST -> "e"; case SOUTH -> "s"; default -> "w"; };
    }

    /**
     * Rounds to the nearest half: 3.3 becomes 3.5 and 3.2 becomes 3.0.
     */
    private static double round(double v) { return Math.round(v * 2) / 2.0; }
    private static String str(JsonObject o, String key) {
        // A numeric primitive is returned as its text, so "k": 5 yields "5" and then fails the
        // KINDS check.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }
    private static boolean bool(JsonObject o, String key, boolean def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsBoolean() : def;
    }
    private static double num(JsonObject o, String key, double def) {
        // A non-numeric primitive such as "abc" throws NumberFormatException from getAsDouble, and
        // the default is returned instead.
        try { return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : def; }
        catch (NumberFormatException e) { return def; }
    }
}
