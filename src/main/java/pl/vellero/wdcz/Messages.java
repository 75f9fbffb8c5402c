/*
 * Supplies Polish or English text by key for commands, join checks and resource-pack prompts, plus
 * a small set of texts that carry both languages side by side. An instance fixes one language
 * table when it is built, and get fills that table's template with String.format. The static both
 * method does the same against the bilingual table. The static of method hands out one of two
 * shared instances, picked from a player's Locale. A key absent from the chosen table comes back
 * as the key text itself rather than failing, so a mistyped key shows up raw in chat.
 */
package pl.vellero.wdcz;

import java.util.Locale;
import java.util.Map;

/** Komunikaty po polsku lub angielsku. */
public final class Messages {

    /**
     * Polish templates; their %s and %d placeholders fix the arguments get needs, in count and
     * type. For example "match_line" takes four strings and then an int round, and passing a
     * String for the round makes String.format throw IllegalFormatConversionException. The
     * "report_unchanged" and "finished" texts begin with a space, so they can fill the trailing %s
     * of "report_sent" with no extra separator. Map.ofEntries builds an immutable map and rejects
     * a duplicate key with an exception while the class loads.
     */
    private static final Map<String, String> PL = Map.ofEntries(
            Map.entry("no_permission", "Nie masz uprawnień (wdcz.admin)."),
            Map.entry("usage", "Użycie: /wdcz <status|matches|match <id>|roster|report [wynik1 wynik2]|walkover <1|2>|unbind|reload|link <kod>>"),
            Map.entry("status_ok", "Połączono z Warp Drive Control Zone. Turnieje w toku: %d."),
            Map.entry("matches_none", "Brak meczów gotowych do rozegrania."),
            Map.entry("matches_header", "Mecze gotowe do rozegrania (użyj /wdcz match <id>):"),
            Map.entry("match_line", " %s  %s: %s (1) vs %s (2)  [runda %d]"),
            Map.entry("match_usage", "Użycie: /wdcz match <początek id meczu> (lista: /wdcz matches)."),
            Map.entry("match_not_found", "Nie znaleziono gotowego meczu o id zaczynającym się od „%s”."),
            Map.entry("match_ambiguous", "Kilka meczów pasuje do „%s” – wpisz więcej znaków id."),
            Map.entry("match_bound", "Serwer powiązany z meczem: %s (1) vs %s (2). Po zakończeniu użyj /wdcz report."),
            Map.entry("no_bound", "Serwer nie jest powiązany z żadnym meczem. Użyj /wdcz match <id>."),
            Map.entry("unbound", "Odłączono od meczu."),
            Map.entry("report_usage", "Użycie: /wdcz report <wynik1> <wynik2> (bez liczb: odczyt z tablicy wyników)."),
            Map.entry("report_bad_number", "Wynik musi być liczbą całkowitą od 0 do 999."),
            Map.entry("report_sent", "Wynik wysłany: %s %d : %d %s%s"),
            Map.entry("report_unchanged", " (ten sam wynik był już zapisany)"),
            Map.entry("finished", " Turniej zakończony!"),
            Map.entry("walkover_sent", "Walkower zapisany: wygrywa %s."),
            Map.entry("walkover_usage", "Użycie: /wdcz walkover <1|2> (numer uczestnika, który wygrywa)."),
            Map.entry("scoreboard_missing", "Nie znaleziono celu tablicy wyników „%s”. Utwórz go: /scoreboard objectives add %s dummy"),
            Map.entry("scoreboard_unset", "Na tablicy „%s” brakuje wpisów „%s” i „%s” – ustaw je albo podaj wynik ręcznie."),
            Map.entry("reloaded", "Konfiguracja wczytana ponownie."),
            Map.entry("api_error", "Błąd API: %s"),
            Map.entry("config_key_missing", "W config.yml nie ustawiono api-key. Wklej klucz z panelu serwera."),
            Map.entry("link_usage", "Użycie: /polacz (dostaniesz link do kliknięcia) albo /polacz <kod> (kod ze strony: Moje dane → Połączone konta)."),
            Map.entry("link_click", "Kliknij, żeby połączyć konto Minecraft (link ważny 10 minut):"),
            Map.entry("link_player_only", "Tę komendę może wpisać tylko gracz w grze."),
            Map.entry("link_offline", "Ten serwer działa w trybie offline, więc nie może potwierdzić Twojego konta Minecraft. Wejdź na serwer w trybie online."),
            Map.entry("link_ok", "Konto Minecraft połączone z kontem Discord: %s."),
            Map.entry("roster_header", "Skład meczu (uczestnik 1: %s, uczestnik 2: %s):"),
            Map.entry("roster_none", "Brak danych o graczach tego meczu."),
            Map.entry("roster_line", " %s: %s  %s"),
            Map.entry("gate_not_linked", "Na ten serwer wchodzą tylko gracze Warp Drive z meczem.\n\nPołącz konto Minecraft: wejdź na\n%s\ni wpisz kod:\n\n%s\n\n(kod ważny 10 minut, potem wejdź ponownie)"),
            Map.entry("gate_other_server", "Twój mecz jest na innym serwerze.\n\nWejdź na: %s"),
            Map.entry("gate_no_match", "Nie masz teraz meczu na tym serwerze.\n\nZnajdź rywala na %s (Szukaj rywala) –\npo sparowaniu wejdź ponownie."),
            Map.entry("gate_banned", "Nie możesz teraz grać na naszych serwerach.\n\n%s"),
            Map.entry("gate_unavailable", "Nie udało się sprawdzić Twojego konta. Spróbuj ponownie za chwilę."),
            Map.entry("pack_prompt", "Paczka serwera Warp Drive: areny, tłum i oprawa meczów (kilka MB, pobierana raz)."),
            Map.entry("pack_declined", "Mecze na tym serwerze wymagają paczki serwera Warp Drive. Wejdź ponownie i kliknij „Tak” – albo w liście serwerów ustaw Paczki zasobów: Włączone."),
            Map.entry("pack_failed", "Nie udało się pobrać paczki serwera Warp Drive. Spróbuj wejść ponownie za chwilę."),
            Map.entry("roster_online", "na serwerze"),
            Map.entry("roster_offline", "poza serwerem"),
            Map.entry("roster_not_linked", "brak połączonego konta Minecraft (Discord %s)"),
            Map.entry("server_shared", "Adres serwera (%s) zgłoszony do turnieju: gracze zobaczą przycisk „Połącz”."),
            Map.entry("server_not_configured", "Gracze nie zobaczą przycisku „Połącz”: ustaw server.public-address w config.yml."),
            Map.entry("server_share_failed", "Nie udało się zgłosić adresu serwera do turnieju: %s"),
            Map.entry("match_unlinked", "Uwaga: %d z %d graczy nie ma połączonego konta Minecraft (/wdcz roster).")
    );

    /**
     * English templates with the same keys and the same placeholder order as PL, so one call site
     * works for either language. A key added to only one of the two tables makes the other
     * language print the bare key.
     */
    private static final Map<String, String> EN = Map.ofEntries(
            Map.entry("no_permission", "You do not have permission (wdcz.admin)."),
            Map.entry("usage", "Usage: /wdcz <status|matches|match <id>|roster|report [score1 score2]|walkover <1|2>|unbind|reload|link <code>>"),
            Map.entry("status_ok", "Connected to Warp Drive Control Zone. Tournaments in progress: %d."),
            Map.entry("matches_none", "No matches are ready to be played."),
            Map.entry("matches_header", "Matches ready to be played (use /wdcz match <id>):"),
            Map.entry("match_line", " %s  %s: %s (1) vs %s (2)  [round %d]"),
            Map.entry("match_usage", "Usage: /wdcz match <start of match id> (list: /wdcz matches)."),
            Map.entry("match_not_found", "No ready match with an id starting with \"%s\"."),
            Map.entry("match_ambiguous", "Several matches match \"%s\" – type more characters of the id."),
            Map.entry("match_bound", "Server bound to the match: %s (1) vs %s (2). Use /wdcz report when it ends."),
            Map.entry("no_bound", "The server is not bound to a match. Use /wdcz match <id>."),
            Map.entry("unbound", "Unbound from the match."),
            Map.entry("report_usage", "Usage: /wdcz report <score1> <score2> (without numbers: read from the scoreboard)."),
            Map.entry("report_bad_number", "The score must be a whole number from 0 to 999."),
            Map.entry("report_sent", "Result sent: %s %d : %d %s%s"),
            Map.entry("report_unchanged", " (the same result was already recorded)"),
            Map.entry("finished", " Tournament finished!"),
            Map.entry("walkover_sent", "Walkover recorded: %s wins."),
            Map.entry("walkover_usage", "Usage: /wdcz walkover <1|2> (the number of the winning participant)."),
            Map.entry("scoreboard_missing", "Scoreboard objective \"%s\" not found. Create it: /scoreboard objectives add %s dummy"),
            Map.entry("scoreboard_unset", "The \"%s\" scoreboard has no entries \"%s\" and \"%s\" – set them or give the score manually."),
            Map.entry("reloaded", "Configuration reloaded."),
            Map.entry("api_error", "API error: %s"),
            Map.entry("config_key_missing", "api-key is not set in config.yml. Paste the key from the server panel."),
            Map.entry("link_usage", "Usage: /link (you get a link to click) or /link <code> (code from the site: My data → Linked accounts)."),
            Map.entry("link_click", "Click to link your Minecraft account (the link is valid for 10 minutes):"),
            Map.entry("link_player_only", "Only a player can use this command in game."),
            Map.entry("link_offline", "This server runs in offline mode, so it cannot confirm your Minecraft account. Join a server in online mode."),
            Map.entry("link_ok", "Minecraft account linked to the Discord account: %s."),
            Map.entry("roster_header", "Match roster (participant 1: %s, participant 2: %s):"),
            Map.entry("roster_none", "No player data for this match."),
            Map.entry("roster_line", " %s: %s  %s"),
            Map.entry("gate_not_linked", "Only Warp Drive players with a match can join this server.\n\nLink your Minecraft account: go to\n%s\nand enter the code:\n\n%s\n\n(valid for 10 minutes, then join again)"),
            Map.entry("gate_other_server", "Your match is on another server.\n\nJoin: %s"),
            Map.entry("gate_no_match", "You have no match on this server right now.\n\nFind an opponent on %s (Find an opponent) –\njoin again once you are matched."),
            Map.entry("gate_banned", "You cannot play on our servers right now.\n\n%s"),
            Map.entry("gate_unavailable", "We could not check your account. Please try again in a moment."),
            Map.entry("pack_prompt", "Warp Drive server pack: arenas, crowd and match effects (a few MB, downloaded once)."),
            Map.entry("pack_declined", "Matches on this server need the Warp Drive server pack. Join again and click “Yes” – or set Server Resource Packs: Enabled in the server list."),
            Map.entry("pack_failed", "The Warp Drive server pack could not be downloaded. Please try joining again in a moment."),
            Map.entry("roster_online", "on the server"),
            Map.entry("roster_offline", "not on the server"),
            Map.entry("roster_not_linked", "no linked Minecraft account (Discord %s)"),
            Map.entry("server_shared", "Server address (%s) sent to the tournament: players will see the “Connect” button."),
            Map.entry("server_not_configured", "Players will not see the “Connect” button: set server.public-address in config.yml."),
            Map.entry("server_share_failed", "Could not send the server address to the tournament: %s"),
            Map.entry("match_unlinked", "Note: %d of %d players have no linked Minecraft account (/wdcz roster).")
    );

    /**
     * Points at the shared static PL or EN map itself; the map is immutable, so instances never
     * change after construction.
     */
    private final Map<String, String> table;

    /**
     * Only a language equal to "en", ignoring case, selects English. Anything else, including
     * "de", an empty string or null, selects Polish, because "en".equalsIgnoreCase(null) is false.
     */
    public Messages(String language) {
        this.table = "en".equalsIgnoreCase(language) ? EN : PL;
    }

    /** Komunikaty dwujęzyczne (PL · EN). */
    private static final Map<String, String> BOTH = Map.ofEntries(
            Map.entry("gate_not_linked", "Połącz konto Minecraft · Link your Minecraft account\n\n%s\n\nKod · Code:\n%s\n\n(10 min)"),
            Map.entry("gate_other_server", "Twój mecz jest na innym serwerze · Your match is on another server\n\n%s"),
            Map.entry("gate_no_match", "Nie masz teraz meczu · You have no match right now\n\nSzukaj rywala · Find an opponent:\n%s"),
            Map.entry("gate_banned", "Nie możesz teraz grać · You cannot play right now\n\n%s"),
            Map.entry("gate_unavailable", "Spróbuj ponownie za chwilę · Please try again in a moment")
    );

    /** Komunikat dwujęzyczny PL · EN wg klucza {@link #BOTH}. */
    public static String both(String key, Object... args) {
        // BOTH holds only the five gate_* keys; any other key returns the key string itself. If
        // arguments are passed with such a key, String.format leaves it unchanged because it has
        // no specifiers, and the extra arguments are ignored.
        String template = BOTH.getOrDefault(key, key);
        // Formatting is skipped when no arguments are given, so both("gate_banned") returns the
        // template with a literal %s instead of throwing MissingFormatArgumentException.
        return args.length == 0 ? template : String.format(template, args);
    }

    /**
     * These two fields must stay below PL and EN. Static fields are initialized in textual order,
     * and the constructor reads PL or EN; moved above them, the instances would hold a null table
     * and get would throw NullPointerException.
     */
    private static final Messages POLISH = new Messages("pl");
    private static final Messages ENGLISH = new Messages("en");

    /** Komunikaty wg języka gracza. */
    public static Messages of(Locale locale) {
        // A null locale, or any language other than Polish such as en_US or de_DE, yields English.
        // This default differs from the constructor, which falls back to Polish for an unknown
        // language. pl_PL yields the Polish instance.
        return polish(locale) ? POLISH : ENGLISH;
    }

    /** Czy język gracza to polski. */
    public static boolean polish(Locale locale) {
        // Compares only the language part, so pl, pl_PL and any other Polish region count as
        // Polish. A null locale is treated as not Polish rather than throwing.
        return locale != null && "pl".equalsIgnoreCase(locale.getLanguage());
    }

    public String get(String key, Object... args) {
        // Same lookup rule as both, but against the instance's own table. A missing key yields the
        // key text, and with no arguments the template is returned unformatted. For example
        // get("status_ok", 3) on the English instance gives "Connected to Warp Drive Control Zone.
        // Tournaments in progress: 3."
        String template = table.getOrDefault(key, key);
        return args.length == 0 ? template : String.format(template, args);
    }
}
