/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver observer = new CapturerObserver() {
        public void onCapturerStarted(boolean success) {}
        public void onCapturerStopped() {}
    };

    public VideoSource(long nativeSource) { super(nativeSource); }

    public CapturerObserver getCapturerObserver() { return observer; }
}
