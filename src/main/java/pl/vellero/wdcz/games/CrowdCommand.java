/*
 * Lets a player turn their crowd on, off or toggle it, and restores that setting from their
 * account when `load` is called. `onCommand` applies the change locally through `Crowd.setOff`
 * right away and shows an action-bar message. Then, if a key is configured and the service is
 * official, it saves the setting asynchronously. `load` fetches the saved value asynchronously and
 * applies it back on the main thread. The account stores "crowd on", which is the inverse of the
 * local "off" flag.
 */
package pl.vellero.wdcz.games;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.WdczPlugin;

/** Preferencja tłumu dla gracza: off/on, bez argumentu – przełączenie. */
public final class CrowdCommand implements CommandExecutor, TabCompleter {

    private final WdczPlugin plugin;

    public CrowdCommand(WdczPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage("Tylko z gry."); return true; }
        // With no argument the value is empty, so the switch falls to the toggle branch.
        String arg = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        boolean off = switch (arg) {
            case "off", "wyl", "wyłącz" -> true;
            case "on", "wl", "włącz" -> false;
            // For example, if the crowd is currently off (true), it becomes false, turning the
            // crowd back on.
            default -> !Crowd.off(p.getUniqueId());   // bez argumentu – przełącz
        };
        Crowd.setOff(p, off);
        GameMessages m = GameMessages.of(p);
        p.sendActionBar(Component.text(m.get(off ? "crowd_pref_off" : "crowd_pref_on"),
                off ? NamedTextColor.GRAY : NamedTextColor.AQUA));
        // Zapis preferencji na koncie – poza wątkiem głównym, błąd trafia tylko do logu.
        if (plugin.keyConfigured() && plugin.service().official()) {
            // The account API takes the UUID as 32 hex characters without dashes.
            String uuid = p.getUniqueId().toString().replace("-", "");
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // Negated because the account keeps "crowd on", not "off".
                    plugin.service().putCrowdPref(uuid, !off);
                } catch (ApiException | RuntimeException e) {
                    plugin.getLogger().fine("Widownia – zapis na koncie: " + e.getMessage());
                }
            });
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Only the first argument is completed; any other position gets no suggestions.
        if (args.length != 1) return List.of();
        return List.of("on", "off").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
    }

    /** Ustawienie gracza z konta – pobierane asynchronicznie, stosowane w wątku głównym. */
    static void load(WdczPlugin plugin, Player p) {
        if (!plugin.keyConfigured() || !plugin.service().official()) return;
        String uuid = p.getUniqueId().toString().replace("-", "");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                boolean crowd = plugin.service().crowdPref(uuid);
                // Zmiana tylko wtedy, gdy bieżący stan różni się od zapisanego na koncie.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have left during the fetch. With crowd=true and off=true the
                    // states disagree, so setOff(false) is applied.
                    if (p.isOnline() && Crowd.off(p.getUniqueId()) == crowd) Crowd.setOff(p, !crowd);
                });
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Widownia – ustawienie z konta: " + e.getMessage());
            }
        });
    }
}
