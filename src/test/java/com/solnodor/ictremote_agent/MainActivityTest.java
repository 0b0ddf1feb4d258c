/*
 * Tests MainActivity's consent step: launching asks the system for screen capture with the
 * projection manager's own intent under request code 4711 and keeps a waiting callback, results
 * for other request codes are ignored, and a refused answer resolves and clears the callback
 * without starting the capture service.
 */
package com.solnodor.ictremote_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        App.reset();
    }

    @Test
    public void launchAsksForScreenCaptureConsent() throws Exception {
        final MainActivity activity = App.launch().get();

        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4711, request.requestCode);
        final MediaProjectionManager manager = activity.getSystemService(MediaProjectionManager.class);
        // filterEquals compares action, component and data, not extras, so the request must match
        // the manager's capture intent on those.
        assertTrue(manager.createScreenCaptureIntent().filterEquals(request.intent));
        assertNotNull(activity.pendingCallback);
        assertTrue(App.logged("resumed"));
    }

    @Test
    public void refusedConsentResolvesFalseAndStartsNothing() throws Exception {
        final MainActivity activity = App.launch().get();
        final Object waiting = activity.pendingCallback;

        // A result for an unrelated request code 1234 leaves the waiting callback untouched.
        activity.onActivityResult(1234, Activity.RESULT_OK, new Intent());
        assertSame(waiting, activity.pendingCallback);

        // A cancelled answer starts no service, so answer gives null; the refusal is logged and
        // the callback cleared.
        assertNull(App.answer(activity, Activity.RESULT_CANCELED, null));
        assertTrue(App.logged("captureRefused"));
        assertNull(activity.pendingCallback);
        assertFalse(CaptureService.running);
    }
}
