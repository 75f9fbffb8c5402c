package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Lifts on a training ship's deck.
 *
 * <p>A ship holds at most {@link #MAX_SHAFTS} shafts with up to {@link #MAX_STOPS} stops
 * each. A rider on a stop is carried to the next stop up or down after {@link #RIDE_TICKS};
 * the label above each stop shows the deck numbers reachable from there.
 */
final class ShipLifts {

    /** Most shafts one ship supports. */
    static final int MAX_SHAFTS = 6;
    /** Most stops one shaft serves. */
    static final int MAX_STOPS = 8;
    /** Closest two stops of one shaft may stand. */
    static final int MIN_GAP = 3;
    /** Ticks between stepping on and arriving (≈ 0.3 s). */
    static final long RIDE_TICKS = 6;
    /** Per-player ride lockout. */
    static final long COOLDOWN_MS = 600;
    /** Height of the floating deck label above a plate. */
    static final double LABEL_Y = 2.35;

    private final ShipYard yard;
    private final TrainingMode training;

    ShipLifts(ShipYard yard, TrainingMode training) {
        this.yard = yard;
        this.training = training;
    }

    /** The possible outcomes of {@link #toggle}. */
    enum Toggle { ADDED, REMOVED, SHAFTS, STOPS, GAP }

    /** The shaft anchored at a plate cell, or {@code null} if the cell is not one. */
    static ShipSettings.Lift shaft(List<ShipSettings.Lift> lifts, int x, int z) {
        // The first shaft on the cell wins; toggle only creates a shaft when this lookup finds
        // none, so it never makes two on one cell.
        for (ShipSettings.Lift l : lifts) if (l.x() == x && l.z() == z) return l;
        return null;
    }

    /** The shaft serving deck {@code y} on a plate cell, or {@code null} if no cabin is there. */
    static ShipSettings.Lift at(List<ShipSettings.Lift> lifts, int x, int y, int z) {
        ShipSettings.Lift l = shaft(lifts, x, z);
        return l != null && l.stops().contains(y) ? l : null;
    }

    /** Nearest stop above ({@code up}) or below {@code y}; {@code null} at the last deck. */
    static Integer next(ShipSettings.Lift l, int y, boolean up) {
        Integer best = null;
        for (int s : l.stops()) {
            // Only stops strictly above or below count, and every stop is scanned, so list order
            // doesn't matter. With stops [0, 8, 4] and y = 4, up gives 8 and down gives 0.
            if (up ? s > y && (best == null || s < best) : s < y && (best == null || s > best)) {
                best = s;
            }
        }
        return best;
    }

    /** The deck number a player reads: the stop's position in this shaft's stop list, from 1. */
    static int floor(ShipSettings.Lift l, int y) {
        // The number follows list order, not height. Toggle appends, so stops [0, 8, 4] give the
        // stop at 4 the number 3. A y that is not a stop gives 0.
        return l.stops().indexOf(y) + 1;
    }

    /**
     * Toggles one stop: adds a new shaft, removes an existing stop (dropping the shaft when
     * it empties), or adds a stop — refused when the shaft or stop cap is reached or a stop
     * lies closer than {@link #MIN_GAP}.
     */
    static Toggle toggle(List<ShipSettings.Lift> lifts, int x, int y, int z) {
        ShipSettings.Lift l = shaft(lifts, x, z);
        if (l == null) {
            // The shaft cap applies only when a new shaft is created; adding stops to an existing
            // shaft never hits it.
            if (lifts.size() >= MAX_SHAFTS) return Toggle.SHAFTS;
            lifts.add(new ShipSettings.Lift(x, z, List.of(y)));
            return Toggle.ADDED;
        }
        int i = lifts.indexOf(l);
        // The stop list is copied before editing, because a new shaft's list comes from List.of,
        // which cannot be modified.
        List<Integer> stops = new ArrayList<>(l.stops());
        // The cast makes this remove(Object), which drops the value y, not the element at index y.
        if (stops.remove((Integer) y)) {
            // Removing the last stop drops the whole shaft, which frees a shaft slot.
            if (stops.isEmpty()) lifts.remove(i);
            else lifts.set(i, new ShipSettings.Lift(x, z, stops));
            return Toggle.REMOVED;
        }
        // Removal is tried before the caps, so a full shaft can still lose stops.
        if (stops.size() >= MAX_STOPS) return Toggle.STOPS;
        // With MIN_GAP 3, stops at 10 and 12 are refused and stops at 10 and 13 are allowed.
        for (int s : stops) if (Math.abs(s - y) < MIN_GAP) return Toggle.GAP;
        stops.add(y);
        // The Lift is replaced with a new one at the same index rather than edited in place.
        lifts.set(i, new ShipSettings.Lift(x, z, stops));
        return Toggle.ADDED;
    }

    /**
     * What the label above the plate reads on deck {@code y}: the numbers of the
     * neighbouring stops (▲ aqua up, ▼ light purple down). A lone deck says lonely instead.
     */
    static Component label(ShipSettings.Lift l, int y, GameMessages m) {
        Integer up = next(l, y, true);
        Integer down = next(l, y, false);
        if (up == null && down == null) {
            return Component.text(m.get("st_lift_lonely"), NamedTextColor.GRAY);
        }
        Component out = Component.empty();
        if (up != null) {
            out = out.append(Component.text("▲ " + m.get("st_lift_floor", floor(l, up)), NamedTextColor.AQUA));
        }
        // The separator appears only when both arrows are shown.
        if (up != null && down != null) {
            out = out.append(Component.text(" · ", NamedTextColor.DARK_GRAY));
        }
        if (down != null) {
            out = out.append(Component.text("▼ " + m.get("st_lift_floor", floor(l, down)), NamedTextColor.LIGHT_PURPLE));
        }
        return out;
    }

    /**
     * Why a stop can't stand at the deck's local cell; {@code null} when it can. Checks the
     * bounds, protected zones, two free blocks of head room and solid ground below.
     */
    static String refusal(TrainingMode.Instance inst, int x, int y, int z) {
        // The block below (floor) and the block above (head) must both be in bounds, not just the
        // feet.
        if (!StationZones.inBounds(x, y - 1, z) || !StationZones.inBounds(x, y + 1, z)) {
            return "st_out";
        }
        // Zones are checked only at the feet and head blocks; the floor block under them may be
        // protected.
        for (int dy = 0; dy <= 1; dy++) {
            String zone = inst.layout.protectedAt(x, y + dy, z);
            if (zone != null) return "st_zone_" + zone;
        }
        // Local deck y maps to world y 100 + y, and z is shifted by inst.oz, while x is used as
        // is.
        Block feet = inst.world.getBlockAt(x, TrainingDeck.Y + y, inst.oz + z);
        if (feet.getType().isSolid() || feet.getRelative(0, 1, 0).getType().isSolid()) return "st_lift_room";
        if (!feet.getRelative(0, -1, 0).getType().isSolid()) return "st_lift_floor_need";
        return null;
    }

    /** Owner → lift entities currently shown. */
    private final Map<UUID, List<Entity>> shown = new HashMap<>();
    /** Riders → last ride start (or arrival), behind {@link #COOLDOWN_MS}. */
    private final Map<UUID, Long> rodeAt = new HashMap<>();
    /** Riders in the air between two decks. */
    private final Set<UUID> riding = new HashSet<>();

    /** Show every lift on the ship: plate, floor lamp and label per stop. */
    void show(TrainingMode.Instance inst, List<ShipSettings.Lift> lifts) {
        // Clearing first means a repeated show replaces the old entities instead of stacking on
        // them.
        clear(inst.owner);
        if (lifts.isEmpty()) return;
        Player host = Bukkit.getPlayer(inst.owner);
        // Polish is the fallback when the deck owner is offline.
        GameMessages m = host == null ? GameMessages.of(Locale.forLanguageTag("pl")) : GameMessages.of(host);
        List<Entity> out = new ArrayList<>();
        for (ShipSettings.Lift l : lifts) {
            for (int y : l.stops()) {
                int x = l.x();
                int z = l.z();
                // An inert heavy pressure plate marks the stop.
                out.add(inst.world.spawn(inst.at(x, y, z, 0f), BlockDisplay.class,
                        d -> {
                            // Non-persistent, so the displays are not saved with the chunk and
                            // leave nothing behind after a restart.
                            d.setPersistent(false);
                            d.setBlock(Material.HEAVY_WEIGHTED_PRESSURE_PLATE.createBlockData());
                            d.setBrightness(new Display.Brightness(15, 15));
                        }));
                // A thin sea-lantern lamp on top of the plate.
                out.add(inst.world.spawn(inst.at(x + 0.25, y + 0.0635, z + 0.25, 0f), BlockDisplay.class,
                        d -> {
                            d.setPersistent(false);
                            d.setBlock(Material.SEA_LANTERN.createBlockData());
                            d.setBrightness(new Display.Brightness(15, 15));
                            d.setTransformation(new Transformation(
                                    new Vector3f(),
                                    new Quaternionf(),
                                    new Vector3f(0.5f, 0.02f, 0.5f),
                                    new Quaternionf()));
                        }));
                // The label is built outside the spawn callback, so a lookup error here is not
                // caught by the try below.
                Component text = label(l, y, m);
                // A label that fails to spawn doesn't stop the rest of the lifts.
                try {
                    out.add(inst.world.spawn(inst.at(x + 0.5, y + LABEL_Y, z + 0.5, 0f), TextDisplay.class, d -> {
                        d.setPersistent(false);
                        d.text(text);
                        d.setBillboard(Display.Billboard.CENTER);
                        d.setDefaultBackground(false);
                        // Alpha 160 of 255 makes the background translucent.
                        d.setBackgroundColor(Color.fromARGB(160, 8, 13, 26));
                        d.setBrightness(new Display.Brightness(15, 15));
                    }));
                } catch (RuntimeException ignored) {
                    // The lift works without it.
                }
            }
        }
        // Whatever spawned is recorded, even when some labels failed, so clear can still remove
        // it.
        shown.put(inst.owner, out);
    }

    /** Take the shown lifts down. */
    void clear(UUID owner) {
        // The owner's entry is removed from the map before its entities go, so it can't be cleared
        // twice.
        List<Entity> list = shown.remove(owner);
        if (list != null) list.forEach(Entity::remove);
    }

    /** Drop per-player ride state. */
    void forget(UUID id) {
        rodeAt.remove(id);
        riding.remove(id);
    }

    /**
     * Ride one stop up (or down) from the plate the player stands on. Returns {@code true}
     * when a ride started.
     */
    boolean ride(Player p, Location from, boolean up) {
        UUID id = p.getUniqueId();
        // The riding set blocks a second ride while the first is still in its RIDE_TICKS delay.
        if (riding.contains(id) || p.isFlying() || p.getGameMode() == GameMode.SPECTATOR) return false;
        if (!training.here(id)) return false;
        TrainingMode.Instance deck = training.deckOf(id);
        if (deck == null || from == null || !deck.world.equals(from.getWorld())) return false;
        ShipYard.Info info = yard.info(deck.owner);
        if (info == null || info.settings.lifts.isEmpty()) return false;
        int x = (int) Math.floor(deck.lx(from));
        // The +0.01 absorbs feet a hair below the deck: 4.995 floors to 5, not 4.
        int y = (int) Math.floor(deck.ly(from) + 0.01);
        int z = (int) Math.floor(deck.lz(from));
        ShipSettings.Lift l = at(info.settings.lifts, x, y, z);
        if (l == null) return false;

        long now = System.currentTimeMillis();
        // A missing entry counts as time 0, so a first ride always passes.
        if (now - rodeAt.getOrDefault(id, 0L) < COOLDOWN_MS) return false;
        Integer to = next(l, y, up);
        if (to == null) {
            // At the end of the shaft the player is told their current deck number.
            yard.tell(p, up ? "st_lift_top" : "st_lift_bottom", floor(l, y));
            return false;
        }
        int target = to;
        int number = floor(l, target);
        // The target is checked against the world before the ride starts, not again on arrival.
        if (refusal(deck, l.x(), target, l.z()) != null) {
            yard.tell(p, "st_lift_blocked", number);
            return false;
        }

        // Both marks are set before scheduling, so a repeat step during the delay is refused.
        riding.add(id);
        rodeAt.put(id, now);
        fx(from, up ? 1.8f : 1.3f);
        Bukkit.getScheduler().runTaskLater(yard.plugin(), () -> {
            // The ride state is released before any early return below, so an aborted ride never
            // leaves the player stuck as riding.
            riding.remove(id);
            // The cooldown restarts on arrival, so the next ride waits COOLDOWN_MS after landing.
            rodeAt.put(id, System.currentTimeMillis());
            // The deck is compared by reference, so a replaced deck cancels the ride.
            if (!p.isOnline() || training.deckOf(id) != deck || !yard.deckAlive(deck)) return;
            if (p.isFlying()) return;
            Location at = p.getLocation();
            // The rider must still be within 1.5 blocks of the plate centre horizontally and 2.5
            // of the starting deck vertically.
            if (!deck.world.equals(at.getWorld()) || Math.abs(deck.lx(at) - (l.x() + 0.5)) > 1.5
                    || Math.abs(deck.lz(at) - (l.z() + 0.5)) > 1.5 || Math.abs(deck.ly(at) - y) > 2.5) {
                return; // rider walked off while the cabin hung
            }
            Location dest = deck.at(l.x() + 0.5, target, l.z() + 0.5, at.getYaw());
            dest.setPitch(at.getPitch());
            // Fall distance is reset on both sides of the teleport so the jump between decks does
            // no fall damage.
            p.setFallDistance(0f);
            p.teleport(dest);
            p.setFallDistance(0f);
            fx(dest, 1.5f);
            // The deck number was fixed at ride start; the stop count is read at arrival.
            yard.tellInfo(p, "st_lift_arrived", number, l.stops().size());
        }, RIDE_TICKS);
        return true;
    }

    private static void fx(Location at, float pitch) {
        try {
            at.getWorld().playSound(at, Sound.BLOCK_BEACON_ACTIVATE, 0.45f, pitch);
            // The particles rise 0.9 above the feet, about body height.
            at.getWorld().spawnParticle(Particle.END_ROD, at.clone().add(0, 0.9, 0), 10, 0.25, 0.6, 0.25, 0.02);
        } catch (RuntimeException ignored) {
            // Cosmetics never get in the way of riding.
        }
    }
}
