// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): nothing is decoded here.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
