// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): its track is the far side's, made from the
// remote description.
package org.webrtc;

public class RtpReceiver {
    private volatile MediaStreamTrack track;

    RtpReceiver() {}

    public MediaStreamTrack track() { return track; }

    void setTrack(MediaStreamTrack track) { this.track = track; }
}
