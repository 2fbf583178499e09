/*
 * Runs the mod's game tests on a host started with --gametest, capturing their summary, and
 * expects no failures and 127 passes.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** In a JVM of its own (each test class is), so the run sees the start alone, as the command does. */
class GameTestRunTest {
    @TempDir
    Path dir;

    /** The mod's game tests, found and run through the start, all pass (the README says which skip their mod). */
    @Test
    void theModsGameTestsAllPass() throws Exception {
        GameHost host = GameHost.start("--gametest", "--world", dir.resolve("world").toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> failed = GameTests.run(host.server, new PrintStream(out, true, StandardCharsets.UTF_8));
        // The host is stopped before the assertions, so a failed assertion does not leave the
        // server running.
        host.stop();
        assertEquals(List.of(), failed);
        // The count pins the number of game tests, so adding or removing one changes it.
        assertEquals("127 passed, 0 failed", out.toString(StandardCharsets.UTF_8).strip());
    }
}
