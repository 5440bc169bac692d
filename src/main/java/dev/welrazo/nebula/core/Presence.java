package dev.welrazo.nebula.core;

import java.util.UUID;

/** «Играют с Nebula»: сколько лаунчеров сейчас на связи с сайтом. Опрос в фоне, не чаще раза в 30 с. */
public final class Presence {

    private static final String ID = UUID.randomUUID().toString();
    private static final long EVERY = 30_000_000_000L;

    private static volatile boolean known, asking, warned;
    private static volatile int online;
    private static volatile long next = System.nanoTime();

    private Presence() {}

    /** Вызывается на каждом такте Главной; сам запрос уходит в фоновый поток. */
    public static void poll() {
        if (asking || System.nanoTime() - next < 0) return;
        asking = true;
        next = System.nanoTime() + EVERY;
        Thread thread = new Thread(() -> {
            try {
                Object answer = Net.getJson(Net.site().resolve("/api/online?launcher=" + ID).toString());
                double count = Json.num(answer, "online", -1);
                if (count < 0) throw new IllegalStateException("в ответе нет числа");
                online = (int) count;
                known = true;
            } catch (Exception e) {
                if (!warned) Log.warn("онлайн не узнать: " + e.getMessage());
                warned = true;
            } finally {
                asking = false;
            }
        }, "nebula-presence");
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean known() { return known; }

    public static int online() { return online; }
}
