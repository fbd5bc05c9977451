package ru.prilalin.mobile

/** The camera stream's modes: capture size, frame rate and the sender's bitrate limit. */
enum class CameraQuality(val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
    LOW(640, 360, 15, 500_000),
    MEDIUM(1280, 720, 24, 1_500_000),
    HIGH(1920, 1080, 30, 3_000_000);

    companion object {
        /** "auto" takes the best mode the phone can hold; a warm phone never gets HIGH. */
        fun select(quality: String, warm: Boolean): CameraQuality {
            val requested = when (quality) {
                "low" -> LOW
                "medium" -> MEDIUM
                else -> HIGH
            }
            return if (warm && requested == HIGH) MEDIUM else requested
        }
    }
}
