// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): no sound is captured or played.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }

    @Override public String kind() { return "audio"; }
}
