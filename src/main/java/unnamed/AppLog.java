/*
 * The app's event log: each event goes to Logcat, with its source when one is given, and once a
 * context is attached it is also appended as a line to ictremote.log in the app's files dir.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class AppLog {

    private static volatile Context appContext;

    private AppLog() {}

    public static void attach(final Context context) {
        appContext = context.getApplicationContext();
    }

    public static void log(final String source, final String event) {
        final String line = source != null ? source + ": " + event : event;
        Log.i("ICTRemote", line);
        final Context context = appContext;
        if (context == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "ictremote.log"), true)) {
            writer.write(line + "\n");
        } catch (IOException ignored) {}
    }
}
