package ru.prilalin.mobile

import android.location.Location

data class LocationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val measuredAtMillis: Long,
    val provider: String?,
)

fun Location.toLocationSample() = LocationSample(
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = if (hasAccuracy()) accuracy else null,
    measuredAtMillis = time,
    provider = provider,
)

class LocationSelection(val sample: LocationSample)

/**
 * Picks the samples worth showing from GPS and network fixes. A sample is taken when it is at
 * least as accurate as the selected one, or when the selected one has been kept for
 * STALE_AFTER_MS. A less accurate sample that is not newer by that much is rejected.
 */
class LocationQualitySelector {
    private var selected: LocationSample? = null
    private var selectedAtElapsedMillis = 0L

    @Synchronized
    fun consider(sample: LocationSample, elapsedRealtimeMillis: Long): LocationSelection? {
        val current = selected
        val taken = current == null ||
            elapsedRealtimeMillis - selectedAtElapsedMillis >= STALE_AFTER_MS ||
            (sample.accuracyMeters ?: Float.MAX_VALUE) <= (current.accuracyMeters ?: Float.MAX_VALUE)
        if (!taken) return null
        selected = sample
        selectedAtElapsedMillis = elapsedRealtimeMillis
        return LocationSelection(sample)
    }

    private companion object {
        const val STALE_AFTER_MS = 30_000L
    }
}
