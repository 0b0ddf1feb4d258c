/*
 * Runs the app as its user does: MainActivity from the manifest's launcher intent, and the
 * system's consent answer handed back to it.
 */
package com.solnodor.ictremote_agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

final class App {

    /**
     * Clears CaptureService's static fields so no running flag, instance or waiting answer carries
     * over between tests, and empties the captured log lines so logged sees only this test's
     * events.
     */
    static void reset() {
        CaptureService.running = false;
        CaptureService.instance = null;
        CaptureService.pendingResult = null;
        ShadowLog.clear();
        // A 1080 by 2400 screen is what the capture tests expect to scale to 648 by 1440: the long
        // side 2400 shrinks to 1440, a factor of 0.6, and 1080 times 0.6 is 648.
        final ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(2400);
    }

    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        final Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher intent, so the test launches
        // whatever the manifest declares.
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its consent request has
        // already been made on return.
        return (ActivityController<MainActivity>)Robolectric.buildActivity(type, intent).setup();
    }

    /** Answers the activity's consent request and runs the service start that the answer asked for. */
    static ServiceController<CaptureService> answer(final Activity activity, final int resultCode, final Intent data) {
        // Takes the consent request the activity made, then feeds it the given answer through
        // onActivityResult.
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        final Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Null means the answer started no service; otherwise the service is built from that start
        // intent, created, and given one start command with start id 1.
        return start == null ? null : Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1);
    }

    static boolean logged(final String event) {
        // Matches by ending so that events logged with a source prefix still count.
        return ShadowLog.getLogsForTag("ICTRemote").stream().anyMatch(item -> item.msg.endsWith(event));
    }
}
