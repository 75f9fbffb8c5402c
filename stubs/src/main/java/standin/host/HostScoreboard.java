// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import io.papermc.paper.scoreboard.numbers.BlankFormat;
import io.papermc.paper.scoreboard.numbers.FixedFormat;
import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

// Objectives, scores and teams as plain objects; sidebar() is what a player with this board sees on the side.
public class HostScoreboard implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<String, Tm> teams = new LinkedHashMap<>();
    private final Map<DisplaySlot, Obj> slots = new EnumMap<>(DisplaySlot.class);

    @Override
    public synchronized Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Obj o = new Obj(name, displayName);
        objectives.put(name, o);
        return o;
    }

    @Override
    public synchronized Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Tm t = new Tm(name);
        teams.put(name, t);
        return t;
    }

    @Override
    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        for (Tm t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }

    // "title | line | line ...", highest score first; null without a sidebar objective.
    public synchronized String sidebar() {
        Obj o = slots.get(DisplaySlot.SIDEBAR);
        if (o == null) return null;
        StringBuilder sb = new StringBuilder(HostText.plain(o.displayName));
        // Every set score is listed, while a Minecraft sidebar shows at most 15.
        o.scores.values().stream().filter(s -> s.set)
                .sorted(Comparator.comparingInt((Sc s) -> -s.score).thenComparing(s -> s.entry))
                .forEach(s -> {
                    Tm t = (Tm) getEntryTeam(s.entry);
                    String name = s.customName != null ? HostText.plain(s.customName)
                            : t == null ? s.entry : HostText.plain(t.prefix) + s.entry + HostText.plain(t.suffix);
                    NumberFormat f = s.format != null ? s.format : o.format;
                    String number = f instanceof BlankFormat ? "" : f instanceof FixedFormat x ? " " + HostText.plain(x.component())
                            : " " + s.score;
                    sb.append(" | ").append(name).append(number);
                });
        return sb.toString();
    }

    final class Obj implements Objective {
        private final String name;
        private final Map<String, Sc> scores = new LinkedHashMap<>();
        private Component displayName;
        private NumberFormat format;

        Obj(String name, Component displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public Scoreboard getScoreboard() {
            return HostScoreboard.this;
        }

        @Override
        public void displayName(Component displayName) {
            synchronized (HostScoreboard.this) {
                this.displayName = displayName;
            }
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            synchronized (HostScoreboard.this) {
                slots.values().remove(this);
                if (slot != null) slots.put(slot, this);
            }
        }

        @Override
        public Score getScore(String entry) {
            synchronized (HostScoreboard.this) {
                // No unregistered check: Bukkit throws IllegalStateException when an unregistered
                // objective is used, but here getScore and the other calls keep working after
                // unregister().
                return scores.computeIfAbsent(entry, Sc::new);
            }
        }

        @Override
        public void numberFormat(NumberFormat format) {
            synchronized (HostScoreboard.this) {
                this.format = format;
            }
        }

        @Override
        public void unregister() {
            synchronized (HostScoreboard.this) {
                objectives.remove(name);
                slots.values().remove(this);
            }
        }
    }

    final class Sc implements Score {
        private final String entry;
        private int score;
        private boolean set;
        private Component customName;
        private NumberFormat format;

        Sc(String entry) {
            this.entry = entry;
        }

        @Override
        public int getScore() {
            return score;
        }

        @Override
        public void setScore(int score) {
            synchronized (HostScoreboard.this) {
                this.score = score;
                set = true;
            }
        }

        @Override
        public boolean isScoreSet() {
            return set;
        }

        @Override
        public void resetScore() {
            synchronized (HostScoreboard.this) {
                // Only the flag is cleared, so getScore() still gives the last number after a
                // reset. Bukkit gives 0 for a reset entry.
                set = false;
            }
        }

        @Override
        public void customName(Component name) {
            synchronized (HostScoreboard.this) {
                customName = name;
            }
        }

        @Override
        public void numberFormat(NumberFormat format) {
            synchronized (HostScoreboard.this) {
                this.format = format;
            }
        }
    }

    final class Tm implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private Component prefix = Component.empty();
        private Component suffix = Component.empty();
        private NamedTextColor color;

        Tm(String name) {
            this.name = name;
        }

        @Override
        public void prefix(Component prefix) {
            this.prefix = prefix == null ? Component.empty() : prefix;
        }

        @Override
        public void suffix(Component suffix) {
            this.suffix = suffix == null ? Component.empty() : suffix;
        }

        @Override
        public Component suffix() {
            return suffix;
        }

        @Override
        public void color(NamedTextColor color) {
            this.color = color;
        }

        // An entry is in one team at most.
        @Override
        public void addEntry(String entry) {
            synchronized (HostScoreboard.this) {
                for (Tm t : teams.values()) t.entries.remove(entry);
                entries.add(entry);
            }
        }

        @Override
        public boolean hasEntry(String entry) {
            synchronized (HostScoreboard.this) {
                return entries.contains(entry);
            }
        }

        @Override
        public int getSize() {
            synchronized (HostScoreboard.this) {
                return entries.size();
            }
        }

        @Override
        public void unregister() {
            synchronized (HostScoreboard.this) {
                teams.remove(name);
            }
        }
    }
}
