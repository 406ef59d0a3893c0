// Stand-in for android-maps-utils' heat map, which needs the real Maps SDK to draw its tiles: a
// tile provider for the points given, which refuses to be built without any.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import java.util.Collection;

public class HeatmapTileProvider implements TileProvider {
    public static class Builder {
        private Collection<LatLng> data;

        public Builder data(Collection<LatLng> points) { data = points; return this; }
        /**
         * Ignored here, as is the gradient.
         */
        public Builder radius(int radius) { return this; }
        public Builder gradient(Gradient gradient) { return this; }

        public HeatmapTileProvider build() {
            if (data == null || data.isEmpty()) throw new IllegalArgumentException("No input points.");
            return new HeatmapTileProvider();
        }
    }
}
