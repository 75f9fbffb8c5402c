package pl.vellero.wdcz.anticheat;

import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Most miedzy GrimAC a pluginem: przyjmuje flagi z komendy konsoli,
 * przekazuje je odbiorcy i zwalnia wymienionych graczy z checkow Grima.
 */
public final class Anticheat implements Listener, CommandExecutor {

    private final JavaPlugin plugin;
    /** Odbiorca flag; domyslnie nic nie robi. */
    private Consumer<GrimFlag> sink = f -> {
        // swiadomie pusto
    };

    public Anticheat(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    boolean enabled() {
        return plugin.getConfig().getBoolean("anticheat.enabled", true);
    }

    /**
     * Wejscie z konsoli: {@code <uuid> <ping> <vl> <check> [| <szczegoly>]}
     * (zob. {@link GrimFlag}). Inni nadawcy sa ignorowani.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the console may feed flags, so a player typing the command cannot add one. Every
        // branch returns true, so the server never prints the command's usage text.
        if (!(sender instanceof ConsoleCommandSender)) {
            return true;
        }
        GrimFlag f = GrimFlag.parse(args);
        if (f != null) {
            grim(f);
        }
        return true;
    }

    /**
     * Przekazuje flage odbiorcy, gdy anticheat jest wlaczony; w trybie debug
     * zapisuje ja tez w logu.
     */
    public void grim(GrimFlag f) {
        // The setting is read from the config on every flag and not cached here.
        if (!enabled()) {
            return;
        }
        sink.accept(f);
        if (plugin.getConfig().getBoolean("anticheat.debug", false)) {
            plugin.getLogger().info("Antycheat: " + f.player() + " " + f.check()
                    + " vl=" + f.vl() + " ping=" + f.ping()
                    + (f.verbose().isEmpty() ? "" : " (" + f.verbose() + ")"));
        }
    }

    public void sink(Consumer<GrimFlag> sink) {
        // A null sink falls back to a no-op, so grim never has to check for null.
        this.sink = sink == null ? f -> {
            // pusto
        } : sink;
    }

    /** Gracze z listy {@code anticheat.exempt} dostaja uprawnienie {@code grim.exempt}. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        // The match is by exact, case-sensitive player name against the list.
        if (plugin.getConfig().getStringList("anticheat.exempt").contains(e.getPlayer().getName())) {
            e.getPlayer().addAttachment(plugin, "grim.exempt", true);
        }
    }
}
