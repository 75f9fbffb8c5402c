// Stand-in of the outside results web service (WDCZ's ApiClient talks to it); not the real service.
package standin.results;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain in-memory HTTP server on 127.0.0.1 answering the plug-in's ApiClient under /api/v1. It checks
 * the bearer key and computes every answer from {@link ResultsState}, which starts from data.json.
 */
public final class ResultsStandin {
    static final String BASE = "/api/v1";
    /** Nulls are kept: some readers need a key present with a JSON null value. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final String key;
    private final ResultsState state;
    private HttpServer server;

    public ResultsStandin(String key, Path dataFileOrNull) throws IOException {
        this.key = key;
        String text;
        if (dataFileOrNull != null) text = Files.readString(dataFileOrNull, StandardCharsets.UTF_8);
        else try (InputStream in = ResultsStandin.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IOException("standin/results/data.json not on the classpath");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        this.state = new ResultsState(JsonParser.parseString(text).getAsJsonObject());
    }

    public ResultsStandin start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + BASE; }

    /** For tests: a copy of the whole state (data.json as changed by what the plug-in sent). */
    public JsonObject data() { return state.data(); }

    /** For tests: what the game server {@code serverId} last reported (presence, poll, metrics), or null. */
    public JsonObject reported(String serverId) { return state.serverReport(serverId); }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        ResultsState.Reply reply;
        try {
            reply = answer(ex);
        } catch (ResultsState.Fail f) {
            reply = ResultsState.error(f.status, f.code, f.getMessage());
        } catch (RuntimeException e) {
            reply = ResultsState.error(400, "BAD_REQUEST", String.valueOf(e.getMessage()));
        }
        byte[] out = reply.bytes() != null ? reply.bytes() : GSON.toJson(reply.json()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.bytes() != null ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (var body = ex.getResponseBody()) { body.write(out); }
        ex.close();
    }

    private ResultsState.Reply answer(HttpExchange ex) throws IOException {
        if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization")))
            return ResultsState.error(401, "UNAUTHORIZED", "Nieprawidłowy klucz API");
        String raw = ex.getRequestURI().getRawPath();
        if (!raw.startsWith(BASE + "/")) return ResultsState.error(404, "NOT_FOUND", "Nie ma takiej ścieżki: " + raw);
        List<String> path = new ArrayList<>();
        for (String s : raw.substring(BASE.length() + 1).split("/")) path.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        Map<String, String> query = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        return state.handle(ex.getRequestMethod(), path, query, body);
    }

    /** Alone: {@code ResultsStandin <key> [port, default 8085] [data file]}. */
    public static void main(String[] args) throws IOException {
        String key = args.length > 0 ? args[0] : "dev-key";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8085;
        ResultsStandin s = new ResultsStandin(key, args.length > 2 ? Path.of(args[2]) : null).start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in of the results service: " + s.url());
    }
}
