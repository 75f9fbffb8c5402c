/*
 * Holds one room's Bridge settings as values from fixed lists plus a ghost flag, read from and
 * written to a plain map.
 */
package pl.vellero.wdcz.games;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/** Ustawienia pokoju The Bridge wybierane przez hosta. */
final class BridgeSettings {
    static final List<String> COURSES = List.of("sprint", "long", "stairs", "zigzag");
    static final List<String> MODES = List.of("timed", "free", "clutch");
    static final List<String> BLOCKS = List.of("white", "cyan", "purple", "pink");

    String course = "sprint";
    String mode = "timed";
    boolean ghost = true;
    String blocks = "white";

    /**
     * A key is taken only if it is valid. String.valueOf turns a missing key into "null", which no
     * list holds, so the default stays. ghost accepts only a real Boolean.
     */
    static BridgeSettings from(Map<String, Object> settings) {
        BridgeSettings s = new BridgeSettings();
        if (settings == null) return s;
        if (COURSES.contains(String.valueOf(settings.get("course"))))
            s.course = String.valueOf(settings.get("course"));
        if (MODES.contains(String.valueOf(settings.get("mode"))))
            s.mode = String.valueOf(settings.get("mode"));
        if (settings.get("ghost") instanceof Boolean b) s.ghost = b;
        if (BLOCKS.contains(String.valueOf(settings.get("blocks"))))
            s.blocks = String.valueOf(settings.get("blocks"));
        return s;
    }

    Map<String, Object> toApi() {
        // LinkedHashMap keeps the keys in the order that from reads them, so the map round-trips.
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("course", course);
        out.put("mode", mode);
        out.put("ghost", ghost);
        out.put("blocks", blocks);
        return out;
    }

    Material blockMaterial() {
        return blockMaterial(blocks);
    }

    static Material blockMaterial(String palette) {
        // Unknown palettes fall back to white concrete.
        return switch (palette) {
            case "cyan" -> Material.CYAN_CONCRETE;
            case "purple" -> Material.PURPLE_CONCRETE;
            case "pink" -> Material.PINK_CONCRETE;
            default -> Material.WHITE_CONCRETE;
        };
    }
}
