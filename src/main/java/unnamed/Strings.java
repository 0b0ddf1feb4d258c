/*
 * Null-safe string comparison.
 */
package unnamed;

import java.util.Objects;

public final class Strings {

    private Strings() {}

    public static boolean equal(final String a, final String b) {
        // True when both are null or equal in content; exactly one null gives false.
        return Objects.equals(a, b);
    }
}
