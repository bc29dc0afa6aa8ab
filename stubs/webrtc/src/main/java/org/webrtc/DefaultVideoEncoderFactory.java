// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): nothing is encoded here.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
