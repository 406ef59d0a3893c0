// Stand-in for Google Maps SDK (play-services-maps): Google Play services map renderer is not
// available here, so this keeps what the app gives the map so that it can be read back.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
