package ru.prilalin.mobile

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TrackingTest : AppTest() {
    @Test
    fun serviceSendsLocationsAtTheIntervalAndStopsWhenTheTokenIsRevoked() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val agent = pairAgent()
        agent.intervalSeconds = 5
        val service = runService(PrilaLinTrackingService::class.java)
        assertTrue(PrilaLinTrackingService.isRunning())
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Остановить", notification.actions.single().title)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The first status answer carries the server's interval.
        waitUntil { LocationPreferences(app).intervalSeconds == 5 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 55.75
                longitude = 37.61
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(agent.locations.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { agent.locations.size == 1 }
        assertEquals(55.75, agent.locations[0].getDouble("latitude"), 1e-9)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { agent.locations.size == 2 }

        server.revoke(agent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { shadowOf(service).isStoppedBySelf }
        assertNull(SecureTokenStore(app).load())
    }

    @Test
    fun notificationStopActionStopsTheService() {
        pairAgent()
        val service = runService(PrilaLinTrackingService::class.java)
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions.single().actionIntent).savedIntent
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun settingsSaveTheIntervalThroughTheServer() {
        val agent = pairAgent()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val group = activity.findViewById<RadioGroup>(R.id.locationIntervalGroup)
        assertEquals(R.id.locationInterval30, group.checkedRadioButtonId)
        activity.findViewById<RadioButton>(R.id.locationInterval10).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Интервал сохранён на сервере" }
        assertEquals(10, agent.intervalSeconds)
        assertEquals(10, LocationPreferences(app).intervalSeconds)

        server.revoke(agent)
        activity.findViewById<RadioButton>(R.id.locationInterval60).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Доступ отозван сервером. Подключите телефон снова" }
        assertNull(SecureTokenStore(app).load())
        assertEquals(R.id.locationInterval10, group.checkedRadioButtonId)

        activity.findViewById<RadioButton>(R.id.locationInterval5).performClick()
        assertEquals("Сначала подключите телефон к серверу", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.locationInterval10, group.checkedRadioButtonId)

        pairAgent()
        server.close()
        activity.findViewById<RadioButton>(R.id.locationInterval3).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Сервер недоступен, интервал не изменён" }
        assertEquals(R.id.locationInterval10, group.checkedRadioButtonId)
    }

    @Test
    fun settingsKeepRecorderChoicesAndAskForTheMicrophone() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<RadioButton>(R.id.qualityM4a).performClick()
        activity.findViewById<CheckBox>(R.id.fastRecorderControl).performClick()
        val enabled = activity.findViewById<CheckBox>(R.id.recorderEnabled)
        enabled.performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(3001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertFalse(enabled.isChecked)
        assertEquals("Без доступа к микрофону диктофон не работает", ShadowToast.getTextOfLatestToast())
        activity.findViewById<android.widget.Button>(R.id.backButton).performClick()
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        val restarted = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(restarted.findViewById<RadioButton>(R.id.qualityM4a).isChecked)
        assertTrue(restarted.findViewById<CheckBox>(R.id.fastRecorderControl).isChecked)
    }
}
