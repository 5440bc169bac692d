/*
 * Builds a runnable Fabric game directory under a root folder. It reads or fetches the vanilla
 * version JSON and the Fabric loader profile, merges them with Fabric libraries first, and writes
 * the merged profile. It then walks the libraries, the legacy native classifiers and the asset
 * index, and `need` queues a `Job` only for files that are missing or fail the size check (or the
 * SHA-1 check in strict mode). `fetch` downloads the queued jobs in parallel, native archives are
 * unpacked into the profile's natives folder, and a `GameFiles` with the classpath, main class and
 * arguments is returned.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Json;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Net;
import dev.welrazo.nebula.core.Ru;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Собирает Minecraft из сети: клиент Mojang, Fabric loader,
 * библиотеки, ресурсы и нативки.
 *
 * Повторный запуск добирает только то, чего не хватает: файл с нужным
 * размером (или контрольной суммой в строгом режиме) не трогаем.
 */
public final class Installer {

    /**
     * The manifest lists every version id with the URL of its per-version JSON; `vanillaVersion`
     * takes the first entry whose id matches.
     */
    private static final String MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /**
     * `fabricProfile` appends `<minecraft>/<loader>/profile/json` to this base.
     */
    private static final String FABRIC_LOADERS = "https://meta.fabricmc.net/v2/versions/loader/";
    /**
     * Asset objects live under the first two hex characters of their hash followed by the full
     * hash.
     */
    private static final String RESOURCES = "https://resources.download.minecraft.net/";

    private Installer() {
    }

    /**
     * `fetch` invokes these callbacks from several download threads at once, so implementations
     * receive concurrent calls.
     */
    public interface Progress {
        void stage(String title);

        void detail(String text);

        /**
         * Доля текущего этапа, 0..1. Отрицательное значение — прогресс неизвестен.
         */
        void bar(double fraction);
    }

    /**
     * Uses the currently active `GameVersion` as the stack.
     */
    public static GameFiles install(Path root, Progress progress, boolean strict) throws IOException {
        return install(root, GameVersion.active(), progress, strict);
    }

    public static GameFiles install(Path root, GameVersion stack, Progress progress, boolean strict) throws IOException {
        Path versions = Dirs.ensure(root.resolve("versions"));
        Path libraries = Dirs.ensure(root.resolve("libraries"));
        Path assets = Dirs.ensure(root.resolve("assets"));
        Path modsDir = Dirs.ensure(stack.mods(root));

        // --- 1. Метаданные: vanilla и fabric поверх ---------------------
        progress.stage("Читаю версии");
        // A negative fraction marks progress as unknown while metadata is being read.
        progress.bar(-1);
        Object vanilla = vanillaVersion(versions, stack, progress);
        Object fabric = fabricProfile(versions, stack, progress);
        // `merge` always sets the id to `stack.profile()`, so the profile folder and file names
        // follow the stack.
        Object profile = merge(vanilla, fabric, stack);

        String id = Json.str(profile, "id", stack.profile());
        Path profileDir = Dirs.ensure(versions.resolve(id));
        // The merged profile is rewritten on every run, so edits to this file do not survive.
        Files.writeString(profileDir.resolve(id + ".json"), Json.write(profile), StandardCharsets.UTF_8);

        // --- 2. Что нужно скачать ---------------------------------------
        progress.stage("Проверяю файлы");
        List<Job> jobs = new ArrayList<>();
        List<Path> classpath = new ArrayList<>();

        Path clientJar = profileDir.resolve(id + ".jar");
        Object client = Json.get(Json.get(profile, "downloads"), "client");
        if (client != null) {
            // A missing size becomes 0, which `need` treats as "any existing file is fine" in
            // lenient mode.
            need(jobs, Json.str(client, "url"), clientJar, Json.str(client, "sha1"),
                    (long) Json.num(client, "size", 0), strict);
        }

        List<Path> natives = new ArrayList<>();
        // Libraries are deduplicated by `group:artifact[:classifier]`. Because Fabric entries come
        // first in the merged list, "org.ow2.asm:asm:9.6" from Fabric wins and a later vanilla
        // "org.ow2.asm:asm:9.3" is skipped.
        Set<String> versionless = new LinkedHashSet<>();

        for (Object lib : Json.arr(Json.get(profile, "libraries"))) {
            String name = Json.str(lib, "name");
            if (name == null || !Rules.allows(Json.arr(Json.get(lib, "rules")), null)) continue;
            if (!versionless.add(withoutVersion(name))) continue;

            Object artifact = Json.get(Json.get(lib, "downloads"), "artifact");
            // Fabric profile entries have no `downloads.artifact`, so the path comes from the
            // Maven coordinate and the URL from the entry's repository. They get no SHA-1 and size
            // 0, so an existing file is kept in both modes.
            String rel = artifact != null ? Json.str(artifact, "path") : Rules.mavenPath(name);
            Path target = libraries.resolve(rel.replace('/', File.separatorChar));

            need(jobs,
                    artifact != null ? Json.str(artifact, "url")
                            : slashed(Json.str(lib, "url", "https://maven.fabricmc.net/")) + Rules.mavenPath(name),
                    target,
                    artifact != null ? Json.str(artifact, "sha1") : null,
                    artifact != null ? (long) Json.num(artifact, "size", 0) : 0L,
                    strict);
            classpath.add(target);

            // Any coordinate containing "natives" is also queued for extraction, as well as
            // staying on the classpath.
            if (name.toLowerCase(Locale.ROOT).contains("natives")) natives.add(target);

            // старые библиотеки отдают нативку отдельным классификатором
            Object classifiers = Json.get(Json.get(lib, "downloads"), "classifiers");
            // The natives map picks a classifier for `Dirs.OS`. `${arch}` becomes "64" when
            // `Dirs.ARCH` contains "64", so "natives-windows-${arch}" on amd64 gives
            // "natives-windows-64".
            String key = Json.str(Json.get(lib, "natives"), Dirs.OS);
            if (classifiers != null && key != null) {
                String classifier = key.replace("${arch}", Dirs.ARCH.contains("64") ? "64" : "32");
                Object native_ = Json.get(classifiers, classifier);
                if (native_ != null) {
                    // Without an explicit path, the path is derived from the coordinate with the
                    // classifier appended.
                    Path nativeTarget = libraries.resolve(
                            Json.str(native_, "path", Rules.mavenPath(name + ":" + classifier))
                                    .replace('/', File.separatorChar));
                    need(jobs, Json.str(native_, "url"), nativeTarget,
                            Json.str(native_, "sha1"), (long) Json.num(native_, "size", 0), strict);
                    natives.add(nativeTarget);
                }
            }
        }
        // The client jar goes last, after all libraries, even when the profile had no client
        // download.
        classpath.add(clientJar);

        // --- 3. Ресурсы -------------------------------------------------
        Object assetIndex = Json.get(profile, "assetIndex");
        // The index id comes from `assetIndex.id`, then the profile's "assets" field, then
        // "legacy".
        String assetsId = Json.str(assetIndex, "id", Json.str(profile, "assets", "legacy"));
        Path indexFile = assets.resolve("indexes").resolve(assetsId + ".json");

        // The index is fetched only when absent. An existing index file is never rechecked, even
        // in strict mode.
        if (!Files.isRegularFile(indexFile)) {
            progress.detail("индекс ресурсов " + assetsId);
            Net.download(Json.str(assetIndex, "url"), indexFile, Json.str(assetIndex, "sha1"), null);
        }
        Object index = Json.parse(Files.readString(indexFile, StandardCharsets.UTF_8));
        Object objects = Json.get(index, "objects");

        Path objectDir = assets.resolve("objects");
        // `of` counts every object, but `n` counts only entries with a hash. Every 500th entry
        // reports progress on a 0–0.15 scale: n=1000 of 4000 gives 0.0375.
        int n = 0, of = Json.obj(objects).size();
        for (Map.Entry<String, Object> object : Json.obj(objects).entrySet()) {
            String hash = Json.str(object.getValue(), "hash");
            if (hash == null) continue;
            n++;
            if (n % 500 == 0) {
                progress.detail("ресурсы " + n + " из " + of);
                progress.bar((double) n / of * 0.15);
            }
            // The hash doubles as the SHA-1 for the strict check, since objects are stored under
            // their own hash.
            Path target = objectDir.resolve(hash.substring(0, 2)).resolve(hash);
            need(jobs, RESOURCES + hash.substring(0, 2) + "/" + hash, target, hash,
                    (long) Json.num(object.getValue(), "size", 0), strict);
        }

        // --- 4. Скачиваем всё сразу -------------------------------------
        if (jobs.isEmpty()) {
            Log.info("все файлы на месте");
        } else {
            long total = 0;
            // Each job counts at least 1 byte, so the total is never 0 and the bar's division in
            // `fetch` stays defined.
            for (Job job : jobs) total += Math.max(job.size, 1);
            Log.info("нужно скачать " + Ru.files(jobs.size()) + ", " + Dirs.size(total));
            fetch(jobs, total, progress);
        }

        // --- 5. Нативки в профиль ---------------------------------------
        Path nativesDir = profileDir.resolve("natives");
        // The natives path is handed to `GameFiles` even when no folder was created.
        if (!natives.isEmpty()) {
            progress.stage("Распаковываю библиотеки");
            progress.bar(-1);
            extract(natives, Dirs.ensure(nativesDir));
        }
        // Only this call reaches a full bar, because `fetch` caps its bar at 0.999.
        progress.bar(1);
        Mods.noteInstalled(root, stack.minecraft, stack.loader);

        // If the profile has no `mainClass`, the Fabric Knot client class is used.
        return new GameFiles(
                id,
                stack.minecraft,
                modsDir,
                Json.str(profile, "mainClass", "net.fabricmc.loader.impl.launch.knot.KnotClient"),
                classpath,
                root,
                assets,
                assetsId,
                nativesDir,
                Rules.arguments(profile, "jvm"),
                Rules.arguments(profile, "game"));
    }

    // --- данные версии ----------------------------------------------------

    private static Object vanillaVersion(Path versions, GameVersion stack, Progress progress) throws IOException {
        String mc = stack.minecraft;
        Path file = versions.resolve(mc).resolve(mc + ".json");
        // A cached version file is trusted if it parses. A parse failure is logged and the file is
        // refetched and overwritten.
        if (Files.isRegularFile(file)) {
            try {
                return Json.parse(Files.readString(file, StandardCharsets.UTF_8));
            } catch (Exception error) {
                Log.warn("файл версии повреждён, качаю заново");
            }
        }
        progress.detail("манифест Mojang");
        Object manifest = Net.getJson(MANIFEST);
        String url = null;
        // Linear search of the manifest; an unknown id ends in the `IOException` below.
        for (Object entry : Json.arr(Json.get(manifest, "versions"))) {
            if (mc.equals(Json.str(entry, "id"))) {
                url = Json.str(entry, "url");
                break;
            }
        }
        if (url == null) throw new IOException("Mojang не отдаёт версию " + mc);

        progress.detail("версия " + mc);
        Object version = Net.getJson(url);
        Dirs.ensure(file.getParent());
        Files.writeString(file, Json.write(version), StandardCharsets.UTF_8);
        return version;
    }

    private static Object fabricProfile(Path versions, GameVersion stack, Progress progress) throws IOException {
        String loader = stack.loader;
        // The Fabric profile is cached as `fabric-<minecraft>-<loader>.json` directly in
        // `versions`, not in a per-version folder.
        Path file = versions.resolve("fabric-" + stack.minecraft + "-" + loader + ".json");
        if (Files.isRegularFile(file)) {
            try {
                Object cached = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
                // A cached profile that fails to parse or fails validation is silently refetched.
                if (validFabricProfile(cached, loader)) return cached;
            } catch (Exception ignored) {
            }
        }
        progress.detail("Fabric loader " + loader);
        Object profile = Net.getJson(FABRIC_LOADERS + stack.minecraft + "/" + loader + "/profile/json");
        // An invalid download is rejected before caching, so a bad response never replaces the
        // cache file.
        if (!validFabricProfile(profile, loader)) {
            throw new IOException("Некорректный профиль Fabric " + loader);
        }
        Dirs.ensure(file.getParent());
        Files.writeString(file, Json.write(profile), StandardCharsets.UTF_8);
        Log.info("Fabric loader " + loader);
        return profile;
    }

    /**
     * Valid only when `mainClass` is the Knot client and some library is named exactly
     * `net.fabricmc:fabric-loader:<loader>`.
     */
    private static boolean validFabricProfile(Object profile, String loader) {
        if (!"net.fabricmc.loader.impl.launch.knot.KnotClient".equals(Json.str(profile, "mainClass"))) {
            return false;
        }
        for (Object library : Json.arr(Json.get(profile, "libraries"))) {
            if (("net.fabricmc:fabric-loader:" + loader).equals(Json.str(library, "name"))) {
                return true;
            }
        }
        return false;
    }

    /** Fabric поверх vanilla: библиотеки Fabric идут первыми, аргументы дописываются в конец. */
    private static Object merge(Object vanilla, Object fabric, GameVersion stack) {
        // This is a shallow copy of vanilla's top level, so keys not overwritten here, such as
        // downloads and assetIndex, come from vanilla.
        Map<String, Object> merged = new LinkedHashMap<>(Json.obj(vanilla));
        merged.put("id", stack.profile());
        merged.put("mainClass", Json.str(fabric, "mainClass", Json.str(vanilla, "mainClass")));

        // Fabric libraries go first so that the deduplication in `install` keeps Fabric's
        // versions.
        List<Object> libraries = new ArrayList<>(Json.arr(Json.get(fabric, "libraries")));
        libraries.addAll(Json.arr(Json.get(vanilla, "libraries")));
        merged.put("libraries", libraries);

        // Vanilla's "game" and "jvm" lists are followed by Fabric's. Other argument kinds are
        // copied unchanged, and both keys are always present afterwards.
        Map<String, Object> arguments = new LinkedHashMap<>(Json.obj(Json.get(vanilla, "arguments")));
        Object fabricArguments = Json.get(fabric, "arguments");
        for (String kind : new String[]{"game", "jvm"}) {
            List<Object> list = new ArrayList<>(Json.arr(arguments.get(kind)));
            list.addAll(Json.arr(Json.get(fabricArguments, kind)));
            arguments.put(kind, list);
        }
        merged.put("arguments", arguments);
        return merged;
    }

    // --- закачка ----------------------------------------------------------

    private record Job(String url, Path target, String sha1, long size) {
    }

    /**
     * Lenient mode keeps an existing file when the expected size is ≤0 or matches; an expected
     * 1024 bytes with a 1000-byte file gets queued. Strict mode keeps it when no SHA-1 is known or
     * the hash matches, ignoring case. A null URL queues nothing, even when the file is missing.
     */
    private static void need(List<Job> jobs, String url, Path target, String sha1, long size, boolean strict) {
        if (url == null) return;
        if (Files.isRegularFile(target)) {
            if (!strict) {
                try {
                    if (size <= 0 || Files.size(target) == size) return;
                } catch (IOException ignored) {
                }
            } else if (sha1 == null || sha1.equalsIgnoreCase(Net.sha1(target))) {
                return;
            }
        }
        jobs.add(new Job(url, target, sha1, size));
    }

    /**
     * Ensures the repository base ends with "/" before the Maven path is appended.
     */
    private static String slashed(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    private static void fetch(List<Job> jobs, long total, Progress progress) throws IOException {
        progress.stage("Скачиваю " + Ru.files(jobs.size()));
        AtomicLong bytes = new AtomicLong();
        AtomicLong done = new AtomicLong();
        // The thread count is the CPU count clamped to 2..8: 1 CPU gives 2 threads, 4 gives 4, 16
        // gives 8. Daemon threads do not keep the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(8, Math.max(2, Runtime.getRuntime().availableProcessors())), runnable -> {
                    Thread thread = new Thread(runnable, "nebula-download");
                    thread.setDaemon(true);
                    return thread;
                });

        List<Future<Void>> futures = new ArrayList<>();
        for (Job job : jobs) {
            futures.add(pool.submit(() -> {
                Net.download(job.url, job.target, job.sha1,
                        written -> progress.bar(Math.min(0.999, bytes.addAndGet(written) / (double) total)));
                long count = done.incrementAndGet();
                // Reports every 25th completion and the final one; completion order differs from
                // submission order.
                if (count % 25 == 0 || count == jobs.size()) {
                    progress.detail(count + " из " + jobs.size() + " · " + Dirs.size(bytes.get()));
                }
                return null;
            }));
        }
        // Shutting down after submission still lets every queued job run.
        pool.shutdown();

        IOException first = null;
        // Waits on every future, so all jobs finish even after a failure. Only the first failure
        // is kept, unwrapped from its `ExecutionException` into an `IOException`; later ones are
        // dropped.
        for (Future<Void> future : futures) {
            try {
                future.get();
            } catch (Exception error) {
                Throwable cause = error.getCause() == null ? error : error.getCause();
                if (first == null) first = new IOException(cause.getMessage(), cause);
            }
        }
        if (first != null) {
            pool.shutdownNow();
            throw first;
        }
    }

    private static void extract(List<Path> archives, Path dir) {
        for (Path archive : archives) {
            // Archives that were never downloaded (null URL) are skipped.
            if (!Files.isRegularFile(archive)) continue;
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory()) continue;
                    String name = entry.getName();
                    String lower = name.toLowerCase(Locale.ROOT);
                    // Only native libraries are copied; everything else in the archive is ignored.
                    if (!(lower.endsWith(".dll") || lower.endsWith(".so") || lower.endsWith(".dylib"))) continue;

                    // Entries are flattened to their file name, so "linux/x64/liblwjgl.so" becomes
                    // "liblwjgl.so" and same-named entries overwrite each other.
                    Path target = dir.resolve(name.substring(name.lastIndexOf('/') + 1));
                    // уже распакован с тем же размером — пропускаем
                    if (Files.isRegularFile(target) && Files.size(target) == entry.getSize()) continue;
                    try (InputStream stream = zip.getInputStream(entry)) {
                        Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException error) {
                // A broken archive is logged and skipped; `install` does not fail on extraction
                // errors.
                Log.warn("не распаковалось " + archive.getFileName() + ": " + error.getMessage());
            }
        }
    }

    /** Ключ библиотеки без версии: group:artifact и классификатор, если он есть. */
    private static String withoutVersion(String name) {
        int first = name.indexOf(':');
        int second = name.indexOf(':', first + 1);
        if (first < 0 || second < 0) return name;
        int third = name.indexOf(':', second + 1);
        // "net.fabricmc:fabric-loader:0.15.0" gives "net.fabricmc:fabric-loader".
        // "org.lwjgl:lwjgl:3.3.3:natives-linux" keeps the text before the second colon plus the
        // part from the third colon: "org.lwjgl:lwjgl:natives-linux". Names with fewer than two
        // colons are returned unchanged.
        return third < 0 ? name.substring(0, second) : name.substring(0, second) + name.substring(third);
    }
}
