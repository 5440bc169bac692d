/*
 * Menu is a popup list of items anchored to a widget's bounds that animates open and closed on a
 * spring. Its size and position are fixed on the first paint, once the graphics context and window
 * size are known. Mouse handlers hit-test against that geometry and track hover and press indices.
 * A release on the pressed item closes the menu and then runs the item's action, and done()
 * reports when the closing animation has faded out so the caller can discard the menu.
 */
package dev.welrazo.nebula.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public final class Menu {
    /**
     * Each item takes one ROW, and each group start after the first item adds GROUP_GAP, so three
     * items with a group starting at the second give a height of 40 + 7 + 40 + 40 = 127.
     */
    private static final double ROW = 40, GROUP_GAP = 7, RADIUS = 14, MIN_W = 228, MARGIN = 10;

    public static final class Item {
        public final String label;
        public final Icons.Icon icon;
        public final Runnable action;
        /**
         * These flags are set only through the fluent methods below, before the menu is built.
         */
        boolean checked, destructive, disabled, groupStart, filledIcon;

        public Item(String label, Icons.Icon icon, Runnable action) {
            this.label = label; this.icon = icon; this.action = action;
        }
        public Item checked(boolean v)   { checked = v; return this; }
        public Item destructive()        { destructive = true; return this; }
        public Item disabled(boolean v)  { disabled = v; return this; }
        public Item group()              { groupStart = true; return this; }
        public Item filled()             { filledIcon = true; return this; }
    }

    private final List<Item> items;
    /**
     * The spring starts at 0 and the constructor targets 1, while close() targets 0.
     */
    private final Anim.Spring open = Anim.Spring.quick(0);
    // anchor widget bounds + preferred edge; final geometry computed at first paint
    private final double anchorX, anchorY, anchorW, anchorH;
    private final boolean alignRight;
    /**
     * Computed once at construction, this reserves a left column for check marks on every row if
     * any item is checked.
     */
    private final boolean checks;

    private double x, y, w, h;
    /**
     * measured makes measure() run only once, so later window sizes do not move an open menu.
     */
    private boolean measured, above, closing;
    /**
     * -1 means no item is hovered or pressed.
     */
    private int hover = -1, pressed = -1;
    private double windowW, windowH;

    private Menu(List<Item> items, Widget anchor, boolean alignRight) {
        this.items = new ArrayList<>(items);
        this.anchorX = anchor.x; this.anchorY = anchor.y; this.anchorW = anchor.w; this.anchorH = anchor.h;
        this.alignRight = alignRight;
        this.checks = items.stream().anyMatch(i -> i.checked);
        open.to(1);
    }

    /** Opens below {@code anchor}, left-aligned. */
    public static Menu below(Widget anchor, List<Item> items) { return new Menu(items, anchor, false); }
    /** Opens below {@code anchor}, right-aligned. */
    public static Menu belowRight(Widget anchor, List<Item> items) { return new Menu(items, anchor, true); }

    /**
     * The 0.02 threshold lets the caller drop the menu before the spring fully settles at 0.
     */
    public boolean done() { return closing && open.get() < 0.02; }
    public boolean animating() { return Math.abs(open.get() - open.target()) > 0.002; }

    public void close() {
        closing = true;
        open.to(0);
        hover = pressed = -1;
    }

    public boolean closing() { return closing; }

    private void measure(Graphics2D g) {
        if (measured) return;
        measured = true;
        Font font = Fonts.body(14f);
        double maxText = 0;
        for (Item it : items) maxText = Math.max(maxText, Fonts.width(g, font, it.label));
        // Width is 16 left padding (plus 22 for the check column), the widest label, 44 for the
        // icon area and 16 right padding. A 150-wide label with no checks gives 226, which is
        // raised to MIN_W 228.
        w = Math.max(MIN_W, Math.ceil((checks ? 16 + 22 : 16) + maxText + 22 + 22 + 16));
        h = 0;
        for (int i = 0; i < items.size(); i++) {
            if (i > 0 && items.get(i).groupStart) h += GROUP_GAP;
            h += ROW;
        }
        double ax = alignRight ? anchorX + anchorW - w : anchorX;
        // Keeps the menu MARGIN inside the window. If the window is too narrow, the outer max wins
        // and x is MARGIN.
        x = Math.max(MARGIN, Math.min(windowW - MARGIN - w, ax));
        double below = anchorY + anchorH + 8;
        // The menu flips above the anchor when it would overflow the bottom margin, and it is
        // never placed above the title bar.
        above = below + h > windowH - MARGIN;
        y = above ? anchorY - 8 - h : below;
        y = Math.max(Theme.TITLEBAR, y);
    }

    private int itemAt(double mx, double my) {
        // Returns -1 before the first paint, outside the bounds, or on a group-gap band.
        if (!measured || mx < x || mx >= x + w || my < y || my >= y + h) return -1;
        double yy = y;
        for (int i = 0; i < items.size(); i++) {
            if (i > 0 && items.get(i).groupStart) yy += GROUP_GAP;
            if (my >= yy && my < yy + ROW) return i;
            yy += ROW;
        }
        return -1;
    }

    public boolean contains(double mx, double my) {
        return measured && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public void paint(Graphics2D g, double winW, double winH, double alpha) {
        windowW = winW; windowH = winH;
        measure(g);
        double t = Anim.clamp(open.get());
        double op = Anim.easeOut(t) * alpha;
        if (op <= 0.01) return;
        // The menu grows from 0.86 to full scale around the corner nearest the anchor, chosen by
        // alignment and by whether it opened above.
        double scale = 0.86 + 0.14 * Anim.easeOut(t);
        double pivotX = alignRight ? x + w : x;
        double pivotY = above ? y + h : y;

        Graphics2D m = (Graphics2D) g.create();
        m.translate(pivotX, pivotY);
        m.scale(scale, scale);
        m.translate(-pivotX, -pivotY);

        Draw.floating(m, x, y, w, h, RADIUS, op);
        Shape clip = Draw.round(x, y, w, h, RADIUS);
        Graphics2D c = (Graphics2D) m.create();
        c.clip(clip);
        Font bodyF = Fonts.body(14f);
        double yy = y;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // A group start draws a tinted gap band, and any other later row gets a 1-pixel
            // separator at its top.
            if (i > 0 && it.groupStart) {
                Draw.fill(c, new Rectangle2D.Double(x, yy, w, GROUP_GAP),
                        Theme.alpha(Color.BLACK, (Theme.DARK ? 0.35 : 0.06) * op));
                yy += GROUP_GAP;
            } else if (i > 0) {
                Draw.fill(c, new Rectangle2D.Double(x, yy, w, 1), Theme.alpha(Theme.SEPARATOR, op, 1.0));
            }
            if ((i == hover || i == pressed) && !it.disabled)
                Draw.fill(c, new Rectangle2D.Double(x, yy, w, ROW),
                        Theme.alpha(Theme.DARK ? Color.WHITE : Color.BLACK, (i == pressed ? 0.12 : 0.06) * op));
            Color col = it.disabled ? Theme.TEXT_FAINT : it.destructive ? Theme.BAD : Theme.TEXT;
            double cy = yy + ROW / 2;
            if (it.checked)
                Icons.draw(c, Icons.CHECK, x + 20, cy, 15, Theme.alpha(col, op), 2.3);
            double tx = x + (checks ? 38 : 16);
            // The label is truncated so it stays clear of the 46 pixels reserved for the trailing
            // icon.
            Draw.textMid(c, Fonts.fit(c, bodyF, it.label, w - (tx - x) - 46), bodyF, Theme.alpha(col, op), tx, cy);
            if (it.icon != null) {
                if (it.filledIcon)
                    Icons.fill(c, it.icon, x + w - 24, cy, 18, Theme.alpha(col, op));
                else
                    Icons.draw(c, it.icon, x + w - 24, cy, 18, Theme.alpha(col, op), 1.8);
            }
            yy += ROW;
        }
        c.dispose();
        m.dispose();
    }

    public void mouseMoved(double mx, double my) {
        if (closing) return;
        hover = itemAt(mx, my);
    }

    public void mousePressed(double mx, double my) {
        if (closing) return;
        int idx = itemAt(mx, my);
        if (idx < 0) {
            if (!contains(mx, my)) close();    // swallow presses inside the menu; dismiss otherwise
            return;
        }
        pressed = idx;
    }

    public void mouseReleased(double mx, double my) {
        if (closing || pressed < 0) return;
        int idx = itemAt(mx, my);
        // Only a release over the same item that was pressed counts, so dragging off an item
        // cancels it.
        Item clicked = idx == pressed ? items.get(idx) : null;
        pressed = -1;
        if (clicked == null || clicked.disabled) return;
        // Closing first resets hover and pressed, so the menu is already closing when the action
        // runs.
        close();
        if (clicked.action != null) clicked.action.run();
    }

    public Cursor cursor() {
        // The hand cursor shows only over an enabled item while the menu is open.
        return !closing && hover >= 0 && !items.get(hover).disabled
                ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor();
    }
}
