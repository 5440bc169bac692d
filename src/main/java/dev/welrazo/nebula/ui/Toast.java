/*
 * A short-lived notification that times itself from its own creation: it fades and slides in,
 * holds, then fades out, and done tells the caller when it can be dropped. paint takes the
 * caller's vertical slot and opacity and draws a centered pill with the text and an icon colored
 * by kind.
 */
package dev.welrazo.nebula.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

public class Toast {
    public enum Kind { INFO, GOOD, WARN, BAD }

    /**
     * Captured once at construction, so the timeline runs from when the toast was created, not
     * from when it is first painted.
     */
    private final double born = Anim.time();
    public final String text;
    public final Kind kind;

    /**
     * Seconds for the fade-in, the full-opacity hold and the fade-out; a toast lives 0.28 + 4.20 +
     * 0.36 = 4.84 s.
     */
    private static final double IN = 0.28, HOLD = 4.20, OUT = 0.36;

    public Toast(String text, Kind kind) {
        this.text = text == null ? "" : text;
        this.kind = kind;
    }

    private double age() {
        return Anim.time() - born;
    }

    public boolean done() {
        return age() > IN + HOLD + OUT;
    }

    public double height() {
        return 44;
    }

    private double alpha() {
        double a = age();
        if (a < IN) return Anim.easeOut(a / IN);
        if (a < IN + HOLD) return 1;
        return 1 - Anim.easeOut((a - IN - HOLD) / OUT);
    }

    public void paint(Graphics2D g, double windowW, double y, double alpha) {
        double fade = alpha();
        double ap = fade * alpha;
        if (ap <= 0.01) return;
        Color tint = switch (kind) {
            case GOOD -> Theme.GOOD;
            case WARN -> Theme.WARN;
            case BAD -> Theme.BAD;
            default -> Theme.ACCENT;
        };
        Icons.Icon glyph = switch (kind) {
            case GOOD -> Icons.CHECK;
            case WARN -> Icons.EXCLAIM;
            case BAD -> Icons.CROSS;
            default -> Icons.INFO;
        };
        Font font = Fonts.title(13f);
        String label = Fonts.fit(g, font, text, 420);
        double h = height();
        double w = Math.max(200f, Fonts.width(g, font, label) + 70f);
        double x = (windowW - w) / 2;
        double r = h / 2;

        Graphics2D gc = (Graphics2D) g.create();
        double sc = 0.92 + 0.08 * fade;
        double cx = x + w / 2;
        // The pill starts 18 px above y and settles at y as fade reaches 1; scaling pivots at the
        // top center, so later drawing uses x unchanged and y measured from the toast's top, 0.
        gc.translate(cx, y - (1 - fade) * 18);
        gc.scale(sc, sc);
        gc.translate(-cx, 0);

        Draw.floating(gc, x, 0, w, h, r, ap);

        double gx = x + 24;
        Draw.fill(gc, Draw.circle(gx, h / 2, 13), Theme.alpha(tint, ap));
        Icons.draw(gc, glyph, gx, h / 2, 15, Theme.alpha(Color.WHITE, ap), 2.4);
        Draw.textMid(gc, label, font, Theme.alpha(Theme.TEXT, ap), x + 46, h / 2);
        gc.dispose();
    }
}
