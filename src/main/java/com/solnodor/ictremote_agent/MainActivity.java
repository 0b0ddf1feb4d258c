/*
 * Receives the answer to a screen-capture consent request and hands it to CaptureService. On
 * refusal or missing data the waiting PendingResult is resolved false; otherwise a ResultCallback
 * wrapping it is placed in CaptureService.pendingResult before the service starts, so the
 * service's start outcome reaches the same caller.
 */
package com.solnodor.ictremote_agent;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import unnamed.AppLog;
import unnamed.ResultCallback;
import unnamed.BaseActivity;
import unnamed.PendingResult;
import unnamed.ForegroundCompat;

public final class MainActivity extends BaseActivity {

    public static final int DEFAULT_CODE = 0;
    private static final int SCREEN_CAPTURE_REQUEST = 4711;

    public PendingResult pendingCallback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first create asks for screen-capture consent, unless capture already runs.
        if (savedInstanceState == null && !CaptureService.running) {
            pendingCallback = started -> AppLog.log(null, started ? "captureStarted" : "captureRefused");
            final MediaProjectionManager manager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppLog.log(null, "resumed");
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes pass through untouched.
        if (requestCode != SCREEN_CAPTURE_REQUEST) {
            return;
        }
        
        final PendingResult callback = pendingCallback;
        // Cleared before resolving so a repeated result cannot answer the same request twice.
        pendingCallback = null;
        
        // On success RESULT_OK becomes the code extra that
        // CaptureService passes to getMediaProjection.
        if (resultCode != RESULT_OK || data == null) {
            if (callback != null) {
                callback.resolve(Boolean.FALSE);
            }
            return;
        }
        
        CaptureService.pendingResult = new ResultCallback(this, callback);
        final Intent serviceIntent = new Intent(this, CaptureService.class)
                .putExtra("code", resultCode)
                .putExtra("data", data);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundCompat.startForegroundService(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }
}
