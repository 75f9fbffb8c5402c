package pl.vellero.wdcz.games;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Wspólny kontrakt areny duela: budowa, reset między rundami, spawny, widownia i efekty sceniczne.
 */
interface DuelsArena {

    /** Identyfikator areny (np. rdzen, aurora). */
    String id();

    /** Id, pod którym zbudowana geometria jest oznaczana w świecie. */
    String buildId();

    /**
     * Buduje arenę tylko wtedy, gdy pod tym originem nie jest jeszcze oznaczona jako zbudowana.
     * Zwraca false, jeśli arena już stała.
     */
    default boolean build(World w, int ox, int oy, int oz) {
        // Build is idempotent per origin and buildId. The marker is written only after raise
        // returns, so if raise throws, the next call tries again.
        if (ArenaBuilder.isBuilt(w, ox, oy, oz, buildId())) return false;
        raise(w, ox, oy, oz);
        ArenaBuilder.markBuilt(w, ox, oy, oz, buildId());
        return true;
    }

    /** Stawia wszystkie bloki areny. */
    void raise(World w, int ox, int oy, int oz);

    /** Przywraca wnętrze areny do stanu startowego między rundami. */
    void reset(World world, int ox, int oy, int oz);

    /** Zmienia układ areny między rundami; domyślnie nic nie robi. */
    default void shuffle(World w, int ox, int oy, int oz) {}

    /** Pozycje NPC-kibiców. */
    List<Spot> crowdSpots();

    int crowdVariantFrom();

    /** Spawn danej strony jako {dx,dy,dz} względem originu. */
    int[] spawn(int side);

    /** Pole walki areny; domyślnie klasyczne. */
    default DuelsField field() { return DuelsField.CLASSIC; }

    /** Maksymalne przesunięcie X areny względem originu. */
    default int reachX() { return 49; }

    /** Maksymalne przesunięcie Z areny względem originu. */
    default int reachZ() { return 44; }

    /** Najwyższe dy areny względem originu. */
    default int top() { return 48; }

    default boolean buildable() { return true; }

    /** Czy punkt (względem originu) jest zasłonięty konstrukcją areny. */
    boolean cover(int dx, int dy, int dz);

    /** Klimat kolorystyczny areny dla elementów kosmetycznych; nieznane id dają "black". */
    default String tone() {
        // The "rdzen" arena and any map arena fall into the default branch, so they get "black"
        // too.
        return switch (id()) { case "aurora" -> "frost"; case "eclipse" -> "void"; case "solaris" -> "ember"; default -> "black"; };
    }

    /** Tworzy efekty sceniczne areny dla danej sceny. */
    ArenaShow stage(Stage stage);

    /** Kontekst sceny; bez podanego pola używane jest pole klasyczne. */
    record Stage(Plugin plugin, World world, int ox, int oy, int oz, Crowd crowd, List<Player> viewers, GameMessages msg, Predicate<UUID> hasPack, DuelsField field) {
        /**
         * Shorter constructor that fills the field with DuelsField.CLASSIC.
         */
        Stage(Plugin plugin, World world, int ox, int oy, int oz, Crowd crowd, List<Player> viewers, GameMessages msg, Predicate<UUID> hasPack) {
            this(plugin, world, ox, oy, oz, crowd, viewers, msg, hasPack, DuelsField.CLASSIC); }
    }

    /** Wszystkie wbudowane areny. */
    List<String> ALL = List.of("rdzen", "aurora", "eclipse", "solaris");

    /** Areny włączone w konfiguracji; pusta lub nieprawidłowa lista oznacza wszystkie. */
    static List<String> configured(Plugin plugin) {
        // Names are lowercased with Locale.ROOT so the server locale cannot change matching. Names
        // not in ALL are dropped, so map arenas cannot be enabled here. distinct() stops a name
        // listed twice from getting double weight in pick.
        List<String> filtered = plugin.getConfig().getStringList("minigames.duels-arenas").stream().map(raw -> raw.toLowerCase(Locale.ROOT)).filter(ALL::contains).distinct().toList();
        // Falling back to ALL keeps the list non-empty, which pick relies on, since nextInt(0)
        // throws.
        return filtered.isEmpty() ? ALL : filtered;
    }

    /** Losuje jedną ze skonfigurowanych aren. */
    static DuelsArena pick(Plugin plugin, Random random) {
        List<String> arenas = configured(plugin);
        // Each configured arena is equally likely. byName never returns null here because every
        // candidate is in ALL.
        return byName(arenas.get(random.nextInt(arenas.size())));
    }

    /** Arena po nazwie albo arena mapy z {@link DuelsMap}; null, gdy żadna nie pasuje. */
    static DuelsArena byName(String name) {
        // A null name becomes "" and goes to the default branch. DuelsMap.byId receives the name
        // as given, not lowercased.
        return switch (name == null ? "" : name.toLowerCase(Locale.ROOT)) {
            // Each call builds a new arena instance, so callers never share one.
            case "rdzen" -> new RdzenArena();
            case "aurora" -> new AuroraArena();
            case "eclipse" -> new EclipseArena();
            case "solaris" -> new SolarisArena();
            default -> { DuelsMap map = DuelsMap.byId(name); yield map == null ? null : map.arena(); }
        };
    }

    /**
     * Only intro, roundAccent and finisher must be implemented. Every other hook is a no-op unless
     * overridden.
     */
    interface ArenaShow {
        /** Cinematic wejścia. */
        Cinematic intro(List<Player> viewers, String left, String right, Function<GameMessages, String> caster);
        /** Akcent na początek rundy. */
        Cinematic roundAccent(List<Player> viewers, int round, String text);
        /** Cinematic końca meczu. */
        Cinematic finisher(List<Player> viewers, Actor winner, Actor loser, String caster, Supplier<String> opponent);
        /** Opcjonalna reakcja na odliczanie; domyślnie nic. */
        default void countdown(int seconds) {}
        /** Opcjonalna reakcja na start walki; domyślnie nic. */
        default void go() {}
        /** Opcjonalne efekty tła; domyślnie nic. */
        default void ambient(List<Player> viewers) {}
        /** Pokazuje scenę graczowi; domyślnie nic. */
        default void showTo(Player player, boolean fullAnchor) {}
        /** Zapomina stan związany z widzem; domyślnie nic. */
        default void forget(UUID uuid) {}
        /** Usuwa elementy sceny; domyślnie nic. */
        default void remove() {}
        /** Usuwa scenę później; domyślnie od razu. */
        default void removeLater(Plugin plugin) { remove(); }
        /** Efekty areny albo null, jeśli ich nie ma. */
        default DuelsFx effects() { return null; }
    }
}
