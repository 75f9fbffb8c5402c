package pl.vellero.wdcz.games;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.Key;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import pl.vellero.wdcz.Messages;

/**
 * Cinema effects drawn with {@code equippable.camera_overlay}: each
 * effect is a fake {@code paper} item sent to the viewer in one armour
 * slot — FEET carries the letterbox bars (and their name-tag variant),
 * LEGS the tinted dips, CHEST the white flashes.
 */
final class CinemaScreen {

    static final String BLACK = "black";
    static final String FROST = "frost";
    static final String VOID = "void";
    static final String EMBER = "ember";
    static final List<String> TONES = List.of(BLACK, FROST, VOID, EMBER);

    /** Number of frames in each effect; frame 0 means the real item. */
    static final int BARS = 4;
    static final int DIP = 4;
    static final int FLASH = 3;
    /** The bars frame that shows the name tag. */
    static final int TAG = 5;

    /**
     * Arrays are sized one larger so a frame number indexes them directly. Index 0 stays null
     * because frame 0 shows the real item.
     */
    private final ItemStack[] bars = new ItemStack[BARS + 1];
    private final ItemStack[] dip = new ItemStack[DIP + 1];
    private final ItemStack[] flash = new ItemStack[FLASH + 1];
    private final ItemStack tagPl;
    private final ItemStack tagEn;
    private final Map<UUID, int[]> shown = new HashMap<>();

    private CinemaScreen(String tone) {
        for (int i = 1; i <= BARS; i++) {
            bars[i] = overlay(EquipmentSlot.FEET, "bars_" + i);
        }
        for (int i = 1; i <= DIP; i++) {
            dip[i] = overlay(EquipmentSlot.LEGS, "dip_" + tone + "_" + i);
        }
        for (int i = 1; i <= FLASH; i++) {
            flash[i] = overlay(EquipmentSlot.CHEST, "flash_" + i);
        }
        tagPl = overlay(EquipmentSlot.FEET, "bars_tag_pl");
        tagEn = overlay(EquipmentSlot.FEET, "bars_tag_en");
    }

    /**
     * The screen for the given tone (unknown tones fall back to black),
     * or null when the overlay items cannot be built on this server.
     */
    static CinemaScreen create(String tone) {
        // LinkageError covers servers whose API lacks the data components used by overlay.
        try {
            return new CinemaScreen(TONES.contains(tone) ? tone : BLACK);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    static ItemStack overlay(EquipmentSlot slot, String texture) {
        ItemStack it = new ItemStack(Material.PAPER);
        it.setData(DataComponentTypes.EQUIPPABLE, Equippable.equippable(slot)
                .cameraOverlay(Key.key("wdcz", "cine/" + texture))
                .build());
        return it;
    }

    /** Bars frame at {@code tick} of a {@code length}-tick show: ramps in, holds full, ramps out. */
    static int barsFrame(int tick, int length) {
        // Ramps up from tick 0 and down to the end, clamped to 0..BARS. For example, a 10-tick
        // show gives 1,2,3,4,4,4,4,3,2,1 and then 0 from tick 10. Shows shorter than 8 ticks never
        // reach full bars.
        return Math.max(0, Math.min(BARS, Math.min(tick + 1, length - tick)));
    }

    /** Bars frame with the name tag shown while the bars are full and a tag range [start, end) covers the tick. */
    static int barsFrame(int tick, int length, List<int[]> tags) {
        int f = barsFrame(tick, length);
        // The tag replaces only full bars; TAG lies outside the bars array and is resolved in
        // show.
        if (f == BARS) {
            for (int[] t : tags) {
                if (tick >= t[0] && tick < t[1]) {
                    return TAG;
                }
            }
        }
        return f;
    }

    /** Dip intensity at {@code tick}: full within one tick of a dip, fading over the ticks around it. */
    static int dipFrame(int tick, List<Integer> dips) {
        int out = 0;
        for (int d : dips) {
            int x = Math.abs(tick - d);
            // Distance 0–1 gives 4, then 2→3, 3→2, 4→1 and 5 or more →0. Overlapping dips take the
            // strongest value.
            out = Math.max(out, x <= 1 ? DIP : Math.max(0, 5 - x));
        }
        return out;
    }

    /** Flash curve: full for two ticks from each flash, then fading 2→1. */
    static int flashFrame(int tick, List<Integer> flashes) {
        int out = 0;
        for (int f : flashes) {
            int x = tick - f;
            if (x >= 0 && x <= 1) {
                // FLASH is the maximum, so no other flash can raise the result.
                return FLASH;
            }
            if (x >= 2 && x <= 3) {
                out = Math.max(out, 4 - x);
            }
        }
        return out;
    }

    /**
     * Apply frames to one player's own screen, sending only the slots
     * whose frame changed since the last call.
     */
    void show(Player p, int barsFrame, int dipFrame, int flashFrame) {
        // A new viewer starts at {0,0,0}, meaning real armour, so an all-zero first call sends
        // nothing.
        int[] now = shown.computeIfAbsent(p.getUniqueId(), k -> new int[3]);
        Map<EquipmentSlot, ItemStack> change = new EnumMap<>(EquipmentSlot.class);
        if (now[0] != barsFrame) {
            change.put(EquipmentSlot.FEET, barsFrame == 0 ? real(p, EquipmentSlot.FEET)
                    : barsFrame == TAG ? (Messages.polish(p.locale()) ? tagPl : tagEn) : bars[barsFrame]);
        }
        if (now[1] != dipFrame) {
            change.put(EquipmentSlot.LEGS, dipFrame == 0 ? real(p, EquipmentSlot.LEGS) : dip[dipFrame]);
        }
        if (now[2] != flashFrame) {
            change.put(EquipmentSlot.CHEST, flashFrame == 0 ? real(p, EquipmentSlot.CHEST) : flash[flashFrame]);
        }
        if (change.isEmpty()) {
            return;
        }
        now[0] = barsFrame;
        now[1] = dipFrame;
        now[2] = flashFrame;
        // This changes only what this player's client sees; the server-side inventory is
        // untouched.
        p.sendEquipmentChange(p, change);
    }

    /**
     * Show the player's real armour again; does nothing if this screen
     * never drew on them. Falls back to a full inventory resend if the
     * equipment packet fails.
     */
    void restore(Player p) {
        // Removing the state first means a later show starts again from real armour.
        if (shown.remove(p.getUniqueId()) == null) {
            return;
        }
        Map<EquipmentSlot, ItemStack> change = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST}) {
            change.put(s, real(p, s));
        }
        try {
            p.sendEquipmentChange(p, change);
        } catch (RuntimeException e) {
            p.updateInventory();
        }
    }

    private static ItemStack real(Player p, EquipmentSlot slot) {
        ItemStack it = p.getInventory().getItem(slot);
        // An empty slot is sent as air so the fake overlay item is cleared.
        return it == null ? new ItemStack(Material.AIR) : it;
    }

}
