/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

/** Reports a back camera "0" and a front camera "1"; the capturer it makes keeps its format. */
public class Camera2Enumerator {
    /** The capturer made last, for a run to read. */
    public static volatile Capturer latest;

    public Camera2Enumerator(android.content.Context context) {}

    /**
     * The real enumerator asks the Android camera service for the device's camera ids; these two
     * names are fixed and never change.
     */
    public String[] getDeviceNames() { return new String[] {"0", "1"}; }
    public boolean isFrontFacing(String name) { return "1".equals(name); }
    public boolean isBackFacing(String name) { return "0".equals(name); }

    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        latest = new Capturer(name, events);
        return latest;
    }

    public static final class Capturer implements CameraVideoCapturer {
        private final CameraVideoCapturer.CameraEventsHandler events;
        private CapturerObserver observer;
        public volatile String device;
        public volatile boolean capturing;
        public volatile int width, height, framerate;

        Capturer(String device, CameraVideoCapturer.CameraEventsHandler events) {
            this.device = device;
            this.events = events;
        }

        public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        /**
         * Opening, start and first-frame callbacks all run at once on the calling thread here,
         * while the real capturer opens the camera asynchronously on its own camera thread.
         */
        public void startCapture(int width, int height, int framerate) {
            changeCaptureFormat(width, height, framerate);
            capturing = true;
            events.onCameraOpening(device);
            observer.onCapturerStarted(true);
            events.onFirstFrameAvailable();
        }

        public void stopCapture() {
            capturing = false;
            observer.onCapturerStopped();
            events.onCameraClosed();
        }

        public void changeCaptureFormat(int width, int height, int framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        public void switchCamera(CameraSwitchHandler handler, String cameraName) {
            device = cameraName;
            if (handler != null) handler.onCameraSwitchDone("1".equals(cameraName));
        }

        public void dispose() {}
        public boolean isScreencast() { return false; }
    }
}
