/* Stand-in for the MapLibre Android SDK, whose native renderer cannot load on a desktop JVM: keeps what it is given so that a run can read it. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
    public static final CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return new Target(latLng, zoom);
    }

    public static final class Target implements CameraUpdate {
        public final LatLng target;
        public final double zoom;

        Target(LatLng target, double zoom) {
            this.target = target;
            this.zoom = zoom;
        }
    }
}
