// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

// A map with its renderers; render(player) draws them on a 128x128 canvas.
public class HostMap implements MapView {
    private final int id;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();

    HostMap(int id) {
        this.id = id;
    }

    public static final class Canvas implements MapCanvas {
        public final byte[] pixels = new byte[128 * 128];

        @Override
        public void setPixel(int x, int y, byte color) {
            if (x >= 0 && x < 128 && y >= 0 && y < 128) pixels[y * 128 + x] = color;
        }
    }

    public Canvas render(Player player) {
        Canvas c = new Canvas();
        for (MapRenderer r : renderers) r.render(this, c, player);
        return c;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public List<MapRenderer> getRenderers() {
        return List.copyOf(renderers);
    }

    @Override
    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) renderers.add(renderer);
    }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    // Cursor tracking and locking change nothing that is read here.
    @Override
    public void setTrackingPosition(boolean trackingPosition) {
    }

    @Override
    public void setUnlimitedTracking(boolean unlimited) {
    }

    @Override
    public void setLocked(boolean locked) {
    }
}
