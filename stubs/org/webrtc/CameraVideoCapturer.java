/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    void switchCamera(CameraSwitchHandler handler, String cameraName);

    interface CameraEventsHandler {
        void onCameraError(String error);
        void onCameraDisconnected();
        void onCameraFreezed(String error);
        void onCameraOpening(String cameraName);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String error);
    }
}
