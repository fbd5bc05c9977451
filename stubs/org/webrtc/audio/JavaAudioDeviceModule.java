/* Stand-in for the WebRTC Android SDK, whose native library cannot load on a desktop JVM. */
package org.webrtc.audio;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    JavaAudioDeviceModule() {}

    public static Builder builder(android.content.Context context) { return new Builder(); }

    public void release() {}

    public static class Builder {
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String message);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode code, String message);
        void onWebRtcAudioRecordError(String message);
    }

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
}
