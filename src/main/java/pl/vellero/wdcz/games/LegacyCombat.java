package pl.vellero.wdcz.games;

import com.destroystokyo.paper.event.entity.EntityKnockbackByEntityEvent;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BlocksAttacks;
import io.papermc.paper.datacomponent.item.blocksattacks.DamageReduction;
import io.papermc.paper.datacomponent.item.blocksattacks.ItemDamageFunction;
import io.papermc.paper.event.entity.EntityKnockbackEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import io.papermc.paper.registry.keys.tags.DamageTypeTagKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Klasyczna walka PvP (1.8 feel) — tylko w grach: BedWars, Bridge, SkyWars, FlagWars.
 *
 * Daje:
 *  - stały szybki cooldown ataku (bez ładowania broni),
 *  - kryt przy spadaniu jak w 1.8,
 *  - własną formułę obrażeń broni i ostrości,
 *  - regenerację od głodu +1 pkt zdrowia nie częściej niż co {@link #REGEN_MS},
 *  - klasyczny knockback od ataku (oraz {@link #shove} w grach bez obrażeń),
 *  - pancerz liczony jak w 1.8 (4% na punkt),
 *  - blokowanie mieczem: item dostaje component BLOCKS_ATTACKS
 *    (kąt 180°, base -0.5 / factor 0.5), bez zużycia miecza.
 */
public final class LegacyCombat implements Listener {

    /** Modyfikator AttackSpeed usuwający ładowanie ataku. */
    static final NamespacedKey SPEED = new NamespacedKey("wdcz", "combat_18");
    /**
     * A large bonus keeps the attack cooldown permanently full. The modifier is transient, so it
     * is not saved with the player.
     */
    static final double SPEED_BONUS = 1020.0;

    /** Min. odstęp regeneracji od głodu (+1 pkt zdrowia co 4 s). */
    static final long REGEN_MS = 4000;

    /**
     * Obrona pancerza jak w 1.8: każdy pkt pancerza redukuje obrażenia o 4%
     * (cap 20 pkt).
     */
    static final double ARMOR_PER_POINT = 0.04;
    static final double ARMOR_CAP = 20.0;

    private final Plugin plugin;
    private final GameManager games;

    private final Map<UUID, Long> lastRegen = new HashMap<>();
    private UUID striking;
    private boolean landed;

    /** Blok mieczem w stylu 1.8 — komponent cache'owany. */
    private BlocksAttacks swordBlock;

    /** Server bez komponentów (starszy Paper/forki) — mieczem się wtedy nie blokuje, reszta działa. */
    private boolean noComponents;

    public LegacyCombat(Plugin plugin, GameManager games) {
        this.plugin = plugin;
        this.games = games;
    }

    public void start() {
        // cykliczne odświeżanie atrybutu (gra startuje/kończy) i komponentu blokowania mieczem
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Runs every 10 ticks after a 1 s delay. sync both adds and removes, so leaving a game
            // reverts the player within half a second.
            for (Player p : Bukkit.getOnlinePlayers()) sync(p);
        }, 20L, 10L);
    }

    /** Tryby, w których obowiązuje klasyczna walka. */
    static boolean legacy(GameKind kind) {
        return kind == GameKind.BEDWARS || kind == GameKind.BRIDGE
                || kind == GameKind.SKYWARS || kind == GameKind.FLAGWARS;
    }

    boolean applies(Player p) {
        Game g = games.gameOf(p.getUniqueId());
        return g != null && g.legacyCombat();
    }

    /** Spina atrybut AttackSpeed z byciem w grze i daje blokujący sword itemowi w ekwipunku. */
    void sync(Player p) {
        boolean on = applies(p);

        AttributeInstance speed = p.getAttribute(Attribute.ATTACK_SPEED);
        if (speed != null) {
            boolean has = speed.getModifier(SPEED) != null;
            if (on && !has) {
                speed.addTransientModifier(new AttributeModifier(SPEED,
                        SPEED_BONUS, AttributeModifier.Operation.ADD_NUMBER));
            } else if (!on && has) {
                speed.removeModifier(SPEED);
            }
        }

        // miecze w ekwipunku dostają lub tracą komponent BLOCKS_ATTACKS
        PlayerInventory inv = p.getInventory();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack it = inv.getItem(slot);
            if (it == null || !Tag.ITEMS_SWORDS.isTagged(it.getType())) continue;
            ItemStack changed = blocking(it, on);
            // blocking returns null when nothing changes, so an unchanged slot is not rewritten.
            if (changed != null) inv.setItem(slot, changed);
        }
    }

    /**
     * Kopia itema z dopiętym BLOCKS_ATTACKS (gra) albo bez (poza grą); null gdy nic do zmiany.
     */
    ItemStack blocking(ItemStack sword, boolean on) {
        if (noComponents) return null;
        try {
            boolean has = sword.hasData(DataComponentTypes.BLOCKS_ATTACKS);
            if (has == on) return null;
            // The change goes onto a clone and reaches the inventory only through setItem.
            ItemStack copy = sword.clone();
            if (on) copy.setData(DataComponentTypes.BLOCKS_ATTACKS, swordBlock());
            else copy.unsetData(DataComponentTypes.BLOCKS_ATTACKS);
            return copy;
        } catch (RuntimeException | LinkageError ex) {
            // The flag stays set for good, so sword blocking is not retried after the first
            // failure.
            noComponents = true;
            plugin.getLogger().fine("Blok mieczem niedostępny: " + ex);
            return null;
        }
    }

    private BlocksAttacks swordBlock() {
        // Built once and reused. A threshold of Float.MAX_VALUE with base and factor 0 means the
        // sword never loses durability. Reduction is base + factor × damage, so a 10-damage hit is
        // cut by 4.5.
        if (swordBlock == null) swordBlock = BlocksAttacks.blocksAttacks()
                .blockDelaySeconds(0f)
                .disableCooldownScale(0f)
                .addDamageReduction(DamageReduction.damageReduction()
                        .horizontalBlockingAngle(180f)
                        .base(-0.5f)
                        .factor(0.5f)
                        .build())
                .itemDamage(ItemDamageFunction.itemDamageFunction()
                        .threshold(Float.MAX_VALUE)
                        .base(0f)
                        .factor(0f)
                        .build())
                .bypassedBy(DamageTypeTagKeys.BYPASSES_SHIELD)
                .build();
        return swordBlock;
    }

    @EventHandler(ignoreCancelled = true)
    public void onAttack(PrePlayerAttackEntityEvent e) {
        Player p = e.getPlayer();
        if (!e.willAttack() || !(e.getAttacked() instanceof LivingEntity target) || !applies(p)) return;
        // Cancelling the vanilla attack stops its damage and cooldown logic, so only the custom
        // damage from hit applies.
        e.setCancelled(true);
        hit(p, target);
    }

    /**
     * Klasyczne trafienie: własna formuła obrażeń zadana przez damage() (pancerz i eventy działają),
     * cząsteczki kryta i ostrości oraz dodatkowy odrzut z Knockback i sprintu.
     * W grach bez obrażeń zamiast tego {@link #shove}.
     */
    void hit(Player p, LivingEntity target) {
        Game g = games.gameOf(p.getUniqueId());
        // In harmless games only players are shoved; other living targets get nothing.
        if (g != null && g.harmless()) {
            if (target instanceof Player victim) shove(g, p, victim);
            return;
        }

        ItemStack weapon = p.getInventory().getItemInMainHand();
        boolean crit = critical(p);
        int sharp = weapon.getEnchantmentLevel(Enchantment.SHARPNESS);

        // onLanded reads these fields while target.damage runs. The finally block clears striking
        // even if damage throws, so a later unrelated hit is never counted as this one.
        striking = p.getUniqueId();
        landed = false;
        try {
            target.damage(damage(weapon.getType(), sharp, crit), p);
        } finally {
            striking = null;
        }
        // Particles and extra knockback are shown only when the damage event was not cancelled.
        if (!landed) return; // obrażenia nie doszły (np. event anulowany)

        Location at = target.getLocation().add(0, target.getHeight() * 0.5, 0);
        if (crit) target.getWorld().spawnParticle(Particle.CRIT, at, 14, 0.3, 0.4, 0.3, 0.25);
        if (sharp > 0) target.getWorld().spawnParticle(Particle.ENCHANTED_HIT, at, 10, 0.3, 0.4, 0.3, 0.25);

        int extra = weapon.getEnchantmentLevel(Enchantment.KNOCKBACK) + (p.isSprinting() ? 1 : 0);
        if (extra > 0) {
            double yaw = Math.toRadians(p.getLocation().getYaw());
            target.setVelocity(target.getVelocity().add(new Vector(
                    -Math.sin(yaw) * extra * 0.5, 0.1, Math.cos(yaw) * extra * 0.5)));
            p.setSprinting(false);
        }
    }

    /**
     * Odpychanie w grach bez obrażeń: knockback jak w 1.8, bonus za sprint,
     * animacja i dźwięk trafienia.
     */
    void shove(Game g, Player p, Player victim) {
        // Knockback, sound and animation happen only when the game accepts this shove.
        if (!g.shove(victim, p.getUniqueId())) return;

        Vector v = knockback(victim.getVelocity(), p.getX() - victim.getX(), p.getZ() - victim.getZ());
        if (p.isSprinting()) { // bonus za sprint; sprint się kończy
            double yaw = Math.toRadians(p.getLocation().getYaw());
            v.add(new Vector(-Math.sin(yaw) * 0.5, 0.1, Math.cos(yaw) * 0.5));
            p.setSprinting(false);
        }
        victim.setVelocity(v);

        try {
            // The angle is the direction to the attacker, relative to where the victim is facing.
            victim.playHurtAnimation((float) Math.toDegrees(Math.atan2(
                    p.getZ() - victim.getZ(), p.getX() - victim.getX())) - victim.getYaw());
        } catch (RuntimeException | LinkageError ignored) {} // starszy Paper bez tej metody
        victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
    }

    /** Kryt jak w vanillowym 1.8: spadanie, nie na ziemi, bez ladder/wódy/pasażera/blindness. */
    static boolean critical(Player p) {
        return p.getFallDistance() > 0f && !p.isOnGround() && !p.isClimbing() && !p.isInWater()
                && !p.isInsideVehicle() && !p.hasPotionEffect(PotionEffectType.BLINDNESS);
    }

    /** Obrażenia: broń ×1.5 przy krycie, plus 1.25 za poziom ostrości. */
    static double damage(Material weapon, int sharpness, boolean crit) {
        // Example: a diamond sword (8) on a crit with Sharpness 2 gives 8 × 1.5 + 2.5 = 14.5.
        return weaponDamage(weapon) * (crit ? 1.5 : 1.0) + 1.25 * sharpness;
    }

    /** Materiałowa wartość broni z 1.8: Wood/Gold 0, Stone 1, Iron 2, Diamond 3, Netherite 4. */
    static double weaponDamage(Material m) {
        String n = m.name();
        // The tier comes only from the material-name prefix; any other prefix yields 1 damage.
        int tier = n.startsWith("WOODEN_") || n.startsWith("GOLDEN_") ? 0
                : n.startsWith("STONE_") ? 1
                : n.startsWith("IRON_") ? 2
                : n.startsWith("DIAMOND_") ? 3
                : n.startsWith("NETHERITE_") ? 4 : -1;
        if (tier < 0) return 1; // ręka lub inny przedmiot
        if (n.endsWith("_SWORD")) return 5 + tier;
        if (n.endsWith("_PICKAXE")) return 3 + tier;
        // _PICKAXE must be checked before _AXE, because every pickaxe name also ends with _AXE.
        if (n.endsWith("_AXE")) return 4 + tier;
        if (n.endsWith("_SHOVEL")) return 2 + tier;
        return 1; // motyka / inne narzędzie — bez bonusu
    }

    /** Zaznacza, że obrażenia z bieżącego trafienia przeszły. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLanded(EntityDamageByEntityEvent e) {
        // MONITOR priority sees the final cancellation state after every other listener, so landed
        // is true only when the hit actually went through.
        if (striking != null && !e.isCancelled() && e.getDamager().getUniqueId().equals(striking)) landed = true;
    }

    /**
     * Pancerz jak w 1.8: obrona 4%/pkt (cap 20) liczona od obrażeń bazowych przed blokowaniem,
     * zamiast stockowej redukcji; dalsze modyfikatory są przeliczane.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onArmor(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player victim) || !applies(victim)) return;
        // If stock armor reduced nothing, the event is left unchanged.
        if (!e.isApplicable(EntityDamageEvent.DamageModifier.ARMOR)
                || e.getDamage(EntityDamageEvent.DamageModifier.ARMOR) == 0) return;

        AttributeInstance armor = victim.getAttribute(Attribute.ARMOR);
        // With the cap of 20 points, armor never removes more than 80%.
        double points = armor == null ? 0 : Math.min(ARMOR_CAP, armor.getValue());
        double blocked = e.isApplicable(EntityDamageEvent.DamageModifier.BLOCKING)
                ? e.getDamage(EntityDamageEvent.DamageModifier.BLOCKING) : 0;
        // BLOCKING is stored as a negative value, so this is the damage left after a block. Armor
        // is then taken from that amount. Example: base 10 with 5 blocked gives 5; at 20 points
        // armor removes 5 × 20 × 0.04 = 4, leaving 1.
        double before = e.getDamage(EntityDamageEvent.DamageModifier.BASE) + blocked;

        double oldArmor = e.getDamage(EntityDamageEvent.DamageModifier.ARMOR);
        double newArmor = -(before * points * ARMOR_PER_POINT);
        e.setDamage(EntityDamageEvent.DamageModifier.ARMOR, newArmor);

        // przeliczenie dalszych modyfikatorów: magia proporcjonalnie, absorpcja do pozostałych obrażeń
        double resist = e.isApplicable(EntityDamageEvent.DamageModifier.RESISTANCE)
                ? e.getDamage(EntityDamageEvent.DamageModifier.RESISTANCE) : 0;
        double left = before + newArmor + resist;
        if (e.isApplicable(EntityDamageEvent.DamageModifier.MAGIC)) {
            double oldLeft = before + oldArmor + resist;
            // Magic keeps the same fraction of the remaining damage it had under stock armor. If
            // the old remaining damage is 0 or less, the share is 0 to avoid dividing by it.
            double share = oldLeft > 0 ? -e.getDamage(EntityDamageEvent.DamageModifier.MAGIC) / oldLeft : 0;
            double magic = -(left * share);
            e.setDamage(EntityDamageEvent.DamageModifier.MAGIC, magic);
            left += magic;
        }
        if (e.isApplicable(EntityDamageEvent.DamageModifier.ABSORPTION)) {
            // Absorption may soak at most what is left after the other modifiers, never a negative
            // amount, and never more than the victim has.
            e.setDamage(EntityDamageEvent.DamageModifier.ABSORPTION, -Math.min(victim.getAbsorptionAmount(), Math.max(0, left)));
        }
    }

    /**
     * Knockback w stylu 1.8 dla ataków gracza w grze; odrzut z bloku tarczą/mieczem jest anulowany.
     */
    @EventHandler(ignoreCancelled = true)
    public void onKnockback(EntityKnockbackEvent e) {
        if (!(e instanceof EntityKnockbackByEntityEvent kb)
                || !(kb.getHitBy() instanceof Player by) || !applies(by)) return;
        // Knockback from a blocked hit is cancelled entirely in legacy games.
        if (e.getCause() == EntityKnockbackEvent.Cause.SHIELD_BLOCK) {
            e.setCancelled(true);
            return;
        }
        if (e.getCause() != EntityKnockbackEvent.Cause.ENTITY_ATTACK) return;

        LivingEntity victim = kb.getEntity();
        // setKnockback expects the change to the velocity, not the final velocity. The current
        // velocity is subtracted so the result matches knockback().
        e.setKnockback(knockback(victim.getVelocity(), by.getX() - victim.getX(), by.getZ() - victim.getZ())
                .subtract(victim.getVelocity())); // knockback to różnica względem bieżącej velocity
    }

    /** Bazowa velocity po hicie (1.8: /2 + odrzut 0.4, pion capped 0.4) — wektor poziomy od atakującego. */
    static Vector knockback(Vector v, double dx, double dz) {
        double len = Math.sqrt(dx * dx + dz * dz);
        // Near-identical positions would divide by zero. The clamp on len guards the rare case
        // where the random vector is also almost zero.
        if (len < 0.0001) { // pokrywające się pozycje — losowy kierunek
            dx = Math.random() - Math.random();
            dz = Math.random() - Math.random();
            len = Math.max(0.0001, Math.sqrt(dx * dx + dz * dz));
        }
        // dx and dz point from the victim to the attacker, so subtracting them pushes the victim
        // away. Example: velocity 0, dx 3, dz 4 gives len 5 and a result of (-0.24, 0.4, -0.32).
        return new Vector(v.getX() / 2.0 - dx / len * 0.4, Math.min(0.4, v.getY() / 2.0 + 0.4),
                v.getZ() / 2.0 - dz / len * 0.4);
    }

    /** Regen od głodu klasyczny: +1 pkt zdrowia nie częściej niż co {@link #REGEN_MS}. */
    @EventHandler(ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent e) {
        if (e.getRegainReason() != EntityRegainHealthEvent.RegainReason.SATIATED
                || !(e.getEntity() instanceof Player p) || !applies(p)) return;
        long now = System.currentTimeMillis();
        Long last = lastRegen.get(p.getUniqueId());
        // A cancelled regen does not update the timestamp, so the 4 s window counts from the last
        // regen that was allowed.
        if (last != null && now - last < REGEN_MS) {
            e.setCancelled(true);
            return;
        }
        lastRegen.put(p.getUniqueId(), now);
        // Each allowed regen heals exactly 1 point, whatever vanilla requested.
        e.setAmount(1.0);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops the regen timestamp so entries for players who left do not stay in the map.
        lastRegen.remove(e.getPlayer().getUniqueId());
    }
}
