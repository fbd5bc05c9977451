package ru.prilalin.mobile

import android.content.Context
import android.util.AttributeSet
import org.maplibre.android.maps.MapView

/** The main screen's map. MainActivity's touch listener calls performClick on every tap. */
class PrilaLinMapView(context: Context, attrs: AttributeSet?) : MapView(context, attrs) {
    override fun performClick(): Boolean = super.performClick()
}
