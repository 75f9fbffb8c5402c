// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    Locale locale();

    void kick(Component message);

    PlayerProfile getPlayerProfile();

    void playerListName(Component name);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    Entity getSpectatorTarget();

    void setSpectatorTarget(Entity entity);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    int getViewDistance();

    void setViewDistance(int distance);

    int getSimulationDistance();

    void setSimulationDistance(int distance);

    boolean isChunkSent(long chunkKey);

    void updateInventory();

    void sendEquipmentChange(LivingEntity entity, Map<EquipmentSlot, ItemStack> items);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void playSound(Entity entity, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
