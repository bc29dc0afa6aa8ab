// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): hands its source's frames to its sinks while enabled.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) { super(id); }

    @Override public String kind() { return "video"; }

    public void addSink(VideoSink sink) { sinks.addIfAbsent(sink); }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void deliver(VideoFrame frame) {
        if (enabled()) for (VideoSink s : sinks) s.onFrame(frame);
    }

    @Override public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
