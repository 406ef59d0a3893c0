// Stand-in for Google Maps SDK (play-services-maps): Google Play services map renderer is not
// available here, so this keeps what the app gives the map so that it can be read back.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator projection of the camera over a view of the given size, 256 pixels per tile. */
public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /**
     * Bearing and tilt are not taken, unlike the real map, so the region is always an upright
     * rectangle of the view.
     */
    public VisibleRegion getVisibleRegion() {
        double worldSize = 256 * Math.pow(2, camera.zoom);
        double centerX = worldX(camera.target, worldSize), centerY = worldY(camera.target, worldSize);
        return new VisibleRegion(
                toLatLng(centerX - width / 2.0, centerY + height / 2.0, worldSize),
                toLatLng(centerX + width / 2.0, centerY + height / 2.0, worldSize),
                toLatLng(centerX - width / 2.0, centerY - height / 2.0, worldSize),
                toLatLng(centerX + width / 2.0, centerY - height / 2.0, worldSize));
    }

    /** Where the place lies on the view, in pixels from its top left corner. */
    public Point toScreenLocation(LatLng location) {
        double worldSize = 256 * Math.pow(2, camera.zoom);
        return new Point((int) Math.floor(worldX(location, worldSize) - worldX(camera.target, worldSize) + width / 2.0),
                (int) Math.floor(worldY(location, worldSize) - worldY(camera.target, worldSize) + height / 2.0));
    }

    private static double worldX(LatLng location, double worldSize) {
        return (location.longitude + 180) / 360 * worldSize;
    }

    private static double worldY(LatLng location, double worldSize) {
        double sinLat = Math.sin(Math.toRadians(location.latitude));
        return (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
    }

    private static LatLng toLatLng(double x, double y, double worldSize) {
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
