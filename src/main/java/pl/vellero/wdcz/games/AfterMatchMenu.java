/*
 * Builds a 36-slot post-match window from one ApiClient.PlayLast result and turns clicks on its
 * slots into actions. The constructor stores the match data and the player's language, builds the
 * title, then fills the slots in render. The static formatters (lyValue, rivalValue, tipTitle,
 * tipValues, trainLabel) are shared by the title and the item lore, so both show the same text.
 * The pack flag chooses between the drawn console style and plain items with a plain text title.
 * The click handler cancels every click, then maps the raw slot to close, rival profile, training
 * or play again, and runs each action in a scheduled task.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.Messages;

/**
 * Okno po meczu: podsumowanie, profil rywala, ponowna gra, zamkniecie i opcjonalna wskazowka
 * treningowa.
 */
final class AfterMatchMenu implements InventoryHolder {

    /**
     * Four rows of nine; click ignores any raw slot at or above this, which covers clicks in the
     * player's own inventory.
     */
    static final int SIZE = 36;
    // Slot z glowa rywala.
    static final int RIVAL = 18;
    /**
     * With AGAIN_SPAN 5 the replay button covers slots 27 to 31; render and click both use this
     * same range.
     */
    static final int AGAIN = 27;
    static final int AGAIN_SPAN = 5;
    /**
     * Last slot of the bottom row.
     */
    static final int CLOSE = 35;
    /**
     * With pack the training button covers slots 9 to 15; without pack only slot 9 gets an item
     * and only slot 9 reacts to clicks.
     */
    static final int TRAIN = 9;
    static final int TRAIN_SPAN = 7;
    /** Pozycja nazwy treningu na tle z wskazowka. */
    static final int TRAIN_TEXT_X = 140;
    static final int TRAIN_TEXT_Y = 40;
    /** Znaki tla tytulu z wskazowka: wersja polska i angielska. */
    static final char TIP_PL = '\uE204';
    static final char TIP_EN = '\uE205';
    // Kolor nazwy treningu.
    static final TextColor TIP_INK = TextColor.color(0x67E8F9);

    private final PlayQueue queue;
    private final ApiClient.PlayLast last;
    /** Jezyk gracza, ktory otwiera okno. */
    private final GameMessages lang;
    /**
     * Switches the title style, the item style and the clickable training span.
     */
    private final boolean pack;
    private final Inventory inventory;

    AfterMatchMenu(PlayQueue queue, Player player, ApiClient.PlayLast last, boolean pack) {
        this.queue = queue;
        this.last = last;
        // Must be set before title runs below, because title reads lang, last and pack through m()
        // and the formatters.
        this.lang = GameMessages.of(player);
        this.pack = pack;
        // The locale only picks the Polish or English background; the message texts come from
        // lang.
        boolean polish = Messages.polish(player.locale());
        this.inventory = Bukkit.createInventory(this, SIZE, title(polish));
        render();
    }

    private String m(String key, Object... args) {
        return lang.get(key, args);
    }

    @Override public Inventory getInventory() { return inventory; }

    /** Zmiana punktow ligi z ranga, albo opis meczu bez rankingu. */
    static String lyValue(GameMessages m,ApiClient.PlayLast last) {
        // An unranked match, a missing rank and a first ranking without a previous score each get
        // their own message instead of a delta.
        if (!last.ranked()) return m.get("after_casual_v");
        if (last.rank() == null) return m.get("after_void_ly_v");
        if (last.lyBefore() == null) return m.get("after_placement_v", last.rank());
        // Example: lyBefore 120 and lyAfter 135 with rank "Gold II" give "+15 Gold II", 11
        // characters; a loss of 8 gives "-8 Gold II".
        int delta = last.lyAfter() - last.lyBefore();
        String sign = (delta >= 0 ? "+" : "") + delta + " ";
        String full = sign + last.rank();
        // Gdy calosc nie miesci sie w 16 znakach, zostaje tylko pierwsze slowo rangi.
        return full.length() <= 16 ? full : sign + last.rank().split(" ")[0];
    }

    static String rivalValue(GameMessages m,ApiClient.PlayLast last) {
        // With zero or several opponents only their count is shown.
        if (last.opponents().size() != 1) return m.get("after_rivals_v", last.opponents().size());
        String who = last.opponents().get(0);
        // A negative score means it is not known, so only the nick is shown.
        if (last.mine() < 0 || last.theirs() < 0) return who;
        // Wynik zostaje w calosci, przycinany jest nick.
        String score = " " + last.mine() + ":" + last.theirs();
        int room = 16 - score.length();
        return (who.length() > room ? who.substring(0, room) : who) + score;
    }

    /** Tytul wskazowki z tlumaczen, a bez tlumaczenia sam klucz wielkimi literami. */
    static String tipTitle(GameMessages m,ApiClient.PlayTip tip) {
        return m.has("tip_" + tip.key()) ? m.get("tip_" + tip.key()) : tip.key().toUpperCase(Locale.ROOT);
    }

    static String tipValues(GameMessages m,ApiClient.PlayTip tip) {
        return switch (tip.key()) {
            // "long" shows rounded seconds, "trades" a signed number with one decimal, and every
            // other key a rounded percentage.
            case "long" -> m.get("tip_vs_long", Math.round(tip.value()) + " S", Math.round(tip.ref()) + " S");
            case "trades" -> m.get("tip_vs", signed(tip.value()), signed(tip.ref()));
            default -> m.get("tip_vs", Math.round(tip.value()) + "%", Math.round(tip.ref()) + "%");
        };
    }

    private static String signed(double v) {
        // Rounds to one decimal first: 2.345 gives 23 tenths, so "+2.3"; -1.26 gives -13 tenths,
        // so "-1.3"; zero gets no plus sign.
        double r = Math.round(v * 10) / 10.0;
        return (r > 0 ? "+" : "") + String.format(Locale.ROOT, "%.1f", r);
    }

    /** Etykieta treningu dla stacji wskazowki, domyslnie sparing. */
    static String trainLabel(GameMessages m,ApiClient.PlayTip tip) {
        String key = "tip_train_" + tip.station();
        return m.has(key) ? m.get(key) : m.get("tip_train_sparring");
    }

    private Component title(boolean polish) {
        // A missing outcome is read as "void", so the message keys built from it always have a
        // value to append.
        String outcome = last.outcome() == null ? "void" : last.outcome();
        if (!pack) return Component.text(m("after_title") + " \u00B7 " + m("after_" + outcome));
        ApiClient.PlayTip tip = last.tip();
        // With a tip the whole title is drawn on the tip background instead of the standard
        // console title.
        if (tip != null) return titleWithTip(lang, last, polish);
        return ConsoleUi.title(ConsoleUi.Kind.AFTER, polish, List.of(
            new ConsoleUi.Value(m("after_" + outcome + "_v"), PlayQueue.outcomeColor(outcome)),
            new ConsoleUi.Value(lyValue(lang,last),
                last.ranked() ? ConsoleUi.CYAN : ConsoleUi.MUTED),
            new ConsoleUi.Value(rivalValue(lang,last), ConsoleUi.INK),
            new ConsoleUi.Value(last.durationSec() < 0 ? "\u2013" : PlayQueue.clock(last.durationSec()),
                ConsoleUi.INK)
        ));
    }

    /** Tytul z paskiem wskazowki, rysowany na osobnym tle. */
    static Component titleWithTip(GameMessages lang,ApiClient.PlayLast last, boolean polish) {
        String outcome = last.outcome() == null ? "void" : last.outcome();
        ApiClient.PlayTip tip = last.tip();
        FactionText t = FactionText.window();
        // The chosen background character and the one 0x10 above it are both handed to the
        // background.
        char bg = polish ? TIP_PL : TIP_EN;
        t.background(bg, (char) (bg + 0x10));

        List<ConsoleUi.Value> values = List.of(
            new ConsoleUi.Value(lang.get("after_" + outcome + "_v"), PlayQueue.outcomeColor(outcome)),
            new ConsoleUi.Value(lyValue(lang,last),
                last.ranked() ? ConsoleUi.CYAN : ConsoleUi.MUTED),
            new ConsoleUi.Value(rivalValue(lang,last), ConsoleUi.INK),
            new ConsoleUi.Value(last.durationSec() < 0 ? "\u2013" : PlayQueue.clock(last.durationSec()),
                ConsoleUi.INK)
        );
        // Values are right-aligned at x 104, one row every 18 pixels: row 0 at y 27, row 3 at y
        // 81.
        for (int r = 0; r < values.size(); r++) {
            // Each value is cut to the console limit, and a value that ends up empty is not drawn.
            String v = ConsoleUi.clean(values.get(r).text(), ConsoleUi.MAX_PLAIN);
            if (!v.isEmpty()) t.textRight(104, 27 + 18 * r, v,
                values.get(r).color());
        }

        // Tip comparison goes small at the top right, the tip title and training name sit beside
        // the values.
        t.tinyRight(280, 20, tipValues(lang,tip), FactionDraw.MUTED);
        t.text(120, 28, tipTitle(lang,tip), FactionDraw.WHITE);
        t.text(TRAIN_TEXT_X, TRAIN_TEXT_Y, trainLabel(lang,tip), TIP_INK);
        t.logo();
        return t.build();
    }

    private void render() {
        List<String> lore = new ArrayList<>();
        // Negative counters mean no data, so those lore lines are left out; the profile hint
        // appears only when there is exactly one rival to open.
        lore.add(PlayQueue.modeName(lang,last.mode()));
        if (last.mine() >= 0 && last.theirs() >= 0)
            lore.add(m("after_score", last.mine(), last.theirs()));
        if (last.kills() >= 0)  lore.add(m("after_kills", last.kills()));
        if (last.opponents().size() == 1) lore.add(m("pf_click_profile"));
        if (last.damage() >= 0) lore.add(m("after_damage", last.damage()));
        if (last.ranked() && last.next() != null && last.toNext() >= 0)
            lore.add(m("after_to_next", last.toNext(), last.next()));

        // The item name lists every opponent, or "?" when the list is empty.
        String rival = last.opponents().isEmpty() ? "?" : String.join(", ", last.opponents());
        ItemStack card = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) card.getItemMeta();
        // Skorka z profilu gracza online, a gdy go nie ma, profil budowany z samego nicku.
        if (last.opponents().size() == 1) {
            Player online = Bukkit.getPlayerExact(last.opponents().get(0));
            if (online != null) meta.setPlayerProfile(online.getPlayerProfile());
            else meta.setPlayerProfile(Bukkit.createProfile(null, last.opponents().get(0)));
        }
        inventory.setItem(RIVAL, ConsoleItems.dress(card, meta,
            ConsoleItems.line(rival, ConsoleUi.INK),
            ConsoleItems.loreAll(lore, ConsoleUi.MUTED), null, pack, null));

        String label = m("after_again");
        List<String> hint = List.of(PlayQueue.modeName(lang,last.mode()));
        // The same item goes into all five slots, so the button looks one block wide.
        for (int i = 0; i < AGAIN_SPAN; i++)
            inventory.setItem(AGAIN + i, pack
                ? ConsoleUi.blank(label, hint)
                : plain(Material.LIME_CONCRETE, label, hint));
        inventory.setItem(CLOSE, pack
            ? ConsoleUi.blank(m("tr_close"), List.of())
            : plain(Material.BARRIER, m("tr_close"), List.of()));

        // Przycisk treningu tylko wtedy, gdy mecz przyniosl wskazowke.
        ApiClient.PlayTip tip = last.tip();
        if (tip != null) {
            String train = trainLabel(lang,tip);
            List<String> why = List.of(m("tip_label") + ": "
                    + tipTitle(lang,tip).toLowerCase(Locale.ROOT),
                tipValues(lang,tip));
            // The span here must match the range checked in click, or parts of the button would
            // not react.
            if (pack) for (int i = 0; i < TRAIN_SPAN; i++)
                inventory.setItem(TRAIN + i, ConsoleUi.blank(train, why));
            else
                inventory.setItem(TRAIN, plain(Material.TARGET, train, why));
        }
    }

    private static ItemStack plain(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        return ConsoleItems.dress(it, it.getItemMeta(),
            ConsoleItems.line(name, NamedTextColor.AQUA),
            ConsoleItems.loreAll(lore, NamedTextColor.GRAY), null, false, null);
    }

    void click(InventoryClickEvent e, Player p) {
        // Cancelling first keeps items from being taken, even for slots handled by no branch
        // below.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw < 0 || raw >= SIZE) return;
        // Akcje wykonywane sa w nastepnym ticku, poza obsluga klikniecia.
        if (raw == CLOSE) {
            // Closing is run by the scheduler instead of inside the click handler.
            Bukkit.getScheduler().runTask(queue.plugin(), p::closeInventory);
            return;
        }

        // Profil rywala, tylko przy jednym przeciwniku.
        if (raw == RIVAL && last.opponents().size() == 1) {
            String nick = last.opponents().get(0);
            Bukkit.getScheduler().runTask(queue.plugin(), () -> {
                // The player can leave before the task runs, so each deferred action checks this
                // first.
                if (!p.isOnline()) return;
                Player online = Bukkit.getPlayerExact(nick);
                ProfileWindows.openFrom(queue.plugin(), p,
                    online != null ? online.getUniqueId().toString().replace("-", "") : null, nick);
            });
            return;
        }

        // Training reacts only when the match has a tip, over 7 slots with pack and 1 without.
        if (last.tip() != null && raw >= TRAIN && raw < TRAIN + (pack ? TRAIN_SPAN : 1)) {
            ApiClient.PlayTip tip = last.tip();
            Bukkit.getScheduler().runTask(queue.plugin(), () -> {
                if (p.isOnline()) queue.training().practise(p, tip);
            });
            return;
        }

        if (raw >= AGAIN && raw < AGAIN + AGAIN_SPAN) {
            // Read now so the task uses this match's mode.
            String mode = last.mode();
            Bukkit.getScheduler().runTask(queue.plugin(), () -> {
                if (p.isOnline()) queue.again(p, mode);
            });
        }
    }
}
