/*
 * One captured screen frame: its JPEG bytes and the size of the image they encode.
 */
package unnamed;

public final class Frame {

    public final byte[] jpeg;
    public final int width;
    public final int height;

    public Frame(final byte[] jpeg, final int width, final int height) {
        this.jpeg = jpeg;
        this.width = width;
        this.height = height;
    }
}
