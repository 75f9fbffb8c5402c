package pl.vellero.wdcz.games;

/**
 * Resource-generator tables — pure and data-driven, so every user of the numbers reads the same
 * values. Rates are in items per minute.
 */
public final class GeneratorSchedule {

    /**
     * What a generator produces.
     */
    public enum Resource {IRON, GOLD, DIAMOND, EMERALD}

    private GeneratorSchedule() {
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Forge — levels 0-4                                                                       */

    /**
     * The forge's top level.
     */
    public static final int MAX_FORGE = 4;

    /**
     * Price to upgrade FROM {@code current} (0-3) to {@code current+1}: 2/4/6/8.
     */
    private static final int[] FORGE_PRICE = {2, 4, 6, 8};

    public static final int FORGE_EMERALDS = 3;

    /**
     * Clamps any forge value into 0-4 so the per-level tables can't be indexed out of bounds;
     * level(7) is 4 and level(-1) is 0.
     */
    private static int level(int forge) {
        return Math.max(0, Math.min(MAX_FORGE, forge));
    }

    /**
     * The team factor: half the team size, at least one.
     */
    public static double teamFactor(int teamSize) {
        // Examples: size 1 gives 1.0 (the floor), 3 gives 1.5, 4 gives 2.0.
        return Math.max(1, teamSize / 2.0);
    }

    /**
     * Price of the next forge level, or {@code 0} outside levels 0-3.
     */
    public static int forgePrice(int current) {
        // The guard keeps the index within FORGE_PRICE's four entries; at MAX_FORGE there is no
        // next level.
        return (current < 0 || current >= MAX_FORGE) ? 0 : FORGE_PRICE[current];
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Iron / gold — rate + storage cap scale with the forge                                    */

    private static final int[] IRON_PER_MINUTE = {30, 45, 60, 60, 90};
    /**
     * Indexed by forge level 0-4, so every table needs MAX_FORGE + 1 entries. Levels 2 and 3 share
     * a rate; level 3 adds the emerald bonus instead.
     */
    private static final int[] IRON_CAP = {128, 192, 256, 256, 384};
    private static final int[] GOLD_PER_MINUTE = {10, 15, 20, 20, 30};
    private static final int[] GOLD_CAP = {32, 48, 64, 64, 96};

    /**
     * Base items per minute at a forge level.
     */
    public static double basePerMinute(Resource resource, int forge) {
        return switch (resource) {
            case IRON -> IRON_PER_MINUTE[level(forge)];
            case GOLD -> GOLD_PER_MINUTE[level(forge)];
            // diamonds never come from the forge
            case DIAMOND -> 0;
            // 40.0 / 60.0 is about 0.667 a minute, so one emerald every 90 s from level 3 up.
            case EMERALD -> level(forge) >= 3 ? FORGE_EMERALD_PER_MINUTE : 0;
        };
    }

    /**
     * Pile cap of a forge generator at a forge level.
     */
    public static int baseCap(Resource resource, int forge) {
        return switch (resource) {
            case IRON -> IRON_CAP[level(forge)];
            case GOLD -> GOLD_CAP[level(forge)];
            case DIAMOND -> 0;
            // The emerald cap is 2 at every level, including levels below 3 where the rate is 0.
            case EMERALD -> FORGE_EMERALD_CAP;
        };
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Emerald — the forge bonus from level 3 up                                                 */

    /**
     * Bonus emeralds per minute from forge level 3 up — 40 an hour.
     */
    private static final double FORGE_EMERALD_PER_MINUTE = 40.0 / 60.0;

    private static final int FORGE_EMERALD_CAP = 2;

    /* ---------------------------------------------------------------------------------------- */
    /* Diamond / emerald fields — tier 1 at the start, rising to tier 3                         */

    /**
     * Field age (seconds) at which each tier starts: diamonds reach tier 2 at 4:00 and tier 3 at
     * 12:00; emeralds at 8:00 and 16:00.
     */
    private static final int[] DIAMOND_FROM = {0, 240, 720};
    /**
     * Seconds per item at tiers 1-3; fieldPerMinute turns these into rates, e.g. diamond tier 2 is
     * 60 / 20 = 3 a minute.
     */
    private static final int[] DIAMOND_EVERY = {30, 20, 12};
    private static final int[] DIAMOND_CAP = {4, 6, 8};
    private static final int[] EMERALD_FROM = {0, 480, 960};
    private static final int[] EMERALD_EVERY = {60, 40, 25};
    private static final int[] EMERALD_CAP = {2, 3, 4};

    /**
     * Every resource other than DIAMOND, including IRON and GOLD, reads the emerald table.
     */
    private static int[] from(Resource resource) {
        return resource == Resource.DIAMOND ? DIAMOND_FROM : EMERALD_FROM;
    }

    /**
     * The tier (1/2/3) a field shows at a given age.
     */
    public static int tier(Resource resource, long second) {
        int[] from = from(resource);
        int tier = 1;
        // The loop keeps the highest tier whose start has passed, so the start ages must ascend.
        // Diamond at 300 s: 300 >= 240 but < 720, giving tier 2.
        for (int i = 1; i < from.length; i++) {
            if (second >= from[i]) {
                tier = i + 1;
            }
        }
        return tier;
    }

    /**
     * Seconds until the next tier, or {@code -1} at the top tier.
     */
    public static long nextTierIn(Resource resource, long second) {
        int tier = tier(resource, second);
        int[] from = from(resource);
        // Tier is 1-based, so from[tier] is the next tier's start. Diamond at 300 s gives 720 -
        // 300 = 420; at tier 3 the index equals the length, giving -1.
        return tier >= from.length ? -1 : from[tier] - second;
    }

    /**
     * Per-field drip in items per minute at a tier.
     */
    public static double fieldPerMinute(Resource resource, int tier) {
        // Clamps the tier to 1-3, then shifts it to a 0-based index.
        int t = Math.max(1, Math.min(3, tier)) - 1;
        return 60.0 / (resource == Resource.DIAMOND ? DIAMOND_EVERY[t] : EMERALD_EVERY[t]);
    }

    /**
     * Per-field pile cap at a tier.
     */
    public static int fieldCap(Resource resource, int tier) {
        int t = Math.max(1, Math.min(3, tier)) - 1;
        return resource == Resource.DIAMOND ? DIAMOND_CAP[t] : EMERALD_CAP[t];
    }

    /**
     * Roman numerals for tiers/levels.
     */
    public static String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            default -> String.valueOf(level);
        };
    }

    /* ---------------------------------------------------------------------------------------- */

    /**
     * A fractional accumulator that fires exactly once per item earned — 30/min means a drop every
     * 2 s, not 30 drops in one second.
     */
    public static final class Meter {

        /**
         * Caller ticks per minute (20 a second).
         */
        private static final double TICKS_PER_MINUTE = 20.0 * 60.0;

        private double progress;

        /**
         * Adds a tick's worth; true once a whole item is earned (it is NOT deducted here — capped
         * piles call {@link #hold()} instead).
         */
        public boolean advance(double perMinute) {
            // 30 a minute adds 30 / 1200 = 0.025 a tick, so one item every 40 ticks (2 s).
            progress += perMinute / TICKS_PER_MINUTE;
            // The threshold sits just under 1 so that rounding in the repeated sum, such as 40 x
            // 0.025 landing a hair below 1.0, still fires on time.
            return progress >= 0.999999999;
        }

        /**
         * Spends the earned item.
         */
        public void take() {
            // Only one item is deducted, so any overshoot carries into the next item. The floor is
            // 0.
            progress = Math.max(0, progress - 1);
        }

        /**
         * Capped: holds the progress at exactly one item.
         */
        public void hold() {
            // Pinning progress at 1 keeps advance() returning true while stopping progress from
            // growing without bound while the pile is full.
            progress = 1.0;
        }

        /**
         * Seconds until the next item at a given rate, or {@code -1} when nothing is produced.
         */
        public int secondsLeft(double perMinute) {
            if (perMinute <= 0) {
                return -1;
            }
            // Example: progress 0.5 at 30 a minute gives 0.5 / 30 x 60 = 1 s. At progress 1 or
            // more it is 0.
            return (int) Math.ceil(Math.max(0, 1 - progress) / perMinute * 60);
        }
    }
}
