/*
 * Chest menu for managing a station crew: member heads, friend heads to invite, a toggle or leave
 * button, and a close button. `build` reads the crew, chooses the layout and fills the slots.
 * `click` maps a slot back to a member, a friend or a remote friend. Actions run on the next
 * server tick through the scheduler, and `refresh` rebuilds and reopens the menu only if the
 * player still has it open. Two layouts exist: 27 slots, or 54 when the crew limit exceeds four.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.Messages;

/** Menu załogi stacji: członkowie, znajomi do zaproszenia (także z innych
 *  serwerów) i przełącznik zaproszeń.
 *
 *  Większy wariant, gdy limit załogi przekracza cztery. */
final class CrewMenu implements InventoryHolder {

	//@formatter:off
	static final int SIZE = 27;
	/**
	 * In the small menu, friends fill slots 9..17, the toggle is at 18 and close is at 26. Member
	 * heads take slots 0..3.
	 */
	static final int FRIENDS = 9;
	static final int TOGGLE = 18;
	static final int CLOSE = 26;
	//@formatter:on
	//@formatter:off
	static final int BIG_SIZE = 54;
	/**
	 * In the big menu, members fill slots 0..26, friends fill 27..44, the toggle is at 45 and
	 * close is at 53.
	 */
	static final int BIG_CREW = 27;
	static final int BIG_FRIENDS = 27;
	/** Dwa rzędy; ostatni rząd zajmują przyciski. */
	static final int BIG_FRIENDS_MAX = 18;
	static final int BIG_TOGGLE = 45;
	static final int BIG_CLOSE = 53;
	//@formatter:on
	private final StationGuests guests;
	private final StationCrew crew;
	private final UUID viewer;
	private final GameMessages lang;
	private final boolean pack;
	private final boolean polish;
	private final List<UUID> friends;
	private final List<ApiClient.RemoteFriend> remoteAll;
	/**
	 * Recomputed by `build` and read by `render`, `title` and the slot lookups.
	 */
	private List<UUID> members = List.of();
	private List<UUID> shown = List.of();
	private List<ApiClient.RemoteFriend> remote = List.of();
	private Inventory inventory;
	private boolean big;

	CrewMenu(StationGuests guests, StationCrew crew, Player player, List<UUID> friends, boolean pack) {
		this(guests, crew, player, friends, List.of(), pack);
	}

	CrewMenu(StationGuests guests, StationCrew crew, Player player, List<UUID> friends, List<ApiClient.RemoteFriend> remote, boolean pack) {
		this.guests = guests;
		this.crew = crew;
		viewer = player.getUniqueId();
		lang = GameMessages.of(player);
		this.pack = pack;
		polish = Messages.polish(player.locale());
		this.friends = List.copyOf(friends);
		remoteAll = List.copyOf(remote);
		build();
	}

	private void build() {
		// Members, `big` and the friend lists must be set before `createInventory`, because
		// `title()` reads their sizes.
		members = crew.members(viewer);
		big = crew.limit(viewer) > 4;
		int room = friendsMax();
		List<UUID> list = new ArrayList<>();
		// A guest is shown no friends, so `friendAt` and `remoteAt` return null for them.
		if (!crew.isGuest(viewer)) {
			for (UUID f : friends) {
				// Only online friends who are not already crew members are listed, capped at
				// `room`.
				if (Bukkit.getPlayer(f) == null || members.contains(f)) continue;
				if (list.size() >= room) break;
				list.add(f);
			}
		}
		shown = list;
		// Znajomi z innych serwerów dostają miejsca, które zostały po lokalnych.
		List<ApiClient.RemoteFriend> far = new ArrayList<>();
		if (!crew.isGuest(viewer)) {
			for (ApiClient.RemoteFriend f : remoteAll) {
				// Remote friends take only the slots left after local ones. With 9 slots and 7
				// local friends, at most 2 remote friends are shown.
				if (list.size() + far.size() >= room) break;
				far.add(f);
			}
		}
		remote = far;
		//@formatter:off
		inventory = Bukkit.createInventory(this, big ? BIG_SIZE : SIZE, title());
		//@formatter:on
		render();
	}

	private int friendsAt() {
		return big ? BIG_FRIENDS : FRIENDS;
	}
	private int friendsMax() {
		return big ? BIG_FRIENDS_MAX : FRIENDS;
	}
	private int crewSlots() {
		return big ? BIG_CREW : 4;
	}
	private int toggleSlot() {
		return big ? BIG_TOGGLE : TOGGLE;
	}
	private int closeSlot() {
		return big ? BIG_CLOSE : CLOSE;
	}

	/** Z paczką zasobów tytuł graficzny z licznikami, bez niej zwykły tekst. */
	Component title() {
		// Without the resource pack the title is plain text. With it, the title shows a
		// members/limit counter and the number of listed friends, which is muted when none are
		// listed.
		if (!pack) return Component.text(lang.get("st_crew_title"));
		//@formatter:off
		ConsoleUi.Value count = new ConsoleUi.Value(members.size() + "/" + crew.limit(viewer), ConsoleUi.INK);
		ConsoleUi.Value friendsValue = new ConsoleUi.Value(String.valueOf(shown.size() + remote.size()),
				shown.isEmpty() && remote.isEmpty() ? ConsoleUi.MUTED : ConsoleUi.INK);
		// The big title takes four values, and positions 1 and 2 are passed as null.
		if (big) return ConsoleUi.title(ConsoleUi.Kind.CREW_L, polish, Arrays.asList(count, null, null, friendsValue));
		//@formatter:on
		return ConsoleUi.title(ConsoleUi.Kind.CREW, polish, List.of(count, friendsValue));
	}

	@Override
	public Inventory getInventory() {
		return inventory;
	}

	private String m(String key, Object... args) {
		return lang.get(key, args);
	}

	void render() {
		inventory.clear();
		boolean guest = crew.isGuest(viewer);
		long now = System.currentTimeMillis();

		// Index 0 is the host, shown in cyan. Kick hints appear only for a non-guest viewer and
		// only on other members, and no profile hint is shown on the viewer's own head.
		for (int i = 0; i < members.size() && i < crewSlots(); i++) {
			UUID id = members.get(i);
			List<String> lore = new ArrayList<>();
			lore.add(m(i == 0 ? "st_host" : "st_guest"));
			if (!guest && i > 0) lore.add(m("st_kick_hint"));
			if (!id.equals(viewer)) lore.add(m("pf_rclick_profile"));
			inventory.setItem(i, head(id, i == 0 ? ConsoleUi.CYAN : ConsoleUi.INK, lore));
		}

		for (int i = 0; i < shown.size(); i++) {
			UUID id = shown.get(i);
			String state;
			// State priority is already invited, then busy in a crew, then invites closed, then
			// invitable. Only the last state keeps the bright colour.
			if (crew.invited(viewer, id, now)) state = "st_friend_invited";
			else if (crew.inCrew(id)) state = "st_friend_busy";
			else if (!crew.open(id)) state = "st_friend_closed";
			else state = "st_friend_invite";
			inventory.setItem(friendsAt() + i, head(id, state.equals("st_friend_invite") ? ConsoleUi.INK : ConsoleUi.MUTED,
					List.of(m(state), m("pf_rclick_profile"))));
		}

		// Znajomi z innych serwerów, za lokalnymi.
		for (int i = 0; i < remote.size(); i++) {
			ApiClient.RemoteFriend f = remote.get(i);
			String state = guests.remoteSent(viewer, f.uuid()) ? "st_friend_invited"
					: f.busy() ? "st_friend_busy"
					: !f.open() ? "st_friend_closed" : "st_friend_remote";
			// Remote heads continue directly after the local ones, at friendsAt() + shown.size().
			inventory.setItem(friendsAt() + shown.size() + i,
					remoteHead(f, state.equals("st_friend_remote") ? ConsoleUi.INK : ConsoleUi.MUTED,
							List.of(m("st_other_server"), m(state), m("pf_rclick_profile"))));
		}

		if (guest) {
			// A guest's button becomes "leave", with the host's name as lore, or an empty line if
			// the host is offline. A host's button toggles invites.
			Player host = Bukkit.getPlayer(members.get(0));
			List<String> lore = List.of(host == null ? "" : host.getName());
			inventory.setItem(toggleSlot(), pack ? ConsoleUi.key("leave", false, m("st_leave"), lore)
					: ConsoleItems.basic(Material.OAK_DOOR, m("st_leave"), lore));
		} else {
			boolean open = crew.open(viewer);
			String name = m(open ? "st_invites_on" : "st_invites_off");
			List<String> lore = List.of(m("st_invites_hint"));
			inventory.setItem(toggleSlot(), pack ? ConsoleUi.key("bell", open, name, lore)
					: ConsoleItems.basic(open ? Material.BELL : Material.GRAY_DYE, name, lore));
		}

		inventory.setItem(closeSlot(), pack ? ConsoleUi.blank(m("tr_close"), List.of())
				: ConsoleItems.basic(Material.BARRIER, m("tr_close"), List.of()));
	}

	private ItemStack head(UUID id, TextColor color, List<String> lore) {
		return ConsoleItems.playerHead(id, color, lore, true, pack, null);
	}

	/** Głowa znajomego z innego serwera, zbudowana z jego id i nicku. */
	private ItemStack remoteHead(ApiClient.RemoteFriend f, TextColor color, List<String> lore) {
		// If `setPlayerProfile` throws IllegalArgumentException, the head is still returned
		// without a profile.
		ItemStack it = new ItemStack(Material.PLAYER_HEAD);
		SkullMeta meta = (SkullMeta) it.getItemMeta();
		try {
			meta.setPlayerProfile(Heads.profile(TrainingMode.uuid(f.uuid()), f.name()));
		} catch (IllegalArgumentException ignored) {}
		return ConsoleItems.dress(it, meta, ConsoleItems.line(f.name(), color),
				ConsoleItems.lore(lore, ConsoleUi.MUTED), null, pack, null);
	}

	/** Kliknięty gość załogi — do wyrzucenia. */
	UUID guestAt(int slot) {
		// Slot 0 is the host and is excluded, so the host cannot be kicked.
		return !crew.isGuest(viewer) && slot > 0 && slot < members.size() && slot < crewSlots() ? members.get(slot) : null;
	}

	/** Kliknięty znajomy — do zaproszenia. */
	UUID friendAt(int slot) {
		// Example: in the small menu, slot 11 is friend index 2.
		int i = slot - friendsAt();
		return i >= 0 && i < shown.size() ? shown.get(i) : null;
	}

	/** Kliknięty znajomy z innego serwera — do zaproszenia. */
	ApiClient.RemoteFriend remoteAt(int slot) {
		// With 2 local friends in the small menu, slot 11 is remote index 0.
		int i = slot - friendsAt() - shown.size();
		return i >= 0 && i < remote.size() ? remote.get(i) : null;
	}

	/** Obsługa kliknięcia: PPM na głowę otwiera profil, inne kliknięcie wykonuje akcję slotu. */
	void click(InventoryClickEvent e, Player p) {
		// Cancelling stops items from being moved. Raw slots at or past the menu size belong to
		// the player's own inventory and are ignored.
		e.setCancelled(true);
		int raw = e.getRawSlot();
		if (raw < 0 || raw >= inventory.getSize()) return;
		if (raw == closeSlot()) {
			Bukkit.getScheduler().runTask(guests.plugin(), p::closeInventory);
			return;
		}
		boolean guest = crew.isGuest(viewer);
		UUID g = guestAt(raw);
		UUID f = friendAt(raw);
		ApiClient.RemoteFriend far = remoteAt(raw);

		// Profil: PPM na głowę członka załogi lub znajomego.
		UUID member = raw >= 0 && raw < members.size() && raw < crewSlots() ? members.get(raw) : null;
		// A member head other than the viewer's takes precedence. Otherwise the clicked local
		// friend is used.
		UUID who = member != null && !member.equals(viewer) ? member : f;
		if (e.isRightClick() && (who != null || far != null)) {
			//@formatter:off
			String uuid = who != null ? who.toString().replace("-", "") : far.uuid();
			Player online = who != null ? Bukkit.getPlayer(who) : null;
			String nick = online != null ? online.getName() : far != null ? far.name() : null;
			//@formatter:on
			Bukkit.getScheduler().runTask(guests.plugin(), () -> {
				if (p.isOnline()) ProfileWindows.openFrom(guests.plugin(), p, uuid, nick);
			});
			return;
		}

		// Targets were resolved from the menu state at click time, and the action runs on the next
		// tick only if the player is still online.
		Bukkit.getScheduler().runTask(guests.plugin(), () -> {
			if (!p.isOnline()) return;
			if (raw == toggleSlot()) {
				if (guest) guests.leave(p);
				else guests.toggle(p);
			} else if (g != null) guests.kick(p, g);
			else if (f != null) guests.invite(p, f);
			else if (far != null) guests.inviteRemote(p, far);
		});
	}

	void refresh(Player p) {
		Bukkit.getScheduler().runTask(guests.plugin(), () -> {
			// Rebuilds only when this very menu is the player's top inventory, then reopens it, so
			// the size may change between 27 and 54.
			if (p.isOnline() && p.getOpenInventory().getTopInventory().getHolder(false) == this) {
				build();
				p.openInventory(inventory);
			}
		});
	}
}
