// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): no microphone is opened.
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
