/*
 * Builds a themed arena show from one look description. The constructor spawns sky discs with
 * optional halo rings and rows of wavy glass ribbons as block displays. A 20-tick timer then
 * re-bends the ribbons. The intro, round accent and finisher each return a cinematic timeline of
 * camera shots plus actions scheduled at fixed ticks. Those actions share the halo lists, so
 * flares enlarge the halos and later restore them, and the beam finisher adds its ray to the props
 * cleared at the end.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pokaz areny kitowej opisany przez [Look]: tarcze i falujące wstęgi na niebie,
 * wstęp, akcent rundy i jedno z dwóch zakończeń (wiązka albo wyrzut w górę).
 */
final class KitArenaShow extends ArenaShowBase {

    /** Ujęcie kamery: skąd, dokąd, na co patrzy i ile ticków trwa. */
    record Shot(double[] from, double[] to, double[] look, int ticks) {}

    /** Dysk w niebie. */
    record Disc(double[] at, double radius, int strips, IntFunction<Material> body, Material halo,
            double haloRadius) {}

    /**
     * Wstęgi falujące niebem. Każdy wiersz rows to (y, z, faza); szkło brane jest
     * z glass po kolei, w kółko.
     */
    record Ribbons(double[][] rows, Material[] glass, int strips, double stripWidth, float height) {}

    /**
     * Wygląd jednej mapy.
     *
     * @param arena nazwa mapy (klucz wiadomości "show_" + arena)
     */
    record Look(String arena, String sound, DuelsFx.Theme theme, TextColor color,
            List<Shot> intro, Shot accent, List<Disc> sky, Ribbons ribbons, double[] beamFrom,
            Particle ambient) {}

    /**
     * Holds every per-map parameter; the constructor, the ribbon animation and each cinematic read
     * from it, so it is never replaced after construction.
     */
    private final Look look;
    /**
     * Disc body strips; after being spawned they are only handed back through scenery and never
     * animated.
     */
    private final List<BlockDisplay> sky = new ArrayList<>();
    /** Pasy poświaty wokół dysków - rosną i wracają przy błyskach. */
    private final List<BlockDisplay> halos = new ArrayList<>();
    /**
     * Runs parallel to halos, one entry per halo display and in the same order: (yaw, halo radius,
     * strip count, strip index). halo() rebuilds each transformation from these values, so both
     * lists must grow together.
     */
    private final List<float[]> haloSize = new ArrayList<>();
    /** Pasy wstęg, wiersz po wierszu. */
    private final List<BlockDisplay> ribbons = new ArrayList<>();
    /**
     * Ribbon animation time, raised by one on each move call; the first wave term therefore shifts
     * its phase by 0.6 rad per timer period.
     */
    private double t;

    KitArenaShow(DuelsArena.Stage ctx, Look look) {
        super(ctx, look.theme());
        this.look = look;
        // Any runtime failure while spawning is only logged with the arena name, and the show runs
        // on with whatever displays were already created; the ribbon timer starts only if the code
        // reaches it.
        try {
            for (Disc d : look.sky()) {
                Location center = v(d.at()).toLocation(ctx.world());
                if (d.halo() != null) {
                    // The halo ring shares the disc's center and orientation, but its strips are
                    // built with 0.8 where the body uses 0.0, and it takes one material for every
                    // strip.
                    List<BlockDisplay> h = ShowKit.skyDisc(ctx.world(), center, v(0, 0, 0),
                            d.haloRadius(), d.strips(), 0.8, i -> d.halo(), 15);
                    // Adds one size record for each halo strip returned, so that index i in
                    // haloSize matches index i in halos.
                    for (int i = 0; i < h.size(); i++) {
                        haloSize.add(new float[] { ShowKit.discYaw(center, v(0, 0, 0)),
                                (float) d.haloRadius(), d.strips(), i });
                    }
                    halos.addAll(h);
                }
                sky.addAll(ShowKit.skyDisc(ctx.world(), center, v(0, 0, 0), d.radius(),
                        d.strips(), 0.0, d.body(), 15));
            }
            if (look.ribbons() != null) {
                Ribbons r = look.ribbons();
                for (int i = 0; i < r.rows().length; i++) {
                    for (int k = 0; k < r.strips(); k++) {
                        // Centres the strips on x = 0; with 5 strips of width 4, k=0 gives (0-2)*4
                        // = -8 and k=4 gives +8.
                        double x = (k - (r.strips() - 1) / 2.0) * r.stripWidth();
                        BlockDisplay d = ShowKit.block(ctx.world(),
                                v(x, r.rows()[i][0], r.rows()[i][1]).toLocation(ctx.world()),
                                r.glass()[i % r.glass().length], strip(r, i, x, 0), 15);
                        d.setViewRange(4.0f);
                        ribbons.add(d);
                    }
                }
                // The first run comes after 20 ticks and then every 20 ticks, which matches the
                // 20-tick interpolation in move, so each pose glides straight into the next.
                motion = Bukkit.getScheduler().runTaskTimer(ctx.plugin(), this::move, 20L, 20L);
            }
        } catch (RuntimeException e) {
            ctx.plugin().getLogger().warning("Niebo mapy " + look.arena() + ": " + e);
        }
    }

    /**
     * Reads only the first three elements, so every coordinate array in the look needs at least x,
     * y and z.
     */
    private org.bukkit.util.Vector v(double[] d) {
        return v(d[0], d[1], d[2]);
    }

    /**
     * Odcinek wstęgi - długi, pochylony jak struna. Kąt bierze się z pochodnej fali
     * (atan wprost), więc odcinek celuje w następny i wstęga układa się gładko.
     */
    static org.bukkit.util.Transformation strip(Ribbons r, int ribbon, double x, double t) {
        // Each row's own phase shifts its main wave, so rows sharing the same x still bend
        // differently.
        double phase = r.rows()[ribbon][2];
        // Offset along z made of two sines, at most 9 + 3 = 12 blocks from the row line.
        double wave = Math.sin(x * 0.05 + t * 0.6 + phase) * 9.0
                + Math.sin(x * 0.13 - t * 0.4) * 3.0;
        // This is the exact derivative of wave with respect to x: 9·0.05 = 0.45 and 3·0.13 = 0.39.
        double slope = Math.cos(x * 0.05 + t * 0.6 + phase) * 0.45
                + Math.cos(x * 0.13 - t * 0.4) * 0.39;
        // The strip's x-width stretched along the slope, plus 0.12 of overlap. Example: width 4
        // and slope 0.84 give 4·√1.7056 ≈ 5.22 + 0.12 = 5.34.
        float length = (float) (r.stripWidth() * Math.sqrt(1 + slope * slope)) + 0.12f;
        // Turns the box about Y by the slope angle, lifts it half its height so it rests on its
        // anchor, and pushes it out along z by the wave.
        return ShowKit.boxAt(new Quaternionf().rotateY((float) -Math.atan(slope)),
                new Vector3f(0, r.height() / 2f, (float) wave),
                new Vector3f(length, r.height(), 0.25f));
    }

    /**
     * Walks rows and strips in the same nested order as the constructor, so the running counter n
     * matches the index in ribbons.
     */
    private void move() {
        Ribbons r = look.ribbons();
        if (r == null) return;
        t++;
        int n = 0;
        for (int i = 0; i < r.rows().length; i++) {
            for (int k = 0; k < r.strips(); k++, n++) {
                BlockDisplay d = ribbons.get(n);
                // Removed displays are skipped, but the for-loop still advances n, so later strips
                // keep their indices.
                if (!d.isValid()) continue;
                double x = (k - (r.strips() - 1) / 2.0) * r.stripWidth();
                // Delay 0 with a duration equal to the timer period makes the display ease into
                // the new shape over exactly the interval before the next update.
                d.setInterpolationDelay(0);
                d.setInterpolationDuration(20);
                d.setTransformation(strip(r, i, x, t));
            }
        }
    }

    /**
     * Scales only the radius of each halo strip and keeps its yaw, count and index. A scale of 1.0
     * restores the spawn size, and ticks 0 snaps to it at once.
     */
    private void halo(double scale, int ticks) {
        for (int i = 0; i < halos.size(); i++) {
            BlockDisplay d = halos.get(i);
            if (!d.isValid()) continue;
            float[] s = haloSize.get(i);
            d.setInterpolationDelay(0);
            d.setInterpolationDuration(ticks);
            d.setTransformation(ShowKit.discStrip(s[0], s[1] * scale, (int) s[2],
                    (int) s[3], 0.8));
        }
    }

    /**
     * Grows the halos to 1.3 over 8 ticks, then from at+14 eases them back to 1.0 over 20 ticks,
     * so the flare ends at at+34.
     */
    private void flare(Cinematic c, int at) {
        c.at(at, () -> halo(1.3, 8));
        c.at(at + 14, () -> halo(1.0, 20));
    }

    /**
     * Passes the look point as both the start and the end target, so the camera moves while
     * staying fixed on one spot.
     */
    private Cinematic.Shot shot(Shot s) {
        return new Cinematic.Shot(v(s.from()), v(s.to()), v(s.look()), v(s.look()), s.ticks());
    }

    @Override
    public Cinematic intro(List<Player> players, String left, String right,
            Function<GameMessages, String> label) {
        Cinematic c = new Cinematic(ctx.plugin(), ctx.world());
        List<Shot> shots = look.intro();
        for (int i = 0; i < shots.size(); i++) {
            Cinematic.Shot s = shot(shots.get(i));
            // Only the last intro shot is given the spawn points to show.
            c.shot(i == shots.size() - 1 ? s.showing(ShowKit.spawns(ctx)) : s);
        }
        // Beacon and anchor sounds go only to players in this filtered list, while arenaIntro gets
        // everyone together with the pack flag.
        List<Player> bare = ShowKit.withoutPack(players, ctx.hasPack());
        c.at(0, () -> {
            ShowKit.arenaIntro(players, ctx.hasPack(), look.sound());
            ShowKit.sound(bare, Sound.BLOCK_BEACON_AMBIENT, 1, 0.7f);
            if (ctx.crowd() != null) ctx.crowd().wave();
        });
        c.at(30, () -> ShowKit.sound(bare, Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 0.8f));
        // Halos peak at tick 60, when the map title appears, and return to normal between ticks 66
        // and 86.
        flare(c, 52);
        // Looks up the title text under "show_" plus the arena name in each player's messages.
        c.at(60, () -> ShowKit.title(players,
                m -> Component.text(m.get("show_" + look.arena()), look.color(), TextDecoration.BOLD),
                m -> Component.text("Duels", NamedTextColor.WHITE), 5, 25, 8));
        c.at(89, () -> {
            ShowKit.title(players,
                    m -> Component.text(left + "  vs  " + right, NamedTextColor.WHITE,
                            TextDecoration.BOLD),
                    m -> Component.text(label.apply(m), NamedTextColor.GOLD), 5, 35, 8);
            ShowKit.sound(bare, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1, 0.8f);
            if (ctx.crowd() != null) ctx.crowd().roar(2500);
        });
        return c;
    }

    @Override
    public Cinematic roundAccent(List<Player> players, int round, String winner) {
        // Uses one camera shot from the look; the title shows at once and the flare starts at tick
        // 4, with halos fully restored by tick 38.
        Cinematic c = new Cinematic(ctx.plugin(), ctx.world()).shot(shot(look.accent()));
        c.at(0, () -> ShowKit.title(players,
                m -> Component.text(m.get("show_round", round), look.color(), TextDecoration.BOLD),
                m -> Component.text(winner, NamedTextColor.WHITE), 3, 30, 6));
        c.at(4, () -> {
            ShowKit.sound(players, Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 1.2f);
            if (ctx.crowd() != null) ctx.crowd().roar(1500);
        });
        flare(c, 4);
        return c;
    }

    @Override
    public Cinematic finisher(List<Player> players, Actor winner, Actor loser,
            String winnerName, Supplier<String> score) {
        // Chooses either finisher with equal chance on each call.
        return random.nextBoolean()
                ? beam(players, winner, loser, winnerName, score)
                : launch(players, winner, loser, winnerName, score);
    }

    /** Wiązka z nieba trafia przegranego, który kurczy się i znika. */
    Cinematic beam(List<Player> players, Actor winner, Actor loser,
            String winnerName, Supplier<String> score) {
        org.bukkit.util.Vector l = loser.at().toVector();
        // Gives the direction from the loser toward the origin and a sideways axis; every camera
        // offset below is measured on these two axes.
        org.bukkit.util.Vector[] d = ShowKit.inward(v(0, 0, 0), l);
        org.bukkit.util.Vector in = d[0];
        org.bukkit.util.Vector side = d[1];
        Location base = l.toLocation(ctx.world());
        // One block above the loser's feet; used as the camera target and as the far end of the
        // ray.
        org.bukkit.util.Vector chest = l.clone().add(new org.bukkit.util.Vector(0, 1, 0));
        org.bukkit.util.Vector source = v(look.beamFrom());
        Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4, 3, 2.2),
                        ShowKit.offset(l, in, side, 4, -3, 2.2), chest, 30))
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 3.5, 1.5, 1.4),
                        ShowKit.offset(l, in, side, 3, 1, 1.6), source, 34))
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 6, -3, 2),
                        ShowKit.offset(l, in, side, 6.5, -3.4, 2.2), chest, 32))
                .shot(ShowKit.winnerShot(winner, 50));
        // A one-slot holder lets lambdas run at different ticks share the ray created at tick 56.
        BlockDisplay[] ray = new BlockDisplay[1];
        // The figure is fetched from the cinematic at each step and not kept, and later steps
        // check it for null before use.
        c.at(0, () -> ShowKit.kneel(loser.figure().apply(c)));
        c.at(26, () -> {
            halo(1.35, 28);
            ShowKit.sound(players, Sound.BLOCK_BEACON_AMBIENT, 1, 0.6f);
        });
        c.at(44, () -> ShowKit.sound(players, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1, 1.2f));
        // The ray appears 0.15 thick and swells to 0.9 over 6 ticks. Adding it to props lets
        // clearProps remove it if the timeline ends early.
        c.at(56, () -> {
            ray[0] = ShowKit.block(ctx.world(), source.toLocation(ctx.world()),
                    beamMaterial(), ShowKit.beam(source, chest, 0.15f), 15);
            ray[0].setViewRange(4f);
            props.add(ray[0]);
            ShowKit.morph(ctx.plugin(), ray[0], ShowKit.beam(source, chest, 0.9f), 6);
            ShowKit.flash(ctx.world(), chest.toLocation(ctx.world()));
            ShowKit.sound(players, Sound.BLOCK_BEACON_ACTIVATE, 1, 0.6f);
        });
        // Runs at ticks 60, 62 … 76, so step goes 0…16. The scale is 1 - step/16: 1 at step 0, 0.5
        // at step 8, and 0 at step 16, clamped to 0.1. The particles sink from 1.0 to 0.2 blocks
        // above the base.
        for (int t = 60; t <= 76; t += 2) {
            int step = t - 60;
            c.at(t, () -> {
                Mannequin m = loser.figure().apply(c);
                if (m != null) {
                    AttributeInstance scale = m.getAttribute(Attribute.SCALE);
                    if (scale != null) scale.setBaseValue(Math.max(0.1, 1 - step / 16.0));
                }
                // Players with the pack get the themed spray; otherwise the map's plain particle
                // is used, and nothing appears if it is null.
                if (fx.packed()) {
                    fx.spray(base.clone().add(0, 1 - step / 20.0, 0), 0.4, 0.4, 3);
                } else if (look.ambient() != null) {
                    ctx.world().spawnParticle(look.ambient(),
                            base.clone().add(0, 1 - step / 20.0, 0), 10, 0.3, 0.3, 0.3, 0.02);
                }
            });
        }
        // Hides the shrunken figure and thins the ray to 0.05 over 6 ticks, just before its
        // removal at tick 86.
        c.at(78, () -> {
            Mannequin m = loser.figure().apply(c);
            if (m != null) m.setInvisible(true);
            if (ray[0] != null && ray[0].isValid()) {
                ray[0].setInterpolationDelay(0);
                ray[0].setInterpolationDuration(6);
                ray[0].setTransformation(ShowKit.beam(source, chest, 0.05f));
            }
            fx.burst(base);
        });
        c.at(86, () -> {
            if (ray[0] != null) ray[0].remove();
            halo(1.0, 20);
        });
        c.at(106, () -> winnerScreen(players, winner, winnerName, score));
        // On the last tick the halos are snapped back to base size and props cleared, whatever
        // flare or ray was still running.
        c.at(c.length(), () -> {
            halo(1.0, 0);
            clearProps();
        });
        return c;
    }

    /** Materiał wiązki zależny od motywu. */
    private Material beamMaterial() {
        // Exhaustive switch expression over the theme, so adding a theme constant means adding a
        // case here.
        return switch (look.theme()) {
            case SOLARIS -> Material.OCHRE_FROGLIGHT;
            case ECLIPSE -> Material.PEARLESCENT_FROGLIGHT;
            case AURORA -> Material.SEA_LANTERN;
            case RDZEN -> Material.SEA_LANTERN;
        };
    }

    /** Wyrzut w niebo. */
    Cinematic launch(List<Player> players, Actor winner, Actor loser,
            String winnerName, Supplier<String> score) {
        org.bukkit.util.Vector l = loser.at().toVector();
        org.bukkit.util.Vector[] d = ShowKit.inward(v(0, 0, 0), l);
        org.bukkit.util.Vector in = d[0];
        org.bukkit.util.Vector side = d[1];
        Location base = l.toLocation(ctx.world());
        // Launch height in blocks. The burst point top sits one block above the figure's final
        // lift height.
        double rise = 14.0;
        org.bukkit.util.Vector top = l.clone().add(new org.bukkit.util.Vector(0, rise + 1, 0));
        Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
                .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4, 3, 1.6),
                        ShowKit.offset(l, in, side, 4, -2, 1.8), l.clone().add(new org.bukkit.util.Vector(0, 1, 0)), 30))
                .shot(new Cinematic.Shot(ShowKit.offset(l, in, side, 6, 2, 1.2),
                        ShowKit.offset(l, in, side, 7, 2.5, 4),
                        l.clone().add(new org.bukkit.util.Vector(0, 2, 0)), top, 40))
                .shot(ShowKit.winnerShot(winner, 50));
        c.at(0, () -> ShowKit.kneel(loser.figure().apply(c)));
        // Ticks 6, 10 … 26 give six puffs at the loser's feet before the lift starts.
        for (int t = 6; t < 30; t += 4) {
            c.at(t, () -> {
                if (fx.packed()) fx.spray(base.clone().add(0, 0.2, 0), 1.2, 0.2, 3);
                else ctx.world().spawnParticle(Particle.GUST,
                        base.clone().add(0, 0.3, 0), 2, 0.6, 0.1, 0.6, 0);
            });
        }
        c.at(24, () -> ShowKit.sound(players, Sound.ENTITY_BREEZE_CHARGE, 1, 0.7f));
        c.at(30, () -> {
            ShowKit.sound(players, Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1, 0.8f);
            if (ctx.crowd() != null) ctx.crowd().roar(1500);
        });
        for (int t = 30; t <= 62; t += 2) {
            // Ease-out lift with p = (t-30)/32: t=30 gives 0, t=46 gives 14·0.75 = 10.5, and t=62
            // gives 14. It is computed outside the lambda so each scheduled step keeps its own
            // height.
            double h = rise * (1 - Math.pow(1 - (t - 30) / 32.0, 2));
            c.at(t, () -> {
                Mannequin m = loser.figure().apply(c);
                if (m != null && m.isValid()) m.teleport(base.clone().add(0, h, 0));
            });
        }
        // Hides the figure two ticks after the lift ends and flares the halos at the burst, and
        // from tick 78 they ease back down.
        c.at(64, () -> {
            Mannequin m = loser.figure().apply(c);
            if (m != null) m.setInvisible(true);
            Location burst = top.toLocation(ctx.world());
            ShowKit.flash(ctx.world(), burst);
            fx.burst(burst);
            halo(1.3, 8);
            ShowKit.sound(players, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1, 0.8f);
        });
        c.at(78, () -> halo(1.0, 20));
        c.at(84, () -> winnerScreen(players, winner, winnerName, score));
        c.at(c.length(), () -> {
            halo(1.0, 0);
            clearProps();
        });
        return c;
    }

    @Override
    protected void ambientPlain(List<Player> players) {
        // Does nothing without an ambient particle. Otherwise each player gets 8 particles centred
        // 5 blocks above the origin, spread as wide as the field's rx and rz.
        if (look.ambient() == null) return;
        DuelsField f = ctx.field();
        Location field = v(0, 5, 0).toLocation(ctx.world());
        for (Player p : players) {
            p.spawnParticle(look.ambient(), field, 8, f.rx(), 4.0, f.rz(), 0.01);
        }
    }

    @Override
    protected List<Entity> scenery() {
        return all(sky, halos, ribbons);
    }

    @Override
    protected void forgetScenery() {
        // Only drops the references in the three lists and removes no entities; haloSize is left
        // as it is.
        for (List<BlockDisplay> group : List.of(sky, halos, ribbons)) {
            group.clear();
        }
    }
}
