/*
 * Records microphone audio into one file per session, either as 16-bit PCM WAV written by a
 * background thread or as AAC in MPEG-4 through MediaRecorder, and saves each finished session to
 * the catalog. A string state moves from ready or error to recording, between recording and
 * paused, and back to ready on stop or to error on a failure. The public methods are synchronized
 * on the controller, while the WAV writer thread shares the open file, the byte counter and two
 * atomic flags with them. A microphone lease is taken at start and given back on stop or on a
 * failed start, so camera observation mode and the recorder never capture together. Duration is
 * elapsed real time minus the summed pause time.
 */
package ru.prilalin.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds at most one session at a time, and its fields are reset between sessions by resetCurrent.
 */
internal class RecorderController(
    private val context: Context,
    private val preferences: RecorderPreferences,
    private val catalog: RecordingCatalog,
) {
    /**
     * Takes the values "ready", "recording", "paused" and "error", and start accepts only "ready"
     * or "error".
     */
    private var state = "ready"
    private var recordingId: String? = null
    private var startedAt: String? = null
    private var lastError: String? = null
    private var outputFile: File? = null
    private var format: String? = null
    private var sampleRateHz: Int? = null
    private var channels: Int? = null
    /**
     * All three timestamps come from SystemClock.elapsedRealtime; pausedElapsed sums finished
     * pauses, and pauseStarted marks the start of the current one.
     */
    private var startedElapsed = 0L
    private var pausedElapsed = 0L
    private var pauseStarted = 0L
    private var uploadRequested = false
    private var keepOnPhone = true

    private var audioRecord: AudioRecord? = null
    private var mediaRecorder: MediaRecorder? = null
    private var wavFile: RandomAccessFile? = null
    private var wavThread: Thread? = null
    /**
     * These two flags are read by the writer thread outside the lock, which is why they are
     * atomic.
     */
    private val wavActive = AtomicBoolean(false)
    private val wavPaused = AtomicBoolean(false)
    /**
     * Grown by the writer thread and read by stopWav after the join to fill in the header sizes.
     */
    private var wavDataBytes = 0L
    /**
     * Set by startPreparedM4a so startM4a can tell whether the stereo or the mono attempt
     * succeeded.
     */
    private var lastPreparedStereo = false

    @Synchronized
    fun snapshot(): RecorderSnapshot {
        // The reported status is "disabled" whenever the preference is off or the permission was
        // revoked, even if the internal state is "recording".
        val permitted = preferences.enabled && hasMicrophonePermission()
        return RecorderSnapshot(
            enabled = permitted,
            status = if (permitted) state else "disabled",
            id = recordingId,
            startedAt = startedAt,
            format = format,
            sampleRateHz = sampleRateHz,
            channels = channels,
            error = lastError,
        )
    }

    @Synchronized
    fun start(uploadAfterStop: Boolean, keepOnPhone: Boolean = true): Result<Unit> = runCatching {
        if (CameraObservationService.isRunning()) {
            error("Сначала выключите режим камеры наблюдения")
        }
        check(preferences.enabled && hasMicrophonePermission()) { "Диктофон не разрешён на телефоне" }
        check(state == "ready" || state == "error") { "Запись уже активна" }
        // The lease is taken before any recorder is opened, and the onFailure block below gives it
        // back if a later step throws.
        check(MicrophoneLease.acquire(this)) { "Микрофон занят режимом камеры" }
        // Clears session fields left over from an earlier failed session, while lastError stays
        // until the success path clears it.
        resetCurrent()
        recordingId = UUID.randomUUID().toString()
        startedAt = Instant.now().toString()
        startedElapsed = SystemClock.elapsedRealtime()
        uploadRequested = uploadAfterStop
        this.keepOnPhone = keepOnPhone
        when (preferences.quality) {
            RecordingQuality.WAV -> startWav()
            RecordingQuality.M4A -> startM4a()
        }
        // State changes only after the recorder has started, so a throw from startWav or startM4a
        // leaves it at ready or error and the cleanup below runs.
        state = "recording"
        lastError = null
    }.onFailure {
        // This failure can come from the state check while a recording is active, and that
        // recording's recorder, lease and state are left untouched. Otherwise any half-opened
        // recorder is released and the lease is given back.
        if (state != "recording" && state != "paused") {
            runCatching { audioRecord?.release() }
            audioRecord = null
            runCatching { mediaRecorder?.release() }
            mediaRecorder = null
            MicrophoneLease.release(this)
            fail(it)
        }
    }

    @Synchronized
    fun pause(): Result<Unit> = runCatching {
        check(state == "recording") { "Запись сейчас не идёт" }
        if (format == "wav") {
            // The flag is set before the recorder stops, so the writer thread sleeps in 40 ms
            // steps instead of reading from a stopped AudioRecord.
            wavPaused.set(true)
            audioRecord?.stop()
        } else {
            mediaRecorder?.pause()
        }
        pauseStarted = SystemClock.elapsedRealtime()
        state = "paused"
    }.onFailure {
        // A pause refused because the session is already paused leaves that session as it is.
        if (state != "paused") fail(it)
    }

    @Synchronized
    fun resume(): Result<Unit> = runCatching {
        check(state == "paused") { "Запись не стоит на паузе" }
        if (format == "wav") {
            // The recorder restarts before the flag clears, so the writer thread resumes reading
            // only from a running recorder.
            audioRecord?.startRecording()
            wavPaused.set(false)
        } else {
            mediaRecorder?.resume()
        }
        // For example, a pause from 10000 to 13500 ms adds 3500 ms to pausedElapsed.
        pausedElapsed += SystemClock.elapsedRealtime() - pauseStarted
        pauseStarted = 0L
        state = "recording"
    }.onFailure {
        // A resume refused because the session is already recording leaves that session as it is.
        if (state != "recording") fail(it)
    }

    @Synchronized
    fun stop(): Result<CompletedRecording> = runCatching {
        check(state == "recording" || state == "paused") { "Нет активной записи" }
        val endedElapsed = SystemClock.elapsedRealtime()
        // A pause still running at stop is counted, e.g. a start at 0, a pause from 60000 and a
        // stop at 90000 give 30000 paused and a duration of 60000 ms.
        if (state == "paused") pausedElapsed += endedElapsed - pauseStarted
        if (format == "wav") stopWav() else stopM4a()
        val file = checkNotNull(outputFile)
        val recording = CompletedRecording(
            id = checkNotNull(recordingId),
            fileName = file.name,
            format = checkNotNull(format),
            sampleRateHz = checkNotNull(sampleRateHz),
            channels = checkNotNull(channels),
            durationMillis = (endedElapsed - startedElapsed - pausedElapsed).coerceAtLeast(0),
            sizeBytes = file.length(),
            createdAt = checkNotNull(startedAt),
            endedAt = Instant.now().toString(),
            uploadRequested = uploadRequested,
            keepOnPhone = keepOnPhone,
        )
        // The catalog entry is saved before the state resets, so a throw here marks an error while
        // the recorder is already released.
        catalog.save(recording)
        state = "ready"
        MicrophoneLease.release(this)
        resetCurrent()
        recording
    }.onFailure {
        // A stop that failed after its recorder was released gives the microphone back too.
        if (audioRecord == null && mediaRecorder == null) MicrophoneLease.release(this)
        fail(it)
    }

    @Synchronized
    fun stopForServiceShutdown() {
        // Does nothing when no session is active, and the result of stop is discarded.
        if (state == "recording" || state == "paused") stop()
    }

    private fun startWav() {
        // Stereo is tried first, then mono, and only if both fail does the start throw.
        val recorder = createAudioRecord(stereo = true)
            ?: createAudioRecord(stereo = false)
            ?: error("Телефон не смог открыть микрофон")
        audioRecord = recorder.first
        channels = recorder.second
        sampleRateHz = SAMPLE_RATE
        format = "wav"
        val file = File(catalog.directory, "prilalin-${recordingId}.wav")
        outputFile = file
        // Header space is reserved now and filled in by stopWav once the data size is known.
        wavFile = RandomAccessFile(file, "rw").apply {
            setLength(0L)
            write(ByteArray(WAV_HEADER_SIZE))
        }
        wavDataBytes = 0L
        recorder.first.startRecording()
        wavActive.set(true)
        wavPaused.set(false)
        // The read buffer matches the AudioRecord buffer size chosen in createAudioRecord.
        val buffer = ByteArray(recorder.third)
        wavThread = Thread {
            // The loop ends once stopWav clears wavActive, and the stop of the recorder also ends
            // a blocking read.
            while (wavActive.get()) {
                if (wavPaused.get()) {
                    Thread.sleep(40)
                    continue
                }
                val read = recorder.first.read(buffer, 0, buffer.size)
                // Zero and negative results, which are error codes, are skipped and not counted.
                if (read > 0) {
                    wavFile?.write(buffer, 0, read)
                    wavDataBytes += read
                }
            }
        }.also { thread ->
            thread.name = "PrilaLinWavWriter"
            thread.start()
        }
    }

    @Suppress("DEPRECATION")
    private fun createAudioRecord(stereo: Boolean): Triple<AudioRecord, Int, Int>? {
        val config = if (stereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val channelCount = if (stereo) 2 else 1
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            config,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimum <= 0) return null
        // The buffer is at least twice the platform minimum and at least a quarter second of
        // audio, e.g. stereo gives 48000 * 2 / 2 = 48000 bytes out of 192000 bytes per second.
        val bufferBytes = maxOf(minimum * 2, SAMPLE_RATE * channelCount / 2)
        // The unprocessed source is tried first, with the plain microphone source as fallback when
        // construction throws.
        val recorder = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.UNPROCESSED,
                SAMPLE_RATE,
                config,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferBytes,
            )
        }.getOrNull()
            ?: runCatching {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    config,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferBytes,
                )
            }.getOrNull()
        if (recorder == null) return null
        // Construction can succeed while the object is still uninitialized, so such a recorder is
        // released and null lets the caller try the next configuration.
        return if (recorder.state == AudioRecord.STATE_INITIALIZED) {
            Triple(recorder, channelCount, bufferBytes)
        } else {
            recorder.release()
            null
        }
    }

    private fun stopWav() {
        // The flag is cleared first and the recorder stopped next, and the join waits at most 2
        // seconds for the writer thread.
        wavActive.set(false)
        runCatching { audioRecord?.stop() }
        wavThread?.join(2_000)
        audioRecord?.release()
        audioRecord = null
        val file = checkNotNull(wavFile)
        // The header is written only after the join, so the byte counter covers all data the
        // thread wrote.
        writeWavHeader(file, wavDataBytes, checkNotNull(channels), SAMPLE_RATE)
        file.close()
        wavFile = null
        wavThread = null
    }

    private fun startM4a() {
        format = "m4a"
        sampleRateHz = SAMPLE_RATE
        outputFile = File(catalog.directory, "prilalin-${recordingId}.m4a")
        mediaRecorder = startPreparedM4a(
            channelCount = 2,
            bitRate = AAC_STEREO_BIT_RATE,
        ) ?: startPreparedM4a(
            channelCount = 1,
            bitRate = AAC_MONO_BIT_RATE,
        ) ?: error("Телефон не смог включить запись AAC")
        // The channel count comes from whichever startPreparedM4a call succeeded.
        channels = if (lastPreparedStereo) 2 else 1
    }

    private fun startPreparedM4a(
        channelCount: Int,
        bitRate: Int,
    ): MediaRecorder? {
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
        return runCatching {
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(SAMPLE_RATE)
                setAudioChannels(channelCount)
                setAudioEncodingBitRate(bitRate)
                setOutputFile(checkNotNull(outputFile).absolutePath)
                prepare()
                start()
            }
            // This line runs only when prepare and start both succeeded.
            lastPreparedStereo = channelCount == 2
        }.fold(
            onSuccess = { recorder },
            onFailure = {
                runCatching { recorder.release() }
                null
            },
        )
    }

    private fun stopM4a() {
        // stop() throws when nothing was captured yet, and the recorder is released all the same.
        try {
            mediaRecorder?.stop()
        } finally {
            mediaRecorder?.release()
            mediaRecorder = null
        }
    }

    private fun fail(error: Throwable) {
        // Falls back to a generic message when the throwable has none.
        lastError = error.message ?: "Ошибка диктофона"
        state = "error"
    }

    /**
     * Leaves state, lastError and the recorder handles untouched, since callers manage those
     * themselves.
     */
    private fun resetCurrent() {
        recordingId = null
        startedAt = null
        format = null
        sampleRateHz = null
        channels = null
        startedElapsed = 0L
        pausedElapsed = 0L
        pauseStarted = 0L
        uploadRequested = false
        keepOnPhone = true
        outputFile = null
    }

    private fun hasMicrophonePermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun writeWavHeader(
        file: RandomAccessFile,
        dataBytes: Long,
        channelCount: Int,
        rate: Int,
    ) {
        // Writes the 44-byte PCM header: the RIFF size is 36 plus the data size, the fmt chunk is
        // 16 bytes with format 1, and 16-bit stereo at 48000 Hz gives a byte rate of 192000 and a
        // block align of 4.
        file.seek(0)
        file.writeBytes("RIFF")
        file.writeIntLE((36L + dataBytes).toInt())
        file.writeBytes("WAVEfmt ")
        file.writeIntLE(16)
        file.writeShortLE(1)
        file.writeShortLE(channelCount)
        file.writeIntLE(rate)
        file.writeIntLE(rate * channelCount * 2)
        file.writeShortLE(channelCount * 2)
        file.writeShortLE(16)
        file.writeBytes("data")
        file.writeIntLE(dataBytes.toInt())
    }

    private companion object {
        const val SAMPLE_RATE = 48_000
        const val AAC_STEREO_BIT_RATE = 320_000
        const val AAC_MONO_BIT_RATE = 192_000
        /**
         * Equals the bytes writeWavHeader writes: 4+4+8+4+2+2+4+4+2+2+4+4 = 44.
         */
        const val WAV_HEADER_SIZE = 44
    }
}
