// Stand-in for org.webrtc (see stubs/webrtc/pom.xml).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
