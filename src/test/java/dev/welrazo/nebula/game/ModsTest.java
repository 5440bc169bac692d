/*
 * Checks Mods against a game folder. It covers syncing pack jars into the version's folder,
 * listing them together with the shared folder, counting duplicates by mod id, toggling with a
 * .disabled suffix, and the one-time move of the old shared folder into the default version.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.StandIns;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModsTest {

    @Test
    void listsTheVersionAndSharedModsWithTheirBadgesAndTogglesThem(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        // Sodium.jar placed in the 1.21.4 pack is copied in by sync and lists as bundled. A second
        // Sodium jar in the shared folder lists as not bundled, and notes.txt is not listed at
        // all.
        StandIns.mod(PackSync.packMods(StandIns.pack(), GameVersion.MC_1_21_4).resolve("Sodium.jar"), "sodium", "Sodium");
        Mods.sync(root);
        StandIns.mod(Mods.sharedDir(root).resolve("sodium-old.jar"), "sodium", "Sodium");
        StandIns.mod(Mods.sharedDir(root).resolve("notes.txt"), "x", "x");

        List<Mods.Mod> mods = Mods.list(root);
        assertEquals(List.of("Nebula Visuals true", "Sodium true", "Sodium false"),
                mods.stream().map(m -> m.display() + " " + m.bundled()).toList());
        // Two enabled jars with id sodium give one duplicate entry counting 2, and the total count
        // is 3.
        assertEquals(Map.of("sodium", 2), Mods.duplicates(mods));
        assertEquals(3, Mods.count(root));

        Mods.Mod shared = mods.get(2);
        // Disabling renames the file with a .disabled suffix, which clears the duplicate and drops
        // the count to 2. Toggling it back restores 3.
        assertTrue(Mods.toggle(shared));
        assertTrue(Files.exists(Mods.sharedDir(root).resolve("sodium-old.jar.disabled")));
        mods = Mods.list(root);
        assertEquals(Map.of(), Mods.duplicates(mods));
        assertEquals(2, Mods.count(root));
        assertTrue(Mods.toggle(mods.stream().filter(m -> !m.enabled()).findFirst().orElseThrow()));
        assertEquals(3, Mods.count(root));
    }

    @Test
    void jarsInTheOldSharedFolderMoveOnceIntoTheDefaultVersion(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Path shared = Mods.sharedDir(root);
        StandIns.mod(shared.resolve("Old.JAR"), "old", "Old");
        StandIns.mod(shared.resolve("Off.jar.disabled"), "off", "Off");
        // A state file in the shared folder names Old.JAR, marking it as a pack jar.
        Files.writeString(shared.resolve(PackSync.STATE), "{\"files\":[\"Old.JAR\"]}");

        // sync moves the shared jars into 1.21.4. The disabled jar lands there, Old.JAR is dropped
        // because the state lists it but the pack lacks it, and the state file leaves the shared
        // folder.
        Mods.sync(root);
        Path target = GameVersion.MC_1_21_4.mods(root);
        assertTrue(Files.exists(target.resolve("Off.jar.disabled")));
        assertFalse(Files.exists(target.resolve("Old.JAR")), "the adopted state names it as a pack jar the pack no longer has");
        assertFalse(Files.exists(shared.resolve(PackSync.STATE)));

        // A jar added after the move stays in the shared folder, because the move runs only once.
        StandIns.mod(shared.resolve("Later.jar"), "later", "Later");
        Mods.sync(root);
        assertTrue(Files.exists(shared.resolve("Later.jar")), "the migration ran once");
    }
}
