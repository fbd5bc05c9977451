package ru.prilalin.mobile

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Turns camera mode on and off. */
class CameraActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var toggle: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        toggle = Button(this)
        toggle.setOnClickListener {
            if (CameraObservationService.isRunning()) CameraObservationService.stop(this) else turnOn()
            render()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(status)
            addView(toggle)
        })
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun turnOn() {
        if (SecureTokenStore(applicationContext).load() == null) {
            Toast.makeText(this, "Сначала подключите телефон к серверу", Toast.LENGTH_LONG).show()
            return
        }
        val missing = PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            CameraObservationService.start(this)
        } else {
            requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST) return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            CameraObservationService.start(this)
        } else {
            Toast.makeText(this, "Нужны разрешения на камеру и микрофон", Toast.LENGTH_LONG).show()
        }
        render()
    }

    private fun render() {
        val running = CameraObservationService.isRunning()
        status.text = if (running) "Режим камеры включён" else "Режим камеры выключен"
        toggle.text = if (running) "Выключить камеру" else "Включить камеру"
    }

    private companion object {
        const val PERMISSION_REQUEST = 5001
        val PERMISSIONS = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
}
