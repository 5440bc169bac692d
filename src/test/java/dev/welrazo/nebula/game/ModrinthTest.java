/*
 * Installs the extras listed in Modrinth.EXTRAS into the active version's mods folder, then checks
 * the files, the names Mods.list reports and Modrinth.installed. It also covers replacing an older
 * jar of the same extra, matching against slug words, the install chip on the mods page, and a
 * game version that has no version to offer.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.StandIns;
import dev.welrazo.nebula.ui.Shell;
import dev.welrazo.nebula.ui.widgets.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModrinthTest {

    @Test
    void theExtrasInstallTheirPrimaryFileForTheActiveVersionAndShowAsInstalled(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        // Installs every extra by slug. The jars are expected under 1.21.4's mods folder, the
        // version active in a fresh folder.
        for (Modrinth.Extra extra : Modrinth.EXTRAS) Modrinth.install(extra.slug(), root);

        // Mods.list reports each jar's display name and version, in this order.
        assertEquals(List.of("BetterF3 13.0.0", "In-Game Account Switcher 9.0.2", "No Chat Reports 2.11.0"),
                Mods.list(root).stream().map(m -> m.display() + " " + m.version()).toList());
        for (Modrinth.Extra extra : Modrinth.EXTRAS) assertTrue(Modrinth.installed(root, extra.slug()), extra.slug());
        try (Stream<Path> files = Files.list(GameVersion.MC_1_21_4.mods(root))) {
            // A project version can carry more than one file. The primary one is expected, never a
            // sources jar.
            assertTrue(files.noneMatch(f -> f.toString().contains("sources")), "the primary file, not the first one");
        }
    }

    @Test
    void anExtraReplacesOnlyItsOwnOlderJarAndAModNamedInsideASlugLeavesThatExtraToInstall(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Path mods = GameVersion.MC_1_21_4.mods(root);
        // The setup has an older No Chat Reports jar, another mod whose file name also begins with
        // "No", and a mod whose name is only one word of another extra's slug.
        StandIns.mod(mods.resolve("NoChatReports-FABRIC-v2.10.0.jar"), "nochatreports", "No Chat Reports");
        StandIns.mod(mods.resolve("NotEnoughAnimations-1.9.jar"), "notenoughanimations", "Not Enough Animations");
        StandIns.mod(mods.resolve("Game-1.0.jar"), "game", "Game");

        // Installing no-chat-reports swaps only its own older jar for 2.11.0, and the other jar
        // beginning with "No" stays.
        Modrinth.install("no-chat-reports", root);
        assertFalse(Files.exists(mods.resolve("NoChatReports-FABRIC-v2.10.0.jar")));
        assertTrue(Files.exists(mods.resolve("NoChatReports-FABRIC-v2.11.0.jar")));
        assertTrue(Files.exists(mods.resolve("NotEnoughAnimations-1.9.jar")), "another mod that begins with «no»");

        // A jar with id game does not count as in-game-account-switcher being installed, so that
        // extra's chip still has something to install.
        assertFalse(Modrinth.installed(root, "in-game-account-switcher"), "«game» is only a word of the slug");
        Shell shell = StandIns.shell("mods");
        Button chip = shell.page("mods").children.stream().filter(w -> w instanceof Button b
                && b.label.equals("In-Game Account Switcher")).map(Button.class::cast).findFirst().orElseThrow();
        // The chip may start disabled, so the test waits until it is enabled, clicks its centre,
        // then waits for the install to finish.
        StandIns.await(() -> chip.enabled);
        StandIns.click(shell, chip.x + chip.w / 2, chip.y + chip.h / 2);
        StandIns.await(() -> Modrinth.installed(root, "in-game-account-switcher"));
    }

    @Test
    void aGameVersionWithoutAFabricVersionIsRefused(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        // With 1.21.11 made active, install is refused with a message naming that version.
        GameVersion.choose(GameVersion.MC_1_21_11);
        IOException error = assertThrows(IOException.class, () -> Modrinth.install("betterf3", root));
        assertEquals("Для 1.21.11 версии нет", error.getMessage());
    }
}
