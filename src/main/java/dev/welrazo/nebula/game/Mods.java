package dev.welrazo.nebula.game;

import dev.welrazo.nebula.core.Json;
import dev.welrazo.nebula.core.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Встроенный менеджер модов.
 *
 * <p>Мод включён, пока его файл оканчивается на {@code .jar}; выключение переименовывает его в
 * {@code .jar.disabled}. Метаданные мода читаются из {@code fabric.mod.json} внутри jar-файла.
 */
public final class Mods {

    /** Суффикс выключенного мода: {@code Sodium.jar} → {@code Sodium.jar.disabled}. */
    public static final String DISABLED = ".disabled";

    private Mods() {}

    /** Папка модов активной версии. */
    public static Path versionDir(Path root) {
        return GameVersion.active().mods(root);
    }

    /** {@code <root>/mods} — общая папка модов. */
    public static Path sharedDir(Path root) {
        return root.resolve("mods");
    }

    /**
     * Единократный перенос jar-файлов модов из общей {@code mods/} в папку версии по умолчанию.
     * Если папка версии уже есть — ничего не делает.
     */
    public static synchronized void migrate(Path root) {
        Path shared = sharedDir(root);
        Path target = GameVersion.DEFAULT.mods(root);
        // An existing target folder marks the migration as done. If a move below throws, the
        // folder stays behind and later calls return here.
        if (!Files.isDirectory(shared) || Files.exists(target)) return;

        List<Path> toMove = new ArrayList<>();
        try (Stream<Path> files = Files.list(shared)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                // The match ignores case. Enabled and disabled jars both move, and folders are
                // skipped.
                if (Files.isRegularFile(file) && (name.endsWith(".jar") || name.endsWith(".jar" + DISABLED))) {
                    toMove.add(file);
                }
            }
        } catch (IOException e) {
            Log.warn("папка модов не прочиталась: " + e.getMessage());
            return;
        }
        // With nothing to move, the target is not created, so a later call checks the shared
        // folder again.
        if (toMove.isEmpty()) return;    // нечего переносить — целевую папку не создаём

        try {
            Files.createDirectories(target);
            for (Path file : toMove) {
                Files.move(file, target.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            // Runs only after every move succeeded.
            PackSync.adoptLegacyState(root, GameVersion.DEFAULT);
            Log.good("моды перенесены в mods/" + GameVersion.DEFAULT.folder() + ": " + toMove.size());
        } catch (IOException e) {
            Log.warn("моды не перенеслись: " + e.getMessage());
        }
    }

    /**
     * Один мод. {@code file} — фактический путь на диске с суффиксом {@code .disabled} для выключенных.
     * {@code bundled} — файл с таким именем есть в папке модов сборки.
     */
    public record Mod(Path file, String id, String name, String version, String description,
                      boolean enabled, boolean bundled, long size) {
        /** Что показываем пользователю: читаемое имя, а не имя jar-файла. */
        public String display() {
            // A blank name falls back to the file name, including any ".disabled" suffix.
            return name != null && !name.isBlank() ? name : file.getFileName().toString();
        }
    }

    /** Где лежит вшитая сборка (папка, содержащая {@code mods}). {@code -Dnebula.pack} или поиск рядом с приложением. */
    public static Path packDir() {
        String override = System.getProperty("nebula.pack");
        if (override != null && !override.isBlank()) return Paths.get(override);

        List<Path> candidates = new ArrayList<>();
        // 1) Упакованное приложение: рядом с исполняемым файлом jpackage.
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath != null && !appPath.isBlank()) {
            Path parent = Paths.get(appPath).getParent();
            if (parent != null) {
                candidates.add(parent.resolve("app").resolve("pack"));
                candidates.add(parent.resolve("pack"));
            }
        }
        // 2) Вверх по дереву от расположения классов или jar.
        try {
            Path loc = Paths.get(Mods.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path dir = Files.isDirectory(loc) ? loc : loc.getParent();
            // Checks the starting folder and its two parents. For classes in /a/b/c, that gives
            // /a/b/c/pack, /a/b/pack and /a/pack. For a jar, the search starts from the jar's
            // folder.
            for (int i = 0; i < 3 && dir != null; i++, dir = dir.getParent()) {
                candidates.add(dir.resolve("pack"));
            }
        } catch (Exception ignored) { /* не фатально */ }
        candidates.add(Paths.get("pack"));   // относительно рабочего каталога

        // The first candidate that has a mods subfolder wins, in the order the candidates were
        // added.
        for (Path candidate : candidates) {
            if (Files.isDirectory(candidate.resolve("mods"))) return candidate;
        }
        return null;
    }

    /** Установить вшитую сборку через {@link PackSync}. При запущенной игре ничего не делает и возвращает 0. */
    public static synchronized int sync(Path root) {
        // While the game runs, the pack is not looked up, so the missing-pack exception below
        // cannot occur.
        if (GameRunner.isRunning()) return 0;
        migrate(root);
        Path pack = packDir();
        if (pack == null) {
            throw new IllegalStateException("Не найдена встроенная сборка app/pack/mods. "
                    + "Распакуй лаунчер целиком.");
        }
        try {
            return PackSync.sync(root, pack);
        } catch (IOException e) {
            throw new IllegalStateException("Не удалось установить сборку: " + e.getMessage(), e);
        }
    }

    /** Запомнить завершённую установку версии; ошибка записи только логируется. */
    public static synchronized void noteInstalled(Path root, String version, String loader) {
        try {
            PackSync.noteInstalled(root, version, loader);
        } catch (IOException e) {
            Log.warn("список сборки не сохранился: " + e.getMessage());
        }
    }

    /**
     * Все моды из папки версии и общей папки, отсортированные по отображаемому имени.
     * Флаг {@code bundled} — сверка имени файла с папкой модов сборки.
     */
    public static List<Mod> list(Path root) {
        return list(root, GameVersion.active());
    }

    public static List<Mod> list(Path root, GameVersion version) {
        List<Mod> mods = new ArrayList<>();

        Set<String> bundled = new HashSet<>();   // имена файлов в папке модов сборки
        Path pack = packDir();
        if (pack != null) {
            // A missing pack folder for this version is swallowed, and every bundled flag stays
            // false.
            try (Stream<Path> deliveryFiles = Files.list(PackSync.packMods(pack, version))) {
                deliveryFiles.forEach(file -> bundled.add(file.getFileName().toString()));
            } catch (IOException ignored) { /* нет поставки */ }
        }

        // The version folder is listed before the shared one. The same jar in both gives two
        // entries, which duplicates() counts.
        for (Path dir : List.of(version.mods(root), sharedDir(root))) {
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.toList()) {
                    String fileName = file.getFileName().toString();
                    boolean on = fileName.toLowerCase(Locale.ROOT).endsWith(".jar");
                    boolean off = fileName.toLowerCase(Locale.ROOT).endsWith(".jar" + DISABLED);
                    if (!on && !off) continue;

                    // Drops only the trailing ".disabled", so "Sodium.jar.disabled" becomes
                    // "Sodium.jar" and can match a file name in the pack's mods folder.
                    String jar = off ? fileName.substring(0, fileName.length() - DISABLED.length()) : fileName;

                    long size = 0;
                    // An unreadable size is reported as 0.
                    try { size = Files.size(file); } catch (IOException ignored) {}

                    mods.add(describe(file, jar, on, bundled.contains(jar), size));
                }
            } catch (IOException e) {
                Log.warn("список модов не прочитался: " + e.getMessage());
            }
        }
        // Case-insensitive. List.sort is stable, so equal names keep their folder order.
        mods.sort(Comparator.comparing((Mod mod) -> mod.display().toLowerCase(Locale.ROOT)));
        return mods;
    }

    /** Прочитать {@code fabric.mod.json}; если его нет (мод не от Fabric) — собрать заглушку из имени файла. */
    private static Mod describe(Path file, String jar, boolean on, boolean bundled, long size) {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry meta = zip.getEntry("fabric.mod.json");
            if (meta != null) {
                try (InputStream stream = zip.getInputStream(meta)) {
                    // A JSON parse error lands in the catch below and yields the stub.
                    Object json = Json.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                    return new Mod(file,
                            Json.str(json, "id", jar),
                            Json.str(json, "name", jar),
                            Json.str(json, "version", ""),
                            Json.str(json, "description", ""),
                            on, bundled, size);
                }
            }
        } catch (Exception ignored) { /* битый jar / не Fabric — покажем как есть */ }
        // The id keeps the extension while the name drops it: "Sodium.jar" gives the name
        // "Sodium". The regex is case-sensitive, so "Mod.JAR" keeps its extension.
        return new Mod(file, jar, jar.replaceAll("\\.jar$", ""), "", "", on, bundled, size);
    }

    /** {@code id} включённых модов, встречающиеся больше одного раза, с числом копий. */
    public static Map<String, Integer> duplicates(List<Mod> mods) {
        Map<String, Integer> counts = new HashMap<>();
        for (Mod mod : mods) {
            if (mod.enabled()) counts.merge(mod.id(), 1, Integer::sum);
        }
        // Removing from the values view removes the map entries. For ids a, a, b the result is
        // {a=2}. Disabled copies were never counted.
        counts.values().removeIf(count -> count < 2);
        return counts;
    }

    /** Число {@code .jar}-файлов в папке версии и общей папке. */
    public static int count(Path root) {
        return count(root, GameVersion.active());
    }

    public static int count(Path root, GameVersion version) {
        int count = 0;
        for (Path dir : List.of(version.mods(root), sharedDir(root))) {
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> files = Files.list(dir)) {
                // Only names ending in ".jar" are counted, so disabled mods are left out.
                count += (int) files.filter(file -> file.toString().toLowerCase(Locale.ROOT).endsWith(".jar")).count();
            } catch (IOException ignored) { /* папку не прочитали — не считаем */ }
        }
        return count;
    }

    /** Включить/выключить мод, переименовав файл. Возвращает {@code false}, если переименовать не удалось. */
    public static boolean toggle(Mod mod) {
        try {
            String name = mod.file().getFileName().toString();
            Path target = mod.file().resolveSibling(
                    mod.enabled() ? name + DISABLED : name.substring(0, name.length() - DISABLED.length()));
            // If "Sodium.jar" and "Sodium.jar.disabled" both exist, toggling either one overwrites
            // the other.
            Files.move(mod.file(), target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.warn("не переключился " + mod.display() + ": " + e.getMessage());
            return false;
        }
    }
}
