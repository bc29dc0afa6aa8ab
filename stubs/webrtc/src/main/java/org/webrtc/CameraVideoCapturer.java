// Stand-in for org.webrtc (see stubs/webrtc/pom.xml).
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
    /**
     * This is empty here, while WebRTC's handler has camera callbacks such as onCameraError and
     * onCameraClosed.
     */
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);
    void startCapture(int width, int height, int framerate);
    void stopCapture() throws InterruptedException;
    void switchCamera(CameraSwitchHandler handler);
    void dispose();
    boolean isScreencast();
}
