/*
 * Holds a number between min and max, optionally snapped to step, and lets the mouse set it. A
 * press hit-tests, starts a drag and maps the cursor x to a value through apply, which snaps it
 * and fires onChange only when the value actually changes. Moves keep applying until release. The
 * wheel nudges the value through the same snap-and-compare path, and paint reads the value through
 * fraction to place the knob, with the grip and hover springs enlarging it.
 */
package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

/**
 * Continuous value slider. Clicking jumps the knob; dragging follows the cursor until release.
 * {@link #onChange} fires on every transition (i.e. live while dragging).
 */
public class Slider extends Widget {
    public double min;
    public double max;
    public double step; // 0 = continuous
    private double value;
    private final Anim.Spring grip = Anim.Spring.quick(0);
    private boolean dragging;

    public DoubleConsumer onChange;
    /**
     * The default display truncates toward zero, so 2.7 shows as 2.
     */
    public DoubleFunction<String> format = v -> String.valueOf((long) v);

    private static final double KNOB = 11;

    public Slider(double min, double max, double step, double value) {
        this.min = min;
        this.max = max;
        this.step = step;
        // Stored as given; only the value setter snaps and clamps.
        this.value = value;
        this.h = 30;
    }

    public double value() {
        return value;
    }

    /**
     * Snaps into range without firing onChange.
     */
    public void value(double v) {
        this.value = snap(v);
    }

    private double snap(double v) {
        v = Math.max(min, Math.min(max, v));
        if (step <= 0) return v;
        // Clamps first, then rounds to the nearest whole step counted from min, never past max.
        // For example, min 0 and step 0.5 turn 2.3 into 2.5.
        return Math.min(max, min + Math.round((v - min) / step) * step);
    }

    private double fraction() {
        // A range with max at or below min yields 0 rather than dividing by zero; otherwise min 0,
        // max 100 and value 25 give 0.25.
        return max <= min ? 0 : (value - min) / (max - min);
    }

    @Override
    public void paint(Graphics2D g, double alpha) {
        double a = alpha * (enabled ? 1 : 0.40);
        double glow = Math.max(hover.eased(), grip.eased());
        double cy = y + h / 2.0;
        double trackH = 4;
        double f = fraction();
        // The knob centre travels from x + KNOB to x + w - KNOB, so with w 200 and f 0.5 it sits
        // at x + 100.
        double kx = x + KNOB + (w - KNOB * 2) * f;
        double kr = KNOB + glow * 0.8;

        Draw.fill(g, Draw.round(x, cy - trackH / 2, w, trackH, trackH / 2),
                Theme.alpha(Theme.FILL_STRONG, a, 1));
        // Never narrower than the track height, so a sliver of accent still shows at the minimum.
        double fillW = Math.max(trackH, kx - x);
        Draw.fill(g, Draw.round(x, cy - trackH / 2, fillW, trackH, trackH / 2),
                Theme.alpha(Theme.ACCENT, a));

        // soft ground shadow first so the knob sits on it, then the knob body
        Draw.shadow(g, kx - kr, cy - kr + 2, kr * 2, kr * 2, kr, 4, Theme.SHADOW, 0.32 * a);
        Draw.fill(g, Draw.circle(kx, cy, kr), Theme.alpha(Theme.KNOB, a));
        // faint inner edge around the knob
        Draw.stroke(g, Draw.circle(kx, cy, kr - 0.5), Theme.alpha(Color.BLACK, 0.05 * a), 1f);
    }

    /** Display text for the current value, derived through {@link #format}. */
    public String text() {
        return format.apply(value);
    }

    @Override
    public boolean hit(double mx, double my) {
        // Accepts points up to 8 px beyond the left and right edges.
        return visible && mx >= x - 8 && mx < x + w + 8 && my >= y && my < y + h;
    }

    @Override
    public boolean mousePressed(double mx, double my, int button) {
        if (!enabled || !hit(mx, my)) return false;
        dragging = true;
        grip.to(1);
        // Applying on press makes a click jump the knob straight to the cursor.
        apply(mx);
        return true;
    }

    @Override
    public void mouseMoved(double mx, double my) {
        super.mouseMoved(mx, my);
        // There is no hit test here, so a drag keeps tracking the cursor outside the bounds, and
        // snap clamps the result.
        if (dragging) apply(mx);
    }

    @Override
    public void mouseReleased(double mx, double my) {
        super.mouseReleased(mx, my);
        if (dragging) {
            dragging = false;
            grip.to(0);
        }
    }

    @Override
    public boolean mouseWheel(double mx, double my, double rotation) {
        if (!enabled || !hit(mx, my)) return false;
        // Each wheel unit moves by the step or one fortieth of the range, whichever is larger, and
        // positive rotation lowers the value; min 0, max 100 and step 0 give 2.5 per unit.
        double s = snap(value - rotation * Math.max(step, (max - min) / 40.0));
        if (s != value) {
            value = s;
            if (onChange != null) onChange.accept(value);
        }
        // Consumes the event even when the value is already at an end.
        return true;
    }

    private void apply(double mx) {
        // The usable track excludes one knob radius at each side, and the Math.max keeps the
        // divisor at least 1 on very narrow widgets.
        double f = Anim.clamp((mx - x - KNOB) / Math.max(1, w - KNOB * 2));
        double v = snap(min + f * (max - min));
        if (v != value) {
            value = v;
            if (onChange != null) onChange.accept(value);
        }
    }
}
