/*
 * Launches the Fabric KnotClient class from the test classpath through GameRunner, using
 * hand-built GameFiles, and checks the logged command, the game's output, the one-game-at-a-time
 * rule and stop. The command goes to the log at INFO level and the game's output at GAME level,
 * and InstallerTest.lines reads both. The exit code arrives at the callback passed to launch.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.StandIns;
import dev.welrazo.nebula.auth.Account;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Settings;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameRunnerTest {

    @Test
    void fillsThePlaceholdersHidesTheTokenAndRefusesASecondLaunchUntilStopped(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Settings settings = Settings.get();
        settings.fullscreen = true;
        // With -Dnebula.game.seconds=30 the test expects the game still to be running for the
        // second launch and to end only through stop. InstallerTest passes 0 and gets exit code 0.
        settings.jvmArgs = "-Dnebula.game.seconds=30  -Dnatives=${natives_directory}";
        Path game = Path.of(KnotClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The classpath lists the same jar twice, and the command is expected to carry it once
        // after -cp. ${no_such_value} has nothing to fill it and stays as written.
        GameFiles files = new GameFiles("nebula-1.21.4", "1.21.4", root.resolve("mods/nebula-1.21.4"),
                KnotClient.class.getName(), List.of(game, game), root, root.resolve("assets"), "19",
                root.resolve("natives"), List.of("-Dkept=${no_such_value}"),
                List.of("--username", "${auth_player_name}", "--uuid", "${auth_uuid}", "--userType", "${user_type}"));
        Account player = new Account(Account.Kind.MICROSOFT, "Alex", "0123abcd-0000-0000-0000-000000000000",
                "secret-token", "42", "refresh", Long.MAX_VALUE);

        List<Integer> exit = new CopyOnWriteArrayList<>();
        GameRunner.launch(files, player, settings, exit::add);
        StandIns.await(() -> InstallerTest.lines(Log.Level.GAME).contains("fabric.addMods"));
        String command = InstallerTest.lines(Log.Level.INFO);
        // The logged command must show, in this order, the filled natives path, the unfilled
        // placeholder, a single classpath entry and the main class.
        assertTrue(command.contains("-Dnatives=" + root.resolve("natives") + " -Dkept=${no_such_value} -cp " + game
                + " " + KnotClient.class.getName()), command);
        // The access token must not appear anywhere in the logged command.
        assertFalse(command.contains("secret-token"), command);
        String output = InstallerTest.lines(Log.Level.GAME);
        // The uuid is expected without dashes, and the Microsoft account is expected to report
        // user type msa.
        assertTrue(output.contains("player: Alex (0123abcd000000000000000000000000, msa)"), output);
        assertTrue(output.contains("screen: fullscreen"), output);

        // A second launch while the first one runs throws before its null callback could be used.
        IOException twice = assertThrows(IOException.class, () -> GameRunner.launch(files, player, settings, null));
        assertEquals("Игра уже запущена", twice.getMessage());
        // stop ends the game. The callback then gets a nonzero exit code and isRunning turns
        // false.
        GameRunner.stop();
        StandIns.await(() -> !exit.isEmpty());
        assertNotEquals(0, exit.get(0));
        assertFalse(GameRunner.isRunning());
    }
}
