/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

public interface EglBase {
    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            public Context getEglBaseContext() { return context; }
            public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();

    interface Context {}
}
