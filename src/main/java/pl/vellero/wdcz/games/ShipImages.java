package pl.vellero.wdcz.games;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.WdczPlugin;

/**
 * Obrazy (gzip z nagłówkiem „WDIM”) wieszane jako ramki z mapami. Kotwica = LEWY DOLNY róg;
 * ramki hologramu nie muszą stać w strefie budowy. Animowane klatki przełącza jedno zbiorcze
 * zadanie ticka (kafelki zsynchronizowane).
 */
final class ShipImages {

  /** Bok jednej mapy Minecrafta w pikselach. */
  static final int TILE = 128;
  /** Długość nagłówka surowego obrazu: WDIM · wer · w,h,klatki · ms/klatkę. */
  static final int HEADER = 10;
  /** Największa liczba kafelków na bok. */
  static final int MAX_SIDE = 4;
  static final int MAX_FRAMES = 8;
  /** Anty-bomba dekompresyjna: największy legalny surowy obrazek ma ~2,1 MB. */
  private static final int MAX_RAW = HEADER + MAX_FRAMES * MAX_SIDE * TILE * MAX_SIDE * TILE;
  /** Limit map zajętych przez obrazy jednego gracza. */
  static final int MAX_MAPS_PER_SHIP = 512;

  /** Zdekodowany obraz: per klatka → per kafelek (row-major, kierunek prawo/dół) → 16 384 indeksów. */
  record Data(int w, int h, int frames, int delayMs, byte[][][] tiles) {}

  /** Miejsce zawieszenia obrazu: kotwica LEWY DOLNY róg, kierunek „w prawo" zależy od ściany;
   *  tryb hologramowy NIE wymaga strefy budowy. */
  record Spot(String img, int x, int y, int z, BlockFace face, boolean holo) {}

  /** Marker ramki z obrazem: {@code właściciel|id}. */
  static final NamespacedKey FRAME = new NamespacedKey("wdcz", "ship_image");

  private final WdczPlugin plugin;
  /** Czy instancja wciąż żyje (sprawdzane przed zawieszeniem pobranego obrazu). */
  private final Predicate<TrainingMode.Instance> live;
  private final Path poolFile;

  /** Zdekoduj gzipa WDIM do klatek×kafelków; każde odchylenie to {@link IOException} (nigdy nie
   *  ufam w ciemno rozmiarom z nagłówka). */
  static Data decode(byte[] gz) throws IOException {
    byte[] raw;
    try (var in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
      raw = in.readNBytes(MAX_RAW + 1);   // +1 = wykrycie przerośnięcia bez czytania do końca
    }
    // A result longer than MAX_RAW means the stream had more data than any legal image, so it is
    // rejected without reading further.
    if (raw.length > MAX_RAW) throw new IOException("obraz za duży");
    if (raw.length < HEADER || !"WDIM".equals(new String(raw, 0, 4, StandardCharsets.US_ASCII))) {
      throw new IOException("to nie są dane obrazu");
    }
    int version = raw[4] & 0xff;
    int w = raw[5] & 0xff, h = raw[6] & 0xff, frames = raw[7] & 0xff;
    // Big-endian unsigned 16-bit delay, 0 to 65535 ms. For example, bytes 0x01 0xF4 give 500 ms.
    int delay = (raw[8] & 0xff) << 8 | (raw[9] & 0xff);
    if (version != 1 || w < 1 || w > MAX_SIDE || h < 1 || h > MAX_SIDE
        || frames < 1 || frames > MAX_FRAMES) {
      throw new IOException("nieznany format obrazu");
    }
    int width = w * TILE, height = h * TILE;
    // Only the expected prefix is copied, so any bytes after the last frame are ignored. At most 8
    // * 512 * 512 = 2,097,152 pixels, which fits in an int.
    if (raw.length < HEADER + frames * width * height) throw new IOException("obraz ucięty");
    byte[][][] tiles = new byte[frames][w * h][TILE * TILE];
    for (int f = 0; f < frames; f++) {
      int base = HEADER + f * width * height;
      for (int py = 0; py < height; py++) {
        for (int tx = 0; tx < w; tx++) {
          // Each raw pixel row spans the full image width, so it is cut into w strips of 128
          // bytes. The tile index is (py / 128) * w + tx, and the offset within the tile is (py %
          // 128) * 128. For example, with w = 2, py = 130 and tx = 1, the strip goes to tile 3 at
          // offset 256.
          System.arraycopy(raw, base + py * width + tx * TILE,
              tiles[f][(py / TILE) * w + tx], (py % TILE) * TILE, TILE);
        }
      }
    }
    return new Data(w, h, frames, delay, tiles);
  }

  /** Opóźnienie klatki w tickach (po 50 ms), co najmniej 2. */
  static int delayTicks(int delayMs) {
    // 500 ms gives 10 ticks. 60 ms rounds to 1 and 0 ms rounds to 0, and both are raised to 2.
    return Math.max(2, Math.round(delayMs / 50f));
  }

  /**
   * Step (dx, dz) for one column to the right on the given face. Any face other than SOUTH, NORTH
   * or EAST gets the WEST step.
   */
  static int[] right(BlockFace face) {
    return switch (face) {
      case SOUTH -> new int[]{1, 0};
      case NORTH -> new int[]{-1, 0};
      case EAST -> new int[]{0, -1};
      default -> new int[]{0, 1};   // WEST
    };
  }

  /** Bezwzględny blok kafelka. */
  static int[] tile(int x, int y, int z, BlockFace face, int h, int col, int row) {
    int[] r = right(face);
    // Row 0 is the top row, so the anchor y is the bottom row. With h = 3, row 0 lands at y + 2
    // and row 2 at y.
    return new int[]{x + r[0] * col, y + (h - 1 - row), z + r[1] * col};
  }

  /** Dwie strony hologramu wokół środka (cx, cy, cz): ramki plecami do siebie, ułożone wzdłuż
   *  osi wybranej z yaw. */
  static List<Spot> holoSpots(String img, double cx, double cy, double cz, float yaw, int w, int h) {
    // Yaw is rounded to the nearest quarter turn, and floorMod keeps negative yaw working. 0 or
    // 180 gives along-X; 100 rounds to 1, which gives along-Z.
    boolean alongX = Math.floorMod(Math.round(yaw / 90f), 2) == 0;
    int y = (int) Math.floor(cy - h / 2.0 + 0.5);
    if (alongX) {
      // Centres the image on cx. With w = 3 and cx = 10.5, x = 9, so the image covers columns 9 to
      // 11. The NORTH side starts at x + w - 1 and runs toward -X over the same columns, one block
      // behind at z - 1.
      int x = (int) Math.floor(cx - w / 2.0 + 0.5);
      int z = (int) Math.floor(cz);
      return List.of(new Spot(img, x, y, z, BlockFace.SOUTH, true),
          new Spot(img, x + w - 1, y, z - 1, BlockFace.NORTH, true));
    }
    int z = (int) Math.floor(cz - w / 2.0 + 0.5);
    int x = (int) Math.floor(cx);
    return List.of(new Spot(img, x, y, z + w - 1, BlockFace.EAST, true),
        new Spot(img, x - 1, y, z, BlockFace.WEST, true));
  }

  /** Renderer trzymający kafelek: przerysowuje płótno tylko po zmianie bufora
   *  (porównanie po referencji). */
  static final class TileRenderer extends MapRenderer {
    /**
     * A redraw happens only when a different array is assigned. Changing the current array in
     * place is never drawn, and null paints colour 0.
     */
    volatile byte[] pixels;
    private byte[] drawn;

    TileRenderer() {
      // Not contextual: one canvas is shared by all players, so each change is drawn once rather
      // than per player.
      super(false);
    }

    @Override
    public void render(MapView view, MapCanvas canvas, Player player) {
      byte[] p = pixels;
      if (p == drawn) return;
      drawn = p;
      for (int i = 0; i < TILE * TILE; i++) canvas.setPixel(i % TILE, i / TILE, p == null ? 0 : p[i]);
    }
  }

  /** Pokazana na mapach wersja obrazu z klatkami i itemami. */
  private static final class Shown {
    final String img;
    final int version;
    final Data data;
    final MapView[][] maps;
    final ItemStack[][] items;
    final int delay;
    int frame;
    long next;

    Shown(String img, int version, Data data, MapView[][] maps, ItemStack[][] items) {
      this.img = img; this.version = version; this.data = data; this.maps = maps; this.items = items;
      this.delay = delayTicks(data.delayMs());
    }
  }

  /** Zawieszenie: miejsce, pokazany obraz i ramki w świecie. */
  private record Hung(Spot spot, Shown shown, List<ItemFrame> frames) {}

  /** Wolne mapy; zwrócone trafiają na początek kolejki. */
  private final Deque<MapView> free = new ArrayDeque<>();
  /** Id wszystkich map puli, zapisywane w pliku puli. */
  private final Set<Integer> known = new LinkedHashSet<>();

  /**
   * Access order means cache.get in fetch counts as a use. Going past 24 entries drops the least
   * recently used image.
   */
  private final Map<String, Data> cache = new LinkedHashMap<>(16, 0.75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, Data> e) {
      return size() > 24;   // najwyżej 24 ostatnio używane obrazy
    }
  };
  /** Pobrania w toku: klucz → wołający czekający na wynik (jedno pobranie na klucz). */
  private final Map<String, List<Consumer<Data>>> pending = new HashMap<>();
  private final Map<UUID, Map<String, Shown>> shown = new HashMap<>();
  private final Map<UUID, List<Hung>> hung = new HashMap<>();
  /** Znacznik ostatniego wywołania show gracza; odpowiedzi starszych wywołań są pomijane. */
  private final Map<UUID, Object> shows = new HashMap<>();

  private BukkitTask ticker;   // zbiorczy ticker klatek — śpi, gdy nie ma czego animować
  private long ticks;
  private boolean poolLoaded;

  ShipImages(WdczPlugin plugin, Predicate<TrainingMode.Instance> live) {
    this.plugin = plugin;
    this.live = live;
    this.poolFile = plugin.getDataFolder().toPath().resolve("ship-maps.txt");
  }

  /** Wczytaj zapisaną pulę map. */
  void loadPool() {
    try {
      if (!Files.exists(poolFile)) return;
      for (String line : Files.readAllLines(poolFile)) {
        try {
          int id = Integer.parseInt(line.trim());
          MapView v = Bukkit.getMap(id);
          if (v == null || !known.add(id)) continue;   // zniknął ze świata albo duplikat w pliku
          setup(v);
          free.add(v);
        } catch (NumberFormatException ignored) {
          // wadliwa linia — pomijam
        }
      }
    } catch (IOException e) {
      plugin.getLogger().warning("Statek – pula map: " + e.getMessage());
    }
  }

  /**
   * A new map is created only when the free pool is empty. Its id is saved at once so the pool
   * file lists it and loadPool can put it back in the pool later.
   */
  private MapView take(World world) {
    if (!poolLoaded) {   // pula wczytywana leniwie przy pierwszym braniu
      poolLoaded = true;
      loadPool();
    }
    MapView v = free.poll();
    if (v == null) {
      v = Bukkit.createMap(world);
      setup(v);
      known.add(v.getId());
      savePool();
    }
    return v;
  }

  private void give(MapView v) {
    free.push(v);
  }

  private void savePool() {
    try {
      Files.createDirectories(poolFile.getParent());
      StringBuilder sb = new StringBuilder();
      for (int id : known) sb.append(id).append('\n');
      Files.writeString(poolFile, sb.toString());
    } catch (IOException e) {
      plugin.getLogger().warning("Statek – pula map: " + e.getMessage());
    }
  }

  /** Zostaw na mapie JEDEN nasz renderer, resztę usuń; tracking wyłączony, mapa zablokowana. */
  private static void setup(MapView v) {
    TileRenderer own = null;
    // Iterates over a copy because renderers are removed during the loop. The first TileRenderer
    // is kept.
    for (MapRenderer r : new ArrayList<>(v.getRenderers())) {
      if (r instanceof TileRenderer t && own == null) own = t;
      else v.removeRenderer(r);   // nadmiarowy albo cudzy renderer
    }
    if (own == null) v.addRenderer(new TileRenderer());
    v.setTrackingPosition(false);
    v.setUnlimitedTracking(false);
    v.setLocked(true);
  }

  private static TileRenderer renderer(MapView v) {
    for (MapRenderer r : v.getRenderers()) if (r instanceof TileRenderer t) return t;
    TileRenderer t = new TileRenderer();
    v.addRenderer(t);
    return t;
  }

  static ItemStack mapItem(MapView v) {
    ItemStack it = new ItemStack(Material.FILLED_MAP);
    if (it.getItemMeta() instanceof MapMeta meta) {
      meta.setMapView(v);
      it.setItemMeta(meta);
    }
    return it;
  }

  /** Pobierz/zwróć obraz (z cache albo w tle). Dekodowanie gzipa zawsze na wątku asynca. */
  void fetch(ShipYard.Image image, Consumer<Data> then) {
    // The version is part of the key, so a new version is fetched again instead of reusing the old
    // image.
    String key = image.id() + ":" + image.version();
    Data hit = cache.get(key);
    if (hit != null) {
      then.accept(hit);
      return;
    }
    // Without a service or key, the caller gets null immediately instead of a fetch.
    if (plugin.service() == null || !plugin.keyConfigured()) {
      then.accept(null);
      return;
    }
    List<Consumer<Data>> waiters = pending.get(key);
    if (waiters != null) {
      waiters.add(then);
      return;
    }
    waiters = new ArrayList<>();
    waiters.add(then);
    pending.put(key, waiters);
    // Decoding runs off the server thread. The cache and waiter list are updated only in the
    // runTask callback. A failure sends null to every waiter and is not cached, so the next fetch
    // tries again.
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      Data data;
      try {
        data = decode(plugin.service().client().stationImage(image.id()));
      } catch (ApiException | IOException e) {
        plugin.getLogger().fine("Statek – obraz " + image.id() + ": " + e.getMessage());
        data = null;
      }
      Data done = data;
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (done != null) cache.put(key, done);
        List<Consumer<Data>> all = pending.remove(key);
        if (all != null) for (Consumer<Data> c : all) c.accept(done);
      });
    });
  }

  /** Zdejmij wszystko gracza i zawieś obrazy na podanych miejscach (ukryte pomijam). */
  void show(TrainingMode.Instance inst, List<Spot> spots, Map<String, ShipYard.Image> images) {
    clear(inst.owner);
    Object token = new Object();
    shows.put(inst.owner, token);
    for (Spot s : spots) {
      ShipYard.Image image = images.get(s.img());
      if (image == null || image.hidden()) continue;
      fetch(image, data -> {
        // The instance may have ended while the image was downloading.
        if (data != null && live.test(inst) && shows.get(inst.owner) == token) {
          hang(inst, s, image, data);
        }
      });
    }
  }

  /** Zawieś obraz w miejscu; mapy obrazu dzielą wszystkie jego zawieszenia u gracza. */
  void hang(TrainingMode.Instance inst, Spot s, ShipYard.Image image, Data data) {
    Map<String, Shown> mine = shown.computeIfAbsent(inst.owner, k -> new HashMap<>());
    Shown sh = mine.get(image.id());
    // A different version needs fresh maps instead of the existing ones.
    if (sh != null && sh.version != image.version()) sh = null;
    if (sh == null) {
      int used = 0;
      // Maps in use are frames times tiles for each image; decode guarantees at least one frame.
      // For example, 2x2 tiles with 8 frames use 32 maps.
      for (Shown other : mine.values()) used += other.maps.length * other.maps[0].length;
      // Over the limit, the image is silently not hung.
      if (used + data.frames() * data.w() * data.h() > MAX_MAPS_PER_SHIP) return;
      MapView[][] maps = new MapView[data.frames()][data.w() * data.h()];
      ItemStack[][] items = new ItemStack[data.frames()][data.w() * data.h()];
      for (int f = 0; f < data.frames(); f++) {
        for (int t = 0; t < data.w() * data.h(); t++) {
          MapView v = take(inst.world);
          renderer(v).pixels = data.tiles()[f][t];
          maps[f][t] = v;
          items[f][t] = mapItem(v);
        }
      }
      sh = new Shown(image.id(), image.version(), data, maps, items);
      mine.put(image.id(), sh);
    }
    List<ItemFrame> frames = new ArrayList<>();
    for (int row = 0; row < data.h(); row++) {
      for (int col = 0; col < data.w(); col++) {
        int[] p = tile(s.x(), s.y(), s.z(), s.face(), data.h(), col, row);
        if (!s.holo() && !StationZones.buildable(inst.layout, p[0], p[1], p[2])) {
          frames.forEach(Entity::remove);   // poza strefą budowy — nic nie zostaje
          return;
        }
        // New frames start on the image's current animation frame so they match copies already
        // hung.
        ItemStack item = sh.items[sh.frame][row * data.w() + col];
        String tag = inst.owner + "|" + image.id();
        // Tile coordinates are relative to the instance: the world position adds 100 to y and
        // inst.oz to z.
        frames.add(inst.world.spawn(new Location(inst.world, p[0], TrainingDeck.Y + p[1], inst.oz + p[2]),
            GlowItemFrame.class, e -> {
              e.setFacingDirection(s.face(), true);
              e.setVisible(false);
              e.setFixed(true);
              e.setInvulnerable(true);
              // Frames are not saved with the chunk. The tag lets ownerOf and imageOf identify
              // them.
              e.setPersistent(false);
              e.setSilent(true);
              e.setItem(item, false);
              e.getPersistentDataContainer().set(FRAME, PersistentDataType.STRING, tag);
            }));
      }
    }
    hung.computeIfAbsent(inst.owner, k -> new ArrayList<>()).add(new Hung(s, sh, frames));
    // Runs every tick, and only starts once an animated image is hung.
    if (sh.data.frames() > 1 && ticker == null) {
      ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }
  }

  /** Zdejmij wszystko gracza, mapy z powrotem do puli. */
  void clear(UUID owner) {
    List<Hung> list = hung.remove(owner);
    if (list != null) list.forEach(h -> h.frames().forEach(Entity::remove));
    Map<String, Shown> mine = shown.remove(owner);
    if (mine != null) {
      for (Shown sh : mine.values()) for (MapView[] row : sh.maps) for (MapView v : row) give(v);
    }
  }

  /** Zerwij zawieszenia w danym miejscu. */
  void unhang(UUID owner, Spot spot) {
    List<Hung> list = hung.get(owner);
    if (list == null) return;
    Iterator<Hung> it = list.iterator();
    while (it.hasNext()) {
      Hung h = it.next();
      if (!h.spot().equals(spot)) continue;
      h.frames().forEach(Entity::remove);
      it.remove();
    }
    release(owner);
  }

  /** Zdejmij wszystkie zawieszenia gracza z obrazem o danym id. */
  void hide(UUID owner, String img) {
    List<Hung> list = hung.get(owner);
    if (list == null) return;
    Iterator<Hung> it = list.iterator();
    while (it.hasNext()) {
      Hung h = it.next();
      if (!h.spot().img().equals(img)) continue;
      h.frames().forEach(Entity::remove);
      it.remove();
    }
    release(owner);
  }

  /** Po zerwaniach: mapy obrazów bez żadnego zawieszenia wracają do puli. */
  private void release(UUID owner) {
    Map<String, Shown> mine = shown.get(owner);
    if (mine == null) return;
    List<Hung> list = hung.getOrDefault(owner, List.of());
    mine.values().removeIf(sh -> {
      // Compared by identity: a Shown stays as long as any Hung still refers to it.
      for (Hung h : list) if (h.shown() == sh) return false;
      for (MapView[] row : sh.maps) for (MapView v : row) give(v);
      return true;
    });
  }

  /** Miejsce zawieszenia, do którego należy podana ramka. */
  Spot spotOf(Entity e) {
    if (!(e instanceof ItemFrame)) return null;
    for (List<Hung> list : hung.values()) {
      for (Hung h : list) if (h.frames().contains(e)) return h.spot();
    }
    return null;
  }

  /** Właściciel z markera ramki. */
  static UUID ownerOf(Entity e) {
    String tag = e.getPersistentDataContainer().get(FRAME, PersistentDataType.STRING);
    if (tag == null) return null;
    try {
      // A tag without '|' makes substring throw, and this returns null.
      return UUID.fromString(tag.substring(0, tag.indexOf('|')));
    } catch (RuntimeException ex) {
      return null;
    }
  }

  /** Id obrazu z markera ramki. */
  static String imageOf(Entity e) {
    String tag = e.getPersistentDataContainer().get(FRAME, PersistentDataType.STRING);
    return tag == null || tag.indexOf('|') < 0 ? null : tag.substring(tag.indexOf('|') + 1);
  }

  private void tick() {
    ticks++;
    boolean any = false;
    for (var e : shown.entrySet()) for (Shown sh : e.getValue().values()) {
      if (sh.data.frames() < 2) continue;
      any = true;
      // A newly created Shown has next = 0, so it advances on the first tick after it is hung.
      if (ticks < sh.next) continue;
      sh.next = ticks + sh.delay;
      // Wraps around. With 3 frames the order is 0, 1, 2, 0.
      sh.frame = (sh.frame + 1) % sh.data.frames();
      for (Hung h : hung.getOrDefault(e.getKey(), List.of())) {
        if (h.shown() != sh) continue;
        // The frame list was filled row by row, so index t matches the item index row * w + col.
        // Removed or unloaded frames are skipped.
        for (int t = 0; t < h.frames().size(); t++) {
          ItemFrame f = h.frames().get(t);
          if (f.isValid()) f.setItem(sh.items[sh.frame][t], false);
        }
      }
    }
    // Stops once no Shown has two or more frames. The ticks counter keeps its value across
    // restarts.
    if (!any && ticker != null) {   // śpij, gdy nie ma czego ruszać (hang uruchamia go na nowo)
      ticker.cancel();
      ticker = null;
    }
  }

  /** Linijka do statusu admina. */
  String stats() {
    int used = 0;
    for (Map<String, Shown> m : shown.values())
      for (Shown sh : m.values()) used += sh.maps.length * sh.maps[0].length;
    return "mapy statków: " + used + " w użyciu, " + free.size() + " wolnych";
  }
}
