// Stand-in for Google Maps SDK (play-services-maps): Google Play services map renderer is not
// available here, so this keeps what the app gives the map so that it can be read back.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private final CircleOptions options;

    public Circle(CircleOptions options, List<Circle> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getCenter() { return options.center; }
    public void remove() { owner.remove(this); }
}
