package pl.vellero.wdcz;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Czy tożsamość graczy na serwerze jest weryfikowana.
 *
 * Dwie drogi: online-mode=true albo weryfikacja przez Velocity
 * (config/paper-global.yml: proxies.velocity.enabled +
 * proxies.velocity.online-mode + niepusty proxies.velocity.secret).
 */
public final class SecureLogin {

    private SecureLogin() {
    }

    public static boolean verified() {
        // Short-circuits, so with online mode on the file is never read.
        return Bukkit.getOnlineMode()
                || velocityOnline(new File("config", "paper-global.yml"));
    }

    /** Wymaga wszystkich trzech ustawień Velocity naraz. */
    static boolean velocityOnline(File global) {
        // A missing path or a directory means no Velocity verification. The relative path resolves
        // against the working directory.
        if (!global.isFile()) {
            return false;
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(global);
        // The keys are read under proxies.velocity. Absent booleans count as false, and a missing
        // or whitespace-only secret fails the check.
        return yml.getBoolean("proxies.velocity.enabled", false)
                && yml.getBoolean("proxies.velocity.online-mode", false)
                && !yml.getString("proxies.velocity.secret", "").isBlank();
    }
}
