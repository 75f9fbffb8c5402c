// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerArmSwingEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;

// A connected player. What it receives is printed (server.out) and kept in received() as "kind: text";
// the public actions at the end are what a client would do, each firing the events Paper fires.
public class HostPlayer extends HostLivingEntity implements Player {
    static {
        MenuType.Typed.factory = HostView::create;
    }

    private static final ChatRenderer DEFAULT_CHAT = (source, name, message, viewer) ->
            Component.translatable("chat.type.text", name, message);

    final HostServer server;
    private final String name;
    private final HostPlayerInventory inventory = new HostPlayerInventory(this);
    private final HostView own = HostView.crafting(this);
    private volatile HostView view = own;
    private HostView closing;
    private ItemStack cursor;
    private GameMode mode = GameMode.SURVIVAL;
    private int food = 20, level, viewDistance = 10, simulationDistance = 10;
    private float saturation = 5, exp;
    private boolean allowFlight, flying, sprinting;
    /**
     * The locale is fixed to Polish until locale(Locale) changes it, whereas on a server it comes
     * from the client's settings.
     */
    private Locale locale = Locale.of("pl", "PL");
    private Scoreboard scoreboard;
    private Entity spectatorTarget;
    private Component listName;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Set<UUID> shown = ConcurrentHashMap.newKeySet();
    private final Map<Material, Integer> cooldowns = new ConcurrentHashMap<>();
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private final Map<BossBar, BossBar.Listener> bars = new ConcurrentHashMap<>();
    private final Map<BossBar, String> barLines = new ConcurrentHashMap<>();
    private final Map<String, String> lastOf = new HashMap<>();
    private volatile Dialog dialog;
    private volatile UUID pack;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public HostPlayer(HostServer server, HostWorld world, Location at, String name, UUID id) {
        super(world, at, id);
        this.server = server;
        this.name = name;
    }

    // ---- what the player receives

    // Everything received so far, oldest first, as "kind: text" (live and synchronized; tests may clear it).
    public List<String> received() { return received; }

    public void receive(String kind, String text) {
        record(kind, text);
        server.out(name + " " + kind + ": " + text);
    }

    // Kept for tests only, not printed (particles).
    void record(String kind, String text) {
        synchronized (received) {
            received.add(kind + ": " + text);
            if (received.size() > 20000) received.subList(0, 10000).clear();
        }
    }

    // Repeated identical lines of a kind (action bars, tab list) are kept once.
    private void receiveChanged(String kind, String text) {
        synchronized (lastOf) {
            if (text.equals(lastOf.put(kind, text))) return;
        }
        receive(kind, text);
    }

    @Override public void sendMessage(Component message) { receive("chat", HostText.plain(message)); }

    @Override public void sendMessage(String message) { receive("chat", message.replaceAll("§.", "")); }

    @Override public void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    @Override public void sendActionBar(Component message) { receiveChanged("actionbar", HostText.plain(message)); }

    @Override public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        receiveChanged("tab", HostText.plain(header) + " / " + HostText.plain(footer));
    }

    @Override public void showTitle(Title title) {
        String sub = HostText.plain(title.subtitle());
        receive("title", HostText.plain(title.title()) + (sub.isEmpty() ? "" : " / " + sub));
    }

    /**
     * This empty body records nothing, so received() shows no trace of a cleared title.
     */
    @Override public void clearTitle() {
    }

    @Override public void showBossBar(BossBar bar) {
        if (bars.containsKey(bar)) return;
        BossBar.Listener l = new BossBar.Listener() {
            @Override public void bossBarNameChanged(BossBar b, Component old, Component now) { barChanged(b); }

            @Override public void bossBarProgressChanged(BossBar b, float old, float now) { barChanged(b); }

            @Override public void bossBarColorChanged(BossBar b, BossBar.Color old, BossBar.Color now) { barChanged(b); }

            @Override public void bossBarOverlayChanged(BossBar b, BossBar.Overlay old, BossBar.Overlay now) { barChanged(b); }
        };
        bars.put(bar, l);
        bar.addListener(l);
        String d = describe(bar);
        barLines.put(bar, d);
        receive("bossbar", "shown " + d);
    }

    private void barChanged(BossBar bar) {
        String d = describe(bar);
        if (bars.containsKey(bar) && !d.equals(barLines.put(bar, d))) receive("bossbar", "changed " + d);
    }

    private static String describe(BossBar bar) {
        return HostText.plain(bar.name()) + " " + Math.round(bar.progress() * 100) + "% " + bar.color().name().toLowerCase(Locale.ROOT);
    }

    @Override public void hideBossBar(BossBar bar) {
        BossBar.Listener l = bars.remove(bar);
        if (l == null) return;
        bar.removeListener(l);
        barLines.remove(bar);
        receive("bossbar", "hidden " + HostText.plain(bar.name()));
    }

    public Set<BossBar> bossBars() { return Set.copyOf(bars.keySet()); }

    @Override public void sendResourcePacks(ResourcePackRequest request) {
        for (ResourcePackInfo info : request.packs()) {
            pack = info.id();
            receive("resourcepack", info.uri() + " " + info.hash() + (request.required() ? " required" : "")
                    + (request.prompt() == null ? "" : " \"" + HostText.plain(request.prompt()) + "\""));
        }
    }

    @Override public void showDialog(DialogLike like) {
        if (!(like instanceof Dialog d)) throw new IllegalArgumentException("not a dialog of the stand-in: " + like);
        dialog = d;
        StringBuilder b = new StringBuilder(HostText.plain(d.base().title()));
        for (DialogBody body : d.base().body())
            if (body instanceof DialogBody.PlainMessage m) b.append(" | ").append(HostText.plain(m.contents()));
        List<ActionButton> buttons = buttons(d);
        for (int i = 0; i < buttons.size(); i++) b.append(i == 0 ? " | " : "  ").append('[').append(i + 1).append("] ").append(HostText.plain(buttons.get(i).label()));
        receive("dialog", b.toString());
    }

    @Override public void closeDialog() { dialog = null; }

    public Dialog dialog() { return dialog; }

    private static List<ActionButton> buttons(Dialog d) {
        List<ActionButton> out = new ArrayList<>();
        if (d.type() instanceof DialogType.Confirmation c) {
            out.add(c.yes());
            out.add(c.no());
        } else if (d.type() instanceof DialogType.MultiAction m) {
            out.addAll(m.actions());
            if (m.exitAction() != null) out.add(m.exitAction());
        }
        return out;
    }

    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        String text = new String(message, StandardCharsets.UTF_8).replaceAll("[\\p{Cntrl}\\uFFFD]+", " ").strip();
        receive("plugin message", channel + " " + text);
    }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { sound(sound.name()); }

    @Override public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) { sound(sound.name()); }

    @Override public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) { sound(sound); }

    @Override public void playSound(Entity entity, Sound sound, float volume, float pitch) { sound(sound.name()); }

    private void sound(String sound) { receive("sound", sound); }

    @Override public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) {
        record("particle", particle.name() + " x" + count);
    }

    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data) {
        record("particle", particle.name() + " x" + count);
    }

    @Override public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra, T data) {
        record("particle", particle.name() + " x" + count);
    }

    @Override public void sendEquipmentChange(LivingEntity entity, Map<EquipmentSlot, ItemStack> items) {
        List<String> parts = new ArrayList<>();
        items.forEach((slot, it) -> parts.add(slot + "=" + HostInventory.describe(it)));
        receive("equipment", (entity == this ? "own" : "#" + ((HostEntity) entity).getEntityId()) + " " + String.join(", ", parts));
    }

    @Override public void kick(Component message) {
        receive("kick", HostText.plain(message));
        server.quit(this);
    }

    // ---- identity, permissions

    @Override public String getName() { return name; }

    @Override public String kind() { return "player " + name; }

    @Override public boolean isOnline() { return server.getPlayer(uuid) == this; }

    @Override public boolean isOp() { return server.isOp(uuid); }

    @Override public void setOp(boolean value) { server.setOp(uuid, value); }

    // Attachments override the plugin.yml defaults; a later attachment overrides an earlier one.
    @Override public boolean hasPermission(String perm) {
        String n = perm.toLowerCase(Locale.ROOT);
        Boolean set = null;
        for (PermissionAttachment a : attachments) {
            Boolean v = a.getPermissions().get(n);
            if (v != null) set = v;
        }
        return set != null ? set : server.pluginManager().permissionDefault(n, isOp());
    }

    @Override public PermissionAttachment addAttachment(Plugin plugin, String perm, boolean value) {
        PermissionAttachment a = addAttachment(plugin);
        a.setPermission(perm, value);
        return a;
    }

    @Override public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        attachments.add(a);
        return a;
    }

    @Override public void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
    }

    @Override public Locale locale() { return locale; }

    public void locale(Locale locale) { this.locale = locale; }

    @Override public PlayerProfile getPlayerProfile() { return server.createProfile(uuid, name); }

    @Override public void playerListName(Component name) { listName = name; }

    public Component playerListName() { return listName; }

    @Override public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : server.getScoreboardManager().getMainScoreboard();
    }

    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    // ---- state

    @Override public HostPlayerInventory getInventory() { return inventory; }

    @Override public EntityEquipment getEquipment() { return inventory; }

    @Override public GameMode getGameMode() { return mode; }

    @Override public void setGameMode(GameMode m) {
        if (m == mode) return;
        if (fire(new PlayerGameModeChangeEvent(this, m, PlayerGameModeChangeEvent.Cause.PLUGIN)).isCancelled()) return;
        mode = m;
        allowFlight = m == GameMode.CREATIVE || m == GameMode.SPECTATOR;
        flying = m == GameMode.SPECTATOR || flying && allowFlight;
        if (m != GameMode.SPECTATOR) spectatorTarget = null;
        receive("gamemode", m.name());
    }

    @Override public Entity getSpectatorTarget() { return spectatorTarget; }

    @Override public void setSpectatorTarget(Entity entity) {
        if (mode != GameMode.SPECTATOR) throw new IllegalStateException("Player must be in spectator mode");
        if (spectatorTarget != null && spectatorTarget != entity
                && fire(new PlayerStopSpectatingEntityEvent(this, spectatorTarget)).isCancelled()) return;
        spectatorTarget = entity;
        if (entity != null) moveTo(entity.getLocation());
    }

    public boolean canSee(Entity e) {
        if (hidden.contains(e.getUniqueId())) return false;
        return !(e instanceof HostEntity h) || h.isVisibleByDefault() || shown.contains(e.getUniqueId());
    }

    @Override public void hidePlayer(Plugin plugin, Player player) { hideEntity(plugin, player); }

    @Override public void showPlayer(Plugin plugin, Player player) { showEntity(plugin, player); }

    @Override public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity.getUniqueId());
        shown.remove(entity.getUniqueId());
    }

    @Override public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override public boolean isFlying() { return flying; }

    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override public boolean isSprinting() { return sprinting; }

    @Override public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    @Override public float getExp() { return exp; }

    @Override public void setExp(float exp) { this.exp = exp; }

    @Override public int getLevel() { return level; }

    @Override public void setLevel(int level) { this.level = level; }

    @Override public int getViewDistance() { return viewDistance; }

    @Override public void setViewDistance(int distance) { viewDistance = distance; }

    @Override public int getSimulationDistance() { return simulationDistance; }

    @Override public void setSimulationDistance(int distance) { simulationDistance = distance; }

    /**
     * This always answers true, whereas the server reports only the chunks it has actually sent to
     * this client.
     */
    @Override public boolean isChunkSent(long chunkKey) { return true; }

    @Override public void updateInventory() {
    }

    @Override public int getFoodLevel() { return food; }

    @Override public void setFoodLevel(int level) { food = level; }

    public float getSaturation() { return saturation; }

    @Override public void setSaturation(float saturation) { this.saturation = saturation; }

    @Override public boolean hasCooldown(Material material) {
        Integer until = cooldowns.get(material);
        return until != null && until > server.currentTick();
    }

    @Override public void setCooldown(Material material, int ticks) {
        if (ticks <= 0) cooldowns.remove(material);
        else cooldowns.put(material, server.currentTick() + ticks);
    }

    /**
     * This is always false, even with a raised shield, so the BLOCKING modifier in
     * HostLivingEntity.modifiers stays 0 for players, unlike on the server.
     */
    @Override public boolean isBlocking() { return false; }

    /**
     * This is always fully charged, whereas on the server the value drops after each swing and
     * recovers with attack speed.
     */
    @Override public float getAttackCooldown() { return 1f; }

    // Creative and spectator players only take void and kill damage.
    @Override public boolean hurt(EntityDamageEvent e) {
        if ((mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR)
                && e.getCause() != DamageCause.VOID && e.getCause() != DamageCause.KILL) return false;
        return super.hurt(e);
    }

    // Death keeps the inventory; the player respawns at once (PlayerRespawnEvent).
    @Override protected void die() {
        dead = true;
        receive("death", name + " died");
        // The respawn point is fixed at 0.5, 100, 0.5 in the world named "world", whereas the
        // server uses the bed or world spawn.
        Location spawn = new Location(server.getWorld("world"), 0.5, 100, 0.5);
        Location to = fire(new PlayerRespawnEvent(this, spawn)).getRespawnLocation();
        dead = false;
        health = maxHealth();
        absorption = 0;
        food = 20;
        saturation = 5;
        fireTicks = 0;
        fallDistance = 0;
        effects.clear();
        moveTo(to);
        receive("respawn", where(getLocation()));
    }

    // Quit: the boss bars stop reporting to this player.
    @Override public void despawn() {
        super.despawn();
        bars.forEach((bar, l) -> bar.removeListener(l));
        bars.clear();
        barLines.clear();
    }

    @Override public boolean teleport(Location location) { return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    // As Paper: PlayerTeleportEvent first; an open window closes.
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (removed || dead) return false;
        PlayerTeleportEvent e = fire(new PlayerTeleportEvent(this, getLocation(), location.clone(), cause));
        if (e.isCancelled()) return false;
        if (view != own) closeInventory();
        if (!super.teleport(e.getTo())) return false;
        receive("teleport", where(getLocation()));
        return true;
    }

    static String where(Location l) {
        return (l.getWorld() == null ? "?" : l.getWorld().getName()) + " " + HostEntity.fmt(l.getX()) + " " + HostEntity.fmt(l.getY())
                + " " + HostEntity.fmt(l.getZ());
    }

    // ---- inventories

    @Override public HostView getOpenInventory() { return view; }

    @Override public HostView openInventory(Inventory inv) {
        HostView v = new HostView(this, (HostInventory) inv);
        openView(v);
        return v;
    }

    // Opens a window: the one open before is closed first (InventoryCloseEvent).
    void openView(HostView v) {
        if (view != own) closeView();
        // Bukkit fires a cancellable InventoryOpenEvent before a window opens; here the window
        // opens without it.
        view = v;
        v.top.viewers.add(this);
        receive("inventory", HostText.plain(v.title()) + " (" + v.getType() + ", " + v.top.getSize() + " slots)");
        for (int i = 0; i < v.top.getSize(); i++) {
            ItemStack it = v.top.getItem(i);
            if (it != null) receive("slot " + i, HostInventory.describe(it));
        }
        if (v instanceof HostView.Anvil a) {
            ItemStack in = a.top.getItem(0);
            a.renameText = in == null || !in.hasItemMeta() || in.getItemMeta().displayName() == null ? ""
                    : HostText.plain(in.getItemMeta().displayName());
            prepare(a);
        }
    }

    @Override public void closeInventory() { closeView(); }

    private void closeView() {
        HostView v = view;
        if (v == closing) return;
        closing = v;
        try {
            fire(new InventoryCloseEvent(v));
        } finally {
            closing = null;
        }
        if (view == v) view = own;
        v.top.viewers.remove(this);
        if (v.getType() == InventoryType.ANVIL) giveBack(v.top, 0, 1);
        if (v.getType() == InventoryType.CRAFTING) giveBack(v.top, 1, 4);
        if (cursor != null) give(cursor);
        cursor = null;
        if (v != own) receive("inventory", "closed " + HostText.plain(v.title()));
    }

    private void giveBack(HostInventory top, int from, int count) {
        for (int i = from; i < from + count; i++) {
            ItemStack it = top.getItem(i);
            top.setItem(i, null);
            if (it != null) give(it);
        }
    }

    private void give(ItemStack it) {
        for (ItemStack left : inventory.addItem(it).values()) world.dropItem(getLocation(), left);
    }

    @Override public ItemStack getItemOnCursor() { return cursor == null ? ItemStack.empty() : cursor; }

    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item.clone(); }

    // The anvil's result for the rename text, as the plug-in decides it (PrepareAnvilEvent).
    private void prepare(HostView.Anvil a) {
        ItemStack in = a.top.getItem(0);
        ItemStack result = null;
        // Only a rename of the item in slot 0 gives a result here, whereas the server also repairs
        // or combines with slot 1 and sets a level cost.
        if (in != null && a.renameText != null && !a.renameText.isEmpty()) {
            result = in.clone();
            result.editMeta(m -> m.displayName(Component.text(a.renameText)));
        }
        PrepareAnvilEvent e = fire(new PrepareAnvilEvent(a, result));
        a.top.setItem(2, e.getResult());
    }

    // ---- actions (console and tests)

    public void chat(String text) {
        Runnable send = () -> {
            Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
            viewers.add(server.getConsoleSender());
            AsyncChatEvent e = fire(new AsyncChatEvent(true, this, viewers, DEFAULT_CHAT, Component.text(text)));
            if (e.isCancelled()) return;
            for (Audience a : e.viewers()) a.sendMessage(e.renderer().render(this, Component.text(name), e.message(), a));
        };
        if (server.isPrimaryThread()) CompletableFuture.runAsync(send, server.getScheduler().pool()).join();
        else send.run();
    }

    public boolean command(String line) { return server.dispatch(this, line); }

    // A click on a raw slot of the open view (HostView.OUTSIDE: outside the window); hotbarButton for NUMBER_KEY.
    public void click(int raw, ClickType type, int hotbarButton) {
        HostView v = view;
        Inventory inv = v.inventoryAt(raw);
        int slot = v.slotAt(raw);
        InventoryType.SlotType slotType = v.slotTypeAt(raw);
        ItemStack current = inv == null ? null : inv.getItem(slot);
        InventoryClickEvent e = fire(new InventoryClickEvent(v, slotType, raw, slot, inv, type, current, cursor));
        if (e.isCancelled() || view != v) return;
        if (inv == null) {
            if (cursor != null && (type == ClickType.LEFT || type == ClickType.RIGHT)) {
                ItemStack out = type == ClickType.RIGHT ? cursor.asQuantity(1) : cursor;
                cursor.setAmount(cursor.getAmount() - out.getAmount());
                if (cursor.getAmount() <= 0) cursor = null;
                world.dropItem(getEyeLocation(), out);
            }
            return;
        }
        if (slotType == InventoryType.SlotType.RESULT) {
            takeResult(v, inv, slot, type.isShiftClick());
            return;
        }
        switch (type) {
            case LEFT, RIGHT -> pickOrPlace(inv, slot, type == ClickType.RIGHT);
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                if (current == null || v.crafting()) return;
                HostInventory to = inv == v.top ? inventory : v.top;
                // Shift-clicking into an anvil moves nothing here, whereas the server puts the
                // item into the anvil's input slots.
                if (to.type() == InventoryType.ANVIL) return;
                Map<Integer, ItemStack> left = to.addItem(current);
                inv.setItem(slot, left.isEmpty() ? null : left.get(0));
            }
            case NUMBER_KEY, SWAP_OFFHAND -> {
                int own = type == ClickType.SWAP_OFFHAND ? HostPlayerInventory.OFF_HAND : hotbarButton;
                if (own < 0 || own > HostPlayerInventory.OFF_HAND) return;
                ItemStack there = inventory.getItem(own);
                inventory.setItem(own, current);
                inv.setItem(slot, there);
            }
            case DROP, CONTROL_DROP -> {
                if (current == null) return;
                ItemStack out = type == ClickType.DROP ? current.asQuantity(1) : current.clone();
                current.setAmount(current.getAmount() - out.getAmount());
                inv.setItem(slot, current.getAmount() > 0 ? current : null);
                world.dropItem(getEyeLocation(), out);
            }
            // Other click types, such as a double or middle click, change nothing after their
            // event here, whereas the server, for example, gathers matching items onto the cursor
            // on a double click.
            default -> {
            }
        }
    }

    private void pickOrPlace(Inventory inv, int slot, boolean right) {
        ItemStack at = inv.getItem(slot);
        if (cursor == null) {
            if (at == null) return;
            int take = right ? (at.getAmount() + 1) / 2 : at.getAmount();
            cursor = at.asQuantity(take);
            at.setAmount(at.getAmount() - take);
            inv.setItem(slot, at.getAmount() > 0 ? at : null);
        } else if (at == null || at.isSimilar(cursor)) {
            int have = at == null ? 0 : at.getAmount();
            int put = Math.min(right ? 1 : cursor.getAmount(), Math.max(0, cursor.getType().getMaxStackSize() - have));
            if (put <= 0) return;
            inv.setItem(slot, cursor.asQuantity(have + put));
            cursor.setAmount(cursor.getAmount() - put);
            if (cursor.getAmount() <= 0) cursor = null;
        } else {
            inv.setItem(slot, cursor);
            cursor = at;
        }
    }

    // Taking a crafting/anvil result uses up the inputs.
    private void takeResult(HostView v, Inventory inv, int slot, boolean shift) {
        ItemStack result = inv.getItem(slot);
        if (result == null) return;
        if (shift) {
            if (!inventory.addItem(result.clone()).isEmpty()) return;
        } else if (cursor == null) cursor = result.clone();
        else if (cursor.isSimilar(result) && cursor.getAmount() + result.getAmount() <= cursor.getType().getMaxStackSize())
            cursor.setAmount(cursor.getAmount() + result.getAmount());
        else return;
        inv.setItem(slot, null);
        for (int i = 1; i < v.top.getSize(); i++) if (i != slot || v.getType() == InventoryType.CRAFTING) v.top.setItem(i, null);
        if (v.getType() == InventoryType.ANVIL) v.top.setItem(0, null);
    }

    // A drag of the cursor over raw slots, spread evenly.
    public void drag(int... rawSlots) {
        HostView v = view;
        if (cursor == null || rawSlots.length == 0) return;
        Set<Integer> raws = new LinkedHashSet<>();
        for (int r : rawSlots) raws.add(r);
        if (fire(new InventoryDragEvent(v, cursor.clone(), raws)).isCancelled() || view != v) return;
        // Only the even left-button spread is done here: 10 items over 3 slots put 3 in each and
        // leave 1 on the cursor. The server's right-button drag, which puts one item in each slot,
        // is not available.
        int each = Math.max(1, cursor.getAmount() / raws.size());
        for (int raw : raws) {
            Inventory inv = v.inventoryAt(raw);
            if (inv == null || cursor == null) continue;
            int slot = v.slotAt(raw);
            ItemStack at = inv.getItem(slot);
            if (at != null && !at.isSimilar(cursor)) continue;
            int have = at == null ? 0 : at.getAmount();
            int put = Math.min(Math.min(each, cursor.getAmount()), cursor.getType().getMaxStackSize() - have);
            if (put <= 0) continue;
            inv.setItem(slot, cursor.asQuantity(have + put));
            cursor.setAmount(cursor.getAmount() - put);
            if (cursor.getAmount() <= 0) cursor = null;
        }
    }

    public void close() { closeInventory(); }

    // Typing: the rename field of an open anvil, else a dialog button (its number or label).
    public void text(String text) {
        if (view instanceof HostView.Anvil a) {
            a.renameText = text;
            prepare(a);
            return;
        }
        Dialog d = dialog;
        if (d == null) throw new IllegalStateException("no anvil or dialog open");
        List<ActionButton> buttons = buttons(d);
        for (int i = 0; i < buttons.size(); i++) {
            if (text.equals(String.valueOf(i + 1)) || text.equalsIgnoreCase(HostText.plain(buttons.get(i).label()))) {
                press(buttons.get(i));
                return;
            }
        }
        throw new IllegalArgumentException("no dialog button " + text);
    }

    private void press(ActionButton button) {
        dialog = null;
        if (button.action() instanceof DialogAction.StaticAction s) {
            ClickEvent c = s.value();
            String value = HostText.click(c);
            if (c.action() == ClickEvent.Action.RUN_COMMAND) command(value);
            else if (c.action() == ClickEvent.Action.OPEN_URL) receive("url", value);
        } else if (button.action() instanceof DialogAction.CustomClick c) {
            // The response view holds no input values, unlike the server's, which carries what the
            // dialog's input fields contain.
            c.callback().accept(new DialogResponseView() {
            }, this);
        }
    }

    public void hold(int slot) { inventory.setHeldItemSlot(slot); }

    // Right click in the air with the held item (nothing happens empty-handed, as with a real client); eggs and pearls fly.
    public void use() {
        ItemStack item = inventory.getItemInMainHand();
        if (item.isEmpty()) return;
        PlayerInteractEvent e = fire(new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.HAND));
        if (e.useItemInHand() == Event.Result.DENY) return;
        Class<? extends org.bukkit.entity.Projectile> kind = item.getType() == Material.EGG ? Egg.class
                : item.getType() == Material.ENDER_PEARL ? EnderPearl.class : null;
        if (kind == null || hasCooldown(item.getType())) return;
        // No cooldown is set after a pearl is thrown, unlike the server's 20-tick ender pearl
        // cooldown, and other throwables such as snowballs launch nothing here.
        if (launchProjectile(kind).isValid() && mode != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
    }

    public void use(int x, int y, int z) {
        ItemStack item = inventory.getItemInMainHand();
        Block b = world.getBlockAt(x, y, z);
        fire(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, item.isEmpty() ? null : item, b, BlockFace.UP, EquipmentSlot.HAND));
    }

    // Right click on an entity.
    public void use(Entity entity) { fire(new PlayerInteractEntityEvent(this, entity, EquipmentSlot.HAND)); }

    // Shift pressed or released; a spectator leaves the entity it is spectating.
    public void sneak() {
        boolean now = !sneaking;
        if (fire(new PlayerToggleSneakEvent(this, now)).isCancelled()) return;
        sneaking = now;
        if (now && mode == GameMode.SPECTATOR && spectatorTarget != null
                && !fire(new PlayerStopSpectatingEntityEvent(this, spectatorTarget)).isCancelled()) spectatorTarget = null;
    }

    public void jump() {
        Location from = getLocation();
        // Only the event fires: the player is not moved and gets no upward velocity, whatever the
        // event's outcome.
        fire(new PlayerJumpEvent(this, from, from.clone().add(0, 1.25, 0)));
    }

    public void swap() {
        if (fire(new PlayerSwapHandItemsEvent(this)).isCancelled()) return;
        ItemStack main = inventory.getItem(inventory.getHeldItemSlot());
        inventory.setItem(inventory.getHeldItemSlot(), inventory.getItem(HostPlayerInventory.OFF_HAND));
        inventory.setItem(HostPlayerInventory.OFF_HAND, main);
    }

    // Drops one of the held item.
    public void drop() {
        ItemStack hand = inventory.getItemInMainHand();
        if (hand.isEmpty() || fire(new PlayerDropItemEvent(this)).isCancelled()) return;
        ItemStack one = hand.asQuantity(1);
        hand.setAmount(hand.getAmount() - 1);
        world.dropItem(getEyeLocation(), one);
    }

    public void move(double x, double y, double z) {
        Location from = getLocation();
        PlayerMoveEvent e = fire(new PlayerMoveEvent(this, from, new Location(world, x, y, z, yaw, pitch)));
        if (!e.isCancelled()) moveTo(e.getTo());
    }

    public boolean tp(String worldName, double x, double y, double z) {
        World w = server.getWorld(worldName);
        if (w == null) throw new IllegalArgumentException("no world " + worldName);
        return teleport(new Location(w, x, y, z, yaw, pitch), PlayerTeleportEvent.TeleportCause.COMMAND);
    }

    // A melee attack: PrePlayerAttackEntityEvent, the damage (EntityDamageByEntityEvent via damageBy), then the swing.
    public void hit(Entity target) {
        boolean will = target instanceof LivingEntity && target != this && mode != GameMode.SPECTATOR;
        // As on Paper, an attack on an Interaction (no health) fires its damage event; nothing is applied.
        if (target instanceof HostInteraction i && mode != GameMode.SPECTATOR) i.damageBy(this, 1, DamageCause.ENTITY_ATTACK, false);
        PrePlayerAttackEntityEvent pre = fire(new PrePlayerAttackEntityEvent(this, target, will));
        if (!pre.isCancelled() && will) {
            boolean critical = fallDistance > 0 && !isOnGround() && !isInsideVehicle();
            // The damage is the held item's base value only. Enchantments such as Sharpness, the
            // Strength and Weakness effects and the attack-speed charge, which the server applies,
            // change nothing here.
            double damage = weaponDamage(inventory.getItemInMainHand().getType()) * (critical ? 1.5 : 1);
            ((HostEntity) target).damageBy(this, damage, DamageCause.ENTITY_ATTACK, critical);
        }
        fire(new PlayerArmSwingEvent(this, EquipmentSlot.HAND));
    }

    // Attack damage of a held item (fist 1), from the weapon's default attributes.
    static double weaponDamage(Material m) {
        String n = m.name();
        int tier = n.startsWith("WOODEN_") || n.startsWith("GOLDEN_") ? 0 : n.startsWith("STONE_") ? 1 : n.startsWith("IRON_") ? 2
                : n.startsWith("DIAMOND_") ? 3 : n.startsWith("NETHERITE_") ? 4 : -1;
        if (tier < 0) return 1;
        if (n.endsWith("_SWORD")) return 4 + tier;
        if (n.endsWith("_AXE")) return new double[]{7, 9, 9, 9, 10}[tier];
        if (n.endsWith("_PICKAXE")) return 2 + tier;
        if (n.endsWith("_SHOVEL")) return 2.5 + tier;
        // Items outside these tool tiers, such as a trident or a mace, count as a fist (1) here,
        // though the server gives them their own attack damage.
        return 1;
    }

    // Shoots the held bow at full draw (an arrow from the inventory unless in creative).
    public void shoot() {
        ItemStack bow = inventory.getItemInMainHand();
        if (bow.getType() != Material.BOW && bow.getType() != Material.CROSSBOW) return;
        int arrow = -1;
        for (int i = 0; i < inventory.getSize() && mode != GameMode.CREATIVE; i++) {
            ItemStack it = inventory.getItem(i);
            if (it != null && it.getType() == Material.ARROW) { arrow = i; break; }
        }
        if (arrow < 0 && mode != GameMode.CREATIVE) return;
        Location eye = getEyeLocation();
        HostArrow a = (HostArrow) world.create(eye, AbstractArrow.class);
        a.setShooter(this);
        // Speed 3 is that of a fully drawn bow. A crossbow is shot the same way without loading,
        // and the weapon loses no durability, unlike on the server.
        a.setVelocity(eye.getDirection().multiply(3));
        if (fire(new EntityShootBowEvent(this, a)).isCancelled() || !world.addEntity(a)) return;
        // An Infinity bow keeps its arrow.
        if (arrow >= 0 && bow.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.INFINITY) == 0) {
            ItemStack it = inventory.getItem(arrow);
            it.setAmount(it.getAmount() - 1);
        }
    }

    // Breaks a block (it drops as an item outside creative unless the event says otherwise).
    public void breakBlock(int x, int y, int z) {
        Block b = world.getBlockAt(x, y, z);
        Material m = b.getType();
        if (m.isAir()) return;
        BlockBreakEvent e = fire(new BlockBreakEvent(b, this));
        if (e.isCancelled()) return;
        b.setType(Material.AIR);
        // The drop is always one item of the block's own material, whereas the server uses loot
        // tables, so there stone gives cobblestone and drops only when mined with a pickaxe.
        if (e.isDropItems() && mode != GameMode.CREATIVE && m.isItem()) world.dropItemNaturally(b.getLocation(), new ItemStack(m));
    }

    // Places a block (the held stack is used up if it is that material); a cancelled place is undone.
    public void place(int x, int y, int z, Material m) {
        Block b = world.getBlockAt(x, y, z);
        BlockData before = b.getBlockData();
        BlockState replaced = b.getState();
        ItemStack hand = inventory.getItemInMainHand();
        boolean fromHand = hand.getType() == m;
        // The block is set whatever stands there, whereas the server only places into a
        // replaceable spot.
        b.setType(m);
        if (fire(new BlockPlaceEvent(b, replaced, fromHand ? hand : new ItemStack(m), this, EquipmentSlot.HAND)).isCancelled()) {
            b.setBlockData(before, false);
            return;
        }
        if (fromHand && mode != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
    }

    // The answer to the last resource-pack request.
    public void pack(PlayerResourcePackStatusEvent.Status status) {
        if (pack == null) throw new IllegalStateException("no resource pack was sent to " + name);
        fire(new PlayerResourcePackStatusEvent(this, pack, status));
    }

    public String look() {
        StringBuilder b = new StringBuilder(name).append(" at ").append(where(getLocation()))
                .append(" yaw ").append(Math.round(yaw)).append(" pitch ").append(Math.round(pitch))
                .append(", ").append(mode).append(", health ").append(HostEntity.fmt(getHealth())).append('/')
                .append(HostEntity.fmt(maxHealth())).append(", food ").append(food);
        if (!effects.isEmpty()) {
            List<String> list = new ArrayList<>();
            for (PotionEffect p : effects.values())
                list.add(p.getType().getKey().getKey() + " " + (p.getAmplifier() + 1) + (p.isInfinite() ? "" : " " + p.getDuration() / 20 + "s"));
            b.append(", effects ").append(String.join(", ", list));
        }
        b.append(", holding ").append(HostInventory.describe(inventory.getItemInMainHand()));
        if (view != own) b.append(", open ").append(HostText.plain(view.title())).append(" (").append(view.getType()).append(')');
        if (dialog != null) b.append(", dialog ").append(HostText.plain(dialog.base().title()));
        return b.toString();
    }

    public String inv() {
        StringBuilder b = new StringBuilder(name).append(" inventory (held slot ").append(inventory.getHeldItemSlot()).append("):");
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack it = inventory.getItem(i);
            if (it != null) b.append("\n  ").append(i).append(": ").append(HostInventory.describe(it));
        }
        if (view != own) {
            b.append('\n').append(name).append(" view ").append(HostText.plain(view.title())).append(" (").append(view.getType())
                    .append(", ").append(view.top.getSize()).append(" slots; raw slots ").append(view.top.getSize())
                    .append("+ are the player's: storage, then hotbar):");
            for (int i = 0; i < view.top.getSize(); i++) {
                ItemStack it = view.top.getItem(i);
                if (it != null) b.append("\n  ").append(i).append(": ").append(HostInventory.describe(it));
            }
            if (view instanceof HostView.Anvil a) b.append("\n  rename text: ").append(a.renameText);
        }
        if (cursor != null) b.append('\n').append(name).append(" cursor: ").append(HostInventory.describe(cursor));
        return b.toString();
    }
}
