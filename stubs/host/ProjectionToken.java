/*
 * Stand-in for the system's projection service, a device here: the token that the system's
 * consent screen hands back inside its data when the user grants screen capture. consent(token)
 * is that data, read by the real MediaProjectionManager.getMediaProjection. The token notes when
 * the app stops the projection, and systemStops() plays the system ending it.
 */
package host;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.RemoteException;

public final class ProjectionToken extends IMediaProjection.Stub {

    public boolean stopped;
    private IMediaProjectionCallback callback;

    public static Intent consent(final ProjectionToken token) {
        final Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    public void systemStops() throws RemoteException {
        callback.onStop();
    }

    @Override public void start(IMediaProjectionCallback callback) { this.callback = callback; }
    @Override public void stop() { stopped = true; }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) {}
    @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    @Override public void setTaskId(int taskId) {}
    @Override public boolean isValid() { return !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
