/*
 * Main class of a Bukkit plugin that connects the server to a tournament results service and sets
 * up the match, lobby, training and staff features. onLoad installs Grim config files. onEnable
 * first reads the config to build the ResultService, then creates the GameManager and feeds it to
 * the service. It then registers every listener and command executor. Commands tied to the
 * training station get their real handlers only when the server hosts training; otherwise they get
 * small executors that show a red action-bar notice. onDisable stops the components in a fixed
 * order, and the same instance is published to other plugins as the WdczApi service, whose report
 * calls run asynchronously and finish through CompletableFutures.
 */
package pl.vellero.wdcz;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import pl.vellero.wdcz.anticheat.Anticheat;
import pl.vellero.wdcz.anticheat.GrimFiles;
import pl.vellero.wdcz.games.Arrival;
import pl.vellero.wdcz.games.AutoPilot;
import pl.vellero.wdcz.games.CrowdCommand;
import pl.vellero.wdcz.games.FairPlay;
import pl.vellero.wdcz.games.GameFriends;
import pl.vellero.wdcz.games.GameManager;
import pl.vellero.wdcz.games.GamesCommand;
import pl.vellero.wdcz.games.MatchCommandGuard;
import pl.vellero.wdcz.games.ObserverMode;
import pl.vellero.wdcz.games.PrivateMessages;
import pl.vellero.wdcz.games.QuietNotices;
import pl.vellero.wdcz.games.ServerMetrics;
import pl.vellero.wdcz.games.SkinService;
import pl.vellero.wdcz.games.StaffPanel;
import pl.vellero.wdcz.games.StaffWatch;
import pl.vellero.wdcz.games.TeamDesk;
import pl.vellero.wdcz.games.TrainingMode;

/** WDCZ — klient wyników turniejowych + sesje treningowe na trybach meczowych. */
public class WdczPlugin extends JavaPlugin implements WdczApi {

    /**
     * An api-key equal to this text, or an empty one, leaves keyConfigured false, and onEnable
     * then logs the config_key_missing warning.
     */
    private static final String KEY_PLACEHOLDER = "wklej-tutaj-klucz-api";

    /**
     * Created once in rebuildFromConfig and afterwards only given a new client. The suppliers
     * registered in onEnable and any reference other code holds therefore stay valid across config
     * reloads.
     */
    private ResultService service;
    /**
     * Starts as Polish so a Messages instance exists before the config is read; rebuildFromConfig
     * replaces it with the configured language.
     */
    private Messages messages = new Messages("pl");
    /**
     * Volatile so that a list swapped in by rememberReady on one thread is seen at once by readers
     * on other threads. Readers get the whole list reference, never a half-updated one.
     */
    private volatile List<Models.MatchRef> lastReady = List.of();
    /**
     * Recomputed on every rebuildFromConfig; read by keyConfigured() and by the warning at the end
     * of onEnable.
     */
    private boolean keyConfigured;
    private GameManager games;
    private AutoPilot autoPilot;
    private ServerMetrics metrics;
    /**
     * Stays null unless service.hostsTraining() is true during onEnable. Every training-dependent
     * branch below and in onDisable checks it for null.
     */
    private TrainingMode training;
    private GameFriends friends;
    private QuietNotices quiet;
    private ResourcePackService resourcePacks;
    private PrivateMessages privateMessages;
    private AdvancementBlocker advancements;
    private Arrival arrival;
    private StaffRights staffRights;
    private SkinService skins;
    private ObserverMode observers;
    private TeamDesk teamDesk;
    private MatchCommandGuard commandGuard;
    private StaffWatch staffWatch;
    private StaffPanel staffPanel;
    private Anticheat anticheat;

    /**
     * Runs before any plugin is enabled, so Grim can find its files when it starts.
     */
    @Override
    public void onLoad() {
        // Pliki konfiguracji Grima instalowane już w onLoad, przed włączaniem pluginów.
        if (getConfig().getBoolean("anticheat.grim-config", true)) {
            // The parent of this plugin's data folder is the plugins directory, which is where the
            // Grim files are written.
            GrimFiles.install(getDataFolder().getParentFile(), getLogger());
        }
    }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if it does not exist yet. This has to happen before
        // applyConfig reads the values.
        saveDefaultConfig();
        // At this point every component field is still null, so applyConfig only reloads the file
        // and builds the API client and ResultService.
        applyConfig();

        PluginCommand command = getCommand("wdcz");
        // Throwing here stops onEnable; the null checks in onDisable then cover the components
        // that were never created.
        if (command == null) {
            throw new IllegalStateException("Brak komendy wdcz w plugin.yml");
        }
        WdczCommand handler = new WdczCommand(this);
        command.setExecutor(handler);
        command.setTabCompleter(handler);

        // The plugin itself is the WdczApi implementation; onDisable removes it again with
        // unregisterAll.
        getServer().getServicesManager().register(WdczApi.class, this, this, ServicePriority.Normal);

        games = new GameManager(this);
        // Passes method references, so the service reads the current capacity and active game
        // count each time it asks, not a snapshot. This must come after games is created.
        service.useLoad(games::capacity, games::activeGames);
        service.useRole(() -> {
            // The value is trimmed and lower-cased, then checked against a fixed set. For example,
            // " Training " becomes "training", while an unknown value such as "lobby" falls back
            // to "all".
            String r = getConfig().getString("auto.role", "all").trim().toLowerCase(java.util.Locale.ROOT);
            return (r.equals("tournaments") || r.equals("matchmaking") || r.equals("training")
                    || r.equals("universal")) ? r : "all";
        });
        getServer().getPluginManager().registerEvents(games, this);
        getServer().getPluginManager().registerEvents(games.lobby(), this);
        // Obserwatorzy: tryb podglądu (/obserwuj).
        observers = new ObserverMode(this, games);
        getServer().getPluginManager().registerEvents(observers, this);
        // Starts the observer component only after its listener is registered.
        observers.start();
        PluginCommand observe = getCommand("obserwuj");
        // Each getCommand result can be null when the command is absent from plugin.yml, so that
        // command is simply skipped.
        if (observe != null) observe.setExecutor(observers);

        arrival = new Arrival(this, games);
        getServer().getPluginManager().registerEvents(arrival, this);
        staffRights = new StaffRights(this);
        getServer().getPluginManager().registerEvents(staffRights, this);
        // Starts only after the listener is registered, and before AdmissionGate and the other
        // join handlers below are added.
        staffRights.start();

        getServer().getPluginManager().registerEvents(new AdmissionGate(this), this);
        // Bez komunikatów o wejściu/wyjściu na czacie.
        getServer().getPluginManager().registerEvents(new NoJoinLeaveMessages(), this);

        resourcePacks = new ResourcePackService(this);
        getServer().getPluginManager().registerEvents(resourcePacks, this);
        resourcePacks.start();
        skins = new SkinService(this);
        getServer().getPluginManager().registerEvents(skins, this);
        skins.start();

        // Blokada osiągnięć.
        advancements = new AdvancementBlocker(this);
        getServer().getPluginManager().registerEvents(advancements, this);
        // Applies the advancement block to players who are already online, since the listener only
        // reacts to later events.
        advancements.applyAll();
        getServer().getPluginManager().registerEvents(new ServerListService(this), this);

        // A failure preparing the arrival point is only logged. Enabling continues, and later
        // callers check arrival.cell() for null.
        try { arrival.start(); } catch (RuntimeException e) {
            getLogger().warning("Nie udało się przygotować miejsca wejścia: " + e);
        }
        // Arena treningowa — tylko gdy serwer ją hostuje; inaczej training = null.
        if (service.hostsTraining()) {
            training = new TrainingMode(this, games);
            getServer().getPluginManager().registerEvents(training, this);
            try { training.start(); } catch (RuntimeException e) {
                getLogger().warning("Arena treningowa: " + e);
            }
        }
        // Pula aren poza trybem treningowym.
        if (!service.training()) {
            try { games.warmUpArenas(); } catch (RuntimeException e) {
                getLogger().warning("Pula aren: " + e);
            }
        }
        autoPilot = new AutoPilot(this, games);
        autoPilot.start();
        metrics = new ServerMetrics(this, games);
        getServer().getPluginManager().registerEvents(metrics, this);
        metrics.start();
        // /graj — poza stacją treningową tylko informuje.
        PluginCommand playCommand = getCommand("graj");
        // With training present, the play handler is both a listener and the /graj executor.
        // Without it, players get a localized red action bar and the console gets a plain message.
        if (training != null) {
            getServer().getPluginManager().registerEvents(training.play(), this);
            if (playCommand != null) playCommand.setExecutor(training.play());
        } else if (playCommand != null) {
            playCommand.setExecutor((sender, cmd, label, args) -> {
                if (sender instanceof org.bukkit.entity.Player p) p.sendActionBar(
                        net.kyori.adventure.text.Component.text(
                                pl.vellero.wdcz.games.GameMessages.of(p).get("play_station_only"),
                                net.kyori.adventure.text.format.NamedTextColor.RED));
                else sender.sendMessage("Szukanie meczu – tylko na stacji treningowej");
                // Returning true tells Bukkit the command was handled, so it does not print the
                // usage text from plugin.yml.
                return true;
            });
        }
        // Warp Market na stacji treningowej (/skiny, /skaner, /market).
        for (String name : new String[]{"skiny", "skaner", "market"}) {
            PluginCommand c = getCommand(name);
            if (c == null) continue;
            if (training != null) {
                c.setExecutor(training.market());
            } else {
                c.setExecutor((sender, cmd, label, args) -> {
                    if (sender instanceof org.bukkit.entity.Player p) p.sendActionBar(
                            net.kyori.adventure.text.Component.text(
                                    pl.vellero.wdcz.games.GameMessages.of(p).get("mk_station_only"),
                                    net.kyori.adventure.text.format.NamedTextColor.RED));
                    else sender.sendMessage("Warp Market – tylko na stacji treningowej");
                    return true;
                });
            }
        }
        // The market listener is registered once, outside the loop, so its events are not handled
        // three times.
        if (training != null) {
            getServer().getPluginManager().registerEvents(training.market(), this);
        }
        PluginCommand privateCommand = getCommand("prywatny");
        if (privateCommand != null) {
            if (training != null) privateCommand.setExecutor(training.privates());
            else privateCommand.setExecutor((sender, cmd, label, args) -> {
                if (sender instanceof org.bukkit.entity.Player p) p.sendActionBar(
                        net.kyori.adventure.text.Component.text(
                                pl.vellero.wdcz.games.GameMessages.of(p).get("priv_station_only"),
                                net.kyori.adventure.text.format.NamedTextColor.RED));
                else sender.sendMessage("Mecz prywatny – tylko na stacji treningowej");
                return true;
            });
        }
        // Bez podpiętej stacji treningowej komenda nadal istnieje — tylko grzecznie informuje.
        PluginCommand shipCommand = getCommand("statek");
        // The ships handler serves as both the listener and the /statek executor, like /graj
        // above.
        if (training != null) {
            getServer().getPluginManager().registerEvents(training.ships(), this);
            if (shipCommand != null) shipCommand.setExecutor(training.ships());
        } else if (shipCommand != null) {
            shipCommand.setExecutor((sender, cmd, label, args) -> {
                if (sender instanceof org.bukkit.entity.Player p) p.sendActionBar(
                        net.kyori.adventure.text.Component.text(
                                pl.vellero.wdcz.games.GameMessages.of(p).get("st_station_only"),
                                net.kyori.adventure.text.format.NamedTextColor.RED));
                else sender.sendMessage("Własny statek – tylko na stacji treningowej");
                return true;
            });
        }
        PluginCommand stepsCommand = getCommand("kroki");
        if (stepsCommand != null) {
            // The steps handler is wired only as an executor here; no listener is registered for
            // it.
            if (training != null) stepsCommand.setExecutor(training.steps());
            else stepsCommand.setExecutor((sender, cmd, label, args) -> {
                if (sender instanceof org.bukkit.entity.Player p) p.sendActionBar(
                        net.kyori.adventure.text.Component.text(
                                pl.vellero.wdcz.games.GameMessages.of(p).get("fs_station_only"),
                                net.kyori.adventure.text.format.NamedTextColor.RED));
                return true;
            });
        }
        // Frakcja treningowa — bez podpiętej stacji komenda tylko grzecznie informuje.
        for (String name : new String[]{"frakcja", "misje", "ranking", "front"}) {
            PluginCommand c = getCommand(name);
            if (c == null) continue;
            if (training != null) {
                c.setExecutor(training.faction());
            } else {
                c.setExecutor((sender, cmd, label, args) -> {
                    if (sender instanceof org.bukkit.entity.Player p) p.sendActionBar(
                            net.kyori.adventure.text.Component.text(
                                    pl.vellero.wdcz.games.GameMessages.of(p).get("fc_station_only"),
                                    net.kyori.adventure.text.format.NamedTextColor.RED));
                    else sender.sendMessage("Frakcja – tylko na stacji treningowej");
                    return true;
                });
            }
        }
        // The faction, boards and profiles listeners are registered here, after their commands are
        // wired.
        if (training != null) {
            getServer().getPluginManager().registerEvents(training.faction(), this);
            getServer().getPluginManager().registerEvents(training.boards(), this);
            getServer().getPluginManager().registerEvents(training.profiles(), this);
        }
        PluginCommand profile = getCommand("profil");
        if (profile != null) {
            // With training present, profiles also handles tab completion; the fallback only shows
            // the pf_station_only notice.
            if (training != null) { profile.setExecutor(training.profiles()); profile.setTabCompleter(training.profiles()); }
            else profile.setExecutor((sender, cmd, label, args) -> {
                if (sender instanceof org.bukkit.entity.Player p) p.sendActionBar(
                        net.kyori.adventure.text.Component.text(
                                pl.vellero.wdcz.games.GameMessages.of(p).get("pf_station_only"),
                                net.kyori.adventure.text.format.NamedTextColor.RED));
                else sender.sendMessage("Profil – tylko na stacji treningowej");
                return true;
            });
        }
        // Both commands share the guests handler for execution and tab completion; the fallback
        // uses the st_training_only key.
        for (String name : new String[]{"stacja", "zapros"}) {
            PluginCommand c = getCommand(name);
            if (c == null) continue;
            if (training != null) {
                c.setExecutor(training.guests());
                c.setTabCompleter(training.guests());
            } else {
                c.setExecutor((sender, cmd, label, args) -> {
                    if (sender instanceof org.bukkit.entity.Player p) p.sendActionBar(
                            net.kyori.adventure.text.Component.text(
                                    pl.vellero.wdcz.games.GameMessages.of(p).get("st_training_only"),
                                    net.kyori.adventure.text.format.NamedTextColor.RED));
                    else sender.sendMessage("Stacja działa tylko na treningu");
                    return true;
                });
            }
        }
        // QuietNotices and GameFriends get training even when it is null, so they must cope with a
        // server that has no station.
        quiet = new QuietNotices(this, training);
        friends = new GameFriends(this, training);
        getServer().getPluginManager().registerEvents(friends, this);
        PluginCommand friendsCommand = getCommand("znajomi");
        if (friendsCommand != null) {
            friendsCommand.setExecutor(friends);
            friendsCommand.setTabCompleter(friends);
        }
        PluginCommand crowd = getCommand("widownia");
        if (crowd != null) {
            CrowdCommand crowdCommand = new CrowdCommand(this);
            crowd.setExecutor(crowdCommand);
            crowd.setTabCompleter(crowdCommand);
        }

        // The anticheat both listens for events and serves /wdcz-ac.
        anticheat = new Anticheat(this);
        getServer().getPluginManager().registerEvents(anticheat, this);
        PluginCommand ac = getCommand("wdcz-ac");
        if (ac != null) ac.setExecutor(anticheat);
        // Zgłoszenia z Grima trafiają do FairPlay.
        FairPlay fairPlay = games.fairPlay();
        // Reports coming from the anticheat are sent to FairPlay.grim; FairPlay is then registered
        // and started so it can act on them.
        anticheat.sink(fairPlay::grim);
        getServer().getPluginManager().registerEvents(fairPlay, this);
        fairPlay.start();
        getServer().getPluginManager().registerEvents(games.combat(), this);
        // Combat tracking belongs to GameManager but is registered and started here, like
        // FairPlay.
        games.combat().start();
        PluginCommand report = getCommand("zglos");
        if (report != null) {
            // FairPlay also serves /zglos, so player reports and anticheat reports land in the
            // same component.
            report.setExecutor(fairPlay);
            report.setTabCompleter(fairPlay);
        }
        // /polacz <kod> = alias /wdcz link <kod>.
        PluginCommand link = getCommand("polacz");
        if (link != null) {
            // Rewrites the arguments and calls the /wdcz handler directly. For example, /polacz
            // AB12 becomes onCommand with label "wdcz" and args ["link", "AB12"]; with no
            // arguments it becomes just ["link"].
            link.setExecutor((sender, cmd, label, args) -> {
                String[] full = new String[args.length + 1];
                full[0] = "link"; System.arraycopy(args, 0, full, 1, args.length);
                // Passes the wdcz PluginCommand captured above, not cmd, so the handler sees the
                // same command object it gets from /wdcz itself.
                return handler.onCommand(sender, command, "wdcz", full);
            });
        }
        HelpCommand help = new HelpCommand(this);
        getServer().getPluginManager().registerEvents(help, this);
        PluginCommand helpCommand = getCommand("pomoc");
        if (helpCommand != null) helpCommand.setExecutor(help);
        privateMessages = new PrivateMessages(this);
        getServer().getPluginManager().registerEvents(privateMessages, this);
        // /r and /wsparcie share the one PrivateMessages instance, which tells them apart by the
        // command it receives.
        for (String name : java.util.List.of("r", "wsparcie")) {
            PluginCommand pm = getCommand(name);
            if (pm == null) continue;
            pm.setExecutor(privateMessages);
            pm.setTabCompleter(privateMessages);
        }
        teamDesk = new TeamDesk(this);
        getServer().getPluginManager().registerEvents(teamDesk, this);
        // TeamDesk, StaffWatch and StaffPanel are created after everything else they may look up
        // through the plugin's accessors.
        teamDesk.start();
        commandGuard = new MatchCommandGuard(this);
        getServer().getPluginManager().registerEvents(commandGuard, this);
        staffWatch = new StaffWatch(this);
        getServer().getPluginManager().registerEvents(staffWatch, this);
        staffWatch.start();
        staffPanel = new StaffPanel(this);
        getServer().getPluginManager().registerEvents(staffPanel, this);
        PluginCommand panelCommand = getCommand("panel");
        if (panelCommand != null) {
            panelCommand.setExecutor(staffPanel);
            panelCommand.setTabCompleter(staffPanel);
        }
        PluginCommand mg = getCommand("mg");
        if (mg != null) {
            // GamesCommand gets the same GameManager instance that was registered as a listener
            // above.
            GamesCommand gamesCommand = new GamesCommand(this, games);
            mg.setExecutor(gamesCommand);
            mg.setTabCompleter(gamesCommand);
        }

        // Logged last, so the warning comes after the rest of the enable output.
        if (!keyConfigured) {
            getLogger().warning(messages.get("config_key_missing"));
        }
    }

    /**
     * Each step checks for null because onEnable may have stopped early, or training may never
     * have been created.
     */
    @Override
    public void onDisable() {
        // The autopilot and the timed watchers stop first, so no new games or checks start during
        // shutdown.
        if (autoPilot != null) autoPilot.stop();
        if (observers != null) observers.stop();
        if (teamDesk != null) teamDesk.stop();
        if (staffWatch != null) staffWatch.stop();
        if (games != null) games.fairPlay().stop();
        if (metrics != null) metrics.stop();
        // Market and faction state is restored and the boards are removed before training.stop(),
        // while the station still exists.
        if (training != null && training.market() != null) training.market().restoreAll();
        if (training != null && training.faction() != null) training.faction().restoreAll();
        if (training != null && training.boards() != null) training.boards().removeAll();
        if (training != null) training.stop();
        if (resourcePacks != null) resourcePacks.stop();
        if (skins != null) skins.stop();
        // Games are shut down before the lobby is stopped, and staff rights are released near the
        // end.
        if (games != null) games.shutdown();
        if (games != null) games.lobby().stop();
        if (staffRights != null) staffRights.stop();
        // Removes the WdczApi registration made in onEnable.
        getServer().getServicesManager().unregisterAll(this);
    }

    /** Przeładuj config.yml i przebuduj klienta API (klucz, adres, timeouty). */
    void applyConfig() {
        reloadConfig();
        rebuildFromConfig();
        if (games != null) games.reload();
        if (advancements != null) advancements.applyAll();
        if (staffRights != null) staffRights.refresh();
        // Calls start again on reload, so AutoPilot.start must handle being called on an instance
        // that is already running.
        if (autoPilot != null) autoPilot.start();
    }

    /** Zbuduj klienta API i wykryj placeholder klucza z aktualnej konfiguracji (bez uruchamiania usług). */
    void rebuildFromConfig() {
        FileConfiguration cfg = getConfig();
        // Whitespace is trimmed first, so a key of only spaces counts as missing.
        String key = cfg.getString("api-key", "").trim();
        // For example, "  abc  " counts as configured, while "" or the placeholder text does not.
        keyConfigured = !key.isEmpty() && !key.equals(KEY_PLACEHOLDER);
        String language = cfg.getString("language", "pl");
        messages = new Messages(language);

        // Defaults used when a value is missing: a 10-second timeout and 4 attempts.
        ApiClient client = new ApiClient(
                cfg.getString("api-url", "https://results.example/api/v1"),
                key,
                language,
                cfg.getInt("timeout-seconds", 10),
                cfg.getInt("max-attempts", 4));
        // The service keeps its identity on reload; only the client inside it is swapped, so its
        // registered suppliers survive.
        if (service == null) {
            service = new ResultService(client);
        } else {
            service.useClient(client);
        }
    }

    public AutoPilot autoPilot() {
        return autoPilot;
    }

    public ResultService service() {
        return service;
    }

    public GameManager games() {
        return games;
    }

    public Arrival arrival() {
        return arrival;
    }

    public GameFriends friends() {
        return friends;
    }

    public QuietNotices quiet() {
        return quiet;
    }

    public PrivateMessages privateMessages() {
        return privateMessages;
    }

    public TrainingMode training() {
        return training;
    }

    /** Wyjazd ze stacji treningowej — zaraz potem zbiórka w miejscu wejścia. */
    public void leaveTraining(org.bukkit.entity.Player player) {
        // Does nothing for players who are not currently at the station.
        if (training == null || !training.here(player.getUniqueId())) return;
        training.leave(player, true);
        // The hold at the arrival point happens only when the arrival cell was prepared
        // successfully.
        if (arrival != null && arrival.cell() != null) arrival.hold(player);
    }

    /** Powrót na stację treningową. Zwraca false, gdy stacji nie ma. */
    public boolean backToTraining(org.bukkit.entity.Player player) {
        if (training == null) return false;
        // The player is held at the arrival point before begin is called, the reverse of the order
        // used in leaveTraining.
        if (arrival != null && arrival.cell() != null) arrival.hold(player);
        training.begin(player);
        return true;
    }

    /** Powrót na stację po meczu, w trybie widza. Zwraca false, gdy stacji nie ma. */
    public boolean trainingAfterMatch(org.bukkit.entity.Player player) {
        if (training == null) return false;
        // The player is put into spectator mode before rejoining the station.
        player.setGameMode(org.bukkit.GameMode.SPECTATOR);
        training.begin(player);
        java.util.UUID id = player.getUniqueId();
        // Po chwili: gracz bez decku, bez meczu i nadal na stacji trafia na zbiórkę.
        getServer().getScheduler().runTaskLater(this, () -> {
            org.bukkit.entity.Player p = getServer().getPlayer(id);
            if (p == null || !p.isOnline()) return;
            // Players who have picked a deck, left the station, or entered a game are left alone;
            // only idle players at the station are sent to the hold.
            if (training.hasDeck(id) || !training.here(id)) return;
            if (games.gameOf(id) != null) return;
            if (arrival != null && arrival.cell() != null) arrival.hold(p);
        }, AFTER_MATCH_HOLD_TICKS);
        return true;
    }

    /** Opóźnienie sprawdzenia po meczu (20 ticków = 1 s). */
    static final long AFTER_MATCH_HOLD_TICKS = 200L;

    public Messages messages() {
        return messages;
    }

    public ResourcePackService resourcePacks() {
        return resourcePacks;
    }

    public MatchCommandGuard commandGuard() {
        return commandGuard;
    }

    public TeamDesk teamDesk() {
        return teamDesk;
    }

    public StaffWatch staffWatch() {
        return staffWatch;
    }

    public StaffPanel staffPanel() {
        return staffPanel;
    }

    public ObserverMode observers() {
        return observers;
    }

    public SkinService skins() {
        return skins;
    }

    /**
     * Czy gracz to sztab? Rola z StaffRights ORAZ ręczna lista `staff:` w konfiguracji.
     */
    public boolean isStaff(String name, java.util.UUID id) {
        // && binds tighter than ||, so this reads (staffRights present and isTeam) or inStaffList.
        // The config list is still checked when staffRights is null.
        return staffRights != null && staffRights.isTeam(id) || inStaffList(name, id);
    }

    /** Etykiety ról WDCZ. */
    public StaffRights staffRights() {
        return staffRights;
    }

    /** Czy gracz jest na liście staff w config. Dopasowanie po nicku LUB UUID. */
    boolean inStaffList(String name, java.util.UUID id) {
        // Both UUID forms are accepted. For example, the entries "Nick",
        // "123e4567-e89b-12d3-a456-426614174000" and "123e4567e89b12d3a456426614174000" all match,
        // compared without regard to case after trimming.
        String uuid = id.toString();
        String bare = uuid.replace("-", "");
        for (String entry : getConfig().getStringList("staff")) {
            String e = entry.trim();
            if (e.equalsIgnoreCase(name) || e.equalsIgnoreCase(uuid) || e.equalsIgnoreCase(bare)) return true;
        }
        // Returns false for an empty or missing staff list.
        return false;
    }

    public boolean keyConfigured() {
        return keyConfigured;
    }

    /**
     * Adres główny serwisu (schemat + host + port) wyciągnięty ze skonfigurowanego api-url.
     * Zabezpieczenie: nieparsowalne api-url = bezpieczny domyślny.
     */
    public String siteUrl() {
        // URI.create throws IllegalArgumentException for text it cannot parse; that falls through
        // to the default.
        try {
            java.net.URI api = java.net.URI.create(getConfig().getString("api-url", ""));
            // An empty api-url gives a URI with no host, so it also returns the default.
            if (api.getHost() == null || api.getHost().isBlank()) return "https://results.example";
            return (api.getScheme() == null ? "https" : api.getScheme())
                    + "://" + api.getHost()
                    + (api.getPort() > 0 ? ":" + api.getPort() : "");
        } catch (IllegalArgumentException e) {
            return "https://results.example";
        }
    }

    List<Models.MatchRef> lastReady() {
        return lastReady;
    }

    void rememberReady(List<Models.MatchRef> ready) {
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // show through lastReady.
        this.lastReady = List.copyOf(ready);
    }

    // --- Publiczne API dla innych pluginów ---

    @Override
    public Optional<Models.MatchRef> boundMatch() {
        // Delegates to the service's current binding; the service exists once onEnable has called
        // applyConfig.
        return service.bound();
    }

    @Override
    public CompletableFuture<Models.ResultResponse> reportResult(int score1, int score2) {
        // The future is returned at once; the network call runs on a scheduler async thread, so
        // the server thread does not wait on the API.
        CompletableFuture<Models.ResultResponse> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                future.complete(service.reportScore(score1, score2));
            } catch (ApiException e) {
                // An ApiException finishes the future exceptionally, so callers see it through the
                // future and not as a thrown exception.
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<Void> reportStats(List<Models.PlayerStat> stats) {
        // Works the same way as reportResult, but completes with null on success because stats
        // have no response body to return.
        CompletableFuture<Void> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                service.reportStats(stats);
                future.complete(null);
            } catch (ApiException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }
}
