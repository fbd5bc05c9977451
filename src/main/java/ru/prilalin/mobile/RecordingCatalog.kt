package ru.prilalin.mobile

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject

data class RecorderSnapshot(
    val enabled: Boolean,
    val status: String,
    val id: String?,
    val startedAt: String?,
    val format: String?,
    val sampleRateHz: Int?,
    val channels: Int?,
    val error: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("status", status)
        .put("id", id ?: JSONObject.NULL)
        .put("started_at", startedAt ?: JSONObject.NULL)
        .put("format", format ?: JSONObject.NULL)
        .put("sample_rate_hz", sampleRateHz ?: JSONObject.NULL)
        .put("channels", channels ?: JSONObject.NULL)
        .put("error", error ?: JSONObject.NULL)
}

data class CompletedRecording(
    val id: String,
    val fileName: String,
    val format: String,
    val sampleRateHz: Int,
    val channels: Int,
    val durationMillis: Long,
    val sizeBytes: Long,
    val createdAt: String,
    val endedAt: String,
    val uploadRequested: Boolean,
    val keepOnPhone: Boolean,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("file_name", fileName)
        .put("format", format)
        .put("sample_rate_hz", sampleRateHz)
        .put("channels", channels)
        .put("duration_ms", durationMillis)
        .put("size_bytes", sizeBytes)
        .put("created_at", createdAt)
        .put("ended_at", endedAt)
        .put("upload_requested", uploadRequested)
        .put("keep_on_phone", keepOnPhone)

    companion object {
        fun fromJson(json: JSONObject) = CompletedRecording(
            id = json.getString("id"),
            fileName = json.getString("file_name"),
            format = json.getString("format"),
            sampleRateHz = json.getInt("sample_rate_hz"),
            channels = json.getInt("channels"),
            durationMillis = json.getLong("duration_ms"),
            sizeBytes = json.getLong("size_bytes"),
            createdAt = json.getString("created_at"),
            endedAt = json.getString("ended_at"),
            uploadRequested = json.getBoolean("upload_requested"),
            keepOnPhone = json.getBoolean("keep_on_phone"),
        )
    }
}

/** The recordings kept on the phone: each audio file with a JSON description beside it. */
class RecordingCatalog(context: Context) {
    val directory = File(context.filesDir, "recordings").apply { mkdirs() }

    fun save(recording: CompletedRecording) {
        descriptionOf(recording.id).writeText(recording.toJson().toString())
    }

    fun list(): List<CompletedRecording> = directory.listFiles { file -> file.name.endsWith(".json") }
        .orEmpty()
        .map { CompletedRecording.fromJson(JSONObject(it.readText())) }
        .sortedByDescending { it.createdAt }

    fun file(recording: CompletedRecording) = File(directory, recording.fileName)

    fun delete(recording: CompletedRecording) {
        file(recording).delete()
        descriptionOf(recording.id).delete()
    }

    private fun descriptionOf(id: String) = File(directory, "$id.json")
}

/** One owner at a time may use the microphone: the recorder or camera mode. */
object MicrophoneLease {
    private var owner: Any? = null

    @Synchronized
    fun acquire(candidate: Any): Boolean {
        if (owner != null && owner !== candidate) return false
        owner = candidate
        return true
    }

    @Synchronized
    fun release(candidate: Any) {
        if (owner === candidate) owner = null
    }
}

fun RandomAccessFile.writeIntLE(value: Int) = writeInt(Integer.reverseBytes(value))

fun RandomAccessFile.writeShortLE(value: Int) = writeShort(java.lang.Short.reverseBytes(value.toShort()).toInt())
