/*
 * Shows a player who lost a tournament match a dialog: a title, a result text and a button that
 * opens the tournament page. content builds the text from messages, and show turns it into a
 * confirmation dialog whose second button just closes it.
 */
package pl.vellero.wdcz.games;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

import pl.vellero.wdcz.WdczPlugin;

/**
 * Okno po przegranej z linkiem do strony turnieju.
 */
final class LostScreen {

    private LostScreen() {
    }

    record Content(String title, String body, String url, String open, String close) {
    }

    /**
     * With multi set, the body names only the rivals and the round, and mine and theirs are
     * ignored. The URL is site + "/tournaments/" + tournamentId, with no check of either part.
     */
    static Content content(GameMessages m, int mine, int theirs, String rivals, int round,
                           boolean multi, String site, String tournamentId) {
        String body = multi
                ? m.get("mg_lost_body_multi", rivals, round)
                : m.get("mg_lost_body", mine, theirs, rivals, round);
        return new Content(m.get("mg_lost_title"), body,
                site + "/tournaments/" + tournamentId,
                m.get("mg_lost_open"), m.get("mg_lost_close"));
    }

    static void show(WdczPlugin plugin, Player p, Content c) {
        // LinkageError is caught too, so a server without the dialog classes only logs at fine
        // level and the game goes on.
        try {
            ActionButton open = ActionButton
                    .builder(Component.text(c.open(), NamedTextColor.AQUA))
                    .width(200)
                    .action(DialogAction.staticAction(ClickEvent.openUrl(c.url())))
                    .build();
            ActionButton close = ActionButton
                    .builder(Component.text(c.close())).width(200).build();
            Dialog dialog = Dialog.create(b -> b.empty()
                    .base(DialogBase.builder(Component.text(c.title(), NamedTextColor.RED))
                            .canCloseWithEscape(true)
                            .body(List.of(DialogBody.plainMessage(Component.text(c.body()))))
                            .build())
                    .type(DialogType.confirmation(open, close)));
            p.showDialog(dialog);
        } catch (RuntimeException | LinkageError e) {
            // Brak API dialogów albo jego błąd nie może przerwać gry przegranemu.
            plugin.getLogger().fine("Okno po przegranej: " + e);
        }
    }
}
