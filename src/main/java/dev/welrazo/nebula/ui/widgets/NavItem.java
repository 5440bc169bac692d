package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Fonts;
import dev.welrazo.nebula.ui.Icons;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * One navigation destination - a filled icon over a small label. The icon and
 * caption shift to the accent with the selection spring; hover lifts the
 * resting muted ink toward the text ink.
 * <p>
 * An optional {@link #badge} puts a count pill on the item's shoulder.
 */
public class NavItem extends Widget {
    public final String label;
    public final Icons.Icon icon;
    private final Anim.Spring lit = Anim.Spring.smooth(0);
    private boolean selected;

    /** Optional count shown as a pill on the shoulder. */
    public String badge;

    public NavItem(String label, Icons.Icon icon) {
        this.label = label;
        this.icon = icon;
        h = 44;
    }

    public void selected(boolean on) {
        // Repeating the current state returns early, so the spring is not retargeted.
        if (selected == on) return;
        selected = on;
        lit.to(on ? 1 : 0);
    }

    public boolean selected() { return selected; }

    /** Selection colour; null follows the theme accent. */
    public Color tint;

    public NavItem tint(Color c) { tint = c; return this; }

    @Override public void paint(Graphics2D g, double a) {
        double s = lit.eased(), h = hover.eased(), p = press.eased();
        double cx = x + w / 2;

        // Resting ink: #8E8E93 on dark, #8A8A8E on light.
        // Hover lightens toward the text ink, selection saturates to the accent.
        Color rest = Theme.DARK ? new Color(142, 142, 147) : new Color(138, 138, 142);
        // Hover moves at most 55% toward the text ink; the selection spring then blends the result
        // fully to the accent.
        Color color = Theme.mix(Theme.mix(rest, Theme.TEXT, h * 0.55), tint != null ? tint : Theme.ACCENT, s);

        // The 21 px glyph shrinks by up to 6% on press, to about 19.74.
        double size = 21 * (1 - p * 0.06);
        // The icon sits 7 px above the centre and the label 8 px above the bottom, so they stack.
        Icons.fill(g, icon, cx, y + this.h / 2 - 7, size, Theme.alpha(color, a));

        // The label weight flips once the selection spring passes halfway.
        Font f = s > 0.5 ? Fonts.title(10.5f) : Fonts.medium(10.5f);
        Draw.textCentre(g, label, f, Theme.alpha(color, a), cx, y + this.h - 8);

        // Count pill on the shoulder.
        if (badge != null && !badge.isBlank()) {
            Font bf = Fonts.title(10f);
            // The pill is the text width plus 9, never narrower than 16, so a single digit still
            // gets a round pill.
            double bw = Math.max(16f, Fonts.width(g, bf, badge) + 9f), bh = 16;
            // The pill starts 6 px right of the item's centre, on the icon's shoulder.
            double bx = cx + 6, by = y + 3;
            Draw.fill(g, Draw.round(bx, by, bw, bh, 8), Theme.alpha(Theme.BAD, a));
            Draw.textCentre(g, badge, bf, Theme.alpha(Color.WHITE, a), bx + bw / 2, by + bh / 2);
        }
    }
}
