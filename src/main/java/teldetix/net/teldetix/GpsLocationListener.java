package teldetix.net.teldetix;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the latest GPS fix in AppGlobals.lastLocation, where the records, the GPS dialog, car mode
 * and the maps read it.
 */
class GpsLocationListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the previous one. No accuracy or age filtering happens here.
        AppGlobals.lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}
