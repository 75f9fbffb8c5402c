package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The far end of the crowd: distant spots are bucketed by bearing into angular
 * sectors, and each sector is drawn by one item display carrying a merged
 * silhouette model of all its figures.
 */
final class CrowdSectors {

    /** Angular resolution of a sector, in degrees. */
    static final double SECTOR_DEG = 15.0;
    /** A sector is only built when it stands for at least this many figures. */
    static final int MIN_FIGURES = 2;
    /** How far a figure's clone is lifted, per unit of scale, above its sole. */
    static final float DROP_BLOCKS = 1.0f;

    private CrowdSectors() {}

    /**
     * One sector: its model name, origin, turn, display scale and the figures
     * it stands in for.
     */
    record Sector(String model, Vector3f origin, float yaw, float size, List<Figure> figures) {

        Quaternionf rotation() {
            return turn(yaw);
        }
    }

    /**
     * Where one figure stands inside its sector, in the sector's turned frame,
     * and how large it is.
     */
    record Figure(int member, int variant, Vector3f offset, float scale) {}

    /** The turn applied for a given yaw, shared by the sector display and its figure offsets. */
    static Quaternionf turn(float yaw) {
        // Negated and offset by a half turn: yaw 0 turns by -180°, and yaw 90 turns by -270°,
        // which is the same as +90°.
        return new Quaternionf().rotationY((float) Math.toRadians(-(yaw + 180.0F)));
    }

    /**
     * Buckets the tier>=2 spots by bearing from the arena centre and builds one
     * sector per bucket with enough figures.
     */
    static List<Sector> plan(String arena, List<Spot> spots, int[] variants) {
        return plan(arena, spots, variants, DuelsField.CLASSIC);
    }

    /**
     * The bearing is taken over the field's {@code rx × rz} proportions, so a
     * long field splits its sectors evenly around its own shape.
     */
    static List<Sector> plan(String arena, List<Spot> spots, int[] variants, DuelsField field) {
        // A TreeMap hands buckets out in ascending order, so sectors and their model names come
        // out in bearing order.
        Map<Integer, List<Integer>> buckets = new TreeMap<>();
        for (int i = 0; i < spots.size(); i++) {
            Spot s = spots.get(i);
            if (Crowd.tier(s, field) < 2) {
                continue;
            }
            // This equals atan2(dz/rz, dx/rx) scaled by a common factor. With rx 60 and rz 30, a
            // spot at (60, 30) sits at 45°. Adding π moves the range to [0, 2π].
            double a = Math.atan2((double) s.dz() * field.rx(), (double) s.dx() * field.rz()) + Math.PI;
            // The bucket is floor(degrees / 15) modulo 24. So 0-15° is bucket 0, and an exact 360°
            // folds back into bucket 0 rather than making a 25th.
            int b = (int) Math.floor(Math.toDegrees(a) / SECTOR_DEG)
                    % (int) Math.round(360.0 / SECTOR_DEG);
            buckets.computeIfAbsent(b, k -> new ArrayList<>()).add(i);
        }
        List<Sector> out = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> e : buckets.entrySet()) {
            List<Integer> idx = e.getValue();
            // Spots in a bucket with too few figures get no sector at all.
            if (idx.size() < MIN_FIGURES) {
                continue;
            }
            double px = 0.0;
            double pz = 0.0;
            // Seed for the minimum. Every kept bucket has at least two spots, so this value is
            // always replaced.
            double py = Double.MAX_VALUE;
            double sx = 0.0;
            double sz = 0.0;
            for (int i : idx) {
                Spot s = spots.get(i);
                px += s.dx() + 0.5;
                pz += s.dz() + 0.5;
                py = Math.min(py, s.dy());
                // Yaws are averaged as unit vectors, so 350° and 10° average to 0°, not 180°.
                double r = Math.toRadians(s.yaw());
                sx += Math.cos(r);
                sz += Math.sin(r);
            }
            // Origin is the mean block centre on x and z, and the lowest spot on y.
            Vector3f origin = new Vector3f(
                    (float) (px / idx.size()), (float) py, (float) (pz / idx.size()));
            float yaw = (float) Math.toDegrees(Math.atan2(sz, sx));
            // Offsets are recorded in the sector's own turned frame: undo the turn.
            Quaternionf back = turn(yaw).conjugate();
            List<Figure> fig = new ArrayList<>();
            float size = 1.0f;
            for (int i : idx) {
                Spot s = spots.get(i);
                float scale = CrowdFigures.S * CrowdFigures.heightOf(Crowd.seedOf(s));
                Vector3f rel = new Vector3f(
                        s.dx() + 0.5f - origin.x, s.dy() - origin.y, s.dz() + 0.5f - origin.z);
                back.transform(rel);
                // Lift the clone by its own drop so its feet land on the figure's.
                rel.y += DROP_BLOCKS * scale;
                fig.add(new Figure(i, variants[i], rel, scale));
                // The display scale must be large enough to reach every figure.
                for (float c : new float[] {rel.x, rel.y, rel.z}) {
                    // This equals |c|·2/3 + scale, so c = 3 at scale 1 needs 3.0. Size never drops
                    // below 1.
                    size = Math.max(size, (16.0f * Math.abs(c) + 24.0f * scale) / 24.0f);
                }
            }
            // Rounded up to a quarter.
            size = (float) Math.ceil(size * 4.0f) / 4.0f;
            // Group also looks up the raised model under this name plus "_up".
            out.add(new Sector("crowdfar_" + arena + "_" + e.getKey(), origin, yaw, size, fig));
        }
        return out;
    }

    /**
     * One display drives every figure of a sector: it shows the raised model
     * while more than half of the sector's figures are raised.
     */
    static final class Group {

        private final ItemDisplay display;
        private final ItemStack calm;
        private final ItemStack up;
        /**
         * One flag per figure, indexed by slot.
         */
        private final boolean[] raised;
        private boolean shownUp;

        Group(World world, int ox, int oy, int oz, Sector s) {
            this.calm = CrowdFigures.Rig.model(s.model());
            this.up = CrowdFigures.Rig.model(s.model() + "_up");
            this.raised = new boolean[s.figures().size()];
            // The display carries the sector turn, matching the frame the offsets were recorded in.
            Location at = new Location(world, ox + s.origin().x, oy + s.origin().y, oz + s.origin().z, 0f, 0f);
            this.display = world.spawn(at, ItemDisplay.class, d -> {
                d.setPersistent(false);
                d.setItemStack(calm);
                d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                d.setViewRange(2.0f);
                d.setBrightness(new Display.Brightness(15, 15));
                // Applied as translation, left rotation, scale, right rotation. The model is
                // half-turned first, then scaled by size, then turned by the sector yaw.
                d.setTransformation(new Transformation(
                        new Vector3f(), s.rotation(),
                        new Vector3f(s.size()),
                        new Quaternionf().rotationY((float) Math.PI)));
                float[] box = box(s);
                Cull.box(d, box[0], box[1]);
            });
        }

        /**
         * The sector display's box: twice the widest figure reach by the
         * topmost figure's top. Returned raw; {@link Cull#box} rounds it up.
         */
        static float[] box(Sector s) {
            float side = 0.0f;
            float top = 0.0f;
            for (Figure f : s.figures()) {
                // Example: offset (3, 1, 4) at scale 1 gives side 5 + 2.5 = 7.5 and top 1 - 1 + 4
                // = 4, so the box is 15 wide and 4 high.
                side = Math.max(side, (float) Math.hypot(f.offset().x, f.offset().z)
                        + 2.5f * f.scale());
                // Subtracting the lift brings the height back to the figure's sole.
                top = Math.max(top, f.offset().y - DROP_BLOCKS * f.scale()
                        + 4.0f * f.scale());
            }
            return new float[] {2.0f * side, top};
        }

        /**
         * The handle for figure {@code slot}: only slot 0 owns the display, the
         * others only report their pose.
         */
        CrowdFigures.Figure figure(int slot) {
            return new CrowdFigures.Figure() {
                @Override
                public java.util.List<Entity> entities() {
                    // Only slot 0 lists the display, so it is counted and removed once rather than
                    // once per figure.
                    return slot == 0 ? java.util.List.of(display) : java.util.List.of();
                }

                @Override
                public void pose(CrowdPose pose, double t, double phase) {
                    // Other slots only record their flag. Their change shows the next time slot 0
                    // is posed, which reads the others as last set.
                    raised[slot] = pose != CrowdPose.CALM;
                    if (slot == 0) {
                        apply();
                    }
                }

                @Override
                public void remove() {
                    if (slot == 0 && display.isValid()) {
                        display.remove();
                    }
                }
            };
        }

        /** True while the sector shows its raised model. */
        boolean raisedNow() {
            return shownUp;
        }

        /** The sector's display. */
        ItemDisplay display() {
            return display;
        }

        private void apply() {
            int n = 0;
            for (boolean r : raised) {
                if (r) {
                    n++;
                }
            }
            // Strict majority: 3 of 6 raised stays calm, while 4 of 6 or 2 of 3 raise.
            boolean want = n * 2 > raised.length;
            // The item is swapped only on a change. While the display is invalid, shownUp keeps
            // the model last shown.
            if (want != shownUp && display.isValid()) {
                shownUp = want;
                display.setItemStack(want ? up : calm);
            }
        }
    }
}
