// Stand-in for the legacy Places SDK (com.google.android.gms:play-services-places), which is not
// served here and needs the Maps SDK.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
