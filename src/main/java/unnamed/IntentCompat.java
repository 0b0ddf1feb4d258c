/*
 * Reads the consent data extra with the typed getParcelableExtra of API 33 and later.
 */
package unnamed;

import android.content.Intent;

public final class IntentCompat {

    private IntentCompat() {}

    public static Intent getDataExtra(final Intent intent) {
        return intent.getParcelableExtra("data", Intent.class);
    }
}
