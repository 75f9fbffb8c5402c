package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Wspolne elementy pokazow: tytuly, dzwieki, ujecia kamery i wyswietlacze blokow. */
final class ShowKit {
  private ShowKit() {}

  /** Ustawia manekina w pozie kucania; bledy sa pomijane. */
  static void kneel(Mannequin land) {
    if (land == null) return;
    try {
      land.setPose(Pose.SNEAKING, true);
    } catch (RuntimeException ignored) {}
  }

  /** Ekran zwyciezcy: napis z nazwa zwyciezcy, wynik pod spodem i dzwiek. */
  static void winnerScreen(Plugin plugin, List<Player> players, String winnerLine,
      Supplier<String> score) {
    String line = score.get();
    Caption.play(plugin, players,
        m -> Caption.type(m.get("show_winner", winnerLine), Caption.GOLD, true, Caption.exact(plugin)),
        (Function<GameMessages, Component>) m -> Component.text(line, NamedTextColor.WHITE), 40, 12);
    sound(players, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
  }

  /**
   * Zaciemnienie ekranu: gracze z paczka dostaja tytul z czarnym glyphem, pozostali efekt
   * ciemnosci na ten sam czas.
   */
  static void blackout(Predicate<UUID> packed, List<Player> players, int in, int stay, int out) {
    Component black = Component.text("").font(Key.key("", "screen"));
    Title title = Title.title(black, Component.empty(),
        Title.Times.times(ticks(in), ticks(stay), ticks(out)));
    for (Player player : players) {
      if (packed.test(player.getUniqueId())) player.showTitle(title);
      else player.addPotionEffect(
          new PotionEffect(PotionEffectType.DARKNESS, in + stay + out, 0, false, false, false));
    }
  }

  /** Ten sam tytul dla wszystkich graczy. */
  static void title(List<Player> players, Component main, Component sub,
      int in, int stay, int out) {
    Title t = Title.title(main, sub, Title.Times.times(ticks(in), ticks(stay), ticks(out)));
    for (Player player : players) player.showTitle(t);
  }

  /** Tytul w jezyku kazdego gracza. */
  static void title(List<Player> players, Function<GameMessages, Component> main,
      Function<GameMessages, Component> sub, int in, int stay, int out) {
    Title.Times times = Title.Times.times(ticks(in), ticks(stay), ticks(out));
    for (Player player : players) {
      GameMessages messages = GameMessages.of(player);
      player.showTitle(Title.title(main.apply(messages), sub.apply(messages), times));
    }
  }

  /** Czas trwania odpowiadajacy liczbie tickow. */
  static Duration ticks(int ticks) {
    return Duration.ofMillis(ticks * 50L);
  }

  static void sound(List<Player> players, Sound sound, float volume, float pitch) {
    for (Player player : players) player.playSound(player, sound, volume, pitch);
  }

  /** Graczom z paczka odtwarza dzwiek wstepu areny. */
  static void arenaIntro(List<Player> players, Predicate<UUID> packed, String arena) {
    for (Player player : players) if (packed.test(player.getUniqueId()))
      player.playSound(player.getLocation(), "" + arena, SoundCategory.MASTER, 1f, 1f);
  }

  /** Gracze bez paczki. */
  static List<Player> withoutPack(List<Player> players, Predicate<UUID> packed) {
    return players.stream().filter(p -> !packed.test(p.getUniqueId())).toList();
  }

  /** Poziomy kierunek do srodka i prostopadly do niego bok. */
  static Vector[] inward(Vector center, Vector toward) {
    Vector in = center.clone().subtract(toward).setY(0);
    if (in.lengthSquared() < 0.01) in = new Vector(1, 0, 0);
    in.normalize();
    return new Vector[] {in, new Vector(-in.getZ(), 0, in.getX())};
  }

  /** Punkt przesuniety od bazy do przodu, w bok i w gore. */
  static Vector offset(Vector base, Vector in, Vector side, double forward, double ahead, double up) {
    return base.clone().add(in.clone().multiply(forward)).add(side.clone()
        .multiply(ahead)).add(new Vector(0, up, 0));
  }

  /** Dwa punkty startowe po obu stronach srodka areny. */
  static List<Vector> spawns(DuelsArena.Stage ctx) {
    double y = ctx.oy() + 1;
    double z = ctx.oz() + 0.5;
    int dx = ctx.field().spawnDx();
    return List.of(new Vector(ctx.ox() + 0.5 - dx, y, z), new Vector(ctx.ox() + 0.5 + dx, y, z));
  }

  /** Ujecie kamery zblizajace sie do zwyciezcy od przodu. */
  static Cinematic.Shot winnerShot(Actor winner, int ticks) {
    Vector w = winner.at().toVector();
    Vector f = winner.at().getDirection().setY(0).normalize();
    return Cinematic.Shot.move(w.clone().add(f.clone().multiply(4)).add(new Vector(0, 2.2, 0)),
        w.clone().add(f.clone().multiply(2.8)).add(new Vector(0, 1.8, 0)),
        w.clone().add(new Vector(0, 1.6, 0)), ticks);
  }

  /** Nietrwaly wyswietlacz bloku ze stalym oswietleniem. */
  static BlockDisplay block(World world, Location at, Material material,
      Transformation transform, int light) {
    return world.spawn(new Location(world, at.getX(), at.getY(), at.getZ()), BlockDisplay.class,
        e -> {
          e.setPersistent(false);
          e.setBlock(material.createBlockData());
          e.setBrightness(new Display.Brightness(light, light));
          e.setViewRange(2f);
          e.setShadowRadius(0f);
          e.setTransformation(transform);
        });
  }

  /** Prostopadloscian stojacy podstawa na punkcie zaczepienia, wysrodkowany w poziomie. */
  static Transformation standing(Vector3f size) {
    return new Transformation(new Vector3f(-size.x / 2f, 0f, -size.z / 2f),
        new Quaternionf(), new Vector3f(size), new Quaternionf());
  }

  /** Obrocony prostopadloscian o podanym srodku i rozmiarze. */
  static Transformation boxAt(Quaternionf q, Vector3f center, Vector3f size) {
    Vector3f half = new Vector3f(size).mul(0.5f);
    q.transform(half);
    return new Transformation(new Vector3f(center).sub(half), new Quaternionf(q),
        new Vector3f(size), new Quaternionf());
  }

  /** Plynne przejscie do nowej transformacji, uruchamiane po 2 tickach. */
  static void morph(Plugin plugin, Display display, Transformation to, int ticks) {
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      if (!display.isValid()) return;
      display.setInterpolationDelay(0);
      display.setInterpolationDuration(ticks);
      display.setTransformation(to);
    }, 2L);
  }

  /** Cienka belka od punktu from do to. */
  static Transformation beam(Vector from, Vector to, float thick) {
    Vector d = to.clone().subtract(from);
    float len = (float) Math.max(.05, d.length());
    d.normalize();
    Quaternionf q = new Quaternionf().rotationTo(0, 0, 1,
        (float) d.getX(), (float) d.getY(), (float) d.getZ());
    return StationMotion.box(q, new Vector3f(0, 0, len / 2f), new Vector3f(thick, thick, len));
  }

  /** Blysk; gdy czasteczka FLASH zawiedzie, seria END_ROD. */
  static void flash(World world, Location at) {
    try {
      world.spawnParticle(Particle.FLASH, at, 1, 0, 0, 0, 0, Color.WHITE);
    } catch (RuntimeException ignored) {
      world.spawnParticle(Particle.END_ROD, at, 40, .4, .4, .4, .2);
    }
  }

  /** Obrot dysku w poziomie, tak by byl zwrocony w strone punktu toward. */
  static float discYaw(Location center, Vector toward) {
    return (float) Math.atan2(center.getX() - toward.getX(), center.getZ() - toward.getZ());
  }

  /** Jeden poziomy pas dysku o danym indeksie, szerokosc wg okregu. */
  static Transformation discStrip(float yaw, double radius, int fields, int slot, double depth) {
    double thick = 2.0 * radius / fields;
    double y = -radius + (slot + 0.5) * thick;
    double height = 2.0 * Math.sqrt(Math.max(.01, radius * radius - y * y));
    return StationMotion.box(new Quaternionf().rotateY(yaw),
        new Vector3f(0, (float) y, (float) depth),
        new Vector3f((float) height, (float) thick + .02f, .4f));
  }

  /** Dysk zlozony z poziomych pasow wyswietlaczy blokow. */
  static List<BlockDisplay> skyDisc(World world, Location center, Vector toward, double radius,
      int fields, double depth, IntFunction<Material> material, int light) {
    List<BlockDisplay> out = new ArrayList<>();
    float yaw = discYaw(center, toward);
    for (int i = 0; i < fields; i++) {
      BlockDisplay d = block(world, center, material.apply(i),
          discStrip(yaw, radius, fields, i, depth), light);
      d.setViewRange(4f);
      out.add(d);
    }
    return out;
  }
}
