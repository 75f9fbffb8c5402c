package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The shipowner's move tool: a cursor-driven mover for whole ship parts.
 * An operator picks a part, aims a placement, and lands it; every landing,
 * reset and undo goes through {@link ShipYard#applyLayout}.
 */
final class ShipMover {

    /** One operator's pick: which part, and the placement being previewed. */
    static final class Move {
        /**
         * Identifies the deck, not the builder, and is used to find every pick on one deck when an
         * undo runs.
         */
        final UUID owner;                          // the build deck this slot belongs to
        String id;                                 // picked part id (null = nothing picked)
        StationLayout.Placement pending;           // the preview being aimed at
        StationLayout.Refusal refusal;             // why pending can't land yet, else null
        /**
         * Set on pick and on each aim, and compared against CONFIRM_GAP_MS.
         */
        long aimedAt;                              // when pending last changed (click debounce)
        final List<Entity> ghosts = new ArrayList<>();   // the pick's ghost displays

        Move(UUID owner) {
            this.owner = owner;
        }
    }

    /** Largest part (in cells) that still gets ghost displays. */
    static final int GHOST_MAX = 64;

    /** ms after the last aim during which a right-click is ignored. */
    static final long CONFIRM_GAP_MS = 350;

    private final ShipYard yard;
    private final Map<UUID, Move> moves = new HashMap<>();
    private BukkitTask outline;

    ShipMover(ShipYard yard) {
        this.yard = yard;
    }

    Move move(UUID builder) {
        return moves.get(builder);
    }

    /** The display name for a part id. */
    static String name(GameMessages m, String id) {
        return m.get("st_obj_n_" + id);
    }

    /** Starts the move tool, or cancels it when already active; returns whether it started. */
    boolean start(Player p) {
        UUID id = p.getUniqueId();
        TrainingMode.Instance deck = yard.buildDeck(p);
        if (deck == null) {
            return false;
        }
        if (!yard.ownsBuild(p)) {
            yard.tell(p, "st_obj_owner");
            return false;
        }
        // The command toggles: a second start ends the session and reports false.
        if (moves.containsKey(id)) {
            stopped(id);
            yard.tellInfo(p, "st_obj_cancel");
            return false;
        }

        moves.put(id, new Move(deck.owner));
        yard.tellInfo(p, "st_obj_pick");
        return true;
    }

    /** The pick turns 90° under the cursor. */
    void rotate(Player p) {
        Move mv = moves.get(p.getUniqueId());
        if (mv == null || mv.id == null) {
            yard.tell(p, "st_obj_select_first");
            return;
        }
        StationLayout.Placement q = mv.pending;
        // rotate requires a pick, and a pick always sets pending, so q is non-null here.
        aim(p, mv, new StationLayout.Placement(q.x(), q.y(), q.z(), q.rot() + 1), false);
    }

    /** Land the aimed pose. */
    void confirm(Player p) {
        Move mv = moves.get(p.getUniqueId());
        TrainingMode.Instance deck = yard.buildDeck(p);
        if (mv == null || mv.id == null || deck == null) {
            yard.tell(p, "st_obj_select_first");
            return;
        }

        // On a refusal or an unchanged pose the pick stays active, so the operator can re-aim.
        if (!place(p, deck, mv.id, mv.pending, true)) {
            return;
        }

        clearGhosts(mv);
        mv.id = null;
        mv.pending = null;
        mv.refusal = null;
    }

    /** Returns the PICKED part (or, when nothing is picked, EVERY moved part
     *  that can still return) to its build-time pose. A part whose template
     *  cell is now taken stays put and is named; one pick honours the same
     *  refusal. */
    void reset(Player p) {
        TrainingMode.Instance deck = yard.buildDeck(p);
        ShipYard.Info info = deck == null ? null : yard.info(deck.owner);
        if (deck == null || info == null) {
            return;
        }
        if (!yard.ownsBuild(p)) {
            yard.tell(p, "st_obj_owner");
            return;
        }

        GameMessages m = GameMessages.of(p);
        Move mv = moves.get(p.getUniqueId());
        if (mv != null && mv.id != null) {
            String id = mv.id;
            if (!info.layout.moved(id)) {
                yard.tell(p, "st_obj_already", name(m, id));
                return;
            }
            // tell is false, so place stays quiet on success and the "home" message below is sent
            // instead. Refusals are still reported.
            if (place(p, deck, id, StationLayout.DEFS.get(id).origin(), false)) {
                clearGhosts(mv);
                mv.id = null;
                mv.pending = null;
                yard.tellInfo(p, "st_obj_home", name(m, id));
            }
            return;
        }

        StationLayout before = info.layout;
        if (before.isTemplate()) {
            yard.tell(p, "st_obj_home_none");
            return;
        }
        if (yard.tools().busy(deck.owner)) {
            yard.tell(p, "st_tool_busy");
            return;
        }

        // one apply home-ing every part whose template cell is FREE now; ones
        // that no longer fit stay put and ride the summary line
        StationLayout next = before;
        int back = 0;
        String blocked = null;
        for (String id : StationLayout.IDS) {
            if (!next.moved(id)) {
                continue;
            }
            if ("ring".equals(id) && deck.duel != null) {
                blocked = id;
                continue;
            }

            // Each check runs against next, which already has the earlier homings in it. A part
            // can therefore be refused because a part homed earlier in this loop now takes its
            // cell.
            StationLayout.Refusal r = next.check(id, StationLayout.DEFS.get(id).origin(),
                    info.edits, yard.imageTiles(deck.owner), yard.keepOut(deck.owner));
            if (r != null) {
                // Only the last refused id is kept, so the summary names one blocked part however
                // many stayed put.
                blocked = id;
                continue;
            }

            next = next.with(id, null);
            back++;
        }

        // If the layout is not the template but nothing fit, back is 0 and blocked names the
        // refusal.
        if (back == 0) {
            yard.tell(p, "st_obj_home_blocked", name(m, blocked));
            return;
        }

        yard.applyLayout(deck.owner, deck, next);
        // This undo restores the whole layout as it was before the reset, including every part
        // that was homed together.
        yard.pushUndo(deck.owner, () -> undoTo(deck, before));
        if (blocked != null) {
            yard.tell(p, "st_obj_home_some", back, name(m, blocked));
        } else {
            yard.tellInfo(p, "st_obj_home_all", back);
        }
    }

    /** A wand click while the tool is active; returns whether the click was used. */
    boolean onWand(Player p, Action action, Block b) {
        Move mv = moves.get(p.getUniqueId());
        TrainingMode.Instance deck = yard.buildDeck(p);
        if (mv == null || deck == null) {
            return false;
        }

        boolean left = action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR;
        if (mv.id == null) {
            if (b == null || !b.getWorld().equals(deck.world)) {
                return true;
            }

            String id = deck.layout.pickAt(b.getX(), b.getY() - TrainingDeck.Y,
                    b.getZ() - deck.oz);
            if (id == null) {
                yard.tell(p, "st_obj_none");
                return true;
            }

            // the ring can't be moved mid-duel
            if ("ring".equals(id) && deck.duel != null) {
                yard.tell(p, "st_busy");
                return true;
            }

            mv.id = id;
            mv.pending = deck.layout.placement(id);
            mv.refusal = null;
            mv.aimedAt = System.currentTimeMillis();
            showGhosts(p, deck, mv);
            yard.tellInfo(p, "st_obj_picked", name(GameMessages.of(p), id));
            startOutline();
            return true;
        }

        if (left) {
            rotate(p);
            return true;
        }
        if (b == null || !b.getWorld().equals(deck.world)) {
            return true;
        }
        // two-step, block-tool style: the first right-click settles the cursor on
        // the block; a second click on the SAME block lands it, a different block
        // re-aims
        if (System.currentTimeMillis() - mv.aimedAt < CONFIRM_GAP_MS) {
            return true;
        }
        int x = b.getX();
        int y = b.getY() - TrainingDeck.Y;
        int z = b.getZ() - deck.oz;
        StationLayout.Placement q = mv.pending;
        // Layout coordinates are deck-local: y is world y minus 100 and z is world z minus
        // deck.oz, while x is not shifted. A block at world (7, 105, oz + 3) is layout cell (7, 5,
        // 3). spark adds the same offsets back.
        if (q.x() == x && q.y() == y && q.z() == z) {
            // pending starts equal to the current placement at pick time, so clicking the part's
            // own anchor block lands nothing until the pose actually differs.
            if (!q.equals(deck.layout.placement(mv.id))) {
                confirm(p);
            }
            return true;
        }
        aim(p, mv, new StationLayout.Placement(x, y, z, q.rot()), true);
        return true;
    }

    private void aim(Player p, Move mv, StationLayout.Placement to, boolean moved) {
        TrainingMode.Instance deck = yard.buildDeck(p);
        if (deck == null) {
            return;
        }

        mv.pending = to;
        mv.aimedAt = System.currentTimeMillis();
        mv.refusal = check(deck, mv.id, to);
        showGhosts(p, deck, mv);
        GameMessages m = GameMessages.of(p);
        String n = name(m, mv.id);
        if (mv.refusal != null) {
            yard.tell(p, mv.refusal.key(),
                    mv.refusal.other() == null ? n : name(m, mv.refusal.other()));
        } else if (moved) {
            yard.tellInfo(p, "st_obj_ok", n);
        } else {
            yard.tellInfo(p, "st_obj_turned", n, to.rot() * 90);
        }
    }

    private StationLayout.Refusal check(TrainingMode.Instance deck, String id, StationLayout.Placement to) {
        ShipYard.Info info = yard.info(deck.owner);
        if (info == null) {
            return new StationLayout.Refusal("st_loading", null);
        }
        return deck.layout.check(id, to, info.edits, yard.imageTiles(deck.owner), yard.keepOut(deck.owner));
    }

    /**
     * Land a placement: validate, apply through the one edit door, ONE undo
     * entry. An empty move (same pose) lands nothing. Returns whether it landed.
     */
    private boolean place(Player p, TrainingMode.Instance deck, String id, StationLayout.Placement to, boolean tell) {
        ShipYard.Info info = yard.info(deck.owner);
        if (info == null) {
            yard.tell(p, "st_loading");
            return false;
        }
        if (yard.tools().busy(deck.owner)) {
            yard.tell(p, "st_tool_busy");
            return false;
        }
        // Checked again at landing, because a duel can start after the ring was picked.
        if ("ring".equals(id) && deck.duel != null) {
            yard.tell(p, "st_busy");
            return false;
        }

        StationLayout.Placement from = info.layout.placement(id);
        GameMessages m = GameMessages.of(p);
        if (from.equals(to)) {
            if (tell) {
                yard.tell(p, "st_obj_same", name(m, id));
            }
            return false;
        }

        StationLayout.Refusal r = check(deck, id, to);
        if (r != null) {
            yard.tell(p, r.key(), r.other() == null ? name(m, id) : name(m, r.other()));
            return false;
        }

        yard.applyLayout(deck.owner, deck, info.layout.with(id, to));
        // The lambda reads info.layout when the undo runs, not now. Only this part returns to
        // from, and other parts keep whatever poses they have at that time.
        yard.pushUndo(deck.owner, () -> undoTo(deck, info.layout.with(id, from)));
        if (tell) {
            yard.tellInfo(p, "st_obj_moved", name(m, id));
        }
        yard.tutorial().done(p, "tools");
        return true;
    }

    /** Undo: restore a layout, and drop every pick on that deck so no ghost
     *  keeps pointing at where a part used to be. */
    private void undoTo(TrainingMode.Instance deck, StationLayout to) {
        // The undo entry can outlive the deck. Once the deck is gone it does nothing.
        if (!yard.deckAlive(deck)) {
            return;
        }

        yard.applyLayout(deck.owner, deck, to);
        for (Map.Entry<UUID, Move> e : moves.entrySet()) {
            Move mv = e.getValue();
            // Move.owner is the deck owner, while the map key is the builder. Every builder's pick
            // on this deck is dropped, not only the undoer's.
            if (mv.owner.equals(deck.owner) && mv.id != null) {
                clearGhosts(mv);
                mv.id = null;
                mv.pending = null;
                mv.refusal = null;
            }
        }
    }

    /** Ghost displays: the part's blocks at the previewed pose, tinted by the
     *  verdict, seen by the picker alone. */
    private void showGhosts(Player p, TrainingMode.Instance deck, Move mv) {
        // Old ghosts are always cleared first, so every re-aim or turn replaces the preview and
        // nothing piles up.
        clearGhosts(mv);
        if (mv.id == null || mv.pending == null) {
            return;
        }
        TrainingDeck.Part part = TrainingDeck.parts().get(mv.id);
        // The limit counts cells, not blocks in the zone. Larger parts are shown by the particle
        // outline alone.
        if (part == null || part.cells().size() > GHOST_MAX) {
            return;            // unknown part / too big to ghost
        }

        StationLayout.Def d = StationLayout.DEFS.get(mv.id);
        StationLayout.Frame f = new StationLayout.Frame(d.ax(), d.ay(), d.az(), mv.pending);
        Color glow = mv.refusal == null ? Color.fromRGB(0x22D3EE) : Color.fromRGB(0xF43F5E);
        for (Map.Entry<Long, TrainingDeck.Op> e : part.cells().entrySet()) {
            long k = e.getKey();
            int[] c = f.cellToShip(StationEdits.x(k), StationEdits.y(k), StationEdits.z(k));
            try {
                // The 0.02 offset plus the 0.96 scale centres the ghost inside its block, leaving
                // 0.02 on each side (0.02 + 0.96 + 0.02 = 1).
                BlockDisplay g = deck.world.spawn(deck.at(c[0] + 0.02, c[1] + 0.02, c[2] + 0.02, 0),
                        BlockDisplay.class, bd -> {
                            bd.setPersistent(false);
                            // The ghost is hidden from everyone, and showEntity below reveals it
                            // to the picker only. setPersistent(false) keeps ghosts from being
                            // saved with the world.
                            bd.setVisibleByDefault(false);
                            bd.setBlock(e.getValue().m().createBlockData());
                            bd.setGlowing(true);
                            bd.setGlowColorOverride(glow);
                            bd.setBrightness(new Display.Brightness(15, 15));
                            bd.setTransformation(new Transformation(new Vector3f(),
                                    new Quaternionf(), new Vector3f(0.96f), new Quaternionf()));
                        });
                p.showEntity(yard.plugin(), g);
                // Only ghosts that actually spawned are tracked, so clearGhosts removes exactly
                // those.
                mv.ghosts.add(g);
            } catch (RuntimeException ignored) {
                // a failed spawn just skips this cell
            }
        }
    }

    private static void clearGhosts(Move mv) {
        for (Entity e : mv.ghosts) {
            e.remove();
        }
        mv.ghosts.clear();
    }

    /** Ends a player's move session and clears its ghosts. */
    void stopped(UUID builder) {
        Move mv = moves.remove(builder);
        if (mv != null) {
            clearGhosts(mv);
        }
    }

    /**
     * Same as stopped, used when the player goes away.
     */
    void forget(UUID id) {
        stopped(id);
    }

    /** The outline: while anything is picked, every picker sees the selected
     *  part's zone drawn in particles. One repeating task serves all picks. */
    private void startOutline() {
        if (outline == null) {
            // Runs every 10 ticks, twice a second at the normal 20 ticks per second. One task
            // serves every picker.
            outline = Bukkit.getScheduler().runTaskTimer(yard.plugin(), this::drawOutlines, 10L, 10L);
        }
    }

    private void drawOutlines() {
        boolean any = false;
        Set<UUID> gone = new HashSet<>();
        // Removals are gathered in gone and done after the loop. Calling stopped here would remove
        // from moves while it is being iterated.
        for (Map.Entry<UUID, Move> e : moves.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            Move mv = e.getValue();
            if (p == null || !yard.building(p)) {
                gone.add(e.getKey());
                continue;
            }
            if (mv.id == null || mv.pending == null) {
                continue;              // nothing to outline until a pick
            }
            // any is set before the deck lookup, so a pick whose deck is momentarily missing still
            // keeps the task running.
            any = true;

            TrainingMode.Instance deck = yard.buildDeck(p);
            if (deck == null) {
                continue;
            }
            StationLayout.Def d = StationLayout.DEFS.get(mv.id);
            StationLayout.Frame f = new StationLayout.Frame(d.ax(), d.ay(), d.az(), mv.pending);
            int rgb = mv.refusal == null ? 0x4DE1FF : 0xFF4D4D;
            for (StationLayout.Box b : d.zone()) {
                outline(p, deck, f.box(b), rgb);
            }
            // a short column marks the landing block, so the block the click
            // will settle on is findable inside everything drawn
            for (double y = 1.0; y <= 3.0; y += 0.5) {
                spark(p, deck, mv.pending.x() + 0.5, mv.pending.y() + y, mv.pending.z() + 0.5, rgb);
            }
        }

        for (UUID id : gone) {
            stopped(id);
        }
        // With no active pick the task cancels itself; the next pick restarts it through
        // startOutline.
        if (!any && outline != null) {
            outline.cancel();
            outline = null;
        }
    }

    /** A box's 12 edges as particle lines; the spacing scales with the box
     *  size so the dust count stays bounded. */
    private static void outline(Player p, TrainingMode.Instance deck, StationLayout.Box b, int rgb) {
        double x1 = b.x1(), y1 = b.y1(), z1 = b.z1();
        // A box from 0 to 2 covers three blocks, so the line runs from 0 to 3.
        double x2 = b.x2() + 1, y2 = b.y2() + 1, z2 = b.z2() + 1; // whole-block span
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        // The step grows with the box's total span. A 10×10×10 box gives max(1, 4·30/240) = 1. A
        // 60×60×60 box gives 3, so a 60-long edge draws 21 dust. For any edge, the count is at
        // most 60 × edge / (dx+dy+dz).
        double step = Math.max(1.0, 4.0 * (dx + dy + dz) / 240.0); // at most ~60 dust per edge
        for (double[] e : new double[][]{
                {x1, y1, z1, 1, 0, 0, dx}, {x1, y2, z1, 1, 0, 0, dx},
                {x1, y1, z2, 1, 0, 0, dx}, {x1, y2, z2, 1, 0, 0, dx},
                {x1, y1, z1, 0, 1, 0, dy}, {x2, y1, z1, 0, 1, 0, dy},
                {x1, y1, z2, 0, 1, 0, dy}, {x2, y1, z2, 0, 1, 0, dy},
                {x1, y1, z1, 0, 0, 1, dz}, {x2, y1, z1, 0, 0, 1, dz},
                {x1, y2, z1, 0, 0, 1, dz}, {x2, y2, z1, 0, 0, 1, dz}}) {
            // The 1e-6 slack lets the far corner be drawn even when adding up the step drifts just
            // past the edge length.
            for (double t = 0; t <= e[6] + 1e-6; t += step) {
                spark(p, deck, e[0] + e[3] * t, e[1] + e[4] * t, e[2] + e[5] * t, rgb);
            }
        }
    }

    private static void spark(Player p, TrainingMode.Instance deck, double x, double y, double z, int rgb) {
        try {
            p.spawnParticle(Particle.DUST, new Location(deck.world, x, TrainingDeck.Y + y,
                    deck.oz + z), 1, 0, 0, 0, 0, new Particle.DustOptions(Color.fromRGB(rgb), 0.9f));
        } catch (RuntimeException ignored) {
            // a particle hiccup must never cost the tick
        }
    }
}
