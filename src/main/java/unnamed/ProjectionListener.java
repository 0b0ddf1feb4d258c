/*
 * Told on the capture thread when the system ends the projection: the service stops itself, and
 * its onDestroy releases the capture.
 */
package unnamed;

import android.media.projection.MediaProjection;

import com.solnodor.ictremote_agent.CaptureService;

public final class ProjectionListener extends MediaProjection.Callback {

    private final CaptureService service;

    public ProjectionListener(final CaptureService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        service.stopSelf();
    }
}
