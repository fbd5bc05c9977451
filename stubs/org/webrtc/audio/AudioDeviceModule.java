/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
