/*
 * Creates or loads the three minigame worlds, each generated empty by VoidGenerator without
 * structures. Every call reapplies fixed difficulty and game rules, so a world loaded from disk
 * gets the same settings. The games and arenas worlds load their built arenas only once per world
 * UID, tracked in the static LOADED set until the server restarts. arenaX turns an arena slot into
 * an X coordinate, and is() recognizes the games and arenas worlds but not the training world.
 */
package pl.vellero.wdcz.games;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Biome;
import org.bukkit.plugin.Plugin;

/**
 * Światy minigier: świat gier, świat aren i świat treningowy, wszystkie jako
 * pustka z VoidGeneratora.
 */
final class GamesWorld {

    static final String NAME = "wdcz_games";
    /** Świat aren minigier (End, pustka). */
    static final String ARENAS = "wdcz_arenas";
    /** X pierwszej areny; kolejne co 200 bloków. */
    static final int ARENAS_FIRST_X = 800;
    /** Świat treningowy. */
    static final String TRAINING = "wdcz_training";
    static final int TRAINING_VIEW_DISTANCE = 6;

    /** Tworzy lub wczytuje świat treningowy (End, pokojowy, mniejszy zasięg widzenia). */
    static World training(Plugin plugin) {
        // An existing world is reused, and the creator is used only when the world is absent. A
        // null result from createWorld ends in an exception.
        World world = plugin.getServer().getWorld(TRAINING);
        if (world == null) {
            WorldCreator creator = new WorldCreator(TRAINING);
            creator.environment(World.Environment.THE_END);
            creator.generator(new VoidGenerator(Biome.THE_END));
            creator.generateStructures(false);
            world = plugin.getServer().createWorld(creator);
        }
        if (world == null) {
            throw new IllegalStateException("Nie udało się utworzyć świata " + TRAINING);
        }
        // Applied on every call, not only on creation.
        world.setDifficulty(Difficulty.PEACEFUL);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
        world.setGameRule(GameRule.RANDOM_TICK_SPEED, 0);
        world.setGameRule(GameRule.LOCATOR_BAR, false);

        // If the view distance cannot be set, it is ignored and the world keeps the server's
        // default.
        try {
            world.setViewDistance(TRAINING_VIEW_DISTANCE);
        } catch (UnsupportedOperationException | IllegalArgumentException ignored) {
        }
        return world;
    }

    /**
     * Slot 0 sits at X 800, and each further slot adds Game.SLOT_SPACING.
     */
    static int arenaX(int slot) {
        return ARENAS_FIRST_X + slot * Game.SLOT_SPACING;
    }

    static boolean is(World world) {
        return world != null && (NAME.equals(world.getName()) || ARENAS.equals(world.getName()));
    }

    static World arenas(Plugin plugin) {
        World world = plugin.getServer().getWorld(ARENAS);
        if (world == null) {
            WorldCreator creator = new WorldCreator(ARENAS);
            creator.environment(World.Environment.THE_END);
            creator.generator(new VoidGenerator(Biome.THE_END));
            creator.generateStructures(false);
            world = plugin.getServer().createWorld(creator);
        }
        if (world == null) {
            throw new IllegalStateException("Nie udało się utworzyć świata " + ARENAS);
        }
        // zbudowane areny wczytywane raz na świat
        if (LOADED.add(world.getUID())) {
            ArenaBuilder.loadBuilt(world);
        }
        world.setDifficulty(Difficulty.EASY);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        world.setGameRule(GameRule.LOCATOR_BAR, false);
        return world;
    }

    private GamesWorld() {
    }

    /** Światy z wczytanymi zbudowanymi arenami (do restartu serwera). */
    private static final Set<UUID> LOADED =
            ConcurrentHashMap.newKeySet();

    /** Biom świata gier: config {@code minigames.world-biome} ("plains" albo klucz
     *  biomu z przestrzeni minecraft, np. "the_end"); nieznany = PLAINS, pusty = null. */
    static Biome biome(Plugin plugin) {
        // A blank value gives null. "plains" is matched directly, and any other value is trimmed,
        // lowercased and looked up as a minecraft: key. For example, " The_End " gives
        // minecraft:the_end.
        String name = plugin.getConfig().getString("minigames.world-biome", "plains");
        if (name == null || name.isBlank()) return null;
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.equals("plains")) return Biome.PLAINS;
        try {
            Biome found = RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.BIOME)
                    .get(NamespacedKey.minecraft(key));
            // An unknown key falls back to PLAINS.
            return found != null ? found : Biome.PLAINS;
        } catch (RuntimeException | LinkageError e) {
            // A malformed key or unavailable Paper registry classes also fall back to PLAINS.
            return Biome.PLAINS;
        }
    }

    static World get(Plugin plugin) {
        World world = plugin.getServer().getWorld(NAME);
        if (world == null) {
            WorldCreator creator = new WorldCreator(NAME);
            creator.generator(new VoidGenerator(biome(plugin)));
            creator.generateStructures(false);
            // The biome and world-flat settings take effect only when the world is first created.
            // An existing world keeps its generator and type.
            if (plugin.getConfig().getBoolean("minigames.world-flat", false)) {
                creator.type(WorldType.FLAT);
            }
            world = plugin.getServer().createWorld(creator);
        }
        if (world == null) {
            throw new IllegalStateException("Nie udało się utworzyć świata " + NAME);
        }

        // zbudowane areny wczytywane raz na świat
        if (LOADED.add(world.getUID())) {
            ArenaBuilder.loadBuilt(world);
        }

        world.setDifficulty(Difficulty.EASY);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        world.setGameRule(GameRule.LOCATOR_BAR, false);
        // With the daylight cycle off, the time stays at 6000, and storms are cleared on every
        // call.
        world.setTime(6000);
        world.setStorm(false);
        world.setThundering(false);
        return world;
    }
}
