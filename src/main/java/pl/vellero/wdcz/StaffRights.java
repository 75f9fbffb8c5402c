package pl.vellero.wdcz;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Admin rights for staff while they are on the server.
 *
 * A staff member gets an admin permission for the duration of their stay.
 * On top of that, on servers with verified accounts, they get server
 * operator rights. The granted operators are remembered on disk so a crash
 * cannot leave someone an operator forever.
 */
public final class StaffRights implements Listener {

    /** Whether the server verifies player accounts; asks SecureLogin by default. */
    static java.util.function.BooleanSupplier verifiedAccounts = StaffRights::serverVerifiesAccounts;

    /**
     * Any runtime failure from SecureLogin counts as unverified, so staff keep wdcz.admin but are
     * not given operator rights.
     */
    private static boolean serverVerifiesAccounts() {
        try {
            return SecureLogin.verified();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private final WdczPlugin plugin;
    private final Set<UUID> team = ConcurrentHashMap.newKeySet();
    private final Set<UUID> owners = ConcurrentHashMap.newKeySet();
    private final Set<UUID> stoppers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> granted = new HashSet<>();
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();
    private final File file;
    private boolean warned;

    StaffRights(WdczPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "staff-ops.yml");
    }

    /** Deop leftovers recorded by the last run. */
    void start() {
        // Deops every uuid the previous run left in the file. A crash between setOp(true) and
        // stop() leaves entries here.
        for (String raw : YamlConfiguration.loadConfiguration(file).getStringList("ops")) {
            deop(raw);
        }
        // Rewrites the file from the current granted set, so the same leftovers are not deopped
        // again on the next start.
        save();
        // Runs after the file is rewritten, so operators granted now are recorded afresh.
        refresh();
    }

    /** Deop everyone we opped ourselves. */
    void stop() {
        for (UUID id : new ArrayList<>(granted)) {
            deop(id.toString());
        }
        // The file ends up holding an empty list, so the next start has nothing to deop.
        granted.clear();
        save();
    }

    /** Marks or unmarks a player as a team member. */
    void mark(UUID id, boolean staff) {
        if (staff) {
            team.add(id);
        } else {
            team.remove(id);
        }
    }

    /** Is he a team member right now? */
    boolean isTeam(UUID id) {
        return team.contains(id);
    }

    /** Updates the owner and stopper marks of a player. */
    public void markRules(UUID id, boolean owner, boolean stopAll) {
        if (owner) {
            owners.add(id);
        } else {
            owners.remove(id);
        }
        if (stopAll) {
            stoppers.add(id);
        } else {
            stoppers.remove(id);
        }
    }

    /** Is he marked as an owner? */
    public boolean isOwner(UUID id) {
        return owners.contains(id);
    }

    /** Recompute for everyone online. */
    public void refresh() {
        for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            apply(p);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        apply(event.getPlayer());
    }

    /**
     * MONITOR handlers run last, so other quit listeners still see the player's rights.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        revoke(event.getPlayer());
        // Marks do not survive a quit. They must be set again through mark or markRules after the
        // next join.
        team.remove(event.getPlayer().getUniqueId());
        owners.remove(event.getPlayer().getUniqueId());
        stoppers.remove(event.getPlayer().getUniqueId());
    }

    private void apply(Player p) {
        UUID id = p.getUniqueId();
        // For non-staff, revoke removes any attachment and takes back operator rights only if this
        // class granted them.
        if (!plugin.isStaff(p.getName(), id)) {
            revoke(p);
            // Stoppers who are not staff only get wdcz.mg, not wdcz.admin.
            if (stoppers.contains(id)) {
                attachments.put(id, p.addAttachment(plugin, "wdcz.mg", true));
            }
            return;
        }
        // wdcz.admin from here on: a previous wdcz.mg-only attachment would
        // otherwise be kept.
        PermissionAttachment only = attachments.get(id);
        // An attachment that already carries wdcz.admin is kept. computeIfAbsent then reuses it,
        // so repeated apply calls do not stack attachments.
        if (only != null && !only.getPermissions().containsKey("wdcz.admin")) {
            p.removeAttachment(only);
            attachments.remove(id);
        }
        attachments.computeIfAbsent(id, k -> p.addAttachment(plugin, "wdcz.admin", true));
        // Players who were already operators are never added to granted, so revoke never deops
        // them.
        if (p.isOp()) {
            return;
        }
        if (!verifiedAccounts.getAsBoolean()) {
            // Logged once per instance, however many staff join.
            if (!warned) {
                plugin.getLogger().warning("Zespół: serwer nie sprawdza kont graczy (online-mode wyłączony i brak proxy z logowaniem) – zespół ma komendy wtyczki, ale bez operatora serwera.");
            }
            warned = true;
            return;
        }
        p.setOp(true);
        // Saved right after opping, so after a crash start can find this uuid and deop it.
        granted.add(id);
        save();
        plugin.getLogger().info("Zespół: " + p.getName() + " – administrator serwera na czas pobytu.");
    }

    private void revoke(Player p) {
        UUID id = p.getUniqueId();
        PermissionAttachment attachment = attachments.remove(id);
        if (attachment != null) {
            p.removeAttachment(attachment);
        }
        // Only players this class opped are deopped.
        if (!granted.remove(id)) {
            return;
        }
        p.setOp(false);
        save();
    }

    /**
     * A malformed uuid makes UUID.fromString throw. The entry is skipped and the rest are still
     * processed.
     */
    private static void deop(String uuid) {
        try {
            Bukkit.getOfflinePlayer(UUID.fromString(uuid)).setOp(false);
        } catch (RuntimeException ignored) {
            // not a uuid - nothing to deop
        }
    }

    private void save() {
        // No file is created while nothing has been granted. Once the file exists it is always
        // rewritten, even with an empty list.
        if (granted.isEmpty() && !file.exists()) {
            return;
        }
        YamlConfiguration out = new YamlConfiguration();
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (UUID id : granted) {
            ids.add(id.toString());
        }
        out.set("ops", ids);
        try {
            out.save(file);
        } catch (java.io.IOException e) {
            plugin.getLogger().warning("Zespół: nie udało się zapisać staff-ops.yml: " + e.getMessage());
        }
    }
}
