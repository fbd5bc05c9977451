package ru.prilalin.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Runs while the phone is paired and tracking: sends the selected locations at the interval kept
 * in LocationPreferences, reports the recorder to the server and runs the commands it answers with.
 * Timers run on the main looper and network calls on one worker thread.
 */
class PrilaLinTrackingService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val network = Executors.newSingleThreadExecutor()
    private val selector = LocationQualitySelector()
    private lateinit var tokenStore: SecureTokenStore
    private lateinit var apiClient: PrilaLinApiClient
    private lateinit var locationPreferences: LocationPreferences
    private lateinit var recorderPreferences: RecorderPreferences
    private lateinit var catalog: RecordingCatalog
    private lateinit var recorder: RecorderController
    @Volatile private var uploading = false
    @Volatile private var latestSample: LocationSample? = null

    private val locationListener = LocationListener { location: Location ->
        selector.consider(location.toLocationSample(), SystemClock.elapsedRealtime())?.let { latestSample = it.sample }
    }
    private val locationTick = object : Runnable {
        override fun run() {
            latestSample?.let { sample -> network.execute { agentCall { apiClient.sendLocation(it, sample) } } }
            handler.postDelayed(this, locationPreferences.intervalSeconds * 1_000L)
        }
    }
    private val statusTick = Runnable { network.execute(::reportStatus) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        tokenStore = SecureTokenStore(applicationContext)
        apiClient = PrilaLinApiClient(packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown")
        locationPreferences = LocationPreferences(applicationContext)
        recorderPreferences = RecorderPreferences(applicationContext)
        catalog = RecordingCatalog(applicationContext)
        recorder = RecorderController(applicationContext, recorderPreferences, catalog)
        instance = this
        subscribeToLocations()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundWithNotification()
        if (intent?.action == ACTION_STOP || tokenStore.load() == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        scheduleLocations()
        handler.removeCallbacks(statusTick)
        handler.post(statusTick)
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        handler.removeCallbacks(locationTick)
        handler.removeCallbacks(statusTick)
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        recorder.stopForServiceShutdown()
        network.shutdown()
        super.onDestroy()
    }

    private fun subscribeToLocations() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                locationManager.requestLocationUpdates(
                    provider,
                    MainActivity.LOCATION_UPDATE_INTERVAL_MS,
                    MainActivity.LOCATION_UPDATE_DISTANCE_METERS,
                    locationListener,
                    Looper.getMainLooper(),
                )
            }
        } catch (_: SecurityException) {
        }
    }

    private fun scheduleLocations() {
        handler.removeCallbacks(locationTick)
        val intervalSeconds = locationPreferences.intervalSeconds
        if (intervalSeconds > 0) handler.postDelayed(locationTick, intervalSeconds * 1_000L)
    }

    /** Runs on the worker thread. The answer may carry a new interval and a recorder command. */
    private fun reportStatus() {
        val answer = agentCall { apiClient.reportStatus(it, recorder.snapshot(), uploading) }?.body
        if (answer != null) {
            if (answer.has("interval_seconds")) {
                val intervalSeconds = normalizeLocationIntervalSeconds(answer.getInt("interval_seconds"))
                if (intervalSeconds != locationPreferences.intervalSeconds) {
                    locationPreferences.intervalSeconds = intervalSeconds
                    handler.post { if (instance === this) scheduleLocations() }
                }
            }
            answer.optJSONObject("recorder_command")?.let(::runCommand)
        }
        handler.post {
            if (instance === this) {
                handler.postDelayed(statusTick, if (recorderPreferences.fastControl) FAST_STATUS_MS else STATUS_MS)
            }
        }
    }

    private fun runCommand(command: JSONObject) {
        when (command.optString("action")) {
            "start" -> recorder.start(command.optBoolean("upload"), command.optBoolean("keep_on_phone", true))
            "pause" -> recorder.pause()
            "resume" -> recorder.resume()
            "stop" -> recorder.stop().onSuccess { if (it.uploadRequested) upload(it) }
        }
    }

    /** Runs on the worker thread; a recording not kept on the phone is removed once it is sent. */
    private fun upload(recording: CompletedRecording) {
        uploading = true
        try {
            val response = agentCall { apiClient.uploadRecording(it, recording, catalog.file(recording)) }
            if (response?.status == 204 && !recording.keepOnPhone) catalog.delete(recording)
        } finally {
            uploading = false
        }
    }

    /** Makes an agent call; a revoked token is forgotten and the service stops. */
    private fun agentCall(call: (String) -> ApiResponse?): ApiResponse? {
        val agent = tokenStore.load() ?: return null
        val response = call(agent.token)
        if (response?.unauthorized == true) {
            tokenStore.clear()
            handler.post { stopSelf() }
        }
        return response
    }

    private fun startForegroundWithNotification() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.tracking_notification_channel), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.tracking_notification_channel_description) },
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, PrilaLinTrackingService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_prilalin_notification)
            .setContentTitle(getString(R.string.tracking_notification_title))
            .setContentText(getString(R.string.tracking_notification_text))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.tracking_notification_stop), stop).build())
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val microphone = recorder.snapshot().enabled
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                    (if (microphone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0),
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "prilalin_tracking"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "ru.prilalin.mobile.STOP_TRACKING"
        private const val STATUS_MS = 30_000L
        private const val FAST_STATUS_MS = 2_000L
        @Volatile private var instance: PrilaLinTrackingService? = null

        fun isRunning(): Boolean = instance != null

        /** The running service's recorder, or null when the service does not run. */
        internal fun recorder(): RecorderController? = instance?.recorder

        fun getRecorderDisplayState(): String {
            val service = instance ?: return "offline"
            return if (service.uploading) "uploading" else service.recorder.snapshot().status
        }

        fun start(context: Context) {
            context.startForegroundService(Intent(context, PrilaLinTrackingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PrilaLinTrackingService::class.java))
        }

        fun locationIntervalChanged(context: Context) {
            instance?.handler?.post { instance?.scheduleLocations() }
        }
    }
}
