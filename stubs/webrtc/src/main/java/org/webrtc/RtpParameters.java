// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): the limits are kept, as nothing is encoded.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer maxFramerate;
    }

    public DegradationPreference degradationPreference = DegradationPreference.BALANCED;
    /**
     * Unlike WebRTC, encodings here carry no rid, minimum bitrate or resolution scale, and the
     * parameters have no transaction id, codecs or header extensions.
     */
    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters copy() {
        RtpParameters p = new RtpParameters();
        p.degradationPreference = degradationPreference;
        for (Encoding e : encodings) {
            Encoding c = new Encoding();
            c.active = e.active;
            c.maxBitrateBps = e.maxBitrateBps;
            c.maxFramerate = e.maxFramerate;
            p.encodings.add(c);
        }
        return p;
    }
}
