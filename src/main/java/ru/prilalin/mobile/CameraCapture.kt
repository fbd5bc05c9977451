package ru.prilalin.mobile

import android.content.Context
import android.os.Handler
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The phone's camera as a WebRTC video track. prepare() opens it, settings() switches the lens and
 * the capture format, idle() stops capturing but keeps the track for the next session, and close()
 * releases everything. Runs on CameraWebRTC's handler thread.
 */
class CameraCapture(
    private val context: Context,
    private val handler: Handler,
    private val factory: PeerConnectionFactory,
    private val eglBaseContext: EglBase.Context,
    private val failure: (String) -> Unit,
) {
    private val enumerator = Camera2Enumerator(context)
    private var helper: SurfaceTextureHelper? = null
    private var source: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var capturing = false
    private var facing = "back"
    private var quality = CameraQuality.MEDIUM
    var track: VideoTrack? = null
        private set
    var openCount = 0
        private set
    @Volatile var ready = false
        private set

    private val events = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(error: String) = report()
        override fun onCameraDisconnected() = report()
        override fun onCameraFreezed(error: String) = report()
        override fun onCameraOpening(cameraName: String) = Unit
        override fun onFirstFrameAvailable() {
            ready = true
        }
        override fun onCameraClosed() {
            ready = false
        }
    }

    private fun report() {
        handler.post {
            ready = false
            failure("Камера недоступна. Закройте другие приложения с камерой.")
        }
    }

    fun prepare() {
        val current = capturer ?: enumerator.createCapturer(deviceFor(facing), events)?.also { created ->
            val textureHelper = SurfaceTextureHelper.create("PrilaLinCapture", eglBaseContext)
            val videoSource = factory.createVideoSource(false)
            created.initialize(textureHelper, context, videoSource.capturerObserver)
            helper = textureHelper
            source = videoSource
            track = factory.createVideoTrack("camera-video", videoSource)
            capturer = created
        } ?: return failure("Камера не найдена на телефоне")
        if (!capturing) {
            current.startCapture(quality.width, quality.height, quality.fps)
            capturing = true
            openCount++
        }
    }

    fun settings(mode: CameraQuality, requestedFacing: String) {
        val current = capturer ?: return
        if (requestedFacing != facing) {
            facing = requestedFacing
            current.switchCamera(null, deviceFor(requestedFacing))
        }
        if (mode != quality) {
            quality = mode
            current.changeCaptureFormat(mode.width, mode.height, mode.fps)
        }
    }

    fun idle() {
        if (!capturing) return
        capturer?.stopCapture()
        capturing = false
        ready = false
    }

    fun close() {
        idle()
        capturer?.dispose()
        capturer = null
        track?.dispose()
        track = null
        source?.dispose()
        source = null
        helper?.dispose()
        helper = null
    }

    /** The first camera of the requested side, else any camera. */
    private fun deviceFor(requestedFacing: String): String? {
        val names = enumerator.deviceNames
        return names.firstOrNull {
            if (requestedFacing == "front") enumerator.isFrontFacing(it) else enumerator.isBackFacing(it)
        } ?: names.firstOrNull()
    }
}
