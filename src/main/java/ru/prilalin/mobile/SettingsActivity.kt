/*
 * Binds the settings screen's recorder switch, fast-control switch, quality choice and location
 * interval radio group to stored preferences. Recorder and quality changes are written locally at
 * once and restart the tracking service if it is running. A location interval choice is sent to
 * the server on a background executor and is stored only if the server accepts it. Two flags keep
 * programmatic radio updates and pending requests from starting new requests. The preference
 * listener is active only between onStart and onStop, and the executor is shut down in onDestroy.
 */
package ru.prilalin.mobile

import android.Manifest
import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * Maps a radio button id to seconds, where 0 means disabled. Any id not listed returns null, and
 * the group listener then returns without sending a request.
 */
internal fun locationIntervalForRadioButton(checkedId: Int): Int? = when (checkedId) {
    R.id.locationIntervalDisabled -> 0
    R.id.locationInterval300 -> 300
    R.id.locationInterval60 -> 60
    R.id.locationInterval30 -> 30
    R.id.locationInterval15 -> 15
    R.id.locationInterval10 -> 10
    R.id.locationInterval5 -> 5
    R.id.locationInterval3 -> 3
    else -> null
}

/**
 * Reverse of the mapping above, applied to the normalized value. Any normalized value not listed,
 * for example 20, selects the 30-second button.
 */
internal fun radioButtonForLocationInterval(intervalSeconds: Int): Int =
    when (normalizeLocationIntervalSeconds(intervalSeconds)) {
        0 -> R.id.locationIntervalDisabled
        3 -> R.id.locationInterval3
        5 -> R.id.locationInterval5
        10 -> R.id.locationInterval10
        15 -> R.id.locationInterval15
        60 -> R.id.locationInterval60
        300 -> R.id.locationInterval300
        else -> R.id.locationInterval30
    }

class SettingsActivity : Activity(), SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var preferences: RecorderPreferences
    private lateinit var locationPreferences: LocationPreferences
    private lateinit var tokenStore: SecureTokenStore
    private lateinit var apiClient: PrilaLinApiClient
    /**
     * A single thread, so interval requests run one at a time and off the UI thread.
     */
    private val networkExecutor = Executors.newSingleThreadExecutor()
    private lateinit var recorderEnabled: CheckBox
    private lateinit var locationGroup: RadioGroup
    /**
     * True from the moment a request is queued until its outcome is handled on the UI thread.
     * Selections made in that time are ignored.
     */
    private var locationUpdateInProgress = false
    /**
     * Set only inside renderLocationInterval, so that checking a button from code does not send a
     * request to the server.
     */
    private var renderingLocationInterval = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        preferences = RecorderPreferences(applicationContext)
        locationPreferences = LocationPreferences(applicationContext)
        tokenStore = SecureTokenStore(applicationContext)
        apiClient = PrilaLinApiClient(appVersion())
        recorderEnabled = findViewById(R.id.recorderEnabled)
        locationGroup = findViewById(R.id.locationIntervalGroup)
        val qualityGroup = findViewById<RadioGroup>(R.id.qualityGroup)
        val qualityWav = findViewById<RadioButton>(R.id.qualityWav)
        val qualityM4a = findViewById<RadioButton>(R.id.qualityM4a)
        val fastControl = findViewById<CheckBox>(R.id.fastRecorderControl)
        recorderEnabled.isChecked = preferences.enabled
        fastControl.isChecked = preferences.fastControl
        // WAV checks the WAV button, and any other stored quality checks M4A.
        if (preferences.quality == RecordingQuality.WAV) qualityWav.isChecked = true else qualityM4a.isChecked = true
        renderLocationInterval(locationPreferences.intervalSeconds)
        locationGroup.setOnCheckedChangeListener { _, checkedId ->
            if (renderingLocationInterval || locationUpdateInProgress) return@setOnCheckedChangeListener
            val intervalSeconds = locationIntervalForRadioButton(checkedId) ?: return@setOnCheckedChangeListener
            updateLocationInterval(intervalSeconds)
        }
        // Turning the recorder on without microphone permission does not save anything yet. The
        // box stays checked until onRequestPermissionsResult sets the final state.
        recorderEnabled.setOnCheckedChangeListener { _, checked ->
            val hasMic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (checked && !hasMic) {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_PERMISSION_REQUEST)
            } else {
                preferences.enabled = checked
                refreshForegroundService()
            }
        }
        qualityGroup.setOnCheckedChangeListener { _, checkedId ->
            preferences.quality = if (checkedId == R.id.qualityM4a) RecordingQuality.M4A else RecordingQuality.WAV
        }
        fastControl.setOnCheckedChangeListener { _, checked ->
            preferences.fastControl = checked
            refreshForegroundService()
        }
        findViewById<Button>(R.id.backButton).setOnClickListener {
            // Only closes the screen, because every listener has already written its preference.
            Toast.makeText(this, R.string.recorder_saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        locationPreferences.register(this)
        // Re-renders because the interval may have changed while the screen was stopped and
        // unregistered.
        renderLocationInterval(locationPreferences.intervalSeconds)
    }

    override fun onStop() {
        locationPreferences.unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        networkExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Ignores every key except the interval. A change made by updateLocationInterval also
        // arrives here, and rendering it again is harmless because the render flag blocks the
        // listener.
        if (key != "interval_seconds") return
        runOnUiThread { renderLocationInterval(locationPreferences.intervalSeconds) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != MICROPHONE_PERMISSION_REQUEST) return
        // An empty result array, as when the request is cancelled, counts as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        preferences.enabled = granted
        // If this changes the box's state, the checkbox listener runs again and saves the same
        // value.
        recorderEnabled.isChecked = granted
        if (!granted) {
            Toast.makeText(this, R.string.recorder_permission_denied, Toast.LENGTH_LONG).show()
        }
        refreshForegroundService()
    }

    private fun refreshForegroundService() {
        // Calls start only on a service that is already running, so it picks up the new settings.
        // A stopped service is never started from here.
        if (PrilaLinTrackingService.isRunning()) {
            PrilaLinTrackingService.start(this)
        }
    }

    private fun updateLocationInterval(intervalSeconds: Int) {
        // A stored agent is required. Without one, the radio group snaps back to the stored
        // interval.
        val storedAgent = tokenStore.load()
        if (storedAgent == null) {
            Toast.makeText(this, R.string.location_interval_requires_pairing, Toast.LENGTH_LONG).show()
            renderLocationInterval(locationPreferences.intervalSeconds)
            return
        }

        locationUpdateInProgress = true
        setLocationControlsEnabled(false)
        networkExecutor.execute {
            // Runs on the executor thread. The outcome is handled inside runOnUiThread because
            // views and flags are touched there.
            val outcome = apiClient.updateLocationInterval(storedAgent.token, intervalSeconds)
            runOnUiThread {
                locationUpdateInProgress = false
                setLocationControlsEnabled(true)
                when (outcome) {
                    is LocationIntervalUpdateOutcome.Success -> {
                        // Stores the interval the server returned, which may differ from the one
                        // requested.
                        locationPreferences.intervalSeconds = outcome.intervalSeconds
                        PrilaLinTrackingService.locationIntervalChanged(this)
                        Toast.makeText(this, R.string.location_interval_saved, Toast.LENGTH_SHORT).show()
                    }
                    LocationIntervalUpdateOutcome.Unavailable -> {
                        renderLocationInterval(locationPreferences.intervalSeconds)
                        Toast.makeText(this, R.string.location_interval_unavailable, Toast.LENGTH_LONG).show()
                    }
                    LocationIntervalUpdateOutcome.Unauthorized -> {
                        // The server rejected the token, so the pairing is cleared and tracking
                        // stops before the choice is reverted.
                        tokenStore.clear()
                        PrilaLinTrackingService.stop(this)
                        renderLocationInterval(locationPreferences.intervalSeconds)
                        Toast.makeText(this, R.string.pairing_access_revoked, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun renderLocationInterval(intervalSeconds: Int) {
        renderingLocationInterval = true
        // check fires the group listener synchronously while the flag is still true.
        locationGroup.check(radioButtonForLocationInterval(intervalSeconds))
        renderingLocationInterval = false
    }

    private fun setLocationControlsEnabled(enabled: Boolean) {
        // The group and each child button are disabled, since disabling the group alone does not
        // change its children.
        locationGroup.isEnabled = enabled
        for (index in 0 until locationGroup.childCount) {
            locationGroup.getChildAt(index).isEnabled = enabled
        }
    }

    /**
     * Falls back to "unknown" when versionName is null.
     */
    private fun appVersion(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"

    private companion object {
        /**
         * Tells this screen's microphone request apart from other permission results.
         */
        const val MICROPHONE_PERMISSION_REQUEST = 3001
    }
}
