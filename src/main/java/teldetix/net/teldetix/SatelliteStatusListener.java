package teldetix.net.teldetix;

import android.location.GnssStatus;

/**
 * Refreshes the satellite view and recomputes the used/total satellite count each time GNSS status
 * changes.
 */
class SatelliteStatusListener extends GnssStatus.Callback {
    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);

        // If the satellite list adapter exists, refresh it on the UI thread
        if (AppGlobals.cellDatabase != null)
            AppGlobals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppGlobals.cellDatabase.notifyDataSetChanged();
                }
            });

        // Anytime satellite status is changed, update the used/total satellite count
        if(AppGlobals.locationManager != null) {
            // get sat count
            try {
                int satellites_count = status.getSatelliteCount();
                // With zero satellites the text is "0/0"; otherwise, for example, 7 of 12 used in
                // the fix gives "7/12".
                if (satellites_count > 0) {
                    int satellites_used = 0;
                    for (int i=0; i < satellites_count; i++) {
                        if (status.usedInFix(i)) {
                            satellites_used++;
                        }
                    }
                    // The count text is stored in serverUrl, so anything reading that field sees
                    // this count.
                    AppGlobals.serverUrl = satellites_used+"/"+satellites_count;
                } else {
                    AppGlobals.serverUrl = 0+"/"+satellites_count;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Refresh cell info on both listeners
            if (AppGlobals.gpsListener != null) {
                AppGlobals.gpsListener.refreshCellInfo();
            }
            if (AppGlobals.networkListener != null) {
                AppGlobals.networkListener.refreshCellInfo();
            }
        }
    }
}
