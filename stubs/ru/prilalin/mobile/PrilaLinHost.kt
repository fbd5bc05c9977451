/* The start: Robolectric, the app's host here, launches MainActivity with the PrilaLin server stand-in running, and prints what the screens show. */
package ru.prilalin.mobile

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrilaLinHost {
    @Test
    fun start() = PrilaLinServer(System.getProperty("prilalin.port", "0").toInt()).use { server ->
        System.setProperty("prilalin.server", server.url)
        val code = server.issueCode("Телефон")
        println("Server stand-in at ${server.url}, one-time pairing code $code")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(main)
        for (button in listOf(R.id.settingsButton, R.id.recorderButton, R.id.cameraButton)) {
            main.findViewById<Button>(button).performClick()
            val intent = shadowOf(main).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            show(Robolectric.buildActivity(screen, intent).setup().get())
        }
        main.findViewById<EditText>(R.id.pairingCodeInput).setText(code)
        main.findViewById<Button>(R.id.pairButton).performClick()
        repeat(50) { if (server.agent("Телефон") == null) Thread.sleep(100) }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        show(main)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is EditText -> println("[поле: ${view.text.ifEmpty { view.hint }}]")
                is CompoundButton -> println("[${if (view.isChecked) "x" else " "}] ${view.text}")
                is Button -> println("[${view.text}]${if (view.isEnabled) "" else " (недоступна)"}")
                is TextView -> if (view.text.isNotEmpty()) println(view.text)
                is ViewGroup -> (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            }
        }
        walk(activity.window.decorView)
    }
}
