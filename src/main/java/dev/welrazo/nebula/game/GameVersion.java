/*
 * Lists the supported game versions, each paired with a loader version, and derives folder,
 * profile and mods paths from the game version string. The chosen version is kept as a string in
 * Settings and mapped back to a constant, with the default used for unknown text.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.core.Settings;

import java.nio.file.Path;
import java.util.List;

public enum GameVersion {

    MC_1_21_4("1.21.4", "0.18.4"),
    MC_1_21_11("1.21.11", "0.19.5");

    /**
     * Orders the newer version first, unlike declaration order.
     */
    public static final List<GameVersion> ALL = List.of(MC_1_21_11, MC_1_21_4);
    public static final GameVersion DEFAULT = MC_1_21_4;

    public final String minecraft;
    public final String loader;

    GameVersion(String minecraft, String loader) {
        this.minecraft = minecraft;
        this.loader = loader;
    }

    public String folder() { return "nebula-" + minecraft; }

    public Path mods(Path root) { return root.resolve("mods").resolve(folder()); }

    public String profile() { return "nebula-" + minecraft; }

    /**
     * Input is trimmed before matching, so " 1.21.11 " gives MC_1_21_11, while null or "1.20"
     * gives DEFAULT.
     */
    public static GameVersion of(String minecraft) {
        if (minecraft != null) {
            for (GameVersion gv : values()) {
                if (gv.minecraft.equals(minecraft.trim())) return gv;
            }
        }
        return DEFAULT;
    }

    public static GameVersion active() { return of(Settings.get().version); }

    /**
     * Stores the version string in the settings object and saves it, so active returns this value
     * afterwards.
     */
    public static void choose(GameVersion gv) {
        Settings.get().version = gv.minecraft;
        Settings.get().save();
    }

    @Override public String toString() { return minecraft; }
}
