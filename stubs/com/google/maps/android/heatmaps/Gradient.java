// Stand-in for android-maps-utils' heat map, which needs the real Maps SDK to draw its tiles: the
// colours of the heat map.
package com.google.maps.android.heatmaps;

public class Gradient {
    public Gradient(int[] colors, float[] startPoints) {
    }
}
