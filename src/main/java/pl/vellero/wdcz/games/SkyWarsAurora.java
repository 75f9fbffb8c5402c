/*
 * Supplies block choices and small structure builders for a snow-and-ice SkyWars theme by filling
 * the hooks of SkyWarsTheme: ground, rim, underside, landmark, terraces and decorations. Choices
 * are deterministic. Each hook mixes a seed or fixed constant with BridgeGorge.noise for smooth
 * patches and BridgeGorge.hash for per-block variation, so equal inputs give equal blocks. Solid
 * blocks go through BedWarsOrbita.set, while snow layers go through the private snow helper, which
 * places them only into air.
 */
package pl.vellero.wdcz.games;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Snow;

/** Motyw SkyWars „Lodowce Aurora": śnieg i lód z kwarcowymi elementami i morskimi latarniami. */
final class SkyWarsAurora extends SkyWarsTheme {

    private static final Material SNOW = Material.SNOW_BLOCK;
    private static final Material CALCITE = Material.CALCITE;
    private static final Material ICE = Material.PACKED_ICE;
    private static final Material BLUE = Material.BLUE_ICE;
    private static final Material LAMP = Material.SEA_LANTERN;
    private static final Material QUARTZ = Material.SMOOTH_QUARTZ;
    private static final Material BRICK = Material.QUARTZ_BRICKS;
    private static final Material PATH = Material.PRISMARINE_BRICKS;
    private static final Material STAIRS = Material.QUARTZ_STAIRS;
    private static final Material PILLAR = Material.QUARTZ_PILLAR;
    private static final Material CHISELED = Material.CHISELED_QUARTZ_BLOCK;

    /**
     * The rock palette is indexed by hash in ground() and by position in rock().
     */
    private static final Material[] ROCK = {
            Material.CALCITE, Material.DIORITE, Material.POLISHED_DIORITE};

    SkyWarsAurora() {
        super("aurora", "Lodowce Aurora");
    }

    @Override SkyWarsMap.Layout layout() { return SkyWarsMap.Layout.RINGS; }
    @Override Material plaza() { return QUARTZ; }
    @Override Material ringLight() { return LAMP; }

    /** Podłoże: głównie śnieg z kalcytem, w plamach skała. */
    @Override
    Material ground(int seed, double u, double v, int lu, int lv) {
        double patch = BridgeGorge.noise(seed + 11, u / 4.5 + 50, v / 4.5 + 50);
        double h = BridgeGorge.hash(seed + 2, lu, lv);
        // Noise over u, v scaled by 4.5 sets broad patches, and the hash on lu, lv picks within
        // one. Above 0.68 the block is rock, from 0.60 to 0.68 it is an even snow/calcite mix, and
        // below that calcite appears only when the hash exceeds 0.95. The modulo keeps the index
        // in range if the hash reaches 1.
        if (patch > 0.68) return ROCK[(int) (h * ROCK.length) % ROCK.length];         // skalista plama
        if (patch > 0.60) return h > 0.5 ? CALCITE : SNOW;             // pas śniegu z kalcytem
        return h > 0.95 ? CALCITE : SNOW;                              // główne śnieżne pole
    }

    @Override
    Material rim(int seed, int lu, int lv) {
        double h = BridgeGorge.hash(seed + 5, lu, lv);
        // A hash above 0.9 gives chiseled quartz, from 0.75 to 0.9 quartz bricks, and smooth
        // quartz otherwise.
        return h > 0.9 ? CHISELED : h > 0.75 ? BRICK : QUARTZ;
    }

    @Override Material path() { return PATH; }
    @Override Material centerFloor() { return SNOW; }

    /** Szron: warstwy śniegu na śnieżnym podłożu, grubsze przy wyższym szumie. */
    @Override
    void dress(World w, int x, int y, int z, int seed, double u, double v, Material top) {
        if (top != SNOW) return;
        double n = BridgeGorge.noise(seed + 17, u / 3.5 + 80, v / 3.5 + 80);
        // Layers grow with n above 0.60. For n = 0.8, (0.2 / 0.4 × 3) = 1.5 truncates to 1, giving
        // 2 layers; the min caps the result at 3 layers.
        if (n > 0.60) snow(w, x, y, z, 1 + Math.min(2, (int) ((n - 0.60) / 0.40 * 3)));
    }

    /** Lodowiec: ciągły masyw za otworem zespołu, z poszarpanym wierzchem, zwężający się ku
     *  końcom łuku. */
    @Override
    int landmarkHeight(SkyWarsMap.Plan plan, double u, double v) {
        // du measures depth past 1.5 into the team side, with that edge wobbling along v by 0.6
        // times the noise's deviation from 0.5.
        double du = u - 1.5 - 0.6 * ((BridgeGorge.noise(4700, v / 2.5 + 30, 7) - 0.5));
        if (du < 0) return 0;
        int ts = plan.teamSize();
        int top = SkyWarsMap.peak(ts);
        // Across du the height blends from 4 toward top over the first 45% of the width (the
        // crest), then from top toward 2 beyond it, with BridgeGorge.smooth as the blend factor.
        double width = plan.teamHalf() + 0.5 - 1.5;
        double crest = width * 0.45;
        double h = du <= crest ? 4 + (top - 4) * BridgeGorge.smooth(du / crest)
                : 2 + (top - 2) * (1 - BridgeGorge.smooth((du - crest) / (width - crest)));
        // pełna wysokość w zasięgu otworu, dalej zwężenie do końca łuku zespołu
        double full = SkyWarsMap.holeReach(ts) + 2.5;
        double end = plan.teamArc() / 2.0 - 0.5;
        double av = Math.abs(v);
        // Taper example: full = 5 and end = 9 with av = 7 give 1 − 2/4 = 0.5; from end onward it
        // clamps to 0.
        double taper = av <= full ? 1 : Math.max(0, 1 - (av - full) / (end - full));
        // The jag adds (noise − 0.5) × 3 to the height before the taper scales it.
        double jag = (BridgeGorge.noise(4710, u / 2.0 + 40, v / 2.0 + 40) - 0.5) * 3.0;
        int height = (int) Math.round((h + jag) * taper);
        if (av <= full && du <= 2.5) height = Math.max(height, 4); // mur sięga samego otworu
        // Negative heights from the jag clamp to 0, meaning no landmark block in this column.
        return Math.max(0, height);
    }

    @Override
    Material landmarkBase(int seed, int lu, int lv) { return ICE; }

    /** Słojowanie lodu: co kilka bloków wchodzi jaśniejsza warstwa; czubek zwieńczony szronem. */
    @Override
    void landmarkColumn(World w, int x, int y0, int z, int seed, int height,
                        SkyWarsMap.Plan plan, double u, double v, int lu, int lv) {
        int peak = SkyWarsMap.peak(plan.teamSize());
        // przesunięcie słoja per kolumna, żeby warstwy nie układały się na jednej wysokości
        int shift = (int) Math.round(BridgeGorge.noise(seed + 33, lu / 3.0 + 9, lv / 3.0 + 9) * 4);
        for (int k = 1; k <= height; k++) {
            // The top block is snow when the hash exceeds 0.35. Below it every fifth layer, offset
            // by shift, is blue ice: shift 2 makes k = 3, 8, 13 blue.
            Material material = k == height && BridgeGorge.hash(seed + 31, lu, lv) > 0.35 ? SNOW
                    : Math.floorMod(k + shift, 5) == 0 ? BLUE : ICE;
            BedWarsOrbita.set(w, x, y0 + k, z, material);
        }
        double h = BridgeGorge.hash(seed + 43, lu, lv);
        if (height >= peak - 2 && h > 0.86) { // lodowa iglica przy szczycie
            // Spire length is 2 + (int)((h − 0.86) / 0.14 × 3), so h = 0.93 gives 3 blocks, ending
            // in blue ice.
            int spire = 2 + (int) ((h - 0.86) / 0.14 * 3);
            for (int k = 1; k <= spire; k++)
                BedWarsOrbita.set(w, x, y0 + height + k, z, k == spire ? BLUE : ICE);
        } else if (BridgeGorge.hash(seed + 47, lu, lv) > 0.7)
            snow(w, x, y0 + height + 1, z, 1 + (int) (h * 2));
    }

    @Override Material holeLight() { return LAMP; }

    /** Spód wyspy: kwarc z lampami na krawędzi, w środku lód z niebieskimi wtrąceniami. */
    @Override
    Material under(int seed, int lu, int lv, int k, int depth, int total, boolean rim, boolean speckled) {
        // On the rim a lamp appears only at layer depth when the hash exceeds 0.6. Layer total is
        // the blue-ice bottom. The hash input lu × 7 + k changes with k, so blue speckles below
        // depth vary per layer.
        if (rim) return k == depth && BridgeGorge.hash(seed + 7, lu, lv) > 0.6 ? LAMP : QUARTZ;
        if (k == total) return BLUE;
        return speckled && k > depth && BridgeGorge.hash(seed + 29, lu * 7 + k, lv) > 0.8 ? BLUE : ICE;
    }

    @Override void hanging(World w, int x, int y, int z) {
        BedWarsOrbita.set(w, x, y, z, Material.IRON_CHAIN);
        lantern(w, x, y - 1, z, Material.LANTERN, true);
    }

    /** Słupek z kwarcu z latarnią na szczycie; niski dostaje czapę śniegu. */
    @Override
    void post(World w, int x, int y, int z, int height) {
        // Posts of height 3 or more end in chiseled quartz with a lantern above; shorter ones are
        // all pillar with two snow layers on top.
        for (int k = 0; k < height; k++)
            BedWarsOrbita.set(w, x, y + k, z, k == height - 1 && height >= 3 ? CHISELED : PILLAR);
        if (height >= 3) lantern(w, x, y + height, z, Material.LANTERN, false);
        else snow(w, x, y + height, z, 2);
    }

    @Override
    void rock(World w, int x, int y0, int z) {
        // głaz 3x3: wyższy środek, niższe narożniki, przykryty śniegiem
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // The hash uses the absolute position and fixed seed 4500, so the boulder's shape
            // depends only on where it stands.
            double h = BridgeGorge.hash(4500, x + dx, z + dz);
            // For h below 1 the centre is 3 high, edges 1–2 and corners 0–1; a corner of height 0
            // places no stone but still tries snow at y0 + 1.
            int height = dx == 0 && dz == 0 ? 3 : dx == 0 || dz == 0 ? 1 + (int) (h * 2) : (int) (h * 1.6);
            for (int k = 1; k <= height; k++)
                BedWarsOrbita.set(w, x + dx, y0 + k, z + dz, k == height && h > 0.8 ? ICE
                        : ROCK[Math.floorMod(x + dx + 3 * (z + dz) + k, ROCK.length)]);
            snow(w, x + dx, y0 + height + 1, z + dz, 1 + (int) (h * 2));
        }
    }

    @Override
    void spike(World w, int x, int y, int z, int height) {
        // lodowa igła z kryształami ametystu u nasady
        for (int k = 0; k < height; k++)
            BedWarsOrbita.set(w, x, y + k, z, k == height - 1 ? BLUE : ICE);
        BedWarsOrbita.set(w, x, y + height, z, Material.END_ROD);      // świetlik igły
        // Amethyst and ice accents sit beside the base at x + 1 and z − 1.
        BedWarsOrbita.set(w, x + 1, y, z, ICE);
        BedWarsOrbita.set(w, x + 1, y + 1, z, BLUE);
        BedWarsOrbita.set(w, x + 1, y + 2, z, Material.AMETHYST_CLUSTER);
        BedWarsOrbita.set(w, x, y, z - 1, Material.AMETHYST_BLOCK);
        BedWarsOrbita.set(w, x, y + 1, z - 1, Material.AMETHYST_CLUSTER);
    }

    @Override
    void feature(World w, int x, int y0, int z) {
        // ametystowy rdzeń w otoczeniu bazaltu i kalcytu; jedna strona (dx == 1) ukruszona
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            boolean core = dx == 0 && dz == 0;
            boolean broken = dx == 1;
            // Heights are 4 for the core, 3 for the edge centres and 2 for the corners, each one
            // lower on the dx = 1 side, which is all calcite.
            int height = core ? 4 : dx == 0 || dz == 0 ? 3 : 2;
            height -= broken ? 1 : 0;
            for (int k = 1; k <= height; k++)
                BedWarsOrbita.set(w, x + dx, y0 + k, z + dz, core ? Material.AMETHYST_BLOCK
                        : broken || k == height ? Material.CALCITE : Material.SMOOTH_BASALT);
            if (core || broken)
                BedWarsOrbita.set(w, x + dx, y0 + height + 1, z + dz, Material.AMETHYST_CLUSTER);
            else snow(w, x + dx, y0 + height + 1, z + dz, 1);
        }
    }

    @Override
    void gate(World w, int ox, int y0, int oz, double a, double rho) {
        double cos = Math.cos(a), sin = Math.sin(a);
        // Walks along the tangent at angle a and radius rho in half-block steps, 11 samples from
        // −2.5 to 2.5, each rounded to the nearest block, so a rotated beam has no holes.
        for (double l = -2.5; l <= 2.5; l += 0.5) {
            int x = ox + (int) Math.floor(rho * cos - l * sin + 0.5);
            int z = oz + (int) Math.floor(rho * sin + l * cos + 0.5);
            // Legs stand only at l = ±2; the comparison uses a tolerance because l is a double.
            boolean leg = Math.abs(Math.abs(l) - 2) < 0.01;
            if (leg) for (int y = 1; y <= 4; y++) BedWarsOrbita.set(w, x, y0 + y, z, PILLAR);
            BedWarsOrbita.set(w, x, y0 + 5, z, leg ? CHISELED : BRICK);
            snow(w, x, y0 + 6, z, 1);
        }
        int x = ox + (int) Math.floor(rho * cos + 0.5);
        int z = oz + (int) Math.floor(rho * sin + 0.5);
        // The lantern hangs under the beam at the centre, where l = 0.
        lantern(w, x, y0 + 4, z, Material.LANTERN, true);
    }

    @Override void marker(World w, int x, int y, int z) {
        BedWarsOrbita.set(w, x, y, z, Material.SPRUCE_FENCE);
        lantern(w, x, y + 1, z, Material.LANTERN, false);
    }

    @Override
    Material terrace(int x, int z, boolean top, boolean rim, boolean column, boolean light) {
        // Top layers reuse rim() and ground() with fixed seed 4600 and x, z in every coordinate
        // slot. Lower layers are ice inside, while rim blocks become pillar, lamp or brick in that
        // order of flag priority.
        if (top) return rim ? rim(4600, x, z) : ground(4600, x, z, x, z);
        return !rim ? ICE : column ? PILLAR : light ? LAMP : BRICK;
    }

    @Override Material stairs() { return STAIRS; }
    @Override Material stairFill() { return BRICK; }

    /** Iglica: słup niebieskiego lodu z lampą i czterema lodowymi odłamkami wokół. */
    @Override
    void spire(World w, int ox, int y0, int oz, int base) {
        // Blue-ice shaft from base + 1 to base + 7 with a lamp at base + 4.
        for (int y = base + 1; y <= base + 7; y++)
            BedWarsOrbita.set(w, ox, y, oz, y == base + 4 ? LAMP : BLUE);
        BedWarsOrbita.set(w, ox, base + 8, oz, Material.END_ROD); // iskra szczytowa
        // Each shard is {dx, dz, height}: diagonal columns of 4, 3, 5 and 2 blocks with a blue tip
        // and an amethyst cluster above.
        int[][] shards = {{1, 1, 4}, {-1, 1, 3}, {-1, -1, 5}, {1, -1, 2}};
        for (int[] shard : shards) {
            for (int k = 0; k < shard[2]; k++)
                BedWarsOrbita.set(w, ox + shard[0], base + 1 + k, oz + shard[1],
                        k == shard[2] - 1 ? BLUE : ICE);
            BedWarsOrbita.set(w, ox + shard[0], base + 1 + shard[2], oz + shard[1],
                    Material.AMETHYST_CLUSTER);
        }
    }

    /** Czapa śniegu: warstwy SNOW, stawiane tylko w miejscu powietrza. */
    private static void snow(World w, int x, int y, int z, int layers) {
        Block b = w.getBlockAt(x, y, z);
        // Never replaces a non-air block; the false arguments skip physics updates.
        if (!b.getType().isAir()) return;
        b.setType(Material.SNOW, false);
        if (layers > 1 && b.getBlockData() instanceof Snow snow) {
            // Counts above the block's maximum are clamped, and a single layer needs no data
            // change.
            snow.setLayers(Math.min(snow.getMaximumLayers(), layers));
            b.setBlockData(snow, false);
        }
    }
}
