/*
 * Drives UI animations from one clock: each Spring and Tween registers a weak reference to itself,
 * and step advances every registered object by the frame delta, dropping collected ones.
 * Constructors and step both lock Anim.class, so registering from another thread cannot change a
 * list mid-iteration. step reports whether anything moved so callers can skip unchanged frames;
 * elapse only advances the clock.
 */
package dev.welrazo.nebula.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared animation clock that advances all live springs and tweens.
 *
 * <p>Springs and tweens are held weakly; abandoned ones are dropped once they have been
 * garbage collected.</p>
 */
public final class Anim {
    private Anim() {}

    private static final List<WeakReference<Spring>> SPRINGS = new ArrayList<>();
    private static final List<WeakReference<Tween>> TWEENS = new ArrayList<>();
    /**
     * Volatile so time() can read it without the lock writers hold.
     */
    private static volatile double time;

    public static double time() { return time; }
    public static synchronized void elapse(double seconds) {
        // Zero, negative, NaN and infinite deltas are ignored.
        if (Double.isFinite(seconds) && seconds > 0) time += seconds;
    }

    /**
     * Advances all live animations and returns {@code true} when a frame should be rendered.
     * The delta is used as given; this method never clamps it.
     */
    public static synchronized boolean step(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0) return false;
        time += seconds;
        boolean changed = false;
        for (Iterator<WeakReference<Spring>> iterator = SPRINGS.iterator(); iterator.hasNext(); ) {
            Spring spring = iterator.next().get();
            if (spring == null) iterator.remove();
            else changed |= spring.advance(seconds);
        }
        for (Iterator<WeakReference<Tween>> iterator = TWEENS.iterator(); iterator.hasNext(); ) {
            Tween tween = iterator.next().get();
            if (tween == null) iterator.remove();
            else changed |= tween.advance(seconds);
        }
        return changed;
    }

    /** Critically damped spring moving a value toward a retargetable goal. */
    public static final class Spring {
        private double value;
        private double target;
        private double velocity;
        private final double frequency;

        public Spring(double initial, double stiffness) {
            if (!Double.isFinite(stiffness) || stiffness <= 0)
                throw new IllegalArgumentException("Spring stiffness must be positive and finite");
            value = target = initial;
            // Quick 330 gives about 18.17 per second, smooth 150 about 12.25, lazy 90 about 9.49.
            frequency = Math.sqrt(stiffness);
            synchronized (Anim.class) { SPRINGS.add(new WeakReference<>(this)); }
        }

        public static Spring quick(double initial) { return new Spring(initial, 330); }
        public static Spring smooth(double initial) { return new Spring(initial, 150); }
        public static Spring lazy(double initial) { return new Spring(initial, 90); }

        public void to(double next) { target = next; }
        /**
         * Unlike to, also cancels velocity, so nothing moves on the next step.
         */
        public void jump(double next) { value = target = next; velocity = 0; }
        public double get() { return value; }
        public double target() { return target; }

        /** Clamps both current motion and its goal to the given range. */
        public void constrain(double minimum, double maximum) {
            target = Math.max(minimum, Math.min(maximum, target));
            double constrained = Math.max(minimum, Math.min(maximum, value));
            // Velocity resets only when the value was clamped; a clamped target alone keeps the
            // current motion.
            if (constrained != value) {
                value = constrained;
                velocity = 0;
            }
        }

        /** Smoothstep of the value clamped to [0, 1]. */
        public double eased() {
            double c = Math.max(0, Math.min(1, value));
            return c * c * (3 - 2 * c);
        }

        boolean advance(double seconds) {
            // Near the target and nearly at rest it snaps once and reports a change; later calls
            // return false.
            if (Math.abs(target - value) < 0.0004 && Math.abs(velocity) < 0.0004) {
                if (value == target) return false;
                value = target;
                velocity = 0;
                return true;
            }
            double delta = value - target;
            double temp = velocity + frequency * delta;
            double decay = Math.exp(-frequency * seconds);
            // Snap to the target when the decay underflows to zero.
            if (decay == 0) { value = target; velocity = 0; }
            else {
                // Exact critically damped solution for any step size: x = target + (d + (v +
                // w·d)·t)·e^(−w·t). With w ≈ 18.17, d = 1, v = 0 and t = 1/60, decay ≈ 0.7388 and
                // the offset becomes about 0.9625.
                value = target + (delta + temp * seconds) * decay;
                // Time derivative of the same solution, (v − w·(v + w·d)·t)·e^(−w·t).
                velocity = (velocity - frequency * temp * seconds) * decay;
            }
            return true;
        }
    }

    /** Fixed-duration transition whose progress runs from 0 to 1. */
    public static final class Tween {
        /**
         * Starts at 1, so out() and inOut() read 1 before the first start.
         */
        private double t = 1;
        private double duration = 0.35;
        private boolean running;

        public Tween() { synchronized (Anim.class) { TWEENS.add(new WeakReference<>(this)); } }
        /**
         * The 0.001 floor keeps the division in advance away from zero.
         */
        public void start(double seconds) { duration = Math.max(0.001, seconds); t = 0; running = true; }
        public boolean running() { return running; }
        public double raw() { return t; }
        public double out() { return easeOut(t); }
        public double inOut() { return easeInOut(t); }

        boolean advance(double seconds) {
            if (!running) return false;
            t += seconds / duration;
            // The finishing step still returns true so the final frame renders; 0.35 s with 0.1 s
            // steps ends on the fourth step.
            if (t >= 1) { t = 1; running = false; }
            return true;
        }
    }

    public static double easeOut(double x) { return 1 - Math.pow(1 - clamp(x), 3); }
    /**
     * 2^(−9t) leaves about 0.998 at t = 1, so completion is forced there.
     */
    public static double easeOutExpo(double x) { double t = clamp(x); return t >= 1 ? 1 : 1 - Math.pow(2, -9 * t); }
    public static double easeInOut(double x) {
        double t = clamp(x);
        // Two cubic halves meeting at 0.5; x = 0.25 gives 0.0625.
        return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
    }
    public static double clamp(double x) { return x < 0 ? 0 : (x > 1 ? 1 : x); }
    public static double lerp(double a, double b, double t) { return a + (b - a) * clamp(t); }
}
