/*
 * The activity base of the app's screens.
 */
package unnamed;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
}
