/*
 * Checks that Log keeps lines in memory with their level, capped at 5000, while its file receives
 * every line written after toFile.
 */
package dev.welrazo.nebula.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogTest {

    @Test
    void linesKeepTheirLevelGoToTheFileAndStayBounded(@TempDir Path home) throws Exception {
        Path file = home.resolve("logs/launcher.log");
        Log.toFile(file);
        Log.warn("первая");
        for (int i = 0; i < 6000; i++) Log.game("строка " + i);

        List<Log.Line> lines = Log.lines();
        assertEquals(5000, lines.size());
        assertEquals(new Log.Line(lines.get(0).time(), "строка 1000", Log.Level.GAME), lines.get(0));
        List<String> written = Files.readAllLines(file);
        assertEquals(6001, written.size());
        assertTrue(written.get(0).endsWith(" WARN первая"), written.get(0));
    }
}
