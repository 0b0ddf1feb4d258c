/*
 * Runs screen capture as a foreground service: onStartCommand posts an ongoing notification with a
 * stop action, turns the consent code and data extras into a MediaProjection, and reports success
 * through the static pendingResult callback. The projection mirrors the display into a
 * VirtualDisplay whose surface belongs to an ImageReader, and resetCapture rebuilds that pair
 * whenever the capture size changes. captureFrame pulls the newest image and encodes it as JPEG.
 * It shares lock with onDestroy, so teardown cannot close the reader while a frame is being read.
 * The stop action ends the service through stopSelf, after which onDestroy releases everything.
 */
package com.solnodor.ictremote_agent;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;

import unnamed.AppLog;
import unnamed.ResultCallback;
import unnamed.Frame;
import unnamed.Strings;
import unnamed.ForegroundCompat;
import unnamed.MathUtils;
import unnamed.IntentCompat;
import unnamed.ServiceForeground;
import unnamed.ProjectionListener;

public final class CaptureService extends Service {

    /**
     * Set together with instance at the end of onStartCommand and cleared in onDestroy; volatile
     * so readers on other threads see the change, and instance is non-null only while a projection
     * exists.
     */
    public static volatile boolean running;
    public static volatile CaptureService instance;
    /**
     * One-shot callback for a start attempt: invoked with the outcome in onStartCommand, or with
     * false in onDestroy if still set, and cleared after each use.
     */
    public static ResultCallback pendingResult;

    /**
     * Serializes captureFrame against onDestroy; resetCapture takes no lock of its own, so calls
     * to it from captureFrame run under lock but the call from startProjection does not.
     */
    public final Object lock = new Object();

    public MediaProjection mediaProjection;
    public HandlerThread handlerThread;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;

    /**
     * Upper bound in pixels for the longer capture side, read by computeCaptureSize; captureFrame
     * replaces it with the caller's maxDim.
     */
    public int maxDimension = 1440;
    public int width;
    public int height;
    /**
     * Last encoded frame, returned when no new image is ready and fallbackToLatest is set; cleared
     * on every rebuild because its size may be stale.
     */
    public Frame latestFrame;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request from the notification's action ends the service before any foreground or
        // projection work is done.
        if (Strings.equal(intent != null ? intent.getAction() : null, "com.solnodor.ictremote_agent.STOP")) {
            AppLog.log("notifica", "captureStopped");
            stopSelf();
            return START_NOT_STICKY;
        }

        AppLog.attach(this);

        // Request codes 0 and 1 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
        // refreshes an existing one's extras instead of keeping stale ones.
        final Intent openApp = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openApp, PendingIntent.FLAG_IMMUTABLE 
        | PendingIntent.FLAG_UPDATE_CURRENT);
        final Intent stopIntent = new Intent(this, CaptureService.class).setAction("com.solnodor.ictremote_agent.STOP");
        final PendingIntent stopPending = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE 
        | PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = ForegroundCompat.builder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        final Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("ICT Remote — assistenza attiva").setContentText("Il tecnico può vedere lo schermo. Tocca Termina per interrompere.").setOngoing(true).setContentIntent(contentIntent).addAction(new Notification.Action.Builder(null, "Termina", stopPending).build()).build();

        // The service enters the foreground before startProjection runs below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceForeground.startForeground(this, notification);
        } else {
            startForeground(1, notification);
        }

        final int code;
        // A null intent or missing extra yields code 0; a projection is attempted only when data
        // is also present.
        code = intent != null ? intent.getIntExtra("code", MainActivity.DEFAULT_CODE) : MainActivity.DEFAULT_CODE;

        final Intent data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data = intent != null ? IntentCompat.getDataExtra(intent) : null;
        } else if (intent != null) {
             data = intent.getParcelableExtra("data");
        } else {
            data = null;
        }

        // Any exception from startProjection counts as failure; started is true whenever a
        // projection exists, which also covers a repeated start where one already did.
        boolean started = false;
        try {
            if (mediaProjection == null && data != null) {
                startProjection(code, data);
            }
            started = mediaProjection != null;
        } catch (Throwable ignored) {}

        running = started;
        instance = started ? this : null;
        // Read into a local and then cleared so the callback fires once per start attempt.
        final ResultCallback result = pendingResult;
        if (result != null) {
            result.onResult(started);
        }
        pendingResult = null;
        
        // After a failure the service stops itself, and onDestroy then finds pendingResult already
        // null.
        if (!started) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns quietly when the manager gives no projection, leaving mediaProjection null so
     * onStartCommand reports failure; otherwise a dedicated thread receives the ProjectionListener
     * callbacks and resetCapture builds the first reader and display.
     */
    public final void startProjection(final int code, final Intent data) {
        final MediaProjectionManager manager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
        final MediaProjection projection = manager.getMediaProjection(code, data);
        if (projection == null) {
            return;
        }

        final HandlerThread thread = new HandlerThread("ictremote-capture");
        thread.start();
        this.handlerThread = thread;

        projection.registerCallback(new ProjectionListener(this), new Handler(thread.getLooper()));
        this.mediaProjection = projection;
        resetCapture();
    }

    /**
     * Installs a new two-image RGBA reader, since acquireLatestImage needs room to drop an older
     * image; the display is created on the first call and afterwards resized and pointed at the
     * new surface, so the old reader closes only once nothing renders into it.
     */
    public final void resetCapture() {
        final MediaProjection projection = mediaProjection;
        if (projection == null) {
            return;
        }

        final Point size = computeCaptureSize();
        width = size.x;
        height = size.y;

        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);

        final ImageReader previousReader = imageReader;
        imageReader = reader;

        final VirtualDisplay existingDisplay = virtualDisplay;
        if (existingDisplay == null) {
            final DisplayManager displayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
            final Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            virtualDisplay = projection.createVirtualDisplay("ictremote", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        } else {
            final DisplayManager displayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
            final Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            existingDisplay.resize(width, height, metrics.densityDpi);
            existingDisplay.setSurface(reader.getSurface());
        }

        if (previousReader != null) {
            previousReader.close();
        }
        latestFrame = null;
    }

    /**
     * Returns null without a projection; when no image is ready it returns latestFrame or null
     * depending on fallbackToLatest.
     */
    public final Frame captureFrame(final boolean fallbackToLatest, final int quality, final int maxDim) {
        synchronized (lock) {
            final MediaProjection projection = mediaProjection;
            if (projection == null) {
                return null;
            }

            // Rebuild the capture pipeline when the requested size no longer matches
            final int previousMax = maxDimension;
            // maxDimension is swapped in only to measure the requested size, then restored.
            // Example: with the same maxDim, a rotation turns 648x1440 into 1440x648, so the sizes
            // differ and the pipeline is rebuilt; a changed maxDim forces a rebuild even if the
            // size is unchanged.
            maxDimension = maxDim;
            final Point size = computeCaptureSize();
            maxDimension = previousMax;

            if (maxDim != previousMax || size.x != width || size.y != height) {
                maxDimension = maxDim;
                resetCapture();
            }

            Image image = null;
            try {
                ImageReader reader = imageReader;
                if (reader != null) {
                    // Acquisition failures are swallowed and treated as no new image.
                    image = reader.acquireLatestImage();
                }
            } catch (Throwable ignored) {}

            if (image == null) {
                return fallbackToLatest ? latestFrame : null;
            } else {
                try {
                    final Image.Plane plane = image.getPlanes()[0];
                    final int pixelStride = plane.getPixelStride();
                    // Row stride is in bytes, so dividing by the pixel stride gives the padded row
                    // width in pixels, and the bitmap takes that width so copyPixelsFromBuffer
                    // consumes the whole buffer. Example: 2944-byte rows at 4 bytes per pixel give
                    // 736 pixels for a 720-pixel image, leaving 16 columns to crop.
                    final int rowStride = plane.getRowStride() / pixelStride;
                    final Bitmap wide = Bitmap.createBitmap(rowStride, image.getHeight(), Bitmap.Config.ARGB_8888);
                    wide.copyPixelsFromBuffer(plane.getBuffer());
                    // Drop the row padding if the buffer is wider than the image
                    final Bitmap cropped = rowStride != image.getWidth() ? Bitmap.createBitmap(wide, 0, 0, image.getWidth(), image.getHeight()) : wide;

                    final ByteArrayOutputStream stream = new ByteArrayOutputStream(262144);
                    // Quality is clamped to 20..90, so 95 becomes 90 and 5 becomes 20; the stream
                    // starts at 256 KiB to limit regrowth.
                    cropped.compress(Bitmap.CompressFormat.JPEG, MathUtils.clamp(quality, 20, 90), stream);
                    
                    if (cropped != wide) {
                        cropped.recycle();
                    }
                    wide.recycle();

                    Frame result = new Frame(stream.toByteArray(), image.getWidth(), image.getHeight());
                    latestFrame = result;
                    return result;
                } finally {
                    // The image is returned to the reader on every path, including an encoding
                    // failure, so the two slots never run out.
                    image.close();
                }
            }
        }
    }

    // Scales the real display size so the longer side fits maxDimension, keeping even sizes of at least 2
    public final Point computeCaptureSize() {
        final DisplayManager displayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
        final Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        final Point realSize = new Point();
        display.getRealSize(realSize);
        
        // A zero-sized display counts as 1 to avoid dividing by zero, and the factor is capped at
        // 1 so smaller screens are never enlarged.
        final int longerSide = Math.max(realSize.x, realSize.y);
        final int maxVal = longerSide < 1 ? 1 : longerSide;
        final double factor = Math.min(1.0, (double)maxDimension / (double)maxVal);
        // Example: 1080x2400 with maxDimension 1440 gives factor 0.6 and 648x1440; at factor 1 a
        // 721-pixel width rounds down to 720.
        int targetWidth = (int)(realSize.x * factor) / 2 * 2;
        if (targetWidth < 2) targetWidth = 2;
        int targetHeight = (int)(realSize.y * factor) / 2 * 2;
        if (targetHeight < 2) targetHeight = 2;
        return new Point(targetWidth, targetHeight);
    }

    @Override
    public final void onDestroy() {
        // Holding lock keeps captureFrame from reading the reader while it is being closed.
        synchronized (lock) {
            running = false;
            instance = null;
            
            // Each release has its own try so one failure does not skip the rest; the display goes
            // first so it stops rendering into the reader's surface before that reader closes.
            try {
                final VirtualDisplay vDisplay = virtualDisplay;
                if (vDisplay != null) {
                    vDisplay.release();
                }
            } catch (Throwable ignored) {}
            
            try {
                final ImageReader reader = imageReader;
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignored) {}
            
            try {
                final MediaProjection projection = mediaProjection;
                if (projection != null) {
                    projection.stop();
                }
            } catch (Throwable ignored) {}
            
            virtualDisplay = null;
            imageReader = null;
            mediaProjection = null;
            final HandlerThread thread = handlerThread;
            if (thread != null) {
                // quitSafely lets projection callbacks already queued on the thread finish before
                // it ends.
                thread.quitSafely();
            }
            handlerThread = null;
        }
        
        // A start attempt still waiting when the service dies is answered with false, outside the
        // lock.
        final ResultCallback r = pendingResult;
        if (r != null) {
            r.onResult(Boolean.FALSE);
        }
        pendingResult = null;
        super.onDestroy();
    }
}
