package pl.vellero.wdcz;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.configuration.file.FileConfiguration;

import standin.host.HostPlayer;
import standin.host.HostServer;
import standin.results.ResultsStandin;

/**
 * Thin test helper: the results stand-in and the stand-in host with WdczPlugin loaded and enabled as
 * the start does it (config.yml pointed at the stand-in, the given role and settings).
 */
public final class Stand implements AutoCloseable {

    public static final String KEY = "test-key";

    public final ResultsStandin results;
    public final HostServer server;
    public final WdczPlugin plugin;

    public Stand(String role, Map<String, Object> settings) throws Exception {
        results = new ResultsStandin(KEY, null).start(0);
        File dir = Files.createTempDirectory("wdcz").toFile();
        server = new HostServer(dir);
        server.printing(false);
        plugin = (WdczPlugin) server.load(WdczPlugin.class, new File(dir, "plugins/WDCZ"));
        plugin.saveDefaultConfig();
        FileConfiguration cfg = plugin.getConfig();
        cfg.set("api-url", results.url());
        cfg.set("api-key", KEY);
        cfg.set("auto.role", role);
        settings.forEach(cfg::set);
        plugin.saveConfig();
        if (!server.enable()) throw new IllegalStateException("WDCZ did not enable");
    }

    public Stand(String role) throws Exception {
        this(role, Map.of());
    }

    public HostPlayer join(String name) {
        HostPlayer p = server.join(name);
        run(5);
        return p;
    }

    /** Runs ticks, letting the plug-in's calls to the results stand-in land between them. */
    public void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.awaitAsync(10_000);
            server.tick();
        }
        server.awaitAsync(10_000);
        server.tick();
    }

    /** A console command, then a few ticks; what the console received. */
    public List<String> console(String line) {
        int from = server.console().received().size();
        server.dispatch(server.getConsoleSender(), line);
        run(3);
        List<String> all = server.console().received();
        return all.subList(from, all.size());
    }

    /** A player's command, then a few ticks; what the player received since. */
    public List<String> command(HostPlayer p, String line) {
        int from = p.received().size();
        p.command(line);
        run(3);
        List<String> all = p.received();
        synchronized (all) {
            return List.copyOf(all.subList(from, all.size()));
        }
    }

    /** A request to the results stand-in, as the web panel or another server sends it; the JSON reply. */
    public JsonObject call(String method, String path, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(results.url() + path))
                .header("Authorization", "Bearer " + KEY).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return JsonParser.parseString(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body())
                .getAsJsonObject();
    }

    @Override
    public void close() {
        server.shutdown();
        results.stop();
    }
}
