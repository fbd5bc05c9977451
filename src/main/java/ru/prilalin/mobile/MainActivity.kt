/*
 * Runs the main screen. It asks for location permission, and for notification permission when an
 * agent is paired. It then starts the tracking service, subscribes to GPS and network updates for
 * display, and draws the chosen fix on a MapLibre map. Raw fixes pass through
 * LocationQualitySelector before renderLocation fills the text fields and updateMapLocation moves
 * the marker. The trackingRequested and receivingUpdates flags are shared by the button handlers,
 * permission callbacks and lifecycle methods, and updateButtons derives the start and stop states
 * from them. Pairing sends a code through PrilaLinApiClient on one background thread and hands
 * results back to the UI thread.
 */
package ru.prilalin.mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point

/** The text, hint and indicator colour for a recorder state, as the main screen shows them. */
internal fun recorderStatusStyle(state: String): Triple<Int, Int, Int> {
    // Matching is by exact string, and any other value falls to the else branch, so "Recording"
    // with a capital letter shows the offline text and hint. The "ready" and "recording" states
    // share one indicator colour and differ only in their text and hint.
    return when (state) {
        "paused" -> Triple(
            R.string.recorder_status_paused,
            R.string.recorder_status_paused_hint,
            Color.rgb(245, 158, 11),
        )
        "error" -> Triple(
            R.string.recorder_status_error,
            R.string.recorder_status_error_hint,
            Color.rgb(220, 38, 38),
        )
        "ready" -> Triple(
            R.string.recorder_status_ready,
            R.string.recorder_status_ready_hint,
            Color.rgb(22, 163, 74),
        )
        "disabled" -> Triple(
            R.string.recorder_status_disabled,
            R.string.recorder_status_disabled_hint,
            Color.rgb(100, 116, 139),
        )
        "recording" -> Triple(
            R.string.recorder_status_recording,
            R.string.recorder_status_recording_hint,
            Color.rgb(22, 163, 74),
        )
        "uploading" -> Triple(
            R.string.recorder_status_uploading,
            R.string.recorder_status_uploading_hint,
            Color.rgb(37, 99, 235),
        )
        else -> Triple(
            R.string.recorder_status_offline,
            R.string.recorder_status_offline_hint,
            Color.rgb(100, 116, 139),
        )
    }
}

/**
 * Extends the platform Activity, so every lifecycle call the map view needs is forwarded to
 * mapView by hand in the overrides below.
 */
class MainActivity : Activity() {
    private lateinit var locationManager: LocationManager
    private lateinit var statusValue: TextView
    private lateinit var recorderStatusIndicator: TextView
    private lateinit var recorderStatusValue: TextView
    private lateinit var recorderStatusHint: TextView
    private lateinit var latitudeValue: TextView
    private lateinit var longitudeValue: TextView
    private lateinit var accuracyValue: TextView
    private lateinit var updatedAtValue: TextView
    private lateinit var mapView: PrilaLinMapView
    private lateinit var mapMessage: TextView
    private lateinit var centerMapButton: Button
    private lateinit var startButton: Button
    private lateinit var stopButton: Button
    private lateinit var pairingStatusValue: TextView
    private lateinit var pairingCodeInput: EditText
    private lateinit var pairButton: Button
    private lateinit var pairingProgress: ProgressBar
    private lateinit var pairingHint: TextView
    private lateinit var apiClient: PrilaLinApiClient
    private lateinit var tokenStore: SecureTokenStore
    /**
     * A single thread runs pairing requests one at a time, off the main thread; onDestroy calls
     * shutdownNow on it.
     */
    private val networkExecutor = Executors.newSingleThreadExecutor()
    /**
     * One instance serves every fix from every provider for the activity's life; when its consider
     * returns null, nothing is redrawn.
     */
    private val locationQualitySelector = LocationQualitySelector()
    private val recorderStatusHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each render, polling the service state every 500 ms; onResume posts it
     * and onPause and onDestroy remove it, so the loop runs only while the activity is resumed.
     */
    private val recorderStatusRunnable = object : Runnable {
        override fun run() {
            renderRecorderStatus()
            recorderStatusHandler.postDelayed(this, 500)
        }
    }
    /**
     * Null until getMapAsync delivers the map; centerMapOn does nothing before then.
     */
    private var mapLibreMap: MapLibreMap? = null
    /**
     * Set only once the style has loaded; until then updateMapLocation just stores the sample.
     */
    private var locationSource: GeoJsonSource? = null
    /**
     * Holds the latest shown sample even before the map is ready, so initializeMap can replay it
     * and the centre button can reuse it.
     */
    private var lastMapLocation: LocationSample? = null
    /**
     * Makes the automatic centring happen once per activity instance; later fixes move the marker
     * but not the camera.
     */
    private var hasCenteredMap = false

    /**
     * True while the user wants tracking, even when permission or providers are not yet available.
     */
    private var trackingRequested = false
    /**
     * True only while this screen's listener is registered with at least one enabled provider.
     */
    private var receivingUpdates = false
    /**
     * Blocks a second pairing attempt until the first one reports back on the UI thread.
     */
    private var pairingInProgress = false
    private var pairingMessage: CharSequence = ""
    /**
     * Non-null means paired. It decides whether the service is started and whether notification
     * permission is asked for.
     */
    private var storedAgent: StoredAgent? = null

    /**
     * Callbacks arrive on the main looper passed to requestLocationUpdates, so they touch views
     * directly.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            renderSelectedLocation(location)
        }

        // When a provider returns after both were off, tracking is still requested but
        // receivingUpdates is false, so this subscribes again.
        override fun onProviderEnabled(provider: String) {
            if (trackingRequested && !receivingUpdates) {
                subscribeToLocationUpdates()
            }
        }

        // Losing one of the two providers changes nothing here. Only when neither is enabled is
        // receivingUpdates cleared, which lets onProviderEnabled resubscribe later.
        override fun onProviderDisabled(provider: String) {
            if (!hasEnabledProvider()) {
                receivingUpdates = false
                statusValue.setText(R.string.status_location_disabled)
                updateButtons()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised before setContentView inflates the layout that holds the map view.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.appVersionValue).text = getString(
            R.string.app_version_value,
            appVersion(),
            appVersionCode(),
        )

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        statusValue = findViewById(R.id.statusValue)
        recorderStatusIndicator = findViewById(R.id.recorderStatusIndicator)
        recorderStatusValue = findViewById(R.id.recorderStatusValue)
        recorderStatusHint = findViewById(R.id.recorderStatusHint)
        latitudeValue = findViewById(R.id.latitudeValue)
        longitudeValue = findViewById(R.id.longitudeValue)
        accuracyValue = findViewById(R.id.accuracyValue)
        updatedAtValue = findViewById(R.id.updatedAtValue)
        mapView = findViewById(R.id.mapView)
        mapMessage = findViewById(R.id.mapMessage)
        centerMapButton = findViewById(R.id.centerMapButton)
        startButton = findViewById(R.id.startButton)
        stopButton = findViewById(R.id.stopButton)
        pairingStatusValue = findViewById(R.id.pairingStatusValue)
        pairingCodeInput = findViewById(R.id.pairingCodeInput)
        pairButton = findViewById(R.id.pairButton)
        pairingProgress = findViewById(R.id.pairingProgress)
        pairingHint = findViewById(R.id.pairingHint)
        findViewById<Button>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.recorderButton).setOnClickListener {
            startActivity(Intent(this, RecorderActivity::class.java))
        }
        findViewById<Button>(R.id.cameraButton).setOnClickListener {
            startActivity(Intent(this, CameraActivity::class.java))
        }
        // The stored agent is read once here; afterwards only a successful pairDevice changes
        // storedAgent.
        tokenStore = SecureTokenStore(applicationContext)
        apiClient = PrilaLinApiClient(appVersion())
        storedAgent = tokenStore.load()
        pairingMessage = storedAgent?.let { getString(R.string.pairing_connected, it.name) }
            ?: getString(R.string.pairing_not_connected)

        // The saved state goes to the map view first; initializeMap runs once the map is ready.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { map -> initializeMap(map) }
        // On down and move, the parent views are stopped from intercepting, so drags pan the map;
        // on up and cancel, interception is allowed again. Returning false leaves the event to the
        // map view itself.
        mapView.setOnTouchListener { view, event ->
            val disallowParentIntercept = event.actionMasked == MotionEvent.ACTION_DOWN ||
                event.actionMasked == MotionEvent.ACTION_MOVE
            view.parent.requestDisallowInterceptTouchEvent(disallowParentIntercept)
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                view.performClick()
            }
            false
        }
        // Does nothing until a fix has been stored in lastMapLocation.
        centerMapButton.setOnClickListener {
            lastMapLocation?.let(::centerMapOn)
        }

        // The flag is set before the permission chain, because subscribeToLocationUpdates returns
        // early without it.
        startButton.setOnClickListener {
            trackingRequested = true
            beginTrackingRequest()
        }
        // Stops both the background service and this screen's own listener; each is independent of
        // the other.
        stopButton.setOnClickListener {
            trackingRequested = false
            PrilaLinTrackingService.stop(this)
            unsubscribeFromLocationUpdates()
            statusValue.setText(R.string.status_stopped)
            updateButtons()
        }
        pairButton.setOnClickListener { pairDevice() }

        // Sets the initial button and pairing state from the flags and the loaded agent.
        updateButtons()
        updatePairingUi()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
        // The tracking service can outlive this activity, so the flag is rebuilt from the service
        // on every start. Tracking without a paired agent runs no service and stays requested.
        // Updates for this screen are resubscribed only if location permission is still held.
        val wasTracking = trackingRequested
        // Parsed as isRunning() || (wasTracking && storedAgent == null). For example, a paired
        // user whose service was stopped elsewhere gets false here and sees the stopped status. An
        // unpaired user who had tracking on keeps it true and is resubscribed.
        trackingRequested = PrilaLinTrackingService.isRunning() || wasTracking && storedAgent == null
        if (trackingRequested && hasLocationPermission()) {
            subscribeToLocationUpdates()
        } else if (wasTracking && !trackingRequested) {
            statusValue.setText(R.string.status_stopped)
        }
        updateButtons()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Posts one immediate render; the runnable then keeps reposting itself.
        recorderStatusHandler.post(recorderStatusRunnable)
    }

    override fun onPause() {
        // The status loop is removed before the map pauses, so no render runs while the activity
        // is paused.
        recorderStatusHandler.removeCallbacks(recorderStatusRunnable)
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Screen updates stop while the activity is not visible. onStart resubscribes them if
        // tracking is still requested.
        unsubscribeFromLocationUpdates()
        mapView.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        recorderStatusHandler.removeCallbacks(recorderStatusRunnable)
        // Interrupts any running pairing call; a late result is also dropped by
        // runOnUiThreadIfAlive.
        networkExecutor.shutdownNow()
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * A stopped service always reads as "offline", whatever getRecorderDisplayState would return.
     */
    private fun renderRecorderStatus() {
        val state = if (PrilaLinTrackingService.isRunning()) {
            PrilaLinTrackingService.getRecorderDisplayState()
        } else {
            "offline"
        }
        // The Triple is ordered as text, hint, colour.
        val status = recorderStatusStyle(state)
        recorderStatusIndicator.setTextColor(status.third)
        recorderStatusValue.setText(status.first)
        recorderStatusHint.setText(status.second)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code tells which step of the permission chain is answering.
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                // Either fine or coarse location is enough to go on, because hasLocationPermission
                // accepts both.
                if (hasLocationPermission()) {
                    continueTrackingRequest()
                } else {
                    trackingRequested = false
                    statusValue.setText(R.string.status_permission_denied)
                    Toast.makeText(
                        this,
                        R.string.location_permission_required,
                        Toast.LENGTH_LONG,
                    ).show()
                    updateButtons()
                }
            }
            // A refusal here cancels the whole request even though location was granted, so
            // neither the service nor the screen subscription starts.
            NOTIFICATION_PERMISSION_REQUEST_CODE -> {
                if (hasNotificationPermission()) {
                    activateTracking()
                } else {
                    trackingRequested = false
                    statusValue.setText(R.string.status_notification_permission_denied)
                    Toast.makeText(
                        this,
                        R.string.notification_permission_required,
                        Toast.LENGTH_LONG,
                    ).show()
                    updateButtons()
                }
            }
        }
    }

    /**
     * First step of the chain: location permission, then notification permission when paired, then
     * activateTracking. Each request pauses the chain until onRequestPermissionsResult resumes it.
     */
    private fun beginTrackingRequest() {
        if (!hasLocationPermission()) {
            statusValue.setText(R.string.status_permission_requested)
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
                LOCATION_PERMISSION_REQUEST_CODE,
            )
            return
        }
        continueTrackingRequest()
    }

    private fun continueTrackingRequest() {
        // Only a paired agent starts the service, so only then is notification permission needed;
        // below Android 13 hasNotificationPermission always returns true.
        val needsNotificationPermission = storedAgent != null && !hasNotificationPermission()
        if (needsNotificationPermission) {
            statusValue.setText(R.string.status_notification_permission_requested)
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST_CODE,
            )
            return
        }
        activateTracking()
    }

    /**
     * The service runs only with a stored agent, while the on-screen subscription starts either
     * way.
     */
    private fun activateTracking() {
        if (storedAgent != null) {
            PrilaLinTrackingService.start(this)
        }
        subscribeToLocationUpdates()
    }

    private fun subscribeToLocationUpdates() {
        // Prevents a second registration and any subscription after stop has cleared
        // trackingRequested.
        if (!trackingRequested || receivingUpdates) {
            return
        }
        val providersToRequest = enabledProviders()
        // trackingRequested stays set on this path, so the start button stays disabled and onStart
        // tries again.
        if (providersToRequest.isEmpty()) {
            statusValue.setText(R.string.status_location_disabled)
            Toast.makeText(this, R.string.location_enable_hint, Toast.LENGTH_LONG).show()
            updateButtons()
            return
        }
        try {
            // Each enabled provider is registered with a 2000 ms interval and a 1 m distance,
            // delivering callbacks on the main looper.
            providersToRequest.forEach { provider ->
                locationManager.requestLocationUpdates(
                    provider,
                    LOCATION_UPDATE_INTERVAL_MS,
                    LOCATION_UPDATE_DISTANCE_METERS,
                    locationListener,
                    Looper.getMainLooper(),
                )
            }
            receivingUpdates = true
            statusValue.setText(R.string.status_waiting_for_location)
            updateButtons()
            // Shows a cached fix right away instead of waiting for the first live update.
            renderMostRecentKnownLocation(providersToRequest)
        } catch (_: SecurityException) {
            trackingRequested = false
            receivingUpdates = false
            statusValue.setText(R.string.status_permission_denied)
            updateButtons()
        }
    }

    private fun unsubscribeFromLocationUpdates() {
        // The listener stays registered while both providers are off, though receivingUpdates is
        // false then, so it is removed whatever the flag says.
        locationManager.removeUpdates(locationListener)
        receivingUpdates = false
    }

    /**
     * getLastKnownLocation needs location permission, so it is checked again; without it the
     * method returns silently.
     */
    private fun renderMostRecentKnownLocation(providersToRequest: List<String>) {
        val hasFineLocation =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation =
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasFineLocation && !hasCoarseLocation) return
        try {
            // Picks the newest cached fix across providers. For example, a GPS fix with time 5000
            // and a network fix with time 8000 gives the network fix. It then goes through the
            // same selector as live fixes.
            val bestKnownLocation = providersToRequest
                .mapNotNull(locationManager::getLastKnownLocation)
                .maxByOrNull(Location::getTime)
            bestKnownLocation?.let(::renderSelectedLocation)
        } catch (_: SecurityException) {
        }
    }

    /**
     * The monotonic clock is passed as the current time, so the selector's comparison does not
     * depend on the wall clock.
     */
    private fun renderSelectedLocation(location: Location) {
        val elapsedRealtimeMillis = SystemClock.elapsedRealtime()
        val selection = locationQualitySelector.consider(location.toLocationSample(), elapsedRealtimeMillis)
            ?: return
        renderLocation(selection.sample)
    }

    private fun renderLocation(location: LocationSample) {
        // Locale.US keeps a dot as the decimal separator on any device. For example, 55.7558 shows
        // as "55.755800".
        latitudeValue.text = String.format(Locale.US, "%.6f", location.latitude)
        longitudeValue.text = String.format(Locale.US, "%.6f", location.longitude)
        // A sample without accuracy shows the unknown text.
        accuracyValue.text = location.accuracyMeters?.let {
            getString(R.string.accuracy_value, it)
        } ?: getString(R.string.value_unknown)
        // The measurement time is shown as a medium time in the device's time zone and locale, not
        // the time it was received.
        updatedAtValue.text = DateFormat.getTimeInstance(DateFormat.MEDIUM)
            .format(Date(location.measuredAtMillis))
        statusValue.text = getString(
            R.string.status_location_received,
            providerDisplayName(location.provider),
        )
        // The map is updated last, after the text fields.
        updateMapLocation(location)
    }

    /**
     * Loading the style is asynchronous, so the source and layer are created in its callback. A
     * fix that came in earlier is replayed from lastMapLocation.
     */
    private fun initializeMap(map: MapLibreMap) {
        mapLibreMap = map
        map.setStyle(OPEN_FREE_MAP_STYLE_URL) { style ->
            val source = GeoJsonSource(LOCATION_SOURCE_ID)
            style.addSource(source)
            // The layer draws the point from LOCATION_SOURCE_ID as a circle of radius 9 with a
            // white stroke of width 3.
            style.addLayer(
                CircleLayer(LOCATION_LAYER_ID, LOCATION_SOURCE_ID).withProperties(
                    PropertyFactory.circleColor(getColor(R.color.location_marker)),
                    PropertyFactory.circleRadius(9f),
                    PropertyFactory.circleStrokeColor(getColor(android.R.color.white)),
                    PropertyFactory.circleStrokeWidth(3f),
                ),
            )
            locationSource = source
            lastMapLocation?.let(::updateMapLocation)
        }
    }

    private fun updateMapLocation(location: LocationSample) {
        // Stored before the null check, so a fix that arrives before the style loads is not lost.
        lastMapLocation = location
        val source = locationSource ?: return
        source.setGeoJson(Point.fromLngLat(location.longitude, location.latitude))
        // The placeholder message is hidden and the centre button shown only once the marker has
        // actually been drawn.
        mapMessage.visibility = View.GONE
        centerMapButton.visibility = View.VISIBLE
        if (!hasCenteredMap) {
            centerMapOn(location)
            hasCenteredMap = true
        }
    }

    private fun centerMapOn(location: LocationSample) {
        // Animates to zoom 15 over 800 ms; it does nothing if the map is not ready.
        mapLibreMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(location.latitude, location.longitude),
                MAP_DEFAULT_ZOOM,
            ),
            MAP_CAMERA_ANIMATION_MS,
        )
    }

    /**
     * A null or other provider name, such as a fused provider, shows the generic label.
     */
    private fun providerDisplayName(provider: String?): String = when (provider) {
        LocationManager.GPS_PROVIDER -> getString(R.string.provider_gps)
        LocationManager.NETWORK_PROVIDER -> getString(R.string.provider_network)
        else -> getString(R.string.provider_other)
    }

    private fun hasLocationPermission(): Boolean {
        val hasFineLocation =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation =
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        return hasFineLocation || hasCoarseLocation
    }

    private fun hasNotificationPermission(): Boolean {
        // Notification permission became a runtime permission only in Android 13, so older
        // versions count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun hasEnabledProvider(): Boolean = enabledProviders().isNotEmpty()

    /**
     * Only GPS and network are considered, in that order; other providers are never requested.
     */
    private fun enabledProviders(): List<String> = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
    ).filter(locationManager::isProviderEnabled)

    /**
     * Stop also stays enabled while the service runs when this screen has no listener, so the
     * service can still be stopped after it outlived the activity.
     */
    private fun updateButtons() {
        startButton.isEnabled = !trackingRequested && !receivingUpdates
        stopButton.isEnabled = trackingRequested || receivingUpdates || PrilaLinTrackingService.isRunning()
    }

    private fun pairDevice() {
        // Ignored while a request is running or once an agent is paired; the button is hidden in
        // the paired state anyway.
        if (pairingInProgress || storedAgent != null) return

        val code = pairingCodeInput.text.toString()
        // A malformed code is rejected locally, with no network call.
        if (!isValidPairingCode(code)) {
            pairingMessage = getString(R.string.pairing_invalid_format)
            updatePairingUi()
            return
        }

        pairingInProgress = true
        pairingMessage = getString(R.string.pairing_connecting)
        updatePairingUi()

        networkExecutor.execute {
            // Blocks the executor thread until the client reports one of the four outcomes.
            val result = apiClient.pair(code)
            when (result) {
                is PairingOutcome.Success -> {
                    val agent = StoredAgent(
                        id = result.agent.id,
                        name = result.agent.name,
                        token = result.agent.token,
                    )
                    // The token is saved on the background thread before any UI state changes. If
                    // saving throws, storedAgent stays null and the user can pair again.
                    try {
                        tokenStore.save(agent)
                        // If the activity is already gone, the agent is still saved, so the next
                        // onCreate loads it as paired.
                        runOnUiThreadIfAlive {
                            storedAgent = agent
                            pairingInProgress = false
                            pairingCodeInput.text.clear()
                            pairingMessage = getString(R.string.pairing_connected, agent.name)
                            updatePairingUi()
                        }
                    } catch (_: Exception) {
                        finishPairingWithMessage(R.string.pairing_secure_storage_error)
                    }
                }
                // Every failure outcome goes through finishPairingWithMessage, which leaves
                // storedAgent null.
                PairingOutcome.InvalidCode -> {
                    finishPairingWithMessage(R.string.pairing_code_rejected)
                }
                PairingOutcome.RateLimited -> {
                    finishPairingWithMessage(R.string.pairing_rate_limited)
                }
                PairingOutcome.Unavailable -> {
                    finishPairingWithMessage(R.string.pairing_service_unavailable)
                }
            }
        }
    }

    /**
     * Clears the in-progress flag and shows the message, but only if the activity is still alive.
     */
    private fun finishPairingWithMessage(@StringRes messageRes: Int) {
        runOnUiThreadIfAlive {
            pairingInProgress = false
            pairingMessage = getString(messageRes)
            updatePairingUi()
        }
    }

    /**
     * Derives every pairing view from storedAgent, pairingInProgress and pairingMessage, so those
     * fields must be set before it is called.
     */
    private fun updatePairingUi() {
        val isPaired = storedAgent != null
        pairingStatusValue.text = pairingMessage
        pairingCodeInput.visibility = if (isPaired) View.GONE else View.VISIBLE
        pairButton.visibility = if (isPaired) View.GONE else View.VISIBLE
        pairButton.isEnabled = !pairingInProgress
        pairingCodeInput.isEnabled = !pairingInProgress
        pairingProgress.visibility = if (pairingInProgress) View.VISIBLE else View.GONE
        pairingHint.setText(
            if (isPaired) R.string.pairing_connected_hint else R.string.pairing_code_hint,
        )
    }

    /**
     * Background results are dropped once the activity is finishing or destroyed, so they never
     * touch views that are gone.
     */
    private fun runOnUiThreadIfAlive(action: () -> Unit) {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) action()
        }
    }

    private fun appVersion(): String {
        @Suppress("DEPRECATION")
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // A package without a version name reports "unknown"; the same value is passed to
        // PrilaLinApiClient.
        return packageInfo.versionName ?: "unknown"
    }

    /**
     * longVersionCode exists from Android 9; older versions widen the int versionCode.
     */
    @Suppress("DEPRECATION")
    private fun appVersionCode(): Long {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    }

    internal companion object {
        /**
         * The two request codes only need to differ, so onRequestPermissionsResult can tell the
         * two permission steps apart.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 1001
        const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1002
        const val LOCATION_UPDATE_INTERVAL_MS = 2_000L
        const val LOCATION_UPDATE_DISTANCE_METERS = 1f
        const val MAP_DEFAULT_ZOOM = 15.0
        const val MAP_CAMERA_ANIMATION_MS = 800
        /**
         * The layer refers to the source by this id, so the two constants must stay in step.
         */
        const val LOCATION_SOURCE_ID = "prilalin-location-source"
        const val LOCATION_LAYER_ID = "prilalin-location-layer"
        const val OPEN_FREE_MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"
    }
}
