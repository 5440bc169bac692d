/*
 * Tests Mods.sync as Shell runs it at start, checking its return count, the files it leaves in a
 * version's mods folder and when it refuses. Each test builds its own root with StandIns.freshRoot
 * under a JUnit temp folder. Pack jars are planted in the folder that PackSync.packMods gives for
 * StandIns.pack() and a version, and sync is expected to copy them into that version's mods
 * folder. The last two tests take the release site away: one points the nebula.site property at a
 * local server that sends a bad digest, and the other calls StandIns.site(false).
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.StandIns;
import dev.welrazo.nebula.stubs.Stubs;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pack preparation that Shell runs at start: Mods.sync, with PackSync and ReleaseUpdate behind it. */
class PackSyncTest {

    @Test
    void thePackAndTheDlcLandOnceAndAJarSwitchedOffStaysOff(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        // One extra pack jar plus the DLC means the first sync should install exactly two jars.
        StandIns.mod(PackSync.packMods(StandIns.pack(), GameVersion.MC_1_21_4).resolve("Sodium.jar"), "sodium", "Sodium");
        Path mods = GameVersion.MC_1_21_4.mods(root);

        assertEquals(2, Mods.sync(root));
        assertTrue(Files.isRegularFile(mods.resolve("nebula-dlc-1.0.2.jar")));
        // A second sync with nothing changed is expected to copy nothing and return 0.
        assertEquals(0, Mods.sync(root));

        // Toggling sodium is expected to rename its jar with the Mods.DISABLED suffix; the next
        // sync must not take the plain name as missing and copy it back.
        Mods.toggle(Mods.list(root).stream().filter(m -> m.id().equals("sodium")).findFirst().orElseThrow());
        assertEquals(0, Mods.sync(root));
        assertFalse(Files.exists(mods.resolve("Sodium.jar")));
        assertTrue(Files.exists(mods.resolve("Sodium.jar" + Mods.DISABLED)));
    }

    @Test
    void aChangedPackJarIsCopiedAgainAndOneThePackDroppedIsRemoved(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Path pack = PackSync.packMods(StandIns.pack(), GameVersion.MC_1_21_4), mods = GameVersion.MC_1_21_4.mods(root);
        StandIns.mod(pack.resolve("Sodium.jar"), "sodium", "Sodium");
        StandIns.mod(pack.resolve("Iris.jar"), "iris", "Iris");
        Mods.sync(root);
        // Mine.jar is written straight into mods after the first sync, so it never came from the
        // pack.
        StandIns.mod(mods.resolve("Mine.jar"), "mine", "Mine");

        // Writing the jar again with a new name changes its bytes, so sync should see it as
        // changed.
        StandIns.mod(pack.resolve("Sodium.jar"), "sodium", "Sodium 2");
        Files.delete(pack.resolve("Iris.jar"));
        // The first test shows that copies are counted, and Sodium is copied again here, so a
        // count of 1 means deleting the dropped Iris adds nothing to it.
        assertEquals(1, Mods.sync(root));
        // Files.mismatch returns -1 only when the two files are byte for byte identical.
        assertEquals(-1, Files.mismatch(pack.resolve("Sodium.jar"), mods.resolve("Sodium.jar")));
        assertFalse(Files.exists(mods.resolve("Iris.jar")));
        assertTrue(Files.exists(mods.resolve("Mine.jar")), "a jar the pack never installed stays");
    }

    @Test
    void aVersionChangeInstallsThatVersionsPack(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        // With the version switched and no extra pack jars, the only install is the 1.21.11 DLC,
        // whose version carries the +1.21.11 suffix.
        GameVersion.choose(GameVersion.MC_1_21_11);
        assertEquals(1, Mods.sync(root));
        assertEquals("1.0.2+1.21.11", Mods.list(root).get(0).version());
        assertTrue(Mods.list(root).get(0).bundled());
    }

    @Test
    void aReleaseWhoseSha256DoesNotMatchIsRefused(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        byte[] jar = Files.readAllBytes(StandIns.DATA.resolve("site/nebula-1.21.4.jar"));
        // Port 0 lets the OS pick a free port, and Stubs.url(site) then gives the address that the
        // manifest's url points back to.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            boolean manifest = exchange.getRequestURI().getPath().equals("/api/releases/latest");
            // The latest-release path gets a manifest whose sha256 is not the served jar's digest;
            // every other path gets the real 1.21.4 jar bytes.
            byte[] body = manifest ? ("{\"version\":\"1.0.2\",\"sha256\":\"" + "0".repeat(64) + "\",\"url\":\""
                    + Stubs.url(site) + "/api/releases/mod\"}").getBytes(StandardCharsets.UTF_8) : jar;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        // The launcher is expected to read this property to reach the release site.
        System.setProperty("nebula.site", Stubs.url(site));
        try {
            IllegalStateException error = assertThrows(IllegalStateException.class, () -> Mods.sync(root));
            assertTrue(error.getMessage().contains("Could not verify"), error.getMessage());
            // The mismatch is expected two causes deep, beneath the "Could not verify" wrapper.
            assertTrue(String.valueOf(error.getCause().getCause()).contains("SHA-256 mismatch"));
            // A refused download must leave nothing in the pack folder.
            assertFalse(Files.exists(PackSync.packMods(StandIns.pack(), GameVersion.MC_1_21_4).resolve("nebula-dlc-1.0.2.jar")));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            site.stop(0);
        }
    }

    @Test
    void withTheSiteDownOnlyAVerifiedCopyStarts(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Mods.sync(root);
        StandIns.site(false);
        // The copy from the first sync is already there, so with the site down sync returns 0
        // instead of failing.
        assertEquals(0, Mods.sync(root));

        // A second root under "other" has no copy yet, so with the site down sync has nothing it
        // can start and must throw.
        Path fresh = StandIns.freshRoot(home.resolve("other"));
        StandIns.site(false);
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> Mods.sync(fresh));
        assertTrue(error.getMessage().contains("Could not verify Nebula Visuals update"), error.getMessage());
    }
}
