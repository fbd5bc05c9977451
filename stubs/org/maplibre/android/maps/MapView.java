/* Stand-in for the MapLibre Android SDK, whose native renderer cannot load on a desktop JVM: keeps what it is given so that a run can read it. */
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapLibreMap map = new MapLibreMap();
    private String lifecycle = "new";

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The last lifecycle call forwarded to the map. */
    public String getLifecycle() { return lifecycle; }
    public MapLibreMap getMap() { return map; }
    public void onCreate(Bundle savedInstanceState) { lifecycle = "created"; }
    public void onSaveInstanceState(Bundle outState) {}
    public void onStart() { lifecycle = "started"; }
    public void onResume() { lifecycle = "resumed"; }
    public void onPause() { lifecycle = "paused"; }
    public void onStop() { lifecycle = "stopped"; }
    public void onDestroy() { lifecycle = "destroyed"; }
    public void onLowMemory() {}
}
