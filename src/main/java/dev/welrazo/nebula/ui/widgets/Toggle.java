/*
 * Keeps a boolean and animates a knob between the two ends of a track. A click runs flip through
 * the inherited onClick, which animates the change and then reports it to onChange, while set
 * changes the state without notifying. paint turns the slide spring into knob position and track
 * colour, and the press spring into knob stretch.
 */
package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.function.Consumer;

/** Switch with a sliding knob that stretches while pressed. */
public class Toggle extends Widget {
    private boolean on;
    private final Anim.Spring slide = Anim.Spring.quick(0);

    public Consumer<Boolean> onChange;

    public Toggle(boolean on) {
        this.on = on;
        // Jumping avoids animating the initial state.
        this.slide.jump(on ? 1 : 0);
        this.w = 46;
        this.h = 28;
        this.onClick = this::flip;
    }

    public boolean on() {
        return on;
    }

    public void set(boolean value, boolean animate) {
        on = value;
        if (animate) slide.to(on ? 1 : 0);
        else slide.jump(on ? 1 : 0);
    }

    private void flip() {
        set(!on, true);
        if (onChange != null) onChange.accept(on);
    }

    @Override
    public void paint(Graphics2D g, double alpha) {
        double a = alpha * (enabled ? 1 : 0.4);
        double t = Anim.clamp(slide.get());
        double s = press.eased();
        // The track is at most 27 px tall, 1.64 times as wide and right-aligned; with h 28 and w
        // 46 it is 27 by 44.28, starting 1.72 px in, with knob radius 11.5.
        double track = Math.min(h, 27);
        double trackW = track * 1.64;
        double tx = x + w - trackW;
        double ty = y + (h - track) / 2.0;
        double r = track / 2.0;

        Color off = Theme.SWITCH_OFF;
        Color onCol = Theme.alpha(Theme.SWITCH_ON, 1);
        Color fill = Theme.mix(off, onCol, t);
        Draw.fill(g, Draw.round(tx, ty, trackW, track, r), Theme.alpha(fill, a, 1));

        double knob = track / 2.0 - 2;
        double stretch = s * knob * 0.35;
        double kx = tx + track / 2.0 + (trackW - track) * t;
        double ky = ty + track / 2.0;
        double kw = knob * 2 + stretch;
        // Pressing widens the knob by up to 35% of its radius. Shifting it left by stretch times t
        // makes it grow rightward when off and leftward when on, keeping it inside the track.
        double kx0 = kx - knob - stretch * t;
        // soft ground shadow under the knob, then the knob itself
        Draw.shadow(g, kx0, ky - knob + 1.5, kw, knob * 2, knob, 3, Theme.SHADOW, 0.30 * a);
        Draw.fill(g, Draw.round(kx0, ky - knob, kw, knob * 2, knob), Theme.alpha(Theme.KNOB, a));
        Draw.hairline(g, kx0, ky - knob, kw, knob * 2, knob, Theme.alpha(Color.BLACK, 0.04 * a));
    }
}
