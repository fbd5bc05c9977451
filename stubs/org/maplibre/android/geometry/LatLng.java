/* Stand-in for the MapLibre Android SDK, whose native renderer cannot load on a desktop JVM: keeps what it is given so that a run can read it. */
package org.maplibre.android.geometry;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() { return latitude; }
    public final double getLongitude() { return longitude; }
}
