// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import com.destroystokyo.paper.event.entity.EntityKnockbackByEntityEvent;
import io.papermc.paper.event.entity.EntityKnockbackEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageEvent.DamageModifier;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

// A living entity: health, absorption, damage with armor and hurt cooldown, death, potion effects, attributes, equipment.
public class HostLivingEntity extends HostEntity implements LivingEntity {
    protected double health = 20, absorption, lastDamage;
    protected int noDamageTicks, maxNoDamageTicks = 20;
    protected final Map<Attribute, HostAttribute> attributes = new EnumMap<>(Attribute.class);
    protected final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected EntityEquipment equipment = new HostEquipment();
    protected boolean ai = true, collidable = true, invisible;
    protected float bodyYaw;
    protected EquipmentSlot activeHand;

    public HostLivingEntity(HostWorld world, Location at) {
        this(world, at, UUID.randomUUID());
    }

    public HostLivingEntity(HostWorld world, Location at, UUID uuid) {
        super(world, at, uuid);
        height = 1.8;
        width = 0.6;
    }

    /**
     * With the default height of 1.8 this puts the eyes at 1.53, and HostPlayer keeps this
     * formula, whereas a standing player's eyes on the server are at 1.62.
     */
    protected double eyeHeight() { return getHeight() * 0.85; }

    protected double defaultBase(Attribute a) {
        return switch (a) {
            case MAX_HEALTH -> 20;
            case ATTACK_SPEED -> 4;
            case GRAVITY -> 0.08;
            case SCALE -> 1;
            case ARMOR -> 0;
        };
    }

    public double maxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    // Armor points of the worn pieces, as their default attributes give them.
    double armorPoints() {
        EntityEquipment eq = getEquipment();
        return armor(eq.getHelmet(), 0) + armor(eq.getChestplate(), 1) + armor(eq.getLeggings(), 2) + armor(eq.getBoots(), 3);
    }

    private double toughness() {
        EntityEquipment eq = getEquipment();
        double t = 0;
        for (ItemStack it : new ItemStack[]{eq.getHelmet(), eq.getChestplate(), eq.getLeggings(), eq.getBoots()}) {
            if (it == null) continue;
            String n = it.getType().name();
            if (n.startsWith("DIAMOND_")) t += 2;
            else if (n.startsWith("NETHERITE_")) t += 3;
        }
        return t;
    }

    private static double armor(ItemStack it, int piece) {
        if (it == null || it.isEmpty()) return 0;
        String n = it.getType().name();
        if (n.equals("TURTLE_HELMET")) return piece == 0 ? 2 : 0;
        String[] parts = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};
        if (!n.endsWith(parts[piece])) return 0;
        int[] points = switch (n.substring(0, n.indexOf('_'))) {
            case "LEATHER" -> new int[]{1, 3, 2, 1};
            case "CHAINMAIL" -> new int[]{2, 5, 4, 1};
            case "IRON" -> new int[]{2, 6, 5, 2};
            case "GOLDEN" -> new int[]{2, 5, 3, 1};
            case "DIAMOND", "NETHERITE" -> new int[]{3, 8, 6, 3};
            default -> new int[4];
        };
        return points[piece];
    }

    // The server's damage modifiers: base, shield block, armor, absorption (reductions negative).
    protected Map<DamageModifier, Double> modifiers(double base, DamageCause cause) {
        Map<DamageModifier, Double> m = new EnumMap<>(DamageModifier.class);
        m.put(DamageModifier.BASE, base);
        // On the server more causes skip armor, among them starvation, suffocation and magic
        // damage; here only these five do, so the others are reduced by armor.
        boolean bypass = cause == DamageCause.VOID || cause == DamageCause.KILL || cause == DamageCause.FALL
                || cause == DamageCause.FIRE_TICK || cause == DamageCause.DROWNING;
        double left = base;
        double blocked = !bypass && this instanceof HumanEntity h && h.isBlocking() ? -left : 0;
        m.put(DamageModifier.BLOCKING, blocked);
        left += blocked;
        double armor = 0;
        if (!bypass && left > 0) {
            double points = getAttribute(Attribute.ARMOR).getValue();
            double f = Math.min(20, Math.max(points / 5, points - left / (2 + toughness() / 4))) / 25;
            armor = -left * f;
        }
        m.put(DamageModifier.ARMOR, armor);
        left += armor;
        // Both modifiers always stay 0 here, so Resistance effects and Protection enchantments
        // never lower damage, unlike on the server, which takes 20% per Resistance level and
        // applies Protection.
        m.put(DamageModifier.RESISTANCE, 0.0);
        m.put(DamageModifier.MAGIC, 0.0);
        m.put(DamageModifier.ABSORPTION, -Math.min(absorption, Math.max(0, left)));
        return m;
    }

    static DamageCause causeOf(Entity source) {
        if (source instanceof Projectile) return DamageCause.PROJECTILE;
        if (source instanceof TNTPrimed) return DamageCause.ENTITY_EXPLOSION;
        return DamageCause.ENTITY_ATTACK;
    }

    // Hurt cooldown as the server keeps it: within it only a bigger hit counts, and only by the difference.
    @Override public boolean damageBy(Entity source, double amount, DamageCause cause, boolean critical) {
        if (removed || dead) return false;
        boolean cooling = noDamageTicks > maxNoDamageTicks / 2 && cause != DamageCause.VOID && cause != DamageCause.KILL;
        double dealt = amount;
        if (cooling) {
            if (amount <= lastDamage) return false;
            dealt = amount - lastDamage;
        }
        EntityDamageEvent e = source == null ? new EntityDamageEvent(this, cause, modifiers(dealt, cause))
                : new EntityDamageByEntityEvent(source, this, cause, modifiers(dealt, cause), critical);
        if (!hurt(e)) return false;
        lastDamage = amount;
        if (!cooling) noDamageTicks = maxNoDamageTicks;
        if (source != null && !dead && (cause == DamageCause.ENTITY_ATTACK || cause == DamageCause.ENTITY_SWEEP_ATTACK))
            knockback(source, cause == DamageCause.ENTITY_ATTACK ? EntityKnockbackEvent.Cause.ENTITY_ATTACK : EntityKnockbackEvent.Cause.SWEEP_ATTACK);
        return true;
    }

    private void knockback(Entity from, EntityKnockbackEvent.Cause cause) {
        double dx = from.getX() - x, dz = from.getZ() - z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-4) { dx = 0.01; dz = 0; len = 0.01; }
        Vector old = velocity.clone();
        Vector now = new Vector(old.getX() / 2 - dx / len * 0.4, isOnGround() ? Math.min(0.4, old.getY() / 2 + 0.4) : old.getY(),
                old.getZ() / 2 - dz / len * 0.4);
        EntityKnockbackByEntityEvent k = fire(new EntityKnockbackByEntityEvent(this, from, cause,
                new Vector(now.getX() - old.getX(), now.getY() - old.getY(), now.getZ() - old.getZ())));
        if (!k.isCancelled()) velocity = old.add(k.getKnockback());
    }

    @Override protected void applyDamage(EntityDamageEvent e) {
        absorption = Math.max(0, absorption + e.getDamage(DamageModifier.ABSORPTION));
        double left = getHealth() - Math.max(0, e.getFinalDamage());
        if (left > 0) {
            health = left;
            return;
        }
        if (e.getCause() != DamageCause.VOID && e.getCause() != DamageCause.KILL && totem()) return;
        health = 0;
        die();
    }

    // A held totem of undying saves from death.
    private boolean totem() {
        EntityEquipment eq = getEquipment();
        EquipmentSlot hand = eq.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING ? EquipmentSlot.HAND
                : eq.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING ? EquipmentSlot.OFF_HAND : null;
        if (hand == null) return false;
        ItemStack it = eq.getItem(hand);
        it.setAmount(it.getAmount() - 1);
        eq.setItem(hand, it.getAmount() > 0 ? it : null);
        health = 1;
        effects.clear();
        absorption = 0;
        // The server also grants Fire Resistance for 800 ticks and fires EntityResurrectEvent
        // before saving the entity; this stub does neither.
        addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1, false, true));
        addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1, false, true));
        return true;
    }

    // Health reached 0. Players override this (respawn); other entities are gone.
    protected void die() {
        dead = true;
        despawn();
    }

    // Healing as the server does it: EntityRegainHealthEvent first.
    public boolean heal(double amount, EntityRegainHealthEvent.RegainReason reason) {
        if (dead || removed) return false;
        EntityRegainHealthEvent e = fire(new EntityRegainHealthEvent(this, amount, reason));
        if (e.isCancelled()) return false;
        health = Math.min(maxHealth(), getHealth() + e.getAmount());
        return true;
    }

    @Override protected void tick() {
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        PotionEffect regen = effects.get(PotionEffectType.REGENERATION);
        if (regen != null) {
            int every = Math.max(1, 50 >> regen.getAmplifier());
            if (ticksLived % every == 0 && getHealth() < maxHealth()) heal(1, EntityRegainHealthEvent.RegainReason.MAGIC_REGEN);
        }
        for (Iterator<Map.Entry<PotionEffectType, PotionEffect>> it = effects.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PotionEffectType, PotionEffect> en = it.next();
            PotionEffect p = en.getValue();
            if (p.isInfinite()) continue;
            if (p.getDuration() <= 1) {
                it.remove();
                if (p.getType() == PotionEffectType.ABSORPTION) absorption = 0;
            } else {
                en.setValue(new PotionEffect(p.getType(), p.getDuration() - 1, p.getAmplifier(), p.isAmbient(), p.hasParticles(), p.hasIcon()));
            }
        }
    }

    // ---- LivingEntity

    @Override public Location getEyeLocation() { return getLocation().add(0, eyeHeight(), 0); }

    // As Paper: never above the current maximum.
    @Override public double getHealth() { return Math.min(Math.max(0, health), maxHealth()); }

    @Override public void setHealth(double h) {
        double max = maxHealth();
        if (h < 0 || h > max) throw new IllegalArgumentException("Health value (" + h + ") must be between 0 and " + max);
        health = h;
        if (h == 0 && !dead) die();
    }

    @Override public double getAbsorptionAmount() { return absorption; }

    @Override public void setAbsorptionAmount(double amount) {
        if (amount < 0 || !Double.isFinite(amount)) throw new IllegalArgumentException("amount < 0 or non finite");
        absorption = amount;
    }

    @Override public void damage(double amount) { damageBy(null, amount, DamageCause.CUSTOM, false); }

    @Override public void damage(double amount, Entity source) {
        damageBy(source, amount, source == null ? DamageCause.CUSTOM : causeOf(source), false);
    }

    @Override public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }

    @Override public AttributeInstance getAttribute(Attribute a) {
        return attributes.computeIfAbsent(a, k -> new HostAttribute(defaultBase(k), k == Attribute.ARMOR ? this::armorPoints : null));
    }

    // As the server merges effects: a stronger one replaces, an equal one only lengthens.
    @Override public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        // The server fires EntityPotionEffectEvent before merging and keeps a weaker but longer
        // effect hidden, restoring it when the stronger one ends; here no event fires and the
        // weaker effect is simply not stored.
        if (old != null && effect.getAmplifier() < old.getAmplifier()) return true;
        if (old != null && effect.getAmplifier() == old.getAmplifier() && (old.isInfinite()
                || !effect.isInfinite() && effect.getDuration() <= old.getDuration())) return true;
        effects.put(effect.getType(), effect);
        if (effect.getType() == PotionEffectType.ABSORPTION) absorption = Math.max(absorption, 4 * (effect.getAmplifier() + 1));
        return true;
    }

    @Override public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null && type == PotionEffectType.ABSORPTION) absorption = 0;
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    @Override public EntityEquipment getEquipment() { return equipment; }

    @Override public void setAI(boolean ai) { this.ai = ai; }

    @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }

    @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }

    @Override public boolean isClimbing() {
        String n = world.getType(fl(x), fl(y), fl(z)).name();
        return n.equals("LADDER") || n.endsWith("VINES") || n.equals("VINE") || n.equals("SCAFFOLDING");
    }

    @Override public void setBodyYaw(float yaw) { bodyYaw = yaw; }

    /**
     * This empty body sends and records nothing, so the animation leaves no trace in a player's
     * received list.
     */
    @Override public void playHurtAnimation(float yaw) {
    }

    @Override public void swingMainHand() {
    }

    @Override public void startUsingItem(EquipmentSlot hand) { activeHand = hand; }

    @Override public void clearActiveItem() { activeHand = null; }

    // Shot from the eyes along the look; ProjectileLaunchEvent fires as the projectile enters the world.
    @Override public <T extends Projectile> T launchProjectile(Class<? extends T> kind) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        return world.spawn(eye, kind, p -> {
            ((HostProjectile) p).shooter = this;
            p.setVelocity(dir.clone().multiply(((HostProjectile) p).speed()));
        });
    }
}
