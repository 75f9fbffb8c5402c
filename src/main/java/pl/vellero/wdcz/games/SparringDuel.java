/*
 * Runs a two-player sparring duel as a state machine that an outside caller drives by calling
 * tick(now) over and over with a millisecond timestamp. Rounds go COUNTDOWN, ACTIVE, BREAK, then
 * the next COUNTDOWN, until one side reaches the majority win count. At that point finish sets
 * DONE, and cleanup restores both players and reports through Hooks.done. allowHit gates damage:
 * it passes ordinary melee hits and turns a would-be killing blow into a round win. Two boss bars
 * (Polish and English) and floating heart displays are shown only to the viewer set, which
 * syncViewers rebuilds from Hooks.watchers on every 20th counted tick.
 */
package pl.vellero.wdcz.games;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

import pl.vellero.wdcz.Messages;

/**
 * Pojedynek sparingowy 1v1 rozgrywany do N wygranych rund. Śmiertelny cios jest anulowany
 * i kończy rundę; po upływie czasu rundę rozstrzyga zdrowie, a remis powtarza rundę.
 */
final class SparringDuel {

    static final long CHALLENGE_MS = 30_000;
    /** Po takim czasie rundę rozstrzyga zdrowie. */
    static final long ROUND_MS = 180_000;
    /** Odliczanie przed rundą (3 s). */
    static final int COUNTDOWN_TICKS = 60;
    /** Przerwa między rundami. */
    static final int BREAK_TICKS = 50; // 2.5 s

    /** Pozycje startowe (x, z) na ringu; [0] wyzywający, [1] przyjmujący. */
    static final double[][] SPOTS = {{0.5, 22.5}, {0.5, 32.5}};

    /**
     * DONE is terminal: tick, forfeit and stop all return at once when they see it.
     */
    enum State { COUNTDOWN, ACTIVE, BREAK, DONE }

    record Challenge(UUID host, UUID rival, long until, SparringSettings settings) {}

    private final Plugin plugin;
    private final TrainingMode.Instance inst;
    private final Hooks hooks;
    /**
     * Index 0 or 1 here is the side number used by wins, names, hearts, shown and SPOTS; index()
     * maps a UUID back to it.
     */
    final UUID[] ids; // [0] wyzywający, [1] przyjmujący
    private final String[] names;
    private final String armor;
    private final String weapon;
    /**
     * Best-of count: needed(rounds) wins end the duel, and the value also picks the
     * "sp_rounds_bar_" message key.
     */
    final int rounds;
    final int[] wins = new int[2];
    /**
     * Starts at 0 and nextRound raises it, so the first round is 1; a draw lowers it again so the
     * replay keeps the same number.
     */
    int round;
    State state = State.COUNTDOWN;
    /**
     * Remaining countdown or break length, lowered by one on each tick call in those states.
     */
    private int ticks;
    /**
     * Set from the now passed to tick when ACTIVE begins, so it must share that clock.
     */
    private long roundStart;
    /**
     * Counts only tick calls where both fighters are present, and throttles bar updates and viewer
     * syncs.
     */
    private long tickCount;

    /**
     * Indexed by language, not by side; each viewer gets one bar chosen by locale.
     */
    private final BossBar[] bars = new BossBar[2]; // [0] PL, [1] EN
    private final TextDisplay[] hearts = new TextDisplay[2];
    /**
     * Last health plus absorption drawn per display; -1 can never match a real value, so it forces
     * a redraw.
     */
    private final double[] shown = {-1, -1};
    /**
     * Players who currently have the bars and hearts shown, kept so syncViewers and cleanup can
     * hide them again.
     */
    private final Set<UUID> viewers = new HashSet<>();
    /**
     * Runs each time a countdown reaches zero, so once at the start of every active round, replays
     * included.
     */
    Runnable onGo = () -> {};

    interface Hooks {
        /** Gracze, którzy mogą oglądać walkę. */
        List<UUID> watchers();
        /** Czy gracz jest przy ringu. */
        boolean atRing(UUID id);
        /** Przywraca stan gracza po walce. */
        void restore(Player p);
        /**
         * Called last in cleanup, after both players are restored, whether the duel finished or
         * was stopped.
         */
        void done(SparringDuel d);
    }

    /**
     * Copies armor, weapon and rounds out of the settings at construction; later changes to s do
     * not reach this duel.
     */
    SparringDuel(Plugin plugin, TrainingMode.Instance inst, Player host, Player rival,
                 SparringSettings s, Hooks hooks) {
        this.plugin = plugin;
        this.inst = inst;
        this.hooks = hooks;
        this.ids = new UUID[] {host.getUniqueId(), rival.getUniqueId()};
        this.names = new String[] {host.getName(), rival.getName()};
        this.armor = s.armor;
        this.weapon = s.weapon;
        this.rounds = s.rounds;
        for (int i = 0; i < 2; i++) {
            bars[i] = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
        }
    }

    // ---- bestof-N ----

    /** Liczba wygranych rund potrzebna do zwycięstwa: N/2 + 1. */
    static int needed(int rounds) { return rounds / 2 + 1; }

    /** Zwycięzca rundy po czasie wg HP; różnica poniżej 1 = remis (-1). */
    static int byHealth(double host, double rival) {
        // Example: 14.5 against 14 differs by 0.5, so -1 (draw); 15 against 13 returns 0, a host
        // win.
        if (Math.abs(host - rival) < 1) return -1;
        return host > rival ? 0 : 1;
    }

    /** Cios wykończeniowy — ten, którego final damage sięga do pozostałego życia. */
    static boolean lethal(double finalDamage, double health) {
        // Uses >= so a hit that leaves exactly zero health also counts; for example 6 damage
        // against 6 health is lethal.
        return finalDamage >= health;
    }

    /**
     * Rząd 10 serc (pełne, połówki, puste) + złote serca absorpcji + liczba serc.
     */
    static Component heartRow(double health, double absorption) {
        // Example: health 7 gives halves 7, so hearts 0–2 get h=2, heart 3 gets 7-6=1 (half), and
        // the rest get 0; the trailing number is ceil(7/2)=4.
        int halves = (int) Math.ceil(Math.max(0, health)); // połówki życia, 0–20
        TextComponent.Builder b = Component.text();
        for (int i = 0; i < 10; i++) {
            int h = Math.max(0, Math.min(2, halves - i * 2)); // 2 pełne, 1 nadłamane, 0 puste
            b.append(Component.text("❤", h == 2 ? TextColor.color(0xFF3355)
                    : h == 1 ? TextColor.color(0xB3203D) : TextColor.color(0x3A2A33)));
        }
        // Example: absorption 3 gives ceil(1.5)=2 gold hearts.
        int g = (int) Math.ceil(absorption / 2.0); // serca absorpcji, zaokrąglone w górę
        for (int i = 0; i < g; i++) b.append(Component.text("❤", TextColor.color(0xFBBF24)));
        b.append(Component.text(" " + (int) Math.ceil(Math.max(0, health) / 2.0),
                TextColor.color(0xFCA5A5)));
        return b.build();
    }

    /**
     * -1 means not a fighter; every caller checks for a non-negative index before using it as a
     * side.
     */
    int index(UUID id) {
        return id.equals(ids[0]) ? 0 : id.equals(ids[1]) ? 1 : -1;
    }

    boolean involves(UUID id) {
        return state != State.DONE && index(id) >= 0;
    }

    private Player player(int i) {
        Player p = Bukkit.getPlayer(ids[i]);
        // Null when the fighter is offline or outside the instance world; tick treats that as a
        // forfeit.
        return p != null && p.isOnline() && p.getWorld().equals(inst.world) ? p : null;
    }

    private static String m(Player p, String key, Object... args) {
        return GameMessages.of(p).get(key, args);
    }

    // ---- cykl życia ----

    void start() {
        // Viewers are synced first so the bars are up for the first countdown; the hearts are
        // shown later, when placeHearts spawns them.
        syncViewers();
        nextRound();
    }

    private void nextRound() {
        round++;
        state = State.COUNTDOWN;
        ticks = COUNTDOWN_TICKS;
        for (int i = 0; i < 2; i++) {
            Player p = player(i);
            // A missing fighter is skipped here; the next tick call forfeits them.
            if (p == null) continue;
            prepare(p, i);
        }
        // Passing 0 as now makes updateBars show a full bar during the countdown.
        updateBars(0);
    }

    /** Przygotowuje gracza do rundy: pozycja, pełne HP, ekwipunek. */
    private void prepare(Player p, int i) {
        // Yaw 0 and 180 point the two fighters in opposite directions along z.
        p.teleport(inst.at("ring", SPOTS[i][0], 1, SPOTS[i][1], i == 0 ? 0f : 180f));
        p.setFallDistance(0);
        heal(p);
        kit(p);
    }

    /** Pełne zdrowie, bez regeneracji, absorpcji i ognia. */
    private static void heal(Player p) {
        AttributeInstance max = p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        // The base max health is raised first because setHealth(20) fails when the maximum is
        // below 20.
        if (max != null) max.setBaseValue(20);
        p.setHealth(20);
        p.removePotionEffect(PotionEffectType.REGENERATION);
        p.removePotionEffect(PotionEffectType.ABSORPTION);
        p.setAbsorptionAmount(0);
        p.setFireTicks(0);
    }

    /** Ekwipunek wg ustawień: broń, złote jabłko, tarcza i zbroja; zeruje cooldown tarczy
     *  i — jeśli skórki są dostępne — ubiera gracza. */
    void kit(Player p) {
        PlayerInventory inv = p.getInventory();
        // Clearing every round means each round starts with exactly one fresh golden apple and
        // nothing picked up earlier.
        inv.clear();
        int slot = 0;
        // "axe" gives only the axe, "sword" only the sword, and any other value gives both (sword
        // in slot 0, axe in slot 1); the apple takes the next free slot.
        if (!weapon.equals("axe")) {
            ItemStack sword = Kits.unbreakable(Material.DIAMOND_SWORD);
            sword.addEnchantment(Enchantment.SHARPNESS, 2);
            inv.setItem(slot++, sword);
        }
        if (!weapon.equals("sword")) inv.setItem(slot++, Kits.unbreakable(Material.DIAMOND_AXE));
        inv.setItem(slot, new ItemStack(Material.GOLDEN_APPLE));
        inv.setItemInOffHand(Kits.unbreakable(Material.SHIELD));
        SparringRing.armor(p.getEquipment(), armor);
        // Clears any shield cooldown left over from the previous round.
        p.setCooldown(Material.SHIELD, 0);
        inv.setHeldItemSlot(0);
        if (plugin instanceof pl.vellero.wdcz.WdczPlugin w && w.skins() != null) w.skins().dress(p);
    }

    void tick(long now) {
        if (state == State.DONE) return;
        Player a = player(0);
        Player b = player(1);
        // If both fighters are missing, the a == null test makes the host forfeit.
        if (a == null || b == null) { forfeit(ids[a == null ? 0 : 1]); return; }
        tickCount++;
        switch (state) {
            case COUNTDOWN -> {
                // With a 60-tick countdown, titles show 3, 2 and 1 at ticks 60, 40 and 20.
                if (ticks % 20 == 0) {
                    for (Player p : new Player[]{a, b}) {
                        Component sub = rounds > 1
                                ? Component.text(m(p, "sp_duel_round", round), NamedTextColor.GRAY)
                                : Component.empty();
                        p.showTitle(Title.title(Component.text(String.valueOf(ticks / 20), NamedTextColor.AQUA),
                                sub, Title.Times.times(Duration.ZERO, Duration.ofMillis(900), Duration.ofMillis(100))));
                    }
                }
                // The 60th countdown call switches to ACTIVE and stamps roundStart with this
                // call's now.
                if (--ticks <= 0) {
                    state = State.ACTIVE;
                    roundStart = now;
                    for (Player p : new Player[]{a, b}) {
                        p.showTitle(Title.title(Component.text(m(p, "sp_go"), NamedTextColor.GOLD), Component.empty(),
                                Title.Times.times(Duration.ZERO, Duration.ofMillis(700), Duration.ofMillis(300))));
                        p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 0.6f, 1.4f);
                    }
                    onGo.run();
                }
            }
            case ACTIVE -> {
                // Health decides the round only once the time limit passes; before that, only a
                // lethal hit in allowHit ends it.
                if (now - roundStart >= ROUND_MS) {
                    int w = byHealth(a.getHealth(), b.getHealth());
                    if (w >= 0) {
                        roundOver(w);
                    } else {
                        // wins stay unchanged; the break then runs and nextRound replays the round
                        // under the same number.
                        round--; // remis: runda zostanie powtórzona
                        state = State.BREAK;
                        ticks = BREAK_TICKS;
                        announce(p -> Title.title(Component.text(m(p, "sp_duel_draw"), NamedTextColor.YELLOW),
                                score(p)));
                    }
                }
            }
            case BREAK -> {
                if (--ticks <= 0) nextRound();
            }
            default -> {}
        }
        // roundOver may have called finish, and cleanup has already removed the displays;
        // returning here keeps placeHearts from spawning new ones.
        if (state == State.DONE) return;
        placeHearts(a, 0);
        placeHearts(b, 1);
        // The bar updates every 10th tick, and viewer sync only every 20th.
        if (tickCount % 10 == 0) updateBars(now);
        if (tickCount % 20 == 0) syncViewers();
    }

    /** Czy cios między zawodnikami ma przejść. Cios śmiertelny jest anulowany i kończy
     *  rundę na korzyść atakującego. */
    boolean allowHit(Player victim, Player attacker, org.bukkit.event.entity.EntityDamageEvent e) {
        // Hits during countdown, break or after the end are refused.
        if (state != State.ACTIVE) return false;
        int vi = index(victim.getUniqueId());
        int ai = index(attacker.getUniqueId());
        // Refuses hits from or to anyone outside this duel, and self-hits.
        if (vi < 0 || ai < 0 || vi == ai) return false;
        // Only direct melee and sweep damage count; every other cause is refused.
        if (e.getCause() != org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && e.getCause() != org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK)
            return false;
        if (lethal(e.getFinalDamage(), victim.getHealth())) {
            // Cancelling keeps the victim alive, and the method still returns false because the
            // round has just ended.
            e.setCancelled(true);
            Location at = victim.getLocation();
            victim.getWorld().playSound(at, Sound.ENTITY_PLAYER_HURT, 1f, 0.8f);
            victim.getWorld().spawnParticle(Particle.CRIT, at.add(0, 1.2, 0), 20, 0.3, 0.5, 0.3, 0.15);
            roundOver(ai);
            return false;
        }
        return true;
    }

    private void roundOver(int w) {
        // Example: rounds 3 needs 2 wins, so a second round win goes straight to finish with no
        // break.
        wins[w]++;
        if (wins[w] >= needed(rounds)) {
            finish(w, false);
            return;
        }
        state = State.BREAK;
        ticks = BREAK_TICKS;
        announce(p -> Title.title(Component.text(m(p, "sp_duel_round_won", names[w]), NamedTextColor.GOLD), score(p)));
        for (int i = 0; i < 2; i++) {
            Player p = player(i);
            if (p != null) p.playSound(p.getLocation(), i == w ? Sound.ENTITY_PLAYER_LEVELUP : Sound.BLOCK_NOTE_BLOCK_BASS,
                    0.8f, 1f);
        }
        // Resets the bar to full for the break, since state is no longer ACTIVE.
        updateBars(0);
    }

    /** Wynik w jednej linii. */
    private Component score(Player p) {
        return Component.text(names[0] + "  " + wins[0] + " : " + wins[1] + "  " + names[1], NamedTextColor.WHITE);
    }

    /** Walkower: wygrywa druga strona. */
    void forfeit(UUID who) {
        // Ignores repeat calls after the end, and UUIDs that are not fighters.
        if (state == State.DONE) return;
        int i = index(who);
        if (i < 0) return;
        // 1 - i picks the other side as winner, flagged as a walkover.
        finish(1 - i, true);
    }

    /**
     * Ends with no winner or titles, but still runs cleanup, so Hooks.restore and Hooks.done are
     * called.
     */
    void stop() {
        if (state == State.DONE) return;
        state = State.DONE;
        cleanup();
    }

    private void finish(int w, boolean walkover) {
        // DONE is set before titles and cleanup, so tick, forfeit or stop calls during them return
        // at once.
        state = State.DONE;
        String loser = names[1 - w];
        announce(p -> Title.title(Component.text(m(p, "sp_duel_won", names[w]), NamedTextColor.GOLD),
                walkover ? Component.text(m(p, "sp_duel_walkover", loser), NamedTextColor.GRAY)
                         : Component.text(names[0] + "  " + wins[0] + " : " + wins[1] + "  " + names[1]
                                 + " · " + m(p, "sp_duel_no_ly"), NamedTextColor.WHITE)));
        for (int i = 0; i < 2; i++) {
            Player p = player(i);
            if (p != null) p.playSound(p.getLocation(), i == w ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.BLOCK_NOTE_BLOCK_PLING,
                    0.8f, i == w ? 1f : 0.7f);
        }
        cleanup();
    }

    private void cleanup() {
        // Hides both language bars, since the viewer's language is not stored.
        for (UUID id : viewers) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) for (BossBar bar : bars) p.hideBossBar(bar);
        }
        viewers.clear();
        for (int i = 0; i < 2; i++) {
            if (hearts[i] != null) hearts[i].remove();
            hearts[i] = null;
        }
        // Fighters are healed and restored if online, even when they are outside the instance
        // world.
        for (int i = 0; i < 2; i++) {
            Player p = Bukkit.getPlayer(ids[i]);
            if (p != null && p.isOnline()) {
                heal(p);
                hooks.restore(p);
            }
        }
        hooks.done(this);
    }

    /**
     * Titles go to watchers in the instance world who are fighters or at the ring, which is a
     * narrower group than the bar viewers.
     */
    private void announce(Function<Player, Title> title) {
        for (UUID id : hooks.watchers()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.getWorld().equals(inst.world)
                    && (index(id) >= 0 || hooks.atRing(id)))
                p.showTitle(title.apply(p));
        }
    }

    /**
     * Wyświetlacz serc nad głową zawodnika, widoczny dla widzów oprócz samego zawodnika.
     * cleanup() usuwa wyświetlacze.
     */
    private void placeHearts(Player target, int i) {
        Location at = target.getLocation().add(0, 2.6, 0);
        TextDisplay d = hearts[i];
        // A display is respawned when missing or no longer valid; when it already exists it only
        // follows the fighter.
        if (d == null || !d.isValid()) {
            d = inst.world.spawn(at, TextDisplay.class, t -> {
                t.setPersistent(false);
                t.setVisibleByDefault(false); // pokazywany tylko wybranym graczom
                t.setBillboard(Display.Billboard.CENTER); // zawsze frontem do widza
                t.setShadowed(true);
                t.setDefaultBackground(false);
                t.setBackgroundColor(Color.fromARGB(120, 0, 0, 0));
                t.setBrightness(new org.bukkit.entity.Display.Brightness(15, 15)); // pełna jasność
                t.setTeleportDuration(1); // płynne podążanie za graczem
            });
            hearts[i] = d;
            shown[i] = -1; // force text refresh; newly spawned display doesn't have text yet
            for (UUID id : viewers) {
                Player v = Bukkit.getPlayer(id);
                if (v != null && !id.equals(ids[i])) v.showEntity(plugin, d); // zawodnik nie widzi własnych serc
            }
        } else {
            d.teleport(at);
        }
        double hp = target.getHealth() + target.getAbsorptionAmount();
        // The text is rebuilt only when the combined value moves by more than 0.01, so an
        // unchanged display is not redrawn every tick.
        if (Math.abs(hp - shown[i]) > 0.01) {
            shown[i] = hp;
            d.text(heartRow(target.getHealth(), target.getAbsorptionAmount()));
        }
    }

    private void updateBars(long now) {
        // Example: 90 s into a 180 s round gives 0.5; the clamp keeps the value between 0 and 1
        // once time runs out.
        float progress = state == State.ACTIVE && now > 0
                ? (float) Math.max(0, Math.min(1, 1.0 - (now - roundStart) / (double) ROUND_MS)) : 1f;
        for (int l = 0; l < 2; l++) {
            // Bar 0 is filled from Polish texts and bar 1 from English, matching the choice made
            // in syncViewers.
            GameMessages lang = GameMessages.of(l == 0 ? java.util.Locale.forLanguageTag("pl-PL")
                    : java.util.Locale.ENGLISH);
            bars[l].name(Component.text(names[0] + "  ", ConsoleUi.INK)
                    .append(Component.text(wins[0] + " : " + wins[1], TextColor.color(0x67E8F9)))
                    .append(Component.text("  " + names[1] + " · " + lang.get("sp_rounds_bar_" + rounds),
                            ConsoleUi.INK)));
            bars[l].progress(progress);
        }
    }

    private void syncViewers() {
        Set<UUID> now = new HashSet<>();
        for (UUID id : hooks.watchers()) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.getWorld().equals(inst.world)) continue;
            now.add(id);
            // add returns true only for a new viewer, so each bar is shown once; the language is
            // fixed at that moment.
            if (viewers.add(id)) p.showBossBar(bars[Messages.polish(p.locale()) ? 0 : 1]);
            for (int i = 0; i < 2; i++) { // serca zawodników, bez własnych
                // Re-showing hearts on every sync also reaches displays that were respawned after
                // the viewer joined.
                if (hearts[i] != null && hearts[i].isValid() && !id.equals(ids[i]))
                    p.showEntity(plugin, hearts[i]);
            }
        }
        // usuń widzów, którzy już nie oglądają
        java.util.Iterator<UUID> it = viewers.iterator();
        // Removing through the iterator lets viewers shrink while it is being walked.
        while (it.hasNext()) {
            UUID id = it.next();
            if (now.contains(id)) continue;
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                for (BossBar bar : bars) p.hideBossBar(bar);
                for (TextDisplay d : hearts) if (d != null) p.hideEntity(plugin, d);
            }
            it.remove();
        }
    }
}
