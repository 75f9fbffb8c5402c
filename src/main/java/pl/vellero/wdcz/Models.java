/*
 * Immutable records for tournaments, matches, players, join admission, observers, camera shots,
 * resource packs, player statistics and result changes. Many have shorter constructors that fill
 * the trailing components with null, 0 or false, so callers can omit fields they do not have. A
 * Match joins its Tournament through ref, and the resulting MatchRef tells matchmaking and ranked
 * games apart from regular tournament matches. Helper methods turn absent values into empty lists,
 * defaults or null instead of throwing. The two list wrappers at the end are visible only inside
 * the package.
 */
package pl.vellero.wdcz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Modele odpowiedzi API. */
public final class Models {

    /**
     * Only a holder for nested types; the private constructor prevents instances.
     */
    private Models() {
    }

    public record Tournament(String id, String name, String game, String status, int teamSize) {
        public Tournament(String id, String name, String game, String status) {
            // A tournament built without a team size gets 0.
            this(id, name, game, status, 0);
        }
    }

    public record Player(String discordUserId, String minecraftUuid, String minecraftName, Integer ly, String rank) {
        public Player(String discordUserId, String minecraftUuid, String minecraftName) {
            // The short form leaves the ly score and rank null, which is why they are boxed or
            // reference types.
            this(discordUserId, minecraftUuid, minecraftName, null, null);
        }
    }

    public record Participant(String id, String name, List<String> discordUserIds, List<Player> players) {
        public List<Player> playersOrEmpty() {
            // Returns an immutable empty list for a null players component, otherwise the record's
            // own list, so callers can iterate without a null check.
            return players == null ? List.of() : players;
        }
    }

    public record Match(String id, String bracket, int round, int position,
                        int bestOf, String status, Participant participant1,
                        Participant participant2, Integer score1, Integer score2, String gameMode,
                        Boolean ranked, Integer teamsCount, List<Participant> participants, String arena, String kit,
                        PrivateMatch privateMatch) {
        /**
         * Leaves ranked, teamsCount, participants, arena, kit and privateMatch all null.
         */
        public Match(String id, String bracket, int round, int position, int bestOf, String status,
                     Participant participant1, Participant participant2, Integer score1, Integer score2,
                     String gameMode) {
            this(id, bracket, round, position, bestOf, status, participant1, participant2, score1, score2, gameMode,
                    null, null, null, null, null, null);
        }

        /**
         * Fills only privateMatch with null, so a match built here is never treated as private.
         */
        public Match(String id, String bracket, int round, int position, int bestOf, String status,
                     Participant participant1, Participant participant2, Integer score1, Integer score2,
                     String gameMode, Boolean ranked, Integer teamsCount,
                     List<Participant> participants, String arena, String kit) {
            this(id, bracket, round, position, bestOf, status, participant1, participant2, score1, score2, gameMode,
                    ranked, teamsCount, participants, arena, kit, null);
        }

        /** Uczestnicy meczu; bez pełnej listy participants → para participant1/participant2. */
        public List<Participant> sides() {
            // The full participants list is used only when it has at least two entries and none
            // are null. For example, a list of [A, null, C] or a list with one entry falls back to
            // the pair. The fallback list is a new mutable ArrayList and may itself hold null
            // sides, while the first branch returns the record's own list.
            if (participants != null && participants.size() >= 2
                    && participants.stream().noneMatch(Objects::isNull)) {
                return participants;
            }
            List<Participant> two = new ArrayList<>();
            two.add(participant1);
            two.add(participant2);
            return two;
        }

        /** Mecz razem z turniejem, do którego należy. */
        public MatchRef ref(Tournament tournament) {
            // Pairs this match with the tournament it was fetched from, so MatchRef can classify
            // it.
            return new MatchRef(this, tournament);
        }
    }

    /** Ustawienia prywatnego meczu: host, reguły i lista widzów. */
    public record PrivateMatch(String host, Map<String, Integer> rules, List<String> spectators) {
        public int rule(String key, int def) {
            // A null rules map and a missing key both yield null here, which then falls back to
            // def. For example, with rules {"rounds": 3}, rule("rounds", 1) is 3 and rule("time",
            // 60) is 60.
            Integer v = rules == null ? null : rules.get(key);
            return v == null ? def : v;
        }
        public List<String> spectatorsOrEmpty() {
            // Immutable empty list when no spectators were given.
            return spectators == null ? List.of() : spectators;
        }
    }

    /** «Szukaj rywala»: pseudo-turniej o id "mm". */
    public static final Tournament MM = new Tournament("mm", "Szukaj rywala", "minecraft", "running", 0);
    /** Druga nazwa tej samej stałej. */
    public static final Tournament RANKED = MM;

    /** Mecz wraz z turniejem, z którego pochodzi. */
    public record MatchRef(Match match, Tournament tournament) {
        /** Mecz z «Szukaj rywala» (nie turniej). */
        public boolean mm() {
            // Matches either the shared MM constant by identity or any tournament whose id is
            // "mm", so a separately built "mm" tournament also counts.
            return tournament == MM || "mm".equals(tournament.id());
        }
        /** Mecz rangowy z «Szukaj rywala»; brak flagi ranked liczy się jako rangowy. */
        public boolean ranked() {
            // True only for "mm" matches whose ranked flag is null or TRUE. For example, an mm
            // match with ranked == null gives true, ranked == false gives false, and any non-mm
            // match gives false.
            return mm() && !Boolean.FALSE.equals(match.ranked());
        }
    }

    /** Wynik bramki wejścia. */
    public record Admission(boolean enforce, boolean allow, String reason, String code, String url,
                            String message, boolean staff, Observer observer, Watch watch,
                            Long mutedUntil, boolean panel, boolean owner, boolean stopAll) {
        /** Bez observer i dalszych pól. */
        public Admission(boolean enforce, boolean allow, String reason, String code,
                         String url, String message, boolean staff) {
            // Each short constructor delegates to the next longer one. The full 13-field form ends
            // with observer, watch and mutedUntil null and panel, owner and stopAll false.
            this(enforce, allow, reason, code, url, message, staff, null);
        }

        /** Bez watch, mutedUntil, panel, owner i stopAll. */
        public Admission(boolean enforce, boolean allow, String reason, String code,
                         String url, String message, boolean staff, Observer observer) {
            // Leaves watch and mutedUntil null and panel false, then adds owner and stopAll as
            // false through the 11-argument form.
            this(enforce, allow, reason, code, url, message, staff, observer, null, null, false);
        }

        /** Bez owner i stopAll. */
        public Admission(boolean enforce, boolean allow, String reason, String code,
                         String url, String message, boolean staff, Observer observer,
                         Watch watch, Long mutedUntil, boolean panel) {
            // Sets only owner and stopAll to false.
            this(enforce, allow, reason, code, url, message, staff, observer, watch, mutedUntil, panel,
                    false, false);
        }
    }

    public record Watch(String target, String game, String from) {
    }

    public record Observer(String tournamentId, String matchId) {
    }

    public record ObservedMatch(String id, String label, int round, String server, boolean playing) {
    }

    public record ObserverState(String tournamentId, String tournamentName, String matchId,
                                String server, List<ObservedMatch> matches, Camera camera) {
        public ObserverState(String tournamentId, String tournamentName, String matchId,
                             String server, List<ObservedMatch> matches) {
            // An observer state built without a camera has camera null.
            this(tournamentId, tournamentName, matchId, server, matches, null);
        }
    }

    public record Camera(long seq, String shot, String focus, boolean auto) {
        public Camera(long seq, String shot, String focus) {
            // The three-argument camera has auto set to false.
            this(seq, shot, focus, false);
        }
    }

    public record CameraCommand(String uuid, String matchId, String server, Camera camera) {
    }

    /** Paczka zasobów: url, sha1 i rozmiar. */
    public record ResourcePack(String url, String sha1, long size) {
    }

    public record SkinRef(String category, String key, List<String> colors) {
    }

    public record ResourcePackPayload(ResourcePack pack) {
    }

    public record PlayerStat(UUID uuid, String name, int slot, int kills, int deaths, int assists,
                             Integer headshots, Integer damage) {
        public PlayerStat(UUID uuid, String name, int slot, int kills, int deaths, int assists) {
            // Headshots and damage stay null when unknown, unlike the primitive kill, death and
            // assist counts.
            this(uuid, name, slot, kills, deaths, assists, null, null);
        }
    }

    public record ResultResponse(String status, boolean unchanged, boolean tournamentFinished,
                                 List<LyChange> ly) {
        public ResultResponse(String status, boolean unchanged, boolean tournamentFinished) {
            // Without LY changes, ly is null rather than an empty list.
            this(status, unchanged, tournamentFinished, null);
        }
    }

    /** Zmiana LY gracza w wyniku meczu. */
    public record LyChange(String minecraftUuid, Integer lyBefore, Integer lyAfter, String rank) {

        /** Przyrost/spadek LY (lyAfter − lyBefore, brak lyBefore = 0); null, gdy brak lyAfter. */
        public Integer delta() {
            // No LY change can be computed without lyAfter, so the result is null rather than 0.
            if (lyAfter == null) {
                return null;
            }
            // A missing lyBefore counts as 0. For example, 100 → 112 gives 12, null → 15 gives 15,
            // and 120 → 110 gives −10.
            return lyAfter - (lyBefore == null ? 0 : lyBefore);
        }
    }

    public record LinkRequest(String url, String expiresAt) {
    }

    public record LinkResponse(boolean ok, String discordName) {
    }

    // wrappery list w odpowiedziach API
    record TournamentsPayload(List<Tournament> tournaments) {
    }

    /**
     * Wraps a list of matches under a "matches" component, next to TournamentsPayload.
     */
    record MatchesPayload(List<Match> matches) {
    }
}
