// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import org.bukkit.Bukkit;

// A player profile: id and name, never textures (no skin service here).
public class HostProfile implements PlayerProfile {
    private UUID id;
    private String name;

    public HostProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean hasTextures() {
        return false;
    }

    // Offline mode: the id comes from the name, the name from players seen.
    @Override
    public boolean complete(boolean textures) {
        if (id == null && name != null) id = HostServer.offlineId(name);
        if (name == null && id != null && Bukkit.getServer() instanceof HostServer s) name = s.knownName(id);
        return id != null && name != null && !textures;
    }
}
