// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): a renderer is not rebuilt; this view takes a
// track's frames as a sink and reports the first frame and each new resolution to its events, but
// draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private int width, height, rotation;
    private boolean released = true;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
        released = false;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) { setScaleX(mirror ? -1f : 1f); }

    public void release() {
        released = true;
        events = null;
    }

    @Override public synchronized void onFrame(VideoFrame frame) {
        if (released || events == null) return;
        int w = frame.getBuffer().getWidth(), h = frame.getBuffer().getHeight();
        if (width == 0) events.onFirstFrameRendered();
        if (w != width || h != height || frame.getRotation() != rotation) {
            width = w;
            height = h;
            rotation = frame.getRotation();
            events.onFrameResolutionChanged(w, h, rotation);
        }
    }
}
