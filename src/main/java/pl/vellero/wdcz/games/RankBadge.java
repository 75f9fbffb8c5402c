package pl.vellero.wdcz.games;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** The rank as a cosmetic badge next to the player's name: in the tab list and as a nametag team suffix. */
final class RankBadge {
    private RankBadge() {
    }

    /** Badge color by rank tier (the first word of the rank); unknown tiers are gray. */
    static TextColor color(String rank) {
        // A null or blank rank has the empty tier and falls to gray.
        String tier = rank == null ? "" : rank.trim().split(" ")[0];
        return switch (tier) {
            case "Orbit" -> TextColor.color(0x8A94A6);
            case "Comet" -> TextColor.color(0xC08457);
            case "Star" -> TextColor.color(0xD8DEE6);
            case "Pulsar" -> TextColor.color(0xF5B83D);
            case "Nebula" -> TextColor.color(0x5EE7F0);
            case "Supernova" -> TextColor.color(0xF472B6);
            case "Warp" -> TextColor.color(0x8B5CF6);
            default -> NamedTextColor.GRAY;
        };
    }

    /** The colored badge going next to the nickname: a " ◆ " separator and the rank itself. */
    static Component badge(String rank) {
        return Component.text(" ◆ " + rank, color(rank));
    }

    /** Sets the tab list name to the player's name plus the rank badge; {@code null} resets it. Failures are ignored,
     * the badge is only cosmetic. */
    static void tabName(Player p, String rank) {
        try {
            // Passing null restores the default tab name.
            p.playerListName(rank == null ? null : Component.text(p.getName()).append(badge(rank)));
        } catch (RuntimeException | LinkageError ignored) {
            // cosmetic only
        }
    }

    /** Writes the rank badge as the suffix of each shown player's own single-entry team on every viewer's scoreboard.
     * A suffix that is neither empty nor a badge belongs to someone else and is left alone. */
    static void nametags(Collection<? extends Player> viewers, Collection<? extends Player> shown,
            Function<UUID, String> rankOf) {
        try {
            for (Player viewer : viewers) {
                Scoreboard board = viewer.getScoreboard();
                for (Player p : shown) {
                    String rank = rankOf.apply(p.getUniqueId());
                    Team team = board.getEntryTeam(p.getName());
                    // A shared team is skipped, since its suffix would show on every member.
                    if (rank == null || team == null || team.getSize() != 1) continue;
                    String now = PlainTextComponentSerializer.plainText().serialize(team.suffix());
                    // An existing badge starts with " ◆ ", so a changed rank is rewritten on the
                    // next call.
                    if (!now.isEmpty() && !now.startsWith(" ◆ ")) continue;
                    team.suffix(badge(rank));
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // cosmetic only, like tabName above
        }
    }
}
