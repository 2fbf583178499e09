package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** In a JVM of its own (each test class is), so the run sees the start alone, as the command does. */
class GameTestRunTest {
    @TempDir
    Path dir;

    /** The mod's game tests, run through the start; only those the README names may fail. */
    @Test
    void theGameTestsPassButThoseTheReadmeNames() throws Exception {
        GameHost host = GameHost.start("--gametest", "--world", dir.resolve("world").toString());
        List<String> failed = GameTests.run(host.server, new PrintStream(OutputStream.nullOutputStream()));
        host.stop();
        String readme = Files.readString(Path.of("README.md"));
        List<String> named = readme.substring(readme.indexOf("## Game tests")).lines()
                .filter(l -> l.startsWith("- `")).map(l -> l.substring(3, l.indexOf('`', 3))).toList();
        assertEquals(List.of(), failed.stream().filter(t -> !named.contains(t)).toList());
    }
}
