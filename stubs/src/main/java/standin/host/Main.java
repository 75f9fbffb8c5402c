// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import standin.results.ResultsStandin;

// The start: results stand-in, config.yml, the plug-in jars of serverDir/plugins, 20 ticks a second, console lines from stdin.
// Args: [serverDir (default run)] [auto.role]
public final class Main {
    static final String KEY = "standin-key";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "run");
        String role = args.length > 1 ? args[1] : null;
        logToStdout();
        ResultsStandin results = new ResultsStandin(KEY, null).start(0);
        System.out.println("Results stand-in: " + results.url() + " (key " + KEY + ")");
        File plugins = new File(dir, "plugins");
        File[] jars = plugins.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            System.out.println("No plug-in jar in " + plugins);
            results.stop();
            System.exit(1);
        }
        HostServer server = new HostServer(dir);
        server.printing(true);
        try {
            for (File jar : jars) {
                // Unlike Paper, where a plug-in's own saveDefaultConfig copies config.yml only
                // when the file is missing and then leaves it alone, this host writes the file
                // itself before each load and rewrites api-url and api-key on every start.
                writeConfig(jar, new File(plugins, "WDCZ/config.yml"), results.url(), role);
                server.load(jar);
            }
        } catch (Exception e) {
            Logger.getLogger("Server").log(java.util.logging.Level.SEVERE, "Could not load the plug-ins", e);
            results.stop();
            System.exit(1);
        }
        server.enable();
        System.out.println("Ready: type console lines (shared/specs/console.md), stop to end.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        boolean echo = System.console() == null;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
                // stdin closed: the server keeps running
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        long resume = 0;
        while (true) {
            for (String l; System.nanoTime() >= resume && (l = lines.poll()) != null; ) {
                String s = l.strip();
                if (echo && !s.isEmpty()) System.out.println("> " + s);
                if (s.equals("stop")) {
                    server.shutdown();
                    results.stop();
                    System.out.println("Stopped.");
                    System.exit(0);
                }
                // The Paper console has no "wait" command. Here "wait <seconds>" is handled by the
                // host and never reaches the plug-ins. Console lines after it are held back for
                // that many seconds while ticks keep running.
                if (s.startsWith("wait ")) resume = System.nanoTime() + (long) (Double.parseDouble(s.substring(5).strip()) * 1e9);
                else server.console().line(s);
            }
            server.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
            else if (sleep < -1_000_000_000L) next = System.nanoTime();
        }
    }

    // Log records on stdout as "[LEVEL] [logger] message".
    private static void logToStdout() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                StringBuilder sb = new StringBuilder("[" + r.getLevel() + "] [" + r.getLoggerName() + "] "
                        + (r.getParameters() == null ? r.getMessage() : java.text.MessageFormat.format(r.getMessage(), r.getParameters())));
                if (r.getThrown() != null) {
                    StringWriter w = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(w));
                    sb.append('\n').append(w.toString().stripTrailing());
                }
                System.out.println(sb);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    // First start: the jar's config.yml; then api-url, api-key (and auto.role) set, the rest as the user left it.
    static void writeConfig(File jar, File config, String url, String role) throws IOException {
        List<String> lines;
        if (config.exists()) lines = new ArrayList<>(Files.readAllLines(config.toPath(), StandardCharsets.UTF_8));
        else try (JarFile jf = new JarFile(jar)) {
            if (jf.getJarEntry("config.yml") == null) return;
            try (InputStream in = jf.getInputStream(jf.getJarEntry("config.yml"))) {
                lines = new ArrayList<>(new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList());
            }
        }
        if (lines.stream().noneMatch(l -> l.startsWith("api-url:"))) return;
        set(lines, null, "api-url", url);
        set(lines, null, "api-key", KEY);
        if (role != null) set(lines, "auto", "role", role);
        Files.createDirectories(config.getParentFile().toPath());
        Files.write(config.toPath(), lines, StandardCharsets.UTF_8);
    }

    // Sets "key: value" at the top level (section null) or one level under "section:"; appends it when absent.
    private static void set(List<String> lines, String section, String key, String value) {
        boolean in = section == null;
        int end = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            boolean top = !l.isEmpty() && !Character.isWhitespace(l.charAt(0)) && !l.startsWith("#");
            if (section != null && top) {
                if (in) {
                    end = i;
                    break;
                }
                in = l.startsWith(section + ":");
                continue;
            }
            if (!in) continue;
            String t = l.stripLeading();
            if (t.startsWith(key + ":") && (section == null ? top : !top)) {
                lines.set(i, l.substring(0, l.length() - t.length()) + key + ": " + value);
                return;
            }
        }
        if (section == null) lines.add(key + ": " + value);
        else if (in) lines.add(end, "  " + key + ": " + value);
        else {
            lines.add(section + ":");
            lines.add("  " + key + ": " + value);
        }
    }
}
