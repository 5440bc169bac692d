/*
 * Owns five pages keyed by string and a matching floating tab bar. It paints in layers: the page
 * area with a cross-fade, then the title bar, tab bar, any menu and toasts. It routes mouse and
 * keyboard input, and an open menu takes priority over everything else. Keyboard focus is found
 * again after each press and release by searching the current page's widget tree for a focused
 * text field. Volatile launch fields (state, stage, detail, fraction) are written by worker
 * threads and read while painting; preparePack and play move the shell out of IDLE, and each
 * returns it to IDLE when done or on failure.
 */
package dev.welrazo.nebula.ui;

import dev.welrazo.nebula.auth.Account;
import dev.welrazo.nebula.auth.Accounts;
import dev.welrazo.nebula.auth.LauncherAccess;
import dev.welrazo.nebula.auth.MicrosoftAuth;
import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Settings;
import dev.welrazo.nebula.game.GameFiles;
import dev.welrazo.nebula.game.GameRunner;
import dev.welrazo.nebula.game.Installer;
import dev.welrazo.nebula.game.Mods;
import dev.welrazo.nebula.game.Updates;
import dev.welrazo.nebula.ui.pages.AccountPage;
import dev.welrazo.nebula.ui.pages.HomePage;
import dev.welrazo.nebula.ui.pages.LogPage;
import dev.welrazo.nebula.ui.pages.ModsPage;
import dev.welrazo.nebula.ui.pages.SettingsPage;
import dev.welrazo.nebula.ui.widgets.NavItem;
import dev.welrazo.nebula.ui.widgets.ScrollView;
import dev.welrazo.nebula.ui.widgets.TextField;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/** The launcher's shell: title bar, page tab bar, menus, toasts and play.
 *  Holds the pages, routes input, runs transitions. */
public class Shell extends Widget.Panel {

    /**
     * IDLE means free; WORKING covers a mods change or an install; RUNNING lasts from launch until
     * the game runner's exit callback fires. busy() is true in every state except IDLE.
     */
    public enum State { IDLE, WORKING, RUNNING }

    /**
     * Insertion order is kept, so resize and currentKey walk the pages in the order the
     * constructor registered them.
     */
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private final List<NavItem> nav = new ArrayList<>();
    /**
     * Parallel to nav: entry i is the page key for tab i, which show uses to find the index for
     * the selection pill.
     */
    private final List<String> navKeys = new ArrayList<>();
    /**
     * Guarded by synchronizing on the list itself, since toast() is called from worker threads
     * while paint reads the list.
     */
    private final List<Toast> toasts = new ArrayList<>();

    /**
     * previous is kept only while the cross-fade runs; paint clears it once the transition stops.
     */
    private Page current, previous;
    private final Anim.Tween transition = new Anim.Tween();
    /**
     * Animates a tab index rather than a pixel position; paintTabBar multiplies it by the 76-pixel
     * item width.
     */
    private final Anim.Spring tabPill = Anim.Spring.smooth(0);
    private final Anim.Tween opening = new Anim.Tween();   // app entrance

    private boolean lightsHover;
    private Widget focused;                 // text field with keyboard focus
    private Menu menu;

    // tab bar geometry (recomputed in resize)
    private double tabX, tabY, tabW, tabH;

    // mods jar change / launch state
    public volatile State state = State.IDLE;
    /**
     * Written by worker threads and read while painting, hence volatile.
     */
    public volatile String stage = "Готов к запуску";
    public volatile String detail = "";
    /**
     * -1 stands for no known progress; play sets it to 1 just before launching.
     */
    public volatile double fraction = -1;

    private GameFiles files;
    private Thread worker;

    /** Wired to the OS window: minimise and close. */
    public Runnable onMinimise, onClose;
    public Runnable onRepaint;

    /**
     * Each page and its tab are registered in matching order, and then home is shown; current is
     * still null at that point, so no cross-fade starts.
     */
    public Shell() {
        opening.start(0.55);
        page("home", new HomePage());
        page("mods", new ModsPage());
        page("account", new AccountPage());
        page("settings", new SettingsPage());
        page("log", new LogPage());
        tab("Главная", Icons.HOUSE_FILL, "home");
        tab("Моды", Icons.CUBE_FILL, "mods");
        tab("Аккаунт", Icons.PERSON_FILL, "account");
        tab("Настройки", Icons.GEAR_FILL, "settings");
        tab("Логи", Icons.TERMINAL_FILL, "log");
        show("home");
    }

    /**
     * Attaching before storing links each page to this shell.
     */
    private void page(String key, Page p) {
        p.attach(this);
        pages.put(key, p);
    }

    private void tab(String label, Icons.Icon icon, String key) {
        NavItem item = new NavItem(label, icon);
        item.onClick = () -> show(key);
        nav.add(item);
        navKeys.add(key);
    }

    public void resize(double w, double h) {
        this.w = w;
        this.h = h;

        // the floating tab bar: a capsule at the bottom, one item per page
        double item = 76;
        // With five tabs the capsule is 5*76+12 = 392 wide, leaving 6 px of padding on each side
        // of the items.
        tabW = nav.size() * item + 12;
        tabH = 56;
        // Rounded so the capsule sits on whole pixels; for example, w=1000 gives round(304) = 304.
        tabX = Math.round((w - tabW) / 2);
        tabY = h - 14 - tabH;
        for (int i = 0; i < nav.size(); i++)
            nav.get(i).at(tabX + 6 + i * item, tabY + 6, item, tabH - 12);

        // All pages share one rect below the title bar and above the tab zone, inset by the gutter
        // on both sides. Hidden pages are laid out too, so switching needs no extra layout.
        double pad = Theme.GUTTER;
        for (Page p : pages.values())
            p.layout(pad, Theme.TITLEBAR, w - pad * 2, h - Theme.TITLEBAR - Theme.TAB_ZONE);
    }

    /**
     * Half-open bounds, so a point on the right or bottom edge is outside the bar.
     */
    private boolean inTabBar(double x, double y) {
        return x >= tabX && x < tabX + tabW && y >= tabY && y < tabY + tabH;
    }

    /** Switch page with a sliding cross-fade. */
    public void show(String key) {
        // Unknown keys and the page already showing are ignored, so clicking the active tab again
        // does not restart the transition.
        Page next = pages.get(key);
        if (next == null || next == current) return;
        if (menu != null) menu.close();
        // The cross-fade starts only when a page was already showing; the first show has nothing
        // to slide out.
        if (current != null) {
            previous = current;
            previous.onHide();
            transition.start(0.34);
        }
        // Focus is dropped before the switch; otherwise keys would keep reaching a field on a page
        // that is no longer visible.
        if (focused != null) {
            focused.focusLost();
            focused = null;
        }
        current = next;
        current.onShow();
        // A key with no tab gives -1: every tab is deselected and the pill stays where it was.
        int at = navKeys.indexOf(key);
        for (int i = 0; i < nav.size(); i++) nav.get(i).selected(i == at);
        if (at >= 0) tabPill.to(at);
    }

    public Page page(String key) { return pages.get(key); }

    /**
     * Falls back to "home" when no page matches, as when current is null.
     */
    public String currentKey() {
        for (var e : pages.entrySet()) if (e.getValue() == current) return e.getKey();
        return "home";
    }

    /** Re-derive every page's rect at the current size. */
    public void relayout() { resize(w, h); }

    /**
     * The old menu is told to close but is replaced at once, so from here on only the new menu is
     * painted and fed input.
     */
    public void openMenu(Menu m) {
        if (menu != null) menu.close();
        menu = m;
        if (onRepaint != null) onRepaint.run();
    }

    /**
     * A closing menu still paints its exit animation but no longer counts as open, so input falls
     * through to the page.
     */
    public boolean menuOpen() { return menu != null && !menu.closing(); }

    @Override
    public void paint(Graphics2D g, double alpha) {
        double a = Anim.easeOut(opening.raw());   // app entrance

        Draw.fill(g, new Rectangle2D.Double(0, 0, w, h), Theme.WINDOW);

        // page area
        Graphics2D gp = (Graphics2D) g.create();
        // Clipped below the title bar so sliding pages never draw over it.
        gp.clip(new Rectangle2D.Double(0, Theme.TITLEBAR, w, h - Theme.TITLEBAR));
        if (transition.running() && previous != null) {
            // The old page fades 1.6 times faster than the new one arrives. At t=0.5, out=0.8, so
            // the old page is shifted 14.4 px left at 0.2 of the entrance alpha. From t=0.625
            // onward it is not drawn at all, while the new page slides from 22 px right back to 0
            // as t goes from 0 to 1.
            double t = Anim.easeInOut(transition.raw());
            double out = Anim.clamp(t * 1.6);
            if (out < 1) {
                Graphics2D gq = (Graphics2D) gp.create();
                gq.translate(-18 * out, 0);
                previous.paint(gq, (1 - out) * a);
                gq.dispose();
            }
            Graphics2D gq = (Graphics2D) gp.create();
            gq.translate(22 * (1 - t), 0);
            current.paint(gq, t * a);
            gq.dispose();
        } else {
            previous = null;
            if (current != null) current.paint(gp, a);
        }
        gp.dispose();

        paintTitleBar(g, a);
        paintTabBar(g, a);

        // The menu paints above everything except toasts and is dropped once it reports its
        // closing animation done.
        if (menu != null) {
            menu.paint(g, w, h, a);
            if (menu.done()) menu = null;
        }
        paintToasts(g, a);
    }

    private void paintTitleBar(Graphics2D g, double a) {
        Draw.trafficLights(g, 22, 22, lightsHover, a);
        // the launcher's name, centred, with its mark
        Font f = Fonts.title(12.5f);
        String name = "Nebula Launcher";
        double nw = Fonts.width(g, f, name);
        double mark = 15, gap = 8;
        double cx = (w - (mark + gap + nw)) / 2.0;
        Icons.logo(g, cx + 8, 22, mark, a);
        Draw.textMid(g, name, f, Theme.alpha(Theme.TEXT_DIM, a), cx + mark + gap, 22);
    }

    private void paintTabBar(Graphics2D g, double a) {
        if (a <= 0.01) return;
        Draw.floating(g, tabX, tabY, tabW, tabH, tabH / 2, a);
        // selection pill
        double item = 76;
        double px = tabX + 6 + tabPill.get() * item;
        double ph = tabH - 12;
        Draw.selection(g, px + 2, tabY + 6, item - 4, ph, ph / 2, a);
        for (NavItem ni : nav) ni.paint(g, a);
    }

    private void paintToasts(Graphics2D g, double a) {
        synchronized (toasts) {
            toasts.removeIf(Toast::done);
            // Toasts stack downward from y=50, newest first, each one below the last by its height
            // plus 8.
            double y = 50;
            for (int i = toasts.size() - 1; i >= 0; i--) {
                Toast t = toasts.get(i);
                t.paint(g, w, y, a);
                y += t.height() + 8;
            }
        }
    }

    /**
     * A point far off-screen, passed to widgets that must clear their hover state instead of
     * reacting.
     */
    private static final double FAR = -100000;

    /** Index of the traffic light under the point (radius 9), or -1. */
    private static int lightAt(double x, double y) {
        // Each light is a circle centred at y=22 and x=22+i*LIGHT_STEP; 81 is 9 squared, so the
        // distance is compared without a square root.
        for (int i = 0; i < 3; i++) {
            double dx = x - (22 + i * Draw.LIGHT_STEP);
            double dy = y - 22;
            if (dx * dx + dy * dy <= 81) return i;
        }
        return -1;
    }

    // ----- input ----------------------------------------------------------

    @Override
    public void mouseMoved(double x, double y) {
        // The hover box is 12..72 by 12..32 and is updated even while a menu is open.
        lightsHover = x >= 12 && x <= 72 && y >= 12 && y <= 32;
        // While a menu is open, the tabs and page receive the FAR point so their hover states
        // clear instead of reacting beneath it.
        if (menu != null && !menu.closing()) {
            menu.mouseMoved(x, y);
            for (NavItem ni : nav) ni.mouseMoved(FAR, FAR);
            if (current != null) current.mouseMoved(FAR, FAR);
            return;
        }
        boolean over = inTabBar(x, y);
        for (NavItem ni : nav) ni.mouseMoved(x, y);
        // Over the tab bar the page receives FAR, so a widget behind the capsule loses hover.
        if (current != null) current.mouseMoved(over ? FAR : x, over ? FAR : y);
    }

    @Override
    public boolean mousePressed(double x, double y, int button) {
        if (menu != null && !menu.closing()) {
            menu.mousePressed(x, y);       // an open menu takes the click
            return true;
        }
        // Lights are handled before any focus work, so clicking them leaves focus unchanged.
        int light = lightAt(x, y);
        if (light >= 0) {
            if (light == 0 && onClose != null) onClose.run();
            if (light == 1 && onMinimise != null) onMinimise.run();
            return true;                   // the third light does nothing
        }
        Widget prev = focused;
        // Blurred first, so the search below finds a field that this click focused; a click that
        // focuses nothing gives the focus back.
        if (prev != null) prev.focusLost();
        boolean consumed = false;
        // A press in the tab bar is consumed even if it misses every item; presses on the
        // title-bar strip never reach the page.
        if (inTabBar(x, y)) {
            for (NavItem ni : nav)
                if (ni.mousePressed(x, y, button)) break;
            consumed = true;
        } else if (current != null && y >= Theme.TITLEBAR) {
            consumed = current.mousePressed(x, y, button);
        }
        Widget now = findFocused(current);
        // Only a TextField is handed its focus back; a previously focused widget of any other kind
        // stays blurred, and focus becomes null.
        if (now == null && prev instanceof TextField field) {
            field.focus(true);
            now = prev;
        }
        if (prev != null && prev != now) prev.focusLost();
        focused = now;
        return consumed;
    }

    /** Finds the focused text field, searching nested panels and scroll
     * views. */
    private Widget findFocused(Widget w) {
        if (w == null) return null;
        // A widget counts only if it wants focus, is a TextField and reports itself focused; the
        // search is depth-first, so the first match in child order wins.
        if (w.wantsFocus() && w instanceof TextField tf && tf.focused())
            return w;
        if (w instanceof Panel p)
            for (Widget c : p.children) {
                Widget hit = findFocused(c);
                if (hit != null) return hit;
            }
        if (w instanceof ScrollView sv)
            return findFocused(sv.content);
        return null;
    }

    @Override
    public void mouseReleased(double x, double y) {
        // Captured before dispatch, so a menu opened by this release is not sent the same release;
        // a closing menu still receives it.
        Menu m = menu;
        for (NavItem ni : nav) ni.mouseReleased(x, y);
        if (current != null) current.mouseReleased(x, y);
        if (m != null) m.mouseReleased(x, y);
        // the click may have rebuilt the page — re-resolve what holds focus now
        focused = findFocused(current);
    }

    @Override
    public boolean mouseWheel(double x, double y, double amount) {
        if (menu != null && !menu.closing()) return true;   // menu eats the wheel
        return current != null && current.mouseWheel(x, y, amount);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Escape closes an open menu first. Only otherwise does Escape reach the focused field,
        // and a field that doesn't handle it is blurred.
        if (menu != null && !menu.closing() && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            menu.close();
            return true;
        }
        if (focused != null && focused.keyPressed(e)) return true;
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE && focused != null) {
            focused.focusLost();
            focused = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char c) {
        // Typed characters are dropped while a menu is open, even if a field holds focus.
        if (menu != null && !menu.closing()) return false;
        return focused != null && focused.charTyped(c);
    }

    @Override
    public Cursor cursor() {
        if (menu != null && !menu.closing()) return menu.cursor();
        Cursor c = null;
        // The first tab that returns a cursor wins; the page is asked only when no tab returns
        // one, and an open menu overrides both.
        for (NavItem ni : nav) if ((c = ni.cursor()) != null) break;
        if (c == null && current != null) c = current.cursor();
        return c;
    }

    public boolean draggableAt(double x, double y) {
        // The window can be dragged only where there is no menu (even a closing one), no tab bar,
        // no light and no widget asking for a cursor.
        return menu == null && !inTabBar(x, y) && cursor() == null && lightAt(x, y) < 0;
    }

    public void tick() {
        if (current != null) current.tick();
    }

    /** Does nothing. */
    public void animateBackground(boolean animate) { }

    /** True while a text field holds the keyboard. */
    public boolean hasTextFocus() { return focused != null; }

    /** True while any motion is in flight — page entrance, tab cross-fade,
     * menus, toasts. */
    public boolean needsAnimation() {
        // WORKING keeps frames coming so changing progress text stays visible; IDLE and RUNNING do
        // not by themselves.
        if (state == State.WORKING || opening.running() || transition.running()) return true;
        if (current != null && (current.appearing() || current.animating())) return true;
        if (menu != null && menu.animating()) return true;
        synchronized (toasts) { return toasts.stream().anyMatch(t -> !t.done()); }
    }

    // ----- toasts ---------------------------------------------------------

    public void toast(String text, Toast.Kind kind) {
        synchronized (toasts) {
            // Only the three newest toasts are kept, with the oldest removed first.
            toasts.add(new Toast(text, kind));
            while (toasts.size() > 3) toasts.remove(0);
        }
        // The repaint is requested outside the lock.
        if (onRepaint != null) onRepaint.run();
    }

    // ----- play -----------------------------------------------------------

    public boolean busy() { return state != State.IDLE; }

    /** Reserve the shell for a mods jar change (no installing involved).
     * Returns false — and changes nothing — if another operation is live. */
    public boolean beginModChange(String what) {
        // detail and fraction are reset along with the stage, so progress left over from a
        // previous run does not show.
        if (busy()) return false;
        state = State.WORKING;
        stage = what;
        detail = "";
        fraction = -1;
        return true;
    }

    public void finishModChange() {
        state = State.IDLE;
        stage = "Готов к запуску";
        detail = "";
        fraction = -1;
    }

    /** Syncs the mods and checks for updates on a background thread. */
    public void preparePack() {
        // Returns silently when another operation holds the shell.
        if (!beginModChange("Устанавливаю сборку")) return;
        Thread t = new Thread(() -> {
            try {
                Mods.sync(Dirs.root());
                Updates.check(Dirs.root());
            } catch (Exception ex) {
                Log.fail("сборка не подготовлена: " + Log.trace(ex));
                toast(ex.getMessage(), Toast.Kind.BAD);
            } finally {
                // Whether syncing succeeds or fails, the state is reset on the Swing thread, and
                // the current page's onShow runs again so it reloads.
                SwingUtilities.invokeLater(() -> {
                    finishModChange();
                    if (current != null) current.onShow();   // refresh the page
                });
            }
        }, "nebula-pack");
        // Daemon threads don't keep the JVM alive once the window closes.
        t.setDaemon(true);
        t.start();
    }

    public void play() {
        if (busy()) return;
        Account account = Accounts.active();
        // A blank name sends the user to the account page with a warning instead of launching.
        if (account.name == null || account.name.isBlank()) {
            toast("Сначала выбери ник на странице аккаунта", Toast.Kind.WARN);
            show("account");
            return;
        }
        // The state is set on the calling thread before the worker starts, so a second play call
        // already sees the shell as busy.
        state = State.WORKING;
        stage = "Подготовка";
        detail = "";
        fraction = -1;

        worker = new Thread(() -> {
            try {
                stage = "Проверяю подписку. При первом запуске подтвердите вход в браузере.";
                Account playing = LauncherAccess.authorize(account);
                // refresh an expired session right away
                if (playing.kind == Account.Kind.MICROSOFT && !playing.valid()) {
                    stage = "Обновляю сессию";
                    playing = MicrosoftAuth.refresh(Settings.get().clientId, playing);
                    Accounts.add(playing);
                }
                Mods.sync(Dirs.root());
                // The installer reports progress through callbacks that write straight into the
                // volatile fields; the verifyFiles setting decides how thoroughly files are
                // checked, and the result is kept in files.
                files = Installer.install(Dirs.root(), new Installer.Progress() {
                    public void stage(String s) { stage = s; }
                    public void detail(String s) { detail = s; }
                    public void bar(double f) { fraction = f; }
                }, Settings.get().verifyFiles);

                stage = "Запускаю";
                detail = "";
                fraction = 1;
                // RUNNING is set before launch; the callback given to launch, which receives a
                // code, returns the shell to IDLE and requests a repaint.
                state = State.RUNNING;
                stage = "Игра запущена";
                GameRunner.launch(files, playing, Settings.get(), code -> {
                    state = State.IDLE;
                    stage = "Готов к запуску";
                    detail = "";
                    fraction = -1;
                    if (onRepaint != null) onRepaint.run();
                });
                // The success toast appears only if the runner reports the game running once
                // launch returns.
                if (GameRunner.isRunning())
                    toast("Minecraft запускается", Toast.Kind.GOOD);
            } catch (Throwable ex) {
                state = State.IDLE;
                stage = "Не получилось";
                detail = String.valueOf(ex.getMessage());
                fraction = -1;
                Log.fail("запуск не удался: " + Log.trace(ex));
                toast(String.valueOf(ex.getMessage()), Toast.Kind.BAD);
            }
        }, "nebula-launch");
        worker.setDaemon(true);
        worker.start();
    }

    public void stopGame() {
        // Acts only while RUNNING, and leaves resetting the state to the exit callback registered
        // in play.
        if (state == State.RUNNING) {
            GameRunner.stop();
            toast("Игра закрывается", Toast.Kind.INFO);
        }
    }
}
