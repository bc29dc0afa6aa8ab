// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): the three planes in direct byte buffers.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height;
    private final ByteBuffer dataY, dataU, dataV;
    private final AtomicInteger refs = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        dataY = ByteBuffer.allocateDirect(width * height);
        dataU = ByteBuffer.allocateDirect(cw * ch);
        dataV = ByteBuffer.allocateDirect(cw * ch);
    }

    public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }

    @Override public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override public void retain() { refs.incrementAndGet(); }

    /**
     * Reaching zero frees nothing in this stub; in WebRTC, a buffer made by allocate runs a
     * release callback at zero that frees its native memory.
     */
    @Override public void release() {
        if (refs.decrementAndGet() < 0) throw new IllegalStateException("released more often than retained");
    }
}
