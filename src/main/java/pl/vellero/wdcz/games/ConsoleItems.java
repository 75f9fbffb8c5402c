package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Shared item dressing for the hub GUIs - the content pack's items, with
 * vanilla fallbacks for players without the pack.
 */
final class ConsoleItems {

    private ConsoleItems() {}

    /** A non-italic display name - every hub window wants the same thing. */
    static Component line(String text, TextColor color) {
        // Custom item names and lore render italic by default, so italic is switched off
        // explicitly.
        return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
    }

    /** A window lore line per non-blank entry. */
    static List<Component> lore(Collection<String> lines, TextColor color) {
        List<Component> out = new ArrayList<>();
        for (String s : lines) {
            // Only null and empty strings are dropped; a string of spaces still becomes a line.
            if (s == null || s.isEmpty()) continue;
            out.add(line(s, color));
        }
        return out;
    }

    /** Same, but blank lines survive as spacers. */
    static List<Component> loreAll(Collection<String> lines, TextColor color) {
        List<Component> out = new ArrayList<>();
        for (String s : lines) out.add(line(s, color));
        return out;
    }

    /**
     * Stamps a ready meta - name, lore, the optional pack {@code model}, the
     * tooltip frame for pack players, the common hidden flags and any extra ones.
     */
    static ItemStack dress(ItemStack it, ItemMeta meta, Component name,
                           List<Component> lore, Boolean glint, boolean pack,
                           NamespacedKey model, ItemFlag... extraFlags) {
        // A null model keeps the material's own model.
        if (model != null) meta.setItemModel(model);
        meta.displayName(name);
        // Null lore leaves the meta's lore untouched.
        if (lore != null) meta.lore(lore);
        // TRUE forces the glint, FALSE suppresses it, and null keeps the default.
        if (glint != null) meta.setEnchantmentGlintOverride(glint);
        if (pack) meta.setTooltipStyle(ConsoleUi.TOOLTIP);
        // These two flags are hidden on every dressed item, whatever extraFlags holds.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        if (extraFlags.length > 0) meta.addItemFlags(extraFlags);
        it.setItemMeta(meta);
        return it;
    }

    /** Plain icon - material, coloured name and a coloured lore block. */
    static ItemStack plain(Material mat, String name, TextColor nameColor,
                           List<String> lore, TextColor loreColor) {
        ItemStack it = new ItemStack(mat);
        return dress(it, it.getItemMeta(), line(name, nameColor), lore(lore, loreColor),
                null, false, null);
    }

    /** {@link #plain} with the window-standard aqua name and grey lore. */
    static ItemStack basic(Material mat, String name, List<String> lore) {
        return plain(mat, name, NamedTextColor.AQUA, lore, NamedTextColor.GRAY);
    }

    /** Name-only tile. */
    static ItemStack titled(Material mat, String name, TextColor color) {
        ItemStack it = new ItemStack(mat);
        return dress(it, it.getItemMeta(), line(name, color), null, null, false, null);
    }

    /**
     * A selectable menu entry - lit and glinting while it is the chosen one.
     *
     * @param amount the stack count the icon should show, clamped to 1-64
     */
    static ItemStack option(Material mat, int amount, boolean selected, String name, List<String> lore) {
        // The count is clamped to 1-64, so 0 shows as 1 and 100 as 64.
        ItemStack it = new ItemStack(mat, Math.max(1, Math.min(64, amount)));
        // The selected flag is boxed, so an unselected option forces its glint off rather than
        // keeping the default.
        return dress(it, it.getItemMeta(),
                line((selected ? "» " : "") + name, selected ? NamedTextColor.GREEN : NamedTextColor.AQUA),
                lore(lore, NamedTextColor.GRAY), selected, false, null);
    }

    /** {@link #option} with a newline-separated lore sub-line. */
    static ItemStack option(Material mat, int amount, String name, String sub, boolean selected) {
        // "a\nb" becomes two lore lines; empty pieces are then dropped by lore().
        return option(mat, amount, selected, name, List.of(sub.split("\n")));
    }

    /** Like {@link #key}, but the vanilla fallback is an {@link #option} entry. */
    static ItemStack optionKey(boolean pack, String icon, Material fallback,
                               boolean on, String name, List<String> lore) {
        return pack ? ConsoleUi.key(icon, on, name, lore)
                : option(fallback, 1, on, name, lore);
    }

    /** Toggle tile - aqua and glinting while on. */
    static ItemStack toggle(Material mat, boolean on, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        return dress(it, it.getItemMeta(),
                line(name, on ? NamedTextColor.AQUA : NamedTextColor.WHITE),
                lore(lore, NamedTextColor.GRAY), on ? Boolean.TRUE : null, false, null);
    }

    /** A key tile - the pack's lit/dim pair, or a vanilla toggle stand-in. */
    static ItemStack key(boolean pack, String icon, boolean on,
                         Material fallback, String name, List<String> lore) {
        return pack ? ConsoleUi.key(icon, on, name, lore) : toggle(fallback, on, name, lore);
    }

    /** A non-interactive tile - pack blank, or a plain stand-in. */
    static ItemStack blank(boolean pack, Material fallback, String name, List<String> lore) {
        return pack ? ConsoleUi.blank(name, lore) : toggle(fallback, false, name, lore);
    }

    /** A head item carrying the player's live profile when they are online. */
    static ItemStack playerHead(UUID id, TextColor color, List<String> lore,
                                boolean skipEmpty, boolean pack, String model) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) it.getItemMeta();
        Player p = Bukkit.getPlayer(id);
        // An offline player gets no profile and the name "?".
        if (p != null) meta.setPlayerProfile(p.getPlayerProfile());
        return dress(it, meta, line(p == null ? "?" : p.getName(), color),
                skipEmpty ? lore(lore, ConsoleUi.MUTED) : loreAll(lore, ConsoleUi.MUTED),
                "thead_sel".equals(model) ? Boolean.TRUE : null, pack, null);
    }
}
