/*
 * Starts the launcher by preparing the data folder and log, then builds the window on the event
 * dispatch thread. The window is an undecorated frame whose content is a Surface panel drawing a
 * Shell, either translucent with a rounded body and shadow margins or as an opaque rectangle. A
 * Swing Timer calls Surface.frame on every tick, and FramePacer sets the delay for the next tick.
 * The timer drops to a quiet delay while the window is hidden, and input hurries it back through
 * requestFrame. The static fields are assigned in open and read by Surface's handlers. Surface
 * also watches Shell.state to exit, hide or restore the window around a game run.
 */
package dev.welrazo.nebula;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Settings;
import dev.welrazo.nebula.ui.Anim;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.FramePacer;
import dev.welrazo.nebula.ui.Shell;
import dev.welrazo.nebula.ui.Theme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Точка входа. Создаём окно, превращаем анимационный таймер в цикл кадров и отдаём обработку ввода {@link Shell}.
 */
public final class Launcher {

    private static JFrame frame;
    private static Shell shell;
    private static Surface surface;
    private static Timer frameTimer;
    private static FramePacer framePacer;
    /**
     * The last Shell state seen by reactToGame; only a change away from this value triggers
     * exiting, hiding or restoring.
     */
    private static Shell.State lastState = Shell.State.IDLE;
    /**
     * Holds only the RGB bytes; windowIcons ORs each source pixel's alpha into the top byte.
     */
    private static final int ICON_BLUE = 0x2672FF;

    public static void main(String[] args) {
        // The root folder is ensured first because the log file lies beneath it, under root/logs.
        Dirs.ensure(Dirs.root());
        Log.toFile(Dirs.root().resolve("logs").resolve("launcher.log"));
        Log.info("Nebula Launcher, " + Dirs.OS + "/" + Dirs.ARCH + ", Java " + System.getProperty("java.version"));
        Log.info("папка: " + Dirs.root());
        // Any uncaught exception on any thread is written to the log with the thread name and
        // stack trace, rather than only going to stderr.
        Thread.setDefaultUncaughtExceptionHandler(
                (t, e) -> Log.fail("сбой в " + t.getName() + ": " + Log.trace(e)));

        // Turns off Java2D HiDPI scaling so that panel coordinates map one-to-one onto device
        // pixels; it is set before any window is created.
        System.setProperty("sun.java2d.uiScale.enabled", "false");

        preciseTimers();
        SwingUtilities.invokeLater(Launcher::open);
    }

    /** На Windows держит вечно спящий фоновый поток ради более точных таймеров. */
    private static void preciseTimers() {
        if (!System.getProperty("os.name", "").startsWith("Windows")) return;
        Thread keepAlive = new Thread(() -> {
            try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException ignored) {}
        }, "nebula-precise-timer");
        // Daemon, so the sleeping thread never keeps the JVM alive after the window closes; an
        // interrupt simply ends it.
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    private static void open() {
        Theme.apply(Theme.wantsDark(Settings.get().appearance));

        shell = new Shell();
        // The Shell gets the bare window size, without the shadow margins that the panel may add
        // around it.
        shell.resize(Theme.WINDOW_W, Theme.WINDOW_H);
        shell.preparePack();

        surface = new Surface();
        // This size is kept only on the translucent path; the opaque branch below replaces it with
        // the bare window size, because inset is then zero.
        surface.setPreferredSize(new Dimension(1104, 708));

        frame = new JFrame("Nebula Launcher");
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(surface);

        // All three conditions must hold: the saved setting allows it, -Dnebula.opaque is not
        // true, and the default screen supports per-pixel translucency. For example, launching
        // with -Dnebula.opaque=true always gives the rectangular window.
        boolean translucent = !Settings.get().opaqueWindow
                && !Boolean.getBoolean("nebula.opaque")
                && GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                        .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        Log.info(translucent ? "окно со скруглением и тенью" : "окно без прозрачности");
        if (translucent) {
            // A fully transparent background lets the desktop show through the shadow margins and
            // the cut corners.
            frame.setBackground(new Color(0, 0, 0, 0));
        } else {
            // With rounded false, inset returns 0, so painting and mouse coordinates use the panel
            // origin directly.
            surface.rounded = false;
            surface.setPreferredSize(new Dimension(Theme.WINDOW_W, Theme.WINDOW_H));
            frame.setBackground(Theme.WINDOW);
        }

        // Any failure while loading the icon is swallowed, and so is a null image; in both cases
        // the frame keeps its default icon.
        try (InputStream icon = Launcher.class.getResourceAsStream("/icon/logo.png")) {
            BufferedImage logo = ImageIO.read(icon);
            if (logo != null) frame.setIconImages(windowIcons(logo));
        } catch (Exception ignored) { }

        // Closing from the Shell ends the whole JVM, not only the window.
        shell.onClose = () -> { frame.dispose(); System.exit(0); };
        shell.onMinimise = () -> frame.setState(JFrame.ICONIFIED);
        // Shell may ask for a frame from any thread; requestFrame re-posts itself onto the event
        // dispatch thread.
        shell.onRepaint = surface::requestFrame;

        // pack applies the preferred size first, so that setLocationRelativeTo(null) centres the
        // final size.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // The refresh rate is read after the frame is shown, so it comes from the device the
        // window actually appeared on.
        int monitorHz = frame.getGraphicsConfiguration().getDevice().getDisplayMode().getRefreshRate();
        framePacer = new FramePacer(monitorHz);
        frameTimer = new Timer(framePacer.activeDelay(), e -> {
            // Once the frame is disposed, the next tick stops the timer instead of painting.
            if (!frame.isDisplayable()) { ((Timer) e.getSource()).stop(); return; }
            surface.frame();
        });
        // Minimise, restore, show and hide all wake the timer, so frame() can switch between quiet
        // and active pacing without delay.
        frame.addWindowStateListener(e -> surface.requestFrame());
        frame.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentShown(java.awt.event.ComponentEvent e) { surface.requestFrame(); }
            @Override public void componentHidden(java.awt.event.ComponentEvent e) { surface.requestFrame(); }
        });
        // Coalescing merges ticks that queue up while the event thread is busy into one tick,
        // instead of firing a burst of them.
        frameTimer.setCoalesce(true);
        frameTimer.start();
    }

    /**
     * Hides the window rather than disposing it, so wakeAfterPlaying can show it again; the guard
     * stops a second hide and a second log entry.
     */
    private static void sleepWhilePlaying() {
        if (frame == null || !frame.isVisible()) return;
        frame.setVisible(false);
        Log.info("прячу лаунчер на время игры");
        System.gc();
    }

    /**
     * Restoring the normal state undoes a minimise that happened before hiding. resetClock keeps
     * the first dt from spanning the gap since the last tick.
     */
    private static void wakeAfterPlaying() {
        if (frame == null) return;
        frame.setVisible(true);
        frame.setExtendedState(JFrame.NORMAL);
        frame.toFront();
        frame.requestFocus();
        if (surface != null) surface.resetClock();
        Log.info("игра закрыта — возвращаю лаунчер");
    }

    /**
     * Холст окна: передаёт ввод в {@link Shell}, а такт кадров и частоту таймера ведёт через {@link FramePacer}.
     */
    private static final class Surface extends JPanel {

        /** true в «регулярном» окне: скруглённая форма на прозрачности. false — прямоугольное (запасной путь). */
        boolean rounded = true;
        /**
         * The nanoTime of the previous tick; frame() measures dt from it.
         */
        private long last = System.nanoTime();
        /**
         * The press point in panel coordinates; it is non-null only while a window drag is in
         * progress.
         */
        private Point dragFrom;
        /**
         * Cached so that setCursor runs only when Shell asks for a different cursor object.
         */
        private Cursor shownCursor = Cursor.getDefaultCursor();
        /**
         * Set by requestFrame and cleared only when the pacer actually allows a paint.
         */
        private boolean dirty = true;

        Surface() {
            setOpaque(false);
            setFocusable(true);
            setDoubleBuffered(true);

            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    requestFocusInWindow();
                    // Moves the point into Shell's space by subtracting the shadow margin; with
                    // inset m, a press at panel (m+5, m+10) reaches Shell as (5, 10).
                    double x = e.getX() - inset(), y = e.getY() - inset();
                    // Shell gets the first chance at the press; only a press it does not consume,
                    // on a draggable area, starts moving the window.
                    if (!shell.mousePressed(x, y, e.getButton())) {
                        // свободное место тела/титула — двигает окно
                        if (shell.draggableAt(x, y)) dragFrom = e.getPoint();
                    }
                    requestFrame();
                }
                @Override public void mouseReleased(MouseEvent e) {
                    dragFrom = null;
                    shell.mouseReleased(e.getX() - inset(), e.getY() - inset());
                    requestFrame();
                }
                @Override public void mouseExited(MouseEvent e) {
                    // A point far outside the window, so nothing in Shell stays under the pointer
                    // after it leaves.
                    shell.mouseMoved(-1000, -1000);
                    requestFrame();
                }
            });
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override public void mouseMoved(MouseEvent e) {
                    shell.mouseMoved(e.getX() - inset(), e.getY() - inset());
                    requestFrame();
                    updateCursor();
                }
                @Override public void mouseDragged(MouseEvent e) {
                    if (dragFrom != null) {
                        // Subtracting the grab offset keeps the grabbed point under the pointer. A
                        // press at (100,40) with the pointer at screen (600,300) moves the frame
                        // to (500,260).
                        Point s = e.getLocationOnScreen();
                        frame.setLocation(s.x - dragFrom.x, s.y - dragFrom.y);
                    } else {
                        shell.mouseMoved(e.getX() - inset(), e.getY() - inset());
                        requestFrame();
                    }
                }
            });
            addMouseWheelListener(e -> {
                shell.mouseWheel(e.getX() - inset(), e.getY() - inset(), e.getPreciseWheelRotation());
                requestFrame();
            });
            addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent e) { shell.keyPressed(e); requestFrame(); }
                @Override public void keyTyped(KeyEvent e) { shell.charTyped(e.getKeyChar()); requestFrame(); }
            });
        }

        /** Сдвиг холста от краёв окна: у прозрачного — на поля под тень, у запасного — нет. */
        private int inset() { return rounded ? Theme.MARGIN : 0; }

        private void updateCursor() {
            Cursor want = shell.cursor();
            if (want == null) want = Cursor.getDefaultCursor();
            // This is a reference comparison, so returning the same Cursor instance again costs
            // nothing.
            if (want != shownCursor) { shownCursor = want; setCursor(want); }
        }

        /** Вызывают обработчики ввода: кадр нужен, а значит сразу ускоряем пульс, а не ждём спящую паузу. */
        void requestFrame() {
            // Re-posting the call keeps dirty, last and the timer touched only on the event
            // dispatch thread.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(this::requestFrame);
                return;
            }
            dirty = true;
            // Acts only when the timer is running at a delay other than the active one. Resetting
            // last keeps the next dt from including the long quiet wait, and restart applies the
            // new delay immediately.
            if (frameTimer != null && framePacer != null
                    && frameTimer.getDelay() != framePacer.activeDelay()) {
                last = System.nanoTime();
                frameTimer.setDelay(framePacer.activeDelay());
                frameTimer.restart();
            }
        }

        /** После долгой паузы (возврат после игры) не перегонять «часы» за всё время простоя — иначе анимации дёрнутся одним шагом до целевого кадра. */
        void resetClock() { last = System.nanoTime(); }

        /** Такт кадра: продвигаем часы; у скрытого или свёрнутого окна только сдвигаем анимации и редко будим таймер,
         *  у показанного — шагаем анимации и решаем через FramePacer, нужна ли перерисовка. */
        void frame() {
            long now = System.nanoTime();
            // Elapsed seconds; for example, 16,666,667 ns gives about 0.0167 s.
            double dt = (now - last) / 1_000_000_000.0;
            last = now;
            // Runs on every tick, including quiet ones while hidden, which is how a hidden
            // launcher notices that the game has ended.
            reactToGame();
            boolean animate = frame.isShowing() && (frame.getExtendedState() & JFrame.ICONIFIED) == 0;
            if (!animate) {
                // Animations still advance with time but nothing is painted, and the timer slows
                // to the quiet delay.
                Anim.elapse(dt);
                frameTimer.setDelay(FramePacer.QUIET_DELAY_MS);
                return;
            }
            boolean animating = Anim.step(dt);
            shell.tick();
            // The pacer weighs whether anything is animating, whether a frame was requested and
            // whether text has focus. It returns the next delay, whether to paint and whether to
            // animate the background.
            FramePacer.Frame pacing = framePacer.next(now, true,
                    animating || shell.needsAnimation(), dirty, shell.hasTextFocus());
            frameTimer.setDelay(pacing.delayMillis());
            shell.animateBackground(pacing.animateBackground());
            if (pacing.paint()) {
                // dirty stays set on ticks where the pacer withholds a paint, so a pending request
                // carries over to a later tick.
                dirty = false;
                repaint();
            }
        }

        /** Реагировать на переход игры в запущенное и обратно: закрыть лаунчер или спрятать-вернуть. */
        private void reactToGame() {
            Shell.State s = shell.state;
            if (s == lastState) return;
            // closeAfterLaunch wins over hideWhilePlaying when both are set. Any change away from
            // RUNNING restores the window, whether or not it was hidden.
            if (s == Shell.State.RUNNING) {
                if (Settings.get().closeAfterLaunch) {
                    // Deferred with invokeLater so that the current tick finishes before the
                    // window is disposed.
                    SwingUtilities.invokeLater(() -> { frame.dispose(); System.exit(0); });
                } else if (Settings.get().hideWhilePlaying) {
                    SwingUtilities.invokeLater(Launcher::sleepWhilePlaying);
                }
            } else if (lastState == Shell.State.RUNNING) {
                SwingUtilities.invokeLater(Launcher::wakeAfterPlaying);
            }
            lastState = s;
        }

        @Override
        protected void paintComponent(Graphics g0) {
            // Works on a copy so that the composite, clip and translation never leak back to
            // Swing; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) g0.create();
            // Сначала стираем в прозрачный, иначе предыдущий кадр просвечивает за углами.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setComposite(AlphaComposite.SrcOver);
            Draw.hints(g);
            int i = inset();
            if (rounded) {
                // Тень — под телом, клип срезает острые углы со всем содержимым, краевой штрих поверх.
                Draw.windowShadow(g, i, Theme.WINDOW_W, Theme.WINDOW_H, Theme.WINDOW_RADIUS);
                // The clip is applied after the shadow, so the shadow outside the body is not cut
                // off while the content is.
                g.clip(Draw.round(i, i, Theme.WINDOW_W, Theme.WINDOW_H, Theme.WINDOW_RADIUS));
            }
            g.translate(i, i);
            shell.paint(g, 1.0);
            if (rounded) {
                // Undoes the translation and clip so that the edge stroke is drawn in panel
                // coordinates over the clipped corners.
                g.translate(-i, -i);
                g.setClip(null);
                Draw.windowEdge(g, i, i, Theme.WINDOW_W, Theme.WINDOW_H, Theme.WINDOW_RADIUS);
            }
            g.dispose();
        }
    }

    /**
     * Иконка окна окрашена в фирменный синий: сохраняем форму и прозрачность пикселей, заменяя только цвет.
     * Несколько размеров — для разных мест, где ОС показывает иконку.
     */
    private static java.util.List<BufferedImage> windowIcons(BufferedImage source) {
        BufferedImage recoloured = new BufferedImage(
                source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                // Keeps only the alpha of each pixel. For example, 0x80FF0000 has alpha 0x80 and
                // becomes 0x802672FF.
                int alpha = source.getRGB(x, y) >>> 24 & 0xFF;
                recoloured.setRGB(x, y, alpha << 24 | ICON_BLUE);
            }
        }

        java.util.List<BufferedImage> out = new java.util.ArrayList<>();
        // Each size is scaled bilinearly from the full recoloured image, not from the previous,
        // smaller size.
        for (int size : new int[] { 16, 20, 24, 32, 40, 48, 64, 128, 256 }) {
            BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(recoloured, 0, 0, size, size, null);
            g.dispose();
            out.add(scaled);
        }
        return out;
    }
}
