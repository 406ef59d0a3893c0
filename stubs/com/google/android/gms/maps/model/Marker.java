// Stand-in for Google Maps SDK (play-services-maps): Google Play services map renderer is not
// available here, so this keeps what the app gives the map so that it can be read back.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private final MarkerOptions options;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.position = options.position;
        this.owner = owner;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return options.title; }
    public String getSnippet() { return options.snippet; }
    public boolean isDraggable() { return options.draggable; }
    public void remove() { owner.remove(this); }
}
