/*
 * Wraps a remote JSON-over-HTTP backend for a game server: each public method builds a path,
 * URL-encoding caller values with enc, and usually a JSON body from a LinkedHashMap or JsonObject.
 * It sends the request through once, a single attempt, or send, which repeats once with
 * exponential backoff while the ApiException reports retryable. The reply is then mapped into
 * nested records or Models types, either by Gson or by walking a JsonObject by hand. Replies with
 * a status outside 2xx become an ApiException whose code and message come from the reply's JSON
 * when it parses. Apart from one shared HttpClient the instance holds only constructor-set
 * configuration, and the static helpers str, bool, num, intOrNull, ints, strings and pair turn
 * missing or JSON null fields into per-field defaults.
 */
package pl.vellero.wdcz;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Holds no mutable state besides the HttpClient, so calls do not depend on each other's order.
 * Every call blocks the calling thread in HttpClient.send for up to timeout per attempt, plus
 * backoff sleeps when it goes through send.
 */
public final class ApiClient {
    /**
     * One static Gson serializes every Map request body and decodes the replies mapped straight
     * into Models types or raw Maps.
     */
    private static final Gson GSON = new Gson();

    private final HttpClient http;
    /**
     * baseUrl is kept without a trailing slash because every path starts with "/". apiKey goes out
     * as a Bearer token on every request. language is sent as Accept-Language by once, but
     * stationImage does not send it.
     */
    private final String baseUrl, apiKey, language;
    /**
     * The same duration is the client's connect timeout and each request's total timeout, so a
     * slow connect and a slow reply are capped by the same number of seconds.
     */
    private final Duration timeout;
    /**
     * Upper bound on tries in send, counting the first one. A value of 1 means send behaves like
     * once.
     */
    private final int maxAttempts;
    /**
     * Called between retries in send with the backoff delay in milliseconds. Tests can pass a
     * recording or no-op implementation so retry paths run without real waiting.
     */
    private final Sleeper sleeper;

    /**
     * If sleep is interrupted, send restores the thread's interrupt flag and rethrows the
     * ApiException that triggered the wait, so the retry loop ends at once.
     */
    public interface Sleeper { void sleep(long millis) throws InterruptedException; }

    public ApiClient(String baseUrl, String apiKey, String language, int timeoutSeconds, int maxAttempts) {
        // Production default: the backoff between retries really blocks the current thread with
        // Thread.sleep.
        this(baseUrl, apiKey, language, timeoutSeconds, maxAttempts, Thread::sleep);
    }

    public ApiClient(String baseUrl, String apiKey, String language, int timeoutSeconds, int maxAttempts, Sleeper sleeper) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiKey = apiKey;
        this.language = language;
        // Clamps to at least one second, so 0 or a negative value gives a 1-second timeout instead
        // of an invalid Duration for the client.
        this.timeout = Duration.ofSeconds(Math.max(1, timeoutSeconds));
        // Clamps to at least one attempt; 0 or a negative value would otherwise make the loop in
        // send never call once.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.sleeper = sleeper;
        // The client is built once here and reused by every request, so its connection settings
        // are fixed for the lifetime of the instance.
        this.http = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    public List<Models.Tournament> listTournaments() throws ApiException {
        // Goes through send, so retryable failures are repeated with backoff. Gson may yield null,
        // for example for an empty body, and that case and a missing tournaments field both give
        // an immutable empty list.
        String body = send("GET", "/tournaments", null);
        Models.TournamentsPayload payload = GSON.fromJson(body, Models.TournamentsPayload.class);
        return payload == null || payload.tournaments() == null ? List.of() : payload.tournaments();
    }

    public List<Models.Match> listMatches(String tournamentId, String status) throws ApiException {
        // tournamentId is always encoded and must be non-null, since URLEncoder.encode rejects
        // null. status is appended only when non-null; e.g. ("t 1", "open") gives
        // "/matches?tournamentId=t+1&status=open".
        String path = "/matches?tournamentId=" + enc(tournamentId) + (status != null ? "&status=" + enc(status) : "");
        Models.MatchesPayload payload = GSON.fromJson(send("GET", path, null), Models.MatchesPayload.class);
        return payload == null || payload.matches() == null ? List.of() : payload.matches();
    }

    public Models.ResultResponse postScore(String matchId, int score1, int score2) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the body is serialized as
        // {"score1":…,"score2":…} in that order.
        body.put("score1", score1); body.put("score2", score2);
        // Sent through send, so after a retryable failure the same result body is posted again
        // after the backoff delay.
        return GSON.fromJson(send("POST", "/matches/" + enc(matchId) + "/result", GSON.toJson(body)),
                Models.ResultResponse.class);
    }

    public void putServer(String matchId, String address, String password) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("address", address);
        // A null or blank password leaves the key out of the body entirely. The address is put
        // unconditionally.
        if (password != null && !password.isBlank()) body.put("password", password);
        // The reply body is ignored; only a non-2xx status, surfaced as ApiException, tells the
        // caller the update failed.
        send("PUT", "/matches/" + enc(matchId) + "/server", GSON.toJson(body));
    }

    public void clearServer(String matchId) throws ApiException {
        // DELETE with no body, retried by send like the other match-server calls.
        send("DELETE", "/matches/" + enc(matchId) + "/server", null);
    }

    /** headshots i damage trafiają do zapytania tylko, gdy są znane. */
    public void putStats(String matchId, List<Models.PlayerStat> stats) throws ApiException {
        // One map per player, in the order of the input list; an empty list still sends
        // {"players":[]}.
        List<Map<String, Object>> players = new ArrayList<>();
        for (Models.PlayerStat s : stats) {
            Map<String, Object> p = new LinkedHashMap<>();
            // A standard UUID string in 8-4-4-4-12 form is sent as a single 32-character string
            // without hyphens.
            p.put("minecraftUuid", s.uuid().toString().replace("-", ""));
            p.put("name", s.name());
            // slot, kills, deaths and assists are always written, unlike the two optional boxed
            // fields below.
            p.put("slot", s.slot());
            p.put("kills", s.kills());
            p.put("deaths", s.deaths());
            p.put("assists", s.assists());
            if (s.headshots() != null) p.put("headshots", s.headshots());
            if (s.damage() != null) p.put("damage", s.damage());
            players.add(p);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("players", players);
        // PUT through send, so it is retried on retryable errors with the full player list each
        // time.
        send("PUT", "/matches/" + enc(matchId) + "/stats", GSON.toJson(body));
    }

    /** false, gdy mecz jest już zajęty (kod CLAIMED). */
    public boolean claimMatch(String matchId, String serverId) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId);
        try {
            // Retried by send on retryable errors; any success status counts as a claim and the
            // reply body is not read.
            send("POST", "/matches/" + enc(matchId) + "/claim", GSON.toJson(body));
            return true;
        } catch (ApiException e) {
            // Only the exact code CLAIMED maps to false. A non-JSON error body leaves the code as
            // "HTTP_<status>", so such a rejection is rethrown rather than reported as false.
            if ("CLAIMED".equals(e.code())) return false;
            throw e;
        }
    }

    public List<Models.Match> listMmMatches(String serverId, String address) throws ApiException {
        // The -1 sentinels make the full overload leave capacity and active out of the query.
        return listMmMatches(serverId, address, -1, -1);
    }

    public List<Models.Match> listMmMatches(String serverId, String address, int capacity,
                                            int active) throws ApiException {
        // A null role is left out of the query by the full overload.
        return listMmMatches(serverId, address, capacity, active, null);
    }

    /** Ujemne capacity/active oraz puste address/role są pomijane w zapytaniu. */
    public List<Models.Match> listMmMatches(String serverId, String address, int capacity,
                                            int active, String role) throws ApiException {
        // Builds the query in a fixed order. For example serverId "s 1", blank address, capacity
        // 8, active -1 and role null give "/mm/matches?serverId=s+1&capacity=8". Numbers are
        // appended raw since they need no encoding.
        String path = "/mm/matches?serverId=" + enc(serverId)
                + (address != null && !address.isBlank() ? "&address=" + enc(address) : "")
                + (capacity >= 0 ? "&capacity=" + capacity : "") + (active >= 0 ? "&active=" + active : "")
                + (role != null && !role.isBlank() ? "&role=" + enc(role) : "");
        Models.MatchesPayload payload = GSON.fromJson(send("GET", path, null), Models.MatchesPayload.class);
        // Same null handling as listMatches: no payload or no matches field gives an immutable
        // empty list.
        return payload == null || payload.matches() == null ? List.of() : payload.matches();
    }

    /** false, gdy mecz jest już zajęty (kod CLAIMED). */
    public boolean claimMmMatch(String matchId, String serverId) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId);
        try {
            // Same claim logic as claimMatch, but against the matchmaking path; a success status
            // returns true without reading the body.
            send("POST", "/mm/matches/" + enc(matchId) + "/claim", GSON.toJson(body));
            return true;
        } catch (ApiException e) {
            // CLAIMED is compared with the code field from the error body, which error() extracts.
            if ("CLAIMED".equals(e.code())) return false;
            throw e;
        }
    }

    public Models.ResultResponse postMmScore(String matchId, String serverId, int score1,
                                             int score2) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        // serverId is part of every matchmaking result body built here and in postMmWinner.
        body.put("serverId", serverId);
        body.put("score1", score1);
        body.put("score2", score2);
        // Shares the "/mm/matches/{id}/result" endpoint with postMmWinner; the two differ only in
        // whether the body carries score1/score2 or winnerTeam.
        return GSON.fromJson(send("POST", "/mm/matches/" + enc(matchId) + "/result", GSON.toJson(body)),
                Models.ResultResponse.class);
    }

    public Models.ResultResponse postMmWinner(String matchId, String serverId, int winnerTeam) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId);
        // winnerTeam is sent as a plain integer with no range check here.
        body.put("winnerTeam", winnerTeam);
        return GSON.fromJson(send("POST", "/mm/matches/" + enc(matchId) + "/result", GSON.toJson(body)),
                Models.ResultResponse.class);
    }

    public Models.Admission admission(String uuid, String username, String ip) throws ApiException {
        // Chains to the wider overloads with null serverId and role, which the full version leaves
        // out of the body.
        return admission(uuid, username, ip, null);
    }

    public Models.Admission admission(String uuid, String username, String ip, String serverId) throws ApiException {
        return admission(uuid, username, ip, serverId, null);
    }

    /** Jedna próba, bez ponawiania; puste ip/serverId/role są pomijane. */
    public Models.Admission admission(String uuid, String username, String ip, String serverId,
                                      String role) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        // uuid and username are always present in the body; the optional fields follow only when
        // non-blank.
        body.put("uuid", uuid);
        body.put("username", username);
        if (ip != null && !ip.isBlank()) body.put("ip", ip);
        if (serverId != null && !serverId.isBlank()) body.put("serverId", serverId);
        if (role != null && !role.isBlank()) body.put("role", role);
        // Uses once, so a network failure or error status reaches the caller immediately. Gson
        // maps the reply to Models.Admission, which may be null for an empty body.
        return GSON.fromJson(once("POST", "/mm/admission", GSON.toJson(body)), Models.Admission.class);
    }

    /** Przeniesienie gracza (uuid) na wskazany serwer. */
    public record TrainingMove(String uuid, String server) {}
    /** Zaproszenie na stację od hosta dla gościa. */
    public record StationInvite(String host, String guest, String hostName, String server,
                                boolean join, boolean relocate) {
        /**
         * Two-argument form used where only host and guest are known: hostName and server become
         * null, join and relocate false.
         */
        public StationInvite(String host, String guest) { this(host, guest, null, null, false, false); }
        public StationInvite(String host, String guest, String hostName, String server, boolean join) {
            // Keeps relocate false for callers that predate the relocate flag in the reply.
            this(host, guest, hostName, server, join, false);
        }
    }

    /** Odpowiedź na zaproszenie na stację: serwer docelowy albo kod błędu. */
    public record StationAnswer(String server, boolean relocate, String error) {}
    /** Wiadomość prywatna do dostarczenia graczowi {@code to}. */
    public record DirectMessage(String to, String conversationId, String fromId, String fromName,
                                boolean official, String body) {}
    /** Odpowiedź panelu na heartbeat serwera treningowego: przeniesienia, zaproszenia,
     *  prośby o znajomość, relokacje i wiadomości. */
    public record TrainingBeat(List<TrainingMove> moves, List<StationInvite> invites,
                               List<FriendRequestNote> friendRequests,
                               List<TrainingMove> relocations, List<DirectMessage> messages) {
        /**
         * Shorter constructors fill the missing lists with immutable empty lists, so none of the
         * five components is null when built through them.
         */
        public TrainingBeat(List<TrainingMove> moves, List<StationInvite> invites) {
            this(moves, invites, List.of(), List.of(), List.of());
        }
        public TrainingBeat(List<TrainingMove> moves, List<StationInvite> invites,
                            List<FriendRequestNote> friendRequests) {
            this(moves, invites, friendRequests, List.of(), List.of());
        }
        public TrainingBeat(List<TrainingMove> moves, List<StationInvite> invites,
                            List<FriendRequestNote> friendRequests, List<TrainingMove> relocations) {
            this(moves, invites, friendRequests, relocations, List.of());
        }
    }

    /**
     * A missing or non-array messages field gives an empty mutable list. Each element must be an
     * object, or getAsJsonObject throws and the whole parse fails.
     */
    private static List<DirectMessage> directMessages(JsonObject json) {
        List<DirectMessage> out = new ArrayList<>();
        if (json.has("messages") && json.get("messages").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("messages")) out.add(directMessage(e.getAsJsonObject()));
        }
        return out;
    }

    private static DirectMessage directMessage(JsonObject o) {
        // "to" is read without a presence check, so a message lacking it throws. fromName defaults
        // to "?" when missing or JSON null, official to false, body to the empty string, and
        // conversationId/fromId to null via str.
        return new DirectMessage(o.get("to").getAsString(), str(o, "conversationId"),
                str(o, "fromId"), o.has("fromName") && !o.get("fromName").isJsonNull() ? o.get("fromName").getAsString() : "?",
                o.has("official") && o.get("official").getAsBoolean(),
                o.has("body") ? o.get("body").getAsString() : "");
    }

    /** Znajomy; uuid i where mogą być null. */
    public record GameFriend(String id, String name, String uuid, String where) {
        public GameFriend(String id, String name, String uuid) { this(id, name, uuid, null); }
    }
    /** Znajomi i przychodzące zaproszenia. */
    public record GameFriends(boolean linked, List<GameFriend> friends, List<GameFriend> incoming) {}

    /** Gracz online w sieci. */
    public record OnlinePlayer(String uuid, String name) {}
    /**
     * linked reports whether the viewer is linked; players holds only entries that had both uuid
     * and name.
     */
    public record OnlineList(boolean linked, List<OnlinePlayer> players) {}

    /** Wynik wysłania zaproszenia: status albo kod błędu. */
    public record FriendRequestResult(boolean ok, String status, String error, String name) {}

    public TrainingBeat trainingHeartbeat(String serverId, String address, int slots,
                                          List<String> players) throws ApiException {
        // The -1 values and null stations are the "not provided" sentinels that the full overload
        // omits from the body.
        return trainingHeartbeat(serverId, address, slots, players, -1, -1, null);
    }

    public TrainingBeat trainingHeartbeat(String serverId, String address, int slots,
                                          List<String> players, int games, int capacity) throws ApiException {
        // Passes null stations, so the body never carries a stations key from this overload.
        return trainingHeartbeat(serverId, address, slots, players, games, capacity, null);
    }

    /** Ujemne games/capacity i stations == null są pomijane w zapytaniu. */
    public TrainingBeat trainingHeartbeat(String serverId, String address, int slots,
                                          List<String> players, int games, int capacity,
                                          List<Map<String, Object>> stations) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId);
        // A blank address is normalised to null before serialization, so blank and missing
        // addresses are treated alike.
        body.put("address", address == null || address.isBlank() ? null : address);
        body.put("slots", slots);
        body.put("players", players);
        if (games >= 0) body.put("games", games);
        if (capacity >= 0) body.put("capacity", capacity);
        if (stations != null) body.put("stations", stations);
        // Heartbeats use once: a failed beat is not retried here. The reply must be a JSON object
        // or getAsJsonObject throws.
        JsonObject json = JsonParser.parseString(
                once("POST", "/training/heartbeat", GSON.toJson(body))).getAsJsonObject();
        List<TrainingMove> moves = new ArrayList<>();
        // moves, invites, friendRequests and relocations each parse to an empty list when the
        // field is missing or not an array.
        if (json.has("moves") && json.get("moves").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("moves")) {
                JsonObject o = e.getAsJsonObject();
                // Every move needs string uuid and server fields; either missing makes the
                // heartbeat parse throw.
                moves.add(new TrainingMove(o.get("uuid").getAsString(), o.get("server").getAsString()));
            }
        }
        List<StationInvite> invites = new ArrayList<>();
        if (json.has("invites") && json.get("invites").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("invites")) {
                JsonObject o = e.getAsJsonObject();
                // host and guest are required. hostName and server become null when absent, join
                // and relocate false when absent.
                invites.add(new StationInvite(o.get("host").getAsString(),
                        o.get("guest").getAsString(),
                        o.has("hostName") ? o.get("hostName").getAsString() : null,
                        o.has("server") ? o.get("server").getAsString() : null,
                        o.has("join") && o.get("join").getAsBoolean(),
                        o.has("relocate") && o.get("relocate").getAsBoolean()));
            }
        }
        List<FriendRequestNote> friendRequests = new ArrayList<>();
        if (json.has("friendRequests") && json.get("friendRequests").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("friendRequests")) {
                JsonObject o = e.getAsJsonObject();
                // to and fromId are required; fromName falls back to "?" when the key is absent.
                friendRequests.add(new FriendRequestNote(o.get("to").getAsString(),
                        o.get("fromId").getAsString(),
                        o.has("fromName") ? o.get("fromName").getAsString() : "?"));
            }
        }
        List<TrainingMove> relocations = new ArrayList<>();
        if (json.has("relocations") && json.get("relocations").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("relocations")) {
                JsonObject o = e.getAsJsonObject();
                // Relocations use the same uuid/server shape as moves and are parsed into
                // TrainingMove as well.
                relocations.add(new TrainingMove(o.get("uuid").getAsString(), o.get("server").getAsString()));
            }
        }
        // All five lists are fresh mutable ArrayLists; messages come from the shared
        // directMessages parser also used by putPresence.
        return new TrainingBeat(moves, invites, friendRequests, relocations, directMessages(json));
    }

    /**
     * Shared by gameFriends for both the friends and the incoming arrays. A missing or non-array
     * key gives an empty list.
     */
    private static List<GameFriend> friendList(JsonObject json, String key) {
        List<GameFriend> out = new ArrayList<>();
        if (json.has(key) && json.get(key).isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray(key)) {
                JsonObject o = e.getAsJsonObject();
                // id and name are required. uuid and where become null when absent or JSON null,
                // matching the GameFriend contract.
                out.add(new GameFriend(o.get("id").getAsString(), o.get("name").getAsString(),
                        o.has("uuid") && !o.get("uuid").isJsonNull() ? o.get("uuid").getAsString() : null,
                        o.has("where") && !o.get("where").isJsonNull() ? o.get("where").getAsString() : null));
            }
        }
        return out;
    }

    public GameFriends gameFriends(String uuid) throws ApiException {
        // Single attempt; uuid must be non-null for enc.
        JsonObject json = JsonParser.parseString(once("GET", "/friends?uuid=" + enc(uuid), null)).getAsJsonObject();
        // linked defaults to false when missing, whereas onlinePlayers treats a missing linked
        // field as true.
        return new GameFriends(json.has("linked") && json.get("linked").getAsBoolean(),
                friendList(json, "friends"), friendList(json, "incoming"));
    }

    /** viewerUuid jest opcjonalny; brak pola linked w odpowiedzi oznacza linked=true. */
    public OnlineList onlinePlayers(String serverId, String viewerUuid) throws ApiException {
        // The viewer parameter is appended only when non-null; a blank viewerUuid is still sent as
        // "&uuid=".
        String path = "/friends/online?serverId=" + enc(serverId)
                + (viewerUuid == null ? "" : "&uuid=" + enc(viewerUuid));
        JsonObject json = JsonParser.parseString(once("GET", path, null)).getAsJsonObject();
        List<OnlinePlayer> out = new ArrayList<>();
        // Elementy, które nie są obiektami albo nie mają uuid/name, są pomijane.
        if (json.has("players") && json.get("players").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("players")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                if (o.has("uuid") && o.has("name"))
                    out.add(new OnlinePlayer(o.get("uuid").getAsString(), o.get("name").getAsString()));
            }
        }
        // The players list stays empty when the field is missing or not an array, even though
        // linked may be true.
        return new OnlineList(!json.has("linked") || json.get("linked").getAsBoolean(), out);
    }

    /** Zaproszenie do znajomych po nicku; decyzję podejmuje panel. */
    public FriendRequestResult friendRequest(String uuid, String nick) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", uuid);
        body.put("nick", nick);
        JsonObject reply = JsonParser.parseString(
                once("POST", "/friends/request", GSON.toJson(body))).getAsJsonObject();
        // ok defaults to false; status, error and name are each null when absent, so callers tell
        // success from failure by ok alone.
        return new FriendRequestResult(reply.has("ok") && reply.get("ok").getAsBoolean(),
                reply.has("status") ? reply.get("status").getAsString() : null,
                reply.has("error") ? reply.get("error").getAsString() : null,
                reply.has("name") ? reply.get("name").getAsString() : null);
    }

    /** Akceptacja lub odrzucenie prośby o znajomość. */
    public boolean friendRespond(String uuid, String fromId, boolean accept) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", uuid);
        body.put("fromId", fromId);
        body.put("accept", accept);
        JsonObject reply = JsonParser.parseString(
                once("POST", "/friends/respond", GSON.toJson(body))).getAsJsonObject();
        // Only the ok flag is read; any other reply fields are ignored and a missing ok means
        // false.
        return reply.has("ok") && reply.get("ok").getAsBoolean();
    }

    /** Skórka w przedmiocie / w ofercie / kluczu. */
    public record MarketSkin(int id, String key, String name, String nameEn, String category,
                             int rarity, String collection, String collectionEn) {}
    /** Przedmiot gracza; listingId/listingPrice są null, gdy przedmiot nie jest wystawiony. */
    public record MarketItem(int id, MarketSkin skin, boolean equipped, String lockedUntil,
                             boolean bound, boolean creatorCopy, Integer listingId, Integer listingPrice) {}
    /** Skrzynia z kolekcji collectionId. */
    public record MarketCrate(int id, int collectionId, String name, String nameEn) {}
    /**
     * skinKeys and skinRarities are parallel lists: index i in both describes the same skin, in
     * the order the reply lists them.
     */
    public record CrateInfo(int collectionId, Map<Integer,Double> odds, List<String> skinKeys,
                            List<Integer> skinRarities) {}
    /** Slot skanera. */
    public record ScanSlot(int id, String kind, MarketSkin skin, String crate) {}
    /** Skórki drużyny. worn: kategoria → klucz noszonej skórki. */
    public record TeamSkin(String kind, int id, String key, String name, String category, int rarity) {
        /**
         * Compares with the literal first, so a null kind gives false instead of throwing.
         */
        public boolean design() { return "design".equals(kind); }
    }
    public record TeamLooks(List<TeamSkin> catalog, Map<String,String> worn) {}
    /**
     * The 13-component form carries swapCrates and comingSoon; marketState always builds it, with
     * defaults 0 and false.
     */
    public record MarketState(int balance, int keys, int keyPrice, double fee,
                              List<MarketItem> items, List<MarketCrate> crates,
                              Map<Integer,CrateInfo> collections, ScanSlot scanner,
                              boolean large, boolean canSell, TeamLooks team,
                              int swapCrates, boolean comingSoon) {
        public MarketState(int balance, int keys, int keyPrice, double fee,
                           List<MarketItem> items, List<MarketCrate> crates,
                           Map<Integer,CrateInfo> collections, ScanSlot scanner,
                           boolean large, boolean canSell, TeamLooks team) {
            // Older construction path with no swap crates and comingSoon false.
            this(balance, keys, keyPrice, fee, items, crates, collections, scanner, large, canSell, team, 0, false);
        }
    }
    /**
     * Exactly one of error and state is meant to be set: state is null when the reply was not ok,
     * and error may be null even then.
     */
    public record MarketStateResult(String error, MarketState state) {}
    public record MarketTile(MarketSkin skin, int minPrice, int offers) {}
    /**
     * The two-argument form sets comingSoon to false.
     */
    public record MarketPage(int total, List<MarketTile> entries, boolean comingSoon) {
        public MarketPage(int total, List<MarketTile> entries) { this(total, entries, false); }
    }
    /**
     * data is the whole parsed reply object, kept so callers can read action-specific fields.
     */
    public record MarketResult(boolean ok, String error, JsonObject data) {}

    /**
     * id and rarity are required integers; the string fields go through str and are null when
     * missing or JSON null.
     */
    private static MarketSkin marketSkin(JsonObject o) {
        return new MarketSkin(o.get("id").getAsInt(), str(o, "key"), str(o, "name"), str(o, "nameEn"),
                str(o, "category"), o.get("rarity").getAsInt(), str(o, "collection"), str(o, "collectionEn"));
    }

    public MarketStateResult marketState(String uuid, String lang) throws ApiException {
        return marketState(uuid, lang, false);
    }
    /** designs=true dodaje do zapytania designs=1. */
    public MarketStateResult marketState(String uuid, String lang, boolean designs) throws ApiException {
        // uuid and lang are both encoded and must be non-null. For example uuid "u", lang "pl",
        // designs true gives "/market/state?uuid=u&lang=pl&designs=1".
        JsonObject json = JsonParser.parseString(once("GET", "/market/state?uuid=" + enc(uuid)
                + "&lang=" + enc(lang) + (designs ? "&designs=1" : ""), null)).getAsJsonObject();
        // A missing ok or ok=false yields a result with a null state; the error text is null when
        // the reply has none.
        if (!json.has("ok") || !json.get("ok").getAsBoolean()) return new MarketStateResult(str(json, "error"), null);
        JsonObject o = json.getAsJsonObject("state");
        List<MarketItem> items = new ArrayList<>();
        // items, crates and collections are read without presence checks, so an ok reply lacking
        // any of them throws instead of producing empty lists.
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject i = e.getAsJsonObject();
            // Only an object-valued listing counts; a missing or null listing leaves listingId and
            // listingPrice null, meaning the item is not listed.
            JsonObject l = i.has("listing") && i.get("listing").isJsonObject() ? i.getAsJsonObject("listing") : null;
            items.add(new MarketItem(i.get("id").getAsInt(), marketSkin(i.getAsJsonObject("skin")),
                    i.get("equipped").getAsBoolean(), str(i, "lockedUntil"),
                    i.get("bound").getAsBoolean(), i.get("creatorCopy").getAsBoolean(),
                    l == null ? null : l.get("id").getAsInt(), l == null ? null : l.get("price").getAsInt()));
        }
        List<MarketCrate> crates = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("crates")) {
            JsonObject c = e.getAsJsonObject();
            crates.add(new MarketCrate(c.get("id").getAsInt(), c.get("collectionId").getAsInt(),
                    str(c, "name"), str(c, "nameEn")));
        }
        Map<Integer, CrateInfo> collections = new HashMap<>();
        for (JsonElement e : o.getAsJsonArray("collections")) {
            JsonObject c = e.getAsJsonObject();
            // LinkedHashMap keeps the odds in reply order; a repeated rarity keeps the last odds
            // value.
            Map<Integer, Double> odds = new LinkedHashMap<>();
            for (JsonElement x : c.getAsJsonArray("odds")) odds.put(x.getAsJsonObject().get("rarity").getAsInt(),
                    x.getAsJsonObject().get("odds").getAsDouble());
            List<String> keys = new ArrayList<>();
            List<Integer> rarities = new ArrayList<>();
            for (JsonElement x : c.getAsJsonArray("skins")) {
                keys.add(x.getAsJsonObject().get("key").getAsString());
                rarities.add(x.getAsJsonObject().get("rarity").getAsInt());
            }
            int id = c.get("collectionId").getAsInt();
            // Keyed by collectionId, so a repeated id replaces the earlier CrateInfo.
            collections.put(id, new CrateInfo(id, odds, keys, rarities));
        }
        ScanSlot scan = null;
        // The scanner slot is optional; when present its skin object is required by marketSkin.
        if (o.has("scanner") && o.get("scanner").isJsonObject()) {
            JsonObject sc = o.getAsJsonObject("scanner");
            scan = new ScanSlot(sc.get("id").getAsInt(), str(sc, "kind"),
                    marketSkin(sc.getAsJsonObject("skin")), str(sc, "crate"));
        }
        TeamLooks team = null;
        if (o.has("team") && o.get("team").isJsonObject()) {
            JsonObject t = o.getAsJsonObject("team");
            List<TeamSkin> catalog = new ArrayList<>();
            // A team block without a catalog array gives an empty catalog rather than failing.
            if (t.has("catalog") && t.get("catalog").isJsonArray()) for (JsonElement e : t.getAsJsonArray("catalog")) {
                JsonObject c = e.getAsJsonObject();
                // rarity defaults to 0 for catalog entries that have none, while id is required.
                catalog.add(new TeamSkin(str(c, "kind"), c.get("id").getAsInt(), str(c, "key"), str(c, "name"),
                        str(c, "category"), c.has("rarity") ? c.get("rarity").getAsInt() : 0));
            }
            Map<String,String> worn = new HashMap<>();
            // Each worn value must be a primitive, since getAsString is used; the result maps
            // category to the worn skin key.
            if (t.has("worn") && t.get("worn").isJsonObject()) for (var w : t.getAsJsonObject("worn").entrySet())
                worn.put(w.getKey(), w.getValue().getAsString());
            team = new TeamLooks(catalog, worn);
        }
        // balance, keys, keyPrice and fee are required. large defaults to false, canSell to true,
        // swapCrates to 0 and comingSoon to false when absent.
        return new MarketStateResult(null, new MarketState(o.get("balance").getAsInt(), o.get("keys").getAsInt(),
                o.get("keyPrice").getAsInt(), o.get("fee").getAsDouble(), items, crates, collections, scan,
                o.has("large") && o.get("large").getAsBoolean(),
                !o.has("canSell") || o.get("canSell").getAsBoolean(), team,
                o.has("swapCrates") ? o.get("swapCrates").getAsInt() : 0,
                o.has("comingSoon") && o.get("comingSoon").getAsBoolean()));
    }

    public MarketPage marketBrowse(String category, String search, String sort,
                                   int page, int per) throws ApiException {
        // sort, page and per are always sent, so sort must be non-null. For example sort "price",
        // page 2, per 20 gives "/market/browse?sort=price&page=2&per=20".
        StringBuilder q = new StringBuilder("/market/browse?sort=").append(enc(sort))
                .append("&page=").append(page).append("&per=").append(per);
        // category is omitted only when null; search is omitted also when blank.
        if (category != null) q.append("&category=").append(enc(category));
        if (search != null && !search.isBlank()) q.append("&search=").append(enc(search));
        JsonObject json = JsonParser.parseString(once("GET", q.toString(), null)).getAsJsonObject();
        List<MarketTile> out = new ArrayList<>();
        // entries and total are required; each tile needs a skin object and integer minPrice and
        // offers.
        for (JsonElement e : json.getAsJsonArray("entries")) {
            JsonObject t = e.getAsJsonObject();
            out.add(new MarketTile(marketSkin(t.getAsJsonObject("skin")),
                    t.get("minPrice").getAsInt(), t.get("offers").getAsInt()));
        }
        // comingSoon defaults to false when the field is missing.
        return new MarketPage(json.get("total").getAsInt(), out,
                json.has("comingSoon") && json.get("comingSoon").getAsBoolean());
    }

    /** [min, max, offers] albo null, gdy odpowiedź nie ma zakresu. */
    public int[] marketPrice(String uuid, int skinId) throws ApiException {
        // skinId is an int and is appended without encoding.
        JsonObject json = JsonParser.parseString(once("GET", "/market/price?uuid=" + enc(uuid)
                + "&skinId=" + skinId, null)).getAsJsonObject();
        // A missing or non-object range returns null. Inside a present range, min, max and offers
        // are all required.
        if (!json.has("range") || !json.get("range").isJsonObject()) return null;
        JsonObject r = json.getAsJsonObject("range");
        return new int[] {r.get("min").getAsInt(), r.get("max").getAsInt(), r.get("offers").getAsInt()};
    }

    /** Akcja rynku; surowa odpowiedź panelu trafia do data. */
    public MarketResult marketAction(String action, Map<String, Object> body) throws ApiException {
        // action is appended to the path without enc, so it must already be a valid path segment.
        // The body map is serialized as given.
        JsonObject json = JsonParser.parseString(
                once("POST", "/market/" + action, GSON.toJson(body))).getAsJsonObject();
        boolean ok = json.has("ok") && json.get("ok").getAsBoolean();
        // error is read only when ok is false. data carries the full reply object in both cases.
        return new MarketResult(ok, ok ? null : str(json, "error"), json);
    }

    // ===== Frakcje — parsowanie widoku frakcji z panelu.

    public record FactionSeason(String name, String status, String startsAt, String endsAt) {}
    /**
     * points, active, open and zones are all required when parsed in factionView.
     */
    public record FactionInfo(String key, int points, int active, boolean open, int zones) {}
    public record FactionMission(String key, String icon, String shortName, String full,
                                 int target, int progress, boolean done) {}
    public record FactionMissions(boolean locked, List<FactionMission> list, int done, int xp,
                                  int streak, int streakWeeks, String weekEnd) {}
    public record FactionOrder(String kind, Integer zone, int target, int progress, int mine,
                               int cap, boolean done) {}
    /** tally: strefa → liczba głosów. */
    public record FactionVote(Integer mine, Map<Integer, Integer> tally,
                              List<Integer> candidates, int voters) {}
    /**
     * control is a required integer; kind, home, name and owner may be null via str.
     */
    public record FrontZone(int id, String kind, String home, String name, String owner, int control) {}
    public record FrontLane(int a, int b, int[] solid, int[] dash) {}   // pary współrzędnych
    public record FrontDraw(int[] none,                                 // pole "void"
                            List<int[][]> zones,                        // wierzchołki stref
                            List<FrontLane> lanes) {}
    /**
     * slots is copied into a plain int array of the same length as the reply array.
     */
    public record FactionFront(String key, List<FrontZone> zones, int[] slots, FrontDraw draw,
                               List<Integer> attack, List<Integer> defend) {}
    /**
     * season, vote and front may be null when the reply omits them; factions, missions and orders
     * are always built.
     */
    public record FactionView(FactionSeason season, String faction, List<FactionInfo> factions,
                              FactionMissions missions, List<FactionOrder> orders,
                              FactionVote vote, FactionFront front) {}
    /**
     * error is set only when the reply was not ok, and view only when it was.
     */
    public record FactionResult(String error, FactionView view) {}

    /**
     * Distinguishes absence from zero: a missing or JSON null field gives null, otherwise getAsInt
     * is applied.
     */
    private static Integer intOrNull(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : null;
    }
    /**
     * Reads the first two elements of an array as a point; null or JSON null gives null, and an
     * array shorter than two throws.
     */
    private static int[] pair(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        JsonArray a = e.getAsJsonArray();
        return new int[] { a.get(0).getAsInt(), a.get(1).getAsInt() };
    }
    /**
     * Always returns a mutable list, empty when the key is missing or not an array.
     */
    private static List<Integer> ints(JsonObject o, String key) {
        List<Integer> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsInt());
        return out;
    }

    /**
     * Public and static so a view object can be parsed without a request. factions, missions (with
     * its list) and orders are required; season, vote and front are parsed only when present as
     * objects.
     */
    public static FactionView factionView(JsonObject v) {
        FactionSeason season = null;
        if (v.has("season") && v.get("season").isJsonObject()) {
            JsonObject s = v.getAsJsonObject("season");
            season = new FactionSeason(str(s, "name"), str(s, "status"), str(s, "startsAt"), str(s, "endsAt"));
        }
        List<FactionInfo> factions = new ArrayList<>();
        for (JsonElement e : v.getAsJsonArray("factions")) {
            JsonObject f = e.getAsJsonObject();
            factions.add(new FactionInfo(str(f, "key"), f.get("points").getAsInt(),
                    f.get("active").getAsInt(), f.get("open").getAsBoolean(), f.get("zones").getAsInt()));
        }
        JsonObject m = v.getAsJsonObject("missions");
        List<FactionMission> list = new ArrayList<>();
        for (JsonElement e : m.getAsJsonArray("list")) {
            JsonObject x = e.getAsJsonObject();
            list.add(new FactionMission(str(x, "key"), str(x, "icon"), str(x, "short"), str(x, "full"),
                    x.get("target").getAsInt(), x.get("progress").getAsInt(), x.get("done").getAsBoolean()));
        }
        // locked, done, xp, streak and streakWeeks are required; weekEnd may be null.
        FactionMissions missions = new FactionMissions(m.get("locked").getAsBoolean(), list,
                m.get("done").getAsInt(), m.get("xp").getAsInt(), m.get("streak").getAsInt(),
                m.get("streakWeeks").getAsInt(), str(m, "weekEnd"));
        List<FactionOrder> orders = new ArrayList<>();
        for (JsonElement e : v.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            // zone is nullable through intOrNull; target, progress, mine, cap and done are
            // required.
            orders.add(new FactionOrder(str(o, "kind"), intOrNull(o, "zone"), o.get("target").getAsInt(),
                    o.get("progress").getAsInt(), o.get("mine").getAsInt(), o.get("cap").getAsInt(),
                    o.get("done").getAsBoolean()));
        }
        FactionVote vote = null;
        if (v.has("vote") && v.get("vote").isJsonObject()) {
            JsonObject o = v.getAsJsonObject("vote");
            Map<Integer, Integer> tally = new HashMap<>();
            // Each tally element is an object with zone and votes; a repeated zone keeps the last
            // count.
            for (JsonElement e : o.getAsJsonArray("tally"))
                tally.put(e.getAsJsonObject().get("zone").getAsInt(), e.getAsJsonObject().get("votes").getAsInt());
            // candidates is an empty list when missing; voters is required.
            vote = new FactionVote(intOrNull(o, "mine"), tally, ints(o, "candidates"),
                    o.get("voters").getAsInt());
        }
        FactionFront front = null;
        if (v.has("front") && v.get("front").isJsonObject()) {
            JsonObject o = v.getAsJsonObject("front");
            List<FrontZone> zones = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("zones")) {
                JsonObject z = e.getAsJsonObject();
                zones.add(new FrontZone(z.get("id").getAsInt(), str(z, "kind"), str(z, "home"),
                        str(z, "name"), str(z, "owner"), z.get("control").getAsInt()));
            }
            // slots is required inside front and must contain only integers.
            JsonArray sl = o.getAsJsonArray("slots");
            int[] slots = new int[sl.size()];
            for (int i = 0; i < slots.length; i++) slots[i] = sl.get(i).getAsInt();
            JsonObject d = o.getAsJsonObject("draw");
            List<int[][]> dz = new ArrayList<>();
            // draw.zones is a list of polygons, each an array of points. A null point stays as a
            // null row entry because pair returns null for it.
            for (JsonElement e : d.getAsJsonArray("zones")) {
                JsonArray g = e.getAsJsonArray();
                int[][] row = new int[g.size()][];
                for (int i = 0; i < row.length; i++) row[i] = pair(g.get(i));
                dz.add(row);
            }
            List<FrontLane> lanes = new ArrayList<>();
            for (JsonElement e : d.getAsJsonArray("lanes")) {
                JsonObject l = e.getAsJsonObject();
                // solid and dash are optional points; pair turns a missing one (get returns null)
                // or a JSON null into null.
                lanes.add(new FrontLane(l.get("a").getAsInt(), l.get("b").getAsInt(),
                        pair(l.get("solid")), pair(l.get("dash"))));
            }
            // The "void" field becomes FrontDraw.none; attack and defend default to empty lists.
            front = new FactionFront(str(o, "key"), zones, slots, new FrontDraw(pair(d.get("void")), dz, lanes),
                    ints(o, "attack"), ints(o, "defend"));
        }
        return new FactionView(season, str(v, "faction"), factions, missions, orders, vote, front);
    }

    /**
     * Shared by faction, factionVote and factionJoin. With ok=true the view object is required;
     * otherwise only the error text is kept.
     */
    private static FactionResult factionResult(String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        if (json.has("ok") && json.get("ok").getAsBoolean())
            return new FactionResult(null, factionView(json.getAsJsonObject("view")));
        return new FactionResult(str(json, "error"), null);
    }

    /** Widok frakcji gracza. */
    public FactionResult faction(String uuid, String lang) throws ApiException {
        // Single attempt; uuid and lang must be non-null for enc.
        return factionResult(once("GET", "/faction?uuid=" + enc(uuid) + "&lang=" + enc(lang), null));
    }
    /** Głos na strefę; zoneId=null jest wysyłane jako JSON null. */
    public FactionResult factionVote(String uuid, String lang, Integer zoneId) throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("lang", lang);
        // A JsonObject is used here instead of a Map so the null case can be written explicitly as
        // JsonNull.
        body.add("zoneId", zoneId == null ? JsonNull.INSTANCE : new JsonPrimitive(zoneId));
        return factionResult(once("POST", "/faction/vote", body.toString()));
    }
    /** Wybór frakcji, zawsze z confirm=true. */
    public FactionResult factionJoin(String uuid, String lang, String faction) throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("lang", lang);
        body.addProperty("faction", faction);
        body.addProperty("confirm", true);
        // The reply has the same ok/view/error shape as the read call, so the caller gets the
        // updated view in the same round trip.
        return factionResult(once("POST", "/faction/join", GSON.toJson(body)));
    }

    // ===== Ranking LY.
    public record RankingRow(int place, String name, String uuid, int ly,
                             String rank, String faction, boolean me) {}
    /**
     * me may be null when the reply has no me row; total is required.
     */
    public record Ranking(String scope, List<RankingRow> top, List<RankingRow> around,
                          RankingRow me, int total) {}

    /**
     * null or JSON null rows become null, so top and around can contain null elements and me can
     * be null.
     */
    private static RankingRow rankingRow(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        JsonObject o = e.getAsJsonObject();
        // place, ly and me are required; name, uuid, rank and faction may be null.
        return new RankingRow(o.get("place").getAsInt(), str(o, "name"), str(o, "uuid"),
                o.get("ly").getAsInt(), str(o, "rank"), str(o, "faction"), o.get("me").getAsBoolean());
    }

    public Ranking ranking(String uuid, String scope) throws ApiException {
        // The reply must hold a "ranking" object, and inside it the top and around arrays and
        // total are read without presence checks.
        JsonObject r = JsonParser.parseString(once("GET", "/ranking?uuid=" + enc(uuid)
                + "&scope=" + enc(scope), null)).getAsJsonObject().getAsJsonObject("ranking");
        List<RankingRow> top = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray("top")) top.add(rankingRow(e));
        List<RankingRow> around = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray("around")) around.add(rankingRow(e));
        return new Ranking(str(r, "scope"), top, around, rankingRow(r.get("me")), r.get("total").getAsInt());
    }

    // ===== Profil.
    public record ProfileMode(String mode, int played, int wins) {}
    /**
     * n, silver and bronze are filled by num and are 0 when missing or null.
     */
    public record ProfileBadge(String kind, int n, int silver, int bronze, String season, String faction) {}
    public record ProfileMatch(String name, String uuid, String mode, String arena,
                               String at, double result, Integer delta) {}
    public record ProfileSkin(String category, String key, String name, int rarity,
                              String collection, Integer price) {}
    public record ProfileNext(String rank, int ly) {}
    /**
     * trend and matches may be null to signal that the reply omitted them, unlike modes, badges
     * and skins which are always lists.
     */
    public record GameProfile(boolean self, boolean viewerPlus, String userId,
            String name, String uuid, boolean plus, boolean team, int level,
            String season, Integer ly, String rank, ProfileNext next, double progress,
            Integer place, Integer percentile, String peak, String faction,
            List<Integer> trend, List<ProfileMode> modes, List<ProfileBadge> badges,
            List<ProfileMatch> matches, List<ProfileSkin> skins, String friend) {}
    public record ProfileResult(String error, GameProfile profile) {}
    public record ProfileAction(boolean ok, String error) {}

    /**
     * Public and static so a profile object can be parsed without a request. modes, badges and
     * skins are required arrays; next, trend and matches are optional.
     */
    public static GameProfile gameProfile(JsonObject o) {
        ProfileNext next = null;
        if (o.has("next") && o.get("next").isJsonObject()) {
            JsonObject n = o.getAsJsonObject("next");
            next = new ProfileNext(str(n, "rank"), n.get("ly").getAsInt());
        }
        // trend stays null when absent, rather than using the empty list ints would give, so "no
        // trend" differs from "empty trend".
        List<Integer> trend = o.has("trend") && o.get("trend").isJsonArray()
                ? ints(o, "trend") : null;
        List<ProfileMode> modes = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("modes")) {
            JsonObject m = e.getAsJsonObject();
            modes.add(new ProfileMode(str(m, "mode"), m.get("played").getAsInt(), m.get("wins").getAsInt()));
        }
        List<ProfileBadge> badges = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("badges")) {
            JsonObject b = e.getAsJsonObject();
            // Badge counts use num, so a missing or null count reads as 0 instead of throwing.
            badges.add(new ProfileBadge(str(b, "kind"), num(b, "n"), num(b, "silver"), num(b, "bronze"),
                    str(b, "season"), str(b, "faction")));
        }
        List<ProfileMatch> matches = null;
        if (o.has("matches") && o.get("matches").isJsonArray()) {
            matches = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("matches")) {
                JsonObject m = e.getAsJsonObject();
                // result is read as a double and delta may be null for matches without a rating
                // change.
                matches.add(new ProfileMatch(str(m, "name"), str(m, "uuid"), str(m, "mode"), str(m, "arena"),
                        str(m, "at"), m.get("result").getAsDouble(), intOrNull(m, "delta")));
            }
        }
        List<ProfileSkin> skins = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("skins")) {
            JsonObject s = e.getAsJsonObject();
            skins.add(new ProfileSkin(str(s, "category"), str(s, "key"), str(s, "name"),
                    s.get("rarity").getAsInt(), str(s, "collection"), intOrNull(s, "price")));
        }
        // self, viewerPlus, plus, team, level and progress are required. ly, place and percentile
        // are nullable, and the string fields are null when absent.
        return new GameProfile(o.get("self").getAsBoolean(), o.get("viewerPlus").getAsBoolean(),
                str(o, "userId"), str(o, "name"), str(o, "uuid"), o.get("plus").getAsBoolean(),
                o.get("team").getAsBoolean(), o.get("level").getAsInt(), str(o, "season"),
                intOrNull(o, "ly"), str(o, "rank"), next, o.get("progress").getAsDouble(),
                intOrNull(o, "place"), intOrNull(o, "percentile"), str(o, "peak"), str(o, "faction"),
                trend, modes, badges, matches, skins, str(o, "friend"));
    }

    /**
     * Like intOrNull but with 0 as the default, for counters where absence means none.
     */
    private static int num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    /** nick jest używany tylko, gdy brak uuid. */
    public ProfileResult profile(String viewer, String uuid, String nick, String lang) throws ApiException {
        // viewer and lang are always encoded and must be non-null. For example uuid null and nick
        // "Ann" add "&nick=Ann"; with both null only viewer and lang are sent.
        String path = "/profile?viewer=" + enc(viewer) + "&lang=" + enc(lang)
                + (uuid != null ? "&uuid=" + enc(uuid) : "")
                + (uuid == null && nick != null ? "&nick=" + enc(nick) : "");
        JsonObject json = JsonParser.parseString(once("GET", path, null)).getAsJsonObject();
        // An ok reply must contain a profile object; otherwise the error text, possibly null, is
        // returned.
        if (json.has("ok") && json.get("ok").getAsBoolean())
            return new ProfileResult(null, gameProfile(json.getAsJsonObject("profile")));
        return new ProfileResult(str(json, "error"), null);
    }

    /**
     * Shared by profileChallenge and profileReport: ok defaults to false and error is read only on
     * failure.
     */
    private static ProfileAction profileAction(String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        boolean ok = json.has("ok") && json.get("ok").getAsBoolean();
        return new ProfileAction(ok, ok ? null : str(json, "error"));
    }

    public ProfileAction profileChallenge(String viewer, String uuid, String mode, int bestOf,
                                          String kit, String lang) throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("viewer", viewer);
        body.addProperty("uuid", uuid);
        body.addProperty("lang", lang);
        body.addProperty("mode", mode);
        body.addProperty("bestOf", bestOf);
        // kit is left out when null; bestOf is always sent as given.
        if (kit != null) body.addProperty("kit", kit);
        return profileAction(once("POST", "/profile/challenge", GSON.toJson(body)));
    }

    /** Zgłoszenie gracza bez wskazania meczu. */
    public ProfileAction profileReport(String viewer, String uuid, String reason,
                                       String lang) throws ApiException {
        // Calls the full overload with mode null, so no match object is attached.
        return profileReport(viewer, uuid, reason, lang, null, null);
    }

    /** mode+arena wskazują mecz dołączany do zgłoszenia. */
    public ProfileAction profileReport(String viewer, String uuid, String reason,
                                       String lang, String mode, String arena) throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("viewer", viewer);
        body.addProperty("uuid", uuid);
        body.addProperty("lang", lang);
        body.addProperty("reason", reason);
        // The match object is built only when mode is non-null; arena is added inside it even when
        // null.
        if (mode != null) {
            JsonObject match = new JsonObject();
            match.addProperty("mode", mode);
            match.addProperty("arena", arena);
            body.add("match", match);
        }
        return profileAction(once("POST", "/profile/report", GSON.toJson(body)));
    }

    // ===== Onboarding.
    public record OnboardingState(List<String> steps, boolean skipped, boolean completed) {}
    public record OnboardingReward(int xp, boolean key) {}
    public record OnboardingStep(OnboardingState state, OnboardingReward reward) {}

    /**
     * Returns null when the reply has no state object. steps is an empty list when missing;
     * skipped and completed default to false.
     */
    private static OnboardingState onboardingState(JsonObject json) {
        if (!json.has("state") || !json.get("state").isJsonObject()) return null;
        JsonObject o = json.getAsJsonObject("state");
        return new OnboardingState(strings(o, "steps"),
                o.has("skipped") && o.get("skipped").getAsBoolean(),
                o.has("completed") && o.get("completed").getAsBoolean());
    }

    /** Stan onboardingu gracza albo null. */
    public OnboardingState onboarding(String uuid) throws ApiException {
        // Single attempt; the whole reply is handed to onboardingState, which looks for its state
        // field.
        return onboardingState(JsonParser.parseString(
                once("GET", "/onboarding?uuid=" + enc(uuid), null)).getAsJsonObject());
    }

    /** Zaliczenie kroku; reward jest null, gdy odpowiedź nie niesie nagrody. */
    public OnboardingStep onboardingStep(String uuid, String step) throws ApiException {
        JsonObject json = JsonParser.parseString(once("POST", "/onboarding/step",
                GSON.toJson(Map.of("uuid", uuid, "step", step)))).getAsJsonObject();
        OnboardingReward reward = null;
        if (json.has("reward") && json.get("reward").isJsonObject()) {
            JsonObject r = json.getAsJsonObject("reward");
            // xp is required inside reward; key defaults to false.
            reward = new OnboardingReward(r.get("xp").getAsInt(),
                    r.has("key") && r.get("key").getAsBoolean());
        }
        return new OnboardingStep(onboardingState(json), reward);
    }

    public OnboardingState onboardingSkip(String uuid, boolean skipped) throws ApiException {
        // The same Map.of rule applies: uuid must be non-null. The reply is parsed only for its
        // state.
        return onboardingState(JsonParser.parseString(once("POST", "/onboarding/skip",
                GSON.toJson(Map.of("uuid", uuid, "skipped", skipped)))).getAsJsonObject());
    }

    // ===== Stacja — stan i zapis w panelu.
    public record StationState(boolean plus, boolean pro, int limit, boolean blocked,
                               String data, int changes, String settings,
                               int modules, int images, boolean gif,
                               List<StationImage> imageList, String rank, int crew, boolean tour) {}
    /**
     * frames defaults to 1, delayMs to 0 and version to 1 when the reply omits them.
     */
    public record StationImage(String id, String name, int w, int h, int frames,
                               int delayMs, int version, boolean hidden) {}

    /**
     * The uuid is sent as a path segment, encoded by enc.
     */
    public StationState station(String uuid) throws ApiException {
        JsonObject o = JsonParser.parseString(once("GET", "/station/" + enc(uuid), null)).getAsJsonObject();
        int limit = o.has("limit") ? o.get("limit").getAsInt() : 0;
        int modules = 0, images = 0;
        boolean gif = false;
        if (o.has("limits") && o.get("limits").isJsonObject()) {
            JsonObject l = o.getAsJsonObject("limits");
            // limits.changes overrides the top-level limit when both exist:
            // {"limit":5,"limits":{"changes":8}} gives 8, and with no limits block the top-level 5
            // is kept.
            if (l.has("changes")) limit = l.get("changes").getAsInt();
            modules = l.has("modules") ? l.get("modules").getAsInt() : 0;
            images = l.has("images") ? l.get("images").getAsInt() : 0;
            gif = bool(l, "gif");
        }
        List<StationImage> list = new ArrayList<>();
        if (o.has("images") && o.get("images").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("images")) {
                JsonObject i = e.getAsJsonObject();
                // w and h are required for each image; hidden is false when missing or null.
                list.add(new StationImage(str(i, "id"), str(i, "name"), i.get("w").getAsInt(),
                        i.get("h").getAsInt(), i.has("frames") ? i.get("frames").getAsInt() : 1,
                        i.has("delayMs") ? i.get("delayMs").getAsInt() : 0,
                        i.has("version") ? i.get("version").getAsInt() : 1, bool(i, "hidden")));
            }
        }
        // Settings are kept as raw JSON text, not parsed into fields, so they can be handed back
        // unchanged to putStation as settingsJson.
        String settings = o.has("settings") && o.get("settings").isJsonObject()
                ? o.get("settings").toString() : null;
        // crew defaults to 4 and changes to 0; data is null when missing or JSON null.
        return new StationState(bool(o, "plus"), bool(o, "pro"), limit, bool(o, "blocked"),
                o.has("data") && !o.get("data").isJsonNull() ? o.get("data").getAsString() : null,
                o.has("changes") ? o.get("changes").getAsInt() : 0, settings, modules, images, gif,
                list, str(o, "rank"), o.has("crew") ? o.get("crew").getAsInt() : 4, bool(o, "tour"));
    }

    /** Oznacza samouczek stacji jako zaliczony. */
    public void stationTour(String uuid) throws ApiException {
        // An empty JSON object is sent so the request still carries a JSON content type and a
        // body.
        once("POST", "/station/" + enc(uuid) + "/tour", "{}");
    }

    public void putStation(String uuid, String data, int changes, String settingsJson) throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("data", data);
        body.addProperty("changes", changes);
        // settingsJson is parsed back into a JSON tree so it is embedded as an object, not a
        // quoted string. Malformed text throws JsonSyntaxException before any request is made.
        if (settingsJson != null) body.add("settings",
                JsonParser.parseString(settingsJson));
        // Single attempt; the reply body is not read.
        once("PUT", "/station/" + enc(uuid), GSON.toJson(body));
    }

    public void deleteStation(String uuid) throws ApiException {
        once("DELETE", "/station/" + enc(uuid), null);
    }

    /** GET /station/images/:id → surowe bajty obrazka. */
    public byte[] stationImage(String id) throws ApiException {
        // Builds its own request instead of using once because the reply is binary. It asks for
        // octet-stream, omits Accept-Language and always uses GET.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/station/images/" + enc(id)))
                .timeout(timeout).header("Authorization", "Bearer " + apiKey)
                .header("Accept", "application/octet-stream")
                .header("User-Agent", "WarpDriveControlZone-Minecraft/1.0").GET().build();
        HttpResponse<byte[]> response;
        // Transport failures and interrupts map to the same ApiException messages as in once, and
        // the interrupt flag is restored.
        try { response = http.send(request, HttpResponse.BodyHandlers.ofByteArray()); }
        catch (IOException e) { throw new ApiException("Brak połączenia z API: " + e.getMessage(), e); }
        catch (InterruptedException e) { Thread.currentThread().interrupt();
            throw new ApiException("Przerwano żądanie do API", e); }
        // Integer division makes any status from 200 to 299 count as success, e.g. 204 / 100 == 2.
        if (response.statusCode() / 100 == 2) return response.body();
        // Unlike error(), the body is not parsed here, so the code is always "HTTP_<status>" for a
        // failed image download.
        throw new ApiException(response.statusCode(), "HTTP_" + response.statusCode(),
                "HTTP " + response.statusCode());
    }

    /** Wynik zgłoszenia obrazka. */
    public record ImageReport(boolean ok, String code, int reports, boolean hidden) {}

    public ImageReport reportStationImage(String id, String reporterUuid, String lang) throws ApiException {
        // Map.of requires non-null reporterUuid and lang.
        JsonObject o = JsonParser.parseString(once("POST", "/station/images/" + enc(id) + "/report",
                GSON.toJson(Map.of("reporter", reporterUuid, "lang", lang)))).getAsJsonObject();
        // Unlike most replies here, a missing ok counts as success; only an explicit false fails.
        boolean ok = !o.has("ok") || o.get("ok").getAsBoolean();
        return new ImageReport(ok, str(o, "code"),
                o.has("reports") ? o.get("reports").getAsInt() : 0,
                bool(o, "hidden"));
    }

    /**
     * Missing keys and JSON null both give false; any other non-boolean value follows Gson's
     * getAsBoolean conversion.
     */
    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    /** Zapis preferencji marketLarge w game-prefs. */
    public void putMarketLarge(String uuid, boolean large) throws ApiException {
        // Builds {"prefs":{"marketLarge":…}}, the same prefs envelope used by putDuelsKits and
        // putCrowdPref.
        JsonObject prefs = new JsonObject();
        prefs.addProperty("marketLarge", large);
        JsonObject body = new JsonObject();
        body.add("prefs", prefs);
        // Single attempt, unlike putCrowdPref, which goes through send.
        once("PUT", "/players/" + enc(uuid) + "/game-prefs", GSON.toJson(body));
    }

    // ===== Prywatny mecz. =====
    public record PrivateStart(boolean ok, String error, String who, String state, String matchId) {}
    public record PrivateState(String state, String matchId, long waitedMs, long leftMs, String reason) {
        /**
         * Shared constant for "no private game": state "none", no match id and zero timers.
         */
        public static final PrivateState NONE = new PrivateState("none", null, 0, 0, null);
    }

    /** teams: lista drużyn; server jest opcjonalny. */
    public PrivateStart privateStart(String host, String mode, String map, int size,
            Map<String, Integer> rules, List<List<String>> teams, List<String> spectators,
            String server) throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("host", host);
        body.addProperty("mode", mode);
        body.addProperty("map", map);
        body.addProperty("size", size);
        // Gson trees keep rules, teams and spectators as nested JSON, so teams arrive as an array
        // of arrays of strings.
        body.add("rules", GSON.toJsonTree(rules));
        body.add("teams", GSON.toJsonTree(teams));
        body.add("spectators", GSON.toJsonTree(spectators));
        // server is added only when non-null; the other fields are always present.
        if (server != null) body.addProperty("server", server);
        JsonObject o = JsonParser.parseString(once("POST", "/mm/private", GSON.toJson(body))).getAsJsonObject();
        // ok defaults to false; the other fields are null when absent.
        return new PrivateStart(bool(o, "ok"), str(o, "error"), str(o, "who"),
                str(o, "state"), str(o, "matchId"));
    }

    /** Stan prywatnych oczekiwań podanych hostów. */
    public Map<String, PrivateState> privateStates(String serverId, List<String> hosts) throws ApiException {
        // Map.of requires non-null serverId and hosts.
        JsonObject o = JsonParser.parseString(once("POST", "/mm/private/states",
                GSON.toJson(Map.of("serverId", serverId, "hosts", hosts)))).getAsJsonObject();
        Map<String, PrivateState> out = new HashMap<>();
        // The result is keyed by host as given by the reply; hosts the reply leaves out have no
        // entry in the map.
        if (o.has("states") && o.get("states").isJsonObject()) for (var e : o.getAsJsonObject("states").entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            // A missing state becomes "none", matching PrivateState.NONE; waitedMs and leftMs
            // default to 0.
            out.put(e.getKey(), new PrivateState(str(s, "state") == null ? "none" : str(s, "state"),
                    str(s, "matchId"), s.has("waitedMs") ? s.get("waitedMs").getAsLong() : 0,
                    s.has("leftMs") ? s.get("leftMs").getAsLong() : 0, str(s, "reason")));
        }
        return out;
    }

    public boolean privateCancel(String host) throws ApiException {
        JsonObject o = JsonParser.parseString(once("POST", "/mm/private/cancel",
                GSON.toJson(Map.of("host", host)))).getAsJsonObject();
        // Returns false when the reply has no ok field.
        return bool(o, "ok");
    }

    // --- Play: kolejka /mm/play/*. ---

    public record PlayState(String state, String mode, boolean ranked, long since,
                            int crew, long leftMs, boolean confirmed, boolean peerConfirmed,
                            String opponent, String opponentRank,
                            String matchId, List<String> team, List<String> opponents,
                            int teams, String kit, boolean priv, boolean spectator,
                            long startAt, int startTeams, int startTeamSize) {
        /**
         * Defaults match those used by playState for missing fields: state "idle", crew 1, teams 2
         * and no start info.
         */
        public static final PlayState IDLE_STATE = new PlayState("idle", null, false,
                0, 1, 0, false, false, null, null, null,
                List.of(), List.of(), 2, null, false, false, 0, 0, 0);
        /**
         * startAt and startTeams are 0 whenever the reply had no start block, so both must be
         * positive for the start to count as known.
         */
        public boolean startKnown() { return startAt > 0 && startTeams > 0; }
        /**
         * Only searching, ready and matched count as busy; idle or any other state is free. state
         * must be non-null, which playState guarantees by substituting "idle".
         */
        public boolean busy() { return state.equals("searching") || state.equals("ready")
                || state.equals("matched"); }
        /** Kopia stanu z confirmed=true. */
        public PlayState confirm() {
            // Records are immutable, so confirming produces a copy with only confirmed set to
            // true.
            return new PlayState(state, mode, ranked, since, crew, leftMs, true,
                    peerConfirmed, opponent, opponentRank, matchId, team, opponents,
                    teams, kit, priv, spectator, startAt, startTeams, startTeamSize);
        }
    }

    public record PlayCount(String mode, int searching, int matches, int waitSec,
                            boolean off, boolean beta, long startAt, int startTeams,
                            int startTeamSize) {
        /**
         * The shorter constructors leave beta false and all start fields 0, so startKnown is false
         * for them.
         */
        public PlayCount(String mode, int searching, int matches, int waitSec,
                         boolean off, boolean beta) {
            this(mode, searching, matches, waitSec, off, beta, 0, 0, 0);
        }
        public PlayCount(String mode, int searching, int matches, int waitSec, boolean off) {
            this(mode, searching, matches, waitSec, off, false);
        }
        /**
         * Same rule as PlayState.startKnown: both startAt and startTeams must be positive.
         */
        public boolean startKnown() { return startAt > 0 && startTeams > 0; }
    }
    /** beta: klucz z odpowiedzi → zbiór trybów. */
    public record PlayStates(Map<String, PlayState> states, List<PlayCount> counts,
                             Map<String, Set<String>> beta) {
        /**
         * The two-argument form uses an immutable empty beta map.
         */
        public PlayStates(Map<String, PlayState> states, List<PlayCount> counts) {
            this(states, counts, Map.of());
        }
    }

    public record PlayJoin(boolean ok, String error, String message, String reason,
                           PlayState state, String who) {
        /**
         * who defaults to null in the shorter form.
         */
        public PlayJoin(boolean ok, String error, String message, String reason, PlayState state) {
            this(ok, error, message, reason, state, null);
        }
    }
    public record PlayLast(String matchId, String mode, boolean ranked, String outcome,
                           int mine, int theirs, List<String> opponents, int durationSec,
                           int kills, int damage, Integer lyBefore, int lyAfter,
                           String rank, String next, int toNext, PlayTip tip) {
        /**
         * The shorter form leaves tip null.
         */
        public PlayLast(String matchId, String mode, boolean ranked, String outcome,
                        int mine, int theirs, List<String> opponents, int durationSec,
                        int kills, int damage, Integer lyBefore, int lyAfter,
                        String rank, String next, int toNext) {
            this(matchId, mode, ranked, outcome, mine, theirs, opponents, durationSec,
                    kills, damage, lyBefore, lyAfter, rank, next, toNext, null);
        }
    }
    /** Wskazówka po meczu; distance = -1, gdy brak. */
    public record PlayTip(String key, double value, double ref, String station,
                          String bot, int distance) {}

    /**
     * Missing keys and JSON null give null. A number is returned as its text; an object or array
     * value makes getAsString throw.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
    /**
     * Always a mutable list, empty when the key is absent or not an array; each element must be a
     * primitive.
     */
    private static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (o.has(k) && o.get(k).isJsonArray()) for (JsonElement e : o.getAsJsonArray(k)) out.add(e.getAsString());
        return out;
    }
    static PlayState playState(JsonObject o) {
        // A null object maps to the shared idle constant instead of a new record.
        if (o == null) return PlayState.IDLE_STATE;
        JsonObject start = o.has("start") && o.get("start").isJsonObject()
                ? o.getAsJsonObject("start") : null;
        // inMs przeliczane na lokalny czas startu.
        long startAt = start == null ? 0 : System.currentTimeMillis()
                + Math.max(0, start.get("inMs").getAsLong());
        // teams and teamSize are required whenever a start block is present.
        int startTeams = start == null ? 0 : start.get("teams").getAsInt();
        int startTeamSize = start == null ? 0 : start.get("teamSize").getAsInt();
        // Missing state becomes "idle", crew 1, teams 2; since and leftMs default to 0. The JSON
        // key "private" fills priv.
        return new PlayState(str(o, "state") == null ? "idle" : str(o, "state"),
                str(o, "mode"), o.has("ranked") && o.get("ranked").getAsBoolean(),
                o.has("since") ? o.get("since").getAsLong() : 0,
                o.has("crew") ? o.get("crew").getAsInt() : 1,
                o.has("leftMs") ? o.get("leftMs").getAsLong() : 0,
                o.has("confirmed") && o.get("confirmed").getAsBoolean(),
                o.has("peerConfirmed") && o.get("peerConfirmed").getAsBoolean(),
                str(o, "opponent"), str(o, "opponentRank"), str(o, "matchId"),
                strings(o, "team"), strings(o, "opponents"),
                o.has("teams") ? o.get("teams").getAsInt() : 2,
                str(o, "kit"),
                bool(o, "private"), bool(o, "spectator"),
                startAt, startTeams, startTeamSize);
    }

    public PlayStates playStates(String serverId, List<String> uuids) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId);
        body.put("uuids", uuids);
        // Single attempt; a failed poll reaches the caller as an exception.
        JsonObject json = JsonParser.parseString(
                once("POST", "/mm/play/states", GSON.toJson(body))).getAsJsonObject();
        Map<String, PlayState> states = new HashMap<>();
        // Each state entry is keyed by player uuid and must be an object, since getAsJsonObject is
        // applied to it.
        if (json.has("states") && json.get("states").isJsonObject())
            for (var e : json.getAsJsonObject("states").entrySet())
                states.put(e.getKey(), playState(e.getValue().getAsJsonObject()));
        List<PlayCount> counts = new ArrayList<>();
        if (json.has("counts") && json.get("counts").isJsonArray())
            for (JsonElement e : json.getAsJsonArray("counts")) {
                JsonObject o = e.getAsJsonObject();
                JsonObject start = o.has("start") && o.get("start").isJsonObject()
                        ? o.getAsJsonObject("start") : null;
                // mode, searching and matches are required. waitSec becomes -1 when missing or
                // null, which differs from a real wait of 0.
                counts.add(new PlayCount(o.get("mode").getAsString(),
                        o.get("searching").getAsInt(),
                        o.get("matches").getAsInt(),
                        o.has("waitSec") && !o.get("waitSec").isJsonNull() ? o.get("waitSec").getAsInt() : -1,
                        o.has("off") && o.get("off").getAsBoolean(),
                        o.has("beta") && o.get("beta").getAsBoolean(),
                        start == null ? 0 : System.currentTimeMillis()
                                + Math.max(0, start.get("inMs").getAsLong()),
                        start == null ? 0 : start.get("teams").getAsInt(),
                        start == null ? 0 : start.get("teamSize").getAsInt()));
            }
        Map<String, Set<String>> beta = new HashMap<>();
        // Entries whose value is not an array are skipped; HashSet drops duplicate mode names.
        if (json.has("beta") && json.get("beta").isJsonObject())
            for (var e : json.getAsJsonObject("beta").entrySet())
                if (e.getValue().isJsonArray()) {
                    Set<String> modes = new HashSet<>();
                    for (JsonElement m : e.getValue().getAsJsonArray()) modes.add(m.getAsString());
                    beta.put(e.getKey(), modes);
                }
        return new PlayStates(states, counts, beta);
    }

    public PlayJoin playJoin(String uuid, String mode, List<String> crew,
                             List<String> kits) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", uuid);
        body.put("mode", mode);
        // crew is omitted when null or empty, so a solo join has no crew key.
        if (crew != null && !crew.isEmpty()) body.put("crew", crew);
        // Kity są wysyłane tylko dla trybu duels.
        if (kits != null && !kits.isEmpty() && "duels".equals(mode)) body.put("kits", kits);
        // Single attempt; the reply decides success through ok.
        JsonObject reply = JsonParser.parseString(
                once("POST", "/mm/play/join", GSON.toJson(body))).getAsJsonObject();
        // A reply without a state object yields the idle constant, so state is never null in the
        // result.
        return new PlayJoin(reply.has("ok") && reply.get("ok").getAsBoolean(),
                str(reply, "error"), str(reply, "message"), str(reply, "reason"),
                reply.has("state") && reply.get("state").isJsonObject()
                        ? playState(reply.getAsJsonObject("state")) : PlayState.IDLE_STATE,
                str(reply, "who"));
    }

    public void playLeave(String uuid) throws ApiException {
        // Map.of requires a non-null uuid; the reply is ignored.
        once("POST", "/mm/play/leave", GSON.toJson(Map.of("uuid", uuid)));
    }

    /** null = potwierdzono, inaczej kod błędu (domyślnie "gone"). */
    public String playReady(String uuid) throws ApiException {
        JsonObject o = JsonParser.parseString(
                once("POST", "/mm/play/ready", GSON.toJson(Map.of("uuid", uuid)))).getAsJsonObject();
        // {"ok":true} gives null, {"ok":false,"error":"x"} gives "x", and {"ok":false} or an empty
        // object gives "gone".
        return o.has("ok") && o.get("ok").getAsBoolean() ? null
                : str(o, "error") == null ? "gone" : str(o, "error");
    }

    /** Ostatni zakończony mecz gracza albo null. */
    public PlayLast playLast(String uuid) throws ApiException {
        JsonObject json = JsonParser.parseString(
                once("GET", "/mm/play/last?uuid=" + enc(uuid), null)).getAsJsonObject();
        // Returns null when the reply has no match object.
        if (!json.has("match") || !json.get("match").isJsonObject()) return null;
        JsonObject o = json.getAsJsonObject("match");
        JsonObject score = o.has("score") && o.get("score").isJsonObject()
                ? o.getAsJsonObject("score") : null;
        JsonObject ly = o.has("ly") && o.get("ly").isJsonObject() ? o.getAsJsonObject("ly") : null;
        // This local num defaults to -1, unlike the static num helper that defaults to 0, so
        // "absent" differs from a real zero kills or damage.
        ToIntFunction<String> num = k ->
                o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : -1;
        // A missing score gives -1 for both sides. A missing ly block gives lyBefore null, lyAfter
        // -1, toNext -1 and null rank and next; when ly is present its before, after and toNext
        // keys must exist.
        return new PlayLast(str(o, "matchId"), str(o, "mode"),
                o.has("ranked") && o.get("ranked").getAsBoolean(), str(o, "outcome"),
                score == null ? -1 : score.get("mine").getAsInt(),
                score == null ? -1 : score.get("theirs").getAsInt(),
                strings(o, "opponents"), num.applyAsInt("durationSec"),
                num.applyAsInt("kills"), num.applyAsInt("damage"),
                ly == null || ly.get("before").isJsonNull() ? null : ly.get("before").getAsInt(),
                ly == null ? -1 : ly.get("after").getAsInt(),
                ly == null ? null : str(ly, "rank"), ly == null ? null : str(ly, "next"),
                ly == null || ly.get("toNext").isJsonNull() ? -1 : ly.get("toNext").getAsInt(),
                playTip(o));
    }

    /**
     * Public and static so callers holding a match object can parse the tip themselves.
     */
    public static PlayTip playTip(JsonObject match) {
        if (!match.has("tip") || !match.get("tip").isJsonObject()) return null;
        JsonObject t = match.getAsJsonObject("tip");
        // A tip without key or station is discarded as a whole and returns null.
        if (str(t, "key") == null || str(t, "station") == null) return null;
        // value and ref are required doubles; bot may be null and distance defaults to -1.
        return new PlayTip(str(t, "key"), t.get("value").getAsDouble(), t.get("ref").getAsDouble(),
                str(t, "station"), str(t, "bot"),
                t.has("distance") && !t.get("distance").isJsonNull()
                        ? t.get("distance").getAsInt() : -1);
    }

    /** Odpowiedź na zaproszenie na stację: serwer docelowy albo błąd. */
    public StationAnswer stationAnswer(String guest, String host, boolean accept) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("guest", guest);
        body.put("host", host);
        body.put("accept", accept);
        JsonObject json = JsonParser.parseString(
                once("POST", "/training/station-answer", GSON.toJson(body))).getAsJsonObject();
        // server and error are null when missing or JSON null; relocate defaults to false.
        return new StationAnswer(
                json.has("server") && !json.get("server").isJsonNull() ? json.get("server").getAsString() : null,
                json.has("relocate") && json.get("relocate").getAsBoolean(),
                json.has("error") && !json.get("error").isJsonNull() ? json.get("error").getAsString() : null);
    }

    /** Zamyka sesję treningu w panelu. retry = wysyłka z ponawianiem. */
    public void trainingSession(String serverId, String uuid, long startedAt, long endedAt,
                                Map<String, Object> stats, boolean retry) throws ApiException {
        // Passes an empty range map, which the full overload leaves out of the body.
        trainingSession(serverId, uuid, startedAt, endedAt, stats, Map.of(), retry);
    }

    /** range jest dołączany tylko, gdy niepusty. */
    public void trainingSession(String serverId, String uuid, long startedAt, long endedAt,
                                Map<String, Object> stats, Map<String, int[]> range,
                                boolean retry) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId);
        body.put("uuid", uuid);
        body.put("startedAt", startedAt);
        body.put("endedAt", endedAt);
        body.put("stats", stats);
        // Range values are int arrays, so Gson writes each as a JSON array of numbers.
        if (range != null && !range.isEmpty()) body.put("range", range);
        String json = GSON.toJson(body);
        // The caller chooses between one attempt and retrying with backoff for the same body.
        if (retry) send("POST", "/training/sessions", json);
        else once("POST", "/training/sessions", json);
    }

    /** Którzy z kandydatów są znajomymi gracza. */
    public List<String> trainingFriends(String uuid, List<String> candidates) throws ApiException {
        // Keeps only the same-server friends and drops the elsewhere list.
        return trainingFriendsView(uuid, candidates).friends();
    }

    /** Znajomy na innym serwerze. */
    public record RemoteFriend(String uuid, String name, boolean busy, boolean open) {}
    /** Znajomi na tym serwerze oraz na innych serwerach. */
    public record TrainingFriendsView(List<String> friends, List<RemoteFriend> elsewhere) {}

    public TrainingFriendsView trainingFriendsView(String uuid, List<String> candidates) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", uuid);
        body.put("candidates", candidates);
        JsonObject json = JsonParser.parseString(
                once("POST", "/training/friends", GSON.toJson(body))).getAsJsonObject();
        List<String> out = new ArrayList<>();
        if (json.has("friends") && json.get("friends").isJsonArray())
            for (JsonElement e : json.getAsJsonArray("friends")) out.add(e.getAsString());
        List<RemoteFriend> elsewhere = new ArrayList<>();
        if (json.has("elsewhere") && json.get("elsewhere").isJsonArray())
            for (JsonElement e : json.getAsJsonArray("elsewhere")) {
                JsonObject o = e.getAsJsonObject();
                // uuid and name are required; busy defaults to false and open to true when
                // missing.
                elsewhere.add(new RemoteFriend(o.get("uuid").getAsString(), o.get("name").getAsString(),
                        o.has("busy") && o.get("busy").getAsBoolean(),
                        !o.has("open") || o.get("open").getAsBoolean()));
            }
        return new TrainingFriendsView(out, elsewhere);
    }

    /** Zaproszenie na stację. null = wysłano, inaczej kod błędu (domyślnie not_training). */
    public String stationInvite(String host, String guest) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("host", host);
        body.put("guest", guest);
        JsonObject reply = JsonParser.parseString(
                once("POST", "/training/station-invite", GSON.toJson(body))).getAsJsonObject();
        if (reply.has("ok") && reply.get("ok").getAsBoolean()) return null;
        // A reply with neither ok=true nor an error field gives "not_training".
        return reply.has("error") ? reply.get("error").getAsString() : "not_training";
    }

    /** Ustawienia treningu gracza; range pochodzi z pola settings. */
    public record TrainingSettingsPayload(Map<String, Object> range, Map<String, Object> sparring,
                                          Map<String, Object> bridge) {}

    public TrainingSettingsPayload trainingSettingsAll(String uuid) throws ApiException {
        JsonObject json = JsonParser.parseString(
                once("GET", "/training/settings?uuid=" + enc(uuid), null)).getAsJsonObject();
        // The reply field is named settings but becomes the range component. Gson decodes each
        // present, non-null block into a raw Map where JSON numbers arrive as Double.
        Map<String, Object> range = json.has("settings") && !json.get("settings").isJsonNull()
                ? GSON.fromJson(json.get("settings"), Map.class) : null;
        Map<String, Object> sparring = json.has("sparring") && !json.get("sparring").isJsonNull()
                ? GSON.fromJson(json.get("sparring"), Map.class) : null;
        Map<String, Object> bridge = json.has("bridge") && !json.get("bridge").isJsonNull()
                ? GSON.fromJson(json.get("bridge"), Map.class) : null;
        return new TrainingSettingsPayload(range, sparring, bridge);
    }

    /** Rekordy sparingu i status plus. */
    public record SparringRecords(boolean plus, Map<String, Object> records) {}

    /**
     * Shared by sparringRound and sparringRecords; records is null when missing or JSON null and
     * plus defaults to false.
     */
    private static SparringRecords sparringRecordsOf(String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        boolean plus = json.has("plus") && json.get("plus").getAsBoolean();
        Map<String, Object> records = json.has("records") && !json.get("records").isJsonNull()
                ? GSON.fromJson(json.get("records"), Map.class) : null;
        return new SparringRecords(plus, records);
    }

    /** Wynik rundy sparingu; zwraca aktualne rekordy. */
    public SparringRecords sparringRound(String serverId, String uuid,
                                         Map<String, Object> round) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId);
        body.put("uuid", uuid);
        // putAll runs after serverId and uuid, so a round map that contains either key overwrites
        // the value set above.
        body.putAll(round);
        // Retried by send, so a retryable failure posts the same round again after backoff.
        return sparringRecordsOf(send("POST", "/training/sparring", GSON.toJson(body)));
    }

    /** Rekordy sparingu gracza. */
    public SparringRecords sparringRecords(String uuid) throws ApiException {
        return sparringRecordsOf(once("GET", "/training/sparring?uuid=" + enc(uuid), null));
    }

    /** Rekordy i ghosty mostu oraz status plus. */
    public record BridgeData(boolean plus, Map<String, Object> records, Map<String, Object> ghosts) {}

    /**
     * Shared by bridgeResult and bridgeData; records and ghosts are each null when missing or JSON
     * null.
     */
    private static BridgeData bridgeDataOf(String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        boolean plus = json.has("plus") && json.get("plus").getAsBoolean();
        Map<String, Object> records = json.has("records") && !json.get("records").isJsonNull()
                ? GSON.fromJson(json.get("records"), Map.class) : null;
        Map<String, Object> ghosts = json.has("ghosts") && !json.get("ghosts").isJsonNull()
                ? GSON.fromJson(json.get("ghosts"), Map.class) : null;
        return new BridgeData(plus, records, ghosts);
    }

    /** Wynik rundy mostu; panel zwraca aktualny stan. */
    public BridgeData bridgeResult(String serverId, String uuid, Map<String, Object> result) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId);
        body.put("uuid", uuid);
        // As in sparringRound, keys in result override serverId and uuid if they collide.
        body.putAll(result);
        return bridgeDataOf(send("POST", "/training/bridge", GSON.toJson(body)));
    }

    /** Rekordy mostu gracza. */
    public BridgeData bridgeData(String uuid) throws ApiException {
        return bridgeDataOf(once("GET", "/training/bridge?uuid=" + enc(uuid), null));
    }

    /** Zapis ustawień mostu. */
    public void putBridgeSettings(String uuid, Map<String, Object> settings) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("settings", settings);
        // The three settings writes share the {"settings":…} body shape and are retried by send.
        send("PUT", "/training/bridge-settings/" + enc(uuid), GSON.toJson(body));
    }

    /** Zapis ustawień sparingu. */
    public void putSparringSettings(String uuid, Map<String, Object> settings) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("settings", settings);
        send("PUT", "/training/sparring-settings/" + enc(uuid), GSON.toJson(body));
    }

    /** Zapis ustawień treningu. */
    public void putTrainingSettings(String uuid, Map<String, Object> settings) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("settings", settings);
        send("PUT", "/training/settings/" + enc(uuid), GSON.toJson(body));
    }

    /** Układy kitu dla graczy: uuid → (przedmiot → slot). */
    public Map<String, Map<Integer, Integer>> kitLayouts(String kit, List<String> uuids) throws ApiException {
        // The uuid list is joined then encoded as one value: ["a","b"] becomes "a%2Cb". An empty
        // list sends "uuids=".
        String path = "/mm/kit-layouts?kit=" + enc(kit) + "&uuids=" + enc(String.join(",", uuids));
        // A missing layouts field gives null here, which layoutsOf turns into an empty map.
        return layoutsOf(JsonParser.parseString(send("GET", path, null)).getAsJsonObject()
                .getAsJsonObject("layouts"));
    }

    /** Układy wielu kitów jednym zapytaniem (pole byKit w odpowiedzi). */
    public Map<String, Map<String, Map<Integer, Integer>>> kitLayouts(List<String> kits,
            List<String> uuids) throws ApiException {
        String path = "/mm/kit-layouts?kits=" + enc(String.join(",", kits))
                + "&uuids=" + enc(String.join(",", uuids));
        JsonObject byKit = JsonParser.parseString(send("GET", path, null))
                .getAsJsonObject().getAsJsonObject("byKit");
        Map<String, Map<String, Map<Integer, Integer>>> out = new HashMap<>();
        // A reply without byKit gives an empty mutable map instead of null.
        if (byKit == null) return out;
        // Each kit name maps to the same per-player layout structure the single-kit call returns.
        for (var e : byKit.entrySet()) out.put(e.getKey(), layoutsOf(e.getValue().getAsJsonObject()));
        return out;
    }

    /** JSON layouts → itemId→slot per gracz. Shared by single + batch reads. */
    private static Map<String, Map<Integer, Integer>> layoutsOf(JsonObject layouts) {
        Map<String, Map<Integer, Integer>> out = new HashMap<>();
        if (layouts == null) return out;
        for (var player : layouts.entrySet()) {
            Map<Integer, Integer> layout = new HashMap<>();
            // JSON object keys are strings, so item ids are parsed back to integers:
            // {"p1":{"0":3,"5":1}} gives p1 → {0=3, 5=1}. A non-numeric key throws
            // NumberFormatException.
            for (var e : player.getValue().getAsJsonObject().entrySet())
                layout.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt());
            out.put(player.getKey(), layout);
        }
        return out;
    }

    /** Zapisane kity duels gracza albo null, gdy brak. */
    public List<String> duelsKitsPref(String uuid) throws ApiException {
        JsonObject res = JsonParser.parseString(
                send("GET", "/players/" + enc(uuid) + "/game-prefs", null)).getAsJsonObject();
        // A missing prefs block is replaced by an empty object so the checks below need no null
        // handling.
        JsonObject prefs = res.has("prefs") ? res.getAsJsonObject("prefs") : new JsonObject();
        // Only an array counts as saved kits; anything else, including an empty reply prefs,
        // returns null.
        if (prefs.has("duelsKits") && prefs.get("duelsKits").isJsonArray()) {
            List<String> out = new ArrayList<>();
            for (JsonElement e : prefs.getAsJsonArray("duelsKits")) out.add(e.getAsString());
            return out;
        }
        return null;
    }

    /** Zapis kitów duels w game-prefs. */
    public void putDuelsKits(String uuid, List<String> kits) throws ApiException {
        JsonObject prefs = new JsonObject();
        // Gson turns the list into a JSON array, matching what duelsKitsPref reads back.
        prefs.add("duelsKits", GSON.toJsonTree(kits));
        JsonObject body = new JsonObject();
        body.add("prefs", prefs);
        once("PUT", "/players/" + enc(uuid) + "/game-prefs", GSON.toJson(body));
    }

    /** Preferencja crowd (domyślnie true, gdy brak pola). */
    public boolean crowdPref(String uuid) throws ApiException {
        JsonObject res = JsonParser.parseString(
                send("GET", "/players/" + enc(uuid) + "/game-prefs", null)).getAsJsonObject();
        JsonObject prefs = res.has("prefs") ? res.getAsJsonObject("prefs") : new JsonObject();
        // The preference counts as on unless the reply explicitly holds a false crowd value.
        return !prefs.has("crowd") || prefs.get("crowd").getAsBoolean();
    }

    /** Założone skórki gracza. */
    public List<Models.SkinRef> equippedSkins(String uuid) throws ApiException { return equippedSkins(uuid, false); }

    /** designs=true dodaje do zapytania designs=1. */
    public List<Models.SkinRef> equippedSkins(String uuid, boolean designs) throws ApiException {
        JsonObject res = JsonParser.parseString(
                send("GET", "/players/" + enc(uuid) + "/skins" + (designs ? "?designs=1" : ""), null)).getAsJsonObject();
        List<Models.SkinRef> out = new ArrayList<>();
        if (res.has("skins") && res.get("skins").isJsonArray()) {
            for (JsonElement el : res.getAsJsonArray("skins")) {
                JsonObject s = el.getAsJsonObject();
                List<String> colors = new ArrayList<>();
                // colors is optional, but when present it must be an array; category and key are
                // required.
                if (s.has("colors")) for (JsonElement c : s.getAsJsonArray("colors")) colors.add(c.getAsString());
                out.add(new Models.SkinRef(s.get("category").getAsString(),
                        s.get("key").getAsString(), colors));
            }
        }
        return out;
    }

    /** Stan obserwatora albo null. */
    public Models.ObserverState observerState(String uuid) throws ApiException {
        // Retried read; the reply is handed to observerFrom.
        return observerFrom(send("GET", "/observers/" + enc(uuid), null));
    }

    /** Ustawia cel obserwacji; matchId jest opcjonalny. */
    public Models.ObserverState observe(String uuid, String matchId) throws ApiException {
        JsonObject body = new JsonObject();
        // Without a matchId the body is an empty object.
        if (matchId != null) body.addProperty("matchId", matchId);
        return observerFrom(once("POST", "/observers/" + enc(uuid) + "/target", GSON.toJson(body)));
    }

    /** Polecenia kamery dla podanych graczy na danym serwerze. */
    public List<Models.CameraCommand> observerCamera(String server, List<String> uuids) throws ApiException {
        JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        // A JsonArray is built by hand so the body is exactly {"uuids":[…]}; an empty list sends
        // an empty array.
        for (String u : uuids) ids.add(u);
        body.add("uuids", ids);
        JsonObject res = JsonParser.parseString(once("POST",
                "/observers/camera?server=" + enc(server), GSON.toJson(body))).getAsJsonObject();
        List<Models.CameraCommand> out = new ArrayList<>();
        if (res.has("cameras") && res.get("cameras").isJsonArray())
            for (JsonElement el : res.getAsJsonArray("cameras"))
                out.add(GSON.fromJson(el, Models.CameraCommand.class));
        return out;
    }

    /** Kończy obserwację. */
    public void stopObserving(String uuid) throws ApiException {
        // Single attempt, unlike observerState, which uses send.
        once("DELETE", "/observers/" + enc(uuid) + "/target", null);
    }

    private static Models.ObserverState observerFrom(String json) {
        JsonObject res = JsonParser.parseString(json).getAsJsonObject();
        // Returns null unless the reply has an object-valued observer field.
        if (res.has("observer") && res.get("observer").isJsonObject())
            return GSON.fromJson(res.get("observer"), Models.ObserverState.class);
        return null;
    }

    /** Zapis preferencji crowd w game-prefs. */
    public void putCrowdPref(String uuid, boolean crowd) throws ApiException {
        JsonObject prefs = new JsonObject();
        prefs.addProperty("crowd", crowd);
        JsonObject body = new JsonObject();
        body.add("prefs", prefs);
        // Retried through send, unlike putMarketLarge and putDuelsKits, which use once.
        send("PUT", "/players/" + enc(uuid) + "/game-prefs", GSON.toJson(body));
    }

    /** Szczegóły meczu z dopisanym serverId; wysyłka z ponawianiem. */
    public void postMmDetails(String matchId, String serverId, JsonObject details) throws ApiException {
        // deepCopy keeps the caller's details object unchanged while serverId is added. A serverId
        // already in details is overwritten by the argument.
        JsonObject body = details.deepCopy();
        body.addProperty("serverId", serverId);
        send("POST", "/mm/matches/" + enc(matchId) + "/details", GSON.toJson(body));
    }

    /** Zapis układu kitu gracza. */
    public void putKitLayout(String uuid, String kit, Map<Integer, Integer> layout) throws ApiException {
        JsonObject items = new JsonObject();
        // Item ids become string keys because JSON object keys are strings; layoutsOf parses them
        // back with Integer.parseInt.
        layout.forEach((item, slot) -> items.addProperty(String.valueOf(item), slot));
        JsonObject body = new JsonObject();
        body.addProperty("kit", kit);
        body.add("layout", items);
        // Retried through send; the reply is ignored.
        send("PUT", "/mm/kit-layouts/" + enc(uuid), GSON.toJson(body));
    }

    /** Prośba o znajomość do dostarczenia graczowi {@code to}. */
    public record FriendRequestNote(String to, String fromId, String fromName) {}
    /** Odpowiedź panelu na zgłoszenie obecności. */
    public record PresenceReply(List<FriendRequestNote> friendRequests, List<DirectMessage> messages,
                                List<JsonObject> staff, JsonObject rules) {
        /**
         * The shorter constructors default staff to an immutable empty list and rules to null.
         */
        public PresenceReply(List<FriendRequestNote> friendRequests, List<DirectMessage> messages) {
            this(friendRequests, messages, List.of(), null);
        }
        public PresenceReply(List<FriendRequestNote> friendRequests, List<DirectMessage> messages,
                             List<JsonObject> staff) {
            this(friendRequests, messages, staff, null);
        }
    }

    /** Zgłasza graczy online na tym serwerze. */
    public PresenceReply putPresence(String serverId, List<String> online) throws ApiException {
        // No extras, so the body holds only serverId and online.
        return putPresence(serverId, online, null);
    }

    /** Pola z extras są dopisywane do ciała zapytania. */
    public PresenceReply putPresence(String serverId, List<String> online, JsonObject extras) throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.add("online", GSON.toJsonTree(online));
        // Extras are added after serverId and online, and JsonObject.add replaces existing
        // members, so an extras key with either name overrides the standard value.
        if (extras != null) for (var e : extras.entrySet()) body.add(e.getKey(), e.getValue());
        String raw = send("PUT", "/servers/presence", GSON.toJson(body));
        List<FriendRequestNote> out = new ArrayList<>();
        // A null or blank reply still yields a result with empty friend requests and messages,
        // empty staff and null rules.
        if (raw != null && !raw.isBlank()) {
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            if (json.has("friendRequests") && json.get("friendRequests").isJsonArray())
                for (JsonElement e : json.getAsJsonArray("friendRequests")) {
                    JsonObject o = e.getAsJsonObject();
                    // The same note format as in trainingHeartbeat: to and fromId required,
                    // fromName "?" when absent.
                    out.add(new FriendRequestNote(o.get("to").getAsString(),
                            o.get("fromId").getAsString(),
                            o.has("fromName") ? o.get("fromName").getAsString() : "?"));
                }
            List<JsonObject> staff = new ArrayList<>();
            if (json.has("staff") && json.get("staff").isJsonArray())
                for (JsonElement e : json.getAsJsonArray("staff"))
                    if (e.isJsonObject()) staff.add(e.getAsJsonObject());
            var rules = json.has("rules") && json.get("rules").isJsonObject()
                    ? json.getAsJsonObject("rules") : null;
            return new PresenceReply(out, directMessages(json), staff, rules);
        }
        return new PresenceReply(out, List.of());
    }

    /** Polecenie obsługi POST /staff/{path}; zwraca surowy JSON. */
    public JsonObject staff(String path, JsonObject body) throws ApiException {
        // path is appended raw, without enc, so it must already be a valid path. The whole reply
        // object is returned for the caller to read.
        return JsonParser.parseString(once("POST", "/staff/" + path, GSON.toJson(body))).getAsJsonObject();
    }

    /** Zgłasza zatrzymanie wszystkich gier serwera. */
    public void staffStopAll(String serverId, String reason, int games) throws ApiException {
        var body = new JsonObject();
        // Blank or null serverId is replaced by "?" and a null reason by the empty string, so both
        // fields are always present.
        body.addProperty("serverId", serverId == null || serverId.isBlank() ? "?" : serverId);
        body.addProperty("reason", reason == null ? "" : reason);
        body.addProperty("games", games);
        once("POST", "/staff/stop-all", GSON.toJson(body));
    }

    /** Adresat: nick, w drugiej kolejności toId, w trzeciej official. */
    public MessageResult sendMessage(String uuid, String serverId, String lang, String text,
                                     String nick, String toId, boolean official) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", uuid);
        if (serverId != null && !serverId.isBlank()) body.put("serverId", serverId);
        body.put("lang", lang);
        body.put("body", text);
        // Only one recipient field is sent: with nick "A" and toId "x" only nick goes out;
        // official is added only when both are null.
        if (nick != null) body.put("nick", nick);
        else if (toId != null) body.put("toId", toId);
        else if (official) body.put("official", true);
        JsonObject reply = JsonParser.parseString(
                once("POST", "/messages", GSON.toJson(body))).getAsJsonObject();
        // ok and official default to false; local is parsed with directMessage only when it is an
        // object, otherwise it stays null.
        return new MessageResult(reply.has("ok") && reply.get("ok").getAsBoolean(),
                str(reply, "error"), str(reply, "message"), str(reply, "name"),
                str(reply, "toId"), reply.has("official") && reply.get("official").getAsBoolean(),
                reply.has("local") && reply.get("local").isJsonObject()
                        ? directMessage(reply.getAsJsonObject("local")) : null);
    }

    /** Liczba nieprzeczytanych wiadomości. */
    public record UnreadMessages(int unread, boolean fresh) {}

    public UnreadMessages unreadMessages(String uuid) throws ApiException {
        JsonObject o = JsonParser.parseString(
                once("GET", "/messages/unread?uuid=" + enc(uuid), null)).getAsJsonObject();
        // unread defaults to 0 and fresh to false.
        return new UnreadMessages(o.has("unread") ? o.get("unread").getAsInt() : 0,
                o.has("fresh") && o.get("fresh").getAsBoolean());
    }

    public record MessageResult(boolean ok, String error, String message, String name,
                                String toId, boolean official, DirectMessage local) {}

    /** Próbka metryk serwera. */
    public void postServerMetrics(Map<String, Object> sample) throws ApiException {
        // The sample map is serialized as it is, with no fields added.
        once("POST", "/servers/metrics", GSON.toJson(sample));
    }

    /** Paczka zasobów gracza albo null. */
    public Models.ResourcePack playerPack(String uuid) throws ApiException {
        // Single attempt; Gson may give a null payload, and that returns null just like a payload
        // without pack.
        var payload = GSON.fromJson(once("GET", "/players/" + enc(uuid) + "/pack", null),
                Models.ResourcePackPayload.class);
        return payload == null ? null : payload.pack();
    }

    /** Ogólna paczka zasobów albo null. */
    public Models.ResourcePack resourcePack() throws ApiException {
        // Unlike playerPack this read is retried through send.
        var payload = GSON.fromJson(send("GET", "/resource-pack", null), Models.ResourcePackPayload.class);
        return payload == null ? null : payload.pack();
    }

    /** Unieważnienie meczu; wysyłka z ponawianiem. */
    public void postMmVoid(String matchId, String serverId, String reason) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId);
        // A null reason is sent as the empty string so the key is always present.
        body.put("reason", reason == null ? "" : reason);
        send("POST", "/mm/matches/" + enc(matchId) + "/void", GSON.toJson(body));
    }

    // --- AC: ustawienia, zgłoszenia i statystyki w panelu. ---

    /** Surowe ustawienia AC z panelu. */
    public JsonObject acSettings() throws ApiException {
        return JsonParser.parseString(once("GET", "/ac/settings", null)).getAsJsonObject();
    }

    /** Zwraca id zgłoszenia albo null, gdy odpowiedź go nie ma. */
    public String postAcCase(JsonObject body) throws ApiException {
        JsonObject res = JsonParser.parseString(
                send("POST", "/ac/cases", GSON.toJson(body))).getAsJsonObject();
        // Returns null when the reply lacks id; the case is posted through send, so retryable
        // failures are repeated.
        return res.has("id") ? res.get("id").getAsString() : null;
    }

    /** Statystyki AC. */
    public void postAcStats(JsonObject body) throws ApiException {
        // Retried through send; the reply body is ignored.
        send("POST", "/ac/stats", GSON.toJson(body));
    }

    /** Walkower: wynik meczu z numerem zwycięskiego slotu. */
    public Models.ResultResponse postWalkover(String matchId, int winnerSlot) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        // Uses the same result endpoint as postScore, but the body carries only walkoverWinnerSlot
        // and no scores.
        body.put("walkoverWinnerSlot", winnerSlot);
        return GSON.fromJson(send("POST", "/matches/" + enc(matchId) + "/result", GSON.toJson(body)),
                Models.ResultResponse.class);
    }

    public Models.LinkResponse linkMinecraft(String code, String uuid, String username) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code); body.put("uuid", uuid); body.put("username", username);
        // Both link calls go through send and map the reply with Gson into the Models types.
        return GSON.fromJson(send("POST", "/links/minecraft", GSON.toJson(body)), Models.LinkResponse.class);
    }

    public Models.LinkRequest requestLink(String uuid, String username) throws ApiException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", uuid); body.put("username", username);
        return GSON.fromJson(send("POST", "/links/minecraft/request", GSON.toJson(body)), Models.LinkRequest.class);
    }

    /**
     * Form encoding in UTF-8, used for both query values and path segments; a space becomes "+"
     * and a null value throws.
     */
    private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    /**
     * Backoff doubles each time: waits of 1000, 2000 and 4000 ms follow failed attempts 1, 2 and
     * 3. With maxAttempts 4 the error of attempt 4 is thrown without waiting. A non-retryable
     * error is thrown on the attempt that raised it.
     */
    private String send(String method, String path, String jsonBody) throws ApiException {
        ApiException last = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try { return once(method, path, jsonBody); }
            catch (ApiException e) {
                last = e;
                // The last attempt never sleeps, so the final error is rethrown without delay.
                if (e.retryable() && attempt != maxAttempts) {
                    try { sleeper.sleep((1000L << (attempt - 1))); continue; }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw e; }
                }
                throw e;
            }
        }
        throw last;
    }

    private String once(String method, String path, String jsonBody) throws ApiException {
        // Every request carries the Bearer key, JSON Accept, Accept-Language and a fixed
        // User-Agent.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(timeout)
                .header("Authorization", "Bearer " + apiKey).header("Accept", "application/json")
                .header("Accept-Language", language).header("User-Agent", "WarpDriveControlZone-Minecraft/1.0");
        // Content-Type is set only when there is a body; otherwise an empty publisher is used,
        // which lets GET and DELETE go through the same builder.
        if (jsonBody != null) request.header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        else request.method(method, HttpRequest.BodyPublishers.noBody());
        HttpResponse<String> response;
        // Timeouts surface as IOException, since HttpTimeoutException extends it, and are wrapped
        // with the same message as other connection failures.
        try { response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)); }
        catch (IOException e) { throw new ApiException("Brak połączenia z API: " + e.getMessage(), e); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new ApiException("Przerwano żądanie do API", e); }
        // Same 2xx test as stationImage; the raw body text is returned and parsed by the caller.
        if (response.statusCode() / 100 == 2) return response.body();
        throw error(response);
    }

    /**
     * Defaults apply when the body is not a JSON object or has no error/code fields. A 503 with an
     * HTML page gives code "HTTP_503" and message "HTTP 503", while
     * {"error":"taken","code":"CLAIMED"} gives code CLAIMED, which claimMatch checks.
     */
    private static ApiException error(HttpResponse<String> response) {
        String message = "HTTP " + response.statusCode();
        String code = "HTTP_" + response.statusCode();
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (json.has("error")) message = json.get("error").getAsString();
            if (json.has("code")) code = json.get("code").getAsString();
        } catch (RuntimeException ignored) { }
        return new ApiException(response.statusCode(), code, message);
    }
}
