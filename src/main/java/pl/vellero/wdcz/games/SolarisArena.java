/*
 * Connects the Solaris arena to the WarpArena framework: building, resetting, the cover theme and
 * the crowd spots are all delegated to SolarisBuilder, while the show for a match comes from
 * SolarisShow.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import org.bukkit.World;

/**
 * The Solaris arena, built and reset by {@link SolarisBuilder}.
 */
final class SolarisArena extends WarpArena {

    /**
     * buildId returns this value, which differs from the plain name returned by id().
     */
    private static final String ID = "solaris:code:1";

    @Override
    public String buildId() {
        return ID;
    }

    @Override
    public String id() {
        return "solaris";
    }

    @Override
    public void raise(final World w, final int ox, final int oy, final int oz) {
        SolarisBuilder.build(w, ox, oy, oz);
    }

    @Override
    void resetField(final World w, final int ox, final int oy, final int oz, final Covers covers) {
        // Unlike raise, the reset also passes the caller's Covers on to the builder.
        SolarisBuilder.reset(w, ox, oy, oz, covers);
    }

    @Override
    Covers.Theme theme() {
        return SolarisBuilder.COVER;
    }

    @Override
    public List<Spot> crowdSpots() {
        return SolarisBuilder.crowdSpots();
    }

    @Override
    public int crowdVariantFrom() {
        return 19;
    }

    @Override
    public DuelsArena.ArenaShow stage(final DuelsArena.Stage ctx) {
        // A new SolarisShow is created on every call, bound to the given stage context.
        return new SolarisShow(ctx);
    }
}
