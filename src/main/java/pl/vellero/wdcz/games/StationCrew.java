package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

/**
 * Grupy przy stacji: jeden gracz jest gospodarzem, pozostali gośćmi.
 * Obsługuje zaproszenia, ich wygasanie i zamykanie się na zaproszenia.
 */
public final class StationCrew {

    public static final int MAX = 4;
    /**
     * 120 000 ms, an invite lives two minutes.
     */
    static final long INVITE_MS = 120_000L;

    /** Dostawca limitu grupy dla gospodarza. */
    private ToIntFunction<UUID> limits = host -> MAX;

    void limits(ToIntFunction<UUID> limits) { this.limits = limits; }

    /** Efektywny limit grupy; dostawca nigdy nie obniża go poniżej MAX. */
    int limit(UUID player) { return Math.max(MAX, limits.applyAsInt(hostFor(player))); }

    record Invite(UUID host, long at) { }

    /** Wynik próby zaproszenia. */
    enum InviteResult { OK, SELF, NOT_HOST, BUSY, FULL, CLOSED }

    private final Map<UUID, UUID> hostOf = new HashMap<>();
    private final Map<UUID, LinkedHashSet<UUID>> guests = new HashMap<>();
    private final Map<UUID, Invite> invites = new HashMap<>();
    private final Set<UUID> closed = new HashSet<>();

    UUID hostOf(UUID player) { return hostOf.get(player); }
    boolean isGuest(UUID player) { return hostOf.containsKey(player); }
    Set<UUID> guests(UUID host) {
        // A copy, so callers cannot alter the crew.
        return Set.copyOf(guests.getOrDefault(host, new LinkedHashSet<>()));
    }

    /** Gospodarz gracza albo sam gracz, gdy nie jest gościem. */
    UUID hostFor(UUID player) { return hostOf.getOrDefault(player, player); }

    /** Gospodarz i goście; zawsze co najmniej jedna osoba. */
    List<UUID> members(UUID player) {
        UUID host = hostFor(player);
        List<UUID> out = new ArrayList<>();
        out.add(host);
        out.addAll(guests.getOrDefault(host, new LinkedHashSet<>()));
        return out;
    }

    /**
     * True only when someone besides the host is present.
     */
    boolean inCrew(UUID player) { return members(player).size() > 1; }

    /**
     * Sprawdza warunki zaproszenia i przy powodzeniu je zapisuje.
     */
    InviteResult invite(UUID host, UUID target, long now) {
        // Check order decides which result is reported when several apply.
        if (host.equals(target)) return InviteResult.SELF;
        if (isGuest(host)) return InviteResult.NOT_HOST;
        // A player who is hosting guests is also BUSY.
        if (isGuest(target) || !guests.getOrDefault(target, new LinkedHashSet<>()).isEmpty())
            return InviteResult.BUSY;
        if (closed.contains(target)) return InviteResult.CLOSED;
        // Pending invites do not take a slot, so more can be sent than fit. accept() checks again.
        if (members(host).size() >= limit(host)) return InviteResult.FULL;
        // One pending invite per target; a newer one replaces the older one, whoever sent it.
        invites.put(target, new Invite(host, now));
        return InviteResult.OK;
    }

    Invite pending(UUID target, long now) {
        Invite inv = invites.get(target);
        if (inv == null) {
            return null;
        }
        // Expiry is checked lazily on lookup. At exactly 120 000 ms the invite still counts.
        if (now - inv.at() > INVITE_MS) {
            invites.remove(target);
            return null;
        }
        return inv;
    }

    /** Zaproszenie nadal aktualne i wysłane przez tego hosta. */
    boolean invited(UUID host, UUID target, long now) {
        Invite inv = pending(target, now);
        return inv != null && inv.host().equals(host);
    }

    /** Zwraca zaakceptowanego hosta albo `null`, gdy zaproszenie zniknęło/wygasło. */
    UUID accept(UUID target, long now) {
        Invite inv = pending(target, now);
        // The invite is consumed even when acceptance then fails.
        invites.remove(target);
        if (inv == null) {
            return null;
        }
        UUID host = inv.host();
        if (isGuest(host) || isGuest(target)
                || !guests.getOrDefault(target, new LinkedHashSet<>()).isEmpty()) return null;
        // Limit grupy jest sprawdzany ponownie przy przyjęciu.
        if (members(host).size() >= limit(host)) return null;
        guests.computeIfAbsent(host, h -> new LinkedHashSet<>()).add(target);
        hostOf.put(target, host);
        return host;
    }

    /** Usuwa zaproszenie i zwraca jego hosta albo `null`. */
    UUID decline(UUID target) {
        Invite inv = invites.remove(target);
        return inv == null ? null : inv.host();
    }

    UUID leave(UUID guest) {
        UUID host = hostOf.remove(guest);
        if (host == null) return null;
        LinkedHashSet<UUID> set = guests.get(host);
        if (set != null) {
            set.remove(guest);
            // Empty guest sets are dropped, so guests holds only hosts with guests.
            if (set.isEmpty()) guests.remove(host);
        }
        return host;
    }

    List<UUID> disband(UUID host) {
        LinkedHashSet<UUID> set = guests.remove(host);
        // The host's outgoing invites are cancelled too. The result is empty when there were no
        // guests.
        invites.values().removeIf(inv -> inv.host().equals(host));
        if (set == null) return List.of();
        for (UUID g : set) hostOf.remove(g);
        return List.copyOf(set);
    }

    /** Usuwa zaproszenia do gracza i wysłane przez niego. */
    void forget(UUID player) {
        invites.remove(player);
        // Crew membership and the closed flag stay as they are.
        invites.values().removeIf(inv -> inv.host().equals(player));
    }

    /** Zwraca nowy stan: true=otwarte, false=zamknięte na zaproszenia. */
    boolean toggleOpen(UUID player) {
        if (closed.remove(player)) return true;
        closed.add(player);
        // Closing also drops an invite already pending to this player.
        invites.remove(player);
        return false;
    }

    boolean open(UUID player) { return !closed.contains(player); }
}
