/*
 * Clears the server's join and quit broadcast text for every player by setting it to null. Running
 * at HIGHEST priority, this overrides messages set by handlers at lower priorities.
 */
package pl.vellero.wdcz;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Wyłącza domyślne komunikaty join/leave. */
public final class NoJoinLeaveMessages implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent e) {
        e.joinMessage(null);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent e) {
        e.quitMessage(null);
    }
}
