/*
 * A base class for widgets laid out by hand: each keeps its own bounds, and Panel passes mouse,
 * paint and cursor calls on to its children. A press is recorded in held and becomes an onClick
 * call only when the release lands inside, while the hover and press springs give subclasses
 * values to animate. Painted wraps a lambda for content that is only drawn.
 */
package dev.welrazo.nebula.ui;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Widget {
    public double x, y, w, h;
    public boolean visible = true;
    public boolean enabled = true;
    public double appearDelay = 0;

    protected final Anim.Spring hover = Anim.Spring.quick(0);
    protected final Anim.Spring press = Anim.Spring.quick(0);
    private boolean hovered, held;

    public Runnable onClick;

    /**
     * Returns this so placement and onClick can be chained after construction; the return type is
     * Widget, so a subclass's own setters cannot follow in the chain.
     */
    public Widget at(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        return this;
    }

    public Widget onClick(Runnable r) {
        this.onClick = r;
        return this;
    }

    /**
     * The bounds are half-open: the left and top edges count and the right and bottom edges do
     * not, so two adjacent widgets never both claim a shared edge; hidden widgets never hit.
     */
    public boolean hit(double mx, double my) {
        return visible && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public boolean hovered() {
        return hovered;
    }

    public boolean held() {
        return held;
    }

    public abstract void paint(Graphics2D g, double opacity);

    /**
     * The spring is retargeted only when the inside/outside state flips, so repeated moves inside
     * don't restart it; a disabled widget is un-hovered on the next move.
     */
    public void mouseMoved(double mx, double my) {
        boolean in = enabled && hit(mx, my);
        if (in != hovered) {
            hovered = in;
            hover.to(in ? 1 : 0);
        }
    }

    /**
     * held is what later lets mouseReleased fire onClick; a disabled or missed widget returns
     * false so a Panel goes on to the next candidate.
     */
    public boolean mousePressed(double mx, double my, int button) {
        if (enabled && hit(mx, my)) {
            held = true;
            press.to(1);
            return true;
        }
        return false;
    }

    /**
     * A click needs both press and release inside: dragging out before release clears held without
     * running onClick.
     */
    public void mouseReleased(double mx, double my) {
        if (held) {
            held = false;
            press.to(0);
            if (enabled && hit(mx, my) && onClick != null) onClick.run();
        }
    }

    public boolean mouseWheel(double mx, double my, double delta) {
        return false;
    }

    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    public boolean charTyped(char c) {
        return false;
    }

    public boolean wantsFocus() {
        return false;
    }

    public void focusLost() {
    }

    /**
     * A subclass that never sets onClick still shows a hand cursor while hovered unless it
     * overrides this, as Painted does.
     */
    public Cursor cursor() {
        return enabled && hovered ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null;
    }

    public static class Panel extends Widget {
        /**
         * Copy-on-write lets an onClick handler add or clear children while a for-each loop over
         * them is running, and that loop keeps walking its old snapshot.
         */
        public final List<Widget> children = new CopyOnWriteArrayList<>();

        public <T extends Widget> T add(T widget) {
            children.add(widget);
            return widget;
        }

        public void clear() {
            children.clear();
        }

        @Override
        public void paint(Graphics2D g, double opacity) {
            if (opacity <= 0) return;
            // List order is paint order, so later children are drawn on top; the input methods
            // below walk the list in reverse so the topmost child is asked first.
            for (Widget c : children) {
                if (c.visible) c.paint(g, opacity);
            }
        }

        public void paintClipped(Graphics2D g, double opacity, double margin) {
            if (opacity <= 0) return;
            Rectangle clip = g.getClipBounds();
            for (Widget c : children) {
                if (!c.visible) continue;
                // skip children whose margin-expanded bounds lie outside the clip
                if (clip != null && !(c.w <= 0) && !(c.h <= 0)
                        && !clip.intersects(c.x - margin, c.y - margin, c.w + 2 * margin, c.h + 2 * margin))
                    continue;
                c.paint(g, opacity);
            }
        }

        @Override
        public void mouseMoved(double mx, double my) {
            // Every child gets the move, hidden ones too; their hit is false, so a child hidden
            // while hovered is un-hovered here.
            super.mouseMoved(mx, my);
            for (Widget c : children) c.mouseMoved(mx, my);
        }

        @Override
        public boolean mousePressed(double mx, double my, int button) {
            // The first child to accept the press ends the search; super is not called, so the
            // panel is never held and its own onClick never runs.
            for (int i = children.size() - 1; i >= 0; i--) {
                Widget c = children.get(i);
                if (c.visible && c.mousePressed(mx, my, button)) return true;
            }
            return false;
        }

        @Override
        public void mouseReleased(double mx, double my) {
            // Sent to every child so that whichever one holds the press clears it, wherever the
            // pointer ended up.
            for (Widget c : children) c.mouseReleased(mx, my);
        }

        @Override
        public boolean mouseWheel(double mx, double my, double delta) {
            for (int i = children.size() - 1; i >= 0; i--) {
                Widget c = children.get(i);
                if (c.visible && c.mouseWheel(mx, my, delta)) return true;
            }
            return false;
        }

        @Override
        public Cursor cursor() {
            // The topmost visible child that returns a cursor wins; the panel's own hover never
            // picks one.
            for (int i = children.size() - 1; i >= 0; i--) {
                Cursor cc = children.get(i).visible ? children.get(i).cursor() : null;
                if (cc != null) return cc;
            }
            return null;
        }
    }

    /**
     * Draws through a supplied Painter, which gets this widget to read its bounds; cursor returns
     * null so no hand cursor shows, though the inherited click handling still works.
     */
    public static class Painted extends Widget {
        private final Painter painter;

        public Painted(Painter painter) {
            this.painter = painter;
        }

        @Override
        public void paint(Graphics2D g, double opacity) {
            painter.paint(g, this, opacity);
        }

        @Override
        public Cursor cursor() {
            return null;
        }

        public interface Painter {
            void paint(Graphics2D g, Widget.Painted self, double opacity);
        }
    }
}
