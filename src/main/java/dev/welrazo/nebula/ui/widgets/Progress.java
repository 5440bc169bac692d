package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Cursor;
import java.awt.Graphics2D;

/**
 * A progress bar. {@link #set} takes a fraction (0..1) for a determinate fill,
 * or a negative value for an indeterminate sweep - a soft accent segment
 * gliding along the track. Determinate fill eases toward the target; the sweep
 * is a smooth ease-in-out loop.
 * <p>
 * Draws no label of its own.
 */
public class Progress extends Widget {
    private final Anim.Spring fill = Anim.Spring.smooth(0);
    /**
     * A value of -1 means the sweep start is not stamped yet; the first indeterminate paint stamps
     * it.
     */
    private double indeterminateSince = -1;
    private boolean indeterminate = true;
    /** Track thickness in px; the track is a full pill. */
    public double thickness = 4;

    public Progress() { h = 4; }

    /** Determinate 0..1 fill, or negative for an indeterminate sweep. */
    public void set(double fraction) {
        if (fraction < 0) {
            // The sweep restarts only when leaving determinate mode, so repeated negative calls
            // keep the current phase.
            if (!indeterminate) indeterminateSince = Anim.time();
            indeterminate = true;
        } else {
            if (indeterminate) {
                // The fill spring's current value is dropped to the new fraction when that is
                // lower, so the bar never animates down from a stale level.
                indeterminate = false;
                // Start from the current fill, or lower if the new fraction is smaller.
                fill.jump(Math.min(fill.get(), fraction));
            }
            // The target is clamped to 0..1.
            fill.to(Anim.clamp(fraction));
        }
    }

    /** Snap to empty and drop back to the indeterminate sweep. */
    public void reset() {
        indeterminate = true;
        indeterminateSince = Anim.time();
        fill.jump(0);
    }

    /** Current determinate fill, 0..1. */
    public double value() { return fill.get(); }

    @Override public void paint(Graphics2D g, double a) {
        double t = thickness / 2, cy = y + h / 2;

        // Track.
        Draw.fill(g, Draw.round(x, cy - t, w, thickness, t), Theme.alpha(Theme.FILL_STRONG, a, 1));

        // The clip goes on a copy so it never leaks into g; the copy is disposed after drawing.
        Graphics2D c = (Graphics2D) g.create();
        c.clip(Draw.round(x, cy - t, w, thickness, t));

        if (indeterminate) {
            if (indeterminateSince < 0) indeterminateSince = Anim.time();
            // Sweep phase, looping every 1.4 seconds.
            double p = ((Anim.time() - indeterminateSince) % 1.4) / 1.4;
            // The segment is 34% of the width.
            double seg = w * 0.34;
            // sx runs from -seg to w, so the segment enters fully off the left and leaves fully
            // off the right. For example, w=300 gives seg=102 and sx from -102 to 300.
            double sx = Anim.easeInOut(p) * (w + seg) - seg;
            // The segment fades in along its length, then out again over its leading half.
            Draw.gradient(c, Draw.round(x + sx, cy - t, seg, thickness, t),
                Theme.alpha(Theme.ACCENT, 0), Theme.alpha(Theme.ACCENT, 0.95 * a), x + sx, cy, x + sx + seg, cy);
            Draw.gradient(c, Draw.round(x + sx + seg / 2, cy - t, seg / 2, thickness, t),
                Theme.alpha(Theme.ACCENT, 0.95 * a), Theme.alpha(Theme.ACCENT, 0), x + sx + seg / 2, cy, x + sx + seg, cy);
        } else {
            // At least one thickness is drawn, so a zero fill still shows a round dot.
            double fw = Math.max(thickness, w * fill.get());
            // The gradient spans at least half the track, so short fills are not compressed into
            // the full ramp.
            Draw.accent(c, Draw.round(x, cy - t, fw, thickness, t), x, cy, x + Math.max(fw, w * 0.5), cy, a);
        }
        c.dispose();
    }

    /**
     * The bar is not interactive and has no cursor of its own.
     */
    @Override public Cursor cursor() { return null; }
}
