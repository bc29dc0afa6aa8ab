// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): the frames a capturer hands to its observer go
// to every track made from this source.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack t : tracks) t.deliver(frame);
        }
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() { tracks.clear(); }
}
