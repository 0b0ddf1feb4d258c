/*
 * Integer helpers.
 */
package unnamed;

public final class MathUtils {

    private MathUtils() {}

    public static int clamp(final int value, final int min, final int max) {
        // Caps at max first, then floors at min, so clamp(95, 20, 90) gives 90 and clamp(5, 20,
        // 90) gives 20.
        return Math.max(min, Math.min(max, value));
    }
}
