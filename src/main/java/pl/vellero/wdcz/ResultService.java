/*
 * Wraps ApiClient with per-server state: the current client, a pinned ("bound") match, the server
 * id and public address, a flag that switches off ranked polling, and suppliers for role and load.
 * The role supplier is re-read on every check and decides which match kinds this server takes. A
 * caller lists matches with readyMatches, pins one with bind, and then reports its score, winner,
 * walkover or void. After a successful report the pin is cleared only if it still holds that exact
 * MatchRef object, so a newer pin survives. Most other methods forward to the client unchanged,
 * some adding serverId.
 */
package pl.vellero.wdcz;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Wysokopoziomowe operacje nad API: mecze turniejowe oraz „Szukaj rywala”.
 */
public final class ResultService {

    /**
     * Read fresh by every method at call time, so a swap through useClient affects all later
     * requests.
     */
    private volatile ApiClient client;
    /** Aktualnie przypięty mecz. */
    private volatile Models.MatchRef bound;
    /**
     * Stays "mc" until identify is called; it is sent with ranked polls, ranked results, presence,
     * admission, training and other server-scoped requests.
     */
    private volatile String serverId = "mc";
    /** Publiczny adres serwera — wysyłany przy odpytywaniu meczów i heartbeacie treningu. */
    private volatile String publicAddress = "";
    /**
     * Matchmaking został wykryty jako wyłączony — dalsze odpytywanie o mecze
     * „Szukaj rywala” jest pomijane.
     */
    private volatile boolean rankedDisabled;
    /** Pojemność i obciążenie serwera — wysyłane przy odpytywaniu o mecze. */
    private volatile IntSupplier capacity = () -> -1, active = () -> -1;

    /**
     * Both suppliers are called on every rankedMatches poll and on a universal server's
     * trainingHeartbeat. Until this is called, both report -1.
     */
    public void useLoad(IntSupplier capacity, IntSupplier active) {
        this.capacity = capacity;
        this.active = active;
    }

    /** Rola tego serwera — czytana na bieżąco. */
    private volatile Supplier<String> role = () -> "all";

    /**
     * The supplier is queried on each check and never cached, so a role change takes effect on the
     * next call. The default "all" makes playsTournaments and playsMatchmaking true and training
     * false.
     */
    public void useRole(Supplier<String> role) {
        this.role = role;
    }

    /**
     * Any role except "matchmaking" and "training" counts, including "universal", "all" and
     * unknown strings. For example, "tournaments" gives true and "training" gives false.
     */
    public boolean playsTournaments() {
        String r = role.get();
        return !"matchmaking".equals(r) && !"training".equals(r);
    }
    /**
     * Mirror of playsTournaments: "tournaments" gives false, while "universal" and "all" give
     * true.
     */
    public boolean playsMatchmaking() {
        String r = role.get();
        return !"tournaments".equals(r) && !"training".equals(r);
    }
    /**
     * Exact match only; a universal server is not training() but is covered by hostsTraining().
     */
    public boolean training() { return "training".equals(role.get()); }
    /** Serwer uniwersalny ("universal"). */
    public boolean universal() { return "universal".equals(role.get()); }
    /** Serwer gry stacjonarnej — treningowy lub uniwersalny. */
    public boolean hostsTraining() { return training() || universal(); }
    /** Konto dopuszcza mecze „Szukaj rywala” — odkryte po odpowiedzi API. */
    public boolean official() { return !rankedDisabled; }

    public ApiClient client() { return client; }
    public String serverId() { return serverId; }

    /**
     * The ranked flag starts false, and the public address stays empty until identify supplies
     * one.
     */
    public ResultService(ApiClient client) {
        this.client = client;
    }

    /** Podmienia klienta — nowe konto startuje z czystą flagą. */
    public void useClient(ApiClient next) {
        // Resetting the flag lets the new account be probed again, because the disabled state was
        // learned from the previous account's API replies. The pin is left untouched, so a pinned
        // match reported later goes through the new client.
        client = next;
        rankedDisabled = false;
    }

    public void identify(String serverId, String publicAddress) {
        this.serverId = serverId;
        // A null address is stored as an empty string so that ranked polls and heartbeats never
        // send null.
        this.publicAddress = publicAddress == null ? "" : publicAddress;
    }

    public Optional<Models.MatchRef> bound() {
        // This is a snapshot; another thread may bind or unbind right after it is taken.
        return Optional.ofNullable(bound);
    }

    /**
     * Shares the object monitor with unbindIf, so the compare-and-clear there cannot interleave
     * with a new pin being set.
     */
    public synchronized void bind(Models.MatchRef ref) {
        this.bound = ref;
    }

    /**
     * Publikuje adres serwera — tylko gdy ten mecz jest wciąż przypięty.
     */
    public void publishServer(Models.MatchRef ref, String address, String password) throws ApiException {
        // Reference comparison: an equal but distinct MatchRef, or a pin that has been replaced or
        // cleared, makes this silently do nothing.
        if (bound != ref) return;
        publishServerFor(ref, address, password);
    }

    /**
     * Publikuje adres serwera dla podanego meczu, bez sprawdzania przypięcia.
     */
    public void publishServerFor(Models.MatchRef ref, String address, String password) throws ApiException {
        if (ref.mm()) return; // mecze „Szukaj rywala” nie publikują adresu
        // Tournament matches only; the address and password go to the match identified by ref.
        client.putServer(ref.match().id(), address, password);
    }

    public void unbind() {
        // Clears the pin whatever match it holds, unlike unbindIf.
        this.bound = null;
    }

    public List<Models.Tournament> tournaments() throws ApiException {
        return client.listTournaments();
    }

    /** Gotowe mecze turniejowe (gdy serwer je gra) oraz mecze „Szukaj rywala”. */
    public List<Models.MatchRef> readyMatches() throws ApiException {
        // Tournament matches come first, found with one listMatches request per tournament
        // filtered to "ready". Ranked matches are appended after them. An exception from any
        // tournament request propagates and discards everything gathered so far.
        List<Models.MatchRef> out = new ArrayList<>();
        if (playsTournaments()) {
            for (Models.Tournament t : client.listTournaments()) {
                for (Models.Match m : client.listMatches(t.id(), "ready")) {
                    out.add(m.ref(t));
                }
            }
        }
        out.addAll(rankedMatches());
        return out;
    }

    /**
     * Gotowe mecze „Szukaj rywala” przydzielone temu serwerowi.
     * Gdy konto nie ma matchmakingu — pusta lista, nie błąd.
     */
    public List<Models.MatchRef> rankedMatches() throws ApiException {
        // Once disabled, no request is made; only useClient clears the flag.
        if (rankedDisabled) return List.of();
        try {
            List<Models.MatchRef> out = new ArrayList<>();
            // The poll is sent even when the role excludes matchmaking (the check is below), so
            // the API still receives this server's address, capacity, load and role.
            List<Models.Match> listed = client.listMmMatches(serverId, publicAddress,
                    capacity.getAsInt(), active.getAsInt(), role.get()); // zapytanie wysyła też stan serwera
            // The listed matches are thrown away here, after the state has already been reported.
            if (!playsMatchmaking()) return List.of(); // rola bez matchmakingu nie bierze meczów
            for (Models.Match m : listed) {
                // Only entries with status "ready" are kept, each wrapped with the Models.MM
                // marker rather than a tournament.
                if ("ready".equals(m.status())) out.add(m.ref(Models.MM));
            }
            return out;
        } catch (ApiException e) {
            // Brak funkcji dla konta (NOT_OFFICIAL) albo 404/403 —
            // wyłączamy się raz i cicho.
            if ("NOT_OFFICIAL".equals(e.code()) || e.status() == 404 || e.status() == 403) {
                // Only these three conditions turn ranked polling off, and it stays off until
                // useClient. For example, a 403 reply gives an empty list now and no request on
                // later polls.
                rankedDisabled = true;
                return List.of();
            }
            // Any other failure, such as a 500, is passed to the caller and leaves the flag
            // unchanged.
            throw e;
        }
    }

    public Models.LinkResponse linkMinecraft(String code, String uuid, String username) throws ApiException {
        return client.linkMinecraft(code, uuid, username);
    }

    /** Zgłasza żądanie połączenia konta Minecraft. */
    public Models.LinkRequest requestLink(String uuid, String username) throws ApiException {
        return client.requestLink(uuid, username);
    }

    /** Wynik przypiętego meczu. */
    public Models.ResultResponse reportScore(int score1, int score2) throws ApiException {
        // Throws NOT_BOUND without sending anything when no match is pinned.
        return reportScore(requireBound(), score1, score2);
    }

    /** Wynik konkretnego meczu — zdejmuje pin tylko, gdy wciąż wskazuje ten mecz. */
    public Models.ResultResponse reportScore(Models.MatchRef target, int score1, int score2) throws ApiException {
        // Ranked and tournament results use different endpoints; only the ranked one carries
        // serverId.
        Models.ResultResponse response = target.mm()
                ? client.postMmScore(target.match().id(), serverId, score1, score2)
                : client.postScore(target.match().id(), score1, score2);
        // Reached only after the post succeeded; if it throws, the pin stays so the report can be
        // retried.
        unbindIf(target);
        return response;
    }

    /** Preferencja tłumu gracza. */
    public boolean crowdPref(String uuid) throws ApiException {
        return client.crowdPref(uuid);
    }

    /** Stan obserwatora. */
    public Models.ObserverState observerState(String uuid) throws ApiException {
        return client.observerState(uuid);
    }

    public Models.ObserverState observe(String uuid, String matchId) throws ApiException {
        return client.observe(uuid, matchId);
    }

    /** Polecenia kamery dla obserwatorów na danym serwerze. */
    public List<Models.CameraCommand> observerCamera(String server, List<String> uuids) throws ApiException {
        return client.observerCamera(server, uuids);
    }

    public void stopObserving(String uuid) throws ApiException {
        client.stopObserving(uuid);
    }

    /** Zapis preferencji tłumu. */
    public void putCrowdPref(String uuid, boolean crowd) throws ApiException {
        client.putCrowdPref(uuid, crowd);
    }

    /** Założone skiny gracza. */
    public List<Models.SkinRef> equippedSkins(String uuid) throws ApiException {
        return client.equippedSkins(uuid);
    }

    /** Wariant z flagą wzorów. */
    public List<Models.SkinRef> equippedSkins(String uuid, boolean designs) throws ApiException {
        return client.equippedSkins(uuid, designs);
    }

    /** Paczka zasobów gracza. */
    public Models.ResourcePack playerPack(String uuid) throws ApiException {
        return client.playerPack(uuid);
    }

    /**
     * Szczegóły meczu „Szukaj rywala”. Mecze turniejowe: no-op.
     */
    public void reportMmDetails(Models.MatchRef target, JsonObject details) throws ApiException {
        if (!target.mm()) return;
        // Ranked details carry serverId like the other ranked posts; the pin is not touched.
        client.postMmDetails(target.match().id(), serverId, details);
    }

    public void reportStats(List<Models.PlayerStat> stats) throws ApiException {
        // Unlike reportScore, this keeps the pin, so stats can be sent before the final score.
        reportStats(requireBound(), stats);
    }

    /** Statystyki konkretnego meczu — pin zostaje. */
    public void reportStats(Models.MatchRef target, List<Models.PlayerStat> stats) throws ApiException {
        if (target.mm()) return; // tylko mecze turniejowe
        client.putStats(target.match().id(), stats);
    }

    /** Zwycięska drużyna przypiętego meczu. */
    public Models.ResultResponse reportWinner(int winnerTeam) throws ApiException {
        return reportWinner(requireBound(), winnerTeam);
    }

    /** Zwycięska drużyna konkretnego meczu „Szukaj rywala”. */
    public Models.ResultResponse reportWinner(Models.MatchRef target, int winnerTeam) throws ApiException {
        // Rejected locally with code NOT_MM before any request, because tournament matches report
        // scores instead.
        if (!target.mm()) {
            throw new ApiException(0, "NOT_MM", "wynik drużyny zwycięzców tylko dla meczów „Szukaj rywala”");
        }
        Models.ResultResponse response = client.postMmWinner(target.match().id(), serverId, winnerTeam);
        // Same rule as reportScore: the pin is cleared only after a successful post and only if it
        // still points at target.
        unbindIf(target);
        return response;
    }

    public Models.ResourcePack resourcePack() throws ApiException {
        return client.resourcePack();
    }

    /** Układy ekwipunku jednego kitu dla graczy. */
    public Map<String, Map<Integer, Integer>> kitLayouts(String kit, List<String> uuids) throws ApiException {
        return client.kitLayouts(kit, uuids);
    }

    /** Wiele kitów naraz — jedno żądanie. */
    public Map<String, Map<String, Map<Integer, Integer>>> kitLayouts(List<String> kits, List<String> uuids) throws ApiException {
        return client.kitLayouts(kits, uuids);
    }

    /** Ulubione kity duels gracza. */
    public List<String> duelsKitsPref(String uuid) throws ApiException {
        return client.duelsKitsPref(uuid);
    }

    public void putDuelsKits(String uuid, List<String> kits) throws ApiException {
        client.putDuelsKits(uuid, kits);
    }

    public void putKitLayout(String uuid, String kit, Map<Integer, Integer> layout) throws ApiException {
        client.putKitLayout(uuid, kit, layout);
    }

    /** Lista graczy online na tym serwerze. */
    public ApiClient.PresenceReply reportPresence(List<String> online) throws ApiException {
        // Scoped to this server id; the reply type comes from the client.
        return client.putPresence(serverId, online);
    }

    /** Wariant z dodatkowymi polami. */
    public ApiClient.PresenceReply reportPresence(List<String> online, JsonObject extras) throws ApiException {
        return client.putPresence(serverId, online, extras);
    }

    /** Próbka metryk serwera. */
    public void reportMetrics(Map<String, Object> sample) throws ApiException {
        client.postServerMetrics(sample);
    }

    /** Dopuszczenie gracza — rola wysyłana tylko przez serwer z grą stacjonarną. */
    public Models.Admission admission(String uuid, String username, String ip) throws ApiException {
        // Only training or universal servers send their role; every other role sends null. For
        // example, role "training" sends "training", and "all" sends null.
        return client.admission(uuid, username, ip, serverId, hostsTraining() ? role.get() : null);
    }

    public ApiClient.PlayStates playStates(List<String> uuids) throws ApiException {
        // Adds serverId so play states are resolved for this server.
        return client.playStates(serverId, uuids);
    }

    /** Wynik gracza na moście. */
    public ApiClient.BridgeData bridgeResult(String uuid, Map<String, Object> result) throws ApiException {
        // Bridge results carry serverId; the bridge reads and settings below do not.
        return client.bridgeResult(serverId, uuid, result);
    }

    /** Dane mostu gracza. */
    public ApiClient.BridgeData bridgeData(String uuid) throws ApiException {
        return client.bridgeData(uuid);
    }

    public void putBridgeSettings(String uuid, Map<String, Object> settings) throws ApiException {
        client.putBridgeSettings(uuid, settings);
    }

    /** Wynik jednej rundy sparingu. */
    public ApiClient.SparringRecords sparringRound(String uuid, Map<String, Object> round) throws ApiException {
        // Rounds are sent with serverId, while record reads and settings are per player only.
        return client.sparringRound(serverId, uuid, round);
    }

    public ApiClient.SparringRecords sparringRecords(String uuid) throws ApiException {
        return client.sparringRecords(uuid);
    }

    public void putSparringSettings(String uuid, Map<String, Object> settings) throws ApiException {
        client.putSparringSettings(uuid, settings);
    }

    /**
     * The argument order is active then capacity here, the reverse of the rankedMatches poll. For
     * example, a universal server with capacity 100 and 37 active sends 37, 100, while a training
     * server sends -1, -1.
     */
    public ApiClient.TrainingBeat trainingHeartbeat(int slots, List<String> players, List<Map<String, Object>> stations) throws ApiException {
        // Serwer uniwersalny podaje też swoje obciążenie i pojemność;
        // czysto treningowy wysyła -1.
        return universal()
                ? client.trainingHeartbeat(serverId, publicAddress, slots, players, active.getAsInt(), capacity.getAsInt(), stations)
                : client.trainingHeartbeat(serverId, publicAddress, slots, players, -1, -1, stations);
    }

    public ApiClient.MarketStateResult marketState(String uuid, String lang) throws ApiException {
        return client.marketState(uuid, lang);
    }


    public ApiClient.MarketStateResult marketState(String uuid, String lang, boolean designs) throws ApiException {
        return client.marketState(uuid, lang, designs);
    }



    public ApiClient.MarketPage marketBrowse(String category, String search, String sort, int page, int per) throws ApiException {
        return client.marketBrowse(category, search, sort, page, per);
    }

    public int[] marketPrice(String uuid, int skinId) throws ApiException {
        return client.marketPrice(uuid, skinId);
    }

    public ApiClient.MarketResult marketAction(String action, Map<String, Object> body) throws ApiException {
        return client.marketAction(action, body);
    }


    public ApiClient.FactionResult faction(String uuid, String lang) throws ApiException {
        return client.faction(uuid, lang);
    }

    public ApiClient.FactionResult factionVote(String uuid, String lang, Integer zoneId) throws ApiException {
        return client.factionVote(uuid, lang, zoneId);
    }

    public ApiClient.FactionResult factionJoin(String uuid, String lang, String faction) throws ApiException {
        return client.factionJoin(uuid, lang, faction);
    }


    public ApiClient.Ranking ranking(String uuid, String scope) throws ApiException {
        return client.ranking(uuid, scope);
    }

    public ApiClient.ProfileResult profile(String viewer, String uuid, String nick, String lang) throws ApiException {
        return client.profile(viewer, uuid, nick, lang);
    }

    public ApiClient.ProfileAction profileChallenge(String viewer, String uuid, String mode, int bestOf, String kit, String lang) throws ApiException {
        return client.profileChallenge(viewer, uuid, mode, bestOf, kit, lang);
    }

    public ApiClient.ProfileAction profileReport(String viewer, String uuid, String reason, String lang) throws ApiException {
        return client.profileReport(viewer, uuid, reason, lang);
    }

    public ApiClient.OnboardingState onboarding(String uuid) throws ApiException {
        return client.onboarding(uuid);
    }

    public ApiClient.OnboardingStep onboardingStep(String uuid, String step) throws ApiException {
        return client.onboardingStep(uuid, step);
    }

    public ApiClient.OnboardingState onboardingSkip(String uuid, boolean skipped) throws ApiException {
        return client.onboardingSkip(uuid, skipped);
    }

    public ApiClient.ProfileAction matchReport(String viewer, String uuid, String reason, String lang, String mode, String arena) throws ApiException {
        // Same endpoint as profileReport, with the match mode and arena added.
        return client.profileReport(viewer, uuid, reason, lang, mode, arena);
    }


    public void putMarketLarge(String uuid, boolean large) throws ApiException {
        client.putMarketLarge(uuid, large);
    }


    public ApiClient.PrivateStart privateStart(String host, String mode, String map, int size, Map<String, Integer> rules, List<List<String>> teams, List<String> spectators) throws ApiException {
        // The start request is tied to this server by appending serverId.
        return client.privateStart(host, mode, map, size, rules, teams, spectators, serverId);
    }

    public Map<String, ApiClient.PrivateState> privateStates(List<String> hosts) throws ApiException {
        // Looks up states of private games hosted here, keyed by host.
        return client.privateStates(serverId, hosts);
    }

    public boolean privateCancel(String host) throws ApiException {
        return client.privateCancel(host);
    }


    public ApiClient.PlayJoin playJoin(String uuid, String mode, List<String> crew, List<String> kits) throws ApiException {
        return client.playJoin(uuid, mode, crew, kits);
    }

    public void playLeave(String uuid) throws ApiException {
        client.playLeave(uuid);
    }

    public String playReady(String uuid) throws ApiException {
        return client.playReady(uuid);
    }

    /** Ostatnia gra gracza. */
    public ApiClient.PlayLast playLast(String uuid) throws ApiException {
        return client.playLast(uuid);
    }


    public ApiClient.GameFriends gameFriends(String uuid) throws ApiException {
        return client.gameFriends(uuid);
    }

    /** Gracze online widziani przez danego gracza. */
    public ApiClient.OnlineList onlinePlayers(String viewerUuid) throws ApiException {
        // Server-scoped, so the list is computed for this serverId and the given viewer.
        return client.onlinePlayers(serverId, viewerUuid);
    }

    public ApiClient.FriendRequestResult friendRequest(String uuid, String nick) throws ApiException {
        return client.friendRequest(uuid, nick);
    }

    public boolean friendRespond(String uuid, String fromId, boolean accept) throws ApiException {
        return client.friendRespond(uuid, fromId, accept);
    }


    public ApiClient.MessageResult sendMessage(String uuid, String lang, String text, String nick, String toId, boolean official) throws ApiException {
        // serverId is inserted as the second argument; the official flag is passed as given.
        return client.sendMessage(uuid, serverId, lang, text, nick, toId, official);
    }

    public ApiClient.UnreadMessages unreadMessages(String uuid) throws ApiException {
        return client.unreadMessages(uuid);
    }

    public ApiClient.StationAnswer stationAnswer(String guest, String host, boolean accept) throws ApiException {
        return client.stationAnswer(guest, host, accept);
    }

    public void trainingSession(String uuid, long startedAt, long endedAt, Map<String, Object> stats, Map<String, int[]> range, boolean retry) throws ApiException {
        // The session is attributed to this server; retry is forwarded without change.
        client.trainingSession(serverId, uuid, startedAt, endedAt, stats, range, retry);
    }


    public void putTrainingSettings(String uuid, Map<String, Object> settings) throws ApiException {
        client.putTrainingSettings(uuid, settings);
    }

    public List<String> trainingFriends(String uuid, List<String> candidates) throws ApiException {
        return client.trainingFriends(uuid, candidates);
    }


    public ApiClient.TrainingFriendsView trainingFriendsView(String uuid, List<String> candidates) throws ApiException {
        return client.trainingFriendsView(uuid, candidates);
    }

    public String stationInvite(String host, String guest) throws ApiException {
        return client.stationInvite(host, guest);
    }

    public ApiClient.TrainingSettingsPayload trainingSettingsAll(String uuid) throws ApiException {
        return client.trainingSettingsAll(uuid);
    }

    /**
     * Unieważnia mecz „Szukaj rywala”. Mecze turniejowe: no-op.
     */
    public void voidRanked(Models.MatchRef target, String reason) throws ApiException {
        // No request and no pin change for tournament matches.
        if (!target.mm()) return;
        try {
            client.postMmVoid(target.match().id(), serverId, reason);
        } finally {
            // Because of finally, the pin is cleared even when the post throws, and the exception
            // still reaches the caller. reportScore, by contrast, keeps the pin on failure.
            unbindIf(target); // pin zdejmowany także przy błędzie wysyłki
        }
    }

    /**
     * Zajmuje mecz dla podanego serwera.
     */
    public boolean claim(Models.MatchRef ref, String newServerId) throws ApiException {
        // Does not touch the pin, and it uses the given server id rather than this server's
        // serverId, so a match can be claimed for another server.
        return ref.mm()
                ? client.claimMmMatch(ref.match().id(), newServerId)
                : client.claimMatch(ref.match().id(), newServerId);
    }

    /** Walkower przypiętego meczu turniejowego. */
    public Models.ResultResponse reportWalkover(int winnerSlot) throws ApiException {
        // A walkover needs a pinned match; without one this throws NOT_BOUND.
        Models.MatchRef target = requireBound();
        if (target.mm()) {
            // Ranked matches are refused before any request is sent.
            throw new ApiException(0, "RANKED", "w meczu „Szukaj rywala” nie ma walkowerów – użyj /wdcz unbind");
        }
        Models.ResultResponse response = client.postWalkover(target.match().id(), winnerSlot);
        unbindIf(target);
        // As with scores, a failed post leaves the pin in place.
        return response;
    }

    private Models.MatchRef requireBound() throws ApiException {
        // The local copy makes the null check and the return see the same value even if another
        // thread unbinds in between.
        Models.MatchRef target = bound;
        if (target == null) {
            // Status 0 marks an error raised here, with no HTTP request behind it.
            throw new ApiException(0, "NOT_BOUND", "no_bound");
        }
        return target;
    }

    /** Zdejmuje pin tylko gdy wciąż wskazuje tamten mecz. */
    private synchronized void unbindIf(Models.MatchRef sent) {
        // Reference comparison inside the shared monitor: if bind pinned a different match while a
        // report was in flight, that newer pin is kept.
        if (bound == sent) bound = null;
    }
}
