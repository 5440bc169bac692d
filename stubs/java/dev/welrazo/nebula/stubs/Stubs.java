package dev.welrazo.nebula.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-INS for the hosts the launcher talks to, on loopback. Lays out their data
 * ({@link Layout}), starts the mirror ({@link Mirror}: Mojang, Fabric, Modrinth and the Microsoft
 * sign-in) and the Nebula site ({@link Site}), then starts the launcher pointed at them with its
 * own game folder, and stops them when it closes.
 *
 * <p>{@code java -cp target/test-classes:target/nebula-launcher.jar dev.welrazo.nebula.stubs.Stubs [folder]}
 */
public final class Stubs {

    static final Gson GSON = new Gson();

    private Stubs() {}

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args.length > 0 ? args[0] : "target/stubs").toAbsolutePath();
        Layout.write(base.resolve("data"));
        HttpServer mirror = Mirror.start(base.resolve("data"));
        HttpServer site = Site.start(base.resolve("data").resolve("site"));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        List<String> launcher = List.of(java, "-Duser.home=" + base.resolve("home"),
                "-Dnebula.mirror=" + url(mirror), "-Dnebula.site=" + url(site),
                "-jar", Paths.get("target", "nebula-launcher.jar").toAbsolutePath().toString());
        System.out.println("mirror " + url(mirror) + ", site " + url(site));
        System.out.println("another launcher against them: " + String.join(" ", launcher));
        int code = new ProcessBuilder(launcher).inheritIO().start().waitFor();
        mirror.stop(0);
        site.stop(0);
        System.exit(code);
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handler.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpExchange that no response body follows, so empty replies send
        // headers only.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange exchange, int code, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, code, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** The query, or a form body, as a map. */
    static Map<String, String> params(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
