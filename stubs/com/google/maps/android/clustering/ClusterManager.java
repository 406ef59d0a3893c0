// Stand-in for android-maps-utils, which needs the real Maps SDK: the items that lie close
// together at the camera's zoom form a cluster, which the renderer shows as one marker or as each
// item's own marker.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    /** The side, in screen pixels at the camera's zoom, of the squares whose items form a cluster. */
    private static final int CLUSTER_SIZE = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) { this.renderer = renderer; }
    public void addItem(T item) { items.add(item); }
    public boolean removeItem(T item) { return items.remove(item); }
    public void clearItems() { items.clear(); }

    /** Groups the items by the square of the view they lie in and renders the groups. */
    public void cluster() {
        Projection projection = map.getProjection();
        Map<String, List<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            Point point = projection.toScreenLocation(item.getPosition());
            String square = Math.floorDiv(point.x, CLUSTER_SIZE) + "," + Math.floorDiv(point.y, CLUSTER_SIZE);
            groups.computeIfAbsent(square, k -> new ArrayList<>()).add(item);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> group : groups.values()) {
            clusters.add(new Cluster<T>() {
                public LatLng getPosition() {
                    double latitude = 0, longitude = 0;
                    for (T item : group) {
                        latitude += item.getPosition().latitude / group.size();
                        longitude += item.getPosition().longitude / group.size();
                    }
                    return new LatLng(latitude, longitude);
                }
                public Collection<T> getItems() { return group; }
                public int getSize() { return group.size(); }
            });
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() { cluster(); }

    @Override
    public boolean onMarkerClick(Marker marker) { return false; }
}
