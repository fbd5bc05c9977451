/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

public class RtpTransceiver {
    final String kind;
    final String mid;
    final String formats;
    private final RtpSender sender = new RtpSender();
    private RtpTransceiverDirection direction = RtpTransceiverDirection.RECV_ONLY;

    RtpTransceiver(String kind, String mid, String formats) {
        this.kind = kind;
        this.mid = mid;
        this.formats = formats;
    }

    public RtpSender getSender() { return sender; }
    public RtpTransceiverDirection getDirection() { return direction; }

    /**
     * Always succeeds here; the real call refuses changes on a stopped transceiver.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }

    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }
}
