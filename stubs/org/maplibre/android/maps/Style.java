/* Stand-in for the MapLibre Android SDK, whose native renderer cannot load on a desktop JVM: keeps what it is given so that a run can read it. */
package org.maplibre.android.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

public class Style {
    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    Style(String uri) { this.uri = uri; }

    public String getUri() { return uri; }
    public void addSource(Source source) { sources.put(source.getId(), source); }
    public Source getSource(String id) { return sources.get(id); }
    public void addLayer(Layer layer) { layers.put(layer.getId(), layer); }
    public Layer getLayer(String id) { return layers.get(id); }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
