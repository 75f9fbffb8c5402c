/*
 * Handles the friends command, its tab completion, and inventory events for three menus, and talks
 * to the web service about friend lists, requests, replies and online players. Each service call
 * follows one pattern: read the player's UUID on the main thread, call the service asynchronously,
 * log any ApiException or RuntimeException at fine level and treat it as no result, then return to
 * the main thread, stop if the player left, and either open a menu or show an action-bar message.
 * friendNames is shared state, filled whenever a player opens the list and read by tab completion.
 * The three menus call back into this class to add, respond, page and invite.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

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
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Znajomi z gry – lista znajomych, zaproszenia po nicku, odpowiedzi na zaproszenia
 * i zaproszenia na stację treningową.
 */
public final class GameFriends implements CommandExecutor, TabCompleter, Listener {
  private final WdczPlugin plugin;
  private final TrainingMode training;
  /**
   * Created and started in the constructor; it supplies tab-completion suggestions.
   */
  private final NetworkPlayers network;
  /** Nazwy znajomych – żeby tabulator nie proponował kogoś, kogo już mamy. */
  private final Map<UUID, Set<String>> friendNames =
      new ConcurrentHashMap<>();

  public GameFriends(WdczPlugin plugin, TrainingMode training) {
    this.plugin = plugin;
    this.training = training;
    this.network = new NetworkPlayers(plugin);
    this.network.start();
  }

  NetworkPlayers network() { return network; }

  WdczPlugin plugin() { return plugin; }

  private static String m(Player p, String key, Object... args) {
    return GameMessages.of(p).get(key, args);
  }

  private static void bar(Player p, String key, Object... args) {
    p.sendActionBar(Component.text(m(p, key, args), NamedTextColor.AQUA));
  }

  private static void refuse(Player p, String key, Object... args) {
    p.sendActionBar(Component.text(m(p, key, args), NamedTextColor.RED));
    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.8f);
  }

  private boolean pack(Player p) {
    // When resourcePacks() is null, every player gets the plain item style.
    return plugin.resourcePacks() != null && plugin.resourcePacks().hasPack(p.getUniqueId());
  }

  private static String bare(UUID id) {
    // The service identifies players by UUID without dashes.
    return id.toString().replace("-", "");
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Non-player senders are ignored; returning true keeps Bukkit from printing usage.
    if (!(sender instanceof Player p)) return true;
    // Without a configured key, every form of the command is refused with the generic error.
    if (!plugin.keyConfigured()) { refuse(p, "fr_error"); return true; }
    if (args.length == 0) { open(p); return true; }
    String sub = args[0].toLowerCase(Locale.ROOT);
    // ["dodaj","Ala"] and ["Ala"] both send a request to Ala. ["add"] alone, or two or more
    // arguments not starting with an add keyword, only shows the syntax hint.
    if ((sub.equals("dodaj") || sub.equals("add")) && args.length >= 2) add(p, args[1]);
    else if (args.length == 1 && !sub.equals("dodaj") && !sub.equals("add")) add(p, args[0]);
    else addHint(p);
    return true;
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    // Completes the first argument, or the second when the first is an add keyword.
    if (args.length == 0 || args.length > 2) return List.of();
    String prefix = args[args.length - 1];
    if (args.length == 2 && !args[0].equalsIgnoreCase("dodaj") && !args[0].equalsIgnoreCase("add"))
      return List.of();
    UUID self = sender instanceof Player p ? p.getUniqueId() : null;
    // A console sender has no UUID, so nothing is excluded from its suggestions.
    return network.suggest(prefix, self, self == null ? Set.of() : friendNames.getOrDefault(self, Set.of()));
  }

  /** Podpowiedź składni dodawania na pasku akcji. */
  void addHint(Player p) {
    bar(p, "fr_add_hint");
  }

  // ---- lista znajomych ----

  void open(Player p) {
    UUID id = p.getUniqueId();
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      ApiClient.GameFriends data;
      try {
        data = plugin.service().gameFriends(bare(id));
        if (data != null) {
          // Głowy rozwiązywane przed otwarciem menu.
          List<String> skins = new ArrayList<>();
          data.incoming().forEach(f -> skins.add(f.uuid()));
          data.friends().forEach(f -> skins.add(f.uuid()));
          // Updated before head resolution, so if resolution throws, the names are stored even
          // though the menu is not opened.
          friendNames.put(id, data.friends().stream()
              .filter(f -> f.name() != null).map(f -> f.name().toLowerCase(Locale.ROOT))
              .collect(Collectors.toSet()));
          Heads.resolve(skins);
        }
      } catch (ApiException | RuntimeException ex) {
        plugin.getLogger().fine("Znajomi z gry: " + ex.getMessage());
        // Any failure, including in head resolution, shows the generic error instead of the menu.
        data = null;
      }
      // Effectively final copy so the main-thread lambda can capture it.
      ApiClient.GameFriends view = data;
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (!p.isOnline()) return;
        if (view == null) refuse(p, "fr_error");
        else if (!view.linked()) refuse(p, "fr_not_linked");
        else p.openInventory(new FriendsMenu(this, p, view, pack(p)).getInventory());
      });
    });
  }

  // ---- dodawanie ----

  void add(Player p, String nick) { add(p, nick, null, null); }

  /** Wysyła zaproszenie. Wywołane z menu dodawania zgłasza mu wynik
   *  (sent/failed) dla danego gracza. */
  void add(Player p, String nick, FriendAddMenu menu, String uuid) {
    // Checked before any network call: 1 to 16 letters, digits or underscores. Longer input is cut
    // to 16 characters for the message.
    if (!nick.matches("\\w{1,16}")) {
      if (menu != null) menu.failed(uuid);
      refuse(p, "fr_not_found", nick.length() > 16 ? nick.substring(0, 16) : nick);
      return;
    }
    UUID id = p.getUniqueId();
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      ApiClient.FriendRequestResult r;
      try {
        r = plugin.service().friendRequest(bare(id), nick);
      } catch (ApiException | RuntimeException ex) {
        plugin.getLogger().fine("Znajomi z gry – zaproszenie: " + ex.getMessage());
        r = null;
      }
      ApiClient.FriendRequestResult result = r;
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (!p.isOnline()) return;
        if (result == null) {
          if (menu != null) menu.failed(uuid);
          refuse(p, "fr_error");
          return;
        }
        // Uses the service's spelling of the name when it returns one.
        String name = result.name() != null ? result.name() : nick;
        if (result.ok()) {
          if (menu != null) menu.sent(uuid);
          // A "friends" status gets the now-friends message instead of request-sent.
          if ("friends".equals(result.status())) bar(p, "fr_now_friends", name);
          else bar(p, "fr_sent", name);
          p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.7f, 1.4f);
          return;
        }
        // Błąd inny niż limit menu traktuje jak załatwione zaproszenie.
        if (menu != null && !"limit".equals(result.error()) && result.error() != null) {
          menu.sent(uuid);
        } else if (menu != null) {
          menu.failed(uuid);
        }
        // A null error maps to "", which, like "limit" and any unknown code, falls to the default
        // limit message.
        switch (result.error() == null ? "" : result.error()) {
          case "not_linked" -> refuse(p, "fr_not_linked");
          case "not_found" -> refuse(p, "fr_not_found", name);
          case "self" -> refuse(p, "fr_self");
          case "already" -> refuse(p, "fr_already", name);
          case "pending" -> refuse(p, "fr_pending", name);
          case "declined" -> refuse(p, "fr_declined_before", name);
          case "blocked" -> refuse(p, "fr_blocked");
          default -> refuse(p, "fr_limit");
        }
      });
    });
  }

  // ---- sugestie w trybie dodawania ----

  /** Otwiera menu wyboru osoby do dodania – listę graczy online pobiera z serwisu. */
  void openAdd(Player p) {
    UUID id = p.getUniqueId();
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      ApiClient.OnlineList list;
      try {
        list = plugin.service().onlinePlayers(bare(id));
        // Resolves heads only for the first page (page 0), and only when the account is linked.
        if (list != null && list.linked()) Heads.resolve(firstUuids(list.players(), 0));
      } catch (ApiException | RuntimeException ex) {
        plugin.getLogger().fine("Znajomi z gry – gracze online: " + ex.getMessage());
        list = null;
      }
      ApiClient.OnlineList view = list;
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (!p.isOnline()) return;
        if (view == null) refuse(p, "fr_error");
        else if (!view.linked()) refuse(p, "fr_not_linked");
        else p.openInventory(new FriendAddMenu(this, p, view.players(), pack(p), 0).getInventory());
      });
    });
  }

  /** Zmiana strony – dane już są, więc bez powrotu do serwera. */
  void openAdd(Player p, List<ApiClient.OnlinePlayer> players, int page) {
    // Changing pages makes no service call, only head resolution for that page. If resolution
    // fails it is logged and the menu opens anyway.
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      try {
        Heads.resolve(firstUuids(players, page));
      } catch (RuntimeException ex) {
        plugin.getLogger().fine("Znajomi z gry – głowy: " + ex.getMessage());
      }
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (p.isOnline())
          p.openInventory(new FriendAddMenu(this, p, players, pack(p), page).getInventory());
      });
    });
  }

  /** UUID-y graczy z danej strony (po 36), których głowy trzeba rozwiązać. */
  private static List<String> firstUuids(List<ApiClient.OnlinePlayer> players, int page) {
    // The long cast keeps page * 36 from overflowing int. Example: page 2 skips 72 players and
    // takes the next 36.
    return players.stream().skip(page * (long) FriendAddMenu.PER_PAGE)
        .limit(FriendAddMenu.PER_PAGE).map(ApiClient.OnlinePlayer::uuid).toList();
  }

  // ---- zaproszenia ----

  /** Zaproszenie przyszło – dźwięk, tytuł, pasek akcji, a gdy gracz jest wolny – menu odpowiedzi. */
  public void notifyRequest(Player target, String fromId, String fromName) {
    // Quiet-notice settings can suppress the whole notification, including the sound.
    if (plugin.quiet() != null && !plugin.quiet().show(target, QuietNotices.Kind.FRIEND)) return;
    target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.2f);
    target.showTitle(Title.title(
        Component.empty(),
        Component.text(m(target, "fr_request_from_title", fromName), ConsoleUi.CYAN),
        Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(3),
            Duration.ofMillis(500))));
    target.sendActionBar(Component.text(m(target, "fr_answer"), NamedTextColor.GRAY));
    // Menu otwieramy tylko, gdy gracz nie ma otwartego ekwipunku, nie jest
    // skupiony na treningu ani nie jest w grze.
    boolean busy = (training != null && training.focused(target.getUniqueId()))
        || (plugin.games() != null && plugin.games().gameOf(target.getUniqueId()) != null);
    // CRAFTING is the view type when the player has no other inventory open, so an open screen is
    // never replaced.
    if (target.getOpenInventory().getType() == InventoryType.CRAFTING && !busy)
      openRequest(target, fromId, fromName, null);
  }

  /** Otwiera menu odpowiedzi na zaproszenie. */
  void openRequest(Player p, String fromId, String name, String uuid) {
    // Opens directly, so callers must already be on the main thread.
    p.openInventory(new FriendRequestMenu(this, p, fromId, name, uuid, pack(p)).getInventory());
  }

  /** Odpowiedź na zaproszenie. Nieudana zgłasza, że zaproszenia już nie ma. */
  void respond(Player p, String fromId, String name, boolean accept) {
    UUID id = p.getUniqueId();
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      boolean ok;
      try {
        // A false result and a failed call both end up as the request-gone message.
        ok = plugin.service().friendRespond(bare(id), fromId, accept);
      } catch (ApiException | RuntimeException ex) {
        plugin.getLogger().fine("Znajomi z gry – odpowiedź: " + ex.getMessage());
        ok = false;
      }
      boolean done = ok;
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (!p.isOnline()) return;
        if (!done) refuse(p, "fr_request_gone");
        else if (accept) {
          bar(p, "fr_accepted", name);
          p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.4f);
        } else bar(p, "fr_declined", name);
      });
    });
  }

  // ---- status i zaproszenie na stację ----

  /** Status zależny od aktywności: w trakcie sesji trening, poza – online. */
  String statusKey(ApiClient.GameFriend f) {
    try {
      // A uuid that cannot be parsed falls back to the plain online status.
      UUID id = TrainingMode.uuid(f.uuid());
      return training != null && training.here(id) ? "fr_status_training" : "fr_status_online";
    } catch (IllegalArgumentException ignored) {
      return "fr_status_online";
    }
  }

  /** Zaproszenie znajomego na naszą stację – obaj muszą być w trybie treningu. */
  void inviteToStation(Player p, ApiClient.GameFriend f) {
    UUID id;
    // An unparsable uuid ends the invite silently, with no message.
    try { id = TrainingMode.uuid(f.uuid()); } catch (IllegalArgumentException ignored) { return; }
    // Both the inviter and the friend must be in training mode here.
    if (training == null || !training.here(p.getUniqueId()) || !training.here(id)) {
      refuse(p, "fr_station_training");
      return;
    }
    training.guests().invite(p, id);
  }

  // ---- menu ----

  @EventHandler(ignoreCancelled = true)
  public void onClick(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) return;
    // The top inventory's holder type picks the menu, so clicks in the player's own inventory
    // under a menu are routed to it too.
    InventoryHolder holder = e.getView().getTopInventory().getHolder(false);
    if (holder instanceof FriendsMenu menu) menu.click(e, p);
    else if (holder instanceof FriendAddMenu add) add.click(e, p);
    else if (holder instanceof FriendRequestMenu req) req.click(e, p);
  }

  @EventHandler(ignoreCancelled = true)
  public void onDrag(InventoryDragEvent e) {
    InventoryHolder holder = e.getView().getTopInventory().getHolder(false);
    // Drags are cancelled for all three menus so items cannot be spread into them.
    if (holder instanceof FriendsMenu || holder instanceof FriendRequestMenu || holder instanceof FriendAddMenu) e.setCancelled(true);
  }
}
