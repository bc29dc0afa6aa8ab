// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): one media line of a PeerConnection.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

        boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }
        boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }

        static RtpTransceiverDirection of(boolean send, boolean receive) {
            return send ? (receive ? SEND_RECV : SEND_ONLY) : (receive ? RECV_ONLY : INACTIVE);
        }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this(direction, Collections.emptyList()); }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds;
        }
    }

    final String kind;
    /**
     * Fixed for the transceiver's life here; WebRTC lets setDirection change it.
     */
    final RtpTransceiverDirection direction;
    final List<String> streamIds;
    /** The media line's mid, once a description has placed it. */
    String mid;
    private final RtpSender sender;
    private final RtpReceiver receiver = new RtpReceiver();

    RtpTransceiver(String kind, MediaStreamTrack track, RtpTransceiverInit init) {
        this.kind = kind;
        this.direction = init.direction;
        this.streamIds = init.streamIds;
        sender = new RtpSender(track);
    }

    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }
    public String getMid() { return mid; }
    public RtpTransceiverDirection getDirection() { return direction; }
}
