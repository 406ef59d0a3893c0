// Stand-in for Google Maps SDK (play-services-maps): Google Play services map renderer is not
// available here, so this keeps what the app gives the map so that it can be read back.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private float zIndex;

    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
    }

    /**
     * Colour ignored here.
     */
    public void setFillColor(int color) { }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public void remove() { owner.remove(this); }
}
