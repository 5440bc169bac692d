package dev.welrazo.nebula.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN DATA: lays out, under one folder, the files that Mojang, Fabric, Modrinth and the
 * Nebula site serve, as {@code <folder>/<host>/<path>} (the site's jars under {@code site/}). The
 * jars are tiny but real, and every size and sha1 in the JSON is computed from the file written.
 * Jar entries carry a fixed time, so a second layout writes the same bytes.
 */
public final class Layout {

    /** Minecraft version → its Fabric loader. */
    static final Map<String, String> VERSIONS = new TreeMap<>(Map.of("1.21.4", "0.18.4", "1.21.11", "0.19.5"));
    /** Modrinth slug → mod id, name, version, file name. */
    static final Map<String, List<String>> EXTRAS = Map.of(
            "in-game-account-switcher", List.of("ias", "In-Game Account Switcher", "9.0.2", "InGameAccountSwitcher-9.0.2-fabric.jar"),
            "no-chat-reports", List.of("nochatreports", "No Chat Reports", "2.11.0", "NoChatReports-FABRIC-v2.11.0.jar"),
            "betterf3", List.of("betterf3", "BetterF3", "13.0.0", "BetterF3-13.0.0-Fabric.jar"));
    static final String GAME_CLASS = "net/fabricmc/loader/impl/launch/knot/KnotClient.class";

    private Layout() {}

    public static void write(Path data) throws IOException {
        Map<String, Object> objects = new LinkedHashMap<>();
        // Asset bodies are short text naming the asset, not the real language, sound or icon
        // files, though the hash still picks the two-letter folder as on Mojang's resource host.
        for (String name : List.of("minecraft/lang/ru_ru.json", "minecraft/sounds.json", "icons/icon_16x16.png")) {
            byte[] body = ("stand-in asset " + name).getBytes(StandardCharsets.UTF_8);
            String hash = sha1(body);
            put(data, "resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, body);
            objects.put(name, Map.of("hash", hash, "size", body.length));
        }
        Map<String, Object> assetIndex = publish(data, "piston-meta.mojang.com/v1/packages/%s/19.json", json(Map.of("objects", objects)));
        assetIndex.put("id", "19");

        byte[] game;
        try (InputStream in = Layout.class.getClassLoader().getResourceAsStream(GAME_CLASS)) {
            game = in.readAllBytes();
        }
        List<Object> manifest = new ArrayList<>();
        for (var version : VERSIONS.entrySet()) {
            String mc = version.getKey(), loader = version.getValue();
            Map<String, Object> meta = publish(data, "piston-meta.mojang.com/v1/packages/%s/" + mc + ".json",
                    json(version(data, mc, assetIndex)));
            manifest.add(Map.of("id", mc, "type", "release", "url", meta.get("url"), "sha1", meta.get("sha1")));

            put(data, "meta.fabricmc.net/v2/versions/loader/" + mc + "/" + loader + "/profile/json", json(Map.of(
                    "id", "fabric-loader-" + loader + "-" + mc, "inheritsFrom", mc, "type", "release",
                    "mainClass", "net.fabricmc.loader.impl.launch.knot.KnotClient",
                    "arguments", Map.of("game", List.of(), "jvm", List.of("-DFabricMcEmu= net.minecraft.client.main.Main ")),
                    "libraries", List.of(Map.of("name", "net.fabricmc:fabric-loader:" + loader, "url", "https://maven.fabricmc.net/")))));
            // Unlike the real Fabric loader jar, this one holds only the KnotClient class read
            // from the test classpath and a fabric.mod.json.
            put(data, "maven.fabricmc.net/net/fabricmc/fabric-loader/" + loader + "/fabric-loader-" + loader + ".jar",
                    jar(Map.of(GAME_CLASS, game, "fabric.mod.json", json(Map.of("schemaVersion", 1, "id", "fabricloader", "version", loader)))));

            put(data, "site/nebula-" + mc + ".jar", jar(Map.of("fabric.mod.json", json(Map.of("schemaVersion", 1,
                    "id", "lumen", "name", "Nebula Visuals", "version", mc.equals("1.21.4") ? "1.0.2" : "1.0.2+" + mc,
                    "depends", Map.of("minecraft", mc))))));
        }
        put(data, "piston-meta.mojang.com/mc/game/version_manifest_v2.json", json(Map.of(
                "latest", Map.of("release", "1.21.11"), "versions", manifest)));

        for (var extra : EXTRAS.entrySet()) modrinth(data, extra.getKey(), extra.getValue());
    }

    /** A version file: client, a library with an artifact, natives for each OS (two ruled out here), feature-ruled arguments. */
    private static Map<String, Object> version(Path data, String mc, Map<String, Object> assetIndex) throws IOException {
        List<Object> libraries = new ArrayList<>();
        libraries.add(library(data, "com.mojang:brigadier:1.3.10", Map.of("com/mojang/brigadier/Stub.txt", bytes("brigadier")), null));
        for (String os : List.of("linux", "windows", "osx")) {
            String file = os.equals("windows") ? "lwjgl.dll" : os.equals("osx") ? "liblwjgl.dylib" : "liblwjgl.so";
            libraries.add(library(data, "org.lwjgl:lwjgl:3.3.3:natives-" + os,
                    Map.of(os + "/x64/org/lwjgl/" + file, bytes("native " + os), "META-INF/MANIFEST.MF", bytes("Manifest-Version: 1.0\n")),
                    List.of(Map.of("action", "allow", "os", Map.of("name", os)))));
        }
        // The client jar holds a single text entry, so unlike Mojang's client.jar it has no Main
        // class to run.
        Map<String, Object> client = publish(data, "piston-data.mojang.com/v1/objects/%s/client.jar",
                jar(Map.of("net/minecraft/client/main/Main.txt", bytes("stand-in client " + mc))));
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("id", mc);
        version.put("type", "release");
        version.put("mainClass", "net.minecraft.client.main.Main");
        version.put("assets", "19");
        version.put("assetIndex", assetIndex);
        version.put("downloads", Map.of("client", client));
        version.put("libraries", libraries);
        version.put("arguments", Map.of(
                "game", List.of("--username", "${auth_player_name}", "--version", "${version_name}",
                        "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}",
                        "--uuid", "${auth_uuid}", "--accessToken", "${auth_access_token}", "--xuid", "${auth_xuid}",
                        "--userType", "${user_type}", "--versionType", "${version_type}",
                        Map.of("rules", List.of(Map.of("action", "allow", "features", Map.of("is_demo_user", true))), "value", "--demo"),
                        Map.of("rules", List.of(Map.of("action", "allow", "features", Map.of("has_custom_resolution", true))),
                                "value", List.of("--width", "${resolution_width}", "--height", "${resolution_height}"))),
                "jvm", List.of(
                        Map.of("rules", List.of(Map.of("action", "allow", "os", Map.of("name", "osx"))), "value", List.of("-XstartOnFirstThread")),
                        "-Djava.library.path=${natives_directory}", "-cp", "${classpath}")));
        return version;
    }

    private static Map<String, Object> library(Path data, String name, Map<String, byte[]> entries, Object rules) throws IOException {
        String[] p = name.split(":");
        String path = p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
        Map<String, Object> artifact = publish(data, "libraries.minecraft.net/" + path, jar(entries));
        artifact.put("path", path);
        Map<String, Object> library = new LinkedHashMap<>(Map.of("name", name, "downloads", Map.of("artifact", artifact)));
        if (rules != null) library.put("rules", rules);
        return library;
    }

    /** A project's versions on Modrinth: the Fabric release for 1.21.4, and two that a filter must drop. */
    private static void modrinth(Path data, String slug, List<String> mod) throws IOException {
        String id = mod.get(0), name = mod.get(1), version = mod.get(2), file = mod.get(3);
        byte[] jar = jar(Map.of("fabric.mod.json", json(Map.of("schemaVersion", 1, "id", id, "name", name, "version", version))));
        String base = "cdn.modrinth.com/data/" + id + "/versions/" + version + "/";
        put(data, base + file, jar);
        byte[] sources = jar(Map.of("README.txt", bytes("sources of " + name)));
        put(data, base + file.replace(".jar", "-sources.jar"), sources);
        // Unlike Modrinth's version objects, these carry only the fields listed, and the two
        // versions the filter drops have empty files lists.
        List<Object> versions = List.of(
                Map.of("id", id + "-neo", "version_number", version, "version_type", "release",
                        "loaders", List.of("neoforge"), "game_versions", List.of("1.21.4"), "files", List.of()),
                Map.of("id", id + "-old", "version_number", "1.0.0", "version_type", "release",
                        "loaders", List.of("fabric"), "game_versions", List.of("1.20.1"), "files", List.of()),
                Map.of("id", id + "-fabric", "version_number", version, "version_type", "release",
                        "loaders", List.of("fabric", "quilt"), "game_versions", List.of("1.21.3", "1.21.4"), "files", List.of(
                                modFile(base, file.replace(".jar", "-sources.jar"), sources, false),
                                modFile(base, file, jar, true))));
        put(data, "api.modrinth.com/v2/project/" + slug + "/version", json(versions));
    }

    private static Map<String, Object> modFile(String base, String file, byte[] jar, boolean primary) {
        // Modrinth lists sha512 as well as sha1 under hashes; this stub gives only sha1.
        return Map.of("filename", file, "url", "https://" + base + file, "primary", primary,
                "size", jar.length, "hashes", Map.of("sha1", sha1(jar)));
    }

    /** Writes a file whose path holds its own sha1 (%s) and returns url, sha1 and size. */
    private static Map<String, Object> publish(Path data, String pattern, byte[] body) throws IOException {
        String sha1 = sha1(body), path = pattern.contains("%s") ? String.format(pattern, sha1) : pattern;
        put(data, path, body);
        return new LinkedHashMap<>(Map.of("url", "https://" + path, "sha1", sha1, "size", body.length));
    }

    private static void put(Path data, String path, byte[] body) throws IOException {
        Path file = data.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, body);
    }

    public static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (var entry : new TreeMap<>(entries).entrySet()) {
                ZipEntry e = new ZipEntry(entry.getKey());
                e.setTime(1735689600000L);
                zip.putNextEntry(e);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** JSON with its keys sorted, so a second layout writes the same bytes. */
    private static byte[] json(Object value) {
        return Stubs.GSON.toJson(sorted(value)).getBytes(StandardCharsets.UTF_8);
    }

    private static Object sorted(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> keys = new TreeMap<>();
            map.forEach((key, item) -> keys.put(key, sorted(item)));
            return keys;
        }
        return value instanceof List<?> list ? list.stream().map(Layout::sorted).toList() : value;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String sha1(byte[] body) {
        return digest("SHA-1", body);
    }

    static String digest(String algorithm, byte[] body) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(body));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
