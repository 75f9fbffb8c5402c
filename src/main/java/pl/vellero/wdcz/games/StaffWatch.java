/*
 * Tracks staff observers in two maps: `admitted` holds players announced through `admit` who have
 * not joined yet, and `watching` holds active observers with their `State`. `onLogin` lets
 * admitted players past a full server, and `onJoin` consumes the admission and starts observation
 * five ticks later through `begin`. `begin` turns the player into a spectator hidden from
 * non-observers and teleports them to the target or the game's watch spot. `end` either restores
 * the saved place and mode or sends the player back to their origin server over the proxy channel.
 * Between `start` and `stop`, a repeating task refreshes every observer's action bar.
 */
package pl.vellero.wdcz.games;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.Models;
import pl.vellero.wdcz.WdczPlugin;

/** Obserwowanie gry przez ekipę. */
public final class StaffWatch implements Listener {

    /**
     * Outgoing plugin channel registered in `start`; `connect` and `end` send
     * `TrainingMode.connect` payloads through it.
     */
    static final String PROXY_CHANNEL = "BungeeCord";

    private final WdczPlugin plugin;
    /** Obserwatorzy, którzy jeszcze nie weszli na serwer; przyjmuje ich `onJoin`. */
    private final Map<UUID, Models.Watch> admitted = new ConcurrentHashMap<>();
    /**
     * Active observers keyed by player id; `onChat` runs asynchronously and reads this map,
     * alongside main-thread writes.
     */
    private final Map<UUID, State> watching = new ConcurrentHashMap<>();
    /**
     * Null until `start` runs, which is why `stop` checks it.
     */
    private BukkitTask bar;

    public StaffWatch(WdczPlugin plugin) { this.plugin = plugin; }

    public void start() {
        // Registers only when the channel is not already registered, so calling `start` again is
        // harmless here.
        if (!plugin.getServer().getMessenger().isOutgoingChannelRegistered(plugin, PROXY_CHANNEL)) {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, PROXY_CHANNEL);
        }
        // First refresh after 40 ticks, then every 40 ticks.
        bar = Bukkit.getScheduler().runTaskTimer(plugin, this::showBars, 40L, 40L);
    }

    public void stop() { if (bar != null) bar.cancel(); }

    public void admit(UUID id, Models.Watch watch) {
        // A null watch withdraws a pending admission; otherwise a later call for the same id
        // replaces the earlier watch.
        if (watch == null) admitted.remove(id);
        else admitted.put(id, watch);
    }

    /**
     * True for both pending and active observers.
     */
    public boolean is(UUID id) { return watching.containsKey(id) || admitted.containsKey(id); }

    /**
     * Returns an immutable snapshot, so later changes to `watching` do not show through it.
     */
    public Set<UUID> ids() { return Set.copyOf(watching.keySet()); }

    /** Obserwator wchodzi nawet na pełny serwer. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent e) {
        // Only the full-server kick is overridden; any other denial reason still stands.
        if (e.getResult() == PlayerLoginEvent.Result.KICK_FULL
                && admitted.containsKey(e.getPlayer().getUniqueId())) {
            e.allow();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Removing consumes the admission, so a rejoin without a new `admit` is treated as an
        // ordinary join.
        Models.Watch w = admitted.remove(p.getUniqueId());
        if (w == null) {
            // Nowy gracz nie widzi obecnych obserwatorów.
            for (UUID id : watching.keySet()) {
                // Observers who are offline come back null and are skipped.
                Player obs = Bukkit.getPlayer(id);
                if (obs != null && !hidden(p)) p.hidePlayer(plugin, obs);
            }
            return;
        }
        // Obserwacja rusza chwilę po wejściu.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Online status is rechecked because the player may quit during the 5-tick delay.
            // `back` is null here, so `end` later either returns them to `w.from()` or puts them
            // into training.
            if (p.isOnline()) begin(p, TeamDesk.uuid(w.target()), w.game(), w.from(), null, GameMode.ADVENTURE, false);
        }, 5L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        admitted.remove(id);
        // Only players who were actively observing need to be revealed to the others again.
        if (watching.remove(id) != null) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.getUniqueId().equals(id)) other.showPlayer(plugin, e.getPlayer());
            }
        }
    }

    /** Wiadomości obserwatora widzą tylko inni obserwatorzy. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        if (!watching.containsKey(e.getPlayer().getUniqueId())) return;
        // Drops every viewer that is a non-observing player and keeps non-player audiences. For
        // example, observer A chatting before players B (observer) and C (not) reaches only A and
        // B.
        e.viewers().removeIf(a -> a instanceof Player p && !watching.containsKey(p.getUniqueId()));
    }

    private boolean hidden(Player p) { return watching.containsKey(p.getUniqueId()); }

    /** Rozpoczyna obserwację na tym serwerze. */
    void watchHere(Player p, UUID target, String game) {
        boolean trained = plugin.training() != null && plugin.training().here(p.getUniqueId());
        // When the player is already observing, the first return place, game mode and origin
        // server are kept, so retargeting does not save spectator values as the state to return
        // to.
        State was = watching.get(p.getUniqueId());
        Location back = was != null ? was.back() : p.getLocation();
        GameMode mode = was != null ? was.mode() : p.getGameMode();
        begin(p, target, game, was != null ? was.from() : null, back, mode, trained || (was != null && was.trained()));
    }

    void connect(Player p, String server) {
        p.closeInventory();
        p.sendActionBar(Component.text(GameMessages.of(p).get("panel_watch_moving", server),
                NamedTextColor.AQUA));
        p.sendPluginMessage(plugin, PROXY_CHANNEL, TrainingMode.connect(server));
    }

    private void begin(Player p, UUID target, String game, String from, Location back,
            GameMode mode, boolean trained) {
        UUID id = p.getUniqueId();
        // Leaves training before the new state is stored.
        if (plugin.training() != null && plugin.training().here(id)) plugin.training().leave(p, true);
        watching.put(id, new State(target, game, from, back, mode, trained));

        p.closeInventory();
        p.getInventory().clear();
        p.setGameMode(GameMode.SPECTATOR);
        // The observer sees everyone, non-observers stop seeing the observer, and other observers
        // keep seeing them.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(p)) continue;
            p.showPlayer(plugin, other);
            if (!watching.containsKey(other.getUniqueId())) other.hidePlayer(plugin, p);
        }

        Player t = target == null ? null : Bukkit.getPlayer(target);
        Game g = game == null ? null : plugin.teamDesk().game(game);
        try {
            // An online target takes priority over the game's watch spot; with neither, the player
            // stays where they are.
            if (t != null) {
                // Dwa bloki nad celem.
                p.teleport(t.getLocation().clone().add(0, 2, 0));
            } else if (g != null) p.teleport(g.watchSpot());
        } catch (RuntimeException ex) {
            // A failed teleport is only logged, and observation continues.
            plugin.getLogger().fine("Obserwowanie: " + ex);
        }
        bar(p);
    }

    /**
     * Kończy obserwację. Zwraca false, gdy gracz nie obserwował.
     */
    boolean end(Player p) {
        State st = watching.remove(p.getUniqueId());
        if (st == null) return false;
        // Obserwator przyszedł z innego serwera — wraca tam.
        String here = plugin.service() == null ? null : plugin.service().serverId();
        // When `service()` is null, `here` is null, so any non-null origin triggers a transfer.
        if (st.from() != null && !st.from().equals(here)) {
            // The state is put back so the player stays hidden and chat-restricted until they
            // quit, when `onQuit` removes it.
            watching.put(p.getUniqueId(), st); // stan zostaje do zmiany serwera
            p.sendActionBar(Component.text(GameMessages.of(p).get("panel_watch_back", st.from()),
                    NamedTextColor.AQUA));
            p.sendPluginMessage(plugin, PROXY_CHANNEL, TrainingMode.connect(st.from()));
            return true;
        }
        // Shows `p` to everyone and hides from `p` those who are still observing.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(p)) other.showPlayer(plugin, p);
            if (watching.containsKey(other.getUniqueId())) p.hidePlayer(plugin, other);
        }
        // Powrót do trybu treningu albo na poprzednie miejsce.
        if (plugin.training() != null && (st.trained() || st.back() == null)) {
            p.setGameMode(GameMode.ADVENTURE);
            plugin.training().begin(p);
        } else {
            // Falls back to adventure mode when no previous mode was stored.
            p.setGameMode(st.mode() == null ? GameMode.ADVENTURE : st.mode());
            if (st.back() != null) p.teleport(st.back());
            if (plugin.games() != null) plugin.games().separate(p);
        }
        p.sendActionBar(Component.text(GameMessages.of(p).get("panel_watch_ended"), NamedTextColor.GREEN));
        return true;
    }

    private void showBars() {
        for (UUID id : watching.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) bar(p);
        }
    }

    private void bar(Player p) {
        State st = watching.get(p.getUniqueId());
        if (st == null) return;
        GameMessages m = GameMessages.of(p);
        Player t = st.target() == null ? null : Bukkit.getPlayer(st.target());
        Game g = st.game() == null ? null : plugin.teamDesk().game(st.game());
        // The label is the target's name if the target is online, otherwise the game's mode label
        // and map name, otherwise the `panel_watch_none` text.
        String what = t != null ? t.getName()
                : (g != null ? TeamDesk.modeLabel(g, m) + " · " + TeamDesk.mapName(g)
                        : m.get("panel_watch_none"));
        p.sendActionBar(Component.text(m.get("panel_watching", what), NamedTextColor.AQUA));
    }

    /**
     * Stan obserwacji.
     *
     * @param from serwer, na który obserwator wraca; `null`, gdy obserwuje na swoim
     * @param back miejsce powrotu; `null`, gdy przyszedł z innego serwera
     * @param mode tryb gry sprzed obserwacji
     * @param trained czy przed obserwacją był w trybie treningu
     */
    record State(UUID target, String game, String from, Location back,
            GameMode mode, boolean trained) {}
}
