/*
 * Stand-in for the screen's pixel buffer, a device here: Robolectric's images have no planes, so
 * each image gets one RGBA plane of its size filled with opaque screen pixels, whose rows are
 * padded by PADDING pixels as a device's buffers often are.
 */
package host;

import android.media.Image;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ScreenBuffer extends ShadowImageReader.ShadowSurfaceImage {

    public static final int PADDING = 16;
    public static final int SCREEN_COLOR = 0xFF2060C0;

    @Implementation
    protected Image.Plane[] getPlanes() {
        final int width = getWidth();
        final int height = getHeight();
        final int rowStride = (width + PADDING) * 4;
        final ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                buffer.put(y * rowStride + x * 4, (byte)(SCREEN_COLOR >> 16))
                        .put(y * rowStride + x * 4 + 1, (byte)(SCREEN_COLOR >> 8))
                        .put(y * rowStride + x * 4 + 2, (byte)SCREEN_COLOR)
                        .put(y * rowStride + x * 4 + 3, (byte)(SCREEN_COLOR >>> 24));
            }
        }
        return new Image.Plane[] {new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        }};
    }
}
