package ru.prilalin.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

class RecorderTest : AppTest() {
    private lateinit var agent: PrilaLinServer.Agent
    private val catalog by lazy { RecordingCatalog(app) }

    @Before
    fun runService() {
        // The microphone gives 10 ms of audio every 10 ms, as a phone's would.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                return minOf(sizeInBytes, 1_920)
            }
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        RecorderPreferences(app).enabled = true
        agent = pairAgent()
        runService(PrilaLinTrackingService::class.java)
    }

    private fun Activity.click(id: Int) {
        findViewById<Button>(id).performClick()
        // The main screen redraws the recorder's state every 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun recorderScreenRecordsAWavFileWithAMatchingHeader() {
        val activity = Robolectric.buildActivity(RecorderActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.recorderStartButton)
        assertEquals("Идёт запись", activity.text(R.id.recorderControlStatus))
        assertTrue(PrilaLinTrackingService.recorder()!!.start(uploadAfterStop = false).isFailure)
        activity.click(R.id.recorderPauseButton)
        assertEquals("Пауза", main.text(R.id.recorderStatusValue))
        assertTrue(PrilaLinTrackingService.recorder()!!.pause().isFailure)
        activity.click(R.id.recorderResumeButton)
        assertTrue(PrilaLinTrackingService.recorder()!!.resume().isFailure)
        Thread.sleep(200)
        activity.click(R.id.recorderStopButton)
        assertEquals("Готов", main.text(R.id.recorderStatusValue))

        val recording = catalog.list().single()
        val bytes = catalog.file(recording).readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals(bytes.size - 8, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(recording.channels, header.getShort(22).toInt())
        assertEquals(48_000 * recording.channels * 2, header.getInt(28))
        assertEquals(bytes.size - 44, header.getInt(40))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recordingsEmpty).visibility)
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.recordingsContainer).childCount)
    }

    @Test
    fun recordingsAreExportedAndDeleted() {
        RecorderPreferences(app).quality = RecordingQuality.M4A
        val recorder = PrilaLinTrackingService.recorder()!!
        recorder.start(uploadAfterStop = false)
        val recording = recorder.stop().getOrThrow()
        assertTrue(recording.fileName.endsWith(".m4a"))
        catalog.file(recording).writeText("audio")
        val activity = Robolectric.buildActivity(RecorderActivity::class.java).setup().get()
        val row = activity.findViewById<LinearLayout>(R.id.recordingsContainer).getChildAt(0) as LinearLayout

        row.getChildAt(1).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val target = File(app.cacheDir, "exported.m4a")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertEquals("audio", target.readText())

        row.getChildAt(2).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(catalog.list().isEmpty())
        assertEquals("Запись удалена", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serverCommandsRecordAndUploadAndDisabledRecorderRefuses() {
        RecorderPreferences(app).fastControl = true
        agent.commands += JSONObject().put("action", "start").put("upload", true).put("keep_on_phone", false)
        waitUntil { PrilaLinTrackingService.getRecorderDisplayState() == "recording" }
        agent.commands += JSONObject().put("action", "stop")
        waitUntil { agent.recordings.isNotEmpty() && catalog.list().isEmpty() }
        val (description, bytes) = agent.recordings.values.single()
        assertEquals(description.getLong("size_bytes"), bytes.size.toLong())
        assertEquals("RIFF", String(bytes, 0, 4))
        assertTrue(catalog.directory.list()!!.isEmpty())

        RecorderPreferences(app).enabled = false
        assertEquals("disabled", PrilaLinTrackingService.getRecorderDisplayState())
        assertTrue(PrilaLinTrackingService.recorder()!!.start(uploadAfterStop = false).isFailure)
    }
}
