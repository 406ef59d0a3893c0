// Stand-in for android-maps-utils, which needs the real Maps SDK: clustering hands each item to
// the map stand-in as a marker.
package com.google.maps.android.clustering;

public interface Cluster<T extends ClusterItem> {
    int getSize();
}
