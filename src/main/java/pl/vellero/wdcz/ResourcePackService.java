package pl.vellero.wdcz;

import java.net.URI;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackInfoLike;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Wysyła graczom paczkę zasobów i odnotowuje, którzy ją wczytali.
 *
 * <p>ID wysyłki to deterministyczny UUID z hasha SHA-1 paczki, więc nowa wersja paczki
 * dostaje nowe ID, a odpowiedzi gry na starą wersję da się rozpoznać i pominąć.</p>
 */
public final class ResourcePackService implements Listener {

    /** Co tyle ticków {@link #refresh()} pyta API o paczkę (1200 ticków = 60 s). */
    static final long REFRESH_TICKS = 1200L;

    /** Statusy oznaczające, że gracz paczki nie wczytał. */
    private static final Set<PlayerResourcePackStatusEvent.Status> FAILED = Set.of(
            PlayerResourcePackStatusEvent.Status.DECLINED,
            PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD,
            PlayerResourcePackStatusEvent.Status.INVALID_URL,
            PlayerResourcePackStatusEvent.Status.FAILED_RELOAD,
            PlayerResourcePackStatusEvent.Status.DISCARDED);

    private final WdczPlugin plugin;
    /** Gracze, którzy potwierdzili <em>aktualny</em> stan wysyłki – oni mają paczkę. */
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    private volatile Models.ResourcePack current;

    public Models.ResourcePack current() {
        return current;
    }

    /** Indywidualne paczki zespołu per gracz. Nadpisują {@link #current}. */
    private final Map<UUID, Models.ResourcePack> teamPacks = new ConcurrentHashMap<>();

    private BukkitTask task;

    public ResourcePackService(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    /** Co minutę pyta API o paczkę. */
    public void start() {
        if (!enabled()) return;
        // The first check runs after 20 ticks (1 s), then every REFRESH_TICKS.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refresh, 20L, REFRESH_TICKS);
    }

    public void stop() {
        if (task != null) task.cancel();
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("resource-pack.enabled", true);
    }

    /**
     * Pyta API o paczkę; po zmianie wysyła ją graczom, którzy jej jeszcze nie mają.
     * Na końcu odświeża paczki zespołu.
     */
    void refresh() {
        // Without a key, neither the general pack nor the team packs are refreshed.
        if (!plugin.keyConfigured()) return;
        try {
            Models.ResourcePack pack = plugin.service().resourcePack();
            // A null from the API never counts as a change, but it is still stored in current,
            // which stops sending on join and makes settled() return true.
            boolean changed = pack != null && (current == null
                    || !current.sha1().equals(pack.sha1()));
            if (changed) {
                // This needs a hash of at least 12 characters. The size uses integer division, so
                // 1536 bytes is logged as 1 KB.
                plugin.getLogger().info("Paczka zasobów: " + pack.sha1().substring(0, 12) + " (" + pack.size() / 1024 + " KB)");
            }
            current = pack;
            if (changed && enabled()) {
                // refresh runs on an async thread, so the sending is handed to the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> sendMissing(pack));
            }
        } catch (ApiException e) {
            plugin.getLogger().warning("Nie udało się pobrać informacji o paczce zasobów: " + e.getMessage());
        }
        refreshTeam();
    }

    /**
     * Odświeża paczki zespołu i wysyła nową wersję graczom, u których hash się zmienił.
     */
    private void refreshTeam() {
        if (!enabled()) return;
        // Tylko gracze z wpisem – reszta serwera nie jest pytana o paczkę zespołu.
        for (UUID id : java.util.List.copyOf(teamPacks.keySet())) {
            try {
                // The API takes the UUID as 32 hex characters without hyphens.
                Models.ResourcePack team = plugin.service().playerPack(id.toString().replace("-", ""));
                Models.ResourcePack had = teamPacks.get(id);
                // Wysyłamy ponownie tylko przy zmianie hasha paczki zespołu.
                if (team != null && had != null && !team.sha1().equals(had.sha1())) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Player p = Bukkit.getPlayer(id);
                        // The player may have quit (onQuit clears teamPacks) between the fetch and
                        // this task.
                        if (p == null || !teamPacks.containsKey(id)) return;
                        teamPacks.put(id, team);
                        // The new version has to be confirmed again before hasPack is true.
                        loaded.remove(id);
                        send(p, team);
                    });
                }
            } catch (ApiException | RuntimeException e) {
                // zostaw poprzednią paczkę, zaloguj cicho
                plugin.getLogger().fine("Paczka testowa zespołu: " + e.getMessage());
            }
        }
    }

    /** Kiedy gracz dołączył – żeby wiedzieć, jak długo czekamy, zanim przestaniemy czekać na paczkę. */
    private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();

    /**
     * Czas (60 s), przez który <em>bez sygnału od gry</em> nadal czekamy na wczytanie paczki.
     */
    static final long LOAD_WAIT_MS = 60_000L;

    /**
     * Czy czekanie na paczkę u gracza się skończyło: wczytał ją, odmówił jej lub nie udało się
     * jej wczytać, albo od dołączenia minęło {@link #LOAD_WAIT_MS}.
     */
    public boolean settled(UUID player) {
        // With packs disabled or no current pack, there is nothing to wait for.
        if (!enabled() || current == null || loaded.contains(player)) return true;
        String status = lastStatus.get(player);
        // Statuses are stored as names, so they are compared to the FAILED entries by name.
        if (status != null && FAILED.stream().anyMatch(f -> f.name().equals(status))) return true;
        Long at = joinedAt.get(player);
        // A player with no join time counts as settled. Example: joined at 10_000 ms, so at 70_000
        // ms the difference is 60_000, which is at least LOAD_WAIT_MS, so the player is settled.
        return at == null || System.currentTimeMillis() - at >= LOAD_WAIT_MS;
    }

    /** Wysyła aktualną paczkę graczom online, którzy jej nie mają. */
    void sendMissing(Models.ResourcePack pack) {
        // This is an identity check. If a later refresh replaced current before this main-thread
        // task ran, the older pack is not sent.
        if (pack != current) return; // paczka zdążyła się zmienić
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            // Pomijamy graczy z paczką testową zespołu; pozostałym zerujemy stan i wysyłamy nową wersję.
            if (teamPacks.containsKey(id)) continue;
            loaded.remove(id);
            lastStatus.remove(id);
            sendChecked(p, pack);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        UUID id = player.getUniqueId();
        joinedAt.put(id, System.currentTimeMillis());
        Models.ResourcePack pack = current;
        if (!enabled() || pack == null) return;

        // Staffowi i zespołowi najpierw sprawdzamy paczkę testową; gdy jej nie ma, dostają zwykłą.
        boolean crew = plugin.isStaff(player.getName(), id)
                || (plugin.teamDesk() != null && plugin.teamDesk().team(id));
        if (plugin.keyConfigured() && crew) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                Models.ResourcePack team = null;
                try {
                    team = plugin.service().playerPack(id.toString().replace("-", ""));
                } catch (ApiException | RuntimeException e2) {
                    plugin.getLogger().fine("Paczka testowa zespołu: " + e2.getMessage());
                }
                final Models.ResourcePack chosen = team;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have left while the team pack was being fetched.
                    if (!player.isOnline()) return;
                    if (chosen != null) {
                        teamPacks.put(id, chosen);
                        plugin.getLogger().info("Paczka testowa zespołu dla " + player.getName()
                                + ": " + chosen.sha1().substring(0, 12));
                        // Paczka uznana za wczytaną – przeładuj skórki.
                        if (hasPack(id) && plugin.skins() != null) plugin.skins().reload(id);
                    }
                    // The fallback reads current at this moment, not the pack captured on join.
                    sendChecked(player, chosen != null ? chosen : current);
                });
            });
            return;
        }
        sendChecked(player, pack);
    }

    /** Czy gracz ma paczkę testową zespołu i paczkę uznaną za wczytaną. */
    public boolean hasTeamPack(UUID player) {
        return teamPacks.containsKey(player) && hasPack(player);
    }

    /**
     * Domyślna wysyłka przez Adventure. ID wysyłki to UUID z hasha paczki, a {@code replace(true)}
     * podmienia poprzednio wysłane paczki.
     */
    static final Sender ADVENTURE = (player, pack, prompt, required) -> {
        // The ID is a name-based UUID built from the raw SHA-1 bytes, so the same hash always
        // gives the same ID. onStatus rebuilds it the same way, and both must stay in step, or
        // every reply will be treated as stale.
        UUID id = UUID.nameUUIDFromBytes(HexFormat.of().parseHex(pack.sha1()));
        ResourcePackInfo info = ResourcePackInfo.resourcePackInfo(id, URI.create(pack.url()), pack.sha1());
        player.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                .packs(info, new ResourcePackInfoLike[0]).prompt(prompt).required(required).replace(true).build());
    };

    private Sender sender = ADVENTURE;

    /** Po tylu tickach bez odpowiedzi gry paczka jest wysyłana ponownie. */
    static final long RESEND_TICKS = 200L;

    /** Podmienia sposób wysyłki. */
    void sender(Sender sender) {
        this.sender = sender;
    }

    private void send(Player player, Models.ResourcePack pack) {
        sender.send(player, pack, Component.text(Messages.of(player.locale()).get("pack_prompt")), required());
    }

    /**
     * Wysyła paczkę i po {@link #RESEND_TICKS} sprawdza, czy gra odpowiedziała. Gdy gracz nie jest
     * w {@code loaded} ani w {@code lastStatus}, paczka jest wysyłana jeszcze raz.
     */
    private void sendChecked(Player player, Models.ResourcePack pack) {
        send(player, pack);
        UUID id = player.getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Any reply, including ACCEPTED, cancels the resend. The pack is sent again at most
            // once, 200 ticks (10 s) later.
            if (!player.isOnline() || loaded.contains(id) || lastStatus.containsKey(id)) return;
            plugin.getLogger().info("Paczka zasobów u " + player.getName()
                    + ": brak odpowiedzi gry – wysyłam ponownie");
            send(player, pack);
        }, RESEND_TICKS);
    }

    private boolean required() {
        // Domyślnie wymagana.
        return plugin.getConfig().getBoolean("resource-pack.required", true);
    }

    /** Czy gracz ma paczkę (potwierdziła to gra albo konfiguracja każe to zakładać). */
    public boolean hasPack(UUID player) {
        // With assume-loaded set, every player counts as having the pack.
        return loaded.contains(player) || plugin.getConfig().getBoolean("resource-pack.assume-loaded", false);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // All per-player state is dropped on quit, so a rejoin starts the wait and the sending
        // from scratch.
        loaded.remove(e.getPlayer().getUniqueId());
        lastStatus.remove(e.getPlayer().getUniqueId());
        joinedAt.remove(e.getPlayer().getUniqueId());
        teamPacks.remove(e.getPlayer().getUniqueId());
    }

    /** Ostatni status paczki zgłoszony przez grę, per gracz. */
    private final Map<UUID, String> lastStatus = new ConcurrentHashMap<>();

    /**
     * Ostatni status paczki gracza albo informacja, że gra jeszcze nie odpowiedziała.
     */
    public String lastStatus(UUID player) {
        return lastStatus.getOrDefault(player, "brak odpowiedzi gry");
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent e) {
        UUID player = e.getPlayer().getUniqueId();
        // A team pack takes precedence. For a player with a team entry, a reply about the general
        // pack has a different ID and is skipped.
        Models.ResourcePack pack = teamPacks.getOrDefault(player, current);
        // Odpowiedź na stare wysłanie (poprzednia wersja paczki) nie dotyczy stanu aktualnego.
        if (pack != null && e.getID() != null
                && !e.getID().equals(UUID.nameUUIDFromBytes(HexFormat.of().parseHex(pack.sha1())))) {
            plugin.getLogger().info("Paczka zasobów u " + e.getPlayer().getName()
                    + ": " + e.getStatus() + " (inna wersja – pominięte)");
            return;
        }
        lastStatus.put(player, e.getStatus().name());
        if (e.getStatus() == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) {
            loaded.add(player);
            if (teamPacks.containsKey(player)) {
                plugin.getLogger().info("Paczka testowa zespołu wczytana u " + e.getPlayer().getName());
                // Przeładuj skórki teraz, gdy paczka jest już na miejscu.
                if (plugin.skins() != null) plugin.skins().reload(player);
            }
            // Paczka wczytana — autopilot może ruszyć.
            if (plugin.autoPilot() != null) plugin.autoPilot().nudge();
        } else if (FAILED.contains(e.getStatus())) {
            // A failure withdraws an earlier confirmation, so hasPack becomes false again.
            loaded.remove(player);
        }
        // Ops are never kicked, and nobody is kicked when the pack is not required.
        if (FAILED.contains(e.getStatus()) && required() && !e.getPlayer().isOp()) {
            // ACCEPTED/DOWNLOADED są stanami pośrednimi. Tylko odmowa, nieudane pobranie,
            // nieprawidłowy URL, błąd przeładowania lub odrzucenie paczki kończą się wyrzuceniem.
            String key = e.getStatus() == PlayerResourcePackStatusEvent.Status.DECLINED
                    ? "pack_declined" : "pack_failed";
            e.getPlayer().kick(Component.text(Messages.of(e.getPlayer().locale()).get(key)));
        }
    }

    /**
     * Jak paczka trafia do gracza (patrz {@link #sender}).
     */
    interface Sender {
        void send(Player player, Models.ResourcePack pack, Component prompt, boolean required);
    }
}
