// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;

public interface Server {
    Logger getLogger();

    boolean isPrimaryThread();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    int getMaxPlayers();

    boolean getOnlineMode();

    double[] getTPS();

    double getAverageTickTime();

    List<World> getWorlds();

    World getWorld(String name);

    World createWorld(WorldCreator creator);

    /** The plugin.yml command of that name, or null. */
    PluginCommand getPluginCommand(String name);

    ConsoleCommandSender getConsoleSender();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    ScoreboardManager getScoreboardManager();

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    BlockData createBlockData(String data);

    PlayerProfile createProfile(UUID uuid);

    PlayerProfile createProfile(UUID uuid, String name);

    MapView getMap(int id);

    MapView createMap(World world);

    CachedServerIcon loadServerIcon(BufferedImage image) throws Exception;
}
