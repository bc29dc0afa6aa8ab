// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): no data channels are opened.
package org.webrtc;

public class DataChannel {
    private DataChannel() {}
}
