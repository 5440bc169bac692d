/*
 * Holds launcher settings as public fields bound by Gson directly from settings.json. get() caches
 * one instance per game folder and reloads it when Dirs.root() changes. save() writes the whole
 * object back. The field initializers are the defaults.
 */
package dev.welrazo.nebula.core;

import dev.welrazo.nebula.game.GameVersion;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Настройки лаунчера в settings.json папки игры. */
public final class Settings {

    public String appearance = "system";
    public String version = GameVersion.DEFAULT.minecraft;
    /** МБ под игру. */
    public int memory = 4096;
    public int width = 1280;
    public int height = 720;
    public boolean fullscreen;
    public boolean hideWhilePlaying;
    public boolean closeAfterLaunch;
    public boolean verifyFiles;
    public boolean opaqueWindow;
    public String javaPath = "";
    public String jvmArgs = "";
    public String clientId = "";

    private static Settings current;
    private static Path loadedFrom;

    private Settings() {}

    /** Читается один раз на папку игры; файла нет или он битый — значения по умолчанию. */
    public static synchronized Settings get() {
        Path file = file();
        if (current == null || !file.equals(loadedFrom)) {
            Settings read = null;
            try {
                // Gson builds the object with the no-arg constructor, so keys absent from the file
                // keep their initializer values.
                if (Files.isRegularFile(file)) read = Json.GSON.fromJson(Files.readString(file), Settings.class);
            } catch (Exception e) {
                Log.warn("settings.json не прочитался, беру значения по умолчанию: " + e.getMessage());
            }
            // A missing or broken file gives fresh defaults, which are not written until save().
            current = read != null ? read : new Settings();
            loadedFrom = file;
        }
        return current;
    }

    /**
     * Locks the instance, not the class lock that get() uses.
     */
    public synchronized void save() {
        try {
            Path file = file();
            Dirs.ensure(file.getParent());
            // Gson skips static fields by default, so current and loadedFrom are not written.
            Files.writeString(file, Json.write(this), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.warn("настройки не сохранились: " + e.getMessage());
        }
    }

    private static Path file() {
        return Dirs.root().resolve("settings.json");
    }
}
