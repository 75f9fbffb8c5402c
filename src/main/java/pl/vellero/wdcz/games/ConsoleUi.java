package pl.vellero.wdcz.games;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Themed GUI chrome painted into menu titles: background glyphs positioned
 * with bitmap space stacks, shadowed values in the custom pixel font and
 * column icons in the {@code gui_i} fonts, plus the paper-model item builders.
 */
final class ConsoleUi {

  private ConsoleUi() {}

  static final Key GUI = Key.key("", "gui");

  /** Tooltip style applied to every item built here. */
  static final NamespacedKey TOOLTIP = new NamespacedKey("", "warp");

  static final int LEFT = 112;
  static final int WIDTH = 288, HALF = WIDTH / 2, PAD = 8;

  // -- Geometry shared with the resource pack. -----------------------------

  static final char LOGO = '\ue1f0';
  static final int LOGO_X = 66, LOGO_W = 44;
  static final String VALUE_CHARS = "";
  static final int MAX_VALUE = 13, MAX_PLAIN = 16;
  static final int ICON_X = -106;
  /** gui_i column order: an icon's index selects its glyph in the font. */
  static final List<String> COLUMN_ICONS = List.of("", "bolt", "check", "circle",
      "clutch", "cube_cyan", "cube_pink", "cube_purple", "cube_white",
      "diamond", "figure", "flee", "", "ghost", "ghostoff", "infinity",
      "iron", "jump", "kadet", "long", "mix", "", "", "", "", "", "", "", "", "", "",
      "netherite", "none", "nova", "outline", "pilot", "pulse", "random", "shield",
      "shuffle", "sprint", "stairs", "stand", "strafe", "sword",
      "target", "warp", "watch", "zigzag",
      "", "", "", "friend", "plus",
      "bridgeblock", "", "bedduo", "bedtrio", "bedquad", "skyring",
      "warpflag", "k_holo", "k_lights", "k_radar", "k_reactor", "k_shuttle");
  /** Advance widths of column icons that differ from the default 16 px. */
  static final Map<String, Integer> VANILLA_WIDTH = Map.ofEntries(
      Map.entry("sword", 16),
      Map.entry("", 14),
      Map.entry("none", 15),
      Map.entry("iron", 15), Map.entry("diamond", 15), Map.entry("netherite", 15),
      Map.entry("nova", 15), Map.entry("pulse", 15), Map.entry("watch", 15),
      Map.entry("clutch", 14),
      Map.entry("figure", 12),
      Map.entry("outline", 14),
      Map.entry("k_holo", 15), Map.entry("k_lights", 11),
      Map.entry("k_radar", 15), Map.entry("k_reactor", 15), Map.entry("k_shuttle", 15));
  /** Font and icon order of the hot-list rows. */
  static final Key HOT = Key.key("", "hot");
  static final List<String> HOT_ICONS = List.of("scroll", "trophy", "hexmap",
      "globe", "friend", "em_aurora", "em_eclipse", "em_solaris", "pilot",
      "k_chest", "search", "check", "warp", "msword", "mswordlock", "flag");
  static final int MIX_AXE_WIDTH = 14;

  static int hotWidth(String icon) {
    return "k_chest".equals(icon) ? 15 : 16;
  }

  static final TextColor INK = TextColor.color(0xE6EDF7);
  static final TextColor CYAN = TextColor.color(0x67E8F9);
  static final TextColor MUTED = TextColor.color(0x9FB3D1);

  /** A GUI's title background: the Polish glyph, the English one right after
   *  it, and the right half 16 code points further. */
  enum Kind {
    SPARRING('\uE120'),
    RANGE('\uE122'),
    BRIDGE('\uE124'),
    ARMORY('\uE126'),
    CREW('\uE128'),
    INVITE('\uE12A'),
    SPARRING_FRIEND('\uE12C'),
    CHALLENGE('\uE12E'),
    FRIENDS('\uE140'),
    FRIEND_REQUEST('\uE142'),
    PLAY('\uE144'),
    PLAY_BUSY('\uE146'),
    AFTER('\uE148'),
    PLAY_DUELS('\uE14A'),
    PLAY_DUELS_BUSY('\uE14C'),
    PLAY_START('\uE16E'),
    SKINS('\uE160'),
    SCANNER('\uE162'),
    MARKET('\uE164'),
    MARKET_L('\uE166'),
    MARKET_SELL('\uE168'),
    CONFIRM('\uE16A'),
    SHIP('\uE14E'),
    CREW_L('\uE220'),
    PRIV_BW('\uE222'),
    PRIV_BW_GUEST('\uE224'),
    PRIV_BW_WAIT('\uE226'),
    PRIV_SW('\uE228'),
    PRIV_SW_GUEST('\uE22A'),
    PRIV_SW_WAIT('\uE22C'),
    PRIV_FW('\uE22E'),
    PRIV_FW_GUEST('\uE240'),
    PRIV_FW_WAIT('\uE242'),
    PRIV_BR('\uE244'),
    PRIV_BR_GUEST('\uE246'),
    PRIV_BR_WAIT('\uE248'),
    PRIV_TEAMS('\uE24A'),
    PRIV_TEAMS_GUEST('\uE24C'),
    PRIV_SPECT('\uE24E'),
    SHIP_TOOLS('\uE2A0');

    final char polish;

    Kind(char polish) {
      this.polish = polish;
    }

    char glyph(boolean polish) {
      return polish ? this.polish : (char) (this.polish + 1);
    }

    char right(boolean polish) {
      return (char) (glyph(polish) + 16);
    }
  }

  /** One right-column value: text, a color, and an optional model icon name. */
  record Value(String text, TextColor color, String icon) {

    Value(String t, TextColor c) {
      this(t, c, null);
    }
  }

  // -- Font math. ----------------------------------------------------------

  private static final int[] STEPS = {};
  private static final char[] LEFT_SHIFT = {};
  private static final char[] RIGHT_SHIFT = {};

  static final int ANVIL_TITLE_X = 60;
  static final char SEARCH_PL = '\uE16C';
  static final char SEARCH_EN = '\uE16D';
  static final char SEARCH_PLAYERS_PL = '\uE1B8';
  static final char SEARCH_PLAYERS_EN = '\uE1B9';
  /** Right edge the title header is aligned to. */
  static final int HEADER_RIGHT = 172;

  /** Builds a horizontal offset of {@code px} pixels from the space glyphs. */
  static String shift(int px) {
    StringBuilder b = new StringBuilder();
    int left = Math.abs(px);
    for (int i = 0; i < STEPS.length; i++) {
      char c = px < 0 ? LEFT_SHIFT[i] : RIGHT_SHIFT[i];
      if (c == '\0') {
        continue;
      }
      while (left >= STEPS[i]) {
        b.append(c);
        left -= STEPS[i];
      }
    }
    return b.toString();
  }

  /** Keeps only glyphs the custom pixel font can draw. */
  static String clean(String text) {
    return clean(text, MAX_VALUE);
  }

  static String clean(String text, int max) {
    String up = text.toUpperCase(Locale.ROOT);
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < up.length() && b.length() < max; i++) {
      char c = up.charAt(i);
      b.append(VALUE_CHARS.indexOf(c) >= 0 ? c : ' ');
    }
    return b.toString().strip();
  }

  static Component title(Kind kind, boolean polish, List<Value> values) {
    return title(kind, polish, values, null);
  }

  static Component searchTitle(boolean polish) {
    return searchTitle(polish, false);
  }

  /** Anvil search title: the search background followed by the logo. */
  static Component searchTitle(boolean polish, boolean players) {
    int cursor = 185;
    char bg = players
        ? (polish ? SEARCH_PLAYERS_PL : SEARCH_PLAYERS_EN)
        : (polish ? SEARCH_PL : SEARCH_EN);
    return Component.text(shift(-ANVIL_TITLE_X) + bg + shift(LOGO_X - cursor) + "").font(GUI)
        .color(NamedTextColor.WHITE);
  }

  /** Positions the logo relative to the current cursor. */
  static Component logo(int cursor) {
    return Component.text(shift(LOGO_X - cursor) + "")
        .font(GUI).color(NamedTextColor.WHITE);
  }

  /** Draws {@code s} on row {@code y} with a dark drop shadow. */
  static Component shadowed(String s, int y, TextColor color) {
    TextColor dark = TextColor.color(
        (int) (0.22 * color.red()), (int) (0.22 * color.green()),
        (int) (0.22 * color.blue()));
    // Dark copy one pixel right and one row lower, then the colored text on top.
    return Component.text(shift(1)).font(GUI)
        .append(Component.text(s).font(FactionText.t(y - 1)).color(dark))
        .append(Component.text(shift(-6 * s.length() - 1)).font(GUI))
        .append(Component.text(s).font(FactionText.t(y - 2)).color(color));
  }

  /** Full title: background glyphs, right-aligned values one row each, an
   *  optional header, the column icons and the logo. */
  static Component title(Kind kind, boolean polish, List<Value> values, Value header) {
    Component t = Component.text(shift(-120) + kind.glyph(polish) + shift(-1) + kind.right(polish))
        .font(GUI).color(NamedTextColor.WHITE);
    int cursor = 185;
    for (int r = 0; r < values.size(); r++) {
      Value v = values.get(r);
      if (v != null) {
        String s = clean(v.text(), v.icon() == null ? MAX_PLAIN : MAX_VALUE);
        if (!s.isEmpty()) {
          int start = -6 - 6 * s.length();
          t = t.append(Component.text(shift(start - cursor)).font(GUI))
              .append(shadowed(s, 27 + 18 * r, v.color()));
          cursor = start + 6 * s.length();
        }
      }
    }
    if (header != null) {
      String h = clean(header.text(), 20);
      if (!h.isEmpty()) {
        int start = HEADER_RIGHT - 6 * h.length();
        t = t.append(Component.text(shift(start - cursor)).font(GUI))
            .append(shadowed(h, 5, header.color()));
        cursor = start + 6 * h.length();
      }
    }
    for (int r = 0; r < values.size(); r++) {
      Value v = values.get(r);
      if (v != null && v.icon() != null) {
        String id = modelId(v.icon());
        int index = COLUMN_ICONS.indexOf(id);
        if (index >= 0) {
          Key font = Key.key("", "gui_i" + r);
          t = t.append(Component.text(shift(ICON_X - cursor)).font(GUI))
              .append(Component.text(String.valueOf((char) (0xE300 + index))).font(font)
                  .color(NamedTextColor.WHITE));
          if (id.equals("mix")) {
            // The mix icon gets a sword drawn over it.
            t = t.append(Component.text(shift(-15)).font(GUI))
                .append(Component.text(String.valueOf((char) (0xE300 + COLUMN_ICONS.indexOf("sword"))))
                    .font(font).color(NamedTextColor.WHITE));
            cursor = ICON_X + VANILLA_WIDTH.get("sword") + 1;
          } else {
            cursor = ICON_X + VANILLA_WIDTH.getOrDefault(v.icon(), 16) + 1;
          }
        }
      }
    }
    return t.append(logo(cursor));
  }

  static String value(GameMessages m, String key, Object... args) {
    return m.has(key + "") ? m.get(key + "", args) : m.get(key, args);
  }

  /** Maps icon names to model ids ({@code #} to {@code n}, {@code ♥} to {@code h}). */
  static String modelId(String icon) {
    return icon.replace('#', 'n').replace('\u2665', 'h');
  }

  /** Keycap item for an icon, highlighted in cyan when {@code on}. */
  static ItemStack key(String icon, boolean on, String name, List<String> lore) {
    return item(new NamespacedKey("", "key_" + modelId(icon)
        + (on ? "" : "")), name, on ? CYAN : INK, lore);
  }

  /** Keycap item for a skin, highlighted in cyan when {@code on}. */
  static ItemStack skinKey(String skinKey, boolean on, String name,
      List<String> lore) {
    return item(new NamespacedKey("", "key_skin_" + skinKey.toLowerCase(
            Locale.ROOT) + (on ? "" : "")), name, on ? CYAN : INK, lore);
  }

  /** Resets the anvil repair cost on the next tick if the player still has
   *  this view open. */
  static void zeroCost(Plugin plugin, Player p, InventoryView view) {
    Bukkit.getScheduler().runTask(plugin, () -> {
      if (p.isOnline() && p.getOpenInventory() == view) {
        view.setProperty(InventoryView.Property.REPAIR_COST, 0);
      }
    });
  }

  /** Item with the blank key model. */
  static ItemStack blank(String name, List<String> lore) {
    return item(new NamespacedKey("", "key_blank"), name, INK, lore);
  }

  static ItemStack item(NamespacedKey model, String name,
      TextColor color, List<String> lore) {
    ItemStack item = new ItemStack(Material.PAPER);
    ItemMeta meta = item.getItemMeta();
    meta.setItemModel(model);
    meta.setTooltipStyle(TOOLTIP);
    meta.displayName(Component.text(name, color).decoration(
        TextDecoration.ITALIC, false));
    meta.lore(lore.stream().filter(s -> !s.isEmpty())
        .map(s -> (Component) Component.text(s, MUTED).decoration(
            TextDecoration.ITALIC, false)).toList());
    meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES,
        ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
    item.setItemMeta(meta);
    return item;
  }
}
