// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): lists the device's cameras through CameraManager;
// a camera is a device and is not rebuilt, so its capturer delivers blank (mid-grey) frames of the
// asked size at the asked rate to its observer.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = context.getSystemService(CameraManager.class);
    }

    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The events handler is ignored here, unlike WebRTC, whose capturer reports opening, first
     * frame, errors and closing to it.
     */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
        return new Capturer(deviceName);
    }

    private final class Capturer implements CameraVideoCapturer {
        private String device;
        private CapturerObserver observer;
        private Thread thread;

        Capturer(String device) { this.device = device; }

        /**
         * The helper and context are ignored, unlike WebRTC, whose capturer takes its frames
         * through the helper's texture.
         */
        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override public synchronized void startCapture(int width, int height, int framerate) {
            if (thread != null) return;
            thread = new Thread(() -> {
                observer.onCapturerStarted(true);
                long period = 1000L / Math.max(1, framerate);
                while (!Thread.currentThread().isInterrupted()) {
                    JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
                    for (java.nio.ByteBuffer plane : new java.nio.ByteBuffer[] {buffer.getDataY(), buffer.getDataU(), buffer.getDataV()}) {
                        while (plane.hasRemaining()) plane.put((byte) 128);
                    }
                    VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
                    observer.onFrameCaptured(frame);
                    frame.release();
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                observer.onCapturerStopped();
            }, "camera-" + device);
            thread.setDaemon(true);
            thread.start();
        }

        @Override public synchronized void stopCapture() throws InterruptedException {
            if (thread == null) return;
            thread.interrupt();
            thread.join();
            thread = null;
        }

        /**
         * This picks the first camera that faces the other way from the current one, while WebRTC
         * moves on to the next camera in the list whatever way it faces.
         */
        @Override public void switchCamera(CameraSwitchHandler handler) {
            String[] names = getDeviceNames();
            for (String n : names) {
                if (isFrontFacing(n) != isFrontFacing(device)) {
                    device = n;
                    if (handler != null) handler.onCameraSwitchDone(isFrontFacing(n));
                    return;
                }
            }
            if (handler != null) handler.onCameraSwitchError("No camera to switch to");
        }

        @Override public void dispose() {
            try {
                stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override public boolean isScreencast() { return false; }
    }
}
