// Stand-in for org.webrtc (see stubs/webrtc/pom.xml).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
