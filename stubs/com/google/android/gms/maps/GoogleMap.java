// Stand-in for Google Maps SDK (play-services-maps): Google Play services map renderer is not
// available here, so this keeps what the app gives the map so that it can be read back.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map's state: camera, overlays, markers and listeners. Camera changes and location
 * fixes reach the listeners on the main thread, as the real map delivers them.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0, MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2,
            MAP_TYPE_TERRAIN = 3, MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }

    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final List<Polygon> polygons = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    public int mapType = MAP_TYPE_NORMAL;
    public MapStyleOptions style;
    public boolean myLocationEnabled;

    private final Context context;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
        }
    };

    GoogleMap(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom != null ? update.zoom : camera.zoom);
        handler.post(() -> {
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /**
     * The real animateCamera moves the camera gradually; here it is moveCamera, so the camera
     * jumps at once and the listeners run once afterwards.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public Projection getProjection() {
        int width = view.getWidth() > 0 ? view.getWidth() : 256, height = view.getHeight() > 0 ? view.getHeight() : 256;
        return new Projection(camera, width, height);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMapStyle(MapStyleOptions style) { this.style = style; }
    public void setMapType(int type) { mapType = type; }
    /**
     * Padding is dropped here, while the real map uses it to shift the camera centre and its
     * controls.
     */
    public void setPadding(int left, int top, int right, int bottom) { }

    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper());
        } else if (!enabled) {
            locationManager.removeUpdates(locationListener);
        }
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { markerDragListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { cameraMoveListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }
    /**
     * The listener is discarded, so info window taps never reach the app here, unlike the real
     * map, which calls it when an info window is tapped.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { myLocationButtonClickListener = l; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationChangeListener = l; }

    // The user's touches, as the renderer would report them.
    public boolean clickMarker(Marker marker) { return markerClickListener != null && markerClickListener.onMarkerClick(marker); }
    public void longClickMap(LatLng point) { if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point); }

    /**
     * The real map has no such method: here a whole drag happens in one call, with a single
     * onMarkerDrag where a real drag reports many.
     */
    public void dragMarker(Marker marker, LatLng to) {
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }
}
