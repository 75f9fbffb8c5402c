package pl.vellero.wdcz.games;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sparring preferences: the mode, the bot level, the armor and weapon, the hearts, and for a friend
 * duel the number of rounds and the chosen rival.
 */
final class SparringSettings {

    static final List<String> MODES = List.of("bot", "combo", "rhythm", "friend");
    static final List<String> LEVELS = List.of("kadet", "pilot", "supernova", "warp");
    static final List<String> ARMORS = List.of("none", "iron", "diamond", "netherite");
    static final List<String> WEAPONS = List.of("sword", "axe", "mix");
    static final List<Integer> HEARTS = List.of(10, 15, 20);
    /** Rounds of a friend duel. */
    static final List<Integer> ROUNDS = List.of(1, 3, 5);

    String mode = "bot";
    String level = "pilot";
    String armor = "diamond";
    String weapon = "sword";
    int hearts = 10;
    /** Length of a friend duel. */
    int rounds = 3;
    /** Which rival a friend duel picks; not part of the API payload. */
    UUID rival;

    /** Reads settings from a raw map, falling back per field to the defaults. */
    static SparringSettings from(Map<String, Object> raw) {
        SparringSettings s = new SparringSettings();
        // A null map yields the defaults.
        if (raw == null) {
            return s;
        }
        // A missing key reads as the string "null", which no list holds, so the default stays.
        if (MODES.contains(String.valueOf(raw.get("mode")))) {
            s.mode = String.valueOf(raw.get("mode"));
        }
        if (LEVELS.contains(String.valueOf(raw.get("level")))) {
            s.level = String.valueOf(raw.get("level"));
        }
        if (ARMORS.contains(String.valueOf(raw.get("armor")))) {
            s.armor = String.valueOf(raw.get("armor"));
        }
        if (WEAPONS.contains(String.valueOf(raw.get("weapon")))) {
            s.weapon = String.valueOf(raw.get("weapon"));
        }
        // Numbers are rounded, so values like 15.0 parsed from JSON still match; anything not in
        // HEARTS keeps the default of 10.
        if (raw.get("hearts") instanceof Number n && HEARTS.contains((int) Math.round(n.doubleValue()))) {
            s.hearts = (int) Math.round(n.doubleValue());
        }
        if (raw.get("rounds") instanceof Number roundsNum
            && ROUNDS.contains((int) Math.round(roundsNum.doubleValue()))) {
            s.rounds = (int) Math.round(roundsNum.doubleValue());
        }
        return s;
    }

    /** The settings as a plain map, without the rival. */
    Map<String, Object> toApi() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mode", mode);
        out.put("level", level);
        out.put("armor", armor);
        out.put("weapon", weapon);
        out.put("hearts", hearts);
        out.put("rounds", rounds);
        return out;
    }

    /** A copy of these settings, including the chosen rival. */
    SparringSettings copy() {
        // Going through from(toApi()) re-checks every field against the allowed lists. The rival
        // is restored after, since toApi leaves it out.
        SparringSettings c = from(toApi());
        c.rival = rival;
        return c;
    }

    /** Whether the opponent is a live friend rather than a bot. */
    boolean friend() {
        // Mode "friend" switches the menu to the duel layout: rivals replace the level row and
        // rounds replace hearts.
        return mode.equals("friend");
    }
}
