/* Stand-in for the MapLibre Android SDK, whose native renderer cannot load on a desktop JVM: keeps what it is given so that a run can read it. */
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {
    private Style style;
    private LatLng cameraTarget;

    MapLibreMap() {}

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        Style loaded = new Style(uri);
        style = loaded;
        new Handler(Looper.getMainLooper()).post(() -> callback.onStyleLoaded(loaded));
    }

    public Style getStyle() { return style; }

    public final void animateCamera(CameraUpdate update, int durationMs) {
        cameraTarget = ((CameraUpdateFactory.Target) update).target;
    }

    /** Where the last camera move was aimed. */
    public LatLng getCameraTarget() { return cameraTarget; }
}
