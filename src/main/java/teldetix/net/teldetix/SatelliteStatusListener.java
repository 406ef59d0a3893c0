/*
 * On each GNSS status change, refreshes the cell list on the UI thread, stores the used/total
 * satellite count as text and asks both SIM listeners to refresh their cell info.
 */
package teldetix.net.teldetix;

import android.location.GnssStatus;

class SatelliteStatusListener extends GnssStatus.Callback {
    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);

        // If the cell list adapter exists, refresh it on the UI thread
        if (AppGlobals.cellListAdapter != null)
            AppGlobals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppGlobals.cellListAdapter.notifyDataSetChanged();
                }
            });

        // Anytime satellite status is changed, update the used/total satellite count
        if(AppGlobals.locationManager != null) {
            // get sat count
            try {
                int satellites_count = status.getSatelliteCount();
                if (satellites_count > 0) {
                    int satellites_used = 0;
                    for (int i=0; i < satellites_count; i++) {
                        if (status.usedInFix(i)) {
                            satellites_used++;
                        }
                    }
                    // Example: 12 satellites, 7 of them used in the fix, are stored as "7/12".
                    AppGlobals.satelliteCount = satellites_used+"/"+satellites_count;
                } else {
                    AppGlobals.satelliteCount = 0+"/"+satellites_count;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Refresh cell info on both listeners
            if (AppGlobals.firstSimListener != null) {
                AppGlobals.firstSimListener.refreshCellInfo();
            }
            if (AppGlobals.secondSimListener != null) {
                AppGlobals.secondSimListener.refreshCellInfo();
            }
        }
    }
}
