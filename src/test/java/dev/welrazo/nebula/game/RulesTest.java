/*
 * Checks Rules against JSON built inline and parsed with Json.parse: allows for os, arch and
 * feature rules, judged against the host's Dirs.OS and Dirs.ARCH; arguments for both the arguments
 * object and the older minecraftArguments string; and mavenPath for coordinates with a classifier
 * and an extension.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Json;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest {

    private static List<Object> rules(String json) {
        // Json.arr gives the parsed array as a List, the shape that Rules.allows takes.
        return Json.arr(Json.parse(json));
    }

    @Test
    void theLastMatchingOsOrArchRuleDecides() {
        // Picks an OS name that differs from the host's, so the expected results hold on any
        // machine.
        String other = Dirs.OS.equals("windows") ? "linux" : "windows";
        // The disallow names another OS and does not match, so the earlier allow stands.
        assertTrue(Rules.allows(rules("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + other + "\"}}]"), null));
        assertFalse(Rules.allows(rules("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + Dirs.OS + "\"}}]"), null));
        // Nothing matches, so the result is false, not a default allow.
        assertFalse(Rules.allows(rules("[{\"action\":\"allow\",\"os\":{\"name\":\"" + other + "\"}}]"), null), "no rule matched");
        assertTrue(Rules.allows(rules("[{\"action\":\"allow\",\"os\":{\"arch\":\"" + Dirs.ARCH + "\"}}]"), null));
        // An x86-only rule allows only when the host itself is x86.
        assertEquals(Dirs.ARCH.equals("x86"), Rules.allows(rules("[{\"action\":\"allow\",\"os\":{\"arch\":\"x86\"}}]"), null));
    }

    @Test
    void featureRulesFollowWhatTheLauncherSupports() {
        Object version = Json.parse("{\"arguments\":{\"game\":[\"--a\","
                + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"has_custom_resolution\":true}}],\"value\":[\"--width\",\"1\"]},"
                + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}],\"value\":\"--demo\"}]}}");
        // has_custom_resolution is expected to be on and is_demo_user off, and a list value is
        // spread into separate arguments.
        assertEquals(List.of("--a", "--width", "1"), Rules.arguments(version, "game"));
        // A version with no jvm key yields an empty list.
        assertEquals(List.of(), Rules.arguments(version, "jvm"));
        // The old single string is split on spaces.
        assertEquals(List.of("--x", "1"), Rules.arguments(Json.parse("{\"minecraftArguments\":\"--x 1\"}"), "game"));
        // With an empty feature map, a rule that needs is_demo_user does not match.
        assertFalse(Rules.allows(rules("[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}]"), Map.of()));
    }

    @Test
    void mavenPathCoversClassifierAndType() {
        assertEquals("net/fabricmc/fabric-loader/0.18.4/fabric-loader-0.18.4.jar", Rules.mavenPath("net.fabricmc:fabric-loader:0.18.4"));
        assertEquals("org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-natives-linux.jar", Rules.mavenPath("org.lwjgl:lwjgl:3.3.3:natives-linux"));
        // After "@" comes the file extension, used in place of jar, and the classifier is still
        // joined with "-".
        assertEquals("a/b/c/1.0/c-1.0-natives.zip", Rules.mavenPath("a.b:c:1.0:natives@zip"));
        assertEquals("a/b/c/1.0/c-1.0.zip", Rules.mavenPath("a.b:c:1.0@zip"));
    }
}
