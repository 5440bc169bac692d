package dev.welrazo.nebula.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Профиль игрока: локальный (офлайн) или Microsoft. */
public final class Account {

    public enum Kind { LOCAL, MICROSOFT }

    public Kind kind = Kind.LOCAL;
    public String name;
    /** С дефисами. */
    public String uuid;
    public String accessToken = "0";
    public String xuid = "0";
    /** Для продления сессии Microsoft. */
    public String refreshToken;
    /** Когда истекает токен Minecraft, мс с эпохи. */
    public long expires;

    Account() {}

    public Account(Kind kind, String name, String uuid, String accessToken, String xuid,
                   String refreshToken, long expires) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.xuid = xuid;
        this.refreshToken = refreshToken;
        this.expires = expires;
    }

    /** Офлайн-профиль; uuid — как его выводит сама игра из «OfflinePlayer:» + ник. */
    public static Account local(String name) {
        return new Account(Kind.LOCAL, name, offlineUuid(name), "0", "0", null, 0);
    }

    static String offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Локальный профиль годен всегда, Microsoft — пока не истёк токен. */
    public boolean valid() {
        return kind == Kind.LOCAL || System.currentTimeMillis() < expires;
    }

    public String label() { return kind == Kind.MICROSOFT ? "Microsoft" : "Локальный"; }

    public String dashless() { return uuid.replace("-", ""); }

    public String userType() { return kind == Kind.MICROSOFT ? "msa" : "legacy"; }
}
