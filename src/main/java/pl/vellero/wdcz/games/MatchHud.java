package pl.vellero.wdcz.games;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Oprawa meczu: pasek wyniku (bossbar), panel boczny, znaki przy nicku
 * i nagłówek listy graczy. Każdy zapis jest miękki – pierwsza porażka
 * wyłącza dane udogodnienie do końca meczu i zostawia wpis w logu.
 */
abstract class MatchHud {

    /**
     * Both maps are keyed by player UUID. A player is in `boards` only once a subclass has given
     * them a board, and `close` relies on that.
     */
    protected final Map<UUID, Scoreboard> boards = new HashMap<>();
    private final Map<UUID, BossBar> bars = new HashMap<>();
    private final String mode;
    /**
     * Each flag latches: once set, that feature stays off for the rest of this HUD's life. Nothing
     * resets it.
     */
    private boolean barFailed;
    private boolean boardFailed;
    private boolean tagsFailed;

    MatchHud(String mode) {
        this.mode = mode;
    }

    /** Pasek wyniku gracza – przy pierwszym wywołaniu tworzony i pokazywany, potem tylko odświeżany. */
    protected final void showBar(Player p, Component title, float progress, BossBar.Color color) {
        if (barFailed) return;
        try {
            BossBar bar = bars.get(p.getUniqueId());
            if (bar == null) {
                bar = BossBar.bossBar(title, progress, color, BossBar.Overlay.PROGRESS);
                bars.put(p.getUniqueId(), bar);
                p.showBossBar(bar);
                // A new bar is created with the given values, so the first call needs no update.
                return;
            }
            bar.name(title);
            bar.progress(progress);
            bar.color(color);
        } catch (RuntimeException | LinkageError e) {
            barFailed = true;
            Bukkit.getLogger().warning(mode + ": pasek wyniku wyłączony – " + e);
        }
    }

    /** Miękkie odświeżenie panelu gracza – po pierwszej awarii panel milknie. */
    protected final void board(Runnable update) {
        if (boardFailed) return;
        try {
            update.run();
        } catch (RuntimeException | LinkageError e) {
            boardFailed = true;
            Bukkit.getLogger().warning(mode + ": panel gracza wyłączony – " + e);
        }
    }

    /** To samo gaszenie dla znaczków przy nicku, liczone osobno od panelu. */
    protected final void tags(Runnable update) {
        if (tagsFailed) return;
        try {
            update.run();
        } catch (RuntimeException | LinkageError e) {
            tagsFailed = true;
            Bukkit.getLogger().warning(mode + ": znaki przy nicku wyłączone – " + e);
        }
    }

    /**
     * Ostatnio wysłane wiersze każdej tablicy – wiersz zapisuje się ponownie
     * tylko wtedy, gdy się zmienił. Wiersze mają wpisy po indeksie, nie po tekście.
     */
    private static final Map<Scoreboard, List<BedWarsHud.Line>> SENT = new WeakHashMap<>();

    protected static void writeLines(Objective sidebar, List<BedWarsHud.Line> lines) {
        Scoreboard board = sidebar.getScoreboard();
        // With no scoreboard there is no cache entry, so every line is written on every call.
        List<BedWarsHud.Line> before = board == null ? null : SENT.get(board);
        // The old lines are reused only when the count is unchanged, because the score of every
        // line depends on the count. For example, going from 3 to 4 lines moves line 0 from score
        // 3 to 4.
        boolean same = before != null && before.size() == lines.size();
        if (board != null) SENT.put(board, List.copyOf(lines));
        for (int i = 0; i < lines.size(); i++) {
            if (same && before.get(i).equals(lines.get(i))) continue;
            Score score = sidebar.getScore("l" + i);
            // Scores count down from `lines.size()`, so line 0 is at the top of the sidebar. With
            // 3 lines the scores are 3, 2, 1.
            score.setScore(lines.size() - i);
            score.customName(lines.get(i).left());
            score.numberFormat(NumberFormat.fixed(lines.get(i).right()));
        }
        if (before != null) {
            for (int i = lines.size(); i < before.size(); i++) {
                sidebar.getScore("l" + i).resetScore();
            }
        }
    }

    /** Nagłówek listy graczy – nazwa sieci, pod nią tytuł meczu. */
    protected static Component tabHeader(String match) {
        return Component.text("WARP DRIVE", NamedTextColor.AQUA).append(Component.newline())
                .append(Component.text(match, NamedTextColor.WHITE));
    }

    /**
     * This only drops the references. The bar is not hidden and the scoreboard is not reset.
     */
    void forget(UUID id) {
        boards.remove(id);
        bars.remove(id);
    }

    /** Domknięcie gracza – podklasy sprzątają tu swoje dodatki. */
    protected void closed(Player p) {}

    /** Zdejmuje pasek, przywraca główną tablicę i czyści nagłówek listy graczy. */
    void close(List<Player> players) {
        for (Player p : players) {
            // The bar and the board are handled in separate tries, so a failure in one still lets
            // the other and the next players run.
            try {
                BossBar bar = bars.get(p.getUniqueId());
                if (bar != null) p.hideBossBar(bar);
            } catch (RuntimeException | LinkageError ignored) {}
            try {
                // Only players who got a board are moved back to the main scoreboard and have
                // their header cleared.
                if (boards.containsKey(p.getUniqueId())) {
                    p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                    p.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty());
                }
                closed(p);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        // The maps are cleared even when the per-player steps failed.
        bars.clear();
        boards.clear();
    }
}
