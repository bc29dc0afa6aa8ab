// Stand-in for ML Kit's InputImage: the served vision-common one logs every image through MlKitContext,
// which only ML Kit's own content provider sets up, so it throws off-device and under Robolectric.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;

public final class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final Bitmap bitmap;
    private final ByteBuffer buffer;
    private final int width;
    private final int height;
    private final int rotation;

    private InputImage(Bitmap bitmap, ByteBuffer buffer, int width, int height, int rotation) {
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) throw new IllegalArgumentException("rotation " + rotation);
        this.bitmap = bitmap;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }

    /** Only NV21 is read: its first width×height bytes are the luma plane the detector works on. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21) throw new IllegalArgumentException("format " + format);
        if (data.length < width * height) throw new IllegalArgumentException("data shorter than width × height");
        return new InputImage(null, ByteBuffer.wrap(data), width, height, rotationDegrees);
    }

    /** The bitmap of {@link #fromBitmap}, else null. */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    /** The NV21 bytes of {@link #fromByteArray}, else null. */
    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Clockwise turn that makes the image upright; detection results are in the upright frame. */
    public int getRotationDegrees() {
        return rotation;
    }
}
