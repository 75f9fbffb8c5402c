package pl.vellero.wdcz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WdczCommandTest {

    static Stand stand;
    static final Messages PL = new Messages("pl");

    @BeforeAll
    static void start() throws Exception {
        stand = new Stand("all");
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    @Test
    void statusCountsTournaments() {
        List<String> out = stand.console("wdcz status");
        assertTrue(out.contains(PL.get("status_ok", 2)), out.toString());
    }
}
