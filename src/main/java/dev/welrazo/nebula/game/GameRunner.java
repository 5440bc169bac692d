/*
 * Builds a command line for a separate Java process from a GameFiles bundle, the account and the
 * settings, then starts it in the game directory. Placeholders such as ${key} in the user JVM args
 * and both templates are filled from one map built per launch. A daemon thread copies the merged
 * output into the log and hands the exit code to the callback. The synchronized static methods
 * share one process field, so a second launch is refused while the game is alive.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.auth.Account;
import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

public final class GameRunner {

    /**
     * This field is not cleared on exit or stop, so liveness is judged by isAlive rather than by
     * null.
     */
    private static Process running;

    private GameRunner() {}

    public static synchronized boolean isRunning() {
        return running != null && running.isAlive();
    }

    /**
     * Only asks the process to end; the pump thread then sees end of output and reports the exit
     * code through onExit.
     */
    public static synchronized void stop() {
        if (running != null) running.destroy();
    }

    public static synchronized void launch(GameFiles files, Account account, Settings settings,
                                           IntConsumer onExit) throws IOException {
        if (isRunning()) throw new IOException("Игра уже запущена");

        List<String> cmd = new ArrayList<>();
        cmd.add(java(settings).toString());
        Map<String, String> values = placeholders(files, account, settings);

        cmd.add("-Xmx" + settings.memory + "M");
        // The initial heap is capped at 1024 MB: memory 4096 gives -Xmx4096M -Xms1024M, while 512
        // gives 512 for both.
        cmd.add("-Xms" + Math.min(settings.memory, 1024) + "M");

        cmd.add("-XX:+UnlockExperimentalVMOptions");
        cmd.add("-XX:+UseG1GC");
        cmd.add("-XX:G1NewSizePercent=20");
        cmd.add("-XX:G1ReservePercent=20");
        cmd.add("-XX:MaxGCPauseMillis=50");
        cmd.add("-XX:G1HeapRegionSize=32M");

        cmd.add("-Dfile.encoding=UTF-8");
        cmd.add("-Dminecraft.launcher.brand=nebula");
        cmd.add("-Dminecraft.launcher.version=1.0.16");

        Dirs.ensure(files.modsDir());
        cmd.add("-Dfabric.addMods=" + files.modsDir());

        // User JVM arguments are split on whitespace, so no single argument can contain a space.
        for (String a : settings.jvmArgs.split("\\s+")) {
            if (!a.isBlank()) cmd.add(fill(a, values));
        }
        for (String a : files.jvmTemplate()) {
            String v = fill(a, values);
            if (!v.isBlank()) cmd.add(v);
        }
        // Matches only a whole -cp or -classpath element, whether it came from the user args or
        // the template.
        if (!cmd.contains("-cp") && !cmd.contains("-classpath")) {
            cmd.add("-cp");
            cmd.add(values.get("classpath"));
        }

        cmd.add(files.mainClass());
        // Game arguments are kept even when they fill to blank, unlike JVM template entries above.
        for (String a : files.gameTemplate()) cmd.add(fill(a, values));
        if (settings.fullscreen) cmd.add("--fullscreen");

        Dirs.ensure(files.gameDir());
        Log.info("моды: " + files.modsDir());
        Log.info("запускаю " + files.versionId() + " от имени " + account.name
                + " (" + account.label().toLowerCase() + "), " + settings.memory + " МБ");
        // The logged command passes through redact so the access token is masked.
        Log.info("команда: " + redact(cmd, account));

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(files.gameDir().toFile());
        // Merging stderr into stdout lets one thread drain all output, so the child cannot stall
        // on a full error pipe.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        running = process;

        Thread pump = new Thread(() -> pipe(process, onExit), "nebula-game-output");
        // Daemon, so the pump does not keep the launcher JVM alive after its other threads finish.
        pump.setDaemon(true);
        pump.start();
    }

    private static void pipe(Process process, IntConsumer onExit) {
        try (var in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) Log.game(line);
        } catch (IOException e) {
            Log.warn("поток игры оборвался: " + e.getMessage());
        }
        int code = 0;
        // When interrupted, the flag is restored and code stays 0.
        try { code = process.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (code == 0) Log.good("игра закрыта");
        else Log.fail("игра завершилась с кодом " + code);
        // The callback runs on the pump thread, not on the thread that called launch.
        if (onExit != null) onExit.accept(code);
    }

    private static Map<String, String> placeholders(GameFiles f, Account acc, Settings s) {
        // Falls back to ';' if path.separator is unset; distinct drops repeated paths and keeps
        // the first of each.
        String sep = System.getProperty("path.separator", ";");
        String cp = f.classpath().stream().map(Path::toString).distinct().collect(Collectors.joining(sep));

        Map<String, String> m = new HashMap<>();
        m.put("auth_player_name", acc.name);
        m.put("version_name", f.versionId());
        m.put("game_directory", f.gameDir().toString());
        m.put("assets_root", f.assetsRoot().toString());
        m.put("game_assets", f.assetsRoot().toString());
        m.put("assets_index_name", f.assetIndex());
        m.put("auth_uuid", acc.dashless());
        m.put("auth_access_token", acc.accessToken);
        m.put("auth_session", "token:" + acc.accessToken + ":" + acc.dashless());
        m.put("auth_xuid", acc.xuid);
        m.put("clientid", "nebula");
        m.put("user_type", acc.userType());
        m.put("user_properties", "{}");
        m.put("version_type", "Nebula");
        m.put("natives_directory", f.nativesDir().toString());
        m.put("launcher_name", "nebula");
        m.put("launcher_version", "1.0.16");
        m.put("classpath", cp);
        m.put("classpath_separator", sep);
        m.put("library_directory", f.gameDir().resolve("libraries").toString());
        m.put("resolution_width", String.valueOf(s.width));
        m.put("resolution_height", String.valueOf(s.height));
        return m;
    }

    /**
     * Strings without '$' return unchanged; otherwise each known ${key} is replaced, e.g.
     * ${auth_player_name} becomes the account name, and unknown keys stay as written.
     */
    private static String fill(String s, Map<String, String> values) {
        if (s.indexOf('$') < 0) return s;
        String out = s;
        for (var e : values.entrySet()) {
            String key = "${" + e.getKey() + "}";
            if (out.contains(key)) out = out.replace(key, e.getValue());
        }
        return out;
    }

    // Hides the access token and shortens very long arguments before logging the command line.
    private static String redact(List<String> cmd, Account acc) {
        StringBuilder sb = new StringBuilder();
        for (String a : cmd) {
            if (sb.length() > 0) sb.append(' ');
            // A blank or "0" token is skipped because it would match almost every argument; any
            // argument containing the token is replaced whole.
            if (!acc.accessToken.isBlank() && !"0".equals(acc.accessToken) && a.contains(acc.accessToken)) {
                sb.append("<токен>");
            } else if (a.length() > 400) {
                sb.append("<").append(a.length()).append(" символов>");
            } else {
                sb.append(a);
            }
        }
        return sb.toString();
    }

    /**
     * Without a custom path the default from Dirs is used; otherwise the given file, or a java
     * binary inside the given folder, is returned, else IOException.
     */
    private static Path java(Settings settings) throws IOException {
        String custom = settings.javaPath;
        if (custom == null || custom.isBlank()) return Dirs.gameJava(false);

        String p = custom.trim();
        // Strips one pair of surrounding quotes; the length check stops a lone quote character
        // from counting as a pair.
        if (p.startsWith("\"") && p.endsWith("\"") && p.length() > 1) {
            p = p.substring(1, p.length() - 1);
        }

        Path given = Paths.get(p);

        if (Files.isDirectory(given)) {
            // Looks in base/bin first, then base itself; on Windows javaw.exe wins over java.exe,
            // so a JDK folder yields jdk/bin/javaw.exe.
            for (Path base : List.of(given.resolve("bin"), given)) {
                for (String name : (Dirs.WINDOWS ? List.of("javaw.exe", "java.exe") : List.of("java"))) {
                    Path candidate = base.resolve(name);
                    if (Files.isRegularFile(candidate)) return candidate;
                }
            }
        } else if (Files.isRegularFile(given)) {
            return given;
        }

        throw new IOException("Java по указанному пути не найдена: " + custom);
    }
}
