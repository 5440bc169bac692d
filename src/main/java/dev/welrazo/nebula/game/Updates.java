package dev.welrazo.nebula.game;

import java.nio.file.Path;

/** No update check is performed; {@link #check} always reports no update. */
public final class Updates {
    private Updates() {}

    /**
     * Always returns null, so callers never get an update to report.
     */
    public static String check(Path root) {
        return null;
    }
}
