/*
 * Unlike Microsoft's device flow, the second poll of a device code returns tokens with no user
 * step, and the profile route accepts any token this stub issued, not only a Minecraft access
 * token.
 */
package dev.welrazo.nebula.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the Microsoft, Xbox Live and Minecraft services sign-in (sign-in services are not
 * rebuilt). It issues a device code, answers {@code authorization_pending} to the first poll and
 * tokens after that, hands out Xbox Live, XSTS and Minecraft tokens for the tokens it issued, renews
 * by refresh token, and serves one Minecraft profile.
 */
final class SignIn {

    private static final String PLAYER = "NebulaTester";
    private static final String LOGIN = "/login.microsoftonline.com/consumers/oauth2/v2.0/";

    private final Map<String, Integer> polls = new ConcurrentHashMap<>();
    private final Set<String> issued = ConcurrentHashMap.newKeySet();

    boolean handles(String path) {
        return path.startsWith(LOGIN) || path.startsWith("/user.auth.xboxlive.com/") || path.startsWith("/xsts.auth.xboxlive.com/")
                || path.startsWith("/api.minecraftservices.com/");
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        String body = Stubs.body(exchange);
        Map<String, String> form = Stubs.params(body);
        switch (path.substring(path.indexOf('/', 1))) {
            case "/consumers/oauth2/v2.0/devicecode" -> {
                String device = token("device");
                polls.put(device, 0);
                Stubs.json(exchange, 200, Map.of("device_code", device, "user_code", device.substring(7, 15).toUpperCase(),
                        "verification_uri", "https://www.microsoft.com/link", "expires_in", 900, "interval", 1));
            }
            case "/consumers/oauth2/v2.0/token" -> {
                boolean refresh = "refresh_token".equals(form.get("grant_type"));
                String code = refresh ? form.get("refresh_token") : form.get("device_code");
                if (refresh ? !issued.remove(code) : !polls.containsKey(code)) {
                    Stubs.json(exchange, 400, Map.of("error", refresh ? "invalid_grant" : "expired_token"));
                } else if (!refresh && polls.merge(code, 1, Integer::sum) == 1) {
                    Stubs.json(exchange, 400, Map.of("error", "authorization_pending"));
                } else {
                    polls.remove(code);
                    Stubs.json(exchange, 200, Map.of("token_type", "Bearer", "expires_in", 3600,
                            "access_token", token("ms"), "refresh_token", token("refresh")));
                }
            }
            case "/user/authenticate" -> xbox(exchange, knows(body, "ms-"), "xbl");
            case "/xsts/authorize" -> xbox(exchange, knows(body, "xbl-"), "xsts");
            case "/authentication/login_with_xbox" -> {
                if (!knows(body, "xsts-")) Stubs.json(exchange, 401, Map.of("error", "UNAUTHORIZED"));
                else Stubs.json(exchange, 200, Map.of("access_token", token("mc"), "expires_in", 86400, "username", UUID.randomUUID()));
            }
            case "/minecraft/profile" -> {
                String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                if (!issued.contains(auth.replace("Bearer ", ""))) Stubs.json(exchange, 401, Map.of("error", "UNAUTHORIZED"));
                else Stubs.json(exchange, 200, Map.of("id", UUID.nameUUIDFromBytes(PLAYER.getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", ""), "name", PLAYER));
            }
            default -> Stubs.json(exchange, 404, Map.of("error", "not_found"));
        }
    }

    private void xbox(HttpExchange exchange, boolean known, String kind) throws IOException {
        if (!known) {
            Stubs.json(exchange, 401, Map.of("XErr", 2148916233L));
            return;
        }
        Stubs.json(exchange, 200, Map.of("Token", token(kind), "NotAfter", "2099-01-01T00:00:00Z",
                "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", "4711", "xid", "2535400000000001")))));
    }

    /** True when the body names a token this stand-in issued with that prefix. */
    private boolean knows(String body, String prefix) {
        // A request passes when its body merely contains an issued token with the prefix; the real
        // services parse and verify the token.
        for (String token : issued) if (token.startsWith(prefix) && body.contains(token)) return true;
        return false;
    }

    private String token(String kind) {
        String token = kind + "-" + UUID.randomUUID().toString().replace("-", "");
        issued.add(token);
        return token;
    }
}
