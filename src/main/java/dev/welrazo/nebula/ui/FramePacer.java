/*
 * Decides on each tick how long to wait and whether to repaint: hidden means a 250 ms wait with no
 * paint, motion means the short active delay with painting, and otherwise a paint at most once per
 * idle interval.
 */
package dev.welrazo.nebula.ui;

public final class FramePacer {
    public static final int QUIET_DELAY_MS = 250;
    private static final long IDLE_REPAINT_NANOS = 1_000_000_000L;

    public record Frame(int delayMillis, boolean paint, boolean animateBackground) {}

    private final int activeDelay;
    /**
     * MIN_VALUE marks that nothing has been painted yet; next tests it before subtracting, so now
     * - lastPaint is never computed on it.
     */
    private long lastPaint = Long.MIN_VALUE;

    public FramePacer(int targetFps) {
        if (targetFps < 30 || targetFps > 240) targetFps = 60;
        // 60 fps gives 16 - 1 = 15 ms, and 240 gives 3, which is raised to 4; rates outside
        // 30..240 fall back to 60.
        this.activeDelay = Math.max(4, (int) Math.floor(1000.0 / targetFps) - 1);
    }

    public int activeDelay() {
        return activeDelay;
    }

    public Frame next(long now, boolean visible, boolean animating, boolean dirty, boolean eager) {
        if (!visible) return new Frame(QUIET_DELAY_MS, false, false);
        boolean pendingMotion = animating || dirty;

        // Without motion, repaint only every idle interval (halved when eager).
        long idle = eager ? IDLE_REPAINT_NANOS / 2 : IDLE_REPAINT_NANOS;
        boolean paint = pendingMotion || lastPaint == Long.MIN_VALUE
                || now - lastPaint >= idle;
        if (paint) lastPaint = now;
        return new Frame(pendingMotion ? activeDelay : QUIET_DELAY_MS, paint, pendingMotion);
    }
}
