/*
 * Tracks each player's first-steps checklist inside the training station, shows it as a private
 * sidebar and guides the player to the next console with a particle column and a floating label
 * only they can see. Progress is loaded from the API on arrival (arrive, then apply), grows
 * through done and rangeHit, and is reconciled with the API's reply. The states map is shared by
 * the command, the repeating tick task and the API callbacks; async lambdas only call the service
 * and then hop back to the main thread before touching it. start must run for beams and labels to
 * appear, and stop cancels the task, hides every panel and forgets all state.
 */
package pl.vellero.wdcz.games;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

import pl.vellero.wdcz.ApiClient;
import pl.vellero.wdcz.ApiException;
import pl.vellero.wdcz.WdczPlugin;

public final class FirstSteps implements CommandExecutor {

    /**
     * Order matters: next() picks the first unfinished entry and render lists lines in this order;
     * "scanner" has no CONSOLES entry, so tick shows no beam or label for it.
     */
    static final List<String> STEPS = List.of("play", "range", "sparring", "bridge", "scanner");
    static final int RANGE_HITS = 10;

    /** Kroki, ktore maja konsole na mapie stacji, z ich wspolrzednymi. */
    static final Map<String, double[]> CONSOLES = Map.of(
            "play",     new double[]{6.5, 2.5, -2.5},
            "range",    new double[]{10.5, 2.5, -23.5},
            "sparring", new double[]{4.5, 2.5, 20.5},
            "bridge",   new double[]{18.5, 2.5, 2.5});

    private static final String SIDEBAR = "wdcz_steps";
    private static final TextColor CYAN = TextColor.color(0x67E8F9);
    private static final TextColor GREEN = TextColor.color(0x4ADE80);
    private static final TextColor MUTED = TextColor.color(0x96A0AF);
    private static final TextColor GOLD = TextColor.color(0xFBBF24);

    /**
     * tick adds 10 per run (the timer period), so the hint repeats when ticks reaches 100, 200 and
     * so on, i.e. every 10th run.
     */
    private static final int HINT_EVERY = 100; //co ile tickow ponawiac podpowiedz

    private final WdczPlugin plugin;
    private final TrainingMode training;

    /** Stan pierwszych krokow gracza. {@code shown} mowi, czy panel jest
     *  teraz widoczny. */
    static final class State {
        /**
         * Merges locally reported steps with whatever the API returns; entries are only ever
         * added, never removed.
         */
        final Set<String> done = new LinkedHashSet<>();
        boolean skipped;
        boolean completed;
        boolean shown;
        int rangeHits;
        int ticks;
        Scoreboard board;
        TextDisplay label;
    }

    /**
     * An entry exists only after apply has run for that player; leave and stop remove it, and
     * done, rangeHit and the command do nothing without it.
     */
    private final Map<UUID, State> states = new HashMap<>();
    private BukkitTask task;

    FirstSteps(WdczPlugin plugin, TrainingMode training) {
        this.plugin = plugin;
        this.training = training;
    }

    void start() {
        stop();
        // Stopping first means a second start never leaves two timers running; the first run comes
        // after 20 ticks, then every 10.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 10L);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
        // Only online players get their panel and label cleared here; offline entries are simply
        // dropped by the clear below.
        for (UUID id : new ArrayList<>(states.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) hide(p);
        }
        states.clear();
    }

    // ===== STAN =====

    State state(UUID id) { return states.get(id); }

    private static GameMessages m(Player p) { return GameMessages.of(p); }

    /**
     * UUID without dashes, the form passed to every service call.
     */
    private static String bare(Player p) {
        return p.getUniqueId().toString().replace("-", "");
    }

    /** Wejscie na stacje: stan z API, potem panel pokazany albo schowany. */
    void arrive(Player p) {
        if (!plugin.keyConfigured()) return;
        UUID id = p.getUniqueId();
        String uuid = bare(p);
        // Zapytanie do API poza glownym watkiem, reszta na glownym.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.OnboardingState s;
            try {
                s = plugin.service().onboarding(uuid);
            } catch (ApiException | RuntimeException e) {
                // On failure no state is created, so the player gets no panel and step reports are
                // ignored until the next arrive.
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player now = Bukkit.getPlayer(id);
                // Re-checked on the main thread because the player may have quit or left the
                // station while the request ran.
                if (now == null || s == null || !training.here(id)
                        || training.ownDeck(id) == null) return;
                apply(now, s);
            });
        });
    }

    /** Przyjmuje stan z API; panel tylko dla nieukonczonych i nieukrytych. */
    void apply(Player p, ApiClient.OnboardingState s) {
        // computeIfAbsent keeps local progress such as rangeHits; the skipped and completed flags
        // are overwritten by the API values.
        State st = states.computeIfAbsent(p.getUniqueId(), k -> new State());
        st.done.addAll(s.steps());
        st.skipped = s.skipped();
        st.completed = s.completed();
        if (!st.completed && !st.skipped) show(p);
        else hide(p);
    }

    void leave(Player p) {
        hide(p);
        states.remove(p.getUniqueId());
    }

    /** Krok zrobiony: zapis na API niezaleznie od tego, czy panel jest
     *  widoczny. */
    void done(Player p, String step) {
        State st = states.get(p.getUniqueId());
        // add returns false for a repeated step, so duplicate reports neither replay feedback nor
        // call the API again.
        if (st == null || st.completed || !STEPS.contains(step) || !st.done.add(step)) return;
        // Feedback is local and immediate, before the API confirms the step.
        if (st.shown) {
            render(p, st);
            p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.6f);
            hint(p, st);
        }
        if (!plugin.keyConfigured()) return;
        UUID id = p.getUniqueId();
        String uuid = bare(p);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ApiClient.OnboardingStep res;
            try {
                res = plugin.service().onboardingStep(uuid, step);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Pierwsze kroki: " + e.getMessage());
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player now = Bukkit.getPlayer(id);
                State cur = states.get(id);
                // The API reply decides completion: a reward triggers the title and sound, while
                // completed without a reward just hides the panel.
                if (now == null || cur == null || res.state() == null) return;
                cur.done.addAll(res.state().steps());
                if (res.reward() != null) complete(now, cur, res.reward());
                else if (res.state().completed()) {
                    cur.completed = true;
                    hide(now);
                }
            });
        });
    }

    /** Celny strzal na strzelnicy: licznik, a przy {@link #RANGE_HITS}
     *  zalicza krok. */
    void rangeHit(Player p) {
        State st = states.get(p.getUniqueId());
        // Once "range" is done, further hits are ignored, so the counter stops at RANGE_HITS.
        if (st == null || st.completed || st.done.contains("range")) return;
        st.rangeHits++;
        // Example: hit 9 only re-renders "9/10"; hit 10 reaches the threshold and reports the
        // step.
        if (st.rangeHits >= RANGE_HITS) done(p, "range");
        else if (st.shown) render(p, st);
    }

    private void complete(Player p, State st, ApiClient.OnboardingReward reward) {
        st.completed = true;
        hide(p);
        GameMessages m = m(p);
        String sub = reward.key()
                ? m.get("fs_reward_key", reward.xp())
                : m.get("fs_reward_xp", reward.xp());
        p.showTitle(Title.title(
                Component.text(m.get("fs_done"), CYAN, TextDecoration.BOLD),
                Component.text(sub, GOLD),
                Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(4),
                        Duration.ofMillis(800))));
        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.0f);
    }

    static String next(Set<String> done) {
        for (String s : STEPS) if (!done.contains(s)) return s;
        return null;
    }

    // ===== PANEL =====

    private void show(Player p) {
        State st = states.get(p.getUniqueId());
        if (st == null) return;
        // Set before the scoreboard attempt, so even if the board fails tick still draws the beam
        // and label.
        st.shown = true;
        // Blad przy zakladaniu panelu nie przerywa reszty - panel wolno stracic.
        try {
            if (st.board == null) {
                st.board = Bukkit.getScoreboardManager().getNewScoreboard();
                Objective o = st.board.registerNewObjective(SIDEBAR, Criteria.DUMMY, Component.empty());
                o.setDisplaySlot(DisplaySlot.SIDEBAR);
                // A blank number format hides the score numbers on the right; its own catch keeps
                // the panel working on servers without this API.
                try { o.numberFormat(NumberFormat.blank()); }
                catch (RuntimeException | LinkageError ignored) { }
            }
            p.setScoreboard(st.board);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().fine("Pierwsze kroki – panel: " + e);
            // With no board, render returns early and only the hint and world guides remain.
            st.board = null;
        }
        render(p, st);
        hint(p, st);
    }

    private void hide(Player p) {
        State st = states.get(p.getUniqueId());
        if (st == null) return;
        st.shown = false;
        // The main scoreboard is restored only if the player still views this board, so a
        // scoreboard set elsewhere is left alone.
        if (st.board != null && p.getScoreboard() == st.board) {
            p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
        st.board = null;
        if (st.label != null) st.label.remove();
        st.label = null;
    }

    private void render(Player p, State st) {
        if (st.board == null) return;
        GameMessages m = m(p);
        Objective o = st.board.getObjective(SIDEBAR);
        if (o == null) return;

        o.displayName(Component.text(
                m.get("fs_title", st.done.size(), STEPS.size()),
                CYAN, TextDecoration.BOLD));

        // Computed once so exactly one unfinished step is highlighted as next.
        String next = next(st.done);
        List<Component> lines = new ArrayList<>();
        for (String step : STEPS) {
            // The range line shows a counter only while shooting is underway, e.g. "3/10" after
            // three hits.
            String name = "range".equals(step) && !st.done.contains(step) && st.rangeHits > 0
                    ? m.get("fs_step_range_n", st.rangeHits, RANGE_HITS)
                    : m.get("fs_step_" + step);
            if (st.done.contains(step)) {
                lines.add(Component.text("✔ " + name, GREEN));
            } else if (step.equals(next)) {
                lines.add(Component.text("» " + name, NamedTextColor.WHITE));
            } else {
                lines.add(Component.text("• " + name, MUTED));
            }
        }
        lines.add(Component.empty());
        lines.add(Component.text(m.get("fs_hide"), MUTED));

        // Fixed entry names s0..sN with descending scores keep the sidebar in list order; with
        // five steps there are seven lines, s0 scoring 7 and s6 scoring 1.
        for (int i = 0; i < lines.size(); i++) {
            Score score = o.getScore("s" + i);
            score.setScore(lines.size() - i);
            score.customName(lines.get(i));
        }
    }

    /** Podpowiedz do nastepnego kroku na pasku akcji. */
    private void hint(Player p, State st) {
        String next = next(st.done);
        if (next == null) return;
        GameMessages m = m(p);
        // Na strzelnicy podpowiedz pokazuje, ile trafien juz jest.
        String text = "range".equals(next)
                ? m.get("fs_hint_range", st.rangeHits, RANGE_HITS)
                : m.get("fs_hint_" + next);
        p.sendActionBar(Component.text(text, CYAN));
    }

    // ===== SWIAT =====

    private void tick() {
        // Only visible panels are handled; players who are offline, have no own deck or are
        // outside the station are skipped without touching their label.
        for (Map.Entry<UUID, State> e : states.entrySet()) {
            State st = e.getValue();
            if (!st.shown) continue;
            Player p = Bukkit.getPlayer(e.getKey());
            TrainingMode.Instance inst = p == null ? null : training.ownDeck(p.getUniqueId());
            if (p == null || inst == null || !training.here(p.getUniqueId())) continue;
            st.ticks += 10;

            if (st.ticks % HINT_EVERY == 0) hint(p, st);

            String next = next(st.done);
            // No target when all steps are done, the next step has no console, or the layout
            // returns no position; the label is then removed.
            double[] at = next == null || !CONSOLES.containsKey(next) ? null
                    : inst.layout.stepTop(next);
            if (at == null) {
                if (st.label != null) st.label.remove();
                st.label = null;
                continue;
            }
            Location top = inst.at(at[0], at[1], at[2], 0f);
            // In another world nothing is drawn, but an existing label is kept.
            if (!top.getWorld().equals(p.getWorld())) continue;

            beam(p, top);

            // Straight-line distance to the console top, rounded to whole metres.
            int metres = (int) Math.round(p.getLocation().distance(top));
            // Nazwa miejsca i odleglosc w dwoch wierszach nad konsola.
            Component text = Component.text("▼ " + m(p).get("fs_place_" + next),
                            CYAN, TextDecoration.BOLD)
                    .append(Component.newline())
                    .append(Component.text(metres + " m", NamedTextColor.GRAY));

            Location labelAt = top.clone().add(0, 2.2, 0);
            // The label is respawned only when missing, dead, in another world or more than 0.1
            // block away (0.01 squared); otherwise its text is just updated in place.
            if (st.label == null || !st.label.isValid()
                    || !st.label.getWorld().equals(labelAt.getWorld())
                    || st.label.getLocation().distanceSquared(labelAt) > 0.01) {
                if (st.label != null) st.label.remove();
                st.label = label(p, labelAt);
            }
            st.label.text(text);
        }
    }

    /** Slup czastek nad konsola, widoczny tylko dla gracza. */
    private static void beam(Player p, Location top) {
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(0x22D3EE), 0.9f);
        // From 0.6 to 7.0 in steps of 0.45 gives 15 particles per run.
        for (double y = 0.6; y <= 7.0; y += 0.45) {
            p.spawnParticle(Particle.DUST, top.getX(), top.getY() + y, top.getZ(),
                    1, 0.03, 0.08, 0.03, 0, dust);
        }
    }

    private TextDisplay label(Player p, Location at) {
        TextDisplay d = at.getWorld().spawn(at, TextDisplay.class, t -> {
            t.setPersistent(false);
            // Hidden from everyone, then shown to the owner below; not persistent, so it isn't
            // saved with the chunk.
            t.setVisibleByDefault(false);
            t.setBillboard(Display.Billboard.CENTER);
            t.setShadowed(true);
            t.setDefaultBackground(false);
            t.setBackgroundColor(Color.fromARGB(0, 0, 0, 0)); //bez tla
            t.setBrightness(new Display.Brightness(15, 15)); //pelna jasnosc
            t.setAlignment(TextDisplay.TextAlignment.CENTER);
        });
        p.showEntity(plugin, d);
        return d;
    }

    // ===== KOMENDA =====

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get no reply.
        if (!(sender instanceof Player p)) return true;
        GameMessages m = m(p);
        State st = states.get(p.getUniqueId());
        // Tylko wewnatrz stacji: reczne wlaczanie/wylaczanie panelu.
        if (st == null || !training.here(p.getUniqueId())) {
            StationGuests.refuse(p, "fs_station_only");
            return true;
        }
        if (st.completed) {
            p.sendActionBar(Component.text(m.get("fs_already"), GREEN));
            return true;
        }
        // Panel POKAZANY -> komenda CHOWA (skipped=true),
        // panel UKRYTY -> komenda POKAZUJE (skipped=false).
        boolean skip = st.shown;
        st.skipped = skip;
        if (skip) {
            hide(p);
            p.sendActionBar(Component.text(m.get("fs_hidden"), MUTED));
        } else {
            show(p);
        }
        // Without an API key the toggle still applies locally but isn't saved.
        if (!plugin.keyConfigured()) return true;
        // Ustawienie zapisywane w API.
        String uuid = bare(p);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.service().onboardingSkip(uuid, skip);
            } catch (ApiException | RuntimeException e) {
                plugin.getLogger().fine("Pierwsze kroki (ukrycie): " + e.getMessage());
            }
        });
        return true;
    }

}
