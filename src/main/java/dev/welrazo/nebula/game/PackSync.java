package dev.welrazo.nebula.game;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Json;
import dev.welrazo.nebula.core.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Ставит вшитую сборку в папку модов активной версии. Что поставлено, записано в
 * {@code .nebula-pack.json} той же папки: так сборка убирает свои выбывшие jar-файлы и не трогает чужие.
 */
public final class PackSync {

    static final String STATE = ".nebula-pack.json";

    private PackSync() {}

    /** {@code <pack>/mods/<version.folder()>} — та же раскладка, что у {@link GameVersion#mods}. */
    public static Path packMods(Path pack, GameVersion version) {
        return pack.resolve("mods").resolve(version.folder());
    }

    /** Возвращает число скопированных файлов. */
    public static int sync(Path root, Path pack) throws IOException {
        GameVersion version = GameVersion.active();
        Path source = packMods(pack, version);
        if (!Files.isDirectory(source)) return 0;
        ReleaseUpdate.refresh(pack, version);

        Path target = Dirs.ensure(version.mods(root));
        Map<String, Object> state = state(target);
        List<String> jars = new ArrayList<>();
        int copied = 0;
        try (Stream<Path> files = Files.list(source)) {
            for (Path jar : files.toList()) {
                String name = jar.getFileName().toString();
                if (!Files.isRegularFile(jar) || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                jars.add(name);
                // A jar the player switched off is kept up to date under its .disabled name.
                Path off = target.resolve(name + Mods.DISABLED), have = target.resolve(name);
                if (Files.exists(off) && !Files.exists(have)) have = off;
                if (Files.isRegularFile(have) && Files.mismatch(jar, have) == -1) continue;
                Files.copy(jar, have, StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
        }
        for (Object old : Json.arr(state.get("files"))) {
            String name = String.valueOf(old);
            if (jars.contains(name)) continue;
            Files.deleteIfExists(target.resolve(name));
            Files.deleteIfExists(target.resolve(name + Mods.DISABLED));
            Log.info("убрал из сборки " + name);
        }
        state.put("files", jars);
        write(target, state);
        if (copied > 0) Log.good("сборка " + version.minecraft + ": скопировано " + copied);
        return copied;
    }

    /** Состояние старой общей {@code mods/} переезжает в папку версии вместе с её jar-файлами. */
    public static void adoptLegacyState(Path root, GameVersion version) throws IOException {
        Path legacy = root.resolve("mods").resolve(STATE);
        if (Files.isRegularFile(legacy)) {
            Files.move(legacy, Dirs.ensure(version.mods(root)).resolve(STATE), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Запоминает, какие Minecraft и загрузчик установились для версии. */
    public static void noteInstalled(Path root, String version, String loader) throws IOException {
        Path target = Dirs.ensure(GameVersion.of(version).mods(root));
        Map<String, Object> state = state(target);
        state.put("minecraft", version);
        state.put("loader", loader);
        write(target, state);
    }

    private static Map<String, Object> state(Path dir) {
        try {
            return new LinkedHashMap<>(Json.obj(Json.parse(Files.readString(dir.resolve(STATE)))));
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    private static void write(Path dir, Map<String, Object> state) throws IOException {
        Files.writeString(dir.resolve(STATE), Json.write(state), StandardCharsets.UTF_8);
    }
}
