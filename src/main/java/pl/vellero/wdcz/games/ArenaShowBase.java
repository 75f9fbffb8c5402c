package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.joml.Vector3f;

/**
 * The shared show lifecycle ({@link #ambient}, {@link #countdown}, {@link #go},
 * {@link #remove}, {@link #removeLater}). A show extending this implements
 * {@link #ambientPlain(List)}, {@link #scenery()} and {@link #forgetScenery()},
 * and may override {@link #ambientPacked()} and {@link #onWinner()}.
 */
abstract class ArenaShowBase implements DuelsArena.ArenaShow {
    protected final DuelsArena.Stage ctx;
    protected final DuelsFx fx;
    protected final Random random = new Random();
    /** A show's own scenery props — cleared on every stop. */
    protected final List<Entity> props = new ArrayList<>();
    protected BukkitTask motion;

    protected ArenaShowBase(DuelsArena.Stage ctx, DuelsFx.Theme theme) {
        this.ctx = ctx;
        this.fx = DuelsFx.of(ctx, theme);
    }

    /** A build-local point, offset to the field origin. */
    protected final Vector v(double dx, double dy, double dz) {
        // Centers on the block in x and z but not in y, so props stand on the surface. For
        // example, ox = 100 and dx = 2 give x = 102.5.
        return new Vector(ctx.ox() + 0.5 + dx, ctx.oy() + dy, ctx.oz() + 0.5 + dz);
    }

    /** A standing block prop — tracked, so a stop takes it with the rest. */
    protected final BlockDisplay prop(Location at, Material m, Vector3f size) {
        BlockDisplay d = ShowKit.block(ctx.world(), at, m, ShowKit.standing(size), 15);
        props.add(d);
        return d;
    }

    /** Removes the show's own props. */
    protected final void clearProps() {
        for (Entity e : props) e.remove();
        // Emptied after removal so a later stop neither removes them again nor keeps stale
        // entries.
        props.clear();
    }

    /**
     * The verdict: the title, the winner's effect, the show's own flourish
     * (via {@link #onWinner}) and the crowd's roar.
     */
    protected final void winnerScreen(List<Player> players, Actor winner,
                                      String winnerName,
                                      Supplier<String> score) {
        ShowKit.winnerScreen(ctx.plugin(), players, winnerName, score);
        fx.winner(winner.at());
        onWinner();
        // The crowd may be absent; the roar is then skipped.
        if (ctx.crowd() != null) ctx.crowd().roar(3000);
    }

    /** The show's own winner flourish. */
    protected void onWinner() {}

    @Override
    public final void ambient(List<Player> players) {
        // When packed, the generic fx ambient and the extra dressing run, and ambientPlain never
        // does.
        if (fx.packed()) {
            fx.ambient();
            ambientPacked();
            return;
        }
        ambientPlain(players);
    }

    /** The extra dressing when packets are on. */
    protected void ambientPacked() {}

    /** The show's ambient motion when packets are off. */
    protected abstract void ambientPlain(List<Player> players);

    @Override
    public final void countdown(int secondsLeft) {
        fx.countdown(secondsLeft);
    }

    @Override
    public final void go() {
        fx.go();
    }

    @Override
    public final DuelsFx effects() {
        return fx;
    }

    /** The scenery removed with the show. */
    protected abstract List<Entity> scenery();

    /** Forgets {@link #scenery()} once removed. */
    protected abstract void forgetScenery();

    @Override
    public final void remove() {
        // The motion is stopped first so it cannot move scenery that is being removed.
        stop();
        for (Entity e : scenery()) e.remove();
        forgetScenery();
    }

    @Override
    public final void removeLater(Plugin plugin) {
        stop();
        // The scenery is passed to the sweep before forgetScenery, so the sweep gets the current
        // entities.
        EntitySweep.later(plugin, scenery());
        forgetScenery();
    }

    /** Stops the motion, the generic fx and the show's own props. */
    private void stop() {
        // Nulling the task makes a second stop, such as remove after removeLater, skip the cancel.
        if (motion != null) motion.cancel();
        motion = null;
        fx.clear();
        clearProps();
    }

    /** Joins several entity lists into one. */
    @SafeVarargs
    static List<Entity> all(List<? extends Entity>... groups) {
        List<Entity> out = new ArrayList<>();
        // Group order and duplicates are kept; no groups give an empty list.
        for (List<? extends Entity> g : groups) out.addAll(g);
        return out;
    }
}
