/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }
}
