package dev.welrazo.nebula.auth;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Json;
import dev.welrazo.nebula.core.Net;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Проверка подписки Nebula перед запуском: сайт отвечает, активна ли подписка игрока. В первый раз
 * он даёт ссылку, где игрок подтверждает вход; лаунчер открывает её и ждёт подтверждения.
 */
public final class LauncherAccess {

    private static final long WAIT = 120_000;
    private static final long STEP = 2_000;

    private LauncherAccess() {}

    /** Возвращает профиль, если подписка активна; иначе IOException с причиной от сайта. */
    public static Account authorize(Account account) throws IOException {
        String ask = Net.site().resolve("/api/access").toString()
                + "?player=" + URLEncoder.encode(account.name, StandardCharsets.UTF_8)
                + "&uuid=" + account.uuid;
        long until = System.currentTimeMillis() + WAIT;
        boolean opened = false;
        while (true) {
            Object answer = Net.getJson(ask);
            String status = Json.str(answer, "status", "");
            if (status.equals("active")) return account;
            if (!status.equals("confirm")) {
                throw new IOException(Json.str(answer, "reason", "Подписка не подтверждена"));
            }
            if (!opened) {
                Dirs.openLink(Json.str(answer, "url"));
                opened = true;
            }
            if (System.currentTimeMillis() > until) throw new IOException("Вход на сайте не подтверждён");
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Проверка подписки прервана", e);
            }
        }
    }
}
