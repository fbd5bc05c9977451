package ru.prilalin.mobile

import android.app.Activity
import android.app.Application
import android.app.Service
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Runs each test against a fresh server stand-in that the app is pointed at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server = PrilaLinServer()
    protected val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtServer() {
        System.setProperty("prilalin.server", server.url)
    }

    private val services = mutableListOf<ServiceController<*>>()

    /** Creates and starts a service as the system would; it is destroyed after the test. */
    protected fun <T : Service> runService(service: Class<T>): T =
        Robolectric.buildService(service).create().startCommand(0, 1).also { services += it }.get()

    @After
    fun closeServer() {
        services.forEach { runCatching { it.destroy() } }
        server.close()
        System.clearProperty("prilalin.server")
    }

    /** Pairs through the app's own client and store, as MainActivity does. */
    protected fun pairAgent(): PrilaLinServer.Agent {
        val outcome = PrilaLinApiClient("test").pair(server.issueCode("Телефон")) as PairingOutcome.Success
        SecureTokenStore(app).save(outcome.agent)
        return server.agent("Телефон")!!
    }

    /** Runs the main looper, 100 ms a step, until the condition holds, while worker threads do their part. */
    protected fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
