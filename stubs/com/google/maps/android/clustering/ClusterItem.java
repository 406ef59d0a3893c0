// Stand-in for android-maps-utils, which needs the real Maps SDK: the items that lie close
// together at the camera's zoom form a cluster, which the renderer shows as one marker or as each
// item's own marker.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
    String getTitle();
    String getSnippet();
}
