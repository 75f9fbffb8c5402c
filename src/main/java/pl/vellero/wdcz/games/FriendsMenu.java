/*
 * Builds a 54-slot chest menu from one friends snapshot returned by the service. Up to nine
 * incoming requests go in the top row, friends sorted by where they are fill the next four rows,
 * and the bottom row holds add, paging and close buttons. The constructor clamps the page, builds
 * either a resource-pack title or a plain one, creates the inventory with itself as holder and
 * renders it once. Clicks reach it through GameFriends.onClick; they are cancelled at once and
 * mapped to a request, a friend row or an action, which then runs on a later main-thread tick.
 * Paging builds a new menu from the same snapshot, so the service is not asked again.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.Messages;

/** Menu znajomych z gry (54 pola): wiersz zaproszeń, 4 wiersze znajomych (36 na stronę), wiersz akcji. */
final class FriendsMenu implements InventoryHolder {
  static final int SIZE = 54;
  /**
   * Also the cap on shown requests, because requests occupy slots 0 to 8, just before the list
   * starts.
   */
  static final int LIST = 9;                       // pierwszy slot listy znajomych
  static final int PER_PAGE = 36;                  // wiersze 1-4 = 36 znajomych
  /**
   * ADD also ends the friend area, because rowAt rejects slots from 45 up, which leaves slots 9 to
   * 44 (36 slots, one page).
   */
  static final int ADD = 45, PREV = 51, NEXT = 52, CLOSE = 53;

  /** Gdzie gracz jest teraz – to decyduje o statusie i o rodzaju kliknięcia. */
  enum Where { HERE, GAME, SITE, AWAY }

  record Row(ApiClient.GameFriend friend, Where where) {}

  private final GameFriends friends;
  private final GameMessages lang;
  private final boolean pack;
  private final ApiClient.GameFriends data;
  private final List<ApiClient.GameFriend> incoming;
  private final List<Row> rows;
  private final int page, pages;
  private final Inventory inventory;

  FriendsMenu(GameFriends friends, Player viewer, ApiClient.GameFriends view, boolean pack) {
    this(friends, viewer, view, pack, 0);
  }

  FriendsMenu(GameFriends friends, Player viewer, ApiClient.GameFriends view, boolean pack, int page) {
    this.friends = friends;
    this.lang = GameMessages.of(viewer);
    this.pack = pack;
    this.data = view;
    // Requests beyond the first nine are dropped from this menu, and the title counter counts only
    // the kept ones.
    this.incoming = view.incoming().stream().limit(LIST).toList();
    this.rows = sorted(view.friends());
    // Ceiling division with a floor of one page: 0 friends gives 1 page, 36 gives 1, and 37 gives
    // (37+35)/36 = 2.
    this.pages = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
    // Clamps the requested page into 0..pages-1, so asking for page 5 when there are 2 pages opens
    // page index 1.
    this.page = Math.max(0, Math.min(page, pages - 1));
    // Friends on this server plus those elsewhere in the game, shown as "inGame/total" in the pack
    // title.
    long inGame = rows.stream().filter(r -> r.where() == Where.HERE || r.where() == Where.GAME).count();
    // The pack title shows three values (requests, in-game/total, page/pages), each muted when it
    // is zero or there is one page. The plain title appends the page number only when there is
    // more than one page.
    Component title = pack
        ? ConsoleUi.title(ConsoleUi.Kind.FRIENDS,
            Messages.polish(viewer.locale()), List.of(
                new ConsoleUi.Value(String.valueOf(incoming.size()),
                    incoming.isEmpty() ? ConsoleUi.MUTED : ConsoleUi.CYAN),
                new ConsoleUi.Value(inGame + "/" + rows.size(),
                    inGame == 0 ? ConsoleUi.MUTED : ConsoleUi.INK),
                new ConsoleUi.Value((this.page + 1) + "/" + pages,
                    pages > 1 ? ConsoleUi.INK : ConsoleUi.MUTED)))
        : Component.text(lang.get("fr_title") + (pages > 1 ? " " + (this.page + 1) + "/" + pages : ""));
    // Being the holder is how GameFriends.onClick and onDrag recognise this menu.
    this.inventory = Bukkit.createInventory(this, SIZE, title);
    render();
  }

  /**
   * Presence on this server wins over the reported location. A uuid that TrainingMode.uuid rejects
   * with IllegalArgumentException falls through to f.where().
   */
  static Where where(ApiClient.GameFriend f) {
    if (f.uuid() != null) {
      try {
        if (Bukkit.getPlayer(TrainingMode.uuid(f.uuid())) != null) return Where.HERE;
      } catch (IllegalArgumentException ignored) {}
    }
    if ("game".equals(f.where())) return Where.GAME;
    if ("site".equals(f.where())) return Where.SITE;
    return Where.AWAY;
  }

  /** Gracze na tym serwerze najpierw, potem gra, strona, poza siecią,
   *  z alfabetu w każdej grupie. */
  static List<Row> sorted(List<ApiClient.GameFriend> all) {
    List<Row> out = new ArrayList<>();
    // Location is computed once per friend here, so statuses are a snapshot taken when the menu is
    // built.
    for (ApiClient.GameFriend f : all) out.add(new Row(f, where(f)));
    out.sort(Comparator.comparing(Row::where)
        .thenComparing(r -> r.friend().name() == null ? "" : r.friend().name().toLowerCase(Locale.ROOT)));
    return out;
  }

  @Override public Inventory getInventory() { return inventory; }

  private void render() {
    for (int i = 0; i < incoming.size(); i++) {
      ApiClient.GameFriend f = incoming.get(i);
      // The slot equals the index into incoming, which requestAt relies on.
      inventory.setItem(i, FriendRequestMenu.head(
          f.uuid(), f.name(), lang.get("fr_request_click"), pack, lang.get("pf_rclick_profile")));
    }
    for (int i = 0; i < PER_PAGE; i++) {
      // The loop stops at the first slot with no row, so the last page fills only as many slots as
      // remain.
      Row r = rowAt(LIST + i);
      if (r == null) break;
      ApiClient.GameFriend f = r.friend();
      String status = switch (r.where()) {
        case HERE -> lang.get(friends == null ? "fr_status_online" : friends.statusKey(f));
        case GAME -> lang.get("fr_status_elsewhere");
        case SITE -> lang.get("fr_status_site");
        case AWAY -> lang.get("fr_status_away");
      };
      // Obecnym na serwerze profil otwiera prawy klik (lewy zaprasza),
      // pozostałym zwykły klik otwiera profil.
      String hint = r.where() == Where.HERE ? lang.get("pf_rclick_profile") : lang.get("fr_click_profile");
      // Friends without a uuid get no click hint, matching click(), where opening a profile needs
      // a uuid.
      inventory.setItem(LIST + i, FriendRequestMenu.head(f.uuid(), f.name(), status, pack,
          f.uuid() == null ? null : hint));
    }
    // Dodaj znajomego.
    String add = lang.get("fr_add");
    String addHint = lang.get("fr_add_hint");
    inventory.setItem(ADD, pack ? ConsoleUi.key("plus", false, add, List.of(addHint))
        : ConsoleItems.basic(Material.LIME_DYE, add, List.of(addHint)));
    // Stronicowanie.
    if (page > 0) {
      String prev = lang.get("fr_prev", page, pages);
      inventory.setItem(PREV, pack ? ConsoleUi.key("prev", false, prev, List.of())
          : ConsoleItems.basic(Material.ARROW, prev, List.of()));
    }
    if (page < pages - 1) {
      String next = lang.get("fr_next", page + 2, pages);
      inventory.setItem(NEXT, pack ? ConsoleUi.key("next", false, next, List.of())
          : ConsoleItems.basic(Material.ARROW, next, List.of()));
    }
    inventory.setItem(CLOSE, pack ? ConsoleUi.blank(lang.get("tr_close"), List.of())
        : ConsoleItems.basic(Material.BARRIER, lang.get("tr_close"), List.of()));
  }

  int page() { return page; }
  int pages() { return pages; }

  ApiClient.GameFriend requestAt(int slot) {
    return slot >= 0 && slot < incoming.size() ? incoming.get(slot) : null;
  }

  Row rowAt(int slot) {
    if (slot < LIST || slot >= ADD) return null;
    // Example: page 1, slot 10 gives index 36 + 1 = 37.
    int i = page * PER_PAGE + (slot - LIST);
    return i < rows.size() ? rows.get(i) : null;
  }

  void click(InventoryClickEvent e, Player p) {
    // Cancelled first so nothing can be moved, even for clicks in the player's own inventory below
    // the menu.
    e.setCancelled(true);
    int raw = e.getRawSlot();
    // Raw slots from 54 up are the player's own inventory.
    if (raw < 0 || raw >= SIZE) return;
    ApiClient.GameFriend req = requestAt(raw);
    Row row = rowAt(raw);
    // A request and a row cannot both match, because their slot ranges (0-8 and 9-44) do not
    // overlap.
    ApiClient.GameFriend who = req != null ? req : (row == null ? null : row.friend());
    // Profil – na prawy klik albo od razu dla tych, których nie ma na tym serwerze.
    boolean profile = who != null && who.uuid() != null
        && (e.isRightClick() || (row != null && row.where() != Where.HERE));
    // The action is deferred to a scheduled main-thread task, outside the click event itself.
    Bukkit.getScheduler().runTask(friends.plugin(), () -> {
      // The player may have left before the task runs.
      if (!p.isOnline()) return;
      if (profile) {
        ProfileWindows.openFrom(friends.plugin(), p, who.uuid(), who.name());
        return;
      }
      if (raw == CLOSE) {
        p.closeInventory();
      } else if (raw == ADD) {
        friends.openAdd(p);
      } else if ((raw == PREV && page > 0) || (raw == NEXT && page < pages - 1)) {
        // Pages through the same data, and the new constructor clamps the page again.
        p.openInventory(new FriendsMenu(friends, p, data, pack, page + (raw == NEXT ? 1 : -1)).getInventory());
      } else if (req != null) {
        friends.openRequest(p, req.id(), req.name(), req.uuid());
      } else if (row != null && row.where() == Where.HERE) {
        // Only friends on this server reach this branch, because other rows were already sent to
        // their profile.
        friends.inviteToStation(p, row.friend());
      }
    });
  }
}
