// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

// The console: a sender with every permission, and the parser of the console lines (shared/specs/console.md).
public class HostConsole implements ConsoleCommandSender {
    private final HostServer server;
    private final List<String> received = new ArrayList<>();

    HostConsole(HostServer server) {
        this.server = server;
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private synchronized void receive(String text) {
        received.add(text);
        server.out("CONSOLE chat: " + text);
    }

    @Override
    public void sendMessage(Component message) {
        receive(HostText.plain(message));
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) receive(m);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        a.setPermission(name, value);
        return a;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return new PermissionAttachment(plugin, this);
    }

    /**
     * Unlike Bukkit's permission base, which throws IllegalArgumentException for an attachment
     * that is not part of the sender, this does nothing for any attachment.
     */
    @Override
    public void removeAttachment(PermissionAttachment attachment) {
    }

    @Override
    public boolean isOp() {
        return true;
    }

    /**
     * Bukkit's console throws UnsupportedOperationException when its operator status is changed;
     * this stub ignores the value, and isOp stays true.
     */
    @Override
    public void setOp(boolean value) {
    }

    // One console line (wait and stop belong to the start's loop). Bad lines print a hint.
    public void line(String line) {
        String s = line.strip();
        if (s.isEmpty()) return;
        String[] w = s.split("\\s+");
        try {
            if (s.startsWith("/")) server.dispatch(this, s);
            else if (w[0].equals("join") && w.length == 2) server.join(w[1]);
            else if (w[0].equals("tick") && w.length == 2) server.ticks(Integer.parseInt(w[1]));
            else if (w[0].equals("worlds")) worlds();
            else if (w[0].equals("block") && w.length == 5) block(w);
            else if (w[0].equals("entities") && (w.length == 2 || w.length == 7 && w[2].equals("near"))) entities(w);
            else if (w.length >= 2 && server.player(w[0]) != null) player(server.player(w[0]), w, s.substring(w[0].length()).strip());
            else server.out("? " + s + (w.length >= 2 ? " (no player " + w[0] + ")" : ""));
        } catch (RuntimeException e) {
            server.out("? " + s + ": " + e);
        }
    }

    private void player(HostPlayer p, String[] w, String rest) {
        String arg = rest.substring(w[1].length()).strip();
        if (rest.startsWith("/")) {
            p.command(rest);
            return;
        }
        switch (w[1] + "/" + (w.length - 2)) {
            case "click/1", "click/2", "click/3" -> {
                String how = w.length > 3 ? w[3] : "left";
                ClickType type = switch (how) {
                    case "left" -> ClickType.LEFT;
                    case "right" -> ClickType.RIGHT;
                    case "shift" -> ClickType.SHIFT_LEFT;
                    case "drop" -> ClickType.DROP;
                    case "number" -> ClickType.NUMBER_KEY;
                    default -> throw new IllegalArgumentException("click type " + how);
                };
                p.click(Integer.parseInt(w[2]), type, type == ClickType.NUMBER_KEY ? Integer.parseInt(w[4]) : -1);
            }
            case "close/0" -> p.close();
            case "hold/1" -> p.hold(Integer.parseInt(w[2]));
            case "use/0" -> p.use();
            case "use/3" -> p.use(i(w[2]), i(w[3]), i(w[4]));
            case "sneak/0" -> p.sneak();
            case "jump/0" -> p.jump();
            case "swap/0" -> p.swap();
            case "drop/0" -> p.drop();
            case "move/3" -> p.move(d(w[2]), d(w[3]), d(w[4]));
            case "tp/4" -> p.tp(w[2], d(w[3]), d(w[4]), d(w[5]));
            case "hit/1" -> p.hit(target(w[2]));
            case "shoot/0" -> p.shoot();
            case "break/3" -> p.breakBlock(i(w[2]), i(w[3]), i(w[4]));
            case "place/4" -> p.place(i(w[2]), i(w[3]), i(w[4]), material(w[5]));
            case "pack/1" -> p.pack(switch (w[2]) {
                case "accepted" -> PlayerResourcePackStatusEvent.Status.ACCEPTED;
                case "loaded" -> PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED;
                case "declined" -> PlayerResourcePackStatusEvent.Status.DECLINED;
                case "failed" -> PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD;
                default -> throw new IllegalArgumentException("pack status " + w[2]);
            });
            case "look/0" -> server.out(p.look());
            case "inv/0" -> server.out(p.inv());
            case "quit/0" -> server.quit(p);
            default -> {
                if (w[1].equals("say")) p.chat(arg);
                else if (w[1].equals("text")) p.text(arg);
                else throw new IllegalArgumentException("unknown action");
            }
        }
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static Material material(String s) {
        Material m = Material.matchMaterial(s);
        if (m == null) throw new IllegalArgumentException("material " + s);
        return m;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    // A player by name or an entity by its id (#12 or 12).
    private Entity target(String s) {
        Entity p = server.getPlayerExact(s);
        if (p != null) return p;
        int id = Integer.parseInt(s.startsWith("#") ? s.substring(1) : s);
        for (World w : server.getWorlds()) {
            Entity e = ((HostWorld) w).entity(id);
            if (e != null) return e;
        }
        throw new IllegalArgumentException("no entity " + s);
    }

    private void worlds() {
        for (World w : server.getWorlds())
            server.out("world " + w.getName() + ": " + w.getPlayers().size() + " players, " + w.getEntityCount() + " entities");
    }

    private void block(String[] w) {
        Block b = world(w[1]).getBlockAt(i(w[2]), i(w[3]), i(w[4]));
        server.out("block " + w[1] + " " + w[2] + " " + w[3] + " " + w[4] + ": " + b.getBlockData().getAsString());
    }

    private void entities(String[] w) {
        HostWorld world = (HostWorld) world(w[1]);
        Location at = w.length == 7 ? new Location(world, d(w[3]), d(w[4]), d(w[5])) : null;
        double r = w.length == 7 ? d(w[6]) : 0;
        int n = 0;
        for (HostEntity e : world.entities()) {
            if (at != null && e.getLocation().distanceSquared(at) > r * r) continue;
            server.out("entity " + e.describe());
            n++;
        }
        server.out("entities " + w[1] + ": " + n);
    }
}
