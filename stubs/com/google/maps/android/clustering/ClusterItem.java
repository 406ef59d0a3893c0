// Stand-in for android-maps-utils, which needs the real Maps SDK: clustering hands each item to
// the map stand-in as a marker.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
    String getTitle();
    String getSnippet();
}
