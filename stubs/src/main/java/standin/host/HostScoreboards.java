// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import org.bukkit.scoreboard.ScoreboardManager;

public class HostScoreboards implements ScoreboardManager {
    private final HostScoreboard main = new HostScoreboard();

    @Override
    public HostScoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public HostScoreboard getNewScoreboard() {
        return new HostScoreboard();
    }
}
