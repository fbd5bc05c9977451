/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

public class MediaSource {
    public MediaSource(long nativeSource) {}

    public void dispose() {}
}
