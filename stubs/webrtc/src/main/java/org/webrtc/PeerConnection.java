// Stand-in for org.webrtc (see stubs/webrtc/pom.xml): makes and takes SDP offers and answers (one
// media line per transceiver, with ICE credentials and the tracks' stream ids), gathers one host
// candidate once its local description is set, takes the far side's candidates (sent on their own or
// held in its description, as a WHIP or WHEP answer holds them), and reports
// CHECKING then CONNECTED once both descriptions are set and candidates went both ways through the
// app's own signalling. No packet is sent: media does not flow.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** One media line of a parsed description. */
    private static final class Section {
        String kind, mid, stream, track;
        final List<String> candidates = new ArrayList<>();
        RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Executor signaling;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final String ufrag = token(8), pwd = token(24);
    private final long sessionId = Math.abs(RANDOM.nextLong());
    private SessionDescription local, remote;
    private List<Section> remoteSections = new ArrayList<>();
    private String remoteUfrag;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private boolean gathered;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Executor signaling, Observer observer) {
        this.signaling = signaling;
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpTransceiver t = new RtpTransceiver(track.kind(), track,
            new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, streamIds));
        transceivers.add(t);
        return t.getSender();
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(track.kind(), track, init);
        transceivers.add(t);
        return t;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video", null, init);
        transceivers.add(t);
        return t;
    }

    public synchronized void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        // Any state but STABLE fails here, while WebRTC's createOffer is refused only once the
        // connection is closed.
        if (signalingState != SignalingState.STABLE) {
            fail(sdp, "Called in wrong state: " + signalingState, true);
            return;
        }
        // What the constraints ask to receive gets a receive-only line when no track of its kind is there.
        for (String kind : new String[] {"audio", "video"}) {
            String key = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
            if (constraints.wants(key) && transceivers.stream().noneMatch(t -> t.kind.equals(kind))) {
                transceivers.add(new RtpTransceiver(kind, null,
                    new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)));
            }
        }
        StringBuilder b = header();
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null) t.mid = String.valueOf(transceivers.indexOf(t));
            media(b, t, t.direction.sends() && t.getSender().track() != null, t.direction.receives(), "actpass");
        }
        String text = b.toString();
        signaling.execute(() -> sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, text)));
    }

    public synchronized void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        // Only HAVE_REMOTE_OFFER is accepted; WebRTC also answers in HAVE_LOCAL_PRANSWER.
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            fail(sdp, "Called in wrong state: " + signalingState, true);
            return;
        }
        StringBuilder b = header();
        for (Section s : remoteSections) {
            RtpTransceiver t = byMid(s.mid);
            boolean send = t.direction.sends() && t.getSender().track() != null && s.direction.receives();
            media(b, t, send, t.direction.receives() && s.direction.sends(), "active");
        }
        String text = b.toString();
        signaling.execute(() -> sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, text)));
    }

    public synchronized void setLocalDescription(SdpObserver sdp, SessionDescription desc) {
        SignalingState next = next(desc.type, true);
        if (next == null || !desc.description.contains("a=ice-ufrag:" + ufrag)) {
            fail(sdp, next == null ? "Called in wrong state: " + signalingState : "Not a description of this connection", false);
            return;
        }
        local = desc;
        signalingState = next;
        signaling.execute(() -> {
            observer.onSignalingChange(next);
            sdp.onSetSuccess();
            gather();
        });
    }

    public synchronized void setRemoteDescription(SdpObserver sdp, SessionDescription desc) {
        SignalingState next = next(desc.type, false);
        List<Section> sections = parse(desc.description);
        String theirUfrag = value(desc.description, "a=ice-ufrag:");
        if (next == null || sections.isEmpty() || theirUfrag == null) {
            fail(sdp, next == null ? "Called in wrong state: " + signalingState : "Failed to parse SessionDescription", false);
            return;
        }
        List<RtpTransceiver> added = new ArrayList<>();
        List<MediaStream> streams = new ArrayList<>();
        for (Section s : sections) {
            RtpTransceiver t = byMid(s.mid);
            if (t == null) {
                // An offer's line takes a local transceiver of its kind that no line holds yet, else a new receiving one.
                t = transceivers.stream().filter(x -> x.mid == null && x.kind.equals(s.kind)).findFirst().orElse(null);
                if (t == null) {
                    t = new RtpTransceiver(s.kind, null,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                    transceivers.add(t);
                }
                t.mid = s.mid;
            }
            if (s.direction.sends() && s.track != null && t.getReceiver().track() == null) {
                MediaStreamTrack track = s.kind.equals("video") ? new VideoTrack(s.track) : new AudioTrack(s.track);
                t.getReceiver().setTrack(track);
                MediaStream stream = new MediaStream(s.stream);
                if (track instanceof VideoTrack) stream.videoTracks.add((VideoTrack) track);
                else stream.audioTracks.add((AudioTrack) track);
                added.add(t);
                streams.add(stream);
            }
        }
        remote = desc;
        remoteSections = sections;
        remoteUfrag = theirUfrag;
        for (int i = 0; i < sections.size(); i++) {
            for (String c : sections.get(i).candidates) remoteCandidates.add(new IceCandidate(sections.get(i).mid, i, c));
        }
        signalingState = next;
        signaling.execute(() -> {
            observer.onSignalingChange(next);
            for (int i = 0; i < added.size(); i++) {
                observer.onTrack(added.get(i));
                observer.onAddTrack(added.get(i).getReceiver(), new MediaStream[] {streams.get(i)});
            }
            sdp.onSetSuccess();
            connectIfReady();
        });
    }

    /**
     * Takes a candidate of the far side: false when no remote description is set, or the candidate
     * names no media line of it, is malformed or belongs to another session (its ufrag).
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || iceState == IceConnectionState.CLOSED) return false;
        boolean line = remoteSections.stream().anyMatch(s -> s.mid.equals(candidate.sdpMid))
            || (candidate.sdpMid == null && candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSections.size());
        String[] f = candidate.sdp == null ? new String[0] : candidate.sdp.trim().split(" ");
        boolean wellFormed = f.length >= 8 && f[0].startsWith("candidate:") && f[6].equals("typ");
        int u = java.util.Arrays.asList(f).indexOf("ufrag");
        if (!line || !wellFormed || (u >= 0 && (u + 1 >= f.length || !f[u + 1].equals(remoteUfrag)))) return false;
        remoteCandidates.add(candidate);
        signaling.execute(this::connectIfReady);
        return true;
    }

    public synchronized SessionDescription getLocalDescription() { return local; }

    public synchronized SessionDescription getRemoteDescription() { return remote; }

    public synchronized IceConnectionState iceConnectionState() { return iceState; }

    public synchronized void close() {
        if (iceState == IceConnectionState.CLOSED) return;
        iceState = IceConnectionState.CLOSED;
        signalingState = SignalingState.CLOSED;
        signaling.execute(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
    }

    /**
     * Only closes the connection, while WebRTC's dispose also disposes its senders, receivers and
     * transceivers and frees the native connection.
     */
    public void dispose() { close(); }

    /**
     * Only OFFER and ANSWER move the state here: PRANSWER and ROLLBACK, which WebRTC accepts,
     * always give null and so fail.
     */
    private SignalingState next(SessionDescription.Type type, boolean local) {
        if (type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        }
        if (type == SessionDescription.Type.ANSWER
            && signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
            return SignalingState.STABLE;
        }
        return null;
    }

    /** Runs on the signalling thread: one host candidate on the first media line, once. */
    private void gather() {
        synchronized (this) {
            if (gathered || iceState == IceConnectionState.CLOSED) return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int port = 49152 + RANDOM.nextInt(16384);
        observer.onIceCandidate(new IceCandidate("0", 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        synchronized (this) { gathered = true; }
        connectIfReady();
    }

    /** Runs on the signalling thread. */
    private void connectIfReady() {
        // CHECKING and CONNECTED are reported back to back with no connectivity checks, and after
        // that the state never moves to COMPLETED, DISCONNECTED or FAILED, only to CLOSED through
        // close.
        synchronized (this) {
            if (iceState != IceConnectionState.NEW || local == null || remote == null || !gathered || remoteCandidates.isEmpty()) return;
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private void fail(SdpObserver sdp, String error, boolean create) {
        signaling.execute(() -> {
            if (create) sdp.onCreateFailure(error);
            else sdp.onSetFailure(error);
        });
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t;
        return null;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    /**
     * Each line names one codec and has no DTLS fingerprint or rtcp-mux attribute, unlike the
     * descriptions WebRTC writes.
     */
    private void media(StringBuilder b, RtpTransceiver t, boolean send, boolean receive, String setup) {
        boolean audio = t.kind.equals("audio");
        b.append("m=").append(t.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96).append("\r\n")
            .append("c=IN IP4 0.0.0.0\r\n")
            .append("a=ice-ufrag:").append(ufrag).append("\r\n")
            .append("a=ice-pwd:").append(pwd).append("\r\n")
            .append("a=setup:").append(setup).append("\r\n")
            .append("a=mid:").append(t.mid).append("\r\n")
            .append("a=").append(RtpTransceiver.RtpTransceiverDirection.of(send, receive).name().toLowerCase(java.util.Locale.ROOT).replace("_", "")).append("\r\n");
        if (send) {
            String stream = t.streamIds.isEmpty() ? "-" : t.streamIds.get(0);
            b.append("a=msid:").append(stream).append(' ').append(t.getSender().track().id()).append("\r\n");
        }
        b.append("a=rtpmap:").append(audio ? "111 opus/48000/2" : "96 VP8/90000").append("\r\n");
    }

    /**
     * Reads only m=, a=mid, a=candidate, a=msid and direction lines; if any media line lacks a mid
     * the whole list comes back empty, so setting that description fails.
     */
    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        if (sdp == null || !sdp.startsWith("v=0")) return sections;
        Section s = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                s = new Section();
                s.kind = line.substring(2).split(" ")[0];
                sections.add(s);
            } else if (s != null && line.startsWith("a=mid:")) {
                s.mid = line.substring(6);
            } else if (s != null && line.startsWith("a=candidate:")) {
                s.candidates.add(line.substring(2));
            } else if (s != null && line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                s.stream = ids[0];
                s.track = ids.length > 1 ? ids[1] : ids[0];
            } else if (s != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                String d = line.substring(2);
                s.direction = RtpTransceiver.RtpTransceiverDirection.of(d.startsWith("send"), d.equals("sendrecv") || d.equals("recvonly"));
            }
        }
        for (Section x : sections) if (x.mid == null) return new ArrayList<>();
        return sections;
    }

    private static String value(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) if (line.startsWith(prefix)) return line.substring(prefix.length());
        return null;
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }
}
