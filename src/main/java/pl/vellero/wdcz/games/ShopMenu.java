/*
 * Builds the shop window's title and the item stacks shown in it. With the pack, title() draws
 * background glyphs, team name, purse, upgrade levels and a price chip per offer at fixed pixel
 * positions on a FactionText. Without the pack, it returns one plain localized line. enchant() and
 * potion() parse the catalog's extra strings.
 */
package pl.vellero.wdcz.games;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Wyglad okna sklepu: tytul rysowany glyphami paczki (tlo, sakiewka, ulepszenia, ceny ofert) albo
 * zwykly tekst bez paczki, oraz pomocnicze przedmioty.
 */
final class ShopMenu {
  /**
   * VALUE_RIGHT is derived from this, so purse and level values right-align at x 104.
   */
  static final int LEFT = 112;
  /** Glyphy tla okna, wariant polski i angielski. */
  static final char BG_PL = '\uE200';
  static final char BG_EN = '\uE201';

  private ShopMenu() {}
  static final int CAT_Y = 30;
  static final int VALUE_RIGHT = LEFT - 8;
  /** Prawa krawedz naglowka z nazwa druzyny. */
  static final int HEADER_RIGHT = 282;
  /** Y wierszy sakiewki, po jednym na walute. */
  static final int[] PURSE_Y = {53, 63, 73, 83};

  /** Y wierszy ulepszen: kuznia, ostrosc, ochrona. */
  static final int[] UPS_Y = {107, 117, 127};
  /** Waluty w kolejnosci wierszy sakiewki. */
  static final List<Material> CURRENCIES =
      List.of(Material.IRON_INGOT, Material.GOLD_INGOT, Material.DIAMOND, Material.EMERALD);

  static final int[] CURRENCY_YS = {
      PURSE_Y[0] - 13, PURSE_Y[1] - 10, PURSE_Y[1] - 5, PURSE_Y[1],
      PURSE_Y[2], PURSE_Y[2] + 3, PURSE_Y[3]};

  /**
   * currency is a row index into CURRENCIES and the purse, and state decides whether the price or
   * a mark is drawn.
   */
  record Chip(int currency, int price, Price state) {}

  /** Stan potrzebny do narysowania tytulu okna. */
  record View(int category, String team, TextColor teamColor, int[] purse, List<Chip> chips,
      int forge, boolean sharp, int protect, int lacking) {}

  enum Price { AFFORD, SHORT, OWNED, LOCKED }

  static final TextColor WHITE = FactionDraw.WHITE;
  static final TextColor GREEN = FactionDraw.GREEN;
  static final TextColor RED = FactionDraw.RED;
  static final TextColor MUTED = FactionDraw.MUTED;

  /** Tytul okna; z paczka rysuje tlo, druzyne, sakiewke, ulepszenia i ceny ofert. */
  static Component title(GameMessages m, View v, boolean packed, boolean pl) {
    String category = m.get("" + ShopCatalog.CATEGORIES.get(v.category()).id());
    // Without the pack the rest of the view is ignored, and only the category name goes into the
    // message.
    if (!packed) return Component.text(m.get("mg_shop_title", category));
    FactionText t = FactionText.window();
    char bg = pl ? BG_PL : BG_EN;
    // The background uses two glyphs, the chosen one and the one 16 code points above it.
    t.background(bg, (char) (bg + 16));
    if (v.team() != null) t.textRight(HEADER_RIGHT, 5, v.team(),
        v.teamColor() == null ? WHITE : v.teamColor());
    t.text(8, CAT_Y, category, WHITE);
    // Podswietlenie wybranej zakladki kategorii.
    t.select(119 + 18 * v.category(), 17);
    // Sakiewka: brakujaca waluta na czerwono.
    for (int i = 0; i < PURSE_Y.length; i++) {
      t.currency(8, PURSE_Y[i], i);
      // purse needs at least four values; a lacking index outside 0..3 leaves every row white.
      t.textRight(VALUE_RIGHT, PURSE_Y[i], String.valueOf(v.purse()[i]),
          i == v.lacking() ? RED : WHITE);
    }
    level(t, UPS_Y[0], v.forge());
    level(t, UPS_Y[1], v.sharp() ? 1 : 0);
    level(t, UPS_Y[2], v.protect());
    // Przy kazdej ofercie: cena, znacznik posiadania albo klodka.
    for (int i = 0; i < v.chips().size(); i++) {
      Chip c = v.chips().get(i);
      if (c == null) continue;
      // Chips follow offer indexes, three per row: chip 4 sits at x 174, y 54, and null chips mark
      // empty cells and draw nothing.
      int x = 120 + (i % 3) * 54;
      int y = 18 + 18 * (1 + i / 3);
      // OWNED and LOCKED replace the price with a mark; AFFORD and SHORT draw the currency icon
      // and the price, green only for AFFORD.
      switch (c.state()) {
        case OWNED -> t.check(x + 18 + 14, y + 5, GREEN);
        case LOCKED -> t.lock(x + 18 + 14, y + 5);
        default -> {
          t.currency(x + 21, y + 4, c.currency());
          t.text(x + 31, y + 5, String.valueOf(c.price()),
              c.state() == Price.AFFORD ? GREEN : RED);
        }
      }
    }
    t.logo();
    return t.build();
  }

  /**
   * Levels of 0 or less show a muted dash, and higher levels show a green roman numeral from
   * GeneratorSchedule.
   */
  private static void level(FactionText t, int y, int level) {
    t.textRight(VALUE_RIGHT, y, level > 0 ? GeneratorSchedule.roman(level) : "-",
        level > 0 ? GREEN : MUTED);
  }

  /** Ikona kategorii mikstur. */
  static ItemStack categoryPotion() {
    return potion("speed:1:45");
  }

  static Component line(String text, NamedTextColor color) {
    // Minecraft shows custom item names and lore in italics by default, so italics are switched
    // off.
    return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
  }

  static ItemStack label(ItemStack stack, String name, NamedTextColor color,
      List<Component> lore, boolean enchanted) {
    // Edits and returns the same stack; attributes are hidden, and the glint override is set only
    // when enchanted is true.
    ItemMeta meta = stack.getItemMeta();
    meta.displayName(line(name, color));
    meta.lore(lore);
    meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
    if (enchanted) meta.setEnchantmentGlintOverride(true);
    stack.setItemMeta(meta);
    return stack;
  }

  /** Nakłada zaklecia z opisu katalogu w postaci nazwa:poziom, rozdzielone przecinkami. */
  static void enchant(ItemStack stack, String spec) {
    // For power:1,punch:1 this adds POWER 1 and PUNCH 1; unknown names are skipped, and a part
    // without a level throws when kv[1] is read.
    for (String part : spec.split(",")) {
      String[] kv = part.split(":");
      Enchantment e = switch (kv[0]) {
        case "knockback" -> Enchantment.KNOCKBACK;
        case "power" -> Enchantment.POWER;
        case "punch" -> Enchantment.PUNCH;
        default -> null;
      };
      if (e != null) stack.addUnsafeEnchantment(e, Integer.parseInt(kv[1]));
    }
  }

  /** Mikstura z opisu efekt:wzmocnienie:sekundy. */
  static ItemStack potion(String spec) {
    // For speed:1:45 this gives SPEED with amplifier 1 for 45 * 20 = 900 ticks; any unrecognised
    // effect name falls back to invisibility.
    String[] p = spec.split(":");
    PotionEffectType type = switch (p[0]) {
      case "speed" -> PotionEffectType.SPEED;
      case "jump_boost" -> PotionEffectType.JUMP_BOOST;
      default -> PotionEffectType.INVISIBILITY;
    };
    ItemStack stack = new ItemStack(Material.POTION);
    if (stack.getItemMeta() instanceof PotionMeta meta) {
      meta.addCustomEffect(new PotionEffect(type, Integer.parseInt(p[2]) * 20,
          Integer.parseInt(p[1]), false, true, true), true);
      meta.setColor(switch (p[0]) {
        case "speed" -> Color.fromRGB(0x6FB7FF);
        case "jump_boost" -> Color.fromRGB(0x5FD35F);
        default -> Color.fromRGB(0xB9C0CC);
      });
      stack.setItemMeta(meta);
    }
    return stack;
  }
}
