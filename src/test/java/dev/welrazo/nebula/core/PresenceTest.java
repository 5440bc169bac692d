/*
 * Checks that a tick of the home page's shell makes Presence fetch the online count from the site
 * server that StandIns started.
 */
package dev.welrazo.nebula.core;

import dev.welrazo.nebula.StandIns;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PresenceTest {

    @Test
    void theCountHomeShowsComesFromTheSite(@TempDir Path home) throws Exception {
        StandIns.freshRoot(home);
        // One request to the online endpoint under another launcher name comes first, so the count
        // the site is expected to report afterwards is 2.
        Net.getJson(Net.site().resolve("/api/online?launcher=another-launcher").toString());
        StandIns.shell("home").tick();
        StandIns.await(Presence::known);
        assertEquals(2, Presence.online());
    }
}
