/* Stand-in for the MapLibre Android SDK, whose native renderer cannot load on a desktop JVM: keeps what it is given so that a run can read it. */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
