package pl.vellero.wdcz;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Dopasowanie graczy drużyny do graczy online po Minecraft UUID.
 */
public final class Roster {

    /** Status gracza drużyny. */
    public enum Status {
        /** Jest na serwerze. */
        ONLINE,
        /** Ma połączony Minecraft, ale teraz go nie ma. */
        OFFLINE,
        /** Nie ma połączonego Minecrafta. */
        NOT_LINKED
    }

    /** Pozycja listy dla jednego gracza drużyny. */
    public record Entry(String discordUserId, String minecraftName, Status status) {
    }

    private Roster() {
    }

    /**
     * Parsuje Minecraft UUID z formatu bez myślników.
     *
     * @return UUID albo {@code null}, gdy wartość jest pusta lub niepoprawna
     */
    public static UUID parseUuid(String hex) {
        // Only exactly 32 hex digits are accepted. The dashed 36-character form, surrounding
        // whitespace or an empty string all give null.
        if (hex == null || !hex.matches("[0-9a-fA-F]{32}")) {
            return null;
        }
        String h = hex.toLowerCase();
        // The digits are split 8-4-4-4-12, taking characters 0–8, 8–12, 12–16, 16–20 and 20–32.
        return UUID.fromString(h.substring(0, 8) + "-" + h.substring(8, 12) + "-"
                + h.substring(12, 16) + "-" + h.substring(16, 20) + "-"
                + h.substring(20));
    }

    /**
     * Zestawia skład drużyny z graczami online.
     *
     * @param participant drużyna (może być {@code null})
     * @param onlineUuids UUID graczy na serwerze
     */
    public static List<Entry> evaluate(Models.Participant participant, Set<UUID> onlineUuids) {
        List<Entry> out = new ArrayList<>();
        // A null team gives an empty list, not an error.
        if (participant == null) {
            return out;
        }
        // One entry per player, in the participant's order. onlineUuids must be non-null once any
        // player has a valid UUID.
        for (Models.Player p : participant.playersOrEmpty()) {
            UUID uuid = parseUuid(p.minecraftUuid());
            if (uuid == null) {
                // The Minecraft name is dropped for unlinked players even when one is present.
                out.add(new Entry(p.discordUserId(), null, Status.NOT_LINKED));
            } else {
                out.add(new Entry(p.discordUserId(), p.minecraftName(),
                        onlineUuids.contains(uuid) ? Status.ONLINE : Status.OFFLINE));
            }
        }
        return out;
    }

    /** Liczba graczy bez połączonego Minecrafta. */
    public static long notLinked(Models.Participant participant) {
        // Uses the same parseUuid rule as evaluate, so the result equals the number of NOT_LINKED
        // entries evaluate would return.
        return participant == null ? 0
                : participant.playersOrEmpty().stream()
                        .filter(p -> parseUuid(p.minecraftUuid()) == null)
                        .count();
    }
}
