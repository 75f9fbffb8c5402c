package pl.vellero.wdcz.games;

import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;

/** Miejsce gracza i sposob zbudowania jego manekina na potrzeby sceny. */
record Actor(Location at, Function<Cinematic, Mannequin> figure) {

    static Actor of(Player p) {
        // The location is read now, but the mannequin is built only when a Cinematic applies the
        // function to this player's UUID.
        return new Actor(p.getLocation(), c -> c.standIn(p.getUniqueId()));
    }
}
