/*
 * Robolectric tests of CaptureService reached through MainActivity's consent flow: each test
 * resets static state, launches the activity, and start() grants consent with data carrying a
 * ProjectionToken, so the framework's projection manager yields a projection. Frames are produced
 * by posting a canvas to the service's image reader surface and then calling captureFrame. The
 * tests cover the capture size, JPEG encoding and frame reuse, quality limits, reader rebuilds
 * when the screen or maximum dimension changes, stopping from the notification or by the system,
 * and reopening the app from the notification.
 */
package com.solnodor.ictremote_agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.ImageReader;
import android.os.HandlerThread;
import android.view.Surface;

import host.ProjectionToken;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;

import unnamed.Frame;
import unnamed.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {

    /**
     * One token per test; its stopped flag records whether the service stopped the projection, and
     * systemStops plays the system ending it.
     */
    private final ProjectionToken token = new ProjectionToken();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        App.reset();
        activity = App.launch().get();
    }

    /**
     * Returns the controller after onCreate and the first onStartCommand have run with the granted
     * consent.
     */
    private ServiceController<CaptureService> start() {
        return App.answer(activity, Activity.RESULT_OK, ProjectionToken.consent(token));
    }

    private static Frame drawAndCapture(final CaptureService service, final boolean fallback, final int quality, final int maxDim) {
        final Surface surface = service.imageReader.getSurface();
        // Locking and posting a canvas queues a new image on the reader, so captureFrame has a
        // fresh frame to encode instead of falling back or giving null.
        final Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        return CaptureService.instance.captureFrame(fallback, quality, maxDim);
    }

    @Test
    public void grantedConsentStartsForegroundCapture() {
        final CaptureService service = start().get();

        assertTrue(CaptureService.running);
        assertSame(service, CaptureService.instance);
        assertNotNull(service.virtualDisplay);
        // The 1080 by 2400 screen set in reset scales to 648 by 1440.
        assertEquals(new Point(648, 1440), new Point(service.width, service.height));
        assertTrue(App.logged("captureStarted"));
        // Null here shows the waiting answer was delivered and cleared once capture started.
        assertNull(CaptureService.pendingResult);

        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("ICT Remote — assistenza attiva", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Termina", notification.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void consentWithoutProjectionAnswersFalseAndStops() {
        // Data without the projection extra gives no projection, so the service answers false,
        // clears its static state and stops itself.
        final CaptureService service = App.answer(activity, Activity.RESULT_OK, new Intent()).get();

        assertTrue(App.logged("captureRefused"));
        assertFalse(CaptureService.running);
        assertNull(CaptureService.instance);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void captureSizeFitsMaxDimensionWithEvenSidesOfAtLeastTwo() {
        // Only created, not started, so the size is computed from the display alone.
        final CaptureService service = Robolectric.buildService(CaptureService.class).create().get();
        final ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        assertEquals(new Point(648, 1440), service.computeCaptureSize());

        display.setRealWidth(721);
        display.setRealHeight(1001);
        // 721 by 1001 already fits, so nothing scales, and each odd side drops to the even number
        // below it.
        assertEquals(new Point(720, 1000), service.computeCaptureSize());

        display.setRealWidth(1);
        display.setRealHeight(1);
        // A 1 by 1 screen is raised to the minimum of 2 on each side.
        assertEquals(new Point(2, 2), service.computeCaptureSize());
    }

    @Test
    public void captureFrameEncodesTheScreenAsJpeg() {
        final CaptureService service = start().get();

        final Frame frame = drawAndCapture(service, false, 80, 1440);
        final Bitmap decoded = BitmapFactory.decodeByteArray(frame.jpeg, 0, frame.jpeg.length);
        assertEquals(new Point(648, 1440), new Point(frame.width, frame.height));
        assertEquals(new Point(648, 1440), new Point(decoded.getWidth(), decoded.getHeight()));

        // With fallback and no new image queued the last frame comes back as the same object;
        // without fallback the result is null.
        assertSame(frame, service.captureFrame(true, 80, 1440));
        assertNull(service.captureFrame(false, 80, 1440));
    }

    @Test
    public void captureFrameClampsQuality() {
        final CaptureService service = start().get();

        // Quality 95 encodes exactly like 90 and 5 exactly like 20, while 20 and 90 differ, so
        // requested quality is held within that range.
        assertArrayEquals(drawAndCapture(service, false, 90, 1440).jpeg, drawAndCapture(service, false, 95, 1440).jpeg);
        assertArrayEquals(drawAndCapture(service, false, 20, 1440).jpeg, drawAndCapture(service, false, 5, 1440).jpeg);
        assertFalse(java.util.Arrays.equals(drawAndCapture(service, false, 20, 1440).jpeg, drawAndCapture(service, false, 90, 1440).jpeg));
    }

    @Test
    public void captureFrameRebuildsOnNewScreenSizeOrMaxDim() {
        final CaptureService service = start().get();
        final Frame frame = drawAndCapture(service, false, 80, 1440);
        final ImageReader firstReader = service.imageReader;
        // No new image but fallback on, so the earlier frame is returned and the reader is kept
        // because size and maximum are unchanged.
        assertSame(frame, service.captureFrame(true, 80, 1440));
        assertSame(firstReader, service.imageReader);

        final ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(2400);
        display.setRealHeight(1080);
        // Rotating the screen to 2400 by 1080 gives null even with fallback, so the old frame is
        // not reused across a size change; the new size is 1440 by 648 with a fresh reader.
        assertNull(service.captureFrame(true, 80, 1440));
        assertEquals(new Point(1440, 648), new Point(service.width, service.height));
        assertEquals(648, service.imageReader.getHeight());
        assertNotSame(firstReader, service.imageReader);

        display.setRealWidth(600);
        display.setRealHeight(300);
        // 600 by 300 fits under both 1440 and 720, so the size stays the same when the maximum
        // changes next.
        service.captureFrame(true, 80, 1440);
        final ImageReader smallReader = service.imageReader;
        service.captureFrame(true, 80, 720);
        assertEquals(new Point(600, 300), new Point(service.width, service.height));
        assertEquals(720, service.maxDimension);
        // A changed maximum dimension alone still replaces the reader even though width and height
        // did not change.
        assertNotSame(smallReader, service.imageReader);
    }

    @Test
    public void captureFrameWithoutProjectionGivesNull() {
        // Without a start command there is no projection to capture from.
        assertNull(Robolectric.buildService(CaptureService.class).create().get().captureFrame(true, 80, 1440));
    }

    @Test
    public void terminaStopsTheServiceAndReleasesCapture() throws Exception {
        final ServiceController<CaptureService> controller = start();
        final CaptureService service = controller.get();
        final HandlerThread thread = service.handlerThread;
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        final List<Boolean> answers = new ArrayList<>();
        // A waiting answer is put in place so destroy can be seen to resolve it.
        CaptureService.pendingResult = new ResultCallback(activity, answers::add);

        // The notification's action intent is delivered as a second start command, id 2, as the
        // system would deliver it.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(App.logged("captureStopped"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Releasing happens on destroy, not on the stop request: the token is stopped, display,
        // reader and projection are dropped, and the handler thread ends.
        controller.destroy();
        assertTrue(token.stopped);
        assertNull(service.virtualDisplay);
        assertNull(service.imageReader);
        assertNull(service.mediaProjection);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(CaptureService.running);
        assertNull(CaptureService.instance);
        // The waiting answer receives false exactly once.
        assertEquals(List.of(false), answers);
        final String log = new String(Files.readAllBytes(new File(service.getFilesDir(), "ictremote.log").toPath()));
        // The log file holds the event with its source prefix, so file logging was attached during
        // the service's lifetime.
        assertTrue(log.contains("notifica: captureStopped"));
    }

    @Test
    public void systemEndingTheProjectionStopsTheService() throws Exception {
        final ServiceController<CaptureService> controller = start();
        final CaptureService service = controller.get();

        // The system's stop reaches the projection callback, which runs on the service's handler
        // thread, so that looper must be idled before the service has stopped itself.
        token.systemStops();
        shadowOf(service.handlerThread.getLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        assertTrue(token.stopped);
        assertFalse(CaptureService.running);
    }

    @Test
    public void notificationOpensTheAppWithoutNewConsentRequest() throws Exception {
        final CaptureService service = start().get();

        // Tapping the notification reopens MainActivity with reorder-to-front rather than starting
        // a new consent flow.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        final Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        final MainActivity reopened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // While capture is running, the reopened activity asks for no consent and keeps no waiting
        // callback.
        assertNull(shadowOf(reopened).getNextStartedActivityForResult());
        assertNull(reopened.pendingCallback);
    }
}
