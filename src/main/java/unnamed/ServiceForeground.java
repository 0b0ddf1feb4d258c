/*
 * Enters the foreground as a media projection service (API 29 and later), under notification id 1.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ServiceForeground {

    private ServiceForeground() {}

    public static void startForeground(final Service service, final Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
