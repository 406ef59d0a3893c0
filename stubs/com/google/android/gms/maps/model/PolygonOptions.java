// Stand-in for Google Maps SDK (play-services-maps): Google Play services map renderer is not
// available here, so this keeps what the app gives the map so that it can be read back.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    float strokeWidth = 10;

    public PolygonOptions add(LatLng point) { points.add(point); return this; }
    public PolygonOptions strokeWidth(float width) { strokeWidth = width; return this; }
}
