/*
 * Runs Installer.install against the servers StandIns starts, then GameRunner.launch, and checks
 * the files, the cached state and the logged game output. Some tests rewrite files under
 * StandIns.DATA, the data those servers serve, and restore them in finally blocks, because DATA is
 * shared by every test in the JVM. lines collects the text of one log level and is also used by
 * GameRunnerTest.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.StandIns;
import dev.welrazo.nebula.auth.Account;
import dev.welrazo.nebula.core.Json;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Net;
import dev.welrazo.nebula.core.Settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Behind the subscription check: Installer.install, then GameRunner.launch, as Shell.play calls them. */
class InstallerTest {

    /**
     * Progress callbacks that discard every stage, detail and bar update, for tests that look only
     * at results.
     */
    static final Installer.Progress QUIET = new Installer.Progress() {
        public void stage(String title) {}
        public void detail(String text) {}
        public void bar(double fraction) {}
    };

    @Test
    void installsFromTheHostsAndStartsTheGameWithTheSettings(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Settings settings = Settings.get();
        // 768 MiB must reach the command as -Xmx768M. The 1024x600 size and javaPath are expected
        // to show up in the game's output.
        settings.memory = 768;
        settings.width = 1024;
        settings.height = 600;
        settings.jvmArgs = "-Dnebula.game.seconds=0";
        settings.javaPath = System.getProperty("java.home");

        GameFiles files = Installer.install(root, QUIET, settings.verifyFiles);
        try (Stream<Path> natives = Files.list(files.nativesDir())) {
            // Only natives for the running system are extracted, so exactly one entry is expected
            // in that folder.
            assertEquals(1, natives.count(), "only this system's natives are extracted");
        }
        // .nebula-pack.json in the version's mods folder records the game and loader versions,
        // 1.21.4 and 0.18.4.
        Object state = Json.parse(Files.readString(root.resolve("mods/nebula-1.21.4/.nebula-pack.json")));
        assertEquals("1.21.4 0.18.4", Json.str(state, "minecraft") + " " + Json.str(state, "loader"));

        List<Integer> exit = new CopyOnWriteArrayList<>();
        Account player = Account.local("Steve");
        // With seconds set to 0 the game is expected to exit on its own with code 0.
        GameRunner.launch(files, player, settings, exit::add);
        StandIns.await(() -> !exit.isEmpty());
        assertEquals(0, exit.get(0));
        String game = lines(Log.Level.GAME);
        // A local account is expected to report user type legacy, with its uuid written without
        // dashes.
        assertTrue(game.contains("player: Steve (" + player.dashless() + ", legacy)"), game);
        assertTrue(game.contains("screen: 1024x600"), game);
        // Mods are expected to come from the version's own folder under mods.
        assertTrue(game.contains("fabric.addMods: " + root.resolve("mods").resolve("nebula-1.21.4")), game);
        assertTrue(game.contains("java: " + System.getProperty("java.home")), game);
        assertTrue(lines(Log.Level.INFO).contains("-Xmx768M"));
    }

    @Test
    void aSecondInstallDownloadsNothing(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Installer.install(root, QUIET, false);
        // Only the log lines added after the first install are checked, and they must include the
        // line reporting that every file is already present.
        int before = Log.lines().size();
        Installer.install(root, QUIET, false);
        List<String> after = Log.lines().subList(before, Log.lines().size()).stream().map(Log.Line::text).toList();
        assertTrue(after.contains("все файлы на месте"), after.toString());
    }

    @Test
    void onlyStrictModeFetchesACorruptedLibraryAgain(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        GameFiles files = Installer.install(root, QUIET, false);
        Path library = files.classpath().stream().filter(p -> p.toString().contains("brigadier")).findFirst().orElseThrow();
        String good = Net.sha1(library);
        // Overwrites the library with zeros of the same length, so its size still matches but its
        // SHA-1 does not.
        Files.write(library, new byte[(int) Files.size(library)]);

        // With false, only the size is compared and the zeroed file is kept. With true the SHA-1
        // is compared, and the good file is fetched again.
        Installer.install(root, QUIET, false);
        assertNotEquals(good, Net.sha1(library), "the size matches, so size-only mode keeps the file");
        Installer.install(root, QUIET, true);
        assertEquals(good, Net.sha1(library));
    }

    @Test
    void aFileThatDoesNotMatchItsSha1Fails(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Path client;
        // Finds the client jar in the served data and corrupts it, so its hash no longer matches
        // what the manifest expects.
        try (Stream<Path> files = Files.walk(StandIns.DATA.resolve("piston-data.mojang.com"))) {
            client = files.filter(p -> p.endsWith("client.jar")).findFirst().orElseThrow();
        }
        byte[] real = Files.readAllBytes(client);
        Files.write(client, "not the client".getBytes());
        try {
            IOException error = assertThrows(IOException.class, () -> Installer.install(root, QUIET, false));
            assertTrue(error.getMessage().contains("контрольная сумма"), error.getMessage());
            // The failed download must not be left at its final path under versions.
            assertFalse(Files.exists(root.resolve("versions/nebula-1.21.4/nebula-1.21.4.jar")));
        } finally {
            // Restores the original bytes, so later tests in this JVM get a good client jar.
            Files.write(client, real);
        }
    }

    @Test
    void aVersionTheManifestLacksFails(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Path manifest = StandIns.DATA.resolve("piston-meta.mojang.com/mc/game/version_manifest_v2.json");
        String real = Files.readString(manifest);
        // An empty version list makes 1.21.11 unknown, so installing it must fail with a message
        // naming that version.
        Files.writeString(manifest, "{\"versions\": []}");
        try {
            IOException error = assertThrows(IOException.class,
                    () -> Installer.install(root, GameVersion.MC_1_21_11, QUIET, false));
            assertEquals("Mojang не отдаёт версию 1.21.11", error.getMessage());
        } finally {
            // Restores the manifest for the tests that run later.
            Files.writeString(manifest, real);
        }
    }

    @Test
    void aFabricLibraryWinsOverTheVanillaOneOfTheSameName(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Installer.install(root, QUIET, false);
        // The first install caches the Fabric profile here. The test edits the cache and expects
        // the next install to use the edited copy.
        Path cached = root.resolve("versions/fabric-1.21.4-0.18.4.json");
        Object profile = Json.parse(Files.readString(cached));
        // Adds brigadier 1.3.11 to the Fabric libraries and puts an empty jar at its library path.
        // The classpath must then hold that copy and no 1.3.10 entry.
        Json.arr(Json.get(profile, "libraries")).add(Map.of("name", "com.mojang:brigadier:1.3.11",
                "url", "https://maven.fabricmc.net/"));
        Files.writeString(cached, Json.write(profile));
        Path fabricCopy = root.resolve("libraries/com/mojang/brigadier/1.3.11/brigadier-1.3.11.jar");
        Files.createDirectories(fabricCopy.getParent());
        Files.createFile(fabricCopy);

        List<Path> classpath = Installer.install(root, QUIET, false).classpath();
        assertTrue(classpath.contains(fabricCopy));
        assertFalse(classpath.stream().anyMatch(p -> p.toString().contains("1.3.10")), classpath.toString());
    }

    /**
     * Joins the text of every log line at one level with newlines, so callers can check it with
     * contains.
     */
    static String lines(Log.Level level) {
        return Log.lines().stream().filter(l -> l.level() == level).map(Log.Line::text).collect(Collectors.joining("\n"));
    }
}
