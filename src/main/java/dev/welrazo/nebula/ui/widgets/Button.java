package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Fonts;
import dev.welrazo.nebula.ui.Icons;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * The button family. One widget, a {@link Kind} for its look:
 * <ul>
 *     <li>{@link Kind#PRIMARY} - solid accent plate with white ink.</li>
 *     <li>{@link Kind#SOFT}    - neutral beveled plate.</li>
 *     <li>{@link Kind#TINTED}  - accent-tinted plate.</li>
 *     <li>{@link Kind#RAISED}  - raised plate.</li>
 *     <li>{@link Kind#GHOST}   - no chrome until hovered or pressed.</li>
 *     <li>{@link Kind#DANGER}  - tinted plate in the "bad" color.</li>
 * </ul>
 * Icons ({@link Icons}) can stand alone or lead a label, and render filled
 * ({@link #filled()}) or stroked. A loading button keeps its size and footprint
 * and simply swallows presses.
 */
public class Button extends Widget {
    /** This button's look. See the class doc for each. */
    public enum Kind { PRIMARY, SOFT, TINTED, RAISED, GHOST, DANGER }

    public String label;
    /** Optional leading icon. */
    public Icons.Icon icon;
    public Kind kind = Kind.SOFT;
    public float fontSize = 13.5f;
    /** Corner radius; negative means fully rounded (pill). */
    public double radius = -1;
    public boolean loading;
    /** Paint the icon solid instead of stroked. */
    public boolean filledIcon;

    public Button(String label) { this.label = label; }
    public Button(String label, Kind kind) { this.label = label; this.kind = kind; }

    /** Set the leading icon. */
    public Button icon(Icons.Icon icon) { this.icon = icon; return this; }
    /** Render the leading icon solid. */
    public Button filled() { filledIcon = true; return this; }

    public Button kind(Kind kind) { this.kind = kind; return this; }
    public Button size(float sp) { this.fontSize = sp; return this; }

    @Override public void paint(Graphics2D g, double a) {
        // Disabled or loading buttons paint at 45% of the passed alpha, so a loading button stays
        // visibly present.
        double o = a * (enabled && !loading ? 1 : 0.45);
        // Hover is ignored while disabled or loading, so those states never light up.
        double h = enabled && !loading ? hover.eased() : 0;
        double p = press.eased();
        // Press sinks the plate inward by up to 1.2 px on every side.
        double sink = p * 1.2;
        // For example, a fully pressed 100×36 button paints as 97.6×33.6 at (x+1.2, y+1.2).
        double x = this.x + sink, y = this.y + sink, w = this.w - sink * 2, ht = this.h - sink * 2;
        // A negative radius means a pill: half the current (sunk) height, e.g. 36 tall gives 18.
        double r = radius >= 0 ? radius : ht / 2.0;
        Shape s = Draw.round(x, y, w, ht, r);
        Color fg = Theme.TEXT;

        switch (kind) {
            case PRIMARY -> {
                if (!Theme.DARK) Draw.shadow(g, x, y + 2, w, ht, r, 5, Theme.SHADOW, 0.12 * o);
                Draw.fill(g, s, Theme.alpha(Theme.ACCENT, o));
                double lift = 0.08 * h + 0.14 * p;
                // This skips the overlay fill while the lift would be invisible.
                if (lift > 0.002) Draw.fill(g, s, Theme.alpha(Theme.DARK ? Color.WHITE : Color.BLACK, lift * o));
                fg = Color.WHITE;
            }
            case SOFT -> Draw.bezel(g, x, y, w, ht, r, h, p, o);
            case TINTED -> {
                Draw.fill(g, s, Theme.alpha(Theme.ACCENT, (Theme.DARK ? 0.22 : 0.12) * o));
                double lift = 0.05 * h + 0.08 * p;
                if (lift > 0.002) Draw.fill(g, s, Theme.alpha(Theme.ACCENT, lift * o));
                fg = Theme.ACCENT_LIGHT;
            }
            case RAISED -> Draw.raised(g, x, y, w, ht, r, h, p, o);
            case GHOST -> {
                if (h > 0.01 || p > 0.01) Draw.fill(g, s, Theme.alpha(Theme.ACCENT, (0.06 * h + 0.08 * p) * o));
                fg = Theme.ACCENT_LIGHT;
            }
            case DANGER -> {
                Draw.fill(g, s, Theme.alpha(Theme.BAD, (Theme.DARK ? 0.22 : 0.12) * o));
                double lift = 0.05 * h + 0.08 * p;
                if (lift > 0.002) Draw.fill(g, s, Theme.alpha(Theme.BAD, lift * o));
                fg = Theme.BAD;
            }
            default -> { }
        }

        double cy = y + ht / 2;
        boolean hasText = label != null && !label.isBlank();
        // The icon is capped by both height and font size: 36 tall at 13.5 gives min(17.28, 17.82)
        // = 17.28.
        double ico = Math.min(ht * 0.48, fontSize * 1.32);
        Font font = Fonts.title(fontSize);

        if (icon != null && hasText) {
            double tw = Fonts.width(g, font, label);
            // The icon, a 7 px gap and the label are centred as one group.
            double gap = 7, group = ico + gap + tw;
            // For example, w=120, ico=17, tw=60 gives a group of 84 starting at x+18.
            double gx = x + (w - group) / 2;
            icon(g, gx + ico / 2, cy, ico, Theme.alpha(fg, o));
            Draw.textMid(g, label, font, Theme.alpha(fg, o), gx + ico + gap, cy);
        } else if (icon != null) {
            icon(g, x + w / 2, cy, ico, Theme.alpha(fg, o));
        } else if (hasText) {
            Draw.textCentre(g, label, font, Theme.alpha(fg, o), x + w / 2, cy);
        }
    }

    private void icon(Graphics2D g, double cx, double cy, double size, Color fg) {
        if (filledIcon) Icons.fill(g, icon, cx, cy, size, fg);
        else            Icons.draw(g, icon, cx, cy, size, fg, 2.1);
    }

    // A loading button keeps its footprint but refuses presses.
    @Override public boolean mousePressed(double mx, double my, int button) {
        // The press is refused before the base handler, so no press state starts while loading.
        if (loading) return false;
        return super.mousePressed(mx, my, button);
    }

    /**
     * While loading it returns null instead of the widget's own cursor, matching the refused
     * presses.
     */
    @Override public Cursor cursor() { return loading ? null : super.cursor(); }
}
