/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
