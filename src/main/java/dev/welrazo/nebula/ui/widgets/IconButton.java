package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Icons;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * An icon-only button. The icon brightens and a hover disc eases in; press
 * sinks the glyph and strengthens the disc. {@link #tint} recolors the resting
 * glyph, {@link #tintHover} the hovered one. {@link #tooltip} holds optional
 * tooltip text for unlabeled actions.
 */
public class IconButton extends Widget {
    public Icons.Icon icon;
    public Color tint;
    public Color tintHover;
    public double iconSize = 15;
    public double weight = 1.8;
    public String tooltip;

    public IconButton(Icons.Icon icon) { this.icon = icon; }

    public IconButton tint(Color rest, Color hover) {
        this.tint = rest; this.tintHover = hover; return this;
    }

    public IconButton icon(double size, double weight) {
        this.iconSize = size; this.weight = weight; return this;
    }

    @Override public void paint(Graphics2D g, double a) {
        double o = a * (enabled ? 1 : 0.4);
        double h = hover.eased();
        double p = press.eased();
        double cx = x + w / 2, cy = y + this.h / 2;

        // The disc is half the shorter side and shrinks by up to 5% when fully pressed.
        double r = Math.min(w, this.h) / 2 * (1 - p * 0.05);
        // The disc is skipped until hover or press is noticeable.
        if (h > 0.01 || p > 0.01) {
            Draw.fill(g, Draw.circle(cx, cy, r),
                Theme.alpha(p > 0.01 ? Theme.FILL_STRONG : Theme.FILL, o * Math.max(h, p), 1));
        }

        // Null tints fall back to the theme's dim and text inks.
        Color rest = tint != null ? tint : Theme.TEXT_DIM;
        Color lit  = tintHover != null ? tintHover : Theme.TEXT;
        // The glyph shrinks by up to 8% on press, e.g. 15 becomes 13.8.
        Icons.draw(g, icon, cx, cy, iconSize * (1 - p * 0.08),
            Theme.alpha(Theme.mix(rest, lit, h), o), weight);
    }
}
