// Stand-in for android-maps-utils, which needs the real Maps SDK: clustering hands each item to
// the map stand-in as a marker.
package com.google.maps.android.heatmaps;

public class Gradient {
    public final int[] colors;
    public final float[] startPoints;

    public Gradient(int[] colors, float[] startPoints) {
        this.colors = colors;
        this.startPoints = startPoints;
    }
}
