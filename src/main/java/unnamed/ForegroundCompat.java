/*
 * Foreground service calls of API 26 and later: starting a foreground service, and a notification
 * builder on the capture channel.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public final class ForegroundCompat {

    private static final String CHANNEL = "capture";

    private ForegroundCompat() {}

    public static void startForegroundService(final Context context, final Intent intent) {
        context.startForegroundService(intent);
    }

    public static Notification.Builder builder(final Context context) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "ICT Remote", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, CHANNEL);
    }
}
