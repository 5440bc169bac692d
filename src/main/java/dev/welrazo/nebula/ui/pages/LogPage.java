/*
 * Shows a live console view of the log: a title, two buttons and a painted console area, whose
 * bounds are kept for the wheel hit test. Each tick asks for a fresh snapshot of the log lines, at
 * most every 0.10 s and off the UI thread. It then recomputes the scroll limit and, while pinned,
 * sends the spring to the bottom. Painting draws only the visible lines at the spring's current
 * offset, and wheel input moves the spring target and decides whether to stay pinned.
 */
package dev.welrazo.nebula.ui.pages;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Fonts;
import dev.welrazo.nebula.ui.Icons;
import dev.welrazo.nebula.ui.Page;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Toast;
import dev.welrazo.nebula.ui.Widget;
import dev.welrazo.nebula.ui.widgets.Button;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

/**
 * Console pane - tails the live {@link dev.welrazo.nebula.core.Log} with spring
 * scrolling and an auto-follow mode: the view sticks to the bottom while new
 * lines arrive and detaches once the user scrolls away from the bottom.
 */
public class LogPage extends Page {

    /**
     * Vertical scroll offset in pixels: the wheel sets its target, and painting reads its animated
     * value.
     */
    private final Anim.Spring scroll = Anim.Spring.smooth(0);
    /**
     * When true the view follows the bottom; it is reset to true on every show.
     */
    private boolean pinned = true;
    private double lineHeight = 17, viewX, viewY, viewW, viewH;
    private List<Log.Line> lines = List.of();
    /**
     * Guards against overlapping fetches; nextSnapshot is the Anim.time after which tick may ask
     * again.
     */
    private boolean snapshotPending;
    private double nextSnapshot;
    private static final Font MONO = mono();

    /**
     * Consolas when it is installed, otherwise the logical Monospaced font.
     */
    private static Font mono() {
        Font f = new Font("Consolas", Font.PLAIN, 13);
        // An uninstalled family name falls back to another font, so the resolved family is
        // compared to detect that.
        return "Consolas".equals(f.getFamily()) ? f : new Font("Monospaced", Font.PLAIN, 12);
    }

    private static final Font TIME_FONT = MONO.deriveFont(11f);

    @Override
    public String title() { return "Логи"; }

    @Override
    public void layout(double x, double y, double w, double h) {
        clear();
        y += 8;
        add(new Widget.Painted((g, s, a) -> {
            Draw.largeTitle(g, "Логи", s.x, s.y, a);
        })).at(x, y, 300, 40);

        Button open = add(new Button("Файл лога", Button.Kind.SOFT).icon(Icons.FOLDER).size(13f));
        open.at(x + w - 138, y + 2, 138, 36);
        open.onClick = () -> Dirs.openFolder(Dirs.root().resolve("logs"));

        Button copy = add(new Button("Скопировать", Button.Kind.SOFT).icon(Icons.COPY).size(13f));
        copy.at(x + w - 138 - 10 - 152, y + 2, 152, 36);
        copy.onClick = this::copyAll;

        // Kept for mouseWheel's hit test; 50 px sits under the header and h - 62 leaves 12 px
        // below.
        viewX = x; viewY = y + 50; viewW = w; viewH = h - 62;
        add(new Widget.Painted(this::paintConsole)).at(viewX, viewY, viewW, viewH);
        stagger(0.02, 0.05);
    }

    @Override
    public void onShow() { super.onShow(); pinned = true; refreshLines(); }

    @Override
    public void tick() {
        if (Anim.time() >= nextSnapshot) refreshLines();
        double content = lines.size() * lineHeight;
        // The 24 px is console padding; for example 100 lines give 1700 px, and with viewH 400 the
        // max is 1700 - 376 = 1324.
        double max = Math.max(0, content - (viewH - 24));
        scroll.constrain(0, max);
        if (pinned) scroll.to(max);
    }

    private void refreshLines() {
        if (snapshotPending) return;
        snapshotPending = true;
        nextSnapshot = Anim.time() + 0.10;
        // The result is applied via invokeLater, so lines and snapshotPending change only on the
        // Swing thread; on error the old lines stay but pending still clears, so a later tick
        // retries.
        CompletableFuture.supplyAsync(Log::lines)
                .whenComplete((result, err) -> SwingUtilities.invokeLater(() -> {
                    if (err == null) lines = result;
                    snapshotPending = false;
                }));
    }

    private void copyAll() {
        StringBuilder sb = new StringBuilder();
        // Copies the current snapshot, which can trail the live log by one refresh.
        for (Log.Line l : lines) sb.append(l.time()).append("  ").append(l.text()).append('\n');
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(sb.toString()), null);
            shell.toast("Лог скопирован", Toast.Kind.GOOD);
        } catch (Exception e) {
            shell.toast("Буфер обмена недоступен", Toast.Kind.BAD);
        }
    }

    private void paintConsole(Graphics2D g, Widget.Painted s, double a) {
        Draw.glass(g, s.x, s.y, s.w, s.h, Theme.CARD_RADIUS, a, 1, true);
        Graphics2D c = (Graphics2D) g.create();
        c.clip(Draw.round(s.x + 1, s.y + 1, s.w - 2, s.h - 2, Theme.CARD_RADIUS));
        Font font = MONO;
        double off = scroll.get();
        // One extra line above and three beyond the viewport absorb partial lines; for example
        // offset 340 gives first 19, and height 400 gives last 19 + 23 + 3 = 45, capped at the
        // list size.
        int first = Math.max(0, (int) (off / lineHeight) - 1);
        int last = Math.min(lines.size(), first + (int) (s.h / lineHeight) + 3);
        for (int i = first; i < last; i++) {
            Log.Line line = lines.get(i);
            double ly = s.y + 16 + i * lineHeight - off;
            Color lc = switch (line.level()) {
                case GOOD -> Theme.GOOD;
                case WARN -> Theme.WARN;
                case FAIL -> Theme.BAD;
                case GAME -> Theme.alpha(Theme.TEXT_DIM, 0.92);
                default -> Theme.alpha(Theme.TEXT, 0.86);
            };
            Draw.text(c, line.time(), TIME_FONT, Theme.alpha(Theme.TEXT_FAINT, a), s.x + 18, ly);
            // Text starts at x + 80, so a width of w - 100 leaves a 20 px right margin.
            Draw.text(c, Fonts.fit(c, font, line.text(), s.w - 100), font, Theme.alpha(lc, a),
                    s.x + 80, ly);
        }
        if (lines.isEmpty()) {
            Draw.textCentre(c, "Пока пусто", Fonts.body(13), Theme.alpha(Theme.TEXT_FAINT, a),
                    s.x + s.w / 2, s.y + s.h / 2);
        }
        c.dispose();
        // Drawn on g after c is disposed, so the hint sits outside the clipped area.
        if (!pinned) {
            Draw.textRight(g, "прокрутка вручную", Fonts.body(10.5f), Theme.alpha(Theme.TEXT_FAINT, a),
                    s.x + s.w - 16, s.y + s.h - 14);
        }
    }

    @Override
    public boolean mouseWheel(double mx, double my, double rotation) {
        if (mx < viewX || mx > viewX + viewW || my < viewY || my > viewY + viewH)
            return super.mouseWheel(mx, my, rotation);
        double content = lines.size() * lineHeight;
        double max = Math.max(0, content - (viewH - 24));
        // Steps from the target rather than the animated value, so quick wheel turns add up; each
        // unit moves 3 lines, or 51 px.
        double next = Math.max(0, Math.min(max, scroll.target() + rotation * 3 * lineHeight));
        scroll.to(next);
        // Coming within 2 px of the bottom re-pins the view.
        pinned = next >= max - 2;
        return true;
    }
}
