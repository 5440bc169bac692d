package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Fonts;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/**
 * An inset segmented pill where a knob glides between equal segments. The knob
 * sits as a card behind the labels with a soft shadow (see {@link Draw#shadow});
 * the selected label is drawn heavier and brighter. A release on the track maps
 * straight to a segment.
 */
public class Segmented extends Widget {
    private final List<String> options;
    private int selected;
    private final Anim.Spring knob;
    /** Fired with the clicked segment's index on release; does not change the selection itself. */
    public IntConsumer onSelect;
    /** Per-index lock: a locked segment dims and refuses selection. */
    public IntPredicate locked = i -> false;
    public float fontSize = 13f;

    public Segmented(List<String> options, int initial) {
        // The options are copied, so later changes to the caller's list do not reach the control.
        this.options = List.copyOf(options);
        this.selected = initial;
        // The knob spring runs in segment-index units.
        this.knob = Anim.Spring.smooth(initial);
        h = 32;
    }

    public void select(int index, boolean animated) {
        this.selected = index;
        if (animated) knob.to(index); else knob.jump(index);
    }

    public int selected() { return selected; }

    @Override public void paint(Graphics2D g, double a) {
        double o = a * (enabled ? 1 : 0.5);
        // The corner radius is 30% of the height, capped at 9 (h=32 gives 9).
        double r = Math.min(h * 0.3, 9);

        // Track.
        Draw.fill(g, Draw.round(x, y, w, h, r), Theme.alpha(Theme.CONTROL, o, 1));

        // At least one segment is assumed, so an empty list never divides by zero.
        int n = Math.max(1, options.size());
        // For example, w=200 with 3 options gives segW = 196/3 ≈ 65.3.
        double pad = 2, segW = (w - pad * 2) / n;
        // A fractional knob index places the knob between segments mid-glide.
        double kx = x + pad + segW * knob.get(), ky = y + pad, kh = h - pad * 2;

        // Knob: a soft shadow under a card (white on light, gray on dark).
        Draw.shadow(g, kx, ky + 1.5, segW, kh, Math.max(2, r - 2), 3, Theme.SHADOW, (Theme.DARK ? 0.35 : 0.16) * o);
        Draw.fill(g, Draw.round(kx, ky, segW, kh, Math.max(2, r - 2)),
            Theme.alpha(Theme.DARK ? new Color(0x63, 0x63, 0x66) : Color.WHITE, o));
        if (!Theme.DARK) Draw.hairline(g, kx, ky, segW, kh, Math.max(2, r - 2), Theme.alpha(Color.BLACK, 0.04 * o));

        // Cell dividers (hidden next to the knob) and labels.
        for (int i = 0; i < n; i++) {
            double cx = x + pad + segW * i + segW / 2;
            boolean sel = i == selected;
            // The divider before segment i is hidden while the knob is within half a segment of i
            // or i-1.
            if (i > 0 && Math.abs(knob.get() - i) > .5 && Math.abs(knob.get() - (i - 1)) > .5) {
                Draw.fill(g, new Rectangle2D.Double(x + pad + segW * i - .5, y + h * 0.28, 1, h * 0.44), Theme.alpha(Theme.SEPARATOR, o, 1));
            }
            // A locked segment dims to 40% unless it is the selected one.
            double lk = locked.test(i) && !sel ? 0.4 : 1;
            Draw.textCentre(g, options.get(i), sel ? Fonts.title(fontSize) : Fonts.medium(fontSize),
                Theme.alpha(Theme.TEXT, o * lk * (sel ? 1 : 0.86)), cx, y + h / 2);
        }
    }

    @Override public void mouseReleased(double mx, double my) {
        // The press state is sampled before the base release runs, so only a press that began here
        // can select.
        boolean wasHeld = held();
        super.mouseReleased(mx, my);
        if (!wasHeld || !enabled || !hit(mx, my)) return;
        int n = Math.max(1, options.size());
        // The index comes from the x position, clamped to 0..n-1. With w=200 and n=3, an offset of
        // 150 gives floor(2.25) = 2.
        int idx = Math.max(0, Math.min(n - 1, (int) Math.floor((mx - x) / (w / n))));
        // There is no callback for the current or a locked segment; the selection changes only
        // through select().
        if (idx == selected || locked.test(idx)) return;
        if (onSelect != null) onSelect.accept(idx);
    }
}
