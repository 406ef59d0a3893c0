/*
 * Runs a long-lived service that reads cell and location state every 1.5 seconds and records cell
 * observations that qualify. onCreate wires everything together: it probes by reflection for a
 * dual SIM mechanism, registers SIM listeners, GPS and network location, and a default-network
 * callback, then starts a Timer whose ticks call updateCellState. Each tick drops cells older than
 * 10 seconds from the shared cell map, rebuilds the filtered copy shown in the UI, and picks a
 * serving cell for the ongoing notification. It also estimates mobile throughput and, once per
 * record interval, sends valid cells with a fresh, accurate fix to the database, a CSV file and
 * the upload queue. Much of the state is shared through static fields of AppGlobals, which this
 * service both reads and sets. stopRecording removes the notifications, listeners, receivers and
 * the CSV writer.
 */
package teldetix.net.teldetix;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import app.cells.AdapterNotifyingMap;
import app.cells.CellRecord;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UploadManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class BackgroundService extends Service {
    /**
     * Both actions are rebuilt on every updateNotification call and attached to the ongoing
     * notification; the PendingIntents behind them are the broadcast intents created in onCreate.
     */
    private NotificationCompat.Action startStopAction;
    private NotificationCompat.Action exitAction;
    /**
     * Registered in onCreate and removed and nulled in stopRecording; networkLocationListener has
     * empty callbacks, so network-provider fixes are not handled through it.
     */
    GpsLocationListener gpsListener;
    SatelliteStatusListener gnssCallback;
    LocationListener networkLocationListener;
    public NotificationManager notificationManager;
    /**
     * Created once in onCreate, except geofenceIntent, which stays null until addGeofence
     * registers a proximity alert and returns to null in removeGeofence; isGeofencingEnabled tests
     * it first.
     */
    private PendingIntent startStopIntent;
    private PendingIntent exitIntent;
    private PendingIntent contentIntent;
    private PendingIntent geofenceIntent;
    private PowerManager powerManager;
    /**
     * Read from the upload_enabled preference in onCreate and flipped by enableUpload and
     * disableUpload; updateCellState checks it for each record before enqueueing an upload.
     */
    private boolean uploadEnabled;
    private ConnectivityManager connectivityManager;
    /**
     * Holds the pending delayed sync from scheduleWifiUpload; each call cancels the previous
     * timer, so only the latest countdown can fire.
     */
    private Timer wifiUploadTimer;

    /**
     * Both sets are filled in updateCellState with each record's signal value; previousCellIds is
     * the set from the prior tick and decides whether this tick's values were all seen before.
     */
    private Set currentCellIds;
    private Set previousCellIds;

    /**
     * Loaded from cell_change_vibrate in onCreate; when true, a change of serving cid vibrates the
     * device for 100 ms.
     */
    public boolean vibrateOnChange = false;

    /**
     * Accepts a fix only if it is not mocked and, unless the check_gps_age preference switches the
     * age test off, it is at most 10 whole seconds old on the elapsed-realtime clock. The mock
     * tests run before the preference is read, so switching the age test off never lets a mock fix
     * through. From API 18 the fix's own mock flag is checked. lastFix must not be null, since its
     * methods are called directly; updateCellState tests for null before calling.
     */
    public static boolean isFreshFix(final Location lastFix) {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // Reject fixes from a mock provider
            if(lastFix.isFromMockProvider())
            {
                System.err.println("GPS error C1");
                return false;
            }
        }

        // A fix that is not flagged as mocked is still rejected while the mock-location app op is
        // allowed for this package.
        if(isMockLocationEnabled()) {
            System.err.println("GPS error C1");
            return false;
        }

        // The compound division by 1e9 truncates back into a long, so the test is on whole
        // seconds: an age of 10.9 s becomes 10 and passes, while 11.2 s becomes 11 and fails.
        long age;
        // The age check can be turned off in the preferences
        if(AppGlobals.preferences != null) {
            // The preference is consulted only when preferences are loaded and the API level is
            // above 17; otherwise the age test always runs.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && !AppGlobals.preferences.getBoolean("check_gps_age", true)) return true;
        }

        // Age in nanoseconds
        age = (android.os.SystemClock.elapsedRealtimeNanos() - lastFix.getElapsedRealtimeNanos());

        // Convert to s
        age /= 1e9;

        // Is this fix younger than 10 seconds old?
        if(age <= 10)
            return true;
        else
            return false;
    }

    /**
     * Asks AppOpsManager whether the mock-location op is allowed for this process's uid and the
     * fixed package name. Any failure, including a null app context, yields false, so an error
     * here never rejects a fix on its own.
     */
    public static boolean isMockLocationEnabled() {
        try
        {
            AppOpsManager opsManager = (AppOpsManager) AppGlobals.appContext.getSystemService(Context.APP_OPS_SERVICE);
            return (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION,
                    android.os.Process.myUid(), "teldetix.net.teldetix") == AppOpsManager.MODE_ALLOWED);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Parses the legacy string SDK level and, from level 8 on, writes the button brightness
     * through BrightnessSetter, logging any error. The caller must still pass params back to the
     * window for the value to take effect.
     */
    @SuppressWarnings("deprecation")
    private void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
        if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
            try {
                new BrightnessSetter(params, brightness);
            } catch (Exception e) {
                Log.w("BackgroundService", "Error changing button brightness");
                e.printStackTrace();
            }

        }
    }

    /**
     * Drops every cell whose timestamp is more than 10,000 ms before now. For example, a cell
     * stamped 12 s ago is removed and one stamped 9 s ago stays. Timestamp.valueOf needs the JDBC
     * escape form yyyy-mm-dd hh:mm:ss[.f], so CellRecord.timestamp has to be written that way.
     * Removal goes through AppGlobals.removeCell by key, not through the iterator.
     */
    private void removeStaleCells() {
        // Remove cells that are > 10 seconds old
        Set<Map.Entry<Integer, CellRecord>> cellEntriesCopy = AppGlobals.getCellEntries();
        Iterator<Map.Entry<Integer, CellRecord>> it = cellEntriesCopy.iterator();
        Map.Entry<Integer,CellRecord> pair;
        while (it.hasNext()) {
            pair = it.next();
            if (Timestamp.valueOf(pair.getValue().timestamp).before(new Date(System.currentTimeMillis() - 10000))) {
                AppGlobals.removeCell(pair.getKey());
            }
        }
    }

    /**
     * Posts a task to the UI thread that rebuilds AppGlobals.displayedCells from the live cell map
     * and then notifies the list adapter. A fresh ConcurrentHashMap is assigned each time, so
     * filtering never touches the live map, and removing from a ConcurrentHashMap while iterating
     * its entry set is allowed. Without a main activity nothing is posted.
     */
    private void refreshCellListOnUi() {
        if (AppGlobals.mainActivity == null) {
            return;
        }

        try {
            AppGlobals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // With no cells, the earlier displayedCells stays as it was and the adapter is
                    // not notified.
                    if(AppGlobals.getCellMap() == null || AppGlobals.getCellMap().isEmpty()) return;

                    // A hash map that is a copy of the active cell data
                    AppGlobals.displayedCells = new ConcurrentHashMap<Integer, CellRecord>();
                    AppGlobals.displayedCells.putAll(AppGlobals.getCellMap());

                    // Prefilter data before rendering
                    Iterator it = AppGlobals.displayedCells.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, CellRecord> pair = (Map.Entry)it.next();

                        // With hideUnknownCells on, a cid of Integer.MAX_VALUE or -1 is always
                        // hidden, while a cid of 0 is hidden only for a cell that is not
                        // connected.
                        if(AppGlobals.hideUnknownCells) {
                            // Remove cells with an unknown cell id, or cell id 0 when not serving
                            if ((pair.getValue().cid == 0 && pair.getValue().connected == false)
                                    || pair.getValue().cid == 2147483647
                                    || pair.getValue().cid == -1) {
                                AppGlobals.displayedCells.remove(pair.getKey());
                            }
                        }

                        // Checked independently of the filter above; removing a cell that filter
                        // already removed has no effect. A frequency counts as known only when the
                        // extras contain an ARFCN key.
                        if(AppGlobals.hideCellsWithoutFrequency) {
                            // Remove cells without a known frequency
                            if(!pair.getValue().getExtras().containsKey("ARFCN")) {
                                AppGlobals.displayedCells.remove(pair.getKey());
                            }
                        }
                    }
                    // Update list of cells
                    if (AppGlobals.cellListAdapter != null) AppGlobals.cellListAdapter.notifyDataSetChanged();
                }
            });
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Hands the record to the queue of the UploadManager singleton; updateCellState calls it only
     * while recording is on, no call is active, uploads are enabled and the device is outside the
     * geofence.
     */
    public static void uploadRecord(final CellRecord record) {
        UploadManager.getInstance().enqueue(record);
    }

    /**
     * Needs a reported accuracy strictly smaller than AppGlobals.maxFixAccuracy. It also needs a
     * reported speed above 0 and below 83.3333 m/s, which is 300 km/h. A stationary fix with speed
     * 0 is therefore rejected, and so is a null location.
     */
    public static boolean isAccurateFix(final Location lastLoc) {
        if (lastLoc != null) {
            // For example, with maxFixAccuracy at 20, a fix with accuracy 15 m at 12 m/s passes,
            // while the same fix at 0 m/s or at 90 m/s fails.
            if (lastLoc.hasAccuracy() && lastLoc.getAccuracy() < AppGlobals.maxFixAccuracy
                    && lastLoc.hasSpeed() && lastLoc.getSpeed() < 83.3333d && lastLoc.getSpeed() > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs once per main-timer tick on the Timer's background thread, which is why all view work
     * is posted with runOnUiThread. Stale cells are pruned before the UI copy and the cellRecords
     * snapshot are taken, so neither holds cells older than 10 s. Inside the try, the body handles
     * the wake lock, picks a serving cell, sets the notification text, samples throughput and
     * stores qualifying records once per interval. An exception there is logged, and the tick
     * still goes on to refresh the SIM listeners.
     */
    private void updateCellState() {
        // The notification is refreshed only when the service set up AppGlobals itself in
        // onCreate; it shows the title and contentText left by the previous tick.
        if (AppGlobals.startedFromService) {
            updateNotification();
        }

        // Remove stale cells
        removeStaleCells();

        // Update the list of active cells
        refreshCellListOnUi();

        // A list that is a copy of the active cell data
        cellRecords = new ArrayList<CellRecord>(AppGlobals.getCellMap().values());

        // Re-read on every tick, so a change to the preference takes effect within one period;
        // writeCsvRow can also clear both this flag and the stored preference when storage
        // permission is missing.
        writeCsv = AppGlobals.preferences.getBoolean("write_csv_file", false);
        try {
            for (CellRecord record : cellRecords) {
                if (record.connected) {
                    record.networkType.equals("CDMA");
                }
            }

            // Use a custom wake lock if the keep screen on option is enabled
            if (powerManager != null && AppGlobals.backgroundEnabled && !AppGlobals.insideGeofence &&
                    (AppGlobals.preferences.getBoolean("keep_screen_on", false)
                    || !AppGlobals.preferences.getBoolean("newcellapi_enabled", true)
                    || !AppGlobals.preferences.getBoolean("use_subscription_api", true))) {
                // A screen lock is held while recording outside the geofence when keep_screen_on
                // is set, or when either newcellapi_enabled or use_subscription_api is off. Dim is
                // the default; the value BRIGHT of keep_screen_on_brightness selects a bright
                // lock, and a failed read keeps dim.
                int wakeLockArgs = PowerManager.SCREEN_DIM_WAKE_LOCK;
                try {
                    String option = AppGlobals.preferences.getString("keep_screen_on_brightness", "DIM");
                    if (option.equals("BRIGHT")) {
                        wakeLockArgs = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
                    }
                }
                catch (Exception ex) { ex.printStackTrace(); }

                WakeLock newWakeLock;

                // Each tick creates a fresh lock and acquires it before releasing the old one, so
                // there is no moment when neither lock holds the screen on. ACQUIRE_CAUSES_WAKEUP
                // turns the screen on when the lock is acquired.
                if (wakeLock != null) {
                    newWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | wakeLockArgs, "TeldeTix:main");
                    newWakeLock.acquire();

                    if(wakeLock.isHeld()) {
                        wakeLock.release();
                    }

                    wakeLock = newWakeLock;
                } else {
                    wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | wakeLockArgs, "TeldeTix:main");
                    wakeLock.acquire();
                }
            } else if (wakeLock != null && wakeLock.isHeld()) {
                // The screen may turn off again once the option or recording is off
                wakeLock.release();
            }

            // Among connected records, the first one counted becomes the serving cell only if it
            // has an mcc, an mnc and a cid (NR may lack the cid). Each later valid connected
            // record overwrites secondaryCell, so the last one wins. numCells counts every
            // connected record, valid or not, and later code uses it to recognise ticks with a
            // single connection.
            CellRecord servingCell = null;
            CellRecord secondaryCell = null;
            int numCells = 0;
            if (cellRecords.size() > 0) {
                for (CellRecord record : cellRecords) {
                    if (record.connected) {
                        if((record.mcc != Integer.MAX_VALUE && record.mnc != Integer.MAX_VALUE && (record.cid != Integer.MAX_VALUE || "NR".equals(record.networkType)))) {
                            if (numCells == 0) servingCell = record;
                            else {
                                secondaryCell = record;
                            }
                        }
                        ++numCells;
                    }
                }

                // Fallback, pick another neighbour with a PLMN if serving cell
                // provides no PLMN
                if (servingCell == null) {
                    // Example: record A is connected but has no mcc, then record B is connected
                    // and valid. A raises numCells to 1, so B lands in secondaryCell and
                    // servingCell stays null; this loop then picks B. Because it keeps
                    // overwriting, the last valid record in the list is chosen, connected or not.
                    for (CellRecord record : cellRecords) {
                        if (record != null && record.mcc != Integer.MAX_VALUE && record.mnc != Integer
                                .MAX_VALUE && (record.cid != Integer.MAX_VALUE || "NR".equals
                                (record.networkType))) {
                            servingCell = record;
                        }
                    }
                }
            }

            if (servingCell != null) {
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Set the notification text
                title = servingCell.getSummary();
                // The title is the serving cell's summary. The second line shows its cell id text
                // unless a secondary connected cell exists, whose summary replaces it.
                contentText = servingCell.getCellIdText();

                if (secondaryCell != null) {
                    contentText = secondaryCell.getSummary();
                }

                // Enable extended summary for Android Wear
                wearText = "";
                wearText += contentText;
                wearTitle = title;

                // Get the resource id for the signal icon based on cell type and level
                signalLevel = AppUtils.getSignalIcon(servingCell.networkType, servingCell.signal, false);

                // lastServingCellId starts at -1, so the first serving cell seen also counts as a
                // change. Vibration and sound key off the cid alone, so a different cell type with
                // the same cid triggers neither.
                if(servingCell.cid != lastServingCellId) {
                    // Vibrate on serving cell change
                    if (vibrateOnChange) {
                        // Get instance of Vibrator from current Context
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate for 100 miliseconds
                        v.vibrate(100);
                    }
                    // Play a sound if enabled
                    if(AppGlobals.soundEnabled) {
                        try {
                            // Plays the default notification sound held in notificationSound; a
                            // missing ringtone or a playback error is logged and ignored.
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
                            r.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A signal of 0 or -1 replaces every text set above with No Service, for both the
                // phone notification and the wearable copy.
                if (servingCell.signal == 0 || servingCell.signal == -1) {
                    contentText = "";
                    wearText = "";
                    title = "No Service";
                    wearTitle = "No Service";
                }
            }


            // previousCellIds becomes a copy of the last tick's set, or stays empty on the first
            // tick and after a tick with no records.
            previousCellIds = new HashSet();
            if (currentCellIds != null && currentCellIds.size() > 0) {
                previousCellIds = new HashSet(currentCellIds);
            }

            // Check if any new cells are detected
            currentCellIds = new HashSet();
            boolean isActive = false;
            for (CellRecord record : cellRecords) {
                // The set collects signal values, so two records with equal signal count once.
                currentCellIds.add(record.signal);
                if(record.connected) isActive = true;

                // Throughput is sampled only when exactly one record is connected. A sample is
                // taken when that cell's cid matches the one from the previous tick; on a new cid
                // only lastSpeedCellId is updated, so the first tick on a cell just records it.
                if(numCells == 1 && record.connected) {
                    try {
                        if (record.cid == lastSpeedCellId) {
                            // Seconds since the last sample
                            float seconds = ((float) System.nanoTime() - lastSpeedSampleNanos) / (float) 1000000000;
                            // A gap above 7,000,000 s throws into the catch below, which stores
                            // the exception message as the record's Error extra. The throw skips
                            // the counter, timer and lastSpeedCellId updates that follow.
                            if (seconds > 7000000) {
                                throw new Exception("1BA1");
                            }

                            // Received mobile bytes
                            long sBytes = TrafficStats.getMobileRxBytes();

                            // The first sample only stores the counter, because lastRxBytes starts
                            // at -1. The rate is bytes times 8 divided by 1024 squared, per
                            // second, then rounded: 2,621,440 bytes in 2 s gives 20 divided by 2,
                            // so 10 is stored. A rounded rate of 1 or less is not written.
                            if (lastRxBytes > -1.0f && sBytes != TrafficStats.UNSUPPORTED) {
                                float bytes = sBytes - lastRxBytes;
                                double megabytes = ((double) bytes * 8) / 1024 / 1024;
                                int Mbps = (int) Math.round(megabytes / seconds);
                                if (Mbps > 1.0) {
                                    record.putExtra("CURRENT_SPEED_DOWNLINK_MBPS", String.valueOf(Mbps));
                                }
                            }

                            // Store current data counter
                            lastRxBytes = sBytes;

                            // Transmitted mobile bytes
                            long sBytesTx = TrafficStats.getMobileTxBytes();
                            // Uplink uses the same arithmetic on the transmit counter, over the
                            // same seconds value as downlink.
                            if (lastTxBytes > -1.0f && sBytesTx != TrafficStats.UNSUPPORTED) {
                                float bytesTx = sBytesTx - lastTxBytes;
                                double megabytesTx = ((double) bytesTx * 8) / 1024 / 1024;
                                int MbpsTx = (int) Math.round(megabytesTx / seconds);
                                if (MbpsTx > 1.0) {
                                    record.putExtra("CURRENT_SPEED_UPLINK_MBPS", String.valueOf(MbpsTx));
                                }
                            }

                            lastTxBytes = sBytesTx;

                            // Reset the timer
                            lastSpeedSampleNanos = System.nanoTime();
                        }

                        lastSpeedCellId = record.cid;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        record.putExtra("Error", ex.getMessage());
                    }
                }
            }

            // Counts how many of this tick's signal values were already in the previous set; while
            // the previous set is empty every value counts, so the first tick always matches in
            // full.
            int matches = 0;

            Iterator itrNewIds = currentCellIds.iterator();
            while (itrNewIds.hasNext()) {
                Integer val = (Integer) itrNewIds.next();

                if (previousCellIds != null && previousCellIds.contains(val) || previousCellIds.size() == 0) {
                    ++matches;
                }
            }

            // Reset previous values if there is no change in cell IDs
            if(currentCellIds.size() > 0 && currentCellIds.size() == matches) {
                // When every current value matched, each record's stored location is cleared, so
                // those records fail the location test below on this tick. Example: previous {-90,
                // -100} and current {-90} give 1 match out of 1, so the locations are cleared.
                for (CellRecord cellRecordFlag : cellRecords) {
                    // Clear the stored location
                    cellRecordFlag.location = null;
                }
            }

            // Snapshot data periodically
            float seconds = (((float) SystemClock.elapsedRealtime() - (float) lastRecordTime) / (float)1000);
            // lastRecordTime holds elapsedRealtime in milliseconds, so the difference divided by
            // 1000 is in seconds. With an interval of 5, a last record at 100,000 ms and now at
            // 106,000 ms give 6 s, so this tick records. lastRecordTime is reset after the loop
            // even if nothing was written, so the next chance comes a full interval later.
            if(seconds > recordIntervalSeconds && servingCell != null) {
                for (CellRecord queryRecord : cellRecords) {
                    // Do not record neighbours unless enabled
                    if(isActive && !queryRecord.networkType.equals("NR") && !AppGlobals.preferences.getBoolean("record_neighbours", false)) {
                        // While any record is connected, neighbour records other than NR are
                        // skipped unless record_neighbours is on; NR neighbours always go on.
                        if (queryRecord.neighbour) {
                            continue;
                        }
                    }

                    // Only records that pass isValid go further. Each generation preference below
                    // defaults to true, so all four generations are kept unless the user turns one
                    // off; GSM and CDMA both count as 2G.
                    if(queryRecord.isValid()) {

                        // Skip 2G cells
                        if(!AppGlobals.preferences.getBoolean("record_2g_points", true) && (queryRecord.networkType.equals("GSM") || queryRecord.networkType.equals("CDMA"))) continue;

                        // Skip 3G cells
                        if(!AppGlobals.preferences.getBoolean("record_3g_points", true) && queryRecord.networkType.equals("UMTS")) continue;

                        // Skip 4G cells
                        if(!AppGlobals.preferences.getBoolean("record_4g_points", true) && queryRecord.networkType.equals("LTE")) continue;

                        // Skip 5G cells
                        if(!AppGlobals.preferences.getBoolean("record_5g_points", true) && queryRecord.networkType.equals("NR")) continue;

                        // Note the time when the serving cell type changes
                        if(queryRecord.connected) {
                            // cellTypeById maps cid to the last type seen as serving. A type
                            // change for the same cid stamps the current wall-clock time into
                            // lastTypeChangeTime.
                            if (cellTypeById.containsKey(queryRecord.cid)) {
                                // Compares with the type stored at an earlier interval, because
                                // cellTypeById is updated only after the write below. Example: cid
                                // 42 stored as LTE and now reported as NR stamps
                                // lastTypeChangeTime, and writes are held back for the next 5 s.
                                if (!queryRecord.networkType.equals(cellTypeById.get(queryRecord.cid))) {
                                    lastTypeChangeTime = System.currentTimeMillis();
                                }
                            }
                        }

                        // Note the time when the serving network of a SIM slot changes
                        if(numCells == 1 && queryRecord.connected && servingMncBySlot.containsKey(queryRecord.radio)) {
                            // servingMncBySlot is keyed by the record's radio value. A different
                            // mnc under the same key while exactly one record is connected stamps
                            // lastNetworkChangeTime, and the map is updated only after this
                            // comparison.
                            if(((Integer) servingMncBySlot.get(queryRecord.radio)).intValue() != queryRecord.mnc) {
                                lastNetworkChangeTime = System.currentTimeMillis();
                            }
                        }

                        if(queryRecord.connected) {
                            servingMncBySlot.put(queryRecord.radio, queryRecord.mnc);
                        }

                        // A record is written only when its location is non-null, fresh and
                        // accurate, it is not flagged, and more than 5,000 ms have passed since
                        // both the last type change and the last network change. Both stamps start
                        // at 0, so neither wait applies at startup.
                        if(queryRecord.location != null
                                && isFreshFix(queryRecord.location)
                                && isAccurateFix(queryRecord.location)
                                && !queryRecord.flagged
                                // Wait 5 seconds after a serving cell type change
                                && ((System.currentTimeMillis() - lastTypeChangeTime) > 5000)
                                // Wait 5 seconds after a network change
                                && ((System.currentTimeMillis() - lastNetworkChangeTime) > 5000)) {

                            // Write to internal database
                            if(AppGlobals.backgroundEnabled && !AppGlobals.inCall && !AppGlobals.insideGeofence) queryRecord.setRecordId(AppGlobals.cellDataStore.insertRecord(queryRecord));

                            // Write to external file
                            if(AppGlobals.backgroundEnabled && !AppGlobals.inCall && writeCsv && !AppGlobals.insideGeofence) writeCsvRow(queryRecord);

                            // Upload a result
                            if(AppGlobals.backgroundEnabled && !AppGlobals.inCall && uploadEnabled && !AppGlobals.insideGeofence) uploadRecord(queryRecord);

                        } else {
                            AppGlobals.locationStale = false;
                        }

                        // Keep track of previous serving cell type
                        if (queryRecord.connected) cellTypeById.put(queryRecord.cid, queryRecord.networkType);

                    }
                }

                // Keep track of time in milliseconds
                lastRecordTime = SystemClock.elapsedRealtime();
            }

            // Keep track of previous serving cell
            if(servingCell != null) {
                // Kept for the next tick's change test; the int cid widens to long, and the
                // comparison widens it again.
                lastServingCellId = servingCell.cid;
                lastServingSignal = servingCell.signal;
            }

            try {
                if (AppGlobals.mainActivity != null) {
                    AppGlobals.mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Every tick re-applies a button brightness of 0 to the activity
                            // window on the UI thread; a failure to post the task is logged.
                            applyBrightness(AppGlobals.mainActivity.getWindow());
                        }
                    });
                }
            } catch(Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            // An exception from the steps above ends the body for this tick only; it does not
            // leave this method, so the Timer keeps scheduling ticks.
            System.err.println("mainLoop crashed!");
            e.printStackTrace();
        }


        // Each SIM listener is asked to refresh its cell info after every tick, whether or not the
        // body above succeeded; the second listener is null without a second SIM.
        if(AppGlobals.firstSimListener != null) {
            AppGlobals.firstSimListener.refreshCellInfo();
        }
        if(AppGlobals.secondSimListener != null) {
            AppGlobals.secondSimListener.refreshCellInfo();
        }

        // last_update_check is compared in seconds and counts as recent within 1440 × 60 = 86,400
        // s of now. Example: at 1,000,000 s, a stored 950,000 exceeds 913,600, so the banner is
        // removed; without the key the banner stays.
        boolean shouldDisplayUpdate = AppGlobals.preferences.contains("last_update_check") && AppGlobals.preferences.getLong("last_update_check", 0) > (System.currentTimeMillis() / 1000) - 1440 * 60;

        if(shouldDisplayUpdate) {
            if (AppGlobals.mainActivity != null) {
                AppGlobals.mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The banner view is destroyed, hidden and dropped, so later ticks find it
                        // null and do nothing more.
                        if (AppGlobals.mainActivity.bannerView != null) {
                            AppGlobals.mainActivity.bannerView.destroy();
                            AppGlobals.mainActivity.bannerView.setVisibility(View.GONE);
                            AppGlobals.mainActivity.bannerView = null;
                        }
                    }

                });
            }
        }

    }

    /**
     * title and contentText are overwritten by updateCellState when a serving cell exists and read
     * by updateNotification for the ongoing notification; wearTitle and wearText feed the wearable
     * copy.
     */
    public String title = "TeldeTix";
    private String wearTitle = "TeldeTix";
    public String contentText = "TeldeTix is running...";
    /**
     * Fixed ids: 1 for the ongoing notification that startForeground also uses, 2 for the wearable
     * copy; stopRecording cancels both.
     */
    private static int notificationId = 1;
    private static int wearNotificationId = 2;
    /**
     * Used both as the id of the channel created in onCreate on API 26 and up and as that
     * channel's visible name.
     */
    private static String channelName = "TeldeTix";
    private String wearText = "";
    private Timer mainTimer;
    /**
     * Set each tick to a drawable id from AppUtils.getSignalIcon for the serving cell and shown as
     * the wearable content icon.
     */
    private int signalLevel = 0;
    private int smallIconRes = R.drawable.icon_white_small;
    private int iconRes = R.drawable.icon_white;
    private boolean needsSignalWorkaround = false;
    private boolean writeCsv = false;
    /**
     * A new list of the cell map's values is made each tick, so map changes from listener
     * callbacks during the tick do not alter the list being walked, although the records
     * themselves are shared.
     */
    private List<CellRecord> cellRecords;
    /**
     * The screen lock currently held by updateCellState; onDestroy releases it.
     */
    private WakeLock wakeLock;

    /**
     * Rebuilds both actions and the builder from scratch on each call, posts the result, and keeps
     * the builder in notificationBuilder so startForeground can reuse it. The start/stop icon
     * shows pause only when recording outside the geofence, while the label depends on
     * backgroundEnabled alone. Any exception is logged and nothing further is posted on that call.
     */
    public void updateNotification() {
        try {
            int resId = R.drawable.icon_start;
            if (AppGlobals.backgroundEnabled && !AppGlobals.insideGeofence) {
                resId = R.drawable.icon_pause;
            }

            exitAction = new NotificationCompat.Action.Builder(R.drawable.icon_exit, getString(R.string.menu_text_exit), exitIntent).build();
            exitAction.icon = R.drawable.icon_exit;
            exitAction.title = getString(R.string.menu_text_exit);
            exitAction.actionIntent = exitIntent;

            // The icon and title passed to the builder are overwritten below from
            // backgroundEnabled and insideGeofence. The fields set afterwards are the ones that
            // matter.
            startStopAction = new NotificationCompat.Action.Builder(AppGlobals.backgroundEnabled ? R.drawable.icon_pause : R.drawable.icon_start, getString(R.string.start_recording), startStopIntent).build();

            startStopAction.icon = resId;
            startStopAction.title = AppGlobals.backgroundEnabled ? getString(R.string.stop_recording) : getString(R.string.start_recording);

            startStopAction.actionIntent = startStopIntent;

            // Ongoing, silent and low priority, the notification alerts at most once and is the
            // summary of the GROUP group, which the wearable copy also joins.
            notificationBuilder = new NotificationCompat.Builder(this, channelName)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setOngoing(true)
                    .setGroup("GROUP")
                    .setGroupSummary(true)
                    .setSilent(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .addAction(startStopAction)
                    .addAction(exitAction)
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(smallIconRes)
                .setContentIntent(contentIntent);

            // From API 31 the foreground notification is shown at once rather than after the
            // platform's default delay.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
            }

            // While recording, the builder asks for a red light that is on for 100 ms and off for
            // 100 ms.
            if(AppGlobals.backgroundEnabled) {
                notificationBuilder.setLights(Color.RED, 100, 100);
            }

            if(notificationManager != null) notificationManager.notify(notificationId, notificationBuilder.build());

            // Add wearable support
            if(AppGlobals.preferences != null && AppGlobals.preferences.getBoolean("is_wear_enabled", false)) {
                // The wearable copy is posted under its own id only when is_wear_enabled is set;
                // it carries the signal icon and its own start/stop and exit actions built from
                // resId.
                wearNotificationBuilder = new NotificationCompat.Builder(this, channelName)
                        .setContentTitle(wearTitle)
                        .setContentText(wearText)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(smallIconRes)
                        .extend(new NotificationCompat.WearableExtender().setContentIcon(signalLevel).setContentIconGravity(Gravity.START))
                        .addAction(resId, resId == R.drawable.icon_pause ? getString(R.string.stop_recording) : getString(R.string.start_recording), startStopIntent)
                        .addAction(R.drawable.icon_exit, getString(R.string.menu_text_exit), exitIntent)
                        .setSilent(true)
                        .setOnlyAlertOnce(true)
                        .setGroup("GROUP");

                if (notificationManager != null)
                    notificationManager.notify(wearNotificationId, wearNotificationBuilder.build());
            }
        } catch(Exception e) {
            Log.e("BackgroundService", "Error creating notification, error was: " + e.toString());
            e.printStackTrace();
        }
    }
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder wearNotificationBuilder;

    /**
     * Sets needsSignalWorkaround for two specific Build.MODEL values and leaves it false for every
     * other model.
     */
    public void detectDeviceQuirks() {
        if (Build.MODEL.equals("Moto_G_Play")) {
            needsSignalWorkaround = true;
            return;
        }

        if (Build.MODEL.equals("XT1528")) {
            needsSignalWorkaround = true;
            return;
        }
    }

    /**
     * Registers the listener through a vendor telephony class found by name: it calls the static
     * getDefault, then listen with the listener, the event mask and the listener's SIM index. Any
     * failure, such as the class being absent, clears the matching dual-SIM flag in AppGlobals and
     * the second SIM listener, so later code runs with one SIM.
     */
    public void registerHuaweiListener(final SimStateListener listener) {
        try {
            // Construct Huawei's telephony object
            Class<?> clazz = Class.forName("com.huawei.telephony.HuaweiTelephonyManager");
            Method telephonyMethod = clazz.getDeclaredMethod("getDefault", (Class<?>[]) null);
            telephonyMethod.setAccessible(true);

            // Obtain an instance of telephony manager
            AppGlobals.huaweiTelephonyManager = telephonyMethod.invoke(clazz, null);

            // Get the listen method from the Huawei telephony class
            Method huaweiListen = clazz.getDeclaredMethod("listen", PhoneStateListener.class, Integer.TYPE, Integer.TYPE);

            // Construct an args for the listen method
            Object[] args = new Object[3];
            args[0] = listener;
            // The mask equals signalFlags in onCreate and always includes LISTEN_CELL_INFO,
            // whatever newcellapi_enabled says.
            args[1] = new Integer(PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);
            args[2] = new Integer(listener.getSimIndex());

            // Call the listen method
            huaweiListen.invoke(AppGlobals.huaweiTelephonyManager, args);
        } catch (Exception e) {
            e.printStackTrace();
            AppGlobals.isHuaweiDualSim = false;
            AppGlobals.secondSimListener = null;
        }
    }

    /**
     * Finds a vendor manager the same way, then tries two registration methods, listen and
     * listenGemini, with identical arguments. Each attempt fails on its own without affecting the
     * other; only a failure to find the class or its getDefault clears the matching dual-SIM flag
     * and the second listener.
     */
    public void registerMediaTekListener(final SimStateListener listener) {
        try {
            // Construct MediaTek's Dual SIM telephony class
            Class<?> clazz = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
            Method telephonyMethod = clazz.getDeclaredMethod("getDefault", (Class<?>[]) null);
            // Method.invoke ignores its receiver for a static method, so passing the class object
            // works here.
            AppGlobals.mediaTekTelephonyManager = telephonyMethod.invoke(clazz, null);

            Class<?>[] listenerArgTypes = new Class<?>[3];
            listenerArgTypes[0] = PhoneStateListener.class;
            listenerArgTypes[1] = Integer.TYPE;
            listenerArgTypes[2] = Integer.TYPE;

            Object[] args = new Object[3];
            args[0] = listener;
            args[1] = new Integer(PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);
            args[2] = new Integer(listener.getSimIndex());

            try {
                Method mtkListen = clazz.getDeclaredMethod("listen", listenerArgTypes);
                mtkListen.invoke(AppGlobals.mediaTekTelephonyManager, args);
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                Method mtkListen = clazz.getDeclaredMethod("listenGemini", listenerArgTypes);
                mtkListen.invoke(AppGlobals.mediaTekTelephonyManager, args);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppGlobals.isMediaTekDualSim = false;
            AppGlobals.secondSimListener = null;
        }
    }

    /**
     * Registers through a multi-SIM manager obtained as the phone_msim system service. Before
     * listen is called, the SIM index is written by reflection into a private mSubscription field
     * declared on the listener's direct superclass, since this listen overload takes no slot
     * argument. The manager is then cast and stored as AppGlobals.telephonyManager; any failure,
     * that cast included, clears the matching flag and the second listener.
     */
    public void registerQualcommListener(SimStateListener listener) {
        try {
            Class<?> phoneClass = Class.forName("android.telephony.MSimTelephonyManager");
            Object mMSimTelMgr = getSystemService("phone_msim");

            // Get the listen method signature
            Class<?>[] listenerArgTypes = new Class<?>[2];
            listenerArgTypes[0] = PhoneStateListener.class;
            listenerArgTypes[1] = Integer.TYPE;

            // Assign the SIM slot to the listener
            Field subIdField = listener.getClass().getSuperclass().getDeclaredField("mSubscription");

            subIdField.setAccessible(true);

            // Force value
            subIdField.setInt(listener, listener.getSimIndex());

            // Constructs an arguments array
            Object[] args = new Object[2];
            args[0] = listener;
            args[1] = new Integer(PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);

            // Call the listen method
            Method mtkListen = phoneClass.getDeclaredMethod("listen", listenerArgTypes);
            mtkListen.invoke(mMSimTelMgr, args);

            AppGlobals.telephonyManager = (TelephonyManager)mMSimTelMgr;
        } catch(Exception e) {
            e.printStackTrace();
            AppGlobals.isQualcommDualSim = false;
            AppGlobals.secondSimListener = null;
        }
    }

    /**
     * Looks for listenDs(slot, listener, events) declared on the runtime class of the standard
     * TelephonyManager; getDeclaredMethod sees only methods declared on that exact class, not
     * inherited ones. On failure, the first SIM listener is registered the usual way on
     * AppGlobals.telephonyManager and the second listener is dropped, so one SIM keeps working.
     */
    public void registerSamsungListener(SimStateListener listener) {
        try {
            TelephonyManager telephony = (TelephonyManager)AppGlobals.appContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Obtain a DualSim Object
            Class<?> clazz = Class.forName(telephony.getClass().getName());

            // Construct an arguments array
            Class<?>[] listenerArgTypes = new Class<?>[3];
            listenerArgTypes[0] = Integer.TYPE;
            listenerArgTypes[1] = PhoneStateListener.class;
            listenerArgTypes[2] = Integer.TYPE;

            // Constructs an arguments array
            Object[] args = new Object[3];
            args[0] = new Integer(listener.getSimIndex());
            args[1] = listener;
            args[2] = new Integer(PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);

            // Call the listenDs method
            Method mtkListen = clazz.getDeclaredMethod("listenDs", listenerArgTypes);
            mtkListen.invoke(telephony, args);

            AppGlobals.telephonyManager = telephony;
        } catch (Exception e) {
            e.printStackTrace();
            AppGlobals.telephonyManager.listen(AppGlobals.firstSimListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);
            AppGlobals.secondSimListener = null;
        }
    }

    /**
     * Reports true only while a proximity alert intent exists and enable_geofencing holds, with
     * that preference read as true when unset.
     */
    public boolean isGeofencingEnabled() {
        if (geofenceIntent == null) return false;
        return AppGlobals.preferences.getBoolean("enable_geofencing", true);
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    /**
     * Returning null means clients cannot bind, so the service runs only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up everything the timer loop relies on: AppGlobals, the cell cache, SIM listeners
     * chosen by probing, location updates, a default-network callback, the notification channel
     * and PendingIntents, the foreground state, and the preferences read by updateCellState. The
     * order of steps decides which listener ends up in AppGlobals.firstSimListener, because the
     * subscription-based path runs last and replaces the one made earlier.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // When the activity has not set up AppGlobals, the service does it and marks
        // startedFromService, which later decides whether notifications are posted and the
        // foreground is entered.
        if(AppGlobals.appContext == null || AppGlobals.mainActivity == null) {
            AppGlobals.initialize(getApplicationContext());
            AppGlobals.startedFromService = true;
        }

        // Turn off vendor dual SIM support when the new cell API is enabled
        if(AppGlobals.preferences.getBoolean("newcellapi_enabled", true)) {
            // commit writes synchronously, so the dual_sim_support check below already sees false.
            AppGlobals.preferences.edit().putBoolean("dual_sim_support", false).commit();
        }

        // Each onCreate installs a new shared cell map that wraps the list adapter current at this
        // moment.
        AppGlobals.setCellCache(new AdapterNotifyingMap(AppGlobals.cellListAdapter));

        // Listener for the first SIM
        AppGlobals.firstSimListener = new SimStateListener(0, AppGlobals.telephonyManager);

        final int signalFlags = PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO;
        // Without the new cell API, LISTEN_CELL_INFO is masked out, leaving the other five events
        // of signalFlags.
        int listenFlags = AppGlobals.preferences.getBoolean("newcellapi_enabled", true) ? signalFlags : (signalFlags & ~PhoneStateListener.LISTEN_CELL_INFO);
        TelephonyManager mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Disable dual SIM support on this model
        if (Build.MODEL.equals("PLK-L01")) {
            // On one specific model the dual SIM probe is always turned off and the stored
            // preference changed to match.
            AppGlobals.preferences.edit().putBoolean("dual_sim_support", false).commit();
        }
        // Probes run in a fixed order and stop at the first whose reflective call succeeds, even
        // when that call reports a single SIM. Example: if the first vendor class exists but
        // isMultiSimEnabled returns false, isDualSIM becomes true with that flag false, the next
        // two probes and the getPhoneCount probe are skipped, and the plain single-listener path
        // is used. The manufacturer-gated probe runs regardless of isDualSIM.
        if(AppGlobals.preferences.getBoolean("dual_sim_support", true)) {
            boolean isDualSIM = false;

            // Huawei implementation
            try {
                // Construct Huawei's telephony object
                Class<?> clazz = Class.forName("com.huawei.telephony.HuaweiTelephonyManager");
                Method telephonyMethod = clazz.getDeclaredMethod("getDefault", (Class<?>[]) null);
                Object huaweiManager = telephonyMethod.invoke(clazz, null);

                // Call the listen method
                Method isMultiSim = clazz.getDeclaredMethod("isMultiSimEnabled", (Class<?>[]) null);
                AppGlobals.isHuaweiDualSim = (boolean) isMultiSim.invoke(huaweiManager);

                isDualSIM = true;
            } catch(Exception e) {
                Log.i( "BackgroundService", "Error detecting Huawei DSDS");
                e.printStackTrace();
            }

            if(!isDualSIM) {
                try {
                    // Construct MediaTek's Dual SIM telephony class
                    Class<?> clazz = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
                    Method telephonyMethod = clazz.getDeclaredMethod("getDefault", (Class<?>[]) null);
                    Object mtkTelephonyManager = telephonyMethod.invoke(clazz, null);

                    // Arguments for the MediaTek call
                    Class<?>[] listenerArgTypes = new Class<?>[1];
                    listenerArgTypes[0] = Integer.TYPE;
                    Object[] args = new Object[1];
                    // hasIccCard(1) asks whether slot 1 holds a card, and its boolean becomes the
                    // dual-SIM flag.
                    args[0] = new Integer(1);

                    // Pass in network config
                    Method mtkListen = clazz.getDeclaredMethod("hasIccCard", listenerArgTypes);
                    AppGlobals.isMediaTekDualSim = (boolean) mtkListen.invoke(mtkTelephonyManager, args);

                    isDualSIM = true;
                } catch(Exception e) {
                    Log.i( "BackgroundService", "Error detecting MediaTek DSDS");
                    e.printStackTrace();
                }
            }

            // Check if using Qualcomm Dual SIM API
            if(!isDualSIM) {
                try {
                    Class<?> phoneClass = Class.forName("android.telephony.MSimTelephonyManager");
                    Object mMSimTelMgr = getSystemService("phone_msim");

                    // Get the number of SIM cards using introspection
                    Method getValueMethod = mMSimTelMgr.getClass().getMethod("getPhoneCount");
                    // More than one phone sets the flag, yet any successful call, even one
                    // returning a count of 1, ends the probing.
                    int count = (int) getValueMethod.invoke(mMSimTelMgr);
                    if (count > 1) {
                        AppGlobals.isQualcommDualSim = true;
                    }
                    isDualSIM = true;
                } catch(Exception e) {
                    Log.i( "BackgroundService", "Error detecting Qualcomm DSDS");
                    e.printStackTrace();
                }
            }

            // Samsung implementation
            if(Build.MANUFACTURER.toLowerCase().equals("samsung")) {
                try {
                    // Obtain a DualSim Object
                    TelephonyManager telephony = (TelephonyManager)AppGlobals.appContext.getSystemService(Context.TELEPHONY_SERVICE);
                    Class<?> clazz = Class.forName(telephony.getClass().getName());

                    // Check if one of the SIMs is installed
                    Class<?>[] arrayOfParameterTypes = new Class<?>[1];
                    arrayOfParameterTypes[0] = Integer.TYPE;
                    Method testMethod = clazz.getDeclaredMethod("hasIccCardDs", arrayOfParameterTypes);

                    // hasIccCardDs(1) checks slot 1; true means a second card is present.
                    Object isCardInserted = testMethod.invoke(telephony, new Integer(1));

                    AppGlobals.isSamsungDualSim = (boolean)isCardInserted;
                    Log.i( "BackgroundService", "Samsung DSDS has dual SIM = " + AppGlobals.isSamsungDualSim);

                    isDualSIM = true;
                } catch(Exception e) {
                    Log.i( "BackgroundService", "Error detecting Samsung DSDS");
                    e.printStackTrace();
                }
            }

            // Check getPhoneCount
            if(!isDualSIM) {
                try {
                    // Get the number of SIM cards using introspection
                    Method getValueMethod = mTelephonyManager.getClass().getMethod("getPhoneCount");
                    int count = (int) getValueMethod.invoke(mTelephonyManager);
                    // A count of 1 or less throws into the catch, leaving isAndroidDualSim false.
                    if (count <= 1) {
                        throw new Exception("Only has 1 SIM card");
                    }

                    AppGlobals.isAndroidDualSim = true;
                } catch(Exception e) {
                    Log.i( "BackgroundService", "Error detecting Android Dual SIM API");
                }
            }
        }

        // Registration follows a fixed priority among the detected flags and only one path runs;
        // each vendor path creates the second listener before registering both.
        try {
            if(AppGlobals.isQualcommDualSim) {
                Log.i( "BackgroundService", "Using Qualcomm DSDS");

                AppGlobals.secondSimListener = new SimStateListener(1, AppGlobals.telephonyManager);

                registerQualcommListener(AppGlobals.firstSimListener);
                registerQualcommListener(AppGlobals.secondSimListener);
            } else {
                if(AppGlobals.isMediaTekDualSim) {
                    Log.i("BackgroundService", "Using MediaTek DSDS");
                    AppGlobals.telephonyManager = mTelephonyManager;

                    AppGlobals.secondSimListener = new SimStateListener(1, AppGlobals.telephonyManager);

                    registerMediaTekListener(AppGlobals.firstSimListener);
                    registerMediaTekListener(AppGlobals.secondSimListener);
                } else {
                    // Hack for Samsung DSDS
                    if (AppGlobals.isSamsungDualSim) {
                        Log.i("BackgroundService", "Using Samsung DSDS");
                        AppGlobals.telephonyManager = mTelephonyManager;

                        AppGlobals.secondSimListener = new SimStateListener(1, AppGlobals.telephonyManager);

                        registerSamsungListener(AppGlobals.firstSimListener);
                        registerSamsungListener(AppGlobals.secondSimListener);
                    } else {
                        // Hack for Huawei DSDS
                        if (AppGlobals.isHuaweiDualSim) {
                            Log.i("BackgroundService", "Using Huawei DSDS");
                            AppGlobals.telephonyManager = mTelephonyManager;

                            AppGlobals.secondSimListener = new SimStateListener(1, AppGlobals.telephonyManager);

                            registerHuaweiListener(AppGlobals.firstSimListener);
                            registerHuaweiListener(AppGlobals.secondSimListener);
                        } else {
                            AppGlobals.telephonyManager = mTelephonyManager;
                            // The default path registers the first listener with the listenFlags
                            // mask, and adds a second listener on the same manager only when
                            // getPhoneCount reported more than one phone.
                            mTelephonyManager.listen(AppGlobals.firstSimListener, listenFlags);

                            if (AppGlobals.isAndroidDualSim) {
                                Log.i("BackgroundService", "Using Android DSDS");
                                AppGlobals.secondSimListener = new SimStateListener(1, AppGlobals.telephonyManager);
                                AppGlobals.telephonyManager.listen(AppGlobals.secondSimListener, listenFlags);
                            }
                        }
                    }
                }
            }


            // Managers per subscription (createForSubscriptionId) exist from Android 7 (API 24) on
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Runs after the registration above and, when it applies, replaces
                // AppGlobals.telephonyManager and the listeners with per-subscription ones; a null
                // subscription list skips it.
                SubscriptionManager mSubscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> list = mSubscriptionManager.getActiveSubscriptionInfoList();

                if(list != null) {
                    // With one active SIM, this path runs only when use_subscription_api is on;
                    // the new first listener replaces the one created at the start of onCreate.
                    if((list.size() == 1) && AppGlobals.preferences.getBoolean("use_subscription_api", true)) {
                        // Get the subscription ID
                        int id = list.get(0).getSubscriptionId();

                        // Create a telephony manager instance for this particular subscription
                        AppGlobals.telephonyManager = mTelephonyManager.createForSubscriptionId(id);

                        // Listener for the first SIM
                        AppGlobals.firstSimListener = new SimStateListener(0, AppGlobals.telephonyManager);

                        // Register listener
                        AppGlobals.telephonyManager.listen(AppGlobals.firstSimListener, listenFlags);

                        // Use TelephonyManager callbacks for Physical SIMs
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                // From API 31, cell info also arrives through CellInfoCallback on
                                // the main thread's executor; a SecurityException here is logged
                                // and the listener registration above stays in place.
                                AppGlobals.telephonyManager.registerTelephonyCallback(AppGlobals.appContext.getMainExecutor(), new CellInfoCallback());
                            } catch (SecurityException e) {
                                Log.e("BackgroundService", "TelephonyCallbackPhys fail");
                                e.printStackTrace();
                            }
                        }
                    }

                    // With two active SIMs, each gets its own manager and listener whatever
                    // use_subscription_api says; the second manager is stored separately as
                    // telephonyManagerAlt.
                    if(list.size() == 2) {
                        // Get the subscription ID
                        int id = list.get(0).getSubscriptionId();

                        // Create a telephony manager instance for this particular subscription
                        AppGlobals.telephonyManager = mTelephonyManager.createForSubscriptionId(id);

                        // Listener for the first SIM
                        AppGlobals.firstSimListener = new SimStateListener(0, AppGlobals.telephonyManager);

                        // Register listener
                        AppGlobals.telephonyManager.listen(AppGlobals.firstSimListener, listenFlags);

                        // Subscription ID
                        // For the alternate SIM
                        int altId = list.get(1).getSubscriptionId();

                        AppGlobals.telephonyManagerAlt = mTelephonyManager.createForSubscriptionId(altId);
                        AppGlobals.secondSimListener = new SimStateListener(1, AppGlobals.telephonyManagerAlt);

                        // Register the listener for the alternate SIM
                        AppGlobals.telephonyManagerAlt.listen(AppGlobals.secondSimListener, listenFlags);
                    }
                }
            }

        } catch (SecurityException ex) { ex.printStackTrace(); }

        // Register the GPS provider using built in Android listeners
        gpsListener = new GpsLocationListener();
        // GNSS status callbacks exist from API 24 on
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            gnssCallback = new SatelliteStatusListener();

        try {
            // A minimum time of 0 ms and distance of 0 m asks for every GPS fix. The GNSS status
            // callback exists only from API 24, so below that gnssCallback stays null and is
            // skipped.
            AppGlobals.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0L, 0, gpsListener);
            if (gnssCallback != null)
                AppGlobals.locationManager.registerGnssStatusCallback(gnssCallback);
        } catch (SecurityException ex) { AppUtils.showMessage("Error", "Cannot register GPS location", true, false); }

        // Also register the network location provider
        networkLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) { }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onProviderDisabled(String provider) { }

        };

        try {
            // Network updates are requested only if that provider is enabled right now, and its
            // listener ignores every callback.
            if(AppGlobals.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                AppGlobals.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0L, 0, networkLocationListener);
        } catch (SecurityException ex) { AppUtils.showMessage("Error", "Cannot register network location provider", true, false); }

        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // Registered as the default-network callback, so onAvailable runs each time a
                // default network becomes available.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);

                        // A metered network is treated as mobile; scheduleWifiUpload uploads only
                        // while onUnmeteredNetwork holds.
                        boolean mobile = connectivityManager.isActiveNetworkMetered();
                        AppGlobals.onUnmeteredNetwork = !mobile;

                        // Trigger a WiFi sync
                        if (!mobile && AppGlobals.backgroundService != null) AppGlobals.backgroundService.scheduleWifiUpload();

                        Log.i("vvv", "connected to " + (connectivityManager.isActiveNetworkMetered() ? "LTE" : "WIFI"));
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        Log.i("vvv", "losing active connection");
                    }
                };
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Main loop timer
        mainTimer = new Timer();
        // Runs updateCellState with no initial delay and a 1,500 ms period on the Timer's own
        // thread; this Timer.schedule form is fixed-delay, so a long tick pushes later ones back.
        mainTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateCellState();
            }
        }, 0, 1500);

        powerManager = (PowerManager)getSystemService(POWER_SERVICE);

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from API 26. This one has default importance, no sound and no badge, and
        // lights only if recording was on when this line ran.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelName, channelName, importance);
            // Configure the notification channel.
            mChannel.setShowBadge(false);

            // Turn off the notification sound
            mChannel.setSound(null, null);
            if(AppGlobals.backgroundEnabled) {
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
            }

            notificationManager.createNotificationChannel(mChannel);
        }

        // An intent constructed for reopening the notification's activity
        Intent resultIntent = new Intent(this, MainActivity.class);
        // FLAG_MUTABLE states the mutability explicitly, which PendingIntents require from API 31.
        int flags = PendingIntent.FLAG_MUTABLE;
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent = PendingIntent.getActivity(this, 0, resultIntent, flags);

        Intent startStopIntent = new Intent(this, MyBroadcastReceiver.class);
        startStopIntent.setAction("startStopRecordingIntent");

        Intent exitAppIntent = new Intent(this, MyBroadcastReceiver.class);
        exitAppIntent.setAction("exitAppIntent");

        // Distinct request codes 12345 and 67890 keep the two broadcasts apart, and
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same code, so the
        // notification actions carry the intents made here.
        int flagsBackground = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;

        this.startStopIntent = PendingIntent.getBroadcast(this, 12345, startStopIntent, flagsBackground);
        this.exitIntent = PendingIntent.getBroadcast(this, 67890, exitAppIntent, flagsBackground);

        AppGlobals.soundEnabled = AppGlobals.preferences.getBoolean("sound_enabled", false);
        AppGlobals.suppressErrors = AppGlobals.preferences.getBoolean("suppress_errors", true);

        try {
            // Only a service that set up AppGlobals itself posts the notification and enters the
            // foreground here; from API 29 it declares the location service type.
            if(AppGlobals.startedFromService) {
                updateNotification();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(notificationId, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(notificationId, notificationBuilder.build());
                }
            }
        } catch(SecurityException ex) { ex.printStackTrace(); AppUtils.showMessage("", "Cannot start background service, please restart the application or check permissions", true, false); }
        catch (RuntimeException ex) {
            ex.printStackTrace(); AppUtils.showMessage("", "Cannot start background service, please restart the application", true, false);
        }

        // Other code reaches the running service through this global, for example onAvailable
        // calling scheduleWifiUpload.
        AppGlobals.backgroundService = this;

        // Upload preferences
        uploadEnabled = AppGlobals.preferences.getBoolean("upload_enabled", false);

        // The default string 5.0f is not an integer, so setRecordInterval falls back to 5 s for
        // it.
        setRecordInterval(AppGlobals.preferences.getString("record_interval", "5.0f"));
        vibrateOnChange = AppGlobals.preferences.getBoolean("cell_change_vibrate", false);
        // Read after the notification was posted above, so the first notification reflects the
        // value backgroundEnabled had before this line.
        AppGlobals.backgroundEnabled = AppGlobals.preferences.getBoolean("should_record_data", true);

        // Initialize cell filter settings
        AppGlobals.hideUnknownCells = AppGlobals.preferences.getBoolean("hide_unknown_cells", false);
        AppGlobals.hideCellsWithoutFrequency = AppGlobals.preferences.getBoolean("hide_cells_without_frequency", false);
        AppGlobals.recordCellsWithFrequencyOnly = AppGlobals.preferences.getBoolean("record_cells_with_frequency_only", false);
        AppGlobals.showHexValues = AppGlobals.preferences.getBoolean("show_hex_values", false);

        // Check if geofence needs to be initialised
        if(AppGlobals.preferences.getBoolean("enable_geofencing", false))
            addGeofence();

        detectDeviceQuirks();

        // Register broadcast receivers
        try {
            // One receiver instance is registered for three actions; the single unregisterReceiver
            // call in stopRecording removes all three.
            AppGlobals.broadcastReceiver = new MyBroadcastReceiver();
            registerReceiver(AppGlobals.broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registerReceiver(AppGlobals.broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(AppGlobals.broadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Releases the screen lock if held and stops the main timer; listeners, location updates and
     * receivers are removed in stopRecording.
     */
    @Override
    public void onDestroy() {
        if (wakeLock != null) {
            if(wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        if (mainTimer != null) {
            mainTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // On each start request, a service that set up AppGlobals itself refreshes the
        // notification and, from API 26, re-enters the foreground.
        if(AppGlobals.startedFromService) {
            try {
                updateNotification();
            } catch(Exception e) {
                e.printStackTrace();
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // NoSuchMethodError covers platforms without the three-argument
                    // startForeground. Both that and any other failure retry with the two-argument
                    // form, and only the second failure path shows a message.
                    startForeground(notificationId, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } catch (NoSuchMethodError ex) {
                    try {
                        startForeground(notificationId, notificationBuilder.build());
                    } catch (Exception fgException) {
                    }
                } catch (Exception ex) {
                    try {
                        startForeground(notificationId, notificationBuilder.build());
                    } catch(Exception fgException) {
                        AppUtils.showMessage("", "Cannot start background service, please restart the application or check permissions", true, false);
                    }
                }
            }
        }

        //We want this service to continue running until it is explicitly
        //stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * When the user removes the task, an alarm restarts this service 1,000 ms later through a
     * PendingIntent with request code 1. ELAPSED_REALTIME does not wake the device, so the restart
     * waits until the device is awake.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent){
        ///Restart service in 1 second
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_MUTABLE);


        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime() + 1000,
                restartServicePI);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reads the window attributes, sets the button brightness to 0 and writes them back, since
     * changes to the LayoutParams object apply only through setAttributes.
     */
    public void applyBrightness(Window window) {
        final WindowManager.LayoutParams attrs = window.getAttributes();
        setButtonBrightness(attrs, 0.0f);
        window.setAttributes(attrs);
    }

    /**
     * Removes what onCreate set up, apart from the main timer: notifications, the CSV writer,
     * location updates, phone listeners, receivers and the foreground state; it also finishes the
     * main activity. AppGlobals.locationManager is set to null, so addGeofence and removeGeofence
     * do nothing afterwards until it is set again.
     */
    public void stopRecording() {
        try {
            notificationManager.cancel(wearNotificationId);
            notificationManager.cancel(notificationId);
        }
        catch(Exception ex) { ex.printStackTrace(); }

        if (AppGlobals.logWriter != null) {
            AppGlobals.logWriter.close();
            // Cleared so that recording again opens a new writer
            AppGlobals.logWriter = null;
        }

        if (AppGlobals.locationManager != null) {
            try {
                AppGlobals.locationManager.removeUpdates(gpsListener);
                AppGlobals.locationManager.removeUpdates(networkLocationListener);
            } catch(Exception e) { e.printStackTrace(); }
        }

        if(AppGlobals.nativeMapFragment != null && AppGlobals.googleMap != null) {
            try {
                AppGlobals.googleMap.setMyLocationEnabled(false);
            } catch (SecurityException e) { e.printStackTrace(); }
        }

        gpsListener = null;
        gnssCallback = null;
        AppGlobals.locationManager = null;

        try {
            TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

            // Unregister phone state listeners
            if(AppGlobals.firstSimListener != null) {
                // Listeners are removed with LISTEN_NONE through the default TelephonyManager,
                // whichever manager they were registered on; failures are ignored.
                telephony.listen(AppGlobals.firstSimListener, PhoneStateListener.LISTEN_NONE);
            }

            if(AppGlobals.secondSimListener != null) {
                telephony.listen(AppGlobals.secondSimListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        catch(Exception ex) { }

        try {
            unregisterReceiver(AppGlobals.broadcastReceiver);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        if (AppGlobals.mainActivity != null) {
            AppGlobals.mainActivity.finish();
        }

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                // Passing true also removes the ongoing notification.
                stopForeground(true);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one CSV row for a record with a non-null location, opening the writer on first use.
     * The file name carries the date at opening time, and the writer is reused until stopRecording
     * closes it, so rows written after midnight still go to the earlier day's file.
     */
    public void writeCsvRow(CellRecord queryRecord) {
        // Below API 29 the storage permission is needed. Without it, the permission is requested,
        // CSV writing is switched off both in memory and in preferences, and a dialog is shown, so
        // later ticks skip this method until the user turns it on again.
        if(Build.VERSION.SDK_INT < 29 && !AppUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AppUtils.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            writeCsv = false;
            AppGlobals.preferences.edit().putBoolean("write_csv_file", false).commit();
            AppGlobals.mainActivity.showMessageDialog("", AppGlobals.appContext.getString(R.string.activity_main_permissions), true);
            return;
        }

        // Open the CSV file on external storage
        if(AppGlobals.logWriter == null && Build.VERSION.SDK_INT < 29) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) &&
                    !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

                // Files are named signal-yyyy-MM-dd.csv in a folder on shared storage and opened
                // in append mode, so reopening on the same day adds to one file.
                String date = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();

                AppGlobals.logFile = new File(
                        new File(Environment.getExternalStorageDirectory(), "TeldeTix"), "signal-" + date + ".csv");
                AppGlobals.logFile.getParentFile().mkdirs();

                try {
                    AppGlobals.logFile.createNewFile();
                } catch (IOException e) {
                    // A failed create leaves logFileOpen false, but the writer below may still
                    // open the file and set it true.
                    AppGlobals.logFileOpen = false;
                    AppUtils.showMessage("Error", "Could not create a new file to store CSV data", true, false);
                }

                try {
                    AppGlobals.logWriter = new PrintWriter(new FileWriter(AppGlobals.logFile, true));
                    AppGlobals.logFileOpen = true;
                } catch (IOException e) {
                    AppUtils.showMessage("Error", "Could not write to the file " + AppGlobals.logFile.getAbsolutePath(), true, false);
                }
            }
        }

        if(AppGlobals.logWriter == null && Build.VERSION.SDK_INT >= 29) {
            System.out.println("w0e");
            File appExternalFilesDir = new File(AppGlobals.appContext.getExternalFilesDir(null), "/");

            if (!appExternalFilesDir.exists()) {
                appExternalFilesDir.mkdirs();
            }

            String date = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();

            // From API 29 the file goes to the app's own external files directory, which needs no
            // storage permission.
            AppGlobals.logFile = new File(appExternalFilesDir, "signal-" + date + ".csv");
            AppGlobals.logFile.getParentFile().mkdirs();

            try {
                AppGlobals.logFile.createNewFile();
            } catch (Exception e) {
                AppGlobals.logFileOpen = false;
                AppUtils.showMessage("Error", "Could not create a new file to store CSV data", true, false);
            }

            try {
                AppGlobals.logWriter = new PrintWriter(new FileWriter(AppGlobals.logFile, true));
                AppGlobals.logFileOpen = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Write a CSV line
        if(AppGlobals.logFileOpen) {
            // Columns are latitude, longitude, altitude truncated to an int, mcc, mnc, lac, cid,
            // signal, network type, subtype and ARFCN, then PSC for UMTS or PCI for LTE and NR.
            // Missing extras give empty fields, and the last field is empty for other types, so
            // each row has twelve fields. Example: an altitude of 12.9 m is written as 12.
            String csv = Double.toString(queryRecord.location.getLatitude()).replace(",", ".") + ","
                    + Double.toString(queryRecord.location.getLongitude()).replace(",", ".") + ","
                    + (int) queryRecord.location.getAltitude() + ","
                    + queryRecord.mcc + ","
                    + queryRecord.mnc + ","
                    + queryRecord.lac + ","
                    + queryRecord.cid + ","
                    + queryRecord.signal + ","
                    + queryRecord.networkType + ","
                    + queryRecord.subType + ","
                    + (queryRecord.getExtras().containsKey("ARFCN") ? (String) queryRecord.getExtras().get("ARFCN") : "")
                    + ",";

            if (queryRecord.networkType.equals("UMTS")) {
                csv += queryRecord.getExtras().containsKey("UMTS_PSC") ? (String) queryRecord.getExtras().get("UMTS_PSC") : "";
            } else if (queryRecord.networkType.equals("LTE")) {
                csv += queryRecord.getExtras().containsKey("LTE_PCI") ? (String) queryRecord.getExtras().get("LTE_PCI") : "";
            } else if (queryRecord.networkType.equals("NR")) {
                csv += queryRecord.getExtras().containsKey("NR_PCI") ? (String) queryRecord.getExtras().get("NR_PCI") : "";
            }

            // Write the CSV row
            AppGlobals.logWriter.println(csv);
            // Flushed after each row, so rows already written are on disk even if the process ends
            // without close.
            AppGlobals.logWriter.flush();
        }
    }

    /**
     * Drops the proximity alert and clears geofenceIntent, which makes isGeofencingEnabled report
     * false; on error the intent stays set.
     */
    public void removeGeofence() {
        if (AppGlobals.locationManager != null && geofenceIntent != null) {
            try {
                AppGlobals.locationManager.removeProximityAlert(geofenceIntent);
                geofenceIntent = null;
            } catch (Exception ex) {
                Log.e("BackgroundService", "Geofencing removal error");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Parses whole seconds: a value Integer.valueOf rejects, such as 5.0f or 2.5, sets 5, while 10
     * sets 10.
     */
    public void setRecordInterval(String value) {
        try {
            recordIntervalSeconds = Integer.valueOf(value);
        }
        catch(Exception e) {
            recordIntervalSeconds = 5;
        }
    }

    /**
     * Maps a serving cid to the network type last recorded as serving for it; read and written
     * only inside the record-interval loop.
     */
    private HashMap cellTypeById = new HashMap();

    /**
     * Maps a record's radio value to the mnc last seen as serving under it.
     */
    private HashMap servingMncBySlot = new HashMap();

    private float lastRecordTime = 0;
    /**
     * System.nanoTime of the last throughput sample, kept as a float.
     */
    private float lastSpeedSampleNanos = 0;
    private long lastTypeChangeTime = 0;

    private int recordIntervalSeconds = 5;
    private ConnectivityManager.NetworkCallback networkCallback;
    private long lastServingCellId = -1;
    private long lastSpeedCellId = -1;
    private int lastServingSignal = -1;
    private int lastCellCount = 0;

    /**
     * Last mobile byte counters; -1 means no sample yet, so the first reading only stores them.
     */
    private float lastRxBytes = -1;
    private float lastTxBytes = -1;

    private float lastServingChangeTime = 0;
    // Last time the serving network of a SIM slot changed
    private long lastNetworkChangeTime = 0;

    private final boolean isDebug = false;

    /**
     * The device's default notification sound URI, resolved once when the class loads.
     */
    private static Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * Registers a proximity alert around the excluded map point from preferences, with a default
     * radius of 200 m; the alert fires a broadcast to MyBroadcastReceiver with action
     * geofencingIntent. A latitude or longitude of exactly 0.0, as with unset preferences, skips
     * registration, and an expiration of -1 means the alert never expires. Values that fail to
     * parse show the generic geofencing error.
     */
    public void addGeofence() {
        try {
            double latitude = Double.valueOf(AppGlobals.preferences.getString("map_exclude_latitude", "0.0"));
            double longitude = Double.valueOf(AppGlobals.preferences.getString("map_exclude_longitude", "0.0"));
            float radius = Float.valueOf(AppGlobals.preferences.getString("map_exclude_radius", "200"));

            if (latitude != 0.0 && longitude != 0.0 && AppGlobals.locationManager != null) {
                Intent geofenceIntent = new Intent(this, MyBroadcastReceiver.class);
                geofenceIntent.setAction("geofencingIntent");
                this.geofenceIntent = PendingIntent.getBroadcast(this, 11111, geofenceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                AppGlobals.locationManager.addProximityAlert(latitude, longitude, radius, -1, this.geofenceIntent);
            }
        } catch(Exception e) {
            AppUtils.showMessage("Error", AppGlobals.appContext.getString(R.string.geofencing_error_generic), true, true);
            e.printStackTrace();
        }
    }

    public void enableUpload() {
        uploadEnabled = true;
    }

    public void disableUpload() {
        uploadEnabled = false;
    }

    /**
     * Starts a one-shot 7,000 ms countdown to a non-forced upload sync. Any pending countdown is
     * cancelled first, even when auto upload is off, so a burst of network changes gives one sync
     * 7 s after the last of them. The unmetered state is checked again when the timer fires.
     */
    public void scheduleWifiUpload() {
        if (wifiUploadTimer != null) wifiUploadTimer.cancel();
        if (!AppGlobals.preferences.getBoolean("upload_auto_wifi", false)) return;

        Log.i("BackgroundService", "WiFi auto upload triggering...");
        wifiUploadTimer = new Timer();
        wifiUploadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(!AppGlobals.onUnmeteredNetwork) return;
                UploadManager.getInstance().syncUploads(false);
            }
        }, 7000);
    }

    /**
     * Registered in onCreate only on the single-subscription path from API 31. It reads
     * AppGlobals.firstSimListener at each call, so a listener replaced later still receives the
     * lists.
     */
    public class CellInfoCallback extends TelephonyCallback implements TelephonyCallback.CellInfoListener {
        @Override
        public void onCellInfoChanged(List<CellInfo> info) {
            // Only used while there is no second SIM listener
            if (AppGlobals.secondSimListener != null) return;

            // Execute the listener
            if(AppGlobals.firstSimListener != null) AppGlobals.firstSimListener.onCellInfoChanged(info);
        }
    }

    /**
     * The constructor only writes the brightness into attrs and the object is then discarded; the
     * caller must apply attrs to the window.
     */
    private static class BrightnessSetter {
        @SuppressWarnings("unused")
        BrightnessSetter(WindowManager.LayoutParams attrs, float brightness) {
            attrs.buttonBrightness = brightness;
        }
    }
}
