/*
 * Supplies fonts from bundled TrueType resources, cached at three levels: one base font per
 * family, one sized font per family and size, and one letter-spaced variant per font. A family
 * whose resource is missing or fails to load falls back to a system sans-serif, bold for names
 * containing Bold or Semi, and that fallback is cached like a loaded font. Width helpers measure
 * text, and fit shortens a string to a width with an ellipsis.
 */
package dev.welrazo.nebula.ui;

import dev.welrazo.nebula.core.Log;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class Fonts {
    private Fonts() {}

    /**
     * Plain HashMaps, guarded by the synchronized methods that use them.
     */
    private static final Map<String, Font> BASE = new HashMap<>();
    private static final Map<String, Font> SIZED = new HashMap<>();

    public static final String REGULAR = "Inter-Regular",
            MEDIUM = "Inter-Medium",
            SEMIBOLD = "Inter-SemiBold",
            BOLD = "Inter-Bold";

    private static synchronized Font base(String family) {
        return BASE.computeIfAbsent(family, f -> {
            // A missing resource gives a null stream and falls through to the fallback without a
            // warning; a load failure is logged first.
            try (InputStream in = Fonts.class.getResourceAsStream("/fonts/" + f + ".ttf")) {
                if (in != null) return Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (Exception e) {
                Log.warn("шрифт " + f + " не загрузился: " + e.getMessage());
            }
            int style = (f.contains("Bold") || f.contains("Semi")) ? Font.BOLD : Font.PLAIN;
            // The size here doesn't matter, since of derives the requested size.
            return new Font("SansSerif", style, 12);
        });
    }

    public static synchronized Font of(String family, float size) {
        // The key joins family and float text; size 14 gives family + "@14.0".
        String k = family + "@" + size;
        Font f = SIZED.get(k);
        if (f == null) {
            f = base(family).deriveFont(size);
            SIZED.put(k, f);
        }
        return f;
    }

    /**
     * display and title return the same cached font.
     */
    public static Font display(float s) { return of(SEMIBOLD, s); }
    public static Font title(float s)   { return of(SEMIBOLD, s); }
    public static Font medium(float s)  { return of(MEDIUM, s); }
    public static Font body(float s)    { return of(REGULAR, s); }
    public static Font bold(float s)    { return of(BOLD, s); }

    /**
     * Keyed by Font equality, so equal fonts share one derived variant.
     */
    private static final Map<Font, Font> TIGHT = new HashMap<>();
    private static final Map<Font, Font> WIDE  = new HashMap<>();

    public static synchronized Font tight(Font f) {
        // Tracking is in ems: -0.022 pulls letters together, 0.16 in wide spreads them.
        return TIGHT.computeIfAbsent(f, font -> font.deriveFont(Map.of(TextAttribute.TRACKING, -0.022f)));
    }

    public static synchronized Font wide(Font f) {
        return WIDE.computeIfAbsent(f, font -> font.deriveFont(Map.of(TextAttribute.TRACKING, 0.16f)));
    }

    /**
     * Measures with the graphics' own render context, so its transform and hints affect the
     * result.
     */
    public static float width(Graphics2D g, Font font, String s) {
        if (s == null || s.isEmpty()) return 0;
        return (float) font.getStringBounds(s, g.getFontRenderContext()).getWidth();
    }

    /**
     * Identity transform with antialiasing and fractional metrics, for measuring without a
     * Graphics2D.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    public static float width(Font font, String s) {
        if (s == null || s.isEmpty()) return 0;
        return (float) font.getStringBounds(s, FRC).getWidth();
    }

    public static FontMetrics metrics(Graphics2D g, Font font) {
        return g.getFontMetrics(font);
    }

    /**
     * Returns s unchanged if it fits, otherwise the longest prefix that fits with a trailing
     * ellipsis, or the ellipsis alone when none does. The binary search assumes width grows with
     * prefix length; mid rounds up so that lo = mid always advances.
     */
    public static String fit(Graphics2D g, Font font, String s, double maxWidth) {
        if (s == null) return "";
        if (width(g, font, s) <= maxWidth) return s;
        String ell = "…";
        int lo = 0, hi = s.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (width(g, font, s.substring(0, mid) + ell) <= maxWidth) lo = mid;
            else hi = mid - 1;
        }
        return lo <= 0 ? ell : s.substring(0, lo) + ell;
    }
}
