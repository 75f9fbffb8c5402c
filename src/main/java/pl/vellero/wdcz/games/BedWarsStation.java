package pl.vellero.wdcz.games;

import java.util.function.IntPredicate;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

/**
 * Builds a side's base: its floor and wall, the fittings, the dock out to
 * the ring, ladders and crystal tips.
 */
final class BedWarsStation {

    private BedWarsStation() {}

    /**
     * a runs along the base axis and p across it.
     */
    @FunctionalInterface interface Top  { Material at(int a, int p, boolean rim); }
    @FunctionalInterface interface Cells { boolean test(int a, int p); }

    /**
     * The floor and the wall. Cells picked by {@code drop} sit one block
     * lower; from row 7 on a two-high wall is built with stairs up to it.
     */
    static void floor(World w, int ox, int oY, int oz, BedWarsLayout lay, int side,
                      BedWarsOrbita.Look look, Top surface, Cells drop) {
        BedWarsLayout.Frame f = lay.base(side);
        Material tint = ArenaBuilder.bwColor(side, "CONCRETE");
        BlockFace outward = BedWarsOrbita.face(f.dx(), f.dz());
        for (int a = -22; a <= 22; a++)
            for (int p = -22; p <= 22; p++) {
                if (!lay.inBase(a, p)) continue;
                boolean rim = lay.baseEdge(a, p);
                int x = ox + f.x(a, p), z = oz + f.z(a, p);
                // Picked cells sit one lower, and a block of look.smooth always lies under the
                // top.
                int sunk = drop.test(a, p) ? 1 : 0;
                int deck = oY - sunk;
                Material top = surface.at(a, p, rim);
                BedWarsOrbita.set(w, x, deck, z, top);
                BedWarsOrbita.set(w, x, deck - 1, z, look.smooth());
                // the wall, team-coloured along the rim and on its first row
                if (a >= 7) {
                    // Wall heights use oY, not deck, so the wall stays level over dropped cells.
                    // Row 7 is tinted on both layers, the rim only on the lower one.
                    BedWarsOrbita.set(w, x, oY + 1, z, rim ? tint : look.smooth());
                    BedWarsOrbita.set(w, x, oY + 2, z, a == 7 ? tint : top);
                }
                // stairs up to the wall
                if (!rim && a == 5)
                    BedWarsOrbita.directional(w, x, oY + 1, z, look.stairs(), outward);
                if (!rim && a == 6) {
                    BedWarsOrbita.set(w, x, oY + 1, z, look.smooth());
                    BedWarsOrbita.directional(w, x, oY + 2, z, look.stairs(), outward);
                }
            }
    }

    /** Iron bench, chests, slab counter and the spawn pads. */
    static void fittings(World w, int ox, int oz, int deck, BedWarsLayout.Frame f, int side,
                         BedWarsOrbita.Look look) {
        BlockFace away = BedWarsOrbita.face(-f.dx(), -f.dz());
        // bench
        for (int a = 12; a <= 14; a++) for (int p = -1; p <= 1; p++) {
            BedWarsOrbita.set(w, ox + f.x(a, p), deck, oz + f.z(a, p),
                    a == 13 && p == 0 ? Material.IRON_BLOCK : look.chisel());
        }
        // The chest and ender chest stand at p = 2 and p = 6, beside the 3x3 bench centred on (13,
        // 0), and face opposite the base axis.
        BedWarsOrbita.directional(w, ox + f.x(13, 2), deck + 1, oz + f.z(13, 2), Material.CHEST, away);
        BedWarsOrbita.directional(w, ox + f.x(13, 6), deck + 1, oz + f.z(13, 6), Material.ENDER_CHEST, away);
        // counter
        for (int p = 3; p <= 5; p++)
            BedWarsOrbita.shaped(w, ox + f.x(12, p), deck + 1, oz + f.z(12, p), look.slab(), null, false);
        // spawn pads
        Material colored = ArenaBuilder.bwColor(side, "STAINED_GLASS");
        for (int p : BedWarsLayout.SPAWN_P) {
            // A lamp under the tinted glass lights each pad from below.
            BedWarsOrbita.set(w, ox + f.x(10, p), deck - 1, oz + f.z(10, p), look.lamp());
            BedWarsOrbita.set(w, ox + f.x(10, p), deck, oz + f.z(10, p), colored);
        }
    }

    /**
     * A three-wide walkway eight blocks below the base, from {@code entrance}
     * along the base axis out to the ring. Rows that {@code broken} picks are
     * left out.
     */
    static void dock(World w, int ox, int oY, int oz, BedWarsLayout.Frame f, int entrance,
                     BedWarsOrbita.Look look, Material tint, IntPredicate broken) {
        int y = oY - 8;
        // Stops once the centre plank reaches RING_C (133) from the origin. The loop only ends if
        // that distance grows with a. A lamp marks every fourth row.
        for (int a = entrance; Math.hypot(f.x(a, 0), f.z(a, 0)) < 133.0; a++) {
            // A picked row loses all three planks. A null predicate picks none.
            if (broken != null && broken.test(a)) continue;  // missing plank
            for (int p = -1; p <= 1; p++)
                BedWarsOrbita.set(w, ox + f.x(a, p), y, oz + f.z(a, p),
                        p != 0 ? look.smooth() : a % 4 == 0 ? look.lamp() : tint);
        }
    }

    /** A ladder column from {@code fromY} up to {@code toY}, facing out of the base. */
    static void ladder(World w, int ox, int oz, BedWarsLayout.Frame f, int a, int p, int fromY, int toY) {
        BlockFace face = BedWarsOrbita.face(-f.dx(), -f.dz());
        // Nothing is placed when fromY is above toY.
        for (int y = fromY; y <= toY; y++)
            BedWarsOrbita.directional(w, ox + f.x(a, p), y, oz + f.z(a, p), Material.LADDER, face);
    }

    /** An upward amethyst cluster at the given spot. */
    static void crystalTip(World w, int x, int top, int z) {
        BedWarsOrbita.directional(w, x, top, z, Material.AMETHYST_CLUSTER, BlockFace.UP);
    }
}
