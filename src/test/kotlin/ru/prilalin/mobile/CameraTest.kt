package ru.prilalin.mobile

import android.Manifest
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.webrtc.Camera2Enumerator
import org.webrtc.PeerConnection

class CameraTest : AppTest() {
    private val offer = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
        "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=recvonly\r\n" +
        "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:1\r\na=recvonly\r\n"

    /** Lets the camera service's thread poll the server until the condition holds. */
    private fun pollUntil(condition: () -> Boolean) = waitUntil {
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        condition()
    }

    @Test
    fun cameraModeAnswersAViewerAndFollowsTheServer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val agent = pairAgent()
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val toggle = (activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as LinearLayout).getChildAt(1)
        toggle.performClick()
        assertEquals(CameraObservationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = runService(CameraObservationService::class.java)
        pollUntil { agent.cameraReports.any { it.getBoolean("capture_ready") } }
        RecorderPreferences(app).enabled = true
        RecorderPreferences(app).quality = RecordingQuality.M4A
        val recorder = RecorderController(app, RecorderPreferences(app), RecordingCatalog(app))
        assertEquals("Сначала выключите режим камеры наблюдения", recorder.start(false).exceptionOrNull()!!.message)

        val session = server.offerCamera(agent, offer, quality = "high")
        pollUntil { agent.answers.containsKey(session) }
        val answer = agent.answers.getValue(session)
        assertEquals(2, answer.lines().count { it == "a=sendonly" })
        assertTrue(answer.contains("a=candidate:"))
        val peer = PeerConnection.latest
        val video = peer.transceivers.first { it.sender.track()?.kind() == "video" }.sender

        agent.cameraSession!!.put("quality", "low").put("facing", "front")
        pollUntil { Camera2Enumerator.latest.device == "1" && video.parameters.encodings[0].maxBitrateBps == 500_000 }
        assertEquals(640, Camera2Enumerator.latest.width)

        agent.cameraSession = null
        pollUntil { peer.closed }
        server.offerCamera(agent, "not an offer")
        pollUntil { agent.cameraReports.any { it.optString("error") == "Не удалось согласовать эфир" } }

        toggle.performClick()
        assertEquals(CameraObservationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.onDestroy()
        pollUntil { recorder.start(false).isSuccess }
    }
}
