/*
 * Checks that when Presence polls a site address where nothing listens, it logs a failure line and
 * reports the online count as unknown.
 */
package dev.welrazo.nebula.core;

import dev.welrazo.nebula.StandIns;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;

class PresenceSiteDownTest {

    @Test
    void aSiteThatDoesNotAnswerLeavesTheCountUnknown(@TempDir Path home) throws Exception {
        StandIns.freshRoot(home);
        StandIns.site(false);
        Presence.poll();
        // The test waits for the failure line to reach the log before asserting, so the check does
        // not run before the request has failed.
        StandIns.await(() -> Log.lines().stream().anyMatch(l -> l.text().startsWith("онлайн не узнать")));
        assertFalse(Presence.known());
    }
}
