package pl.vellero.wdcz.games;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Prywatne wiadomości w grze (/msg, /r, /wsparcie). Działa wyłącznie na serwerze oficjalnym;
 * wysyłka i bramkowanie odbywają się po stronie API.
 *
 * Komendy przechwytywane są w zdarzeniu preprocess o priorytecie LOWEST i anulowane, więc nie
 * trafiają do innych wtyczek. Po nowych wiadomościach podpowiedź przy hotbarze.
 */
public final class PrivateMessages implements CommandExecutor, TabCompleter, Listener {

  enum Kind {MSG, REPLY, SUPPORT}

  static final Set<String> MSG = Set.of("msg", "w", "tell", "whisper", "pw");
  static final Set<String> REPLY = Set.of("r", "reply", "odp");
  static final Set<String> SUPPORT = Set.of("wsparcie", "support");
  /** Minimalny odstęp między wiadomościami jednego gracza. */
  static final long THROTTLE_MS = 1_000L;
  /**
   * 100 ticks, about 5 seconds at the standard 20 ticks per second, before the first unread check
   * after join.
   */
  static final long JOIN_DELAY_TICKS = 2L * 50L;
  static final long BUSY_RETRY_TICKS = 200L;
  /**
   * 60 retries at 200 ticks (10 s) each, so a busy player is polled for up to about 10 minutes
   * after the join delay before the check is dropped without notice.
   */
  static final int BUSY_RETRIES = 60;

  private final WdczPlugin plugin;
  /** gracz → z kim rozmawiał ostatnio (do /r). */
  private final Map<UUID, String> partner = new HashMap<>();
  /**
   * The shown readers and writers of both maps run on the main thread. HashMap is not
   * synchronized.
   */
  private final Map<UUID, Long> lastSent = new HashMap<>();

  public PrivateMessages(WdczPlugin plugin) {
    this.plugin = plugin;
  }

  /** Prywatne wiadomości działają wyłącznie na serwerze oficjalnym. */
  boolean active() {
    return plugin.keyConfigured() && plugin.service() != null && plugin.service().official();
  }

  /** Etykieta komendy → rodzaj (lub null, jeśli to nie MSG/REPLY/SUPPORT). */
  static Kind kind(String label) {
    if (MSG.contains(label)) {
      return Kind.MSG;
    }
    if (REPLY.contains(label)) {
      return Kind.REPLY;
    }
    if (SUPPORT.contains(label)) {
      return Kind.SUPPORT;
    }
    return null;
  }

  /** Etykieta z surowej wiadomości komendy: "/W Gracz x" → "w" (przestrzeń nazw po ":"). */
  static String label(String message) {
    String first = message.startsWith("/") ? message.substring(1) : message;
    int space = first.indexOf(' ');
    if (space >= 0) {
      first = first.substring(0, space);
    }
    int colon = first.indexOf(':');
    // A namespace prefix is dropped, so "/minecraft:tell" and "/tell" both map to MSG.
    return (colon >= 0 ? first.substring(colon + 1) : first).toLowerCase(Locale.ROOT);
  }

  /** Argumenty z surowej wiadomości komendy (bez etykiety, zwinięte ze spacji). */
  static String[] args(String message) {
    String[] parts = message.trim().split("\\s+");
    // "/msg  Bob   hi there" gives ["Bob", "hi", "there"]. Element 0, the label, is always
    // skipped.
    return Arrays.stream(parts, 1, parts.length).filter(s -> !s.isEmpty()).toArray(String[]::new);
  }

  /*
   * Wspólne helpery komunikatów, tłumaczonych wg gracza.
   */

  private static String m(Player p, String key, Object... args) {
    return GameMessages.of(p).get(key, args);
  }

  /** Drobna odmowa: czerwony pasek + głuchy bęben. */
  private static void refuse(Player p, String key, Object... args) {
    p.sendActionBar(Component.text(m(p, key, args), NamedTextColor.RED));
    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6F, 0.8F);
  }

  /** UUID bez myślników, w formie oczekiwanej przez API. */
  private static String bare(UUID id) {
    return id.toString().replace("-", "");
  }

  // ===== Komendy =====

  /**
   * Przechwytuje komendy wiadomości przed innymi wtyczkami i anuluje je, o ile serwer jest
   * oficjalny.
   */
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onPreprocess(PlayerCommandPreprocessEvent e) {
    if (!active()) {
      return;
    }
    Kind kind = kind(label(e.getMessage()));
    if (kind == null) {
      return;
    }
    // The event is cancelled before validation, so even a malformed /msg never reaches another
    // plugin or the vanilla command.
    e.setCancelled(true);
    handle(e.getPlayer(), kind, args(e.getMessage()));
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (sender instanceof Player p) {
      if (!active()) {
        refuse(p, "pm_official_only");
        return true;
      }
      Kind kind = kind(command.getName().toLowerCase(Locale.ROOT));
      // A registered command whose name is not in any alias set is treated as /r.
      handle(p, kind == null ? Kind.REPLY : kind, args);
      return true;
    }
    // The console gets no usage message.
    return true; // konsola nie wysyła wiadomości
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias,
      String[] args) {
    // An empty list also suppresses the default completion of player names.
    return List.of(); // bez podpowiedzi
  }

  /** Jedna ścieżka dla obu wejść (preprocess i komenda): walidacja, limit, wysyłka async. */
  void handle(Player p, Kind kind, String[] args) {
    // Walidacja lokalna przed wysyłką.
    String nick = null;
    String text;
    switch (kind) {
      case MSG -> {
        if (args.length < 2) {
          refuse(p, "pm_usage_msg");
          return;
        }
        nick = args[0];
        // A nick must be 1–16 word characters. Anything else is refused locally without an API
        // request. The echoed nick is cut to 16 characters.
        if (!nick.matches("\\w{1,16}")) { // nieprawidłowy nick – bez pytania API
          refuse(p, "pm_not_found", nick.length() > 16 ? nick.substring(0, 16) : nick);
          return;
        }
        if (nick.equalsIgnoreCase(p.getName())) {
          refuse(p, "pm_self");
          return;
        }
        text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
      }
      case REPLY -> {
        if (args.length < 1) {
          refuse(p, "pm_usage_reply");
          return;
        }
        text = String.join(" ", args);
      }
      default -> {
        if (args.length < 1) {
          refuse(p, "pm_usage_support");
          return;
        }
        text = String.join(" ", args);
      }
    }
    UUID id = p.getUniqueId();
    long now = System.currentTimeMillis();
    Long last = lastSent.get(id);
    // The limit is kept per player and only in memory. It resets on quit, because onQuit removes
    // the entry.
    if (last != null && now - last < THROTTLE_MS) {
      refuse(p, "pm_too_fast"); // lokalny limit, bez pytania API
      return;
    }
    // The timestamp is stored before the API call, so a send that later fails still uses up the
    // one-second window.
    lastSent.put(id, now);

    String lang = Messages.polish(p.locale()) ? "pl" : "en";
    // to stays null when the player has no earlier conversation; the request is still sent.
    String to = kind == Kind.REPLY ? partner.get(id) : null;
    boolean official = kind == Kind.SUPPORT;
    // These are effectively final copies for the lambdas. nick is reassigned only in the MSG
    // branch.
    String target = nick;
    // The API call runs off the main thread. Player feedback is posted back with runTask, since
    // the Bukkit player API belongs on the main thread.
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      // Wyjątek idzie do loga (fine), a gracz dostaje komunikat odmowy; 429 traktujemy jak
      // odpowiedź API "too_fast".
      ApiClient.MessageResult r;
      try {
        r = plugin.service().sendMessage(bare(id), lang, text, target, to, official);
      } catch (ApiException | RuntimeException e) {
        plugin.getLogger().fine("Wiadomość z gry: " + e.getMessage());
        // HTTP 429 becomes a synthetic "too_fast" result, so the player sees the same refusal as
        // the API's own rate limit. Every other failure gives null, which leads to "pm_error".
        r = e instanceof ApiException ae && ae.status() == 429
            ? new ApiClient.MessageResult(false, "too_fast", null, null, null, false,
            null)
            : null; // null = ogólny błąd, refuse "pm_error"
      }
      ApiClient.MessageResult result = r;
      Bukkit.getScheduler().runTask(plugin, () -> {
        // The player may have left while the request was in flight.
        if (!p.isOnline()) {
          return;
        }
        sent(p, result, text, target);
      });
    });
  }

  void sent(Player p, ApiClient.MessageResult r, String text, String nick) {
    if (r == null) {
      refuse(p, "pm_error");
      return;
    }
    // The name comes from the API if present, then from the typed nick, then "?". For /r and
    // /wsparcie the nick is always null.
    String name = r.name() != null ? r.name() : nick != null ? nick : "?";
    if (!r.ok()) {
      // A null error is mapped to "", because a switch on a null String throws
      // NullPointerException.
      String code = r.error() == null ? "" : r.error();
      switch (code) {
        case "not_linked" -> refuse(p, "pm_not_linked");
        case "not_found" -> refuse(p, "pm_not_found", name);
        case "ambiguous" -> refuse(p, "pm_ambiguous", name);
        case "self" -> refuse(p, "pm_self");
        case "not_friends" -> refuse(p, "pm_not_friends", name);
        case "off" -> refuse(p, "pm_off", name);
        case "blocked" -> refuse(p, "pm_blocked", name);
        case "pending" -> refuse(p, "pm_pending", name);
        case "declined" -> refuse(p, "pm_declined", name);
        case "link" -> refuse(p, "pm_link");
        case "length" -> refuse(p, "pm_length");
        case "too_fast" -> refuse(p, "pm_too_fast");
        case "limit" -> refuse(p, "pm_limit");
        case "banned" -> refuse(p, "pm_banned");
        case "no_reply" -> refuse(p, "pm_no_reply");
        default -> {
          // Komunikat z API, jeśli jest; w przeciwnym razie ogólne "pm_error".
          if (r.message() != null) {
            p.sendActionBar(Component.text(r.message(), NamedTextColor.RED));
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6F, 0.8F);
          } else {
            refuse(p, "pm_error");
          }
        }
      }
      return;
    }
    if (r.toId() != null) {
      partner.put(p.getUniqueId(), r.toId());
    }
    p.sendMessage(outgoing(GameMessages.of(p), name, r.official(), text));
    // Delivering locally also sets the recipient's reply partner to the sender.
    if (r.local() != null) { // odbiorca na tym serwerze – dostarczamy od razu
      deliver(List.of(r.local()));
    }
  }

  // ===== Odbiór =====

  /** Dostarczenie wiadomości odbiorcom, którzy są online na tym serwerze. */
  public void deliver(List<ApiClient.DirectMessage> list) {
    for (ApiClient.DirectMessage d : list) {
      Player p;
      try {
        // An IllegalArgumentException for one entry skips only that entry, not the rest of the
        // list.
        p = Bukkit.getPlayer(TrainingMode.uuid(d.to()));
      } catch (IllegalArgumentException e) {
        continue;
      }
      if (p == null || !p.isOnline()) {
        continue; // odbiorcy nie ma na tym serwerze
      }
      if (d.fromId() != null) {
        // Each incoming message overwrites the reply partner, so /r answers the latest sender and
        // not the player last written to.
        partner.put(p.getUniqueId(), d.fromId()); // /r bierze ostatnie, co przyszło
      }
      GameMessages gm = GameMessages.of(p);
      p.sendMessage(incoming(gm, d));
      // In quiet mode the chat line has already been sent. Only the action bar and the sound are
      // skipped.
      if (plugin.quiet() != null && !plugin.quiet().show(p, QuietNotices.Kind.MESSAGE)) {
        continue; // tryb ciszy: wiadomość zostaje na czacie, bez paska i dźwięku
      }
      String bar = d.official() ? gm.get("pm_new_official")
          : gm.get("pm_new", d.fromName());
      p.sendActionBar(Component.text(bar, ConsoleUi.CYAN));
      p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.6F, 1.6F);
    }
  }

  /** Nadawca: oficjalny złoty z zielonym haczykiem, zwykły biały dla graczy. */
  static Component sender(String name, boolean official) {
    return official
        ? Component.text("Warp Drive", NamedTextColor.GOLD)
        .append(Component.text(" ✔", NamedTextColor.GREEN))
        : Component.text(name, NamedTextColor.WHITE);
  }

  /** Wiadomość przychodząca; nick i przycisk klikalne (wstawiają /r do czatu). */
  static Component incoming(GameMessages m, ApiClient.DirectMessage d) {
    // This only fills "/r " into the chat input. The target is still whoever is stored as the
    // partner when it is sent.
    ClickEvent reply = ClickEvent.suggestCommand("/r ");
    HoverEvent<Component> hover =
        HoverEvent.showText(Component.text(m.get("pm_reply_hover"), NamedTextColor.GRAY));
    return Component.text("✉ ", ConsoleUi.CYAN)
        .append(sender(d.fromName(), d.official()).clickEvent(reply).hoverEvent(hover))
        .append(Component.text(": ", NamedTextColor.GRAY))
        .append(Component.text(d.body(), ConsoleUi.INK))
        .append(Component.text(" " + m.get("pm_reply"), ConsoleUi.CYAN)
            .clickEvent(reply).hoverEvent(hover));
  }

  /** Potwierdzenie wysyłki na czacie. */
  static Component outgoing(GameMessages m, String name, boolean official, String text) {
    return Component.text("✉ " + m.get("pm_you") + " → ", NamedTextColor.GRAY)
        .append(sender(name, official))
        .append(Component.text(": " + text, NamedTextColor.GRAY));
  }

  /** Polska odmiana liczby: 1 / 2–4 (poza 12–14) / pozostałe. */
  static String unreadText(GameMessages m, int n) {
    if (n == 1) {
      return m.get("pm_unread_one");
    }
    int last = n % 10;
    int lastTwo = n % 100;
    // Polish plural forms: 2, 3, 4, 22 and 104 use "few"; 5, 11, 12, 14, 25 and 0 use "many". Only
    // n == 1 uses "one", so 21 falls to "few" or "many" by its last digit (here "many").
    boolean few = last >= 2 && last <= 4 && !(lastTwo >= 12 && lastTwo <= 14);
    return m.get(few ? "pm_unread_few" : "pm_unread_many", n);
  }

  // ===== Nieprzeczytane na wejściu =====

  /**
   * Po wejściu (z opóźnieniem) sprawdza nieprzeczytane wiadomości; gdy gracz jest zajęty,
   * sprawdzenie jest ponawiane.
   */
  @EventHandler
  public void onJoin(PlayerJoinEvent e) {
    if (!active()) {
      return;
    }
    Player p = e.getPlayer();
    Bukkit.getScheduler().runTaskLater(plugin, () -> unreadCheck(p, 0), JOIN_DELAY_TICKS);
  }

  void unreadCheck(Player p, int attempt) {
    // active() is checked again because configuration can change during the delay.
    if (!p.isOnline() || !active()) {
      return;
    }
    if (plugin.quiet() != null && plugin.quiet().busy(p)) {
      if (attempt < BUSY_RETRIES) {
        Bukkit.getScheduler()
            .runTaskLater(plugin, () -> unreadCheck(p, attempt + 1), BUSY_RETRY_TICKS);
      }
      return;
    }
    UUID id = p.getUniqueId();
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      // Błąd API trafia tylko do loga (fine).
      ApiClient.UnreadMessages u;
      try {
        u = plugin.service().unreadMessages(bare(id));
      } catch (ApiException | RuntimeException ex) {
        plugin.getLogger().fine("Nieprzeczytane wiadomości: " + ex.getMessage());
        return;
      }
      // The player is only notified when the count is positive and the API marks it as fresh.
      if (u.unread() <= 0 || !u.fresh()) {
        return;
      }
      int n = u.unread();
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (!p.isOnline()) {
          return;
        }
        p.sendActionBar(Component.text(unreadText(GameMessages.of(p), n), ConsoleUi.CYAN));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5F, 1.4F);
      });
    });
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    // The reply partner is lost on disconnect, so /r has no target after rejoining until a new
    // message arrives.
    partner.remove(e.getPlayer().getUniqueId());
    lastSent.remove(e.getPlayer().getUniqueId());
  }

  String partner(UUID id) {
    return partner.get(id);
  }
}
