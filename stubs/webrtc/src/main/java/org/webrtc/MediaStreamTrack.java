// Stand-in for org.webrtc (see stubs/webrtc/pom.xml).
package org.webrtc;

public abstract class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    /** "audio" or "video", as in an SDP media line. */
    public abstract String kind();

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return !disposed;
    }

    public void dispose() { disposed = true; }
}
