// Stand-in for Google Maps SDK (play-services-maps): Google Play services map renderer is not
// available here, so this keeps what the app gives the map so that it can be read back.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    private float zIndex;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.points = options.points;
        this.zIndex = options.zIndex;
        this.owner = owner;
    }

    public List<LatLng> getPoints() { return points; }
    /**
     * Colour ignored here.
     */
    public void setColor(int color) { }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public void remove() { owner.remove(this); }
}
