/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes an offer's m-lines as transceivers, answers with their directions and gathers one loopback
 * host candidate. Callbacks come at once on the calling thread.
 */
public class PeerConnection {
    /** The connection made last, for a run to read. */
    public static volatile PeerConnection latest;
    public final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription localDescription;
    private IceGatheringState gathering = IceGatheringState.NEW;
    public volatile boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        latest = this;
    }

    /**
     * Unlike the real parser, this only checks that the text starts with v=0 and that each m= line
     * has at least four space-separated fields; a mid missing from a section becomes its index,
     * and each successful call appends new transceivers rather than matching existing ones.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        List<RtpTransceiver> offered = new ArrayList<>();
        String[] sections = description.description.split("\r?\nm=");
        for (int index = 1; index < sections.length; index++) {
            String[] lines = sections[index].split("\r?\n");
            String[] media = lines[0].split(" ", 4);
            String mid = String.valueOf(index - 1);
            for (String line : lines) if (line.startsWith("a=mid:")) mid = line.substring(6).trim();
            if (media.length < 4) break;
            offered.add(new RtpTransceiver(media[0], mid, media[3]));
        }
        if (!description.description.startsWith("v=0") || offered.isEmpty() || offered.size() != sections.length - 1) {
            sdpObserver.onSetFailure("Failed to parse the offer");
            return;
        }
        transceivers.addAll(offered);
        sdpObserver.onSetSuccess();
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(track.kind()) && transceiver.getSender().track() == null) {
                transceiver.getSender().setTrack(track);
                transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
                return transceiver.getSender();
            }
        }
        // A new transceiver gets its list index as a mid at once and a format list of "0"; a real
        // one has no mid until negotiation assigns it.
        RtpTransceiver added = new RtpTransceiver(track.kind(), String.valueOf(transceivers.size()), "0");
        added.getSender().setTrack(track);
        added.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
        transceivers.add(added);
        return added.getSender();
    }

    public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    /**
     * The answer carries no ICE credentials, fingerprint or codec attributes, copies each offered
     * format list verbatim, and writes the transceiver's own direction (SEND_RECV becomes
     * sendrecv, RECV_ONLY becomes recvonly) without reconciling it with the offer.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (RtpTransceiver transceiver : transceivers) sdp.append(' ').append(transceiver.mid);
        sdp.append("\r\n");
        for (RtpTransceiver transceiver : transceivers) {
            sdp.append("m=").append(transceiver.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(transceiver.formats).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(transceiver.mid).append("\r\n")
                .append("a=").append(transceiver.getDirection().name().replace("_", "").toLowerCase()).append("\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        gathering = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gathering);
        String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";
        // The single candidate is appended at the end of the text, so it lands in the last media
        // section, while the callback below reports it under the first transceiver's mid, or "0"
        // with none.
        localDescription = new SessionDescription(description.type, description.description + "a=" + candidate + "\r\n");
        observer.onIceCandidate(new IceCandidate(transceivers.isEmpty() ? "0" : transceivers.get(0).mid, 0, candidate));
        gathering = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(gathering);
    }

    public SessionDescription getLocalDescription() { return localDescription; }
    public IceGatheringState iceGatheringState() { return gathering; }
    public void setAudioPlayout(boolean playout) {}
    public void close() { closed = true; }
    public void dispose() {}

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }
}
