package dev.welrazo.nebula;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.game.GameVersion;
import dev.welrazo.nebula.game.PackSync;
import dev.welrazo.nebula.stubs.Layout;
import dev.welrazo.nebula.stubs.Mirror;
import dev.welrazo.nebula.stubs.Site;
import dev.welrazo.nebula.stubs.Stubs;
import dev.welrazo.nebula.ui.Shell;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The stand-ins from stubs/, started once per test JVM, with the launcher pointed at them. */
public final class StandIns {

    public static final Path DATA;
    public static final HttpServer MIRROR, SITE;

    static {
        try {
            DATA = Files.createTempDirectory("nebula-stand-ins");
            Layout.write(DATA);
            MIRROR = Mirror.start(DATA);
            SITE = Site.start(DATA.resolve("site"));
            System.setProperty("nebula.mirror", Stubs.url(MIRROR));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StandIns() {}

    /** A fresh game folder under home, an empty pack there with a folder for each version, and the site up. */
    public static Path freshRoot(Path home) throws IOException {
        System.setProperty("user.home", home.toString());
        site(true);
        Path pack = home.resolve("pack");
        for (GameVersion version : GameVersion.values()) Files.createDirectories(PackSync.packMods(pack, version));
        System.setProperty("nebula.pack", pack.toString());
        return Dirs.root();
    }

    public static Path pack() {
        return Path.of(System.getProperty("nebula.pack"));
    }

    /** Points the launcher at the site stand-in, or at a port where nothing answers. */
    public static void site(boolean up) throws IOException {
        if (up) {
            System.setProperty("nebula.site", Stubs.url(SITE));
            return;
        }
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("nebula.site", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /** A mod jar with its fabric.mod.json. */
    public static Path mod(Path file, String id, String name) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, Layout.jar(Map.of("fabric.mod.json", ("{\"id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"version\":\"1.0\"}").getBytes(StandardCharsets.UTF_8))));
    }

    /** The launcher's shell at the window's size, showing that page. */
    public static Shell shell(String page) {
        Shell shell = new Shell();
        shell.resize(1060, 664);
        shell.show(page);
        return shell;
    }

    /** A click as the window sends it, in the shell's coordinates. */
    public static void click(Shell shell, double x, double y) {
        shell.mousePressed(x, y, 1);
        shell.mouseReleased(x, y);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(50);
        if (!done.getAsBoolean()) throw new AssertionError("не дождались");
    }
}
