/*
 * Wires the "rdzen" arena into WarpArena by delegating building, field resets, the cover theme and
 * crowd spots to RdzenBuilder, and staging to RdzenShow.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import org.bukkit.World;

/** RDZEŃ arena: built and reset by {@link RdzenBuilder}, staged by {@link RdzenShow}. */
final class RdzenArena extends WarpArena {
    /**
     * Returned by buildId, separate from the plain id "rdzen".
     */
    private static final String ID = "rdzen:code:1";

    @Override
    public String id() {
        return "rdzen";
    }

    @Override
    public String buildId() {
        return ID;
    }

    @Override
    void resetField(World w, int ox, int oy, int oz, Covers covers) {
        RdzenBuilder.reset(w, ox, oy, oz, covers);
    }

    @Override
    Covers.Theme theme() {
        return RdzenBuilder.COVER;
    }

    @Override
    public void raise(World w, int ox, int oy, int oz) {
        RdzenBuilder.build(w, ox, oy, oz);
    }

    @Override
    public List<Spot> crowdSpots() {
        return RdzenBuilder.crowdSpots();
    }

    @Override
    public int crowdVariantFrom() {
        return 1;
    }

    /**
     * Each call creates a fresh RdzenShow for the given stage context.
     */
    @Override
    public DuelsArena.ArenaShow stage(DuelsArena.Stage ctx) {
        return new RdzenShow(ctx);
    }
}
