package dev.welrazo.nebula.ui;

import java.awt.Graphics2D;

/** A shell page: owns a set of widgets, staggers their entrance and paints them. */
public abstract class Page extends Widget.Panel {

    protected Shell shell;
    /**
     * Stays 0 until onShow, so elapsed() counts from time 0 until then.
     */
    private double shownAt;

    public void attach(Shell shell) { this.shell = shell; }

    public abstract String title();
    public String subtitle() { return null; }

    /** Position every widget within the content rect (x, y, w, h). */
    public abstract void layout(double x, double y, double w, double h);

    // -------------------------------------------------- hooks

    public void onShow() { shownAt = Anim.time(); }
    public void onHide() {}
    public void tick() {}
    public boolean animating() { return false; }
    /** True while widgets are still doing their entrance stagger. */
    public boolean appearing() {
        // Uses the same 0.3 s as paint, so this turns false once the last visible child has
        // finished fading in.
        double elapsed = elapsed();
        for (Widget c : children) {
            if (!c.visible) continue;
            if (elapsed < c.appearDelay + 0.3) return true;
        }
        return false;
    }

    protected double elapsed() { return Anim.time() - shownAt; }

    // -------------------------------------------------- paint with entrance stagger

    @Override
    public void paint(Graphics2D g, double alpha) {
        if (alpha <= 0) return;
        double elapsed = elapsed();
        for (Widget child : children) {
            if (!child.visible) continue;
            // Runs from 0 to 1 over 0.30 s after the child's delay. Children still waiting are not
            // painted at all.
            double t = Anim.clamp((elapsed - child.appearDelay) / 0.30);
            if (t <= 0) continue;
            double ease = Anim.easeOut(t);
            // A settled child is painted on g directly, with no copied context.
            if (ease >= 0.999) child.paint(g, alpha);
            else {
                Graphics2D gg = (Graphics2D) g.create();
                // Slides up from 12 px below; at ease 0.5 the offset is 6.
                gg.translate(0, (1 - ease) * 12);
                child.paint(gg, alpha * ease);
                gg.dispose();
            }
        }
    }

    /** Assigns increasing entrance delays to the page's widgets in order. */
    protected void stagger(double from, double step) {
        // from 0.1 and step 0.05 give 0.1, 0.15, 0.2… in order, counting hidden children too.
        double delay = from;
        for (Widget c : children) { c.appearDelay = delay; delay += step; }
    }
}
