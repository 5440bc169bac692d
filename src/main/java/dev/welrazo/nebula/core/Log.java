/*
 * Collects launcher log lines in memory, keeping only the newest KEEP, and after toFile() also
 * appends each line to a file. All state is guarded by the class lock. The level methods all go
 * through add(), which stamps each line with the local time.
 */
package dev.welrazo.nebula.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.List;

/** Журнал лаунчера: последние строки в памяти для страницы логов и, после {@link #toFile}, в файле. */
public final class Log {

    public enum Level { INFO, GOOD, WARN, FAIL, GAME }

    public record Line(String time, String text, Level level) {}

    /**
     * At the 5001st line the oldest one is dropped.
     */
    private static final int KEEP = 5000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final ArrayDeque<Line> LINES = new ArrayDeque<>();
    private static Writer file;

    private Log() {}

    public static void info(String text) { add(Level.INFO, text); }
    public static void good(String text) { add(Level.GOOD, text); }
    public static void warn(String text) { add(Level.WARN, text); }
    public static void fail(String text) { add(Level.FAIL, text); }
    /** Строка вывода игры. */
    public static void game(String text) { add(Level.GAME, text); }

    public static String trace(Throwable error) {
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** Все следующие строки дописываются и в этот файл. */
    public static synchronized void toFile(Path path) {
        try {
            Files.createDirectories(path.getParent());
            // Appends to an existing file; if opening fails, the previous writer stays in place.
            file = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // warn() re-enters add() while the lock is held; Java monitors are reentrant, so this
            // does not block.
            warn("лог не пишется в " + path + ": " + e.getMessage());
        }
    }

    public static synchronized List<Line> lines() {
        // Returns a snapshot, so the log page can iterate it while new lines arrive.
        return List.copyOf(LINES);
    }

    private static synchronized void add(Level level, String text) {
        Line line = new Line(LocalTime.now().format(TIME), text, level);
        LINES.addLast(line);
        if (LINES.size() > KEEP) LINES.removeFirst();
        if (file == null) return;
        try {
            file.write(line.time() + " " + level + " " + text + System.lineSeparator());
            // Flushes every line so the file stays current even if the process dies.
            file.flush();
        } catch (IOException e) {
            // After one failed write, file logging stops for good; the in-memory log goes on.
            file = null;
        }
    }
}
