/*
 * Carries a capture start's outcome from CaptureService back to the PendingResult of the activity
 * that asked, resolving it on the main thread.
 */
package unnamed;

import android.app.Activity;

public final class ResultCallback {

    private final Activity activity;
    private final PendingResult result;

    public ResultCallback(final Activity activity, final PendingResult result) {
        this.activity = activity;
        this.result = result;
    }

    public void onResult(final Boolean started) {
        if (result != null) {
            activity.runOnUiThread(() -> result.resolve(started));
        }
    }
}
