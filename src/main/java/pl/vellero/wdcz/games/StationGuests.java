/*
 * Handles the station crew social layer: the crew command and its name completion, invitations
 * between players on this server and across servers, the invite and crew menus, and crew changes
 * such as join, decline, leave, kick and the open/closed toggle. Local invitations go through the
 * crew held by the training mode, while cross-server ones go through the plugin's service on a
 * background task, with the result handled back on the main thread. Invitations received from
 * other servers are kept in the remote map per invited player, and those sent from here are kept
 * in remoteSent per host. Both maps expire entries by time when they are read, and forget drops a
 * player's entries from both.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Zaproszenia do załogi, menu zaproszenia i siedzenie gościa.
 */
public final class StationGuests implements CommandExecutor, TabCompleter {

    /**
     * Plugin handle that supplies the scheduler owner, the logger, the service client, the
     * resource-pack registry and the quiet-notice settings.
     */
    private final WdczPlugin plugin;
    /**
     * Training mode, which decides who is at the station, owns the crew state and performs joins,
     * detaches and server moves.
     */
    private final TrainingMode training;

    StationGuests(final WdczPlugin plugin, final TrainingMode training) {
        this.plugin = plugin;
        this.training = training;
    }

    WdczPlugin plugin() {
        return plugin;
    }

    private StationCrew crew() {
        return training.crew();
    }

    /**
     * Looks up a localized message for this player's language and formats it with the given
     * arguments.
     */
    private static String m(final Player p, final String key, final Object... args) {
        return GameMessages.of(p).get(key, args);
    }

    static void bar(final Player p, final String key, final Object... args) {
        p.sendActionBar(Component.text(m(p, key, args), NamedTextColor.AQUA));
    }

    /**
     * A red action bar plus a low bass note marks every refusal. The sound plays even when the
     * message key is missing.
     */
    static void refuse(final Player p, final String key, final Object... args) {
        p.sendActionBar(Component.text(m(p, key, args), NamedTextColor.RED));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.8f);
    }

    void later(final Player p, final String key, final NamedTextColor color,
               final Object... args) {
        // The 30-tick delay is about 1.5 seconds at the normal 20 ticks per second. The online
        // check runs when the task fires, so a player who logged out meanwhile gets nothing.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline()) {
                p.sendActionBar(Component.text(m(p, key, args), color));
            }
        }, 30L);
    }

    private boolean pack(final Player p) {
        // True only when a resource-pack registry exists and reports a pack for this player. The
        // flag is passed to the menus.
        return plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
    }

    // --- komenda ------------------------------------------------------------

    private static String bare(final UUID id) { return id.toString().replace("-", ""); }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command,
                             final String label, final String[] args) {
        // The pattern binding gives p only for in-game senders. The console gets a plain message
        // and true, so Bukkit prints no usage text.
        if (!(sender instanceof final Player p)) {
            sender.sendMessage("Tylko w grze.");
            return true;
        }
        if (!training.here(p.getUniqueId())) {
            refuse(p, "st_training_only");
            return true;
        }
        // With a name argument the command invites that player. With no argument it opens
        // whichever menu applies.
        if (args.length > 0) {
            invite(p, args[0]);
        } else {
            open(p);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command,
                                      final String alias, final String[] args) {
        // Suggestions are offered only for the first argument, and every other position gets an
        // empty list.
        if (args.length != 1) {
            return List.of();
        }
        // The prefix is lower-cased with Locale.ROOT so matching does not depend on the server
        // locale. For example, "Ab" matches "abby" and "ABEL".
        final String prefix = args[0].toLowerCase(java.util.Locale.ROOT);
        final List<String> out = new ArrayList<>();
        for (final Player p : Bukkit.getOnlinePlayers()) {
            // The sender is left out, and so is anyone not at the station.
            if (!p.equals(sender) && training.here(p.getUniqueId())
                    && p.getName().toLowerCase(java.util.Locale.ROOT).startsWith(prefix)) {
                out.add(p.getName());
            }
        }
        return out;
    }

    /** Siedzenie z minigrą: rozgrywka bierze pierwszeństwo nad załogą. */
    void open(final Player p) {
        // A challenge that opens takes over the click, so crew menus are only reached when
        // openChallenge returns false.
        if (training.openChallenge(p)) {
            return;
        }
        // A live invite from another server comes before a local pending invite.
        if (remoteFor(p.getUniqueId()) != null) {
            openRemote(p);
            return;
        }
        final StationCrew.Invite inv = crew().pending(p.getUniqueId(), System.currentTimeMillis());
        final Player host = inv == null ? null : Bukkit.getPlayer(inv.host());
        // The invite menu is shown only if the inviting host is online and still at the station.
        // Otherwise the player gets the crew menu.
        if (host != null && training.here(host.getUniqueId())) {
            p.openInventory(new InviteMenu(this, p, host, pack(p)).getInventory());
        } else {
            openCrew(p);
        }
    }

    /** Menu załogi razem ze znajomymi na stacji i na innych serwerach. */
    void openCrew(final Player p) {
        // The current crew is read once so the candidate filter and the later friend mapping use
        // the same snapshot.
        final UUID id = p.getUniqueId();
        final List<UUID> crewNow = crew().members(id);
        // Kandydaci do zaproszeń: swoi na stacji, jeszcze poza załogą.
        final Map<String, UUID> candidates = new HashMap<>();
        for (final Player o : Bukkit.getOnlinePlayers()) {
            if (!crewNow.contains(o.getUniqueId()) && training.here(o.getUniqueId())) {
                // Keys are UUIDs with the hyphens removed, which is the form the service uses. For
                // example, 123e4567-e89b-12d3-a456-426614174000 becomes
                // 123e4567e89b12d3a456426614174000. The map turns returned strings back into
                // UUIDs.
                candidates.put(bare(o.getUniqueId()), o.getUniqueId());
            }
        }
        // Guests, and servers without a configured key, get a crew menu with no friend lists and
        // no service call.
        if (crew().isGuest(id) || !plugin.keyConfigured()) {
            show(p, List.of(), List.of());
            return;
        }
        // The immutable copy of the candidate keys is what the background task sends as the list
        // of players to check.
        final List<String> asked = List.copyOf(candidates.keySet());
        // The service call runs off the main thread. The menu is then opened in a runTask because
        // Bukkit inventory and player calls belong on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<UUID> friends = new ArrayList<>();
            List<ApiClient.RemoteFriend> remote = new ArrayList<>();
            boolean failed = false;
            try {
                final ApiClient.TrainingFriendsView view =
                        plugin.service().trainingFriendsView(bare(id), asked);
                for (final String f : view.friends()) {
                    final UUID u = candidates.get(f);
                    // Returned friends that are not among the candidates are dropped, so only
                    // local, non-crew station players appear as friends.
                    if (u != null) {
                        friends.add(u);
                    }
                }
                remote.addAll(view.elsewhere());
                // Od razu dociągamy głowy znajomych z innych serwerów.
                Heads.resolve(view.elsewhere().stream().map(ApiClient.RemoteFriend::uuid).toList());
            } catch (ApiException | RuntimeException e) {
                // On any failure both lists stay empty, or keep whatever was added before the
                // exception. The menu still opens, followed by an error bar.
                failed = true;
                plugin.getLogger().fine("Znajomi na stację: " + e.getMessage());
            }
            // The flag is copied into an effectively final local so the main-thread lambda can
            // capture it.
            final boolean error = failed;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The result is thrown away if the player logged out or left the station while the
                // request was running.
                if (!p.isOnline() || !training.here(id)) {
                    return;
                }
                show(p, friends, remote);
                if (error) {
                    refuse(p, "st_friends_error");
                }
            });
        });
    }

    /** Wysłane zaproszenia na inne serwery: gospodarz -> { UUID-bez-myślników gościa -> wygaśnięcie }. */
    private final Map<UUID, Map<String, Long>> remoteSent = new HashMap<>();

    /**
     * Looks up when this host's invite to the given hyphen-free guest UUID expires. For example,
     * an invite sent at t=1000 with INVITE_MS=60000 counts until t=61000. Unknown hosts fall back
     * to an empty map, and expired entries are kept but report false.
     */
    boolean remoteSent(final UUID host, final String guest) {
        final Long until = remoteSent.getOrDefault(host, Map.of()).get(guest);
        return until != null && until > System.currentTimeMillis();
    }

    /** Zaproszenie znajomego z innego serwera (międzyserwerowo). */
    void inviteRemote(final Player host, final ApiClient.RemoteFriend f) {
        final UUID id = host.getUniqueId();
        // Guests cannot invite. A host must also have a deck before a cross-server invite is sent.
        if (crew().isGuest(id)) {
            refuse(host, "st_invite_guest");
            return;
        }
        if (!training.hasDeck(id)) {
            refuse(host, "st_wait_deck");
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String error;
            try {
                // A null return from the service means the invite was accepted. Any non-null
                // string is an error code, and an exception is treated as the code "error".
                error = plugin.service().stationInvite(bare(id), f.uuid());
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Zaproszenie na inny serwer: " + e.getMessage());
                error = "error";
            }
            final String result = error;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!host.isOnline()) {
                    return;
                }
                if (result == null) {
                    // Only successful sends are recorded, with the same lifetime as local invites,
                    // so remoteSent can report them until they expire.
                    remoteSent.computeIfAbsent(id, k -> new HashMap<>())
                            .put(f.uuid(), System.currentTimeMillis() + StationCrew.INVITE_MS);
                    bar(host, "st_invite_sent_remote", f.name());
                } else {
                    // Known service codes map to specific refusal keys. Any other code, including
                    // "error", shows the generic friends error.
                    switch (result) {
                        case "not_friend" -> refuse(host, "st_not_friend", f.name());
                        case "busy" -> refuse(host, "st_invite_busy", f.name());
                        case "closed" -> refuse(host, "st_invite_closed", f.name());
                        case "full" -> refuse(host, "st_invite_full", crew().limit(id));
                        case "not_host" -> refuse(host, "st_invite_guest");
                        case "not_training" -> refuse(host, "st_not_here", f.name());
                        case "servers_full" -> refuse(host, "st_full_all");
                        default -> refuse(host, "st_friends_error");
                    }
                }
                // The host's open crew menu is refreshed whether the send worked or failed, so its
                // entries match the new state.
                refreshCrew(host);
            });
        });
    }

    private void show(final Player p, final List<UUID> friends,
                      final List<ApiClient.RemoteFriend> remote) {
        // Each call builds a new crew menu from the given friend lists and opens it, replacing
        // whatever the player had open.
        p.openInventory(
                new CrewMenu(this, crew(), p, friends, remote, pack(p)).getInventory());
    }

    /** Odświeżenie otwartego menu załogi. */
    private void refreshCrew(final Player p) {
        // Callers pass Bukkit.getPlayer results for crew members, which are null for members who
        // are offline, so those are skipped.
        if (p == null) {
            return;
        }
        // The holder is read without a snapshot (false), and only an open CrewMenu is refreshed.
        // Other open inventories are left alone.
        if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof
                final CrewMenu menu) {
            menu.refresh(p);
        }
    }

    /** Zaproszenie gracza po UUID. */
    void invite(final Player host, final UUID target) {
        // The menu passes a UUID. The player must be online and at the station at the moment of
        // the click.
        final Player t = Bukkit.getPlayer(target);
        if (t != null && training.here(target)) {
            send(host, t);
        } else {
            // Gracza nie ma już na stacji: jego pozycja znika z menu.
            refuse(host, "st_not_here", t == null ? "?" : t.getName());
            refreshCrew(host);
        }
    }

    /** Zaproszenie po nicku z komendy: tylko znajomi obecni na stacji. */
    void invite(final Player host, final String nick) {
        // getPlayerExact needs the full name rather than a prefix. The self check comes first, so
        // inviting yourself gets its own message instead of a friend lookup.
        final Player t = Bukkit.getPlayerExact(nick);
        if (t != null && t.equals(host)) {
            refuse(host, "st_invite_self");
            return;
        }
        if (t == null || !training.here(t.getUniqueId())) {
            refuse(host, "st_not_here", nick);
            return;
        }
        // Without a configured key the friend check cannot be made, so the command refuses instead
        // of inviting a non-friend.
        if (!plugin.keyConfigured()) {
            refuse(host, "st_friends_error");
            return;
        }
        final UUID hostId = host.getUniqueId();
        final UUID targetId = t.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A nullable Boolean with three states: true for a friend, false for not a friend, and
            // null when the lookup failed.
            Boolean friend;
            try {
                friend = plugin.service()
                        .trainingFriends(bare(hostId), List.of(bare(targetId)))
                        .contains(bare(targetId));
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Znajomi na stację: " + e.getMessage());
                friend = null;
            }
            final Boolean result = friend;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!host.isOnline() || !training.here(hostId)) {
                    return;
                }
                if (result == null) {
                    refuse(host, "st_friends_error");
                } else if (!result) {
                    refuse(host, "st_not_friend", t.getName());
                } else if (t.isOnline() && training.here(targetId)) {
                    send(host, t);
                } else {
                    refuse(host, "st_not_here", t.getName()); // Zdążył opuścić stację
                }
            });
        });
    }

    /** Strona prosi o wysłanie zaproszenia do gracza. */
    void siteInvite(final Player host, final Player target) {
        // Goes straight to send, so only the deck and crew rules inside send and the crew's invite
        // result decide the outcome.
        send(host, target);
    }

    void forget(final UUID id) {
        // remote is keyed by the invited player and remoteSent by the host, so one UUID clears
        // both roles.
        remote.remove(id);
        remoteSent.remove(id);
    }

    // --- siedzenie u cudzego pulpitu -----------------------------------------

    /** Zaproszenia z innych serwerów według zaproszonego gracza. */
    private final Map<UUID, RemoteInvite> remote = new HashMap<>();

    /** Zaproszenie z innego serwera. */
    record RemoteInvite(UUID host, String hostName, String server, boolean relocate,
                        long until) {
    }

    /** Aktualne zaproszenie z innego serwera; wygasłe zostaje usunięte. */
    RemoteInvite remoteFor(final UUID id) {
        // Expiry is checked lazily. An invite exactly at its until time still counts, and one past
        // it is removed and reported as absent.
        final RemoteInvite inv = remote.get(id);
        if (inv != null && System.currentTimeMillis() > inv.until()) {
            remote.remove(id);
            return null;
        }
        return inv;
    }

    /** Zapamiętuje zaproszenie z innego serwera i powiadamia gracza. */
    void remoteInvite(final Player target, final UUID host, final String hostName,
                      final String server, final boolean relocate) {
        final UUID id = target.getUniqueId();
        // Players already in a crew are ignored, so no invite is stored and no notice is shown.
        if (crew().inCrew(id)) {
            return; // Już w załodze: pomijamy.
        }
        // A null or blank host name is stored as "?" so menus and titles always have some text.
        final String name = hostName == null || hostName.isBlank() ? "?" : hostName;
        // put replaces any earlier cross-server invite for this player. The invite is stored
        // before the quiet check, so it can still be answered from the menu.
        remote.put(id, new RemoteInvite(host, name, server, relocate,
                System.currentTimeMillis() + StationCrew.INVITE_MS));
        if (plugin.quiet() != null && !plugin.quiet().show(target, QuietNotices.Kind.STATION)) {
            // Wyciszone powiadomienia: zaproszenie czeka bez komunikatu.
            return;
        }
        target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.2f);
        target.showTitle(Title.title(Component.empty(),
                Component.text(m(target, "st_invite_remote", name), ConsoleUi.CYAN),
                Title.Times.times(java.time.Duration.ofMillis(200),
                        java.time.Duration.ofSeconds(3), java.time.Duration.ofMillis(500))));
        target.sendActionBar(Component.text(m(target, "st_invite_answer"), NamedTextColor.GRAY));
        // Bez otwartego ekwipunku i poza minigrą menu otwiera się od razu.
        if (target.getOpenInventory().getType() == InventoryType.CRAFTING && !training.focused(id)) {
            openRemote(target);
        }
    }

    /** Menu zaproszenia z innego serwera = to samo menu co na stacji, tylko inny opis. */
    private void openRemote(final Player p) {
        // Uses remoteFor so an expired invite is dropped here and no menu opens.
        final RemoteInvite inv = remoteFor(p.getUniqueId());
        if (inv == null) {
            return;
        }
        // Ten sam serwer: załoga przychodzi tutaj.
        final String lore = here(inv.server()) ? m(p, "st_join_crew_comes", inv.hostName())
                : inv.relocate() ? m(p, "st_join_relocate")
                : m(p, "st_join_remote", inv.hostName());
        p.openInventory(new InviteMenu(this, p, inv.host(), inv.hostName(),
                pack(p), lore).getInventory());
    }

    private boolean here(final String server) {
        // A null server id never matches. Otherwise the id is compared with the one the service
        // reports for this server.
        return server != null && server.equals(plugin.service().serverId());
    }

    /** Przyjęcie zaproszenia z innego serwera. */
    void acceptRemote(final Player p) {
        final UUID id = p.getUniqueId();
        // The invite is removed before anything else, so a second click finds nothing and cannot
        // send a second answer.
        final RemoteInvite inv = remote.remove(id);
        p.closeInventory();
        // Expiry is checked against the removed record. A missing key also counts as a gone
        // invite, since the answer cannot be sent.
        if (inv == null || System.currentTimeMillis() > inv.until() || !plugin.keyConfigured()) {
            refuse(p, "st_invite_gone");
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.StationAnswer a;
            try {
                a = plugin.service().stationAnswer(bare(id), bare(inv.host()), true);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Zaproszenie z innego serwera: " + e.getMessage());
                a = null;
            }
            final ApiClient.StationAnswer answer = a;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline()) {
                    return;
                }
                // A null answer or one with no server means the join failed. Only the error code
                // "full" gets its own message.
                if (answer == null || answer.server() == null) {
                    refuse(p, answer != null && "full".equals(answer.error())
                            ? "st_full_all" : "st_invite_gone");
                    return;
                }
                // When the service names this server the player stays, and no move is made.
                if (here(answer.server())) {
                    // Ten sam serwer: zostajemy, załoga przyjdzie tutaj.
                    p.showTitle(Title.title(
                            Component.text(m(p, "st_crew_coming_title"), ConsoleUi.CYAN),
                            Component.text(m(p, "st_crew_coming", inv.hostName()),
                                    NamedTextColor.GRAY)));
                    return;
                }
                p.showTitle(Title.title(
                        Component.text(m(p, "st_flying_title"), ConsoleUi.CYAN),
                        Component.text(m(p, answer.relocate() ? "st_flying_together" : "st_flying",
                                inv.hostName()), NamedTextColor.GRAY)));
                // The move comes after the title is shown, and only for a different server id.
                training.moveTo(p, answer.server());
            });
        });
    }

    /** Odrzucenie zaproszenia z innego serwera. */
    void declineRemote(final Player p) {
        final UUID id = p.getUniqueId();
        // The invite is removed locally even if the service call below fails. Failures are only
        // logged, and the player sees nothing.
        final RemoteInvite inv = remote.remove(id);
        p.closeInventory();
        if (inv == null || !plugin.keyConfigured()) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.service().stationAnswer(bare(id), bare(inv.host()), false);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Zaproszenie z innego serwera: " + e.getMessage());
            }
        });
    }

    /** Dołączenie do załogi zlecone ze strony: zaproszenie i od razu przyjęcie. */
    void joinFromSite(final Player host, final Player guest) {
        final UUID h = host.getUniqueId();
        final UUID g = guest.getUniqueId();
        // Joins only if the guest is not already a guest somewhere, the host is a guest or has a
        // deck, and the crew accepts the invite. The join then goes through accept without showing
        // the guest a menu.
        if (!crew().isGuest(g) && (crew().isGuest(h) || training.hasDeck(h))
                && crew().invite(h, g, System.currentTimeMillis()) == StationCrew.InviteResult.OK) {
            accept(guest);
        }
    }

    private void send(final Player host, final Player target) {
        final UUID id = host.getUniqueId();
        // Only real hosts need a deck. A guest gets past this check, and the crew's own result
        // decides what happens, which is NOT_HOST for guests.
        if (!crew().isGuest(id) && !training.hasDeck(id)) {
            refuse(host, "st_wait_deck");
            return;
        }
        // The invite is timestamped now, and the crew uses that time for expiry. Results not
        // listed here fall to the empty default with no message.
        switch (crew().invite(id, target.getUniqueId(), System.currentTimeMillis())) {
            case OK -> {
                bar(host, "st_invite_sent", target.getName());
                notify(target, host);
            }
            case SELF -> refuse(host, "st_invite_self");
            case NOT_HOST -> refuse(host, "st_invite_guest");
            case BUSY -> refuse(host, "st_invite_busy", target.getName());
            case FULL -> refuse(host, "st_invite_full", crew().limit(id));
            case CLOSED -> refuse(host, "st_invite_closed", target.getName());
            default -> { }
        }
        // The host's open crew menu is refreshed after every attempt, including refusals.
        refreshCrew(host);
    }

    private void notify(final Player target, final Player host) {
        // This mirrors remoteInvite: a quiet player gets no sound or title, but the pending invite
        // still waits in the crew.
        if (plugin.quiet() != null && !plugin.quiet().show(target, QuietNotices.Kind.STATION)) {
            // With quiet on there is no announcement and the menu does not open either.
            return;
        }
        target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.2f);
        target.showTitle(Title.title(Component.empty(),
                Component.text(m(target, "st_invite_from", host.getName()), ConsoleUi.CYAN),
                Title.Times.times(java.time.Duration.ofMillis(200),
                        java.time.Duration.ofSeconds(3), java.time.Duration.ofMillis(500))));
        target.sendActionBar(Component.text(m(target, "st_invite_answer"), NamedTextColor.GRAY));

        // The menu opens only with no inventory open and outside a minigame.
        if (target.getOpenInventory().getType() == InventoryType.CRAFTING
                && !training.focused(target.getUniqueId())) {
            target.openInventory(new InviteMenu(this, target, host, pack(target)).getInventory());
        }
    }

    void accept(final Player p) {
        // joinCrew returns the host the player joined, or null when there is no longer a valid
        // invite to accept.
        final Player host = training.joinCrew(p);
        if (host == null) {
            p.closeInventory();
            refuse(p, "st_invite_gone");
            return;
        }
        bar(p, "st_joined", host.getName());
        bar(host, "st_guest_joined", p.getName());
        host.playSound(host.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.4f);
        // Every member's open crew menu is redrawn, including the new guest's, so they all show
        // the same roster.
        for (final UUID m : crew().members(host.getUniqueId())) {
            refreshCrew(Bukkit.getPlayer(m));
        }
    }

    void decline(final Player p) {
        // decline returns the host of the declined invite, or null if there was none. The
        // inventory is closed in both cases.
        final UUID host = crew().decline(p.getUniqueId());
        p.closeInventory();
        final Player h = host == null ? null : Bukkit.getPlayer(host);
        if (h != null) {
            bar(h, "st_declined", p.getName());
            refreshCrew(h);
        }
    }

    void leave(final Player guest) {
        // Players with no host are not guests, so leave does nothing for them.
        final UUID host = crew().hostOf(guest.getUniqueId());
        if (host == null) {
            return;
        }
        training.detach(guest.getUniqueId(), true);
        // The delayed bar is used because the detach just before it may send its own messages to
        // the guest.
        later(guest, "st_left", NamedTextColor.AQUA);
        guestGone(host, guest.getName());
    }

    /** Tells the host a guest left and refreshes the crew menus. */
    void guestGone(final UUID host, final String name) {
        // A host that is offline, or a null host, gets no notice and no refresh.
        final Player h = host == null ? null : Bukkit.getPlayer(host);
        if (h == null) {
            return;
        }
        bar(h, "st_guest_left", name);
        for (final UUID m : crew().members(host)) {
            refreshCrew(Bukkit.getPlayer(m));
        }
    }

    void kick(final Player host, final UUID guest) {
        // The click is ignored unless this host still hosts that guest. This also covers a guest
        // who already left or moved to another crew.
        if (!host.getUniqueId().equals(crew().hostOf(guest))) {
            return; // Stale click: no longer our crew.
        }
        final Player g = Bukkit.getPlayer(guest);
        // The detach happens even if the guest is offline. The delayed notice goes only to an
        // online guest.
        training.detach(guest, true);
        if (g != null) {
            later(g, "st_kicked", NamedTextColor.YELLOW, host.getName());
        }
        // The roster is read after the detach, so the kicked guest's menu is not refreshed here.
        for (final UUID m : crew().members(host.getUniqueId())) {
            refreshCrew(Bukkit.getPlayer(m));
        }
    }

    void toggle(final Player p) {
        // toggleOpen flips the setting and returns the new state, which picks the on or off
        // message.
        final boolean open = crew().toggleOpen(p.getUniqueId());
        bar(p, open ? "st_invites_on" : "st_invites_off");
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.4f);
        refreshCrew(p);
    }
}
