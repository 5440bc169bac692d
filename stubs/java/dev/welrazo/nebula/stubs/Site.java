/*
 * Each manifest reads the version and SHA-256 from its jar at request time, so replacing a jar
 * changes the next manifest. /api/releases/latest always serves the 1.21.4 jar, whatever the
 * request asks.
 */
package dev.welrazo.nebula.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

/**
 * STAND-IN for the Nebula site ({@code -Dnebula.site}):
 * <ul>
 * <li>DLC releases: serves the jars in its folder and computes each manifest from the jar it
 * serves (version from its fabric.mod.json, SHA-256, pinned URL);</li>
 * <li>the subscription check, which ALWAYS refuses: it is a licence check;</li>
 * <li>the online count: the distinct launcher ids it heard from in the last two minutes.</li>
 * </ul>
 */
public final class Site {

    private static final long RECENT = 120_000;

    private Site() {}

    public static HttpServer start(Path jars) throws IOException {
        Map<String, Long> launchers = new ConcurrentHashMap<>();
        return Stubs.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/api/releases/latest" -> manifest(exchange, jars.resolve("nebula-1.21.4.jar"), "/api/releases/mod");
                case "/api/releases/mod" -> jar(exchange, jars.resolve("nebula-1.21.4.jar"));
                case "/api/access" -> Stubs.json(exchange, 200, Map.of("status", "denied",
                        "reason", "Подписка Nebula не активна"));
                case "/api/online" -> {
                    long now = System.currentTimeMillis();
                    String id = Stubs.params(exchange.getRequestURI().getRawQuery()).get("launcher");
                    if (id != null) launchers.put(id, now);
                    launchers.values().removeIf(seen -> now - seen > RECENT);
                    Stubs.json(exchange, 200, Map.of("online", launchers.size()));
                }
                default -> {
                    String name = path.replaceFirst("^/downloads/", "");
                    if (name.endsWith("-release.json")) {
                        String jar = name.replace("-release.json", ".jar");
                        manifest(exchange, jars.resolve(jar), "/downloads/" + jar);
                    } else {
                        jar(exchange, jars.resolve(name));
                    }
                }
            }
        });
    }

    private static void manifest(HttpExchange exchange, Path jar, String url) throws IOException {
        if (!Files.isRegularFile(jar)) {
            Stubs.json(exchange, 404, Map.of("error", "no release"));
            return;
        }
        String version;
        try (ZipFile zip = new ZipFile(jar.toFile());
             InputStream in = zip.getInputStream(zip.getEntry("fabric.mod.json"))) {
            version = (String) Stubs.GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class).get("version");
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        Stubs.json(exchange, 200, Map.of("version", version, "sha256", Layout.digest("SHA-256", Files.readAllBytes(jar)),
                "url", "http://" + host + url));
    }

    private static void jar(HttpExchange exchange, Path jar) throws IOException {
        if (Files.isRegularFile(jar)) Stubs.reply(exchange, 200, Files.readAllBytes(jar));
        else Stubs.json(exchange, 404, Map.of("error", "not_found"));
    }
}
