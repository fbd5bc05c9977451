/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public DegradationPreference degradationPreference;
    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() {}

    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer maxFramerate;
    }
}
