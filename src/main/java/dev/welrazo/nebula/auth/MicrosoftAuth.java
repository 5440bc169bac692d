/*
 * Signs the player in with the OAuth device-code flow and turns the Microsoft token into a
 * Minecraft profile. begin() asks for a user code. The caller shows that code and then passes the
 * same Challenge to complete(), which polls the token endpoint until the player approves, cancels,
 * or the code expires. refresh() trades the stored refresh token for a new token. complete() and
 * refresh() both end in minecraft(), which chains the Xbox Live, XSTS and Minecraft calls and
 * builds a MICROSOFT Account. Every failure reaches the caller as an IOException with a message
 * for the player.
 */
package dev.welrazo.nebula.auth;

import dev.welrazo.nebula.core.Json;
import dev.welrazo.nebula.core.Net;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Вход через Microsoft по коду устройства, затем цепочка Xbox Live → XSTS → Minecraft.
 * Нужен Azure client ID приложения игрока.
 */
public final class MicrosoftAuth {

    private static final String LOGIN = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    private static final String SCOPE = "XboxLive.signin offline_access";

    private MicrosoftAuth() {}

    /** Код для игрока и то, что нужно для опроса. */
    public record Challenge(String userCode, String url, String deviceCode, int interval, long expiresAt) {}

    public static Challenge begin(String clientId) throws IOException {
        requireClient(clientId);
        // postForm returns OAuth error bodies as maps instead of throwing, so failOnError can read
        // the "error" key.
        Object code = Net.postForm(LOGIN + "devicecode", Map.of("client_id", clientId, "scope", SCOPE));
        failOnError(code);
        // Defaults are a 5 s interval and a 900 s lifetime; expires_in 900 gives expiresAt = now +
        // 900000 ms.
        return new Challenge(Json.str(code, "user_code"), Json.str(code, "verification_uri"),
                Json.str(code, "device_code"), (int) Json.num(code, "interval", 5),
                System.currentTimeMillis() + (long) Json.num(code, "expires_in", 900) * 1000);
    }

    /** Ждёт, пока игрок войдёт в браузере, и возвращает профиль Minecraft. */
    public static Account complete(String clientId, Challenge challenge, BooleanSupplier cancelled) throws IOException {
        // The interval is at least 1 s, even if the server sends 0.
        int interval = Math.max(1, challenge.interval());
        while (true) {
            // The wait is split into 100 ms sleeps so a cancel is noticed within about 0.1 s
            // instead of after the whole interval.
            long wake = System.currentTimeMillis() + interval * 1000L;
            while (System.currentTimeMillis() < wake) {
                if (cancelled.getAsBoolean()) throw new IOException("Вход отменён");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Вход прерван", e);
                }
            }
            // Expiry is checked after each wait and before the next request.
            if (System.currentTimeMillis() > challenge.expiresAt()) throw new IOException("Код истёк, начни вход заново");
            Object token = Net.postForm(LOGIN + "token", Map.of(
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "client_id", clientId, "device_code", challenge.deviceCode()));
            String error = Json.str(token, "error");
            // The player has not approved yet, so polling continues at the same interval.
            if ("authorization_pending".equals(error)) continue;
            if ("slow_down".equals(error)) {
                // Each slow_down adds 5 s for all later polls: 5 s becomes 10 s, then 15 s.
                interval += 5;
                continue;
            }
            // Any other error throws; a response without an error holds the tokens.
            failOnError(token);
            return minecraft(token);
        }
    }

    /** Продлевает сессию по refresh-токену. */
    public static Account refresh(String clientId, Account account) throws IOException {
        requireClient(clientId);
        // Without a refresh token the session cannot be renewed, and the player must sign in
        // again.
        if (account.refreshToken == null || account.refreshToken.isBlank()) {
            throw new IOException("Сессия Microsoft истекла, войди заново на странице аккаунта");
        }
        Object token = Net.postForm(LOGIN + "token", Map.of("grant_type", "refresh_token",
                "client_id", clientId, "refresh_token", account.refreshToken, "scope", SCOPE));
        failOnError(token);
        return minecraft(token);
    }

    /** Токен Microsoft → Xbox Live → XSTS → Minecraft и его профиль. */
    private static Account minecraft(Object msToken) throws IOException {
        // The Microsoft access token goes in as RpsTicket with the "d=" prefix.
        Object xbl = Net.postJson("https://user.auth.xboxlive.com/user/authenticate", Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + Json.str(msToken, "access_token")),
                "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT"));
        Object xsts = Net.postJson("https://xsts.auth.xboxlive.com/xsts/authorize", Map.of(
                "Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(Json.str(xbl, "Token"))),
                "RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT"));
        // Takes the first xui claim, or null if there is none. Later Json.str calls on null return
        // null instead of throwing.
        Object user = Json.arr(Json.get(Json.get(xsts, "DisplayClaims"), "xui")).stream().findFirst().orElse(null);
        Object login = Net.postJson("https://api.minecraftservices.com/authentication/login_with_xbox", Map.of(
                "identityToken", "XBL3.0 x=" + Json.str(user, "uhs") + ";" + Json.str(xsts, "Token")));
        String access = Json.str(login, "access_token");
        if (access == null) throw new IOException("Minecraft не выдал токен");
        Object profile = Net.getJson("https://api.minecraftservices.com/minecraft/profile", access);
        String id = Json.str(profile, "id");
        // A missing profile id, or one not 32 characters long, means the account has no game.
        if (id == null || id.length() != 32) throw new IOException("На этом аккаунте Microsoft нет Minecraft");
        // Splits the 32 characters 8-4-4-4-12 into the dashed form that Account.uuid uses.
        String uuid = id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
        // Expiry comes from the login's expires_in, defaulting to 86400 s; xuid defaults to "0".
        return new Account(Account.Kind.MICROSOFT, Json.str(profile, "name"), uuid, access,
                Json.str(user, "xid", "0"), Json.str(msToken, "refresh_token"),
                System.currentTimeMillis() + (long) Json.num(login, "expires_in", 86400) * 1000);
    }

    private static void requireClient(String clientId) throws IOException {
        if (clientId == null || clientId.isBlank()) {
            throw new IOException("Укажи Azure client ID — без него Microsoft не пустит");
        }
    }

    private static void failOnError(Object answer) throws IOException {
        String error = Json.str(answer, "error");
        if (error == null) return;
        // Two known codes get fixed messages; any other code shows error_description, or the bare
        // code.
        throw new IOException(switch (error) {
            case "authorization_declined" -> "Вход отклонён";
            case "expired_token" -> "Код истёк, начни вход заново";
            default -> "Microsoft: " + Json.str(answer, "error_description", error);
        });
    }
}
