// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;

public interface World extends WorldInfo, PersistentDataHolder {
    enum Environment {
        /**
         * Paper's enum also has NETHER and CUSTOM, so a switch over this one sees fewer cases.
         */
        NORMAL, THE_END
    }

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Material getType(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen, boolean urgent);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    List<Player> getPlayers();

    Entity getEntity(UUID uuid);

    int getEntityCount();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> clazz, Location loc, double xRadius, double yRadius, double zRadius);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    void setDifficulty(Difficulty difficulty);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    void setTime(long time);

    void setStorm(boolean hasStorm);

    void setThundering(boolean thundering);

    void setViewDistance(int viewDistance);
}
