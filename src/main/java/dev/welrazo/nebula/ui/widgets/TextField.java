/*
 * Edits one line of text held in a StringBuilder with a single caret index that stays between 0
 * and the text length. Printable characters arrive through charTyped, while keyPressed handles
 * deletion, caret movement, Enter and the clipboard shortcuts. Every edit goes through changed,
 * which restarts the caret blink and passes the new text to onChange. A press turns focus on and
 * focusLost turns it off, with the focus spring driving the ring. paint measures the text up to
 * the caret and shifts the drawing left so the caret stays visible.
 */
package dev.welrazo.nebula.ui.widgets;

import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Fonts;
import dev.welrazo.nebula.ui.Icons;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

/** Single-line text input with caret, selection-free editing, and clipboard. */
public class TextField extends Widget {
    private final StringBuilder text = new StringBuilder();
    private int caret;
    private boolean focused;
    private final Anim.Spring focus = Anim.Spring.quick(0);
    /**
     * Start of the blink cycle; resetting it to now shows the caret at full strength, so edits and
     * caret moves reset it.
     */
    private double caretBlinkFrom = Anim.time();

    public String placeholder = "";
    public Icons.Icon icon;
    /**
     * Enforced when typing and pasting, but not by set.
     */
    public int maxLength = 64;
    public float fontSize = 13.5f;
    /** Whether a typed character is accepted at all. */
    public IntPredicate accepts = c -> c >= 32 && c != 127;
    public Consumer<String> onChange;
    public Runnable onEnter;

    public TextField(String initial) {
        set(initial);
        this.h = 38;
    }

    public String value() {
        return text.toString();
    }

    /**
     * Puts the caret at the end; onChange, maxLength and accepts are not applied here.
     */
    public void set(String value) {
        text.setLength(0);
        if (value != null) text.append(value);
        caret = text.length();
    }

    public boolean focused() {
        return focused;
    }

    public void focus(boolean on) {
        // Returning early keeps repeated calls from restarting the spring and the blink.
        if (focused == on) return;
        focused = on;
        focus.to(on ? 1 : 0);
        caretBlinkFrom = Anim.time();
    }

    @Override
    public boolean wantsFocus() {
        return true;
    }

    @Override
    public void focusLost() {
        focus(false);
    }

    @Override
    public void paint(Graphics2D g, double alpha) {
        double a = alpha * (enabled ? 1 : 0.45);
        double glow = Math.max(focus.eased(), hover.eased() * 0.4);
        double f = focus.eased();
        double r = Math.min(10, h * 0.3);

        Draw.fill(g, Draw.round(x, y, w, h, r), Theme.alpha(Theme.FIELD, a, 1));
        // subtle hover lift
        if (glow > 0.01 && f < 0.99) {
            // Scaled by 1 - f, the tint fades out as the focus ring fades in; it is white on dark
            // themes and black on light ones.
            Color lift = Theme.DARK ? Color.WHITE : Color.BLACK;
            Draw.fill(g, Draw.round(x, y, w, h, r), Theme.alpha(lift, 0.025 * glow * (1 - f) * a));
        }
        Draw.focusRing(g, x, y, w, h, r, f * a);

        double pad = 12;
        if (icon != null) {
            Icons.draw(g, icon, x + 17, y + h / 2.0, 15, Theme.alpha(Theme.TEXT_DIM, a), 2);
            pad += 20;
        }

        double cy = y + h / 2.0;
        Font font = Fonts.body(fontSize);
        String content = text.toString();

        // Clip the text to the field interior.
        Graphics2D gc = (Graphics2D) g.create();
        gc.clip(Draw.round(x + 1, y + 1, w - 2, h - 2, r));

        // The placeholder shows only while the field is empty and unfocused, so focusing an empty
        // field shows just the caret.
        if (content.isEmpty() && !focused) {
            Draw.textMid(gc, placeholder, font, Theme.alpha(Theme.TEXT_FAINT, a), x + pad, cy);
        } else {
            double caretX = Fonts.width(gc, font, content.substring(0, Math.min(caret, content.length())));
            // With w 200 and pad 12, visibleW is 176, so a caret at 300 px shifts the text 124 px
            // left; text that fits is never shifted.
            double visibleW = w - pad * 2;
            // keep the caret inside view by scrolling the text
            double scroll = Math.max(0, caretX - visibleW);
            gc.translate(-scroll, 0);
            Draw.textMid(gc, content, font, Theme.alpha(Theme.TEXT, a), x + pad, cy);

            if (focused) {
                // A cosine with a 0.53 s period equals 1 at caretBlinkFrom, so the caret alpha
                // swings between 0.35 and 1 and starts fully opaque.
                double blink = 0.5 + 0.5 * Math.cos((Anim.time() - caretBlinkFrom) / 0.53 * Math.PI * 2);
                Draw.fill(gc, Draw.round(x + pad + caretX, cy - 8, 1.6, 16, 0.8),
                        Theme.alpha(Theme.ACCENT, (0.35 + blink * 0.65) * a));
            }
        }
        // Disposing the copy keeps its clip and translation off the caller's graphics.
        gc.dispose();
    }

    @Override
    public boolean mousePressed(double mx, double my, int button) {
        if (!enabled || !hit(mx, my)) return false;
        focus(true);
        // Also restarts the blink when the field was already focused, which focus(true) skips; the
        // caret is not moved to the click position.
        caretBlinkFrom = Anim.time();
        return true;
    }

    @Override
    public boolean charTyped(char c) {
        if (!focused || !enabled) return false;
        // Enter also arrives as a character; keyPressed runs onEnter for it, once.
        if (c == '\n' || c == '\r') {
            return true;
        }
        if (c == '\b' || c == 127) return true; // handled by keyPressed
        // Rejected and over-length characters are still reported as consumed.
        if (!accepts.test(c)) return true;
        if (text.length() >= maxLength) return true;
        text.insert(caret++, c);
        changed();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!focused || !enabled) return false;
        // The Meta modifier counts as control for the shortcuts below.
        boolean ctrl = e.isControlDown() || e.isMetaDown();
        switch (e.getKeyCode()) {
            case KeyEvent.VK_BACK_SPACE -> {
                if (caret > 0) {
                    // Removes the character before the caret, while Delete removes the one at it.
                    text.deleteCharAt(--caret);
                    changed();
                }
                return true;
            }
            case KeyEvent.VK_DELETE -> {
                if (caret < text.length()) {
                    text.deleteCharAt(caret);
                    changed();
                }
                return true;
            }
            case KeyEvent.VK_LEFT -> {
                if (caret > 0) caret--;
                caretBlinkFrom = Anim.time();
                return true;
            }
            case KeyEvent.VK_RIGHT -> {
                if (caret < text.length()) caret++;
                caretBlinkFrom = Anim.time();
                return true;
            }
            case KeyEvent.VK_HOME -> {
                // Home and End, unlike the arrows, leave the blink phase alone.
                caret = 0;
                return true;
            }
            case KeyEvent.VK_END -> {
                caret = text.length();
                return true;
            }
            case KeyEvent.VK_ENTER -> {
                if (onEnter != null) onEnter.run();
                return true;
            }
            case KeyEvent.VK_V -> {
                if (!ctrl) return false;
                paste();
                return true;
            }
            case KeyEvent.VK_C -> {
                if (!ctrl) return false;
                copy();
                return true;
            }
            case KeyEvent.VK_A -> {
                // With no selection, Ctrl+A only moves the caret to the end.
                if (ctrl) caret = text.length();
                return ctrl;
            }
            default -> {
                // Unhandled keys return false and stay unconsumed.
                return false;
            }
        }
    }

    private void paste() {
        try {
            // If reading the clipboard throws, the exception is swallowed and the text stays as it
            // was.
            Object clip = Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);
            // Inserts at the caret one character at a time, skipping characters that accepts
            // rejects and stopping at maxLength; changed then runs once even if nothing was
            // inserted.
            for (char c : String.valueOf(clip).toCharArray()) {
                if (text.length() >= maxLength) break;
                if (accepts.test(c)) text.insert(caret++, c);
            }
            changed();
        } catch (Exception ignored) {
        }
    }

    private void copy() {
        try {
            // Copies the whole text, since there is no selection.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(text.toString()), null);
        } catch (Exception ignored) {
        }
    }

    private void changed() {
        caretBlinkFrom = Anim.time();
        if (onChange != null) onChange.accept(text.toString());
    }

    @Override
    public Cursor cursor() {
        // Shows the text cursor only while enabled and hovered; otherwise returns null.
        return enabled && hovered() ? Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR) : null;
    }
}
