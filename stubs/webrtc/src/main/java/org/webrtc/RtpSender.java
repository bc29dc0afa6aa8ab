// Stand-in for org.webrtc (see stubs/webrtc/pom.xml).
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    public MediaStreamTrack track() { return track; }

    public synchronized RtpParameters getParameters() { return parameters.copy(); }

    public synchronized boolean setParameters(RtpParameters parameters) {
        // Only the encoding count is checked; WebRTC also rejects parameters whose transaction id
        // does not match its latest getParameters.
        if (parameters.encodings.size() != this.parameters.encodings.size()) return false;
        this.parameters = parameters.copy();
        return true;
    }
}
