/*
 * Builds a chest-style faction window that players open by command, but only while they are at the
 * station. For each player a Session caches the faction view and one ranking per scope. `load`
 * refreshes stale data off the server thread and then runs its continuation back on it, and `show`
 * builds a Holder for the current tab and opens it. Holder fills a 54-slot buffer and records a
 * click action under the key row*9+column. When the player has a resource pack, the player's own
 * storage is saved in `hidden` and replaced by the lower rows of the window. It is put back a tick
 * after the window closes, unless another Stashing window or a keepHidden condition still needs it
 * hidden. The event handlers cancel clicks, drags, drops, pickups and hand swaps while the
 * inventory is hidden. Voting and joining a faction run asynchronously behind the session's busy
 * flag.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Okno frakcji: zakładki MISSIONS / RANKING / FRONT oraz wybór i potwierdzenie frakcji (NONE / CONFIRM).
 * Z pakietem zasobów ekwipunek gracza jest chowany, a dolna część okna leży w jego ekwipunku.
 * Dane frakcji i rankingu są trzymane w sesji gracza i odświeżane po 30 s.
 */
public final class FactionWindows implements Listener, CommandExecutor {

    /** Czas świeżości danych sesji (ms). */
    static final long FRESH_MS = 30_000L;

    /**
     * Size of the top window: six rows of nine. Raw click slots from this value upward belong to
     * the player's own inventory, which `click` relies on when mapping slots.
     */
    static final int TOP = 54;

    /**
     * NONE is the faction-choice screen used while missions are locked. CONFIRM is the second step
     * of joining. `show` switches between MISSIONS and NONE according to the missions lock and
     * whether the player has a faction.
     */
    enum Tab { MISSIONS, RANKING, FRONT, NONE, CONFIRM }

    /** Sesja gracza: dane frakcji + ranking per selektor + wybrana zakładka/strefa/frakcja. */
    static final class Session {
        ApiClient.FactionView view;                    // null = dane jeszcze nie pobrane
        /**
         * Rankings are keyed by the scope string, so switching scopes and back reuses the earlier
         * result while it is still fresh.
         */
        final Map<String, ApiClient.Ranking> ranking = new HashMap<>();   // osobno per selektor
        long viewAt;                                   // świeżość danych
        /**
         * A scope with no entry here is already refetched through the containsKey check in `load`.
         * The 0L default only matters if a ranking was stored without a timestamp.
         */
        final Map<String, Long> rankingAt = new HashMap<>();   // świeżość rankingu per selektor
        String scope = "all";                          // all / faction / friends
        Tab tab = Tab.MISSIONS;
        /**
         * A negative value means no zone is chosen. `show` fills in `defaultZone` when the FRONT
         * tab opens with no selection.
         */
        int selected = -1;                             // wybrana strefa frontu
        String pick;                                   // dołączanie: wybrana frakcja
        /**
         * Set before a vote or join request and cleared on the server thread on both the success
         * and failure paths. While it is set, further vote and join clicks are ignored.
         */
        boolean busy;                                  // akcja sieciowa w toku (głos/dołączenie)
      }

      /**
       * The order here is the order of the scope buttons in the ranking tab, starting at column 4.
       */
      static final List<String> SCOPES = List.of("all", "faction", "friends");
      private final WdczPlugin plugin;
      private final TrainingMode training;
      /**
       * Keyed by player UUID, created lazily by `session`, and dropped on quit.
       */
      private final Map<UUID, Session> sessions = new HashMap<>();
      /** Odłożony ekwipunek graczy, którym okno go schowało. */
      private final Map<UUID, ItemStack[]> hidden = new HashMap<>();
      /**
       * Called with the player's UUID after a scope change, a successful vote or a successful
       * join. The default does nothing.
       */
      Consumer<UUID> onChange = id -> {};
      /**
       * May be null. In that case ranking heads get no click action and no profile hint in their
       * lore.
       */
      BiConsumer<Player, ApiClient.RankingRow> onHead;

      FactionWindows(WdczPlugin plugin, TrainingMode training) {
        this.plugin = plugin;
        this.training = training;
      }

      /** Sesja gracza · tworzona przy pierwszym dotknięciu. */
      Session session(UUID id) { return sessions.computeIfAbsent(id, k -> new Session()); }

      /**
       * Produces the 32-hex-digit form without hyphens that is sent to the API. `parse` converts
       * that form back.
       */
      static String uuid(UUID id) { return id.toString().replace("-", ""); }

      /** Język API: pl albo en wg locale klienta. */
      static String apiLang(Player p) { return Messages.polish(p.locale()) ? "pl" : "en"; }

      /** Czy gracz ma pakiet zasobów (wybór wariantu okna). */
      boolean pack(Player p) {
        // Returns false when the plugin or its resource-pack tracker is missing, so the window
        // falls back to the plain item variant.
        return plugin != null && plugin.resourcePacks() != null
            && plugin.resourcePacks().hasPack(p.getUniqueId());
      }

      // --- Wejście --------------------------------------------------------------

      @Override
      public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and other non-player senders only get a message, and the command is still
        // reported as handled.
        if (!(sender instanceof Player p)) {
          sender.sendMessage("Frakcja \u2013 tylko w grze, na stacji");
          return true;
        }
        // The window is available only where `training.here` accepts the player. Elsewhere the
        // player gets a refusal and nothing loads.
        if (!training.here(p.getUniqueId())) {
          WarpMarket.refuse(p, GameMessages.of(p).get("fc_station_only")); return true;
        }
        // The command name picks the starting tab. Any other command bound to this executor opens
        // MISSIONS.
        Tab tab = switch (command.getName()) {     // /ranking /front · reszta MISSIONS
          case "ranking" -> Tab.RANKING;
          case "front" -> Tab.FRONT;
          default -> Tab.MISSIONS;
        };
        open(p, tab);
        return true;
      }

      /** Otwarcie okna na zakładce · ładuje dane (i ranking, gdy ta zakładka go chce). */
      void open(Player p, Tab tab) {
        // The tab is set before loading so the `show` continuation draws the requested tab.
        Session s = session(p.getUniqueId());
        s.tab = tab;
        // A ranking is fetched only for the RANKING tab. Other tabs need just the faction view.
        load(p, tab == Tab.RANKING, false, () -> show(p));
      }

      /** Pobiera dane frakcji (i ranking per scope) ASYNC → kontynuacja na wątku serwera. */
      void load(Player p, boolean ranking, boolean force, Runnable then) {
        Session s = session(p.getUniqueId());
        long now = System.currentTimeMillis();
        // Data is refetched when forced, missing, or older than FRESH_MS. For example, with viewAt
        // 10 000 and now 41 000 the age is 31 000 > 30 000, so it is refetched. At an age of
        // exactly 30 000 it still counts as fresh.
        boolean needView = force || s.view == null || now - s.viewAt > FRESH_MS;
        // Freshness is checked only for the scope selected right now. Rankings cached for other
        // scopes are neither checked nor refreshed.
        boolean needRanking = ranking && (force || !s.ranking.containsKey(s.scope)
            || now - s.rankingAt.getOrDefault(s.scope, 0L) > FRESH_MS);
        // With nothing stale, the continuation runs immediately on the calling thread, with no
        // scheduler round trip.
        if (!needView && !needRanking) { then.run(); return; }
        String id = uuid(p.getUniqueId());
        String lang = apiLang(p);
        // The scope is captured now, so the result is stored under the scope that was requested
        // even if the player switches scope before the reply arrives.
        String scope = s.scope;
        // The API calls and head resolution run on an async task. Every change to the session
        // happens later, inside `runTask` on the server thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
          ApiClient.FactionResult res = null;
          ApiClient.Ranking rk = null;
          try {
            if (needView) res = plugin.service().faction(id, lang);
            if (needRanking) rk = plugin.service().ranking(id, scope);
            // Heads are resolved here, on the async thread, for every ranking row, so that
            // `rankingHead` can later build profiles on the server thread.
            if (rk != null)      // głowy graczy z rankingu rozwiązywane poza wątkiem serwera
              Heads.resolve(FactionDraw.rows(rk).stream()
                  .map(ApiClient.RankingRow::uuid).toList());
          } catch (ApiException | RuntimeException e) {
            // On any failure the error is logged at fine level and the player sees a generic API
            // error. The continuation is not run and the cached data stays as it was.
            plugin.getLogger().fine("Okno frakcji: " + e.getMessage());
            Bukkit.getScheduler().runTask(plugin,
                () -> WarpMarket.refuse(p, GameMessages.of(p).get("fc_err_api")));
            return;
          }
          // Effectively final copies so the server-thread lambda can capture the results.
          ApiClient.FactionResult r = res; ApiClient.Ranking k = rk;
          Bukkit.getScheduler().runTask(plugin, () -> {
            // If the player left meanwhile, the result is discarded.
            if (!p.isOnline()) return;
            // An error text from the API is shown to the player and nothing is stored, not even a
            // ranking fetched in the same task. The continuation is skipped.
            if (r != null && r.error() != null) { WarpMarket.refuse(p, r.error()); return; }
            // Timestamps are taken when the result is applied on the server thread, not when the
            // request was sent.
            if (r != null) { s.view = r.view(); s.viewAt = System.currentTimeMillis(); }
            if (k != null) { s.ranking.put(scope, k); s.rankingAt.put(scope, System.currentTimeMillis()); }
            then.run();
          });
        });
      }

      /** Ranking sesji dla bieżącego selektora. */
      ApiClient.Ranking ranking(UUID id) {
        // Unlike `session`, this does not create a session. It returns null for a player without
        // one.
        Session s = sessions.get(id);
        return s == null ? null : s.ranking.get(s.scope);
      }

      /** Bieżące dane frakcji sesji. */
      ApiClient.FactionView view(UUID id) {
        Session s = sessions.get(id);
        return s == null ? null : s.view;
      }

      /** Bieżący selektor rankingu sesji. */
      String scope(UUID id) {
        Session s = sessions.get(id);
        // With no session the scope reads as "all", matching a new Session's default.
        return s == null ? "all" : s.scope;
      }

      /** Zmiana selektora rankingu · "faction" bez frakcji wraca do "all". */
      void setScope(Player p, String scope, Runnable then) {
        Session s = session(p.getUniqueId());
        // "faction" needs loaded data with a faction. Otherwise the selector falls back to "all"
        // instead of requesting a ranking the player cannot have.
        if ("faction".equals(scope) && (s.view == null || s.view.faction() == null)) scope = "all";
        s.scope = scope;
        // Loads the ranking for the new scope, then notifies onChange before running the caller's
        // continuation.
        load(p, true, false, () -> { onChange.accept(p.getUniqueId()); then.run(); });
      }

      // --- Okno -----------------------------------------------------------------

      /** Buduje okno gracza i je otwiera. */
      void show(Player p) {
        // Does nothing if the player went offline or left the station while data was loading.
        if (!p.isOnline() || !training.here(p.getUniqueId())) return;
        Session s = session(p.getUniqueId());
        // A failed first load leaves view null, so no window opens.
        if (s.view == null) return;
        // Locked missions turn MISSIONS into the faction-choice screen. Once missions unlock and
        // the player has a faction, NONE turns back into MISSIONS. A player without a faction and
        // with unlocked missions stays on NONE.
        if (s.tab == Tab.MISSIONS && s.view.missions().locked()) s.tab = Tab.NONE;
        if (s.tab == Tab.NONE && !s.view.missions().locked() && s.view.faction() != null)
          s.tab = Tab.MISSIONS;
        // The ranking for the current scope is fetched first and `show` runs again afterward. If
        // the fetch fails, `load` does not run the continuation, so this cannot repeat endlessly.
        if (s.tab == Tab.RANKING && !s.ranking.containsKey(s.scope)) {
          load(p, true, false, () -> show(p)); return;   // najpierw dociągnij ranking
        }
        // `defaultZone` returns -1 when there is no front, in which case no zone stays selected.
        if (s.tab == Tab.FRONT && s.selected < 0) s.selected = defaultZone(s.view);
        Holder h = new Holder(p, s, pack(p));
        // z pakietem dolna część okna trafia do ekwipunku gracza
        if (h.pack) stash(p, h.lower);
        // The lower rows are placed in the player's inventory before the window opens. When an
        // earlier Holder is replaced, its close handler sees a Stashing window on top a tick later
        // and keeps the inventory hidden.
        p.openInventory(h.getInventory());
      }

      /** Odkłada ekwipunek (tylko raz, póki nie zwrócony) i wstawia na jego miejsce dolną część okna. */
      void stash(Player p, Map<Integer, ItemStack> lower) {
        // Only the first snapshot is kept. Redrawing for another tab must not save window items
        // over the player's real inventory. The array is cloned so later writes to the live
        // inventory cannot reach it.
        if (!hidden.containsKey(p.getUniqueId()))
          hidden.put(p.getUniqueId(), p.getInventory().getStorageContents().clone());
        // All 36 storage slots are cleared first, so items from a previous tab's layout do not
        // remain. Lower keys 0..8 are the hotbar and 9..35 are the main inventory.
        p.getInventory().setStorageContents(new ItemStack[36]);
        for (var e : lower.entrySet()) p.getInventory().setItem(e.getKey(), e.getValue());
      }

      /** Dodatkowe warunki, przy których ekwipunek zostaje schowany po zamknięciu okna. */
      private final List<Predicate<Player>> keepHidden = new ArrayList<>();
      /**
       * Other windows can register conditions here. `stashing` consults them when a window closes,
       * to decide whether the inventory stays hidden.
       */
      void keepHidden(Predicate<Player> test) { keepHidden.add(test); }
      /** Czy ekwipunek ma pozostać schowany: otwarte okno Stashing albo któryś z warunków. */
      boolean stashing(Player p) {
        // Evaluated one tick after a close, so the top inventory seen here is whatever window the
        // player has open by then.
        if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof Stashing) return true;
        for (Predicate<Player> test : keepHidden) if (test.test(p)) return true;
        return false;
      }

      /** Domyślna strefa: głos gracza / najwięcej głosów / pierwszy kandydat / 0. */
      static int defaultZone(ApiClient.FactionView v) {
        // Without a front there is no zone to pick, so -1 means no selection.
        if (v.front() == null) return -1;
        if (v.vote() != null) {
          // The player's own vote wins. Next comes the zone with the highest tally: for example, a
          // tally of {3:2, 7:5} gives 7. Then the first candidate. A vote with no tally and no
          // candidates, or no vote at all, falls through to zone 0.
          if (v.vote().mine() != null) return v.vote().mine();
          Optional<Map.Entry<Integer, Integer>> best =
              v.vote().tally().entrySet().stream().max(Map.Entry.comparingByValue());
          if (best.isPresent()) return best.get().getKey();
          if (!v.vote().candidates().isEmpty()) return v.vote().candidates().get(0);
        }
        return 0;
      }

      /** Zwraca odłożony ekwipunek. */
      void restore(Player p) {
        // Removing the entry makes `hiding` false again. A second call, or a call for a player
        // with nothing hidden, changes nothing.
        ItemStack[] items = hidden.remove(p.getUniqueId());
        if (items != null) p.getInventory().setStorageContents(items);
      }

    /** Zwraca ekwipunek wszystkim graczom online, którym go schowano. */
    public void restoreAll() {
      // The keys are copied because `restore` removes entries during the loop. Entries for offline
      // players are left in place.
      for (UUID id : new ArrayList<>(hidden.keySet())) {
        Player p = Bukkit.getPlayer(id);
        if (p != null) restore(p);
      }
    }

    boolean hiding(UUID id) { return hidden.containsKey(id); }

    /** Holder okna, przy którym ekwipunek gracza pozostaje schowany. */
    interface Stashing extends InventoryHolder {}

    /** Okno gracza: bufor budowy, okno docelowe, dolna część (pakiet) i akcje kliknięć. */
      final class Holder implements Stashing {
        /**
         * `m` and `polish` are taken from the player's locale once, when the window is built.
         */
        final Player player; final Session s; final boolean pack; final GameMessages m; final boolean polish;
        /**
         * The buffer is filled while the FactionText is still being drawn. The real window is
         * created only at the end, because with a pack its title is the finished drawing.
         */
        final Inventory inventory;            // bufor budowy zawartości
        private final Inventory window;       // otwierane okno (z tytułem)
        final Map<Integer, ItemStack> lower = new HashMap<>();                 // dolna część (pakiet)
        /**
         * Keys are row*9+column across rows 0..9: 0..53 for the window, 54..80 for the main
         * inventory, and 81..89 for the hotbar.
         */
        final Map<Integer, Runnable> actions = new HashMap<>();

        Holder(Player player, Session s, boolean pack) {
          this.player = player; this.s = s; this.pack = pack;
          this.m = GameMessages.of(player); this.polish = Messages.polish(player.locale());
          FactionText t = FactionText.window();
          // With a pack, the title is left null here and replaced later by `t.build()`.
          net.kyori.adventure.text.Component title = pack ? null
              : net.kyori.adventure.text.Component.text(m.get(switch (s.tab) {
                  case MISSIONS -> "fc_title_missions";
                  case RANKING -> "fc_title_ranking";
                  case FRONT -> "fc_title_front";
                  default -> "fc_title_faction";
                }));
          inventory = Bukkit.createInventory(this, TOP,
              net.kyori.adventure.text.Component.empty());
          // `confirm` can fall back to the NONE screen and reset s.tab. The check after this
          // switch therefore sees the updated tab.
          switch (s.tab) {
            case MISSIONS -> missions(t);
            case RANKING -> ranking(t);
            case FRONT -> front(t);
            case NONE -> none(t);
            case CONFIRM -> confirm(t);
          }
          // This is tested after building, so a CONFIRM that fell back to NONE still gets the tabs
          // and the close button.
          if (s.tab != Tab.CONFIRM) {   // potwierdzenie bez zakładek i przycisku zamknięcia
            tabs(t);
            // The close button sits in column 8 of the action row: the hotbar with a pack, or
            // window row 5 without one.
            put(hot(), 8,
                pack ? ConsoleUi.blank(m.get("fc_close"), List.of())
                        : plain(Material.BARRIER, m.get("fc_close"), List.of()),
                player::closeInventory);
          }
          // The logo is drawn last, just before `t.build()` turns the drawing into the title.
          if (pack) t.logo();
          // The buffer's contents are copied into this second inventory, which is the one
          // `getInventory` returns and `show` opens.
          window = Bukkit.createInventory(this, TOP, pack ? t.build() : title);
          window.setContents(inventory.getContents());
        }

        @Override public Inventory getInventory() { return window; }

        /** Wiersz przycisków: 9 (hotbar gracza, pakiet) albo 5 (ostatni wiersz okna). */
        int hot() { return pack ? 9 : 5; }

        /** Wstawia przedmiot i akcję: wiersze 0..5 do okna, 6..9 do ekwipunku gracza
         *  (tylko z pakietem; wiersz 9 = hotbar). */
        void put(int row, int col, ItemStack item, Runnable action) {
          // For example, row 9, column 4 gives key 85. This is the same value that `click` derives
          // from the hotbar's raw slot.
          int key = row * 9 + col;
          // Rows 0..5 go to the window. With a pack, row 9 maps to hotbar slot `col`, and rows
          // 6..8 map to 9+(row-6)*9+col; for example, row 7, column 2 becomes slot 20. Without a
          // pack, these rows are dropped together with their action.
          if (row < 6) inventory.setItem(key, item);
          else if (pack) lower.put(row == 9 ? col : 9 + (row - 6) * 9 + col, item);
          else return;   // bez pakietu poza oknem nie ma gdzie wstawić
          // A null action makes the item display-only. Clicks on it are still cancelled, but
          // nothing runs.
          if (action != null) actions.put(key, action);
        }

        /** Klik → akcja pod kluczem wiersz*9+kolumna. */
        void click(InventoryClickEvent e) {
          int raw = e.getRawSlot();
          // Negative raw slots, such as clicks outside the window, have no action.
          if (raw < 0) return;   // poza oknem
          int key;
          // With a pack, every branch yields the raw slot itself. Raw 54..80 is the main storage
          // (slots 9..35, rows 6..8), and raw 81..89 is the hotbar (row 9). For example, hotbar
          // slot 3 is raw 84, and `put(9, 3)` stored key 84.
          if (raw < TOP) key = raw;                                 // okno: wiersze 0..5
          else if (!pack) return;                                   // bez pakietu dolny ekwipunek bez akcji
          else if (raw < TOP + 27) key = TOP + (raw - TOP);        // główny ekwipunek: wiersze 6..8
          else key = 9 * 9 + (raw - TOP - 27);                      // hotbar: wiersz 9
          // Only keys with a registered action react. The click sound is played just for them.
          Runnable a = actions.get(key);
          if (a == null) return;
          player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
          a.run();
        }

        /** Przycisk wiersza akcji: z pakietem glif + pusty przedmiot z opisem,
         *  bez pakietu zwykły przedmiot. */
        void hotKey(FactionText t, int col, String icon, boolean on, String name,
                    List<String> lore, ItemStack plain, Runnable action) {
          // With a pack, the visible button is a glyph drawn into the title text at the column's
          // screen x position. The item underneath only supplies the tooltip and the click target.
          if (pack) {
            t.key(FactionDraw.sx(col), icon, on);
            put(hot(), col, ConsoleUi.blank(name, lore), action);
          } else put(hot(), col, plain, action);
        }

        /** Zakładki misji, rankingu i frontu (NONE liczy się jako misje). */
        void tabs(FactionText t) {
          // The choice screen lights up the missions tab, because it stands in for missions.
          Tab active = s.tab == Tab.NONE ? Tab.MISSIONS : s.tab;
          // Each entry holds a glyph, a message key and a Tab constant name. The entry's index is
          // also the column and selects the plain item's material.
          String[][] defs = {{"scroll", "fc_tab_missions", "MISSIONS"},
              {"trophy", "fc_tab_ranking", "RANKING"},
              {"hexmap", "fc_tab_front", "FRONT"}};
          for (int i = 0; i < defs.length; i++) {
            Tab tab = Tab.valueOf(defs[i][2]);
            String name = m.get(defs[i][1]);
            // Each tab's description uses the message key with "_d" appended.
            List<String> lore = List.of(m.get(defs[i][1] + "_d"));
            // Clicking a tab sets it, loads data (including the ranking only for RANKING), and
            // redraws through `show`.
            hotKey(t, i, defs[i][0], active == tab, name, lore,
                plain(i == 0 ? Material.WRITABLE_BOOK
                    : i == 1 ? Material.GOLDEN_HELMET : Material.FILLED_MAP, name, lore),
                () -> { s.tab = tab; load(player, tab == Tab.RANKING, false, () -> show(player)); });
          }
        }

        // --- MISSIONS ----------------------------------------------------------------

        void missions(FactionText t) {
          ApiClient.FactionView v = s.view;
          // With a pack, FactionDraw paints the missions screen into the title. The items below
          // only carry tooltips.
          if (pack) FactionDraw.missions(t, v, m, polish);
          var list = v.missions().list();
          // misje (do 4): pakiet wiersze 0..3, bez pakietu wiersz 0
          for (int r = 0; r < Math.min(4, list.size()); r++) {
            var x = list.get(r);
            List<String> lore = List.of(
                x.done() ? m.get("fc_mission_done", 15)
                    : m.get("fc_mission_progress", x.progress(), x.target(), 15),
                m.get("fc_mission_hint"));
            if (pack) put(r, 0, ConsoleUi.key(x.icon(), x.done(), x.full(), lore), null);
            else put(0, r, plain(x.done() ? Material.LIME_DYE : Material.PAPER,
                x.full() + "  " + x.progress() + "/" + x.target(), lore), null);
          }
          // komplet misji: wiersz 4 (pakiet) / wiersz 0 kolumna 5
          boolean all = !list.isEmpty() && v.missions().done() >= list.size();
          // "all" is true only when the list is non-empty and the done count reaches its size, so
          // 3 of 3 lights the check. An empty list never does.
          put(pack ? 4 : 0, pack ? 0 : 5,
              pack ? ConsoleUi.key("check", all, m.get("fc_set"),
                      List.of(m.get("fc_set_d", 40)))
                  : plain(Material.EMERALD, m.get("fc_set") + "  "
                          + v.missions().done() + "/" + list.size(),
                      List.of(m.get("fc_set_d", 40))), null);
          // seria tygodni: wiersz 5 (pakiet) / wiersz 0 kolumna 6
          put(pack ? 5 : 0, pack ? 0 : 6,
              pack ? ConsoleUi.key("crate", false, m.get("fc_streak"),
                      List.of(m.get("fc_streak_d", v.missions().streakWeeks())))
                  : plain(Material.CHEST, m.get("fc_streak") + "  " + v.missions().streak(),
                      List.of(m.get("fc_streak_d", v.missions().streakWeeks()))), null);
          // zlecenia (atak/obrona/inne, do 3): wiersze 6..8 (pakiet) / wiersz 2
          String[] icons = {"msword", "shield", "crate"};
          // At most three orders are shown. With a pack they fill rows 6..8 of the player's
          // inventory, and without one row 2, columns 0..2.
          for (int i = 0; i < Math.min(3, v.orders().size()); i++) {
            ApiClient.FactionOrder o = v.orders().get(i);
            // Kinds other than "attack" and "defend" fall back to index 2 (crate or barrel).
            int idx = "attack".equals(o.kind()) ? 0 : "defend".equals(o.kind()) ? 1 : 2;
            List<String> lore = new ArrayList<>();
            lore.add(o.done() ? m.get("fc_order_done")
                : m.get("fc_order_progress", o.progress(), o.target(), o.mine(), o.cap()));
            lore.add(m.get("fc_order_mine"));
            // The name key is built from the kind, for example "fc_order_attack_d".
            String name = m.get("fc_order_" + o.kind() + "_d");
            put(pack ? 6 + i : 2, pack ? 0 : i,
                pack ? ConsoleUi.key(icons[idx], o.done(), name, lore)
                    : plain(idx == 0 ? Material.IRON_SWORD
                        : idx == 1 ? Material.SHIELD : Material.BARREL, name, lore), null);
          }
        }

        // --- RANKING -----------------------------------------------------------------

        void ranking(FactionText t) {
          ApiClient.FactionView v = s.view;
          // This is the ranking for the scope currently selected. Outside the RANKING tab it may
          // not be loaded and can be null.
          ApiClient.Ranking r = s.ranking.get(s.scope);
          // The season name is null when the view has no season.
          String season = v.season() == null ? null : v.season().name();
          if (pack) FactionDraw.ranking(t, r, v.faction(), season, m, polish, false);
          // głowy graczy: pakiet kolumna 0 kolejnych wierszy / bez pakietu siatka 9 w wierszu
          if (r != null) {
            var rows = FactionDraw.rows(r);
            for (int i = 0; i < rows.size(); i++) {
              var row = rows.get(i);
              // A head has no action when there is no onHead handler or the row has no UUID.
              Runnable open = onHead == null || row.uuid() == null ? null
                  : () -> onHead.accept(player, row);        // klik → profil gracza
              // With a pack, rows stack down column 0. Without one they fill the window in a grid
              // of nine: for example, row index 10 goes to row 1, column 1.
              if (pack) put(i, 0, head(row, m), open);
              else put(i / 9, i % 9, head(row, m), open);
            }
          }
          // selektor zakresu w wierszu przycisków od kolumny 4 · "faction" tylko z frakcją
          int col = 4;
          // Scope buttons start at column 4. "faction" is skipped without a faction, so "friends"
          // then moves up to column 5.
          for (String scope : SCOPES) {
            if ("faction".equals(scope) && v.faction() == null) continue;
            // The faction button uses the emblem icon named "em_" plus the faction key.
            String icon = switch (scope) { case "faction" -> "em_" + v.faction();
              case "friends" -> "friend"; default -> "globe"; };
            String name = switch (scope) {
              case "faction" -> m.get("fc_filter_faction", FactionDraw.factionName(v.faction()));
              case "friends" -> m.get("fc_filter_friends");
              default -> m.get("fc_filter_all"); };
            // The button for the active scope is highlighted. A click changes the scope, loads its
            // ranking and redraws.
            hotKey(t, col++, icon, scope.equals(s.scope), name, List.of(),
                plain(Material.COMPASS, name, List.of()),
                () -> setScope(player, scope, () -> show(player)));
          }
        }

        // --- FRONT -------------------------------------------------------------------

        void front(FactionText t) {
          ApiClient.FactionView v = s.view;
          if (pack) FactionDraw.front(t, v, s.selected, m, polish);
          ApiClient.FactionFront f = v.front();
          // With no front, nothing beyond the pack drawing is placed.
          if (f == null) return;
          // pakiet: strefy mapy pod swoimi slotami · klik wybiera strefę
          for (int i = 0; i < f.slots().length && pack; i++) {
            int zone = f.slots()[i];
            if (zone < 0) continue;
            ApiClient.FrontZone z = FactionDraw.zone(f, zone);
            if (z == null) continue;
            // Selecting a zone only updates the session and redraws. No request is sent until the
            // vote button is used.
            int id = zone;
            put(i / 9, i % 9, ConsoleUi.blank(tipName(z), zoneTip(v, z)),
                () -> { s.selected = id; show(player); });
          }
          // bez pakietu: lista kandydatów głosowania · klik oddaje albo cofa głos
          if (!pack) {
            // Without an active vote there are no candidates, so the plain window shows no zones.
            List<Integer> cand = v.vote() == null ? List.of() : v.vote().candidates();
            // At most 45 candidates (five rows of nine), which leaves row 5 for the action
            // buttons.
            for (int i = 0; i < Math.min(45, cand.size()); i++) {
              ApiClient.FrontZone z = FactionDraw.zone(f, cand.get(i));
              if (z == null) continue;
              int id = z.id();
              // mine() is unboxed for the comparison because id is an int. Its null check comes
              // first.
              boolean mine = v.vote() != null && v.vote().mine() != null && v.vote().mine() == id;
              // A click on the zone the player voted for withdraws the vote (null). Any other
              // candidate casts a vote for that zone.
              put(i / 9, i % 9,
                  plain(mine ? Material.LIME_BANNER : Material.WHITE_BANNER,
                      tipName(z), zoneTip(v, z)),
                  () -> vote(mine ? null : id));
            }
            // Without a pack there is no hotbar vote button, so the method ends here.
            return;
          }
          // pakiet: przycisk głosowania w hotbarze (kolumny 3..6)
          FactionDraw.Button b = FactionDraw.frontButton(v, s.selected);
          // The button's glyph is drawn into the title starting at column 3's screen position. Its
          // appearance depends on the state chosen by `frontButton`.
          t.glyph(ConsoleUi.GUI, b.glyph(polish), FactionDraw.sx(3), 73, NamedTextColor.WHITE);
          // z is null when no zone is selected or the selected zone is not on the front.
          ApiClient.FrontZone z = s.selected >= 0 ? FactionDraw.zone(f, s.selected) : null;
          Runnable act = null;
          String name; List<String> lore;
          // VOTE captures the selection at build time. UNDO withdraws the vote. Every other state
          // has no action, and its name explains why: no faction, no voting season, or voting
          // otherwise off.
          switch (b) {
            case VOTE -> {
              name = m.get("fc_vote_btn", z == null ? "" : tipName(z));
              lore = List.of(m.get("fc_vote_btn_d"));
              int id = s.selected; act = () -> vote(id); }
            case UNDO -> { name = m.get("fc_undo_btn"); lore = List.of(m.get("fc_undo_btn_d"));
              act = () -> vote(null); }
            default -> { name = v.faction() == null ? m.get("fc_vote_off_join")
                : v.vote() == null ? m.get("fc_vote_off_season") : m.get("fc_vote_off");
              lore = List.of(); }
          }
          // The same item and action fill hotbar columns 3..6, so the whole width of the wide
          // glyph is clickable.
          for (int c = 3; c <= 6; c++) put(9, c, ConsoleUi.blank(name, lore), act);
        }

        /** Nazwa strefy: jądro, stacja frakcji albo nazwa z API. */
        String tipName(ApiClient.FrontZone z) {
          // "core" and "base" zones get names from message keys. A base is named after its home
          // faction. Any other kind uses the API's name.
          if ("core".equals(z.kind())) return m.get("fc_tip_core");
          if ("base".equals(z.kind())) return m.get("fc_tip_station", cap(z.home()));
          return z.name();
        }

        /** Opis strefy: bonus jądra, kontrola, własna strefa, głosy, cele ataku/obrony. */
        List<String> zoneTip(ApiClient.FactionView v, ApiClient.FrontZone z) {
          List<String> out = new ArrayList<>();
          // Zones without an owner are described as neutral.
          String owner = z.owner() == null ? m.get("fc_tip_neutral") : cap(z.owner());
          if ("core".equals(z.kind())) out.add(m.get("fc_tip_core_bonus"));
          // Bases get no control line. All other kinds show the owner and the control value.
          if (!"base".equals(z.kind()))
            out.add(m.get("fc_tip_control", owner, z.control()));
          if (v.faction() != null && v.faction().equals(z.owner()))
            out.add(m.get("fc_tip_own"));
          // The vote count and the vote-or-click hint appear only for zones that are voting
          // candidates. Zones missing from the tally show 0.
          if (v.vote() != null && v.vote().candidates().contains(z.id())) {
            out.add(m.get("fc_tip_votes", v.vote().tally().getOrDefault(z.id(), 0)));
            out.add(v.vote().mine() != null && v.vote().mine() == z.id()
                ? m.get("fc_tip_voted") : m.get("fc_tip_click"));
          }
          if (v.front() != null && v.front().attack().contains(z.id()))
            out.add(m.get("fc_tip_attack"));
          if (v.front() != null && v.front().defend().contains(z.id()))
            out.add(m.get("fc_tip_defend"));
          return out;
        }

        /** Oddaje głos na strefę albo go cofa (null) · ASYNC, potem przerysowanie okna. */
        void vote(Integer zone) {
          // A click while a request is in flight is ignored, so double clicks cannot send two
          // votes.
          if (s.busy) return;
          s.busy = true;
          String id = uuid(player.getUniqueId());
          String lang = apiLang(player);
          // Kept so the zone name in the confirmation comes from the view the player voted on,
          // after s.view has been replaced.
          ApiClient.FactionView before = s.view;       // widok sprzed głosu (nazwa strefy)
          Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.FactionResult res;
            try {
              res = plugin.service().factionVote(id, lang, zone);
            } catch (ApiException | RuntimeException e) {
              // On an exception the busy flag is cleared on the server thread, a generic error is
              // shown, and the view stays unchanged.
              Bukkit.getScheduler().runTask(plugin, () -> {
                s.busy = false; WarpMarket.refuse(player, m.get("fc_err_api")); });
              return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
              // Cleared before the online check, so the session is never left blocked.
              s.busy = false;
              if (!player.isOnline()) return;
              // An API error is shown, and the previous view is kept.
              if (res.error() != null) { WarpMarket.refuse(player, res.error()); return; }
              s.view = res.view(); s.viewAt = System.currentTimeMillis();
              // There is no zone name when the vote is withdrawn or the earlier view had no front.
              ApiClient.FrontZone z = zone == null || before.front() == null ? null
                  : FactionDraw.zone(before.front(), zone);
              WarpMarket.done(player, zone == null ? m.get("fc_unvoted")
                  : m.get("fc_voted", z == null ? "" : tipName(z)));
              onChange.accept(player.getUniqueId());
              // The window is redrawn only if a faction window is still on top, so the result
              // never reopens a window the player has closed.
              if (player.getOpenInventory().getTopInventory().getHolder(false) instanceof Holder)
                show(player);   // przerysuj, jeśli okno frakcji nadal otwarte
            });
          });
        }

        // --- NONE + dołączanie (dwa kroki) -------------------------------------------

        void none(FactionText t) {
          ApiClient.FactionView v = s.view;
          if (pack) FactionDraw.none(t, v, s.pick, m, polish);
          // The three factions follow the order of FactionDraw.FACTIONS, one per row from 0 to 2,
          // in column 0.
          for (int r = 0; r < 3; r++) {   // frakcje: wiersze 0..2
            String key = FactionDraw.FACTIONS.get(r);
            ApiClient.FactionInfo fi = v.factions().stream()
                .filter(x -> x.key().equals(key)).findFirst().orElse(null);
            // A faction missing from the view's list counts as open.
            boolean open = fi == null || fi.open();     // brak danych = traktuj jako otwartą
            String name = cap(key);
            List<String> lore = open ? List.of(m.get("fc_pick_tip"))
                : List.of(m.get("fc_closed_tip_d"));
            ItemStack it = pack
                ? ConsoleUi.key("em_" + key, key.equals(s.pick),
                    open ? name : m.get("fc_closed_tip", name), lore)
                : plain(r == 0 ? Material.LIGHT_BLUE_WOOL
                    : r == 1 ? Material.PURPLE_WOOL : Material.YELLOW_WOOL,
                    open ? name : m.get("fc_closed_tip", name), lore);
            // An open faction records the pick and redraws. A closed one only shows a refusal.
            put(r, 0, it, open ? () -> { s.pick = key; show(player); }
                : () -> WarpMarket.refuse(player, m.get("fc_closed_tip", name)));
          }
          if (pack) {           // opis kolejnych kroków + przycisk dołączenia w hotbarze
            put(4, 0, ConsoleUi.key("scroll", false,
                m.get("fc_after_missions"), List.of()), null);
            put(5, 0, ConsoleUi.key("target", false,
                m.get("fc_after_vote"), List.of()), null);
            // The join button is active only after a faction has been picked.
            boolean ready = s.pick != null;
            t.glyph(ConsoleUi.GUI,
                (ready ? FactionDraw.Button.JOIN : FactionDraw.Button.JOIN_OFF).glyph(polish),
                FactionDraw.sx(3), 73, NamedTextColor.WHITE);
            // Join is spread over hotbar columns 3..6 under its glyph. Without a pick the slots
            // get no action.
            for (int c = 3; c <= 6; c++)
              put(9, c, ConsoleUi.blank(
                  ready ? m.get("fc_join_btn", cap(s.pick)) : m.get("fc_join_off"),
                  ready ? List.of(m.get("fc_join_btn_d")) : List.of()),
                  ready ? () -> { s.tab = Tab.CONFIRM; show(player); } : null);
          } else if (s.pick != null) {
            // Without a pack, the join button appears in row 5, column 4 only once a faction is
            // picked.
            put(hot(), 4, plain(Material.LIME_CONCRETE,
                    m.get("fc_join_btn", cap(s.pick)), List.of(m.get("fc_join_btn_d"))),
                () -> { s.tab = Tab.CONFIRM; show(player); });
          }
        }

        void confirm(FactionText t) {
          // With no pick, this falls back to the choice screen and resets the tab. Because this
          // runs inside the Holder constructor, the tabs are then drawn as for NONE.
          if (s.pick == null) { s.tab = Tab.NONE; none(t); return; }
          if (pack) FactionDraw.confirm(t, s.pick, m, polish);
          // The picked faction is shown in row 1, column 4.
          put(1, 4, pack
              ? ConsoleUi.key("em_" + s.pick, true, cap(s.pick), List.of())
              : plain(Material.NETHER_STAR, cap(s.pick), List.of(m.get("fc_ok_d"))), null);
          Runnable ok = this::join;
          // Cancelling returns to the choice screen and keeps the pick.
          Runnable back = () -> { s.tab = Tab.NONE; show(player); };
          // With a pack the hotbar is split: columns 0..4 confirm and 5..8 cancel.
          if (pack) {   // hotbar: kolumny 0..4 potwierdzenie, 5..8 anulowanie
            for (int c = 0; c <= 4; c++)
              put(9, c, ConsoleUi.blank(m.get("fc_ok", cap(s.pick)),
                  List.of(m.get("fc_ok_d"))), ok);
            for (int c = 5; c <= 8; c++)
              put(9, c, ConsoleUi.blank(m.get("fc_cancel"), List.of()), back);
          } else {
            // Without a pack, confirm and cancel sit in row 5 at columns 2 and 6.
            put(5, 2, plain(Material.LIME_CONCRETE,
                m.get("fc_ok", cap(s.pick)), List.of(m.get("fc_ok_d"))), ok);
            put(5, 6, plain(Material.RED_CONCRETE, m.get("fc_cancel"), List.of()), back);
          }
        }

        /** Dołączenie do wybranej frakcji · ASYNC, po sukcesie nowe dane i zakładka misji. */
        void join() {
          // Joining needs a pick and no request already in flight.
          if (s.busy || s.pick == null) return;
          s.busy = true;
          // The picked faction is captured, so the request and the success message use it even if
          // s.pick changes meanwhile.
          String faction = s.pick;
          String id = uuid(player.getUniqueId());
          String lang = apiLang(player);
          Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.FactionResult res;
            try {
              res = plugin.service().factionJoin(id, lang, faction);
            } catch (ApiException | RuntimeException e) {
              Bukkit.getScheduler().runTask(plugin, () -> {
                s.busy = false; WarpMarket.refuse(player, m.get("fc_err_api")); });
              return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
              s.busy = false;
              if (!player.isOnline()) return;
              // An API error returns the player to the choice screen, keeps the pick, and redraws.
              if (res.error() != null) {
                s.tab = Tab.NONE; WarpMarket.refuse(player, res.error()); show(player); return;
              }
              s.view = res.view(); s.viewAt = System.currentTimeMillis();
              // After a successful join the pick is cleared, MISSIONS becomes the tab, and every
              // cached ranking is dropped, so rankings are refetched with the new membership.
              s.pick = null; s.tab = Tab.MISSIONS; s.ranking.clear();
              WarpMarket.done(player, m.get("fc_joined", cap(faction)));
              onChange.accept(player.getUniqueId());
              // `show` may still change MISSIONS to NONE if the new view reports locked missions.
              show(player);
            });
          });
        }

        // --- Wspólne ikony -----------------------------------------------------------

        /** Głowa gracza w rankingu z opisem miejsca, rangi, LY i frakcji. */
        ItemStack head(ApiClient.RankingRow row, GameMessages m) {
          ItemStack it = rankingHead(row);
          SkullMeta meta = (SkullMeta) it.getItemMeta();
          List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
          // The first line reads place, rank and LY, coloured by the rank's tier. A null rank
          // leaves the rank text empty.
          lore.add(ConsoleItems.line(row.place() + ". \u00b7 " + m.get("fc_rank_tip",
              row.rank() == null ? "" : cap(row.rank()), row.ly()),
              FactionDraw.tierColor(row.rank())));
          if (row.faction() != null)
            lore.add(ConsoleItems.line(m.get("fc_rank_faction", cap(row.faction())),
                FactionDraw.factionColor(row.faction())));
          // The profile hint uses the same condition that gives the head a click action in
          // `ranking`.
          if (onHead != null && row.uuid() != null)    // klik → profil gracza
            lore.add(ConsoleItems.line(m.get("pf_click_profile"), ConsoleUi.MUTED));
          // The player's own row gets the "me" suffix and cyan; every other row uses the ink
          // colour.
          return ConsoleItems.dress(it, meta, ConsoleItems.line(
              row.name() + (row.me() ? m.get("fc_rank_me") : ""),
              row.me() ? ConsoleUi.CYAN : ConsoleUi.INK), lore, null, pack, null);
        }
      }

    /** Głowa gracza z profilem z Heads (bez profilu przy błędnym UUID). */
      static ItemStack rankingHead(ApiClient.RankingRow row) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) it.getItemMeta();
        // A missing or malformed UUID yields a head with no profile.
        java.util.UUID id = parse(row.uuid());
        if (id != null)
          try { meta.setPlayerProfile(Heads.profile(id, row.name())); }
          catch (IllegalArgumentException ignored) { }
        it.setItemMeta(meta);
        return it; }

      /** UUID z 32 znaków hex bez myślników · null, gdy niepoprawny. */
      static java.util.UUID parse(String hex) {
        // Only exactly 32 characters are accepted. Hyphens are inserted in 8-4-4-4-12 groups: for
        // example, "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef". Non-hex text makes fromString throw, which leads
        // to null.
        if (hex == null || hex.length() != 32) return null;
        try {
          return java.util.UUID.fromString(hex.substring(0, 8) + "-" + hex.substring(8, 12)
              + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20));
        } catch (IllegalArgumentException e) { return null; } }

    static String cap(String s) {
      // Null or empty input gives an empty string.
      if (s == null || s.isEmpty()) return "";
      StringBuilder b = new StringBuilder();
      // Words are split on single spaces, and each is capitalised with its rest lowercased; for
      // example, "north sector" becomes "North Sector".
      for (String part : s.split(" ")) {
        if (!b.isEmpty()) b.append(' ');
        // Words made only of the uppercase letters I, V and X are kept as they are: "SECTOR IV"
        // becomes "Sector IV". A lowercase "iv" does not match and becomes "Iv".
        boolean roman = part.matches("[IVX]+");   // liczby rzymskie zostają bez zmian
        b.append(roman ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1)
            .toLowerCase(Locale.ROOT));
      }
      return b.toString(); }

      /**
       * The item for the variant without a pack: a real material with a name in ink and every lore
       * line in the muted colour.
       */
      static ItemStack plain(Material material, String name, List<String> lore) {
        ItemStack it = new ItemStack(material);
        return ConsoleItems.dress(it, it.getItemMeta(), ConsoleItems.line(name, ConsoleUi.INK),
            ConsoleItems.loreAll(lore, ConsoleUi.MUTED), null, false, null);
      }

    // --- Kliki i sprzątanie ---------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
      // Only player clicks are handled.
      if (!(e.getWhoClicked() instanceof Player p)) return;
      // Every click while a faction window is on top is cancelled, top or bottom, so no item
      // moves. The click is then routed to the window's actions.
      if (e.getView().getTopInventory().getHolder(false) instanceof Holder h) {
        e.setCancelled(true);
        h.click(e);
      } else if (hiding(p.getUniqueId())) {
        e.setCancelled(true);   // schowany ekwipunek: bez zmian
      }
    }

      /**
       * Drags are blocked under the same two conditions as clicks.
       */
      @EventHandler(ignoreCancelled = true)
      public void onDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder(false) instanceof Holder
            || hiding(e.getWhoClicked().getUniqueId())) e.setCancelled(true);
      }

    // Po zamknięciu (tik później) zwrot ekwipunku, chyba że nadal ma zostać schowany
    // (otwarte kolejne okno Stashing albo spełniony warunek keepHidden).
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
      // Closes matter only for players whose inventory is hidden.
      if (!(e.getPlayer() instanceof Player p) || !hiding(p.getUniqueId())) return;
      // Waiting a tick lets any window opened right after this one take effect first. The
      // inventory is restored only if that window is not Stashing and no keepHidden condition
      // holds.
      Bukkit.getScheduler().runTask(plugin, () -> { if (p.isOnline() && !stashing(p)) restore(p); });
    }

    // --- Blokady przy schowanym ekwipunku -------------------------------------

    @EventHandler(ignoreCancelled = true)
        public void onDrop(PlayerDropItemEvent e) { if (hiding(e.getPlayer().getUniqueId())) e.setCancelled(true); }

    /**
     * Pickups are blocked while hidden, because `restore` overwrites all storage slots and would
     * erase a picked-up item. Drops are blocked just above so window items cannot leave the
     * inventory.
     */
    @EventHandler(ignoreCancelled = true)
        public void onPickup(EntityPickupItemEvent e) { if (hiding(e.getEntity().getUniqueId())) e.setCancelled(true); }

    /**
     * A hand swap would move a window item into the off hand, which is not part of the storage
     * contents that get restored.
     */
    @EventHandler(ignoreCancelled = true)
        public void onSwap(PlayerSwapHandItemsEvent e) { if (hiding(e.getPlayer().getUniqueId())) e.setCancelled(true); }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
      // The player's own items are put back as they leave, so they don't leave holding window
      // items.
      restore(e.getPlayer());
      // The cached data is dropped, so the next visit starts with a fresh Session and fetches data
      // again.
      sessions.remove(e.getPlayer().getUniqueId());
    }

    // --- Tekst ----------------------------------------------------------------

    static TextColor color(String faction) { return FactionDraw.factionColor(faction); }

    /**
     * Null colours fall back to white. Italic is turned off because item names and lore are italic
     * by default.
     */
    static Component name(String text, TextColor color) {
      return Component.text(text, color == null ? NamedTextColor.WHITE : color)
          .decoration(TextDecoration.ITALIC, false);
    }
  }
