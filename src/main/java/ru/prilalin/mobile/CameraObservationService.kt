package ru.prilalin.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import org.json.JSONObject

/**
 * Camera mode: holds the microphone, asks the server for a viewer's session and streams the camera
 * to it through CameraWebRTC, all on one handler thread.
 */
class CameraObservationService : Service() {
    private val thread = HandlerThread("PrilaLinCamera")
    private lateinit var handler: Handler
    private lateinit var tokenStore: SecureTokenStore
    private lateinit var apiClient: PrilaLinApiClient
    private var webrtc: CameraWebRTC? = null
    private var error = ""
    private var quality = ""
    private var facing = ""
    private val poll = Runnable { poll() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        tokenStore = SecureTokenStore(applicationContext)
        apiClient = PrilaLinApiClient(packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown")
        startForegroundWithNotification()
        thread.start()
        handler = Handler(thread.looper)
        if (!MicrophoneLease.acquire(this)) {
            error = "Микрофон занят диктофоном"
            handler.post { report(JSONObject()) }
            stopSelf()
            return
        }
        handler.post {
            webrtc = CameraWebRTC(applicationContext, handler) { message -> error = message }.apply { prepareCapture() }
            poll()
        }
    }

    override fun onDestroy() {
        instance = null
        handler.removeCallbacks(poll)
        handler.post {
            webrtc?.dispose()
            webrtc = null
            MicrophoneLease.release(this)
        }
        thread.quitSafely()
        super.onDestroy()
    }

    /** Reports the stream's state; the answer's session is started, changed or dropped. */
    private fun poll() {
        val rtc = webrtc ?: return
        val session = report(
            JSONObject()
                .put("session_id", rtc.sessionId)
                .put("answer", rtc.answer)
                .put("capture_ready", rtc.captureReady)
                .put("capture_open_count", rtc.captureOpenCount),
        )?.optJSONObject("session")
        val requestedQuality = session?.optString("quality", "auto").orEmpty()
        val requestedFacing = session?.optString("facing", "back").orEmpty()
        when {
            session == null -> if (rtc.sessionId.isNotEmpty()) rtc.stop(releaseCapture = false)
            session.getString("id") != rtc.sessionId -> rtc.start(session, warm())
            requestedQuality != quality || requestedFacing != facing -> rtc.settings(requestedQuality, requestedFacing, warm())
        }
        quality = requestedQuality
        facing = requestedFacing
        if (instance === this) handler.postDelayed(poll, POLL_MS)
    }

    /** Sends the state with the failure not yet reported; a revoked token ends camera mode. */
    private fun report(state: JSONObject): JSONObject? {
        val agent = tokenStore.load() ?: return null
        val response = apiClient.camera(agent.token, state.put("error", error.ifEmpty { JSONObject.NULL }))
        if (response?.status == 200) error = ""
        if (response?.unauthorized == true) {
            tokenStore.clear()
            stopSelf()
        }
        return response?.body
    }

    private fun warm(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        getSystemService(PowerManager::class.java).currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE

    private fun startForegroundWithNotification() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Камера наблюдения", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_prilalin_notification)
            .setContentTitle("Режим камеры включён")
            .setContentIntent(
                PendingIntent.getActivity(this, 0, Intent(this, CameraActivity::class.java), PendingIntent.FLAG_IMMUTABLE),
            )
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "prilalin_camera"
        private const val NOTIFICATION_ID = 2
        private const val POLL_MS = 1_000L
        @Volatile private var instance: CameraObservationService? = null

        fun isRunning(): Boolean = instance != null

        fun start(context: Context) {
            context.startForegroundService(Intent(context, CameraObservationService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CameraObservationService::class.java))
        }
    }
}
