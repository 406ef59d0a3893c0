// Stand-in for android-maps-utils, which needs the real Maps SDK: clustering hands each item to
// the map stand-in as a marker.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) { this.renderer = renderer; }
    public void addItem(T item) { items.add(item); }
    public void clearItems() { items.clear(); }

    /** Replaces the markers of the previous pass with one marker per item. */
    public void cluster() {
        for (Marker marker : markers) marker.remove();
        markers.clear();
        for (T item : items) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle()).snippet(item.getSnippet());
            if (renderer != null) renderer.onBeforeClusterItemRendered(item, options);
            markers.add(map.addMarker(options));
        }
    }

    @Override
    public void onCameraIdle() { cluster(); }

    @Override
    public boolean onMarkerClick(Marker marker) { return false; }
}
