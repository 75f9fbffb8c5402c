package pl.vellero.wdcz;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The ControlZone API as the plugin uses it.
 */
public interface WdczApi {

    Optional<Models.MatchRef> boundMatch();

    CompletableFuture<Models.ResultResponse> reportResult(int score1, int score2);

    CompletableFuture<Void> reportStats(List<Models.PlayerStat> stats);
}
