/*
 * Shows a player's game profile in an inventory window to players at the training station. The
 * window opens from a command, a sneak-right-click on another player, a nick-search anvil, head
 * clicks in faction windows, and chat name clicks. Each entry calls open, which fetches the
 * profile off the main thread and then renders it on the main thread. A per-player Session keeps
 * the loaded profile, the current tab, a busy flag and the friend-request state until the player
 * quits. Every render builds a new Holder that draws the current tab and maps slot keys to
 * Runnables. onClick routes clicks to that Holder, and its buttons change Session.tab and call
 * show again.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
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
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.view.AnvilView;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.Messages;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Profil gracza: okno z zakładkami Profil / Skiny / Wyzwanie / Zgłoszenie.
 * Otwierane przez /profil, shift+PPM na graczu, wyszukiwarkę nicków
 * i kliknięcia w nicki na czacie. Dolny ekwipunek chowa FactionWindows.
 */
public final class ProfileWindows implements Listener, CommandExecutor, TabCompleter {

	/**
	 * Size of the top inventory, six rows of nine. In click, raw slots at or above this value
	 * belong to the player's own inventory.
	 */
	static final int TOP = 54;

	/**
	 * CHALLENGE_KIT is reached only from CHALLENGE, after one of the duels options is picked;
	 * bridge skips it.
	 */
	enum Tab { PROFILE, SKINS, CHALLENGE, REPORT, CHALLENGE_KIT }

	/**
	 * Per-viewer state that outlives each Holder, because a Holder is rebuilt on every tab change
	 * or reload.
	 */
	static final class Session {
		/**
		 * Null until the first successful load; show does nothing while it is null.
		 */
		ApiClient.GameProfile profile;
		Tab tab = Tab.PROFILE;
		/**
		 * True while an API call for this viewer is running. open, addFriend and act return early
		 * while it is set, so a second click is dropped, not queued. It is set on the main thread
		 * and cleared in the main-thread callback.
		 */
		boolean busy;
		/**
		 * Set after a friend request that was sent but not yet accepted, so the button reads as
		 * pending. Like befriended, it is reset only when a different profile loads.
		 */
		boolean requested;
		/**
		 * After a friend request that made the players friends, this makes the button read as
		 * friends without reloading the profile. It is reset only when a different profile loads.
		 */
		boolean befriended;
		/**
		 * Series length picked on the CHALLENGE tab and read by CHALLENGE_KIT when it draws and
		 * sends; it defaults to 3.
		 */
		int bestOf = 3;
	}

	private final WdczPlugin plugin;
	private final TrainingMode training;
	/**
	 * FactionWindows instance that receives the lower-inventory items of the window and reports
	 * whether a player's inventory is hidden.
	 */
	private final FactionWindows stash;
	/**
	 * Keyed by viewer UUID and removed on quit.
	 */
	private final Map<UUID, Session> sessions = new HashMap<>();
	/**
	 * The open search anvil per player. Events use it to recognise that exact view, and the
	 * keepHidden predicate uses it to keep the inventory hidden while the anvil is open.
	 */
	private final Map<UUID, AnvilView> searching = new HashMap<>();

	/**
	 * Item model set on the large profile head, used only when the resource pack is present.
	 */
	static final NamespacedKey BIG_HEAD = new NamespacedKey("wdcz", "big_head");

	/**
	 * Maps an API badge kind to an icon name; unknown kinds fall back to "check". "front_win" is
	 * absent because its icon is built from the badge's faction.
	 */
	static final Map<String, String> BADGE_ICONS = Map.of("team", "warp",
		"official_win", "trophy", "official_podium", "pilot",
		"official_played", "arena", "looking", "friend");
	/**
	 * Unknown modes fall back to the "sword" icon.
	 */
	static final Map<String, String> MODE_ICONS = Map.of("duels", "sword",
		"bridge", "bridgeblock", "bedwars", "bed");

	/** Układ pickera kitów: dwie kolumny kafli po KIT_SPAN slotów. */
	static final int[] KIT_COLS = {0, 5};
	/**
	 * Each kit tile spans four slots, so the two columns cover 0–3 and 5–8 with column 4 as a gap.
	 * The pack-mode back button also spans four hotbar slots.
	 */
	static final int KIT_SPAN = 4;

	/**
	 * Besides storing its collaborators, the constructor hooks into FactionWindows so that faction
	 * views and profiles work together.
	 */
	ProfileWindows(final WdczPlugin plugin, final TrainingMode training,
	               final FactionWindows faction) {
		this.plugin = plugin;
		this.training = training;
		this.stash = faction;
		// The predicate keeps the inventory hidden for as long as a search anvil is registered for
		// the player.
		faction.keepHidden(p -> searching.containsKey(p.getUniqueId()));
		// A head clicked in a faction window opens that row's profile by UUID and name.
		faction.onHead = (p, row) -> open(p, row.uuid(), row.name());
	}

	/**
	 * Creates the session lazily, so any code path can ask for it without checking.
	 */
	Session session(final UUID id) {
		return sessions.computeIfAbsent(id, k -> new Session());
	}

	/**
	 * True only when the plugin and its resource-pack manager exist and the player has the pack.
	 * False selects the plain vanilla-item layout throughout.
	 */
	boolean pack(final Player p) {
		return plugin != null && plugin.resourcePacks() != null
			&& plugin.resourcePacks().hasPack(p.getUniqueId());
	}

	/**
	 * The API takes UUIDs without dashes, that is 32 hex characters.
	 */
	static String bare(final UUID id) {
		return id.toString().replace("-", "");
	}

	// ── wejścia ──────────────────────────────────────────────────────────

	@Override
	public boolean onCommand(final CommandSender sender, final Command command,
	                         final String label, final String[] args) {
		// The window needs a Player, so the console only gets a message.
		if (!(sender instanceof Player p)) {
			sender.sendMessage("Profil – tylko w grze, na stacji");
			return true;
		}
		// Accepts no argument, or one argument of 1–16 letters, digits or underscores; anything
		// else shows the usage text.
		if (args.length > 1 || (args.length == 1 && !args[0].matches("\\w{1,16}"))) {
			WarpMarket.refuse(p, GameMessages.of(p).get("pf_usage"));
			return true;
		}
		// The viewer's own name, in any case, opens the own profile by UUID with no nick.
		if (args.length == 0 || args[0].equalsIgnoreCase(p.getName())) {
			open(p, bare(p.getUniqueId()), null);
		} else {
			// An exact online match supplies the UUID. Otherwise only the nick is sent, and the
			// API resolves it.
			final Player online = Bukkit.getPlayerExact(args[0]);
			open(p, online != null ? bare(online.getUniqueId()) : null, args[0]);
		}
		return true;
	}

	@Override
	public List<String> onTabComplete(final CommandSender sender, final Command command,
	                                  final String alias, final String[] args) {
		// Only the first argument is completed.
		if (args.length != 1) return List.of();
		// The friends network supplies suggestions when available. Without it, the completion
		// falls back to online names that start with the typed prefix, ignoring case.
		if (plugin != null && plugin.friends() != null) {
			return plugin.friends().network().suggest(args[0], null, Set.of());
		}
		final String prefix = args[0].toLowerCase(Locale.ROOT);
		final List<String> out = new ArrayList<>();
		for (final Player o : Bukkit.getOnlinePlayers()) {
			if (o.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(o.getName());
		}
		return out;
	}

	// ── okno ─────────────────────────────────────────────────────────────

	/**
	 * Ładuje profil z API i otwiera okno. @param uuid – UUID gracza (bez myślników)
	 * lub null, gdy znany jest tylko nick (API go rozwiąże).
	 */
	public void open(final Player p, final String uuid, final String nick) {
		// Loading runs in two phases, an async fetch and then a main-thread apply. Session.busy
		// spans both phases.
		final GameMessages m = GameMessages.of(p);
		// Profiles are only available at the training station, and an API key must be configured.
		if (!training.here(p.getUniqueId())) { WarpMarket.refuse(p, m.get("pf_station_only")); return; }
		if (!plugin.keyConfigured()) { WarpMarket.refuse(p, m.get("pf_err_api")); return; }
		final Session s = session(p.getUniqueId());
		// A load or action is already in flight for this viewer, so this request is dropped.
		if (s.busy) return;
		s.busy = true;
		final String viewer = bare(p.getUniqueId());
		// The viewer's UUID and language are read on the main thread, before the async task
		// captures them.
		final String lang = FactionWindows.apiLang(p);
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
			ApiClient.ProfileResult res;
			try {
				res = plugin.service().profile(viewer, uuid, nick, lang);
				if (res != null && res.profile() != null) {
					// Resolves the skins of the profile owner and of each match opponent while
					// still off the main thread, so the heads have textures when rendered.
					Heads.resolve(skinsOf(res.profile()));
				}
			} catch (ApiException | RuntimeException e) {
				plugin.getLogger().fine("Profil gracza: " + e.getMessage());
				res = null;
			}
			final ApiClient.ProfileResult r = res;
			Bukkit.getScheduler().runTask(plugin, () -> {
				// busy is cleared first, even if the player has left, so the session is never left
				// locked.
				s.busy = false;
				if (!p.isOnline()) return;
				if (r == null) {
					WarpMarket.refuse(p, m.get("pf_err_api"));
				} else if (r.error() != null) {
					WarpMarket.refuse(p, r.error());
				} else {
					// Reloading the same user keeps the Skins tab; every other case starts on
					// Profile. For example, a viewer on Skins who reloads the same profile stays
					// on Skins, while a viewer on Challenge goes back to Profile.
					final boolean same = s.profile != null
						&& s.profile.userId().equals(r.profile().userId());
					s.profile = r.profile();
					s.tab = same && s.tab == Tab.SKINS ? Tab.SKINS : Tab.PROFILE;
					// Only a different profile clears the local friend flags, so a reload does not
					// lose a request that was just sent.
					if (!same) { s.requested = false; s.befriended = false; }
					show(p);
				}
			});
		});
	}

	/** Otwiera okno dla profilu zapisanego w sesji gracza. */
	void show(final Player p) {
		// Leaving the station or going offline stops the window from reopening.
		if (!p.isOnline() || !training.here(p.getUniqueId())) return;
		final Session s = session(p.getUniqueId());
		if (s.profile == null) return;
		Holder h = new Holder(p, s, pack(p));
		// In pack mode, the rows drawn below the top inventory are handed to the stash before the
		// window opens.
		if (h.pack) stash.stash(p, h.lower);
		p.openInventory(h.getInventory());
	}

	// ── holder / render ──────────────────────────────────────────────────

	/** Holder okna: rysuje sloty bieżącej zakładki i trzyma akcje kliknięć. */
	final class Holder implements FactionWindows.Stashing {
		final Player player;
		final Session s;
		/**
		 * A snapshot of the profile at build time; click closures use it even if the session later
		 * loads another profile.
		 */
		final ApiClient.GameProfile pr;
		final boolean pack;
		final GameMessages m;
		final boolean polish;
		/**
		 * Scratch inventory the tab draws into. The real window can be created only after drawing,
		 * because drawing adds the icons that make up the pack title.
		 */
		final Inventory inventory;
		private final Inventory window;
		/**
		 * Items for the player-inventory rows, keyed by player-inventory slot index; filled only
		 * in pack mode.
		 */
		final Map<Integer, ItemStack> lower = new HashMap<>();
		/**
		 * Keyed by row*9+col, the same logical key that click rebuilds from the raw slot.
		 */
		final Map<Integer, Runnable> actions = new HashMap<>();

		Holder(final Player player, final Session s, final boolean pack) {
			this.player = player;
			this.s = s;
			this.pr = s.profile;
			this.pack = pack;
			this.m = GameMessages.of(player);
			this.polish = Messages.polish(player.locale());

			final FactionText t = FactionText.window();
			// The empty title is never shown; only the contents are copied.
			inventory = Bukkit.createInventory(this, TOP, Component.empty());
			switch (s.tab) {
				case PROFILE -> profile(t);
				case SKINS -> skins(t);
				case CHALLENGE -> challenge(t);
				case REPORT -> report(t);
				case CHALLENGE_KIT -> challengeKit(t);
			}
			// stopka każdej zakładki: zamknij
			put(hot(), 8, pack ? ConsoleUi.blank(m.get("fc_close"), List.of())
				: FactionWindows.plain(Material.BARRIER, m.get("fc_close"), List.of()),
				player::closeInventory);
			// The logo is added last in pack mode, after every tab has drawn its icons into the
			// title.
			if (pack) t.logo();
			final Component title = pack ? t.build() : Component.text(m.get(
				pr.self() ? "pf_title_own_plain" : "pf_title_plain", pr.name()));
			// A second inventory with the same holder, now with the final title.
			window = Bukkit.createInventory(this, TOP, title);
			window.setContents(inventory.getContents());
		}

		@Override
		public Inventory getInventory() {
			return window;
		}

		/**
		 * The action-bar row: with the pack it is row 9, the player's hotbar; without it, row 5,
		 * the last row of the top inventory.
		 */
		int hot() {
			return pack ? 9 : 5;
		}

		/**
		 * Rows 0–5 go to the top inventory. Rows 6–8 map to player storage slots 9 + (row-6)*9 +
		 * col, and row 9 maps to hotbar slot col. For example, row 7, col 2 goes to slot 20, and
		 * row 9, col 3 goes to slot 3. Without the pack, rows 6 and above are dropped together
		 * with their action.
		 */
		void put(final int row, final int col, final ItemStack item, final Runnable action) {
			final int key = row * 9 + col;
			if (row < 6) inventory.setItem(key, item);
			else if (pack) lower.put(row == 9 ? col : 9 + (row - 6) * 9 + col, item);
			else return;
			// The action keeps the logical key, so put(9, 3, …) is stored as 84.
			if (action != null) actions.put(key, action);
		}

		/**
		 * Reverses the put mapping from the view's raw slot. Raw 54–80 are player storage slots
		 * 9–35, giving keys 54–80, which are rows 6–8. Raw 81–89 are the hotbar, giving keys
		 * 81–89, which is row 9. For example, raw 63 is player slot 18, which put(7, 0) wrote, and
		 * its key is 63 = 7*9+0.
		 */
		void click(final InventoryClickEvent e) {
			final int raw = e.getRawSlot();
			// A negative raw slot is a click outside the window.
			if (raw < 0) return;
			final int key;
			// Without the pack, nothing below the top inventory has actions, so those clicks are
			// ignored.
			if (raw < TOP) key = raw;
			else if (!pack) return;
			else if (raw < TOP + 27) key = 54 + (raw - TOP);
			else key = 81 + (raw - TOP - 27);
			final Runnable action = actions.get(key);
			if (action == null) return;
			// The sound plays only for slots that have an action.
			player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
			action.run();
		}

		/**
		 * Switching tabs rebuilds the whole window through show.
		 */
		void go(final Tab tab) {
			s.tab = tab;
			show(player);
		}

		// ── taby ──

		void profile(final FactionText t) {
			// With the pack, the background art is drawn into the title builder first, then the
			// slots are laid over it.
			if (pack) ProfileDraw.profile(t, pr, m, polish);

			// głowa gracza z rangą, miejscem, frakcją i poziomem w opisie
			final List<String> head = new ArrayList<>();
			head.add(rankLine());
			if (pr.place() != null) head.add(m.get("pf_tip_place", pr.place()));
			if (pr.faction() != null)
				head.add(m.get("fc_rank_faction", FactionWindows.cap(pr.faction())));
			head.add(m.get("pf_tip_level", pr.level()));
			// The head name is cyan on the viewer's own profile and ink on anyone else's.
			final ItemStack big = head(pr.uuid(), pr.name(),
				pr.self() ? ConsoleUi.CYAN : ConsoleUi.INK, head);
			if (pack) {
				// duża głowa z własnym modelem
				final ItemMeta meta = big.getItemMeta();
				// The custom model makes this head render as the large head in the pack.
				meta.setItemModel(BIG_HEAD);
				big.setItemMeta(meta);
				put(0, 0, big, null);
				final List<String> rank = new ArrayList<>();
				if (pr.ly() != null) rank.add(FactionDraw.spaced(pr.ly()) + " LY");
				// A null next rank means there is nothing to climb to: this shows "unranked" if
				// there is no rank yet, otherwise "top rank". Otherwise it shows the next rank and
				// the LY it needs.
				rank.add(pr.next() == null
					? m.get(pr.rank() == null ? "pf_tip_unranked" : "pf_tip_top_rank")
					: m.get("pf_tip_next", FactionWindows.cap(pr.next().rank()),
						pr.next().ly()));
				// ranga/LY i droga do następnego stopnia
				put(1, 2, ConsoleUi.blank(pr.rank() == null ? m.get("pf_unranked_tip")
					: FactionWindows.cap(pr.rank()), rank), null);
			} else {
				// In the plain layout the head sits centred in the top row.
				put(0, 4, big, null);
			}

			// do trzech trybów gry: mecze i procent zwycięstw
			for (int i = 0; i < Math.min(3, pr.modes().size()); i++) {
				// Shows at most the first three modes the API returns.
				final ApiClient.ProfileMode md = pr.modes().get(i);
				final String name = ProfileDraw.modeName(m, md.mode());
				final List<String> lore = List.of(m.get("pf_tip_matches", md.played()),
					m.get("pf_tip_wins", md.wins(),
						md.played() == 0 ? 0 : Math.round(100.0 * md.wins() / md.played())));
				final String icon = MODE_ICONS.getOrDefault(md.mode(), "sword");
				// Pack mode places modes in rows 2–4 of column 0. Plain mode places them in row 1,
				// columns 2, 4 and 6, and picks the material by position, not by mode.
				put(pack ? 2 + i : 1, pack ? 0 : 2 + i * 2,
					pack ? ConsoleUi.key(icon, false, FactionWindows.cap(name), lore)
						: FactionWindows.plain(i == 0 ? Material.DIAMOND_SWORD
							: i == 1 ? Material.BLUE_TERRACOTTA : Material.RED_BED,
							FactionWindows.cap(name), lore),
					null);
			}

			// odznaki (do dziewięciu)
			for (int i = 0; i < Math.min(9, pr.badges().size()); i++) {
				final ApiClient.ProfileBadge b = pr.badges().get(i);
				// A front_win badge uses the faction's emblem icon "em_" + faction; every other
				// kind looks up BADGE_ICONS.
				final String icon = "front_win".equals(b.kind()) ? "em_" + b.faction()
					: BADGE_ICONS.getOrDefault(b.kind(), "check");
				// Up to nine badges fill one row: row 5 with the pack, row 2 without.
				put(pack ? 5 : 2, i,
					pack ? ConsoleUi.key(icon, false, badgeName(b), badgeLore(b))
						: FactionWindows.plain(Material.GOLD_NUGGET, badgeName(b), badgeLore(b)),
					null);
			}

			// ostatnie mecze (klik -> profil rywala); bez Plus – zachęta do Plus
			if (pr.viewerPlus()) {
				// A null match list is treated as empty.
				final List<ApiClient.ProfileMatch> list = pr.matches() == null ? List.of()
					: pr.matches();
				for (int r = 0; r < Math.min(3, list.size()); r++) {
					final ApiClient.ProfileMatch x = list.get(r);
					final String arena = ProfileDraw.arenaName(m, x.mode(), x.arena());
					final List<String> lore = new ArrayList<>();
					lore.add(FactionWindows.cap(ProfileDraw.modeName(m, x.mode()))
						+ (arena == null ? "" : " · " + arena));
					lore.add(m.get(ProfileDraw.resultKey(x.result()) + "_tip")
						+ (x.delta() == null ? "" : " · " + ProfileDraw.signed(x.delta()) + " LY"));
					if (x.uuid() != null) lore.add(m.get("pf_click_profile"));
					final ItemStack it = head(x.uuid(), x.name(), ConsoleUi.INK, lore);
					// An opponent without a UUID gets no click action.
					final Runnable act = x.uuid() != null
						? () -> open(player, x.uuid(), x.name()) : null;
					// Pack mode places matches in rows 6–8, which are the player's inventory rows;
					// plain mode uses row 3, columns 0–2.
					put(pack ? 6 + r : 3, pack ? 0 : r, it, act);
				}
			} else {
				final List<String> lore = List.of(m.get("pf_plus_l1"), m.get("pf_plus_l2"),
					m.get("pf_plus_l3"), m.get("pf_plus_click"));
				// Non-Plus viewers who click the teaser receive the Plus URL message.
				final Runnable act = () -> WarpMarket.done(player, m.get("pf_plus_url"));
				// Pack mode places the teaser in row 7, which lies in the player's inventory.
				put(pack ? 7 : 3, 4, pack ? ConsoleUi.key("lock", false,
					m.get("pf_plus_title"), lore)
					: FactionWindows.plain(Material.IRON_BARS, m.get("pf_plus_title"), lore),
					act);
			}

			// The tab and action buttons are drawn after the content, on the action-bar row.
			tabs(t);
			actions(t);
		}

		String rankLine() {
			// The rank is followed by the LY total when the API provides one.
			if (pr.rank() == null) return m.get("pf_unranked_tip");
			return FactionWindows.cap(pr.rank())
				+ (pr.ly() == null ? "" : " · " + FactionDraw.spaced(pr.ly()) + " LY");
		}

		String badgeName(final ApiClient.ProfileBadge b) {
			// Unknown badge kinds show their raw kind string as the name.
			return switch (b.kind()) {
				case "team" -> m.get("pf_badge_team");
				case "official_win" -> m.get("pf_badge_win", b.n());
				case "official_podium" -> m.get("pf_badge_podium");
				case "official_played" -> m.get("pf_badge_played", b.n());
				case "front_win" -> m.get("pf_badge_front");
				case "looking" -> m.get("pf_badge_looking");
				default -> b.kind();
			};
		}

		List<String> badgeLore(final ApiClient.ProfileBadge b) {
			// Only podium and front-win badges have a description line; the season is shown blank
			// when it is missing.
			return switch (b.kind()) {
				case "official_podium" -> List.of(
					m.get("pf_badge_podium_d", b.silver(), b.bronze()));
				case "front_win" -> List.of(m.get("pf_badge_front_d",
					b.season() == null ? "" : b.season(), FactionWindows.cap(b.faction())));
				default -> List.of();
			};
		}

		// przycisk na pasku akcji: z paczką ikona w tytule + pusty item,
		// bez paczki zwykły item
		void hotKey(final FactionText t, final int col, final String icon, final boolean on,
		            final String name, final List<String> lore, final Material plain,
		            final Runnable action) {
			// With the pack, the icon goes into the title at the column's screen position, and a
			// blank item carries the name, lore and click. Without it, a vanilla item does all of
			// that.
			if (pack) {
				t.key(FactionDraw.sx(col), icon, on);
				put(hot(), col, ConsoleUi.blank(name, lore), action);
			} else {
				put(hot(), col, FactionWindows.plain(plain, name, lore), action);
			}
		}

		// zakładki Profil / Skiny na początku paska
		void tabs(final FactionText t) {
			// The button of the current tab has no action, so clicking it does nothing.
			final boolean onProfile = s.tab == Tab.PROFILE;
			hotKey(t, 0, "pilot", onProfile, m.get("pf_tab_profile"), List.of(),
				Material.PLAYER_HEAD, onProfile ? null : () -> go(Tab.PROFILE));
			hotKey(t, 1, "k_chest", !onProfile, m.get("pf_tab_skins"),
				List.of(m.get("pf_tab_skins_d")), Material.DIAMOND_CHESTPLATE,
				onProfile ? () -> go(Tab.SKINS) : null);
		}

		// akcje: własny profil – szukaj i znajomi; cudzy – znajomy, zaproszenie,
		// wyzwanie (tylko z Plus) i zgłoszenie
		void actions(final FactionText t) {
			// The own profile offers search and the friends list, and returns before the actions
			// for other players' profiles.
			if (pr.self()) {
				hotKey(t, 6, "search", false, m.get("pf_search"),
					List.of(m.get("pf_search_d")), Material.SPYGLASS,
					() -> search(player));
				hotKey(t, 7, "friend", false, m.get("pf_friends"), List.of(),
					Material.PLAYER_HEAD, () -> {
						if (plugin.friends() != null) plugin.friends().open(player);
					});
				return;
			}
			// Local flags override the API value: befriended first, then requested, then
			// pr.friend(). For example, an API value of "none" with requested set becomes
			// "pending_sent".
			final String friend = s.befriended ? "friends" : s.requested ? "pending_sent" : pr.friend();
			// Only "friends" and "pending_sent" disable the button. "pending_received" stays
			// clickable and sends a request through addFriend.
			final boolean done = "friends".equals(friend) || "pending_sent".equals(friend);
			// A null status becomes "" because a switch on a null String throws.
			final String name = switch (friend == null ? "" : friend) {
				case "friends" -> m.get("pf_friend_yes");
				case "pending_sent" -> m.get("pf_friend_sent");
				case "pending_received" -> m.get("pf_friend_in");
				default -> m.get("pf_add");
			};
			final Runnable add = done ? null : this::addFriend;
			hotKey(t, 4, done ? "check" : "friend", done, name, List.of(),
				done ? Material.LIME_DYE : Material.PLAYER_HEAD, add);
			hotKey(t, 5, "warp", false, m.get("pf_invite"),
				List.of(m.get("pf_invite_d")), Material.ENDER_PEARL, this::invite);
			// Non-Plus viewers still see the button, but clicking it refuses with the Plus URL.
			final List<String> lore = pr.viewerPlus() ? List.of(m.get("pf_challenge_d"))
				: List.of(m.get("pf_challenge_plus"), m.get("pf_challenge_any"));
			final Runnable challenge = pr.viewerPlus() ? () -> go(Tab.CHALLENGE)
				: () -> WarpMarket.refuse(player, m.get("pf_challenge_plus_url"));
			hotKey(t, 6, pr.viewerPlus() ? "msword" : "mswordlock", false,
				m.get("pf_challenge"), lore, Material.IRON_SWORD, challenge);
			hotKey(t, 7, "flag", false, m.get("pf_report"),
				List.of(m.get("pf_report_d")), Material.RED_BANNER, () -> go(Tab.REPORT));
		}

// ── Skins ───────────────────────────────────────────────────────────

		void skins(final FactionText t) {
			// With the pack, the skins background art is drawn first.
			if (pack) ProfileDraw.skins(t, pr, m, polish);

			// Pack mode gives each skin kind its own row at column 0. Plain mode packs nine per
			// row; for example, r = 10 lands in row 1, column 1.
			for (int r = 0; r < ProfileDraw.SKIN_ROWS.size(); r++) {
				final String kind = ProfileDraw.SKIN_ROWS.get(r);
				final ApiClient.ProfileSkin skin = ProfileDraw.skinOf(pr, kind);
				final int row = pack ? r : r / 9;
				final int col = pack ? 0 : r % 9;
				// A missing skin shows an empty slot on the own profile that opens the picker for
				// that kind. On other profiles the slot stays empty.
				if (skin == null) {
					if (pr.self()) {
						put(row, col, pack ? ConsoleUi.blank(m.get("pf_no_skin_tip_own"), List.of())
							: FactionWindows.plain(WarpMarket.plain(kind),
								m.get("pf_no_skin_tip_own"), List.of()),
							() -> openSkins(kind));
					}
					continue;
				}
				final List<String> lore = new ArrayList<>();
				// Rarity is clamped to 0–6 so the message key exists; for example, 9 becomes
				// mk_rarity_6.
				lore.add(m.get("mk_rarity_" + Math.max(0, Math.min(6, skin.rarity())))
					+ " · " + skin.collection());
				lore.add(skin.price() == null ? m.get("pf_skin_no_offer")
					: m.get("pf_skin_price", FactionDraw.spaced(skin.price())));
				lore.add(m.get(pr.self() ? "pf_skin_own" : "pf_skin_market"));
				// Clicking a skin on the own profile opens the skin picker; on another player's
				// profile it opens the market at that skin's name.
				final Runnable act = pr.self() ? () -> openSkins(kind)
					: () -> openMarket(skin.name());
				put(row, col, skinItem(skin, lore), act);
			}

			tabs(t);
			actions(t);
		}

		ItemStack skinItem(final ApiClient.ProfileSkin skin, final List<String> lore) {
			// Pack mode uses paper with the model skin_<lowercase key>; plain mode uses the
			// category's vanilla material.
			final ItemStack it = new ItemStack(pack ? Material.PAPER
				: WarpMarket.plain(skin.category()));
			return ConsoleItems.dress(it, it.getItemMeta(),
				ConsoleItems.line(skin.name(), WarpMarket.rarityColor(skin.rarity())),
				ConsoleItems.loreAll(lore, ConsoleUi.MUTED), null, pack,
				pack ? new NamespacedKey("wdcz", "skin_" + skin.key().toLowerCase(Locale.ROOT)) : null,
				ItemFlag.HIDE_ENCHANTS);
		}

		void openSkins(final String kind) {
			// Does nothing when the market is unavailable.
			if (training.market() != null) {
				training.market().openSkinsFor(player, kind);
			}
		}

		void openMarket(final String name) {
			// Does nothing when the market is unavailable.
			if (training.market() != null) {
				training.market().openFor(player, name);
			}
		}

		// ── wyzwanie ─────────────────────────────────────────────────────────

		void challenge(final FactionText t) {
			if (pack) ProfileDraw.picker(t, pr, ProfileDraw.Bg.CHALLENGE, polish);

			// The options are duels best of 1, 3 or 5, and bridge best of 1.
			final Object[][] opts = {{"duels", 1}, {"duels", 3}, {"duels", 5}, {"bridge", 1}};
			for (int i = 0; i < opts.length; i++) {
				final String mode = (String) opts[i][0];
				final int bo = (int) opts[i][1];
				final String name = "bridge".equals(mode) ? m.get("pf_pick_bridge")
					: m.get("pf_pick_duels", bo);
				// bridge wysyła od razu; duels -> wybór kitu
				final Runnable act = "bridge".equals(mode) ? () -> sendChallenge(mode, bo, null)
					: () -> { s.bestOf = bo; go(Tab.CHALLENGE_KIT); };
				if (pack) {
					// Pack mode fills all nine columns of row 1 + i, so the whole row is one
					// button.
					for (int c = 0; c < 9; c++) {
						put(1 + i, c, ConsoleUi.blank(name, List.of(m.get("pf_pick_random"))), act);
					}
				} else {
					// Plain mode places the options in row 1, columns 2–5.
					put(1, 2 + i, FactionWindows.plain(Material.IRON_SWORD, name,
						List.of(m.get("pf_pick_random"))), act);
				}
			}
			back();
		}

		void challengeKit(final FactionText t) {
			if (pack) ProfileDraw.picker(t, pr, ProfileDraw.Bg.KIT, polish);

			final DuelsKit[] kits = DuelsKit.values();
			for (int i = 0; i < kits.length; i++) {
				final DuelsKit kit = kits[i];
				// The label uses the session's series length, which the CHALLENGE tab set.
				final String name = "Duels · " + kit.label + " · BO" + s.bestOf;
				final List<String> lore = List.of(m.get("play_kit_" + kit.id + "_d"),
					m.get("pf_pick_random"));
				// The closure reads s.bestOf at click time, not when the window was drawn.
				final Runnable act = () -> sendChallenge("duels", s.bestOf, kit);
				if (pack) {
					for (int c = 0; c < KIT_SPAN; c++) {
						// Pack mode shows two kits per row: kit i goes in row 1 + i/2, columns
						// KIT_COLS[i % 2] to that column plus 3. For example, kit 3 goes in row 2,
						// columns 5–8.
						put(1 + i / 2, KIT_COLS[i % 2] + c, ConsoleUi.blank(name, lore), act);
					}
				} else {
					put(1, 2 + i, FactionWindows.plain(kit.icon, name, lore), act);
				}
			}
			// Back returns to the mode picker, not to Profile.
			final Runnable back = () -> go(Tab.CHALLENGE);
			if (pack) {
				for (int c = 0; c < KIT_SPAN; c++) {
					put(9, c, ConsoleUi.blank(m.get("pf_back"), List.of()), back);
				}
			} else {
				put(5, 0, FactionWindows.plain(Material.ARROW, m.get("pf_back"), List.of()), back);
			}
		}

		// ── zgłoszenie ───────────────────────────────────────────────────────

		void report(final FactionText t) {
			if (pack) ProfileDraw.picker(t, pr, ProfileDraw.Bg.REPORT, polish);

			// These reason ids are sent to the API as they are, and also build the message keys.
			final String[] reasons = {"cheat", "behaviour", "name"};
			for (int i = 0; i < reasons.length; i++) {
				final String reason = reasons[i];
				final String name = m.get("pf_reason_" + reason);
				final Runnable act = () -> sendReport(reason);
				if (pack) {
					for (int c = 0; c < 9; c++) {
						put(1 + i, c, ConsoleUi.blank(name, List.of(m.get("pf_report_d"))), act);
					}
				} else {
					put(1, 2 + i * 2, FactionWindows.plain(Material.RED_BANNER, name,
						List.of(m.get("pf_report_d"))), act);
				}
			}
			back();
		}

		/**
		 * Pack mode places Back on hotbar slots 0–3; plain mode places it in the bottom-left slot
		 * of the top inventory.
		 */
		void back() {
			final Runnable act = () -> go(Tab.PROFILE);
			if (pack) {
				for (int c = 0; c < KIT_SPAN; c++) {
					put(9, c, ConsoleUi.blank(m.get("pf_back"), List.of()), act);
				}
			} else {
				put(5, 0, FactionWindows.plain(Material.ARROW, m.get("pf_back"), List.of()), act);
			}
		}

		// ── akcje API ────────────────────────────────────────────────────────

		void addFriend() {
			// Shares the busy flag with open and act, so only one request runs per viewer.
			if (s.busy) return;
			s.busy = true;
			final String id = bare(player.getUniqueId());
			// The request goes by the profile's name, captured before the async task.
			final String nick = pr.name();
			Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
				ApiClient.FriendRequestResult r;
				try { r = plugin.service().friendRequest(id, nick); }
				catch (ApiException | RuntimeException e) { r = null; }
				final ApiClient.FriendRequestResult result = r;
				Bukkit.getScheduler().runTask(plugin, () -> {
					s.busy = false;
					if (!player.isOnline()) return;
					if (result == null) { WarpMarket.refuse(player, m.get("fr_error")); return; }
					// The name returned by the API is preferred over the captured nick.
					final String name = result.name() != null ? result.name() : nick;
					if (result.ok()) {
						// A "friends" status means the players are now friends; any other
						// successful status counts as a pending request.
						if ("friends".equals(result.status())) s.befriended = true;
						else s.requested = true;
						WarpMarket.done(player, "friends".equals(result.status())
							? m.get("fr_now_friends", name) : m.get("fr_sent", name));
						// The window is redrawn only if a profile window is still open, so closing
						// it is never undone.
						if (showing()) show(player);
						return;
					}
					// A null error and any unknown code both fall through to the limit message.
					WarpMarket.refuse(player, switch (result.error() == null ? "" : result.error()) {
						case "not_linked" -> m.get("fr_not_linked");
						case "already" -> m.get("fr_already", name);
						case "pending" -> m.get("fr_pending", name);
						case "declined" -> m.get("fr_declined_before", name);
						case "blocked" -> m.get("fr_blocked");
						case "not_found", "ambiguous" -> m.get("fr_not_found", name);
						default -> m.get("fr_limit");
					});
				});
			});
		}

		void invite() {
			// A UUID that does not parse means the invite cannot proceed, and the player is told
			// the target is not here.
			final UUID target = FactionWindows.parse(pr.uuid());
			if (target == null) {
				WarpMarket.refuse(player, m.get("st_not_here", pr.name()));
				return;
			}
			final Player here = Bukkit.getPlayer(target);
			// A local invite needs the target online on this server and at the station; otherwise
			// a remote invite is sent with the profile's UUID and name.
			if (here != null && training.here(target)) {
				training.guests().invite(player, here.getName());
			} else {
				training.guests().inviteRemote(player,
					new ApiClient.RemoteFriend(pr.uuid(), pr.name(), false, true));
			}
		}

		boolean showing() {
			// True for any profile Holder in the top inventory, not only this one.
			return player.getOpenInventory().getTopInventory().getHolder(false) instanceof Holder;
		}

		void sendChallenge(final String mode, final int bestOf, final DuelsKit kit) {
			act(viewer -> plugin.service().profileChallenge(viewer, pr.uuid(),
				mode, bestOf, kit == null ? null : kit.id, FactionWindows.apiLang(player)),
				m.get("pf_challenge_sent", pr.name()));
		}

		void sendReport(final String reason) {
			act(viewer -> plugin.service().profileReport(viewer, pr.uuid(),
				reason, FactionWindows.apiLang(player)), m.get("pf_report_sent"));
		}

		void act(final ApiCall call, final String success) {
			// The call is skipped while another call is busy, or when the profile has no UUID to
			// act on.
			if (s.busy || pr.uuid() == null) return;
			s.busy = true;
			final String viewer = bare(player.getUniqueId());
			Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
				ApiClient.ProfileAction res;
				// The call receives the viewer's dashless UUID; the target and the other arguments
				// are captured by the caller's lambda.
				try { res = call.run(viewer); }
				catch (ApiException | RuntimeException e) {
					plugin.getLogger().fine("Profil – akcja: " + e.getMessage());
					res = null;
				}
				final ApiClient.ProfileAction r = res;
				Bukkit.getScheduler().runTask(plugin, () -> {
					s.busy = false;
					if (!player.isOnline()) return;
					if (r == null) WarpMarket.refuse(player, m.get("pf_err_api"));
					else if (!r.ok()) WarpMarket.refuse(player, r.error());
					else {
						WarpMarket.done(player, success);
						// After success, an open window returns to the Profile tab.
						if (showing()) go(Tab.PROFILE);
					}
				});
			});
		}
	}

	/** Wywołanie akcji profilowej (challenge/report) po UUID-ach. */
	@FunctionalInterface
	interface ApiCall {
		/**
		 * Declares ApiException so that the lambdas can call the service directly; act catches
		 * that exception.
		 */
		ApiClient.ProfileAction run(String viewer) throws ApiException;
	}

	// ── głowy ────────────────────────────────────────────────────────────

	static ItemStack head(final String uuid, final String name, final TextColor color,
	                      final List<String> lore) {
		// Fills only the name and UUID of a RankingRow so the skull can be built by rankingHead.
		final ItemStack it = FactionWindows.rankingHead(
			new ApiClient.RankingRow(0, name, uuid, 0, null, null, false));
		final SkullMeta meta = (SkullMeta) it.getItemMeta();
		return ConsoleItems.dress(it, meta,
			ConsoleItems.line(name == null ? "?" : name, color),
			ConsoleItems.lore(lore, ConsoleUi.MUTED), null, true, null);
	}

	// ── wyszukiwarka nicków ──────────────────────────────────────────────

	/**
	 * Kowadło z polem nazwy: wpisany nick pojawia się w wyniku,
	 * klik w wynik otwiera profil.
	 */
	void search(final Player p) {
		final GameMessages m = GameMessages.of(p);
		final boolean pack = pack(p);
		final Component title = pack
			? ConsoleUi.searchTitle(Messages.polish(p.locale()), true)
			: Component.text(m.get("pf_search_title"));
		// The view is not tied to an anvil block, so the reachability check is turned off.
		final AnvilView view = MenuType.ANVIL.builder()
			.title(title)
			.checkReachable(false)
			.build(p);
		final ItemStack input;
		if (pack) {
			input = ConsoleUi.blank("", List.of());
		} else {
			input = new ItemStack(Material.PAPER);
			final ItemMeta meta = input.getItemMeta();
			meta.displayName(Component.text(m.get("pf_search_placeholder"))
				.decoration(TextDecoration.ITALIC, false));
			input.setItemMeta(meta);
		}
		// The anvil produces a rename result only when its first slot holds an item.
		view.getTopInventory().setItem(0, input);
		// The view is registered before it opens, so PrepareAnvil, the click handler and the
		// keepHidden predicate recognise it.
		searching.put(p.getUniqueId(), view);
		// ekwipunek schowany – dolne sloty zostają puste
		if (stash.hiding(p.getUniqueId())) {
			// While the stash hides the inventory, the 36 storage slots are set to empty so the
			// lower half of the anvil view shows nothing.
			p.getInventory().setStorageContents(new ItemStack[36]);
		}
		view.open();
	}

	@EventHandler
	public void onPrepareAnvil(final PrepareAnvilEvent e) {
		if (!(e.getView().getPlayer() instanceof Player p)) return;
		// Reacts only to this player's own search view, compared by identity.
		if (searching.get(p.getUniqueId()) != e.getView()) return;
		// Both calls set the cost to zero, so the result can be taken without spending levels.
		e.getView().setRepairCost(0);
		ConsoleUi.zeroCost(plugin, p, e.getView());
		final String text = e.getView().getRenameText();
		final GameMessages m = GameMessages.of(p);
		final String nick = text == null ? "" : text.trim();
		// A name that fails the nick pattern yields no result, so there is nothing to click.
		if (!nick.matches("\\w{1,16}")) {
			e.setResult(null);
			return;
		}
		e.setResult(pack(p)
			? ConsoleUi.key("next", true, m.get("pf_search_go"), List.of(nick))
			: FactionWindows.plain(Material.PLAYER_HEAD, nick, List.of(m.get("pf_search_go"))));
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onClick(final InventoryClickEvent e) {
		if (!(e.getWhoClicked() instanceof Player p)) return;
		final AnvilView anvil = searching.get(p.getUniqueId());
		if (anvil != null && e.getView() == anvil) {
			e.setCancelled(true);
			// Raw slot 2 is the anvil's result slot; every other click in the view is just
			// cancelled.
			if (e.getRawSlot() != 2) return;
			final String text = anvil.getRenameText();
			final String nick = text == null ? "" : text.trim();
			// The text is checked again here, since the rename text can change after the result
			// was prepared.
			if (!nick.matches("\\w{1,16}")) return;
			// Kept until the close that follows, so that close clears this anvil's input item.
			// w następnym ticku – otwórz profil znalezionego
			Bukkit.getScheduler().runTask(plugin, () -> {
				if (!p.isOnline()) return;
				final Player online = Bukkit.getPlayerExact(nick);
				// open shows a new inventory, which closes the anvil and triggers onClose for it.
				open(p, online != null ? bare(online.getUniqueId()) : null, nick);
			});
			return;
		}
		// Every click is cancelled while a profile window is on top, including clicks in the
		// player's own rows.
		if (!(e.getView().getTopInventory().getHolder(false) instanceof Holder h)) return;
		e.setCancelled(true);
		h.click(e);
	}

	@EventHandler
	public void onClose(final InventoryCloseEvent e) {
		if (!(e.getPlayer() instanceof Player p)) return;
		final AnvilView anvil = searching.get(p.getUniqueId());
		// Removing the entry also ends the keepHidden condition for this player.
		if (anvil != null && e.getView() == anvil) {
			anvil.getTopInventory().clear();
			searching.remove(p.getUniqueId());
		}
	}

	// ── wejścia uboczne ──────────────────────────────────────────────────

	/** Shift+PPM na innym graczu na stacji otwiera jego profil. */
	@EventHandler(ignoreCancelled = true)
	public void onInteract(final PlayerInteractEntityEvent e) {
		// The event also fires for the off hand, so only the main hand is handled, to open the
		// profile once.
		if (e.getHand() != EquipmentSlot.HAND) return;
		if (!e.getPlayer().isSneaking()) return;
		if (!(e.getRightClicked() instanceof Player target)) return;
		// Bukkit.getPlayer returns the online player for this UUID; any other Player entity fails
		// the identity check.
		if (Bukkit.getPlayer(target.getUniqueId()) != target) return; // NPC/fejk
		final Player p = e.getPlayer();
		// Both players must be at the training station.
		if (!training.here(p.getUniqueId()) || !training.here(target.getUniqueId())) return;
		// Cancelling the event stops the default interaction with the clicked player.
		e.setCancelled(true);
		open(p, bare(target.getUniqueId()), target.getName());
	}

	@EventHandler
	public void onQuit(final PlayerQuitEvent e) {
		// Callbacks still running keep the removed Session and clear its busy flag, but a new
		// session starts fresh.
		sessions.remove(e.getPlayer().getUniqueId());
		searching.remove(e.getPlayer().getUniqueId());
	}

	// ── pomocnicze ───────────────────────────────────────────────────────

	static List<String> skinsOf(final ApiClient.GameProfile pr) {
		// Collects the UUIDs whose heads the window will show, the owner and the match opponents,
		// skipping nulls.
		final List<String> out = new ArrayList<>();
		if (pr.uuid() != null) out.add(pr.uuid());
		if (pr.matches() != null) {
			for (final ApiClient.ProfileMatch x : pr.matches()) {
				if (x.uuid() != null) out.add(x.uuid());
			}
		}
		return out;
	}

	/** Otwiera profil z innych miejsc wtyczki, jeśli tryb treningu jest dostępny. */
	static void openFrom(final WdczPlugin plugin, final Player p,
	                     final String uuid, final String nick) {
		// Does nothing when the plugin, the training mode or its profile windows are missing.
		final TrainingMode t = plugin == null ? null : plugin.training();
		if (t != null && t.profiles() != null) t.profiles().open(p, uuid, nick);
	}

	/**
	 * Nick na czacie jako klik/hover – dowolny komponent dostaje run_command
	 * i hover w języku oglądającego.
	 */
	static net.kyori.adventure.text.Component chatName(
		final net.kyori.adventure.text.Component name,
		final String nick, final GameMessages viewer) {
		// The click runs /profil with the nick, so onCommand validates it. Each viewer sees the
		// hover in their own language.
		return name
			.clickEvent(ClickEvent.runCommand("/profil " + nick))
			.hoverEvent(HoverEvent.showText(Component.text(viewer.get("pf_click_profile"),
				NamedTextColor.GRAY)));
	}
}
