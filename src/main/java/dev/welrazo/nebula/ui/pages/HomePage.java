/*
 * Builds and runs the launcher's home screen. layout() rebuilds every widget at fixed positions:
 * the title, the account pill, the game card with its progress bar and button row, three stat
 * cards and the news tiles. tick() runs each frame and copies the shell's state into those
 * controls. It also advances the cover clock, schedules mod recounts and samples the online count
 * into a history array. The paint methods then read that shared state. tick() uses the controls
 * without null checks, so layout() must run before it.
 */
package dev.welrazo.nebula.ui.pages;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Ru;
import dev.welrazo.nebula.core.Settings;
import dev.welrazo.nebula.game.GameVersion;
import dev.welrazo.nebula.game.Mods;
import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Cover;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Fonts;
import dev.welrazo.nebula.ui.Icons;
import dev.welrazo.nebula.ui.Menu;
import dev.welrazo.nebula.ui.Page;
import dev.welrazo.nebula.ui.Shell;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Widget;
import dev.welrazo.nebula.ui.widgets.Button;
import dev.welrazo.nebula.ui.widgets.Dropdown;
import dev.welrazo.nebula.ui.widgets.Progress;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

/** The landing page: a game card, a version pill, quick stats and news tiles. */
public class HomePage extends Page {

    /**
     * These are rebuilt on every layout() call. menuAnchor holds whichever widget opened the
     * current menu, so that widget can draw itself as open while shell.menuOpen() is true.
     */
    private Button play, stop, more;
    private Dropdown version;
    private Progress bar;
    private GameCard card;
    private AccountPill account;
    private Widget menuAnchor;

    /**
     * Eases toward 1 while the shell is WORKING and toward 0 otherwise. The progress bar and the
     * card's status line follow its value, so they fade out instead of vanishing.
     */
    private final Anim.Spring working = Anim.Spring.smooth(0);

    // Counted off the EDT and refreshed on an interval, so the mods folder
    // is never scanned per frame.
    private int modCount;
    /**
     * countPending stops overlapping scans. nextCountRefresh is the Anim.time() at which tick()
     * asks for the next one.
     */
    private boolean countPending;
    private double nextCountRefresh;

    /**
     * Does nothing while a scan is still running. A call at time 10.0 sets the next refresh to
     * 11.0, so tick() rescans about once a second. The scan runs on a daemon thread so it never
     * keeps the JVM alive. The result is applied through invokeLater, so modCount and the pending
     * flag are cleared on the event thread.
     */
    private void refreshModCount() {
        if (countPending) return;
        countPending = true;
        nextCountRefresh = Anim.time() + 1.0;
        Thread t = new Thread(() -> {
            int n = Mods.count(Dirs.root());
            SwingUtilities.invokeLater(() -> {
                modCount = n;
                countPending = false;
            });
        }, "nebula-mod-count");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Counts right away on show, so the stat does not wait for the first interval in tick().
        refreshModCount();
    }

    @Override public String title() { return "Главная"; }

    // Animates only while the card is hovered or during the first seconds after showing.
    @Override public boolean animating() { return card != null && (card.hovered() || elapsed() < 4); }

    @Override
    public void layout(double x, double y, double w, double h) {
        // Drops the widgets from the previous layout, so repeated calls do not stack duplicates.
        // Every widget field is reassigned below.
        clear();

        double top = y + 8;
        add(new Widget.Painted((g, t, a) ->
                Draw.largeTitle(g, "Главная", t.x, t.y, a)))
                .at(x, top, 320, 40);
        // The pill gets the column's right edge. Its paint() recomputes x and w from the name, so
        // the 160 width here only holds until the first paint.
        account = add(new AccountPill(x + w));
        account.at(x + w - 160, top + 1, 160, 36);
        account.onClick = this::openProfiles;

        double cardY = y + 58;
        double cardH = 188;
        card = add(new GameCard());
        card.at(x, cardY, w, cardH);

        // This is the text column to the right of the cover: 372 plus a 28 gap, ending 26 inside
        // the card. GameCard.paint recomputes the same values, so the two must change together.
        double px = x + COVER_W + 28;
        double pRight = x + w - 26;

        // Progress line — tucked under the text block, clear of the buttons.
        bar = add(new Progress());
        // Sits just under the status line, which is drawn at card y + 94.
        bar.at(px, cardY + 108, pRight - px, 4);
        // Sets the starting visibility from the shell state. After that, tick() drives it from the
        // working spring.
        bar.visible = shell != null && shell.state != Shell.State.IDLE;

        // Controls sit in a row *below* everything on the right side, so the
        // text block has the full thing to itself.
        double by = cardY + cardH - 24 - 40;
        // The label comes from a supplier, so it follows whichever version is active without a
        // relayout.
        version = add(new Dropdown(() -> "Minecraft " + GameVersion.active().minecraft));
        version.leading = Icons.CUBE;
        version.at(px, by, 236, 40);
        version.onClick = this::openVersions;

        play = add(new Button("Играть", Button.Kind.PRIMARY).icon(Icons.PLAY).filled().size(14.5f));
        // The row has 10px gaps: version at 0 (236 wide), play at 246 (168 wide), more at 424,
        // stop at 474.
        play.at(px + 246, by, 168, 40);
        play.onClick = () -> shell.play();

        more = add(new Button("", Button.Kind.SOFT).icon(Icons.ELLIPSIS).filled());
        more.at(px + 424, by, 40, 40);
        more.onClick = this::openActions;

        stop = add(new Button("Закрыть", Button.Kind.DANGER).icon(Icons.STOP).size(13.5f));
        // Stop fills the rest of the column but is never narrower than 80. With w = 1000, pRight
        // is x + 974, so stop is 100 wide.
        stop.at(px + 474, by, Math.max(80, pRight - (px + 474)), 40);
        stop.onClick = () -> shell.stopGame();
        // Hidden until tick() sees the RUNNING state.
        stop.visible = false;

        // Stats row
        double sy = cardY + cardH + 16;
        double sh = 70;
        // Three cards share the width with two 14px gaps. For w = 1000 each card is 324 wide.
        double sw = (w - 28) / 3.0;
        Stat s1 = add(new Stat(this::paintMods));
        s1.onClick = () -> shell.show("mods");
        s1.at(x, sy, sw, sh);
        Stat s2 = add(new Stat(this::paintMemory));
        s2.onClick = () -> shell.show("settings");
        s2.at(x + sw + 14, sy, sw, sh);
        // This card gets no onClick, so Stat draws it without lift or chevron and ignores presses.
        add(new Stat(this::paintOnline))
                .at(x + (sw + 14) * 2, sy, sw, sh);

        double ny = sy + sh + 18;
        add(new Widget.Painted((g, t, a) -> Draw.sectionTitle(g, "Что нового", t.x + 2, t.y, a)))
                .at(x, ny, 200, 22);
        double cy = ny + 28;
        // The tiles fill down to 8px above the bottom but are never shorter than 120. Each is (w -
        // 14·3) / 4 wide, so 239.5 for w = 1000.
        double ch = Math.max(120, y + h - 8 - cy);
        double cw = (w - 14 * (NEWS.length - 1)) / NEWS.length;
        for (int i = 0; i < NEWS.length; i++) {
            // A local copy per iteration, so each lambda paints its own entry.
            News n = NEWS[i];
            add(new Widget.Painted((g, t, a) -> paintNews(g, t, n, a)))
                    .at(x + i * (cw + 14), cy, cw, ch);
        }

        stagger(0.02, 0.03);
    }

    // ---------- actions ----------

    private void openVersions() {
        List<Menu.Item> items = new ArrayList<>();
        // While busy, only the active version stays selectable. choose() checks busy again,
        // because the state can change while the menu is open.
        boolean busy = shell.busy();
        for (GameVersion v : GameVersion.ALL) {
            items.add(new Menu.Item("Minecraft " + v.minecraft, null, () -> choose(v))
                    .checked(v == GameVersion.active())
                    .disabled(busy && v != GameVersion.active()));
        }
        // Set before the menu opens, so the next tick() marks the dropdown as open.
        menuAnchor = version;
        shell.openMenu(Menu.below(version, items));
    }

    private void openActions() {
        // Only records the flag and saves the settings. No files are checked here.
        Runnable verify = () -> {
            dev.welrazo.nebula.core.Settings.get().verifyFiles = true;
            dev.welrazo.nebula.core.Settings.get().save();
            shell.toast("Файлы будут проверены при следующем запуске", dev.welrazo.nebula.ui.Toast.Kind.INFO);
        };
        List<Menu.Item> items = List.of(
                new Menu.Item("Логи игры", Icons.TERMINAL, () -> shell.show("log")),
                new Menu.Item("Проверить файлы", Icons.REFRESH, verify),
                new Menu.Item("Папка модов", Icons.CUBE,
                        () -> Dirs.openFolder(Dirs.ensure(Mods.versionDir(Dirs.root())))).group(),
                new Menu.Item("Папка игры", Icons.FOLDER, () -> Dirs.openFolder(Dirs.root()))
        );
        menuAnchor = more;
        shell.openMenu(Menu.below(more, items));
    }

    private void openProfiles() {
        List<Menu.Item> items = new ArrayList<>();
        // Microsoft accounts get a suffix after the name. The active account is shown checked.
        for (dev.welrazo.nebula.auth.Account a : dev.welrazo.nebula.auth.Accounts.all()) {
            String label = a.kind == dev.welrazo.nebula.auth.Account.Kind.MICROSOFT
                    ? a.name + " · Microsoft" : a.name;
            items.add(new Menu.Item(label, null, () -> {
                // Picking the account that is already active does nothing and shows no toast.
                if (dev.welrazo.nebula.auth.Accounts.active() == a) return;
                dev.welrazo.nebula.auth.Accounts.select(a);
                shell.toast("Выбран " + a.name, dev.welrazo.nebula.ui.Toast.Kind.INFO);
            }).checked(dev.welrazo.nebula.auth.Accounts.active() == a));
        }
        items.add(new Menu.Item("Управление аккаунтами", Icons.USER,
                () -> shell.show("account")).group());
        // The pill reads this in paint() to draw itself pressed while the menu is open.
        menuAnchor = account;
        shell.openMenu(Menu.belowRight(account, items));
    }

    /**
     * Steps run in order: ignore the version already active, refuse while busy, then switch. After
     * switching it recounts mods, shows a toast and asks the shell to prepare the pack for the new
     * version.
     */
    private void choose(GameVersion v) {
        if (GameVersion.active() == v) return;
        if (shell.busy()) {
            shell.toast("Сначала дождись, пока закончится текущая операция",
                    dev.welrazo.nebula.ui.Toast.Kind.WARN);
            return;
        }
        GameVersion.choose(v);
        refreshModCount();
        shell.toast("Версия " + v.minecraft, dev.welrazo.nebula.ui.Toast.Kind.INFO);
        shell.preparePack();
    }

    // ---------- live state ----------

    private double moonClock;
    /**
     * NaN marks "no tick yet", so the first tick only records the time.
     */
    private double lastTick = Double.NaN;

    @Override
    public void tick() {
        // The cover clock advances here, capped per step, and only while the page animates.
        double now = Anim.time();
        // The step is capped at 0.1 and only added while animating() is true. A 2-second gap
        // therefore moves the clock just 0.1, and the cover resumes without jumping.
        if (!Double.isNaN(lastTick) && animating())
            moonClock += Math.min(0.1, Math.max(0, now - lastTick));
        lastTick = now;
        // Once due it calls again. If a scan is still pending, refreshModCount returns at once.
        if (Anim.time() >= nextCountRefresh) refreshModCount();
        dev.welrazo.nebula.core.Presence.poll();
        // Samples every 10 seconds once the count is known. Shifting left drops the oldest entry.
        // The 36 slots hold six minutes of history, and onlineSamples stops growing at 36.
        if (dev.welrazo.nebula.core.Presence.known() && Anim.time() >= nextOnlineSample) {
            nextOnlineSample = Anim.time() + 10;
            System.arraycopy(online, 1, online, 0, online.length - 1);
            online[online.length - 1] = dev.welrazo.nebula.core.Presence.online();
            onlineSamples = Math.min(online.length, onlineSamples + 1);
        }

        // Any state other than IDLE counts here, RUNNING included. This differs from shell.busy(),
        // which the menu code uses.
        boolean busy = shell.state != Shell.State.IDLE;
        version.enabled = !busy;
        version.open = shell.menuOpen() && menuAnchor == version;

        working.to(shell.state == Shell.State.WORKING ? 1 : 0);
        // Uses the same 0.02 threshold as the card's status line, so both disappear together.
        bar.visible = working.get() > 0.02;
        // A running game shows as a full bar.
        bar.set(shell.state == Shell.State.RUNNING ? 1 : shell.fraction);
        play.loading = busy;
        play.label = switch (shell.state) {
            case WORKING -> "Подожди";
            case RUNNING -> "Запущено";
            default -> "Играть";
        };
        stop.visible = shell.state == Shell.State.RUNNING;
    }

    // ---------- game card ----------

    private static final double COVER_W = 372;
    private static final double CARD_R = 22;

    /** The account badge — avatar, name and chevron in a soft pill. Shows
     *  pressed while its menu is open. */
    private final class AccountPill extends Widget {
        /**
         * x + w from layout. paint() keeps this as the right edge and grows the pill leftward.
         */
        private final double rightEdge;

        AccountPill(double rightEdge) {
            this.rightEdge = rightEdge;
        }

        @Override
        public void paint(Graphics2D g, double a) {
            dev.welrazo.nebula.auth.Account acc = dev.welrazo.nebula.auth.Accounts.active();
            java.awt.Font f = Fonts.title(13.5f);
            // Padding 8 + avatar 26 + gap 9 + name + 36 for the chevron area, capped at 260. A
            // name 80 wide gives 159.
            double w = Math.min(260, 8 + 26 + 9 + Fonts.width(g, f, acc.name)
                    + 10 + 12 + 14);
            // Grow leftwards so the right edge stays parked on the column.
            x = rightEdge - w;
            this.w = w;
            // Looks half-pressed while its own menu is open.
            boolean open = shell.menuOpen() && menuAnchor == this;
            Draw.raised(g, x, y, w, h, h / 2.0,
                    hover.eased(), Math.max(press.eased(), open ? 0.5 : 0), a);
            double cy = y + h / 2.0;
            Icons.avatar(g, acc.name, x + 8 + 13, cy, 26, a);
            Draw.textMid(g, Fonts.fit(g, f, acc.name, w - 75), f,
                    Theme.alpha(Theme.TEXT, a), x + 8 + 26 + 9, cy);
            Icons.draw(g, Icons.CHEVRON_DOWN, x + w - 20, cy + 1, 13,
                    Theme.alpha(Theme.TEXT_DIM, a), 2.2);
        }
    }

    private final class GameCard extends Widget {
        /**
         * Each holds the cursor's position across the card, shifted to run from -0.5 to 0.5. Both
         * are passed to Cover.paint together with moonClock.
         */
        private final Anim.Spring lookX = Anim.Spring.lazy(0);
        private final Anim.Spring lookY = Anim.Spring.lazy(0);

        @Override
        public void mouseMoved(double mx, double my) {
            super.mouseMoved(mx, my);
            if (hovered()) {
                // A cursor three quarters of the way across gives 0.75 - 0.5 = 0.25. Anim.clamp
                // keeps the ratio in range first.
                lookX.to(Anim.clamp((mx - x) / w) - 0.5);
                lookY.to(Anim.clamp((my - y) / h) - 0.5);
            } else {
                // Off the card both springs settle back to 0.
                lookX.to(0);
                lookY.to(0);
            }
        }

        // The card itself is not clickable and sets no cursor of its own.
        @Override public java.awt.Cursor cursor() { return null; }

        @Override
        public boolean mousePressed(double mx, double my, int btn) { return false; }

        @Override
        public void paint(Graphics2D g, double a) {
            Draw.glass(g, x, y, w, h, CARD_R, a, 1, true);
            // The cover takes the left COVER_W of the card and shares its corner radius.
            Cover.paint(g, x, y, COVER_W, h, CARD_R, moonClock, lookX.get(), lookY.get(), a);

            double px = x + COVER_W + 28;
            double pRight = x + w - 26;

            double ix = px, iy = y + 24, is = 52;
            Shape icon = Draw.round(ix, iy, is, is, 13);
            // The icon gets a drop shadow only in the light theme. The dark theme relies on its
            // gradient and hairline.
            if (!Theme.DARK) Draw.shadow(g, ix, iy + 2, is, is, 13, 4, Theme.SHADOW, 0.14 * a);
            Color c1 = Theme.DARK ? new Color(28, 37, 64) : Color.WHITE;
            Color c2 = Theme.DARK ? new Color(16, 22, 43) : new Color(233, 242, 255);
            g.setPaint(new GradientPaint((float) ix, (float) iy, Theme.alpha(c1, a),
                    (float) ix, (float) (iy + is), Theme.alpha(c2, a)));
            g.fill(icon);
            g.setPaint(null);
            Draw.hairline(g, ix, iy, is, is, 13,
                    Theme.DARK ? Theme.alpha(Color.WHITE, 0.1 * a) : Theme.alpha(Color.BLACK, 0.07 * a));
            Icons.logo(g, ix + is / 2, iy + is / 2, 30, a);

            double tx = ix + is + 14;
            Draw.text(g, "Nebula Visuals", Fonts.tight(Fonts.bold(21f)), Theme.alpha(Theme.TEXT, a), tx, iy + 2);
            String sub = "Minecraft " + GameVersion.active().minecraft + "  ·  Fabric  ·  "
                    + Ru.count(modCount, "мод", "мода", "модов");
            Draw.textMid(g, Fonts.fit(g, Fonts.medium(13f), sub, pRight - tx),
                    Fonts.medium(13f), Theme.alpha(Theme.TEXT_DIM, a), tx, iy + 40);

            // Status line: stage and percentage while working, otherwise a status dot and message.
            double sy = y + 94;
            double work = working.eased();
            // Keeps the working view while the spring is still above 0.02 after the state changes.
            // The text then fades out with the bar instead of snapping to the idle message.
            if (shell.state == Shell.State.WORKING || work > 0.02) {
                String stage = shell.stage;
                String detail = shell.detail == null ? "" : shell.detail;
                java.awt.Font f = Fonts.title(13.5f);
                double reserve = 0;
                // A negative fraction skips the percentage. Otherwise it is drawn right-aligned
                // and its width plus 12 is kept clear of the stage line. For example, 0.426 shows
                // "43%".
                if (shell.fraction >= 0) {
                    String pct = Math.round(shell.fraction * 100) + "%";
                    java.awt.Font pf = Fonts.title(13f);
                    reserve = Fonts.width(g, pf, pct) + 12;
                    Draw.textRight(g, pct, pf, Theme.alpha(Theme.TEXT, a), pRight, sy);
                }
                String line = detail.isBlank() ? stage : stage + "  ·  " + detail;
                Draw.textMid(g, Fonts.fit(g, f, line, pRight - px - reserve), f,
                        Theme.alpha(Theme.TEXT, a), px, sy);
            } else {
                boolean running = shell.state == Shell.State.RUNNING;
                // An error is recognised only by this exact stage text. Only then does the dot
                // turn red and the message show shell.detail.
                boolean error = "Не получилось".equals(shell.stage);
                Color dot = running ? Theme.GOOD : (error ? Theme.BAD : Theme.GOOD);
                if (running) {
                    // The pulse repeats about every 2.6 seconds. The halo grows from radius 4 to 7
                    // while fading, so it looks like a ripple.
                    double pulse = 0.5 + 0.5 * Math.sin(Anim.time() * 2.4);
                    Draw.fill(g, Draw.circle(px + 4, sy, 4 + 3 * pulse),
                            Theme.alpha(dot, 0.25 * (1 - pulse) * a));
                }
                Draw.fill(g, Draw.circle(px + 4, sy, 4), Theme.alpha(dot, a));
                String msg = running ? "Игра запущена — лаунчер можно свернуть"
                        : error ? "Не получилось: " + shell.detail
                        : "Всё готово к запуску";
                Draw.textMid(g, Fonts.fit(g, Fonts.medium(13.5f), msg, pRight - px - 16),
                        Fonts.medium(13.5f), Theme.alpha(error ? Theme.BAD : Theme.TEXT_DIM, a),
                        px + 16, sy);
            }
        }
    }

    /** Draws a stat's icon tile, label and value; returns the x where the text column starts. */
    private double statHead(Graphics2D g, Widget t, Icons.Icon icon, Color tint,
                            String label, String value, double a) {
        double cy = t.y + t.h / 2.0;
        // The tile is centred 39 in (20 of padding plus half its 38 width). Text starts at 70,
        // with the label above centre and the value below it.
        Draw.tile(g, t.x + 20 + 19, cy, 38, tint, icon, a);
        double tx = t.x + 70;
        Draw.textMid(g, label, Fonts.medium(12.5f), Theme.alpha(Theme.TEXT_DIM, a), tx, cy - 10);
        Draw.textMid(g, value, Fonts.tight(Fonts.bold(19f)), Theme.alpha(Theme.TEXT, a), tx, cy + 11);
        // Callers use this to place extras after the value, such as the memory bar or the online
        // dot.
        return tx;
    }

    private interface StatPainter { void paint(Graphics2D g, Widget t, double a); }

    /** A stat card; when clickable it lifts on hover, darkens on press and shows a chevron. */
    private static final class Stat extends Widget {
        private final StatPainter painter;

        Stat(StatPainter painter) { this.painter = painter; }

        @Override
        public void paint(Graphics2D g, double a) {
            // Only clickable cards lift, by up to 1.5px, or darken on press. The press tint is
            // drawn at the unlifted y.
            double lift = onClick != null ? hover.eased() : 0;
            double press = onClick != null ? this.press.eased() : 0;
            Draw.glass(g, x, y - lift * 1.5, w, h, Theme.CARD_RADIUS, a, 1, true);
            if (press > 0.01)
                Draw.fill(g, Draw.round(x, y, w, h, Theme.CARD_RADIUS),
                        Theme.alpha(Theme.DARK ? Color.WHITE : Color.BLACK, 0.04 * press * a));
            // The content is painted on a translated copy so it rises with the glass. Disposing
            // the copy keeps the translation off g for the chevron drawn after.
            Graphics2D c = (Graphics2D) g.create();
            c.translate(0, -lift * 1.5);
            painter.paint(c, this, a);
            c.dispose();
            if (onClick != null) {
                double cy = y + h / 2.0 - lift * 1.5;
                Icons.draw(g, Icons.CHEVRON, x + w - 20, cy, 13,
                        Theme.alpha(Theme.TEXT_FAINT, a), 2.2);
            }
        }

        // A stat without an action offers no pointer of its own.
        @Override public java.awt.Cursor cursor() {
            return onClick != null ? super.cursor() : null;
        }

        @Override
        public boolean mousePressed(double mx, double my, int btn) {
            // A card without an action never consumes a press.
            return onClick != null && super.mousePressed(mx, my, btn);
        }
    }

    private void paintMods(Graphics2D g, Widget t, double a) {
        statHead(g, t, Icons.CUBE, Theme.SYS_ORANGE, "Моды в сборке",
                modCount + " включено", a);
    }

    private void paintMemory(Graphics2D g, Widget t, double a) {
        // The setting is divided by 1024 and shown as ГБ, so it is read as megabytes. Locale.ROOT
        // keeps '.' as the decimal separator whatever the system locale.
        double gb = Settings.get().memory / 1024.0;
        String value = String.format(Locale.ROOT, "%.1f ГБ", gb);
        java.awt.Font nf = Fonts.tight(Fonts.bold(19f));
        double nx = statHead(g, t, Icons.CHIP, Theme.SYS_GREEN, "Память для игры", value, a);

        // The bar shows the game's share of the machine's total memory.
        double totalGb = TOTAL_RAM > 0 ? TOTAL_RAM / (1024.0 * 1024 * 1024) : 0;
        double tx = nx + Fonts.width(g, nf, value) + 14;
        // The bar runs from 14 past the value to 40 before the card's right edge. It is skipped
        // entirely when 24 or less is left.
        double bw = t.x + t.w - 20 - 20 - tx;
        double ty = t.y + t.h / 2.0 + 9;
        if (bw > 24) {
            Draw.fill(g, Draw.round(tx, ty, bw, 5, 2.5), Theme.alpha(Theme.FILL_STRONG, a, 1));
            // If the total is unknown, the bar shows half full. The fill is never drawn narrower
            // than 5.
            double frac = totalGb > 0 ? Math.min(1, gb / totalGb) : 0.5;
            Draw.fill(g, Draw.round(tx, ty, Math.max(5, bw * frac), 5, 2.5),
                    Theme.alpha(Theme.SYS_GREEN, a));
            if (totalGb > 0) {
                // Rounds up only when the fraction is 0.6 or more: 15.8 GiB shows 16, while 7.5
                // shows 7.
                String cap = String.format(Locale.ROOT, "из %.0f ГБ",
                        Math.floor(totalGb + 0.4));
                Draw.textRight(g, cap, Fonts.medium(11.5f),
                        Theme.alpha(Theme.TEXT_FAINT, a), tx + bw, t.y + t.h / 2.0 - 10);
            }
        }
    }

    private void paintOnline(Graphics2D g, Widget t, double a) {
        boolean known = dev.welrazo.nebula.core.Presence.known();
        // Shows a dash until the first count arrives.
        String value = known ? Integer.toString(dev.welrazo.nebula.core.Presence.online()) : "—";
        double nx = statHead(g, t, Icons.GLOBE, Theme.SYS_BLUE, "Играют с Nebula", value, a);

        // A pulsing dot after the number while the online count is known.
        java.awt.Font f = Fonts.tight(Fonts.bold(19f));
        double cy = t.y + t.h / 2.0;
        if (known) {
            double pulse = 0.5 + 0.5 * Math.sin(Anim.time() * 2.4);
            double lx = nx + Fonts.width(g, f, value) + 10;
            double ly = cy + 11;
            Draw.fill(g, Draw.circle(lx, ly, 3 + 3 * pulse),
                    Theme.alpha(Theme.SYS_GREEN, 0.25 * (1 - pulse) * a));
            Draw.fill(g, Draw.circle(lx, ly, 3), Theme.alpha(Theme.SYS_GREEN, a));
        }

        // Sparkline of the samples gathered in tick(); drawn once two samples exist.
        double sw = 90, sh = 24;
        // The sparkline sits in a 90×24 box, 22 in from the card's right edge.
        double sx = t.x + t.w - 22 - sw, sy = cy - sh / 2.0;
        int n = onlineSamples;
        if (n >= 2) {
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            // Only the last n slots hold real samples. The rest are still zero from construction.
            for (int i = online.length - n; i < online.length; i++) {
                lo = Math.min(lo, online[i]);
                hi = Math.max(hi, online[i]);
            }
            // A span of at least 1 avoids dividing by zero. A flat series draws along the bottom.
            // Samples 10 then 14 give lo 10 and span 4, so the line rises from the bottom to the
            // top.
            double span = Math.max(1, hi - lo);
            java.awt.geom.Path2D.Double trail = new java.awt.geom.Path2D.Double();
            for (int i = 0; i < n; i++) {
                double v = online[online.length - n + i];
                double px = sx + sw * i / (n - 1.0);
                double py = sy + sh - (v - lo) / span * sh;
                if (i == 0) trail.moveTo(px, py); else trail.lineTo(px, py);
            }
            Draw.stroke(g, trail, Theme.alpha(Theme.ACCENT, 0.9 * a), 1.6f);
        }
    }

    // Online-count history, sampled every ten seconds; the newest sample is
    // at the end of the array and older ones shift left.
    private final double[] online = new double[36];
    private int onlineSamples;
    private double nextOnlineSample;

    private record News(String title, String note, Icons.Icon icon, Color from, Color to) { }

    /** Total physical memory of the machine, read once; 0 when unavailable. */
    private static final long TOTAL_RAM = totalRam();

    /**
     * Uses the com.sun extension of the MX bean when the JVM provides it. Catching Throwable means
     * a missing class or any failure also falls back to 0.
     */
    private static long totalRam() {
        try {
            if (java.lang.management.ManagementFactory.getOperatingSystemMXBean()
                    instanceof com.sun.management.OperatingSystemMXBean os)
                return os.getTotalMemorySize();
        } catch (Throwable ignored) { }
        return 0;
    }

    /**
     * The array length sets how many tiles layout() creates and how wide each one is.
     */
    private static final News[] NEWS = {
            new News("Лаунчер в стиле iOS", "Светлая и тёмная тема", Icons.SPARKLE,
                    new Color(0x0A84FF), new Color(0x5E5CE6)),
            new News("Новый HUD", "Стекло, блюр, компактнее", Icons.WINDOW,
                    new Color(0xBF5AF2), new Color(0xFF375F)),
            new News("Таргет и тотемы", "Миниатюрные панели", Icons.TARGET,
                    new Color(0xFF9F0A), new Color(0xFF453A)),
            new News("Профили с главной", "Смена ника в два щелчка", Icons.USER,
                    new Color(0x30D158), new Color(0x40C8E0)),
    };

    private void paintNews(Graphics2D g, Widget.Painted t, News n, double a) {
        double x = t.x, y = t.y, w = t.w, h = t.h, r = 18;
        Draw.glass(g, x, y, w, h, r, a, 1, true);

        // Gradient band across the top of the tile with the news icon centred on it.
        double band = Math.round(h * 0.58);
        Graphics2D c = (Graphics2D) g.create();
        Draw.hints(c);
        // The shape extends r below the band and is then clipped to the band. Only the top corners
        // come out rounded, and the band's lower edge stays straight.
        Shape top = Draw.round(x, y, w, band + r, r);
        c.clip(new java.awt.geom.Rectangle2D.Double(x, y, w, band));
        c.setPaint(new GradientPaint((float) x, (float) y, Theme.alpha(n.from(), a),
                (float) (x + w), (float) (y + band), Theme.alpha(n.to(), a)));
        c.fill(top);
        c.setPaint(null);
        // Two points of light keep the flat wash from reading as a swatch.
        Draw.glow(c, x + w * 0.18, y + band * 0.15, band * 0.9, Color.WHITE, 0.22 * a);
        Draw.glow(c, x + w * 0.92, y + band * 1.0, band * 0.8, Color.WHITE, 0.14 * a);
        Icons.draw(c, n.icon(), x + w / 2.0, y + band / 2.0, band * 0.46,
                Theme.alpha(Color.WHITE, a), 1.7);
        // Disposing the copy drops the clip and the hints before the text is drawn on g.
        c.dispose();

        double tx = x + 16;
        // The title and note sit at 36% and 68% of the space below the band, fitted to the tile
        // width minus 16 on each side.
        Draw.textMid(g, Fonts.fit(g, Fonts.title(14f), n.title(), w - 32),
                Fonts.title(14f), Theme.alpha(Theme.TEXT, a),
                tx, y + band + (h - band) * 0.36);
        Draw.textMid(g, Fonts.fit(g, Fonts.medium(12f), n.note(), w - 32),
                Fonts.medium(12f), Theme.alpha(Theme.TEXT_DIM, a),
                tx, y + band + (h - band) * 0.68);
    }
}
