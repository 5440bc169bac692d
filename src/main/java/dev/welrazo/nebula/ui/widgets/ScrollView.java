package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A vertically scrolling viewport over a {@link #content} panel.
 * <p>
 * Lay the children into {@link #content} at {@code y = 0} with their full
 * intrinsic height, then call {@link #contentHeight} - the panel is clipped
 * and offset into view, with the offset animated on a spring. Pointer events
 * are forwarded to the content shifted by the current offset. A thin
 * auto-hiding bar mirrors the scroll.
 */
public class ScrollView extends Widget {
    /** The scrolling content. Map children into it at {@code y = 0}. */
    public final Widget.Panel content = new Widget.Panel();

    private final Anim.Spring offset = Anim.Spring.smooth(0);
    private final Anim.Spring barAlpha = Anim.Spring.quick(0);
    private double contentHeight;
    /**
     * Negative infinity keeps "recently scrolled" false until the first wheel event.
     */
    private double lastScroll = Double.NEGATIVE_INFINITY;

    /**
     * This far-off point stands for "pointer outside", so nothing under it hovers.
     */
    private double mx = -100000, my = -100000;
    /**
     * NaN never equals the offset, so the first paint always refreshes the pointer.
     */
    private double lastOffset = Double.NaN;

    @Override public ScrollView at(double x, double y, double w, double h) {
        super.at(x, y, w, h);
        // A resize can shrink the scroll range, so the offset is re-clamped.
        clampOffset();
        return this;
    }

    public void contentHeight(double value) {
        // Negative heights are treated as 0.
        contentHeight = Math.max(0, value);
        clampOffset();
        // The content under a still pointer may have changed, so hover is re-sent.
        refreshPointer();
    }

    public double offset() { return offset.get(); }

    public void toTop() {
        offset.jump(0);
        refreshPointer();
    }

    private double maxOffset() {
        // For example, 900 px of content in a 300 px view allows 600 px of offset; shorter content
        // allows 0.
        return Math.max(0, contentHeight - h);
    }

    private void clampOffset() {
        offset.constrain(0, maxOffset());
    }

    @Override public void paint(Graphics2D g, double a) {
        // Nothing is drawn at zero alpha or zero size.
        if (a <= 0 || w <= 0 || h <= 0) return;
        clampOffset();
        // Content moved under a still pointer: re-send the hover position.
        if (lastOffset != offset.get()) refreshPointer();
        // The bar stays up for 0.9 s after the last wheel scroll.
        boolean scrolling = Anim.time() - lastScroll < 0.9;
        barAlpha.to(maxOffset() > 1 && (hovered() || scrolling) ? 1 : 0);

        Graphics2D clipped = (Graphics2D) g.create();
        clipped.clip(new Rectangle2D.Double(x, y, w, h));
        clipped.translate(0, -offset.get());
        content.paintClipped(clipped, a, 64);
        clipped.dispose();

        double scrollable = maxOffset();
        if (scrollable > 1 && barAlpha.get() > 0.01) {
            double track = Math.max(0, h - 8);
            // The thumb is proportional to the visible share, at least 36 px and capped by the
            // track. With h=300 and content 900, that gives 292/3 ≈ 97.3.
            double thumb = Math.min(track, Math.max(36, track * (h / contentHeight)));
            double ratio = offset.get() / scrollable;
            // A ratio of 0..1 moves the thumb across the track space it does not cover.
            double bx = x + w - 5, by = y + 4 + (track - thumb) * ratio;
            Draw.fill(g, Draw.round(bx, by, 3.5, thumb, 1.75),
                Theme.alpha(Theme.DARK ? Color.WHITE : Color.BLACK,
                    (Theme.DARK ? 0.28 : 0.22) * barAlpha.eased() * a));
        }
    }

    private void refreshPointer() {
        lastOffset = offset.get();
        if (hit(mx, my)) {
            // Adding the offset converts view coordinates to content coordinates.
            content.mouseMoved(mx, my + lastOffset);
        } else {
            // A pointer outside the view sends the far-off point, so content clears its hover.
            content.mouseMoved(-100000, -100000);
        }
    }

    @Override public void mouseMoved(double x, double y) {
        super.mouseMoved(x, y);
        this.mx = x;
        this.my = y;
        refreshPointer();
    }

    @Override public boolean mousePressed(double mx, double my, int button) {
        if (!enabled || !hit(mx, my)) return false;
        clampOffset();
        return content.mousePressed(mx, my + offset.get(), button);
    }

    @Override public void mouseReleased(double mx, double my) {
        if (hit(mx, my)) {
            content.mouseReleased(mx, my + offset.get());
        } else {
            // A release outside is still delivered, at the far-off point, so content can end any
            // press in progress.
            content.mouseReleased(-100000, -100000);
        }
    }

    @Override public boolean mouseWheel(double mx, double my, double clicks) {
        if (!enabled || !hit(mx, my) || !Double.isFinite(clicks)) return false;
        // Content gets the wheel first, so nested scrollers take priority.
        if (content.mouseWheel(mx, my + offset.get(), clicks)) return true;
        double max = maxOffset();
        // A range of 1 px or less counts as not scrollable, leaving the wheel to outer handlers.
        if (max <= 1) return false;
        lastScroll = Anim.time();
        // Steps are added to the target rather than the current value, so quick clicks accumulate
        // at 64 px each, clamped to the range.
        offset.to(Math.max(0, Math.min(max, offset.target() + clicks * 64)));
        return true;
    }

    @Override public Cursor cursor() {
        return hovered() ? content.cursor() : null;
    }
}
