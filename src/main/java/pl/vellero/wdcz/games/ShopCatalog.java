/*
 * Holds the shop's fixed offers and maps inventory slots to them. Each category keeps its offers
 * as rows of up to three. at() reaches an offer through offerIndex() and Category.cell(), while
 * byId() scans the flattened entries list. Team upgrades with several levels show only their first
 * level in the grid, and next() picks the level to sell from the count already owned. The level
 * lists are static fields declared before CATEGORIES, so they are built before it uses them.
 */
package pl.vellero.wdcz.games;

import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;

/**
 * Katalog sklepu: kategorie z ofertami ulozonymi w siatce po 3 w rzedzie. Oferty zajmuja sloty
 * 9..35, co trzeci slot w rzedzie, a wspolny rekord opisuje cene, walute i przedmiot.
 */
public final class ShopCatalog {

  /** Rozmiar okna sklepu. */
  public static final int SIZE = 36;
  /** Slot przycisku zamkniecia. */
  public static final int CLOSE = 8;
  /** Najwieksza liczba ofert w kategorii. */
  public static final int MAX_OFFERS = 9;

  /**
   * Kind chooses how an offer is treated; in this class only FORGE and PROTECTION change
   * behaviour, because they have level ladders in next().
   */
  public enum Kind { PLAIN, TEAM_BLOCK, ARMOR, SHEARS, ENCHANTED, POTION, FORGE, SHARPNESS, PROTECTION }

  /**
   * level carries the armor tier, the upgrade level, or 1 for sharpness, and 0 otherwise; extra
   * carries the team block suffix, an enchantment spec read by ShopMenu.enchant or a potion spec
   * read by ShopMenu.potion, and is empty otherwise.
   */
  public record Entry(String id, Kind kind, Material material, int amount,
      Material currency, int price, int level, String extra) {}

  /** Kategoria z ofertami w rzedach po 3 oraz ich splaszczona lista. */
  public record Category(String id, Material icon, List<List<Entry>> rows, List<Entry> entries) {
    /**
     * Reads the grid row by row, three cells per row, and rows may be shorter: index 4 gives row
     * 1, column 1, while a missing cell or a negative index gives null instead of throwing.
     */
    public Entry cell(int index) {
      int row = index / 3;
      int col = index % 3;
      if (index < 0 || row >= rows.size() || col >= rows.get(row).size()) return null;
      return rows.get(row).get(col);
    }
  }

  private ShopCatalog() {}

  /** Slot oferty dla indeksu wg siatki 3 rzedy po 3, co trzeci slot w rzedzie. */
  public static int offerSlot(int index) {
    // Rows start at slot 9 and are 9 slots apart, and offers in a row are 3 slots apart: index 4
    // is 9 + 9 + 3 = 21, and index 8 is 33.
    return 9 + (index / 3) * 9 + (index % 3) * 3;
  }

  /** Indeks oferty dla kliknietego slotu, -1 dla slotow spoza oferty. */
  public static int offerIndex(int slot) {
    if (slot < 9 || slot >= SIZE) return -1;
    // Inverse of offerSlot that rounds down to the column, so every slot 9..35 yields 0..8 and the
    // two slots right of an offer count as that offer: slots 21, 22 and 23 all give 3 + 1 = 4.
    return ((slot - 9) / 9) * 3 + (slot - 9) % 9 / 3;
  }

  private static final Material IRON = Material.IRON_INGOT;
  private static final Material GOLD = Material.GOLD_INGOT;
  private static final Material DIAMOND = Material.DIAMOND;
  private static final Material EMERALD = Material.EMERALD;

  private static Entry plain(String id, Material m, int amount, Material currency, int price) {
    return new Entry(id, Kind.PLAIN, m, amount, currency, price, 0, "");
  }

  private static Entry team(String id, Material shown, String suffix, int amount,
      Material currency, int price) {
    return new Entry(id, Kind.TEAM_BLOCK, shown, amount, currency, price, 0, suffix);
  }

  private static Entry armor(String id, Material boots, int tier, Material currency, int price) {
    return new Entry(id, Kind.ARMOR, boots, 1, currency, price, tier, "");
  }

  private static Entry enchanted(String id, Material m, String enchants, Material currency,
      int price) {
    return new Entry(id, Kind.ENCHANTED, m, 1, currency, price, 0, enchants);
  }

  private static Entry potion(String id, String effect, int price) {
    return new Entry(id, Kind.POTION, Material.POTION, 1, EMERALD, price, 0, effect);
  }

  /**
   * The id ends in the level, and the price comes from GeneratorSchedule.forgePrice with the
   * zero-based level, so forge(1) asks for forgePrice(0).
   */
  private static Entry forge(int level) {
    return new Entry("forge" + level, Kind.FORGE, Material.BLAST_FURNACE, 1, DIAMOND,
        GeneratorSchedule.forgePrice(level - 1), level, "");
  }

  /**
   * Protection price in diamonds, indexed by level minus one: level 3 costs 8.
   */
  private static final int[] PROTECTION_PRICE = {2, 4, 8, 16};

  /** Najwyzszy poziom ulepszenia Ochrona. */
  public static final int MAX_PROTECTION = 4;

  private static Entry protect(int level) {
    return new Entry("protect" + level, Kind.PROTECTION, Material.IRON_CHESTPLATE, 1, DIAMOND,
        PROTECTION_PRICE[level - 1], level, "");
  }

  // Kolejne poziomy ulepszen druzyny; w menu widac tylko pierwszy, next() wybiera nastepny.
  private static final List<Entry> FORGE_LEVELS =
      List.of(forge(1), forge(2), forge(3), forge(4));

  /**
   * The index in this list equals the number of protection levels already owned, which next()
   * relies on.
   */
  private static final List<Entry> PROTECT_LEVELS =
      List.of(protect(1), protect(2), protect(3), protect(4));

  /**
   * Sharpness has a single level and no ladder, so next() returns it unchanged, and it appears
   * both in the team grid and in the team entries.
   */
  private static final Entry SHARP = new Entry("sharp", Kind.SHARPNESS, Material.IRON_SWORD, 1,
      DIAMOND, 4, 1, "");

  /** Wszystkie kategorie sklepu w kolejnosci menu. */
  public static final List<Category> CATEGORIES = List.of(
      category("blocks", Material.WHITE_WOOL, List.of(
          List.of(
              team("wool", Material.WHITE_WOOL, "WOOL", 16, IRON, 4),
              team("clay", Material.TERRACOTTA, "TERRACOTTA", 16, IRON, 12),
              team("glass", Material.GLASS, "STAINED_GLASS", 4, IRON, 12)),
          List.of(
              plain("endstone", Material.END_STONE, 12, IRON, 24),
              plain("planks", Material.OAK_PLANKS, 16, GOLD, 4),
              plain("obsidian", Material.OBSIDIAN, 4, EMERALD, 4)),
          List.of(plain("ladder", Material.LADDER, 8, IRON, 4)))),
      category("melee", Material.IRON_SWORD, List.of(
          List.of(
              plain("stone_sword", Material.STONE_SWORD, 1, IRON, 10),
              enchanted("stick", Material.STICK, "knockback:1", GOLD, 5)),
          List.of(plain("iron_sword", Material.IRON_SWORD, 1, GOLD, 7)),
          List.of(plain("diamond_sword", Material.DIAMOND_SWORD, 1, EMERALD, 4)))),
      category("armor", Material.IRON_BOOTS, List.of(
          List.of(armor("armor_chain", Material.CHAINMAIL_BOOTS, 1, IRON, 40)),
          List.of(armor("armor_iron", Material.IRON_BOOTS, 2, GOLD, 12)),
          List.of(armor("armor_diamond", Material.DIAMOND_BOOTS, 3, EMERALD, 6)))),
      category("tools", Material.IRON_PICKAXE, List.of(
          List.of(
              plain("iron_pickaxe", Material.IRON_PICKAXE, 1, IRON, 10),
              plain("stone_axe", Material.STONE_AXE, 1, IRON, 10),
              new Entry("shears", Kind.SHEARS, Material.SHEARS, 1, IRON, 20, 0, "")),
          List.of(
              plain("diamond_pickaxe", Material.DIAMOND_PICKAXE, 1, GOLD, 6),
              plain("diamond_axe", Material.DIAMOND_AXE, 1, GOLD, 6)))),
      category("bows", Material.BOW, List.of(
          List.of(plain("", Material.BOW, 1, GOLD, 12), plain("arrows", Material.ARROW, 8, GOLD, 2)),
          List.of(enchanted("bow_power", Material.BOW, "power:1", GOLD, 20)),
          List.of(enchanted("bow_punch", Material.BOW, "power:1,punch:1", EMERALD, 6)))),
      category("potions", Material.POTION, List.of(
          List.of(
              potion("potion_speed", "speed:1:45", 1),
              potion("potion_jump", "jump_boost:4:45", 1),
              potion("potion_invisibility", "invisibility:0:30", 2)))),
      category("utility", Material.FIRE_CHARGE, List.of(
          List.of(
              plain("golden_apple", Material.GOLDEN_APPLE, 1, GOLD, 3),
              plain("fireball", Material.FIRE_CHARGE, 1, IRON, 40),
              plain("", Material.TNT, 1, GOLD, 4)),
          List.of(
              plain("pearl", Material.ENDER_PEARL, 1, EMERALD, 4),
              plain("water", Material.WATER_BUCKET, 1, GOLD, 3),
              plain("bridge_egg", Material.EGG, 1, EMERALD, 1)))),
      // Ulepszenia druzyny: siatka pokazuje pierwsze poziomy, lista zawiera wszystkie.
      new Category("team", Material.NETHER_STAR,
          List.of(List.of(FORGE_LEVELS.get(0), SHARP, PROTECT_LEVELS.get(0))),
          Stream.of(FORGE_LEVELS, List.of(SHARP), PROTECT_LEVELS)
              .flatMap(List::stream).toList()));

  /**
   * entries follows the rows in reading order, so byId() meets offers in the order the grid shows
   * them.
   */
  private static Category category(String id, Material icon, List<List<Entry>> rows) {
    return new Category(id, icon, rows, rows.stream().flatMap(List::stream).toList());
  }

  /** Oferta pod kliknietym slotem w kategorii albo null, gdy slot nie ma oferty. */
  public static Entry at(int category, int slot) {
    // Example: slot 21 in category 0 gives index 4, row 1, column 1, which is the planks offer; an
    // unknown category or a non-offer slot returns null.
    int i = offerIndex(slot);
    if (category < 0 || category >= CATEGORIES.size() || i < 0) return null;
    return CATEGORIES.get(category).cell(i);
  }

  /** Poziom ulepszenia do kupienia przy posiadanych have poziomach; inne oferty bez zmian. */
  public static Entry next(Entry entry, int have) {
    // Only forge and protection have ladders, and the owned count is clamped to the list: have 2
    // sells forge3, 4 or more stays on forge4, and a negative count sells forge1.
    List<Entry> levels = entry.kind() == Kind.FORGE ? FORGE_LEVELS
        : entry.kind() == Kind.PROTECTION ? PROTECT_LEVELS : null;
    if (levels == null) return entry;
    return levels.get(Math.max(0, Math.min(levels.size() - 1, have)));
  }

  /** Pozycja po id ze wszystkich kategorii albo null. */
  public static Entry byId(String id) {
    // Linear scan in menu order where the first matching id wins; team entries include every
    // upgrade level, so ids such as protect3 are found although the grid hides them.
    for (Category c : CATEGORIES)
      for (Entry e : c.entries()) if (e.id().equals(id)) return e;
    return null;
  }
}
