/*
 * Evaluates launcher allow/disallow rules against the current OS, architecture, OS version and a
 * feature map, and builds argument lists from a version JSON with them. arguments passes a fixed
 * feature set to allows, which tests each rule through matches. mavenPath separately turns a
 * library coordinate into a repository file path.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Mojang-rule evaluation for libraries and argument lists. */
public final class Rules {
    private Rules() {}

    public static boolean allows(List<Object> rules, Map<String, Boolean> features) {
        // With rules present, nothing is allowed unless some rule matches.
        if (rules == null || rules.isEmpty()) return true;
        boolean allowed = false;
        for (Object rule : rules) {
            if (!matches(rule, features)) continue;
            // The last matching rule decides, so a later disallow overrides an earlier allow; a
            // missing action counts as allow.
            allowed = "allow".equals(Json.str(rule, "action", "allow"));
        }
        return allowed;
    }

    private static boolean matches(Object rule, Map<String, Boolean> features) {
        Object os = Json.get(rule, "os");
        if (os != null) {
            String name = Json.str(os, "name");
            if (name != null && !name.equals(Dirs.OS)) return false;
            String arch = Json.str(os, "arch");
            if (arch != null && !arch.equals(Dirs.ARCH) &&
                    !("x86".equals(arch) && "x86".equals(Dirs.ARCH))) return false;
            String version = Json.str(os, "version");
            if (version != null) {
                // The version field is a regex searched in os.version; an invalid pattern is
                // ignored and the rule still matches.
                try { if (!Pattern.compile(version).matcher(System.getProperty("os.version", "")).find()) return false; }
                catch (Exception ignored) {}
            }
        }
        Object required = Json.get(rule, "features");
        if (required != null)
            for (var entry : Json.obj(required).entrySet())
                if (Boolean.TRUE.equals(entry.getValue()) != (features != null && Boolean.TRUE.equals(features.get(entry.getKey())))) return false;
        return true;
    }

    /** Convert a Maven coordinate (with optional @type and :classifier) into a repository path. */
    public static String mavenPath(String coordinate) {
        String[] p = coordinate.split(":");
        // Fewer than three colon parts throw on indexing; "org.lwjgl:lwjgl:3.3.1:natives-linux"
        // gives "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.jar".
        String group = p[0].replace('.', '/'), artifact = p[1], version = p[2], classifier = p.length > 3 ? "-" + p[3] : "", type = "jar";
        int idx = classifier.indexOf('@');
        if (idx >= 0) { type = classifier.substring(idx + 1); classifier = classifier.substring(0, idx); }
        else if ((idx = version.indexOf('@')) >= 0) { type = version.substring(idx + 1); version = version.substring(0, idx); }
        return group + "/" + artifact + "/" + version + "/" + artifact + "-" + version + classifier + "." + type;
    }

    public static List<String> arguments(Object version, String kind) {
        List<String> out = new ArrayList<>();
        Object args = Json.get(version, "arguments");
        if (args == null) {
            if ("game".equals(kind)) {
                String legacy = Json.str(version, "minecraftArguments");
                // Older version files hold one space-separated game string and no JVM arguments.
                if (legacy != null) for (String s : legacy.split(" ")) if (!s.isBlank()) out.add(s);
            }
            return out;
        }
        // Custom resolution is reported as supported; demo mode and quick play are not.
        Map<String, Boolean> features = Map.of(
                "is_demo_user", false, "has_custom_resolution", true, "has_quick_plays_support", false,
                "is_quick_play_singleplayer", false, "is_quick_play_multiplayer", false, "is_quick_play_realms", false);
        for (Object arg : Json.arr(Json.get(args, kind))) {
            if (arg instanceof String s) { out.add(s); continue; }
            if (!allows(Json.arr(Json.get(arg, "rules")), features)) continue;
            Object value = Json.get(arg, "value");
            if (value instanceof String s) out.add(s);
            else for (Object v : Json.arr(value)) out.add(String.valueOf(v));
        }
        return out;
    }
}
