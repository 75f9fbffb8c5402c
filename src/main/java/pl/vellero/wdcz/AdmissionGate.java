package pl.vellero.wdcz;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Bramka dostępu: przed wejściem gracza pyta API, czy wolno go wpuścić.
 * Tryb gate.mode: auto (domyślnie); on — brak klucza lub awaria API oznacza odmowę;
 * off — bramka wyłączona.
 */
public final class AdmissionGate implements Listener {

    private final WdczPlugin plugin;
    /** Czy ostatnia odpowiedź API wymuszała bramkę (Admission.enforce).
     *  Przy awarii API w trybie auto decyduje, czy odmówić wejścia. */
    private volatile Boolean enforced;

    public AdmissionGate(WdczPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Skips players that an earlier listener already refused, so their refusal and its message
        // stay as they were.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        // Case-insensitive, so "ON" works like "on"; any value other than "on" or "off" behaves
        // like auto.
        String mode = plugin.getConfig().getString("gate.mode", "auto").toLowerCase(Locale.ROOT);
        // Uprawnienia zespołu (i reguły) kasujemy przed sprawdzeniem; nadajemy je dopiero wpuszczonym.
        plugin.staffRights().mark(event.getUniqueId(), false);
        plugin.staffRights().markRules(event.getUniqueId(), false, false);
        // Runs after the reset above, so with the gate off no player keeps staff rights from an
        // earlier check.
        if (mode.equals("off")) return;
        // Bypassed players enter without an API call and without staff rights.
        if (bypass(event)) return;
        // Without a key, auto lets everyone in, while on refuses everyone.
        if (!plugin.keyConfigured()) {
            if (mode.equals("on")) {
                deny(event, Messages.both("gate_unavailable"));
            }
            return;
        }
        Models.Admission a;
        try {
            // A missing address is sent as null, not as an empty string.
            String inet = event.getAddress() == null ? null : event.getAddress().getHostAddress();
            a = plugin.service().admission(event.getUniqueId().toString(), event.getName(), inet);
        } catch (ApiException e) {
            plugin.getLogger().warning("Bramka: nie udało się sprawdzić gracza "
                    + event.getName() + ": " + e.getMessage());
            // Awaria API: odmawiamy w trybie on albo gdy poprzednia odpowiedź wymuszała bramkę;
            // w pozostałych przypadkach gracz wchodzi.
            if (mode.equals("on") || Boolean.TRUE.equals(enforced)) {
                deny(event, Messages.both("gate_unavailable"));
            }
            return;
        }
        // Only successful responses update this flag. It starts as null, so before the first
        // answer an API failure in auto mode lets players in.
        enforced = a.enforce();
        // Uprawnienia zespołu (rola + reguły) tylko dla wpuszczonych.
        boolean admitted = a.enforce() && a.allow();
        plugin.staffRights().mark(event.getUniqueId(), admitted && a.staff());
        plugin.staffRights().markRules(event.getUniqueId(), admitted && a.owner(), admitted && a.stopAll());
        // Status obserwatora tylko dla wpuszczonych; pozostałym jest kasowany.
        if (plugin.observers() != null) {
            plugin.observers().admit(event.getUniqueId(),
                    admitted ? a.observer() : null);
        }
        // Obserwacje zespołu tylko dla wpuszczonych.
        if (plugin.staffWatch() != null) {
            plugin.staffWatch().admit(event.getUniqueId(), admitted ? a.watch() : null);
        }
        // Panel zespołu i wyciszenie tylko dla wpuszczonych.
        if (plugin.teamDesk() != null) {
            plugin.teamDesk().admit(event.getUniqueId(), admitted && a.panel(), admitted ? a.mutedUntil() : null);
        }
        // A refusal needs both enforce and not allow; a null reason falls through to the generic
        // message.
        if (a.enforce() && !a.allow()) {
            String reason = a.reason() == null ? "" : a.reason();
            String msg;
            switch (reason) {
                case "not_linked" -> msg = Messages.both("gate_not_linked",
                        a.url() == null ? site() + "/link" : a.url(), a.code());
                case "banned" -> msg = Messages.both("gate_banned",
                        a.message() == null ? "" : a.message());
                case "other_server" -> msg = Messages.both("gate_other_server",
                        a.message() == null ? site() : a.message());
                default -> msg = Messages.both("gate_no_match", site());
            }
            deny(event, msg);
        }
    }

    /**
     * Checked in order: operator, staff list, then gate.bypass. Entries are trimmed and compared
     * case-insensitively to the name, the dashed UUID or the 32-character UUID without dashes.
     */
    private boolean bypass(AsyncPlayerPreLoginEvent event) {
        // operatorzy omijają bramkę
        if (Bukkit.getOfflinePlayer(event.getUniqueId()).isOp()) return true;
        // gracze z listy zespołu omijają bramkę
        if (plugin.inStaffList(event.getName(), event.getUniqueId())) return true;
        List<String> bypass = plugin.getConfig().getStringList("gate.bypass");
        String uuid = event.getUniqueId().toString();
        String noDash = uuid.replace("-", "");
        for (String entry : bypass) {
            String e = entry.trim();
            if (e.equalsIgnoreCase(event.getName()) || e.equalsIgnoreCase(uuid)
                    || e.equalsIgnoreCase(noDash)) return true;
        }
        return false;
    }

    private String site() {
        try {
            String host = URI.create(plugin.getConfig().getString("api-url", "")).getHost();
            return host == null || host.isBlank() ? "gateway.example" : host;
        } catch (IllegalArgumentException e) {
            return "gateway.example";
        }
    }

    private static void deny(AsyncPlayerPreLoginEvent event, String text) {
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, Component.text(text));
    }
}
