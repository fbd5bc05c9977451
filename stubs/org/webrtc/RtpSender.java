/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

public class RtpSender {
    private MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender() { parameters.encodings.add(new RtpParameters.Encoding()); }

    void setTrack(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
    public RtpParameters getParameters() { return parameters; }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
