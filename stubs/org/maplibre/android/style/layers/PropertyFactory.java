/* Stand-in for the MapLibre Android SDK, whose native renderer cannot load on a desktop JVM: keeps what it is given so that a run can read it. */
package org.maplibre.android.style.layers;

public class PropertyFactory {
    public static PropertyValue<String> circleColor(int color) { return new PropertyValue<>("circle-color", rgba(color)); }
    public static PropertyValue<Float> circleRadius(Float radius) { return new PropertyValue<>("circle-radius", radius); }
    public static PropertyValue<String> circleStrokeColor(int color) { return new PropertyValue<>("circle-stroke-color", rgba(color)); }
    public static PropertyValue<Float> circleStrokeWidth(Float width) { return new PropertyValue<>("circle-stroke-width", width); }

    private static String rgba(int color) {
        return String.format("rgba(%d, %d, %d, %d)", (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, (color >>> 24) / 255);
    }
}
