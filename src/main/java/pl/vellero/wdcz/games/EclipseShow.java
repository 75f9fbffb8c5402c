/*
 * Builds and animates the Eclipse arena show. The constructor spawns three concentric sky discs of
 * block displays around DISC: an amethyst corona, a froglight rim and a black centre. It also
 * spawns sixteen orbiting shards and starts a timer that moves them once per second. The intro,
 * round-accent and finisher cinematics schedule titles, sounds and particles on tick offsets, and
 * they pulse the corona and rim through corona(), which reinterpolates each valid strip. resize
 * and drift depend on list index i matching the strip or spec index that created each entity.
 */
package pl.vellero.wdcz.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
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
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Pokaz Zaćmienia: czarna tarcza na niebie z koroną i obręczą oraz dryfujące skorupy.
 *  Finisze: zaćmienie lub nagrobek. */
final class EclipseShow extends ArenaShowBase {

  /** Tarcza Zaćmienia nad sceną. */
  static final double[] DISC = {0, 38, -84};
  /**
   * Radii of the black disc, its rim and the corona; corona() never lets the rim or corona shrink
   * below DARK_R - 1 = 21, just inside the black disc.
   */
  static final double DARK_R = 22.0;
  static final double RIM_R = 23.6;
  static final double CORONA_R = 27.0;
  static final int STRIPS = 22;
  /** Fiolet napisów pokazu. */
  static final TextColor VIOLET = TextColor.color(0xA78BFA);

  /** Skorupy krążące wokół areny: {odległość, wysokość, bok, prędkość, faza, ametyst}.
   *  Sześć ostatnich leci wysoko i jest większych. Stałe ziarno daje te same skorupy
   *  przy każdym wywołaniu. */
  static double[][] shards() {
    // The fixed seed matters because drift() calls shards() again every step and pairs spec[i]
    // with the i-th spawned display, so a different sequence would make shards jump.
    Random r = new Random(9);
    double[][] out = new double[16][];
    for (int i = 0; i < out.length; i++) {
      // Indices 10 to 15 are the high shards: distance 14..27, height 35..43 and side 1.6..3.0.
      // The low shards sit 6 beyond the field radii at height -6..15 with side 0.7..1.4. Speed is
      // 0.03..0.08 per step, its sign flipping with index parity, and indices 0, 3, 6, 9, 12 and
      // 15 are amethyst.
      boolean high = i >= 10;
      out[i] = new double[] {
        high ? 14 + r.nextInt(14) : 6,
        high ? 35 + r.nextInt(9) : -6 + r.nextInt(22),
        high ? 1.6 + r.nextDouble() * 1.4 : 0.7 + r.nextDouble() * 0.7,
        (0.03 + r.nextDouble() * 0.05) * (i % 2 == 0 ? 1 : -1),
        r.nextDouble() * Math.PI * 2,
        i % 3 == 0 ? 1.0 : 0.0};
    }
    return out;
  }

  /**
   * Strips are kept in the order skyDisc returned them; resize passes the list index as the strip
   * index, so that order must be kept.
   */
  private final List<BlockDisplay> dark = new ArrayList<>();
  private final List<BlockDisplay> rim = new ArrayList<>();
  private final List<BlockDisplay> corona = new ArrayList<>();
  private final List<BlockDisplay> shards = new ArrayList<>();
  /**
   * Strip rotation is computed once from the disc centre and the arena centre, and every resize
   * reuses it.
   */
  private float yaw;
  /**
   * Counts drift steps; each step advances every shard's angle by its own speed.
   */
  private double t;

  EclipseShow(DuelsArena.Stage ctx) {
    super(ctx, DuelsFx.Theme.ECLIPSE);
    try {
      Location center = disc().toLocation(ctx.world());
      yaw = ShowKit.discYaw(center, v(0, 0, 0));
      // resize rebuilds each strip with the depth it is given, so the 1.0 and 0.5 used here must
      // stay in step with the depths in corona().
      corona.addAll(ShowKit.skyDisc(ctx.world(), center, v(0, 0, 0), CORONA_R, STRIPS, 1.0, i -> Material.AMETHYST_BLOCK, 15));
      rim.addAll(ShowKit.skyDisc(ctx.world(), center, v(0, 0, 0), RIM_R, STRIPS, 0.5, i -> Material.PEARLESCENT_FROGLIGHT, 15));
      dark.addAll(ShowKit.skyDisc(ctx.world(), center, v(0, 0, 0), DARK_R, STRIPS, 0, i -> Material.BLACK_CONCRETE, 0));
      double[][] spec = shards();
      Location middle = v(0, 0, 0).toLocation(ctx.world());
      for (int i = 0; i < spec.length; i++) {
        BlockDisplay d = ShowKit.block(ctx.world(), middle,
            spec[i][5] == 1.0 ? Material.AMETHYST_BLOCK : Material.OBSIDIAN, shard(spec[i], 0), 11);
        d.setViewRange(3.0f);
        shards.add(d);
      }
      // The first drift runs after 20 ticks, then every 20. drift interpolates over the same 20
      // ticks, so each move ends as the next begins.
      motion = Bukkit.getScheduler().runTaskTimer(ctx.plugin(), this::drift, 20L, 20L);
    } catch (RuntimeException e) {
      ctx.plugin().getLogger().warning("Zaćmienie: " + e);
    }
  }

  private Vector disc() {
    return v(DISC[0], DISC[1], DISC[2]);
  }

  /** Postawa skorupy w chwili t. */
  static Transformation shard(double[] s, double t) {
    // The orbit angle is phase plus t times speed; for example, phase 1.0 and speed 0.05 give a =
    // 1.5 after ten steps. The position lies on an ellipse with radii FIELD_RX + distance and
    // FIELD_RZ + distance, at the shard's fixed height.
    double a = s[4] + t * s[3];
    float size = (float) s[2];
    // The shard spins three times faster around Y than it orbits, and tilts around X by phase + a.
    Quaternionf q = new Quaternionf().rotateY((float) (a * 3)).rotateX((float) (s[4] + a));
    return ShowKit.boxAt(q, new Vector3f(
        (float) (Math.cos(a) * (ArenaBuilder.FIELD_RX + s[0])), (float) s[1], (float) (Math.sin(a) * (ArenaBuilder.FIELD_RZ + s[0]))),
        new Vector3f(size, size, size));
  }

  private void drift() {
    t += 1;
    // Specs are regenerated from the fixed seed rather than stored, giving the same values the
    // constructor used.
    double[][] spec = shards();
    for (int i = 0; i < shards.size(); i++) {
      BlockDisplay d = shards.get(i);
      // Removed displays are skipped; later indices still line up with their specs because the
      // list is never compacted.
      if (!d.isValid()) {
        continue;
      }
      d.setInterpolationDelay(0);
      d.setInterpolationDuration(20);
      d.setTransformation(shard(spec[i], t));
    }
  }

  /** Korona i obręcz zmieniają promień jednocześnie, nie schodząc poniżej tarczy. */
  private void corona(double scale, int ticks) {
    // Example of the clamp at 21: scale 0.5 gives a corona of 13.5 and a rim of 11.8, and both are
    // raised to 21. Scale 1.22 gives 32.94 and 28.79, which are used as they are.
    resize(corona, Math.max(DARK_R - 1, CORONA_R * scale), 1.0, ticks);
    resize(rim, Math.max(DARK_R - 1, RIM_R * scale), 0.5, ticks);
  }

  private void resize(List<BlockDisplay> strips, double radius, double depth, int ticks) {
    for (int i = 0; i < strips.size(); i++) {
      BlockDisplay d = strips.get(i);
      if (!d.isValid()) {
        continue;
      }
      d.setInterpolationDelay(0);
      // A duration of 0 snaps the strips to the new radius at once.
      d.setInterpolationDuration(ticks);
      d.setTransformation(ShowKit.discStrip(yaw, radius, STRIPS, i, depth));
    }
  }

  /** Impuls zaćmienia: korona rozbłyska i wraca do zwykłego promienia. */
  private void flare(Cinematic c, int at) {
    // The rings grow over 8 ticks, hold until at + 14, then take 20 ticks to return, so one flare
    // spans 34 ticks.
    c.at(at, () -> corona(1.22, 8));
    c.at(at + 14, () -> corona(1.0, 20));
  }

  private void sparks(Location at, int count, double spread) {
    if (fx.packed()) {
      // With the pack, the count is quartered and clamped to 2..14 (14 gives 3, 40 gives 10).
      // Without it, all count particles spawn with the same spread on each axis.
      fx.spray(at, spread, spread, Math.max(2, Math.min(14, count / 4)));
    } else {
      ctx.world().spawnParticle(Particle.REVERSE_PORTAL, at, count, spread, spread, spread, 0.04);
    }
  }

  @Override
  public Cinematic intro(List<Player> players, String left, String right,
                         Function<GameMessages, String> label) {
    Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
      .shot(new Cinematic.Shot(
              v(-31.4, -10.0, 11.1),
              v(-23.0, 3.0, 7.7),
              v(0, -9, 0), v(0, 2, 0), 50))
      .shot(Cinematic.Shot.move(v(4, 3, 9), v(2, 5, 6), disc(), 35))
      .shot(Cinematic.Shot.move(v(0, 12.8, 11.3), v(0, 12.2, 10.7), v(0, 1.5, 0), 50)
        .showing(ShowKit.spawns(ctx)));
    // Intro sounds go only to players without the pack, while arenaIntro and the titles reach
    // everyone.
    List<Player> bare = ShowKit.withoutPack(players, ctx.hasPack());
    // Otwarcie: kotwica, bicie serca co 12 ticków i rezonans ametystu.
    c.at(0, () -> ShowKit.arenaIntro(players, ctx.hasPack(), "eclipse"));
    c.at(0, () -> {
      ShowKit.sound(bare, Sound.BLOCK_RESPAWN_ANCHOR_AMBIENT, 1f, 0.6f);
      if (ctx.crowd() != null) ctx.crowd().wave();
    });
    // Heartbeats play at ticks 12, 24, 36 and 48.
    for (int t = 12; t < 50; t += 12) {
      c.at(t, () -> ShowKit.sound(bare, Sound.ENTITY_WARDEN_HEARTBEAT, 1f, 0.8f));
    }
    c.at(50, () -> ShowKit.sound(bare, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1f, 0.5f));
    // Korona rozbłyska tuż przed tytułem.
    flare(c, 52);
    c.at(60, () -> ShowKit.title(players,
      m -> Component.text(m.get("show_eclipse"), VIOLET, TextDecoration.BOLD),
      m -> Component.text("Duels UHC", NamedTextColor.WHITE), 5, 25, 8));
    c.at(89, () -> {
      ShowKit.title(players,
        m -> Component.text(left + "  vs  " + right, NamedTextColor.WHITE, TextDecoration.BOLD),
        m -> Component.text(label.apply(m), NamedTextColor.GOLD), 5, 35, 8);
      ShowKit.sound(bare, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1f, 0.6f);
      if (ctx.crowd() != null) ctx.crowd().roar(2500);
    });
    c.at(129, () -> ShowKit.sound(bare, Sound.BLOCK_BELL_USE, 1f, 0.5f));
    return c;
  }

  @Override
  public Cinematic roundAccent(List<Player> players, int round, String winner) {
    Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
      .shot(Cinematic.Shot.move(v(-3, 3, 8), v(-2, 4, 6), disc(), 44));
    c.at(0, () -> ShowKit.title(players,
      m -> Component.text(m.get("show_round", round), VIOLET, TextDecoration.BOLD),
      m -> Component.text(winner, NamedTextColor.WHITE), 3, 30, 6));
    c.at(4, () -> {
      ShowKit.sound(players, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1f, 0.6f);
      ShowKit.sound(players, Sound.ENTITY_WARDEN_HEARTBEAT, 1f, 0.9f);
      if (ctx.crowd() != null) ctx.crowd().roar(1500);
    });
    // The flare starts with the sounds at tick 4, peaks by tick 12 and settles by tick 38.
    flare(c, 4);
    return c;
  }

  @Override
  public Cinematic finisher(List<Player> players, Actor winner, Actor loser,
                            String winnerName, Supplier<String> score) {
    // Each finisher has an even chance, drawn from the base class's random.
    return random.nextBoolean()
      ? eclipse(players, winner, loser, winnerName, score)
      : voidTomb(players, winner, loser, winnerName, score);
  }

  /** Finisz: korona przygasa, zapada ciemność, przegrany znika, a korona wybucha. */
  Cinematic eclipse(List<Player> players, Actor winner, Actor loser,
                     String winnerName, Supplier<String> score) {
    Vector l = loser.at().toVector();
    // in and side are the direction pair that inward returns for the loser's position, and each
    // camera offset below is built from them.
    Vector[] d = ShowKit.inward(v(0, 0, 0), l);
    Vector in = d[0], side = d[1];
    Location base = l.toLocation(ctx.world());
    Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
      .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4.0, 3.0, 2.2),
        ShowKit.offset(l, in, side, 4.0, -3.0, 2.2), l.clone().add(new Vector(0, 1, 0)), 30))
      .shot(Cinematic.Shot.move(l.clone().add(new Vector(1.5, 2.4, 4.5)), l.clone().add(new Vector(0.8, 2.1, 3.5)),
        disc(), 40))
      .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 5.0, -2.0, 1.6),
        ShowKit.offset(l, in, side, 5.5, -2.4, 1.8), l.clone().add(new Vector(0, 1, 0)), 26))
      .shot(ShowKit.winnerShot(winner, 50));

    c.at(0, () -> ShowKit.kneel(loser.figure().apply(c)));
    // Tętno, które przyspiesza.
    for (int t : new int[] {26, 38, 46, 52}) {
      c.at(t, () -> ShowKit.sound(players, Sound.ENTITY_WARDEN_HEARTBEAT, 1f, 0.7f));
    }
    // Both scaled radii fall below 21, so the corona and rim each close to radius 21 over 24
    // ticks.
    c.at(30, () -> corona(0.5, 24));                   // korona kurczy się do tarczy
    // Zaćmienie: zaciemnienie ekranu i gasnący beacon.
    c.at(56, () -> {
      ShowKit.blackout(ctx.hasPack(), players, 6, 22, 12);
      ShowKit.sound(players, Sound.BLOCK_BEACON_DEACTIVATE, 1f, 0.5f);
    });
    // figure() may yield null, so it is checked before hiding.
    c.at(66, () -> { Mannequin m = loser.figure().apply(c); if (m != null) m.setInvisible(true); });
    c.at(84, () -> {                                   // korona wybucha, błysk nad przegranym
      corona(1.3, 8);
      fx.burst(base.clone().add(0, 1.2, 0));
      ShowKit.sound(players, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 1f, 0.7f);
    });
    // Sparks fire at ticks 88, 92, 96, 100, 104 and 108.
    for (int t = 88; t < 110; t += 4) {
      c.at(t, () -> sparks(base.clone().add(0, 1.2, 0), 14, 0.4));
    }
    c.at(100, () -> corona(1.0, 20));
    c.at(112, () -> winnerScreen(players, winner, winnerName, score));
    // This is scheduled at the cinematic's length, read after every shot was added. It snaps both
    // rings to scale 1.0 without interpolation and clears the props.
    c.at(c.length(), () -> { corona(1.0, 0); clearProps(); });
    return c;
  }

  /** Finisz: ściany z obsydianu zamykają przegranego w grobowcu, który odlatuje w stronę tarczy. */
  Cinematic voidTomb(List<Player> players, Actor winner, Actor loser,
                      String winnerName, Supplier<String> score) {
    Vector l = loser.at().toVector();
    Vector[] d = ShowKit.inward(v(0, 0, 0), l);
    Vector in = d[0], side = d[1];
    Location base = l.toLocation(ctx.world());
    // The offset is 46 blocks toward the disc plus 8 up. For a loser at the arena centre, disc
    // minus l is (0, 38, -84), length about 92.2, which gives about (0, 19.0, -41.9) and then (0,
    // 27.0, -41.9).
    Vector away = disc().subtract(l).normalize().multiply(46).add(new Vector(0, 8, 0));
    Cinematic c = new Cinematic(ctx.plugin(), ctx.world())
      .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4.0, 3.0, 2.2),
        ShowKit.offset(l, in, side, 4.0, -3.0, 2.2), l.clone().add(new Vector(0, 1, 0)), 30))
      .shot(Cinematic.Shot.move(ShowKit.offset(l, in, side, 4.2, 1.4, 2.8),
        ShowKit.offset(l, in, side, 3.4, 1.0, 2.2), l.clone().add(new Vector(0, 1.1, 0)), 44))
      .shot(new Cinematic.Shot(l.clone().add(new Vector(3, 2, 6)), l.clone().add(new Vector(3.5, 2.4, 7.0)),
        l.clone().add(new Vector(0, 1.5, 0)),
        l.clone().add(away.clone().multiply(0.7)), 30))
      .shot(ShowKit.winnerShot(winner, 46));

    List<BlockDisplay> tomb = new ArrayList<>();
    c.at(0, () -> ShowKit.kneel(loser.figure().apply(c)));
    c.at(26, () -> ShowKit.sound(players, Sound.ENTITY_WARDEN_HEARTBEAT, 1f, 0.7f));
    c.at(30, () -> {                                   // klatka z czterech ścian
      // Four walls at 0, 90, 180 and 270 degrees each spawn 7.6 out, are drawn in to 0.65 over 14
      // ticks and are centred 1.25 up.
      for (int i = 0; i < 4; i++) {
        double a = i * Math.PI / 2.0;
        Vector3f out = new Vector3f((float) Math.cos(a), 0, (float) Math.sin(a));
        Quaternionf q = new Quaternionf().rotateY((float) -a);
        Vector3f size = new Vector3f(0.25f, 2.5f, 1.55f);
        BlockDisplay wall = ShowKit.block(ctx.world(), base, Material.OBSIDIAN,
          ShowKit.boxAt(q, new Vector3f(out).mul(7.6f).add(0, 1.25f, 0), size), 11);
        ShowKit.morph(ctx.plugin(), wall, ShowKit.boxAt(q, new Vector3f(out).mul(0.65f).add(0, 1.25f, 0), size), 14);
        tomb.add(wall);
        // Each wall goes into tomb for the flight and into props so that clearProps also reaches
        // it.
        props.add(wall);
      }
      ShowKit.sound(players, Sound.ENTITY_BREEZE_WIND_BURST, 0.8f, 0.6f);
    });
    c.at(46, () -> ShowKit.sound(players, Sound.BLOCK_DEEPSLATE_PLACE, 1f, 0.5f));
    c.at(50, () -> {                                   // płyta domyka klatkę
      Vector3f size = new Vector3f(1.55f, 0.25f, 1.55f);
      BlockDisplay lid = ShowKit.block(ctx.world(), base, Material.CRYING_OBSIDIAN,
        ShowKit.boxAt(new Quaternionf(), new Vector3f(0, 8.0f, 0), size), 11);
      // The lid drops from height 8.0 to 2.6 over 8 ticks.
      ShowKit.morph(ctx.plugin(), lid, ShowKit.boxAt(new Quaternionf(), new Vector3f(0, 2.6f, 0), size), 8);
      tomb.add(lid);
      props.add(lid);
    });
    c.at(60, () -> {
      Mannequin m = loser.figure().apply(c);
      if (m != null) m.setInvisible(true);
      ShowKit.sound(players, Sound.BLOCK_DEEPSLATE_PLACE, 1f, 0.4f);
      sparks(base.clone().add(0, 1.3, 0), 40, 0.7);
    });
    c.at(74, () -> {                                   // grobowiec leci w stronę tarczy
      Location to = base.clone().add(away);
      for (BlockDisplay piece : tomb) {
        if (!piece.isValid()) continue;
        // The 26-tick teleport ends at tick 100, when the pieces are removed and the burst fires
        // at the destination.
        piece.setTeleportDuration(26);
        piece.teleport(to);
      }
      ShowKit.sound(players, Sound.ITEM_TRIDENT_RIPTIDE_3, 1f, 0.5f);
    });
    c.at(100, () -> {
      for (BlockDisplay piece : tomb) piece.remove();
      fx.burst(base.clone().add(away).add(0, 1.3, 0));
      ShowKit.sound(players, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1f, 0.5f);
    });
    // The flare starts with the burst at tick 100 and returns the rings to scale 1.0 by tick 134;
    // unlike eclipse(), no reset is scheduled at the end.
    flare(c, 100);
    c.at(112, () -> winnerScreen(players, winner, winnerName, score));
    c.at(c.length(), this::clearProps);
    return c;
  }

  @Override
  protected void ambientPlain(List<Player> players) {
    // Lekki fiolet nad areną.
    Location field = v(0, 1.5, 0).toLocation(ctx.world());
    for (Player p : players) {
      // The particles are sent per player, so only the listed players see them; offsets of 20, 0.6
      // and 15 spread the 10 particles wide and flat over the field.
      p.spawnParticle(Particle.REVERSE_PORTAL, field, 10, 20, 0.6, 15, 0.01);
    }
  }

  @Override
  protected List<Entity> scenery() {
    // All four lists are returned, including partial ones left by a failed constructor.
    return all(dark, rim, corona, shards);
  }

  @Override
  protected void forgetScenery() {
    for (List<BlockDisplay> group : List.of(dark, rim, corona, shards)) {
      // Only the references are dropped here; the entities themselves are not removed.
      group.clear();
    }
  }
}
