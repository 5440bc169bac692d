/*
 * Renders a layered space scene into a panel: a backdrop of gradient, noise clouds, seeded stars
 * and glows, then a ringed planet and a small moon. build renders the backdrop, the shaded sphere
 * and the two halves of the ring into static images, and reuses them while the integer width,
 * height and corner radius stay the same; forget makes the next paint rebuild. Each paint shifts
 * the planet by the pointer values, moves the moon along a tilted orbit from t, and stacks back
 * ring, sphere and front ring, drawing the moon before or after that stack. The images are shared
 * static state, so paint, build and forget synchronize on the class.
 */
package dev.welrazo.nebula.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;

public final class Cover {
    private Cover() {}

    /**
     * Shared by moon and ring so the orbit lies in the ring plane: moon rotates its orbit by this
     * angle, and ring maps pixels back by its negative.
     */
    private static final double TILT = Math.toRadians(-14);

    /**
     * Cached layers from the last build; both ring halves have one size and are centered on the
     * planet.
     */
    private static BufferedImage ground, ringBack, sphere, ringFront;
    /**
     * Cache key of the last build; -1 never matches, since paint rejects sizes under 8.
     */
    private static int builtW = -1, builtH = -1, builtR = -1;

    /**
     * Clearing ground alone forces a full rebuild, because build checks it first.
     */
    public static synchronized void forget() { ground = null; builtW = -1; }

    /**
     * Planet placement as fractions of the panel, used by ground for its glows and by paint for
     * the sphere. Example: a 500 x 300 panel gives center (300, 162) and radius 99.
     */
    private static double planetX(int w) { return w * 0.60; }
    private static double planetY(int h) { return h * 0.54; }
    private static int planetR(int h) { return (int) Math.round(h * 0.33); }

    public static synchronized void paint(Graphics2D g2, double ox, double oy, double w, double h, double round,
                             double t, double mx, double my, double alpha) {
        // Skips drawing when the scene is nearly transparent or too small to show.
        if (alpha <= 0.004 || w < 8 || h < 8) return;
        // Rounded sizes serve as image dimensions and as the cache key, so sub-pixel size changes
        // don't force a rebuild.
        int iw = (int) Math.round(w), ih = (int) Math.round(h), ir = (int) Math.round(round);
        build(iw, ih, ir);

        // Works on a copy so the clip and composite don't reach the caller's graphics; it is
        // disposed at the end.
        Graphics2D gr = (Graphics2D) g2.create();
        Draw.hints(gr);
        gr.clip(new Rectangle2D.Double(Math.round(ox), Math.round(oy), iw, ih));
        // Near full opacity the default compositing is kept.
        if (alpha < 0.995) {
            gr.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Anim.clamp(alpha)));
        }

        int px = (int) Math.round(ox), py = (int) Math.round(oy);
        gr.drawImage(ground, px, py, null);

        // Parallax: each unit of mx moves the planet 10 px left and each unit of my moves it 6 px
        // up, while the backdrop and its baked planet glows stay put.
        double cx = px + planetX(iw) - mx * 10, cy = py + planetY(ih) - my * 6;
        int R = planetR(ih);
        // The moon angle grows 0.22 rad per unit of t from 1.2; sin(phase) < 0 is the far half of
        // the orbit, the same test moon uses to shrink and dim it.
        double phase = t * 0.22 + 1.2;
        boolean moonBehind = Math.sin(phase) < 0;

        // The far moon is drawn first so the rings and sphere cover it; the near moon is drawn
        // after them.
        if (moonBehind) moon(gr, cx, cy, R, phase);

        // Drawing back half, then sphere, then front half at one position makes the ring pass
        // behind and in front of the planet.
        int ringX = (int) Math.round(cx - ringBack.getWidth() / 2.0);
        int ringY = (int) Math.round(cy - ringBack.getHeight() / 2.0);
        gr.drawImage(ringBack, ringX, ringY, null);
        gr.drawImage(sphere, (int) Math.round(cx - sphere.getWidth() / 2.0),
                (int) Math.round(cy - sphere.getHeight() / 2.0), null);
        gr.drawImage(ringFront, ringX, ringY, null);

        if (!moonBehind) moon(gr, cx, cy, R, phase);
        gr.dispose();
    }

    /**
     * Places the moon on an ellipse with radii 2.05R and 0.46R, rotates it by TILT about the
     * planet center, and paints a glow and a disc lit from the upper left. In front it is larger
     * and at full strength; behind, smaller and dimmed to 0.55. Example: with R = 58 the radius is
     * 5.4 in front and 4.2 behind.
     */
    private static void moon(Graphics2D g, double cx, double cy, double R, double phase) {
        double orbitX = Math.cos(phase) * R * 2.05, orbitY = Math.sin(phase) * R * 0.46;
        double x = cx + orbitX * Math.cos(TILT) - orbitY * Math.sin(TILT);
        double y = cy + orbitX * Math.sin(TILT) + orbitY * Math.cos(TILT);
        boolean front = Math.sin(phase) >= 0;
        double moonR = (front ? 5.4 : 4.2) * R / 58.0;
        double dim = front ? 1.0 : 0.55;
        Draw.glow(g, x, y, moonR * 3.4, Theme.ACCENT_LIGHT, 0.22 * dim);
        g.setPaint(new RadialGradientPaint(new Point2D.Double(x - moonR * 0.45, y - moonR * 0.45),
                (float) (moonR * 1.6), new float[]{0f, 0.6f, 1f},
                new Color[]{Theme.alpha(new Color(232, 234, 255), dim), Theme.alpha(new Color(122, 128, 184), dim), Theme.alpha(new Color(28, 30, 54), dim)}));
        g.fill(Draw.circle(x, y, moonR));
        g.setPaint(null);
    }

    /**
     * Rebuilds every layer when width, height or corner radius differs from the last build, or
     * after forget. Backdrop pixels outside the shape from Draw.round are erased: the rectangle
     * minus that shape is filled with opaque white under DstOut, which clears destination alpha
     * there. Sphere and ring depend only on the radius from height.
     */
    private static synchronized void build(int w, int h, int round) {
        if (ground != null && builtW == w && builtH == h && builtR == round) return;
        builtW = w; builtH = h; builtR = round;
        ground = ground(w, h);

        Graphics2D g = ground.createGraphics();
        Draw.hints(g);
        Area cut = new Area(new Rectangle2D.Double(0, 0, w, h));
        cut.subtract(new Area(Draw.round(0, 0, w + round * 2, h, round)));
        g.setComposite(AlphaComposite.DstOut);
        g.setColor(Color.WHITE); g.fill(cut);
        g.dispose();

        int R = planetR(h);
        sphere = sphere(R);
        BufferedImage[] ring = ring(R);
        ringBack = ring[0]; ringFront = ring[1];
    }

    /**
     * Paints the static backdrop at panel size: a diagonal three-stop gradient, a cloud layer,
     * stars, two colored glows at the planet's rest position and a darkening toward the bottom.
     */
    private static BufferedImage ground(int W, int H) {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = img.createGraphics();
        Draw.hints(g);
        g.setPaint(new LinearGradientPaint(0, 0, W, H, new float[]{0f, 0.5f, 1f},
        new Color[]{new Color(10,18,58), new Color(14,11,46), new Color(42,12,70)})); 
        g.fillRect(0, 0, W, H);

        // Clouds are computed at half resolution (at least 2 x 2), then blurred and stretched to
        // full size, cutting the per-pixel fbm work about fourfold.
        int cw = Math.max(2, W / 2), ch = Math.max(2, H / 2);
        // Non-premultiplied, so setRGB takes plain color with separate alpha.
        BufferedImage clouds = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < ch; y++)
            for (int x = 0; x < cw; x++) {
                double s = x / (double) cw, st = y / (double) ch;
                // Coarse noise below 0.40 gives no cloud; from 0.40 to 0.86 density ramps smoothly
                // to full.
                double c = smooth(0.40, 0.86, fbm(s * 3.2 + 1.7, st * 2.2 + 4.1));
                if (c <= 0) continue;
                // Density is varied by finer noise and raised around two spots, (0.15, 0.2) and
                // (0.9, 0.95) in normalized coordinates, which fade out at distances 1/1.3 and
                // 1/1.6.
                c = c * (0.5 + 0.8 * fbm(s * 9.0 + 3.3, st * 6.5 + 1.9))
                        * (0.55 + 0.6 * Math.max(1 - Math.hypot(s - 0.15, st - 0.2) * 1.3, 0)
                        + 0.4 * Math.max(1 - Math.hypot(s - 0.9, st - 0.95) * 1.6, 0));
                double pal = fbm(s * 1.4 + 7.3, st * 1.4 + 3.7);
                double tR, tG, tB;
                // Tint runs from (42, 184, 255) at pal 0 through (122, 60, 255) at 0.5 to (255,
                // 61, 154) at 1; pal 0.25 gives k 0.5 and (82, 122, 255).
                if (pal < 0.5) { double k = pal / 0.5; tR = 42 + 80 * k; tG = 184 - 124 * k; tB = 255; }
                else { double k = (pal - 0.5) / 0.5; tR = 122 + 133 * k; tG = 60 + 1 * k; tB = 255 - 101 * k; }
                // Alpha reaches at most 190 of 255, even at full density.
                clouds.setRGB(x, y, clamp(Math.min(1, c) * 190) << 24 | clamp(tR) << 16 | clamp(tG) << 8 | clamp(tB));
            }
        g.drawImage(Draw.blur(clouds, 1), 0, 0, W, H, null);

        // A fixed seed gives the same star field on every rebuild at a given size.
        Random rnd = new Random(1337);
        // One star per 260 pixels; a 520 x 260 panel gets 520 stars.
        int stars = W * H / 260;
        for (int i = 0; i < stars; i++) {
            double x = rnd.nextDouble() * W, y = rnd.nextDouble() * H;
            // Cubing biases radii toward 0.5, with 1.9 as the limit; only those above 1.4 get a
            // glow.
            double r = 0.5 + Math.pow(rnd.nextDouble(), 3) * 1.4, b = 0.35 + rnd.nextDouble() * 0.65;
            // Two of the four cases are white, so half the stars are white and a quarter each get
            // one of the two tints.
            Color c = switch (rnd.nextInt(4)) {
                case 0 -> new Color(191, 228, 255);
                case 1 -> new Color(217, 196, 255);
                default -> Color.WHITE;
            };
            if (r > 1.4) Draw.glow(g, x, y, r * 5, c, 0.35 * b);
            g.setColor(Theme.alpha(c, b)); g.fill(Draw.circle(x, y, r));
        }

        // The glows use the planet's rest position, without paint's parallax offset.
        double cx = planetX(W), cy = planetY(H);
        int R = planetR(H);
        Draw.glow(g, cx - R * 0.15, cy - R * 0.1, R * 2.2, Theme.CYAN, 0.18);
        Draw.glow(g, cx + R * 0.35, cy + R * 0.2, R * 1.6, Theme.VIOLET, 0.16);

        // Vertical shade from transparent at 55% of the height to alpha 70 at the bottom edge.
        g.setPaint(new GradientPaint(0, H * 0.55f, new Color(0, 0, 0, 0), 0, H, new Color(0, 0, 0, 70)));
        g.fillRect(0, 0, W, H);

        g.dispose();
        return img;
    }
    /**
     * Shades a banded planet into a square premultiplied image, writing pixels straight into the
     * raster. A margin of 20% of R is left for the atmosphere halo; R = 100 gives margin 20 and a
     * 240 px image.
     */
    private static BufferedImage sphere(int R) {
        int margin = (int) Math.round(R * 0.20);
        int mid = R + margin;
        int S = mid * 2;
        BufferedImage sphere = new BufferedImage(S, S, BufferedImage.TYPE_INT_ARGB_PRE);
        int[] pix = ((DataBufferInt) sphere.getRaster().getDataBuffer()).getData();
        double c = S / 2.0;

        // Light comes from the upper left and toward the viewer and is normalized; hxy is the
        // length of its screen-plane part, used to compare directions in 2D.
        double lx = -0.62, ly = -0.48, lz = 0.62;
        double ll = Math.sqrt(lx*lx + ly*ly + lz*lz);
        lx /= ll; ly /= ll; lz /= ll;
        double hxy = Math.sqrt(lx*lx + ly*ly);
        double ambient = 0.06;

        double[] shadow = {26, 30, 82};
        double[] lit = {78, 60, 168};

        for (int y = 0; y < S; y++) {
            for (int x = 0; x < S; x++) {
                // Pixel center in units of the planet radius, so r = 1 is the rim.
                double px = (x + 0.5 - c) / R, py = (y + 0.5 - c) / R;
                double r2 = px*px + py*py, r = Math.sqrt(r2);
                // cos is how closely the pixel's screen direction matches the light's, zero when
                // facing away, and 0 at the exact center to avoid dividing by zero.
                double cos = (r > 1e-6) ? Math.max(0, (px*lx + py*ly) / (r * hxy)) : 0;
                // Antialiased edge one pixel wide: 1 inside, 0 beyond r = 1 + 0.5/R, and 0.5
                // exactly at the rim.
                double coverage = Math.max(0, Math.min(1, (1 - r) * R + 0.5));

                double rr = 0, gg = 0, bb = 0, a = coverage;
                if (coverage > 0) {
                    // pz is the depth of the surface normal on the unit hemisphere; ndl is the
                    // Lambert term.
                    double pz = Math.sqrt(Math.max(0, 1 - r2));
                    double ndl = Math.max(0, (px * lx + py * ly + pz * lz));
                    // Longitude and a slightly slanted latitude drive two noise layers, and n2 is
                    // warped by n1 so the bands wander.
                    double lon = Math.atan2(px, Math.max(1e-4, pz));
                    double lat = py * 0.94 + px * 0.12;
                    double n1 = fbm(lon * 1.6 + 3.1, lat * 7.0 + 1.3);
                    double n2 = fbm(lon * 4.2 + n1 * 2.4, lat * 13.0 + 7.7);
                    double cr = shadow[0] + (lit[0] - shadow[0]) * n1;
                    double cg = shadow[1] + (lit[1] - shadow[1]) * n1;
                    double cb = shadow[2] + (lit[2] - shadow[2]) * n1;
                    // Bright bands appear only where n2 exceeds 0.58 and are full by 0.82.
                    double band = smooth(0.58, 0.82, n2);
                    cr += band * 58 * 0.60;
                    cg += band * 168 * 0.45;
                    cb += band * 255 * 0.35;
                    // Ambient 0.06 keeps the dark side faintly visible.
                    double shade = ambient + (1 - ambient) * Math.pow(ndl, 0.90);
                    cr *= shade; cg *= shade; cb *= shade;
                    double dot = px * lx + py * ly + pz * lz;
                    // Gaussian peak where dot is near zero, giving a glow along the line between
                    // lit and dark sides.
                    double sharp = Math.exp(-(dot / 0.14) * (dot / 0.14)) * 0.55;
                    cr += 176 * sharp * 0.55; cg += 108 * sharp * 0.45; cb += 255 * sharp * 0.60;
                    // Rim light grows as pz falls toward the edge and is stronger on the lit side
                    // through cos.
                    double fres = Math.pow(1 - pz, 2.4) * (0.25 + 0.75 * cos);
                    cr += 134 * fres * 1.10; cg += 184 * fres * 1.10; cb += 255 * fres * 1.15;
                    cr = Math.min(255, cr); cg = Math.min(255, cg); cb = Math.min(255, cb);
                    // Color is multiplied by coverage because the image stores premultiplied
                    // values.
                    rr = cr * coverage; gg = cg * coverage; bb = cb * coverage;
                }
                // d is the distance past the rim in units of margin, so the halo runs from the rim
                // (d = 0) to the image margin (d = 1).
                double d = Math.max(0, r - 1) * R / margin;
                if (coverage < 1 && d < 1) {
                    // Halo is added only where the disc doesn't fully cover, scaled by 1 -
                    // coverage so it blends into the edge.
                    double atmo = Math.pow(1 - d, 2.2) * (0.18 + 0.82 * cos) * 0.75 * (1 - coverage);
                    rr += 134 * atmo; gg += 184 * atmo; bb += 255 * atmo; a += atmo;
                }
                // Near-transparent pixels become 0; clamp caps alpha at 255, since atmo can push a
                // above 1.
                pix[y * S + x] = a <= 0.002 ? 0
                        : clamp(a * 255) << 24 | clamp(rr) << 16 | clamp(gg) << 8 | clamp(bb);
            }
        }
        return sphere;
    }
    /**
     * Builds the ring as two premultiplied images of one size: pixels on the near side (ey > 0) go
     * to the front image and the rest to the back, so paint can put the sphere between them.
     */
    private static BufferedImage[] ring(int R) {
        double major = R * 1.78, minor = R * 0.40;
        // Size bounds the tilted ellipse: the full major axis wide, its tilted height plus the
        // minor axis high, each padded by 24 px.
        int W = (int) Math.ceil(major * 2 + 24), H = (int) Math.ceil(major * 2 * Math.abs(Math.sin(TILT)) + minor * 2 + 24);
        BufferedImage back = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB_PRE), front = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB_PRE);
        int[] pb = ((DataBufferInt) back.getRaster().getDataBuffer()).getData(), pf = ((DataBufferInt) front.getRaster().getDataBuffer()).getData();
        // Rotation by -TILT maps screen pixels into the ring's own frame.
        double cx = W / 2.0, cy = H / 2.0, cos = Math.cos(-TILT), sin = Math.sin(-TILT);

        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            double ex = (x + 0.5 - cx) * cos - (y + 0.5 - cy) * sin;
            double ey = (x + 0.5 - cx) * sin + (y + 0.5 - cy) * cos;
            // q is the elliptical radius, 1 on the outer edge; the ring fills 0.70 to 1, which k
            // rescales to 0..1.
            double q = Math.sqrt((ex / major) * (ex / major) + (ey / minor) * (ey / minor));
            if (q < 0.70 || q > 1) continue;
            double k = (q - 0.70) / 0.30;
            // Soft inner edge over the first 10% of the band and soft outer edge over the last
            // 12%.
            double fade = smooth(0, 0.10, k) * (1 - smooth(0.88, 1, k));
            // Two sine products give fine concentric strands that scale alpha between 0.1 and 1.
            double strand = 0.55 + 0.45 * Math.sin(q * 190) * Math.sin(q * 61 + 1.3);
            // Dark gap centred at k = 0.58 removes up to 85% of alpha; at k = 0.615 the cut is
            // 0.85/e, about 31%.
            double gap = 1 - 0.85 * Math.exp(-Math.pow((k - 0.58) / 0.035, 2));
            double alpha = fade * strand * gap * 0.62;
            // The near half is brighter: shade rises from 0.55 for ey ≤ 0 to 1 at ey = minor.
            double shade = 0.55 + 0.45 * Math.max(0, ey / minor);
            // Channels are multiplied by alpha to match the premultiplied image type.
            int rgb = (int) Math.round(alpha * 255) << 24
                    | clamp((198 - 14 * k) * shade * alpha) << 16
                    | clamp((210 - 54 * k) * shade * alpha) << 8
                    | clamp(255 * shade * alpha);
            if (ey > 0) pf[y * W + x] = rgb;
            else pb[y * W + x] = rgb;
        }
        return new BufferedImage[]{back, front};
    }

    /**
     * Maps an integer lattice point to a repeatable value in [0, 1] from 16 bits of a multiply and
     * xor-shift mix computed in long.
     */
    private static double hash(int x, int y) {
        long n = x * 374761393L + y * 668265263L;
        n = (n ^ (n >>> 13)) * 1274126177L;
        return ((n ^ (n >>> 16)) & 0xFFFF) / 65535.0;
    }

    /**
     * Value noise: the hashes at the four corners of the cell holding (x, y) are blended
     * bilinearly with smoothstep weights, so the result is continuous and equals the hash at
     * integer points.
     */
    private static double noise(double x, double y) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        double fx = x - ix, fy = y - iy;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = hash(ix, iy), b = hash(ix + 1, iy), d = hash(ix, iy + 1), e = hash(ix + 1, iy + 1);
        return a + (b - a) * fx + (d - a) * fy + (a - b - d + e) * fx * fy;
    }

    /**
     * Sums five octaves with amplitudes 0.5 down to 0.03125 (total 0.96875), so dividing by 0.97
     * keeps the result within about [0, 1]. Each octave scales by 2.03 and shifts the coordinates
     * so lattice points don't line up between octaves.
     */
    private static double fbm(double x, double y) {
        double v = 0, a = 0.5;
        for (int i = 0; i < 5; i++) {
            v += a * noise(x, y);
            x = x * 2.03 + 11.1; y = y * 2.03 + 7.7;
            a *= 0.5;
        }
        return v / 0.97;
    }

    /**
     * Clamped smoothstep: 0 at or below a, 1 at or above b, a cubic ease in between.
     */
    private static double smooth(double a, double b, double x) {
        double k = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return k * k * (3 - 2 * k);
    }

    /**
     * Rounds to the nearest integer and limits it to a color channel's 0..255.
     */
    private static int clamp(double v) {
        int i = (int) Math.round(v);
        return i < 0 ? 0 : Math.min(255, i);
    }
}
