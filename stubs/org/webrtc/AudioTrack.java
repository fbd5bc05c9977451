/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
