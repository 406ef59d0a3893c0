// Stand-in for android-maps-utils, which needs the real Maps SDK: clustering hands each item to
// the map stand-in as a marker.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HeatmapTileProvider implements TileProvider {
    public final List<LatLng> data;
    public final int radius;
    public final Gradient gradient;

    private HeatmapTileProvider(Builder builder) {
        data = builder.data;
        radius = builder.radius;
        gradient = builder.gradient;
    }

    public static class Builder {
        private List<LatLng> data;
        private int radius = 20;
        private Gradient gradient;

        public Builder data(Collection<LatLng> points) { data = new ArrayList<>(points); return this; }
        public Builder radius(int radius) { this.radius = radius; return this; }
        public Builder gradient(Gradient gradient) { this.gradient = gradient; return this; }

        public HeatmapTileProvider build() {
            if (data == null || data.isEmpty()) throw new IllegalArgumentException("No input points.");
            return new HeatmapTileProvider(this);
        }
    }
}
