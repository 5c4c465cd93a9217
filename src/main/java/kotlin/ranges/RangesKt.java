/*
 * Provides range helpers for clamping a long, re-stepping an int range with a new step size, and
 * building a half-open int range.
 */
package kotlin.ranges;

public abstract class RangesKt {
    public static long coerceAtMost(long value, long maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static IntProgression step(IntRange range, int step) {
        if (step <= 0) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
        // Keep the direction of the original range
        int signedStep = range.step <= 0 ? -step : step;
        return new IntProgression(range.first, range.last, signedStep);
    }

    public static IntRange until(int start, int end) {
        // An end of Integer.MIN_VALUE would make end - 1 underflow, so the empty range is returned
        // instead; until(3, 3) builds 3..2, which is also empty.
        if (end <= Integer.MIN_VALUE) {
            return IntRange.EMPTY;
        }
        return new IntRange(start, end - 1, 1);
    }
}
