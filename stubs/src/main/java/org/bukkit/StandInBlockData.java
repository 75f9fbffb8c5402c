// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Snow;
import org.bukkit.block.structure.StructureRotation;

/** The one BlockData implementation: a material and its block-state properties; subclasses only add the interfaces. */
class StandInBlockData implements BlockData {
    private static final Set<BlockFace> HORIZONTAL = Set.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
    private static final Set<BlockFace> ALL = Set.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST,
            BlockFace.UP, BlockFace.DOWN);
    private static final Set<Material> ANY_FACING = Set.of(Material.END_ROD, Material.LIGHTNING_ROD,
            Material.AMETHYST_CLUSTER, Material.SMALL_AMETHYST_BUD, Material.MEDIUM_AMETHYST_BUD, Material.PISTON,
            Material.STICKY_PISTON, Material.OBSERVER, Material.DISPENSER, Material.DROPPER, Material.BARREL,
            Material.HOPPER);
    private static final Set<Material> FLAT_FACING = Set.of(Material.CHEST, Material.TRAPPED_CHEST,
            Material.ENDER_CHEST, Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER, Material.REPEATER,
            Material.COMPARATOR, Material.LECTERN, Material.TRIPWIRE_HOOK, Material.LEVER, Material.BELL,
            Material.ANVIL, Material.LADDER, Material.CAMPFIRE, Material.DECORATED_POT, Material.CHISELED_BOOKSHELF,
            Material.VAULT);

    private final Material material;
    private TreeMap<String, String> props = new TreeMap<>();

    /**
     * Only the properties passed here exist on an instance, while Paper's data for the same block
     * also carries others such as waterlogged or the stairs shape, so getAsString output here is
     * shorter than Paper's.
     */
    private StandInBlockData(Material material, String... keyValues) {
        this.material = material;
        for (int i = 0; i < keyValues.length; i += 2) props.put(keyValues[i], keyValues[i + 1]);
    }

    static StandInBlockData of(Material m) {
        if (!m.isBlock()) throw new IllegalArgumentException(m + " is not a block");
        String n = m.name();
        if (n.endsWith("_BED")) return new BedData(m);
        if (n.endsWith("_STAIRS") || n.endsWith("_TRAPDOOR")) return new HalfData(m, "bottom");
        if (n.endsWith("_DOOR")) return new HalfData(m, "lower");
        if (n.endsWith("_SLAB")) return new SlabData(m);
        if (m == Material.SNOW) return new SnowData(m);
        if (m == Material.LANTERN || m == Material.SOUL_LANTERN) return new LanternData(m);
        if (m == Material.LIGHT) return new LevelData(m, "15");
        if (m == Material.WATER || m == Material.LAVA) return new LevelData(m, "0");
        if (ANY_FACING.contains(m)) return new DirData(m, m == Material.HOPPER ? "down" : n.contains("AMETHYST")
                || n.endsWith("_ROD") ? "up" : "north");
        if (FLAT_FACING.contains(m) || n.endsWith("_GLAZED_TERRACOTTA") || n.endsWith("_WALL_TORCH")
                || n.endsWith("_FENCE_GATE") || n.endsWith("_BUTTON")) return new DirData(m, "north");
        // Any other block material gets data with no properties that implements only BlockData,
        // even where Paper's data for that block would implement Directional or another
        // subinterface.
        return new StandInBlockData(m);
    }

    /** Applies "[key=value,...]"; bad syntax or a bad value of a modelled property throws IllegalArgumentException. */
    StandInBlockData with(String data) {
        if (data == null || data.isBlank()) return this;
        String s = data.trim();
        if (!s.startsWith("[") || !s.endsWith("]")) throw new IllegalArgumentException("Bad block data: " + data);
        s = s.substring(1, s.length() - 1).trim();
        if (s.isEmpty()) return this;
        for (String part : s.split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("Bad block data: " + data);
            put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
        }
        return this;
    }

    private void put(String key, String value) {
        // Paper rejects a property that the block does not have when parsing block data; this stub
        // accepts it unchecked.
        if (!props.containsKey(key)) {
            // Properties the stand-in does not model (wall sides, "up", ...) are kept as given.
            props.put(key, value);
            return;
        }
        try {
            switch (key) {
                case "facing" -> setFacing(BlockFace.valueOf(value.toUpperCase(Locale.ROOT)));
                case "half" -> {
                    if (!value.equals(top(true)) && !value.equals(top(false))) throw new IllegalArgumentException(value);
                    props.put(key, value);
                }
                case "part" -> setPart(Bed.Part.valueOf(value.toUpperCase(Locale.ROOT)));
                case "type" -> setType(Slab.Type.valueOf(value.toUpperCase(Locale.ROOT)));
                case "layers" -> setLayers(Integer.parseInt(value));
                case "level" -> setLevel(Integer.parseInt(value));
                case "hanging" -> {
                    if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException(value);
                    props.put(key, value);
                }
                default -> throw new IllegalArgumentException(key);
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Bad value " + value + " for " + key + " of " + material, e);
        }
    }

    private String get(String key) {
        String v = props.get(key);
        if (v == null) throw new IllegalStateException(material + " has no property " + key);
        return v;
    }

    private void set(String key, String value) {
        get(key);
        props.put(key, value);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!props.isEmpty()) {
            sb.append('[');
            for (Map.Entry<String, String> e : props.entrySet()) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public void rotate(StructureRotation rotation) {
        if (!props.containsKey("facing")) return;
        BlockFace f = getFacing();
        if (!HORIZONTAL.contains(f)) return;
        int turns = switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
        BlockFace[] ring = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        for (int i = 0; i < 4; i++) {
            if (ring[i] == f) {
                setFacing(ring[(i + turns) % 4]);
                return;
            }
        }
    }

    @Override
    public StandInBlockData clone() {
        try {
            StandInBlockData copy = (StandInBlockData) super.clone();
            copy.props = new TreeMap<>(props);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.material == material && d.props.equals(props);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, props);
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }

    // Property accessors; the subclasses below expose them through the matching interfaces.

    public BlockFace getFacing() {
        return BlockFace.valueOf(get("facing").toUpperCase(Locale.ROOT));
    }

    public void setFacing(BlockFace facing) {
        Set<BlockFace> ok = ANY_FACING.contains(material) ? ALL : HORIZONTAL;
        if (!ok.contains(facing) || material == Material.HOPPER && facing == BlockFace.UP)
            throw new IllegalArgumentException("Invalid face " + facing + " for " + material);
        set("facing", facing.name().toLowerCase(Locale.ROOT));
    }

    private String top(boolean top) {
        boolean door = material.name().endsWith("_DOOR");
        return top ? (door ? "upper" : "top") : (door ? "lower" : "bottom");
    }

    public Bisected.Half getHalf() {
        return get("half").equals(top(true)) ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
    }

    public void setHalf(Bisected.Half half) {
        set("half", top(half == Bisected.Half.TOP));
    }

    public Bed.Part getPart() {
        return Bed.Part.valueOf(get("part").toUpperCase(Locale.ROOT));
    }

    public void setPart(Bed.Part part) {
        set("part", part.name().toLowerCase(Locale.ROOT));
    }

    public Slab.Type getType() {
        return Slab.Type.valueOf(get("type").toUpperCase(Locale.ROOT));
    }

    public void setType(Slab.Type type) {
        set("type", type.name().toLowerCase(Locale.ROOT));
    }

    public int getLayers() {
        return Integer.parseInt(get("layers"));
    }

    public void setLayers(int layers) {
        if (layers < 1 || layers > getMaximumLayers()) throw new IllegalArgumentException("layers " + layers);
        set("layers", Integer.toString(layers));
    }

    public int getMaximumLayers() {
        return 8;
    }

    public int getLevel() {
        return Integer.parseInt(get("level"));
    }

    public void setLevel(int level) {
        if (level < 0 || level > getMaximumLevel()) throw new IllegalArgumentException("level " + level);
        set("level", Integer.toString(level));
    }

    public int getMaximumLevel() {
        return 15;
    }

    public boolean isHanging() {
        return Boolean.parseBoolean(get("hanging"));
    }

    public void setHanging(boolean hanging) {
        set("hanging", Boolean.toString(hanging));
    }

    private static final class DirData extends StandInBlockData implements Directional {
        DirData(Material m, String facing) {
            super(m, "facing", facing);
        }
    }

    private static final class HalfData extends StandInBlockData implements Directional, Bisected {
        HalfData(Material m, String half) {
            super(m, "facing", "north", "half", half);
        }
    }

    private static final class BedData extends StandInBlockData implements Bed {
        BedData(Material m) {
            super(m, "facing", "north", "part", "foot");
        }
    }

    private static final class SlabData extends StandInBlockData implements Slab {
        SlabData(Material m) {
            super(m, "type", "bottom");
        }
    }

    private static final class SnowData extends StandInBlockData implements Snow {
        SnowData(Material m) {
            super(m, "layers", "1");
        }
    }

    private static final class LanternData extends StandInBlockData implements Lantern {
        LanternData(Material m) {
            super(m, "hanging", "false");
        }
    }

    private static final class LevelData extends StandInBlockData implements Levelled {
        LevelData(Material m, String level) {
            super(m, "level", level);
        }
    }
}
