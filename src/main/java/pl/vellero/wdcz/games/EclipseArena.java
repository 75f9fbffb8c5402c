/*
 * Hands the Eclipse arena's building, field reset, cover theme and crowd spots to EclipseBuilder,
 * reports the id "eclipse", and gives each stage context its own EclipseShow.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import org.bukkit.World;

final class EclipseArena extends WarpArena {

    /**
     * Build key returned by buildId, in the same id:code:version shape that DuelsMap gives its
     * pool entries.
     */
    private static final String ID = "eclipse:code:1";

    @Override public String buildId() { return ID; }

    @Override public String id() { return "eclipse"; }

    @Override public void raise(World w, int ox, int oy, int oz) {
        EclipseBuilder.build(w, ox, oy, oz);
    }

    @Override void resetField(World w, int ox, int oy, int oz, Covers covers) {
        EclipseBuilder.reset(w, ox, oy, oz, covers);
    }

    @Override Covers.Theme theme() { return EclipseBuilder.COVER; }

    @Override public List<Spot> crowdSpots() { return EclipseBuilder.crowdSpots(); }

    @Override public int crowdVariantFrom() { return 13; }

    @Override public DuelsArena.ArenaShow stage(DuelsArena.Stage ctx) { return new EclipseShow(ctx); }
}
