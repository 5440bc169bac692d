/*
 * Holds the app's palette and layout sizes as static fields and offers color helpers. apply(dark)
 * rewrites every mutable color field for light or dark mode, and the static block runs
 * apply(false) when the class loads, so those fields are set before any other code can read them.
 * wantsDark turns a mode string into the boolean that apply takes, falling back to systemDark,
 * which asks the Windows registry once and caches the answer. alpha and mix build new Color
 * objects and leave their inputs unchanged.
 */
package dev.welrazo.nebula.ui;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public final class Theme {
    private Theme() {}

    /**
     * Static initializers run in textual order, so this true is overwritten by the static block's
     * apply(false), and DARK reads false until apply(true) is called.
     */
    public static boolean DARK = true;
    public static final Color BG = new Color(0x060712);
    public static final Color BG_DEEP = new Color(0x030309);

    /**
     * These non-final fields are reassigned on each apply call, so code that copied one into its
     * own field keeps the old mode's color; read them at paint time instead.
     */
    public static Color WINDOW, CARD, ELEVATED, SIDEBAR, GROUP, GROUP_EDGE;
    public static Color CONTROL, CONTROL_EDGE, FILL, FILL_STRONG, KNOB, EDGE_OUTER, EDGE_INNER;
    public static Color PANEL, PANEL_STRONG, PANEL_SOLID, WELL, STROKE, STROKE_STRONG;
    public static final Color SHADOW = new Color(0, 0, 0, 160);
    public static Color SEPARATOR, TEXT, TEXT_DIM, TEXT_FAINT;

    public static final Color CYAN = new Color(0x00B1FF);
    public static final Color BLUE = new Color(0x2E4BFF);
    public static final Color VIOLET = new Color(0x5A32FF);
    public static Color SYS_BLUE, SYS_GREEN, SYS_ORANGE, SYS_RED, SYS_PINK, SYS_PURPLE;
    public static Color SYS_INDIGO, SYS_TEAL, SYS_CYAN, SYS_YELLOW, SYS_GRAY;
    public static Color ACCENT, ACCENT_LIGHT;
    public static final Color ACCENT_2 = new Color(0x5E5CE6);
    public static Color SWITCH_OFF, SWITCH_ON, FIELD, FIELD_EDGE;
    public static final Color LIGHT_RED = new Color(0xFF5F57);
    public static final Color LIGHT_YELLOW = new Color(0xFEBC2E);
    public static final Color LIGHT_GREEN = new Color(0x28C840);
    public static Color GOOD, WARN, BAD;

    public static final int WINDOW_W = 1060;
    public static final int WINDOW_H = 664;
    public static final int MARGIN = 22;
    public static final float WINDOW_RADIUS = 14;
    public static final int TITLEBAR = 44;
    public static final int GUTTER = 36;
    public static final int TAB_ZONE = 80;
    public static final int RAIL = 0;
    public static final float CARD_RADIUS = 18;
    public static final float CONTROL_RADIUS = 10;
    public static final int PAD = 22;

    static {
        apply(false);
    }

    /**
     * Order matters here: the SYS_ colors come first because ACCENT, GOOD, WARN, BAD and SWITCH_ON
     * alias them, and WINDOW, CARD, ELEVATED, FILL, FILL_STRONG and CONTROL must be set before
     * SIDEBAR, GROUP, PANEL, PANEL_SOLID, PANEL_STRONG, WELL and FIELD copy them.
     */
    public static void apply(boolean dark) {
        DARK = dark;

        SYS_BLUE = dark ? new Color(0x0A84FF) : new Color(0x007AFF);
        SYS_GREEN = dark ? new Color(0x30D158) : new Color(0x34C759);
        SYS_ORANGE = dark ? new Color(0xFF9F0A) : new Color(0xFF9500);
        SYS_RED = dark ? new Color(0xFF453A) : new Color(0xFF3B30);
        SYS_PINK = dark ? new Color(0xFF375F) : new Color(0xFF2D55);
        SYS_PURPLE = dark ? new Color(0xBF5AF2) : new Color(0xAF52DE);
        SYS_INDIGO = dark ? new Color(0x5E5CE6) : new Color(0x5856D6);
        SYS_TEAL = dark ? new Color(0x40C8E0) : new Color(0x30B0C7);
        SYS_CYAN = dark ? new Color(0x64D2FF) : new Color(0x32ADE6);
        SYS_YELLOW = dark ? new Color(0xFFD60A) : new Color(0xFFCC00);
        SYS_GRAY = new Color(0x8E8E93);

        ACCENT = SYS_BLUE;
        ACCENT_LIGHT = dark ? new Color(0x64B0FF) : SYS_BLUE;
        GOOD = SYS_GREEN;
        WARN = SYS_ORANGE;
        BAD = SYS_RED;

        WINDOW = dark ? new Color(0x000000) : new Color(0xF2F2F7);
        CARD = dark ? new Color(0x1C1C1E) : Color.WHITE;
        ELEVATED = dark ? new Color(0x2C2C2E) : Color.WHITE;
        SIDEBAR = WINDOW;
        GROUP = CARD;
        GROUP_EDGE = dark ? new Color(255, 255, 255, 14) : new Color(0, 0, 0, 10);
        CONTROL = dark ? new Color(118, 118, 128, 62) : new Color(118, 118, 128, 31);
        CONTROL_EDGE = dark ? new Color(255, 255, 255, 18) : new Color(0, 0, 0, 12);
        FILL = dark ? new Color(118, 118, 128, 46) : new Color(118, 118, 128, 24);
        FILL_STRONG = dark ? new Color(118, 118, 128, 82) : new Color(118, 118, 128, 46);
        KNOB = Color.WHITE;
        EDGE_OUTER = dark ? new Color(0, 0, 0, 200) : new Color(0, 0, 0, 40);
        EDGE_INNER = dark ? new Color(255, 255, 255, 30) : new Color(255, 255, 255, 160);

        PANEL = CARD;
        PANEL_STRONG = FILL_STRONG;
        PANEL_SOLID = ELEVATED;
        WELL = FILL;
        STROKE = dark ? new Color(255, 255, 255, 24) : new Color(0, 0, 0, 20);
        STROKE_STRONG = dark ? new Color(255, 255, 255, 44) : new Color(0, 0, 0, 40);
        SEPARATOR = dark ? new Color(84, 84, 88, 150) : new Color(60, 60, 67, 40);
        TEXT = dark ? Color.WHITE : new Color(0x0B0B0F);
        TEXT_DIM = dark ? new Color(0x98989F) : new Color(0x6E6E73);
        TEXT_FAINT = dark ? new Color(0x636368) : new Color(0xA1A1A6);
        SWITCH_OFF = dark ? new Color(120, 120, 128, 82) : new Color(120, 120, 128, 41);
        SWITCH_ON = SYS_GREEN;
        FIELD = CONTROL;
        FIELD_EDGE = dark ? new Color(255, 255, 255, 0) : new Color(0, 0, 0, 0);
    }

    /**
     * Only the exact, case-sensitive strings "light" and "dark" force a mode; anything else, null
     * included, defers to the system setting.
     */
    public static boolean wantsDark(String mode) {
        if ("light".equals(mode)) return false;
        if ("dark".equals(mode)) return true;
        return systemDark();
    }

    /**
     * Cache for systemDark, where null means not yet probed; once set it never changes, so an OS
     * theme switch while the app runs is not seen.
     */
    private static Boolean SYSTEM_DARK;

    public static boolean systemDark() {
        if (SYSTEM_DARK != null) return SYSTEM_DARK;
        boolean dark = false;
        // On any other OS, or if reg fails or throws, dark stays false and that false is cached as
        // well.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            try {
                // AppsUseLightTheme is 0 when Windows apps use dark mode
                Process p = new ProcessBuilder("reg", "query",
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                        "/v", "AppsUseLightTheme").redirectErrorStream(true).start();
                // The output is read to the end before waitFor, so the child process cannot stall
                // on a full output pipe; the result of the two-second wait is not checked.
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                p.waitFor(2, TimeUnit.SECONDS);
                // The value is found by a substring test on the whole reg output rather than by
                // parsing it.
                if (out.contains("0x0")) dark = true;
            } catch (Exception ignored) {
            }
        }
        SYSTEM_DARK = dark;
        return dark;
    }

    /**
     * Replaces c's own alpha rather than scaling it; a is clamped to 0..1 first, so a = 0.5 gives
     * round(127.5) = 128 and a = 1.7 gives 255.
     */
    public static Color alpha(Color c, double a) {
        int ai = (int) Math.round(Math.max(0, Math.min(1, a)) * 255);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), ai);
    }

    /**
     * Keeps c's own alpha as one of three factors: dark STROKE (alpha 24) with global 1.0 and
     * widget 0.5 gives 24/255 × 0.5 ≈ 0.047, which the overload above turns back into 12.
     */
    public static Color alpha(Color c, double globalOpacity, double widgetOpacity) {
        return alpha(c, globalOpacity * (c.getAlpha() / 255.0) * widgetOpacity);
    }

    /**
     * Blends each channel, alpha included, in a straight line, with t clamped so 0 returns a's
     * channels and 1 returns b's; black to white at t = 0.5 gives round(127.5) = 128 in each
     * channel.
     */
    public static Color mix(Color a, Color b, double t) {
        t = Math.max(0, Math.min(1, t));
        return new Color(
                (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t),
                (int) Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
    }
}
