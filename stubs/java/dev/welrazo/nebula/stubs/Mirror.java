package dev.welrazo.nebula.stubs;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the outside hosts reached through {@code -Dnebula.mirror}: {@code /<host>/<path>}
 * is answered from the folder {@link Layout} wrote (Mojang, Fabric, Modrinth's files). Modrinth's
 * version search filters by its {@code loaders} and {@code game_versions} query as the real API
 * does, and the Microsoft, Xbox Live and Minecraft sign-in hosts go to {@link SignIn}.
 */
public final class Mirror {

    private Mirror() {}

    public static HttpServer start(Path data) throws IOException {
        SignIn signIn = new SignIn();
        return Stubs.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (signIn.handles(path)) {
                signIn.handle(exchange, path);
                return;
            }
            Path file = data.resolve(path.substring(1));
            if (!Files.isRegularFile(file)) {
                Stubs.json(exchange, 404, Map.of("error", "not_found"));
            } else if (path.startsWith("/api.modrinth.com/v2/project/") && path.endsWith("/version")) {
                search(exchange, file);
            } else {
                Stubs.reply(exchange, 200, Files.readAllBytes(file));
            }
        });
    }

    /** A version matches when it has one of the asked loaders and one of the asked game versions. */
    private static void search(HttpExchange exchange, Path file) throws IOException {
        Map<String, String> query = Stubs.params(exchange.getRequestURI().getRawQuery());
        List<String> loaders = list(query.get("loaders")), games = list(query.get("game_versions"));
        List<Map<String, Object>> versions = Stubs.GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                new TypeToken<List<Map<String, Object>>>() {}.getType());
        versions.removeIf(v -> loaders != null && Collections.disjoint(loaders, (List<?>) v.get("loaders"))
                || games != null && Collections.disjoint(games, (List<?>) v.get("game_versions")));
        Stubs.json(exchange, 200, versions);
    }

    private static List<String> list(String json) {
        return json == null ? null : Stubs.GSON.fromJson(json, new TypeToken<List<String>>() {}.getType());
    }
}
