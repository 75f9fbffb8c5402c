// Stand-in of the outside results web service (WDCZ's ApiClient talks to it); not the real service.
package standin.results;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/** The service's state, loaded from data.json and changed by what the plug-in sends; one request at a time. */
final class ResultsState {
    record Reply(int status, JsonElement json, byte[] bytes) {}

    static final class Fail extends RuntimeException {
        final int status;
        final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    static Reply error(int status, String code, String message) {
        return new Reply(status, json("error", message, "code", code), null);
    }

    /** One game server as it reported itself (presence, heartbeat, polls, metrics). */
    private static final class Server {
        final Set<String> online = new LinkedHashSet<>();
        JsonArray players = new JsonArray(), games = new JsonArray();
        JsonObject perf = new JsonObject(), load = new JsonObject(), metrics = new JsonObject();
        int cursor = -1;
        boolean takes;
    }

    private record Command(String server, JsonObject body) {}

    private final JsonObject d;
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final List<JsonObject> notes = new ArrayList<>(), inbox = new ArrayList<>(), invites = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final Map<String, JsonObject> play = new HashMap<>(), privates = new HashMap<>(), loose = new HashMap<>();
    private final Map<String, List<String>> groups = new HashMap<>();
    private final Map<String, Long> lastMessage = new HashMap<>();
    private final Set<String> keyRequests = new HashSet<>(), moved = new HashSet<>();
    private final Random random = new Random();
    private int seq;
    private String method;
    private List<String> path;
    private final List<String> args = new ArrayList<>();

    ResultsState(JsonObject data) {
        d = data;
        for (var e : obj(d, "presence").entrySet()) {
            Server s = server(e.getKey());
            for (JsonElement u : e.getValue().getAsJsonArray()) {
                s.online.add(bare(u.getAsString()));
                JsonObject a = byUuid(u.getAsString());
                s.players.add(json("uuid", bare(u.getAsString()), "name", a == null ? "?" : str(a, "name")));
            }
        }
        for (JsonObject e : objs(d, "friendRequests")) note(e);
        for (JsonObject r : objs(d, "reports")) seq = Math.max(seq, num(str(r, "id").substring(1)));
        for (JsonObject m : objs(d, "messages")) {
            JsonObject from = byId(str(m, "from")), to = byId(str(m, "to"));
            if (from != null && to != null && str(to, "uuid") != null) inbox.add(message(from, to, str(m, "body"), false));
        }
    }

    synchronized JsonObject data() { return d.deepCopy(); }

    /** For tests: what a game server last reported (presence, match poll, metrics), or null. */
    synchronized JsonObject serverReport(String id) {
        Server s = servers.get(id);
        return s == null ? null : json("online", list(new ArrayList<>(s.online)), "players", s.players, "games", s.games,
                "perf", s.perf, "load", s.load, "metrics", s.metrics).deepCopy();
    }

    synchronized Reply handle(String method, List<String> path, Map<String, String> q, JsonObject b) {
        this.method = method;
        this.path = path;
        if (at("GET /station/images/*")) return new Reply(200, null, image(arg(0)));
        JsonElement out = route(q, b);
        if (out == null) throw new Fail(404, "NOT_FOUND", "Nie ma takiej ścieżki: " + method + " /" + String.join("/", path));
        return new Reply(200, out, null);
    }

    private boolean at(String pattern) {
        String[] mp = pattern.split(" ", 2);
        String[] seg = mp[1].substring(1).split("/");
        if (!mp[0].equals(method) || seg.length != path.size()) return false;
        args.clear();
        for (int i = 0; i < seg.length; i++) {
            if (seg[i].equals("*")) args.add(path.get(i));
            else if (!seg[i].equals(path.get(i))) return false;
        }
        return true;
    }

    private String arg(int i) { return args.get(i); }

    private JsonElement route(Map<String, String> q, JsonObject b) {
        if (at("GET /tournaments")) return tournaments();
        if (at("GET /matches")) return matches(q);
        if (at("POST /matches/*/result")) return result(tournamentMatch(arg(0)), b);
        if (at("PUT /matches/*/server")) { tournamentMatch(arg(0)).add("published", b); return ok(); }
        if (at("DELETE /matches/*/server")) { tournamentMatch(arg(0)).remove("published"); return ok(); }
        if (at("PUT /matches/*/stats")) { tournamentMatch(arg(0)).add("stats", arr(b, "players")); return ok(); }
        if (at("POST /matches/*/claim")) return claim(tournamentMatch(arg(0)), b);
        if (at("GET /mm/matches")) return mmMatches(q);
        if (at("POST /mm/matches/*/claim")) return claim(mmMatch(arg(0)), b);
        if (at("POST /mm/matches/*/result")) return result(mmMatch(arg(0)), b);
        if (at("POST /mm/matches/*/details")) { mmMatch(arg(0)).add("details", b); return ok(); }
        if (at("POST /mm/matches/*/void")) return voidMatch(mmMatch(arg(0)), str(b, "reason"));
        if (at("GET /mm/kit-layouts")) return kitLayouts(q);
        if (at("PUT /mm/kit-layouts/*")) { obj(obj(d, "kitLayouts"), str(b, "kit")).add(bare(arg(0)), obj(b, "layout")); return ok(); }
        if (at("POST /mm/private")) return privateStart(b);
        if (at("POST /mm/private/states")) return privateStates(b);
        if (at("POST /mm/private/cancel")) return privateCancel(b);
        if (at("POST /mm/play/states")) return playStates(b);
        if (at("POST /mm/play/join")) return playJoin(b);
        if (at("POST /mm/play/leave")) return playLeave(bare(str(b, "uuid")));
        if (at("POST /mm/play/ready")) return playReady(bare(str(b, "uuid")));
        if (at("GET /mm/play/last")) return playLast(bare(q.get("uuid")));
        if (at("POST /mm/admission")) return admission(b);
        if (at("POST /links/minecraft/request")) return requestLink(b);
        if (at("POST /links/minecraft")) return link(b);
        if (at("GET /players/*/game-prefs")) return json("prefs", prefs(arg(0)));
        if (at("PUT /players/*/game-prefs")) { for (var e : obj(b, "prefs").entrySet()) prefs(arg(0)).add(e.getKey(), e.getValue()); return ok(); }
        if (at("GET /players/*/skins")) return skins(byUuid(arg(0)), "1".equals(q.get("designs")));
        if (at("GET /players/*/pack")) return pack(byUuid(arg(0)) == null ? null : byUuid(arg(0)).get("pack"));
        if (at("GET /resource-pack")) return pack(d.get("resourcePack"));
        if (at("GET /friends")) return friends(byUuid(q.get("uuid")));
        if (at("GET /friends/online")) return online(q);
        if (at("POST /friends/request")) return friendRequest(b);
        if (at("POST /friends/respond")) return friendRespond(b);
        if (at("POST /messages")) return sendMessage(b);
        if (at("GET /messages/unread")) return unread(bare(q.get("uuid")));
        if (at("GET /market/state")) return marketState(byUuid(q.get("uuid")), q.get("lang"), "1".equals(q.get("designs")));
        if (at("GET /market/browse")) return marketBrowse(q);
        if (at("GET /market/price")) return marketPrice(num(q.get("skinId")));
        if (at("POST /market/*")) return marketAction(arg(0), b);
        if (at("POST /training/heartbeat")) return heartbeat(b);
        if (at("POST /training/station-invite")) return stationInvite(b);
        if (at("POST /training/station-answer")) return stationAnswer(b);
        if (at("POST /training/friends")) return trainingFriends(b);
        if (at("POST /training/sessions")) { arr(training(str(b, "uuid")), "sessions").add(b); return ok(); }
        if (at("GET /training/settings")) { JsonObject t = training(q.get("uuid"));
            return json("settings", t.get("range"), "sparring", t.get("sparring"), "bridge", t.get("bridge")); }
        if (at("PUT /training/settings/*")) { training(arg(0)).add("range", obj(b, "settings")); return ok(); }
        if (at("PUT /training/sparring-settings/*")) { training(arg(0)).add("sparring", obj(b, "settings")); return ok(); }
        if (at("PUT /training/bridge-settings/*")) { training(arg(0)).add("bridge", obj(b, "settings")); return ok(); }
        if (at("POST /training/sparring")) return records(str(b, "uuid"), "sparringRecords", b);
        if (at("GET /training/sparring")) return records(q.get("uuid"), "sparringRecords", null);
        if (at("POST /training/bridge")) return records(str(b, "uuid"), "bridgeRecords", b);
        if (at("GET /training/bridge")) return records(q.get("uuid"), "bridgeRecords", null);
        if (at("POST /station/images/*/report")) return reportImage(arg(0), b);
        if (at("GET /station/*")) return station(arg(0));
        if (at("PUT /station/*")) return putStation(arg(0), b);
        if (at("DELETE /station/*")) { for (String k : List.of("data", "changes", "settings")) stationOf(arg(0)).remove(k); return ok(); }
        if (at("POST /station/*/tour")) { stationOf(arg(0)).addProperty("tour", true); return ok(); }
        if (at("GET /faction")) return faction(byUuid(q.get("uuid")), q.get("lang"), null);
        if (at("POST /faction/vote")) return faction(byUuid(str(b, "uuid")), str(b, "lang"), b);
        if (at("POST /faction/join")) return faction(byUuid(str(b, "uuid")), str(b, "lang"), b);
        if (at("GET /ranking")) return ranking(byUuid(q.get("uuid")), q.getOrDefault("scope", "all"));
        if (at("GET /profile")) return profile(q);
        if (at("POST /profile/challenge")) return challenge(b);
        if (at("POST /profile/report")) return report(b);
        if (at("GET /onboarding")) return json("state", onboarding(q.get("uuid")));
        if (at("POST /onboarding/step")) return onboardingStep(b);
        if (at("POST /onboarding/skip")) { onboarding(str(b, "uuid")).addProperty("skipped", bool(b, "skipped"));
            return json("state", onboarding(str(b, "uuid"))); }
        if (at("GET /observers/*")) return json("observer", observer(byUuid(arg(0))));
        if (at("POST /observers/*/target")) return observe(byUuid(arg(0)), str(b, "matchId"));
        if (at("DELETE /observers/*/target")) { JsonObject a = byUuid(arg(0)); if (a != null) a.remove("target"); return ok(); }
        if (at("POST /observers/camera")) return cameras(q.get("server"), b);
        if (at("POST /staff/stop-all")) { arr(d, "stopAllLog").add(b); return ok(); }
        if (at("POST /staff/*")) return staff(arg(0), b);
        if (at("GET /ac/settings")) return obj(d, "ac");
        if (at("POST /ac/cases")) { b.addProperty("id", "ac" + (++seq)); b.addProperty("at", now()); arr(d, "acCases").add(b);
            return json("id", str(b, "id")); }
        if (at("POST /ac/stats")) { d.add("acStats", b); return ok(); }
        if (at("PUT /servers/presence")) return presence(b);
        if (at("POST /servers/metrics")) { server(str(b, "serverId") == null ? "?" : str(b, "serverId")).metrics = b; return ok(); }
        return null;
    }

    // ---- tournaments and matches ----

    private JsonElement tournaments() {
        JsonArray out = new JsonArray();
        for (JsonObject t : objs(d, "tournaments")) {
            out.add(json("id", str(t, "id"), "name", str(t, "name"), "game", str(t, "game"),
                    "status", str(t, "status"), "teamSize", num(t, "teamSize", 0)));
        }
        return json("tournaments", out);
    }

    private JsonObject tournament(String id) {
        for (JsonObject e : objs(d, "tournaments")) if (id != null && id.equals(str(e, "id"))) return e;
        return null;
    }

    private JsonElement matches(Map<String, String> q) {
        JsonObject t = tournament(q.get("tournamentId"));
        if (t == null) throw new Fail(404, "NOT_FOUND", "Nie ma turnieju " + q.get("tournamentId"));
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(t, "matches"))
            if (q.get("status") == null || q.get("status").equals(str(e.getAsJsonObject(), "status"))) out.add(matchJson(e.getAsJsonObject()));
        return json("matches", out);
    }

    private JsonObject tournamentMatch(String id) {
        for (JsonObject t : objs(d, "tournaments"))
            for (JsonObject e : objs(t, "matches")) if (id.equals(str(e, "id"))) return e;
        throw new Fail(404, "NOT_FOUND", "Nie ma meczu " + id);
    }

    private JsonObject tournamentOf(JsonObject m) {
        for (JsonObject t : objs(d, "tournaments")) if (arr(t, "matches").contains(m)) return t;
        return null;
    }

    private JsonObject mmMatch(String id) {
        for (JsonObject e : objs(d, "rankedMatches")) if (id.equals(str(e, "id"))) return e;
        throw new Fail(404, "NOT_FOUND", "Nie ma meczu " + id);
    }

    private JsonObject matchJson(JsonObject m) {
        JsonObject out = new JsonObject();
        for (String k : List.of("id", "bracket", "round", "position", "bestOf", "status", "score1", "score2", "gameMode",
                "ranked", "teamsCount", "arena", "kit", "privateMatch"))
            if (m.has(k)) out.add(k, m.get(k));
        out.add("participant1", participantJson(m.get("participant1")));
        out.add("participant2", participantJson(m.get("participant2")));
        if (m.has("participants")) {
            JsonArray ps = new JsonArray();
            for (JsonElement p : arr(m, "participants")) ps.add(participantJson(p));
            out.add("participants", ps);
        }
        return out;
    }

    private JsonElement participantJson(JsonElement e) {
        if (e == null || !e.isJsonObject() || e.getAsJsonObject().has("winnerOf")) return JsonNull.INSTANCE;
        JsonObject p = e.getAsJsonObject();
        JsonArray ids = new JsonArray(), players = new JsonArray();
        for (JsonElement ref : arr(p, "players")) {
            JsonObject a = account(ref.getAsString());
            if (a != null && str(a, "discordId") != null) ids.add(str(a, "discordId"));
            players.add(a == null ? json("discordUserId", null, "minecraftUuid", bare(ref.getAsString()), "minecraftName", nameOf(ref.getAsString()))
                    : json("discordUserId", str(a, "discordId"), "minecraftUuid", bare(str(a, "uuid")),
                    "minecraftName", str(a, "name"), "ly", a.get("ly"), "rank", rankOf(a)));
        }
        return json("id", str(p, "id"), "name", str(p, "name"), "discordUserIds", ids, "players", players);
    }

    /** The sides of a stored match: participants when listed, else participant1 and participant2. */
    private List<JsonObject> sides(JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        if (m.has("participants") && m.getAsJsonArray("participants").size() >= 2)
            for (JsonElement p : m.getAsJsonArray("participants")) out.add(p.getAsJsonObject());
        else for (String k : List.of("participant1", "participant2"))
            out.add(m.has(k) && m.get(k).isJsonObject() ? m.getAsJsonObject(k) : new JsonObject());
        return out;
    }

    /** Bare uuids of a side's linked players. */
    private List<String> uuidsOf(JsonObject side) {
        List<String> out = new ArrayList<>();
        for (JsonElement ref : arr(side, "players")) {
            JsonObject a = account(ref.getAsString());
            String u = a != null ? bare(str(a, "uuid")) : bare(ref.getAsString());
            if (u != null && u.matches("[0-9a-f]{32}")) out.add(u);
        }
        return out;
    }

    private JsonElement claim(JsonObject m, JsonObject b) {
        String server = str(b, "serverId"), by = str(m, "claimedBy"), assigned = str(m, "server");
        if (!"ready".equals(str(m, "status"))) throw new Fail(409, "NOT_READY", "Mecz nie czeka na rozegranie");
        if (by != null && !by.equals(server) || assigned != null && !assigned.equals(server))
            throw new Fail(409, "CLAIMED", "Mecz zajęty przez serwer " + (by != null ? by : assigned));
        m.addProperty("claimedBy", server);
        m.addProperty("claimedAt", now());
        JsonObject pv = privates.get(str(m, "host"));
        if (pv != null) pv.addProperty("state", "playing");
        return ok();
    }

    /** Score, walkover or winner team; stores it, moves the bracket on and (ranked) the players' LY. */
    private JsonElement result(JsonObject m, JsonObject b) {
        if (!"ready".equals(str(m, "status")) && !"done".equals(str(m, "status")))
            throw new Fail(409, "NOT_READY", "Mecz nie czeka na wynik");
        List<JsonObject> sides = sides(m);
        Integer s1 = b.has("score1") ? b.get("score1").getAsInt() : null, s2 = b.has("score2") ? b.get("score2").getAsInt() : null;
        int winner;
        if (b.has("walkoverWinnerSlot")) winner = List.of(1, 2).contains(b.get("walkoverWinnerSlot").getAsInt())
                ? b.get("walkoverWinnerSlot").getAsInt() - 1 : -2;
        else if (b.has("winnerTeam")) winner = b.get("winnerTeam").getAsInt();
        else if (s1 != null && s2 != null) winner = s1 > s2 ? 0 : s2 > s1 ? 1 : -1;
        else throw new Fail(400, "BAD_REQUEST", "Brak wyniku");
        if (winner >= sides.size() || winner < -1 || s1 != null && (s1 < 0 || s2 < 0))
            throw new Fail(400, "BAD_SCORE", "Nieprawidłowy wynik");
        JsonObject t = tournamentOf(m);
        if (t != null && winner < 0) throw new Fail(422, "TIE", "Remis nie rozstrzyga meczu turniejowego");
        JsonObject reported = json("score1", s1, "score2", s2, "winner", winner);
        if ("done".equals(str(m, "status")) && reported.equals(m.get("reported")))
            return json("status", "done", "unchanged", true, "tournamentFinished", t != null && "finished".equals(str(t, "status")),
                    "ly", m.has("lyChanges") ? m.get("lyChanges") : new JsonArray());
        m.add("reported", reported);
        m.addProperty("status", "done");
        if (s1 != null) { m.addProperty("score1", s1); m.addProperty("score2", s2); }
        JsonArray ly = new JsonArray();
        JsonObject delta = new JsonObject();
        if (t == null && ranked(m))
            for (int k = 0; k < sides.size(); k++) for (String u : uuidsOf(sides.get(k))) {
                JsonObject a = byUuid(u);
                if (a == null) continue;
                Integer before = a.has("ly") && !a.get("ly").isJsonNull() ? a.get("ly").getAsInt() : null;
                int base = before == null ? 1000 : before;
                int after = winner < 0 ? base : k == winner ? base + 20 : Math.max(0, base - 15);
                a.addProperty("ly", after);
                delta.addProperty(u, after - base);
                ly.add(json("minecraftUuid", u, "lyBefore", before, "lyAfter", after, "rank", rankOf(a)));
            }
        m.add("lyChanges", ly);
        remember(m, t, sides, winner, s1 == null ? null : s1 + ":" + s2, delta);
        boolean finished = false;
        if (t != null) {
            advance(t, m, winner);
            finished = true;
            for (JsonObject e : objs(t, "matches")) if (!"done".equals(str(e, "status"))) finished = false;
            if (finished) t.addProperty("status", "finished");
        } else endPlay(m);
        return json("status", "done", "unchanged", false, "tournamentFinished", finished, "ly", ly);
    }

    /** Fills later bracket slots waiting for this match's winner; a match with both sides known becomes ready. */
    private void advance(JsonObject t, JsonObject m, int winner) {
        JsonObject win = sides(m).get(winner);
        for (JsonObject n : objs(t, "matches")) {
            for (String k : List.of("participant1", "participant2"))
                if (n.has(k) && n.get(k).isJsonObject() && str(m, "id").equals(str(n.getAsJsonObject(k), "winnerOf"))) n.add(k, win.deepCopy());
            if ("pending".equals(str(n, "status")) && participantJson(n.get("participant1")).isJsonObject()
                    && participantJson(n.get("participant2")).isJsonObject()) n.addProperty("status", "ready");
        }
    }

    /** A finished match in the history the profile, the staff panel and "last match" read. */
    private void remember(JsonObject m, JsonObject t, List<JsonObject> sides, int winner, String score, JsonObject delta) {
        JsonArray teams = new JsonArray();
        for (JsonObject s : sides) teams.add(list(uuidsOf(s)));
        String kind = t != null ? "tournament" : m.has("privateMatch") ? "private" : str(m, "kind") != null ? str(m, "kind")
                : ranked(m) ? "ranked" : "casual";
        JsonObject h = json("id", str(m, "id"), "kind", kind,
                "mode", str(m, "gameMode"), "arena", str(m, "arena"), "at", now(), "ranked", t == null && delta.size() > 0,
                "teams", teams, "winner", winner < 0 ? null : winner, "score", score, "ly", delta);
        if (t != null) h.add("tournament", json("name", str(t, "name"), "bracket", str(m, "bracket"), "round", num(m, "round", 0)));
        arr(d, "history").add(h);
    }

    /** Two sides as participant1/participant2, more as participants. */
    private static void sidesInto(JsonObject m, JsonArray parts) {
        if (parts.size() == 2) {
            m.add("participant1", parts.get(0));
            m.add("participant2", parts.get(1));
        } else m.add("participants", parts);
    }

    /** A matchmaking match is ranked unless it says ranked:false (or is private or a test). */
    private static boolean ranked(JsonObject m) {
        return (!m.has("ranked") || bool(m, "ranked")) && !m.has("privateMatch") && !"test".equals(str(m, "kind"));
    }

    private JsonElement voidMatch(JsonObject m, String reason) {
        m.addProperty("status", "void");
        m.addProperty("voidReason", reason == null ? "" : reason);
        endPlay(m);
        return ok();
    }

    private JsonElement mmMatches(Map<String, String> q) {
        String sid = q.get("serverId");
        if (sid == null) throw new Fail(400, "BAD_REQUEST", "Brak serverId");
        if (d.has("official") && !d.get("official").getAsBoolean())
            throw new Fail(403, "NOT_OFFICIAL", "Konto nie ma meczów „Szukaj rywala”");
        int capacity = num(q.get("capacity")), active = num(q.get("active"));
        String role = q.get("role");
        server(sid).load = json("address", q.get("address"), "capacity", capacity, "active", active, "role", role, "at", now());
        boolean takes = server(sid).takes = !"tournaments".equals(role) && !"training".equals(role);
        JsonArray out = new JsonArray();
        for (JsonObject m : objs(d, "rankedMatches")) {
            if (!"ready".equals(str(m, "status"))) continue;
            // an unassigned match goes to the first polling server that takes matches and has room
            if (str(m, "server") == null && takes && (capacity < 0 || active < capacity)) { m.addProperty("server", sid); active++; }
            if (sid.equals(str(m, "server"))) out.add(matchJson(m));
        }
        return json("matches", out);
    }

    private JsonElement kitLayouts(Map<String, String> q) {
        JsonObject all = obj(d, "kitLayouts");
        List<String> uuids = List.of(q.getOrDefault("uuids", "").split(","));
        if (q.containsKey("kit")) return json("layouts", layouts(all, q.get("kit"), uuids));
        JsonObject byKit = new JsonObject();
        for (String kit : q.getOrDefault("kits", "").split(",")) if (!kit.isEmpty()) byKit.add(kit, layouts(all, kit, uuids));
        return json("byKit", byKit);
    }

    private static JsonObject layouts(JsonObject all, String kit, List<String> uuids) {
        JsonObject out = new JsonObject();
        JsonObject k = all.has(kit) ? all.getAsJsonObject(kit) : new JsonObject();
        for (String u : uuids) if (k.has(bare(u))) out.add(u, k.get(bare(u)));
        return out;
    }

    // ---- private matches and the play queue ----

    private JsonElement privateStart(JsonObject b) {
        String host = bare(str(b, "host"));
        if (byUuid(host) == null) return json("ok", false, "error", "not_linked");
        JsonArray teams = arr(b, "teams");
        if (teams.size() < 2) return json("ok", false, "error", "teams");
        List<String> everyone = new ArrayList<>();
        for (JsonElement t : teams) for (JsonElement u : t.getAsJsonArray()) everyone.add(bare(u.getAsString()));
        for (JsonElement u : arr(b, "spectators")) everyone.add(bare(u.getAsString()));
        for (String u : everyone) if (play.containsKey(u) && !"searching".equals(str(play.get(u), "state")))
            return json("ok", false, "error", "busy", "who", nameOf(u));
        JsonArray parts = new JsonArray();
        for (JsonElement t : teams) {
            JsonArray ps = t.getAsJsonArray();
            parts.add(json("id", "pv-" + (parts.size() + 1), "name", ps.isEmpty() ? "?" : nameOf(ps.get(0).getAsString()), "players", ps));
        }
        JsonObject m = json("id", "pv" + Long.toHexString(now()) + (++seq), "round", 1, "position", 1, "bestOf", 1, "status", "ready",
                "gameMode", str(b, "mode"), "ranked", false, "teamsCount", teams.size(), "arena", str(b, "map"), "host", host,
                "privateMatch", json("host", host, "rules", obj(b, "rules"), "spectators", arr(b, "spectators")));
        sidesInto(m, parts);
        arr(d, "rankedMatches").add(m);
        privates.put(host, json("state", "open", "matchId", str(m, "id")));
        for (String u : everyone) {
            cancelPlay(u);
            play.put(u, json("state", "matched", "mode", str(b, "mode"), "since", now(), "matchId", str(m, "id"), "private", true,
                    "spectator", !inTeams(teams, u)));
        }
        return json("ok", true, "state", "open", "matchId", str(m, "id"));
    }

    private static boolean inTeams(JsonArray teams, String u) {
        for (JsonElement t : teams) for (JsonElement x : t.getAsJsonArray()) if (u.equals(bare(x.getAsString()))) return true;
        return false;
    }

    private JsonElement privateStates(JsonObject b) {
        JsonObject states = new JsonObject();
        for (JsonElement h : arr(b, "hosts")) {
            JsonObject s = privates.get(bare(h.getAsString()));
            if (s != null) states.add(h.getAsString(), s);
        }
        return json("states", states);
    }

    private JsonElement privateCancel(JsonObject b) {
        JsonObject s = privates.get(bare(str(b, "host")));
        if (s == null || !"open".equals(str(s, "state"))) return json("ok", false);
        JsonObject m = mmMatch(str(s, "matchId"));
        if (str(m, "claimedBy") != null) return json("ok", false);
        m.addProperty("status", "cancelled");
        s.addProperty("state", "cancelled");
        endPlay(m);
        return json("ok", true);
    }

    private JsonObject poolEntry(String mode) {
        for (JsonObject e : objs(d, "pool")) if (e.get("mode").getAsString().equals(mode)) return e;
        return null;
    }

    private boolean tester(JsonObject a, String mode) {
        for (JsonElement e : arr(d, "testers"))
            if (a != null && str(a, "id").equals(str(e.getAsJsonObject(), "userId")) && mode.equals(str(e.getAsJsonObject(), "mode"))) return true;
        return false;
    }

    private JsonElement playJoin(JsonObject b) {
        tickPlay();
        String u = bare(str(b, "uuid")), mode = str(b, "mode");
        JsonObject a = byUuid(u), pool = poolEntry(mode);
        if (a == null) return json("ok", false, "error", "unlinked");
        if (pool == null || "off".equals(str(pool, "state"))) return json("ok", false, "error", "mode_off");
        if (play.containsKey(u)) return json("ok", false, "error", "already", "state", playState(u));
        List<String> crew = new ArrayList<>(List.of(u));
        for (JsonElement c : arr(b, "crew")) if (!crew.contains(bare(c.getAsString()))) crew.add(bare(c.getAsString()));
        for (String c : crew) {
            if ("beta".equals(str(pool, "state")) && !tester(byUuid(c), mode)) return c.equals(u)
                    ? json("ok", false, "error", "denied", "message", "Ten tryb jest w becie – grają w nim tylko testerzy.")
                    : json("ok", false, "error", "crew_beta", "who", nameOf(c));
            if (!c.equals(u) && play.containsKey(c)) return json("ok", false, "error", "crew_busy", "who", nameOf(c));
        }
        JsonObject entry = json("state", "searching", "mode", mode, "since", now(), "leader", u, "crew", list(crew),
                "kits", arr(b, "kits"));
        for (String c : crew) play.put(c, entry);
        tickPlay();
        return json("ok", true, "state", playState(u));
    }

    /** Moves the queue on: full groups get a ready check, confirmed groups a match, late ones fall back. */
    private void tickPlay() {
        long now = now();
        for (var g : new ArrayList<>(groups.entrySet())) {
            List<JsonObject> entries = new ArrayList<>();
            for (String leader : g.getValue()) entries.add(play.get(leader));
            boolean all = true;
            for (JsonObject e : entries) for (JsonElement c : arr(e, "crew")) all &= arr(e, "confirmed").contains(c);
            if (all) matchGroup(g.getKey(), entries);
            else if (now > lng(entries.get(0), "readyUntil")) {
                groups.remove(g.getKey());
                for (JsonObject e : entries) {
                    boolean confirmed = arr(e, "confirmed").size() == arr(e, "crew").size();
                    for (JsonElement c : arr(e, "crew")) if (!confirmed) play.remove(c.getAsString());
                    e.addProperty("state", "searching");
                    e.remove("group");
                    e.remove("confirmed");
                }
            }
        }
        for (JsonElement p : arr(d, "pool")) {
            String mode = str(p.getAsJsonObject(), "mode");
            List<String> leaders = new ArrayList<>();
            for (var e : play.entrySet())
                if (e.getKey().equals(str(e.getValue(), "leader")) && mode.equals(str(e.getValue(), "mode"))
                        && "searching".equals(str(e.getValue(), "state"))) leaders.add(e.getKey());
            leaders.sort((x, y) -> Long.compare(lng(play.get(x), "since"), lng(play.get(y), "since")));
            int teams = num(p.getAsJsonObject(), "teams", 2);
            while (leaders.size() >= teams) {
                List<String> group = new ArrayList<>(leaders.subList(0, teams));
                leaders.removeAll(group);
                String id = "g" + (++seq);
                groups.put(id, group);
                for (String l : group) {
                    play.get(l).addProperty("state", "ready");
                    play.get(l).addProperty("group", id);
                    play.get(l).addProperty("readyUntil", now + 15_000);
                }
            }
        }
    }

    private void matchGroup(String id, List<JsonObject> entries) {
        groups.remove(id);
        JsonArray parts = new JsonArray();
        for (JsonObject e : entries)
            parts.add(json("id", "mm-" + str(e, "leader"), "name", nameOf(str(e, "leader")), "players", arr(e, "crew")));
        JsonArray kits = arr(entries.get(0), "kits");
        String mode = str(entries.get(0), "mode");
        JsonObject m = json("id", "mm" + Long.toHexString(now()) + (++seq), "round", 1, "position", 1, "bestOf", 1,
                "status", "ready", "gameMode", mode, "ranked", true, "teamsCount", entries.size(),
                "kit", "duels".equals(mode) ? (kits.isEmpty() ? "classic" : kits.get(0).getAsString()) : null);
        sidesInto(m, parts);
        arr(d, "rankedMatches").add(m);
        for (JsonObject e : entries) {
            e.addProperty("state", "matched");
            e.addProperty("matchId", str(m, "id"));
            e.addProperty("kit", str(m, "kit"));
        }
    }

    private void cancelPlay(String u) {
        JsonObject e = play.get(u);
        if (e == null) return;
        String group = str(e, "group");
        if (group != null) for (String l : groups.remove(group)) {
            play.get(l).addProperty("state", "searching");
            play.get(l).remove("group");
            play.get(l).remove("confirmed");
        }
        for (JsonElement c : arr(e, "crew")) play.remove(c.getAsString());
        play.remove(u);
    }

    /** A match ended (result, void, cancel): its players leave the queue and the host's private wait ends. */
    private void endPlay(JsonObject m) {
        play.values().removeIf(e -> str(m, "id").equals(str(e, "matchId")));
        JsonObject pv = privates.get(str(m, "host"));
        if (pv != null && str(m, "id").equals(str(pv, "matchId")) && !"cancelled".equals(str(pv, "state"))) privates.remove(str(m, "host"));
    }

    private JsonObject playState(String u) {
        JsonObject e = play.get(u);
        if (e == null) return json("state", "idle");
        String state = str(e, "state");
        JsonObject out = json("state", state, "mode", str(e, "mode"), "ranked", !bool(e, "private"), "since", lng(e, "since"),
                "crew", Math.max(1, arr(e, "crew").size()), "kit", str(e, "kit"), "private", bool(e, "private"),
                "spectator", bool(e, "spectator"));
        List<String> group = groups.get(str(e, "group"));
        if ("ready".equals(state) && group != null) {
            boolean peers = true;
            String opponent = null;
            for (String l : group) {
                for (JsonElement c : arr(play.get(l), "crew"))
                    if (!c.getAsString().equals(u)) peers &= arr(play.get(l), "confirmed").contains(c);
                if (opponent == null && !arr(play.get(l), "crew").contains(new JsonPrimitive(u))) opponent = l;
            }
            out.addProperty("leftMs", Math.max(0, lng(e, "readyUntil") - now()));
            out.addProperty("confirmed", arr(e, "confirmed").contains(new JsonPrimitive(u)));
            out.addProperty("peerConfirmed", peers);
            out.addProperty("opponent", opponent == null ? null : nameOf(opponent));
            out.addProperty("opponentRank", opponent == null ? null : rankOf(byUuid(opponent)));
            out.addProperty("teams", group.size());
        }
        if ("matched".equals(state)) {
            JsonObject m = mmMatch(str(e, "matchId"));
            JsonArray team = new JsonArray(), opponents = new JsonArray();
            List<JsonObject> sides = sides(m);
            for (JsonObject s : sides) {
                boolean mine = uuidsOf(s).contains(u);
                for (String x : uuidsOf(s)) if (!x.equals(u)) (mine ? team : opponents).add(nameOf(x));
            }
            out.addProperty("matchId", str(m, "id"));
            out.add("team", team);
            out.add("opponents", opponents);
            out.addProperty("teams", sides.size());
        }
        return out;
    }

    private JsonElement playStates(JsonObject b) {
        tickPlay();
        JsonObject states = new JsonObject(), beta = new JsonObject();
        for (JsonElement u : arr(b, "uuids")) {
            String x = bare(u.getAsString());
            states.add(u.getAsString(), playState(x));
            JsonArray modes = new JsonArray();
            for (JsonElement p : arr(d, "pool"))
                if ("beta".equals(str(p.getAsJsonObject(), "state")) && tester(byUuid(x), str(p.getAsJsonObject(), "mode")))
                    modes.add(str(p.getAsJsonObject(), "mode"));
            beta.add(u.getAsString(), modes);
        }
        JsonArray counts = new JsonArray();
        for (JsonElement p : arr(d, "pool")) {
            String mode = str(p.getAsJsonObject(), "mode");
            int searching = 0, matches = 0;
            for (JsonObject e : play.values()) if (mode.equals(str(e, "mode")) && "searching".equals(str(e, "state"))) searching++;
            for (JsonElement m : arr(d, "rankedMatches"))
                if (mode.equals(str(m.getAsJsonObject(), "gameMode")) && "ready".equals(str(m.getAsJsonObject(), "status"))) matches++;
            counts.add(json("mode", mode, "searching", searching, "matches", matches, "waitSec", null,
                    "off", "off".equals(str(p.getAsJsonObject(), "state")), "beta", "beta".equals(str(p.getAsJsonObject(), "state"))));
        }
        return json("states", states, "counts", counts, "beta", beta);
    }

    private JsonElement playLeave(String u) {
        tickPlay();
        JsonObject e = play.get(u);
        if (e != null && !"matched".equals(str(e, "state"))) cancelPlay(u);
        return ok();
    }

    private JsonElement playReady(String u) {
        JsonObject e = play.get(u);
        if (e != null && "ready".equals(str(e, "state")) && now() > lng(e, "readyUntil")) return json("ok", false, "error", "late");
        if (e == null || !"ready".equals(str(e, "state"))) return json("ok", false, "error", "gone");
        if (!arr(e, "confirmed").contains(new JsonPrimitive(u))) arr(e, "confirmed").add(u);
        tickPlay();
        return json("ok", true);
    }

    private JsonElement playLast(String u) {
        JsonObject h = null;
        for (JsonObject e : objs(d, "history")) if (!"tournament".equals(str(e, "kind")) && side(e, u) >= 0) h = e;
        if (h == null) return new JsonObject();
        int mine = side(h, u);
        Integer winner = h.get("winner") == null || h.get("winner").isJsonNull() ? null : h.get("winner").getAsInt();
        JsonArray opponents = new JsonArray();
        JsonArray teams = arr(h, "teams");
        for (int k = 0; k < teams.size(); k++)
            if (k != mine) for (JsonElement x : teams.get(k).getAsJsonArray()) opponents.add(nameOf(x.getAsString()));
        JsonObject match = json("matchId", str(h, "id"), "mode", str(h, "mode"), "ranked", bool(h, "ranked"),
                "outcome", winner == null ? "draw" : winner == mine ? "win" : "loss", "opponents", opponents);
        String score = str(h, "score");
        if (score != null && teams.size() == 2) {
            String[] s = score.split(":");
            match.add("score", json("mine", num(s[mine]), "theirs", num(s[1 - mine])));
        }
        if (h.has("tips") && h.getAsJsonObject("tips").has(u)) match.add("tip", h.getAsJsonObject("tips").get(u));
        JsonObject details = findMatchDetails(str(h, "id"));
        if (details != null) {
            match.addProperty("durationSec", num(details, "durationSec", 0));
            for (JsonElement p : arr(details, "players"))
                if (u.equals(bare(str(p.getAsJsonObject(), "minecraftUuid")))) {
                    match.addProperty("kills", num(p.getAsJsonObject(), "kills", 0));
                    if (p.getAsJsonObject().has("damageDealt"))
                        match.addProperty("damage", (int) p.getAsJsonObject().get("damageDealt").getAsDouble());
                }
        }
        JsonObject a = byUuid(u);
        if (bool(h, "ranked") && a != null && obj(h, "ly").has(u)) {
            int after = num(a, "ly", 1000);
            JsonObject next = nextRank(after);
            match.add("ly", json("before", after - obj(h, "ly").get(u).getAsInt(), "after", after, "rank", rankOf(a),
                    "next", next == null ? null : str(next, "rank"), "toNext", next == null ? null : num(next, "ly", 0) - after));
        }
        return json("match", match);
    }

    private JsonObject findMatchDetails(String id) {
        for (JsonElement e : arr(d, "rankedMatches"))
            if (id.equals(str(e.getAsJsonObject(), "id")) && e.getAsJsonObject().has("details")) return obj(e.getAsJsonObject(), "details");
        return null;
    }

    private static int side(JsonObject h, String u) {
        JsonArray teams = arr(h, "teams");
        for (int k = 0; k < teams.size(); k++) if (teams.get(k).getAsJsonArray().contains(new JsonPrimitive(u))) return k;
        return -1;
    }

    // ---- admission and account links ----

    private JsonElement admission(JsonObject b) {
        boolean enforce = obj(d, "admission").has("enforce") && obj(d, "admission").get("enforce").getAsBoolean();
        JsonObject a = byUuid(str(b, "uuid"));
        if (a == null) return json("enforce", enforce, "allow", false, "reason", "not_linked", "code", linkCode(bare(str(b, "uuid"))),
                "url", str(d, "site") + "/link", "staff", false);
        JsonObject ban = a.has("banned") && a.get("banned").isJsonObject() ? a.getAsJsonObject("banned") : null;
        if (ban != null && (lng(ban, "until") == 0 || lng(ban, "until") > now()))
            return json("enforce", enforce, "allow", false, "reason", "banned", "message", str(ban, "reason"), "staff", false);
        String role = str(a, "staff");
        JsonObject rights = role == null ? new JsonObject() : obj(obj(d, "staffRoles"), role);
        JsonObject out = json("enforce", enforce, "allow", true, "staff", role != null, "panel", !arr(rights, "tabs").isEmpty(),
                "owner", "owner".equals(role), "stopAll", "owner".equals(role) || "admin".equals(role),
                "mutedUntil", lng(a, "muteUntil") > now() ? lng(a, "muteUntil") : null);
        if (str(a, "observe") != null) out.add("observer", json("tournamentId", str(a, "observe"), "matchId", str(a, "target")));
        if (a.has("watch")) out.add("watch", a.remove("watch"));
        return out;
    }

    private static String linkCode(String uuid) {
        return "MC-" + (uuid == null ? "0000" : uuid.substring(0, 4).toUpperCase(Locale.ROOT));
    }

    private JsonElement requestLink(JsonObject b) {
        if (byUuid(str(b, "uuid")) != null) throw new Fail(409, "ALREADY_LINKED", "To konto Minecraft jest już połączone");
        return json("url", str(d, "site") + "/link?code=" + linkCode(bare(str(b, "uuid"))),
                "expiresAt", Instant.ofEpochMilli(now() + 15 * 60_000).toString());
    }

    private JsonElement link(JsonObject b) {
        String code = str(b, "code");
        if (byUuid(str(b, "uuid")) != null) throw new Fail(409, "ALREADY_LINKED", "To konto Minecraft jest już połączone");
        for (JsonObject a : objs(d, "players")) {
            if (code != null && code.equalsIgnoreCase(str(a, "linkCode"))) {
                a.addProperty("uuid", bare(str(b, "uuid")));
                a.addProperty("name", str(b, "username"));
                a.remove("linkCode");
                return json("ok", true, "discordName", str(a, "discordName"));
            }
        }
        throw new Fail(404, "INVALID_CODE", "Nieznany lub wygasły kod");
    }

    // ---- players: preferences, skins, packs ----

    private JsonObject prefs(String uuid) {
        JsonObject a = byUuid(uuid);
        return a != null ? obj(a, "prefs") : obj(loose(uuid), "prefs");
    }

    private JsonObject loose(String uuid) { return loose.computeIfAbsent(bare(uuid), k -> new JsonObject()); }

    private JsonElement skins(JsonObject a, boolean designs) {
        JsonArray out = new JsonArray();
        if (a != null) {
            for (JsonObject i : objs(obj(d, "market"), "items")) {
                if (str(a, "id").equals(str(i, "owner")) && bool(i, "equipped")) {
                    JsonObject s = skin(num(i, "skin", 0));
                    out.add(json("category", str(s, "category"), "key", str(s, "key"), "colors", arr(i, "colors")));
                }
            }
            for (var w : obj(a, "worn").entrySet()) {
                JsonObject t = teamSkin(w.getValue().getAsString());
                if (t != null && (designs || !"design".equals(str(t, "kind")))) out.add(json("category", w.getKey(), "key", str(t, "key")));
            }
        }
        return json("skins", out);
    }

    private static JsonElement pack(JsonElement pack) {
        return pack == null || pack.isJsonNull() ? new JsonObject() : json("pack", pack);
    }

    // ---- friends and messages ----

    private List<String> friendIds(String id) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr(d, "friends")) {
            JsonArray p = e.getAsJsonArray();
            if (p.get(0).getAsString().equals(id)) out.add(p.get(1).getAsString());
            if (p.get(1).getAsString().equals(id)) out.add(p.get(0).getAsString());
        }
        return out;
    }

    private JsonObject request(String from, String to) {
        for (JsonElement e : arr(d, "friendRequests"))
            if (from.equals(str(e.getAsJsonObject(), "from")) && to.equals(str(e.getAsJsonObject(), "to"))) return e.getAsJsonObject();
        return null;
    }

    private JsonObject friendJson(JsonObject a) {
        String u = bare(str(a, "uuid"));
        return json("id", str(a, "id"), "name", str(a, "name") == null ? str(a, "discordName") : str(a, "name"),
                "uuid", u, "where", u == null || whereIs(u) == null ? null : "game");
    }

    private JsonElement friends(JsonObject a) {
        if (a == null) return json("linked", false);
        JsonArray friends = new JsonArray(), incoming = new JsonArray();
        for (String id : friendIds(str(a, "id"))) if (byId(id) != null) friends.add(friendJson(byId(id)));
        for (JsonObject r : objs(d, "friendRequests")) {
            if (str(a, "id").equals(str(r, "to")) && "pending".equals(str(r, "status")) && byId(str(r, "from")) != null)
                incoming.add(friendJson(byId(str(r, "from"))));
        }
        return json("linked", true, "friends", friends, "incoming", incoming);
    }

    private JsonElement online(Map<String, String> q) {
        String viewer = bare(q.get("uuid"));
        if (viewer != null && byUuid(viewer) == null) return json("linked", false, "players", new JsonArray());
        JsonArray out = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (Server s : servers.values()) for (String u : s.online)
            if (!u.equals(viewer) && seen.add(u)) out.add(json("uuid", u, "name", nameOf(u)));
        return json("linked", true, "players", out);
    }

    private JsonElement friendRequest(JsonObject b) {
        JsonObject me = byUuid(str(b, "uuid")), to = byName(str(b, "nick"));
        if (me == null) return json("ok", false, "error", "not_linked");
        if (to == null) return json("ok", false, "error", "not_found");
        String name = str(to, "name");
        if (to == me) return json("ok", false, "error", "self", "name", name);
        if (friendIds(str(me, "id")).contains(str(to, "id"))) return json("ok", false, "error", "already", "name", name);
        JsonObject mine = request(str(me, "id"), str(to, "id")), theirs = request(str(to, "id"), str(me, "id"));
        if (mine != null) return json("ok", false, "error", "declined".equals(str(mine, "status")) ? "declined" : "pending", "name", name);
        if (theirs != null && "pending".equals(str(theirs, "status"))) {
            arr(d, "friendRequests").remove(theirs);
            arr(d, "friends").add(list(List.of(str(me, "id"), str(to, "id"))));
            return json("ok", true, "status", "friends", "name", name);
        }
        if (friendIds(str(me, "id")).size() >= 100) return json("ok", false, "error", "limit", "name", name);
        JsonObject r = json("from", str(me, "id"), "to", str(to, "id"), "status", "pending");
        arr(d, "friendRequests").add(r);
        note(r);
        return json("ok", true, "status", "sent", "name", name);
    }

    /** A friend request to show the target on their next presence or heartbeat. */
    private void note(JsonObject r) {
        JsonObject from = byId(str(r, "from")), to = byId(str(r, "to"));
        if (from != null && to != null && str(to, "uuid") != null && "pending".equals(str(r, "status")))
            notes.add(json("to", bare(str(to, "uuid")), "fromId", str(from, "id"), "fromName", str(from, "name")));
    }

    private JsonElement friendRespond(JsonObject b) {
        JsonObject me = byUuid(str(b, "uuid"));
        JsonObject r = me == null ? null : request(str(b, "fromId"), str(me, "id"));
        if (r == null || !"pending".equals(str(r, "status"))) return json("ok", false);
        if (bool(b, "accept")) {
            arr(d, "friendRequests").remove(r);
            arr(d, "friends").add(list(List.of(str(r, "from"), str(me, "id"))));
        } else r.addProperty("status", "declined");
        return json("ok", true);
    }

    private static JsonObject message(JsonObject from, JsonObject to, String body, boolean official) {
        String a = str(from, "id"), b = str(to, "id");
        return json("to", bare(str(to, "uuid")),
                "conversationId", official ? "official-" + b : "c-" + (a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a),
                "fromId", official ? null : a, "fromName", official ? "WDCZ" : str(from, "name"), "official", official, "body", body);
    }

    private JsonElement sendMessage(JsonObject b) {
        JsonObject me = byUuid(str(b, "uuid"));
        if (me == null) return json("ok", false, "error", "not_linked");
        String text = str(b, "body");
        if (text == null || text.isBlank() || text.length() > 256) return json("ok", false, "error", "length");
        Long last = lastMessage.get(str(me, "id"));
        if (last != null && now() - last < 1000) throw new Fail(429, "TOO_FAST", "Za szybko");
        lastMessage.put(str(me, "id"), now());
        if (bool(b, "official") && str(b, "nick") == null && str(b, "toId") == null) {
            arr(d, "officialInbox").add(json("fromId", str(me, "id"), "fromName", str(me, "name"), "body", text, "at", now()));
            return json("ok", true, "official", true, "name", "WDCZ");
        }
        if (str(b, "nick") == null && str(b, "toId") == null) return json("ok", false, "error", "no_reply");
        JsonObject to = str(b, "nick") != null ? byName(str(b, "nick")) : byId(str(b, "toId"));
        if (to == null || str(to, "uuid") == null) return json("ok", false, "error", "not_found");
        if (to == me) return json("ok", false, "error", "self");
        if (!friendIds(str(me, "id")).contains(str(to, "id"))) return json("ok", false, "error", "not_friends", "name", str(to, "name"));
        JsonObject msg = message(me, to, text, false);
        JsonObject out = json("ok", true, "name", str(to, "name"), "toId", str(to, "id"), "official", false);
        Server here = str(b, "serverId") == null ? null : servers.get(str(b, "serverId"));
        if (here != null && here.online.contains(bare(str(to, "uuid")))) out.add("local", msg);
        else inbox.add(msg);
        return out;
    }

    private JsonElement unread(String u) {
        int n = 0;
        for (JsonObject m : inbox) if (u.equals(str(m, "to"))) n++;
        return json("unread", n, "fresh", n > 0);
    }

    /** Pending friend requests, messages (and station invites) for the given online players, taken out of the queues. */
    private JsonArray take(List<JsonObject> queue, Set<String> online, String key) {
        JsonArray out = new JsonArray();
        queue.removeIf(n -> {
            boolean here = online.contains(bare(str(n, key)));
            if (here) out.add(n);
            return here;
        });
        return out;
    }

    // ---- Warp Market ----

    private JsonObject market() { return obj(d, "market"); }

    private JsonObject skin(int id) {
        for (JsonObject e : objs(market(), "skins")) if (num(e, "id", -1) == id) return e;
        throw new Fail(404, "NOT_FOUND", "Nie ma skórki " + id);
    }

    private JsonObject collection(int id) {
        for (JsonObject e : objs(market(), "collections")) if (num(e, "id", -1) == id) return e;
        return new JsonObject();
    }

    private JsonObject teamSkin(String key) {
        for (JsonObject e : objs(market(), "team")) if (key.equals(str(e, "key"))) return e;
        return null;
    }

    private JsonObject skinJson(JsonObject s) {
        JsonObject c = collection(num(s, "collection", -1));
        return json("id", num(s, "id", 0), "key", str(s, "key"), "name", str(s, "name"), "nameEn", str(s, "nameEn"),
                "category", str(s, "category"), "rarity", num(s, "rarity", 1), "collection", str(c, "name"), "collectionEn", str(c, "nameEn"));
    }

    private JsonObject byKeyId(String list, int id) {
        for (JsonObject e : objs(market(), list)) if (num(e, "id", -1) == id) return e;
        return null;
    }

    private JsonObject listingOf(int itemId) {
        for (JsonObject e : objs(market(), "listings")) if (num(e, "item", -1) == itemId) return e;
        return null;
    }

    private static String t(String lang, String pl, String en) { return "en".equals(lang) ? en : pl; }

    private JsonElement marketState(JsonObject a, String lang, boolean designs) {
        if (a == null) return json("ok", false, "error",
                t(lang, "Połącz konto Discord, aby korzystać z rynku.", "Link your Discord account to use the market."));
        JsonArray items = new JsonArray(), crates = new JsonArray(), collections = new JsonArray();
        for (JsonObject i : objs(market(), "items")) {
            if (!str(a, "id").equals(str(i, "owner"))) continue;
            JsonObject l = listingOf(num(i, "id", 0));
            items.add(json("id", num(i, "id", 0), "skin", skinJson(skin(num(i, "skin", 0))), "equipped", bool(i, "equipped"),
                    "lockedUntil", null, "bound", bool(i, "bound"), "creatorCopy", false,
                    "listing", l == null ? null : json("id", num(l, "id", 0), "price", num(l, "price", 0))));
        }
        for (JsonObject c : objs(market(), "crates")) {
            if (!str(a, "id").equals(str(c, "owner"))) continue;
            JsonObject col = collection(num(c, "collection", 0));
            crates.add(json("id", num(c, "id", 0), "collectionId", num(c, "collection", 0), "name", str(col, "name"), "nameEn", str(col, "nameEn")));
        }
        for (JsonObject c : objs(market(), "collections")) {
            JsonArray skins = new JsonArray();
            for (JsonElement s : arr(market(), "skins"))
                if (num(s.getAsJsonObject(), "collection", -1) == num(c, "id", 0))
                    skins.add(json("key", str(s.getAsJsonObject(), "key"), "rarity", num(s.getAsJsonObject(), "rarity", 1)));
            collections.add(json("collectionId", num(c, "id", 0), "odds", arr(c, "odds"), "skins", skins));
        }
        JsonObject state = json("balance", num(a, "balance", 0), "keys", num(a, "keys", 0), "keyPrice", num(market(), "keyPrice", 100),
                "fee", market().has("fee") ? market().get("fee").getAsDouble() : 0.05, "items", items, "crates", crates,
                "collections", collections, "large", bool(prefs(str(a, "uuid")), "marketLarge"), "canSell", true,
                "swapCrates", 0, "comingSoon", false);
        if (a.has("scanner")) {
            JsonObject sc = a.getAsJsonObject("scanner");
            state.add("scanner", json("id", num(sc, "id", 0), "kind", "scan", "skin", skinJson(skin(num(sc, "skin", 0))), "crate", str(sc, "crate")));
        }
        if (bool(a, "team")) {
            JsonArray catalog = new JsonArray();
            for (JsonObject e : objs(market(), "team")) if (designs || !"design".equals(str(e, "kind"))) catalog.add(e);
            state.add("team", json("catalog", catalog, "worn", obj(a, "worn")));
        }
        return json("ok", true, "state", state);
    }

    private JsonElement marketBrowse(Map<String, String> q) {
        Map<Integer, JsonObject> tiles = new LinkedHashMap<>();
        for (JsonElement e : arr(market(), "listings")) {
            JsonObject l = e.getAsJsonObject(), item = byKeyId("items", num(l, "item", -1));
            if (item == null) continue;
            JsonObject s = skin(num(item, "skin", 0));
            if (q.get("category") != null && !q.get("category").equals(str(s, "category"))) continue;
            if (q.get("search") != null && !(str(s, "name") + " " + str(s, "nameEn")).toLowerCase(Locale.ROOT)
                    .contains(q.get("search").toLowerCase(Locale.ROOT))) continue;
            JsonObject tile = tiles.computeIfAbsent(num(s, "id", 0),
                    k -> json("skin", skinJson(s), "minPrice", Integer.MAX_VALUE, "offers", 0, "newest", 0));
            tile.addProperty("minPrice", Math.min(num(tile, "minPrice", 0), num(l, "price", 0)));
            tile.addProperty("offers", num(tile, "offers", 0) + 1);
            tile.addProperty("newest", Math.max(num(tile, "newest", 0), num(l, "id", 0)));
        }
        List<JsonObject> list = new ArrayList<>(tiles.values());
        switch (q.getOrDefault("sort", "price")) {
            case "price_desc" -> list.sort((x, y) -> num(y, "minPrice", 0) - num(x, "minPrice", 0));
            case "rarity" -> list.sort((x, y) -> num(obj(y, "skin"), "rarity", 0) - num(obj(x, "skin"), "rarity", 0));
            case "newest" -> list.sort((x, y) -> num(y, "newest", 0) - num(x, "newest", 0));
            default -> list.sort((x, y) -> num(x, "minPrice", 0) - num(y, "minPrice", 0));
        }
        int per = Math.max(1, num(q.getOrDefault("per", "18"))), page = Math.max(0, num(q.getOrDefault("page", "0")));
        JsonArray entries = new JsonArray();
        for (int i = page * per; i < Math.min(list.size(), (page + 1) * per); i++) entries.add(list.get(i));
        return json("entries", entries, "total", list.size(), "comingSoon", false);
    }

    private JsonElement marketPrice(int skinId) {
        int min = Integer.MAX_VALUE, max = 0, offers = 0;
        for (JsonElement e : arr(market(), "listings")) {
            JsonObject l = e.getAsJsonObject(), item = byKeyId("items", num(l, "item", -1));
            if (item == null || num(item, "skin", -1) != skinId) continue;
            min = Math.min(min, num(l, "price", 0));
            max = Math.max(max, num(l, "price", 0));
            offers++;
        }
        return offers == 0 ? new JsonObject() : json("range", json("min", min, "max", max, "offers", offers));
    }

    private JsonElement marketAction(String action, JsonObject b) {
        String lang = str(b, "lang");
        JsonObject a = byUuid(str(b, "uuid"));
        if (a == null) return json("ok", false, "error",
                t(lang, "Połącz konto Discord, aby korzystać z rynku.", "Link your Discord account to use the market."));
        String me = str(a, "id");
        JsonObject market = market();
        switch (action) {
            case "buy" -> {
                JsonObject best = null;
                for (JsonElement e : arr(market, "listings")) {
                    JsonObject l = e.getAsJsonObject(), item = byKeyId("items", num(l, "item", -1));
                    if (item != null && num(item, "skin", -1) == num(b, "skinId", 0) && !me.equals(str(item, "owner"))
                            && num(l, "price", 0) <= num(b, "maxPrice", 0) && (best == null || num(l, "price", 0) < num(best, "price", 0))) best = l;
                }
                if (best == null) return json("ok", false, "error", t(lang, "Brak ofert w tej cenie.", "No offers at this price."));
                int price = num(best, "price", 0);
                if (num(a, "balance", 0) < price) return json("ok", false, "error", t(lang, "Za mało kredytów.", "Not enough credits."));
                JsonObject item = byKeyId("items", num(best, "item", -1)), seller = byId(str(item, "owner"));
                a.addProperty("balance", num(a, "balance", 0) - price);
                if (seller != null) seller.addProperty("balance", num(seller, "balance", 0) + price
                        - (int) Math.round(price * (market.has("fee") ? market.get("fee").getAsDouble() : 0.05)));
                item.addProperty("owner", me);
                item.addProperty("equipped", false);
                arr(market, "listings").remove(best);
            }
            case "list" -> {
                JsonObject item = byKeyId("items", num(b, "itemId", -1));
                if (item == null || !me.equals(str(item, "owner")) || listingOf(num(item, "id", 0)) != null || bool(item, "bound"))
                    return json("ok", false, "error", t(lang, "Tego przedmiotu nie można wystawić.", "This item cannot be listed."));
                if (num(b, "price", 0) < 1) return json("ok", false, "error", t(lang, "Nieprawidłowa cena.", "Invalid price."));
                item.addProperty("equipped", false);
                arr(market, "listings").add(json("id", nextId(arr(market, "listings")), "item", num(item, "id", 0), "price", num(b, "price", 0)));
            }
            case "cancel" -> {
                JsonObject l = byKeyId("listings", num(b, "listingId", -1));
                JsonObject item = l == null ? null : byKeyId("items", num(l, "item", -1));
                if (item == null || !me.equals(str(item, "owner")))
                    return json("ok", false, "error", t(lang, "Nie ma takiej oferty.", "No such offer."));
                arr(market, "listings").remove(l);
            }
            case "scan" -> {
                JsonObject crate = byKeyId("crates", num(b, "itemId", -1));
                if (crate == null || !me.equals(str(crate, "owner")))
                    return json("ok", false, "error", t(lang, "Nie masz tej skrzyni.", "You do not own this crate."));
                if (a.has("scanner")) return json("ok", false, "error", t(lang, "Skaner jest zajęty.", "The scanner is busy."));
                JsonObject col = collection(num(crate, "collection", 0));
                a.add("scanner", json("id", ++seq, "skin", roll(col), "crate", str(col, "name")));
                arr(market, "crates").remove(crate);
            }
            case "claim" -> {
                JsonObject sc = a.has("scanner") ? a.getAsJsonObject("scanner") : null;
                if (sc == null || num(sc, "id", -1) != num(b, "scanId", -2))
                    return json("ok", false, "error", t(lang, "Skaner jest pusty.", "The scanner is empty."));
                if (num(a, "keys", 0) < 1) return json("ok", false, "error", t(lang, "Potrzebujesz klucza.", "You need a key."));
                a.addProperty("keys", num(a, "keys", 0) - 1);
                arr(market, "items").add(json("id", nextId(arr(market, "items")), "owner", me, "skin", num(sc, "skin", 0)));
                a.remove("scanner");
            }
            case "keys" -> {
                if (keyRequests.add(str(b, "requestId"))) {
                    int cost = num(b, "count", 1) * num(market, "keyPrice", 100);
                    if (num(a, "balance", 0) < cost) return json("ok", false, "error", t(lang, "Za mało kredytów.", "Not enough credits."));
                    a.addProperty("balance", num(a, "balance", 0) - cost);
                    a.addProperty("keys", num(a, "keys", 0) + num(b, "count", 1));
                }
            }
            case "equip" -> {
                String category = str(b, "category");
                JsonObject worn = obj(a, "worn");
                if (b.has("teamSkinId") || b.has("teamDesignId")) {
                    JsonObject team = byKeyId("team", num(b, b.has("teamSkinId") ? "teamSkinId" : "teamDesignId", -1));
                    if (team == null || !bool(a, "team")) return json("ok", false, "error", t(lang, "Niedostępne.", "Not available."));
                    worn.addProperty(category, str(team, "key"));
                } else if (bool(b, "teamOff")) worn.remove(category);
                else {
                    JsonObject item = b.has("itemId") ? byKeyId("items", num(b, "itemId", -1)) : null;
                    if (b.has("itemId") && (item == null || !me.equals(str(item, "owner"))
                            || !category.equals(str(skin(num(item, "skin", 0)), "category"))))
                        return json("ok", false, "error", t(lang, "Nie masz tej skórki.", "You do not own this skin."));
                    for (JsonObject i : objs(market, "items")) {
                        if (me.equals(str(i, "owner")) && category.equals(str(skin(num(i, "skin", 0)), "category")))
                            i.addProperty("equipped", i == item);
                    }
                }
            }
            default -> { return json("ok", false, "error", t(lang, "Nieznana akcja rynku.", "Unknown market action.")); }
        }
        return json("ok", true, "balance", num(a, "balance", 0), "keys", num(a, "keys", 0));
    }

    /** A skin id from the collection, drawn by the collection's rarity odds. */
    private int roll(JsonObject col) {
        double r = random.nextDouble(), sum = 0;
        int rarity = 1;
        for (JsonElement o : arr(col, "odds")) {
            sum += o.getAsJsonObject().get("odds").getAsDouble();
            rarity = num(o.getAsJsonObject(), "rarity", 1);
            if (r < sum) break;
        }
        List<Integer> pick = new ArrayList<>(), any = new ArrayList<>();
        for (JsonObject s : objs(market(), "skins")) {
            if (num(s, "collection", -1) != num(col, "id", 0)) continue;
            any.add(num(s, "id", 0));
            if (num(s, "rarity", 0) == rarity) pick.add(num(s, "id", 0));
        }
        List<Integer> from = pick.isEmpty() ? any : pick;
        if (from.isEmpty()) throw new Fail(409, "EMPTY_COLLECTION", "Kolekcja nie ma skórek");
        return from.get(random.nextInt(from.size()));
    }

    // ---- training station ----

    private JsonObject training(String uuid) {
        JsonObject a = byUuid(uuid);
        return obj(a != null ? a : loose(uuid), "training");
    }

    private JsonElement heartbeat(JsonObject b) {
        Server s = server(str(b, "serverId"));
        // Trainees only add to the server's online list: presence reports the whole list, match players included.
        for (JsonElement p : arr(b, "players"))
            s.online.add(bare(p.isJsonObject() ? str(p.getAsJsonObject(), "uuid") : p.getAsString()));
        leaveOthers(s);
        s.load = json("address", str(b, "address"), "slots", num(b, "slots", 0), "games", num(b, "games", -1),
                "capacity", num(b, "capacity", -1), "role", "training", "stations", arr(b, "stations"), "at", now());
        return json("moves", moves(s), "invites", take(invites, s.online, "guest"), "friendRequests", take(notes, s.online, "to"),
                "relocations", new JsonArray(), "messages", take(inbox, s.online, "to"));
    }

    /** Matched queue players on a server that takes no matches go, once, to their match's server (a taking one, else data's matchServer). */
    private JsonArray moves(Server s) {
        tickPlay();
        JsonArray out = new JsonArray();
        if (s.takes) return out;
        for (String u : s.online) {
            JsonObject e = play.get(u);
            if (e == null || !"matched".equals(str(e, "state")) || !moved.add(u + str(e, "matchId"))) continue;
            JsonObject m = mmMatch(str(e, "matchId"));
            if (str(m, "server") == null) m.addProperty("server", servers.entrySet().stream().filter(x -> x.getValue().takes)
                    .map(Map.Entry::getKey).findFirst().orElse(str(d, "matchServer")));
            out.add(json("uuid", u, "server", str(m, "server")));
        }
        return out;
    }

    private JsonElement stationInvite(JsonObject b) {
        JsonObject host = byUuid(str(b, "host")), guest = byUuid(str(b, "guest"));
        if (host == null || guest == null || !friendIds(str(host, "id")).contains(str(guest, "id"))) return json("ok", false, "error", "not_friend");
        String where = whereIs(bare(str(guest, "uuid")));
        if (where == null) return json("ok", false, "error", "not_training");
        invites.removeIf(i -> str(b, "guest").equals(str(i, "guest")) && bare(str(b, "host")).equals(str(i, "host")));
        invites.add(json("host", bare(str(b, "host")), "guest", str(b, "guest"), "hostName", str(host, "name"),
                "server", whereIs(bare(str(host, "uuid"))), "join", false, "relocate", false));
        arr(d, "stationInvites").add(json("host", bare(str(b, "host")), "guest", bare(str(b, "guest")), "server", whereIs(bare(str(host, "uuid")))));
        return json("ok", true);
    }

    private JsonElement stationAnswer(JsonObject b) {
        JsonObject found = null;
        for (JsonObject i : objs(d, "stationInvites")) {
            if (bare(str(b, "host")).equals(str(i, "host")) && bare(str(b, "guest")).equals(str(i, "guest"))) found = i;
        }
        if (found == null) return json("server", null, "error", "gone");
        arr(d, "stationInvites").remove(found);
        return bool(b, "accept") ? json("server", str(found, "server"), "relocate", false) : new JsonObject();
    }

    private JsonElement trainingFriends(JsonObject b) {
        JsonObject a = byUuid(str(b, "uuid"));
        JsonArray friends = new JsonArray(), elsewhere = new JsonArray();
        if (a == null) return json("friends", friends, "elsewhere", elsewhere);
        List<String> ids = friendIds(str(a, "id"));
        String here = whereIs(bare(str(a, "uuid")));
        Set<String> candidates = new HashSet<>();
        for (JsonElement c : arr(b, "candidates")) {
            candidates.add(bare(c.getAsString()));
            JsonObject f = byUuid(c.getAsString());
            if (f != null && ids.contains(str(f, "id"))) friends.add(c);
        }
        for (String id : ids) {
            JsonObject f = byId(id);
            String u = f == null ? null : bare(str(f, "uuid"));
            if (u == null || candidates.contains(u) || whereIs(u) == null || whereIs(u).equals(here)) continue;
            elsewhere.add(json("uuid", u, "name", str(f, "name"), "busy", inGame(u), "open", true));
        }
        return json("friends", friends, "elsewhere", elsewhere);
    }

    private JsonElement records(String uuid, String key, JsonObject round) {
        JsonObject t = training(uuid), rec = obj(t, key);
        boolean bridge = key.startsWith("bridge");
        // sparring: bot.<level>.{bestMs,wins}, combo, rhythm; bridge: courses.<course>.bestMs, clutch.best, ghosts.<course>
        if (round == null) {
            // a read: the records as they stand
        } else if (bridge && round.has("streak")) {
            obj(rec, "clutch").addProperty("best", Math.max(num(obj(rec, "clutch"), "best", 0), num(round, "streak", 0)));
        } else if (bridge) {
            JsonObject c = obj(obj(rec, "courses"), str(round, "course"));
            if (!c.has("bestMs") || lng(round, "timeMs") < lng(c, "bestMs")) {
                c.addProperty("bestMs", lng(round, "timeMs"));
                obj(t, "ghosts").add(str(round, "course"), json("bestMs", lng(round, "timeMs"), "splits", round.get("splits"), "ghost", round.get("ghost")));
            }
        } else if ("bot".equals(str(round, "mode")) && bool(round, "won")) {
            JsonObject l = obj(obj(rec, "bot"), str(round, "level"));
            l.addProperty("wins", num(l, "wins", 0) + 1);
            if (!l.has("bestMs") || lng(round, "durationMs") < lng(l, "bestMs")) l.addProperty("bestMs", lng(round, "durationMs"));
        } else if ("combo".equals(str(round, "mode"))) {
            rec.addProperty("combo", Math.max(num(rec, "combo", 0), num(round, "bestCombo", 0)));
        } else if (round.has("score")) {
            rec.addProperty("rhythm", Math.max(num(rec, "rhythm", 0), num(round, "score", 0)));
        }
        JsonObject a = byUuid(uuid);
        JsonObject out = json("plus", a != null && bool(a, "plus"), "records", rec);
        if (bridge) out.add("ghosts", obj(t, "ghosts"));
        return out;
    }

    // ---- station ----

    private JsonObject stationOf(String uuid) {
        JsonObject a = byUuid(uuid);
        return obj(a != null ? a : loose(uuid), "station");
    }

    private JsonElement station(String uuid) {
        JsonObject a = byUuid(uuid), st = stationOf(uuid), lim = obj(d, "station");
        boolean plus = a != null && bool(a, "plus");
        JsonArray images = new JsonArray();
        for (JsonObject i : objs(d, "stationImages")) {
            if (a != null && str(a, "id").equals(str(i, "owner")))
                images.add(json("id", str(i, "id"), "name", str(i, "name"), "w", num(i, "w", 1), "h", num(i, "h", 1),
                        "frames", num(i, "frames", 1), "delayMs", num(i, "delayMs", 0), "version", num(i, "version", 1),
                        "hidden", bool(i, "hidden")));
        }
        return json("plus", plus, "pro", a != null && bool(a, "pro"), "blocked", bool(st, "blocked"), "tour", bool(st, "tour"),
                "limits", json("changes", num(lim, plus ? "changesPlus" : "changes", 100), "modules", num(lim, plus ? "modulesPlus" : "modules", 6),
                        "images", num(lim, plus ? "imagesPlus" : "images", 2), "gif", plus),
                "data", st.get("data"), "changes", num(st, "changes", 0), "settings", st.get("settings"), "images", images,
                "rank", a == null ? null : rankOf(a), "crew", 4);
    }

    private JsonElement putStation(String uuid, JsonObject b) {
        JsonObject a = byUuid(uuid), st = stationOf(uuid), lim = obj(d, "station");
        boolean plus = a != null && bool(a, "plus");
        if (bool(st, "blocked")) throw new Fail(403, "blocked", "Stacja jest zablokowana");
        if (!plus && num(b, "changes", 0) > num(lim, "changes", 100)) throw new Fail(403, "plus_required", "Tyle zmian wymaga Plus");
        st.add("data", b.has("data") ? b.get("data") : JsonNull.INSTANCE);
        st.addProperty("changes", num(b, "changes", 0));
        if (b.has("settings")) st.add("settings", b.get("settings"));
        return ok();
    }

    private JsonObject stationImage(String id) {
        for (JsonObject e : objs(d, "stationImages")) if (id.equals(str(e, "id"))) return e;
        throw new Fail(404, "NOT_FOUND", "Nie ma obrazka " + id);
    }

    /** "WDIM" image: gzip of magic, version 1, w, h, frames, delay (u16), then frames of map-colour bytes (stripes of the colour). */
    private byte[] image(String id) {
        JsonObject i = stationImage(id);
        int w = num(i, "w", 1), h = num(i, "h", 1), frames = num(i, "frames", 1), delay = num(i, "delayMs", 0), color = num(i, "color", 34);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(new byte[] {'W', 'D', 'I', 'M', 1, (byte) w, (byte) h, (byte) frames, (byte) (delay >> 8), (byte) delay});
            for (int f = 0; f < frames; f++) for (int y = 0; y < h * 128; y++) for (int x = 0; x < w * 128; x++)
                z.write(((x + y + f * 16) / 16) % 2 == 0 ? color : color + 2);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private JsonElement reportImage(String id, JsonObject b) {
        JsonObject i = stationImage(id), r = byUuid(str(b, "reporter"));
        if (r == null) return json("ok", false, "code", "not_linked");
        if (str(r, "id").equals(str(i, "owner"))) return json("ok", false, "code", "own_image");
        JsonArray by = arr(i, "reportedBy");
        if (by.contains(new JsonPrimitive(str(r, "id")))) return json("ok", false, "code", "too_many", "reports", by.size());
        by.add(str(r, "id"));
        if (by.size() >= 3) i.addProperty("hidden", true);
        return json("ok", true, "reports", by.size(), "hidden", bool(i, "hidden"));
    }

    // ---- faction, ranking, profile, onboarding ----

    private JsonElement faction(JsonObject a, String lang, JsonObject b) {
        if (a == null) return json("ok", false, "error", "not_linked");
        JsonObject f = obj(d, "faction"), votes = obj(f, "votes");
        if (b != null && b.has("faction")) {
            if (str(a, "faction") != null) return json("ok", false, "error", "already");
            JsonObject info = null;
            for (JsonObject e : objs(f, "factions")) if (str(b, "faction").equals(str(e, "key"))) info = e;
            if (info == null) return json("ok", false, "error", "unknown");
            if (!bool(info, "open")) return json("ok", false, "error", "closed");
            a.addProperty("faction", str(b, "faction"));
        } else if (b != null) {
            if (str(a, "faction") == null) return json("ok", false, "error", "no_faction");
            if (!b.has("zoneId") || b.get("zoneId").isJsonNull()) votes.remove(str(a, "id"));
            else if (!arr(f, "candidates").contains(b.get("zoneId"))) return json("ok", false, "error", "zone");
            else votes.add(str(a, "id"), b.get("zoneId"));
        }
        String mine = str(a, "faction");
        JsonObject front = obj(f, "front");
        JsonArray factions = new JsonArray();
        for (JsonObject x : objs(f, "factions")) {
            int active = 0, zones = 0;
            for (JsonObject p : objs(d, "players")) if (str(x, "key").equals(str(p, "faction"))) active++;
            for (JsonObject z : objs(front, "zones")) if (str(x, "key").equals(str(z, "owner"))) zones++;
            factions.add(json("key", str(x, "key"), "points", num(x, "points", 0), "active", active, "open", bool(x, "open"), "zones", zones));
        }
        JsonArray list = new JsonArray();
        int done = 0;
        for (JsonObject m : objs(f, "missions")) {
            int progress = Math.min(num(m, "target", 1), num(obj(a, "missions"), str(m, "key"), 0));
            boolean ok = progress >= num(m, "target", 1);
            if (ok) done++;
            list.add(json("key", str(m, "key"), "icon", str(m, "icon"), "short", loc(m, "short", lang), "full", loc(m, "full", lang),
                    "target", num(m, "target", 1), "progress", progress, "done", ok));
        }
        JsonArray orders = new JsonArray();
        for (JsonObject o : objs(f, "orders")) {
            int progress = num(obj(obj(f, "orderProgress"), String.valueOf(mine)), str(o, "kind") + "-" + str(o, "zone"), 0);
            orders.add(json("kind", str(o, "kind"), "zone", o.get("zone"), "target", num(o, "target", 0), "progress", progress,
                    "mine", 0, "cap", num(o, "cap", 0), "done", progress >= num(o, "target", 0)));
        }
        Map<Integer, Integer> tally = new LinkedHashMap<>();
        int voters = 0;
        for (var v : votes.entrySet()) {
            JsonObject voter = byId(v.getKey());
            if (voter == null || mine == null || !mine.equals(str(voter, "faction"))) continue;
            tally.merge(v.getValue().getAsInt(), 1, Integer::sum);
            voters++;
        }
        JsonArray tallyJson = new JsonArray();
        tally.forEach((z, n) -> tallyJson.add(json("zone", z, "votes", n)));
        JsonObject view = json("season", f.get("season"), "faction", mine, "factions", factions,
                "missions", json("locked", mine == null, "list", list, "done", done, "xp", done * 100, "streak", num(a, "streak", 0),
                        "streakWeeks", num(a, "streakWeeks", 0), "weekEnd", str(obj(f, "season"), "endsAt")),
                "orders", orders,
                "vote", json("mine", votes.get(str(a, "id")), "tally", tallyJson, "candidates", arr(f, "candidates"), "voters", voters),
                "front", front);
        return json("ok", true, "view", view);
    }

    private static String loc(JsonObject o, String key, String lang) {
        return "en".equals(lang) && str(o, key + "En") != null ? str(o, key + "En") : str(o, key);
    }

    private List<JsonObject> ranked() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(d, "players"))
            if (str(e.getAsJsonObject(), "uuid") != null && e.getAsJsonObject().has("ly")) out.add(e.getAsJsonObject());
        out.sort((x, y) -> num(y, "ly", 0) - num(x, "ly", 0));
        return out;
    }

    private JsonElement ranking(JsonObject me, String scope) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject a : ranked()) {
            if ("faction".equals(scope) && (me == null || str(me, "faction") == null || !str(me, "faction").equals(str(a, "faction")))) continue;
            if ("friends".equals(scope) && (me == null || a != me && !friendIds(str(me, "id")).contains(str(a, "id")))) continue;
            all.add(a);
        }
        JsonArray top = new JsonArray(), around = new JsonArray();
        JsonElement meRow = JsonNull.INSTANCE;
        int at = all.indexOf(me);
        for (int i = 0; i < all.size(); i++) {
            JsonObject a = all.get(i);
            JsonObject row = json("place", i + 1, "name", str(a, "name"), "uuid", bare(str(a, "uuid")), "ly", num(a, "ly", 0),
                    "rank", rankOf(a), "faction", str(a, "faction"), "me", a == me);
            if (i < 10) top.add(row);
            else if (at >= 0 && Math.abs(i - at) <= 2) around.add(row);
            if (a == me) meRow = row;
        }
        return json("ranking", json("scope", scope, "top", top, "around", around, "me", meRow, "total", all.size()));
    }

    private JsonElement profile(Map<String, String> q) {
        JsonObject viewer = byUuid(q.get("viewer"));
        JsonObject a = q.get("uuid") != null ? byUuid(q.get("uuid")) : byName(q.get("nick"));
        if (a == null) return noPlayer(q.get("lang"));
        String u = bare(str(a, "uuid"));
        List<JsonObject> ranked = ranked();
        int place = ranked.indexOf(a) + 1, ly = num(a, "ly", 0);
        JsonObject next = nextRank(ly), prev = null;
        for (JsonObject r : objs(d, "ranks")) if (num(r, "from", 0) <= ly) prev = r;
        double progress = next == null || prev == null ? 1.0
                : (ly - num(prev, "from", 0)) / (double) Math.max(1, num(next, "ly", 0) - num(prev, "from", 0));
        Map<String, int[]> modes = new LinkedHashMap<>();
        JsonArray matches = new JsonArray(), trend = new JsonArray();
        int total = ly;
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject e : objs(d, "history")) if (side(e, u) >= 0) mine.add(e);
        for (int i = mine.size() - 1; i >= 0; i--) {
            JsonObject h = mine.get(i);
            int s = side(h, u);
            Integer winner = h.get("winner") == null || h.get("winner").isJsonNull() ? null : h.get("winner").getAsInt();
            int[] mw = modes.computeIfAbsent(str(h, "mode"), k -> new int[2]);
            mw[0]++;
            if (winner != null && winner == s) mw[1]++;
            String opp = null;
            JsonArray teams = arr(h, "teams");
            for (int k = 0; k < teams.size() && opp == null; k++)
                if (k != s && !teams.get(k).getAsJsonArray().isEmpty()) opp = teams.get(k).getAsJsonArray().get(0).getAsString();
            Integer delta = obj(h, "ly").has(u) ? obj(h, "ly").get(u).getAsInt() : null;
            matches.add(json("name", opp == null ? null : nameOf(opp), "uuid", opp, "mode", str(h, "mode"), "arena", str(h, "arena"),
                    "at", Instant.ofEpochMilli(lng(h, "at")).toString(), "result", winner == null ? 0.5 : winner == s ? 1.0 : 0.0, "delta", delta));
            trend.add(total);
            if (delta != null) total -= delta;
        }
        JsonArray modeList = new JsonArray();
        modes.forEach((m, n) -> modeList.add(json("mode", m, "played", n[0], "wins", n[1])));
        JsonArray reversed = new JsonArray();
        for (int i = trend.size() - 1; i >= 0; i--) reversed.add(trend.get(i));
        JsonArray skins = new JsonArray();
        for (JsonObject i : objs(market(), "items")) {
            if (!str(a, "id").equals(str(i, "owner")) || !bool(i, "equipped")) continue;
            JsonObject s = skinJson(skin(num(i, "skin", 0)));
            JsonElement range = marketPrice(num(i, "skin", 0));
            skins.add(json("category", str(s, "category"), "key", str(s, "key"),
                    "name", "en".equals(q.get("lang")) ? str(s, "nameEn") : str(s, "name"),
                    "rarity", num(s, "rarity", 1), "collection", str(s, "collection"),
                    "price", range.getAsJsonObject().has("range") ? range.getAsJsonObject().getAsJsonObject("range").get("min") : null));
        }
        String friend = null;
        if (viewer != null && viewer != a) {
            if (friendIds(str(viewer, "id")).contains(str(a, "id"))) friend = "friends";
            else if (request(str(viewer, "id"), str(a, "id")) != null) friend = "pending_sent";
            else if (request(str(a, "id"), str(viewer, "id")) != null) friend = "pending_received";
        }
        JsonObject p = json("self", viewer == a, "viewerPlus", viewer != null && bool(viewer, "plus"), "userId", str(a, "id"),
                "name", str(a, "name"), "uuid", u, "plus", bool(a, "plus"), "team", bool(a, "team"), "level", num(a, "level", 1),
                "season", str(obj(obj(d, "faction"), "season"), "name"), "ly", a.get("ly"), "rank", rankOf(a),
                "next", next, "progress", progress, "place", place > 0 ? place : null,
                "percentile", place > 0 ? Math.max(1, place * 100 / ranked.size()) : null, "peak", rankOf(a), "faction", str(a, "faction"),
                "trend", reversed, "modes", modeList, "badges", arr(a, "badges"), "matches", matches, "skins", skins, "friend", friend);
        return json("ok", true, "profile", p);
    }

    private JsonElement challenge(JsonObject b) {
        JsonObject me = byUuid(str(b, "viewer")), to = byUuid(str(b, "uuid"));
        String lang = str(b, "lang");
        if (me == null) return unlinked(lang);
        if (to == null) return noPlayer(lang);
        if (me == to) return json("ok", false, "error", t(lang, "Nie możesz wyzwać siebie.", "You cannot challenge yourself."));
        if (whereIs(bare(str(to, "uuid"))) == null)
            return json("ok", false, "error", t(lang, "Gracz nie jest online.", "The player is not online."));
        inbox.add(message(me, to, t(lang, "Wyzwanie: ", "Challenge: ") + str(b, "mode") + " bo" + num(b, "bestOf", 1)
                + (str(b, "kit") == null ? "" : " (" + str(b, "kit") + ")"), false));
        return json("ok", true);
    }

    private JsonElement report(JsonObject b) {
        JsonObject me = byUuid(str(b, "viewer")), to = byUuid(str(b, "uuid"));
        String lang = str(b, "lang");
        if (me == null) return unlinked(lang);
        if (to == null) return noPlayer(lang);
        if (me == to) return json("ok", false, "error", t(lang, "Nie możesz zgłosić siebie.", "You cannot report yourself."));
        for (JsonElement e : arr(d, "reports"))
            if (bare(str(me, "uuid")).equals(str(e.getAsJsonObject(), "reporterUuid"))
                    && bare(str(to, "uuid")).equals(str(e.getAsJsonObject(), "targetUuid")))
                return json("ok", false, "error", t(lang, "Już zgłosiłeś tego gracza.", "You have already reported this player."));
        arr(d, "reports").add(json("id", "r" + (++seq), "at", now(), "kind", "player", "reason", str(b, "reason"),
                "reporterUuid", bare(str(me, "uuid")), "targetUuid", bare(str(to, "uuid")), "match", b.get("match")));
        return json("ok", true);
    }

    private JsonObject onboarding(String uuid) {
        JsonObject a = byUuid(uuid), o = obj(a != null ? a : loose(uuid), "onboarding");
        arr(o, "steps");
        o.addProperty("completed", arr(o, "steps").size() >= arr(obj(d, "onboarding"), "steps").size());
        return o;
    }

    private JsonElement onboardingStep(JsonObject b) {
        JsonObject o = onboarding(str(b, "uuid"));
        JsonPrimitive step = new JsonPrimitive(String.valueOf(str(b, "step")));
        if (!arr(obj(d, "onboarding"), "steps").contains(step) || arr(o, "steps").contains(step)) return json("state", o);
        boolean was = bool(o, "completed");
        arr(o, "steps").add(step);
        o = onboarding(str(b, "uuid"));
        // FirstSteps reads a reward as "this step finished the onboarding".
        if (was || !bool(o, "completed")) return json("state", o);
        return json("state", o, "reward", json("xp", num(obj(d, "onboarding"), "xp", 50), "key", true));
    }

    // ---- observers ----

    private JsonElement observer(JsonObject a) {
        JsonObject t = a == null ? null : tournament(str(a, "observe"));
        if (t == null) return JsonNull.INSTANCE;
        JsonArray matches = new JsonArray();
        String target = str(a, "target");
        for (JsonObject m : objs(t, "matches")) {
            if (!"ready".equals(str(m, "status"))) continue;
            JsonElement p1 = participantJson(m.get("participant1")), p2 = participantJson(m.get("participant2"));
            matches.add(json("id", str(m, "id"), "label", (p1.isJsonObject() ? str(p1.getAsJsonObject(), "name") : "?") + " vs "
                    + (p2.isJsonObject() ? str(p2.getAsJsonObject(), "name") : "?"), "round", num(m, "round", 0),
                    "server", str(m, "claimedBy"), "playing", str(m, "claimedBy") != null));
        }
        JsonObject m = null;
        for (JsonObject e : objs(t, "matches")) if (str(e, "id").equals(target)) m = e;
        return json("tournamentId", str(t, "id"), "tournamentName", str(t, "name"), "matchId", target,
                "server", m == null ? null : str(m, "claimedBy"), "matches", matches, "camera", camera(a));
    }

    private static JsonObject camera(JsonObject a) {
        return a.has("camera") ? a.getAsJsonObject("camera") : json("seq", 1, "shot", "arena", "focus", null, "auto", true);
    }

    private JsonElement observe(JsonObject a, String matchId) {
        if (a == null || tournament(str(a, "observe")) == null) return json("observer", null);
        if (matchId == null) a.remove("target");
        else a.addProperty("target", matchId);
        return json("observer", observer(a));
    }

    private JsonElement cameras(String server, JsonObject b) {
        JsonArray out = new JsonArray();
        for (JsonElement u : arr(b, "uuids")) {
            JsonObject a = byUuid(u.getAsString());
            JsonElement o = observer(a);
            if (o.isJsonObject() && server != null && server.equals(str(o.getAsJsonObject(), "server")))
                out.add(json("uuid", u.getAsString(), "matchId", str(a, "target"), "server", server, "camera", camera(a)));
        }
        return json("cameras", out);
    }

    // ---- staff panel ----

    private JsonElement staff(String path, JsonObject b) {
        JsonObject viewer = byUuid(str(b, "viewer"));
        String role = viewer == null ? null : str(viewer, "staff");
        String lang = str(b, "lang");
        if (role == null) return json("ok", false, "error", t(lang, "Brak uprawnień zespołu.", "No staff rights."));
        JsonObject rights = obj(obj(d, "staffRoles"), role);
        switch (path) {
            case "panel" -> {
                int open = arr(d, "reports").size(), alerts = arr(d, "acCases").size(), players = 0, games = 0;
                for (Server s : servers.values()) { players += s.online.size(); games += s.games.size(); }
                return json("ok", true, "rights", rights, "role", role, "rules", obj(d, "staffRules"),
                        "counts", json("reports", open, "alerts", alerts, "players", players, "matches", games,
                                "servers", servers.size(), "matchServers", servers.size()));
            }
            case "players" -> {
                JsonArray players = new JsonArray(), ids = new JsonArray();
                servers.forEach((id, s) -> {
                    ids.add(json("id", id));
                    for (String u : s.online) {
                        JsonObject a = byUuid(u), live = liveOf(u);
                        players.add(json("uuid", u, "name", nameOf(u), "server", id, "where", live == null ? null : str(live, "label"),
                                "staff", a == null ? null : str(a, "staff"), "alert", alerted(u) ? alertsOf(u).get(0) : null, "report", reportReason(u)));
                    }
                });
                return json("ok", true, "players", players, "servers", ids);
            }
            case "reports" -> {
                JsonArray out = new JsonArray();
                for (JsonObject e : objs(d, "reports")) out.add(reportJson(e));
                return json("ok", true, "reports", out, "resolvedToday", num(d, "resolvedToday", 0));
            }
            case "fairplay" -> {
                JsonArray out = new JsonArray();
                for (JsonObject c : objs(d, "acCases")) out.add(alertJson(c));
                return json("ok", true, "alerts", out);
            }
            case "matches" -> {
                JsonArray out = new JsonArray();
                servers.forEach((id, s) -> {
                    for (JsonElement g : s.games) {
                        JsonObject m = g.getAsJsonObject().deepCopy();
                        JsonArray teams = new JsonArray();
                        for (JsonElement t : arr(m, "teams")) {
                            JsonArray team = new JsonArray();
                            for (JsonElement u : t.getAsJsonArray()) team.add(json("uuid", u.getAsString(), "name", nameOf(u.getAsString())));
                            teams.add(team);
                        }
                        m.add("teams", teams);
                        m.addProperty("server", id);
                        m.addProperty("kind", str(m, "matchId") == null ? "casual" : str(m, "matchId").startsWith("pv") ? "private" : "ranked");
                        out.add(m);
                    }
                });
                return json("ok", true, "matches", out, "voids", arr(d, "voids"));
            }
            case "ships" -> {
                JsonArray ships = new JsonArray(), images = new JsonArray();
                for (JsonObject a : objs(d, "players")) {
                    if (!a.has("station")) continue;
                    JsonObject st = a.getAsJsonObject("station");
                    ships.add(json("userId", str(a, "id"), "uuid", bare(str(a, "uuid")), "name", str(a, "name"),
                            "server", whereIs(bare(str(a, "uuid"))), "blocked", bool(st, "blocked"), "changes", num(st, "changes", 0)));
                }
                for (JsonObject i : objs(d, "stationImages")) {
                    images.add(json("id", str(i, "id"), "name", str(i, "name"), "owner", nameOf(str(i, "owner")),
                            "reports", arr(i, "reportedBy").size(), "hidden", bool(i, "hidden")));
                }
                return json("ok", true, "ships", ships, "images", images, "total", ships.size());
            }
            case "servers" -> {
                JsonArray list = new JsonArray(), games = new JsonArray(), testers = new JsonArray();
                int online = 0, inMatches = 0;
                for (var e : servers.entrySet()) {
                    Server s = e.getValue();
                    online += s.online.size();
                    for (String u : s.online) if (inGame(u)) inMatches++;
                    list.add(json("id", e.getKey(), "players", s.online.size(),
                            "slots", Math.max(0, num(s.perf, "slots", num(s.load, "capacity", 0))),
                            "heapMb", num(s.perf, "heapMb", num(s.metrics, "heapMb", 0)),
                            "heapMaxMb", num(s.perf, "heapMaxMb", num(s.metrics, "heapMaxMb", 0))));
                    for (JsonElement g : s.games) {
                        JsonObject x = g.getAsJsonObject().deepCopy();
                        x.addProperty("server", e.getKey());
                        games.add(x);
                    }
                }
                for (JsonElement e : arr(d, "testers")) {
                    JsonObject x = e.getAsJsonObject(), a = byId(str(x, "userId"));
                    testers.add(json("userId", str(x, "userId"), "mode", str(x, "mode"), "uuid", a == null ? null : bare(str(a, "uuid")),
                            "name", a == null ? null : str(a, "name")));
                }
                return json("ok", true, "servers", list, "games", games, "online", online, "inMatches", inMatches,
                        "pool", arr(d, "pool"), "testers", testers);
            }
            case "void-picks" -> {
                JsonObject a = staffTarget(b);
                if (a == null && (b.has("uuid") || b.has("nick"))) return noPlayer(lang);
                if (a == null) {
                    JsonArray players = new JsonArray();
                    for (JsonObject p : ranked()) if (!historyOf(bare(str(p, "uuid"))).isEmpty())
                        players.add(json("uuid", bare(str(p, "uuid")), "name", str(p, "name"), "userId", str(p, "id")));
                    return json("ok", true, "players", players);
                }
                return json("ok", true, "player", json("uuid", bare(str(a, "uuid")), "name", str(a, "name"), "userId", str(a, "id")),
                        "matches", historyOf(bare(str(a, "uuid"))), "dq", new JsonArray(), "banDays", num(rights, "banDays", 7), "banDefault", 7);
            }
            case "card" -> {
                JsonObject a = staffTarget(b);
                if (a == null) return noPlayer(lang);
                String u = bare(str(a, "uuid"));
                JsonArray reports = new JsonArray(), history = historyOf(u), images = new JsonArray();
                for (JsonObject e : objs(d, "reports")) if (u.equals(str(e, "targetUuid"))) reports.add(reportJson(e));
                int wins = 0;
                for (JsonElement h : history) if (h.getAsJsonObject().get("winner") != null && !h.getAsJsonObject().get("winner").isJsonNull()
                        && h.getAsJsonObject().get("winner").getAsInt() == side(h.getAsJsonObject(), u)) wins++;
                for (JsonObject e : objs(d, "stationImages")) if (str(a, "id").equals(str(e, "owner"))) images.add(e);
                JsonObject banRequest = null;
                for (JsonObject e : objs(d, "banRequests")) if (u.equals(str(e, "target"))) banRequest = e;
                return json("ok", true, "card", json("uuid", u, "name", str(a, "name"), "userId", str(a, "id"), "server", whereIs(u),
                        "rank", rankOf(a), "ly", a.get("ly"), "plus", bool(a, "plus"), "muteUntil", lng(a, "muteUntil"), "ban", a.get("banned"),
                        "banRequest", banRequest, "reports", json("latest", reports, "open", reports.size(), "total", reports.size()),
                        "recent", json("played", history.size(), "wins", wins), "matches", history, "alert", alerted(u) ? alertsOf(u).get(0) : null,
                        "alerts", alertsOf(u), "images", images, "servers", servers.size(), "matchServers", servers.size()));
            }
            case "history" -> {
                JsonObject a = staffTarget(b);
                if (a == null) return noPlayer(lang);
                String u = bare(str(a, "uuid"));
                JsonArray reports = new JsonArray(), sanctions = new JsonArray();
                for (JsonObject e : objs(d, "reports")) if (u.equals(str(e, "targetUuid"))) reports.add(reportJson(e));
                for (JsonObject e : objs(d, "sanctions")) if (u.equals(str(e, "to"))) sanctions.add(e);
                return json("ok", true, "matches", historyOf(u), "reports", reports, "sanctions", sanctions, "since", 0,
                        "name", str(a, "name"), "uuid", u);
            }
            case "action" -> { return staffAction(viewer, rights, b); }
            default -> { return json("ok", false, "error", t(lang, "Nieznany widok panelu.", "Unknown panel view.")); }
        }
    }

    private static JsonObject noPlayer(String lang) {
        return json("ok", false, "error", t(lang, "Nie ma takiego gracza.", "No such player."));
    }

    private static JsonObject unlinked(String lang) {
        return json("ok", false, "error", t(lang, "Najpierw połącz konto (/polacz).", "Link your account first (/polacz)."));
    }

    private JsonObject staffTarget(JsonObject b) {
        return b.has("uuid") ? byUuid(str(b, "uuid")) : b.has("nick") ? byName(str(b, "nick")) : null;
    }

    private JsonObject reportJson(JsonObject r) {
        JsonObject out = r.deepCopy();
        String reporter = nameOf(str(r, "reporterUuid"));
        out.addProperty("reporterName", reporter);
        out.addProperty("reporter", reporter);
        out.addProperty("targetName", nameOf(str(r, "targetUuid")));
        out.add("live", str(r, "targetUuid") == null ? null : liveOf(str(r, "targetUuid")));
        return out;
    }

    private JsonArray historyOf(String u) {
        JsonArray out = new JsonArray();
        for (JsonObject h : objs(d, "history")) {
            if (u == null || side(h, u) < 0) continue;
            JsonObject row = h.deepCopy();
            JsonArray sides = new JsonArray(), heads = new JsonArray();
            for (JsonElement t : arr(h, "teams")) {
                JsonArray team = new JsonArray();
                List<String> names = new ArrayList<>();
                for (JsonElement x : t.getAsJsonArray()) {
                    team.add(json("uuid", x.getAsString(), "name", nameOf(x.getAsString())));
                    names.add(nameOf(x.getAsString()));
                }
                heads.add(team);
                sides.add(String.join(", ", names));
            }
            row.add("sides", sides);
            row.add("heads", heads);
            boolean pending = false;
            for (JsonObject v : objs(d, "voids")) pending |= str(h, "id").equals(str(v, "matchId"));
            row.addProperty("pending", pending);
            out.add(row);
        }
        return out;
    }

    private JsonArray alertsOf(String u) {
        JsonArray out = new JsonArray();
        for (JsonObject e : objs(d, "acCases")) if (u.equals(bare(str(e, "suspect")))) out.add(alertJson(e));
        return out;
    }

    /** A fair-play case as FairPlay posts it (suspect, reason "grim:<check>", flags), in the panel's shape. */
    private JsonObject alertJson(JsonObject c) {
        String u = bare(str(c, "suspect")), reason = String.valueOf(str(c, "reason")), check = reason.substring(reason.indexOf(':') + 1);
        return json("caseId", str(c, "id"), "uuid", u, "name", str(c, "name"), "check", check,
                "count", num(obj(c, "counts"), check, Math.max(1, arr(c, "flags").size())), "at", lng(c, "at"), "live", u == null ? null : liveOf(u));
    }

    /** The game a player plays, from their server's presence report: {id, label, server, mode, map}, else null. */
    private JsonObject liveOf(String u) {
        for (var e : servers.entrySet()) for (JsonElement p : e.getValue().players) {
            String game = str(p.getAsJsonObject(), "game");
            if (game == null || !u.equals(bare(str(p.getAsJsonObject(), "uuid")))) continue;
            for (JsonElement g : e.getValue().games) if (game.equals(str(g.getAsJsonObject(), "id")))
                return json("id", game, "label", str(g.getAsJsonObject(), "label"), "server", e.getKey(),
                        "mode", str(g.getAsJsonObject(), "mode"), "map", str(g.getAsJsonObject(), "map"));
        }
        return null;
    }

    private boolean alerted(String u) { return !alertsOf(u).isEmpty(); }

    private String reportReason(String u) {
        for (JsonObject e : objs(d, "reports")) if (u.equals(str(e, "targetUuid"))) return str(e, "reason");
        return null;
    }

    private JsonElement staffAction(JsonObject viewer, JsonObject rights, JsonObject b) {
        String action = String.valueOf(str(b, "action")), lang = str(b, "lang"), by = str(viewer, "name");
        JsonObject target = staffTarget(b);
        JsonObject cmd = json("id", "cmd" + (++seq), "kind", action, "to", target == null ? null : bare(str(target, "uuid")),
                "reason", str(b, "reason"), "text", str(b, "text"), "by", by);
        switch (action) {
            case "watch" -> {
                String server = target != null ? whereIs(bare(str(target, "uuid"))) : str(b, "server");
                if (server == null) return json("ok", false, "error", t(lang, "Gracz nie jest online.", "The player is not online."));
                String who = target == null ? null : bare(str(target, "uuid"));
                viewer.add("watch", json("target", who, "game", str(b, "game"), "from", str(b, "serverId")));
                return json("ok", true, "server", server, "target", who, "game", str(b, "game"));
            }
            case "warn", "kick", "mute", "ban" -> {
                if (target == null) return noPlayer(lang);
                if ("mute".equals(action)) {
                    cmd.addProperty("until", now() + num(b, "minutes", 10) * 60_000L);
                    target.addProperty("muteUntil", lng(cmd, "until"));
                }
                if ("ban".equals(action)) {
                    int days = num(b, "days", 0);
                    cmd.addProperty("until", days > 0 ? now() + days * 86_400_000L : 0);
                    target.add("banned", json("reason", str(b, "text") != null ? str(b, "text") : str(b, "reason"), "until", lng(cmd, "until")));
                }
                JsonObject sanction = cmd.deepCopy();
                sanction.addProperty("at", now());
                arr(d, "sanctions").add(sanction);
                broadcast(null, cmd);
                return json("ok", true, "command", cmd);
            }
            case "ban_request" -> {
                if (target == null) return noPlayer(lang);
                arr(d, "banRequests").add(json("id", "br" + (++seq), "target", bare(str(target, "uuid")), "by", str(viewer, "id"),
                        "byName", by, "reason", str(b, "reason"), "text", str(b, "text"), "at", now(), "mine", true));
                int approvers = 0;
                for (JsonObject a : objs(d, "players")) {
                    if (a == viewer || str(a, "uuid") == null || whereIs(bare(str(a, "uuid"))) == null) continue;
                    if (bool(obj(obj(d, "staffRoles"), String.valueOf(str(a, "staff"))), "banApprove")) {
                        approvers++;
                        broadcast(null, json("id", "cmd" + (++seq), "kind", "notice", "template", "ban_request", "to", bare(str(a, "uuid")),
                                "text", str(target, "name"), "by", by));
                    }
                }
                return json("ok", true, "requested", true, "approversOnline", approvers);
            }
            case "ban_decide", "void_decide" -> {
                String list = action.startsWith("ban") ? "banRequests" : "voids";
                JsonObject req = null;
                for (JsonObject e : objs(d, list)) if (String.valueOf(str(b, "request")).equals(str(e, "id"))) req = e;
                if (req == null) return json("ok", false, "error", t(lang, "Wniosek już rozpatrzony.", "Request already decided."));
                arr(d, list).remove(req);
                boolean approve = bool(b, "approve");
                if (approve && list.equals("banRequests")) {
                    JsonObject a = byUuid(str(req, "target"));
                    if (a != null) a.add("banned", json("reason", str(req, "reason"), "until", 0));
                    broadcast(null, json("id", "cmd" + (++seq), "kind", "ban", "to", str(req, "target"), "until", 0,
                            "reason", str(req, "reason"), "by", by));
                }
                if (approve && list.equals("voids") && str(req, "matchId") != null) {
                    for (JsonObject e : objs(d, "rankedMatches")) if (str(req, "matchId").equals(str(e, "id"))) voidMatch(e, str(req, "reason"));
                    for (JsonObject e : objs(d, "history")) if (str(req, "matchId").equals(str(e, "id"))) e.addProperty("voided", true);
                }
                JsonObject requester = byId(str(req, "by"));
                if (requester != null && str(requester, "uuid") != null)
                    broadcast(null, json("id", "cmd" + (++seq), "kind", "notice", "to", bare(str(requester, "uuid")),
                            "template", (list.equals("voids") ? "void_" : "ban_") + (approve ? "approved" : "rejected"),
                            "text", str(req, "reason"), "by", by));
                return json("ok", true);
            }
            case "message" -> {
                if (target == null) return noPlayer(lang);
                inbox.add(message(viewer, target, str(b, "text") != null ? str(b, "text") : String.valueOf(str(b, "template")), true));
                return json("ok", true);
            }
            case "resolve" -> {
                String list = "alert".equals(str(b, "kind")) ? "acCases" : "reports";
                boolean gone = arr(d, list).asList().removeIf(e -> String.valueOf(str(b, "id")).equals(str(e.getAsJsonObject(), "id")));
                if (gone) d.addProperty("resolvedToday", num(d, "resolvedToday", 0) + 1);
                return json("ok", gone, "error", gone ? null : t(lang, "Już rozwiązane.", "Already resolved."));
            }
            case "void", "void_dq" -> {
                if (str(b, "server") != null && str(b, "game") != null) broadcast(str(b, "server"), json("id", "cmd" + (++seq), "kind", "stop",
                        "game", str(b, "game"), "reason", str(b, "reason"), "text", str(b, "text"), "by", by));
                arr(d, "voids").add(json("id", "v" + (++seq), "kind", str(b, "kind") == null ? action : str(b, "kind"), "matchId", str(b, "matchId"),
                        "participantId", str(b, "participantId"), "reason", str(b, "reason"), "text", str(b, "text"), "by", str(viewer, "id"),
                        "byName", by, "at", now(), "pending", true, "mine", true));
                return json("ok", true, "requested", true);
            }
            case "stop" -> {
                JsonObject stop = json("id", "cmd" + (++seq), "kind", "stop", "game", str(b, "game"), "reason", str(b, "reason"),
                        "text", str(b, "text"), "by", by);
                broadcast(str(b, "server"), stop);
                return String.valueOf(str(b, "server")).equals(str(b, "serverId")) ? json("ok", true, "command", stop) : json("ok", true);
            }
            case "tester" -> {
                if (target == null) return noPlayer(lang);
                for (JsonElement m : arr(b, "modes")) {
                    arr(d, "testers").asList().removeIf(e -> str(target, "id").equals(str(e.getAsJsonObject(), "userId"))
                            && m.getAsString().equals(str(e.getAsJsonObject(), "mode")));
                    if (bool(b, "add")) arr(d, "testers").add(json("userId", str(target, "id"), "mode", m.getAsString()));
                }
                return json("ok", true);
            }
            case "pool" -> {
                JsonObject p = poolEntry(str(b, "mode"));
                if (p == null) return json("ok", false, "error", t(lang, "Nieznany tryb.", "Unknown mode."));
                p.addProperty("state", str(b, "state"));
                return json("ok", true);
            }
            case "test" -> {
                JsonArray players = arr(b, "players");
                if (players.size() < 2) return json("ok", false, "error", t(lang, "Za mało graczy.", "Not enough players."));
                JsonArray parts = new JsonArray();
                for (JsonElement u : players)
                    parts.add(json("id", "t-" + u.getAsString(), "name", nameOf(u.getAsString()), "players", list(List.of(u.getAsString()))));
                JsonObject m = json("id", "test" + (++seq), "round", 1, "position", 1, "bestOf", 1, "status", "ready", "gameMode", str(b, "mode"),
                        "ranked", false, "kind", "test", "teamsCount", parts.size(), "server", str(b, "serverId"));
                sidesInto(m, parts);
                arr(d, "rankedMatches").add(m);
                return json("ok", true, "matchId", str(m, "id"));
            }
            case "announce" -> {
                JsonObject ann = json("id", "cmd" + (++seq), "kind", "announce", "template", str(b, "template"), "text", str(b, "text"),
                        "seconds", num(b, "seconds", 10), "audience", str(b, "audience"), "by", by);
                broadcast(null, ann);
                return json("ok", true, "command", ann);
            }
            case "image_hide" -> {
                JsonObject i = stationImage(String.valueOf(str(b, "image")));
                i.addProperty("hidden", !bool(i, "hidden"));
                return json("ok", true);
            }
            case "ship_clear", "ship_block" -> {
                JsonObject a = byId(str(b, "user"));
                if (a == null) return noPlayer(lang);
                JsonObject st = obj(a, "station");
                if (action.equals("ship_block")) st.addProperty("blocked", bool(b, "blocked"));
                else for (String k : List.of("data", "changes", "settings")) st.remove(k);
                return json("ok", true);
            }
            case "stop_all" -> {
                arr(d, "stopAllLog").add(b);
                return json("ok", bool(rights, "stop") || "owner".equals(str(viewer, "staff")));
            }
            default -> { return json("ok", false, "error", t(lang, "Nieznana akcja.", "Unknown action.")); }
        }
    }

    /** A staff command for every server (server null) or one server, handed out with that server's next presence reply. */
    private void broadcast(String server, JsonObject cmd) { commands.add(new Command(server, cmd)); }

    // ---- servers ----

    private Server server(String id) { return servers.computeIfAbsent(id, k -> new Server()); }

    private String whereIs(String u) {
        for (var e : servers.entrySet()) if (e.getValue().online.contains(u)) return e.getKey();
        return null;
    }

    private boolean inGame(String u) {
        for (Server s : servers.values()) for (JsonElement p : s.players)
            if (u.equals(bare(str(p.getAsJsonObject(), "uuid"))) && str(p.getAsJsonObject(), "game") != null) return true;
        return false;
    }

    /** A player is on one server at a time: those this server reports online leave every other server's lists. */
    private void leaveOthers(Server s) {
        for (Server o : servers.values()) if (o != s) {
            o.online.removeAll(s.online);
            o.players.asList().removeIf(p -> s.online.contains(bare(str(p.getAsJsonObject(), "uuid"))));
        }
    }

    private JsonElement presence(JsonObject b) {
        String id = str(b, "serverId");
        Server s = server(id);
        s.online.clear();
        for (JsonElement u : arr(b, "online")) s.online.add(bare(u.getAsString()));
        s.players = arr(b, "players");
        s.games = arr(b, "games");
        s.perf = obj(b, "perf");
        leaveOthers(s);
        JsonArray staff = new JsonArray();
        if (s.cursor < 0) s.cursor = commands.size();
        for (; s.cursor < commands.size(); s.cursor++)
            if (commands.get(s.cursor).server() == null || commands.get(s.cursor).server().equals(id)) staff.add(commands.get(s.cursor).body());
        return json("friendRequests", take(notes, s.online, "to"), "messages", take(inbox, s.online, "to"), "staff", staff, "rules", obj(d, "rules"));
    }

    // ---- accounts ----

    private JsonObject byId(String id) {
        for (JsonObject e : objs(d, "players")) if (id != null && id.equals(str(e, "id"))) return e;
        return null;
    }

    private JsonObject byUuid(String uuid) {
        String u = bare(uuid);
        for (JsonObject e : objs(d, "players")) if (u != null && u.equals(bare(str(e, "uuid")))) return e;
        return null;
    }

    private JsonObject byName(String name) {
        for (JsonObject e : objs(d, "players")) if (name != null && name.equalsIgnoreCase(str(e, "name"))) return e;
        return null;
    }

    /** An account by id or uuid (match rosters may name either). */
    private JsonObject account(String ref) { return byId(ref) != null ? byId(ref) : byUuid(ref); }

    private String nameOf(String ref) {
        JsonObject a = account(ref);
        if (a != null && str(a, "name") != null) return str(a, "name");
        for (Server s : servers.values()) for (JsonElement p : s.players)
            if (bare(ref).equals(bare(str(p.getAsJsonObject(), "uuid")))) return str(p.getAsJsonObject(), "name");
        return "?";
    }

    private String rankOf(JsonObject a) {
        if (a == null || !a.has("ly") || a.get("ly").isJsonNull()) return null;
        String rank = null;
        for (JsonObject r : objs(d, "ranks")) if (num(r, "from", 0) <= a.get("ly").getAsInt()) rank = str(r, "name");
        return rank;
    }

    private JsonObject nextRank(int ly) {
        for (JsonElement r : arr(d, "ranks"))
            if (num(r.getAsJsonObject(), "from", 0) > ly)
                return json("rank", str(r.getAsJsonObject(), "name"), "ly", num(r.getAsJsonObject(), "from", 0));
        return null;
    }

    // ---- JSON helpers ----

    static String bare(String uuid) { return uuid == null ? null : uuid.replace("-", "").toLowerCase(Locale.ROOT); }

    private static long now() { return System.currentTimeMillis(); }

    private static JsonObject ok() { return new JsonObject(); }

    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    private static JsonArray list(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static int num(JsonObject o, String k, int def) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
    }

    private static int num(String s) {
        try { return s == null ? -1 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static long lng(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0;
    }

    private static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    /** The objects of an array member (a copy of the list; the objects are the stored ones). */
    private static List<JsonObject> objs(JsonObject o, String k) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(o, k)) out.add(e.getAsJsonObject());
        return out;
    }

    /** The array member, created empty when absent. */
    private static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    /** The object member, created empty when absent. */
    private static JsonObject obj(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    private static int nextId(JsonArray list) {
        int max = 0;
        for (JsonElement e : list) max = Math.max(max, num(e.getAsJsonObject(), "id", 0));
        return max + 1;
    }
}
