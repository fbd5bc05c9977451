package ru.prilalin.mobile

import android.content.Context
import android.content.SharedPreferences

enum class RecordingQuality { WAV, M4A }

class RecorderPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("prilalin_recorder", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = preferences.getBoolean("enabled", false)
        set(value) = preferences.edit().putBoolean("enabled", value).apply()

    var fastControl: Boolean
        get() = preferences.getBoolean("fast_control", false)
        set(value) = preferences.edit().putBoolean("fast_control", value).apply()

    var quality: RecordingQuality
        get() = if (preferences.getString("quality", null) == RecordingQuality.M4A.name) RecordingQuality.M4A else RecordingQuality.WAV
        set(value) = preferences.edit().putString("quality", value.name).apply()
}

private val LOCATION_INTERVALS = setOf(0, 3, 5, 10, 15, 30, 60, 300)

/** The intervals that Settings offers; 0 sends nothing, and anything else becomes 30 s. */
fun normalizeLocationIntervalSeconds(intervalSeconds: Int): Int =
    if (intervalSeconds in LOCATION_INTERVALS) intervalSeconds else 30

class LocationPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("prilalin_location", Context.MODE_PRIVATE)

    var intervalSeconds: Int
        get() = normalizeLocationIntervalSeconds(preferences.getInt("interval_seconds", 30))
        set(value) = preferences.edit().putInt("interval_seconds", normalizeLocationIntervalSeconds(value)).apply()

    fun register(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        preferences.registerOnSharedPreferenceChangeListener(listener)

    fun unregister(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
}
