package dev.welrazo.nebula.game;

import dev.welrazo.nebula.StandIns;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModrinthTest {

    @Test
    void theExtrasInstallTheirPrimaryFileForTheActiveVersionAndShowAsInstalled(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        for (Modrinth.Extra extra : Modrinth.EXTRAS) Modrinth.install(extra.slug(), root);

        assertEquals(List.of("BetterF3 13.0.0", "In-Game Account Switcher 9.0.2", "No Chat Reports 2.11.0"),
                Mods.list(root).stream().map(m -> m.display() + " " + m.version()).toList());
        for (Modrinth.Extra extra : Modrinth.EXTRAS) assertTrue(Modrinth.installed(root, extra.slug()), extra.slug());
        try (Stream<Path> files = Files.list(GameVersion.MC_1_21_4.mods(root))) {
            assertTrue(files.noneMatch(f -> f.toString().contains("sources")), "the primary file, not the first one");
        }
    }

    @Test
    void aGameVersionWithoutAFabricVersionIsRefused(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        GameVersion.choose(GameVersion.MC_1_21_11);
        IOException error = assertThrows(IOException.class, () -> Modrinth.install("betterf3", root));
        assertEquals("Для 1.21.11 версии нет", error.getMessage());
    }
}
