/* Stand-in for the MapLibre Android SDK, whose native renderer cannot load on a desktop JVM: keeps what it is given so that a run can read it. */
package org.maplibre.android.style.sources;

import org.maplibre.geojson.Geometry;

public class GeoJsonSource extends Source {
    private Geometry geometry;

    public GeoJsonSource(String id) { super(id); }

    public final void setGeoJson(Geometry geometry) { this.geometry = geometry; }

    /** The geometry last set. */
    public Geometry getGeometry() { return geometry; }
}
