// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

// A world kept in memory: blocks in lazily made 16x16x16 sections (air everywhere else), container inventories,
// chunks (all loaded), entities. Every world is void unless blocks are set. tick() runs its entities.
public class HostWorld implements World {
    // All block states in use, shared by the worlds; id 0 is air.
    private static volatile BlockData[] palette = new BlockData[256];
    private static int size;
    private static final Map<BlockData, Integer> IDS = new HashMap<>();
    private static final int[] DEFAULT_IDS = new int[Material.values().length];

    static {
        java.util.Arrays.fill(DEFAULT_IDS, -1);
        idOf(Material.AIR);
    }

    final HostServer server;
    private final String name;
    private final UUID uid;
    final Environment environment;
    final ChunkGenerator generator;
    private final Map<Long, Section> sections = new ConcurrentHashMap<>();
    private final Map<Long, Inventory> tiles = new ConcurrentHashMap<>();
    final Map<Long, HostChunk> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, HostEntity> entities = new LinkedHashMap<>();
    final Map<String, Object> gameRules = new LinkedHashMap<>();
    private final HostData pdc = new HostData();
    Difficulty difficulty = Difficulty.NORMAL;
    long time;
    boolean storm, thundering;
    int viewDistance = 10;

    private static final class Section {
        final char[] ids = new char[4096];
        int count;
    }

    public HostWorld(HostServer server, WorldCreator creator) {
        this.server = server;
        this.name = creator.name();
        // The UID is derived from the name, so a world with the same name gets the same UID on
        // every run, whereas Paper reads or creates a random UID stored with the world.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.environment = creator.environment();
        this.generator = creator.generator();
    }

    // ---- block storage

    static int idOf(Material m) {
        int id = DEFAULT_IDS[m.ordinal()];
        if (id < 0) DEFAULT_IDS[m.ordinal()] = id = idOf(m.createBlockData());
        return id;
    }

    static synchronized int idOf(BlockData d) {
        Integer id = IDS.get(d);
        if (id != null) return id;
        if (size > Character.MAX_VALUE) throw new IllegalStateException("too many block states");
        BlockData kept = d.clone();
        BlockData[] t = size == palette.length ? java.util.Arrays.copyOf(palette, size * 2) : palette;
        t[size] = kept;
        palette = t;
        IDS.put(kept, size);
        return size++;
    }

    static BlockData dataOf(int id) {
        return palette[id];
    }

    private static long sectionKey(int x, int y, int z) {
        return ((long) (x >> 4) & 0x3FFFFF) << 42 | ((long) (z >> 4) & 0x3FFFFF) << 20 | (long) (y >> 4) & 0xFFFFF;
    }

    static long blockKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    int idAt(int x, int y, int z) {
        Section s = sections.get(sectionKey(x, y, z));
        return s == null ? 0 : s.ids[index(x, y, z)];
    }

    // Stores a block; setting air where no section exists allocates nothing, an emptied section is dropped.
    void setId(int x, int y, int z, int id) {
        long key = sectionKey(x, y, z);
        Section s = sections.get(key);
        if (s == null) {
            if (id == 0) return;
            s = sections.computeIfAbsent(key, k -> new Section());
        }
        int i = index(x, y, z);
        int old = s.ids[i];
        if (old == id) return;
        s.ids[i] = (char) id;
        if (old == 0) s.count++;
        else if (id == 0) s.count--;
        if (s.count == 0) sections.remove(key);
        if (old != 0 && !tiles.isEmpty() && dataOf(old).getMaterial() != dataOf(id).getMaterial()) tiles.remove(blockKey(x, y, z));
    }

    public BlockData blockData(int x, int y, int z) {
        return dataOf(idAt(x, y, z)).clone();
    }

    public void setBlock(int x, int y, int z, BlockData data) {
        setId(x, y, z, idOf(data));
    }

    public int sectionCount() {
        return sections.size();
    }

    // The live inventory of a chest or barrel at a position, made on first use.
    Inventory tile(int x, int y, int z, HostContainer holder) {
        return tiles.computeIfAbsent(blockKey(x, y, z), k -> new HostInventory(holder, 27,
                Component.text(getType(x, y, z) == Material.BARREL ? "Barrel" : "Chest")));
    }

    // ---- entities

    // Lists an entity in this world; a projectile first passes ProjectileLaunchEvent (false: cancelled, not added).
    public boolean addEntity(HostEntity e) {
        if (e instanceof Projectile p && server.callEvent(new ProjectileLaunchEvent(p)).isCancelled()) {
            e.removed = true;
            return false;
        }
        list(e);
        return true;
    }

    void list(HostEntity e) {
        synchronized (entities) {
            entities.put(e.getUniqueId(), e);
        }
    }

    public boolean removeEntity(HostEntity e) {
        synchronized (entities) {
            return entities.remove(e.getUniqueId(), e);
        }
    }

    public List<HostEntity> entities() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    public HostEntity entity(int entityId) {
        for (HostEntity e : entities()) if (e.getEntityId() == entityId) return e;
        return null;
    }

    private static final Map<Class<?>, BiFunction<HostWorld, Location, HostEntity>> KINDS = new HashMap<>();

    static {
        KINDS.put(ArmorStand.class, HostArmorStand::new);
        KINDS.put(TextDisplay.class, HostTextDisplay::new);
        KINDS.put(BlockDisplay.class, HostBlockDisplay::new);
        KINDS.put(ItemDisplay.class, HostItemDisplay::new);
        KINDS.put(Interaction.class, HostInteraction::new);
        KINDS.put(Item.class, HostItem::new);
        KINDS.put(ItemFrame.class, HostItemFrame::new);
        KINDS.put(GlowItemFrame.class, HostGlowItemFrame::new);
        KINDS.put(Mannequin.class, HostMannequin::new);
        KINDS.put(Villager.class, HostVillager::new);
        KINDS.put(TNTPrimed.class, HostTNTPrimed::new);
        KINDS.put(AbstractArrow.class, HostArrow::new);
        KINDS.put(Egg.class, HostEgg::new);
        KINDS.put(EnderPearl.class, HostEnderPearl::new);
        KINDS.put(Fireball.class, HostFireball::new);
    }

    // Makes an entity of that kind at a place, not yet in the world.
    public <T extends Entity> T create(Location at, Class<T> kind) {
        BiFunction<HostWorld, Location, HostEntity> make = KINDS.get(kind);
        // Only the classes keyed in KINDS can be made, and they are matched exactly, so a subtype
        // such as Arrow or another kind such as Zombie throws here, whereas Paper spawns any
        // spawnable entity class.
        if (make == null) throw new IllegalArgumentException("Cannot spawn an entity for " + kind.getName());
        return kind.cast(make.apply(this, at));
    }

    // ---- ticking

    // One tick of this world's entities (hurt cooldowns, effects, fuses, flights, item pick-up).
    public void tick() {
        for (HostEntity e : entities()) if (e.isValid()) e.tick();
    }

    // An explosion of some power (TNT 4): EntityExplodeEvent with the blocks in reach, then those blocks go and
    // living entities nearby take damage from the source.
    public void explode(HostEntity source, double cx, double cy, double cz, float power) {
        Location at = new Location(this, cx, cy, cz);
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(power);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > power * power) continue;
                    int bx = HostEntity.fl(cx) + dx, by = HostEntity.fl(cy) + dy, bz = HostEntity.fl(cz) + dz;
                    Material m = getType(bx, by, bz);
                    if (m.isAir() || blastProof(m)) continue;
                    blocks.add(getBlockAt(bx, by, bz));
                }
        // Blocks are chosen as every non-air block whose offset from the floored centre lies
        // within a sphere of radius power, except the few blast-proof materials listed below.
        // Vanilla Minecraft instead casts rays whose strength falls off with distance and
        // randomness and is spent by each block's blast resistance.
        EntityExplodeEvent e = server.callEvent(new EntityExplodeEvent(source, at, blocks, 1f / power));
        if (e.isCancelled()) return;
        for (Block b : e.blockList()) b.setType(Material.AIR);
        double reach = power * 2;
        for (HostEntity en : entities()) {
            if (!(en instanceof HostLivingEntity l) || en == source) continue;
            double d = Math.sqrt(Math.pow(en.x - cx, 2) + Math.pow(en.y - cy, 2) + Math.pow(en.z - cz, 2));
            if (d > reach) continue;
            double impact = 1 - d / reach;
            // The damage uses the vanilla formula with impact = 1 - d / reach, but vanilla also
            // scales impact by how much of the entity the blast can see, so blocks in between
            // shield nothing here. For example, power 4 at d = 4 gives reach 8 and impact 0.5, so
            // damage is (0.25 + 0.5) / 2 * 7 * 8 + 1 = 22.
            l.damageBy(source, (impact * impact + impact) / 2 * 7 * reach + 1, DamageCause.ENTITY_EXPLOSION, false);
        }
    }

    private static boolean blastProof(Material m) {
        return switch (m) {
            case BEDROCK, BARRIER, OBSIDIAN, CRYING_OBSIDIAN, WATER, LAVA, END_PORTAL, END_GATEWAY -> true;
            default -> false;
        };
    }

    // ---- World

    @Override public String getName() { return name; }

    @Override public UUID getUID() { return uid; }

    @Override public Block getBlockAt(int x, int y, int z) { return new HostBlock(this, x, y, z); }

    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override public Material getType(int x, int y, int z) { return dataOf(idAt(x, y, z)).getMaterial(); }

    @Override public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(Chunk.getChunkKey(x, z), k -> new HostChunk(x, z));
    }

    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen, boolean urgent) {
        // This returns an already completed future and ignores both flags, whereas Paper may load
        // or generate the chunk off the main thread.
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    /**
     * Every chunk counts as loaded, while getLoadedChunks lists only the chunks made through
     * getChunkAt. On Paper, both reflect the chunks that are actually loaded.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    @Override public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (HostEntity e : entities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override public Entity getEntity(UUID uuid) {
        synchronized (entities) {
            return entities.get(uuid);
        }
    }

    @Override public int getEntityCount() {
        synchronized (entities) {
            return entities.size();
        }
    }

    // Entities whose box meets the box of half-sizes x, y, z around the location.
    @Override public Collection<Entity> getNearbyEntities(Location l, double rx, double ry, double rz) {
        List<Entity> out = new ArrayList<>();
        for (HostEntity e : entities()) {
            double hw = e.getWidth() / 2;
            if (Math.abs(e.x - l.getX()) <= rx + hw && Math.abs(e.z - l.getZ()) <= rz + hw
                    && e.y <= l.getY() + ry && e.y + e.getHeight() >= l.getY() - ry) out.add(e);
        }
        return out;
    }

    @Override public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> clazz, Location l, double rx, double ry, double rz) {
        List<T> out = new ArrayList<>();
        for (Entity e : getNearbyEntities(l, rx, ry, rz)) if (clazz.isInstance(e)) out.add(clazz.cast(e));
        return out;
    }

    // The configurator runs before the entity is added, as in Paper.
    @Override public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T e = create(location, clazz);
        if (function != null) function.accept(e);
        addEntity((HostEntity) e);
        return e;
    }

    @Override public Item dropItem(Location location, ItemStack item) {
        return spawn(location, Item.class, i -> ((HostItem) i).stack = item.clone());
    }

    @Override public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone().add(0.5 + (Math.random() - 0.5) * 0.5, 0.5 + (Math.random() - 0.5) * 0.5,
                0.5 + (Math.random() - 0.5) * 0.5);
        return dropItem(at, item);
    }

    private List<Player> near(Location l, double r) {
        List<Player> out = new ArrayList<>();
        for (Player p : getPlayers()) if (p.getLocation().distanceSquared(l) <= r * r) out.add(p);
        return out;
    }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {
        for (Player p : near(location, 16 * Math.max(1, volume))) p.playSound(location, sound, volume, pitch);
    }

    @Override public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) {
        for (Player p : near(location, 32)) p.spawnParticle(particle, location, count, ox, oy, oz, extra);
    }

    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data) {
        for (Player p : near(location, 32)) p.spawnParticle(particle, location, count, ox, oy, oz, extra, data);
    }

    @Override public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra, T data) {
        spawnParticle(particle, new Location(this, x, y, z), count, ox, oy, oz, extra, data);
    }

    @Override public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    @Override public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        gameRules.put(rule.getName(), newValue);
        return true;
    }

    @Override public void setTime(long time) { this.time = time; }

    @Override public void setStorm(boolean hasStorm) { storm = hasStorm; }

    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }

    @Override public void setViewDistance(int viewDistance) {
        if (viewDistance < 2 || viewDistance > 32) throw new IllegalArgumentException("View distance " + viewDistance + " is out of range of [2, 32]");
        this.viewDistance = viewDistance;
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public String toString() { return "HostWorld{" + name + "}"; }
}
