package dev.welrazo.nebula.core;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/** Папки, система и внешние программы: файловый менеджер и браузер. */
public final class Dirs {

    /** Имя системы так, как его пишут правила Mojang: windows, osx или linux. */
    public static final String OS = os();
    /** os.arch без вариаций: x86_64, x86, arm64 или как есть. */
    public static final String ARCH = arch();
    public static final boolean WINDOWS = OS.equals("windows");

    private Dirs() {}

    private static String os() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) return "windows";
        if (name.contains("mac") || name.contains("darwin")) return "osx";
        return "linux";
    }

    private static String arch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return switch (arch) {
            case "amd64", "x86_64", "x64" -> "x86_64";
            case "x86", "i386", "i486", "i586", "i686" -> "x86";
            case "aarch64", "arm64" -> "arm64";
            default -> arch;
        };
    }

    /** Папка игры: %APPDATA%\.nebula на Windows, ~/.nebula на остальных. */
    public static Path root() {
        String appData = WINDOWS ? System.getenv("APPDATA") : null;
        String base = appData != null && !appData.isBlank() ? appData : System.getProperty("user.home");
        return Paths.get(base, ".nebula");
    }

    /** Создаёт папку, если её нет, и возвращает её же. */
    public static Path ensure(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("не создать папку " + dir, e);
        }
    }

    /** 1536 → «1.5 КБ». */
    public static String size(long bytes) {
        String[] units = {"Б", "КБ", "МБ", "ГБ"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " Б" : String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    public static void openFolder(Path dir) {
        open(dir.toString(), Desktop.Action.OPEN, () -> Desktop.getDesktop().open(dir.toFile()));
    }

    public static void openLink(String url) {
        open(url, Desktop.Action.BROWSE, () -> Desktop.getDesktop().browse(URI.create(url)));
    }

    private interface Opening { void run() throws IOException; }

    /** Через Desktop, где он умеет; иначе xdg-open (open на macOS). Ошибка только пишется в лог. */
    private static void open(String target, Desktop.Action action, Opening desktop) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
                desktop.run();
            } else {
                new ProcessBuilder(OS.equals("osx") ? "open" : "xdg-open", target).inheritIO().start();
            }
        } catch (Exception e) {
            Log.warn("не открылось " + target + ": " + e.getMessage());
        }
    }

    /** java той среды, на которой работает сам лаунчер; на Windows без консоли — javaw.exe. */
    public static Path gameJava(boolean console) throws IOException {
        String binary = WINDOWS ? (console ? "java.exe" : "javaw.exe") : "java";
        Path java = Paths.get(System.getProperty("java.home"), "bin", binary);
        if (!Files.isRegularFile(java)) throw new IOException("Не найдена Java: " + java);
        return java;
    }
}
