package pl.vellero.wdcz;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.io.InputStream;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.util.CachedServerIcon;

/**
 * Lista serwerów — własny MOTD i ikona, gdy jest aktywna paczka zasobów
 * i {@code server-list.enabled} nie jest wyłączone. W przeciwnym razie
 * zostaje vanilla.
 */
final class ServerListService implements Listener {

    private static final TextColor CYAN = TextColor.color(0x22D3EE);
    private static final TextColor VIOLET = TextColor.color(0x8B5CF6);
    private static final TextColor GOLD = TextColor.color(0xD4A537);

    private final WdczPlugin plugin;
    /** Ikona — null gdy brak zasobu. */
    private CachedServerIcon icon;

    ServerListService(WdczPlugin plugin) {
        this.plugin = plugin;
        // Ikona wczytywana raz, z zasobu w jarze.
        try (InputStream in = plugin.getResource("server-icon.png")) {
            if (in != null) {
                this.icon = Bukkit.loadServerIcon(ImageIO.read(in));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Ikona serwera: " + e);
        }
    }

    /**
     * Evaluated on every ping. The feature is on when the key is absent, and off while the pack
     * service or its current pack is null.
     */
    private boolean active() {
        ResourcePackService packs = plugin.resourcePacks();
        return plugin.getConfig().getBoolean("server-list.enabled", true)
                && packs != null && packs.current() != null;
    }

    /** MOTD: tytuł i linia opisu w podanym języku.
     *
     *  @param language kod języka ("en" albo inny = polski) */
    static Component motd(String language) {
        // Any value other than "en", ignoring case and including null, gets the Polish line.
        boolean en = "en".equalsIgnoreCase(language);
        Component title = Component.text()
                .append(Component.text("WARP ", CYAN, TextDecoration.BOLD))
                .append(Component.text("DRIVE", VIOLET, TextDecoration.BOLD))
                .append(Component.text("  ·  Control Zone", NamedTextColor.GRAY)).build();
        Component line = Component.text()
                .append(Component.text(en ? "Duels UHC · Warp Drive arenas"
                        : "Duels UHC · areny Warp Drive", GOLD))
                .append(Component.text("  ·  arena-hub.example", NamedTextColor.WHITE)).build();

        return title.append(Component.newline()).append(line);
    }

    /**
     * HIGHEST runs after lower-priority listeners, so this MOTD and icon replace theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPing(PaperServerListPingEvent e) {
        if (!active()) return; // vanilla zostaje
        // Język z configu serwera.
        e.motd(motd(plugin.getConfig().getString("language", "pl")));
        // The icon is replaced only when one was loaded; otherwise the existing icon stays.
        if (icon != null) {
            e.setServerIcon(icon);
        }
    }
}
