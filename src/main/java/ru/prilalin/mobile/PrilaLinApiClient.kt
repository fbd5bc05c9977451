package ru.prilalin.mobile

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

private val PAIRING_CODE = Regex("[A-Z0-9]{8}")

/** The server issues one-time codes of eight capital Latin letters and digits. */
fun isValidPairingCode(code: String): Boolean = PAIRING_CODE.matches(code)

sealed class PairingOutcome {
    data class Success(val agent: StoredAgent) : PairingOutcome()
    object InvalidCode : PairingOutcome()
    object RateLimited : PairingOutcome()
    object Unavailable : PairingOutcome()
}

sealed class LocationIntervalUpdateOutcome {
    data class Success(val intervalSeconds: Int) : LocationIntervalUpdateOutcome()
    object Unavailable : LocationIntervalUpdateOutcome()
    object Unauthorized : LocationIntervalUpdateOutcome()
}

/** A server answer; body is null when the server sent none or it was not JSON. */
class ApiResponse(val status: Int, val body: JSONObject?) {
    /** The server has revoked the agent's token. */
    val unauthorized get() = status == 401 || status == 403
}

/**
 * Speaks the PrilaLin mobile protocol. The base address comes from the system property
 * `prilalin.server`. A failed connection is returned as null, which callers treat as unavailable.
 */
class PrilaLinApiClient(private val appVersion: String) {
    private val baseUrl = System.getProperty("prilalin.server") ?: "http://localhost:8080"

    fun pair(code: String): PairingOutcome {
        val response = send("POST", "/api/mobile/pair", null, JSONObject().put("code", code))
        return when (response?.status) {
            200 -> runCatching {
                val agent = response.body!!.getJSONObject("agent")
                PairingOutcome.Success(StoredAgent(agent.getString("id"), agent.getString("name"), agent.getString("token")))
            }.getOrDefault(PairingOutcome.Unavailable)
            400, 404 -> PairingOutcome.InvalidCode
            429 -> PairingOutcome.RateLimited
            else -> PairingOutcome.Unavailable
        }
    }

    fun updateLocationInterval(token: String, intervalSeconds: Int): LocationIntervalUpdateOutcome {
        val response = send("PUT", "/api/mobile/location-interval", token, JSONObject().put("interval_seconds", intervalSeconds))
        return when {
            response == null -> LocationIntervalUpdateOutcome.Unavailable
            response.unauthorized -> LocationIntervalUpdateOutcome.Unauthorized
            response.status == 200 && response.body?.has("interval_seconds") == true ->
                LocationIntervalUpdateOutcome.Success(response.body.getInt("interval_seconds"))
            else -> LocationIntervalUpdateOutcome.Unavailable
        }
    }

    fun sendLocation(token: String, sample: LocationSample): ApiResponse? = send(
        "POST", "/api/mobile/locations", token,
        JSONObject()
            .put("latitude", sample.latitude)
            .put("longitude", sample.longitude)
            .put("accuracy_meters", sample.accuracyMeters?.toDouble() ?: JSONObject.NULL)
            .put("provider", sample.provider ?: JSONObject.NULL)
            .put("measured_at", sample.measuredAtMillis),
    )

    fun reportStatus(token: String, recorder: RecorderSnapshot, uploading: Boolean): ApiResponse? = send(
        "POST", "/api/mobile/status", token,
        JSONObject().put("recorder", recorder.toJson()).put("uploading", uploading),
    )

    fun uploadRecording(token: String, recording: CompletedRecording, file: File): ApiResponse? =
        request("PUT", "/api/mobile/recordings/${recording.id}", token, file.readBytes(), "application/octet-stream") {
            setRequestProperty("X-Recording", recording.toJson().toString())
        }

    fun camera(token: String, state: JSONObject): ApiResponse? = send("POST", "/api/mobile/camera", token, state)

    private fun send(method: String, path: String, token: String?, body: JSONObject): ApiResponse? =
        request(method, path, token, body.toString().toByteArray(), "application/json") {}

    private fun request(
        method: String,
        path: String,
        token: String?,
        body: ByteArray,
        contentType: String,
        configure: HttpURLConnection.() -> Unit,
    ): ApiResponse? {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.setRequestProperty("X-App-Version", appVersion)
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.configure()
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().decodeToString() }
            ApiResponse(status, text?.let { runCatching { JSONObject(it) }.getOrNull() })
        } catch (_: IOException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
