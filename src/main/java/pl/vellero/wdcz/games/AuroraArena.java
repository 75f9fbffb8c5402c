package pl.vellero.wdcz.games;

import java.util.List;

import org.bukkit.World;

/**
 * The Aurora variant of {@link WarpArena}: its build, field reset, cover theme,
 * crowd spots and show.
 */
final class AuroraArena extends WarpArena {
    /** The build id. */
    private static final String ID = "aurora:code:1";

    @Override public String buildId() { return ID; }
    @Override public String id() { return "aurora"; }
    @Override public void raise(World w, int ox, int oy, int oz) {
        AuroraBuilder.build(w, ox, oy, oz);
    }
    @Override void resetField(World w, int ox, int oy, int oz, Covers covers) {
        AuroraBuilder.reset(w, ox, oy, oz, covers);
    }
    @Override Covers.Theme theme() { return AuroraBuilder.COVER; }
    @Override public List<Spot> crowdSpots() { return AuroraBuilder.crowdSpots(); }
    /**
     * The value is returned as is, with no range shown here.
     */
    @Override public int crowdVariantFrom() { return 7; }

    @Override
    public DuelsArena.ArenaShow stage(DuelsArena.Stage ctx) {
        // Each stage call builds a fresh show, with its own props, motion task and fx.
        return new AuroraShow(ctx);
    }
}
