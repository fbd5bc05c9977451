package ru.prilalin.mobile

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun MainActivity.pair(code: String) {
        findViewById<EditText>(R.id.pairingCodeInput).setText(code)
        findViewById<Button>(R.id.pairButton).performClick()
    }

    @Test
    fun startShowsTheMainScreenWhoseButtonsOpenTheOtherScreens() {
        val activity = launch()
        assertEquals("Версия 1.0 (код 1)", activity.text(R.id.appVersionValue))
        assertEquals("Не подключено", activity.text(R.id.pairingStatusValue))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pairingCodeInput).visibility)
        assertTrue(activity.findViewById<Button>(R.id.startButton).isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.stopButton).isEnabled)
        assertEquals("Карта появится после первых координат", activity.text(R.id.mapMessage))
        assertEquals("Не в сети", activity.text(R.id.recorderStatusValue))
        mapOf(
            R.id.settingsButton to SettingsActivity::class.java,
            R.id.recorderButton to RecorderActivity::class.java,
            R.id.cameraButton to CameraActivity::class.java,
        ).forEach { (button, screen) ->
            activity.findViewById<Button>(button).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        Robolectric.buildActivity(RecorderActivity::class.java).setup().get()
            .findViewById<Button>(R.id.recorderStartButton).performClick()
        assertEquals("Сначала нажмите «Старт» на главном экране", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pairingWithAnIssuedCodeConnectsAndSurvivesARestart() {
        val activity = launch()
        activity.pair(server.issueCode("Телефон"))
        waitUntil { activity.text(R.id.pairingStatusValue) == "Подключено: Телефон" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pairingCodeInput).visibility)
        assertEquals("Подключено: Телефон", launch().text(R.id.pairingStatusValue))
    }

    @Test
    fun pairingFailuresGiveTheirMessages() {
        val activity = launch()
        activity.pair("abc")
        assertEquals("Неверный формат кода", activity.text(R.id.pairingStatusValue))
        activity.pair("AAAAAAAA")
        waitUntil { activity.text(R.id.pairingStatusValue) == "Код не принят сервером" }
        repeat(4) {
            activity.pair("AAAAAAAA")
            waitUntil { activity.findViewById<Button>(R.id.pairButton).isEnabled }
        }
        activity.pair(server.issueCode("Телефон"))
        waitUntil { activity.text(R.id.pairingStatusValue) == "Слишком много попыток. Попробуйте позже" }
        server.close()
        activity.pair("AAAAAAAA")
        waitUntil { activity.text(R.id.pairingStatusValue) == "Сервер недоступен" }
    }

    @Test
    fun locationFixesAreSelectedShownAndPutOnTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        activity.findViewById<Button>(R.id.startButton).performClick()
        assertEquals("Ожидание координат…", activity.text(R.id.statusValue))
        fun fix(provider: String, latitude: Double, accuracy: Float) {
            // Updates are asked at most every two seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            locations.simulateLocation(
                Location(provider).apply {
                    this.latitude = latitude
                    longitude = 37.617494
                    this.accuracy = accuracy
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
            shadowOf(Looper.getMainLooper()).idle()
        }
        fix(LocationManager.GPS_PROVIDER, 55.751244, 8f)
        assertEquals("55.751244", activity.text(R.id.latitudeValue))
        assertEquals("37.617494", activity.text(R.id.longitudeValue))
        assertEquals("Координаты получены: GPS", activity.text(R.id.statusValue))
        val map = activity.findViewById<PrilaLinMapView>(R.id.mapView).map
        val marker = (map.style.getSource("prilalin-location-source") as GeoJsonSource).geometry as Point
        assertEquals(55.751244, marker.latitude(), 1e-9)
        assertEquals(55.751244, map.cameraTarget.latitude, 1e-9)

        fix(LocationManager.NETWORK_PROVIDER, 55.7, 40f)
        assertEquals("55.751244", activity.text(R.id.latitudeValue))
        fix(LocationManager.NETWORK_PROVIDER, 55.76, 4f)
        assertEquals("55.760000", activity.text(R.id.latitudeValue))
        assertEquals(55.751244, map.cameraTarget.latitude, 1e-9)
        activity.findViewById<Button>(R.id.centerMapButton).performClick()
        assertEquals(55.76, map.cameraTarget.latitude, 1e-9)

        // Tracking without a paired agent goes on after another screen was open.
        screen.pause().stop().restart().resume()
        fix(LocationManager.GPS_PROVIDER, 55.77, 3f)
        assertEquals("55.770000", activity.text(R.id.latitudeValue))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Определение местоположения выключено", activity.text(R.id.statusValue))
        activity.findViewById<Button>(R.id.stopButton).performClick()
        assertEquals("Остановлено", activity.text(R.id.statusValue))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fix(LocationManager.GPS_PROVIDER, 56.0, 1f)
        assertEquals("55.770000", activity.text(R.id.latitudeValue))
    }

    @Test
    fun deniedPermissionAndDisabledProvidersAreShown() {
        val activity = launch()
        activity.findViewById<Button>(R.id.startButton).performClick()
        assertEquals("Запрошено разрешение на местоположение", activity.text(R.id.statusValue))
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
        assertEquals("Нет разрешения на местоположение", activity.text(R.id.statusValue))
        assertTrue(activity.findViewById<Button>(R.id.startButton).isEnabled)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        activity.findViewById<Button>(R.id.startButton).performClick()
        assertEquals("Определение местоположения выключено", activity.text(R.id.statusValue))
    }
}
