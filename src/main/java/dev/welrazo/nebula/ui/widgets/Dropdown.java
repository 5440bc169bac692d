package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Fonts;
import dev.welrazo.nebula.ui.Icons;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.function.Supplier;

/**
 * A closed select control - the value and a chevron live in the row; the
 * popup it opens is drawn elsewhere.
 * <p>
 * Optional leading {@link #leading}; the label is ellipsized to fit.
 * {@link #open} holds the active fill so the row stays "pressed" while the
 * popup is on screen.
 */
public class Dropdown extends Widget {
    public Supplier<String> label;
    /** Optional leading icon, drawn muted ahead of the label. */
    public Icons.Icon leading;
    public float fontSize = 13.5f;
    /** The popup is open - holds the active fill on the row. */
    public boolean open;

    public Dropdown(Supplier<String> label) { this.label = label; h = 38; }

    @Override public void paint(Graphics2D g, double a) {
        double o = a * (enabled ? 1 : 0.45);
        // The local h is the hover amount and shadows the field, so height is read as this.h
        // throughout.
        double h = enabled ? hover.eased() : 0;
        // An open popup holds the press at 0.6 or more, keeping the row looking pressed.
        double p = Math.max(press.eased(), open ? 0.6 : 0);
        Draw.bezel(g, x, y, w, this.h, this.h / 2, h, p, o);

        double cy = y + this.h / 2;
        double left = x + 16;
        if (leading != null) {
            Icons.draw(g, leading, x + 22, cy, 16, Theme.alpha(Theme.TEXT_DIM, o), 2.0);
            // The 16 px icon centred at x+22 ends near x+30, so the label starts at x+38.
            left = x + 38;
        }

        Font f = Fonts.title(fontSize);
        // The 34 px margin covers the chevron centred at w-19. With w=200 and no icon, maxW =
        // 200-16-34 = 150.
        double maxW = w - (left - x) - 34;            // leave room for the chevron
        // A null supplier paints an empty label.
        String text = Fonts.fit(g, f, label == null ? "" : label.get(), maxW);
        Draw.textMid(g, text, f, Theme.alpha(Theme.TEXT, o), left, cy);

        // Chevron at the row end.
        Icons.draw(g, Icons.CHEVRON_UPDOWN, x + w - 19, cy, 14, Theme.alpha(Theme.TEXT_DIM, o), 2.0);
    }
}
