/*
 * Drives the settings page through the shell and checks that theme, fullscreen and memory choices
 * reach Settings, are written to settings.json, and are read back when the launcher points at the
 * folder again. A file that is not JSON falls back to the defaults.
 */
package dev.welrazo.nebula.core;

import dev.welrazo.nebula.StandIns;
import dev.welrazo.nebula.ui.Shell;
import dev.welrazo.nebula.ui.Theme;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    @Test
    void theSettingsPageSavesItsRowsAndAppliesTheThemeLive(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Shell shell = StandIns.shell("settings");
        // The two appearance controls switch Theme.DARK at once. The light one is left selected,
        // which the reload later expects to read back as "light".
        StandIns.click(shell, 829, 166);
        assertTrue(Theme.DARK);
        StandIns.click(shell, 719, 166);
        assertFalse(Theme.DARK);
        StandIns.click(shell, 971, 412);
        assertTrue(Settings.get().fullscreen);
        StandIns.click(shell, 990, 295);
        // Clicking the slider's right end picks its maximum: 80% of total memory in MiB, rounded
        // down to a multiple of 512 and kept between 4096 and 32768. With 16384 MiB that is
        // 13107.2, which rounds down to 25 × 512 = 12800.
        long total = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
        assertEquals((int) Math.max(4096, Math.min(32768, Math.floor(total / 1048576.0 * 0.80 / 512) * 512)),
                Settings.get().memory, "the memory slider reaches 80% of this machine's memory");

        // A restart reads settings.json again: another game folder first, then this one.
        StandIns.freshRoot(home.resolve("elsewhere"));
        // A folder with no settings.json yet gives the "system" appearance.
        assertEquals("system", Settings.get().appearance);
        StandIns.freshRoot(home);
        assertEquals("light", Settings.get().appearance);
        assertTrue(Settings.get().fullscreen);
        assertTrue(Files.readString(root.resolve("settings.json")).contains("\"fullscreen\": true"));
    }

    @Test
    void anUnreadableFileGivesTheDefaults(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        Files.createDirectories(root);
        // The file exists but is not JSON, so the defaults apply: 4096 MiB of memory and version
        // 1.21.4.
        Files.writeString(root.resolve("settings.json"), "{ not json");
        assertEquals(4096, Settings.get().memory);
        assertEquals("1.21.4", Settings.get().version);
    }
}
