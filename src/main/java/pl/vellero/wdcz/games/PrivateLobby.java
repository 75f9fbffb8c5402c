/*
 * Holds the setup of a private game room: the chosen mode, map, team size, rule values, and the
 * team rosters and spectators as lists of UUIDs. Each Mode constant supplies its allowed sizes,
 * maps, rule rows with their options, and default rule values. Changing mode or size calls
 * shuffle, which rebuilds the team slots from maxTeams and redistributes the given members at
 * random. Callers pass the current member list to setMode, setSize, shuffle and sync; sync drops
 * ids no longer present and parks newcomers as spectators. problem and uneven report whether the
 * current split can start and whether team sizes differ.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/** Ustawienia i druzyny sali prywatnej. */
final class PrivateLobby {
    final UUID host;

    /**
     * key names the rule the option writes; value is what a non-toggling row stores when the
     * option is picked.
     */
    record Option(String key, int value, String icon, String label) {}
    /**
     * When toggles is true, each option is an independent on/off switch stored as 1 or 0;
     * otherwise the row's options share one key and picking one replaces the others.
     */
    record Row(String label, boolean toggles, List<Option> options) {}
    record MapDef(String id, String icon, String name) {}

    enum Mode {
        BEDWARS("bedwars", "bed", "BED WARS", "bw", List.of(1, 2, 3, 4),
            List.of(new MapDef("orbita", "em_rdzen", "ORBITA"), new MapDef("korona", "em_solaris", "KORONA SOLARIS"), new MapDef("odlamki", "em_eclipse", "ODŁAMKI ECLIPSE")),
            List.of(
                new Row("priv_row_twists", true, List.of(
                    new Option("core", 1, "k_reactor", "priv_r_core"), new Option("drop", 1, "k_drop", "priv_r_drop"),
                    new Option("finale", 1, "nova", "priv_r_finale"))),
                new Row("priv_row_tempo", false, List.of(new Option("tempo", 1, "k_x1", "priv_r_tempo1"), new Option("tempo", 2, "k_x2", "priv_r_tempo2")))
            ), Map.of("core", 1, "drop", 1, "finale", 1, "tempo", 1)),
        SKYWARS("skywars", "skyring", "SKYWARS", "sw", List.of(1, 2, 3, 4),
            List.of(new MapDef("aurora", "em_aurora", "AURORA"), new MapDef("eclipse", "em_eclipse", "ECLIPSE"), new MapDef("solaris", "em_solaris", "SOLARIS")),
            List.of(
                new Row("priv_row_chests", false, List.of(new Option("chests", 0, "iron", "priv_r_chests0"), new Option("chests", 1, "diamond", "priv_r_chests1"))),
                new Row("priv_row_skydrop", true, List.of(new Option("drop", 1, "k_drop", "priv_r_skydrop")))
            ), Map.of("chests", 0, "drop", 1)),
        FLAGWARS("flagwars", "warpflag", "FLAG WARS", "fw", List.of(2, 3, 4),
            List.of(new MapDef("sluzy", "em_rdzen", "ŚLUZY"), new MapDef("szczelina", "em_aurora", "SZCZELINA"), new MapDef("kuznie", "em_solaris", "KUŹNIE")),
            List.of(
                new Row("priv_row_captures", false, List.of(new Option("captures", 1, "#1", "priv_r_captures"), new Option("captures", 3, "#3", "priv_r_captures"), new Option("captures", 5, "#5", "priv_r_captures"))),
                new Row("priv_row_minutes", false, List.of(new Option("minutes", 10, "#10", "priv_r_minutes"), new Option("minutes", 15, "#15", "priv_r_minutes"), new Option("minutes", 20, "#20", "priv_r_minutes")))
            ), Map.of("captures", 3, "minutes", 10)),
        BRIDGE("bridge", "wool_blue", "THE BRIDGE", "br", List.of(1, 2),
            List.of(new MapDef("przeslo", "em_rdzen", "PRZĘSŁO"), new MapDef("kanion", "em_solaris", "KANION"), new MapDef("rozpadlina", "em_aurora", "ROZPADLINA")),
            List.of(
                new Row("priv_row_points", false, List.of(new Option("points", 3, "#3", "priv_r_points"), new Option("points", 5, "#5", "priv_r_points"))),
                new Row("priv_row_twists", true, List.of(
                    new Option("charge", 1, "clutch", "priv_r_charge"), new Option("anomaly", 1, "k_holo", "priv_r_anomaly"),
                    new Option("anchor", 1, "k_chain", "priv_r_anchor")))
            ), Map.of("points", 5, "charge", 1, "anomaly", 1, "anchor", 1));

        final String id, key, title, tag;
        final List<Integer> sizes;
        final List<MapDef> maps;
        final List<Row> rows;
        final Map<String, Integer> defaults;
        Mode(String id, String key, String title, String tag, List<Integer> sizes, List<MapDef> maps, List<Row> rows, Map<String, Integer> defaults) {
            this.id = id; this.key = key; this.title = title; this.tag = tag;
            this.sizes = sizes; this.maps = maps; this.rows = rows; this.defaults = defaults;
        }
        String column() { return this == BRIDGE ? "bridgeblock" : key; }
        /**
         * Number of team slots for a given players-per-team size; only SKYWARS varies, giving 12
         * slots for solo, 8 for pairs and 6 for anything larger.
         */
        int maxTeams(int size) { return switch (this) {
            case BEDWARS -> 4;
            case SKYWARS -> size == 1 ? 12 : size == 2 ? 8 : 6;
            case FLAGWARS, BRIDGE -> 2;
        }; }
        /**
         * FLAGWARS has at most two teams and problem requires two players in each, so four is its
         * smallest startable crew.
         */
        int minCrew() { return this == FLAGWARS ? 4 : 2; }
        /**
         * Returns null for an unknown id, so callers must check the result.
         */
        static Mode byId(String id) {
            for (Mode m : values()) if (m.id.equals(id)) return m;
            return null;
        }
    }

    private Mode mode = Mode.BEDWARS;
    /**
     * map indexes mode.maps, and size is players per team; 2 is in every mode's size list.
     */
    private int map, size = 2;
    private final Map<String, Integer> rules = new java.util.LinkedHashMap<>();
    private final List<List<UUID>> teams = new ArrayList<>();
    private final List<UUID> spectators = new ArrayList<>();
    private UUID selected;
    private final Random random;

    PrivateLobby(UUID host, Random random) {
        this.host = host;
        this.random = random;
        // Rules are seeded before resetTeams, which only needs mode and size, both already set by
        // their field initialisers.
        rules.putAll(mode.defaults);
        resetTeams();
    }

    Mode mode() {
        return mode;
    }

    int mapIndex() {
        return map;
    }

    MapDef mapDef() {
        return mode.maps.get(map);
    }

    int size() {
        return size;
    }

    int maxTeams() {
        return mode.maxTeams(size);
    }

    Map<String, Integer> rules() {
        // Starting from the defaults guarantees every rule of the current mode has a value, and
        // the overlay only copies keys the mode knows, so the result follows the defaults map's
        // iteration order.
        var out = new java.util.LinkedHashMap<>(mode.defaults);
        for (String k : mode.defaults.keySet()) if (rules.containsKey(k)) out.put(k, rules.get(k));
        return out;
    }

    int rule(String key) {
        // A key that the current mode does not define reads as 0.
        return rules().getOrDefault(key, 0);
    }

    boolean on(Row row, Option o) {
        // For the BEDWARS tempo row with tempo set to 2, only the option with value 2 is lit; in a
        // toggling row an option is lit whenever its rule is 1.
        return rule(o.key()) == o.value() || (row.toggles() && rule(o.key()) == 1);
    }

    List<List<UUID>> teams() {
        List<List<UUID>> out = new ArrayList<>();
        for (List<UUID> t : teams) out.add(List.copyOf(t));
        return out;
    }

    List<List<UUID>> playingTeams() {
        List<List<UUID>> out = new ArrayList<>();
        for (List<UUID> t : teams) if (!t.isEmpty()) out.add(List.copyOf(t));
        return out;
    }

    List<UUID> spectators() {
        return List.copyOf(spectators);
    }

    int playing() {
        int n = 0;
        for (List<UUID> t : teams) n += t.size();
        return n;
    }

    UUID selected() {
        return selected;
    }

    void select(UUID id) {
        selected = id;
    }

    int teamOf(UUID id) {
        for (int i = 0; i < teams.size(); i++) if (teams.get(i).contains(id)) return i;
        return spectators.contains(id) ? -1 : -2;
    }

    void setMode(Mode next, List<UUID> members) {
        // Picking the current mode again is a no-op, so the rosters are not reshuffled.
        if (next == mode) return;
        mode = next;
        map = 0;
        // Keeps the size if the new mode allows it, else falls back to 2, else to the first
        // allowed size; FLAGWARS at size 4 switched to BRIDGE becomes size 2.
        if (!mode.sizes.contains(size)) size = mode.sizes.contains(2) ? 2 : mode.sizes.get(0);
        rules.clear();
        rules.putAll(mode.defaults);
        shuffle(members);
    }

    void setMap(int index) {
        // Out-of-range indexes are ignored, leaving the current map.
        if (index >= 0 && index < mode.maps.size()) map = index;
    }

    void setSize(int next, List<UUID> members) {
        if (!mode.sizes.contains(next) || next == size) return;
        size = next;
        shuffle(members);
    }

    void choose(Row row, Option o) {
        // A toggle flips 1 to 0 and any other value to 1; a choice row stores the option's value
        // directly.
        if (row.toggles()) rules.put(o.key(), rule(o.key()) == 1 ? 0 : 1);
        else rules.put(o.key(), o.value());
    }

    private void resetTeams() {
        teams.clear();
        // The slot count depends on both mode and size, so this must run after either changes.
        for (int i = 0; i < maxTeams(); i++) teams.add(new ArrayList<>());
    }

    /** Rozdziela graczy po rowno; liczbe druzyn dobiera do liczby graczy i rozmiaru druzyny. */
    void shuffle(List<UUID> members) {
        List<UUID> all = new ArrayList<>(members);
        Collections.shuffle(all, random);
        resetTeams();
        spectators.clear();
        selected = null;
        // Players beyond the total team capacity are cut off here and end up as spectators.
        int playing = Math.min(all.size(), maxTeams() * size);
        // need is the ceiling of playing over size, clamped between 1 and maxTeams; the next line
        // raises it to 2 when at least two play, so size 4 with 3 players gives teams of 2 and 1
        // instead of one team of 3.
        int need = Math.max(1, Math.min(maxTeams(), (playing + size - 1) / size));
        if (playing >= 2) need = Math.max(2, need);
        int p = 0;
        for (int i = 0; i < need; i++) {
            // The first playing % need teams get one extra player; BEDWARS at size 2 with 7
            // players gives counts 2, 2, 2, 1.
            int count = playing / need + (i < playing % need ? 1 : 0);
            for (int k = 0; k < count && p < playing; k++) teams.get(i).add(all.get(p++));
        }
        spectators.addAll(all.subList(p, all.size()));
    }

    boolean sync(List<UUID> members) {
        boolean changed = false;
        // The non-short-circuit |= ensures every team list is cleaned even after one reports a
        // change.
        for (List<UUID> t : teams) changed |= t.removeIf(id -> !members.contains(id));
        changed |= spectators.removeIf(id -> !members.contains(id));
        // teamOf returns -2 only for ids found in no team and not among spectators, i.e. new
        // members.
        for (UUID id : members) if (teamOf(id) == -2) {
            spectators.add(id);
            changed = true;
        }
        if (selected != null && !members.contains(selected)) selected = null;
        return changed;
    }

    boolean move(UUID id, int team) {
        // Rejects a bad index, a player already on that team, or a full team; on success the
        // player leaves whatever team or spectator list they were in.
        if (team < 0 || team >= teams.size() || teams.get(team).contains(id)) return false;
        if (teams.get(team).size() >= size) return false;
        remove(id);
        teams.get(team).add(id);
        return true;
    }

    void swap(UUID a, UUID b) {
        int ta = teamOf(a), tb = teamOf(b);
        // Either id may be a spectator (-1); both must be known and distinct, and because the two
        // positions are exchanged in place, no list changes size and no capacity check is needed.
        if (ta == -2 || tb == -2 || a.equals(b)) return;
        List<UUID> la = ta == -1 ? spectators : teams.get(ta);
        List<UUID> lb = tb == -1 ? spectators : teams.get(tb);
        int ia = la.indexOf(a);
        int ib = lb.indexOf(b);
        la.set(ia, b);
        lb.set(ib, a);
    }

    void toSpectators(UUID id) {
        // Only players on a team move; spectators and unknown ids are ignored.
        if (teamOf(id) < 0) return;
        remove(id);
        spectators.add(id);
    }

    boolean fromSpectators(UUID id) {
        if (teamOf(id) != -1) return false;
        int best = -1;
        for (int i = 0; i < teams.size(); i++)
            if (teams.get(i).size() < size && (best < 0 || teams.get(i).size() < teams.get(best).size())) best = i;
        // When every team is full, the spectator stays where they are and false is returned.
        if (best < 0) return false;
        spectators.remove(id);
        teams.get(best).add(id);
        return true;
    }

    private void remove(UUID id) {
        // Clears the id from every list, so a move never leaves a duplicate behind.
        for (List<UUID> t : teams) t.remove(id);
        spectators.remove(id);
    }

    String problem() {
        List<List<UUID>> playing = playingTeams();
        // Returns a message key describing why the game cannot start, or null when it can; only
        // non-empty teams count.
        if (playing.size() < 2) return "priv_too_few";
        if (mode == Mode.FLAGWARS && playing.stream().anyMatch(t -> t.size() < 2)) return "priv_fw_min";
        return null;
    }

    String uneven() {
        List<List<UUID>> playing = playingTeams();
        int min = Integer.MAX_VALUE, max = 0;
        for (List<UUID> t : playing) {
            min = Math.min(min, t.size());
            max = Math.max(max, t.size());
        }
        // Null means there are no playing teams or they are all the same size; otherwise the sizes
        // are joined in team order, e.g. "2 · 1".
        if (playing.isEmpty() || min == max) return null;
        List<String> sizes = new ArrayList<>();
        for (List<UUID> t : playing) sizes.add(String.valueOf(t.size()));
        return String.join(" · ", sizes);
    }
}
