package pl.vellero.wdcz.anticheat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Instalacja konfiguracji GrimAC - ustawienia niosa sie z jarem w resources
 * i sa zapisywane tylko wtedy, gdy jar GrimAC stoi w katalogu pluginow.
 */
public final class GrimFiles {

    /**
     * Each name is read from the classpath under /grim/ and written under the same name. A name
     * missing from the jar is skipped.
     */
    static final String[] FILES = {"config.yml", "punishments.yml"};

    private GrimFiles() {
    }

    static boolean grimPresent(File pluginsDir) {
        String[] names = pluginsDir.list();
        if (names == null) {
            return false;
        }
        for (String n : names) {
            // Only the file name is checked. It must start with lowercase "grimac-" and end in
            // ".jar", and case matters.
            if (n.startsWith("grimac-") && n.endsWith(".jar")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zapisuje konfig Grima do {@code plugins/GrimAC/}. Zwraca liczbe
     * zmienionych plikow ({@code 0} takze gdy katalogu nie da sie utworzyc),
     * albo {@code -1}, gdy GrimAC nie stoi na serwerze.
     */
    public static int install(File pluginsDir, Logger log) {
        if (!grimPresent(pluginsDir)) {
            return -1;
        }
        File dir = new File(pluginsDir, "GrimAC");
        // isDirectory comes first because mkdirs returns false for a directory that already
        // exists, which would otherwise count as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            log.warning("Antycheat: nie da się utworzyć " + dir);
            return 0;
        }
        int changed = 0;
        for (String name : FILES) {
            try (InputStream in = GrimFiles.class.getResourceAsStream("/grim/" + name)) {
                if (in == null) {
                    continue; // zbudowano bez tego pliku
                }
                byte[] want = in.readAllBytes();
                File target = new File(dir, name);
                // Identical bytes leave the file untouched, so the return value counts only real
                // writes.
                if (target.isFile() && Arrays.equals(Files.readAllBytes(target.toPath()), want)) {
                    continue; // juz jest
                }
                Files.write(target.toPath(), want);
                changed++;
            } catch (IOException e) {
                // A failure on one file is logged and the loop goes on with the next, so the count
                // may be partial.
                log.warning("Antycheat: nie udało się zapisać ustawień Grima (" + name + "): " + e.getMessage());
            }
        }
        // Baza wykryc Grima jest usuwana przy kazdej instalacji.
        for (String db : new String[]{"violations.sqlite", "violations.sqlite-journal"}) {
            File f = new File(dir, db);
            // Only files that existed and were deleted are logged. A failed delete is silent.
            if (f.isFile() && f.delete()) {
                log.info("Antycheat: usunięta baza wykryć Grima (" + db + ")");
            }
        }
        if (changed > 0) {
            log.info("Antycheat: ustawienia Grima zapisane ("
                    + changed + " " + (changed == 1 ? "plik" : "pliki") + ")");
        }
        return changed;
    }
}
