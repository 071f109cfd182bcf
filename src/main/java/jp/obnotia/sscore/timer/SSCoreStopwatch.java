package jp.obnotia.sscore.timer;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A utility class that helps in measuring a given time interval.
 *
 * <pre>{@code
 * SSCoreStopwatch stopwatch = SSCoreStopwatch.start();
 * // ... do some work ...
 * double timeInSeconds = stopwatch.getElapsedTimeInSeconds();
 * }</pre>
 */
public final class SSCoreStopwatch {
    public static final Companion Companion = new Companion(null);

    /**
     * Taken from System.nanoTime, which is monotonic, so wall-clock changes do not affect the
     * measurement.
     */
    public final long startNanos;

    public SSCoreStopwatch(long startNanos, DefaultConstructorMarker marker) {
        this.startNanos = startNanos;
    }

    /**
     * Creates and starts a new {@link SSCoreStopwatch} instance.
     */
    @NonNull
    public static SSCoreStopwatch start() {
        return Companion.start();
    }

    /**
     * Calculates the elapsed time in milliseconds since the initialization of this
     * {@link SSCoreStopwatch} instance.
     *
     * @return The time in milliseconds since this stopwatch was initialized.
     */
    public long getElapsedTimeInMilliseconds() {
        // Integer division truncates, so 1,999,999 ns elapsed gives 1 ms.
        return (System.nanoTime() - this.startNanos) / 1000 / 1000;
    }

    /**
     * Calculates the elapsed time in seconds since the initialization of this
     * {@link SSCoreStopwatch} instance.
     *
     * @return The time in seconds since this stopwatch was initialized.
     */
    public double getElapsedTimeInSeconds() {
        // Derived from whole milliseconds, so the resolution is 1 ms. For example, 1,234,567,890
        // ns gives 1234 ms and 1.234 s.
        return (double) this.getElapsedTimeInMilliseconds() / 1000.0;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }

        @NonNull
        public SSCoreStopwatch start() {
            return new SSCoreStopwatch(System.nanoTime(), null);
        }
    }
}
