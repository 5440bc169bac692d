package dev.welrazo.nebula.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Drawing helpers: shared quality hints, vector fills and strokes, and
 *  cached raster effects (glows, shadows, glass panes, tiles) that are
 *  rasterised once per distinct key and reused via {@code drawImage}. */
public final class Draw {

    private Draw() {
    }

    /**
     * Bilinear interpolation smooths the scaled drawImage used for shadow upscaling; fractional
     * metrics change how strings are measured and placed.
     */
    public static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    }

    public static Shape round(double x, double y, double w, double h, double radius) {
        // Caps the radius at half the shorter side: w=40, h=20, radius=16 gives 10, a full
        // capsule. Arc sizes are diameters, hence the doubling.
        double r = Math.min(radius, Math.min(w, h) / 2.0);
        return new RoundRectangle2D.Double(x, y, w, h, r * 2, r * 2);
    }

    public static Shape circle(double cx, double cy, double radius) {
        return new Ellipse2D.Double(cx - radius, cy - radius, radius * 2, radius * 2);
    }

    public static void fill(Graphics2D g, Shape shape, Color color) {
        // A fully transparent colour draws nothing; otherwise the colour stays set on g after the
        // call.
        if (color.getAlpha() == 0) return;
        g.setColor(color);
        g.fill(shape);
    }

    public static void stroke(Graphics2D g, Shape shape, Color color, float width) {
        if (color.getAlpha() == 0) return;
        g.setColor(color);
        g.setStroke(new BasicStroke(width));
        g.draw(shape);
    }

    /** One-pixel rounded border inset by half a pixel so the stroke sits on
     *  pixel centres. */
    public static void hairline(Graphics2D g, double x, double y, double w, double h, double radius, Color color) {
        // Shrinking by 1 keeps the 1px stroke inside the original x..x+w bounds.
        stroke(g, round(x + 0.5, y + 0.5, w - 1, h - 1, radius), color, 1f);
    }

    /** Linear gradient fill; falls back to a solid fill for a degenerate span. */
    public static void gradient(Graphics2D g, Shape shape, Color top, Color bottom,
                                double x1, double y1, double x2, double y2) {
        // Endpoints closer than 0.01 on both axes give no usable direction, so the top colour
        // fills alone.
        if (Math.abs(x2 - x1) < 0.01 && Math.abs(y2 - y1) < 0.01) {
            fill(g, shape, top);
            return;
        }
        g.setPaint(new GradientPaint((float) x1, (float) y1, top, (float) x2, (float) y2, bottom));
        g.fill(shape);
        g.setPaint(null);
        // Leaves g painting solid white rather than with the gradient.
        g.setColor(Color.WHITE);
    }

    // ---- glow / light ------------------------------------------------
    private static final Map<String, BufferedImage> GLOWS = lru(64);
    private static final Map<String, BufferedImage> GLASS = lru(160);

    private static Map<String, BufferedImage> lru(int max) {
        // Access order: a get moves the entry to the end, so the entry dropped once the size
        // passes max is the least recently used.
        return new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                return size() > max;
            }
        };
    }

    private static BufferedImage cached(Map<String, BufferedImage> map, String key, Supplier<BufferedImage> build) {
        BufferedImage image;
        // Reads are locked too, because an access-ordered get reorders entries.
        synchronized (map) {
            image = map.get(key);
        }
        // The build runs outside the lock so a slow rasterisation does not block other threads.
        // Two threads missing the same key may both build, and the later put replaces the earlier
        // image.
        if (image == null) {
            image = build.get();
            synchronized (map) {
                map.put(key, image);
            }
        }
        return image;
    }

    private static void blit(Graphics2D g, BufferedImage image, int x, int y, double alpha) {
        // Near-opaque draws skip the composite swap. Lower values clamp at 0 because
        // AlphaComposite rejects alpha outside 0..1; values above 1 take this first branch.
        if (alpha >= 0.995) {
            g.drawImage(image, x, y, null);
            return;
        }
        Composite savedComposite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.max(0, alpha)));
        g.drawImage(image, x, y, null);
        g.setComposite(savedComposite);
    }

    /** Soft radial glow, cached per (size, colour, strength). The radius
     *  quantises to whole pixels and the strength to 0.01. */
    public static void glow(Graphics2D g, double cx, double cy, double radius, Color color, double strength) {
        if (radius <= 1 || strength <= 0.004) return;
        int r = (int) Math.round(radius);
        // Strength caps at 1 and rounds to 0.01, e.g. 0.337 to 0.34, which bounds the number of
        // distinct keys.
        double s = Math.round(Math.min(1, strength) * 100) / 100.0;
        // Strengths above 0.004 but below 0.005 round to 0 and draw nothing.
        if (s <= 0) return;
        String key = r + "#" + Integer.toHexString(color.getRGB()) + "@" + s;
        BufferedImage image = cached(GLOWS, key, () -> {
            BufferedImage img = new BufferedImage(r * 2, r * 2, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D ig = img.createGraphics();
            hints(ig);
            // Full strength at the centre, a quarter at 55% of the radius, transparent at the rim,
            // so the square raster's corners stay empty.
            ig.setPaint(new RadialGradientPaint(new Point2D.Double(r, r), r,
                    new float[]{0f, 0.55f, 1f},
                    new Color[]{Theme.alpha(color, s), Theme.alpha(color, s * 0.25), Theme.alpha(color, 0.0)},
                    MultipleGradientPaint.CycleMethod.NO_CYCLE));
            ig.fill(circle(r, r, r));
            ig.dispose();
            return img;
        });
        // The raster is 2r square with its centre at (r, r), so offsetting by r centres it on (cx,
        // cy).
        blit(g, image, (int) Math.round(cx - r), (int) Math.round(cy - r), 1.0);
    }

    // ---- shadows (cached) --------------------------------------------
    private static final Map<String, BufferedImage> SHADOWS = new LinkedHashMap<String, BufferedImage>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
            return size() > 40;
        }
    };

    /** Soft drop shadow, cached per geometry and spread. The shape is
     *  rasterised at half resolution, box-blurred and scaled back up to
     *  twice that size; {@code strength} and the colour's alpha set the
     *  opacity it is drawn with. */
    public static void shadow(Graphics2D g, double x, double y, double w, double h,
                              double radius, int spread, Color color, double strength) {
        if (w <= 0 || h <= 0 || strength <= 0.01) return;
        // The raster is built at half size: the body takes ceil(w/2) by ceil(h/2), with spread
        // pixels of margin on each side to hold the blur. For w=100, h=60, spread=14 this is
        // 78x58, upscaled to 156x116.
        int vw = (int) Math.ceil(w / 2) + spread * 2;
        int vh = (int) Math.ceil(h / 2) + spread * 2;
        // Colour and strength are not in the key because the raster is always black and they only
        // set the blit opacity. Widths with the same half, such as 99 and 100, share one raster.
        String key = vw + "x" + vh + "@" + (int) radius + "/" + spread;
        BufferedImage image;
        synchronized (SHADOWS) {
            image = SHADOWS.get(key);
        }
        if (image == null) {
            // Half the spread; spread 0 or 1 gives blur 0, which returns the raster unblurred.
            int blur = spread / 2;
            BufferedImage img = new BufferedImage(vw, vh, BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = img.createGraphics();
            hints(ig);
            ig.setColor(Color.BLACK);
            ig.fill(round(spread, spread, w / 2, h / 2, radius / 2));
            ig.dispose();
            img = blur(img, blur);
            BufferedImage upscaled = new BufferedImage(vw * 2, vh * 2, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D ug = upscaled.createGraphics();
            hints(ug);
            ug.drawImage(img, 0, 0, vw * 2, vh * 2, null);
            ug.dispose();
            image = upscaled;
            synchronized (SHADOWS) {
                SHADOWS.put(key, image);
            }
        }
        // After upscaling the margin is spread*2, so offsetting by it puts the body back on (x,
        // y); with spread 14 the raster starts 28px left and above. Only the colour's alpha
        // reaches the output, never its RGB.
        blit(g, image, (int) Math.round(x - spread * 2), (int) Math.round(y - spread * 2),
                Math.min(1, strength * color.getAlpha() / 255.0));
    }

    /** Last whole-window shadow raster and the key it was built for. */
    private static BufferedImage windowShadow;
    private static String windowShadowKey = "";
    /** Traffic-light dot radius and centre spacing. */
    public static final double LIGHT_R = 6;
    public static final double LIGHT_STEP = 20;

    /** Whole-window shadow, rebuilt only when the size, margin or radius
     *  changes, and drawn as four edge strips (top, bottom, left, right) so
     *  the window's interior is left untouched. */
    public static void windowShadow(Graphics2D g, int margin, double w, double h, double radius) {
        int iw = (int) Math.round(w);
        int ih = (int) Math.round(h);
        int iwo = iw + margin * 2;
        int iho = ih + margin * 2;
        String key = iwo + "x" + iho + "@" + margin + "/" + radius;
        // A single slot: alternating between two sizes rebuilds on every call.
        if (windowShadow == null || !key.equals(windowShadowKey)) {
            BufferedImage img = new BufferedImage(iwo, iho, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D ig = img.createGraphics();
            hints(ig);
            // The window body sits at (margin, margin) in this raster; the shadow drops 6px at 0.55 of
            // opaque black, and whatever falls past the raster bounds is clipped.
            shadow(ig, margin, margin + 6, w, h, radius, 22, Color.BLACK, 0.55);
            ig.dispose();
            windowShadow = img;
            windowShadowKey = key;
        }
        // Strip thickness: margin 30 and radius 10 give 48. The middle iwo-2s by iho-2s is never
        // drawn.
        int s = margin + (int) Math.ceil(radius) + 8;
        BufferedImage img = windowShadow;
        g.drawImage(img, 0, 0, iwo, s, 0, 0, iwo, s, null);
        g.drawImage(img, 0, iho - s, iwo, iho, 0, iho - s, iwo, iho, null);
        g.drawImage(img, 0, s, s, iho - s, 0, s, s, iho - s, null);
        g.drawImage(img, iwo - s, s, iwo, iho - s, iwo - s, s, iwo, iho - s, null);
    }

    /** Three-pass box blur approximates a gaussian well and is plenty fast. */
    public static BufferedImage blur(BufferedImage src, int radius) {
        if (radius < 1) return src;
        BufferedImage img = src;
        // Each round blurs horizontally, then vertically on that result; three rounds with a box
        // of 2r+1 reach 6r+1 pixels across per axis.
        for (int pass = 0; pass < 3; pass++) {
            img = boxPass(img, radius, true);
            img = boxPass(img, radius, false);
        }
        return img;
    }

    private static BufferedImage boxPass(BufferedImage src, int radius, boolean horizontal) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // getRGB yields non-premultiplied ARGB whatever the source type, so each channel is
        // averaged on its own.
        int[] in = src.getRGB(0, 0, w, h, null, 0, w);
        int[] out = new int[w * h];
        // Each output pixel is the truncated mean of kernel pixels along one axis; radius 2
        // averages 5 pixels.
        int kernel = radius * 2 + 1;
        int outer = horizontal ? h : w;
        int inner = horizontal ? w : h;
        for (int o = 0; o < outer; o++) {
            long sa = 0, sr = 0, sg = 0, sb = 0;
            // Primes the running sums for position 0. Indices past either end clamp to the edge
            // pixel, so borders repeat rather than fade to transparent.
            for (int i = -radius; i <= radius; i++) {
                int c = in[index(o, clampInt(i, inner), w, horizontal)];
                sa += c >>> 24;
                sr += c >> 16 & 0xff;
                sg += c >> 8 & 0xff;
                sb += c & 0xff;
            }
            for (int i = 0; i < inner; i++) {
                out[index(o, i, w, horizontal)] = (int) (sa / kernel << 24 | sr / kernel << 16
                        | sg / kernel << 8 | sb / kernel);
                // Slides the window one step: add the pixel entering on the right, drop the one
                // leaving on the left. A row costs the same whatever the radius.
                int add = in[index(o, clampInt(i + radius + 1, inner), w, horizontal)];
                int sub = in[index(o, clampInt(i - radius, inner), w, horizontal)];
                sa += (add >>> 24) - (sub >>> 24);
                sr += (add >> 16 & 0xff) - (sub >> 16 & 0xff);
                sg += (add >> 8 & 0xff) - (sub >> 8 & 0xff);
                sb += (add & 0xff) - (sub & 0xff);
            }
        }
        dst.setRGB(0, 0, w, h, out, 0, w);
        return dst;
    }

    private static int index(int outer, int inner, int width, boolean horizontal) {
        return horizontal ? outer * width + inner : inner * width + outer;
    }

    private static int clampInt(int value, int max) {
        return value < 0 ? 0 : value >= max ? max - 1 : value;
    }

    // ---- surfaces ----------------------------------------------------
    /** Card surface: a cached glass pane with its drop shadow; {@code tint}
     *  is not used. */
    public static void card(Graphics2D g, double x, double y, double w, double h, double radius, Color tint, double alpha) {
        glass(g, x, y, w, h, radius, alpha, 1.0, true);
    }

    /** Sunken inset well filled with the theme's neutral fill colour. */
    public static void well(Graphics2D g, double x, double y, double w, double h, double radius, double alpha) {
        fill(g, round(x, y, w, h, radius), Theme.alpha(Theme.FILL, alpha, 1.0));
    }

    /** Cached glass pane; {@code scale} multiplies the fill opacity and
     *  {@code drawShadow} adds a drop shadow in the light theme. Sizes
     *  quantise to whole pixels and {@code scale} to 0.05; the raster is
     *  padded (30px with a shadow, 2px without) and blitted with
     *  {@code alpha}. */
    public static void glass(Graphics2D g, double x, double y, double w, double h, double radius,
                             double alpha, double scale, boolean drawShadow) {
        if (alpha <= 0.004 || w <= 0 || h <= 0) return;
        int iw = (int) Math.round(w);
        int ih = (int) Math.round(h);
        // Scale steps by 0.05, e.g. 0.37 becomes 0.35.
        double s = Math.round(scale * 20) / 20.0;
        // With a shadow the pad must hold the wide layer, which reaches spread*2 = 28px left of
        // and above the body.
        int pad = drawShadow ? 30 : 2;
        // The radius enters in half-pixel steps. The theme is part of the key because glassVector
        // picks its colours and shadow by theme.
        String key = iw + "x" + ih + "r" + Math.round(radius * 2) + "s" + s + (drawShadow ? "L" : "")
                + (Theme.DARK ? "D" : "W");
        BufferedImage img = cached(GLASS, key, () -> {
            BufferedImage image = new BufferedImage(iw + pad * 2, ih + pad * 2, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D ig = image.createGraphics();
            hints(ig);
            // Rasterised at alpha 1.0; the real alpha is applied at blit time, so fading a pane
            // reuses one raster.
            glassVector(ig, pad, pad, iw, ih, radius, 1.0, s, drawShadow);
            ig.dispose();
            return image;
        });
        blit(g, img, (int) Math.round(x) - pad, (int) Math.round(y) - pad, alpha);
    }

    private static void glassVector(Graphics2D g, double x, double y, double w, double h, double radius,
                                    double alpha, double scale, boolean drawShadow) {
        Shape body = round(x, y, w, h, radius);
        if (drawShadow && !Theme.DARK) {
            // A soft wide layer plus a tight contact layer under the edge.
            shadow(g, x, y + 6, w, h, radius, 14, Theme.SHADOW, 0.11 * alpha);
            shadow(g, x, y + 1, w, h, radius, 2, Theme.SHADOW, 0.05 * alpha);
        }
        // Card fill, its opacity scaled by the clamped scale.
        fill(g, body, Theme.alpha(Theme.CARD, alpha * Math.min(1, Math.max(0.2, scale)), 1.0));
        if (Theme.DARK) {
            hairline(g, x, y, w, h, radius, Theme.alpha(Color.WHITE, 0.055 * alpha));
        } else {
            hairline(g, x, y, w, h, radius, Theme.alpha(Color.BLACK, 0.035 * alpha));
        }
        g.setPaint(null);
        g.setColor(Color.WHITE);
    }

    /** Raised surface filled with {@link Theme#ELEVATED}: a light-theme drop
     *  shadow that thins as {@code lift} grows, a wash from {@code tint} and
     *  {@code lift}, and a hairline border. */
    public static void raised(Graphics2D g, double x, double y, double w, double h, double radius,
                              double tint, double lift, double alpha) {
        if (alpha <= 0.004) return;
        Shape body = round(x, y, w, h, radius);
        if (!Theme.DARK) {
            // Lift 0 gives 0.13 and lift 1 gives 0.08; from lift 2.4 the strength is at or below
            // 0.01 and shadow() skips the wide layer.
            shadow(g, x, y + 3, w, h, radius, 8, Theme.SHADOW, (0.13 - 0.05 * lift) * alpha);
            shadow(g, x, y + 1, w, h, radius, 1, Theme.SHADOW, 0.06 * alpha);
        }
        fill(g, body, Theme.alpha(Theme.ELEVATED, alpha));
        // Tint 1 and lift 1 give 0.105 before alpha.
        double wash = (0.035 * tint + 0.07 * lift);
        if (wash > 0.002) {
            fill(g, body, Theme.alpha(Theme.DARK ? Color.WHITE : Color.BLACK, wash * alpha));
        }
        hairline(g, x, y, w, h, radius, Theme.DARK
                ? Theme.alpha(Color.WHITE, 0.08 * alpha)
                : Theme.alpha(Color.BLACK, 0.04 * alpha));
    }

    /** Floating panel — popups, tooltips, dropdowns: a deeper, softer shadow
     *  than on-canvas surfaces. */
    public static void floating(Graphics2D g, double x, double y, double w, double h, double radius, double alpha) {
        if (alpha <= 0.004) return;
        Shape body = round(x, y, w, h, radius);
        shadow(g, x, y + 10, w, h, radius, 20, Theme.SHADOW, (Theme.DARK ? 0.55 : 0.16) * alpha);
        shadow(g, x, y + 1, w, h, radius, 2, Theme.SHADOW, (Theme.DARK ? 0.3 : 0.06) * alpha);
        fill(g, body, Theme.alpha(Theme.ELEVATED, 0.985 * alpha));
        hairline(g, x, y, w, h, radius, Theme.DARK
                ? Theme.alpha(Color.WHITE, 0.09 * alpha)
                : Theme.alpha(Color.BLACK, 0.06 * alpha));
    }

    /** Drop the glass and tile caches and the cover cache. */
    public static void forget() {
        // Glow and shadow rasters are kept; only these caches are dropped.
        synchronized (GLASS) {
            GLASS.clear();
        }
        synchronized (TILES) {
            TILES.clear();
        }
        Cover.forget();
    }

    /** Highlight rim: a 1px border whose white fades from top to bottom,
     *  dimmer in the light theme. {@code alpha = 0} draws nothing. */
    public static void rim(Graphics2D g, double x, double y, double w, double h, double radius, double alpha) {
        if (alpha <= 0.004 || h <= 1) return;
        float y1 = (float) y;
        float y2 = (float) (y + h);
        Color c = Color.WHITE;
        double k = Theme.DARK ? 1.0 : 0.6;
        g.setPaint(new LinearGradientPaint(0, y1, 0, Math.max(y1 + 1, y2),
                new float[]{0f, 0.25f, 1f},
                new Color[]{Theme.alpha(c, 0.16 * alpha * k),
                        Theme.alpha(c, 0.05 * alpha * k), Theme.alpha(c, 0.02 * alpha * k)}));
        g.setStroke(new BasicStroke(1f));
        g.draw(round(x + 0.5, y + 0.5, w - 1, h - 1, radius));
        g.setPaint(null);
        g.setColor(Color.WHITE);
    }

    /** Capsule (fully-rounded pill) filled from the shared neutral fill
     *  colour; {@code hover} swells the opacity, clamped. */
    public static void capsule(Graphics2D g, double x, double y, double w, double h, double alpha, double hover) {
        // Hover 0 gives 0.4 and hover 1 gives 1.4; the 1.6 cap applies from hover 1.2.
        fill(g, round(x, y, w, h, h / 2), Theme.alpha(Theme.FILL, alpha * Math.min(1.6, hover + 0.4), 1.0));
    }

    /** Control bezel under an icon button: a {@link Theme#CONTROL} fill plus
     *  a wash that grows with {@code hover} and {@code press}. */
    public static void bezel(Graphics2D g, double x, double y, double w, double h, double radius,
                             double hover, double press, double alpha) {
        if (alpha <= 0.004) return;
        Shape body = round(x, y, w, h, radius);
        fill(g, body, Theme.alpha(Theme.CONTROL, alpha, 1.0));
        double wash = 0.05 * hover + 0.08 * press;
        if (wash > 0.002) {
            fill(g, body, Theme.alpha(Theme.DARK ? Color.WHITE : Color.BLACK, wash * alpha));
        }
    }

    /** Accent keyboard-focus ring drawn just outside the control bounds. */
    public static void focusRing(Graphics2D g, double x, double y, double w, double h, double radius, double alpha) {
        if (alpha <= 0.004) return;
        // The path sits 1.5px out with the radius grown by the same amount to stay concentric; the
        // 2.5px stroke covers 0.25 to 2.75px outside the bounds.
        stroke(g, round(x - 1.5, y - 1.5, w + 3, h + 3, radius + 1.5), Theme.alpha(Theme.ACCENT, 0.6 * alpha), 2.5f);
    }

    /** Low-opacity accent-tinted fill for a selected or hovered row. */
    public static void selection(Graphics2D g, double x, double y, double w, double h, double radius, double alpha) {
        if (alpha <= 0.004) return;
        fill(g, round(x, y, w, h, radius), Theme.alpha(Theme.ACCENT, (Theme.DARK ? 0.2 : 0.11) * alpha));
    }

    /** Fills {@code shape} with the accent colour; the position arguments are
     *  not used. */
    public static void accent(Graphics2D g, Shape shape, double x, double y, double w, double h, double alpha) {
        fill(g, shape, Theme.alpha(Theme.ACCENT, alpha));
    }

    /** Two-layer window edge: an outer 1px stroke in {@link Theme#EDGE_OUTER}
     *  and an inner 1px stroke in {@link Theme#EDGE_INNER} that fades from
     *  top to bottom. */
    public static void windowEdge(Graphics2D g, double x, double y, double w, double h, double radius) {
        stroke(g, round(x - 0.5, y - 0.5, w + 1, h + 1, radius + 0.5), Theme.EDGE_OUTER, 1f);

        float y1 = (float) y;
        float y2 = (float) (y + h);
        // Keeps the span at least 1px, since LinearGradientPaint rejects identical start and end
        // points, so a zero or negative height still builds a paint.
        float y3 = Math.max(y1 + 1, y2);
        g.setPaint(new LinearGradientPaint(0, y1, 0, y3,
                new float[]{0f, 0.08f, 1f},
                new Color[]{Theme.EDGE_INNER, Theme.alpha(Theme.EDGE_INNER, 0.4, 1.0),
                        Theme.alpha(Theme.EDGE_INNER, 0.25, 1.0)}));
        g.setStroke(new BasicStroke(1f));
        g.draw(round(x + 0.5, y + 0.5, w - 1, h - 1, radius));
        g.setPaint(null);
        g.setColor(Color.WHITE);
    }

    /** Traffic lights: red/yellow/green dots with a thin darker rim, the
     *  green one muted toward grey. {@code grouped} adds the close (×) glyph
     *  on red and the minimise (−) glyph on yellow. */
    public static void trafficLights(Graphics2D g, double x, double y, boolean grouped, double alpha) {
        Color[] lit = {Theme.LIGHT_RED, Theme.LIGHT_YELLOW, Theme.LIGHT_GREEN};
        Color[] rim = {new Color(0xE0, 0x44, 0x3E), new Color(0xDE, 0xA1, 0x23), new Color(0x1A, 0xAB, 0x29)};
        for (int i = 0; i < 3; i++) {
            double cx = x + LIGHT_STEP * i;
            double r = LIGHT_R;
            Color base = i == 2
                    ? Theme.mix(lit[i], Theme.DARK ? new Color(90, 90, 94) : new Color(216, 216, 216), 0.4)
                    : lit[i];
            fill(g, circle(cx, y, r), Theme.alpha(base, alpha));
            // Inset 0.25 with width 0.6, the rim spans r-0.55 to r+0.05, so it sits almost wholly
            // on the dot.
            stroke(g, circle(cx, y, r - 0.25), Theme.alpha(rim[i], 0.85 * alpha), 0.6f);
        }
        if (!grouped) return;
        Stroke save = g.getStroke();
        g.setStroke(new BasicStroke(1.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        double d = 2.6;
        // Color rejects components outside 0-255, so alpha above about 1.34 throws here.
        g.setColor(new Color(0x4D, 0x00, 0x00, (int) (190 * alpha)));
        // × on the red dot
        g.draw(new Line2D.Double(x - d, y - d, x + d, y + d));
        g.draw(new Line2D.Double(x + d, y - d, x - d, y + d));
        // − on the yellow dot
        g.setColor(new Color(0x99, 0x57, 0x00, (int) (190 * alpha)));
        double mx = x + LIGHT_STEP;
        g.draw(new Line2D.Double(mx - 3.2, y, mx + 3.2, y));
        g.setStroke(save);
    }

    /** 1px horizontal separator, snapped to a whole-pixel row. */
    public static void separator(Graphics2D g, double x, double y, double w, double alpha) {
        // Only y is snapped; x and w pass through as given.
        fill(g, new Rectangle2D.Double(x, Math.round(y), w, 1), Theme.alpha(Theme.SEPARATOR, alpha, 1.0));
    }

    // ---- tiles --------------------------------------------------------
    private static final Map<String, BufferedImage> TILES = lru(64);

    /** Cached rounded tile with a faint vertical shade and an optional white
     *  icon, centred at {@code (cx, cy)}. The size quantises to whole pixels
     *  and the raster has a 1px pad; {@code alpha} is applied when blitting. */
    public static void tile(Graphics2D g, double cx, double cy, double size, Color color, Icons.Icon icon, double alpha) {
        if (alpha <= 0.004) return;
        int isz = (int) Math.round(size);
        // Icons are keyed by identity, so two distinct icon objects get separate rasters even if
        // they draw alike.
        String key = isz + "#" + Integer.toHexString(color.getRGB()) + "#"
                + (icon == null ? 0 : System.identityHashCode(icon)) + (Theme.DARK ? "D" : "W");
        // Tile centre inside the 1px pad: isz 32 gives a 34px raster centred at 17.
        double qx = 1.0 + isz / 2.0;
        double qy = 1.0 + isz / 2.0;
        BufferedImage img = cached(TILES, key, () -> {
            BufferedImage image = new BufferedImage(isz + 2, isz + 2, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D ig = image.createGraphics();
            hints(ig);
            tileVector(ig, qx, qy, isz, color, icon, 1.0);
            ig.dispose();
            return image;
        });
        blit(g, img, (int) Math.round(cx - isz / 2.0) - 1, (int) Math.round(cy - isz / 2.0) - 1, alpha);
    }

    private static void tileVector(Graphics2D g, double cx, double cy, double size, Color color,
                                   Icons.Icon icon, double alpha) {
        double x = cx - size / 2.0;
        double y = cy - size / 2.0;
        Shape shape = round(x, y, size, size, size * 0.25);
        // The top colour is the base mixed 14% toward white.
        g.setPaint(new GradientPaint((float) x, (float) y, Theme.alpha(Theme.mix(color, Color.WHITE, 0.14), alpha),
                (float) x, (float) (y + size), Theme.alpha(color, alpha)));
        g.fill(shape);
        if (icon != null) {
            Icons.draw(g, icon, cx, cy, size * 0.58, Theme.alpha(Color.WHITE, alpha), 2.1);
        }
        g.setPaint(null);
    }

    // ---- typography ---------------------------------------------------
    /** Large page title. */
    public static void largeTitle(Graphics2D g, String text, double x, double topY, double alpha) {
        text(g, text, Fonts.tight(Fonts.bold(30f)), Theme.alpha(Theme.TEXT, alpha), x - 1, topY);
    }

    /** In-window section title. */
    public static void sectionTitle(Graphics2D g, String text, double x, double topY, double alpha) {
        text(g, text, Fonts.tight(Fonts.bold(16f)), Theme.alpha(Theme.TEXT, alpha), x, topY);
    }

    /** Text with its TOP edge at {@code y}. */
    public static void text(Graphics2D g, String s, Font font, Color color, double x, double y) {
        if (s == null || s.isEmpty() || color.getAlpha() == 0) return;
        g.setFont(font);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics(font);
        // drawString takes the baseline, so adding the ascent puts the top of the text at y.
        g.drawString(s, (float) x, (float) (y + fm.getAscent()));
    }

    /** Text whose vertical CENTRE is at {@code cy}. */
    public static void textMid(Graphics2D g, String s, Font font, Color color, double x, double cy) {
        if (s == null || s.isEmpty() || color.getAlpha() == 0) return;
        g.setFont(font);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics(font);
        // Centres the ascent-plus-descent box on cy: ascent 12 and descent 4 put the baseline at
        // cy+4, spanning cy-8 to cy+8.
        g.drawString(s, (float) x, (float) (cy + (fm.getAscent() - fm.getDescent()) / 2.0));
    }

    public static void textCentre(Graphics2D g, String s, Font font, Color color, double cx, double cy) {
        if (s == null || s.isEmpty() || color.getAlpha() == 0) return;
        // Emptiness is checked before measuring; the width comes from Fonts.width for this font.
        textMid(g, s, font, color, cx - Fonts.width(g, font, s) / 2.0, cy);
    }

    public static void textRight(Graphics2D g, String s, Font font, Color color, double rightX, double cy) {
        if (s == null || s.isEmpty() || color.getAlpha() == 0) return;
        textMid(g, s, font, color, rightX - Fonts.width(g, font, s), cy);
    }

}
